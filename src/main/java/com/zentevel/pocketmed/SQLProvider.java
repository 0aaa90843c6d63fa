/*
 * Gives read and update access to a local SQLite database with two tables, chosen by URI path.
 * onCreate first stores folder paths in the shared application state, then registers URI patterns
 * and opens the database. query and update pick a table, and for ID patterns they replace the
 * caller's selection with an id match on the last path segment. insert and delete change nothing,
 * and getType returns null.
 */
package com.zentevel.pocketmed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

public class SQLProvider extends ContentProvider {
	/**
	 * These are the match codes given by uriMatcher. An unmatched URI yields UriMatcher.NO_MATCH
	 * (-1), which equals none of them.
	 */
	static final int KRAE_BY_ID = 0;
	static final int KRAE_ALL = 1;
	static final int TOPIC_BY_ID = 2;
	static final int TOPIC_ALL = 3;
	UriMatcher uriMatcher;
	SQLiteDatabase db;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports zero rows affected for every URI.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The application object must be a SharedAppState, or this cast throws ClassCastException.
		SharedAppState	PMGlobal = (SharedAppState) getContext().getApplicationContext();
		// The internal data folder is the data directory plus "/data/<package>/". The databases
		// folder sits under it, and the download folder sits under the package folder on external
		// storage.
		PMGlobal.FOLDER_DATA		= Environment.getDataDirectory().getPath () 
				+ "/data/" + getContext ().getPackageName () + "/";
		PMGlobal.FOLDER_DB			= PMGlobal.FOLDER_DATA + "databases/";
		PMGlobal.FOLDER_SDCARD		= Environment.getExternalStorageDirectory ().getPath () 
				+ "/" + getContext ().getPackageName () + "/";
		PMGlobal.FOLDER_DOWNLOAD	= PMGlobal.FOLDER_SDCARD + "download/";
		
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A bare number path is treated like krae/#, so ".../5" addresses row 5 of the KRAE table.
		uriMatcher.addURI("com.zentevel.pocketmed.SQLProvider", "#", KRAE_BY_ID);
		uriMatcher.addURI("com.zentevel.pocketmed.SQLProvider", "krae/#", KRAE_BY_ID);
		uriMatcher.addURI("com.zentevel.pocketmed.SQLProvider", "krae/", KRAE_ALL);
		uriMatcher.addURI("com.zentevel.pocketmed.SQLProvider", "topic/", TOPIC_ALL);
		uriMatcher.addURI("com.zentevel.pocketmed.SQLProvider", "topic/#", TOPIC_BY_ID);
		// The provider reports success only if a database handle was obtained.
		db = (new DatabaseHelper(getContext())).getWritableDatabase();
		if (db != null) return true;
		else return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	      // Arguments to ContentProvider: uri, projection, selection, selectionArgs, sortOrder
	      // Arguments to SQLite: table, columns, selection, selectionArgs, groupBy, having, orderBy
	      // See: SELECT columns FROM table WHERE selection GROUP BY groupBy HAVING ... ORDER BY orderBy
		if (uriMatcher.match(uri) == KRAE_BY_ID) {
			// The ID from the path overrides any caller selection, while selectionArgs are still
			// passed through.
			selection = "id=" + uri.getLastPathSegment();
			return db.query(DatabaseHelper.KRAE_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}else if (uriMatcher.match(uri) == KRAE_ALL) {
			return db.query(DatabaseHelper.KRAE_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}else if (uriMatcher.match(uri) == TOPIC_ALL) {
			return db.query(DatabaseHelper.TOPIC_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}else if (uriMatcher.match(uri) == TOPIC_BY_ID){
			selection = "id=" + uri.getLastPathSegment();
			return db.query(DatabaseHelper.TOPIC_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}else
			return db.query(DatabaseHelper.KRAE_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the two by-ID patterns update anything; other URIs leave count at 0 and change no
		// rows.
		int count = 0;
		if (uriMatcher.match(uri) == KRAE_BY_ID) {
			selection = "id=" + uri.getLastPathSegment();
			count = db.update(DatabaseHelper.KRAE_TABLE_NAME, values, selection, selectionArgs);
		}else if (uriMatcher.match(uri) == TOPIC_BY_ID) {
			selection = "id=" + uri.getLastPathSegment();
			count = db.update(DatabaseHelper.TOPIC_TABLE_NAME, values, selection, selectionArgs);
		}
		return count;
	}

}
