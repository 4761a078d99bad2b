/*
 * Builds list rows for the data adapter. The constructor picks a row layout from a style code and
 * resource strings. getView fills each row's title, summary, icon and author flag. Rows are reused
 * with a SimpleViewHolder kept in the view tag. In edit mode the chosen layout is placed inside an
 * edit wrapper, in place of its ViewStub. The column and fast layouts split or format the text
 * differently from the others.
 */
package com.lorrazo.uiadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ui.R;
import com.lorrazo.xlib.ui.adapter.SimpleViewHolder;
import com.lorrazo.xlib.util.XHtmlParser;

public class XPSListItemAdapter extends XPSDataArrayAdapter {
	LayoutInflater mInflater;
	int mLayout; ///列表项的布局
	/**
	 * Set to System.currentTimeMillis on every getView call.
	 */
	public long mLastRefresh = 0; ///最后一次列表显示刷新的时间

	boolean mUseIcon = false;
	int     mDefaultIcon = 0;
	Drawable mAlternateBg1 = null;
	Drawable mAlternateBg2 = null;
	boolean mIconBorder = false;
	
	/**
	 * Uses the plain list_item layout, with no default icon and showChildCount left true.
	 */
	public XPSListItemAdapter(Context cnx){
		mInflater = ((Activity)cnx).getLayoutInflater();
		mUseIcon = false;
		mLayout = R.layout.list_item;
	}
    /**
     * 
     * @param cnx
     * @param useIcon 是否显示图标
     * @param style 列表样式，决定使用的布局
     */
	public XPSListItemAdapter(Context cnx, boolean useIcon, int style) {
		mInflater = ((Activity)cnx).getLayoutInflater();
		mUseIcon = useIcon;
        boolean bIconInRight = false;
		// The resource switches are read only when icons are used; list_use_default_icon equal to
		// false, ignoring case, drops the fallback icon.
		if (mUseIcon) {
			mDefaultIcon = R.drawable.xps_icon_no;
            String setting = cnx.getResources().getString(R.string.list_use_default_icon);
            if ("false".equalsIgnoreCase(setting))
                mDefaultIcon = 0;
            setting = cnx.getResources().getString(R.string.list_icon_in_right);
            if (-2 == style && !"false".equalsIgnoreCase(setting))
                bIconInRight = true;
		}
		// Styles 9 and 10 add an icon border, and -3 and -2 clear any default icon chosen above;
		// 3, 6 to 8 and all other values use the content layout.
		switch (style)
		{
		case -3:
			mLayout = R.layout.list_item_focusnews;
			mDefaultIcon = 0;
			break;
		case -2:
            if (bIconInRight)
                mLayout = R.layout.list_item_focusnews_right;
            else
                mLayout = R.layout.list_item_focusnews;
            mDefaultIcon = 0;
            break;
		case -1:
			mLayout = R.layout.list_item_more;
			break;
		case 0:
			mLayout = R.layout.list_item_content;
			break;
		case 1:
			mLayout = R.layout.list_item_directory;
			break;
		case 2:
			mLayout = R.layout.list_item_function;
			break;
		case 4:
			mLayout = R.layout.list_item_column;
			break;
        case 5:
            mLayout = R.layout.list_item_fast;
            break;
        case 9:
            mIconBorder = true;
            mLayout = R.layout.list_item_focusnews;
            break;
        case 10:
            mIconBorder = true;
            mLayout = R.layout.list_item_focusnews_right;
            break;
		default:
			mLayout = R.layout.list_item_content;
			break;
		}
        // Unlike the checks above, this one is case-sensitive.
        if ("false".equals(cnx.getResources().getString(R.string.list_show_count)))
            showChildCount = false;
	}
	/**
	 * 设置默认显示的图标
	 * @param id Drawable图标id
	 */
	public void setDefaultIcon(int id) {
		mDefaultIcon = id;
	}
	/**
	 * 设置列表行的背景Drawable,行号0、2、4...采用bg1, 行号1、3、5采用bg2
	 * @param bg1 列表偶数行的背景
	 * @param bg2 列表奇数行的背景
	 */
	public void setAlternateBg(Drawable bg1, Drawable bg2) {
		// If both are null, getView sets no background at all.
		mAlternateBg1 = bg1;
		mAlternateBg2 = bg2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mLastRefresh = System.currentTimeMillis();
		if (convertView == null) {
			if (canEdit()) {
				convertView = mInflater.inflate(R.layout.list_item_editmode, parent, false);
				ViewStub vs = (ViewStub)convertView.findViewById(R.id.vs_list_item);
				// The stub is swapped out at its own child index and with its own layout params,
				// so the row layout sits where the stub was.
				if (vs.getParent() instanceof ViewGroup) {
					ViewGroup container = (ViewGroup)vs.getParent();
					View v = mInflater.inflate(mLayout, parent, false);
					int nIdx = container.indexOfChild(vs);
					ViewGroup.LayoutParams lp = vs.getLayoutParams();
					lp.height = v.getLayoutParams().height; //高度保持原布局的大小
					container.removeViewInLayout(vs);
					container.addView(v, nIdx, lp);
				}
			}
			else {
				convertView = mInflater.inflate(mLayout, parent, false);
			}
		}
		//重用View时取出已缓存的ViewHolder
		Object tag = convertView.getTag();
		SimpleViewHolder vh = null;
		if (tag != null && tag instanceof SimpleViewHolder)
			vh = (SimpleViewHolder)tag;
		if (vh == null) {
			vh = new SimpleViewHolder(convertView);
			// Edit wiring happens only when a holder is first built for a view.
			if (canEdit()) {
				vh.setEdit(convertView);
				setEditListener(vh);
			}
			convertView.setTag(vh);

			vh.tvTitle = (TextView)convertView.findViewById(R.id.text_title);
			vh.tvSummary = (TextView)convertView.findViewById(R.id.text_desc);
			vh.ivIcon = (ImageView)convertView.findViewById(R.id.img_icon);
			vh.ivFlag = (ImageView)convertView.findViewById(R.id.iv_flag);
		}

	    showEdit(vh, position);

		// Example: position 3 gets bg2; if only bg1 is set, odd rows get a null background.
		if (mAlternateBg2 != null || mAlternateBg1 != null) {
			if (position % 2 == 0)
				convertView.setBackgroundDrawable(mAlternateBg1);
			else
				convertView.setBackgroundDrawable(mAlternateBg2);
		}
		
		if (R.layout.list_item_column == mLayout) {
			String strTitle = getDataTitle(position);
			// Example: the title Sports News Today shows Sports as title and News Today as
			// summary; a title with no space, or one starting with a space, is shown whole.
			int nIdx = strTitle.indexOf(' ');
			if (nIdx > 0) {
				if (vh.tvTitle != null) vh.tvTitle.setText(strTitle.substring(0, nIdx));
				if (vh.tvSummary != null) vh.tvSummary.setText(strTitle.substring(nIdx+1).trim());
			}
			else {
				if (vh.tvTitle != null) {
					vh.tvTitle.setText(strTitle);
					vh.tvSummary.setText("");
				}
			}
		}
		else if (R.layout.list_item_fast == mLayout) {
			if (vh.tvTitle != null) vh.tvTitle.setText(getDataTitle(position));
            if (vh.tvSummary != null) {
                XHtmlParser parser = new XHtmlParser();
                // getDataDesc is null for non-articles; the text passes through XHtmlParser
                // plain-text conversion.
                vh.tvSummary.setText(parser.getPlainText(getDataDesc(position), 128, false, false));
            }
            TextView tv = (TextView)convertView.findViewById(R.id.tv_date);
            if (tv != null)
                tv.setText(getDataSummary(position));
        }
		else {
			if (vh.tvTitle != null) vh.tvTitle.setText(getDataTitle(position));
			if (vh.tvSummary != null) vh.tvSummary.setText(getDataSummary(position));
		}
		
		if (vh.ivIcon != null) {
			if (mUseIcon) {
				Bitmap img = getDataIcon(position);
				// Fallback order: loaded bitmap, then the configured default icon, then
				// xps_icon_no when hasDataIcon is true, otherwise the icon is hidden.
				if (img != null) {
					vh.ivIcon.setVisibility(View.VISIBLE);
					vh.ivIcon.setImageResource(0);
					vh.ivIcon.setImageBitmap(img);
				}
				else {
					if (mDefaultIcon != 0) {
						vh.ivIcon.setVisibility(View.VISIBLE);
						vh.ivIcon.setImageBitmap(null);
						vh.ivIcon.setImageResource(mDefaultIcon);
					}
                    else if (hasDataIcon(position)) {
                        vh.ivIcon.setVisibility(View.VISIBLE);
                        vh.ivIcon.setImageBitmap(null);
                        vh.ivIcon.setImageResource(R.drawable.xps_icon_no);
                    }
					else
						vh.ivIcon.setVisibility(View.GONE);
				}
			}
			else
				vh.ivIcon.setVisibility(View.GONE);
            // The border is added only to a visible icon and is never removed here.
            if (mIconBorder && vh.ivIcon.getVisibility() == View.VISIBLE)
                vh.ivIcon.setBackgroundResource(R.drawable.bg_icon_border);
		}
        // Only a flag the layout already shows gets the author or no-author icon.
        if (vh.ivFlag != null && vh.ivFlag.getVisibility() == View.VISIBLE) {
            vh.ivFlag.setImageResource(hasDataAuthor(position) ? R.drawable.icon_author : R.drawable.icon_noauthor);
        }
		return convertView;
	}
}
