/*
 * Stand-in for Google's market billing (in-app billing) library, which can't be had here: the
 * observer that ResponseHandler tells of the market's answers, on the observer's own Handler.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.os.Handler;

import com.zentevel.pocketmed.BillingService.RequestPurchase;
import com.zentevel.pocketmed.BillingService.RestoreTransactions;
import com.zentevel.pocketmed.Consts.PurchaseState;
import com.zentevel.pocketmed.Consts.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * Ignores the activity; the library keeps it to start the purchase page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable r) {
		mHandler.post(r);
	}
}
