/*
 * Stand-in for Google's market billing (in-app billing) library, which can't be had here: hands
 * the market's answers to the one registered observer and keeps delivered purchases in
 * PurchaseDatabase.
 */
package com.zentevel.pocketmed;

import android.content.Context;

import com.zentevel.pocketmed.BillingService.RequestPurchase;
import com.zentevel.pocketmed.BillingService.RestoreTransactions;
import com.zentevel.pocketmed.Consts.PurchaseState;
import com.zentevel.pocketmed.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) sObserver = null;
	}

	private static synchronized void post(Runnable r) {
		if (sObserver != null) sObserver.post(r);
	}

	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	static void purchaseResponse(Context context, final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insertPurchase(productId, purchaseState);
		db.close();
		final PurchaseObserver observer = sObserver;
		post(new Runnable() {
			public void run() {
				// The quantity here is always 1, whereas Google's billing sample passes the number
				// of units of that product it counts in its purchase database after the update.
				observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
