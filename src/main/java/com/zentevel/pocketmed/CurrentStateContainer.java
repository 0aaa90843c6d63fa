/*
 * Builds a fresh, key-sorted map of the arrange choices from the default SharedPreferences, and
 * offers static helpers that read and write single boolean flags there. getCurrentStates turns
 * each package and subject name into its preference key and checked flag. isPurchased and
 * setPurchaseState work on a separate flag, stored under the PURCHASE_PREFIX string plus that same
 * key. Every write goes through setBool, which commits before it returns.
 */
package com.zentevel.pocketmed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.TreeMap;

/**
 * Reads the arrange choices from the default SharedPreferences: a package is checked under its key
 * and bought under PURCHASE_PREFIX + key; a subject is checked under its checkbox key.
 */
public class CurrentStateContainer {
	static final String PACKAGE_KEY_PREFIX = "arrange_package_";
	/**
	 * Indexed in step with PACKAGE_CAPTIONS. Each name must be letters followed by digits, since
	 * getCurrentStates splits it into a type and a year.
	 */
	static final String[] PACKAGES = {
		"krae2006", "krae2007", "krae2008", "krae2009", "krae2010", "krae2011", "ijphn2009", "ijphn2010"
	};
	static final int[] PACKAGE_CAPTIONS = {
		R.string.krae2006, R.string.krae2007, R.string.krae2008, R.string.krae2009, R.string.krae2010,
		R.string.krae2011, R.string.ijphn2009, R.string.ijphn2010
	};
	static final String PACKAGE_PRICE = "3,000원";
	static final String SUBJECT_KEY_PREFIX = "arrange_subject_";
	static final String[] SUBJECTS = {"IM", "GS", "OBGY", "PED"};
	/**
	 * Must stay as long as SUBJECTS and in the same order, because both arrays are read with one
	 * index.
	 */
	static final int[] SUBJECT_CAPTIONS = {R.string.IM, R.string.GS, R.string.OBGY, R.string.PED};

	Context context;

	public CurrentStateContainer(Context context) {
		this.context = context;
	}

	/** A new map at every call, so that a caller sees the preferences as they are now. */
	public TreeMap<String, CurrentState> getCurrentStates() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A TreeMap iterates by key, so arrange_order comes first, the ijphn packages come before
		// the krae ones, and arrange_scope comes before the subjects.
		TreeMap<String, CurrentState> states = new TreeMap<String, CurrentState>();

		for (int i = 0; i < PACKAGES.length; i++) {
			String key = PACKAGE_KEY_PREFIX + PACKAGES[i];
			CurrentState s = new CurrentState(0, PACKAGE_CAPTIONS[i], prefs.getBoolean(key, false));
			// For "krae2006", dropping the digits gives "krae", upper-cased to "KRAE", and
			// dropping the non-digits gives "2006", so qPackageYear is 2006. A name with no digits
			// would make Integer.valueOf throw NumberFormatException.
			s.qPackageType = PACKAGES[i].replaceAll("[0-9]", "").toUpperCase();
			s.qPackageYear = Integer.valueOf(PACKAGES[i].replaceAll("[^0-9]", ""));
			s.TStorePrice = PACKAGE_PRICE;
			states.put(key, s);
		}
		for (int i = 0; i < SUBJECTS.length; i++) {
			String key = SUBJECT_KEY_PREFIX + SUBJECTS[i];
			CurrentState s = new CurrentState(1, SUBJECT_CAPTIONS[i], prefs.getBoolean(key, false));
			s.subject = SUBJECTS[i];
			states.put(key, s);
		}
		// Scope and order read no preference and are always marked checked.
		states.put("arrange_scope", new CurrentState(2, R.string.CAPTION_ARRANGE_SCOPE, true));
		states.put("arrange_order", new CurrentState(3, R.string.CAPTION_ARRANGE_ORDER, true));
		return states;
	}

	static boolean isPurchased(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.PURCHASE_PREFIX) + key, false);
	}

	static void setPurchaseState(Context context, String key, boolean purchased) {
		setBool(context, context.getString(R.string.PURCHASE_PREFIX) + key, purchased);
	}

	static void setBool(Context context, String key, boolean value) {
		// commit writes synchronously, so a read right after it sees the new value. Its boolean
		// result is dropped.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	static boolean togglePreference(Context context, String key) {
		// An absent key counts as false, so the first toggle stores and returns true.
		boolean newState = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		setBool(context, key, newState);
		return newState;
	}
}
