package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.ui.ListViewActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.WebViewActivity;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.ui.XBitmapPool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends AppTest {

	/** Rows of the list, without its search header and "more" footer. */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String title(ListView list, int row) {
		View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		return ((TextView) v.findViewById(R.id.text_title)).getText().toString();
	}

	/** The row shows the item's icon file, which the data thread downloaded from the server. */
	private static boolean hasIcon(ListView list, int row, XPSData item) {
		View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
		String icon = item.getIcon();
		return icon != null && new File(icon).isFile() && ((BitmapDrawable) ((ImageView) v.findViewById(R.id.img_icon))
			.getDrawable()).getBitmap() == XBitmapPool.getInstance().getBitmap(icon);
	}

	private static void search(Activity a, String keyword) {
		((EditText) a.findViewById(R.id.edit_keyword)).setText(keyword);
		a.findViewById(R.id.btn_search).performClick();
	}

	/** A child channel of the screen's channel, opened as a tap would (the tab's nav path uses LocalActivityManager, which throws under Robolectric). */
	private static Activity openChild(Activity parent, XPSChannel channel, String guid) {
		for (Object child : channel.getChilds())
			if (guid.equals(((XPSData) child).getGuid()))
				return startIntent(new XPSDataIntent(parent, (XPSData) child));
		throw new AssertionError(guid);
	}

	@Test
	public void newsListRefreshesShowsIconsPagesAndSearchesServer() {
		ListViewActivity news = (ListViewActivity) tab(home(), 0);
		ListView list = news.findViewById(R.id.mylist);
		news.findViewById(R.id.top_refrush).performClick();
		waitFor(() -> rows(list) == 5 && hasIcon(list, 0, (XPSData) ((XPSChannel) news.getData()).getChilds().get(0)));
		Button more = news.findViewById(R.id.btn_more);
		more.performClick();
		waitFor(() -> rows(list) == 10);
		more.performClick();
		waitFor(() -> rows(list) == 12);
		assertEquals(news.getString(R.string.text_page_no_more), more.getText().toString());

		search(news, "library");
		waitFor(() -> rows(list) == 2);
		assertTrue(title(list, 0).contains("ibrary"));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent article = shadowOf(news).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		search(news, "nomatchatall");
		waitFor(() -> rows(list) == 0);
	}

	@Test
	public void topicListsFilterLocallyAndSwitchTabButtons() {
		ListViewActivity topics = (ListViewActivity) tab(home(), 3);
		XPSChannel folder = (XPSChannel) topics.getData();
		ListViewActivity local = (ListViewActivity) openChild(topics, folder, "local");
		ListView list = local.findViewById(R.id.mylist);
		waitFor(() -> rows(list) == 5);
		search(local, "Elm");
		assertEquals(2, rows(list));
		local.findViewById(R.id.btn_clear).performClick();
		assertEquals(5, rows(list));

		// style 3, extStyle 0: a button per sub-channel above the list of the chosen one
		ListViewActivity tabs = (ListViewActivity) openChild(topics, folder, "listtabs");
		ListView tabList = tabs.findViewById(R.id.mylist);
		waitFor(() -> rows(tabList) == 3 && title(tabList, 0).equals("City team wins the derby"));
		((ViewGroup) tabs.findViewById(R.id.layout_tabs)).getChildAt(1).performClick();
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
		assertEquals("Library lends e-readers", title(list, 6));
		list.performItemClick(null, 7, list.getAdapter().getItemId(7));
		Intent article = shadowOf(combo).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(1, article.getIntExtra("x_index", -1));
	}
}
