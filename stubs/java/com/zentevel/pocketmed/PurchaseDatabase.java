/*
 * Stand-in for Google's market billing (in-app billing) library, which can't be had here: the
 * local purchase history, one row a purchase (product id, state as PurchaseState's ordinal).
 */
package com.zentevel.pocketmed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentevel.pocketmed.Consts.PurchaseState;

public class PurchaseDatabase {
	private final SQLiteOpenHelper mHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE history (productId TEXT, state INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mDb = mHelper.getWritableDatabase();
	}

	/** Column 0 is the product id, column 1 the state. */
	public Cursor queryPurchasedHistoryByProductID(String productId) {
		return mDb.query("history", new String[] {"productId", "state"}, "productId=?",
				new String[] {productId}, null, null, null);
	}

	void insertPurchase(String productId, PurchaseState state) {
		ContentValues values = new ContentValues();
		values.put("productId", productId);
		values.put("state", state.ordinal());
		mDb.insert("history", null, values);
	}

	boolean isPurchased(String productId) {
		Cursor c = mDb.query("history", new String[] {"productId"}, "productId=? AND state=?",
				new String[] {productId, String.valueOf(PurchaseState.PURCHASED.ordinal())}, null, null, null);
		boolean purchased = c.getCount() > 0;
		c.close();
		return purchased;
	}

	public void close() {
		mHelper.close();
	}
}
