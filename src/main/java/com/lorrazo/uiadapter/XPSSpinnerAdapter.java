/*
 * Adapter that shows XItem names both in the closed spinner and in its drop-down, through one
 * binding method and the two platform spinner layouts. Positions map straight to list indices and
 * serve as ids. Out-of-range positions give null items and empty text rather than exceptions.
 */
package com.lorrazo.uiadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.xlib.data.XItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter for the options of a form field: each row shows the item's Name, and
 * getItemValue gives the Value to post.
 */
public class XPSSpinnerAdapter extends BaseAdapter {
	Context 		mContext;
	LayoutInflater 	mInflater;
	/**
	 * Never null, since both the constructor and setItems(null) put an empty list here.
	 */
	List<XItem>		mItems;
	
	public XPSSpinnerAdapter(Context cnx) {
		mContext = cnx;
		mInflater = LayoutInflater.from(cnx);
		mItems = new ArrayList<XItem>(0);
	}
	
	/**
	 * The list is kept, not copied. Null clears the items.
	 */
	public void setItems(List<XItem> items) {
		// The list is shared, so a later change to it shows only after notifyDataSetChanged.
		if (items == null)
			mItems = new ArrayList<XItem>(0);
		else
			mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * @return the Value of the item at position, or null when position is out of range.
	 */
	public String getItemValue(int position) {
		XItem item = getItem(position);
		return (item == null) ? (null) : (item.Value);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public XItem getItem(int position) {
		if (position < 0 || position >= mItems.size())
			return null;
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}
	
	private View bindView(int position, View convertView, ViewGroup parent, int layout) {
		// Inflates only when no view is offered for reuse; false leaves adding the view to the
		// spinner.
		if (convertView == null)
			convertView = mInflater.inflate(layout, parent, false);
		
		// Both platform layouts are a single TextView with the id text1.
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		// Falls back to the root view when it is a TextView without that id.
		if (tv == null && convertView instanceof TextView)
			tv = (TextView)convertView;
		
		if (tv != null) {
			XItem item = getItem(position);
			// A null item or Name shows empty text, so a reused row never keeps an old label.
			tv.setText((item == null || item.Name == null) ? "" : item.Name);
		}
		
		return convertView;
	}
}
