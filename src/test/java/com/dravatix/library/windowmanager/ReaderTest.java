/*
 * Exercises the store's reading path with Robolectric against the test server: every test loads
 * the first page, builds StoreActivity, taps a row and then follows the intent the store started
 * by building that screen itself (StorageActivity for downloads, N2GViewerActivity for reading,
 * IssueDetailActivity for the cover). The helpers share the store and the last started intent
 * through fields, so openStore must run before any of them. install fakes an earlier version-1.0
 * download on disk and in the issue database, which makes a tap take the open, patch or full
 * re-download path instead of a fresh download. Assertions compare unpacked files with the
 * server's page resources and count the notifications the server received.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.viewer.N2GViewerActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Downloading, patching, reading, the storage screen and the detail screen, through the store. */
public class ReaderTest extends LibraryTestBase {
	/**
	 * Set by openStore; row, tap and viewer all read it.
	 */
	private StoreActivity store;
	/**
	 * Kept as a field because the polling lambda in next must assign it, and a lambda cannot
	 * assign a local.
	 */
	private Intent started;

	/**
	 * The first page is loaded before the activity is built, so the list already holds the issues
	 * that row and tap look up by id.
	 */
	private void openStore() {
		loadFirstPage();
		store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		idle();
	}

	/**
	 * Linear search of IssueHandler's list by id; an unknown id gives null, and row would then ask
	 * the adapter for position -1.
	 */
	private Issue issue(String id) {
		for (Issue i : IssueHandler.me().getDbList()) if (i.getIssueId().equals(id)) return i;
		return null;
	}

	/**
	 * Builds a fresh row from the adapter at the issue's current position instead of reading a
	 * laid-out child, so it works for rows off screen and shows state reached after earlier taps.
	 */
	private View row(String id) {
		ListView list = store.findViewById(R.id.list);
		return list.getAdapter().getView(IssueHandler.me().getDbList().indexOf(issue(id)), null, list);
	}

	private void tap(String id) {
		row(id).findViewById(R.id.store_button).performClick();
		idle();
	}

	/**
	 * Polls until the given activity has started another one, then checks its class.
	 * getNextStartedActivity removes the intent it returns, so each started screen can be taken
	 * only once.
	 */
	private Intent next(Activity from, Class<?> screen) throws Exception {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> (started = shadow.getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Follows the store to the storage screen and waits for its download. */
	private void download() throws Exception {
		// The download only runs when StorageActivity is built from the intent the store started;
		// the static progress flag then tells when it has finished.
		Robolectric.buildActivity(StorageActivity.class, next(store, StorageActivity.class)).setup();
		waitFor(() -> !StorageActivity.isDownloadingProgressed());
		idle();
	}

	/**
	 * For "1002" this gives DEF_MAGAZINE_DIRECTORY + "1002/", the exact string the tests compare
	 * with getMyContentPath.
	 */
	private String content(String id) {
		return DEFINE.DEF_MAGAZINE_DIRECTORY + id + "/";
	}

	private byte[] page(String id, String name) throws Exception {
		return Files.readAllBytes(new File(content(id), name).toPath());
	}

	/** Puts content version 1.0 of the issue on the device, as an earlier download left it. */
	private void install(String id) throws Exception {
		new File(content(id)).mkdirs();
		// Three pages holding "old 1" to "old 3", so a test can tell which pages a later patch
		// replaced and which it left alone.
		for (int p = 1; p <= 3; p++) Files.write(new File(content(id), "page" + p + ".png").toPath(), ("old " + p).getBytes());
		Issue issue = issue(id);
		issue.setMyContentPath(content(id));
		issue.setContentVersionName("1.0");
		issue.setContentMajorVersion("1");
		issue.setContentMinorVersion("0");
		// Written back to the database, so the store treats the issue as installed at version 1.0.
		IssueHandler.me().updateOneIssue(context, issue);
	}

	private byte[] serverPage(String name) throws Exception {
		return getClass().getResourceAsStream("/com/dravatix/server/data/page/" + name).readAllBytes();
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private Intent viewer() throws Exception {
		return next(store, N2GViewerActivity.class);
	}

	@Test
	public void freeIssueDownloadsOnWifiAndShowsMe() throws Exception {
		openStore();
		tap("1002");
		download();
		Issue issue = issue("1002");
		assertEquals(content("1002"), issue.getMyContentPath());
		assertEquals("N", issue.getDownloadStopped());
		assertArrayEquals(serverPage("page3.png"), page("1002", "page3.png"));
		assertFalse(new File(DEFINE.DEF_MAGAZINE_DIRECTORY + "1002.zip").exists());
		assertEquals(1, server.received("RequestIssueDownloadNotification").size());
		assertEquals(context.getString(R.string.show_me), row("1002").findViewById(R.id.store_button).getContentDescription());
	}

	@Test
	public void mobileDataAsksFirstAndNoNetworkRefuses() throws Exception {
		openStore();
		mobile();
		// With the mobile-data warning switched on, a tap on mobile data asks first and starts
		// nothing until answered.
		DEFINE.set3gNetworkNoti(true, false);
		tap("1002");
		AlertDialog ask = latestDialog();
		assertEquals(context.getString(R.string.not_wifi_network_connected), message(ask));
		assertNull(shadowOf(store).getNextStartedActivity());
		// The negative button is the one that goes ahead here; download then expects the storage
		// intent.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		download();
		assertEquals(content("1002"), issue("1002").getMyContentPath());

		// With no network at all the tap only reports cannot_download_progress.
		offline();
		tap("1007");
		assertEquals(context.getString(R.string.cannot_download_progress), message(latestDialog()));
		assertNull(shadowOf(store).getNextStartedActivity());
	}

	@Test
	public void interruptedDownloadResumesFromWhereItStopped() throws Exception {
		openStore();
		// The first 60 bytes of the full zip are left where the download keeps its partial
		// 1007.zip, as an interrupted download would leave them.
		byte[] zip = new URL(issue("1007").getContentUrl()).openStream().readAllBytes();
		// The part kept names its first page pageA.png: only a resumed download unpacks that name.
		byte[] part = Arrays.copyOf(zip, 60);
		part[34] = 'A';
		Files.write(new File(DEFINE.DEF_MAGAZINE_DIRECTORY + "1007.zip").toPath(), part);
		tap("1007");
		download();
		// pageA.png holding page1's server bytes, with no page1.png, shows the kept bytes were
		// reused and only the rest was fetched.
		assertArrayEquals(serverPage("page1.png"), page("1007", "pageA.png"));
		assertArrayEquals(serverPage("page2.png"), page("1007", "page2.png"));
		assertFalse(new File(content("1007"), "page1.png").exists());
		assertEquals("N", issue("1007").getDownloadStopped());
	}

	@Test
	public void downloadedIssuesArePatchedOrDownloadedAgainAndOpen() throws Exception {
		openStore();
		// An installed 1002 opens straight in the viewer, with the issue passed as the "issue"
		// extra.
		install("1002");
		tap("1002");
		assertEquals("1002", ((Issue) viewer().getSerializableExtra("issue")).getIssueId());

		// 1004 is patched before it opens: page2 is replaced, page4 is added, page1 keeps "old 1",
		// the version fields become 1.1, 1 and 1, and one patch notification is sent.
		install("1004");
		tap("1004");
		viewer();
		assertArrayEquals(serverPage("page2_v1.1.png"), page("1004", "page2.png"));
		assertArrayEquals(serverPage("page4.png"), page("1004", "page4.png"));
		assertArrayEquals("old 1".getBytes(), page("1004", "page1.png"));
		Issue patched = issue("1004");
		assertEquals(Arrays.asList("1.1", "1", "1"), Arrays.asList(patched.getContentVersionName(), patched.getContentMajorVersion(), patched.getContentMinorVersion()));
		assertEquals(1, server.received("RequestIssuePatchDownloadNotification").size());

		// 1006 at version 1.0 is downloaded again in full through the storage screen rather than
		// patched.
		install("1006");
		tap("1006");
		download();
		assertArrayEquals(serverPage("page1.png"), page("1006", "page1.png"));
		assertEquals("1.1", issue("1006").getContentVersionName());
		assertEquals(content("1006"), issue("1006").getMyContentPath());
	}

	@Test
	public void newerViewerRequiredStillOpensOnCancel() throws Exception {
		openStore();
		install("1005");
		tap("1005");
		// 1005 needs a newer viewer, so a not_support_viewer dialog comes up; its positive button
		// still opens the issue.
		waitFor(() -> latestDialog() != null && message(latestDialog()).equals(context.getString(R.string.not_support_viewer)));
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("1005", ((Issue) viewer().getSerializableExtra("issue")).getIssueId());
	}

	@Test
	public void continueOpensRememberedPageAndViewerResultIsKept() throws Exception {
		openStore();
		install("1002");
		// A remembered page together with the save-last-view setting makes the tap ask
		// continue_title before opening.
		issue("1002").setRememberLastView("page2.png");
		IssueHandler.me().updateOneIssue(context, issue("1002"));
		DEFINE.setMagazineSaveLastView(true, false);
		tap("1002");
		waitFor(() -> latestDialog() != null && context.getString(R.string.continue_title).equals(shadowOf(latestDialog()).getTitle().toString()));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent intent = viewer();
		// The negative button continues, so the viewer is started on the remembered page.
		assertEquals("page2.png", intent.getStringExtra("pageName"));

		// Clicking the viewer's root content view ends it with RESULT_OK and a pageCount of 2.
		N2GViewerActivity reader = Robolectric.buildActivity(N2GViewerActivity.class, intent).setup().get();
		((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent result = shadowOf(reader).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(2, result.getIntExtra("pageCount", 0));
		// Handing that result back to the store makes it send one view notification and remember
		// page3.png.
		shadowOf(store).receiveResult(intent, Activity.RESULT_OK, result);
		waitFor(() -> server.received("RequestIssueViewNotification").size() == 1);
		assertEquals("page3.png", issue("1002").getRememberLastView());
	}

	@Test
	public void storageListsOpensAndDeletes() throws Exception {
		openStore();
		install("1002");
		install("1007");
		// The storage screen lists only installed issues, here the two that install set up.
		StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
		ListView list = storage.findViewById(R.id.list_storage);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		Intent intent = next(storage, N2GViewerActivity.class);
		assertEquals("1007", ((Issue) intent.getSerializableExtra("issue")).getIssueId());

		// Once btn_second_right has been clicked, the first row's delete button removes 1002's
		// directory, clears its path to "" and shrinks the list to one.
		storage.findViewById(R.id.btn_second_right).performClick();
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.ib_storage_delete).performClick();
		assertFalse(new File(content("1002")).exists());
		assertEquals("", issue("1002").getMyContentPath());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void detailShowsItsIssue() throws Exception {
		openStore();
		// Tapping the cover, not the store button, opens the detail screen.
		row("1002").findViewById(R.id.store_cover).performClick();
		IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class, next(store, IssueDetailActivity.class)).setup().get();
		assertEquals("November 2024", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("2024.11", ((TextView) detail.findViewById(R.id.tv_detail_date)).getText().toString());
		// The third preview shows once its image has been fetched and saved in the cover directory
		// under the name checked next.
		waitFor(() -> detail.findViewById(R.id.iv_detail_preview3).getVisibility() == View.VISIBLE);
		assertTrue(new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "1002_1002_3.png").exists());
		// btn_first_left closes the detail screen.
		detail.findViewById(R.id.btn_first_left).performClick();
		assertTrue(detail.isFinishing());
	}
}
