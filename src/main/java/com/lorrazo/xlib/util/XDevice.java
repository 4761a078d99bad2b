/*
 * Collects device facts into one shared instance: model, OS version, screen pixels, carrier code,
 * network type, and ids derived from the first usable value among IMEI, serial number, WiFi MAC
 * and ANDROID_ID. loadInfo fills the fields. The id getters call it themselves while their field
 * is still null; the other getters only return what the last load stored, so loadDeviceInfo must
 * run before them.
 */
package com.lorrazo.xlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lorrazo.xlib.dataservice.XDataService;

import java.lang.reflect.Method;

public class XDevice {

	/**
	 * Created lazily by getInstance, so every caller reads and refreshes the same fields.
	 */
	private static XDevice mInstance = null;
	
	private int mScreenWidth;   // Screen width in pixels
	private int mScreenHeight;  // Screen height in pixels
	private String mDeviceName; // Device model name
	private String mOsVersion;  // Android OS version
	private String mNetworkOperator;
	/**
	 * Raw value of TelephonyManager.getNetworkType; it stays 0 until a load finds a
	 * TelephonyManager.
	 */
	private int mNetworkType;
	
	private String mDeviceId;  // Unique identifier
	/**
	 * This MD5 also covers the package name, so it differs per app on one device; loadInfo sets it
	 * in the same step as mDeviceId.
	 */
	private String mDeviceIdWithApp;
	/**
	 * A later load that finds no hardware id keeps the earlier value here.
	 */
	private String mHardwareId;
	
	public static XDevice getInstance(){
		if(mInstance==null) mInstance = new XDevice();
			
		return mInstance;
	}
	
	public boolean loadDeviceInfo(){
		
		return loadInfo(XDataService.getInstance().getContext());
		
	}
	
	public boolean loadDeviceInfo(Context context){
		
		return loadInfo(context);
	}
	
	public String getDeviceName(){
		
		return mDeviceName;
	}
	
	public String getOsName(){
		
		return "Android";
	}
	
	public String getOsVersion(){
		
		return mOsVersion;
	}
	
	public String getNetworkOperator(){
		
		return mNetworkOperator;
	}
	
	public int getNetworkType(){
		
		return mNetworkType;
	}
	
	public int getScreenWidth(){
		
		return mScreenWidth;
	}
	
	public int getScreenHeight(){
		
		return mScreenHeight;
	}
	
	public String getScreenSize(){
		
		// For example, width 1080 and height 1920 give "1080x1920"; the result is "0x0" before any
		// load.
		return new StringBuilder().append(mScreenWidth).append('x').append(mScreenHeight).toString();
	}
	
	public boolean isWiFiAvailable(){
		
		ConnectivityManager cm = (ConnectivityManager)XDataService.getInstance().getContext().
			getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(cm!=null){
			
			NetworkInfo[] netList = cm.getAllNetworkInfo();
			
			if(netList!=null)
				for(int i = 0; i<netList.length; i++){
				
				// Only entries whose type name is exactly WIFI and that are connected count.
				if(netList[i].getTypeName().equals("WIFI") && netList[i].isConnected()){
					netList = null;
					return true;
				}
			}
		}
		
		return false;
	}
	
	public String getDeviceId(){
		
		// If no hardware id can be found, mDeviceId stays null and every call repeats the full
		// load.
		if(mDeviceId==null) loadInfo(XDataService.getInstance().getContext());
		
		return mDeviceId;
	}
	
	public String getDeviceIdWithApp(){
		
		// Both ids are assigned together in loadInfo, so checking mDeviceId is enough here.
		if(mDeviceId==null) loadInfo(XDataService.getInstance().getContext());
		
		return mDeviceIdWithApp;
	}
	
	public String getHardwareId(){
		
		if(mHardwareId==null) loadInfo(XDataService.getInstance().getContext());
		
		return mHardwareId;
	}

	// Tries IMEI, then serial number, then WiFi MAC address, then ANDROID_ID.
	private String getHardwareId(Context context){

		String strId=null;
	
		if(context==null) return null;
		
		String tmpId=null;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	
		if(tm!=null) tmpId = tm.getDeviceId();

		// The prefix records the source: i. IMEI, s. serial, m. MAC, a. ANDROID_ID. An IMEI of 5
		// chars or fewer falls through to the other sources.
		if(tmpId!=null && tmpId.length()>5) strId = "i."+tmpId;
	
		else{
			
			try{
				
				// SystemProperties is reached by reflection; any exception there is swallowed, and
				// the search moves on to the MAC step.
				Class<?> spc = Class.forName("android.os.SystemProperties");
				Method m = spc.getMethod("get", String.class, String.class);
		
				tmpId= (String)m.invoke(spc, "ril.serialnumber", "none");
		
				// A radio serial shorter than 8 chars is replaced by the ro.serialno value.
				if(tmpId==null || tmpId.length()<8) tmpId = (String)m.invoke(spc, "ro.serialno", "none");
		
				if(tmpId!=null && tmpId.length()>7) strId = "s."+tmpId;
			}
			catch(Exception e){}
		
			if(strId==null){
			
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if(wifi!=null){
			
					WifiInfo info = wifi.getConnectionInfo();
					if(info!=null) tmpId = info.getMacAddress();
			
					if(tmpId!=null && tmpId.length()>8) strId = "m."+tmpId;
				}
			}
		
			if(strId==null){
			
				strId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// An ANDROID_ID of 8 chars or fewer is returned without a prefix.
				if(strId!=null && strId.length()>8) strId = "a."+strId;
			}
		}
	
		return strId;
	}

	/**
	 * The context must be non-null, since getResources is called on it before any check. Returns
	 * false only when there is no TelephonyManager, which leaves the operator and network type
	 * unchanged.
	 */
	private boolean loadInfo(Context context){
	
		TelephonyManager tm;
		String strId,strVer;
		StringBuilder sb;
		DisplayMetrics dm;
	
		mDeviceName = Build.MODEL;
		mOsVersion = Build.VERSION.RELEASE;
	
		dm = context.getResources().getDisplayMetrics();
	
		if(dm!=null){
		
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
		}
			
		strId = getHardwareId(context);
	
		if(strId!=null) mHardwareId = strId;;
	
		sb = new StringBuilder(64);
	
		if(strId!=null){
	
			sb.append("xId");
			sb.append(strId);
			// For example, hardware id "i.123456" hashes "xIdi.123456", and with package
			// com.example.app the per-app id hashes "xIdcom.example.app-i.123456".
			mDeviceId = XCoder.getInstance().getMD5(sb.toString());
			sb.delete(0, sb.length());
			sb.append("xId");
			sb.append(context.getPackageName());
			sb.append('-');
			sb.append(strId);
			mDeviceIdWithApp = XCoder.getInstance().getMD5(sb.toString());
		}	
		tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if(tm==null) return false;
		else{

			strVer = tm.getDeviceSoftwareVersion();	// imei-sv
			// The software version replaces the OS version when RELEASE is empty or when strVer has
			// a dot after its first char. "4.0.4" or "15" with strVer "01" is kept.
			if(strVer!=null && strVer.length()>0)
				if(mOsVersion==null || mOsVersion.length()<1 || 
					strVer.indexOf('.')>0) mOsVersion = strVer;

			mNetworkOperator = tm.getNetworkOperator();
			mNetworkType = tm.getNetworkType();
		
			return true;
		}
	}
}
