/*
 * Preference screen for statistics with four entries, all routed through one click listener into
 * do_onClick. Three entries open local list activities. The "today exam" entry sends the stored
 * user ID, password and device ID to the server on an HTTPDownThread and shows a non-cancelable
 * spinner. The thread reports to a Handler, which dismisses the spinner and then shows a timeout
 * toast or parses the XML reply. The reply's question IDs become an SQL selection and a CASE sort
 * order, which are passed to QuestionSerialViewActivity.
 */
package com.zentevel.pocketmed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class StatisticsViewActivity extends PreferenceActivity {

	
	/**
	 * Selects which branch of parse_and_display handles a reply; only the QUERY branch has any
	 * code.
	 */
	private static int MODE_TODAYQUESTION_SUBMIT=0;
	private static int MODE_TODAYQUESTION_MYSTATS=1;
	private static int MODE_TODAYQUESTION_QUERY=2;
	
	private HTTPDownThread downThread;
	private ProgressDialog submitProgressDialog=null;
	AlertDialog.Builder alert;

	
	/**
	 * Parses the reply into one map per record and builds a TodayQuestionData from each. Only
	 * records whose login field is exactly "TRUE" lead anywhere. A record with a null login throws
	 * here.
	 */
	private void parse_and_display(String xmlResult, int mode){
		DOMParser parser = new DOMParser(xmlResult);
		if(mode==MODE_TODAYQUESTION_QUERY){
			for (int i=0; i<parser.parseResults.size(); i++){
				HashMap<String,String> h = parser.parseResults.get(i);
				TodayQuestionData item=new TodayQuestionData(h);
								
				if(item.login.equals("TRUE")){									
					// 세션이 인증되었다. 동기화를 진행하자
					String questionIDs=item.questionIDString;
					// IDs come as one space-separated string, for example "1 10". Runs of spaces
					// give empty tokens, which fail parsing below.
					String[] parsedQuestionIDs=questionIDs.trim().split(" ");
										
					// [문제열 정렬(Serialization) 방법]
					// 이 데이터베이스 쿼리는 SQLite DBMS의 CASE~END문을 사용하고 있다.
					// 첫번째 Iteration의 문자열 선택방식과 두번째 INDEX 정렬방식을 기억하자.			
					
					String selection="";
					String sortOrder="CASE ID ";
					int i_id=0;
					for(String qid: parsedQuestionIDs){	
						int questionID;
						try {
							// Tokens that are not integers are skipped, and i_id is not advanced
							// for them, so sort positions stay consecutive.
							questionID=Integer.parseInt(qid.trim());
						} catch (NumberFormatException e) {
							continue;
						}
						// Each ID is wrapped in asterisks, so "1 10" gives "*ID='1'**ID='10'*".
						// The double asterisks between entries become " OR ", and the leftover
						// outer ones become spaces.
						selection=selection+"*ID='"+questionID+"'*";			
						// Maps each ID to its position in the server list so rows come back in
						// that order rather than by ID.
						sortOrder=sortOrder+" WHEN "+questionID+" THEN "+String.valueOf(i_id++);
					}					
					selection=selection.replace("**", " OR ");
					selection=selection.replace("*", " ");
					sortOrder=sortOrder+" END";
					// full string literal: " ID='1' OR ID='10' "
					// full sort literal  : "CASE ID  WHEN 1 THEN 0 WHEN 10 THEN 1 END"
					
					Intent intent=new Intent(this,QuestionSerialViewActivity.class);		
					intent.putExtra("selection", selection);			
					intent.putExtra("sortOrder", sortOrder);
					intent.putExtra("viewMode", "todayQuestionSolveMode");						
					intent.putExtra("questionDate", item.questionDate);		
					intent.putExtra("questionType", item.questionType);												
					// Starts one question view for every authenticated record in the reply.
					startActivity(intent);							
				}
				
				
			}							
		}
		else if (mode==MODE_TODAYQUESTION_SUBMIT){
		}
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The screen comes from a preference XML resource, and the keys looked up below must exist
        // in it, or findPreference returns null.
        addPreferencesFromResource ( R.layout.statisticsviewactivity );
        
		// One shared listener; the preference key alone decides the action in do_onClick.
		Preference.OnPreferenceClickListener preferenceClickListener
	    = new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Save the preference key to make query
				final String preferenceKey = preference.getKey();
				do_onClick(preferenceKey);
				return true;
			}
	  };
        
		// Give preference keys as your needs
		
		Preference prefButton = findPreference("statistics_todayexam");
		prefButton.setOnPreferenceClickListener(preferenceClickListener);
		
		Preference prefButton2 = findPreference("statistics_previousexam");
		prefButton2.setOnPreferenceClickListener(preferenceClickListener);
		
        prefButton2 = findPreference("statistics_weakest_questions");
		prefButton2.setOnPreferenceClickListener(preferenceClickListener);
		
        prefButton2 = findPreference("statistics_weakest_topics");
		prefButton2.setOnPreferenceClickListener(preferenceClickListener);
		
		// Created once and reused by each "today exam" request, which sets its style and message
		// before showing it.
		submitProgressDialog = new ProgressDialog(this);
		
    }
	
	
	
	/**
	 * Runs on the thread that created it, the UI thread, so it can touch dialogs and start
	 * activities. It dismisses the spinner before handling either outcome.
	 */
	Handler handler_get_today_questions=new Handler(){
		public void handleMessage(Message msg){							
			submitProgressDialog.dismiss();
			switch(msg.what){
			case HTTPDownThread.FLAG_TIMEOUT:
				Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.CAPTION_CONNECTION_TIMEOUT),Toast.LENGTH_SHORT);
				toast.show();
				break;
			case HTTPDownThread.FLAG_COMPLETED:
				// Reads the result from the field, which always holds the most recently started
				// thread.
				Log.i("",downThread.result);
				parse_and_display(downThread.result,MODE_TODAYQUESTION_QUERY);									
				break;
			}										
		}		
	};
	
	
	Handler handler_get_today_mystatistics=new Handler(){
		public void handleMessage(Message msg){							
			switch(msg.what){
			case HTTPDownThread.FLAG_TIMEOUT:
				Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.CAPTION_CONNECTION_TIMEOUT),Toast.LENGTH_SHORT);
				toast.show();
				break;
			case HTTPDownThread.FLAG_COMPLETED:
				parse_and_display(downThread.result,MODE_TODAYQUESTION_MYSTATS);									
				break;
			}										
		}		
	};
	
	
	
	
	
	/**
	 * Reads the credentials and device ID on every click, though only the "today exam" branch uses
	 * them.
	 */
	private void do_onClick(String key){
		SharedPreferences preferences    = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
        String userID       =preferences.getString( "userpref_id", "" ); 	            
        String userPassword =preferences.getString( "userpref_password", "" );
        // Needs telephony access when getUDID falls back to the device ID.
        String UDID=SharedAppState.getUDID( getContentResolver(), ( TelephonyManager ) getBaseContext().getSystemService( Context.TELEPHONY_SERVICE ) );
        String URL;
		
		if(key.equals("statistics_weakest_questions")) {
			Intent intent=new Intent(this,WrongQuestionListViewActivity.class);					       	    
		    startActivity(intent);			
		}
		
		
		else if(key.equals("statistics_weakest_topics")) {		
			Intent intent=new Intent(this,WrongTopicListViewActivity.class);					       	    
		    startActivity(intent);		
		}
		
		
		else if(key.equals("statistics_todayexam")) {	  
			// 오늘의 문제에 쓰이는 고유의 세션들을 받아옵니다.
            URL=getString(R.string.SERVER_BASE)+getString(R.string.SERVER_TODAY)+
            		"?USERID="+Uri.encode(userID)+"&password="+Uri.encode(userPassword)+
            		"&UDID="+UDID+"&mode=todayquestionQuery";
			// Spinner shown before the thread starts and not cancelable, so the screen waits until
			// the handler dismisses it.
			submitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			submitProgressDialog.setMessage(getString(R.string.CAPTION_STATISTICS_TODAYEXAM_QUERY_PROGRESS_CAPTION));
			submitProgressDialog.setCancelable(false);						
			submitProgressDialog.show();
           // Replaces any earlier thread reference; the handler reads this field's result.
           downThread = new HTTPDownThread(URL,handler_get_today_questions);
           downThread.start();
		}
				
		
		
		else if(key.equals("statistics_previousexam")) {
			Intent intent=new Intent(this,ReviewTodayQuestionListViewActivity.class);					       	    
		    startActivity(intent);
		}

	}
}
