package com.zentevel.pocketmed;

/**
 * One choice of the arrange screen; tag 0 is a package, 1 a subject, 2 the scope and 3 the order.
 */
public class CurrentState {
	int tag;
	int captionID;
	boolean isChecked;
	String TStorePrice;
	String qPackageType;
	int qPackageYear;
	String subject;

	CurrentState(int rTag, int rCaptionID, boolean rIsChecked) {
		this.tag = rTag;
		this.captionID = rCaptionID;
		this.isChecked = rIsChecked;
	}
}
