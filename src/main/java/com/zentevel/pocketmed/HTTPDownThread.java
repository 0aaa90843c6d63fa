/*
 * Fetches one URL on a background thread and reports to the caller's Handler with three message
 * codes. In text mode the body is read as characters and handed back as a String in the completion
 * message's obj; in binary mode the bytes are streamed into a named file under the download folder
 * held by the SharedAppState application object, and obj carries the still-empty result. Both read
 * loops post progress messages carrying the downloaded and total counts as arg1 and arg2. A
 * non-200 response or any exception posts the timeout code instead of the completion code.
 */
package com.zentevel.pocketmed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HTTPDownThread extends Thread {
    Handler handler;
    String address;
    String result;
    Context localcontext;
    /**
     * Passed to setConnectTimeout, so it limits only connection setup, in milliseconds; reads have
     * no timeout set here.
     */
    private final int connectionTimeout = 8000;
    static final int FLAG_TIMEOUT = 0;
    static final int FLAG_COMPLETED = 1;
    static final int FLAG_PROGRESSUPDATE = 2;
    /**
     * False selects the text path in run; true selects the file path, which also needs
     * fileNameToSaved and localcontext.
     */
    boolean isBinary = false;
    String fileNameToSaved;
    
    /**
     * Progress state is kept in fields, so a thread object counts from zero only once.
     */
    int totalSize = 0;
    int downloadedSize = 0;
    /**
     * Counts progress messages sent so far; each message raises it by one.
     */
    int progress = 0;
    final int progressStep = 1;
    
    /**
     * Text mode: no file name or context is needed, since the file path is never taken.
     */
    HTTPDownThread(String address, Handler handler) {
        this.address = address;
        this.result = "";
        
        this.handler = handler;
        
        this.isBinary = false;
        this.fileNameToSaved = null;
        this.localcontext = null;
    }
    
    /**
     * Binary mode needs a context whose application context is SharedAppState, because run casts
     * it to find the download folder.
     */
    HTTPDownThread(String address, Handler handler, boolean isBinary, String fileName, Context localcontext) {
        this.address = address;
        this.result = "";
        
        this.handler = handler;
        
        this.isBinary = isBinary;
        this.fileNameToSaved = fileName;
        this.localcontext = localcontext;
    }
    
    @Override
    public void run() {
        // Text-mode buffer; in binary mode it is never filled, so result stays "".
        StringBuffer html = new StringBuffer("");
           
        try {
            URL url = new URL(address);
            
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            
            if(  httpURLConnection != null  ) {
                httpURLConnection.setConnectTimeout(connectionTimeout);
                httpURLConnection.setUseCaches(false);
                  
                if(  httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK  ) {
                    
                     // This stream is the one the binary loop reads and closes in its finally
                     // block.
                     InputStream in = httpURLConnection.getInputStream();
                     // getContentLength gives -1 when the server sends no length; percent then
                     // goes negative and the progress test never passes, so no progress messages
                     // are sent.
                     totalSize = httpURLConnection.getContentLength();
                     
                     if(this.isBinary != true) {
                         char[] buffer = new char[2048];
                         int bufferLength;
                         BufferedReader br = new BufferedReader( new InputStreamReader(httpURLConnection.getInputStream()) );
                
                         while(  (bufferLength = br.read(buffer))  >  0  ) {
                           downloadedSize += bufferLength;
                           float percent = ((float) downloadedSize / (float) totalSize) * 100;
                           // At most one message per chunk, because progress rises by one each
                           // time. With totalSize 10240, a first chunk of 1024 gives percent 10,
                           // 11 > 0 sends and progress becomes 1; a second of 2048 gives 20, 21 >
                           // 1 sends again.
                           if( ((int) percent + 1) > progress) {
                               Message m = Message.obtain(handler, FLAG_PROGRESSUPDATE, downloadedSize, totalSize);
                               handler.sendMessage(m);
                               progress++;
                           }
                        
                           html.append(buffer, 0, bufferLength);
                         }
                         br.close();
                        
                        // result is the value later posted as obj in the completion message.
                        result = html.toString();
                    } else {
                        String PATH = ((SharedAppState) localcontext.getApplicationContext()).FOLDER_DOWNLOAD;
                        File file = new File(PATH);
                        // The mkdirs result is ignored; if the folder is still missing, the
                        // FileOutputStream constructor throws and the outer catch posts the
                        // timeout code.
                        file.mkdirs();
                        File outputFile = new File(file, fileNameToSaved);
                        FileOutputStream fos = new FileOutputStream(outputFile);
                         
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                         
                        try {
                            while((bufferLength = in.read(buffer)) != -1) {
                                fos.write(buffer, 0, bufferLength);
                                downloadedSize += bufferLength;
                                float percent = ((float) downloadedSize / (float) totalSize) * 100;
                                if( ((int) percent + 1) > progress) {
                                    Message m = Message.obtain(handler, FLAG_PROGRESSUPDATE, downloadedSize, totalSize);
                                    handler.sendMessage(m);
                                    progress++;
                                }
                            }
                        } finally {
                            // Closes the file and the stream even when a read fails; the exception
                            // still reaches the outer catch.
                            fos.close();
                            in.close();
                        }
                    }
                } else {
                    // Any non-200 status is reported with the timeout code, and the return skips
                    // the completion message.
                    httpURLConnection.disconnect();
                    handler.sendEmptyMessage(FLAG_TIMEOUT);
                    return;
                }
            
                httpURLConnection.disconnect();
            }
            
            // Reached only after a 200 response has been read to the end.
            Message msg = new Message();
            msg.what = FLAG_COMPLETED;
            msg.obj = result;
            handler.sendMessage(msg);
         
        } catch(Exception e) {
            e.printStackTrace();
            // Every failure, from a malformed URL to I/O errors or a failed context cast, is
            // reported to the handler with the same timeout code.
            handler.sendEmptyMessage(FLAG_TIMEOUT);
        }
    }
}
