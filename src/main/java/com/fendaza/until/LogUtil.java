/*
 * Sends messages to logcat under one tag and appends them to files on external storage. logsync
 * writes to one file per day in a "fastfox" folder, and log writes to a single "logcat" file. A
 * file over its size limit is deleted before the append, so it starts again. The d and e methods
 * prefix the thread and the calling class and method.
 */
package com.fendaza.until;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class LogUtil {
	
	private static final String TAG = "FastFoxSports";
	/**
	 * Always true; i, d, log and the file part of logsync depend on it, while e and logsync's
	 * logcat line do not.
	 */
	private static final boolean mOpenDebug = true;
	
	public static void logsync(String msg){
		if(msg==null)
			return;
		Log.d(TAG, msg);
		if(mOpenDebug){
			try{
				String day = DateTimeUtils.getDateToDay();
				String tmpDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				tmpDir += "/fastfox";
				File dir = new File(tmpDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
		        File logfile = new File(dir, day+".txt");
				// The limit is 4 × 1024 × 1024 = 4194304 bytes; a larger day file is deleted and
				// the append below creates a new one.
				if(logfile.exists() && logfile.length() > (1024*1024*4)){
					logfile.delete();
				}
				FileOutputStream fos = new FileOutputStream(logfile,true);  
		        PrintWriter pw = new PrintWriter(fos); 
		        String dateTime = DateTimeUtils.getDateToSecond();
		        pw.println(dateTime+" "+msg);
		        // println("\n") writes a newline plus the line separator, leaving a blank line
		        // between entries.
		        pw.println("\n");
		        pw.flush();
		        fos.flush();
		        pw.close();
			    fos.close();
			}
	        catch(Exception e) { 
	            // Write failures are only reported to logcat through e and are never thrown to the
	            // caller.
	            e(e.getMessage());
	        } 
		}		
	}
	
	public static void log(String msg){
		if(mOpenDebug){
			try{
				File logfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "logcat");
				// Same rule as logsync with a 2 MiB limit (2097152 bytes) on the single file.
				if(logfile.exists() && logfile.length() > (1024*1024*2)){
					logfile.delete();
				}
				FileOutputStream fos = new FileOutputStream(logfile,true);  
		        PrintWriter pw = new PrintWriter(fos); 
		        String dateTime = DateTimeUtils.getDateToSecond();
		        pw.println("================"+dateTime+"================");
		        pw.println(msg);
		        pw.println("\n");
		        pw.flush();
		        fos.flush();
		        pw.close();
			    fos.close();
			}
	        catch(Exception e) { 
	            e(e.getMessage());
	        } 
		}		
	}
	
	public static void i(String msg){
		if(mOpenDebug){
			if(msg!=null) Log.i(TAG, msg);
		}
	}
	
	public static void d(String msg){
		if(mOpenDebug){
			if(msg!=null){
				Thread thread=Thread.currentThread();
				// On Android, frames 0 to 2 are the stack walk and d itself, so frame 3 is the
				// method that called d.
				StackTraceElement st = Thread.currentThread().getStackTrace()[3];
				String className = st.getClassName();
				String functionName = st.getMethodName();
				String dateTime = DateTimeUtils.getDateToSecond();
				Log.d(TAG, dateTime+"("+thread.getId()+")"+" "+thread.getName()+"("+thread.getId()+")"+"--"+className+"::"+functionName+" - "+msg);
			}				
		}
	}
		
	
	public static void e(String msg){
		if(msg!=null){
			Thread thread=Thread.currentThread();
			StackTraceElement st = Thread.currentThread().getStackTrace()[3];
			String className = st.getClassName();
			String functionName = st.getMethodName();
			Log.e(TAG, thread.getName()+"("+thread.getId()+")"+"--"+className+"::"+functionName+" - "+msg);
		}
	}
}
