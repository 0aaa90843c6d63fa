/*
 * Stand-in for Google's market billing (in-app billing) library, which can't be had here. It
 * answers every purchase unpaid (the user canceled), but for a product that PurchaseDatabase
 * already holds as purchased, whose purchase the market restores. Only a test's own call to
 * setPurchaseAnswer makes it answer otherwise; RESULT_OK then delivers the purchase.
 */
package com.zentevel.pocketmed;

import android.content.Context;

import com.zentevel.pocketmed.Consts.PurchaseState;
import com.zentevel.pocketmed.Consts.ResponseCode;

public class BillingService {
	private static ResponseCode sPurchaseAnswer = ResponseCode.RESULT_USER_CANCELED;
	private Context mContext;

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	/** For tests only: what the market answers to the next purchase requests. */
	public static void setPurchaseAnswer(ResponseCode answer) {
		sPurchaseAnswer = answer;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Always true here, with no request sent; the library asks the market service and answers
	 * later.
	 */
	public boolean checkBillingSupported() {
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(mContext);
		ResponseCode answer = db.isPurchased(productId) ? ResponseCode.RESULT_OK : sPurchaseAnswer;
		db.close();
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), answer);
		if (answer == ResponseCode.RESULT_OK) {
			ResponseHandler.purchaseResponse(mContext, PurchaseState.PURCHASED, productId,
					System.currentTimeMillis(), developerPayload);
		}
		return true;
	}

	public void unbind() {
	}
}
