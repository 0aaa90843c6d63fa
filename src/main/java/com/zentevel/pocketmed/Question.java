/*
 * Loads quiz question rows from the app's content provider and turns one row into a plain object.
 * Both static queries use the same URI and column projection, and the constructor reads the
 * cursor's current row by column index in that projection's order.
 */
package com.zentevel.pocketmed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Question {
	
	/**
	 * Column order matters: the constructor reads indices 0 to 15 in this order, so reordering or
	 * inserting a column shifts every field.
	 */
	public static  String[] projection = new String[] {
		"qtext","q1","q2","q3","q4","q5","adetail","qyear","qsubject","qnum","id","qA","qtopic","qpackage","wrongcount","totalaccess"
	};

	public String qText;
	public String a1,a2,a3,a4,a5,aDetail;
	public int qYear;
	public String qSubject;
	public int qNum;
	public String qPictureFileName;
	public int id;
	public int qA;
	public String[] qTopic;
	public String qPackage;
	public int wrongCount;
	public int totalAccess;
	
	static public Cursor getListOfQuestions(Context c){
	    ContentResolver cr = c.getContentResolver();
	  		   		   
	    Uri uri = Uri.parse("content://com.zentevel.pocketmed.SQLProvider/krae/");
	    // Rows are shuffled by passing "RANDOM()" as the sort order, and the cursor is moved to
	    // the first row without checking whether any row exists.
	    Cursor cur = cr.query(uri, projection, null, null, "RANDOM()");
		cur.moveToFirst();
		return cur;
	}
	
	static public Cursor getListOfQuestions(Context c, String sqlselection, String[] sqlselectionargs, String sqlsortOrder){
		
	 	ContentResolver cr = c.getContentResolver();
	  		   		   
	    Uri uri = Uri.parse("content://com.zentevel.pocketmed.SQLProvider/krae/");
	    Cursor cur = cr.query(uri, projection, sqlselection, sqlselectionargs, sqlsortOrder);
	    
	    // An empty result is closed and returned as null, so callers must null-check; otherwise
	    // the cursor comes back already on its first row.
	    if(cur.getCount()>0) cur.moveToFirst();
	    else { cur.close(); return null; }
		return cur;
	}
	  
	/**
	 * Reads whichever row the cursor is on, so the caller positions it first; Integer.valueOf
	 * throws NumberFormatException on a null or non-numeric column.
	 */
	public Question(Cursor cur) {
		this.qText = cur.getString(0).trim();
		this.a1 = cur.getString(1).trim();
		this.a2 = cur.getString(2).trim();
		this.a3 = cur.getString(3).trim();
		this.a4 = cur.getString(4).trim();
		this.a5 = cur.getString(5).trim();	
		
		//꼭 해설이 있다고 가정하지 않는다.
		if (cur.getString(6)!=null) this.aDetail = cur.getString(6).trim();
		else this.aDetail = "";
		
		this.qYear = Integer.valueOf(cur.getString(7));
		this.qSubject = cur.getString(8).trim();
		this.qNum = Integer.valueOf(cur.getString(9));
		this.id = Integer.valueOf(cur.getString(10));
		this.qA = Integer.valueOf(cur.getString(11));

		// Splits on LF or CRLF with limit -1, so trailing empty entries are kept: "A\r\nB\n" gives
		// ["A","B",""].
		if (cur.getString(12)!=null) qTopic = cur.getString(12).split("\\r?\\n",-1);
		else qTopic = null;
		
		// Above 478 the image is named by id (id 479 gives "479.png"); otherwise by year, subject
		// and number, e.g. 2010, "X", 5 gives "2010-X-5.png".
		if (id>478) {
			qPictureFileName  = (String.valueOf(id))+".png";	
		}
		else {
			qPictureFileName  = (String.valueOf(qYear))+"-"+(qSubject)+"-"+(String.valueOf(qNum))+".png";
		}
		this.qPackage = cur.getString(13).trim();
		this.wrongCount = Integer.valueOf(cur.getString(14));
		this.totalAccess = Integer.valueOf(cur.getString(15));
	}

}
