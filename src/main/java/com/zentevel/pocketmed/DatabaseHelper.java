/*
 * Provides the app's SQLite helper for a database shipped in the assets as three split parts. The
 * constructor creates the database folder and then joins the parts into one file there, in array
 * order, before any database is opened. onCreate and onUpgrade do nothing, so the tables come only
 * from the shipped file. A merge failure is only printed, and the helper is still constructed.
 */
package com.zentevel.pocketmed;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "zentevel.sqlite";
	public static final String TOPIC_TABLE_NAME = "TOPIC";
	public static final String KRAE_TABLE_NAME = "KRAE";
	/**
	 * Parts are appended in array order, so this order must match the order in which the file was
	 * split.
	 */
	private static final String[] DATABASE_SPLIT_FILES={
		DATABASE_NAME+".divide_aa",
		DATABASE_NAME+".divide_ab",
		DATABASE_NAME+".divide_ac",	
	};
	
	/**
	 * Writes the merged database only when the file is absent; a failed merge deletes what it
	 * wrote and throws.
	 */
	private void mergeDatabase(Context context) throws IOException {
		// Both arrays keep one stream per part, so the finally block can close whichever ones were
		// opened.
		InputStream[] arrIs = new InputStream[DATABASE_SPLIT_FILES.length];
		BufferedInputStream[] arrBis = new BufferedInputStream[DATABASE_SPLIT_FILES.length];
	
		FileOutputStream fos=null;
	    BufferedOutputStream bos = null;
		SharedAppState appState=(SharedAppState)context.getApplicationContext();
		String outFileName = appState.FOLDER_DB+DATABASE_NAME;
		
		try{
			AssetManager assetManager = context.getAssets();
			File f = new File(outFileName);
			
			// check if database file already exists.
			if (!f.exists()) {
				f.delete();
				f.createNewFile();
			} 
			else return;

			// Every part is opened before anything is written.
			for(int i=0;i<arrIs.length;++i){
				// If a part fails to open, no bytes have been written yet, and the catch removes
				// the empty file that createNewFile just made.
				arrIs[i]=assetManager.open(DATABASE_SPLIT_FILES[i]);
				arrBis[i]=new BufferedInputStream(arrIs[i]);
			}
			
	        fos = new FileOutputStream(f);
	        bos = new BufferedOutputStream(fos);
	        
            int readLength;
            final int bufferSize = 1024;
            final byte[] buffer=new byte[bufferSize];

            for(int i=0;i<arrIs.length;++i){
	            // Each part is copied in 1024-byte chunks; read returns -1 at the end of a part,
	            // and the next part continues into the same output.
	            while ((readLength = arrBis[i].read(buffer, 0, bufferSize)) != -1){
	                bos.write(buffer, 0, readLength);
	            }
	            bos.flush();
            }
			
		} 
		catch (Exception e) {	
			new File(outFileName).delete();
			// Any failure, including runtime exceptions, is rethrown as an IOException that
			// carries only the original's text.
			throw new IOException(e.toString());
		}
		finally {
			
			for(int i=0;i<arrIs.length;++i){
				try{
					if(arrIs[i]!=null) arrIs[i].close();
				}
				catch(Exception e){
		
				}
				try{
					if(arrBis[i]!=null) arrBis[i].close();
				}
				catch(Exception e){
					
				}
			}
	
			try{
				if(fos!=null){
					fos.close();
				}
			}
			catch(Exception e){
				
			}
			try{
				if(bos!=null){
					bos.close();
				}
			}
			catch(Exception e){
				
			}	
			
			arrIs=null;
			arrBis=null;
			
		}
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}

	public DatabaseHelper(Context context){
		super(context,DATABASE_NAME,null,1);
		SharedAppState appState=(SharedAppState)context.getApplicationContext();
		File folder=new File(appState.FOLDER_DB);
		// The folder is created before merging because createNewFile needs its parent directory.
		folder.mkdirs();
		try {
				mergeDatabase(context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
