/*
 * Singleton that ties together the shared config, the SQL store and a data thread made on demand.
 * init reads the global config and comes first. open loads the group config, restores Basic auth,
 * reopens the store (seeding or rebuilding it as needed), and then either updates the group or
 * uses the stored data, queuing book downloads on success. Reads such as getTopChannels, getData
 * and the form lookups query the store directly, while updates, posts and logons go through the
 * data thread and answer through XPSDataListener. close stops both threads and saves the config
 * while the store is still open.
 */
package com.lorrazo.lib;

import android.content.Context;

import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.info.XPSReadFlag;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.statistics.XStatEvent;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XException;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据服务：配置、本地存储和后台数据线程.
 * XDataService.getInstance() and getInstance() both give this one service.
 */
public class XPSService extends XDataService {

	/**
	 * When opening with this version returns nonzero, open clears the store and recreates its
	 * tables from createSqls.
	 */
	private static final int STORE_VERSION = 1;
	/**
	 * Forms are stored as channel rows under this parent id, and loadForms adds it to every query.
	 */
	private static final int FORM_PARENT_ID = XPSChannel.CUSTOM_FORM_ID;

	/**
	 * Made by the first updateData and dropped by close, so an update after close gets a new
	 * thread.
	 */
	private XPSDataThread mThread = null;
	/**
	 * Set by both init and open; cleared only by close.
	 */
	private boolean mOpened = false;
	private boolean mUserLogon = false;

	protected XPSService() {
		super();
		mConfig = new XPSConfig(null);
	}

	/**
	 * Creates the service on the first call and keeps it in the inherited mInstance. The cast
	 * relies on that field holding an XPSService.
	 */
	public static XPSService getInstance() {
		if (mInstance == null)
			mInstance = new XPSService();
		return (XPSService)mInstance;
	}

	@Override
	public XPSConfig getConfig() {
		// The constructor always stores an XPSConfig in mConfig, which is what makes this cast
		// hold.
		return (XPSConfig)mConfig;
	}

	/**
	 * Reads the default and the saved global config. The service counts as opened from here
	 * until close, so that screens opened before the data (the apply page) can run.
	 */
	@Override
	public void init(Context context) {
		super.init(context);
		getConfig().initGlobal();
		mOpened = true;
	}

	public boolean isOpened() {
		return mOpened;
	}

	/**
	 * Opens the store of the current group.
	 * @param flag 1 online: updates the config, forms and channels from url-conf when needed;
	 * 2 offline: only the data already stored.
	 */
	public void open(int flag, final XPSDataListener listener) {
		mOpened = true;
		final XPSConfig config = getConfig();
		// The group config is loaded before the store, because the store path below comes from it.
		config.loadConfig(getContext().getResources().getString(Res.string.app_code), config.getGroup());
		config.setConnectionAddOnsParams();
		// Saved credentials restore Basic auth and the logged-on state locally, with no server
		// call.
		if (config.getUserName() != null && config.getUserPass() != null) {
			config.setBasicAuth(config.getUserName(), config.getUserPass());
			setUserLogon(true);
		}

		// The previous store is closed before init, so switching groups reopens the store at the
		// new group's path.
		mStore.close();
		mStore.init(config.getPrivateStorePath());
		// installOfflineData runs only when no store exists yet at this path.
		if (!mStore.exists()) {
			installOfflineData();
		}
		// After a rebuild the store holds no channels, so bEmpty below is true and an online open
		// updates at once.
		if (mStore.open(STORE_VERSION) != 0) {
			mStore.clear();
			mStore.create(STORE_VERSION, createSqls());
		}
		new XPSReadFlag().clearTimeout();

		// There are three outcomes. Online with no channels, or with an update due, starts a group
		// update. Offline with no channels fails with a STORE error. Otherwise the stored data is
		// used, and the listener gets 0 at once on this thread.
		boolean bEmpty = getTopChannels().isEmpty();
		if (1 == flag && (bEmpty || config.needUpdate(config.isSyncOnStartup()))) {
			updateData(new XPSGroup(), new XPSDataListener() {
				@Override
				public void dataDidFinish(int flag) {
					// Only the final flag 0 starts downloads; progress flags are passed on
					// unchanged.
					if (0 == flag)
						startDownloads();
					listener.dataDidFinish(flag);
				}

				@Override
				public void dataDidFail(XException error) {
					listener.dataDidFail(error);
				}
			});
		} else if (bEmpty) {
			listener.dataDidFail(new XException(XException.STORE, null));
		} else {
			startDownloads();
			listener.dataDidFinish(0);
		}
	}

	private void startDownloads() {
		// When getDownloads returns null, nothing is queued.
		List<XPSBook> books = XPSBook.getDownloads();
		if (books != null) {
			XPSDownloader.getInstance().setWaitStart(true);
			XPSDownloader.getInstance().addTasks(books);
		}
	}

	/**
	 * Every table except xpsreadflag begins with the shared columns in data.
	 */
	private static ArrayList<String> createSqls() {
		final String data = "dataid INTEGER PRIMARY KEY, parentid INTEGER DEFAULT 0, guid TEXT, flags INTEGER DEFAULT 0, "
				+ "seq INTEGER DEFAULT 0, icon TEXT, iconurl TEXT, extprops TEXT, extdata TEXT, title TEXT, link TEXT, ";
		ArrayList<String> sqls = new ArrayList<String>(5);
		sqls.add("CREATE TABLE xpschannel (" + data + "area INTEGER, style INTEGER, extstyle INTEGER, pubdate TEXT, "
				+ "desc TEXT, commenturl TEXT, issecret INTEGER, isshowcount INTEGER, iswithsearch INTEGER, interval INTEGER, "
				+ "supportpages INTEGER, updatetime TEXT, lastdate TEXT, childcount INTEGER DEFAULT 0, unreadcount INTEGER DEFAULT 0)");
		sqls.add("CREATE TABLE xpsarticle (" + data + "pubdate TEXT, summary TEXT, description TEXT, author TEXT, medialink TEXT)");
		sqls.add("CREATE TABLE xpsadvert (" + data + "pubdate TEXT, type INTEGER, area INTEGER, interval INTEGER)");
		sqls.add("CREATE TABLE xpsbook (" + data + "file TEXT, path TEXT, size INTEGER DEFAULT 0, isziped INTEGER, format TEXT, "
				+ "type INTEGER, coverurl TEXT, desc TEXT, author TEXT, sourceflag INTEGER, updatetime TEXT, downloadflag INTEGER DEFAULT 0)");
		sqls.add("CREATE TABLE xpsreadflag (dataid INTEGER PRIMARY KEY, parentid INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, "
				+ "guid TEXT, datatype TEXT, flagtime TEXT)");
		return sqls;
	}

	/**
	 * Stops the threads, ends the statistics and closes the store.
	 */
	public void close() {
		// The data thread is stopped and dropped before the store closes. The config is saved only
		// while the store is still open.
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
		XPSDownloader.getInstance().stopThread();
		XStatEvent.onAllDataEnd();
		if (mStore.isOpen())
			getConfig().save();
		mStore.close();
		mOpened = false;
	}

	public void updateData(XPSData data, XPSDataListener listener) {
		if (mThread == null)
			mThread = new XPSDataThread();
		mThread.updateData(data, listener);
	}

	public void postForm(XPSForm form, XPSDataListener listener) {
		// Setting toPost is the only difference from an ordinary update on this path.
		form.toPost = true;
		updateData(form, listener);
	}

	/**
	 * @return the channels under the root (parent id 1) by seq; never null
	 */
	public List<XPSChannel> getTopChannels() {
		XDataArray<IXData> datas = new XDataArray<IXData>(8);
		// Rows under ID_ROOT are the top-level channels that the config parser writes.
		mStore.loadDatas(XPSChannel.class, XPSChannel.ID_ROOT, datas);
		datas.sortBySeq();
		return toChannels(datas);
	}

	private static List<XPSChannel> toChannels(List<IXData> datas) {
		List<XPSChannel> channels = new ArrayList<XPSChannel>(datas.size());
		for (IXData data : datas) {
			XPSChannel item = (XPSChannel)data;
			// Rows with STYLE_FORM come back as XPSForm; all other rows are returned as loaded.
			channels.add(XPSChannel.STYLE_FORM == item.style ? new XPSForm(item) : item);
		}
		return channels;
	}

	/**
	 * @param type XPSData.DATA_CHANNEL, DATA_ARTICLE, DATA_ADVERT or DATA_BOOK
	 * @return the stored data with this guid, or null
	 */
	public XPSData getData(int type, String guid) {
		Class<?> dataClass;
		switch (type) {
		case XPSData.DATA_CHANNEL:
			dataClass = XPSChannel.class;
			break;
		case XPSData.DATA_ARTICLE:
			dataClass = XPSArticle.class;
			break;
		case XPSData.DATA_ADVERT:
			dataClass = XPSAdvert.class;
			break;
		case XPSData.DATA_BOOK:
			dataClass = XPSBook.class;
			break;
		default:
			return null;
		}
		List<IXData> datas = new ArrayList<IXData>(1);
		// guid is bound as a parameter. If several rows share it, the first one the store returns
		// is used.
		mStore.loadDatas(dataClass, "guid=?", new String[] {guid}, datas);
		if (datas.isEmpty())
			return null;
		// Channels go through toChannels, so a form channel comes back as an XPSForm.
		if (XPSData.DATA_CHANNEL == type)
			return toChannels(datas).get(0);
		return (XPSData)datas.get(0);
	}

	/**
	 * @param guid "1" login, "2" register, or the guid of any form of the config
	 */
	public XPSForm getForm(String guid) {
		List<XPSForm> forms = loadForms("guid=?", guid);
		return forms.isEmpty() ? null : forms.get(0);
	}

	/**
	 * @param type XPSForm.TYPE_COMMENT or TYPE_SIGN: the first form of that type
	 */
	public XPSForm getForm(int type) {
		List<XPSForm> forms = getForms(type);
		return forms.isEmpty() ? null : forms.get(0);
	}

	public List<XPSForm> getForms(int type) {
		return loadForms("extstyle=?", String.valueOf(type));
	}

	private List<XPSForm> loadForms(String where, String arg) {
		XDataArray<IXData> datas = new XDataArray<IXData>(4);
		// The parent id is added as an int and the caller's value is bound, so only the fixed
		// where text from this class reaches the SQL. The results are sorted by seq, so getForm
		// returns the lowest seq.
		mStore.loadDatas(XPSChannel.class, "parentid=" + FORM_PARENT_ID + " AND " + where, new String[] {arg}, datas);
		datas.sortBySeq();
		List<XPSForm> forms = new ArrayList<XPSForm>(datas.size());
		for (IXData data : datas)
			forms.add(new XPSForm((XPSChannel)data));
		return forms;
	}

	/**
	 * Logs the user on with Basic auth: the config is fetched again and the server answers a
	 * user token, or XPS-Error 105 for a wrong user or password.
	 */
	public void userLogon(String user, String pass, final XPSDataListener listener) {
		final XPSConfig config = getConfig();
		config.setUserName(user);
		config.setUserPass(pass);
		config.setUserToken(null);
		config.setBasicAuth(user, pass);
		XPSGroup group = new XPSGroup();
		group.setUpdateFlag(IXData.UPDATE_FLAG_REFRESH);
		updateData(group, new XPSDataListener() {
			@Override
			public void dataDidFinish(int flag) {
				// The logged-on state turns true only on the final flag 0.
				if (0 == flag)
					setUserLogon(true);
				listener.dataDidFinish(flag);
			}

			@Override
			public void dataDidFail(XException error) {
				// a refused logon keeps no password: the group opens as before at the next start
				dropUserAuth();
				listener.dataDidFail(error);
			}
		});
	}

	public void userLogout(XPSDataListener listener) {
		// No server call is made: the credentials are dropped and saved, and the listener gets 0
		// at once.
		dropUserAuth();
		listener.dataDidFinish(0);
	}

	/** Forgets the user's token, password and Basic auth, and saves the config. */
	private void dropUserAuth() {
		XPSConfig config = getConfig();
		config.setUserToken(null);
		config.setUserPass(null);
		config.setBasicAuth(null, null);
		setUserLogon(false);
		// Saved at once, so the next open finds no password and does not restore Basic auth.
		config.save();
	}

	public void setUserLogon(boolean logon) {
		mUserLogon = logon;
	}

	public boolean isUserLogon() {
		return mUserLogon;
	}
}
