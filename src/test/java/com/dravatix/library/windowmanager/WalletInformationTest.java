/*
 * Tests StoreWalletActivity, InformationActivity and InformationDetailActivity in its setting and
 * info modes, including the sharing rows. The h2000dp qualifier makes the screen tall enough for
 * all ten rows of the first page to be laid out as real children. openWallet keeps the controller,
 * activity, list and IssueHandler's issue list in fields, and waits until every row's half_cover
 * shows a bitmap cut from its issue's stored small cover at half height. open builds
 * InformationDetailActivity with a "mode" extra; the settings tests compare checkboxes with the
 * default shared preferences and with the service intents the push box starts.
 */
package com.dravatix.library.windowmanager;

import static com.dravatix.library.DEFINE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.dbmanager.*;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.sns.*;
import com.mobiders.lib.LogoActivity;

import java.io.*;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Wallet, information, settings and sharing, on a screen tall enough for a whole page. */
@Config(qualifiers = "h2000dp")
public class WalletInformationTest extends LibraryTestBase {
	/**
	 * Kept so a test can run the wallet through pause, stop, restart, start and resume.
	 */
	private ActivityController<StoreWalletActivity> walletController;
	private StoreWalletActivity wallet;
	private ListView list;
	/**
	 * IssueHandler's own list: after a reload it already shows the new order, as
	 * rowsShowTheirOwnIssueAfterAReload asserts.
	 */
	private List<Issue> issues;

	/** Each row comes to show the top half of its small cover. */
	private void openWallet() throws Exception {
		loadFirstPage();
		issues = IssueHandler.me().getDbList();
		walletController = Robolectric.buildActivity(StoreWalletActivity.class).setup();
		wallet = walletController.get();
		list = wallet.findViewById(R.id.list_wallet);
		waitFor(() -> {
			for (int i = 0; i < 10; i++) {
				ImageView half = list.getChildAt(i).findViewById(R.id.half_cover);
				// getCreatedFromBitmap is the source the shown bitmap was cut from; a
				// 200-pixel-high source must give a 100-pixel-high half.
				Bitmap shown = ((BitmapDrawable) half.getDrawable()).getBitmap(), from = shadowOf(shown).getCreatedFromBitmap();
				// The tag must be that very Issue object, and the source must have been read from
				// the cover directory plus the issue's small cover path.
				if (half.getTag() != issues.get(i) || from == null || shown.getHeight() != from.getHeight() / 2
						|| !(DEF_MAGAZINE_COVER_DIRECTORY + issues.get(i).getMySmallCoverPath()).equals(shadowOf(from).getCreatedFromPath())) return false;
			}
			return true;
		});
	}

	/**
	 * The resource id a drawable was loaded from, read through its shadow.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void tapShowsThatIssue() throws Exception {
		openWallet();
		// Makes issue 2 look downloaded: a directory holding page1.png and a content path set in
		// memory.
		File content = new File(DEF_MAGAZINE_DIRECTORY + issues.get(2).getIssueId());
		content.mkdirs();
		new File(content, "page1.png").createNewFile();
		issues.get(2).setMyContentPath(content + "/");
		// Expected badge per row: new, event, and 0 for none, which hides the tag view.
		int[] tags = {R.drawable.main_newbooks_tag_new, R.drawable.main_newbooks_tag_event, 0};
		for (int i = 0; i < 3; i++) {
			list.getChildAt(i).findViewById(R.id.half_cover).performClick();
			Issue issue = issues.get(i);
			assertNotEquals(R.drawable.main_contents_cover_default, resId(wallet.findViewById(R.id.wallet_cover).getBackground()));
			assertEquals(issue.getIssueName(), text(wallet, R.id.title));
			assertEquals(issue.getIssueDesc(), text(wallet, R.id.description));
			View tag = wallet.findViewById(R.id.new_tag);
			assertEquals(tags[i] == 0 ? View.GONE : View.VISIBLE, tag.getVisibility());
			if (tags[i] != 0) assertEquals(tags[i], resId(tag.getBackground()));
			// Only the downloaded issue shows the show-me button; the others show download.
			assertEquals(i == 2 ? R.drawable.button_contents_txt_showme : R.drawable.button_contents_txt_download,
					resId(((ImageButton) wallet.findViewById(R.id.button)).getDrawable()));
		}
	}

	@Test
	public void smallCoverIsFetchedWhenOnlyTheLargeIsStored() throws Exception {
		loadFirstPage();
		Issue first = IssueHandler.me().getDbList().get(0);
		// The large cover's file name is the last segment of its URL; only that file exists, with
		// no small cover.
		String large = first.getLargeCoverUrl().substring(first.getLargeCoverUrl().lastIndexOf("/") + 1);
		new File(DEF_MAGAZINE_COVER_DIRECTORY).mkdirs();
		new File(DEF_MAGAZINE_COVER_DIRECTORY, large).createNewFile();
		first.setMyLargeCoverPath(large);
		IssueHandler.me().updateOneIssue(context, first);
		// Passes only if openWallet's wait succeeds, meaning the small cover was fetched and shown
		// anyway.
		openWallet();
	}

	/** An issue moved to the top by a reload: every row keeps its own issue's cover; only the first row has the first background. */
	@Test
	public void rowsShowTheirOwnIssueAfterAReload() throws Exception {
		openWallet();
		Issue moved = issues.get(9);
		// Order 0 puts the tenth issue first once more_issues reloads the list.
		moved.setIssueOrder(0);
		IssueHandler.me().updateOneIssue(context, moved);
		wallet.findViewById(R.id.more_issues).performClick();
		assertEquals(moved.getIssueId(), issues.get(0).getIssueId());
		for (int i = 0; i < 10; i++) {
			ImageView half = list.getAdapter().getView(i, null, list).findViewById(R.id.half_cover);
			Bitmap from = shadowOf(((BitmapDrawable) half.getDrawable()).getBitmap()).getCreatedFromBitmap();
			assertEquals(DEF_MAGAZINE_COVER_DIRECTORY + issues.get(i).getMySmallCoverPath(), shadowOf(from).getCreatedFromPath());
		}
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(row.getBackground());
		// Row 0's view reused as the convertView for row 1 must lose its background, so only the
		// first row keeps it.
		assertNull(list.getAdapter().getView(1, row, list).getBackground());
	}

	/** An empty wallet's buttons do nothing; a tapped issue stays the one to download after leaving and coming back. */
	@Test
	public void downloadTakesTheSelectedIssue() throws Exception {
		// Without loadFirstPage the wallet is empty; its button and cover start nothing.
		StoreWalletActivity empty = Robolectric.buildActivity(StoreWalletActivity.class).setup().get();
		empty.findViewById(R.id.button).performClick();
		empty.findViewById(R.id.wallet_cover).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());

		openWallet();
		list.getChildAt(1).findViewById(R.id.half_cover).performClick();
		// A full pause-to-resume cycle must keep the issue tapped before it.
		walletController.pause().stop().restart().start().resume();
		wallet.findViewById(R.id.button).performClick();
		// The selected issue goes to the download screen as the "download_issue" extra.
		Issue download = (Issue) shadowOf(wallet).getNextStartedActivity().getSerializableExtra("download_issue");
		assertEquals(issues.get(1).getIssueId(), download.getIssueId());
	}

	@Test
	public void walletButtonsOpenStorageInformationStoreAndMoreIssues() throws Exception {
		openWallet();
		Class<?>[] opened = {StorageActivity.class, InformationActivity.class, StoreActivity.class};
		int[] buttons = {R.id.btn_first_left, R.id.btn_first_right, R.id.btn_second_right};
		for (int i = 0; i < 3; i++) {
			wallet.findViewById(buttons[i]).performClick();
			assertEquals(opened[i].getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
		}
		// After the three clicks the wallet is finishing.
		assertTrue(wallet.isFinishing());
		View more = wallet.findViewById(R.id.more_issues);
		more.performClick();
		// One more page brings the list count to 15; a second click reports no_more_issues.
		assertEquals(15, list.getCount());
		more.performClick();
		assertEquals(str(R.string.no_more_issues), shadowOf(latestDialog()).getMessage());
	}

	private InformationDetailActivity open(String mode) {
		return Robolectric.buildActivity(InformationDetailActivity.class, new Intent().putExtra("mode", mode)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return context.getString(id);
	}

	@Test
	public void informationShowsVersionsAndOpensStoreAndSettings() throws Exception {
		// Cleared so the information screen can only show "1.1" if the launch fetched it.
		DEF_NEWEST_APP_VERSION_NAME = "";
		LogoActivity logo = launchUntilNotice();
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(logo::isFinishing);
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		// Label, a space, then DEF_APP_VERSION_NAME; the newest version uses the launch's "1.1"
		// the same way.
		assertEquals(str(R.string.current_version) + " " + DEF_APP_VERSION_NAME, text(info, R.id.tv_current_version));
		assertEquals(str(R.string.newest_version) + " 1.1", text(info, R.id.tv_newest_version));
		info.findViewById(R.id.iv_market).performClick();
		// The market row opens DEF_MAGAZINE_MARKET_URI; the settings row opens the detail screen
		// in "setting" mode.
		assertEquals(DEF_MAGAZINE_MARKET_URI, shadowOf(info).getNextStartedActivity().getDataString());
		info.findViewById(R.id.relative_setting).performClick();
		assertEquals("setting", shadowOf(info).getNextStartedActivity().getStringExtra("mode"));
	}

	@Test
	public void settingsStartSavedKeepChangesAndPushRegisters() {
		// With no mobile network info the mobile-data warning rows are hidden.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Keys, checkboxes and starting values are paired by index.
		String[] keys = {"push_noti_on", "network_3g_noti_on", "magazine_save_last_view_on"};
		int[] boxes = {R.id.cb_push, R.id.cb_connect, R.id.cb_continue};
		boolean[] saved = {false, true, false};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean(keys[0], false).putBoolean(keys[1], true).putBoolean(keys[2], false).commit();
		// The second round builds a new screen, which must start from what the first round saved;
		// push goes false to true, then back to false.
		for (int round = 0; round < 2; round++) {
			InformationDetailActivity s = open("setting");
			for (int row : new int[] {R.id.alert_3g_line, R.id.alert_3g_body})
				assertEquals(View.GONE, s.findViewById(row).getVisibility());
			for (int i = 0; i < 3; i++) {
				CheckBox box = s.findViewById(boxes[i]);
				assertEquals(saved[i], box.isChecked());
				// Cleared so the service read below is the one this click started.
				shadowOf(s.getApplication()).clearStartedServices();
				box.performClick();
				saved[i] = !saved[i];
				// The default is the opposite value, so a missing key fails.
				assertEquals(saved[i], prefs.getBoolean(keys[i], !saved[i]));
				if (i == 0) {
					Intent push = shadowOf(s.getApplication()).getNextStartedService();
					// The push box registers when turned on, with the sender id, and unregisters
					// when off, with no sender; both pass the app as a PendingIntent.
					assertEquals("com.google.android.c2dm.intent." + (saved[0] ? "REGISTER" : "UNREGISTER"), push.getAction());
					assertEquals("com.google.android.gsf", push.getPackage());
					assertTrue(push.getParcelableExtra("app") instanceof PendingIntent);
					assertEquals(saved[0] ? DEF_PUSH_SENDER_ID : null, push.getStringExtra("sender"));
				}
			}
		}
	}

	@Test
	public void totalSizeAndDeleteAll() throws Exception {
		loadFirstPage();
		issues = IssueHandler.me().getDbList();
		File[] dirs = new File[2];
		for (int i = 0; i < 2; i++) {
			dirs[i] = new File(DEF_MAGAZINE_DIRECTORY + issues.get(i).getIssueId());
			dirs[i].mkdirs();
			// Two files of 15,000,000 bytes, 30,000,000 bytes together, which the screen shows as
			// 0.03Gb.
			try (RandomAccessFile f = new RandomAccessFile(new File(dirs[i], "page1.png"), "rw")) {
				f.setLength(15000000);
			}
			issues.get(i).setMyContentPath(dirs[i] + "/");
			IssueHandler.me().updateOneIssue(context, issues.get(i));
		}
		InformationDetailActivity s = open("setting");
		String size = str(R.string.current_total_size) + " : ";
		assertEquals(size + "0.03Gb", text(s, R.id.tv_total_space));
		// Here the mobile-data warning row shows, unlike in the settings test, which removed the
		// mobile network info.
		assertEquals(View.VISIBLE, s.findViewById(R.id.alert_3g_body).getVisibility());
		s.findViewById(R.id.ib_delete_all).performClick();
		assertEquals(str(R.string.delete_all_message), shadowOf(latestDialog()).getMessage());
		// The negative button confirms: both directories go, the total reads 0.0Gb and no issue
		// counts as downloaded.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(size + "0.0Gb", text(s, R.id.tv_total_space));
		assertFalse(dirs[0].exists() || dirs[1].exists());
		assertTrue(IssueHandler.me().getDbListWithDownloadedIssues().isEmpty());
	}

	/** A server that never answers keeps the download running. */
	@Test
	public void deleteAllIsRefusedWhileADownloadRuns() throws Exception {
		// Nobody accepts on this socket, so the download started next stays in progress while
		// delete-all is tapped and refused.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Issue issue = new Issue();
			issue.setIssueId("1001");
			issue.setContentUrl("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/1001.zip");
			Robolectric.buildActivity(StorageActivity.class, new Intent().putExtra("download_issue", issue)).setup();
			open("setting").findViewById(R.id.ib_delete_all).performClick();
			assertEquals(str(R.string.cannot_delete_all), shadowOf(latestDialog()).getMessage());
		}
		// Once the socket is closed, the download ends; waiting for it keeps it from outliving the
		// test.
		waitFor(() -> !StorageActivity.isDownloadingProgressed());
	}

	@Test
	public void sharing() throws Exception {
		openWallet();
		// The expected post joins app name, first issue name and DEF_MAGAZINE_HTTP_URI with
		// spaces; the name alone also fills the email subject.
		String name = str(R.string.app_name) + " " + issues.get(0).getIssueName(), post = name + " " + DEF_MAGAZINE_HTTP_URI;
		InformationDetailActivity s = open("setting");
		SignInStandIn[] sns = {FacebookHandler.getInstance(context), TwitterHandler.getInstance(context)};
		int[] rows = {R.id.relative_facebook, R.id.relative_twitter, R.id.relative_email};
		for (int type = 0; type < 2; type++) {
			Dialog before = getLatestDialog();
			// The first tap only logs in, with no dialog; the second opens SnsDialog filled with
			// the post.
			s.findViewById(rows[type]).performClick();
			assertTrue(sns[type].isLogged());
			assertSame(before, getLatestDialog());
			s.findViewById(rows[type]).performClick();
			SnsDialog dialog = (SnsDialog) getLatestDialog();
			EditText message = dialog.findViewById(R.id.sns_text);
			assertEquals(post, message.getText().toString());
			message.append("!");
			// The edited text is what gets posted, followed by an sns_posted toast and a closed
			// dialog.
			dialog.findViewById(R.id.sns_post).performClick();
			assertEquals(post + "!", sns[type].getPosted());
			assertEquals(str(R.string.sns_posted), getTextOfLatestToast());
			assertFalse(dialog.isShowing());
		}

		// The email row sends ACTION_SEND with the subject, the body text and the first issue's
		// large cover as a file URI.
		s.findViewById(rows[2]).performClick();
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(String.format(str(R.string.email_title), name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(str(R.string.email_body)));
		assertEquals(Uri.parse("file://" + DEF_MAGAZINE_COVER_DIRECTORY + issues.get(0).getMyLargeCoverPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Offline, each row only shows a toast: no dialog appears and no activity starts.
		offline();
		Dialog last = getLatestDialog();
		for (int row : rows) {
			int shown = shownToastCount();
			s.findViewById(row).performClick();
			waitFor(() -> shownToastCount() > shown);
		}
		assertSame(last, getLatestDialog());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void infoModeOpensTheInfoLayout() {
		InformationDetailActivity info = open("info");
		// Info mode inflates a layout without the settings checkboxes, and its btn_first_left
		// finishes the screen.
		assertNull(info.findViewById(R.id.cb_push));
		info.findViewById(R.id.btn_first_left).performClick();
		assertTrue(info.isFinishing());
	}
}
