/*
 * Grid adapter that inflates one fixed cell layout and fills its title, icon and update badge from
 * the filtered data of XPSDataArrayAdapter. The Context must be an Activity. Cells fall back to a
 * default icon when an item has no bitmap.
 */
package com.lorrazo.uiadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.ui.R;

public class XPSGridItemAapter extends XPSDataArrayAdapter {
	int 			mItemLayout;
	Context 		mContext;
	LayoutInflater 	mInflater;
	int				mDefaultIcon = 0;
	
	public XPSGridItemAapter(Context cnx, int itemLayout) {
		mContext = cnx;
		mItemLayout = itemLayout;
		// Throws ClassCastException when the Context is not an Activity.
		mInflater = ((Activity)cnx).getLayoutInflater();
		mDefaultIcon = R.drawable.xps_icon_no;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (mItemLayout == 0)
				convertView = mInflater.inflate(mItemLayout, parent, false);
			else
				convertView = mInflater.inflate(mItemLayout, parent, false);
		}
		
		TextView tv = (TextView)convertView.findViewById(R.id.text_title);
		tv.setText(getDataTitle(position));
		tv.setTag(getItem(position)); //保存原对象引用
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.img_icon);
		Bitmap img = getDataIcon(position);
		if (img != null) {
			// Clearing the resource before setting the bitmap, and the bitmap before setting the
			// resource, keeps a reused cell from showing its previous image.
			iv.setImageResource(0);
			iv.setImageBitmap(img);
		}
		else {
			iv.setImageBitmap(null);
			iv.setImageResource(mDefaultIcon);
		}
		
		ImageView iv2 = (ImageView)convertView.findViewById(R.id.img_updated);
		// The badge view is optional in the layout; visibility is set only for channels, so for
		// other items it stays as the reused cell left it.
		if (iv2 != null) {
			XPSData data = (XPSData)getItemData(position);
			if (data != null && XPSChannel.class.isInstance(data))
				iv2.setVisibility(((XPSChannel)data).hasUpdate() ? View.VISIBLE : View.GONE);
		}
		
		return convertView;
	}

}
