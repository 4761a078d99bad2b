/*
 * Shared setup for the app's Robolectric tests. A local content server is started once for a test
 * class on a fixed port and stopped after the class, and the XPSService singleton is reset before
 * each test and closed after it. The helpers drive the app's screens as a user would. waitFor
 * pumps the main looper because data threads deliver their results by posting to it, and every
 * helper that waits on a load depends on that. login, awaitNext and home follow the login flow
 * from Launch to the tab screen, and tab, newsArticle, focusArticle and commentsOf go further into
 * it.
 */
package com.lorrazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.Launch;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.R;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import xpsstub.ContentServer;

/**
 * Base of the app's tests: the content server stand-in on 127.0.0.1:18080 and a fresh service
 * for every test, so that each run starts from Launch as the program does.
 */
public abstract class AppTest {
	protected static final int PORT = 18080;
	protected static ContentServer server;

	@Before
	public void startServer() throws Exception {
		// The server is kept across the tests of a class; a test that stops it sets the field to
		// null, so the next test starts a new one.
		if (server == null)
			server = ContentServer.start(PORT, new File("stubs/server/content"));
		resetService();
	}

	/** Frees the port for the next class, which may run in another sandbox (BookTest's graphics mode). */
	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** A new service, as after the app's process is started again: the old one is closed, so its data thread ends. */
	protected static void resetService() {
		try {
			// Reads and clears the private static singleton through reflection; a missing field or
			// denied access fails the setup as a RuntimeException.
			Field f = XDataService.class.getDeclaredField("mInstance");
			f.setAccessible(true);
			if (f.get(null) != null)
				((XPSService)f.get(null)).close();
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void closeService() {
		// Runs after every test, so threads started by that test's service stop before the next
		// test's reset.
		XPSService.getInstance().close();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 20000);
	}

	protected static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle() runs every task already posted to the main looper, so callbacks queued by
			// background threads are delivered before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked only after a failed check, so a condition that turns true on
			// the last round still passes; the 20 ms sleep gives background threads time between
			// rounds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the data as a screen does (open(flag, this)) and waits for its result. */
	protected static void load(XPSData data, int flag) {
		// A one-element array lets the anonymous listener set a flag that the lambda then reads,
		// since captured locals must be effectively final.
		boolean[] done = new boolean[1];
		data.open(flag, new XPSDataListener() {
			// Only result code 0 counts as done. Other codes leave waitFor waiting until it times
			// out, and any failure ends the test at once.
			public void dataDidFinish(int code) { done[0] |= code == 0; }
			public void dataDidFail(XException e) { throw new AssertionError(e.getMessage()); }
		});
		waitFor(() -> done[0]);
	}

	protected static XPSChannel channel(String guid) {
		return (XPSChannel)XPSService.getInstance().getData(1, guid);
	}

	/** Rows of the list, without its search header and "more" footer. */
	protected static int rows(android.widget.ListView list) {
		// For example, 5 data rows plus one header and one footer give a getCount of 7, and 7 − 1
		// − 1 = 5.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// setup() takes the activity through create, start, resume and visible, as a real launch
		// would.
		return c.setup().get();
	}


	/** Logs in to the group from Launch as a user does and returns the screen it opens. */
	protected static Launch login(String group, boolean autoLogin) {
		Launch launch = start(Launch.class, null);
		((EditText)launch.findViewById(R.id.account_content)).setText(group);
		((android.widget.CheckBox)launch.findViewById(R.id.login_automatic)).setChecked(autoLogin);
		// The click only starts the login; callers use awaitNext to pick up the screen it opens.
		launch.findViewById(R.id.login_but2).performClick();
		return launch;
	}

	/** Waits until the activity starts another one, and starts that. */
	protected static Activity awaitNext(Activity from) {
		Intent[] intent = new Intent[1];
		// getNextStartedActivity takes the recorded intent off the queue, so each started activity
		// is seen once; the assignment inside the lambda keeps it for the return.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return startIntent(intent[0]);
	}

	@SuppressWarnings("unchecked")
	protected static Activity startIntent(Intent intent) {
		try {
			// The class comes from the intent's explicit component. Robolectric only records
			// started intents, so the activity is built here.
			return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launch, group "demo", home (tab style). */
	protected static MTabLayoutActivity home() {
		// Login opens one screen, which in turn opens the tab home; the two awaitNext calls follow
		// that chain.
		return (MTabLayoutActivity) awaitNext(awaitNext(login("demo", false)));
	}

	/**
	 * Starts the screen of a home tab. Robolectric's TabHost only records the tab's intent, so it
	 * is started here as the tab would.
	 */
	protected static Activity tab(MTabLayoutActivity home, int index) {
		ShadowTabHost tabs = shadowOf(home.getTabHost());
		// Tab tags are "tab" followed by the index, for example tab0 for the first tab.
		return startIntent(shadowOf(tabs.getSpecByTag("tab" + index)).getContentAsIntent());
	}

	/** The News tab's list (tab 0) refreshed (a server-search list loads nothing by itself), and its article n tapped. */
	protected static Activity newsArticle(MTabLayoutActivity home, int n) {
		Activity news = tab(home, 0);
		android.widget.ListView list = news.findViewById(R.id.mylist);
		news.findViewById(R.id.top_refrush).performClick();
		// Waiting for more than n rows makes sure row n exists; the click position adds the header
		// count to reach it.
		waitFor(() -> rows(list) > n);
		list.performItemClick(null, list.getHeaderViewsCount() + n, 0);
		return awaitNext(news);
	}

	/** The Focus tab (tab 1), its first listed article (focus-05) tapped: its articles show the comments button. */
	protected static Activity focusArticle(MTabLayoutActivity home) {
		Activity focus = tab(home, 1);
		android.widget.ListView list = focus.findViewById(R.id.mylist);
		// The channel must show exactly two rows before the tap; the first data row comes straight
		// after the headers.
		waitFor(() -> rows(list) == 2);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		return awaitNext(focus);
	}

	/** Taps the article's comments button, which shows. */
	protected static Activity commentsOf(Activity article) {
		android.view.View button = article.findViewById(R.id.btn_view_comment);
		org.junit.Assert.assertEquals(android.view.View.VISIBLE, button.getVisibility());
		button.performClick();
		return awaitNext(article);
	}
}
