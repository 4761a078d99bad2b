/*
 * Drives the reader app under Robolectric through its book features: searching the book-search
 * server, downloading into bookcase areas, reading text and epub books (page turns, catalogue,
 * bookmarks, settings, rotation), the download worker's restart, and media links. One content
 * server is started for the whole class, and before each test two singletons are cleared by
 * reflection so each test builds its own store and cache folders. Helpers chain screens:
 * bookshelf() reaches the shelf from the home's more tab, open() taps a row and returns the screen
 * it starts, search() and download() drive the search area and info page, and txtReader() and
 * readTxt() download a text book through the links page and open it. Work runs on background
 * threads, so each step polls with waitFor before the next one relies on its result.
 */
package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSMediaCacheMgr;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.BookActivity;
import com.lorrazo.ui.BookInfoActivity;
import com.lorrazo.ui.BookcaseActivity;
import com.lorrazo.ui.MediaActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.uiadapter.XPSDownloadItemAdapter;
import com.lorrazo.uiadapter.XPSListItemAdapter;
import com.lorrazo.xlib.dataservice.XStore;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import xpsstub.ContentServer;

/** Books and media (J24-J29), from Launch on the content server and the book-search site stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the reader's pages: text measured with real fonts, as on a device
public class BookTest extends AppTest {

	/**
	 * Runs once before any test of the class, so every test shares this one server, which serves
	 * the files under stubs/server/content.
	 */
	@BeforeClass
	public static void startBookSite() {
		// the code's fixed www.shucang.com resolves to 127.0.0.1 (stubs/hosts): port 80
		ContentServer.start(80, new File("stubs/server/content"));
	}

	/**
	 * Runs before each test: without it, a singleton made in an earlier test would keep that
	 * test's store and cache folders.
	 */
	@Before
	public void resetSingletons() throws Exception {
		// singletons holding the previous test's store and cache folders
		for (Class<?> c : new Class<?>[] {XPSBookRecent.class, XPSMediaCacheMgr.class}) {
			// getDeclaredField throws NoSuchFieldException if either class has no field named
			// instance, which then fails every test in this class.
			Field f = c.getDeclaredField("instance");
			// Needed for a field that is not public; set(null, null) then writes the static field.
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Every channel screen used here shows its rows in a ListView with id mylist; a screen without
	 * one gives null, and the caller fails with a NullPointerException.
	 */
	private static ListView list(Activity a) {
		return a.findViewById(R.id.mylist);
	}

	/** Taps row `pos` of a channel list once it has rows and returns the screen it opens. */
	private static Activity open(Activity a, int pos) {
		// Rows arrive from a background load, so the tap waits until the row exists: for pos 4 the
		// adapter must hold at least 5 rows.
		waitFor(() -> list(a).getAdapter().getCount() > pos);
		// A null view and id 0 are passed, so the list's item-click listener can only act on the
		// position.
		list(a).performItemClick(null, pos, 0);
		return awaitNext(a);
	}

	/**
	 * Row `pos` of the home's "more" tab. Inside a tab a list opens its rows through
	 * LocalActivityManager, which throws here: the row's intent is started directly.
	 */
	private static Activity more(Activity more, int pos) {
		// The intent is built from the more screen's own channel and the row position, as that
		// list would build it.
		return startIntent(XPSDataIntent.getDataIntent(more, (XPSChannel)((BaseActivity)more).getData(), pos));
	}

	/** Demo home, the "more" tab, Bookshelf (general, courseware, recent, downloading, search). */
	private static Activity bookshelf() {
		// Tab 4 of the home is "more", and its row 6 is the bookshelf.
		return more(tab(home(), 4), 6);
	}

	private static BookcaseActivity search(Activity bookcase, String word) {
		// The search area's data holds the results; the screen itself is only read through it.
		XPSBookcase data = (XPSBookcase)((BookcaseActivity)bookcase).getData();
		// The earlier result object is kept so the wait below can tell a new search result from
		// the old one by identity.
		Object before = data.getSearchResult();
		((EditText)bookcase.findViewById(R.id.edit_keyword)).setText(word);
		bookcase.findViewById(R.id.btn_search).performClick();
		// Waits for a different result object whose size equals the child count, so the list is
		// filled; a search with no match passes with size 0 and 0 children.
		waitFor(() -> data.getSearchResult() != before && data.getSearchResult().size() == data.getChildCount());
		return (BookcaseActivity)bookcase;
	}

	/** Finds the word on the book-search site, opens the first book's info page and taps download. */
	private static XPSBook download(Activity bookshelf, String word) {
		// Shelf row 4 is the search area (general 0, courseware 1, recent 2, downloading 3, search
		// 4).
		BookcaseActivity found = search(open(bookshelf, 4), word);
		// Row 0 of the search area is its search bar, so row 1 is the first book found.
		BookInfoActivity info = (BookInfoActivity)open(found, 1);
		// top_refrush on the info page is the download button.
		info.findViewById(R.id.top_refrush).performClick();
		// Child 0 of the search data is the book behind row 1, the one whose download was started.
		return (XPSBook)((XPSBookcase)found.getData()).getChilds().get(0);
	}

	/** The links page (demo: more, Pages, Links) following its links; WebView calls no client itself. */
	private static Activity follow(Activity more, String... links) {
		// Row 3 of more is Pages, and row 1 of that list is Links.
		Activity page = open(more(more, 3), 1);
		WebView web = page.findViewById(R.id.web_page);
		for (String link : links)
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.replace("${base}", "http://127.0.0.1:" + PORT));
		return page;
	}

	private static void awaitDownloads(int count) {
		// Counts stored XPSBook rows with downloadflag=1; the wait ends only when the count
		// matches exactly, e.g. 2 once both links of a test have downloaded.
		waitFor(() -> XPSService.getInstance().getStore().getDataCount(XPSBook.class, "downloadflag=1") == count);
	}

	/** The text book of the links page, downloaded into the general area: the reader its row starts. */
	private static Intent txtReader() {
		// The links page is reached from the home's more tab.
		Activity more = tab(home(), 4);
		// Only the title query parameter names the book; the .txt file is what the reader is
		// tested with.
		follow(more, "download:1,${base}/books/sample.txt?title=City%20Stories");
		awaitDownloads(1);
		// Row 0 of the bookshelf is the general area, where this download is listed.
		Activity general = open(more(more, 6), 0);
		waitFor(() -> list(general).getAdapter().getCount() > 0);
		list(general).performItemClick(null, 0, 0);
		// Returns the reader's intent unstarted, so a caller can start it or build it through an
		// ActivityController it can later rotate.
		return shadowOf(general).getNextStartedActivity();
	}

	/** The reader showing its text. */
	private static <T extends Activity> T shown(T reader) {
		// TextView01 holds the reader's text, which is filled after the screen has started.
		TextView text = reader.findViewById(R.id.TextView01);
		waitFor(() -> text.getText().length() > 0);
		return reader;
	}

	private static BookActivity readTxt() {
		// startIntent starts the reader, and shown() waits until its text is set.
		return shown((BookActivity)startIntent(txtReader()));
	}

	@Test
	public void searchBarsFindMatchingBooksWithIconsAndNoneForOtherWords() {
		// the grid home's search bar (group "grid") opens the search area with the word
		Activity grid = awaitNext(awaitNext(login("grid", false)));
		((EditText)grid.findViewById(R.id.edit_keyword)).setText("Mei Lan"); // two words: the query goes URL-encoded
		// The search opens a new screen rather than filling the home's own list.
		grid.findViewById(R.id.btn_search).performClick();
		BookcaseActivity found = (BookcaseActivity)awaitNext(grid);
		XPSBookcase bookcase = (XPSBookcase)found.getData();
		// The search lands in the AREA_SHUCANG area of XPSBookcase.
		assertEquals(XPSBookcase.AREA_SHUCANG, bookcase.area);
		// Icons come after the rows, so the wait covers the second result's icon before anything
		// is asserted.
		waitFor(() -> bookcase.getSearchResult() != null && bookcase.getSearchResult().get(1).getIcon() != null);
		// Two books found; the list below counts one more row for its search bar.
		assertEquals(2, bookcase.getChildCount());
		assertEquals("River Tales for Children", bookcase.getSearchResult().get(1).title);
		assertEquals(3, list(found).getAdapter().getCount()); // the search bar and two books
		// the search area's own bar: a word no book holds
		search(found, "zzz");
		// A word with no match leaves no children, and the list keeps only its search-bar row.
		assertEquals(0, bookcase.getChildCount());
		assertEquals(1, list(found).getAdapter().getCount());
	}

	@Test
	public void infoPageShowsDetailsAndDownloadCompletesWithProgressIntoBookcase() {
		Activity shelf = bookshelf();
		BookcaseActivity found = search(open(shelf, 4), "Harbour");
		BookInfoActivity info = (BookInfoActivity)open(found, 1);
		// The info page is shown as HTML loaded with loadDataWithBaseURL; the last such call holds
		// the page.
		String page = shadowOf((WebView)info.findViewById(R.id.web_page)).getLastLoadDataWithBaseURL().data;
		// The cover path and the escaped &amp; show the server's details written into the page as
		// HTML.
		assertTrue(page, page.contains("Harbour Lights") && page.contains("Chen Hao")
				&& page.contains("/img/cover-harbor.png") && page.contains("told by the lighthouse keeper &amp; his daughter"));
		// The store is held as a slow disk would: the download runs and reports, but cannot finish.
		XStore store = XPSService.getInstance().getStore();
		// The transaction is begun before the download starts and ended only at commit(), so the
		// row and its partial progress can be seen before the download can end.
		store.transaction();
		info.findViewById(R.id.top_refrush).performClick();
		XPSBook book = (XPSBook)((XPSBookcase)found.getData()).getChilds().get(0);
		// Shelf row 3 is the downloading area.
		Activity downloading = open(shelf, 3);
		waitFor(() -> list(downloading).getChildCount() > 0);
		View row = list(downloading).getChildAt(0);
		assertEquals("Harbour Lights", ((TextView)row.findViewById(R.id.text_title)).getText().toString());
		ProgressBar bar = row.findViewById(R.id.progressbar);
		// Progress above 1 means the download is reporting while it runs, not only at its end.
		waitFor(() -> bar.getProgress() > 1);
		store.commit();
		// After commit() the download ends: the bar reaches its maximum and the book is flagged
		// downloaded.
		waitFor(() -> bar.getProgress() == bar.getMax() && book.downloadFlag == 1);
		// a 40 MB download, 30 MB in (no file that size is served): 75%
		book.setDownloadSize(40 << 20);
		((XPSDownloadItemAdapter)list(downloading).getAdapter()).downloadProgress(book, 30 << 20);
		// Calling downloadProgress on the adapter directly sets the bar from the book's download
		// size.
		assertEquals(75, bar.getProgress());
		Activity general = open(shelf, 0);
		waitFor(() -> list(general).getAdapter().getCount() == 1);
		// The general area lists the same stored book, matched by its data id.
		assertEquals(book.getDataId(), list(general).getAdapter().getItemId(0));
	}

	@Test
	public void epubOpensPagesJumpsKeepsBookmarkAndReopensAtLastPage() {
		Activity shelf = bookshelf();
		// "Quiet" finds the epub book on the search site.
		XPSBook book = download(shelf, "Quiet");
		waitFor(() -> book.downloadFlag == 1);
		Activity general = open(shelf, 0);
		waitFor(() -> list(general).getAdapter().getCount() > 0);
		list(general).performItemClick(null, 0, 0);
		// Built through a controller so the reader can be paused, stopped and destroyed later,
		// which the reopening check relies on.
		ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class,
				shadowOf(general).getNextStartedActivity()).setup();
		BookActivity reader = controller.get();
		TextView text = reader.findViewById(R.id.TextView01);
		waitFor(() -> text.getText().toString().contains("Behind the old library"));
		// ibtnright turns to the next page, whose text holds "pond"; ibtnleft goes back to the
		// first page.
		reader.findViewById(R.id.ibtnright).performClick();
		assertTrue(text.getText().toString().contains("pond"));
		reader.findViewById(R.id.ibtnleft).performClick();
		assertTrue(text.getText().toString().contains("Behind the old library"));
		// the catalogue's third chapter, a bookmark there, then back to the first
		reader.findViewById(R.id.imgvcatalogue).performClick();
		ListView catalogue = reader.findViewById(R.id.lvcatalogue);
		// Position 2 of the catalogue is the third chapter.
		catalogue.performItemClick(null, 2, 0);
		assertTrue(text.getText().toString().contains("bench"));
		// Marks the third chapter's page, then goes back to chapter one so the jump from the
		// bookmark list is seen to move.
		reader.findViewById(R.id.imgvbookmark).performClick();
		reader.findViewById(R.id.imgvcatalogue).performClick();
		catalogue.performItemClick(null, 0, 0);
		reader.findViewById(R.id.imgvbmarks).performClick();
		ListView marks = reader.findViewById(R.id.lvbookmark);
		// Exactly one bookmark is listed after one tap.
		assertEquals(1, marks.getAdapter().getCount());
		marks.performItemClick(null, 0, 0);
		assertTrue(text.getText().toString().contains("bench"));
		// leaving keeps the position: the book reopens at the third chapter
		reader.findViewById(R.id.btnbackshelf).performClick();
		// Drives the reader's end of life, which must keep its position for the reopening below.
		controller.pause().stop().destroy();
		// Shelf row 0 (general), then the book's row 0, starts a new reader.
		BookActivity again = (BookActivity)open(open(shelf, 0), 0);
		TextView text2 = again.findViewById(R.id.TextView01);
		waitFor(() -> text2.getText().toString().contains("bench"));
	}

	/** The titles a bookcase lists. */
	private static String titles(Activity bookcase) {
		// The rows of the screen's list, read through its adapter's data items.
		XPSListItemAdapter rows = (XPSListItemAdapter)list(bookcase).getAdapter();
		// Rows come from a background load, so at least one must be there before the titles are
		// read.
		waitFor(() -> rows.getCount() > 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			sb.append(i > 0 ? ", " : "").append(rows.getItemData(i).getTitle());
		return sb.toString();
	}

	@Test
	public void bookcaseAreasListTheirBooksAndWhatWasRead() {
		Activity more = tab(home(), 4);
		// Both links are followed on one links page; the number after download: matches the area
		// the book is listed in below (1 general, 2 courseware).
		follow(more, "download:1,${base}/books/sample.txt?title=City%20Stories",
				"download:2,${base}/books/garden.epub?title=The%20Quiet%20Garden");
		// Both downloads must be stored before the areas are opened.
		awaitDownloads(2);
		Activity shelf = more(more, 6);
		// Each area lists only its own book.
		assertEquals("City Stories", titles(open(shelf, 0)));
		assertEquals("The Quiet Garden", titles(open(shelf, 1)));
		// Row 5 of more lists books from every area, so both show.
		assertEquals(2, list(more(more, 5)).getAdapter().getCount()); // "Books": all areas
		// Opens the courseware book, which puts it in the recent area.
		BookActivity reader = (BookActivity)open(open(shelf, 1), 0);
		waitFor(() -> ((TextView)reader.findViewById(R.id.TextView01)).getText().length() > 0);
		// Shelf row 2 is recent: only the book opened above is listed, not the one never read.
		assertEquals("The Quiet Garden", titles(open(shelf, 2)));
	}

	/** Opens the reading settings from the reader, taps the given choices and returns with them. */
	private static void settings(BookActivity reader, int... choices) {
		// imgbtnoption starts the settings screen; its intent is taken from the reader's started
		// activities.
		reader.findViewById(R.id.imgbtnoption).performClick();
		Intent next = shadowOf(reader).getNextStartedActivity();
		Activity settings = startIntent(next);
		for (int id : choices)
			settings.findViewById(id).performClick();
		settings.findViewById(R.id.returnBtn).performClick();
		// Tapping return must finish the settings screen.
		assertTrue(settings.isFinishing());
		// The result is handed to the reader by hand with the same intent, so the reader applies
		// the new settings as on a real return.
		shadowOf(reader).receiveResult(next, Activity.RESULT_OK, null);
	}

	@Test
	public void newTextSizeColourAndBackgroundShowInReader() {
		BookActivity reader = readTxt();
		settings(reader, R.id.ibtntsizeb, R.id.ibtntcolorred, R.id.ibtnbcolorbrown);
		TextView text = reader.findViewById(R.id.TextView01);
		// 20 sp scaled by the display's scaledDensity, e.g. 20 px at a density of 1; the 0.01
		// tolerance covers float rounding.
		assertEquals(20 * reader.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
		assertEquals(reader.getResources().getColor(R.color.tcolor_red), text.getCurrentTextColor());
		// The background is read as a ColorDrawable; any other drawable makes this cast throw.
		assertEquals(reader.getResources().getColor(R.color.bgcolor_brown), ((ColorDrawable)text.getBackground()).getColor());
	}

	/** The text of the reader's page, `lines` lines from the top line it is scrolled to. */
	private static String page(TextView text, int lines) {
		// The condition always holds: only the pass through waitFor is wanted before the layout is
		// read.
		waitFor(() -> true);
		Layout l = text.getLayout();
		// The line at the current scroll offset is the page's top line.
		int top = l.getLineForVertical(text.getScrollY());
		return text.getText().subSequence(l.getLineStart(top), l.getLineEnd(Math.min(top + lines, l.getLineCount()) - 1)).toString();
	}

	/** Turns a page by the reader's button; the page number shown, once the text has scrolled to that page's top. */
	private static String turn(BookActivity reader, int button) {
		// The page number shows at once; the scroll to that page may come later.
		reader.findViewById(button).performClick();
		TextView text = reader.findViewById(R.id.TextView01);
		String shown = ((TextView)reader.findViewById(R.id.tvpage)).getText().toString();
		// The number before the slash is the page: "3/7" with 10 lines a page gives a top line of
		// (3 - 1) * 10 = 20.
		int top = (Integer.parseInt(shown.split("/")[0]) - 1) * text.getMaxLines();
		// Waits until the text is scrolled so that line is at the top.
		waitFor(() -> text.getScrollY() == text.getLayout().getLineTop(top));
		return shown;
	}

	/** The pages of the text as laid out on the screen. */
	private static int pages(TextView text) {
		// The layout must be as wide as the view's text area, so the page count is taken at the
		// current width, which matters after a rotation.
		waitFor(() -> text.getLayout() != null
				&& text.getLayout().getWidth() == text.getWidth() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight());
		// Rounds up: 23 lines at 10 a page give (23 + 9) / 10 = 3 pages.
		return (text.getLayout().getLineCount() + text.getMaxLines() - 1) / text.getMaxLines();
	}

	@Test
	public void pagesStopAtTheEndsAndCountThePagesTheTextFills() {
		BookActivity reader = readTxt();
		TextView text = reader.findViewById(R.id.TextView01), page = reader.findViewById(R.id.tvpage);
		int pages = pages(text);
		assertEquals("1/" + pages, page.getText().toString());
		// before the first page: it stays, and the next turn goes on
		assertEquals("1/" + pages, turn(reader, R.id.ibtnleft));
		assertEquals("2/" + pages, turn(reader, R.id.ibtnright));
		// the bar's range is the pages; past the last page it stays, and the previous turn goes back
		SeekBar bar = reader.findViewById(R.id.SeekBar01);
		// The seek bar's range is the page count, so its maximum is the last page.
		bar.setProgress(pages);
		// setProgress alone does not call the listener's onStopTrackingTouch, so it is called here
		// as a finished drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// On the last page a turn forward keeps it, and the turn back gives the page before.
		assertEquals(pages + "/" + pages, turn(reader, R.id.ibtnright));
		assertEquals((pages - 1) + "/" + pages, turn(reader, R.id.ibtnleft));
	}

	@Test
	public void turningTheDeviceKeepsTheTextShownAndFitsPagesAndTapZonesToTheWidth() {
		// A controller is needed for configurationChange below.
		ActivityController<BookActivity> reading = Robolectric.buildActivity(BookActivity.class, txtReader()).setup();
		TextView text = shown(reading.get()).findViewById(R.id.TextView01);
		SeekBar bar = reading.get().findViewById(R.id.SeekBar01);
		// Moving the bar to its maximum and ending the drag goes to the last page.
		bar.setProgress(bar.getMax());   // the last page
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// The first line of the last page, to be found again after the rotation.
		String top = page(text, 1);
		// turned: the screen is made again in landscape, counts the pages at its width and shows the same text
		RuntimeEnvironment.setQualifiers("+land");
		// visible() makes the new screen's views visible so its layout can be measured.
		reading.configurationChange().visible();
		BookActivity turned = shown(reading.get());
		TextView text2 = turned.findViewById(R.id.TextView01);
		// Pages are counted again at the landscape width.
		int pages = pages(text2);
		assertTrue(((TextView)turned.findViewById(R.id.tvpage)).getText().toString().endsWith("/" + pages));
		// The new page, taken whole, still holds the line seen at the top before.
		assertTrue(page(text2, text2.getMaxLines()).contains(top));
		// turned back in place (called directly: the manifest has the screen made again): the tap zones
		// follow the portrait width, so a tap in its middle hides the toolbar
		RuntimeEnvironment.setQualifiers("+port");
		turned.onConfigurationChanged(turned.getResources().getConfiguration());
		// The tap is 20 px left of the portrait centre at y 100; it falls in the middle zone only
		// if the zones follow the portrait width.
		turned.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, turned.getResources().getDisplayMetrics().widthPixels / 2 - 20, 100, 0));
		assertEquals(View.GONE, turned.findViewById(R.id.llbottombar).getVisibility());
	}

	@Test
	public void pagesByTapsAndSeekBarAndFindTheTextAgainAfterTheSizeChanges() {
		BookActivity reader = readTxt();
		TextView text = reader.findViewById(R.id.TextView01), page = reader.findViewById(R.id.tvpage);
		// Smaller text, so fewer pages: the text then fills four.
		settings(reader, R.id.ibtntsizes);
		// x 1000 is in the right tap zone, which turns to the next page.
		reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000, 100, 0)); // a tap on the right
		assertEquals("2/4", page.getText().toString());
		// The top line of page 2, where the bookmark is placed next.
		String marked = page(text, 1);
		reader.findViewById(R.id.imgvbookmark).performClick();
		SeekBar bar = reader.findViewById(R.id.SeekBar01);
		// Progress 0 with the drag ended turns to page 1.
		bar.setProgress(0);   // dragged fully left: the first page
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("1/4", page.getText().toString());
		// bigger text: the bookmark's text is now on a later page
		settings(reader, R.id.ibtntsizeb);
		reader.findViewById(R.id.imgvbmarks).performClick();
		((ListView)reader.findViewById(R.id.lvbookmark)).performItemClick(null, 0, 0);
		// The bookmark finds its page by its text: with bigger text that text is on a later page,
		// and the page shown must hold it.
		assertTrue(page(text, text.getMaxLines()).contains(marked));
		// smaller text from the last page: its text is found again among the fewer pages
		bar.setProgress(bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		String last = page(text, 1);
		settings(reader, R.id.ibtntsizes);
		// After a return to the smaller size there are fewer pages, yet the page shown still holds
		// the old last page's top line.
		assertTrue(page(text, text.getMaxLines()).contains(last));
	}

	/** A book of the stand-in's books folder, to be downloaded into the cache. */
	private static XPSBook book(String name) {
		// A book built by hand, without the store or a screen.
		XPSBook book = new XPSBook();
		book.link = "http://127.0.0.1:" + PORT + "/books/" + name;
		// The file goes into the cache folder of the running service, so home() must run first.
		book.file = XPSService.getInstance().getConfig().getCachePath() + name;
		return book;
	}

	@Test
	public void downloadQueuedRightAfterAStopIsTakenByOneWorker() throws Exception {
		// Starts the app so the service and its config exist.
		home();
		XPSDownloader downloads = XPSDownloader.getInstance();
		downloads.setWaitStart(false);
		// Two files served from the server's books folder.
		XPSBook first = book("sample.txt"), second = book("garden.epub");
		downloads.addTask(first);
		// The first download must end before the worker's idle state is awaited.
		waitFor(() -> first.downloadFlag == 1);
		// The worker thread is read from the downloader's private field thread.
		Field f = XPSDownloader.class.getDeclaredField("thread");
		f.setAccessible(true);
		Thread worker = (Thread)f.get(downloads);
		// WAITING means the worker is idle after the first download.
		waitFor(() -> worker.getState() == Thread.State.WAITING);
		// An array so the lambda can count.
		int[] starts = new int[1];
		// The proxy counts downloadStart calls and returns null for any other listener method.
		second.setDownloadListener((XPSDownloadListener)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {XPSDownloadListener.class}, (p, m, a) -> m.getName().equals("downloadStart") ? starts[0]++ : null));
		// the worker is stopped and a download queued before it has left its wait, as a quick restart does
		synchronized (worker) {
			downloads.stopThread();
			downloads.addTask(second);
		}
		waitFor(() -> second.downloadFlag == 1);
		worker.join(5000);
		// Exactly one downloadStart means the second task ran once, not twice.
		assertEquals(1, starts[0]);
		// After the join, the stopped worker must have ended.
		assertFalse(worker.isAlive());
	}

	@Test
	public void mediaDownloadsWithPercentAndOpensByType() {
		// The open: link goes through the links page's WebViewClient.
		Activity page = follow(tab(home(), 4), "open:${base}/files/harbour.mp3");
		// open: shows the link in a new page, which hands a media link to the media screen
		MediaActivity media = (MediaActivity)awaitNext(awaitNext(page));
		Intent[] view = new Intent[1];
		// The assignment inside the lambda keeps the intent that ended the wait.
		waitFor(() -> (view[0] = shadowOf(media).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("audio/*", view[0].getType());
		assertTrue(view[0].getData().getPath().endsWith(".mp3"));
		// The rate label shows a whole percentage, e.g. "100%".
		assertTrue(((TextView)media.findViewById(R.id.tv_rate)).getText().toString().matches("\\d+%"));
		// The media screen finishes once it has handed the file to a viewer.
		assertTrue(media.isFinishing());
	}
}
