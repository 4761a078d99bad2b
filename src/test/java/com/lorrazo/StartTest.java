/*
 * Covers what happens from Launch onward: group login to a tab or grid home, refused groups,
 * offline reading when the server is down, auto-login, upgrade prompts and exit. A few checks of
 * configuration, data binding, store failures and the background log are included. Two awaitNext
 * calls after login pass through MainActivity to the home. resetService between two starts acts as
 * a relaunch that keeps the saved data. Dialog checks read Robolectric's latest alert dialog, so a
 * test that expects a second one first resets it.
 */
package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.Launch;
import com.lorrazo.ui.MGridLayoutActivity;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.MainActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.WebViewActivity;
import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.statistics.XStatistic;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	/**
	 * Returns the latest alert dialog, which may be an old one. Tests expecting a new dialog reset
	 * ShadowAlertDialog first.
	 */
	private static AlertDialog awaitDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the work the button's click posts, such as starting the next
		// activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartShowsGroupLogin() {
		Launch launch = start(Launch.class, null);
		EditText group = launch.findViewById(R.id.account_content);
		assertNotNull(group);
		assertEquals("", group.getText().toString());
		// no group yet: the auto-login flag is still set and saved
		XPSConfig config = XPSService.getInstance().getConfig();
		// Set and read back before any group is chosen, to show the flag is stored even then.
		config.setAutoLogin(true);
		assertTrue(config.isAutoLogin());
	}

	@Test
	public void groupLoginReachesTabHome() {
		MTabLayoutActivity home = home();
		ShadowTabHost tabs = shadowOf(home.getTabHost());
		// 13 top channels: four tabs, then "more" holding the rest
		assertNotNull(tabs.getSpecByTag("tab0"));
		assertNotNull(tabs.getSpecByTag("tab4"));
		assertEquals(13, XPSService.getInstance().getTopChannels().size());
	}

	@Test
	public void groupLoginReachesGridHome() {
		Activity home = awaitNext(awaitNext(login("grid", false)));
		assertTrue(home instanceof MGridLayoutActivity);
		// nine channels a page, the settings channel taken out for the settings button
		GridView grid = home.findViewById(R.id.myGridView);
		// The settings channel is left out of the grid because the title bar's button opens
		// settings.
		assertEquals(9, grid.getAdapter().getCount());
		assertNotNull(home.findViewById(R.id.edit_keyword));
	}

	@Test
	public void emptyOrUnknownGroupIsRefused() {
		// An empty group is refused locally with a toast. An unknown one goes to the server and
		// comes back as a retry dialog.
		Launch launch = login("", false);
		assertEquals(launch.getString(R.string.login_show), ShadowToast.getTextOfLatestToast());
		((EditText)launch.findViewById(R.id.account_content)).setText("nosuch");
		launch.findViewById(R.id.login_but2).performClick();
		AlertDialog dialog = awaitDialog();
		assertEquals("重新输入", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// No activity is started while the group is refused.
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void serverDownOffersStoredData() {
		// Logs in once so the grid group's data is stored. The service is then reset and the
		// server stopped, so the next start cannot reach it.
		awaitNext(awaitNext(login("grid", false)));
		resetService();
		server.stop();
		server = null;
		Launch launch = start(Launch.class, null);
		assertEquals("grid", ((EditText)launch.findViewById(R.id.account_content)).getText().toString());
		launch.findViewById(R.id.login_but2).performClick();
		AlertDialog dialog = awaitDialog();
		// With the server unreachable, the dialog's positive button offers reading offline from
		// the stored data.
		assertEquals("离线阅读", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(awaitNext(awaitNext(launch)) instanceof MGridLayoutActivity);
		// The top channels come from the store, not the server.
		assertEquals(12, XPSService.getInstance().getTopChannels().size());
	}

	@Test
	public void savedGroupWithAutoLoginGoesStraightHome() {
		// Saves the group with auto-login on. After a reset, Launch shows its lyWin layout instead
		// of the form and goes home with no click.
		awaitNext(awaitNext(login("demo", true)));
		resetService();
		Launch launch = start(Launch.class, null);
		assertNotNull(launch.findViewById(R.id.lyWin));
		assertTrue(awaitNext(awaitNext(launch)) instanceof MTabLayoutActivity);
	}

	@Test
	public void userAgentNamesTheOsReleaseNotTheModemVersion() {
		Launch launch = start(Launch.class, null);
		// Setting a device software version makes sure the user agent would show it if that were
		// read. The OS release must appear in its place.
		shadowOf((TelephonyManager)launch.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceSoftwareVersion("01");
		String agent = XPSService.getInstance().getConfig().getConnectionUserAgent();
		assertTrue(agent, agent.contains("(Android;" + Build.VERSION.RELEASE + ";"));
	}

	/** A data class with a boxed number, filled from attributes and read back into them. */
	public static class Counted extends XStatistic {
		public Integer count;
	}

	@Test
	public void boxedIntegerFieldsAreFilledAndRead() {
		Counted data = new Counted();
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("count", "7");
		data.setAttributes(attributes);
		assertEquals(Integer.valueOf(7), data.count);
		data.count = 8;
		data.getAttributes(attributes);
		assertEquals("8", attributes.get("count"));
	}

	@Test
	public void applyOpensApplyPageThatStaysOpen() {
		Launch launch = start(Launch.class, null);
		// login_but1 opens the apply page, which must still be open after starting, on the
		// configured apply URL.
		launch.findViewById(R.id.login_but1).performClick();
		Activity page = awaitNext(launch);
		assertTrue(page instanceof WebViewActivity);
		assertFalse(page.isFinishing());
		String url = shadowOf((WebView)page.findViewById(R.id.web_page)).getLastLoadedUrl();
		assertEquals(XPSService.getInstance().getConfig().getApplyUrl(), url);
	}

	@Test
	public void newerVersionsAskForUpgrade() {
		Launch launch = login("upgrade", false);
		AlertDialog optional = awaitDialog();
		assertEquals(launch.getString(R.string.upgrade_prompt), shadowOf(optional).getMessage().toString());
		// The optional upgrade can be declined, and the start then continues to MainActivity.
		click(optional, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(awaitNext(launch) instanceof MainActivity);

		resetService();
		// Clears the first dialog so awaitDialog waits for the forced one.
		ShadowAlertDialog.reset();
		launch = login("forced", false);
		AlertDialog forced = awaitDialog();
		assertEquals(launch.getString(R.string.new_version_msg), shadowOf(forced).getMessage().toString());
		while (shadowOf(launch).getNextStartedActivity() != null);
		click(forced, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(launch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting the forced upgrade views the configured upgrade URL.
		assertEquals(XPSService.getInstance().getConfig().getUpgradeUrl(), view.getDataString());
	}

	@Test
	public void exitClosesTheService() {
		Activity main = awaitNext(login("demo", false));
		Intent[] intent = new Intent[1];
		// The home is built with its own controller so the test can destroy it. Its intent is the
		// one MainActivity starts.
		waitFor(() -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
		ActivityController<MTabLayoutActivity> home = Robolectric.buildActivity(MTabLayoutActivity.class, intent[0]).setup();
		// Back on the home asks for confirmation, and accepting finishes the home.
		home.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.get().isFinishing());
		// Destroying the finished home closes the service and its store.
		home.destroy();
		assertFalse(XPSService.getInstance().isOpened());
		assertFalse(XPSService.getInstance().getStore().isOpen());
	}

	@Test
	public void requestParamsFromAnyContext() {
		// Built on the application context, not an activity, and the request parameters must still
		// be made.
		XConfig config = new XConfig(RuntimeEnvironment.getApplication());
		config.setConnectionAddOnsParams();
		assertTrue(config.ConnectionAddOnsParams.startsWith("lang="));
	}

	/** Failures in the store come back as results, end their transaction, and leave no store open. */
	@Test
	public void storeFailuresAreReported() {
		home();
		XStore store = XPSService.getInstance().getStore();
		XPSMedia media = new XPSMedia();	// media have no table
		// Saving a type with no table returns an error code instead of throwing.
		assertEquals(77824, store.saveData(media, XStore.FLAG_NEW));
		media.setUpdateFlag(2);
		// A batch save with update flag 2 throws. transaction() then succeeds because the failed
		// batch ended its own transaction, and rollback ends the new one.
		assertThrows(SQLiteException.class, () -> store.saveDatas(new ArrayList<XPSMedia>(Arrays.asList(media))));
		assertTrue(store.transaction());
		store.rollback();

		String path = XPSService.getInstance().getConfig().getPrivateStorePath();
		XStore made = new XStore();
		made.init(path + "made/");
		// The create fails and leaves the store closed instead of open and half made.
		assertFalse(made.create(1, new ArrayList<String>(Arrays.asList("CREATE TABLE idset (name)"))));
		assertFalse(made.isOpen());
		// A directory is made where the database file would go, so the store cannot be created
		// there.
		new File(path + "unmade/x.db").mkdirs();
		made.init(path + "unmade/");
		assertFalse(made.create(1, new ArrayList<String>()));
	}

	@Test
	public void backgroundRefreshLogAndCrash() throws Exception {
		// Closes the log file before home() starts the app again.
		XLog.getInstance().closeFile();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// Set before home(), so the app's own handler, installed later, must hand the crash on to
		// this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		home();
		XPSConfig config = XPSService.getInstance().getConfig();
		// the last refresh two minutes ago, every minute: the data thread refreshes on its next
		// idle check (about 100 s)
		String old = "2000-01-01 00:00:00";
		config.setConfig("update-time", old);
		// The data thread checks about every 100 s. A refresh replaces the old time, and the wait
		// allows up to 150 s.
		waitFor(() -> !old.equals(config.getStrConfig("update-time")), 150000);

		Thread crash = new Thread(() -> { throw new IllegalStateException("crash for the log"); });
		crash.start();
		crash.join();
		assertEquals("crash for the log", handedOn.get(0).getMessage());
		// The log file is named by the app_code string resource, under lorrazo/logs on external
		// storage.
		File log = new File(Environment.getExternalStorageDirectory(), "lorrazo/logs/" + launchCode() + ".log.txt");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("update config OK."));
		assertTrue(text.contains("crash for the log"));
	}

	private static String launchCode() {
		return XPSService.getInstance().getContext().getString(R.string.app_code);
	}
}
