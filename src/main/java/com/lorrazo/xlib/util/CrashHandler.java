/*
 * Logs any uncaught exception with a one-line description of the thread, app version and device,
 * then passes it on. getInstance returns the one shared handler. init must run first, both for the
 * app details in the log and to store the earlier default handler. uncaughtException forwards the
 * crash to that handler, or ends the process itself when there was none. getCrashInfo builds the
 * description and copes with a missing context or a failed package lookup.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * 未捕获异常处理(单例)。
 * 
 * <p>
 * After {@link #init(Context)} it is the default uncaught-exception handler: a crash is written
 * through {@link XLog} (to the log file when one is open) with the thread, the app version and the
 * device, and then handed on to the handler that was the default before, which normally ends the
 * process.
 * </p>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = null;
	
	private Context mContext = null;
	
	/** The default handler found by init; crashes are passed on to it. */
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	
	private CrashHandler() {
	}
	
	/**
	 * Synchronized, so two threads calling at once still get the same handler.
	 */
	public static synchronized CrashHandler getInstance() {
		
		if(instance==null) instance = new CrashHandler();
		
		return instance;
	}
	
	/**
	 * Installs this handler as the default one. Calling it again only updates the context, so the
	 * handler never hands on to itself.
	 * 
	 * @param context Used for the version in the log; pass the application context.
	 */
	public void init(Context context) {
		
		mContext = context;
		
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		
		// The comparison is by identity: if other code installed a different default after an
		// earlier init, a second init wraps that one and makes it the new predecessor.
		if(handler!=this){
			
			mDefaultHandler = handler;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		try{
			
			// getCrashInfo runs inside the try as well, so a failure while building the text is
			// swallowed too.
			XLog.error(getCrashInfo(thread), ex);
		}
		catch(Throwable e){
			// Logging must not stop the crash from reaching the previous handler.
		}
		
		if(mDefaultHandler!=null){
			
			mDefaultHandler.uncaughtException(thread, ex);
		}
		else{
			
			// Nobody else handles it: end the process as the platform would.
			android.os.Process.killProcess(android.os.Process.myPid());
			// System.exit runs only if killProcess has not already ended the process.
			System.exit(10);
		}
	}
	
	// One line describing the crash, e.g.
	// "Uncaught exception in thread main; app com.example 1.0(1); Android 4.0.4 (API 15); Nexus S"
	private String getCrashInfo(Thread thread) {
		
		StringBuilder sb = new StringBuilder(256);
		
		sb.append("Uncaught exception in thread ");
		sb.append(thread!=null ? thread.getName() : "null");
		
		if(mContext!=null){
			
			sb.append("; app ");
			sb.append(mContext.getPackageName());
			
			try{
				
				// Flags of 0 ask only for basic package info, which carries the version name and
				// code; any failure in the lookup just leaves the version out.
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				if(pi!=null){
					
					sb.append(' ');
					sb.append(pi.versionName);
					sb.append('(');
					sb.append(pi.versionCode);
					sb.append(')');
				}
			}
			catch(Exception e){
			}
		}
		
		// Build fields need no context, so device details are logged even when init was never
		// called.
		sb.append("; Android ");
		sb.append(Build.VERSION.RELEASE);
		sb.append(" (API ");
		sb.append(Build.VERSION.SDK_INT);
		sb.append("); ");
		sb.append(Build.MANUFACTURER);
		sb.append(' ');
		sb.append(Build.MODEL);
		
		return sb.toString();
	}
}
