/*
 * Lists topics with a wrong count above zero, most-missed first, and opens a tapped topic in
 * TopicViewActivity. If the query returns null or no rows, the activity finishes immediately
 * instead of showing an empty list.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WrongTopicListViewActivity extends Activity {

	ListView WrongTopicListView;
	CursorListViewAdapter MyAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wrongtopiclistviewactivity);
		
		WrongTopicListView = (ListView)this.findViewById(R.id.wrongtopiclist);
		WrongTopicListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				do_onItemClick(parent,view,position,id);
			}
		});
		
		// Load & Create Adapter
		Cursor c = Topic.getListOfTopics( this, "WRONGCOUNT >0", "WRONGCOUNT DESC");
		if ( c != null ) {
			if ( c.getCount() > 0 ) {
				MyAdapter = new CursorListViewAdapter(this,c,0);
				WrongTopicListView.setAdapter(MyAdapter);
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}
	
	private void do_onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(WrongTopicListViewActivity.this,TopicViewActivity.class);
		// The row id is cast to int and sent as text because TopicViewActivity reads TOPIC_NUMBER
		// as a string for file names and the qtopic query; for example, id 12 becomes "12" and
		// loads 12.html.
		intent.putExtra("TOPIC_NUMBER", String.valueOf((int)id));
		startActivity(intent);
	}
}
