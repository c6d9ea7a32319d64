/*
 * Runs the app the way a user would. It builds the launcher and waits until the update notice
 * shows, prints it and cancels it, then builds the store from the intent the launcher started.
 * Before printing, it waits until every row's cover request has ended. It then prints the title
 * bar buttons that are visible, one line per issue row, the footer label and any dialog the store
 * has left showing. All waiting goes through waitFor, which idles the main looper so that results
 * posted by the app's worker threads are handled.
 */
package com.dravatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.library.DEFINE;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.magazine_phone.von.R;
import com.mobiders.lib.LogoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app (mvn test -Dtest=AppStart): the launcher against the library server stand-in, whose
 * update notice it prints and answers with cancel, then the store it opens, and prints what the store shows.
 */
public class AppStart extends LibraryTestBase {

	@Test
	public void start() throws Exception {
		LogoActivity logo = launchUntilNotice();
		System.out.println("== Update notice");
		print(latestDialog());
		System.out.println("(cancel)");
		// A cancel button exists only when the server's notice does not force the update;
		// LogoActivity's cancel then calls openStore, which starts the store and finishes.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// openStore calls startActivity before finish, so once isFinishing is true the store
		// intent has been recorded for getNextStartedActivity below.
		waitFor(logo::isFinishing);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
		ListView list = store.findViewById(R.id.list);
		// The list's count includes the footer views (the more-issues footer), so with 10 issues
		// and one footer the count is 11 and rows is 10.
		int rows = list.getCount() - list.getFooterViewsCount();
		// Every row asks for its cover; wait until no row waits for one.
		waitFor(() -> {
			for (int i = 0; i < rows; i++) {
				// Each poll inflates a new row, but the adapter sends each issue's cover request
				// only once; the progress bar hides once the cover is on disk or stopProgressBar
				// has recorded the issue.
				if (list.getAdapter().getView(i, null, list).findViewById(R.id.store_progress).getVisibility() == View.VISIBLE) return false;
			}
			return true;
		});

		System.out.println("== Store (newest app version " + DEFINE.DEF_NEWEST_APP_VERSION_NAME + ")");
		StringBuilder bar = new StringBuilder("Title bar:");
		// ids and names pair by index, so both arrays must keep the same length and order.
		int[] ids = {R.id.btn_first_left, R.id.btn_subscription, R.id.btn_second_right, R.id.btn_first_right};
		String[] names = {"Storage", "Subscription", "Wallet", "Information"};
		for (int i = 0; i < ids.length; i++) {
			if (store.findViewById(ids[i]).getVisibility() == View.VISIBLE) bar.append(" [").append(names[i]).append("]");
		}
		System.out.println(bar);
		for (int i = 0; i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The button's content description is the show-me text when the issue's content is on
			// disk and the download text otherwise, as StoreAdapter sets it.
			System.out.println(String.format("%2d. %-28s %-8s %s", i + 1, text(row, R.id.store_title), text(row, R.id.store_date),
					row.findViewById(R.id.store_button).getContentDescription()));
		}
		System.out.println("    [" + store.getString(R.string.more_issues) + "]");

		// getLatestDialog returns the last dialog of any kind, which can still be the update
		// notice; isShowing skips it once it has been dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			// A dialog built from the app's own layout has dialog_title; each of its buttons is a
			// ViewGroup whose first child is the label, and ids that are absent or not groups
			// print nothing.
			if (dialog.findViewById(R.id.dialog_title) != null) {
				System.out.println(text(dialog.getWindow().getDecorView(), R.id.dialog_title));
				System.out.println(text(dialog.getWindow().getDecorView(), R.id.dialog_message));
				int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
				for (int id : buttons) {
					View button = dialog.findViewById(id);
					if (button instanceof ViewGroup) System.out.println("  [" + ((TextView) ((ViewGroup) button).getChildAt(0)).getText() + "]");
				}
			} else if (dialog instanceof AlertDialog) {
				print((AlertDialog) dialog);
			}
		}
	}

	/**
	 * Prints the title, the message and then each visible button, in the order negative, neutral,
	 * positive.
	 */
	private static void print(AlertDialog alert) {
		System.out.println(shadowOf(alert).getTitle());
		System.out.println(shadowOf(alert).getMessage());
		for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
			if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
				System.out.println("  [" + alert.getButton(which).getText() + "]");
			}
		}
	}

	/**
	 * Assumes the view with this id exists and is a TextView; otherwise the cast or the call
	 * fails.
	 */
	private static CharSequence text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText();
	}
}
