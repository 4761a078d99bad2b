/*
 * Inflates one row layout for each data item and the classify layout for each header row, and can
 * add a fixed extra view as the last row. When editing is enabled, each row is an edit-mode layout
 * whose ViewStub receives the item layout. Holders are cached in the row view's tag. Progress-bar
 * visibility for each item is kept in a map keyed by the item's guid and applied every time the
 * row is bound.
 */
package com.lorrazo.xlib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;

import java.util.HashMap;

public class SimpleAdapter extends BaseArrayAdapter {

	/**
	 * cnx must be an Activity, because the cast throws otherwise.
	 */
	public SimpleAdapter(Context cnx, int layoutId) {
		super();
		mInflater = ((Activity) cnx).getLayoutInflater();
		mLayout = layoutId;
		mProgressBars = new HashMap<String, Integer>();
		mAddOnsView = null;
	}
	
	public void setAddOnsView(View view){
		mAddOnsView = view; 
	}
	
	/**
	 * Rows are disabled while in edit mode, for the extra view (position equal to the data count)
	 * and for header rows.
	 */
	@Override
	public boolean isEnabled(int position) {
		if(mEditMode)
			return false;
		
		if(position < 0 || position >= super.getCount())
			return false;
		
		Item item = (Item) getItem(position);
		return item.Data != null;
	}
	
	@Override
	public int getCount() {
		if(mAddOnsView != null)
			return super.getCount() + 1;
		return super.getCount();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the add-ons view is shown as an extra row after the data items
		if(mAddOnsView != null && position == super.getCount())
			return mAddOnsView;
		
		View ret;
		Item item = (Item) getItem(position);
		if(FLAG_CLASSIFY == item.Flags) {
			// Header rows are inflated fresh each time and never recycled. The layout must be a
			// TextView itself or contain tv_title.
			ret = mInflater.inflate(mClassifyLayout, parent, false);
			TextView tv;
			if(ret instanceof TextView)
				tv = (TextView) ret;
			else
			tv = (TextView) ret.findViewById(Res.id.tv_title);
			
			tv.setText(item.Title);
			return ret;
		}
		
		// A recycled view without a tag, such as a header row, is not reused for a data row.
		if(convertView == null || convertView.getTag() == null) {
			if(this.canEdit()) {
				convertView = mInflater.inflate(Res.layout.list_item_editmode, parent, false);
				ViewStub vs = (ViewStub) convertView.findViewById(Res.id.vs_list_item);
				vs.setLayoutResource(mLayout);
				vs.inflate();
			}
			else
				convertView = mInflater.inflate(mLayout, parent, false);
		}
		
		SimpleViewHolder vh = (SimpleViewHolder) convertView.getTag();
		if(vh == null) {
			vh = new SimpleViewHolder(convertView);
			if(canEdit()) {
				vh.setEdit(convertView);
	            
	            this.setEditListener(vh);
			}
			
			convertView.setTag(vh);
		}
		
		this.showEdit(vh, position);
		
		if(vh.tvTitle != null) vh.tvTitle.setText(this.getDataTitle(position));
		if(vh.tvSummary != null) vh. tvSummary.setText(this.getDataSummary(position));
		
		if(vh.ivIcon != null) {
			ImageView iv = vh.ivIcon;
			Bitmap img = getDataIcon(position);
			if(img != null) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(0);
				iv.setImageBitmap(img);
			} else {
				iv.setImageBitmap(null);
				if(mShowDefaultIcon) {
					// The large default icon is used only when that resource exists and the row's
					// layout height is at least 100 pixels.
					if(Res.drawable.icon_default_b > 0 && convertView.getLayoutParams().height >= 100)
						iv.setImageResource(Res.drawable.icon_default_b);
					else
						iv.setImageResource(Res.drawable.xps_icon_no);
				} else {
					iv.setVisibility(View.GONE);
				}
			}
		}

		if(vh.pbar != null) {
			// The item's guid is the key used by setProgressBarVisibility.
			Integer progress = mProgressBars.get(getItemData(position).getGuid());
			if(progress != null) {
				// With default icons off, a hidden icon is made visible while its progress bar
				// shows.
				if(!mShowDefaultIcon && vh.ivIcon != null) {
					if(progress == View.VISIBLE)
						vh.ivIcon.setVisibility(View.VISIBLE);
				}
				vh.pbar.setVisibility(progress);
			} else {
				vh.pbar.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * visible takes a View visibility constant such as View.VISIBLE or View.GONE; a later call for
	 * the same guid replaces the earlier value.
	 */
	public void setProgressBarVisibility(String guid, int visible) {
		mProgressBars.put(guid, new Integer(visible));
	}
	
	@Override
	public String getDataClassify(IXDataItem xd) {
		return null;
	}

	@Override
	public String getDataSummary(IXDataItem data) {
		return null;
	}

	protected LayoutInflater mInflater;
	protected int mLayout;
	protected View mAddOnsView;

	protected boolean mShowDefaultIcon = true;
	
	HashMap<String, Integer> mProgressBars;
}
