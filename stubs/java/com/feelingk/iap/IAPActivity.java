/*
 * Stand-in for T store's in-app purchase library, which can't be had here. Its purchase dialog
 * answers unpaid (the user canceled it); only a test's own call to setError makes it report that
 * error code to the listener instead.
 */
package com.feelingk.iap;

import android.app.Activity;

public class IAPActivity extends Activity {
	private static int sErrorCode;
	private static int sSubErrorCode;
	private IAPLibSetting mSetting;

	/** For tests only: the error that the next purchase dialogs report; 0 for none. */
	public static void setError(int errorCode, int subErrorCode) {
		sErrorCode = errorCode;
		sSubErrorCode = subErrorCode;
	}

	protected void IAPLibInit(IAPLibSetting setting) {
		mSetting = setting;
	}

	protected void popPurchaseDlg(String productID, String tid) {
		if (sErrorCode != 0) mSetting.ClientListener.onError(sErrorCode, sSubErrorCode);
		else mSetting.ClientListener.onDlgPurchaseCancel();
	}
}
