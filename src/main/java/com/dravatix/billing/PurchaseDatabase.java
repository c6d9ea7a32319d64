package com.dravatix.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravatix.billing.Consts.PurchaseState;

/**
 * The purchased items, one row per product id holding its latest state.
 * Callers hold the lock of ResponseHandler.class while they use it.
 */
public class PurchaseDatabase {
	
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	
	private static final String PURCHASED_ITEM_ID_COL = "_id";
	private static final String PURCHASED_PRODUCT_ID_COL = "productId";
	private static final String PURCHASED_STATE_COL = "state";
	private static final String PURCHASED_TIME_COL = "purchaseTime";
	private static final String PURCHASED_TYPE_COL = "type";
	
	/** Columns 0 to 4 of queryAllPurchasedItems(), as N2GBillingHandler reads them */
	private static final String[] PURCHASED_COLUMNS = {
		PURCHASED_ITEM_ID_COL, PURCHASED_PRODUCT_ID_COL, PURCHASED_STATE_COL, 
		PURCHASED_TIME_COL, PURCHASED_TYPE_COL
	};
	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	
	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * Records the latest state of a product, replacing the one kept before.
	 * @param productId the product id
	 * @param state the new state
	 * @param purchaseTime the purchase time, in ms since the epoch
	 * @param type "inapp" or "subs"
	 */
	public void updatePurchase(String productId, PurchaseState state, long purchaseTime, String type) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		values.put(PURCHASED_STATE_COL, state.ordinal());
		values.put(PURCHASED_TIME_COL, purchaseTime);
		values.put(PURCHASED_TYPE_COL, type);
		mDb.insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * @return every recorded item, in the order recorded: 0 _id, 1 productId, 2 state (PurchaseState ordinal), 
	 * 3 purchase time (long), 4 type ("inapp" / "subs")
	 */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, PURCHASED_ITEM_ID_COL);
	}
	
	public void deleteAllData() {
		mDb.delete(PURCHASED_ITEMS_TABLE_NAME, null, null);
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" 
					+ PURCHASED_ITEM_ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ PURCHASED_PRODUCT_ID_COL + " TEXT UNIQUE NOT NULL, " 
					+ PURCHASED_STATE_COL + " INTEGER, " 
					+ PURCHASED_TIME_COL + " INTEGER, " 
					+ PURCHASED_TYPE_COL + " TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
