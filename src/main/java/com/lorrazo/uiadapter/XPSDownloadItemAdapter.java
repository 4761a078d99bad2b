/*
 * List adapter for downloadable items that shows download progress per row and registers itself as
 * the download listener of each item it draws. getView tags each row with its data object. Each
 * listener callback finds that row with findViewWithTag on the ListView given to the constructor.
 * Only rows currently attached can be found, and a callback for an item without a row does
 * nothing. getView rebuilds the bar, state icon and size label from the item's flag on every
 * redraw.
 */
package com.lorrazo.uiadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;

public class XPSDownloadItemAdapter extends XPSListItemAdapter implements XPSDownloadListener{

	ListView mListView;
	public XPSDownloadItemAdapter(Context cnx, ListView list) {
		// Takes the icon-enabled base constructor with style 0, then swaps in the download row
		// layout.
		super(cnx, true, 0);
		mLayout = R.layout.list_item_download;
		mListView = list;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		XPSData item = (XPSData)getItemData(position);
		if (XPSDownloadable.class.isInstance(item)) {
			XPSDownloadable data = (XPSDownloadable)item;
			// Re-registers only when a different listener is set, so each drawn item reports to
			// this adapter.
			if (this != data.getDownloadListener())
				data.setDownloadListener(this);
			ProgressBar pb = (ProgressBar)v.findViewById(R.id.progressbar);
			ImageView iv = (ImageView)v.findViewById(R.id.img_state);
			// A recycled row drops the progress, state icon and size label of the item it showed.
			pb.setProgress(0);
			iv.setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.text_size)).setText("");
			// 1: 下载完成，2: 下载失败
			if (1 == data.getDownloadFlag()) {
				pb.setProgress(100);
			}
			else if (2 == data.getDownloadFlag()) {
				iv.setVisibility(View.VISIBLE);
				iv.setImageResource(R.drawable.btn_clear);
			}
			// This replaces the holder tag set by the base getView, which therefore builds a fresh
			// holder when it next reuses this row; the callbacks search for exactly this tag.
			v.setTag(data);
		}
		
		return v;
	}
	
	private ProgressBar getProgressBar(XPSDownloadable data) {
		// Returns null when no attached row carries this item, for example after it scrolled off.
		View v = mListView.findViewWithTag(data);
		if (v == null)
			return null;
		else
			return (ProgressBar)v.findViewById(R.id.progressbar);
	}
	
	@Override
	public void downloadFail(XPSDownloadable data, XException err) {		
		View v = mListView.findViewWithTag(data);
		if (v != null) {
			ProgressBar pb = (ProgressBar)v.findViewById(R.id.progressbar);
			// Mirrors the failed state that getView draws for flag 2, so the row looks the same
			// whether it is updated live or redrawn.
			pb.setProgress(0);
			ImageView iv = (ImageView)v.findViewById(R.id.img_state);
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.btn_clear);
		}
	}

	@Override
	public void downloadFinish(XPSDownloadable data) {
		ProgressBar pb = getProgressBar(data);
		if (pb != null)
			pb.setProgress(pb.getMax());
	}

	@Override
	public void downloadProgress(XPSDownloadable data, int progress) {
		View v = mListView.findViewWithTag(data);
		if (v != null) {
			ProgressBar pb = (ProgressBar)v.findViewById(R.id.progressbar);
			if (data.getDownloadSize() > 0) {
				// Example: progress 512000 of size 1024000 gives 50; the long multiply keeps
				// progress*100 from overflowing int.
				int nPercent = (int)(progress * 100L / data.getDownloadSize());
				pb.setProgress(nPercent);
			}
			else {
				// Example: with no known size, progress 2097152 gives 200.
				int nPercent = progress * 100 / 1024 / 1024;
				pb.setProgress(nPercent);
			}
			TextView tv = (TextView)v.findViewById(R.id.text_size);
			// The label is filled once, while empty; getView clears it so a reused row recomputes
			// it.
			if (tv.getText().length() < 1) {
				int nDataSize = data.getDownloadSize();
				// Example: size 5000 shows 4K (5000/1024 = 4), 500 shows 500, and 0 or less shows
				// the unknown-size text.
				if (nDataSize >= 1024) {
					nDataSize = nDataSize / 1024;
					StringBuilder sb = new StringBuilder();
					sb.append(nDataSize).append("K");
					tv.setText(sb.toString());
				}
				else if (nDataSize > 0) {
					tv.setText(String.valueOf(nDataSize));
				}
				else
					tv.setText("未知大小");
			}
		}
	}

	@Override
	public void downloadStart(XPSDownloadable data) {
		ProgressBar pb = getProgressBar(data);
		// Sets 1 so a started download differs from the 0 that getView and downloadFail set.
		if (pb != null)
			pb.setProgress(1);
	}
	
}
