/*
 * Reads topic rows from the app's content provider and wraps one row in a Topic object. All three
 * query methods return a cursor already moved to its first row, so the constructor can read
 * columns 0 to 4 straight away, in projection order.
 */
package com.zentevel.pocketmed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Topic {
	
	static final String uri = "content://com.zentevel.pocketmed.SQLProvider/topic/";
	
	/**
	 * The column order here fixes the indices the constructor reads: 0 id, 1 subject, 2 name, 3
	 * total access, 4 wrong count.
	 */
	static final String[] projection = {"id","tsubject","tname","totalaccess","wrongcount"};
	
	public int id;
	public String tSubject;
	public String tName;
	public int totalAccess;
	public int wrongCount;
	
	static public Cursor getListOfTopics(Context context) {		// For normal situation
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Uri.parse(uri), projection, null, null, null);
		c.moveToFirst();
		
		return c;
	}
	
	static public Cursor getListOfTopics(Context context,int TID) {		// For related question
		ContentResolver cr = context.getContentResolver();
		// Matches one topic by numeric id; for example, TID 12 gives the selection id=12.
		Cursor c = cr.query(Uri.parse(uri),projection,"id="+String.valueOf(TID),null,null);
		c.moveToFirst();
		
		return c;
	}
	
	static public Cursor getListOfTopics(Context context,String whereClause,String order) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Uri.parse(uri),projection,whereClause,null,order);
		c.moveToFirst();
		
		return c;
	}
	
	/**
	 * Reads whichever row the cursor points at, so callers position the cursor first.
	 */
	public Topic(Cursor c) {
		this.id = c.getInt(0);
		this.tSubject = c.getString(1);
		this.tName = c.getString(2);
		this.totalAccess = c.getInt(3);
		this.wrongCount = c.getInt(4);
	}
}
