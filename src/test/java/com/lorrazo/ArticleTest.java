/*
 * Robolectric tests of the article and web-page screens against the local content server. They
 * cover reading articles with their images cached, reopening offline, the no-image setting and
 * reading statistics. They also cover web, search, zip and offline page channels, the link schemes
 * the web client intercepts, and the comments page. Each test reaches its screen through AppTest's
 * helpers or by starting an XPSDataIntent, and checks the shadow WebView: the last HTML passed to
 * loadDataWithBaseURL, or the last URL loaded. Tests that stop the server set the shared field to
 * null, so the next test starts a new one.
 */
package com.lorrazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.ListViewActivity;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.WebViewActivity;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.util.XException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTest {
	/**
	 * Server root, used to build expected URLs and to spot image addresses that have not yet been
	 * replaced by cache paths.
	 */
	static final String BASE = "http://127.0.0.1:" + PORT;

	MTabLayoutActivity home;

	/**
	 * The News channel loaded as its list loads it (with the given open flag), then the intent its
	 * item tap builds for article n.
	 */
	WebViewActivity openNews(XPSChannel news, int n, int flag) {
		// The channel is loaded with the caller's flag before the intent is built, so the test
		// decides whether its items come from the server or from the store.
		load(news, flag);
		return (WebViewActivity)startIntent(new XPSDataIntent(home, news, n));
	}

	WebViewActivity openNews(int n) {
		home = home();
		return (WebViewActivity)newsArticle(home, n);
	}

	static WebView web(Activity a) {
		return a.findViewById(R.id.web_page);
	}

	static String page(Activity a) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(web(a)).getLastLoadDataWithBaseURL();
		// The result is empty before any HTML has been loaded, so contains checks just keep
		// waiting.
		return d == null ? "" : d.data;
	}

	/** Waits for the article page with its images in the cache (no address left on the server). */
	static String cachedPage(Activity a, String text) {
		// All three must hold at once: the text marks the right article, a .img source marks a
		// cached image, and the absence of any server image address means every image was
		// rewritten.
		waitFor(() -> page(a).contains(text) && page(a).contains(".img\"") && !page(a).contains(BASE + "/img/"));
		return page(a);
	}

	static String cache() {
		// Image sources in the page are relative to this path, and the tests join the two to find
		// the image files.
		return XPSService.getInstance().getConfig().getCachePath();
	}

	static String fetch(String url) throws Exception {
		// Reads straight from the server, bypassing the app, to check what the server has stored.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void readArticle() {
		home = home();
		// Set before the article opens, so the WebView should take 21 as its default font size.
		XPSService.getInstance().getConfig().setFontSize(21);
		XPSChannel news = channel("news");
		WebViewActivity a = openNews(news, 0, 1);
		String html = cachedPage(a, "east wing");
		// (?s) lets .* run across line breaks; the greedy first .* means the page reduces to the
		// src of its last img tag.
		String img = html.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
		assertTrue(img, new File(cache() + img).length() > 0);
		assertEquals(21, web(a).getSettings().getDefaultFontSize());
		// The title shows the position and the total: the first of the channel's five articles.
		assertEquals("1 / 5", a.getTitleBar().getTitle());
		assertTrue(((XPSArticle)news.getChilds().get(0)).isReaded());

		a.findViewById(R.id.btn_next).performClick();
		cachedPage(a, "forty thousand visitors");
		assertEquals("2 / 5", a.getTitleBar().getTitle());
		a.findViewById(R.id.btn_prev).performClick();
		cachedPage(a, "east wing");

		// The page is blanked first, so the check proves the refresh button loaded it again and
		// does not just find the old HTML.
		web(a).loadDataWithBaseURL(null, "blank", "text/html", "utf-8", null);
		a.findViewById(R.id.btn_refresh).performClick();
		cachedPage(a, "east wing");

		View bar = a.findViewById(R.id.layout_toolbar);
		// The top button toggles the toolbar: the first tap hides it and the second shows it
		// again.
		a.findViewById(R.id.top_refrush).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		a.findViewById(R.id.top_refrush).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void articleOpensOfflineAfterFirstRead() {
		cachedPage(openNews(1), "forty thousand visitors");
		// With the server stopped, only the store and the image cache filled by the first read are
		// left.
		server.stop();
		try {   // the channel's stored items (flag 2: the store only), the article again
			String html = cachedPage(openNews(channel("news"), 1, 2), "forty thousand visitors");
			assertTrue(new File(cache() + html.replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1")).exists());
		} finally {
			server = null;   // the next test starts it again
		}
	}

	@Test
	public void noImagesWhenTheSettingSaysNone() {
		home = home();
		XPSService.getInstance().getConfig().setDownloadImage(XPSConfig.DOWNLOAD_NO);
		WebViewActivity a = openNews(channel("news"), 2, 1);
		// An empty src shows the images were left out, and no .img source shows none was cached
		// either.
		waitFor(() -> page(a).contains("<img src=\"\""));
		assertFalse(page(a).contains(".img\""));
	}

	/** J7: reading time is stored when an article closes and the data thread posts it after network use. */
	@Test
	public void readingStatisticsReachTheServer() {
		// Counted first, so the test waits only for submits made after this point.
		int before = server.statisticsSubmits();
		WebViewActivity a = openNews(0);
		cachedPage(a, "east wing");
		a.findViewById(R.id.btn_next).performClick();   // closes article 1: its time is stored
		cachedPage(a, "forty thousand visitors");
		// Up to two waits of 20 seconds each; a timeout of the first is swallowed, and the
		// assertion below fails if nothing arrived.
		for (int i = 0; i < 2 && server.statisticsSubmits() == before; i++)   // posted on the first idle round (~20 s)
			try { waitFor(() -> server.statisticsSubmits() > before); } catch (AssertionError e) { }
		// The last submitted body must name the first article's id inside an item element.
		assertTrue(server.statistics().get(server.statistics().size() - 1).contains(">news-01</item>"));
	}

	@Test
	public void webPageChannels() throws Exception {
		home = home();
		for (String guid : new String[] { "page5", "web6" }) {
			Activity a = startIntent(new XPSDataIntent(home, channel(guid)));
			// Plain page channels load their own link directly.
			assertEquals(channel(guid).link, shadowOf(web(a)).getLastLoadedUrl());
		}
		Activity search = startIntent(new XPSDataIntent(home, channel("search15")));
		EditText kw = search.findViewById(R.id.edit_keyword);
		kw.requestFocus();
		kw.setText("river");
		search.findViewById(R.id.btn_search).performClick();
		// The keyword becomes a query parameter of the search page address.
		assertEquals(BASE + "/search.htm?keyword=river", shadowOf(web(search)).getLastLoadedUrl());

		XPSChannel zip = channel("zip9");
		Activity bundle = startIntent(new XPSDataIntent(home, zip));
		// The cache URL without its first seven characters is used as a file path, and the
		// bundle's logo must sit beside it.
		waitFor(() -> zip.getCacheUrl().equals(shadowOf(web(bundle)).getLastLoadedUrl()));
		assertTrue(new File(zip.getCacheUrl().substring(7)).getParentFile().toPath().resolve("logo.png").toFile().exists());

		XPSChannel page = channel("offline9");
		Activity a = startIntent(new XPSDataIntent(home, page));
		waitFor(() -> page.getCacheUrl().equals(shadowOf(web(a)).getLastLoadedUrl()));
		File index = new File(page.getCacheUrl().substring(7));
		String html = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
		// Images in the offline page are rewritten to numbered .img files stored next to the index
		// file.
		assertTrue(html, html.contains("<img src=\"0.img\"") && new File(index.getParentFile(), "1.img").exists());
		server.stop();
		try {
			// A fresh lookup after the server has stopped must still load the page from the cache.
			XPSChannel again = channel("offline9");
			Activity b = startIntent(new XPSDataIntent(home, again));
			waitFor(() -> again.getCacheUrl().equals(shadowOf(web(b)).getLastLoadedUrl()));
		} finally {
			server = null;
		}
	}

	@Test
	public void linkSchemes() {
		home = home();
		WebViewActivity a = (WebViewActivity)startIntent(new XPSDataIntent(home, channel("web6")));
		WebViewClient client = shadowOf(web(a)).getWebViewClient();

		// open: shows the rest of the address in a new web screen; returning true means the
		// WebView does not load it itself.
		assertTrue(client.shouldOverrideUrlLoading(web(a), "open:" + BASE + "/page/about.htm"));
		Activity opened = startIntent(shadowOf(a).getNextStartedActivity());
		assertEquals(BASE + "/page/about.htm", shadowOf(web(opened)).getLastLoadedUrl());

		// The query gives a type and a guid; an unknown guid starts no screen.
		client.shouldOverrideUrlLoading(web(a), "xps://opennative?type=1&guid=news");
		assertEquals(ListViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(web(a), "xps://opennative?type=2&guid=no-such");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web(a), "xps://opennative"));   // no query: nothing opens
		assertNull(shadowOf(a).getNextStartedActivity());
		// a stored article opens in its channel: its page loads, and loads again on refresh
		load(channel("news"), 1);
		client.shouldOverrideUrlLoading(web(a), "xps://opennative?type=2&guid=news-04");
		Activity article = startIntent(shadowOf(a).getNextStartedActivity());
		waitFor(() -> page(article).contains("Sixty stalls"));
		web(article).loadDataWithBaseURL(null, "blank", "text/html", "utf-8", null);
		article.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> page(article).contains("Sixty stalls"));

		String book = "download:1," + BASE + "/books/sample.txt?title=City%20Stories";
		// A download: link registers the book, and isExists then finds it by the same link.
		client.shouldOverrideUrlLoading(web(a), book);
		assertNotNull(XPSBook.isExists(book));

		client.shouldOverrideUrlLoading(web(a), "mailto:info@example.com");
		// The mail intent arrives wrapped in another intent under EXTRA_INTENT, as a chooser does
		// it.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "info@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("message/rfc822", mail.getType());
		client.shouldOverrideUrlLoading(web(a), "tel:01012345678");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01012345678", dial.getDataString());

		// The title text is URL-decoded, so %20 becomes a space.
		client.shouldOverrideUrlLoading(web(a), "settitle:Links%20page");
		assertEquals("Links page", a.getTitleBar().getTitle());

		client.shouldOverrideUrlLoading(web(a), "xps://addtoCalendar?title=River%20festival&start=2026-12-20%2018%3A00%3A00&location=Riverside");
		// The event is recorded as an insert into the shadow content resolver, with its title
		// taken from the decoded query.
		assertEquals("River festival", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("title"));
		assertEquals(a.getString(R.string.text_add_to_calendar_ok), ShadowToast.getTextOfLatestToast());
		// a second event goes to the same calendar
		client.shouldOverrideUrlLoading(web(a), "xps://addtoCalendar?title=Book%20fair&start=2026-12-21%2010%3A00%3A00&location=Library");
		assertEquals((Integer)1, shadowOf(a.getContentResolver()).getInsertStatements().get(1).getContentValues().getAsInteger("calendar_id"));
	}

	@Test
	public void commentsPageListsPostsAndReloadsAfterOne() throws Exception {
		WebViewActivity c = (WebViewActivity)commentsOf(focusArticle(home()));
		// The comments page address carries the article link, URL-encoded, as its link parameter.
		String url = BASE + "/comments?link=" + URLEncoder.encode(BASE + "/article/focus-05", "UTF-8");
		assertEquals(url, shadowOf(web(c)).getLastLoadedUrl());

		// the comment form as FormActivity posts it
		XPSForm form = XPSService.getInstance().getForm(XPSForm.TYPE_COMMENT);
		// The form is loaded first so that its fields exist before the first one is filled in.
		load(form, 1);
		((XPSFormField)form.getChilds().get(0)).setValue("Lovely lamps");
		boolean[] posted = new boolean[1];
		XPSService.getInstance().postForm(form, new XPSDataListener() {
			public void dataDidFinish(int code) { posted[0] = true; }
			public void dataDidFail(XException e) { throw new AssertionError(e.getMessage()); }
		});
		waitFor(() -> posted[0]);
		// Reads the server's comments page directly, to prove the post was stored.
		assertTrue(fetch(url).contains("Lovely lamps"));

		// With the user marked as logged on, the screen started by the button is answered with
		// result code 1, after which the comments page must reload exactly once.
		XPSService.getInstance().setUserLogon(true);
		c.findViewById(R.id.top_refrush).performClick();   // the post-comment button
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), 1, null);
		assertEquals(1, shadowOf(web(c)).getReloadInvocations());
	}
}
