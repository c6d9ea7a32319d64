package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.magazine_phone.von.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the store issues, one row each: the small cover (a progress bar until it arrives), name,
 * description, year.month, the new/event tag and the download or show-me button.
 */
public class StoreAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Issue> issueList = null;
	private View.OnClickListener buttonListener;
	private View.OnClickListener imageListener;
	private View.OnClickListener requestListener;
	private Handler coverhandler;
	// Decoded covers by file name, so a cover is decoded once and a new cover name is decoded again.
	private HashMap<String, Bitmap> coverList = new HashMap<String, Bitmap>();
	// Issues whose cover was asked for (once each), and those whose request has ended.
	private HashSet<String> askedCovers = new HashSet<String>();
	private Set<String> stoppedCovers = Collections.synchronizedSet(new HashSet<String>());

	public StoreAdapter(Context context, View.OnClickListener buttonListener, View.OnClickListener imageListener,
			View.OnClickListener requestListener, Handler coverhandler) {
		this.context = context;
		issueList = IssueHandler.me().getDbList();
		this.buttonListener = buttonListener;
		this.imageListener = imageListener;
		this.requestListener = requestListener;
		this.coverhandler = coverhandler;
	}

	public int getCount() {
		return ((null != issueList)? issueList.size() : 0);
	}

	/**
	 * Returns the position, not the Issue; callers index issueList themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.store_item, parent, false);
		}

		Issue item = issueList.get(position);
		ImageView cover = (ImageView) view.findViewById(R.id.store_cover);
		ProgressBar waiting_cover = (ProgressBar) view.findViewById(R.id.store_progress);
		// The image listener reads the Issue back from this tag.
		cover.setTag(item);
		cover.setOnClickListener(imageListener);
		if (FileManager.isEqualCoverPath(item.getSmallCoverUrl(), item.getMySmallCoverPath())) {
			Bitmap bitmap = coverList.get(item.getMySmallCoverPath());
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + item.getMySmallCoverPath());
				if (bitmap != null) {
					coverList.put(item.getMySmallCoverPath(), bitmap);
				}
			}
			if (bitmap != null) {
				cover.setImageBitmap(bitmap);
			} else {
				cover.setImageResource(R.drawable.main_contents_cover_default);
			}
			waiting_cover.setVisibility(View.GONE);
		} else {
			cover.setImageResource(R.drawable.main_contents_cover_default);
			// StoreActivity fetches it on its own thread, calls stopProgressBar and posts UPDATE_VIEW.
			if (askedCovers.add(item.getIssueId())) {
				Message msg = Message.obtain(coverhandler, StoreActivity.GET_ISSUE_SMALL_COVERS, item);
				coverhandler.sendMessage(msg);
			}
			waiting_cover.setVisibility(stoppedCovers.contains(item.getIssueId()) ? View.GONE : View.VISIBLE);
		}

		// Position 0 always shows a tag (new, or new and event); other positions only an event tag.
		ImageView new_book_ribbon = (ImageView) view.findViewById(R.id.new_tag);
		boolean event = item.getEventBadge() != null && item.getEventBadge().contains("Y");
		if (position == 0) {
			new_book_ribbon.setVisibility(View.VISIBLE);
			new_book_ribbon.setBackgroundResource(event ? R.drawable.main_newbooks_tag_new_event : R.drawable.main_newbooks_tag_new);
		} else if (event) {
			new_book_ribbon.setVisibility(View.VISIBLE);
			new_book_ribbon.setBackgroundResource(R.drawable.main_newbooks_tag_event);
		} else {
			new_book_ribbon.setVisibility(View.INVISIBLE);
		}

		TextView title = (TextView) view.findViewById(R.id.store_title);
		title.setText(item.getIssueName());
		title.setTypeface(DEFINE.nanum_bold_face);
		TextView description = (TextView) view.findViewById(R.id.store_description);
		description.setText(item.getIssueDesc());
		description.setTypeface(DEFINE.nanum_face);
		TextView date = (TextView) view.findViewById(R.id.store_date);
		date.setText(item.getPublishYear() + "." + item.getPublishMonth());
		date.setTypeface(DEFINE.nanum_face);

		// The button listener reads the Issue back from this tag.
		ImageButton downloadBT = (ImageButton) view.findViewById(R.id.store_button);
		downloadBT.setTag(item);
		downloadBT.setOnClickListener(buttonListener);
		if (FileManager.isValidIssuePath(item.getMyContentPath())) {
			downloadBT.setBackgroundResource(R.drawable.button_normal_blue_round);
			downloadBT.setImageResource(R.drawable.button_contents_txt_showme);
			downloadBT.setContentDescription(context.getString(R.string.show_me));
		} else {
			downloadBT.setBackgroundResource(R.drawable.button_normal_black_round);
			downloadBT.setImageResource(R.drawable.button_contents_txt_download);
			downloadBT.setContentDescription(context.getString(R.string.download));
		}

		// Check mode only. The request listener always acts on the newest issue, so only its row
		// carries the button.
		View requestBT = view.findViewById(R.id.store_request);
		if (DEFINE.DEF_CHECK_APP && position == 0) {
			requestBT.setVisibility(View.VISIBLE);
			requestBT.setOnClickListener(requestListener);
		} else {
			requestBT.setVisibility(View.GONE);
		}

		return view;
	}

	public void updateList() {
		issueList = IssueHandler.me().getDbList();
	}

	/**
	 * Called off the UI thread when a cover request ends, found or not; the UPDATE_VIEW that
	 * follows redraws the row without its progress bar.
	 */
	public void stopProgressBar(String issueId) {
		stoppedCovers.add(issueId);
	}
}
