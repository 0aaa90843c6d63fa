/*
 * Shows a list of notices, questions and replies fetched from the server when the screen opens. An
 * HTTPDownThread downloads the XML, and a Handler passes the result to parse_and_display, which
 * maps each record to a CustomListItem with a type tag. Tapping an item either opens its notice
 * URL or opens the question whose ID is stored on the item.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class TodayViewActivity extends Activity {

	ListView            TodayListView;
	CustomListViewAdapter MyAdapter;
	ArrayList<CustomListItem> listItems;
	

	private HTTPDownThread downThread;
	
	/**
	 * Runs on the UI thread. A timeout only shows a toast, and the list stays empty.
	 */
	Handler handler_get_notices=new Handler(){
		public void handleMessage(Message msg){							
			switch(msg.what){
			case HTTPDownThread.FLAG_TIMEOUT:
				Toast toast=Toast.makeText(getApplicationContext(),getString(R.string.CAPTION_CONNECTION_TIMEOUT),Toast.LENGTH_SHORT);
				toast.show();
				break;
			case HTTPDownThread.FLAG_COMPLETED:
				parse_and_display(downThread.result);									
				break;
			}										
		}		
	};
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.todayviewactivity);
		
		TodayListView = (ListView) findViewById(R.id.todayviewlist);
		TodayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				do_onItemClick(parent, view, position, id);
			}
		});

		listItems = new ArrayList<CustomListItem>();        
        MyAdapter = new CustomListViewAdapter(this, listItems);
        TodayListView.setAdapter(MyAdapter);
        
        // Fixed endpoint with no query parameters.
        String URL=getString(R.string.SERVER_BASE)+getString(R.string.SERVER_NOTICE);
        
        downThread = new HTTPDownThread(URL,handler_get_notices);
        downThread.start();
  

    }
	
	
	// list item tags: 19 = notice, 17 = question, 18 = reply
	private void parse_and_display(String xmlResult){
		// A record whose type matches none of the three resource strings is dropped. A record with
		// no type throws.
		DOMParser                parser = new DOMParser(xmlResult);
		for (int i=0; i<parser.parseResults.size(); i++){
			HashMap<String,String> h = parser.parseResults.get(i);
			TodayData item =new TodayData(h);				
			if(item.type.equals(getString(R.string.SERVER_TODAY_TYPE_NOTICE))){
				// The fourth argument stores the notice URL for notices. For questions and replies
				// it stores the question ID as a string, which do_onItemClick parses back.
				listItems.add(new CustomListItem(0,    item.text, 19, item.noticeurl));
			}			
			else if(item.type.equals(getString(R.string.SERVER_TODAY_TYPE_QUESTION))){
				listItems.add(new CustomListItem(0,    item.text, 17, String.valueOf(item.questionID)));
			}
			else if(item.type.equals(getString(R.string.SERVER_TODAY_TYPE_REPLY))){
				listItems.add(new CustomListItem(0,   item.text, 18, String.valueOf(item.questionID)));
			}			
		}		
		// Items are appended to the list the adapter already holds, so only a refresh is needed.
		MyAdapter.notifyDataSetChanged();
	}
	
	
    private void do_onItemClick(AdapterView<?> parent, View view,
			int position, long id){
    	// Tag 19 opens a URL. Tags 17 and 18 both go to the else branch and parse the stored
    	// string as an integer ID.
    	if(listItems.get(position).Tag == 19){
    		// open the notice URL in TopicViewActivity
    		Intent intent=new Intent(this,TopicViewActivity.class);
    		intent.putExtra("URL", listItems.get(position).noticeURL);
    		startActivity(intent);	    		
    	}    	    	
    	else{
    		
			// open the question with this questionID
        	int qID=Integer.valueOf(listItems.get(position).noticeURL);
        	Intent intent = new Intent(this,QuestionSerialViewActivity.class);        	      	
        	intent.putExtra("selection", "ID='"+String.valueOf(qID)+"'");
        	// Opens the question in plain viewing mode, unlike the solve mode used by the
        	// statistics screen.
        	intent.putExtra("viewMode", "questionViewMode");			        	
        	startActivity(intent);    		
        	  		
    	}
    }
    
    
}
