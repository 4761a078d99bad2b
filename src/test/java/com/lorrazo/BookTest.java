package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.BookActivity;
import com.lorrazo.ui.BookInfoActivity;
import com.lorrazo.ui.BookcaseActivity;
import com.lorrazo.ui.MediaActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.dataservice.XStore;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import xpsstub.ContentServer;

/** Books and media (J24-J29), from Launch on the content server and the book-search site stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BookTest extends AppTest {

	@BeforeClass
	public static void startBookSite() {
		// the code's fixed www.shucang.com resolves to 127.0.0.1 (stubs/hosts): port 80
		ContentServer.start(80, new File("stubs/server/content"));
	}

	@Before
	public void resetRecent() throws Exception {
		// a singleton holding the previous test's store path
		Field f = XPSBookRecent.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.mylist);
	}

	/** Taps row `pos` of a channel list once it has rows and returns the screen it opens. */
	private static Activity open(Activity a, int pos) {
		waitFor(() -> list(a).getAdapter().getCount() > pos);
		list(a).performItemClick(null, pos, 0);
		return awaitNext(a);
	}

	/**
	 * Row `pos` of the home's "more" tab. Inside a tab a list opens its rows through
	 * LocalActivityManager, which throws here: the row's intent is started directly.
	 */
	private static Activity more(int pos) {
		Activity more = tab(home(), 4);
		return startIntent(XPSDataIntent.getDataIntent(more, (XPSChannel)((BaseActivity)more).getData(), pos));
	}

	/** Demo home, the "more" tab, Bookshelf (general, courseware, recent, downloading, search). */
	private static Activity bookshelf() {
		return more(6);
	}

	private static BookcaseActivity search(Activity bookcase, String word) {
		XPSBookcase data = (XPSBookcase)((BookcaseActivity)bookcase).getData();
		Object before = data.getSearchResult();
		((EditText)bookcase.findViewById(R.id.edit_keyword)).setText(word);
		bookcase.findViewById(R.id.btn_search).performClick();
		waitFor(() -> data.getSearchResult() != before && data.getSearchResult().size() == data.getChildCount());
		return (BookcaseActivity)bookcase;
	}

	/** Finds the word on the book-search site, opens the first book's info page and taps download. */
	private static XPSBook download(Activity bookshelf, String word) {
		BookcaseActivity found = search(open(bookshelf, 4), word);
		BookInfoActivity info = (BookInfoActivity)open(found, 1);
		info.findViewById(R.id.top_refrush).performClick();
		return (XPSBook)((XPSBookcase)found.getData()).getChilds().get(0);
	}

	/** The links page (demo: more, Pages, Links) following one of its links. */
	private static Activity follow(String link) {
		Activity page = open(more(3), 1);
		WebView web = page.findViewById(R.id.web_page);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.replace("${base}", "http://127.0.0.1:" + PORT));
		return page;
	}

	@Test
	public void searchBarsFindMatchingBooksWithIconsAndNoneForOtherWords() {
		// the grid home's search bar (group "grid") opens the search area with the word
		Activity grid = awaitNext(awaitNext(login("grid", false)));
		((EditText)grid.findViewById(R.id.edit_keyword)).setText("Mei");
		grid.findViewById(R.id.btn_search).performClick();
		BookcaseActivity found = (BookcaseActivity)awaitNext(grid);
		XPSBookcase bookcase = (XPSBookcase)found.getData();
		assertEquals(XPSBookcase.AREA_SHUCANG, bookcase.area);
		waitFor(() -> bookcase.getSearchResult() != null && bookcase.getSearchResult().get(1).getIcon() != null);
		assertEquals(2, bookcase.getChildCount());
		assertEquals("River Tales for Children", bookcase.getSearchResult().get(1).title);
		assertEquals(3, list(found).getAdapter().getCount()); // the search bar and two books
		// the search area's own bar: a word no book holds
		search(found, "zzz");
		assertEquals(0, bookcase.getChildCount());
		assertEquals(1, list(found).getAdapter().getCount());
	}

	@Test
	public void infoPageShowsDetailsAndDownloadCompletesWithProgressIntoBookcase() {
		Activity shelf = bookshelf();
		BookcaseActivity found = search(open(shelf, 4), "Harbour");
		BookInfoActivity info = (BookInfoActivity)open(found, 1);
		String page = shadowOf((WebView)info.findViewById(R.id.web_page)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Harbour Lights") && page.contains("Chen Hao")
				&& page.contains("/img/cover-harbor.png") && page.contains("told by the lighthouse keeper"));
		// The store is held as a slow disk would: the download runs and reports, but cannot finish.
		XStore store = XPSService.getInstance_2().getStore();
		store.transaction();
		info.findViewById(R.id.top_refrush).performClick();
		XPSBook book = (XPSBook)((XPSBookcase)found.getData()).getChilds().get(0);
		Activity downloading = open(shelf, 3);
		waitFor(() -> list(downloading).getChildCount() > 0);
		View row = list(downloading).getChildAt(0);
		assertEquals("Harbour Lights", ((TextView)row.findViewById(R.id.text_title)).getText().toString());
		ProgressBar bar = row.findViewById(R.id.progressbar);
		waitFor(() -> bar.getProgress() > 1);
		store.commit();
		waitFor(() -> bar.getProgress() == bar.getMax() && book.downloadFlag == 1);
		Activity general = open(shelf, 0);
		waitFor(() -> list(general).getAdapter().getCount() == 1);
		assertEquals(book.getDataId(), list(general).getAdapter().getItemId(0));
	}

	@Test
	public void epubOpensPagesJumpsKeepsBookmarkAndReopensAtLastPage() {
		Activity shelf = bookshelf();
		XPSBook book = download(shelf, "Quiet");
		waitFor(() -> book.downloadFlag == 1);
		Activity general = open(shelf, 0);
		waitFor(() -> list(general).getAdapter().getCount() > 0);
		list(general).performItemClick(null, 0, 0);
		ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class,
				shadowOf(general).getNextStartedActivity()).setup();
		BookActivity reader = controller.get();
		TextView text = reader.findViewById(R.id.TextView01);
		waitFor(() -> text.getText().toString().contains("Behind the old library"));
		reader.findViewById(R.id.ibtnright).performClick();
		assertTrue(text.getText().toString().contains("pond"));
		reader.findViewById(R.id.ibtnleft).performClick();
		assertTrue(text.getText().toString().contains("Behind the old library"));
		// the catalogue's third chapter, a bookmark there, then back to the first
		reader.findViewById(R.id.imgvcatalogue).performClick();
		ListView catalogue = reader.findViewById(R.id.lvcatalogue);
		catalogue.performItemClick(null, 2, 0);
		assertTrue(text.getText().toString().contains("bench"));
		reader.findViewById(R.id.imgvbookmark).performClick();
		reader.findViewById(R.id.imgvcatalogue).performClick();
		catalogue.performItemClick(null, 0, 0);
		reader.findViewById(R.id.imgvbmarks).performClick();
		ListView marks = reader.findViewById(R.id.lvbookmark);
		assertEquals(1, marks.getAdapter().getCount());
		marks.performItemClick(null, 0, 0);
		assertTrue(text.getText().toString().contains("bench"));
		// leaving keeps the position: the book reopens at the third chapter
		reader.findViewById(R.id.btnbackshelf).performClick();
		controller.pause().stop().destroy();
		BookActivity again = (BookActivity)open(open(shelf, 0), 0);
		TextView text2 = again.findViewById(R.id.TextView01);
		waitFor(() -> text2.getText().toString().contains("bench"));
	}
}
