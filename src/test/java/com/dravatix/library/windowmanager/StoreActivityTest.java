/*
 * Tests StoreActivity's start from LogoActivity, its first-run gender and age dialogs, paging,
 * title bar, back handling and publish requests, each time building the activity with Robolectric
 * against the test server. store waits until every laid-out row has hidden its progress spinner,
 * so no cover fetch is still running when a test ends. row builds a fresh view from the adapter,
 * so positions beyond the screen can be checked too. Messages are read from the latest dialog's
 * shadow.
 */
package com.dravatix.library.windowmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.magazine_phone.von.R;
import com.mobiders.lib.LogoActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StoreActivityTest extends LibraryTestBase {

	/** The store, once the rows its list laid out have their covers (no fetch outlives a test). */
	private StoreActivity store() throws InterruptedException {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		ListView list = store.findViewById(R.id.list);
		// Waits only for rows actually laid out: an empty list gives 0 and the wait ends at once,
		// and a short list stops at its last row.
		covers(store, Math.min(list.getChildCount(), rows(store)));
		return store;
	}

	private View row(StoreActivity store, int position) {
		ListView list = store.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits until the first n rows no longer wait for their covers. */
	private void covers(StoreActivity store, int n) throws InterruptedException {
		waitFor(() -> {
			for (int i = 0; i < n; i++) {
				// A visible store_progress means that row's cover is still loading.
				if (row(store, i).findViewById(R.id.store_progress).getVisibility() == View.VISIBLE) return false;
			}
			return true;
		});
	}

	private int rows(StoreActivity store) {
		ListView list = store.findViewById(R.id.list);
		// The more-issues footer is counted by the list, so a first page of 10 issues gives a
		// count of 11 and 10 rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	private String message() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	private void click(StoreActivity store, int id) {
		store.findViewById(id).performClick();
		idle();
	}

	@Test
	public void startsIntoTheStoreWithTheFirstPageAndItsCovers() throws Exception {
		// Cleared so the test can see the launch set it to the server's "1.1".
		DEFINE.DEF_NEWEST_APP_VERSION_NAME = "";
		LogoActivity logo = launchUntilNotice();
		// The notice's negative button goes on to the store.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(logo::isFinishing);
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1.1", DEFINE.DEF_NEWEST_APP_VERSION_NAME);
		assertEquals(1, server.received("RequestMediaLaunchNotification").size());

		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
		assertEquals(10, rows(store));
		covers(store, 10);
		for (Issue issue : IssueHandler.me().getDbList()) {
			// Every issue's stored small cover must match its cover URL once the covers are in.
			assertTrue(issue.getIssueId(), FileManager.isEqualCoverPath(issue.getSmallCoverUrl(), issue.getMySmallCoverPath()));
		}
		View first = row(store, 0);
		// The store button carries its Issue as the tag, which its click handler reads; 1001 is
		// not downloaded, so it offers download.
		assertEquals("1001", ((Issue) first.findViewById(R.id.store_button).getTag()).getIssueId());
		assertEquals(store.getString(R.string.download), first.findViewById(R.id.store_button).getContentDescription());
	}

	@Test
	public void genderThenAgeThenUaidLandInThePreferences() throws Exception {
		loadFirstPage();
		store();
		// With a loaded first page the store asks for gender first; button2 stores "F", then
		// AgeDialog's button3 stores "30".
		Dialog gender = ShadowDialog.getLatestDialog();
		assertTrue(gender instanceof GenderDialog);
		gender.findViewById(R.id.button2).performClick();
		idle();
		Dialog age = ShadowDialog.getLatestDialog();
		assertTrue(age instanceof AgeDialog);
		age.findViewById(R.id.button3).performClick();
		// Polled because the UAID only comes after the request sent once both answers are in.
		waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString(DEFINE.STRING_UAID, "").isEmpty());
		assertEquals("F", PreferenceManager.getDefaultSharedPreferences(context).getString(DEFINE.STRING_GENDER, ""));
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(context).getString(DEFINE.STRING_AGE_GROUP, ""));
		assertEquals(1, server.received("RequestUAID").size());
	}

	@Test
	public void moreIssuesLoadsTheNextPageUntilThereIsNone() throws Exception {
		loadFirstPage();
		StoreActivity store = store();
		ListView list = store.findViewById(R.id.list);
		// The footer sits at adapter position rows, just after the last issue.
		View footer = list.getAdapter().getView(rows(store), null, list);
		footer.findViewById(R.id.more_issues).performClick();
		idle();
		// The second page adds four issues, 10 to 14; a further click finds none, reports
		// no_more_issues and leaves 14.
		assertEquals(14, rows(store));
		footer.findViewById(R.id.more_issues).performClick();
		idle();
		assertEquals(store.getString(R.string.no_more_issues), message());
		assertEquals(14, rows(store));
	}

	@Test
	public void titleBarOpensSubscriptionsStorageAndInformation() throws Exception {
		loadFirstPage();
		StoreActivity store = store();
		click(store, R.id.btn_subscription);
		// The subscription dialog lists four items, of which the first three are checked by name.
		CharSequence[] items = shadowOf(latestDialog()).getItems();
		assertEquals(4, items.length);
		assertEquals(store.getString(R.string.monthly_subscription), items[0]);
		assertEquals(store.getString(R.string.annual_subscription), items[1]);
		assertEquals(store.getString(R.string.play_store), items[2]);

		click(store, R.id.btn_first_left);
		assertEquals(StorageActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		click(store, R.id.btn_first_right);
		assertEquals(InformationActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleBackFinishesAndWritesTheIssuesBack() throws Exception {
		loadFirstPage();
		StoreActivity store = store();
		// Changed in memory only; the second back must write the list to the database, which
		// synchronizeDBList then reads again.
		IssueHandler.me().getDbList().get(1).setRememberLastView("page2.png");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back only warns; the second one finishes.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(store.isFinishing());
		store.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(store.isFinishing());
		IssueHandler.me().synchronizeDBList(context);
		assertEquals("page2.png", IssueHandler.me().getDbList().get(1).getRememberLastView());
	}

	@Test
	public void emptyListAndMissingIssueAreReported() throws Exception {
		// Without loadFirstPage the list is empty and the store reports no_contents.
		StoreActivity empty = store();
		assertEquals(empty.getString(R.string.no_contents), message());

		loadFirstPage();
		StoreActivity store = store();
		View button = row(store, 0).findViewById(R.id.store_button);
		// With no Issue in the tag the click reports no_magazine.
		button.setTag(null);
		button.performClick();
		idle();
		assertEquals(store.getString(R.string.no_magazine), message());
	}

	@Test
	public void checkModeRequestsPublishingOfTheNewestIssue() throws Exception {
		// In check mode only the newest issue's row shows the request button.
		DEFINE.DEF_CHECK_APP = true;
		loadFirstPage();
		StoreActivity store = store();
		View request = row(store, 0).findViewById(R.id.store_request);
		assertEquals(View.VISIBLE, request.getVisibility());
		assertEquals(View.GONE, row(store, 1).findViewById(R.id.store_request).getVisibility());

		request.performClick();
		idle();
		// The negative button confirms; the request is sent once and answered with
		// request_publish_ok.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> message().equals(store.getString(R.string.request_publish_ok)));
		assertEquals(1, server.received("RequestPublish").size());

		request.performClick();
		idle();
		// A second request for the same issue is refused with already_published.
		assertEquals(store.getString(R.string.already_published), message());

		// A server that takes the request and hangs up unanswered a second later: the waiting
		// dialog shows meanwhile, then the user is asked to try again.
		IssueHandler.me().getDbList().get(0).setStatus("CF");
		// Port 0 picks any free loopback port; the request URL is pointed at it next.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DEFINE.DEF_LOGIN_REQUEST_URL = "http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort() + "/Pretest/RequestListener";
			new Thread(() -> {
				// Takes one connection, holds it a second without writing a byte, then closes it.
				try (Socket taken = slow.accept()) {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}).start();
			request.performClick();
			idle();
			latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(store.getString(R.string.dialog_popup_waiting), message());
			// The waiting dialog stays up until the connection closes, then request_publish_again
			// replaces it.
			waitFor(() -> message().equals(store.getString(R.string.request_publish_again)));
		}
	}
}
