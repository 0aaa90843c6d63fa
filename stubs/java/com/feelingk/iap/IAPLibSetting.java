/*
 * Stand-in for T store's in-app purchase library, which can't be had here: the settings that
 * IAPActivity.IAPLibInit takes. The stand-in connects nowhere, so BP_IP and BP_Port go unused.
 */
package com.feelingk.iap;

public class IAPLibSetting {
	public String AppID;
	public String BP_IP;
	public int BP_Port;
	public IAPLib.OnClientListener ClientListener;
}
