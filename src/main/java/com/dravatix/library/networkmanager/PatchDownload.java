/*
 * Checks the server for a newer version of one downloaded issue and brings the issue up to it.
 * There are three outcomes: nothing to do, a forced full redownload left to the caller, or a patch
 * archive unpacked over the existing content. startUpdate runs update on a new thread, which does
 * all the network, file and database work there and posts the chosen callback through
 * activity.runOnUiThread. The Issue passed in is changed in place and saved through IssueHandler,
 * so callers see the new path and version on the same object.
 */
package com.dravatix.library.networkmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.StorageActivity;

import java.io.File;
import java.io.InputStream;

/**
 * Asks the server for a downloaded issue's patch on a worker thread and applies it over the
 * issue's content. Exactly one callback follows, on the UI thread.
 */
public class PatchDownload {

	/**
	 * On failure, path and versions are those the issue had before, since they change only after a
	 * successful unpack.
	 */
	public interface OnFinishUpdateCb {
		void onFinishUpdate(boolean success, String path, String major, String minor);
	}

	/**
	 * Gets the issue already saved with an empty content path and the new version; the caller
	 * downloads the whole content again from the URL given.
	 */
	public interface OnNeedToDownloadPatchCb {
		void onNeedToDownloadPatch(Issue issue, String downloadUrl);
	}

	public interface OnDoNotUpdateCb {
		void onDoNotNeedUpdate(Issue issue);
	}

	private Activity activity;
	private Issue issue;
	private OnFinishUpdateCb finishUpdateCb;
	private OnNeedToDownloadPatchCb needToDownloadPatchCb;
	private OnDoNotUpdateCb doNotUpdateCb;

	public PatchDownload(Activity activity, Issue issue) {
		this.activity = activity;
		this.issue = issue;
	}

	public void setOnFinishUpdateCb(OnFinishUpdateCb cb) {
		finishUpdateCb = cb;
	}

	public void setOnNeedToDownloadPatchCb(OnNeedToDownloadPatchCb cb) {
		needToDownloadPatchCb = cb;
	}

	public void setOnDoNotNeedUpdateCb(OnDoNotUpdateCb cb) {
		doNotUpdateCb = cb;
	}

	/**
	 * Each call starts its own thread and runs the whole check again.
	 */
	public void startUpdate() {
		new Thread() {
			@Override
			public void run() {
				update();
			}
		}.start();
	}

	private void update() {
		final Context context = activity.getApplicationContext();

		InputStream is = new RequestSender().sendRequest(XMLMaker.me().RequestPatchInfo(issue.getIssueId(), issue.getContentVersionName()));
		// null when the server has no newer content or cannot be asked
		Bundle patch = JSONParser.me().parsePatchInfo(is);

		if (patch == null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (doNotUpdateCb != null) doNotUpdateCb.onDoNotNeedUpdate(issue);
				}
			});
			return;
		}

		String version = patch.getString(JSONParser.PATCH_VERSION_NAME);

		if ("Y".equals(patch.getString(JSONParser.FORCE_TO_UPDATE))) {
			// The old content is dropped; the whole issue the callers download again is this version.
			FileManager.me().deleteDirectory(issue.getMyContentPath());
			issue.setMyContentPath("");
			setContentVersion(version);
			IssueHandler.me().updateOneIssue(context, issue);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (needToDownloadPatchCb != null) needToDownloadPatchCb.onNeedToDownloadPatch(issue, issue.getContentUrl());
				}
			});
			return;
		}

		// A leftover archive is removed first, because receiveFile resumes from a file's current
		// length and would otherwise append to it.
		String zipPath = DEFINE.DEF_MAGAZINE_DIRECTORY + issue.getIssueId() + "_patch.zip";
		new File(zipPath).delete();
		// The patch is unpacked only when it was fully received; passing no handler means no
		// progress messages are sent.
		final boolean success = StorageActivity.receiveFile(patch.getString(JSONParser.PATCH_URL), zipPath, null, 0)
				&& StorageActivity.unpackZip(zipPath, issue.getMyContentPath());
		new File(zipPath).delete();

		// On failure the version name stays the old one, so the next check asks the server for the
		// same patch again.
		if (success) {
			setContentVersion(version);
			IssueHandler.me().updateOneIssue(context, issue);
			new RequestSender().sendLogForPatchNotification(context, issue.getIssueId(), version);
		}
		if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "PatchDownload:update " + issue.getIssueId() + " " + version + " => " + success);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (finishUpdateCb != null) finishUpdateCb.onFinishUpdate(success, issue.getMyContentPath(),
						issue.getContentMajorVersion(), issue.getContentMinorVersion());
			}
		});
	}

	/**
	 * "1.1" is major "1", minor "1"; a name without a dot is all major.
	 */
	private void setContentVersion(String version) {
		// For example "2.10" gives major "2", minor "10", and "1.2.3" gives major "1", minor
		// "2.3", since only the first dot splits.
		int dot = version.indexOf(".");
		issue.setContentVersionName(version);
		issue.setContentMajorVersion((dot < 0) ? version : version.substring(0, dot));
		issue.setContentMinorVersion((dot < 0) ? "0" : version.substring(dot + 1));
	}
}
