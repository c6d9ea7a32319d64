/*
 * Tests LogoActivity's version check against the test server: when the server's newest version
 * differs from DEF_APP_VERSION_NAME a notice dialog leads to the store, the market or quitting.
 * assertOpensMarketOnly presses the positive button and expects one VIEW intent for the market URL
 * and nothing else started.
 */
package com.mobiders.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.dravatix.LibraryTestBase;
import com.dravatix.library.DEFINE;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.magazine_phone.von.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogoActivityTest extends LibraryTestBase {
	private static final String MARKET_URL = "market://details?id=com.dravatix.magazine_phone.von";

	private void assertOpensMarketOnly(LogoActivity logo) throws InterruptedException {
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(logo::isFinishing);
		Intent market = shadowOf(logo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET_URL, market.getDataString());
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void aNewerVersionShowsItsNoticeBeforeTheStore() throws Exception {
		LogoActivity logo = launchUntilNotice();
		AlertDialog notice = latestDialog();
		assertEquals(context.getString(R.string.normal_information), shadowOf(notice).getTitle());
		assertEquals("A new version of the app is out.", shadowOf(notice).getMessage());
		assertFalse(logo.isFinishing());
		// The negative button goes on to the store.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(logo::isFinishing);
		assertEquals(StoreActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());

		assertOpensMarketOnly(launchUntilNotice());

		logo = launchUntilNotice();
		// Backing out of the notice quits without starting anything.
		latestDialog().onBackPressed();
		waitFor(logo::isFinishing);
		assertNull(shadowOf(logo).getNextStartedActivity());

		// A forced update makes the notice non-cancelable and hides the negative button, so only
		// the market remains.
		server.media().put("force_to_update", "Y");
		logo = launchUntilNotice();
		assertFalse(shadowOf(latestDialog()).isCancelable());
		assertNotEquals(View.VISIBLE, latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertOpensMarketOnly(logo);
	}

	@Test
	public void theSameVersionGoesStraightIntoTheStore() throws Exception {
		// Equal to the server's newest version, so no notice appears and the store opens directly.
		DEFINE.DEF_APP_VERSION_NAME = "1.1";
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(logo::isFinishing);
		assertEquals(StoreActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertNull(latestDialog());
	}
}
