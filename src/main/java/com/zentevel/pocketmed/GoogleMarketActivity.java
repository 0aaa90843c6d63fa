/*
 * Runs an in-app purchase for one product and returns the outcome to the calling activity as a
 * result code. onCreate reads the product id and a key from the starting intent, registers a
 * purchase observer, checks the local purchase history and asks the billing service to restore
 * transactions. When the restore response arrives, a purchase request for the product is sent.
 * do_Completed, do_Canceled and do_Failed each finish the activity with the key attached. The
 * observer is registered while the activity is started, and the billing service is unbound on
 * destroy.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.zentevel.pocketmed.BillingService.RequestPurchase;
import com.zentevel.pocketmed.BillingService.RestoreTransactions;
import com.zentevel.pocketmed.Consts.PurchaseState;
import com.zentevel.pocketmed.Consts.ResponseCode;

public class GoogleMarketActivity extends Activity {
	private static final String TAG="ZENTEVEL GMACTIVITY";
	
	/**
	 * Receives billing callbacks and maps them onto the activity's result methods.
	 */
	private class PocketMedPurchaseObserver extends PurchaseObserver {

	    public PocketMedPurchaseObserver(Handler handler) {
	    	super(GoogleMarketActivity.this, handler);
	    }

	    @Override
	    public void onBillingSupported(boolean supported) {
	    	Log.i(TAG,"supported: "+supported);

	 
	        if (supported) {
	        	Log.i(TAG,"16");
	 
	        } else {
	        	Log.i(TAG,"17");
	        }
	    }

	    @Override
	    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
	    		int quantity, long purchaseTime, String developerPayload) {
	    	Log.i(TAG,"onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

	        // Only a PURCHASED state for this activity's product completes. productID is
	        // lowercase, so itemId must match it in lowercase.
	        if (purchaseState == PurchaseState.PURCHASED) {
	        	Log.i(TAG,"itemID : "+itemId+"purchased");
	        	if(productID.equals(itemId)) do_Completed();
	        }
	    }

	    @Override
	    public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
	    	Log.i(TAG,"19");
	    	Log.d(TAG, request.mProductId + ": " + responseCode);
	    	// RESULT_OK leaves the activity open; it finishes only after a later state change or
	    	// another outcome.
	    	if (responseCode == ResponseCode.RESULT_OK) {
	    		Log.i(TAG,"purchase was successfully sent to server");

	    	} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
	    		Log.i(TAG,"user canceled purchase");
	    		do_Canceled();
	    	} else {
	    		Log.i(TAG,"purchase failed");
	    		do_Failed();
	    	}
	    }
	    
	    @Override
	    public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
	    	Log.i(TAG,"18"+GoogleMarketActivity.this.productID);
	        // The local history is checked before the purchase request below, and the request is
	        // sent whatever responseCode is.
	        complete_if_productID_exists(GoogleMarketActivity.this.productID);
	        
	        Log.i("","ZENTEVEL -");
	        final BillingService mService=GoogleMarketActivity.this.mBillingService;
	        
	        if(!mService.checkBillingSupported()) {
	        	Log.i("","ZENTEVEL **");
	        }
	        
	        String mPayloadContents = "";
	        // The product id is lowercased again and sent with an empty payload.
	        GoogleMarketActivity.this.mBillingService.requestPurchase(GoogleMarketActivity.this.productID.toLowerCase(), mPayloadContents);
	        
	        if (responseCode == ResponseCode.RESULT_OK) {
	            Log.d(TAG, "completed RestoreTransactions request");
	        } else {   
	            Log.d(TAG, "RestoreTransactions error: " + responseCode);
	        }
	    }
	}
	
	private BillingService mBillingService;
	private PocketMedPurchaseObserver mPurchaseObserver;
	private Handler mHandler;
	String productID,key;
	/**
	 * Walks the purchase history rows for productID, comparing column 0 to the product id and
	 * column 1 to "0"; every matching row calls do_Completed.
	 */
	private void complete_if_productID_exists(String productID){
		 PurchaseDatabase db = new PurchaseDatabase(getBaseContext());
		 Cursor c=db.queryPurchasedHistoryByProductID(productID);
		 Log.i(TAG,"complete-if-ex:"+productID);
		 if(c!=null){
			 Log.i(TAG,"cursor not null");
			 if(c.getCount()>0){
				 c.moveToFirst();
				 while(c!=null){
					 String s=c.getString(1);
					 String pro=c.getString(0);
					 Log.i("","ZENTEVEL * got string : "+c.getString(0)+"'"+s+"'");
					 if(pro.equals(productID) && s.equals("0")){
							do_Completed();	
					 }
					// Setting c to null ends the loop once moveToNext finds no further row.
					if(!c.moveToNext()) c=null;
				 }
			 }
		 }		
		 db.close();
	}
	public void do_Completed(){
		Intent data=new Intent();
		data.putExtra("key", key);
		// Result codes used by this activity are 1 for completed, 2 for canceled and 3 for failed;
		// the key extra lets the caller match the result to its request.
		setResult(1, data);
		finish();
	}
	
	public void do_Failed(){
		Intent data=new Intent();
		data.putExtra("key", key);
		setResult(3, data);
		finish();
	}
	
	public void do_Canceled(){
		Intent data=new Intent();
		data.putExtra("key", key);
		
		setResult(2, data);
		
		finish();
	}
	
	public void show_Error(int ErrorCode,int SubErrorCode){
		

		LinearLayout layout=(LinearLayout)View.inflate(this,R.layout.purchaseconfirmdialog,null);

	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

	    Intent intent=getIntent();
	    // The productID extra must be present; it is lowercased so that later comparisons use one
	    // case.
	    productID=intent.getStringExtra("productID").toLowerCase();
	    key=intent.getStringExtra("key");
	    Log.i("","ZENTEVEL * got key/pid:"+key+"/"+productID);
        mHandler = new Handler();
        mPurchaseObserver = new PocketMedPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
        // Registered before restoreTransactions is called, so an observer is in place for its
        // response.
        ResponseHandler.register(mPurchaseObserver);
        complete_if_productID_exists(productID);
        mBillingService.restoreTransactions();
	}

 

	@Override
	protected void onStart(
		    
			){
		super.onStart();
		// onStop removes the observer, and this adds it back each time the activity starts again.
		ResponseHandler.register(mPurchaseObserver);
	}
	

    @Override
	    protected void onStop() {
	        super.onStop();
	        ResponseHandler.unregister(mPurchaseObserver);
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        mBillingService.unbind();
	    }

}
