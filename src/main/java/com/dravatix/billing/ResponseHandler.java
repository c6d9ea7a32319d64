package com.dravatix.billing;

import android.content.Context;
import android.util.Log;

import com.dravatix.billing.BillingService.RequestPurchase;
import com.dravatix.billing.BillingService.RestoreTransactions;
import com.dravatix.billing.Consts.PurchaseState;
import com.dravatix.billing.Consts.ResponseCode;

/**
 * Hands the store's answers to the registered PurchaseObserver, on the observer's Handler,
 * and records purchase state changes in PurchaseDatabase.
 */
public class ResponseHandler {
	
	private static PurchaseObserver sPurchaseObserver;
	
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}
	
	public static synchronized void unregister(PurchaseObserver observer) {
		if(sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}
	
	/**
	 * The store's answer to a purchase request.
	 * It tells nothing about the purchase itself: that comes with purchaseResponse.
	 */
	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if(observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}
	
	/**
	 * The store's answer to a restore request.
	 */
	public static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if(observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
	
	/**
	 * The store reports that the state of an item changed: it is recorded in PurchaseDatabase, 
	 * then the observer is told.
	 * @param context
	 * @param purchaseState the new state
	 * @param productId the product id
	 * @param type "inapp" or "subs"
	 * @param purchaseTime the purchase time, in ms since the epoch
	 * @param developerPayload the string given with the request
	 */
	public static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId, 
			String type, final long purchaseTime, final String developerPayload) {
		synchronized (ResponseHandler.class) {
			PurchaseDatabase pDb = new PurchaseDatabase(context);
			pDb.updatePurchase(productId, purchaseState, purchaseTime, type);
			pDb.close();
			
			Log.d("N2G_Billing", "purchaseResponse() - " + productId + " : " + purchaseState);
		}
		
		// One row per product id, so the item is purchased once or not at all.
		final int quantity = (purchaseState == PurchaseState.PURCHASED) ? 1 : 0;
		
		final PurchaseObserver observer = getObserver();
		if(observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}
	
	private static synchronized PurchaseObserver getObserver() {
		return sPurchaseObserver;
	}
}
