package com.dravatix.billing;

import android.app.Activity;
import android.os.Handler;

import com.dravatix.billing.BillingService.RequestPurchase;
import com.dravatix.billing.BillingService.RestoreTransactions;
import com.dravatix.billing.Consts.PurchaseState;
import com.dravatix.billing.Consts.ResponseCode;

/**
 * Registered with ResponseHandler, it receives the store's answers.
 * Every callback is called on the Handler given to the constructor.
 */
public abstract class PurchaseObserver {
	
	final Handler mHandler;
	
	/**
	 * @param activity the screen that asks (the subclass keeps it if it needs it)
	 * @param handler the Handler the callbacks are called on
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Answer to BillingService.checkBillingSupported
	 * @param supported true if the type is supported
	 * @param type "inapp" or "subs"
	 */
	public abstract void onBillingSupported(boolean supported, String type);
	
	/**
	 * Called when the state of an item changed, after PurchaseDatabase recorded it
	 * @param purchaseState the new state
	 * @param itemId the product id
	 * @param quantity how many of the item are now purchased
	 * @param purchaseTime the purchase time, in ms since the epoch
	 * @param developerPayload the string given with the request
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, 
			int quantity, long purchaseTime, String developerPayload);
	
	/**
	 * Answer to BillingService.requestPurchase
	 */
	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);
	
	/**
	 * Answer to BillingService.restoreTransactions
	 */
	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
