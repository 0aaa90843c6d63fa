/*
 * Turns one parsed server record, a map of tag names to text, into public fields. Numeric fields
 * fall back to 0 when the value is missing or reads as null.
 */
package com.zentevel.pocketmed;

import java.util.HashMap;

public class TodayData{
	public int      id;
	public String   memberName;
	public String   text;
	public String   timestamp;
	public int      questionID;	
	public String   type;
	public String   noticeurl;	
	
	/**
	 * Treats null, the empty string, "NULL" and "null" alike as no value.
	 */
	private boolean is_null(String s){
        boolean result=(s==null) || ("").equals(s) ||
                ("NULL").equals(s) || ("null").equals(s);
		return result;
	}
	
	public TodayData(HashMap<String,String> hmap){
		
		// String.valueOf on a missing key gives "null", which is_null catches. A non-numeric value
		// throws from Integer.valueOf.
		String temp = String.valueOf(hmap.get("ID"));		
		if(!is_null(temp)) id      =Integer.valueOf(temp);
		else               id      =0;
		
		temp = String.valueOf(hmap.get("questionID"));
		if(!is_null(temp)) questionID=Integer.valueOf(temp);
		else               questionID=0;
		
		
		text      =hmap.get("text");		
		timestamp =hmap.get("timestamp");
		type      =hmap.get("type");
		noticeurl =hmap.get("noticeurl");		
		memberName=hmap.get("memberName");
	}
	
}
