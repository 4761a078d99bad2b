/*
 * Caches a simple row's title, summary, icon and progress-bar views, found by id when constructed
 * from a row view. A missing id leaves its field null, and SimpleAdapter checks for null before
 * each use.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.xlib.ui.Res;

public class SimpleViewHolder  extends BaseViewHolder{
	public TextView tvTitle;
    public TextView tvSummary;
    public ImageView ivIcon;
    public ProgressBar pbar;
	public ImageView ivFlag;
    
    /**
     * Leaves every view field null.
     */
    public SimpleViewHolder() {
    	
    }

    public SimpleViewHolder(View convertView) {
    	tvTitle = (TextView) convertView.findViewById(Res.id.text_title);
    	tvSummary = (TextView) convertView.findViewById(Res.id.text_desc);
    	ivIcon = (ImageView) convertView.findViewById(Res.id.img_icon);
    	pbar = (ProgressBar) convertView.findViewById(Res.id.pbar_loading);
    }
}
