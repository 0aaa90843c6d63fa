/*
 * Stand-in for Google's market billing (in-app billing) library, which can't be had here: the
 * states and answers that GoogleMarketActivity reads. See BillingService.
 */
package com.zentevel.pocketmed;

public class Consts {
	/** A purchase's state; PurchaseDatabase keeps its ordinal, so PURCHASED is stored as 0. */
	public enum PurchaseState { PURCHASED, CANCELED }

	/** The market's answer to a request. */
	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR }
}
