/*
 * Shows the children of the current channel in a CoverFlow gallery. Changing the selection updates
 * the title and summary text views, and a click opens the chosen child. onCreate wires the adapter
 * and listeners, turns the update indicator on, starts loading and fills the adapter with the
 * children the channel already holds. dataDidFinish refills the adapter and clears the indicator
 * only on success.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.widget.CoverFlow;

import java.util.List;

public class CoverFlowActivity extends BaseActivity {
	CoverFlow.ImageAdapter 	mAdapter;
	/**
	 * The same list object is given to the adapter, so gallery positions index it directly.
	 */
	List<IXData> 			mItems;
	
	AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// Selection events can arrive before any data is loaded, or with a position past the
			// current list.
			if (mItems == null || position < 0 || position >= mItems.size()) {
				return;
			}
			
			XPSData item = (XPSData) mItems.get(position);
			
			TextView tv = (TextView) findViewById(R.id.tv_title);
			if (null != tv) {
				tv.setText(item.getTitle());
			}
			
			tv = (TextView) findViewById(R.id.tv_summary);
			if (null != tv) {
				// data type 1 is a channel
				if (XPSData.DATA_CHANNEL == item.getDataTypeId()) {
					// Only channel items update the summary, so other types leave the previous
					// text in place.
					tv.setText(((XPSChannel)item).extData);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The gallery position is used as the child index within this channel.
			XPSDataIntent intent = XPSDataIntent.getDataIntent(CoverFlowActivity.this, (XPSChannel)getData(), position);
			if (null != intent) {
				intent.open(CoverFlowActivity.this);
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coverflow_activity);
		
		showNavbar();
		CoverFlow cf = (CoverFlow)findViewById(R.id.Gallery01);
		mAdapter = new CoverFlow.ImageAdapter(this);
		cf.setAdapter(mAdapter);
		cf.setAnimationDuration(1000);
		cf.setOnItemSelectedListener(mItemSelectedListener);
		cf.setOnItemClickListener(mItemClickListener);
		
		setUpdateIndicator(true);
		openData();
		
		// Children already present are shown at once, without waiting for dataDidFinish.
		mItems = ((XPSChannel)getData()).getChilds();
		mAdapter.setDatas(mItems);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void dataDidFinish(int ret) {
		mItems = ((XPSChannel)getData()).getChilds();
		mAdapter.setDatas(mItems);
		mAdapter.notifyDataSetChanged();
		
		// A nonzero result leaves the update indicator showing.
		if (ret == 0) {
			setUpdateIndicator(false);
		}
	}
}
