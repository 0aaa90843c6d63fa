package com.zentevel.pocketmed;

import android.os.Handler;
import android.os.Message;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Runs on its own thread, so all progress is reported through the Handler as message codes.
 */
public class ZIPThread extends Thread {

	//THREAD FUNCTION
	//Decrypts ZIP file in background
	
	static final int FLAG_BEGIN = 0;
	static final int FLAG_FINISHED = 1;
	static final int FLAG_ERROR = 2;
	
	String source;
	String location;
	String password;
	Handler handler;
	
	public void run(){

		//Send begin message to Handler
		Message msg = Message.obtain(handler, FLAG_BEGIN);
		// The handler must not be null; messages are delivered on the handler's looper thread, not
		// this one.
		handler.sendMessage(msg);

		//Load ZIP file
		try {
			ZipFile zipFile = new ZipFile(source);
     
			// The password is applied only to encrypted archives; otherwise it is ignored.
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}
			
			//Unzip archive
			zipFile.extractAll(location);
			
		} catch (ZipException e) {
			//Send error message to Handler
			Message msg2 = Message.obtain(handler, FLAG_ERROR);
			handler.sendMessage(msg2);
			return;
		}
     
		//Send finished message to Handler
		Message msg3 = Message.obtain(handler, FLAG_FINISHED);
		handler.sendMessage(msg3);
		
	}
	
	ZIPThread(String rSource, String rLocation, String rPassword, Handler rHandler){
		source = rSource;
		location = rLocation;
		password = rPassword;
		handler = rHandler;
	}
}
