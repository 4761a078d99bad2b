/*
 * Shows a horizontal row of cover images. CoverFlow itself only adds constructors to Gallery,
 * while its nested ImageAdapter turns a list of IXData into fixed-size ImageViews. The caller
 * passes the list to setDatas and notifies the adapter. getView then asks getIcon for each
 * position, which takes the icon path from IXDataItem or XDataUtil and fetches the bitmap from the
 * shared XBitmapPool. Missing, empty or still-loading icons fall back to a placeholder resource.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 封面浏览: a horizontal gallery of item icons, filled through {@link ImageAdapter}. It is a plain
 * Gallery with no 3D transformation; the subclass lets layouts name it and keeps the adapter with
 * it.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Shows the icon of each item in an ImageView, loaded through XBitmapPool. Items without an
	 * icon, or whose icon is still loading, show Res.drawable.xps_icon_no when Res has been
	 * initialised, otherwise nothing.
	 */
	public static class ImageAdapter extends BaseAdapter {
		/** Size of each cover in dip. */
		private static final int ITEM_WIDTH = 120;
		private static final int ITEM_HEIGHT = 160;
		
		private Context mContext;
		private List<IXData> mDatas;
		/**
		 * Cover size in pixels, worked out once in the constructor from the display density and
		 * given to every new ImageView.
		 */
		private int mItemWidth;
		private int mItemHeight;
		
		public ImageAdapter(Context context) {
			mContext = context;
			mDatas = new ArrayList<IXData>(0);
			
			float density = context.getResources().getDisplayMetrics().density;
			// Converts dip to pixels, rounded to nearest: at density 1.5, 120 × 1.5 + 0.5 = 180.5,
			// which the cast cuts to 180; the height of 160 gives 240.
			mItemWidth = (int)(ITEM_WIDTH * density + 0.5f);
			mItemHeight = (int)(ITEM_HEIGHT * density + 0.5f);
		}
		
		/**
		 * The list is kept, not copied; call notifyDataSetChanged after it changes. Null clears
		 * the items.
		 */
		public void setDatas(List<IXData> datas) {
			if (datas == null)
				mDatas = new ArrayList<IXData>(0);
			else
				mDatas = datas;
		}
		
		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position gives null rather than an exception, and getIcon turns null
			// into the placeholder.
			if (position < 0 || position >= mDatas.size())
				return null;
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id follows whatever item sits at that index after the list
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// Only an ImageView is reused; any other convertView is dropped and a new view is
			// built at cover size, with FIT_CENTER keeping the image's aspect ratio inside the
			// box.
			if (convertView instanceof ImageView) {
				iv = (ImageView)convertView;
			} else {
				iv = new ImageView(mContext);
				iv.setLayoutParams(new Gallery.LayoutParams(mItemWidth, mItemHeight));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setAdjustViewBounds(false);
			}
			
			Bitmap bmp = getIcon((IXData)getItem(position));
			// Reused views are always rebound, so no earlier cover stays.
			if (bmp != null) {
				iv.setImageBitmap(bmp);
			} else if (Res.drawable.xps_icon_no != 0) {
				iv.setImageResource(Res.drawable.xps_icon_no);
			} else {
				iv.setImageDrawable(null);
			}
			
			return iv;
		}
		
		private Bitmap getIcon(IXData data) {
			if (data == null)
				return null;
			
			String strIcon;
			// An IXDataItem supplies its own path; any other data is resolved through XDataUtil.
			if (data instanceof IXDataItem)
				strIcon = ((IXDataItem)data).getIcon();
			else
				strIcon = XDataUtil.getDataIcon(data);
			
			// Null, empty and loading paths stop here before the pool is asked, so a pending
			// download shows the placeholder.
			if (strIcon == null || strIcon.length() < 1 || IXData.IMAGE_LOADING.equals(strIcon))
				return null;
			
			return XBitmapPool.getInstance().getBitmap(strIcon);
		}
	}
}
