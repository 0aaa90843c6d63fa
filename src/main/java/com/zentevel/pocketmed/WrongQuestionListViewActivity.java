/*
 * Lists questions answered wrongly at least once, most-missed first, and opens a tapped question
 * in QuestionSerialViewActivity. The cursor goes to a CursorListViewAdapter. If the query returns
 * null or no rows, the activity finishes at once, so the list never shows empty.
 */
package com.zentevel.pocketmed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WrongQuestionListViewActivity extends Activity {

	ListView WrongQuestionListView;
	CursorListViewAdapter MyAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wrongquestionlistviewactivity);
		
		WrongQuestionListView = (ListView)findViewById(R.id.wrongquestionlist);
		WrongQuestionListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				do_onItemClick(parent,view,position,id);
			}
		});
		
		// Load & Create Adapter
		Cursor c = Question.getListOfQuestions( WrongQuestionListViewActivity.this, "WRONGCOUNT>0", null, "WRONGCOUNT DESC");
		if ( c != null ) {
			if ( c.getCount() > 0 ) {
				MyAdapter = new CursorListViewAdapter(WrongQuestionListViewActivity.this,c,1);
				WrongQuestionListView.setAdapter(MyAdapter);
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}
	
	private void do_onItemClick(AdapterView<?> parent,View view,int position,long id) {
		Intent intent = new Intent(WrongQuestionListViewActivity.this,QuestionSerialViewActivity.class);
		// The selection is built from the row id the list reports for the tapped item, not its
		// position; for example, id 57 gives ID='57'.
		intent.putExtra("selection", "ID='"+String.valueOf(id)+"'");
		intent.putExtra("viewMode","questionViewMode");
		startActivity(intent);
	}
}
