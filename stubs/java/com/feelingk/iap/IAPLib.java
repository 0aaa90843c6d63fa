/*
 * Stand-in for T store's in-app purchase library, which can't be had here: the listener through
 * which IAPActivity tells the app how a purchase ended.
 */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {
	public interface OnClientListener {
		Boolean onItemQueryComplete();

		void onWholeQuery(ItemAuth[] items);

		void onItemUseQuery(ItemUse item);

		void onItemAuthInfo(ItemAuthInfo itemAuth);

		void onItemPurchaseComplete();

		void onDlgError();

		void onDlgPurchaseCancel();

		void onJuminNumberDlgCancel();

		void onError(int errorCode, int subErrorCode);
	}
}
