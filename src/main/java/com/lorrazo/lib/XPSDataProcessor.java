/*
 * Refreshes locally stored content from the server, one XPSData item per call. updateData picks a
 * routine by the item's class: config, channel, article, form or bookcase. Each routine opens an
 * XConnection, downloads XML, HTML or files, parses them and saves the results through the XStore
 * from XPSService. The routine in progress publishes its connection in mConn so that stop() can
 * cancel it. Callers should run checkConnectDelay before updates, then read hasUsedNetword,
 * isDataUpdated and getMessage after each call returns its error code, where 0 means success.
 */
package com.lorrazo.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.statistics.XStatistic;
import com.lorrazo.xlib.ui.XUiStyle;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XHtmlParser;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All state lives in plain instance fields. mConn holds only the latest connection, so stop()
 * cancels just the one most recently published.
 */
public class XPSDataProcessor {
	/**
	 * Receives notifyFinish progress callbacks. It may be null, and every use checks for that.
	 */
	private XPSDataThread mThread = null;
	/**
	 * Set by stop(). In this class only postStatistics reads it, just before it posts.
	 */
	private boolean mStop = false;
	/**
	 * Each routine clears this to null once its network work is done.
	 */
	private XConnection mConn = null;
	/**
	 * Becomes true once any connection reports isConnected. Only stop() resets it.
	 */
	private boolean mUsedNetword = false;
	/**
	 * Reset at the start of every updateData. updateConfig sets it when at least one channel icon
	 * was downloaded.
	 */
	private boolean mIsDataUpdated = false;
	/**
	 * Holds the message of the last failed connection. It is kept until a later failure overwrites
	 * it.
	 */
	private String mMessage;
	/**
	 * A positive value is passed to XConnection.setDelay. A negative value makes updateData fail
	 * without using the network.
	 */
	private int mConnectDelay = 0;
	
	public void setThread(XPSDataThread thread) {
		mThread = thread;
	}
	
	public void stop() {
		mStop = true;
		// Copies the field to a local first, so a routine clearing mConn between the null check
		// and cancel() cannot cause a NullPointerException.
		final XConnection conn = mConn;
		if ( conn != null )
			conn.cancel();
		mUsedNetword = false;
	}
	
	public boolean hasUsedNetword() {
		return mUsedNetword;
	}
	
	public boolean isDataUpdated() {
		return mIsDataUpdated;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * Derives the delay from the config's visit control, for example flag 3 on mobile with
	 * operator code "12302" gives a delay of 3. A zero flag or an active WiFi link leaves the
	 * delay at 0.
	 */
	protected void checkConnectDelay() {
		mConnectDelay = 0;
		int nFlag = XPSService.getInstance().getConfig().getVisitControl();
		if ( nFlag != 0 && !isWiFiActive() ) {
			mConnectDelay = nFlag;
			
			TelephonyManager tm = (TelephonyManager)XPSService.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if ( tm != null ) {
				String strOperator = tm.getNetworkOperator();
				XLog.debug("Operator: " + strOperator);
				// 运营商代码以01结尾时不需要等待
				if ( strOperator != null && 5 == strOperator.length() ) {
					if ( strOperator.endsWith("01") ) {
						mConnectDelay = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as one network with type name "WIFI" is connected. A missing service or
	 * a null list counts as no WiFi.
	 */
	public boolean isWiFiActive() {
        ConnectivityManager connectivity = (ConnectivityManager)XPSService.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
	
	/**
	 * Returns 0 on success or an XException code. The group, channel, article and form checks
	 * compare exact classes, so subclasses of these skip them. The bookcase check uses isInstance,
	 * so subclasses match. An unknown type is only logged and still returns 0.
	 */
	public int updateData(XPSData data) {
		int nError = 0;
		
		mIsDataUpdated = false;
		if ( mConnectDelay < 0 ) {
			// Waits five seconds before reporting a connection timeout, so a negative delay still
			// spaces out failed attempts.
			try{ Thread.sleep(5000); } catch(InterruptedException e) {}
			nError = XException.CONNECTION;
			mMessage = "Connect server timed out.";
		} else {
			if ( data.getClass() == XPSGroup.class ) {
				nError = updateConfig((XPSGroup)data);
			} else if ( data.getClass() == XPSChannel.class ) {
				nError = updateChannel((XPSChannel)data);
			} else if ( data.getClass() == XPSArticle.class ) {
				nError = updateArticle((XPSArticle)data);
			} else if ( data.getClass() == XPSForm.class ) {
				if ( ((XPSForm)data).toPost ) {
					((XPSForm)data).toPost = false;
					nError = postForm((XPSForm)data);
				} else {
					nError = updateForm((XPSForm)data);
				}
			} else if ( XPSBookcase.class.isInstance(data) ) {
				nError = searchBooks((XPSBookcase)data);
			} else {
				XLog.error("XPSDataThread update data type invaild: " + data.getClass().getName());
			}
		}
		return nError;
	}
	/////////////////////////////////////////////////////////
	// Download Images
	/////////////////////////////////////////////////////////
	private int downloadChildIcons(XConnection conn, XStore store, XPSChannel channel, boolean checkOne) {
		List<IXData> items = channel.getChilds();
		int nCount = 0;
		for ( IXData aItem : items ) {
			final XPSData item = (XPSData)aItem;
			// 根频道下只处理父ID为1的子频道
			if ( item instanceof XPSChannel && channel.getDataId() == XPSChannel.ID_ALL ) {
				if ( XPSChannel.ID_ROOT != item.getParentId() ) {
					continue;
				}
			}
			if ( item.needDownloadIcon() ) {
				StringBuilder sbFile = new StringBuilder(128);
				sbFile.append(XDataUtil.getDataCacheFdr(item));
				sbFile.append(XDataUtil.getDataCacheFileName(item, -1));
				sbFile.append(".img");
				if ( conn.downloadFile(item.getIconUrl(), sbFile.toString()) ) {
					item.setIcon(sbFile.toString());
					store.saveDataFields(item, "icon");
					nCount++;
				}
			}
			// 下载大图标
			String strImg = null;
			if ( item.extProps != null )
				strImg = item.extProps.getString("main_icon_url");
			if ( strImg != null ) {
				StringBuilder sbFile = new StringBuilder(128);
				sbFile.append(XDataUtil.getDataCacheFdr(item));
				sbFile.append(XDataUtil.getDataCacheFileName(item, -2));
				sbFile.append(".img");
				if ( conn.downloadFile(strImg, sbFile.toString()) ) {
					item.extProps.put("main_icon", sbFile.toString());
					store.saveDataFields(item, "extprops");
					nCount++;
				}
			}
			// 只检查到第一个已有图标的项目为止
			if ( checkOne && item.getIcon() != null && item.getIcon().length() > 0 && !item.getIcon().equals(IXData.IMAGE_LOADING) )
				break;
		}
		return nCount;
	}
	
	/////////////////////////////////////////////////////////
	// Update/Post/Search Data
	/////////////////////////////////////////////////////////
	private int updateConfig(final XPSGroup group) {
		int nRet = 0;
		byte[] xml = null;
		XConnection conn = new XConnection();
		mConn = conn;
		final String strUrl = XPSService.getInstance().getConfig().getStrConfig("url-conf");
		XLog.debug("update config from: " + strUrl);
		
		final XUrlCache urlCache = new XUrlCache();
		// Cached validators are stored under the key "config:". Clearing them on a forced refresh
		// makes the server send a full body.
		urlCache.getCache(strUrl, "config:");
		// 强制更新时忽略HTTP缓存
		if ( IXData.UPDATE_FLAG_REFRESH == group.getUpdateFlag() ) {
			urlCache.timeout = null;
			urlCache.etag = null;
		}
		// A null body with result 0 skips parsing, but the image checks below still run against
		// the current config.
		xml = conn.doGet(strUrl, urlCache);
		nRet = conn.result;
		if ( conn.isConnected() ) mUsedNetword = true;
		if ( nRet != 0 ) {
			mMessage = conn.message;
			xml = null;
			// The failure path clears mConn here, because the clearing at the end of the success
			// branch is not reached.
			mConn = null;
		} else {
			final XStore store = XPSService.getInstance().getStore();
			boolean bModified = false;
			String strModified = null;
			
			final XPSConfig config = XPSService.getInstance().getConfig();
			
			boolean bFound = false;
			final XPSChannel channel = new XPSChannel(XPSChannel.ID_ALL);
			
			XLog.debug("update config store config...");
			if ( xml != null ) {
				XLog.debug("xml lenght: " + xml.length);
				final XPSXmlParser parser = new XPSXmlParser();
				HashMap<String, Object> configs = new HashMap<String, Object>(16);
				XDataArray<IXData> channels = new XDataArray<IXData>(16);
				bFound = parser.parseConfig(new ByteArrayInputStream(xml), configs, channels);
				if ( bFound && channels.size() > 0 ) {
					// 检查封面信息是否有变化
					String strSavedModified = config.getStrConfig("dateModified");
					// bModified becomes true when nothing was saved yet or the values differ, for
					// example saved "A" against new "B".
					if ( strSavedModified != null ) {
						if ( strSavedModified.equals(configs.get("dateModified")) )
							bModified = false;
						else
							bModified = true;
					} else
						bModified = true;
					if ( bModified ) {
						strModified = (String)configs.get("dateModified");
						configs.remove("dateModified");		// 等图标下载后才保存修改时间
						XLog.debug(new StringBuilder("dateModified: ").append(strModified).toString());
					}
					configs.put("update-time", XDataUtil.getInstance().dateToString(new Date()));
					// The group is captured before setConfigs. If the new settings change it
					// (compared ignoring case), the old group is restored and XML is reported. The
					// other new settings stay in memory, but save() is not called.
					final String strGroup = config.getGroup();
					config.setConfigs(configs);
					if ( !strGroup.equalsIgnoreCase(config.getGroup()) ) {
						XLog.debug("group error: " + config.getGroup());
						config.setGroup(strGroup);
						nRet = XException.XML;
					} else if ( needUpgrade(config) ) {
						// 需要升级时，不下载图标
						bModified = false;
						nRet = XException.OLD_VERSION;
					} else {	
						
						// Only settings that passed the group and version checks reach save().
						config.save();
						
						// 添加表单至Channels
						if ( config.getForms() != null ) {
							for ( HashMap<String, String> aItem : config.getForms() ) {
								XPSForm form = new XPSForm(null);
								form.setDataId( IXData.TMP_DATA_ID);
								form.setParentId(XPSChannel.CUSTOM_FORM_ID);
								form.setAttributes(aItem);
								channels.add(form);
							}
						}
						
						XLog.debug("update config save channels... " + channels.size());
						// The children are written to the store only when updateChilds reports
						// changes.
						if ( channel.updateChilds(channels) > 0 )
							store.saveData(channel, XStore.FLAG_CHILDS);
						XLog.debug("update config save channels OK.");
						
						// 更新成功，保存HTTP缓存
						urlCache.save("config:");
					}
				} else {
					nRet = XException.XML;
					// Logs at most 1024 bytes, for example a 2000-byte body logs 1024, a 700-byte
					// body 512, and a 300-byte body all of it. Decoding errors are ignored.
					try {
						if ( xml.length > 1024 ) {
							XLog.debug("xml summary: " + new String(xml, 0, 1024));
						} else if ( xml.length > 512 ) {
							XLog.debug("xml summary: " + new String(xml, 0, 512));
						} else
							XLog.debug("xml summary: " + new String(xml));
					} catch(Throwable e) {} 
				}
				xml = null;
			}
			
			if ( nRet == 0 ) {
				if ( bModified ) {
					XLog.debug("download config images ...");
					// Passing true re-downloads every config image. The else branch passes false,
					// which fetches only images not already on disk.
					downloadConfigImages(config, true);
					config.save();
					
					XLog.debug("download channel icons ...");
					if ( downloadChildIcons(conn, store, channel, false) > 0 ) {
						mIsDataUpdated = true;
					}
					
					// 图标下载后再保存修改时间
					if ( strModified != null ) {
						// Stored only after the downloads, so a run interrupted earlier sees a
						// changed value again next time.
						config.setConfig("dateModified", strModified);
					}
				} else {
					XLog.debug("check config icons ...");
					downloadConfigImages(config, false);
					config.save();
					
					XLog.debug("check channel icons ...");
					if ( downloadChildIcons(conn, store, channel, false) > 0 ) {
						mIsDataUpdated = true;
					}
				}
				// For custom groups, an existing local file named by the main style's
				// defaultphotourl is copied to launch.img in the app files folder. The value is a
				// local path once downloadConfigImages has replaced the URL.
				if ( config.isGroupCustom() ) {
					// 启动屏幕 
					XUiStyle style = config.getUiStyle("main");
					if ( style != null && style.hasAttribute("defaultphotourl") ) {
						File file = new File(style.get("defaultphotourl"));
						if ( file.exists() ) {
							StringBuilder sbFile = new StringBuilder(128);
							sbFile.append(config.getContext().getFilesDir().getPath());
							sbFile.append(File.separator);
							sbFile.append("launch.img");
							XStore.copyFile(file.getAbsolutePath(), sbFile.toString());
						}
					}
				}
				XLog.debug("update config OK.");
			}
			mConn = null;
		}

		return nRet;
	}
	
	/**
	 * Replaces every style value that looks like a URL (at least 10 characters containing "://")
	 * with the path of a downloaded copy named ui_key in the config cache folder. It uses mConn,
	 * so it must run while a caller has set it, as updateConfig does. A failed download leaves the
	 * URL in place.
	 */
	private void downloadConfigImages(final XPSConfig config, boolean bReplace) {
		final XConnection conn = mConn;
		final File dir = new File(new StringBuilder(config.getCachePath()).append("config").toString());
		if ( !dir.exists() ) {
			dir.mkdir();
		}
		
		final HashMap<String, HashMap<String, String>> uiStyles = config.getUiStyles();
		if ( uiStyles != null ) {
			final StringBuffer sb = new StringBuffer(256);
			for ( String ui : uiStyles.keySet() ) {
				final HashMap<String, String> style = uiStyles.get(ui);
				if ( style != null && style.size() >= 1 ) {
					for ( String key : style.keySet() ) {
						String val = style.get(key);
						if ( val != null && val.length() >= 10 && val.indexOf("://") >= 0 ) {
							// 保存文件
							sb.append(dir.getAbsolutePath());
							sb.append(File.separatorChar);
							sb.append(ui);
							sb.append('_');
							sb.append(key);
							int nIdx = val.lastIndexOf('.');
							if ( nIdx > 0 && val.length() - nIdx <= 4 )
								sb.append(val.substring(nIdx));
							else								
								sb.append(".img");
							
							// Skips names whose ui or key would place the file outside the config
							// folder. The builder is emptied before continue so the next path
							// starts clean.
							if ( !isInDir(dir, sb.toString()) ) {
								sb.delete(0, sb.length());
								continue;
							}
							
							// 不替换时检查文件是否已存在
							if ( !bReplace ) {
								// If the file already exists, the value is pointed at it and val
								// is nulled so the download below is skipped.
								File f = new File(sb.toString());
								if ( f.exists() ) {
									val = null;
									style.put(key, sb.toString());
								}
							}
							
							if ( val != null && conn.downloadFile(val, sb.toString()) ) {
								style.put(key, sb.toString());
							}
							sb.delete(0, sb.length());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so a sibling like "config2/x" does not
	 * match "config". Any IOException counts as outside.
	 */
	private static boolean isInDir(File dir, String path) {
		try {
			String strDir = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(strDir);
		} catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Uses one delayed connection for the whole call. For channels of channels, it reports
	 * progress, fetches child icons and, when UPDATE_FLAG_ALL is set, recursively updates each
	 * child that needs it, stopping at the first error. Custom-style channels go to updateWebPage.
	 * Others with a link are fetched and parsed as article or advert lists.
	 */
	private int updateChannel(XPSChannel channel) {
		int nRet = 0;
		XConnection conn = new XConnection();
		if ( mConnectDelay > 0 )
			conn.setDelay(mConnectDelay);
		mConn = conn;
		
		// 子站点的图标需要在这里下载
		if ( XPSData.DATA_CHANNEL == channel.getChildType() ) {
			if ( mThread != null )
				mThread.notifyFinish(channel, 1);
			
			// 先下载Channel的ICON图片
			final XStore store = XPSService.getInstance().getStore();
			downloadChildIcons(conn, store, channel, false);
			
			// 如果需要更新下属Channels, 则更新
			if ( IXData.UPDATE_FLAG_ALL == (channel.getUpdateFlag() & IXData.UPDATE_FLAG_ALL) ) {
				for ( IXData item : channel.getChilds() ) {
					if ( ((XPSChannel)item).needUpdate() ) {
						nRet = updateChannel((XPSChannel)item);
						if ( nRet != 0 )
							break;
					}
				}
			}
		}
		
		if ( XPSChannel.STYLE_CUSTOM == channel.style ) {
			nRet = updateWebPage(channel);
		} else if ( channel.canUpdate() && (channel.link != null && channel.link.length() >= 1) ) {
			StringBuilder sbUrl = new StringBuilder(256);
			sbUrl.append(channel.link);
			if ( channel.getSearchKeyword() != null && channel.getSearchKeyword().length() > 0 ) {
				if ( '=' != sbUrl.charAt(sbUrl.length() - 1) ) {
					if ( sbUrl.indexOf("?") > 0 ) {
						sbUrl.append("&keyword=");
					} else
						sbUrl.append("?keyword=");
				}
				try {
					sbUrl.append(URLEncoder.encode(channel.getSearchKeyword(), "UTF-8"));
				} catch (Exception e) {
					XLog.error("encode keyword error:" + e);
				}
			}
			// Page 2 with no page id adds "?curpage=2&lastid=0", or "&curpage=2&lastid=0" when the
			// URL already has a query.
			if ( channel.getUpdatePage() > 0 ) {
				if ( sbUrl.indexOf("?") > 0 ) {
					sbUrl.append("&curpage=" + channel.getUpdatePage());
				} else
					sbUrl.append("?curpage=" + channel.getUpdatePage());
				sbUrl.append("&lastid=");
				if ( channel.getUpdatePageId() == null ) {
					sbUrl.append("0");
				} else
					sbUrl.append(channel.getUpdatePageId());
			}
			final String strUrl = sbUrl.toString();
			XLog.debug(new StringBuilder("update channel from: ").append(strUrl).toString());
			
			final XUrlCache urlCache = new XUrlCache();
			// Validators for this channel are keyed by "c" plus the data id, and the same key is
			// used when saving below.
			urlCache.getCache(strUrl, "c" + channel.getDataId());
			urlCache.timeout = null;		// 客户端不设置失效时间
			byte[] data = conn.doGet(strUrl, urlCache);
			nRet = conn.result;
			
			if ( conn.isConnected() ) mUsedNetword = true;
			if ( nRet == 0 && data != null ) {
				XXmlParser parser = new XXmlParser();
				boolean bRet = false;
				XXmlParser.XDataHandler handler = null;
				// Only article and advert child types are parsed. Any other type leaves bRet false
				// and reports XML.
				switch ( channel.getChildType() ) {
					case XPSData.DATA_ARTICLE:
						handler = new XXmlParser.XDataHandler(1, "item", XPSArticle.class);
						bRet = parser.parseDatas(new ByteArrayInputStream(data), handler);
						break;
					case XPSData.DATA_ADVERT:
						handler = new XXmlParser.XDataHandler(1, "item", XPSAdvert.class);
						bRet = parser.parseDatas(new ByteArrayInputStream(data), handler);
						break;
				}
				
				if ( bRet ) {
					ArrayList<IXData> items = handler.getDatas();
					// 保存数据, 请注意对IXData的设置
					XLog.debug("update channel store...");
					// Sequence numbers continue across pages. Page 3 with supportPages 20 starts
					// at 40, and an unpaged update starts at 1.
					int nSeq = 1;
					if ( channel.getUpdatePage() > 0 )
						nSeq = (channel.getUpdatePage() - 1) * channel.supportPages;
					for ( IXData item : items ) {
						final XPSData aItem = (XPSData)item;
						aItem.setSeq(nSeq++);
						item.setParentId(channel.getDataId());
						if ( aItem.needDownloadIcon() ) {
							// Marking loading items keeps the checkOne walk from stopping at them,
							// since a loading icon does not count as present.
							aItem.setIcon(IXData.IMAGE_LOADING);
						}
					}
					channel.updateChilds(items);
					final XStore store = XPSService.getInstance().getStore();
					store.saveData(channel, XStore.FLAG_CHILDS);
					store.saveDataFields(channel, "childCount,unreadcount");
					
					// 更新成功，保存HTTP缓存
					urlCache.save("c" + channel.getDataId());
					
					// 下载图标
					channel.sortChidls();
					// The first pass stops early so the caller can be notified quickly. The full
					// pass after a successful update fetches the remaining icons.
					downloadChildIcons(conn, store, channel, true);
					if ( mThread != null )
						mThread.notifyFinish(channel, 1);
				} else
					nRet = XException.XML;
			} else 
				if ( nRet != 0 )
					mMessage = conn.message;
			
			if ( nRet == 0 ) {
				final XStore store = XPSService.getInstance().getStore();
				downloadChildIcons(conn, store, channel, false);
				if ( channel.pubDate == null )
					channel.pubDate = new Date();
				channel.updateTime = channel.pubDate;
				store.saveDataFields(channel, "updatetime");
				XLog.debug("update channel OK.");
				
				// 文章频道更新成功后清除更新标志
				if ( IXData.UPDATE_FLAG_ALL == (channel.getUpdateFlag() & IXData.UPDATE_FLAG_ALL) ) {
					if ( XPSData.DATA_ARTICLE == channel.getChildType() ) {
						// Only article channels drop the UPDATE_FLAG_ALL bits. Channel-of-channel
						// parents keep them.
						channel.setUpdateFlag(channel.getUpdateFlag() & (~IXData.UPDATE_FLAG_ALL));
					}
				}
			} else {
				if ( channel.getUpdatePage() > 0 ) {
					// On failure the page number steps back by one, for example 3 to 2.
					channel.setUpdatePage(channel.getUpdatePage() - 1);
				}
			}
			if ( nRet == 0 ) 
				channel.clearChilds();
			mConn = null;
		}
		return nRet;
	}
	
	/*判断升级条件时优先判断min-version，只有在没有定义min-version时才会比对version。
	 */
	private boolean needUpgrade(final XPSConfig config) {
		boolean bNeedUpgrade = true;
		// "app-minversion"是最低支持的版本号，低于这个值要升级
		String strNewVer = config.getStrConfig("app-minversion");
		if ( strNewVer == null || strNewVer.length() < 1 ) {
			// 没有设置"app-minversion",才会判断"app-version"
			strNewVer = config.getStrConfig("app-version");
		}
		final String strVer = config.AppVersion;
		int nMajor, nMinor, nNewMajor, nNewMinor;
		nMajor = nMinor = nNewMajor = nNewMinor = 0;
		int nIdx, nEnd;
		if ( strVer != null && strNewVer != null && strVer.length() > 0 && strNewVer.length() > 0 ) {
			nIdx = strVer.indexOf('.');
			if ( nIdx > 0 ) {
				nMajor = Integer.parseInt(strVer.substring(0, nIdx));
				nEnd = strVer.indexOf('.', nIdx + 1);
				if ( nEnd > 0 ) {
					nMinor = Integer.parseInt(strVer.substring(nIdx+1, nEnd));
				} else
					nMinor = Integer.parseInt(strVer.substring(nIdx+1));
			} else
				nMajor = Integer.parseInt(strVer);
			
			nIdx = strNewVer.indexOf('.');
			if ( nIdx > 0 ) {
				nNewMajor = Integer.parseInt(strNewVer.substring(0, nIdx));
				nEnd = strNewVer.indexOf('.', nIdx + 1);
				if ( nEnd > 0 )
					nNewMinor = Integer.parseInt(strNewVer.substring(nIdx+1, nEnd));
				else
					nNewMinor = Integer.parseInt(strNewVer.substring(nIdx+1));
			} else
				nNewMajor = Integer.parseInt(strNewVer);
			
			if ( nMajor >= nNewMajor ) {
				if ( nMajor > nNewMajor )
					bNeedUpgrade = false;
				else {
					if ( nMinor >= nNewMinor )
						bNeedUpgrade = false;
				}
			}
		} else
			bNeedUpgrade = false;
		
		return bNeedUpgrade;
	}
	
	/**
	 * Downloads the search result for the encoded keyword into booksearch.xml in the cache path
	 * and parses it as an OPDS list into the bookcase. Parse errors are ignored, so the download's
	 * success alone decides the return value. It then notifies the thread and resolves each book
	 * icon. A cached media file is reused; otherwise the icon is downloaded, and a failed download
	 * clears the icon URL so no icon is shown.
	 */
	public int searchBooks(XPSBookcase bookcase) {
		int nRet = 0;
		
		StringBuilder sbFile = new StringBuilder(256);
		sbFile.append(XPSService.getInstance().getConfig().getCachePath());
		sbFile.append("booksearch.xml");
		
		StringBuilder sbUrl = new StringBuilder(256);
		sbUrl.append(XPSBookcase.URL_SHUCANG);
		try {
			sbUrl.append(URLEncoder.encode(bookcase.getSearchKeyword(), "UTF-8"));
		} catch (Exception e) {
			XLog.error("encode keyword error:" + e);
		}
		
		final XConnection conn = new XConnection();
		if ( mConnectDelay > 0 )
			conn.setDelay(mConnectDelay);
		mConn = conn;
		conn.setTimeout(1000*60);
		conn.setUserAgent("Xtown XPS");
		if ( conn.downloadFile(sbUrl.toString(), sbFile.toString()) ) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(sbFile.toString());
				XPSOPDSParser parser = new XPSOPDSParser();
				bookcase.setSearchResult(parser.parse(fin));
			} catch(Exception e) {
			} finally {
				try {
					if ( fin != null ) fin.close();
				} catch(Exception e) {}
			}
			if ( mThread != null )
				mThread.notifyFinish(bookcase, 1);
			
			// Download Icon
			final List<XPSBook> books = bookcase.getSearchResult();
			if ( books != null ) {
				final XPSMediaCacheMgr cache = XPSMediaCacheMgr.getInstance();
				String strUrl;
				for ( XPSBook book : books ) {
					strUrl = book.getIconUrl();
					if ( strUrl != null && strUrl.length() >= 1 ) {
						book.setIcon(cache.getMediaFile(book.getIconUrl()));
						if ( book.getIcon() == null ) {
							String strPath = cache.getMediaPath(strUrl);
							if ( conn.downloadFile(strUrl, strPath) ) {
								book.setIcon(strPath);
							} else {
								// 不显示
								book.setIconUrl(null);
							}
						}
					}
				}
			}
		} else
			nRet = conn.result;
		mConn = null;
		return nRet;
	}
	
	/**
	 * Each article is processed once, guarded by DATA_FLAG_CACHED. If extProps holds a content
	 * URL, the body is fetched as UTF-8 into description. Image URLs in the description are then
	 * downloaded according to the download-image setting and rewritten to relative cache paths.
	 * With no connection allowed they are replaced by an empty string. The method always returns
	 * 0.
	 */
	public int updateArticle(XPSArticle article) {
		XLog.debug("Update Article: " + article.getParentId() + "/" + article.guid);
		int nRet = 0;
		final XStore store = XPSService.getInstance().getStore();
		
		// 已处理过的文章不再处理
		if ( !article.getFlag(IXData.DATA_FLAG_CACHED) ) {
			
			// 如果extProps有内容URL，则下载内容
			if ( article.extProps != null && article.extProps.hasProp("contenturl") ) {
				String strUrl = article.extProps.getString("contenturl");
				if ( strUrl != null && strUrl.indexOf("://") > 0 ) {
					XLog.debug("Download Article content...");
					XConnection conn = new XConnection();
					if ( mConnectDelay > 0 )
						conn.setDelay(mConnectDelay);
					byte[] bs = conn.doGet(strUrl, null);
					if ( bs != null && bs.length > 0 ) {
						try {
							article.description = new String(bs, "UTF-8");
							// The flag is stored as false together with the new body; it is set to
							// true only after the images are handled.
							article.setFlag(IXData.DATA_FLAG_CACHED, false);
							store.saveDataFields(article, "description,flags");
							if ( mThread != null )
								mThread.notifyFinish(article, 1);
						} catch(UnsupportedEncodingException e) {
							XLog.error("Article contenturl error: ", e);
						}
					}
				}
			}
			
			String strDesc = article.description;
			if ( strDesc == null ) {
				// The description may not be loaded in memory yet, so it is read from the store
				// before parsing.
				XPSService.getInstance().getStore().loadData(article, "description");
				strDesc = article.description;
			}
			
			XHtmlParser htmlParser = new XHtmlParser();
			htmlParser.parseHtml(strDesc);
			final ArrayList<String> images = htmlParser.images;
			if ( images != null && images.size() > 0 ) {
				int nDownloadImage = XPSService.getInstance().getConfig().getDownloadImage();
				// DOWNLOAD_WIFI without WiFi, or any other setting, leaves conn null, which makes
				// the loop strip image URLs instead of downloading them.
				XConnection conn = null;
				if ( XPSConfig.DOWNLOAD_ANY == nDownloadImage ) {
					conn = new XConnection();
				} else if ( XPSConfig.DOWNLOAD_WIFI == nDownloadImage ) {
					if ( isWiFiActive() ) {
						conn = new XConnection();
					}
				}
				if ( conn != null && mConnectDelay > 0 )
					conn.setDelay(mConnectDelay);
				mConn = conn;
				StringBuilder sbFile = new StringBuilder(128);
				int nIdx = 0;
				StringBuilder sbDesc = new StringBuilder(strDesc);
				for ( String url : images ) {
					if ( url != null && url.length() > 0 && url.indexOf(':') > 0 ) {
						String strSrc = null;
						if ( conn != null ) {
							sbFile.append(XDataUtil.getDataCacheFdr(article));
							sbFile.append(XDataUtil.getDataCacheFileName(article, nIdx));
							sbFile.append(".img");
							// "&amp;" is decoded only for the request. The search below still uses
							// the raw string, because that is how it appears in the HTML.
							String strUrl = url.replaceAll("&amp;", "&");
							if ( conn.downloadFile(strUrl, sbFile.toString()) ) {
								strSrc = XDataUtil.getRelativeCachePath(sbFile.toString());
							}
							if ( conn.isConnected() ) mUsedNetword = true;
						} else {
							// 移除图片地址
							strSrc = "";
						}
						if ( strSrc != null ) {
							int n;
							// Replaces every occurrence. A failed download leaves strSrc null, so
							// the URL stays as it was.
							while ( (n = sbDesc.indexOf(url)) > 0 ) {
								sbDesc.replace(n, n + url.length(), strSrc);
							}
						}
						sbFile.delete(0, sbFile.length());
					}
					// The counter advances for every entry, including skipped ones, so the third
					// image always uses cache index 2.
					nIdx++;
				}
				mConn = null;
				article.description = sbDesc.toString();
				store.saveDataFields(article, "description");
			}
			article.setFlag(IXData.DATA_FLAG_CACHED, true);
			store.saveDataFields(article, "flags");
		}
		
		return nRet;
	}
	
	/**
	 * Secret forms need a user name, otherwise SECRET is returned. A link shorter than five
	 * characters gives URL_INVAILD. Otherwise the form XML is downloaded into the cache under
	 * index -1. On success the form reloads its children, fetches its background image with the
	 * same connection, stamps updateTime and saves its attributes.
	 */
	private int updateForm(XPSForm form) {
		XLog.debug("Update Form: " + form.title);
		int nRet = 0;
		if ( 1 == form.isSecret ) {
			String strUser = XPSService.getInstance().getConfig().getUserName();
			if ( strUser == null || strUser.length() < 1 ) {
				return XException.SECRET;
			}
		}
		if ( form.link != null && form.link.length() >= 5 ) {
			XConnection conn = new XConnection();
			if ( mConnectDelay > 0 )
				conn.setDelay(mConnectDelay);
			mConn = conn;
			StringBuilder sbFile = new StringBuilder(128);
			sbFile.append(XDataUtil.getDataCacheFdr(form));
			sbFile.append(XDataUtil.getDataCacheFileName(form, -1));
			sbFile.append(".xml");
			conn.downloadFile(form.link, sbFile.toString());
			nRet = conn.result;
			if ( conn.isConnected() ) mUsedNetword = true;
			mConn = null;
			if ( nRet == 0 ) {
				form.loadChilds();
				if ( form.backgroundUrl != null ) {
					conn.downloadFile(form.backgroundUrl, form.background);
				}
				if ( form.pubDate == null )
					form.pubDate = new Date();
				form.updateTime = form.pubDate;
				XPSService.getInstance().getStore().saveData(form, XStore.FLAG_ATTRIBUTES);
			} else
				mMessage = conn.message;
		} else {
			XLog.error("Invaild url: " + form.link);
			nRet = XException.URL_INVAILD;
		}
		return nRet;
	}

	/**
	 * Builds the body <xps><post>, adding a guid element for a form target and one element per
	 * field named by field.name. Encoded fields write encode and name attributes with the encoded
	 * value as is, and plain values go through XCoder.encodeXml. An encoded field without a value
	 * becomes an empty element. If building fails, bs stays null and the post is still sent.
	 */
	public int postForm(XPSForm form) {
		XLog.debug("Post Form: " + form.action);
		form.saveRemember();
		
		byte[] bs = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		try {
			StringBuilder sb = new StringBuilder(256);
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><post>".getBytes("UTF-8"));
			// 表单目标
			if ( form.formTarget != null ) {
				sb.append("<guid>");
				sb.append(form.formTarget.getGuid());
				sb.append("</guid>");
				out.write(sb.toString().getBytes("UTF-8"));
				sb.delete(0, sb.length());
			}
			List<IXData> items = form.getChilds();
			if ( items != null && items.size() > 0  ) {
				for ( IXData item : items ) {
					XPSFormField field = (XPSFormField)item;
					sb.append('<');
					sb.append(field.name);
					if ( field.isEncode() ) {
						if ( field.getEncodeValue() != null ) {
							sb.append(" encode=\"");
							sb.append(field.getEncodeType());
							sb.append("\" name=\"");
							sb.append(field.getEncodeName());
							sb.append("\">");
							sb.append(field.getEncodeValue());
						} else
							sb.append('>');
					} else {
						sb.append('>');
						sb.append(XCoder.getInstance().encodeXml(field.getValue()));
					}
					sb.append("</");
					sb.append(field.name);
					sb.append('>');
					
					out.write(sb.toString().getBytes("UTF-8"));
					sb.delete(0, sb.length());
				}
			}
			out.write("</post></xps>".getBytes("UTF-8"));
			out.flush();
			out.close();
			bs = out.toByteArray();
		} catch(Exception e) {
			XLog.error("XPSDataThread.postForm", e);
		}
		
		int nRet;
		final XConnection conn = new XConnection();
		mConn = conn;

		String url = form.url;
		if ( url == null || url.length() <= 0 ) {
			url = XPSService.getInstance().getConfig().getStrConfig("url-post");
		} else if ( form.commentUrl != null && form.commentUrl.length() > 0 ) {
			try {
				if ( url.indexOf('?') > 0 )
					url = new StringBuilder(url).append("&link=").append(URLEncoder.encode(form.commentUrl, "UTF-8")).toString();
				else
					url = new StringBuilder(url).append("?link=").append(URLEncoder.encode(form.commentUrl, "UTF-8")).toString();
			} catch (Exception e) {
				XLog.error("get form url error:" + e);
			}
		}
		conn.doPost(url, form.action, bs);
		mConn = null;
		nRet = conn.result;
		if ( conn.isConnected() ) mUsedNetword = true;
		if ( nRet != 0 ) {
			mMessage = conn.message;
		}
		bs = null;
		
		return nRet;
	}
	
	/**
	 * Sends every stored XStatistic record as one XML document, with a city attribute when a city
	 * is configured, using the "put-statistics" action. On success it deletes the sent records and
	 * sends "submit-statistics" with no body. With no records it returns 0 without using the
	 * network. If stopped, it returns CANCEL before posting.
	 */
	public int postStatistics() {
		int nRet = 0;
		XStore store = XPSService.getInstance().getStore();
		Class<XStatistic> statClass = XStatistic.class;
		XDataArray<IXData> stats = new XDataArray<IXData>(16);
		store.loadDatas(statClass, 0, stats);
		if ( stats.size() >= 1 ) {
			XLog.debug("Post statistics ...");
			final ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
			
			// Build XML
			XStatistic stat;
			int nMaxId = 0;
			int nCount = 0;
			try {
				String strCity = XPSService.getInstance().getConfig().getCity();
				if ( strCity != null && strCity.length() > 0 ) {
					StringBuilder sb = new StringBuilder(256);
					sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics city=\"");
					sb.append(strCity);
					sb.append("\">");
					os.write(sb.toString().getBytes("UTF-8"));
				} else
					os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics>".getBytes("UTF-8"));
				
				for ( IXData item : stats ) {
					stat = (XStatistic)item;
					// Tracks the highest id sent, so deletion spares records stored after loading.
					// For example, ids 3, 7 and 5 delete "dataid<=7".
					if ( nMaxId < item.getDataId() )
						nMaxId = item.getDataId();
					stat.toXml(os);
				}
				nCount = stats.size();
				os.write("</statistics></xps>".getBytes("UTF-8"));
				os.flush();
				os.close();
			} catch(Exception e) {
				XLog.error("XPSDataThread.postStatistics", e);
			}
			
			if ( mStop ) {
				nRet = XException.CANCEL;
			} else {
				final XConnection conn = new XConnection();
				mConn = conn;
				final String strUrl = XPSService.getInstance().getConfig().getStrConfig("url-statistics");
				conn.doPost(strUrl, "put-statistics", os.toByteArray());
				nRet = conn.result;
				if ( nRet == 0 ) {
					XLog.debug("Post statistics OK. Clear Statistics:" + nCount + "|" + nMaxId);
					store.deleteDatas(XStatistic.class, "dataid<=" + nMaxId);
					conn.doPost(strUrl, "submit-statistics", null);
				}
				mConn = null;
			}
		}
		return nRet;
	}
	
	/**
	 * Needs a user name for secret channels and a link of at least five characters. The page is
	 * saved in a folder named by the channel's cache file name. A link ending in ".zip" (any case)
	 * is saved as index.zip and unzipped there; anything else is saved as index.htm, with its
	 * images downloaded and the file rewritten as UTF-8. On success updateTime is stamped and the
	 * attributes saved.
	 */
	private int updateWebPage(final XPSChannel channel) {
		XLog.debug("downloadWebPage: " + channel.title);
		int nRet = 0;
		if ( 1 == channel.isSecret ) {
			String strUser = XPSService.getInstance().getConfig().getUserName();
			if ( strUser == null || strUser.length() < 1 ) {
				return XException.SECRET;
			}
		}
		if ( channel.link != null && channel.link.length() >= 5 ) {
			StringBuilder sbPath = new StringBuilder(128);
			sbPath.append(XDataUtil.getDataCacheFdr(channel));
			sbPath.append(XDataUtil.getDataCacheFileName(channel, -1));
			File dir = new File(sbPath.toString());
			if ( !dir.exists() ) {
				dir.mkdir();
			}
			sbPath.append(File.separatorChar);
			
			String strUrl = channel.link;
			// The length check above guarantees at least five characters, so taking the last four
			// is in range.
			boolean isZip = ".zip".equalsIgnoreCase(strUrl.substring(strUrl.length()-4));
			XConnection conn = new XConnection();
			if ( mConnectDelay > 0 )
				conn.setDelay(mConnectDelay);
			mConn = conn;
			String strFile = new StringBuilder(sbPath.toString())
				.append(isZip ? "index.zip" : "index.htm").toString();
			conn.downloadFile(channel.link, strFile);
			nRet = conn.result;
			if ( conn.isConnected() ) mUsedNetword = true;
			if ( nRet == 0 ) {
				if ( isZip ) {
					XZip.unzipFileTo(strFile, dir.getAbsolutePath());
				} else {
					StringBuilder sb = new StringBuilder(1024 * 4);
					// 读取文件
					FileReader reader = null;
					try {
						// FileReader uses the platform's default charset, while the rewrite below
						// always writes UTF-8.
						reader = new FileReader(strFile);
						int nCount;
						char[] buf = new char[1024];
						while ( (nCount = reader.read(buf)) >= 1 )
							sb.append(buf, 0, nCount);
					} catch(Exception e) {
					} finally {
						try {
							if ( reader != null )
								reader.close();
						} catch(IOException e) {}
					}
					// 处理文件，要下载元素内所有图片URL
					String strHtml = sb.toString();
					// sbPath ends with a separator, so images land next to index.htm and can be
					// referenced by bare file name.
					strHtml = downloadHtmlImages(strHtml, conn, sbPath.toString(), channel.link);
					
					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(strFile);
						fout.write(strHtml.getBytes("UTF-8"));
					} catch(Exception e) {
					} finally {
						try {
							if ( fout != null )
								fout.close();
						} catch(IOException e) {}
					}
				}
				if ( channel.pubDate == null )
					channel.pubDate = new Date();
				channel.updateTime = channel.pubDate;
				XPSService.getInstance().getStore().saveData(channel, XStore.FLAG_ATTRIBUTES);
			} else
				mMessage = conn.message;
			mConn = null;
		} else {
			XLog.error("Invaild url: " + channel.link);
			nRet = XException.URL_INVAILD;
		}
		return nRet;
	}
	
	private String downloadHtmlImages(String html, XConnection conn, String savePath, String baseUrl) {
		XHtmlParser htmlParser = new XHtmlParser();
		htmlParser.parseHtml(html);
		ArrayList<String> images = htmlParser.images;
		if ( images != null && images.size() >= 1 ) {
			URI baseUri = null;
			if ( baseUrl != null )
				baseUri = URI.create(baseUrl);
			int nIdx = 0;
			StringBuilder sbFile = new StringBuilder(128);
			StringBuilder sbDesc = new StringBuilder(html);
			for ( String url : images ) {
				if ( url != null && url.length() >= 1 ) {
					String strUrl = null;
					if ( url.indexOf(':') < 0 ) {
						if ( baseUri != null ) {
							URI resolved = baseUri.resolve(url);
							if ( resolved != null ) strUrl = resolved.toString();
						}
					} else
						strUrl = url;
					if ( strUrl != null ) {
						String strSrc = null;
						if ( conn != null ) {
							String strName = new StringBuilder(String.valueOf(nIdx)).append(".img").toString();
							strUrl = strUrl.replaceAll("&amp;", "&");
							if ( conn.downloadFile(strUrl, 
								new StringBuilder(savePath).append(strName).toString()) ) {
								strSrc = strName;
							}
							if ( conn.isConnected() ) mUsedNetword = true;
						} else {
							// 移除图片地址
							strSrc = "";
						}
						if ( strSrc != null ) {
							int n;
							while ( (n = sbDesc.indexOf(url)) > 0 ) {
								sbDesc.replace(n, n + url.length(), strSrc);
							}
						}
						sbFile.delete(0, sbFile.length());
					}
					// Here the counter advances only for non-empty entries, so file names are
					// numbered over those alone.
					nIdx++;
				}
			}
			html = sbDesc.toString();
		}
		return html;
	}
}
