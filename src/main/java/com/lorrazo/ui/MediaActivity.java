/*
 * Downloads the XPSMedia passed in as this screen's data and shows the progress as a percentage.
 * onCreate registers this activity as the download listener and starts the download. On finish the
 * file is opened through UIUtil, and on failure the error is shown; both then close the screen.
 * onPause removes the media from XPSDownloader's tasks, so leaving the screen drops the download.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.util.XException;

public class MediaActivity extends BaseActivity implements XPSDownloadListener{

	 TextView mViewRate = null;
	 XPSMedia mMedia = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState); 
		// When the base class left mImpl null, setup stops here, and no layout, listener or
		// download is set up.
		if(mImpl == null){
			return;
		}
	    setContentView(R.layout.media_activity); 
	    this.showNavbar();
	    mViewRate = (TextView)findViewById(R.id.tv_rate);
	    XPSMedia media = (XPSMedia)getData();
		// The media name is used as the title when it is non-empty; otherwise a fixed
		// "downloading" text is shown.
		if(media.name != null && media.name.length() > 0){
			getTitleBar().setTitle(media.name);
		}else{ 
			getTitleBar().setTitle("下载中......");
		} 
		media.setDownloadListener(this);
		mMedia = media;
		media.download();
	}

	@Override
	protected void onPause() {
		XPSDownloader.getInstance().removeTask(mMedia);
		super.onPause();
	}
	
	@Override
	public void dataDidFinish(int flag) { 
		 
	}

	@Override
	public void downloadFail(XPSDownloadable data, XException err) { 
    	UIUtil.getInstance().showException(this, err);
    	finish();
	}

	@Override
	public void downloadFinish(XPSDownloadable data) { 
		UIUtil.getInstance().openFile(data.getFile(),this);
		finish();
	}

	@Override
	public void downloadProgress(XPSDownloadable data, int progress) {
		// The percentage is shown only once both the progress and the total size are positive.
		// Example: progress 512000 of 2048000 gives 512000*100L/2048000 = 25, shown as "25%". The
		// long multiply avoids int overflow once progress passes about 21 million.
		if(mViewRate != null && progress > 0 && data != null && data.getDownloadSize() > 0){
			int nSize = data.getDownloadSize();
			String strPercent;
        	if(nSize > 0 && progress > 0){
        		strPercent = (progress*100L/nSize)+"%";
        	}else{
        		strPercent = String.valueOf(progress);
        	}
			mViewRate.setVisibility(View.VISIBLE);
			mViewRate.setText(strPercent);
		}
	}

	@Override
	public void downloadStart(XPSDownloadable data) { 
		
	}
}
