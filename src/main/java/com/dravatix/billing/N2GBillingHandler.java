package com.dravatix.billing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dravatix.billing.BillingService.RequestPurchase;
import com.dravatix.billing.BillingService.RestoreTransactions;
import com.dravatix.billing.Consts.PurchaseState;
import com.dravatix.billing.Consts.ResponseCode;
import com.dravatix.magazine_phone.von.R;

import java.util.ArrayList;
import java.util.HashMap;

public class N2GBillingHandler {
	
	public enum Subscription {
		/** 월 단위 */
		MONTHLY, 
		
		/** 년 단위 */
		ANNUAL;
		
		public static Subscription valueOf(int ordinal) {
			Subscription[] arr = Subscription.values();
			return (ordinal >= 0 && ordinal < arr.length) ? arr[ordinal] : MONTHLY;
		}
	}
	
	public interface OnPurchaseListener {
		
		/** 성공 시 호출 */
		void onSucceed();
		
		/** 실패 시 호출 */
		void onFailed();
	}
	
	private static N2GBillingHandler instance;
	
	private BillingPurchaseObserver mObserver;
	private BillingService mService;
	
	private Activity mActivity;
	private OnPurchaseListener mListener;
	
	private ProgressDialog pDialog;
	
	private N2GBillingHandler() { }
	
	public static N2GBillingHandler getInstance() {
		if(instance == null)
			instance = new N2GBillingHandler();
		
		return instance;
	}
	
	/**
	 * 결제가능 여부 판단 함수
	 * @param context
	 * @return
	 */
	public boolean isBillingAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean isWifiConn = false;
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifi != null) {
			isWifiConn = wifi.isConnected();
		}
		
		boolean isNetworkConn = false;
		NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(network != null) {
			isNetworkConn = network.isConnected();
		}
		
		BillingService tmpService = new BillingService();
		tmpService.setContext(context);
		
		boolean isBillingSupported = tmpService.checkBillingSupported("inapp");
		
		return !(isWifiConn | isNetworkConn) ? false : (isBillingSupported);
	}
	
	/**
	 * 결제 데이터를 모두 날려버리기 위한 함수임.
	 * @param context
	 */
	public void cleanBillingData(Context context) {
		synchronized (ResponseHandler.class) {
			PurchaseDatabase pDb = new PurchaseDatabase(context);
			pDb.deleteAllData();
			pDb.close();
			
			Log.d("N2G_Billing", "cleanBillingData()");
		}
	}
	
	/**
	 * 구매완료된 아이템을 구글서버에서 다시 가져오는 함수
	 * @param activity
	 * @param listener 콜백함수
	 */
	public void restorePurchase(Activity activity, OnPurchaseListener listener) {
		synchronized(N2GBillingHandler.class) {
			if(mListener == null && listener != null) {
				mObserver = new BillingPurchaseObserver(activity, new Handler());
				
				mService = new BillingService();
				mService.setContext(activity);
				
				if(checkBillingSupported(activity)) {
					mActivity = activity;
					pDialog = ProgressDialog.show(activity, "", activity.getString(R.string.restore_purchase), true, false);
					
					ResponseHandler.register(mObserver);
					
					mListener = listener;
					
					mService.restoreTransactions();
				} else {
					listener.onFailed();
					
					mService.unbind();
					sendRestorePurchaseFailedMessage(activity);
					
					mObserver = null;
					mService = null;
				}
			} else {
				sendRestorePurchaseFailedMessage(activity);
			}
		}
	}
	
	/**
	 * 호갱 개별아이템 구매를 위한 함수
	 * @param activity
	 * @param productId
	 * @param listener
	 */
	public void requestMagazinePurchase(Activity activity, String productId, OnPurchaseListener listener) {
		requestMagazinePurchase(activity, productId, null, listener);
	}
	
	/**
	 * 호갱 상품 구매 및 구독을 위한 함수
	 * @param activity
	 * @param productId 상품코드
	 * @param subs 구독할 경우 구독타입
	 * @param listener
	 */
	public void requestMagazinePurchase(Activity activity, String productId, Subscription subs, OnPurchaseListener listener) {
		boolean isSubscription = (subs != null);
		if(isSubscription) {		// 구독일때
			if(subs == Subscription.MONTHLY) {
				// 월 단위
				productId = "sm" + productId;
			} else if(subs == Subscription.ANNUAL) {
				// 년 단위
				productId = "sa" + productId;
			}
		} else {				// 개별 아이템 구매
			productId = "p" + productId;
		}
		
		requestPurchase(activity, productId, isSubscription, listener);
	}
	
	public class ProductItem {
		/** 상품코드 */
		public String productId;
		/** 구매여부 */
		public boolean isPurchased;
		/** 구독타입여부 */
		public boolean isSubscription;
	}
	public ArrayList<ProductItem> getAllProduct(Context context) {
		ArrayList<ProductItem> arrItems = new ArrayList<N2GBillingHandler.ProductItem>();
		
		synchronized (ResponseHandler.class) {
			PurchaseDatabase pDb = new PurchaseDatabase(context);
			Cursor cItem = pDb.queryAllPurchasedItems();
			
			if(cItem != null && cItem.moveToFirst()) {
				do {
					try {
						ProductItem item = new ProductItem();
						item.productId = cItem.getString(1);
						item.isPurchased = (PurchaseState.PURCHASED == PurchaseState.valueOf(cItem.getInt(2)));
						item.isSubscription = "subs".equals(cItem.getString(4));
						
						if(item.isSubscription)
							item.isPurchased = true;
						
						arrItems.add(item);
					} catch(Exception e) { 
						e.printStackTrace(); 
					}
				} while(cItem.moveToNext());
			}
			
			cItem.close();
			pDb.close();
		}
		
		StringBuilder sb = new StringBuilder();
		for(ProductItem item : arrItems) {
			sb.append(item.productId + ", ");
		}
		
		return arrItems;
	}
		
	/**
	 * 상품구매 요청을 위한 함수</br>
	 * 이 함수가 호출되면 구글 결제창이 뜸
	 * @param activity 
	 * @param productId 상품코드
	 * @param listener 콜백함수
	 */
	public void requestPurchase(Activity activity, String productId, OnPurchaseListener listener) {
		requestPurchase(activity, productId, false, listener);
	}
	
	/**
	 * 상품구매 요청을 위한 함수</br>
	 * 이 함수가 호출되면 구글 결제창이 뜸
	 * @param activity
	 * @param productId 상품코드
	 * @param isSubscription 구독여부
	 * @param listener 콜백함수
	 */
	public void requestPurchase(Activity activity, String productId, boolean isSubscription, OnPurchaseListener listener) {
		synchronized (N2GBillingHandler.class) {
			if(mListener == null && listener != null) {
				mObserver = new BillingPurchaseObserver(activity, new Handler());
				
				mService = new BillingService();
				mService.setContext(activity);
				
				if(checkBillingSupported(activity)) {
					mActivity = activity;
					pDialog = ProgressDialog.show(activity, "", activity.getString(R.string.request_purchase), true, false);
					
					ResponseHandler.register(mObserver);
					
					mListener = listener;
					
					mService.requestPurchase(productId, 
							isSubscription ? "subs" : "inapp", 
							isSubscription ? "subs" : "inapp");
				} else {
					listener.onFailed();
					
					mService.unbind();
					sendRequestPurchaseFailedMessage(activity);
					
					mObserver = null;
					mService = null;
				}
			} else {
				sendRequestPurchaseFailedMessage(activity);
			}
		}
	}
	
	/**
	 * 지금까지 구매한 상품을 가져오는 함수
	 * @param context
	 * @return 구매한 상품아이템 리스트
	 */
	public ArrayList<String> getAllPurchasedItem(Context context) {
		ArrayList<String> newArr = new ArrayList<String>();
		HashMap<String, Integer> mapPurchased = new HashMap<String, Integer>();
		HashMap<String, Long> mapPurchasedTime = new HashMap<String, Long>();
		HashMap<String, String> mapType = new HashMap<String, String>();
		
		synchronized (ResponseHandler.class) {
			PurchaseDatabase pDb = new PurchaseDatabase(context);
			Cursor cItem = pDb.queryAllPurchasedItems();
			
			if(cItem != null && cItem.moveToFirst()) {
				do {
					try {
						String productId = cItem.getString(1);
						int purchaseState = cItem.getInt(2);
						
						mapPurchased.put(productId, purchaseState);
						mapPurchasedTime.put(productId, cItem.getLong(3));
						mapType.put(productId, cItem.getString(4));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while(cItem.moveToNext());
			}
			
			cItem.close();
			pDb.close();
		}
		
		for(String itemId : mapPurchased.keySet()) {
			try {
				if(PurchaseState.PURCHASED.equals(PurchaseState.valueOf(mapPurchased.get(itemId)))) {
					newArr.add(itemId);
				} else if("subs".equals(mapType.get(itemId))) {
					// 구독 상품은 구매 후 32일까지 유효
					long pTime = mapPurchasedTime.get(itemId).longValue();
					
					long now = System.currentTimeMillis();
					
					long nSec = (now - pTime) / 1000;
					long nHour = nSec / 3600;
					long nDay = nHour / 24;
					
					if(nDay <= 32) {
						newArr.add(itemId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for(String itemId : newArr) {
			sb.append(itemId + ", ");
		}
		
		return newArr;
	}
	
	/**
	 * 상품의 구매여부를 알려주는 함수
	 * @param context
	 * @param productId 상품코드
	 * @return 구매완료시 - true, 미구매 - false
	 */
	public boolean isPurchased(Context context, String productId) {
		ArrayList<String> arrPurchased = getAllPurchasedItem(context);
		return arrPurchased.contains(productId);
	}
	
	/**
	 * 개별 상품 유료기사 구입여부 파악함수
	 * @param context
	 * @param issueId
	 * @return
	 */
	public boolean isIssuePurchased(Context context, String issueId) {
		ArrayList<String> arrPurchased = getAllPurchasedItem(context);
		return arrPurchased.contains("p" + issueId);
	}
	
	/**
	 * 호갱 미디어 구매여부 조사
	 * @param context
	 * @param mediaId 미디어 코드
	 * @return 구매완료시 - true, 미구매 - false
	 */
	public boolean isMediaPurchased(Context context, String mediaId) {
		ArrayList<String> arrPurchased = getAllPurchasedItem(context);
		return (arrPurchased.contains("sm" + mediaId) || arrPurchased.contains("sa" + mediaId));
	}
	
	@TargetApi(5)
	public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		if(mActivity != null) {
			try {
				mActivity.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * In-app Billing이 지원하는지 판단하는 함수
	 * @param context
	 * @return 지원 - true, 미지원 - false
	 */
	private boolean checkBillingSupported(Activity context) {
		if(!mService.checkBillingSupported("inapp")) {
			AlertDialog.Builder bld = new AlertDialog.Builder(context);
			bld.setTitle(R.string.billing_not_supported_title);
			bld.setMessage(R.string.billing_not_supported_message);
			bld.setCancelable(false);
			bld.setPositiveButton(R.string.done, null);
			bld.show();
			
			return false;
		}
		
		return true;
	}
	
	private void sendRequestPurchaseFailedMessage(Context context) {
		if(context != null)
			Toast.makeText(context, R.string.request_purchase_failed, Toast.LENGTH_LONG).show();
	}
	
	private void sendRestorePurchaseFailedMessage(Context context) {
		if(context != null)
			Toast.makeText(context, R.string.restore_purchase_failed, Toast.LENGTH_LONG).show();
	}
	
	private class BillingPurchaseObserver extends PurchaseObserver {
        private Activity mActivity;

        public BillingPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
            
            mActivity = activity;
        }
        
        /**
         * Expects a response to a BillingService.checkBillingSupported call.
         *
         * @param supported True if the item type is supported.
         */
		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.d("N2G_Billing", "onBillingSupported() - " + supported + " : " + type);
		}

		/**
		 * Called when the state of a purchase changes remotely (i.e., not as a
		 * result of a request made by this application). An example is when an
		 * item is refunded, cancelled, or when an order is delivered. For an
		 * example, an item can be in the {@link Consts.PurchaseState#PURCHASED}
		 * state due to a previous {@link BillingService#requestPurchase} request,
		 * but the order may no longer be valid due to a purchase cancel or refund
		 * in which case this callback will report the
		 * {@link Consts.PurchaseState#CANCELED} or
		 * {@link Consts.PurchaseState#REFUNDED} state for the order.
		 *
		 * @param purchaseState The purchase reported by Android Market.
		 * @param itemId The id of the purchased product.
		 * @param quantity The number of the purchased items.
		 * @param purchaseTime The purchase state change time, in milliseconds
		 *      since the epoch.
		 * @param developerPayload Optional developer-provided string associated
		 *      with a purchase.
		 */
		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.d("N2G_Billing", "onPurchaseStateChange() - " + itemId + " : " + purchaseState);
		}
		
		/**
         * Received response for BillingService.requestPurchase call.
         *
         * @param responseCode Response code.
         */
		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			Log.d("N2G_Billing", "onRequestPurchaseResponse() - " + responseCode);
			
			if(mListener != null) {
				if(responseCode == ResponseCode.RESULT_OK) {
					unregist();
					
					mListener.onSucceed();
					mListener = null;
				} else {
					sendRequestPurchaseFailedMessage(mActivity);
					
					unregist();
					
					mListener.onFailed();
					mListener = null;
				}
			}
		}

		/**
		 * Received response for BillingService.restoreTransactions call.
		 *
		 * @param responseCode Response code.
		 */
		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
			Log.d("N2G_Billing", "onRestoreTransactionsResponse() - " + responseCode);
			
			if(mListener != null) {
				if(responseCode == ResponseCode.RESULT_OK) {
					unregist();
					
					mListener.onSucceed();
					mListener = null;
				} else {
					sendRestorePurchaseFailedMessage(mActivity);
					
					unregist();
					
					mListener.onFailed();
					mListener = null;
				}
			}
		}

		private void unregist() {
			ResponseHandler.unregister(mObserver);
			mService.unbind();
			
			if(pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			
			mActivity = null;
			
			mObserver = null;
			mService = null;
		}
	}
}
