/*
 * Lists the issues with downloaded content, lets the user open one in the viewer or delete it, and
 * runs content downloads. startDownload marks the issue id in a static set, shows the progress bar
 * and runs downloadContent on a worker thread. receiveFile reports the percent through the Handler
 * as DOWNLOAD_PROGRESS, and DOWNLOAD_END hides the bar, shows a toast on failure and reloads the
 * list on the UI thread. receiveFile and unpackZip are public and static, and PatchDownload also
 * uses them for patch archives. The list is read again from IssueHandler on each resume, each
 * delete and each download end.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.magazine_phone.von.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The downloaded-issues screen. Given an Issue in "download_issue" it also downloads that issue's
 * content on a worker thread, resuming a partial archive left by an earlier try.
 */
public class StorageActivity extends Activity implements Handler.Callback, View.OnClickListener {

	/**
	 * arg1 carries the percent received, from 0 to 100.
	 */
	public static final int DOWNLOAD_PROGRESS = 1;
	/**
	 * arg1 is 1 when the content was received and unpacked, 0 otherwise.
	 */
	public static final int DOWNLOAD_END = 2;

	/**
	 * Ids of the issues whose download runs, in any instance; the download goes on when the
	 * screen closes.
	 */
	private static final Set<String> downloadingIssues = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Built in onCreate on the UI thread, so messages sent from the download thread are handled
	 * there by handleMessage.
	 */
	private Handler myHandler;
	private ListView listView;
	private StorageAdapter storage_adapter;
	/**
	 * updateList replaces this list instead of changing it; the adapter reads the field on every
	 * call.
	 */
	private ArrayList<Issue> issueList = new ArrayList<Issue>();
	/**
	 * Flipped by the edit button; while it is true, rows show their delete buttons and item clicks
	 * open nothing.
	 */
	private boolean deleteMode = false;

	private ImageButton storeBT;
	private ImageButton editBT;
	private ImageButton informationBT;

	private View downloadLayout;
	private ProgressBar downloadProgress;
	private TextView downloadText;

	/**
	 * True while any download started by startDownload has not finished, across all instances of
	 * this screen.
	 */
	public static boolean isDownloadingProgressed() {
		return !downloadingIssues.isEmpty();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_activity);

		myHandler = new Handler(this);

		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_STORAGE);
		storeBT = (ImageButton) findViewById(R.id.btn_first_left);
		storeBT.setOnClickListener(this);
		editBT = (ImageButton) findViewById(R.id.btn_second_right);
		editBT.setOnClickListener(this);
		informationBT = (ImageButton) findViewById(R.id.btn_first_right);
		informationBT.setOnClickListener(this);

		downloadLayout = findViewById(R.id.layout_download);
		downloadProgress = (ProgressBar) findViewById(R.id.progress_download);
		downloadText = (TextView) findViewById(R.id.tv_download);
		downloadText.setTypeface(DEFINE.nanum_face);

		storage_adapter = new StorageAdapter();
		listView = (ListView) findViewById(R.id.list_storage);
		listView.setAdapter(storage_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!deleteMode) {
					// position indexes issueList as the adapter last showed it.
					DEFINE.startViewerForResult(StorageActivity.this, issueList.get(position));
				}
			}
		});

		// A recreated screen does not start its download again.
		Issue issue = (Issue) getIntent().getSerializableExtra("download_issue");
		if (issue != null && savedInstanceState == null) {
			startDownload(issue);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up changes made while another screen, such as the viewer, was in
		// front.
		updateList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The viewer was started through DEFINE.startViewerForResult, so its result goes back to
		// DEFINE.
		DEFINE.writeViewerResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == storeBT.getId()) {
			// Back to the store under this screen, or a new one when the wallet opened this.
			Intent intent = new Intent(this, StoreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		} else if (v.getId() == editBT.getId()) {
			deleteMode = !deleteMode;
			// Redrawing the rows applies the new delete-button visibility.
			storage_adapter.notifyDataSetChanged();
		} else if (v.getId() == informationBT.getId()) {
			Intent intent = new Intent(this, InformationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.up, 0);
		} else {
			// a row's delete button, tagged with its issue
			ArrayList<Issue> issues = new ArrayList<Issue>();
			issues.add((Issue) v.getTag());
			// Deletion goes through IssueHandler with a one-item list, and the list is read again
			// afterwards.
			IssueHandler.me().deleteManyIssues(getApplicationContext(), issues);
			updateList();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case DOWNLOAD_PROGRESS:
			downloadProgress.setProgress(msg.arg1);
			break;
		case DOWNLOAD_END:
			downloadLayout.setVisibility(View.GONE);
			// Only a failure shows a toast; in both cases the bar hides and the list reloads.
			if (msg.arg1 == 0) {
				Toast.makeText(this, getString(R.string.cannot_download_progress), Toast.LENGTH_SHORT).show();
			}
			updateList();
			break;
		default:
			break;
		}
		return true;
	}

	private void updateList() {
		// Only issues with downloaded content are listed.
		issueList = IssueHandler.me().getDbListWithDownloadedIssues();
		storage_adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing when that issue's download already runs.
	 */
	private void startDownload(final Issue issue) {
		// Set.add returns false when the id is already there, so checking and marking are one
		// atomic step on the synchronized set.
		if (!downloadingIssues.add(issue.getIssueId())) {
			return;
		}
		downloadText.setText(issue.getIssueName());
		downloadProgress.setProgress(0);
		downloadLayout.setVisibility(View.VISIBLE);

		final Context context = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					success = downloadContent(context, issue, myHandler);
				} finally {
					// Removed in finally, so an exception in downloadContent does not leave the
					// issue marked as running and block later tries.
					downloadingIssues.remove(issue.getIssueId());
				}
				// Goes to the handler of the instance that started the download; the id is already
				// out of the set when the message arrives.
				myHandler.sendMessage(Message.obtain(myHandler, DOWNLOAD_END, success ? 1 : 0, 0));
			}
		}.start();
	}

	/**
	 * Receives the content archive into DEF_MAGAZINE_DIRECTORY + issueId + ".zip", unpacks it into
	 * the issue's folder and saves the issue. A failed download keeps the part received and
	 * leaves downloadStopped "Y".
	 */
	private static boolean downloadContent(Context context, Issue issue, Handler handler) {
		// The archive name depends only on the issue id, so a later try finds the part left by a
		// failed one and receiveFile resumes it.
		String zipPath = DEFINE.DEF_MAGAZINE_DIRECTORY + issue.getIssueId() + ".zip";
		String contentPath = DEFINE.DEF_MAGAZINE_DIRECTORY + issue.getIssueId() + "/";
		boolean success = false;

		if (receiveFile(issue.getContentUrl(), zipPath, handler, DOWNLOAD_PROGRESS)) {
			// The old folder is cleared first so files from earlier content do not stay beside the
			// new ones.
			FileManager.me().deleteDirectory(contentPath);
			success = unpackZip(zipPath, contentPath);
			// A whole archive is not resumed, whether it unpacked or not.
			new File(zipPath).delete();
		}

		if (success) {
			issue.setMyContentPath(contentPath);
			issue.setDownloadStopped("N");
		} else {
			issue.setDownloadStopped("Y");
		}
		// The issue is saved in both cases, so the stopped flag is kept in the database.
		IssueHandler.me().updateOneIssue(context, issue);

		// The server is told only of finished downloads.
		if (success) {
			new RequestSender().sendLogForDownloadNotification(context, issue.getIssueId());
		}
		if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "StorageActivity:downloadContent " + issue.getIssueId() + " => " + success);
		return success;
	}

	/**
	 * Receives url into the file at path, going on from the length the file has: a 206 answer is
	 * appended, a 200 answer starts the file again. What was received stays on a failure, so the
	 * next call resumes it. Sends the percent received to handler as (what, arg1) when not null.
	 */
	public static boolean receiveFile(String url, String path, Handler handler, int what) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// For a partial file of 1000 bytes, position is 1000 and the request asks for the rest
		// from there.
		long position = file.exists() ? file.length() : 0;

		HttpResponse response = new RequestSender().sendRequestForDataReceive(url, position);
		if (response == null) {
			return false;
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			int code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Any status other than 200 or 206 fails, and the body stream is closed before
			// returning.
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
				if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					// the part kept does not fit the file any more: the next try starts again
					file.delete();
				}
				if (entity != null) entity.getContent().close();
				return false;
			}

			// A 200 answer means the server sent the whole file instead of a range, so the file is
			// overwritten from byte 0.
			boolean append = (code == HttpStatus.SC_PARTIAL_CONTENT);
			long received = append ? position : 0;
			// With 1000 bytes kept and a 206 of 3000 bytes, received starts at 1000 and total is
			// 4000; with a 200 of 4000 bytes, received starts at 0 and total is 4000. An unknown
			// length gives -1.
			long total = (entity.getContentLength() < 0) ? -1 : received + entity.getContentLength();

			is = entity.getContent();
			os = new FileOutputStream(file, append);
			byte[] buffer = new byte[8192];
			int lastPercent = -1;
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
				received += read;
				// At 2000 of 4000 bytes this gives 50; with an unknown total it stays 0. The
				// product is computed in long, so large files do not overflow it.
				int percent = (total > 0) ? (int) (received * 100 / total) : 0;
				// A message is sent only when the whole percent changes, so at most 101 reach the
				// handler per call.
				if (handler != null && percent != lastPercent) {
					lastPercent = percent;
					handler.sendMessage(Message.obtain(handler, what, percent, 0));
				}
			}
			// With an unknown length, any normal end of stream counts as complete; otherwise the
			// byte count must match exactly, so a body cut short returns false and its bytes stay
			// for resuming.
			return total < 0 || received == total;
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "StorageActivity:receiveFile-" + url);
			e.printStackTrace();
			return false;
		} finally {
			// Both streams close on every path, and close errors are ignored so they cannot change
			// the result.
			try { if (os != null) os.close(); } catch (Exception e) { }
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Unpacks the ZIP at zipPath into targetDir, over the files there. False when it holds no
	 * file, cannot be read, or names an entry outside targetDir.
	 */
	public static boolean unpackZip(String zipPath, String targetDir) {
		ZipInputStream zis = null;
		try {
			File target = new File(targetDir);
			// The trailing separator stops a sibling folder such as "content2" from passing the
			// prefix test for "content".
			String root = target.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			byte[] buffer = new byte[8192];
			int files = 0;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(target, entry.getName());
				// An entry such as "../x" resolves outside root and stops the unpack with false;
				// entries written before it stay on disk.
				if (!out.getCanonicalPath().startsWith(root)) {
					return false;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An archive may list a file without its directory entries, so the parents are
				// made for each file.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int read;
					// zis.read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((read = zis.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
				} finally {
					os.close();
				}
				files++;
			}
			// An empty archive, or one holding only directories, gives false.
			return files > 0;
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "StorageActivity:unpackZip-" + zipPath);
			e.printStackTrace();
			return false;
		} finally {
			try { if (zis != null) zis.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Reads the activity's issueList directly, so notifyDataSetChanged must follow each
	 * replacement of that list.
	 */
	private class StorageAdapter extends BaseAdapter {

		public int getCount() {
			return issueList.size();
		}

		public Object getItem(int position) {
			return issueList.get(position);
		}

		public long getItemId(int position) {
			// The row's position serves as its id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is refilled in full, including the delete button's tag and
			// visibility.
			if (view == null) {
				view = LayoutInflater.from(StorageActivity.this).inflate(R.layout.storage_item, parent, false);
			}
			Issue issue = issueList.get(position);

			ImageView cover = (ImageView) view.findViewById(R.id.iv_storage_cover);
			// The same cover rule as the detail screen: the saved small cover shows only when it
			// matches the current URL.
			if (FileManager.isEqualCoverPath(issue.getSmallCoverUrl(), issue.getMySmallCoverPath())) {
				cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMySmallCoverPath()));
			} else {
				cover.setImageResource(R.drawable.main_contents_cover_default);
			}

			TextView title = (TextView) view.findViewById(R.id.tv_storage_title);
			title.setText(issue.getIssueName());
			title.setTypeface(DEFINE.nanum_bold_face);
			TextView date = (TextView) view.findViewById(R.id.tv_storage_date);
			date.setText(issue.getPublishYear() + "." + issue.getPublishMonth());
			date.setTypeface(DEFINE.nanum_face);

			ImageButton delete = (ImageButton) view.findViewById(R.id.ib_storage_delete);
			// The tag tells onClick's last branch which issue to delete; the activity is the
			// listener for every row's button.
			delete.setTag(issue);
			delete.setOnClickListener(StorageActivity.this);
			delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
