/*
 * Holds one user-preferences list row, made of a cell type, its text and a tag, with constants for
 * the single text cell type and five row tags.
 */
package com.zentevel.pocketmed;

public class UserPreferencesListItem {
	static final int NUMBER_OF_CELL_TYPES = 1;
	
	static final int TEXT_CELL = 0;
	
	static final int TAG_LOGINSWITCH = 0;
	static final int TAG_LOGINSTATUS = 1;
	static final int TAG_USERID = 2;
	static final int TAG_USERPASSWORD = 3;
	static final int TAG_LOSTPASSWORD = 4;
	
	int Type;
	String Text;
	int Tag;
		
	UserPreferencesListItem(int rType, String rText, int rTag) {
		this.Type = rType;
		this.Text = rText;
		this.Tag = rTag;
	}
}
