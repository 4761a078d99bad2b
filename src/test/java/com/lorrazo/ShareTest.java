/*
 * Shares the first news article through its share menu and checks what each channel receives.
 * Email and SMS are checked as the intents they start, and the networks through ShareActivity's
 * send button and the statuses recorded by SignInServer. openArticle runs before every test: it
 * starts the sign-in server once per JVM, clears the share accounts' singletons and opens the
 * article. When sending opens a sign-in dialog, send fetches the page's redirect by hand, passes
 * it to the dialog's WebViewClient and counts it in logins. Each test therefore shows how often it
 * had to sign in.
 */
package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrazo.share.ShareUtil;
import com.lorrazo.ui.R;
import com.lorrazo.ui.SettingActivity;
import com.lorrazo.ui.WebViewActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xpsstub.SignInServer;

/**
 * Sharing the first news article from its menu (J30): email and SMS intents, and the four
 * networks through their SDK stand-ins and twitter4j against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {
	/**
	 * These must match the article served as news item 0, since the assertions look for them in
	 * what is shared.
	 */
	static final String TITLE = "City library opens a new reading room";
	static final String TEXT = "After a year of work the east wing";
	static final String LINK = "http://127.0.0.1:18080/article/news-01";
	/**
	 * Static, so one server serves every test of the class. Its recorded statuses build up across
	 * them.
	 */
	static SignInServer signin;
	WebViewActivity article;
	/**
	 * An instance field, so JUnit's new instance per test starts the count at zero.
	 */
	int logins;

	@Before
	public void openArticle() throws Exception {
		if (signin == null) {
			// pom.xml's surefire settings point the SDK stand-ins and twitter4j at it
			signin = SignInServer.start(18090, new File("src/main/res/xml/xps_share.xml"));
		}
		// the accounts' singletons outlive a test; a fresh install has none
		for (Class<?> c : new Class<?>[] {com.weibo.net.Weibo.class, com.lorrazo.share.sinaweibo.ShareAuthV2.class,
				com.lorrazo.share.tencent.ShareAuthV2.class, com.lorrazo.share.facebook.ShareAuth.class, com.lorrazo.share.twitter.ShareAuth.class}) {
			// Clears the private static mInstance of each account class. A class without that
			// field fails setup with NoSuchFieldException.
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		article = (WebViewActivity) newsArticle(home(), 0);
		WebView page = article.findViewById(R.id.web_page);
		// The share menu takes its title, text and link from the loaded article, so sharing waits
		// until the body text is in the page.
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains(TEXT));
	}

	/** Picks the network's entry of the article's share menu. */
	private void share(int network) {
		article.findViewById(R.id.btn_share).performClick();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Menu entries are matched by item id, which equals the string resource id passed as
		// network. An id with no entry clicks nothing.
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == network)
				menu.performItemClick(null, i, network);
	}

	/** Shares to the network, types the text if given, sends from ShareActivity, signs in when its dialog opens; the toast shown. */
	private String send(int network, String... typed) throws Exception {
		share(network);
		// The network's entry starts ShareActivity, which awaitNext returns.
		Activity screen = awaitNext(article);
		for (String text : typed)
			((EditText) screen.findViewById(R.id.etContent)).setText(text);
		// The latest dialog and the toast count are noted before sending. A changed dialog then
		// means sending opened the sign-in dialog, and a higher count means the result toast
		// arrived.
		Dialog before = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(R.id.btnSend).performClick();
		if (ShadowDialog.getLatestDialog() != before) {
			// Robolectric's WebView loads nothing: the page's redirect is fetched from the stand-in
			// and handed to its client.
			WebView page = signInPage();
			HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the 302's Location header, the callback carrying the
			// sign-in result, can be read.
			c.setInstanceFollowRedirects(false);
			assertEquals(302, c.getResponseCode());
			// The WebView client handles the callback as if the page had navigated there, which
			// completes the sign-in and the pending send.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location"));
			logins++;
		}
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** AuthDialog asks for the sign-in page 100 ms after it opens; the dialog's web view. */
	private static WebView signInPage() {
		// Running the main looper 100 ms ahead lets the delayed page request happen before the
		// WebView is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search of a view tree. It returns the first WebView found, or null when there is
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (webView(((ViewGroup) v).getChildAt(i)) != null)
				return webView(((ViewGroup) v).getChildAt(i));
		return null;
	}

	private String sent() {
		return article.getString(R.string.text_send_succeed);
	}

	/** The article's text (its title first) and link; a weibo's text is cut to 140 characters. */
	private static void assertCarries(String text) {
		assertTrue(text, text.contains(TITLE) && text.contains(LINK));
	}

	@Test
	public void emailAndSmsCarryTheArticle() {
		share(R.string.text_share_email);
		// The share starts a chooser, so the real intent is read from the chooser's EXTRA_INTENT.
		Intent mail = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(TITLE));
		assertCarries(mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(TEXT));
		// the text of a link whose address holds '&' stays whole
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("also download City Stories"));
		share(R.string.text_share_sms);
		Intent sms = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The SMS goes to the bare sms: URI, leaving the recipient to the user, with the text in
		// sms_body.
		assertEquals("sms:", sms.getDataString());
		assertCarries(sms.getStringExtra("sms_body"));
	}

	@Test
	public void defaultsNearTheLimitLeaveOutTheArticlesText() throws Exception {
		article.findViewById(R.id.btn_share).performClick();
		// mShareUtil is private, and it exists once the share button has been tapped. It is
		// reached by reflection so its defaults can be set.
		Field f = WebViewActivity.class.getDeclaredField("mShareUtil");
		f.setAccessible(true);
		ShareUtil menu = (ShareUtil) f.get(article);
		// the link is charged 22 of a weibo's 140, leaving 1 for the text; 2 are left of facebook's 500
		menu.weiboDefault = "w".repeat(ShareUtil.WEIBO_TEXT_MAX - ShareUtil.SHORT_URL_LEN - 1);
		menu.contentDefault = "c".repeat(ShareUtil.FACEBOOK_TEXT_MAX - 2);
		share(R.string.text_share_sms);
		Intent sms = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The SMS takes the weibo default, so the body is those 117 characters, a space and the
		// link.
		assertEquals(menu.weiboDefault + " " + LINK, sms.getStringExtra("sms_body"));
		share(R.string.text_share_facebook);
		// 498 characters leave no room for the article's text or link, so Facebook gets the
		// default alone.
		assertEquals(menu.contentDefault, shadowOf(article).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sinaWeiboSignsInOnceUntilUnboundInSettings() throws Exception {
		// The second send reuses the bound account, so only one sign-in is counted.
		assertEquals(sent(), send(R.string.text_share_sinaweibo));
		assertEquals(sent(), send(R.string.text_share_sinaweibo));
		assertEquals(1, logins);
		// the settings screen (the title bar's settings button) lists the accounts; a tap unbinds
		SettingActivity settings = start(SettingActivity.class, new Intent(article, SettingActivity.class));
		// Account preferences are keyed by "share_" followed by the network's string resource id.
		Preference sina = settings.findPreference("share_" + R.string.text_share_sinaweibo);
		assertEquals(settings.getString(R.string.set_share_binded), sina.getSummary());
		assertEquals(settings.getString(R.string.set_share_unbinded), settings.findPreference("share_" + R.string.text_share_twitter).getSummary());
		// Tapping a bound account unbinds it, so the next send has to sign in again.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), sina);
		assertEquals(settings.getString(R.string.set_share_unbinded), sina.getSummary());
		// the user's own words, sent after the login
		assertEquals(sent(), send(R.string.text_share_sinaweibo, "My own words"));
		assertEquals(2, logins);
		List<String> statuses = signin.statuses("sinaweibo");
		// Three statuses: the two default ones, then the typed text, which replaces the default
		// entirely.
		assertEquals(3, statuses.size());
		assertCarries(statuses.get(0));
		assertEquals("My own words", statuses.get(2));
	}

	@Test
	public void tencentWeiboSendsAndShowsARefusal() throws Exception {
		assertEquals(sent(), send(R.string.text_share_tencentweibo));
		signin.setRefusing(true);
		try {
			// While the server refuses, the toast carries its refusal. The finally resets the
			// refusal so later sends and tests are unaffected.
			String refused = send(R.string.text_share_tencentweibo);
			assertTrue(refused, refused.contains("refused"));
		} finally {
			signin.setRefusing(false);
		}
		assertEquals(sent(), send(R.string.text_share_tencentweibo));
		// The refusal did not unbind the account, since the later send needed no new sign-in. It
		// recorded no status either.
		assertEquals(1, logins);
		assertEquals(2, signin.statuses("tencentweibo").size());
		assertCarries(signin.statuses("tencentweibo").get(0));
	}

	@Test
	public void facebookSignsInOnceAndPosts() throws Exception {
		assertEquals(sent(), send(R.string.text_share_facebook));
		assertEquals(sent(), send(R.string.text_share_facebook));
		assertEquals(1, logins);
		// Facebook's status is recorded as JSON, with the title in name, the text in description
		// and the link in href.
		JSONObject post = new JSONObject(signin.statuses("facebook").get(1));
		assertTrue(post.getString("name").endsWith(TITLE));
		assertCarries(post.getString("description") + post.getString("href"));
	}

	@Test
	public void twitterSignsInOnceAndTweets() throws Exception {
		assertEquals(sent(), send(R.string.text_share_twitter));
		assertEquals(sent(), send(R.string.text_share_twitter));
		assertEquals(1, logins);
		assertEquals(2, signin.statuses("twitter").size());
		assertCarries(signin.statuses("twitter").get(1));
	}

	@Test
	public void twitterSignInWithoutAVerifierShowsTheError() throws Exception {
		// the callback address alone, and with an empty verifier
		for (String query : new String[] {"", "?oauth_token=t&oauth_verifier="}) {
			share(R.string.text_share_twitter);
			Activity screen = awaitNext(article);
			screen.findViewById(R.id.btnSend).performClick();
			WebView page = signInPage();
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://share.xps.example/twitter/callback" + query);
			// Running the main looper lets the failed sign-in show its alert before the message is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screen.getString(R.string.err_connetion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}
}
