/*
 * Makes sure the data package for the current version is downloaded and unpacked before switching
 * to the tabbed main activity. onCreate first grants package purchase flags, then checks the
 * "<version>.completed" preference: if set it moves straight on, otherwise an alert's button
 * starts check_and_download_files. Download results come back on handler_resourceDown, which
 * records "<version>.downloaded" and starts unzipping; ZIPThread results come back on
 * handler_zipThread, which records completion and switches activity. With the two flags, a later
 * run can skip a finished download and go straight to unzipping. The progressDialog and alert
 * fields are shared between stages and are replaced by each new stage.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class InitialSetupViewActivity extends Activity {
	
	AlertDialog.Builder alert;
	ProgressDialog progressDialog;
	HTTPDownThread resourceDownThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.questionserialviewactivity);
        progressDialog = new ProgressDialog(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String id = prefs.getString("userpref_id", "");
        String UDID = SharedAppState.getUDID(getContentResolver(), (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
        
        // When the stored user id and the device id match one of five fixed pairs, the seven
        // package keys below are marked purchased; each key is written only if it is not already
        // purchased.
        if( (
        		(id.equals("tester01")     && UDID.equals("0000000000000001")) ||
        		(id.equals("tester02")     && UDID.equals("0000000000000002")) ||
        		(id.equals("tester03")     && UDID.equals("0000000000000003")) ||
        		(id.equals("tester04")     && UDID.equals("0000000000000004")) ||
        		(id.equals("tester05")     && UDID.equals("0000000000000005"))
        	) == true ) {
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_krae2007") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_krae2007", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_krae2008") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_krae2008", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_krae2009") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_krae2009", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_krae2010") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_krae2010", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_krae2011") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_krae2011", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_ijphn2009") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_ijphn2009", true);
        	}
        	if(CurrentStateContainer.isPurchased(this,  "arrange_package_ijphn2010") == false) {
        		CurrentStateContainer.setPurchaseState(this, "arrange_package_ijphn2010", true);
        	}
        	
        }
        
        // 무조건 대한내과 2006은 무료로 제공
    	String packageArrangeKey = "arrange_package_krae2006";
		if(CurrentStateContainer.isPurchased(this,  packageArrangeKey) == false) {
			// Unlike the grants above, this key also gets its setBool flag set to true.
			CurrentStateContainer.setPurchaseState(this, packageArrangeKey, true);
			CurrentStateContainer.setBool(this, packageArrangeKey, true);
		}
        
        // The flag name includes CURRENT_VERSION, so a different version string makes setup run
        // again.
        if(prefs.getBoolean(SharedAppState.CURRENT_VERSION + ".completed", false) != true) {
        	
	        alert = new AlertDialog.Builder(this);
	        alert.setTitle(getString(R.string.CAPTION_INIT_ALERT_TITLE_NEEDSUPDATE));
	        alert.setMessage(getString(R.string.CAPTION_INIT_ALERT_DETAIL_NEEDSUPDATE));
	        alert.setNeutralButton(getString(R.string.CAPTION_INIT_ALERT_OK_NEEDSUPDATE), new DialogInterface.OnClickListener() {
	  	      
	        	public void onClick(DialogInterface dialog, int whichButton) {
		        	check_and_download_files();
	  	      	}
	  	    });
	        alert.show();
        	
        } else {
        	
        	switchToPocketMedActivity();
        	
        }
    }
    
    /**
     * Created during construction on the main thread, so messages posted by HTTPDownThread are
     * handled on the UI thread and may touch dialogs.
     */
    Handler handler_resourceDown = new Handler() {
    	public void handleMessage(Message msg) {
    		if(msg.what == HTTPDownThread.FLAG_COMPLETED) {
    			progressDialog.dismiss();
    			
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    			
	    		SharedPreferences.Editor prefEditor = prefs.edit();
	    		// Committed before unzipping starts, so if the unzip fails, a later run reuses the
	    		// saved zip file instead of downloading again.
	    		prefEditor.putBoolean(SharedAppState.CURRENT_VERSION + ".downloaded", true);
	    		prefEditor.commit();
    			
    			unzip_downloaded_files();
    			
    		} else if(msg.what == HTTPDownThread.FLAG_TIMEOUT) {
    			progressDialog.dismiss();
    			// alert is still the builder from onCreate, whose neutral button calls
    			// check_and_download_files, so pressing it retries the download.
    			alert.setTitle(getString(R.string.CAPTION_INIT_ALERT_TITLE_ERROR));
    			alert.setMessage(getString(R.string.CAPTION_INIT_ALERT_ERROR_DOWNLOADING));
    			alert.show();
    			
    		} else if(msg.what == HTTPDownThread.FLAG_PROGRESSUPDATE) {
    			// arg1 is the amount read so far and arg2 the total, as sent by HTTPDownThread.
    			progressDialog.setProgress(msg.arg1);
    			progressDialog.setMax(msg.arg2);
    		}
    	}
    };
    
    Handler handler_zipThread = new Handler() {
    	public void handleMessage(Message msg) {
    		if(msg.what == ZIPThread.FLAG_BEGIN) {
    			// progressDialog is the fresh one made in unzip_downloaded_files, so its style and
    			// message must be set here before it is shown.
    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			progressDialog.setMessage(getString(R.string.CAPTION_INIT_PROGRESS_UNZIPPING));
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    			
    		} else if(msg.what == ZIPThread.FLAG_FINISHED) {
    			progressDialog.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                
	    		SharedPreferences.Editor prefEditor = prefs.edit();
	    		// Completion is recorded only after ZIPThread reports it has finished, so onCreate
	    		// skips setup on the next launch.
	    		prefEditor.putBoolean(SharedAppState.CURRENT_VERSION + ".completed", true);
	    		prefEditor.commit();
	    		
	    		switchToPocketMedActivity();
    			
    		} else if(msg.what == ZIPThread.FLAG_ERROR) {
    			progressDialog.dismiss();
    	        // alert is the new builder from unzip_downloaded_files, which has no button yet,
    	        // so the retry button is attached here.
    	        alert.setTitle(getString(R.string.CAPTION_INIT_ALERT_TITLE_ERROR));
    	        alert.setMessage(getString(R.string.CAPTION_INIT_ALERT_ERROR_UNZIPPING));
    	        alert.setNeutralButton(getString(R.string.CAPTION_INIT_ALERT_OK_NEEDSUPDATE), new DialogInterface.OnClickListener() {
    	  	      
    	        	public void onClick(DialogInterface dialog, int whichButton) {
    	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	        		
    	        		SharedPreferences.Editor prefEditor = prefs.edit();
    	        		// Clearing both flags makes check_and_download_files fetch the zip again
    	        		// rather than unpack the same file a second time.
    	        		prefEditor.putBoolean(SharedAppState.CURRENT_VERSION + ".downloaded", false);
    	        		prefEditor.putBoolean(SharedAppState.CURRENT_VERSION + ".completed", false);
    	        		prefEditor.commit();
    	        		
    	        		check_and_download_files();
    	  	      	}
    	  	    });
    	        alert.show();
    		}
    	}
    };
    
    /**
     * Downloads the version zip when "<version>.downloaded" is false; otherwise it goes straight
     * to unzipping the file saved earlier.
     */
    private void check_and_download_files() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedAppState appState = ((SharedAppState) getApplicationContext());
        
        boolean downloaded = prefs.getBoolean(SharedAppState.CURRENT_VERSION + ".downloaded", false);
        if(downloaded != true) {
      	  
        	// The remote name is URL_DATAFILE followed by "<version>.zip", and the file is saved
        	// locally under "<version>.zip", the name unzip_downloaded_files reads.
        	String zipFileName = appState.URL_DATAFILE + SharedAppState.CURRENT_VERSION + ".zip";
        	resourceDownThread = new HTTPDownThread(
          		                  zipFileName, // 다운로드 받을 파일명
          		                  handler_resourceDown, // 핸들러 지정
          		                  true, // 바이너리 파일로 저장
          		                  SharedAppState.CURRENT_VERSION + ".zip", // 저장할 파일이름
          		                  this // 컨텍스트
        		                 );
        	// Starting the thread before the dialog exists causes no problem: its messages queue
        	// on the main looper and are handled only after this method returns.
        	resourceDownThread.start();
        	
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	progressDialog.setMessage(getString(R.string.CAPTION_INIT_PROGRESS_DOWNLOADING));
        	progressDialog.setCancelable(false);
        	progressDialog.show();

        } else {
      	  
      	  	unzip_downloaded_files();
        }
    }
    
    private void unzip_downloaded_files() {
  	  
    	SharedAppState appState = ((SharedAppState) getApplicationContext());
  	  
    	progressDialog = new ProgressDialog(this);
    	alert = new AlertDialog.Builder(this);
    	// The zip path is built from the same download folder and version file name that the
    	// binary download wrote to.
    	ZIPThread zipThread = new ZIPThread(
    			appState.FOLDER_DOWNLOAD + SharedAppState.CURRENT_VERSION + ".zip",
    			appState.FOLDER_SDCARD,
    			SharedAppState.DEFAULT_DB_LOCATION,
    			handler_zipThread
    			);
    	zipThread.start();
    }
    
    private void switchToPocketMedActivity() {
    	Intent intent = new Intent(this, PocketMedActivity.class);
    	startActivity(intent);
    	// finish removes the setup screen, so Back from the main activity does not return to it.
    	finish();
    	
    }
}
