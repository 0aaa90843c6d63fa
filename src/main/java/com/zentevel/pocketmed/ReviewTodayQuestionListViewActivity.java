/*
 * Lists the user's past daily question results and opens a chosen day's questions for review.
 * onCreate ties the list view to an adapter over listItems, builds a request URL from the stored
 * credentials and the device id, and starts an HTTPDownThread. The handler, created on the main
 * thread, receives the thread's status and turns the XML reply into rows. Clicking a row turns
 * that day's space-separated question IDs into an SQL selection and ordering, then starts
 * QuestionSerialViewActivity with them and the day's answers.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewTodayQuestionListViewActivity extends Activity {
	/**
	 * Kept as a field because the handler reads its result once FLAG_COMPLETED arrives.
	 */
	private HTTPDownThread		downThread;
	ListView					ReviewListView;
	CustomListViewAdapter		MyAdapter;
	ArrayList<CustomListItem>	listItems;
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView (R.layout.reviewtodayquestionlistviewactivity);
		ReviewListView = (ListView) findViewById(R.id.questionreviewlist);
		ReviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
            		AdapterView<?> parent, View view, int position, long id) {
            	do_onItemClick(parent, view, position, id);
            }
        });
		// The adapter holds this same list, so rows added later appear after notifyDataSetChanged.
		listItems = new ArrayList<CustomListItem>();
		MyAdapter = new CustomListViewAdapter(this,listItems);
		ReviewListView.setAdapter(MyAdapter);
		SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences (getBaseContext ());
		// Both default to empty strings when nothing is saved, and the request is still sent.
		String USERID = prefer.getString("userpref_id", "");
		String password = prefer.getString("userpref_password", "");
		TelephonyManager tm = (TelephonyManager) (getBaseContext().getSystemService(TELEPHONY_SERVICE));
		String UDID= SharedAppState.getUDID (getContentResolver(), tm);
		String URL  = this.getString (R.string.SERVER_BASE);			// server root
		URL  += this.getString (R.string.SERVER_TODAY);
		// Only the credentials are URI-encoded; UDID and mode are appended as they are.
		URL += "?USERID="+Uri.encode(USERID) +"&password="+Uri.encode(password);
		URL += "&UDID=" + UDID;
		URL += "&mode=mystastics";
		downThread	= new HTTPDownThread (URL, handler_get_mystastics);
		downThread.start ();
	}
	
	/**
	 * Message codes other than timeout and completion are ignored.
	 */
	Handler handler_get_mystastics = new Handler () {
		public void handleMessage (Message msg){
			switch (msg.what) {
			case HTTPDownThread.FLAG_TIMEOUT:		Toast.makeText(getApplicationContext(), 
						getString(R.string.CAPTION_CONNECTION_TIMEOUT), 
							Toast.LENGTH_SHORT).show ();
						break;
			case HTTPDownThread.FLAG_COMPLETED:		parse_and_display (downThread.result);
						break;
			}
		}
	};
	
	/**
	 * Each parsed record adds one row, and existing rows are never cleared. For example, myscore
	 * 7, totalscore 10, myrank 3 and totalrank 50 give the date followed by ":7점/10점 : 3등/50명".
	 */
	private void parse_and_display (String xmlResult){
		DOMParser   parser = new DOMParser(xmlResult);
		for (int i=0 ; i < parser.parseResults.size() ; i++)
			{	
			HashMap <String,String>	curItem = parser.parseResults.get(i);
			TodayQuestionData	newData = new TodayQuestionData (curItem);
			listItems.add(new CustomListItem (0,
					newData.questionDate+":"+newData.myscore+"점/"+newData.totalscore+"점 : "+newData.myrank+"등/"+newData.totalrank+"명", 
					19, newData));
			}
		MyAdapter.notifyDataSetChanged();
	}
	
	private void do_onItemClick (
    		AdapterView<?> parent, View view, int position, long id) {
		// The position indexes listItems directly because the adapter shows that list in order.
		TodayQuestionData reviewQuestionData = listItems.get(position).todayQuestionData;
		String selectionStatement = "";
		String orderStatement = "CASE ID ";
		// For " 12 7 x 30 ", the split gives 12, 7, x, 30, and x fails the digit test. The
		// selection then becomes " ID='12' OR ID='7' OR ID='30' ", and the order becomes "CASE ID
		// WHEN 12 THEN 0 WHEN 7 THEN 1 WHEN 30 THEN 2 END", which keeps the stored sequence.
		String [] linkIDs = reviewQuestionData.questionIDString.trim().split(" ");
		int j = 0;
		for (String linkID : linkIDs){
			// This also drops the empty tokens that doubled spaces produce.
			if (!linkID.matches("\\d+")) continue;
			selectionStatement += "*ID='"+linkID+"'*";
			orderStatement += " WHEN "+linkID+" THEN "+(j++);
		}
		// Adjacent markers occur only between terms, so they become OR, and the two outer markers
		// then become spaces.
		selectionStatement = selectionStatement.replace("**"," OR ");
		selectionStatement = selectionStatement.replace("*"," ");
		// If no ID passed, the selection stays empty and the order is just "CASE ID  END".
		orderStatement +=  " END";
		Intent callerIntent = new Intent (this,QuestionSerialViewActivity.class);
		callerIntent.putExtra("selection", selectionStatement);
		callerIntent.putExtra("sortOrder", orderStatement);
		callerIntent.putExtra("viewMode", "todayQuestionReviewMode");
		callerIntent.putExtra("enteredAnswers", reviewQuestionData.myanswerString);
		callerIntent.putExtra("questionDate", reviewQuestionData.questionDate);
		callerIntent.putExtra("questionType", reviewQuestionData.questionType);
		startActivity (callerIntent);
		
	}
}
