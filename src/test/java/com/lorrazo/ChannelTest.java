/*
 * Exercises the channel screens reached from the home: a news list with refresh, paging and server
 * search, local filtering and tab buttons, combo sections, top tabs, grids, cover flow, focus-news
 * and photo-headline slides, adverts kept over a restart, and a changed cached icon downloaded
 * again. Screens come from tab(home(), n) for the home tabs and from openChild for child channels,
 * whose intents are started directly. Rows and icons arrive from background loads, so each test
 * waits on waitFor for counts or files before it asserts. hasIcon ties a row's shown bitmap to the
 * pool's bitmap for the item's icon file, which proves that the icon was downloaded and used.
 */
package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.baseui.IntentExtraSharePool;
import com.lorrazo.info.XPSAdvert;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.CoverFlowActivity;
import com.lorrazo.ui.FocusNewsActivity;
import com.lorrazo.ui.GridActivity;
import com.lorrazo.ui.Launch;
import com.lorrazo.ui.ListViewActivity;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.MediaActivity;
import com.lorrazo.ui.PhotoHeadlineActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.WebViewActivity;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.widget.CoverFlow;
import com.lorrazo.xlib.ui.widget.PhotoSlide;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends AppTest {

	private static String title(ListView list, int row) {
		// Row 0 is the first data row after the list's headers; a fresh view (null convertView) is
		// built so no recycled view is read.
		View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		return ((TextView) v.findViewById(R.id.text_title)).getText().toString();
	}

	/** The row shows the item's icon file, which the data thread downloaded from the server. */
	private static boolean hasIcon(ListView list, int row, XPSData item) {
		// The same header offset as title, with the row's icon view passed on.
		return hasIcon(list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.img_icon), item);
	}

	private static boolean hasIcon(View image, XPSData item) {
		String icon = item.getIcon();
		// The icon path must name an existing file, and the ImageView must show the very bitmap
		// the pool holds for that path (compared with ==).
		return icon != null && new File(icon).isFile()
			&& ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() == XBitmapPool.getInstance().getBitmap(icon);
	}

	private static void search(Activity a, String keyword) {
		((EditText) a.findViewById(R.id.edit_keyword)).setText(keyword);
		a.findViewById(R.id.btn_search).performClick();
	}

	/** A child channel of the screen's channel, opened as a tap would (the tab's nav path uses LocalActivityManager, which throws under Robolectric). */
	private static Activity openChild(Activity parent, XPSChannel channel, String guid) {
		// Only direct children are searched, by their guid.
		for (Object child : channel.getChilds())
			if (guid.equals(((XPSData) child).getGuid()))
				return startIntent(new XPSDataIntent(parent, (XPSData) child));
		// A missing guid fails the test with that guid as the message.
		throw new AssertionError(guid);
	}

	@Test
	public void newsListRefreshesShowsIconsPagesAndSearchesServer() {
		// Tab 0 of the home is the news list.
		ListViewActivity news = (ListViewActivity) tab(home(), 0);
		ListView list = news.findViewById(R.id.mylist);
		news.findViewById(R.id.top_refrush).performClick();
		XPSChannel channel = (XPSChannel) news.getData();
		// Five rows make the first page; the first row must also show its downloaded icon.
		waitFor(() -> rows(list) == 5 && hasIcon(list, 0, (XPSData) channel.getChilds().get(0)));
		// the list shows before its load ends (icons downloaded, updateTime set, final finish):
		// "more" clicked before that end would lose its listener to it
		waitFor(() -> channel.updateTime != null);
		// 300 ms past the stamp is the margin the test allows for the load's last steps.
		waitFor(() -> System.currentTimeMillis() - channel.updateTime.getTime() > 300);
		// the refresh is over: the bar shows its logo again, not the back button hidden for it
		assertEquals(View.VISIBLE, news.findViewById(R.id.xps_logo).getVisibility());
		assertEquals(View.GONE, news.findViewById(R.id.returnBtn).getVisibility());
		Button more = news.findViewById(R.id.btn_more);
		// Each click loads one more page: 5 rows, then 10, then 12, after which the button text
		// says there is no more.
		more.performClick();
		// the button is disabled until the page's final finish
		waitFor(() -> rows(list) == 10 && more.isEnabled());
		more.performClick();
		waitFor(() -> rows(list) == 12 && more.isEnabled());
		assertEquals(news.getString(R.string.text_page_no_more), more.getText().toString());

		// Searches go to the server and replace the list's rows with the matches.
		search(news, "night clinic"); // two words: the keyword goes URL-encoded
		waitFor(() -> rows(list) == 1);
		assertTrue(title(list, 0).contains("Night clinic"));
		// The first match, after the headers, opens the article view with index 0.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertOpens(news, WebViewActivity.class, 0);
		search(news, "nomatchatall");
		// A word with no match leaves no rows.
		waitFor(() -> rows(list) == 0);
	}

	@Test
	public void topicListsFilterLocallyAndSwitchTabButtons() {
		// Tab 3 of the home holds the topic folders used as parents by several tests.
		ListViewActivity topics = (ListViewActivity) tab(home(), 3);
		XPSChannel folder = (XPSChannel) topics.getData();
		ListViewActivity local = (ListViewActivity) openChild(topics, folder, "local");
		ListView list = local.findViewById(R.id.mylist);
		waitFor(() -> rows(list) == 5);
		// Filtering is local, so the count is checked without a wait: "Elm" keeps 2 of the 5 rows.
		search(local, "Elm");
		assertEquals(2, rows(list));
		// btn_clear restores all 5 rows.
		local.findViewById(R.id.btn_clear).performClick();
		assertEquals(5, rows(list));

		// style 3, extStyle 0: a button per sub-channel above the list of the chosen one
		ListViewActivity tabs = (ListViewActivity) openChild(topics, folder, "listtabs");
		ListView tabList = tabs.findViewById(R.id.mylist);
		// The first button's channel is shown first, its first article "City team wins the derby".
		waitFor(() -> rows(tabList) == 3 && title(tabList, 0).equals("City team wins the derby"));
		((ViewGroup) tabs.findViewById(R.id.layout_tabs)).getChildAt(1).performClick();
		// The second button switches the list to its channel, shown by a different first title.
		waitFor(() -> rows(tabList) == 3 && title(tabList, 0).equals("Poetry evening at the tea house"));
	}

	@Test
	public void comboListShowsASectionPerChildChannel() {
		ListViewActivity topics = (ListViewActivity) tab(home(), 3);
		Activity combo = openChild(topics, (XPSChannel) topics.getData(), "combo");
		ListView list = combo.findViewById(R.id.mylist);
		// header, "Sport" and its 3 articles, "Tech" and its 3
		waitFor(() -> list.getCount() == 9);
		assertEquals("Sport", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_title)).getText());
		assertEquals("Tech", ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.tv_title)).getText());
		// With one header, row 6 is position 7, Tech's second article.
		assertEquals("Library lends e-readers", title(list, 6));
		list.performItemClick(null, 7, list.getAdapter().getItemId(7));
		// Position 7 opens the web view with index 1, that article's index within its channel.
		assertOpens(combo, WebViewActivity.class, 1);
	}

	@Test
	public void topTabsHoldOneTabPerChildChannel() {
		ListViewActivity topics = (ListViewActivity) tab(home(), 3);
		TabActivity top = (TabActivity) openChild(topics, (XPSChannel) topics.getData(), "tabs");
		// The shadow gives access to the tab specs by tag.
		ShadowTabHost tabs = shadowOf(top.getTabHost());
		assertNull(tabs.getSpecByTag("toptab3"));
		ShadowTabSpec spec = shadowOf(tabs.getSpecByTag("toptab1"));
		// The tab's indicator shows the child channel's title.
		assertEquals("Culture", ((TextView) spec.getIndicatorAsView().findViewById(android.R.id.title)).getText());
		// the tab's screen is started from its spec's intent (TabHost is a shadow)
		ListViewActivity culture = (ListViewActivity) startIntent(spec.getContentAsIntent());
		ListView list = culture.findViewById(R.id.mylist);
		// The Culture tab's own channel loads three articles.
		waitFor(() -> rows(list) == 3);
		assertEquals("Poetry evening at the tea house", title(list, 0));
	}

	/** The "more" tab lists the top channels past the fourth; a tap opens them (started directly, see openChild). */
	private static Activity openFromMore(String guid) {
		// Tab 4 of the home is the more list.
		ListViewActivity more = (ListViewActivity) tab(home(), 4);
		return openChild(more, (XPSChannel) more.getData(), guid);
	}

	@Test
	public void gridsShowPagedAndIconChannels() {
		GridActivity grid = (GridActivity) openFromMore("grid");
		GridView view = grid.findViewById(R.id.myGridView);
		// Nine cells; the two dots show they fill two pages.
		waitFor(() -> view.getCount() == 9);
		assertEquals(2, ((ViewGroup) grid.findViewById(R.id.layout_dots)).getChildCount());
		// Cell 2 opens channel g03; its data is taken from the shared pool by the intent's
		// x_data_hash extra.
		view.performItemClick(null, 2, 0);
		Intent tech = shadowOf(grid).getNextStartedActivity();
		assertEquals("g03", IntentExtraSharePool.getData(tech.getIntExtra("x_data_hash", 0)).getGuid());

		GridActivity icons = (GridActivity) openFromMore("icons");
		GridView iconView = icons.findViewById(R.id.myGridView);
		// Four channel cells, each with an icon.
		waitFor(() -> iconView.getCount() == 4);
		View cell = iconView.getAdapter().getView(0, null, iconView);
		assertEquals("Sport", ((TextView) cell.findViewById(R.id.text_title)).getText());
		waitFor(() -> hasIcon(iconView.getAdapter().getView(0, null, iconView).findViewById(R.id.img_icon),
			(XPSData) ((XPSChannel) icons.getData()).getChilds().get(0)));
		// Cell 3 is an article, so it opens the web view.
		iconView.performItemClick(null, 3, 0);
		assertEquals(WebViewActivity.class.getName(), shadowOf(icons).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void coverFlowShowsChildrenAndOpensTheTappedOne() {
		CoverFlowActivity cover = (CoverFlowActivity) openFromMore("cover");
		CoverFlow flow = cover.findViewById(R.id.Gallery01);
		XPSData sport = (XPSData) ((XPSChannel) cover.getData()).getChilds().get(0);
		// Four covers, the first showing Sport's downloaded icon.
		waitFor(() -> flow.getCount() == 4 && hasIcon(flow.getAdapter().getView(0, null, flow), sport));
		// Selecting cover 1 sets the title and summary labels to Culture's.
		flow.setSelection(1);
		waitFor(() -> "Culture".equals(((TextView) cover.findViewById(R.id.tv_title)).getText().toString()));
		assertEquals("Books, stage and music", ((TextView) cover.findViewById(R.id.tv_summary)).getText().toString());
		// A channel cover opens the list screen.
		flow.performItemClick(null, 1, 1);
		assertEquals(ListViewActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());

		// a reflection with no size limits (0, 0) keeps the picture's width
		Bitmap icon = XBitmapPool.getInstance().getBitmap(sport.getIcon());
		// Size limits of 0 keep the source width, so the reflection is as wide as the icon.
		assertEquals(icon.getWidth(), XBitmapPool.getInstance().createReflectionImage(icon, 0, 0, 2).getWidth());
	}

	private static void tap(View view) {
		// Both events share one down time, so they form a single gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Down and up 50 ms apart at (10, 10): a short tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void assertOpens(Activity from, Class<?> screen, int index) {
		// Only the most recent started activity is checked.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// -1 is the default, so a missing x_index fails the test.
		assertEquals(index, intent.getIntExtra("x_index", -1));
	}

	@Test
	public void focusNewsSlidesTheFirstFourThenListsTheRest() {
		// Tab 1 of the home is focus news.
		FocusNewsActivity focus = (FocusNewsActivity) tab(home(), 1);
		ListView list = focus.findViewById(R.id.mylist);
		View slide = focus.findViewById(R.id.photo_switcher);
		XPSChannel channel = (XPSChannel) focus.getData();
		// slides are the articles with icons downloaded from the server
		waitFor(() -> ((ViewGroup) focus.findViewById(R.id.layout_dots)).getChildCount() == 4 && rows(list) == 2
			&& new File(((XPSData) channel.getChilds().get(0)).getIcon()).isFile());
		// The slide shown first carries child 0's title.
		assertEquals(((XPSData) channel.getChilds().get(0)).getTitle(), ((TextView) focus.findViewById(R.id.tv_title)).getText());
		// Tapping the slide opens child 0.
		tap(slide);
		assertOpens(focus, WebViewActivity.class, 0);
		// The list holds children 4 and 5: row 1 is child 5.
		assertEquals(((XPSData) channel.getChilds().get(5)).getTitle(), title(list, 1));
		list.performItemClick(null, 2, 0);
		// Position 2, after the header, is row 1, so it opens index 5.
		assertOpens(focus, WebViewActivity.class, 5);
	}

	@Test
	public void photoHeadlineShowsArticleSlidesAndAlbumMedia() {
		MTabLayoutActivity home = home();
		PhotoHeadlineActivity photos = (PhotoHeadlineActivity) tab(home, 2);
		XPSChannel channel = (XPSChannel) photos.getData();
		// "1/4" shows the first of four slides is loaded.
		waitFor(() -> "1/4".equals(((TextView) photos.findViewById(R.id.text_page_number)).getText().toString()));
		assertEquals(((XPSData) channel.getChilds().get(0)).getTitle(), ((TextView) photos.findViewById(R.id.text_title)).getText());
		tap(photos.findViewById(R.id.photo_switcher));
		assertOpens(photos, WebViewActivity.class, 0);

		// slides given no animations (ids 0) still step to the next photo on a fling
		View layout = LayoutInflater.from(photos).inflate(R.layout.photoheadline, null);
		PhotoSlide bare = new PhotoSlide(photos, layout, R.id.photo_switcher);
		// The slides start at index 0.
		bare.setDatas(channel.getChilds(), 0);
		// -1 until onSlide reports an index.
		int[] slid = {-1};
		bare.setSlideListener(new PhotoSlide.SlideListener() {
			public void onSlide(int idx, IXDataItem data) { slid[0] = idx; }
			public void onClickItem(int idx, IXDataItem data) {}
		});
		long t = SystemClock.uptimeMillis();
		// Down at x 400, move to 300 at 20 ms, up at 250 at 40 ms: a 150 px leftward fling in 40
		// ms, which steps to slide 1.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 400, 0}, {MotionEvent.ACTION_MOVE, 300, 20}, {MotionEvent.ACTION_UP, 250, 40}})
			layout.findViewById(R.id.photo_switcher).dispatchTouchEvent(MotionEvent.obtain(t, t + e[2], e[0], e[1], 10, 0));
		assertEquals(1, slid[0]);

		// extStyle 3: a slide with a media link opens the media screen
		ListViewActivity topics = (ListViewActivity) tab(home, 3);
		// The album channel's slides carry media links.
		Activity album = openChild(topics, (XPSChannel) topics.getData(), "album");
		// "1/2": the album holds two slides.
		waitFor(() -> "1/2".equals(((TextView) album.findViewById(R.id.text_page_number)).getText().toString()));
		tap(album.findViewById(R.id.photo_switcher));
		// The tapped slide opens the media screen, not the web view.
		assertEquals(MediaActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void advertsKeepLinkAndIconAfterARestart() throws Exception {
		// The two awaitNext calls go from the login to the home.
		awaitNext(awaitNext(login("demo", true)));
		// no screen lists a style-0 channel: its refresh is run as a screen's would be
		load(channel("ads"), 3);
		// restart: the service closes; the next start logs in by itself and reads the store
		startServer();
		// Launch then goes on to the home by itself, with no login screen in between.
		awaitNext(awaitNext(start(Launch.class, null)));
		// The advert comes back from the store with its type, link and icon.
		XPSAdvert ad = (XPSAdvert) channel("ads").getChilds().get(0);
		assertEquals("ad-01", ad.getGuid());
		assertEquals(1, ad.type);
		assertTrue(ad.link.endsWith("/page/about.htm"));
		assertTrue(ad.getIconUrl().endsWith("/img/ad-01.png"));
		// The icon file must still be on disk after the restart.
		assertTrue(new File(ad.getIcon()).isFile());
	}

	/** An icon cached for a while (Etag, max-age) whose file changed on disk is downloaded again. */
	@Test
	public void changedCachedIconIsDownloadedAgain() throws Exception {
		// Starts the app so the service's cache folder exists.
		home();
		String url = "http://127.0.0.1:" + PORT + "/img/cached.png";
		File icon = new File(XPSService.getInstance().getConfig().getCachePath(), "cached.png");
		// The first download writes the icon file.
		assertTrue(new XConnection().downloadFile(url, icon.getPath()));
		// The served file's size, to compare after the second download.
		long size = icon.length();
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.addHeader("Etag", "\"v1\"");
		response.addHeader("Cache-Control", "max-age=600");
		// The cache entry for the URL gets an Etag and a lifetime of 600 seconds.
		new XUrlCache().setCache(url, response, icon.getPath());
		// The file is overwritten with 7 bytes, and its modified time is moved 5 seconds on.
		Files.write(icon.toPath(), "changed".getBytes());
		icon.setLastModified(icon.lastModified() + 5000);
		assertTrue(new XConnection().downloadFile(url, icon.getPath()));
		// Getting back the served size shows the file was fetched again rather than kept.
		assertEquals(size, icon.length());
	}
}
