/*
 * Shows a channel's child items in a ListView, with an optional search header, a paging footer
 * with a "more" button and, for style 3 channels, a row of tab buttons that switch between child
 * data sets. onCreate builds the views through initList and opens an XPSDataIntent when an item is
 * clicked. onStart starts the load, and the dataDidFinish and dataDidFail callbacks refill the
 * adapter and re-enable the more button. The current data from getData is shared state: tabs
 * replace it with setData, and initList rebuilds the header, footer and adapter from whatever data
 * it holds, so initList must follow each setData.
 */
package com.lorrazo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.uiadapter.XPSListItemAdapter;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiStyle;
import com.lorrazo.xlib.util.XException;

import java.util.List;

public class ListViewActivity extends BaseActivity {

	protected ListView mList;	
	protected XPSListItemAdapter mItemAdapter;

	/**
	 * Kept so each bar is added at most once and can be removed again when the current channel no
	 * longer asks for it.
	 */
	protected View mSearchBar = null;
	protected View mPageBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class leaves mImpl null, no layout is set and mList and mItemAdapter stay
		// null.
		if (mImpl == null)
			return;
		setContentView(R.layout.listactivity);
		mList = (ListView) findViewById(R.id.mylist);
		showNavbar();

		// initTabBar must run before initList because it makes the first tab's data current, and
		// the list is built for that data.
		if (3 == ((XPSChannel) getData()).style)
			initTabBar();
		initList();

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
				// The position counts header views such as the search bar, so subtracting them
				// gives the adapter row, which getDataIndex maps to the index handed to
				// XPSDataIntent.
				int nIdx = mItemAdapter.getDataIndex(position
						- mList.getHeaderViewsCount());
				XPSDataIntent it = new XPSDataIntent(ListViewActivity.this,
						(XPSChannel) getData(), nIdx);
				it.open(ListViewActivity.this);
			}
		};
		mList.setOnItemClickListener(itemClickListener);
	}

	protected void onStart() {
		super.onStart();

		// Data that is already open is not reloaded, so returning to this screen keeps the loaded
		// items.
		if (getData().isOpened())
			return;

		XPSChannel chnData = (XPSChannel) this.getData();

		// Mode 2 searches through a reload with a keyword, which filter stores; with no keyword
		// yet nothing is loaded until the user searches. Other nonzero modes filter the loaded
		// children locally.
		if (2 == chnData.isWithSearch) {
			if (chnData.getSearchKeyword() == null)
				return;

			EditText et = (EditText) findViewById(R.id.edit_keyword);
			if (et != null)
				et.setText(chnData.getSearchKeyword());
		}

		setUpdateIndicator(true);
		// Only positive ids are fetched; any other id skips the load and shows the children
		// already held, as if a load had finished with flag 0.
		if (getData().getDataId() > 0) {
			openData();
		} else {
			dataDidFinish(0);
		}

	}

	protected void onDestroy() {
		// Icons held for the adapter's items are handed back to the shared pool along with the
		// adapter's mLastRefresh value.
		if (mItemAdapter != null)
			XBitmapPool.getInstance().releaseDatasIcon(
					mItemAdapter.getDatas(), mItemAdapter.mLastRefresh);

		super.onDestroy();
	}

	@Override
	public void dataDidFinish(int flag) {
		// Flag 0 re-enables the more button that morePage disabled; showList runs before the base
		// callback so the list is filled first.
		if (0 == flag && mPageBar != null) {
			Button btnMore = (Button) mPageBar.findViewById(R.id.btn_more);
			btnMore.setEnabled(true);
		}
		showList();
		super.dataDidFinish(flag);
	}

	public void dataDidFail(XException error) {
		super.dataDidFail(error);

		if (mPageBar != null) {
			Button btnMore = (Button) mPageBar.findViewById(R.id.btn_more);
			btnMore.setEnabled(true);
		}
	}

	/**
	 * Each button's tag is its child data, which lets onTabChanged find the button for the current
	 * data with findViewWithTag. Needs at least one child, because the first one becomes the
	 * current data.
	 */
	private void initTabBar() {

		View layoutTabBar = findViewById(R.id.layout_tabbar);
		layoutTabBar.setVisibility(View.VISIBLE);
		LinearLayout layoutTabs = (LinearLayout) layoutTabBar
				.findViewById(R.id.layout_tabs);

		boolean bFirst = true;
		List<IXData> items = ((XPSChannel) getData()).getChilds();
		for (IXData child : items) {
			XPSData item = (XPSData) child;
			Button btnTab = new Button(this);
			btnTab.setText(item.getTitle());
			btnTab.setTag(item);
			if (bFirst) {
				bFirst = false;
				btnTab.setBackgroundResource(R.drawable.btn_tablist_bg_selected);
			} else
				btnTab.setBackgroundResource(R.drawable.btn_tablist_bg);

			layoutTabs.addView(btnTab);
			btnTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabChanged(v);
				}
			});
		}

		this.setData((XPSData) items.get(0));
	}

	private void initList() {
		XPSChannel chnData = (XPSChannel) this.getData();
		if (-1 == chnData.getDataId()) {
			this.getTitleBar().setRightButton(""); // 我的书架不需要通用工具的隐藏按钮
		}

		// Header and footer views are added or removed while no adapter is set, which older
		// ListView versions require for addHeaderView.
		mList.setAdapter(null);

		if (chnData.isWithSearch > 0) {
			if (mSearchBar == null)
				mSearchBar = addSearchBar();

		} else if (mSearchBar != null) {
			mList.removeHeaderView(mSearchBar);
			mSearchBar = null;
		}

		if (chnData.supportPages > 0) {
			if (mPageBar == null)
				mPageBar = addPageBar();
			Button btnMore = (Button) mPageBar.findViewById(R.id.btn_more);
			String text = getResources().getString(R.string.text_page_more);
			// Every "n" in the template becomes the page size, so with supportPages 20 each "n"
			// reads "20".
			text = text.replace("n", String.valueOf(chnData.supportPages));
			btnMore.setText(text);
		} else if (mPageBar != null) {
			mList.removeFooterView(mPageBar);
			mPageBar = null;
		}

		mItemAdapter = null;
		// Icon and bookcase styles make the adapter lay items out as grid rows.
		boolean useGrid = (XPSChannel.STYLE_ICON == chnData.style || XPSChannel.STYLE_BOOKCASE == chnData.style);
		mItemAdapter = new XPSListItemAdapter(this, useGrid, chnData.extStyle);
		mList.setAdapter(mItemAdapter);
		if (4 == chnData.extStyle) // 交替背景颜色
			mItemAdapter.setAlternateBg(getResources().getDrawable(
					R.drawable.bg_list_item_alternate1), getResources()
					.getDrawable(R.drawable.bg_list_item_alternate2));

		// 设置全局背景颜色
		XUiStyle uiStyle = XPSService.getInstance().getConfig()
				.getUiStyle("main");
		if (uiStyle != null) {
			if (uiStyle.hasAttribute("globalcolor"))
				mList.setBackgroundColor(uiStyle.getColor("globalcolor"));
		}

	}

	/**
	 * The old tab is looked up by the current data before setData replaces it; after setData the
	 * same lookup finds the new tab, which is highlighted once the list is rebuilt and the load
	 * started.
	 */
	private void onTabChanged(View view) {
		View layoutTabs = findViewById(R.id.layout_tabs);
		getData().close();
		Button btnTab = (Button) layoutTabs.findViewWithTag(getData());
		btnTab.setBackgroundResource(R.drawable.btn_tablist_bg);

		this.setData((XPSData) view.getTag());
		initList();
		setUpdateIndicator(true);
		openData();

		btnTab = (Button) layoutTabs.findViewWithTag(getData());
		btnTab.setBackgroundResource(R.drawable.btn_tablist_bg_selected);
	}

	private View addSearchBar() {
		View view = getLayoutInflater().inflate(R.layout.searchbar, null);
		Button btnSearch = (Button) view.findViewById(R.id.btn_search);
		Button btnClear = (Button) view.findViewById(R.id.btn_clear);
		mList.addHeaderView(view);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListViewActivity.this.filter(false);
			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListViewActivity.this.filter(true);
			}
		});
		return view;
	}

	private View addPageBar() {
		View view = getLayoutInflater().inflate(R.layout.list_page_bar, null);
		Button btnMore = (Button) view.findViewById(R.id.btn_more);
		mList.addFooterView(view);

		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListViewActivity.this.morePage();
			}
		});
		return view;
	}

	/**
	 * Clearing empties the field and hides the clear button; in mode 2 it stops there, otherwise
	 * it restores the full child list. Searching shows the clear button only for non-empty text,
	 * then reloads with the keyword in mode 2 or filters the loaded children in the adapter.
	 */
	private void filter(boolean isClear) {
		EditText et = (EditText) findViewById(R.id.edit_keyword);
		XPSChannel chnData = (XPSChannel) this.getData();

		if (isClear) {
			et.setText(null);
			findViewById(R.id.btn_clear).setVisibility(View.GONE);

			if (2 == chnData.isWithSearch) {
				return;
			}
			mItemAdapter.setDatas(((XPSChannel) getData()).getChilds());
			mItemAdapter.notifyDataSetChanged();

		} else {
			String strText = et.getText().toString();

			Button btnClear = (Button) findViewById(R.id.btn_clear);
			btnClear.setVisibility((strText != null && strText.length() > 0) ? View.VISIBLE: View.GONE);
			
			if (2 == chnData.isWithSearch) {
				chnData.setSearchKeyword(strText);
				setUpdateIndicator(true);
				refreshData();
			} else {
				mItemAdapter.setData(chnData.getChilds(), strText);
				mItemAdapter.notifyDataSetChanged();
			}
		}

		// hide input
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the currently focused view's window token.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * A load in progress blocks this, so repeated clicks cannot request the same page twice. The
	 * button stays disabled until dataDidFinish or dataDidFail re-enables it, and the next page
	 * after getUpdatePage is requested.
	 */
	private void morePage() {
		if (getTitleBar().isUpdateIndicator())
			return;
		
		Button btnMore = (Button) mPageBar.findViewById(R.id.btn_more);
		btnMore.setEnabled(false);
		
		setUpdateIndicator(true);
		XPSChannel chnData = (XPSChannel) this.getData();
		openData(chnData.getUpdatePage() + 1);
	}

	private void showList() {
		mItemAdapter.setDatas(((XPSChannel) getData()).getChilds());
		mItemAdapter.notifyDataSetChanged();
		registerForContextMenu(mList);
		if (mPageBar != null) {
			Button btnMore = (Button) mPageBar.findViewById(R.id.btn_more);
			XPSChannel chnData = (XPSChannel) this.getData();
			// Example: 20 per page on page 2 expects up to 40 items; 35 children means the last
			// page came back short, so the button shows "no more"; 40 children keeps it clickable.
			if (chnData.supportPages * chnData.getUpdatePage() > chnData
					.getChilds().size()) {
				btnMore.setClickable(false);
				btnMore.setText(R.string.text_page_no_more);
			} else {
				String text = getResources().getString(
						R.string.text_page_more);
				text = text.replace("n",
						String.valueOf(chnData.supportPages));
				btnMore.setText(text);
				btnMore.setClickable(true);
			}
		}
	}
}
