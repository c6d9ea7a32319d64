/*
 * Tests purchases through N2GBillingHandler. BillingService.requestedProductIds records each
 * product id asked for and is emptied before every test. Purchase records are written straight
 * through ResponseHandler.purchaseResponse, so the handler's state can be set up without a store.
 * The listener counts success and failure callbacks in succeeded and failed. Product ids seen here
 * are p plus the issue id for an issue, and sm or sa plus the media id for the two subscription
 * choices.
 */
package com.dravatix.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravatix.LibraryTestBase;
import com.dravatix.billing.Consts.PurchaseState;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.magazine_phone.von.R;
import com.dravatix.viewer.N2GViewerActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends LibraryTestBase {
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms; the long operand keeps products such as 33 * DAY in long
	 * arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private N2GBillingHandler billing;
	private int failed, succeeded;
	private final N2GBillingHandler.OnPurchaseListener listener = new N2GBillingHandler.OnPurchaseListener() {
		public void onSucceed() { succeeded++; }
		public void onFailed() { failed++; }
	};

	@Before
	public void setUp() {
		BillingService.requestedProductIds.clear();
		// The base class's @Before runs first and nulls the singleton field, so this builds a new
		// handler for each test.
		billing = N2GBillingHandler.getInstance();
	}

	private StoreActivity store() throws Exception {
		loadFirstPage();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// Waits until StoreActivity has set the list adapter before any test reads rows.
		waitFor(() -> ((ListView) store.findViewById(R.id.list)).getAdapter() != null);
		return store;
	}

	/**
	 * Finds the row whose button carries the issue and clicks it; if no row matches, nothing is
	 * clicked and the test's assertions then fail.
	 */
	private void buy(StoreActivity store, String issueId) {
		ListView list = store.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View button = adapter.getView(i, null, list).findViewById(R.id.store_button);
			// StoreAdapter.getView sets the row's Issue as the button's tag.
			if (issueId.equals(((Issue) button.getTag()).getIssueId())) {
				button.performClick();
				idle();
				return;
			}
		}
	}

	/**
	 * Records the given state for the product, with time as its purchase time.
	 */
	private void record(String productId, PurchaseState state, String type, long time) {
		ResponseHandler.purchaseResponse(context, state, productId, type, time, null);
	}

	@Test
	public void buyingAChargedIssueFromTheStoreEndsUnpaid() throws Exception {
		StoreActivity store = store();
		buy(store, "1003");
		assertEquals(Arrays.asList("p1003"), BillingService.requestedProductIds);
		// The request ends unpaid: the failure toast shows, nothing is recorded and no viewer
		// starts.
		assertEquals(context.getString(R.string.request_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(billing.getAllProduct(context).isEmpty());
		assertFalse(billing.isIssuePurchased(context, "1003"));
		assertNull(shadowOf(store).getNextStartedActivity());
	}

	@Test
	public void aSecondRequestWhilePendingIsRefusedAndTheFirstFails() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		billing.requestMagazinePurchase(activity, "1003", listener);
		// A second request while the first is pending is refused at once with the failure toast
		// and asks for no product; only one id is recorded.
		billing.requestMagazinePurchase(activity, "1003", listener);
		assertEquals(context.getString(R.string.request_purchase_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, BillingService.requestedProductIds.size());
		assertEquals(0, failed);
		// The first request's failure is posted to the main looper, so failed stays 0 until the
		// looper is idled.
		idle();
		assertEquals(1, failed);
		assertEquals(0, succeeded);
	}

	@Test
	public void subscriptionChoicesAskForMonthlyAndAnnualProducts() throws Exception {
		StoreActivity store = store();
		for (int choice = 0; choice < 2; choice++) {
			store.findViewById(R.id.btn_subscription).performClick();
			// Choice 0 asks for the sm product and choice 1 for the sa product, which gives the
			// list order asserted below.
			shadowOf(latestDialog()).clickOnItem(choice);
			idle();
		}
		assertEquals(Arrays.asList("sm" + DEFINE.DEF_MEDIA_ID, "sa" + DEFINE.DEF_MEDIA_ID), BillingService.requestedProductIds);
		assertFalse(billing.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID));
	}

	@Test
	public void restorePurchaseSucceeds() {
		billing.restorePurchase(Robolectric.buildActivity(Activity.class).setup().get(), listener);
		idle();
		assertEquals(1, succeeded);
		assertEquals(0, failed);
		// Restoring reports success but records no product.
		assertTrue(billing.getAllProduct(context).isEmpty());
	}

	@Test
	public void onlyARecordedPurchaseOpensTheIssue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Issue issue = new Issue();
		issue.setIssueId("1003");
		issue.setChargedItem("Y");
		// A charged issue with no recorded purchase does not start the viewer.
		DEFINE.startViewerForResult(activity, issue);
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		record("p1003", PurchaseState.PURCHASED, "inapp", System.currentTimeMillis());
		assertTrue(billing.isIssuePurchased(context, "1003"));
		DEFINE.startViewerForResult(activity, issue);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(N2GViewerActivity.class.getName(), started.getComponent().getClassName());
		// Across both calls exactly one purchase request was made; the recorded purchase lets the
		// second call open the viewer.
		assertEquals(Arrays.asList("p1003"), BillingService.requestedProductIds);
	}

	@Test
	public void aSubscriptionCountsFor32Days() {
		String media = "sm" + DEFINE.DEF_MEDIA_ID;
		// A canceled subscription bought 32 days and one hour ago still counts; one bought 33 days
		// and one hour ago does not, so the cutoff lies between these two times.
		record(media, PurchaseState.CANCELED, "subs", System.currentTimeMillis() - 32 * DAY - 3600000);
		assertTrue(billing.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID));
		record(media, PurchaseState.CANCELED, "subs", System.currentTimeMillis() - 33 * DAY - 3600000);
		assertFalse(billing.isMediaPurchased(context, DEFINE.DEF_MEDIA_ID));
	}

	@Test
	public void getAllProductListsWhatIsRecordedUntilCleaned() {
		record("p1003", PurchaseState.PURCHASED, "inapp", System.currentTimeMillis());
		record("sa" + DEFINE.DEF_MEDIA_ID, PurchaseState.PURCHASED, "subs", System.currentTimeMillis());
		List<N2GBillingHandler.ProductItem> items = billing.getAllProduct(context);
		assertEquals(2, items.size());
		assertEquals("p1003", items.get(0).productId);
		assertTrue(items.get(0).isPurchased && !items.get(0).isSubscription);
		assertTrue(items.get(1).isSubscription);
		billing.cleanBillingData(context);
		assertTrue(billing.getAllProduct(context).isEmpty());
		assertFalse(billing.isIssuePurchased(context, "1003"));
	}

	@Test
	public void billingIsUnavailableWithoutNetwork() {
		// Availability follows the network state; offline() leaves no active network.
		assertTrue(billing.isBillingAvailable(context));
		offline();
		assertFalse(billing.isBillingAvailable(context));
	}
}
