/*
 * Shows one topic page followed by its related questions, all as rows of one list. Given a
 * TOPIC_NUMBER extra, it copies that topic's HTML page and the stylesheet from assets into the
 * SharedAppState folder and adds a row for the copied page. It then queries questions whose qtopic
 * field names the topic and adds one row per question. Tapping a question row opens it in
 * QuestionSerialViewActivity, and onDestroy deletes the copied page.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TopicViewActivity extends Activity {
	
	CustomWebView w;
	ArrayList<CustomListItem> listItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topicviewactivity);
		
		this.listItems = new ArrayList<CustomListItem>();
		ListView RelatedQuestionList = (ListView)findViewById(R.id.relatedquestionlist);
		CustomListViewAdapter MyAdapter = new CustomListViewAdapter(this,this.listItems);
		RelatedQuestionList.setAdapter(MyAdapter);
		
		// Load Topic Text from Caller
		Intent intent = getIntent();
		
		String URL = intent.getStringExtra("URL");
		if ( URL != null ) {
			// Page rows are type 4 and carry an address as text; do_onItemClick acts only on type
			// 0 rows, so tapping a page row does nothing.
			listItems.add(new CustomListItem(4,URL,16));
		}
		String TOPIC_NUMBER = intent.getStringExtra("TOPIC_NUMBER");
		if ( TOPIC_NUMBER != null ) {
			SharedAppState appState = (SharedAppState)getApplicationContext();
			
			// Copy Topic*.html & topics.css to SD Card
			CopyAssets("TopicHTML/",TOPIC_NUMBER+".html");
			CopyAssets("TopicHTML/","topics.css");
			
			// Load Topic*.html from SD Card
			String AbsURL = appState.FOLDER_SDCARD + TOPIC_NUMBER+".html";
			listItems.add(new CustomListItem(4,"file:///"+AbsURL,16));
			
			// Load Related Questions
			String escapedTopic = TOPIC_NUMBER.replace("'", "''");
			// qtopic can list several topics separated by CRLF, so the four tests match the topic
			// as the whole value, the first line, a middle line or the last line; for topic 12,
			// the second test is qtopic LIKE '12\r\n%'.
			String whereClause="qtopic == '"+escapedTopic+"' OR qtopic LIKE '"+escapedTopic+"\r\n%' OR qtopic LIKE '%\r\n"+escapedTopic+"\r\n%' OR qtopic LIKE '%\r\n"+escapedTopic+"';";
			Cursor c = Question.getListOfQuestions( this, whereClause, null, null );
			if ( c != null ) {
				RelatedQuestionList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
						do_onItemClick(parent,view,position,id);
					}
				});
				// Each question becomes a type 0 row with its id as the tag, which do_onItemClick
				// reads back.
				for( int i = 0; i < c.getCount(); i++ ) {
					c.moveToPosition(i);
					Question q = new Question(c);
					listItems.add(new CustomListItem(0,q.qText,q.id));
				}
				c.close();
			}
		}
	}
	
	/**
	 * position indexes listItems directly, page rows included, so it maps straight to the tapped
	 * item; for example, tag 57 gives the selection ID='57'.
	 */
	private void do_onItemClick( AdapterView<?> parent, View view, int position, long id) {
		int qID = listItems.get(position).Tag;
		if ( listItems.get(position).Type == 0 ) {
			Intent intent = new Intent(this,QuestionSerialViewActivity.class);
			intent.putExtra("selection","ID='"+String.valueOf(qID)+"'");
			intent.putExtra("viewMode","questionViewMode");
			startActivity(intent);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		SharedAppState appState = (SharedAppState)getApplicationContext();
		Intent intent = getIntent();
		String TOPIC_NUMBER = intent.getStringExtra("TOPIC_NUMBER");
		// Rebuilds the same path onCreate wrote to and deletes that page copy; topics.css stays in
		// the folder.
		File f = new File(appState.FOLDER_SDCARD+TOPIC_NUMBER+".html");
		f.delete();
	}
	
	/**
	 * Writes path+filename to the shared folder under filename alone, overwriting any earlier
	 * copy; any failure, such as a missing asset, is only logged, and onCreate still adds the page
	 * row.
	 */
	private void CopyAssets(String path, String filename) {
		AssetManager assetManager = getAssets();
		
		try {
			InputStream in = assetManager.open(path+filename);
			SharedAppState appState = (SharedAppState)getApplicationContext();
			OutputStream out = new FileOutputStream(appState.FOLDER_SDCARD+filename);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch(Exception e) {
			Log.e("tag", String.valueOf(e));
		}
	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		
		// read returns -1 at end of stream; only the bytes actually read are written, so the last,
		// shorter chunk is not padded to 1024.
		while((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
}
