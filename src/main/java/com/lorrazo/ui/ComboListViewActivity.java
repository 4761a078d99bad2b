/*
 * Shows a channel's children as a sectioned list. Each child XPSChannel becomes a titled section
 * holding its own children. The combo style adds a header built from the channel's extData and
 * icon and uses different row layouts. openData starts the load, and each dataDidFinish rebuilds
 * all sections. A click finds the section containing the row id and opens it through
 * XPSDataIntent.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.adapter.SimpleAdapter;
import com.lorrazo.xlib.util.XLog;

import java.util.List;

public class ComboListViewActivity extends BaseActivity {

	protected SimpleAdapter mItemAdapter;
	protected ListView mList;
	View mHeader;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity);
		showNavbar();
		mList = (ListView) findViewById(R.id.mylist);
		mList.setDividerHeight(0);

		// style 6 uses the combo list with a header
		int nExtStyle = ((XPSChannel) getData()).extStyle;
		// The header is added here, before setAdapter, so it is in place before the adapter is
		// attached.
		if (XPSChannel.EXTSTYLE_COMBO == nExtStyle) {
			mHeader = getLayoutInflater().inflate(R.layout.combolist_header, null);
			mList.addHeaderView(mHeader);
		}
		
		if (XPSChannel.EXTSTYLE_COMBO == nExtStyle) {
			mItemAdapter = new SimpleAdapter(this, R.layout.list_item_combo);
			mItemAdapter.useClassify(R.layout.list_item_classify);
		} else {
			mItemAdapter = new SimpleAdapter(this, R.layout.list_item_combo2);
			mItemAdapter.useClassify(R.layout.list_item_classify2);
		}
		mList.setAdapter(mItemAdapter);
		mList.setOnItemClickListener(mItemClickListener);
		
		if (mHeader != null)
			showHeader();
		
		setUpdateIndicator(true);
		openData();
	}
	
	/**
	 * Rebuilds the list on every callback but hides the update indicator only when flag is 0.
	 */
	public void dataDidFinish(int flag) {
		showList();
		if (flag == 0) {
			setUpdateIndicator(false);
		}
	}
	
	private void showHeader() {
		XPSChannel channel = (XPSChannel) getData();
		TextView tv = (TextView)mHeader.findViewById(R.id.tv_title);
		if (tv != null)
			tv.setText(channel.extData);
		ImageView iv = (ImageView)mHeader.findViewById(R.id.iv_icon);
		if (iv != null)
			iv.setImageBitmap(XBitmapPool.getInstance().getBitmap(channel.getIcon()));
	}
	
	private void showList() {
		List<IXData> channels = ((XPSChannel) getData()).getChilds();
		// With no children, the adapter is emptied so stale rows disappear.
		if (channels.size() < 1) {
			mItemAdapter.setDatas(null);
			mItemAdapter.notifyDataSetChanged();
		} else {
			try {
				mItemAdapter.setDatas(null);
				for (IXData item : channels) {
					// Children that are not XPSChannel are skipped, and each one that is becomes a
					// section titled by getTitle.
					if (item instanceof XPSChannel) {
						XPSChannel channel = (XPSChannel) item;
						mItemAdapter.addDatas(channel.getTitle(), channel.getChilds());
					}
				}
			} catch (Exception e) {
				XLog.error("ComboListView showlist error: ", e);
			}
			mItemAdapter.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<IXData> channels = ((XPSChannel)getData()).getChilds();
			// When a header is present, position 0 is the header and clicking it does nothing.
			if (position != 0 || mHeader == null) {
				for (IXData item : channels) {
					XPSChannel c = (XPSChannel) item;
					// Rows are matched by adapter id within each section's children. The first
					// section that contains the id wins, and the search stops there even if no
					// intent is built.
					int nIdx = c.getChilds().indexById((int) id);
					if (nIdx >= 0) {
						XPSDataIntent intent = XPSDataIntent.getDataIntent(ComboListViewActivity.this, c, nIdx);
						if (intent != null) {
							intent.open(ComboListViewActivity.this);
						}
						return;
					}
				}
			}
		}
	};
}
