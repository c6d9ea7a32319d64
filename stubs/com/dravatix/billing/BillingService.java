/*
 * Stand-in for the store's billing service: the app asks it whether billing is supported, 
 * to buy an item and to restore the purchased items. It answers, through ResponseHandler and 
 * on the main looper, every purchase request as not paid (the user cancelled) and every restore 
 * as done with nothing restored. It never records a purchase.
 */
package com.dravatix.billing;

import android.content.Context;
import android.os.Handler;

import com.dravatix.billing.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService {
	
	/** The product ids asked for by requestPurchase, in order (what a store would have been asked) */
	public static final List<String> requestedProductIds = Collections.synchronizedList(new ArrayList<String>());
	
	/** The purchase request an answer belongs to */
	public class RequestPurchase {
	}
	
	/** The restore request an answer belongs to */
	public class RestoreTransactions {
	}
	
	private Handler mHandler;
	
	public BillingService() { }
	
	public void setContext(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}
	
	public boolean checkBillingSupported(String type) {
		return true;
	}
	
	/**
	 * Nothing is paid: the answer is RESULT_USER_CANCELED, as when the user closes the store's page.
	 */
	public boolean requestPurchase(String productId, String type, String payload) {
		requestedProductIds.add(productId);
		
		final RequestPurchase request = new RequestPurchase();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_USER_CANCELED);
			}
		});
		
		return true;
	}
	
	/**
	 * Done, with no purchased item to restore.
	 */
	public boolean restoreTransactions() {
		final RestoreTransactions request = new RestoreTransactions();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_OK);
			}
		});
		
		return true;
	}
	
	/** There is no connection to the store to let go of. */
	public void unbind() {
	}
}
