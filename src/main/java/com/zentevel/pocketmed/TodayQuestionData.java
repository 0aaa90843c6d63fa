/*
 * Copies one parsed "today question" record from a map into public fields. Five numeric scores
 * default to 0, and the string fields stay null when absent.
 */
package com.zentevel.pocketmed;

import java.util.HashMap;

public class TodayQuestionData {
	public int    myscore;
	public int    totalscore;
	public int    myrank;
	public int    totalrank;
	
	public int    score;
	public String myanswerString;
	public String expired;
	public String login;
	public String questionType;
	public String questionDate;
	public String questionIDString;

	public TodayQuestionData(HashMap<String,String> hmap){		
		String temp;		
		
	    temp = hmap.get("myscore");	    
	    // Only a missing key gives 0. An empty or non-numeric value throws NumberFormatException.
	    if(temp!=null){myscore = Integer.valueOf(temp);} else{myscore=0;}
	    
	    temp = hmap.get("totalscore");
	    if(temp!=null) {totalscore = Integer.valueOf(temp);} else {totalscore=0;}
	    
	    temp = hmap.get("myrank");
	    if(temp!=null){myrank = Integer.valueOf(temp);} else {myrank=0;} 
	    
	    temp = hmap.get("totalrank");
	    if(temp!=null){totalrank = Integer.valueOf(temp);} else{totalrank=0;}
	    
	    temp = hmap.get("score");
	    if(temp!=null){score = Integer.valueOf(temp);} else{score=0;}
		
	    login          =hmap.get("login");
		// Map keys differ in case from the field names ("questiontype", "questiondate"), and
		// myanswerString reads "answerString".
		questionType   =hmap.get("questiontype");		
		questionDate   =hmap.get("questiondate");		
		questionIDString   =hmap.get("questionIDString");		
		myanswerString =hmap.get("answerString");	
		expired        =hmap.get("expired");
		
		
	}
	
}
