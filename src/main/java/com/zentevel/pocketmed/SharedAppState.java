/*
 * Application subclass that holds app-wide settings: folder path fields, SQL selection and sort
 * parts, the market choice, the data-file base URL, and a static helper that returns a device
 * identifier. The helper prefers the system ANDROID_ID setting and switches to the telephony
 * device ID when that setting is null or equals one fixed value.
 */
package com.zentevel.pocketmed;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SharedAppState extends Application {
	// DB Location
	public String FOLDER_DB;
	public String FOLDER_DATA           ;		
	public String FOLDER_SDCARD           ;		
	
	public String FOLDER_DOWNLOAD;
	
	final static String CURRENT_VERSION     ="1.00";
	final static String DEFAULT_DB_LOCATION ="com.zentevel.pocketmed/KRAE";		

	public String     SQL_selection;
	public String[]   SQL_selectionArgs;
	public String     SQL_sortOrder;
	

	// 구글마켓(0) 또는 T-Store(1)  중 하나를 설정해야 함. (디폴트 : 구글마켓)
	final static int GOOGLE_MARKET=0;
	final static int TSTORE_MARKET=1;
	/**
	 * Compile-time choice between the two market constants above.
	 */
	final static int MARKET_TYPE=GOOGLE_MARKET;
	
	
	
	final public String URL_DATAFILE="http://files.example/files/";

	/**
	 * Static so activities can call it without the Application instance, as StatisticsViewActivity
	 * does.
	 */
	public static String getUDID(ContentResolver cr, TelephonyManager tm){
		String UDID;
		UDID = Settings.System.getString(cr, Settings.System.ANDROID_ID); 
		if(UDID==null || UDID.equals("9774d56d682e549c")){
			UDID = tm.getDeviceId().toString();		
		}		
		return UDID;			
	}
	
}
