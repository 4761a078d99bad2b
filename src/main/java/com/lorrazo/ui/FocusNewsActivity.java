/*
 * Splits a channel's children between a photo slide in the list header and a list below it. The
 * slide takes the leading children, up to SLIDE_MAX, and the list gets the rest. Both click paths
 * turn their index back into a child index of the channel and open it with XPSDataIntent. showData
 * rebuilds this split on create and after every load. onResume refreshes when the cached copy of
 * the channel lacks an update time.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.uiadapter.XPSListItemAdapter;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.PhotoSlide;

import java.util.List;

/**
 * Slide display template
 *
 */
public class FocusNewsActivity extends BaseActivity {
	/**
	 * The most children the slide may take; the split point comes from the count setDatas returns.
	 */
	final static  int 				SLIDE_MAX = 4;
	
	ListView 						mList;
	PhotoSlide 						mSlide;
	protected XPSListItemAdapter 	mItemAdapter;
	
	/**
	 * While the slide has focus, list touches go to the slide's listener and are consumed, so the
	 * list does not handle them.
	 */
	View.OnTouchListener mListTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bTouchRet = false;
			if (mSlide.isFocused()) {
				bTouchRet = true;
				mSlide.getTouchListener().onTouch(v, event);
			}
			return bTouchRet;
		}
		
	};
	
	PhotoSlide.SlideListener mSlideListener = new PhotoSlide.SlideListener() {

		@Override
		public void onSlide(int index, IXDataItem item) {
			TextView view = (TextView)findViewById(R.id.tv_title);
			if (view != null) {
				view.setText(item.getTitle());
			}
		}

		@Override
		public void onClickItem(int index, IXDataItem item) {
			// The slide holds the leading children, so its index is already the channel index.
			XPSDataIntent intent = XPSDataIntent.getDataIntent(FocusNewsActivity.this, (XPSChannel)getData(), index);
			if (null != intent) {
				intent.open(FocusNewsActivity.this);
			}
		}
		
	};
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view,
				int position,
				long id) {
			
			// the slide items come before the list items in the channel
			int idx = position + (mSlide.count() - mList.getHeaderViewsCount());
			XPSDataIntent intent = XPSDataIntent.getDataIntent(FocusNewsActivity.this, (XPSChannel)getData(), idx);
			if (null != intent) {
				intent.open(FocusNewsActivity.this);
			}
			}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.focusnews_activity);
		
		showNavbar();
		
		mList = (ListView)findViewById(R.id.mylist);
		
		// Inflating against mList without attaching gives the header list layout params before
		// addHeaderView adds it.
		View headerView = getLayoutInflater().inflate(R.layout.focusnews_header, mList, false);
		mList.addHeaderView(headerView);
		
		// The branches differ only in the third constructor argument.
		if (4 == ((XPSChannel)getData()).extStyle) {
			mItemAdapter = new XPSListItemAdapter(this, true, -3);
		} else {
			mItemAdapter = new XPSListItemAdapter(this, true, -2);
		}
		mList.setAdapter(mItemAdapter);
		
		// The slide is built inside the header view, so it scrolls with the list.
		mSlide = new PhotoSlide(this, headerView, R.id.photo_switcher);
		mSlide.setPrevAnimation(R.anim.right_in, R.anim.right_out);
		mSlide.setNextAnimation(R.anim.left_in, R.anim.left_out);
		mSlide.setPilotLamp(R.id.layout_dots, R.drawable.icon_dot_dark, R.drawable.icon_dot_light);
		mSlide.setSlideListener(mSlideListener);
		mSlide.setEmptyText(this.getResources().getString(R.string.text_loading));
		
		mList.setOnItemClickListener(mItemClickListener);
		mList.setOnTouchListener(mListTouchListener);
		
		// Alternating backgrounds turn on only when this resource reads "true", in any letter
		// case.
		if ("true".equalsIgnoreCase(this.getResources().getString(R.string.focus_news_alternate_bg))) {
			mItemAdapter.setAlternateBg(this.getResources().getDrawable(R.drawable.bg_list_item_alternate1), this.getResources().getDrawable(R.drawable.bg_list_item_alternate2));
		}
		
		setUpdateIndicator(true);
		openData();
		// Children already present are shown right away, and the slide shows the loading text
		// until data arrives.
		showData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		XPSChannel channel = (XPSChannel)getData();
		XPSChannel cacheChannel = (XPSChannel)XPSService.getInstance().getData(XPSData.DATA_CHANNEL, channel.guid);
		
		if (cacheChannel != null) {
			// A refresh happens only when a cached copy exists and one of the two update times is
			// null.
			if (channel.updateTime == null || cacheChannel.updateTime == null) {
				refreshData();
			}
		}
	}

	@Override
	public void dataDidFinish(int ret) {
		showData();
		if (ret == 0) {
			// A successful load clears the loading text even when the slide received no items.
			mSlide.setEmptyText(null);
		}
		super.dataDidFinish(ret);
	}
	
	private void showData() {
		List<IXData> items = ((XPSChannel) this.getData()).getChilds();
		
		int nCount = mSlide.setDatas(items, SLIDE_MAX);
		// The current slide is kept across reloads while it is still in range; otherwise the slide
		// starts over at the first item.
		if (mSlide.currentIdx() >= 0 && mSlide.currentIdx() < mSlide.count()) {
			mSlide.showPhoto(mSlide.currentIdx(), false);
		} else {
			mSlide.showPhoto(0, false);
		}
		if (nCount > 0) {
			mSlide.setEmptyText(null);
		}
		// Example: with 10 children and nCount 4, the list gets the children at indices 4 to 9.
		mItemAdapter.setDatas(items.subList(nCount, items.size()));
		mItemAdapter.notifyDataSetChanged();
	}
}
