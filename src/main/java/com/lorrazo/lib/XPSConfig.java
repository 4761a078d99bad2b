/*
 * Holds the app's settings on top of XConfig, drawn from three sources: defaults parsed from the
 * XPS_default.xml asset, group and auto-login flags kept in xps.ini in the files directory, and UI
 * styles saved to uistyles.dat. initGlobal builds the startup state from these sources and decides
 * whether the login screen is needed. setConfigs sorts parsed values into flat string settings,
 * style maps and forms. load and save convert style paths between full cache paths and a ":/"
 * prefix, so the stored file does not depend on the cache location.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.content.res.AssetManager;

import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XFileStore;
import com.lorrazo.xlib.ui.XUiStyle;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * 应用配置.
 */
public class XPSConfig extends XConfig 
{
	/**
	 * Values for the download-image setting; getDownloadImage falls back to DOWNLOAD_ANY when it
	 * is unset.
	 */
	public static final int DOWNLOAD_ANY	= 0;
	public static final int DOWNLOAD_WIFI	= 1;
	public static final int DOWNLOAD_NO		= 2; 
	
	/**
	 * 当前集团名称是由登录用户，本地存储，首页配置 3中途径提供（表示用户登录或首页点击）.
	 */
	private boolean mIsGroupCustom = false;
	private boolean mNeedShowLogin;
	/**
	 * Persisted to xps.ini by setAutoLogin and read back by loadGlobalConfig.
	 */
	private boolean mAutoLogin;
	private boolean mInited;
	
	/**
	 * Maps a style name such as main, header or foot to its attribute map.
	 */
	private HashMap<String, HashMap<String,String>> mUiStyles;		//界面样式
	private ArrayList<HashMap<String, String>> mForms;
	
	public XPSConfig(Context context) {
		super(context);
	}
	
	/**
	 * Returns false only when the default XML asset cannot be read; otherwise state is reset,
	 * defaults are applied, and then the group is looked up.
	 */
	public boolean initGlobal() {
		if (!mInited) {
			mInited = true;
			clear();
			mNeedShowLogin = true;
			mAutoLogin = false;
			XPSXmlParser parser = new XPSXmlParser();
			AssetManager am = mContext.getAssets();
			
			//默认配置.
			try {
				HashMap<String, Object> configs = new HashMap<String, Object>(8);
				parser.parseConfig(am.open("XPS_default.xml"), configs, null);
				setConfigs(configs);
			} catch (IOException e) {
				XLog.error("XPS_default.xml error: ", e);
				return false;
			}
			
			//use android device id & hardware id
			if (1 == getIntConfig("use-hardware-id", 0)) {
				// When use-hardware-id is 1, the device id and hardware id are joined into one
				// string.
				DeviceId = new StringBuilder(String.valueOf(XDevice.getInstance().getDeviceId()))
				.append(XDevice.getInstance().getHardwareId()).toString();
			}
					
			//配置目录：
			//集团号：１由登录输入，２本地存储，　３开始界面
			String strGroup = getGroup();
			//1
			if (strGroup != null && strGroup.length() > 0) { 
				// A group already present once the defaults are applied turns on auto-login and
				// marks the group as custom.
				mAutoLogin = true;
				mIsGroupCustom = true;
			} else {
				//2
				loadGlobalConfig();
				// Otherwise the group and auto-login flag come from xps.ini, which may still leave
				// the group empty.
				strGroup = getGroup();
			}
			
			//是否显示登录界面
			mNeedShowLogin = (strGroup == null || strGroup.length() < 1 || !isAutoLogin());
		} 
		return true;
	}	
	
	public boolean needShowLogin() {
		return mNeedShowLogin;
	}
	
	public int getHomeStyle() {
		XUiStyle uiStyle = getUiStyle("main");
		if (uiStyle != null && uiStyle.hasAttribute("homestyle")) {
			// A homestyle attribute on the main style wins over the flat app-homestyle setting; a
			// non-numeric value makes parseInt throw.
			return Integer.parseInt(uiStyle.get("homestyle"));
		}
		return getIntConfig("app-homestyle", 0);
	}
	
	/**
	 * URL getters return null when the key was never configured.
	 */
	public String getApplyUrl() {
		return mConfigs.get("url-apply");
	}
	
	public String getAboutusUrl() {
		return mConfigs.get("url-aboutus");
	}
	
	public String getAboutxpsUrl() {
		return mConfigs.get("url-aboutxps");
	}
	
	/**
	 * 更新信息，下载地址获取。
	 */
	public String getUpgradeUrl() {
		return mConfigs.get("url-upgrade");
	}
	
	public String getHelpUrl() {
		return mConfigs.get("url-help");
	}
	
	public boolean isGroupCustom() {
		return mIsGroupCustom;
	}
	
	public void setAutoLogin(boolean value) {
		mAutoLogin = value;
		saveGlobalConfig();
	}
	
	public boolean isAutoLogin() {
		return mAutoLogin;
	}
	
	public String getLastUserName() {
		return mConfigs.get("last-user-name");
	}
	
	public void setLastUserName(String userName) {
		setConfig("last-user-name", userName);
	}
	
	public String getUserName() {
		return mConfigs.get("user-name");
	}
	
	public void setUserName(String userName) {
		setConfig("user-name", userName);
	}
	
	public String getUserPass() {
		return mConfigs.get("user-pass");
	}
	
	public void setUserPass(String value) {
		setConfig("user-pass", value);
	}
	
	public boolean isSavePass() {
		String val = mConfigs.get("save-pass");
		// Only the exact lowercase "true", or no value at all, yields true; "TRUE" or "1" give
		// false.
		return val == null || val.equals("true"); 
	}
	
	public void setSavePass(boolean value) {
		setConfig("save-pass", value ? "true" : "false");
	}
	
	public boolean isSaveUser() {
		String val = mConfigs.get("save-user");
		return val == null || val.equals("true"); 
	}
	
	public void setSaveUser(boolean value) {
		setConfig("save-user", value ? "true" : "false");
	}	
	
	public boolean isSyncOnStartup() {
		String val = mConfigs.get("sync-on-startup");
		return val == null || val.equals("true"); 
	}
	
	public void setSyncOnStartup(boolean value) {
		if (value) {
			setConfig("sync-on-startup", "true");
		} else {
			setConfig("sync-on-startup", "false");
		}
	}
	
	public int getDownloadImage() {
		return getIntConfig("download-image", DOWNLOAD_ANY);
	}	
	
	public void setDownloadImage(int value) {
		setConfig("download-image", value);
	}

	public boolean getSortByTime() {
		String val = mConfigs.get("sort-by-time");
		return val == null || val.equals("true"); 
	}	
	
	public void setSortByTime(boolean value) {
		if (value) {
			setConfig("sort-by-time", "true");
		} else {
			setConfig("sort-by-time", "false");
		}
	}
	
	public String getCity() {
		return getStrConfig("city");
	}
	
	public void setCity(String value) {
		setConfig("city", value);
	}
	
	/**
	 * 显示大小.
	 */
	public int getFontSize() {
		return getIntConfig("fontsize", 17);
	}
	
	public void setFontSize(int val) {
		setConfig("fontsize", val);
	}
	
	public int getScreenOrientation() {
		return getIntConfig("screenorientation", 0);
	}
	
	public void setScreenOrientation(int value) {
		setConfig("screenorientation", value);
	}	
	
	public boolean isEnableShucangSearch() {
		// Enabled unless the setting holds a value other than 1.
		int val = getIntConfig("enable-shucang-search", 1);
		return 1 == val;
	}

	/**
	 * 根据key获取界面样式
	 * key: 
	 * main - home ui style
	 * header - header bar
	 * foot - foot bar
	 * loginbg - 
	 * logo
	 * @param key
	 * @return
	 */
	public XUiStyle getUiStyle(String key) {
		XUiStyle uistyle = null;
		if (mUiStyles != null) {
			HashMap<String,String> style = mUiStyles.get(key);
			// An absent or empty attribute map yields null, and each call wraps the map in a new
			// XUiStyle.
			if (style != null && style.size() > 0) {
				uistyle = new XUiStyle(style);
			}
		}
		return uistyle;
	}
	
	protected HashMap<String, HashMap<String,String>> getUiStyles() {
		return mUiStyles;
	}	
	
	public ArrayList<HashMap<String, String>> getForms() {
		return mForms;
	}	
	
	/**
	 * 访问控制
	 * 0 - no list
	 * 1 - black list
	 * 2 - white list
	 * @return
	 */
	public int getVisitControl() {
		return getIntConfig("app-visitcontrol", 0);
	}
	
	/**
	 * 判断是否有时限的更新配置文件.
	 * @param isStart 是否启动应用
	 * @return true 需要更新
	 */
	public boolean needUpdate(boolean isStart) {
		// The interval is in minutes; when it is zero or below, the isStart argument is returned
		// unchanged.
		int nInterval = getIntConfig("url-conf-interval", 0);
		if (nInterval > 0) {
			Date lastTime = XDataUtil.getInstance().stringToDate
					(getStrConfig("update-time"));
			// A missing or unparsable update time forces an update; e.g. an interval of 30 gives
			// 1,800,000 ms, so an update is due once that much time has passed since update-time.
			if (lastTime == null) {
				isStart = true;
			} else if (lastTime.getTime() + 60000 * nInterval
					<= System.currentTimeMillis())
			{
				isStart = true;
			} else {
				isStart = false;
			}
		}
		return isStart;
	}
	
	
	/**
	 * 判断有没有新版本.
	 * todo 应用版本格式x.y.z, 其中z为内部升级版本号
	 * @return true 有，false 没有
	 */
	public boolean hasUpgrade() {
		boolean res = false;

		final String strNewVer = getStrConfig("app-version");//新版本号
		final String strVer =  AppVersion;
		if (strNewVer != null && strVer != null && 
				strVer.length() > 0 && strNewVer.length() > 0) 
		{
			//只比较主版本号和次版本号
			int nMinor = 0, nNewMinor = 0;
			int nMajor, nNewMajor;
			// Only the major and minor numbers are compared, and a missing minor counts as 0; each
			// part must be numeric or parseInt throws.
			int nIdx = strVer.indexOf('.');
			int nEnd;
			if (nIdx > 0) {
				nMajor = Integer.parseInt(strVer.substring(0, nIdx));
				if ((nEnd = strVer.indexOf('.', nIdx+1)) > 0) {
					nMinor = Integer.parseInt(strVer.substring(nIdx+1, nEnd));
				} else {
					nMinor = Integer.parseInt(strVer.substring(nIdx+1));
				}
			} else {
				nMajor = Integer.parseInt(strVer);
			}
			nIdx = strNewVer.indexOf('.');
			if (nIdx > 0) {
				nNewMajor = Integer.parseInt(strNewVer.substring(0, nIdx));
				if ((nEnd = strNewVer.indexOf('.', nIdx+1)) > 0) {
					nNewMinor = Integer.parseInt(strNewVer.substring(nIdx+1, nEnd));
				} else {
					nNewMinor = Integer.parseInt(strNewVer.substring(nIdx+1));
				}
			} else {
				nNewMajor = Integer.parseInt(strNewVer);
			}
			// E.g. current 2.3.9 against new 2.4.0: the majors are equal and 3 < 4, so true; 3.0
			// against 2.9 is false because the current major is larger.
			if (nMajor >= nNewMajor) {
				res = (nMajor > nNewMajor) ? false : (nMinor < nNewMinor); 
			} else {
				res = true;
			}
		}	
		
		return res;
	}
	
	
	/**
	 * Returns false only for null input. Values under ui-styles and forms must already be a map
	 * and a list, and every other value a String, since the casts throw otherwise.
	 */
	public boolean setConfigs(HashMap<String, Object> datas) {
		if (datas != null) {
			XLog.debug("set configs size: "+datas.size());
			for (String key : datas.keySet()) {
				Object objVal = datas.get(key);
				if ("ui-styles".equals(key)) {
					mUiStyles = (HashMap<String, HashMap<String,String>>) objVal;
				} else if ("forms".equals(key)) {
					mForms = (ArrayList<HashMap<String, String>>) objVal;
				} else if ("group".equals(key)) {
					setGroup((String) objVal);
				} else {
					mConfigs.put(key, (String) objVal);
				}
			}
			// With no style section, older configs that use app-homestyle get main, header and
			// foot styles built from the flat app-* keys, so getUiStyle works for both formats.
			if (mUiStyles == null || mUiStyles.size() == 0) {
				//兼容老版本
				if (mConfigs.containsKey("app-homestyle")) {
					mUiStyles = new HashMap<String, HashMap<String,String>>(3);
					HashMap<String, String> ui = new HashMap<String, String>(2);
					ui.put("homestyle", mConfigs.get("app-homestyle"));
					ui.put("logo", mConfigs.get("app-logo"));
					mUiStyles.put("main", ui);
					HashMap<String, String> ui1 = new HashMap<String, String>(2);
					ui1.put("bgcolor", mConfigs.get("app-headerbgcolor"));
					ui1.put("fontcolor", mConfigs.get("app-headerfontcolor"));
					mUiStyles.put("header", ui1);
					HashMap<String, String> ui2 = new HashMap<String, String>(2);
					ui2.put("bgcolor", mConfigs.get("app-footbgcolor"));
					mUiStyles.put("foot", ui2);
				}
			}
			return true;
		}
		return false;
	}

	protected boolean isEmpty() {
		// A map holding only the group key still counts as empty.
		return (mConfigs.isEmpty() || (1 == mConfigs.size() && mConfigs.containsKey("group")));
	}
	
	/**
	 * 加载全局配置文件.
	 */
	private void loadGlobalConfig() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(mContext.getFilesDir().getPath());
		sb.append(File.separator);
		sb.append("xps.ini");
		
		Properties props = new Properties();
		// A missing or unreadable xps.ini is silently ignored, leaving the group and auto-login
		// flag as they were.
		try (FileInputStream in = new FileInputStream(sb.toString())) {
			props.load(in);
			if (props.size() > 0) {
				if (props.containsKey("group")) {
					setGroup(props.getProperty("group"));
				}
				if (props.containsKey("autologin")) {
					mAutoLogin = ("true".equalsIgnoreCase(props.getProperty("autologin")));
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * 保存全局配置
	 */
	private void saveGlobalConfig() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(mContext.getFilesDir().getPath());
		sb.append(File.separator);
		sb.append("xps.ini");
		Properties props = new Properties();
		// The group is written only when set, while autologin is always written, so a later load
		// restores both.
		if (getGroup() != null)
			props.setProperty("group", getGroup());
		props.setProperty("autologin", String.valueOf(mAutoLogin));
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(sb.toString());
			props.store(out, null);
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			XLog.error("XPSConfig.saveValues", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {}
			}
		}
	}	

	@Override
	public void load() {
		// Remembers whether the group was the literal string "null" before super.load and puts it
		// back afterward.
		boolean nullGroup = "null".equals(getGroup());
		super.load();
		if (nullGroup) {
			setGroup("null");
		}
		mUiStyles = new HashMap<String, HashMap<String,String>>();
		// Styles are read into a fresh map, then ":/" paths are expanded to the current cache
		// path.
		XFileStore dataStore = new XFileStore("uistyles.dat");
		dataStore.loadFromFile(mUiStyles);
		if (mUiStyles != null) {
			adjustUiStylePaths(false);
		}
	}
	
	@Override
	public void save(boolean savecache) {
		super.save(savecache);
		// Styles are written only when savecache is true; paths are made relative for the file and
		// then restored, so in-memory values stay full paths.
		if (savecache && mUiStyles != null) {
			adjustUiStylePaths(true);
			XFileStore dataStore = new XFileStore("uistyles.dat");
			dataStore.saveToFile(mUiStyles);
			//还原
			adjustUiStylePaths(false);
		}
	}
	
	/**
	 * 调整样式Map缓存的目录路径
	 * @param toRelative	actual to relative 
	 */
	private void adjustUiStylePaths(boolean toRelative) {
		// Example: with cache path "/data/cache/", the value "/data/cache/img/logo.png" is saved
		// as ":/img/logo.png" and turned back into the full path on load. toRelative true converts
		// actual to relative, false the reverse.
		final String FILE_PRE = ":/";
		StringBuffer sb = new StringBuffer(256);
		final String strCachePath = getCachePath();
		for (String key : mUiStyles.keySet()) {
			HashMap<String, String> map = mUiStyles.get(key);
			if (map != null && map.size() >= 1) {
				for (String kk : map.keySet()) {
					String cont = map.get(kk);
					// Values under 10 characters are skipped, and one buffer is reused and cleared
					// after each rewrite.
					if (cont != null && cont.length() >= 10) {
						//保存时实际目录转相对目录(home目录)
						if (toRelative) {
							if (cont.startsWith(strCachePath)) {
								sb.append(FILE_PRE);
								sb.append(cont.substring(strCachePath.length()));
								// Replacing the value of an existing key does not change the map's
								// structure, so the keySet iteration continues without
								// ConcurrentModificationException.
								map.put(kk, sb.toString());
								sb.delete(0, sb.length());
							}
						} else {
							//访问时相对目录(home目录)转实际目录
							if (cont.startsWith(FILE_PRE)) {
								sb.append(strCachePath);
								sb.append(cont.substring(FILE_PRE.length()));
								map.put(kk, sb.toString());
								sb.delete(0, sb.length());
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		// Resetting mInited lets initGlobal run its setup again.
		mInited = false;
	}	
}
