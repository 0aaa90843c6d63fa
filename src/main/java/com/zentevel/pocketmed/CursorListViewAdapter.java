/*
 * Shows the rows of one shared cursor as question cells or topic cells. Every method first moves
 * the cursor to the requested position and then reads that row through a new Question or Topic.
 * getView inflates a fresh cell on each call and fills a head line, which carries the formatted
 * wrong count, and a body line.
 */
package com.zentevel.pocketmed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows over a cursor of questions (cell type 1, wrongquestioncell) or of topics (cell type 0,
 * wrongtopiccell); a row's item id is the question's or the topic's id.
 */
public class CursorListViewAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	Context localcontext;
	Cursor cursor;
	int cellType;

	public CursorListViewAdapter(Context context, Cursor c, int rCellType) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		localcontext = context;
		cursor = c;
		cellType = rCellType;
	}

	public int getCount() {
		return cursor.getCount();
	}

	public Object getItem(int position) {
		cursor.moveToPosition(position);
		// Returns the cursor itself, so any later call that moves the cursor also changes what
		// this returned object reads.
		return cursor;
	}

	public long getItemId(int position) {
		cursor.moveToPosition(position);
		// Any cellType other than 1 is read as a topic.
		if (cellType == 1) return new Question(cursor).id;
		return new Topic(cursor).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		View view;
		TextView head, body;
		String timesWrong;
		if (cellType == 1) {
			view = mInflater.inflate(R.layout.wrongquestioncell, parent, false);
			head = (TextView) view.findViewById(R.id.wrongquestion_head);
			body = (TextView) view.findViewById(R.id.wrongquestion_body);
			Question q = new Question(cursor);
			timesWrong = localcontext.getString(R.string.CAPTION_STATISTICS_WEAKEST_QUESTIONS_CELL_TITLE, q.wrongCount);
			// For year 2006, subject GS, number 1 and two wrong answers, the head reads "2006년 GS
			// 1번 - 2회 틀림".
			head.setText(q.qYear + "년 " + q.qSubject + " " + q.qNum + "번 - " + timesWrong);
			body.setText(q.qText);
		} else {
			view = mInflater.inflate(R.layout.wrongtopiccell, parent, false);
			head = (TextView) view.findViewById(R.id.wrongtopic_head);
			body = (TextView) view.findViewById(R.id.wrongtopic_body);
			Topic t = new Topic(cursor);
			timesWrong = localcontext.getString(R.string.CAPTION_STATISTICS_WEAKEST_QUESTIONS_CELL_TITLE, t.wrongCount);
			head.setText(t.tName + " - " + timesWrong);
			body.setText(t.tSubject);
		}
		return view;
	}
}
