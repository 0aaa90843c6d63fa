/*
 * Turns one parsed record, a map from tag name to text, into typed reply fields: the three numeric
 * keys become ints and default to 0 when absent, and the text keys stay null when absent.
 */
package com.zentevel.pocketmed;

import java.util.HashMap;

public class ReplyData {
	public int id;
	public int parentID;
	public int numOfReplys;
	public String type;
	public String memberName;
	public String text;
	public String timestamp;
	public ReplyData(HashMap<String, String> map) {
		String strTmp;
		strTmp = map.get("ID");
		// A present value that is not a valid int makes Integer.valueOf throw
		// NumberFormatException.
		if (strTmp != null) id = Integer.valueOf(strTmp);  else id = 0;
		strTmp = map.get("parentID");
		if (strTmp != null)parentID = Integer.valueOf(strTmp);  else parentID = 0;
		strTmp = map.get("numOfReplys");
		if (strTmp != null)numOfReplys = Integer.valueOf(strTmp);  else numOfReplys = 0;
		type = map.get("type");
		memberName = map.get("memberName");
		text = map.get("text");
		timestamp = map.get("timestamp");
		
	}
	
}
