/*
 * Lists the question packages known to CurrentStateContainer and lets the user enable or disable
 * owned ones or buy the others. refreshListItems rebuilds listItems, the list the adapter shows,
 * from currentArrangeState. Tapping a package row either toggles its preference or, when the
 * package is not yet purchased, opens a confirmation that launches the market activity chosen by
 * SharedAppState.MARKET_TYPE. The purchase result returns in onActivityResult, which records the
 * returned key as purchased and enabled on success, then reloads the states and rebuilds the list
 * on every path.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class PackageSelectActivity extends Activity {
	
	private ArrayList<CustomListItem> listItems;
	private CustomListViewAdapter MyAdapter;
    ListView PackageListView;
    /**
     * Keyed by the package key, stored in items as noticeURL; being a TreeMap, the rows appear in
     * key sort order.
     */
    TreeMap<String, CurrentState> currentArrangeState;
    CurrentStateContainer currentState;
    
    /**
     * Request code for the purchase activity; the next three are the result codes expected back
     * from it.
     */
    static final int REQUEST_PURCHASE = 0;
    static final int PURCHASE_SUCCEED = 1;
    static final int PURCHASE_CANCELED = 2;
    static final int PURCHASE_FAILED = 3;
    
    /**
     * 결제 가능한 항목들을 리스트에 추가
     */
    private void refreshListItems() {
    	// The list is cleared in place because the adapter holds this same instance; assigning a
    	// new list would leave the adapter showing the old one.
    	listItems.clear();
    	
    	for(String noticeURL : currentArrangeState.keySet()) {
    		// Only entries with tag 0 are offered as rows.
    		if(currentArrangeState.get(noticeURL).tag == 0) {
    			String caption = getString(currentArrangeState.get(noticeURL).captionID);
    			if(CurrentStateContainer.isPurchased(this, noticeURL) == false) {
    				caption = caption + " " + getString(R.string.CAPTION_PURCHASE_UNPURCHASED_ITEM_POSTFIX);
    			}
    			// Tag 20 marks a package row; do_onItemClick acts only on rows with this tag.
    			listItems.add (new CustomListItem(5,
       				 								caption,
       				 								20,
       				 								currentArrangeState.get(noticeURL).isChecked,
       				 								noticeURL)
   					          );
    		}
    	}
    	// Two text rows always follow the packages; with tag 10 they are ignored on click.
    	listItems.add(new CustomListItem(0, getString(R.string.CAPTION_PURCHASE_PHONEBILL_ENABLED), 10));
    	listItems.add(new CustomListItem(0, getString(R.string.CAPTION_PURCHASE_WARNING_IJPHN), 10));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packageselectactivity);
        
        PackageListView = (ListView) findViewById(R.id.packageselectlist);
        PackageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				do_onItemClick(parent, view, position, id);
			}
        });

        listItems = new ArrayList<CustomListItem>();
        MyAdapter = new CustomListViewAdapter(PackageSelectActivity.this, listItems);
        PackageListView.setAdapter(MyAdapter);
        
        currentState = new CurrentStateContainer(getBaseContext());
        currentArrangeState = currentState.getCurrentStates();

    	refreshListItems();
    }
    
    private void do_onItemClick(AdapterView<?> adapter, View v, int position, long rowid) {
    	// position indexes listItems directly, so the adapter rows must stay in the same order as
    	// listItems.
    	if(listItems.get(position).Tag == 20) {
    		// 카테고리가 아닌 경우
    		String noticeURL = listItems.get(position).noticeURL;
    		if(CurrentStateContainer.isPurchased(PackageSelectActivity.this, noticeURL) == true) {
    			// 이미 구매한 경우
        		boolean newState = CurrentStateContainer.togglePreference(PackageSelectActivity.this, noticeURL);
        		// The toggled state is copied into the item so the checkbox updates on
        		// notifyDataSetChanged without a full rebuild.
        		listItems.get(position).isChecked = newState;
    		} else {
    			// Copied to a final local so the dialog's anonymous listener can use it.
    			final int saved_position = position;
    			LinearLayout confirmView = (LinearLayout) View.inflate(this, R.layout.purchaseconfirmdialog, null);
    			
    			CurrentState cs = currentArrangeState.get(noticeURL);
	    		
        		new AlertDialog.Builder(PackageSelectActivity.this)
				.setTitle(getString(R.string.CAPTION_PURCHASE_CONFIRM_TITLE))
				.setView(confirmView)
				.setMessage( getString(cs.captionID) + " 문제 패키지를 " + cs.TStorePrice + "에 구입하시겠습니까? (동일 제품을 이미 이전에 구입하신 경우 기능만 복구되며 실제 과금은 일어나지 않습니다)" )
				.setPositiveButton(getString(R.string.CAPTION_ALERT_OK_BUTTON), new DialogInterface.OnClickListener() {
	      
					public void onClick(DialogInterface dialog, int whichButton) {
		        		proceed_purchase(saved_position);
					}
				})
				.setNegativeButton(getString(R.string.CAPTION_USERREGISTER_CANCEL), null)
				.show();
    		}
    		// Also runs right after the purchase dialog opens, before any purchase, where it has
    		// nothing new to show.
    		MyAdapter.notifyDataSetChanged();
    	}
    }
    
    private void proceed_purchase(int position) {
    	String noticeURL = listItems.get(position).noticeURL;
    	CurrentStateContainer cs = new CurrentStateContainer(this);
		TreeMap<String, CurrentState> currentArrangeState = cs.getCurrentStates();
          
	   	Intent intent = new Intent(this, SharedAppState.MARKET_TYPE == SharedAppState.TSTORE_MARKET ? TStoreActivity.class : GoogleMarketActivity.class);
	   	// 구매한 제품에 대한 인식 정보
	   	intent.putExtra("key", noticeURL);
	   	// 결제 페이지에 보낼 제품 ID
	   	String productID = currentArrangeState.get(noticeURL).qPackageType + String.valueOf(currentArrangeState.get(noticeURL).qPackageYear);
	   	intent.putExtra("productID", productID);
	   	// The "key" extra set above is expected back in the result data, where onActivityResult
	   	// reads it.
	   	startActivityForResult(intent, REQUEST_PURCHASE); 	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String id = prefs.getString("userpref_id", "");
        String password = prefs.getString("userpref_password", "");
        TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String UDID = SharedAppState.getUDID(getContentResolver(), tManager);
        
		switch(requestCode) {
		//구매
		case REQUEST_PURCHASE:
			switch(resultCode) {
			case PURCHASE_SUCCEED:
				// Relies on the purchase activity returning non-null data that carries the key it
				// was given.
				String key = data.getStringExtra("key");
				CurrentStateContainer.setPurchaseState(this, key, true);
				CurrentStateContainer.setBool(this, key, true);
				// States are reloaded from CurrentStateContainer before the rebuild so the new
				// purchase is shown.
				currentArrangeState = currentState.getCurrentStates();
		    	refreshListItems();
		    	MyAdapter.notifyDataSetChanged();
				break;
			case PURCHASE_CANCELED:
			default:
				currentArrangeState = currentState.getCurrentStates();
		    	refreshListItems();
		    	MyAdapter.notifyDataSetChanged();
				break;
			}
			break;
		default:
			// Results for other request codes also refresh the list.
			currentArrangeState = currentState.getCurrentStates();
	    	refreshListItems();
	    	MyAdapter.notifyDataSetChanged();
			break;
		}
    }
}
