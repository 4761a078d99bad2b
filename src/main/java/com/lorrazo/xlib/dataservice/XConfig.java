/*
 * Holds one app's runtime settings: the app code and group, device and locale details, and a
 * string map of named settings stored through XFileStore under the name xconfig.ini. The app code
 * and group decide the private-store and cache paths, which are built lazily and then kept.
 * `loadConfig` and `clear` drop those kept paths so the next getter rebuilds them.
 * `loadDeviceInfo` fills DeviceId, AppLang and AppVersion, and must run before
 * `getConnectionUserAgent` builds its string or the version part reads "null".
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * 系统参数 管理
 *
 */
public class XConfig {
	/** 系统配置 **/
	protected HashMap<String, String> mConfigs;

	public String AppCode;
	public String DeviceId;
	public String Group;
	public String AppVersion;
	public String AppLang;
	public String ConnectionAddOnsParams;

	String mPrivateStorePath;
	String mCachePath;
	String mCacheBaseUrl;
	protected boolean mCacheInCard = false;
	protected Context mContext;
	String mBasicAuth;
	String mUserAgent;
	String mUserToken;
	
	
	/**
	 * 加载配置文件
	 *
	 */
	public void loadConfig(String appCode) {
		// The kept paths below depend on AppCode and Group, so they are nulled here to make the
		// getters rebuild them with the new values.
		AppCode = appCode;
		Group = null;
		mPrivateStorePath = null;
		mCachePath = null;
		mCacheBaseUrl = null;
	
		// Adds the stored entries into mConfigs without emptying it first.
		load();
	}
	/***
	 * 开始加载appcode和account
	 * @param appCode
	 * @param Account
	 */
	public void loadConfig(String appCode, String Account) {
		AppCode = appCode;
		Group = Account;
		mPrivateStorePath = null;
		mCachePath = null;
		mCacheBaseUrl = null;
	
		load();
	}

	/***
	 * 获取上下文
	 * @return
	 */
	public Context getContext() {
		return mContext;
	}
	public void setContext(Context cxt) {
		mContext = cxt;
	}

	public String getGroup() {
		return Group;
	}
	public void setGroup(String group) {
		Group = group;
	}
	
	public void setBasicAuth(String user, String pass) {
		if (user == null) {
			mBasicAuth = null;
			return;
		}
		StringBuilder builder = new StringBuilder(128);
		builder.append(user);
		builder.append(':');
		builder.append(pass);
		// For user "u" and pass "p" this encodes "u:p" and stores "Basic " plus the Base64 text; a
		// null user clears the header value instead.
		mBasicAuth = "Basic " + XCoder.getInstance().base64Encode(builder.toString());
	}
	public String getBasicAuth() {
		return mBasicAuth;
	}

	public String getUserToken() {
		return mUserToken;
	}
	public void setUserToken(String utoken) {
		mUserToken = utoken;
	}

	public String getConnectionUserAgent() {
		// Built only on the first call, as deviceName/AppVersion (osName;osVersion;screenSize),
		// and reused after that even if AppVersion changes later.
		if (mUserAgent == null) {
			XDevice xdevice = XDevice.getInstance();
			xdevice.loadDeviceInfo(mContext);
			
			final StringBuilder builder = new StringBuilder(128);
			builder.append(xdevice.getDeviceName());
			builder.append('/');
			builder.append(AppVersion);
			builder.append(" (");
			builder.append(xdevice.getOsName());
			builder.append(';');
			builder.append(xdevice.getOsVersion());
			builder.append(';');
			builder.append(xdevice.getScreenSize());
			builder.append(')');
			mUserAgent = builder.toString();
		}
		return mUserAgent;
	}
	public void setConnectionAddOnsParams() {
		final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		
		final StringBuilder builder = new StringBuilder(8);
		builder.append(Locale.getDefault().getLanguage());
		builder.append('-');
		builder.append(Locale.getDefault().getCountry());
		// Language and country are joined and lowercased, so a default locale of en_US gives
		// "en-us".
		AppLang = builder.toString().toLowerCase();
		
		String size = XDevice.getInstance().getScreenSize();
		String osName = XDevice.getInstance().getOsName();
		
		// Read by `XConnection.getUrl`, which appends it to every request URL, for example
		// "lang=en-us&screen_size=...&platform=...&appcode=...". The screen size and OS name come
		// from XDevice, so its device info should already be loaded.
		ConnectionAddOnsParams = "lang=" + AppLang + "&screen_size=" 
			+ size + "&platform=" + osName + "&appcode=" + AppCode;
	}
	public void loadDeviceInfo() {
	    XDevice xdevice = XDevice.getInstance();
		xdevice.loadDeviceInfo(mContext);
		DeviceId = xdevice.getDeviceId();
		
		final StringBuilder builder = new StringBuilder(8);
		builder.append(Locale.getDefault().getLanguage());
		builder.append('-');
		builder.append(Locale.getDefault().getCountry());
		AppLang = builder.toString().toLowerCase();
		
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			this.AppVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The version falls back to "1.0" when the package manager cannot find this package.
			this.AppVersion = "1.0";
			XLog.error("XConfig loadDeviceInfo get app version error: ", e);
		}
	}
	
	public String getPrivateStorePath() {
		// Gives filesDir/AppCode/Group/ with a trailing separator, or filesDir/AppCode/ when Group
		// is null; the result is kept until `loadConfig` or `clear`.
		if (mPrivateStorePath == null) {
			final StringBuilder builder = new StringBuilder(256);
			final File filesDir = mContext.getFilesDir();
			builder.append(filesDir.getPath());
			
			builder.append(File.separator);
			builder.append(this.AppCode);
			builder.append(File.separator);
			if (this.Group != null) {
				builder.append(this.Group);
				builder.append(File.separator);
			}
			
			mPrivateStorePath = builder.toString();
		}
		return mPrivateStorePath;
	}
	
	public String getCachePath() {
		if (mCachePath == null) {
			final StringBuilder builder = new StringBuilder(256);
			final File externalDir = Environment.getExternalStorageDirectory();
			XLog.info(Environment.getExternalStorageState());
			// External storage is used only when it is mounted and its root exists, giving
			// root/vendor folder/AppCode; otherwise the app's internal cache dir is used.
			// mCacheInCard records which one was chosen.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
					&& externalDir != null && externalDir.exists()) {
				// sdcard可用
				mCacheInCard = true;
				builder.append(externalDir.getAbsolutePath());
				builder.append(File.separator)
					.append("examplevendor")
					.append(File.separator)
					.append(AppCode);
			} else {
				mCacheInCard = false;
				builder.append(mContext.getCacheDir().getPath());
			}
			if (Group != null) {
				builder.append(File.separator);
				builder.append(this.Group);
			}
			
			// The directory is created before the trailing separator is added, so `mkdirs` gets a
			// path without the final slash.
			File cof = new File(builder.toString());
			if (!cof.exists()) {
				cof.mkdirs();
			}
			
			builder.append(File.separator);
			
			this.mCachePath = builder.toString();
			XLog.info("Cache in: " + mCachePath);
		}
		return mCachePath;
	}
	public String getCacheBaseUrl() {
		if (mCacheBaseUrl == null) {
			mCacheBaseUrl = "file://" + getCachePath();
		}
		return mCacheBaseUrl;
	}
	
	public static final String PREFIX_RELATIVE_PATH = ":/";
	
	public String getCacheRelativePath(String path) {
		String ppath = getPrivateStorePath();
		// Strips the private store prefix, not the cache path. A path outside that prefix comes
		// back unchanged.
		if (path.startsWith(ppath)) {
			return path.substring(ppath.length());
		} else {
			return path;
		}
	}
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	public void saveConfig(String strName, String strValue) {
		save(false);
	}
	public void load() {
		final XFileStore fs = new XFileStore("xconfig.ini");
		// An existing map entry with the same name is presumably replaced.
		fs.loadFromFile(mConfigs);
	}
	public void save() {
		this.save(true);
	}
	public void save(boolean onlyChanged) {
		final XFileStore fs = new XFileStore("xconfig.ini");
		fs.saveToFile(mConfigs);
	}
	public void clear() {
		this.Group = null;
		this.mPrivateStorePath = null;
		this.mCachePath = null;
		this.mCacheBaseUrl = null;
		// Empties the settings in memory only. The stored file is not touched.
		mConfigs.clear();
	}
	
	public XConfig(Context cxt) {
		mContext = cxt;
		mConfigs = new HashMap<String, String>(24);
	}
	
	public String getStrConfig(String name) {
		return mConfigs.get(name);
	}
	public int getIntConfig(String name, int defaultValue) {
		String str = mConfigs.get(name);
		if (str != null && str.length() >= 1) {
			// Integer.parseInt throws NumberFormatException when the stored text is not a decimal
			// int.
			return Integer.parseInt(str);
		} else {
			return defaultValue;
		}
	}
	public boolean setConfig(String name, String value) {
		mConfigs.put(name, value);
		// Each set rewrites the whole map to the store, so many settings in a row cost one write
		// each.
		saveConfig(name, value);
		return true;
	}
	public boolean setConfig(String name, int value) {
		String strValue = String.valueOf(value);
		mConfigs.put(name, strValue);
		saveConfig(name, strValue);
		return true;
	}

	/** 系统设置 **/
	public static int ReferencedHeight = 480;
	public static int ReferencedWidth = 320;
}
