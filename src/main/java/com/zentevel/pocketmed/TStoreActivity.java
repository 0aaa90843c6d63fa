/*
 * Runs one T store in-app purchase for the product ID given in the launching intent. It reports
 * the outcome to the caller as a result code, with the intent's "key" extra echoed back: 1
 * completed, 2 canceled, 3 failed. onCreate first fills message tables indexed by library error
 * code and sub-code, then registers a listener, initializes the library and opens the purchase
 * dialog. Listener callbacks end the activity through the three do_ methods. Errors go through
 * show_Error, whose OK button finishes as failed.
 */
package com.zentevel.pocketmed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

import java.util.TreeMap;

public class TStoreActivity extends IAPActivity {

	String productID;
	String key;
	
	/**
	 * Scratch reference, used both while the tables are built and during lookup in show_Error.
	 */
	TreeMap<String,String> errorMessages;
	/**
	 * Outer key is the error code as a decimal string, for example "2002". The inner map key is
	 * the sub-code string.
	 */
	TreeMap<String,TreeMap<String,String>> errorMessageContainer=new TreeMap<String,TreeMap<String,String>>();
	
	
	/**
	 * Result code 1 with the caller's key, then finishes.
	 */
	public void do_Completed(){
		Intent intent=new Intent();
		intent.putExtra("key",key);		
		setResult(1,intent);
		finish();				
		
	}
	/**
	 * Result code 3 with the caller's key.
	 */
	public void do_Failed(){
		Intent intent=new Intent();
		intent.putExtra("key",key);		
		setResult(3,intent);
		finish();				
	}
	
	/**
	 * Result code 2 with the caller's key.
	 */
	public void do_Canceled(){
		Intent intent=new Intent();
		intent.putExtra("key",key);		
		setResult(2,intent);
		finish();					
	}
	
	/**
	 * Shows a message only when both codes are found in the tables. For any other pair it shows
	 * nothing and leaves the activity open.
	 */
	public void show_Error(int ErrorCode, int SubErrorCode){
		String message;
		// Inflated layout placed in the dialog alongside the text message.
		LinearLayout errView=(LinearLayout)View.inflate(this,R.layout.purchaseconfirmdialog,null);
		if(errorMessageContainer.containsKey(String.valueOf(ErrorCode))){
			errorMessages=errorMessageContainer.get(String.valueOf(ErrorCode));
			if(errorMessages.containsKey(String.valueOf(SubErrorCode))){
				message=errorMessages.get(String.valueOf(SubErrorCode));
				AlertDialog dia = new AlertDialog.Builder(this)
		        .setTitle(getString(R.string.CAPTION_PURCHASE_CONFIRM_TITLE))
		        .setView(errView)
		        .setMessage(message)
		        .setPositiveButton(getString(R.string.CAPTION_ALERT_OK_BUTTON), 
		        		new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								// Closing the error dialog always ends the purchase as failed.
								do_Failed();
							}				
		        }).show();        	        
				
			}			
		}		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	    	    
    	  		
    	
    	// Each block builds a fresh inner map and registers it under one error code, so entries
    	// never mix across codes.
    	errorMessages=new TreeMap<String,String>();
    	errorMessages.put("1","세션 인증에 실패하였습니다.");
    	errorMessages.put("2", "고객님은 SKtelecom 회원이 아닙니다. 가입 후 이용해 주세요.");
    	errorMessages.put("11", "시스템 점검 중입니다. 잠시 후 이용해 주세요");
    	errorMessageContainer.put(String.valueOf(2000), errorMessages);
    	    	
    	errorMessages=new TreeMap<String,String>();
    	errorMessages.put("2", "고객님은 SKtelecom 회원이 아닙니다. 가입 후 이용해 주세요");
    	errorMessages.put("4", "사용기간이 만료 되었습니다. 계속 이용을 원하시는 경우 재구매가 필요합니다.");
    	errorMessages.put("7", "정식판 전환 상품입니다");
        errorMessages.put("9", "사용기간이 만료 되었습니다. 계속 이용을 원하시는 경우 재구매가 필요합니다.");
        errorMessages.put("11", "해당 상품은 판매가 종료되었습니다.");
    	errorMessageContainer.put(String.valueOf(2001), errorMessages);
    	
    	
    	errorMessages=new TreeMap<String,String>();
    	errorMessages.put("1", "고객님은 T store 회원이 아닙니다. 가입 후 이용해 주세요");
    	errorMessages.put("2", "고객님은 SKtelecom 회원이 아닙니다. 가입 후 이용해 주세요");
    	errorMessages.put("3", "고객님은 단말 정지 상태입니다.");
    	errorMessages.put("6", "월간 이용 한도 금액인 20만원이 초과되었습니다. 다음 달에 이용해 주세요.");
    	errorMessages.put("7", "상품당 이용 한도 금액인 20만원이 초과되었습니다. 다음 달에 이용해 주세요.");
        errorMessages.put("8", "요금제에 따른 이용 한도가 초과되었습니다. 자세한 문의는 고객 센터로 문의주시기 바랍니다.");
    	errorMessages.put("9", "해당 상품은 판매가 종료되었습니다.");    	
    	errorMessages.put("11", "시스템 점검 중입니다. 잠시 후 이용해 주세요.");
    	errorMessages.put("15", "상품당 이용 한도 금액인 20만원이 초과되었습니다. 다음 달에 이용해 주세요.");
    
    	
    	errorMessageContainer.put(String.valueOf(2002), errorMessages);
    	
    	errorMessages=new TreeMap<String,String>();
    	errorMessages.put("9", "고객님은 T store 회원이 아닙니다. 가입 후 이용해 주세요");    	
    	errorMessages.put("11", "시스템 점검 중입니다. 잠시 후 이용해 주세요.");
    	errorMessages.put("12", "요금제에 따른 이용 한도가 초과되었습니다");
    	errorMessages.put("14", "상품 구매를 위한 한도 체크가 선행되지 않았습니다.");
    	errorMessageContainer.put(String.valueOf(2003), errorMessages);
    	    	
        // Query and item-use callbacks do nothing. Only purchase, cancel, dialog error and error
        // callbacks end the activity.
        IAPLib.OnClientListener TstoreClientListener=new IAPLib.OnClientListener(){
			@Override
			public Boolean onItemQueryComplete() {
				return true;
			}
			@Override
			public void onWholeQuery(ItemAuth[] items) {
			}
			@Override
			public void onItemUseQuery(ItemUse item) {
				
			}
			@Override
			public void onItemAuthInfo(ItemAuthInfo itemAuth) {
				
			}
			@Override
			public void onItemPurchaseComplete() {				
				do_Completed();				
			}
			@Override
			public void onDlgError() {
				do_Failed();
			}
			@Override
			public void onDlgPurchaseCancel() {			
				do_Canceled();								
			}
			@Override
			public void onJuminNumberDlgCancel() {				
				do_Canceled();				
			}
			
			
			
			@Override
			public void onError(int ErrorCode, int SubErrorCode) {				
				switch(ErrorCode){
				// Sub-code 15 under 2002 is reported as completed, per the comment below, and
				// never reaches show_Error.
				case 2002: // 이용권 구매 실패시
					if(SubErrorCode==15){					
						// 상품당 이용 한도 금액인 20만원이 초과되었습니다. 그러나 정상 이용이 가능하다.
						do_Completed();
					}
					else {
						show_Error(ErrorCode,SubErrorCode);						
					}
					break;
					
				default:
					show_Error(ErrorCode,SubErrorCode);					
					break;
				}
			}
        };
        
        IAPLibSetting TstoreSetting=new IAPLibSetting();
    	TstoreSetting.AppID=getString(R.string.INAPP_TSTORE_APPID);        
        // No BP server address or port is set.
        TstoreSetting.BP_IP=null;
        TstoreSetting.BP_Port=0;   
        TstoreSetting.ClientListener=TstoreClientListener;      
        
    	// Initialized with the listener before the purchase dialog is requested at the end of
    	// onCreate.
    	IAPLibInit(TstoreSetting);        
    	
        Intent intent    =this.getIntent();
    	// Both extras are read from the launching intent; key is only echoed back in the result.
    	productID   =intent.getStringExtra("productID");    
    	key         =intent.getStringExtra("key");    
				
		// Opens the purchase dialog for the given product with an empty second argument.
		popPurchaseDlg(productID, "");
    }
    
    
}
