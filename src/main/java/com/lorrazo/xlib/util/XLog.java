package com.lorrazo.xlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Logger API.
 * 
 * <p>
 * The log goes to the log file when it has been opened, otherwise to the standard log service.
 * Debuggable applications write to both.
 * </p>
 * 
 */
public class XLog {

	private static XLog instance = null;
	
	protected static String logTag = "XLog";	// Default TAG name
	
	/** Current logger level, default is {@link Log#DEBUG} */
	private static int logLevel = Log.DEBUG;
	
	private PrintStream logFile = null;
	
	private final byte[] NewLine = {0x0d, 0x0a};
	
	private boolean mIsDebuggable = false;	// true for debuggable applications
	
	/**
	 * Set the minimum log level.
	 * 
	 * @param iLevel Log level, use {@link Log#VERBOSE}, {@link Log#DEBUG} and so on.
	 */
	public static void setLevel(int iLevel){
		
		logLevel = iLevel;
	}
	
	/**
	 * Set the default tag name.
	 * 
	 * @param strTag Default tag name, will be showd in DDMS or Android log file.
	 */
	public static void setTag(String strTag){
		
		logTag = strTag;
	}
	
	public static XLog getInstance(){
		
		if(instance==null) instance = new XLog();
		
		return instance;
	}
	
	/** Open the log text file */
	public void openFile(String strLogFile){
		
		if(logFile==null) {
			
			File f  = new File(strLogFile);
			
			try{
				
				// Appends while the file is under 1 MB, otherwise truncates it. The date line
				// marks each opening.
				logFile = new PrintStream(new FileOutputStream(f, f.length()<(1024*1024)));	// start a new file once it reaches 1 MB
				// Goes through the level filter, so it is skipped when the level is above ERROR.
				error(new Date().toString());
			}
			catch(FileNotFoundException fnf){
				
				logFile = null;
			}
		}
	}

	public void openFile(Context context){
		
		if(logFile==null){
			
			StringBuilder sb = new StringBuilder(256);
			
			// Writes to <external>/lorrazo/logs/<tag>.log.txt, or to the app files dir when
			// there is no external directory. The tag is read once, at opening.
			File f = Environment.getExternalStorageDirectory();
			
			if(f!=null){
				
				sb.append(f.getAbsolutePath());
				sb.append(File.separator);
				sb.append("lorrazo");
				sb.append(File.separator);
				sb.append("logs");
				
				f = new File(sb.toString());
				if(!f.exists()) f.mkdirs();
			}
			else sb.append(context.getFilesDir().getAbsolutePath()); // the program internal storage
			
			sb.append(File.separator);
			sb.append(logTag);
			sb.append(".log.txt");
				
			f  = new File(sb.toString());
			
			try{
				
				logFile = new PrintStream(new FileOutputStream(f, f.length()<(1024*1024)));	// start a new file once it reaches 1 MB
				error(new Date().toString());
			}
			catch(FileNotFoundException fnf){
				
				logFile = null;
			}
				
			// Only this overload sets it, and only after the date line has gone to the file.
			if((context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)==ApplicationInfo.FLAG_DEBUGGABLE) mIsDebuggable = true;
		}
	}
	
	/** Close the log file */
	public void closeFile(){
		
		if(logFile!=null){
			
			logFile.close();
			logFile = null;
		}
	}
	
	// Write the log to file.
	private synchronized boolean toFile(String log, Throwable err){
		
		boolean bOK = false;
		
		if(logFile!=null){
			
			try{
				
				if(log!=null){
					
					logFile.write((System.currentTimeMillis()+"\t").getBytes("UTF-8"));
					logFile.write(log.getBytes("UTF-8"));
					logFile.write(NewLine);
					logFile.flush();
				}
				
				if(err!=null){
					
					err.printStackTrace(logFile);
					logFile.flush();			
				}
				
				if(!mIsDebuggable) bOK = true;	// non-debuggable applications log to the file only
			}
			catch(Exception e){
				
				bOK = false;
			}
		}
		
		return bOK;
	}
	
	/** 
	 * Add log message for {@link Log#DEBUG} level.
	 * 
	 * @param strLog Log message content.
	 */
	public static void debug(String strLog){
		
		// A message passes when its level is at least logLevel, e.g. setLevel(Log.INFO) drops
		// debug messages.
		if(Log.DEBUG>=logLevel && !getInstance().toFile(strLog, null)) Log.d(logTag, strLog);
	}
	
	/** 
	 * Add log message for {@link Log#INFO} level.
	 * 
	 * @param strLog Log message content.
	 */
	public static void info(String strLog){
		
		if(Log.INFO>=logLevel && !getInstance().toFile(strLog, null)) Log.i(logTag, strLog);
	}
	
	/** 
	 * Add log message for {@link Log#ERROR} level.
	 * 
	 * @param strLog Log message content.
	 */
	public static void error(String strLog){
		
		if(Log.ERROR>=logLevel && !getInstance().toFile(strLog, null)) Log.e(logTag, strLog);
	}
	
	/** 
	 * Add log message and throw message for {@link Log#ERROR} level.
	 * 
	 * @param strLog Log message content, may be null when e is set.
	 * @param e Error what you want to output. If null was set, Will ignore it.
	 */
	public static void error(String strLog, Throwable e){
		
		// Needs a message or a throwable. Without a file, the stack trace goes to standard error,
		// not to logTag.
		if(Log.ERROR>=logLevel && ((strLog!=null)||(e!=null)) && !getInstance().toFile(strLog, e)){

			if(strLog!=null) Log.e(logTag, strLog);
			if(e!=null) e.printStackTrace();
		}
	}
}
