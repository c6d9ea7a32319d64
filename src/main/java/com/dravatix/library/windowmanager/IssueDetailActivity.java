/*
 * Fills the detail screen on the UI thread from the Issue in its intent, then starts one worker
 * thread that turns each preview URL into a local file through getPreview. getPreview reuses a
 * file saved earlier or downloads it once. Each file found is decoded and shown on the UI thread
 * as soon as it is ready, so the previews appear one by one. The back button only finishes the
 * screen.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.magazine_phone.von.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Shows the Issue handed in "issue": its large cover, name, date, description and three preview
 * images, which are fetched once into the cover directory.
 */
public class IssueDetailActivity extends Activity implements View.OnClickListener {

	private Issue issue;
	private ImageButton backBT;
	private ImageView[] previews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_detail_activity);

		// The intent must carry an Issue under "issue"; the lines below read it with no null
		// check.
		issue = (Issue) getIntent().getSerializableExtra("issue");

		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_DETAIL, issue.getIssueName());
		backBT = (ImageButton) findViewById(R.id.btn_first_left);
		backBT.setOnClickListener(this);

		ImageView cover = (ImageView) findViewById(R.id.iv_detail_cover);
		// The saved large cover is drawn only when FileManager.isEqualCoverPath pairs it with the
		// current cover URL; otherwise the default cover shows.
		if (FileManager.isEqualCoverPath(issue.getLargeCoverUrl(), issue.getMyLargeCoverPath())) {
			cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
		} else {
			cover.setImageResource(R.drawable.main_contents_cover_default);
		}

		TextView name = (TextView) findViewById(R.id.tv_detail_name);
		name.setText(issue.getIssueName());
		name.setTypeface(DEFINE.nanum_bold_face);
		TextView date = (TextView) findViewById(R.id.tv_detail_date);
		date.setText(issue.getPublishYear() + "." + issue.getPublishMonth());
		date.setTypeface(DEFINE.nanum_face);
		TextView desc = (TextView) findViewById(R.id.tv_detail_desc);
		desc.setText(issue.getIssueDesc());
		desc.setTypeface(DEFINE.nanum_face);

		previews = new ImageView[] {
				(ImageView) findViewById(R.id.iv_detail_preview1),
				(ImageView) findViewById(R.id.iv_detail_preview2),
				(ImageView) findViewById(R.id.iv_detail_preview3) };
		// urls[i] belongs to previews[i], so both arrays must keep the same order.
		final String[] urls = { issue.getPreviewUrl1(), issue.getPreviewUrl2(), issue.getPreviewUrl3() };

		new Thread() {
			@Override
			public void run() {
				// Previews are fetched one after another; a missing or failed one is skipped and
				// the others still load.
				for (int i = 0; i < urls.length; i++) {
					// Copied into a final local so the Runnable can read it after the loop moves
					// on.
					final int index = i;
					final String path = getPreview(urls[i]);
					if (path != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								// A file that does not decode leaves that preview as the layout
								// set it.
								Bitmap bitmap = BitmapFactory.decodeFile(path);
								if (bitmap != null) {
									previews[index].setImageBitmap(bitmap);
									previews[index].setVisibility(View.VISIBLE);
								}
							}
						});
					}
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == backBT.getId()) {
			finish();
		}
	}

	/**
	 * Returns the preview's file in the cover directory, fetching it when missing, or null. The
	 * issue id leads the name, since issues may use the same preview names.
	 */
	private String getPreview(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		// For issue "12" and URL ".../img/p1.jpg" the file is "12_p1.jpg"; a URL with no slash is
		// used whole, since lastIndexOf gives -1.
		String fileName = issue.getIssueId() + "_" + url.substring(url.lastIndexOf("/") + 1);
		// A file already there is returned without asking the server, so a changed image under the
		// same name is not fetched again.
		if (FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + fileName)) {
			return DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + fileName;
		}
		try {
			// Position 0 asks for the whole file rather than a resumed part.
			HttpResponse response = new RequestSender().sendRequestForDataReceive(url, 0);
			// The file counts only on a 200 answer whose body saveCoverFile reports as written;
			// any other status gives null.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& FileManager.me().saveCoverFile(response.getEntity().getContent(), DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, fileName)) {
				return DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + fileName;
			}
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "IssueDetailActivity:getPreview-" + url);
			e.printStackTrace();
		}
		return null;
	}
}
