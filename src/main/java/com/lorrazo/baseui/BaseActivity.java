/*
 * Base for activity groups that hands lifecycle, dialog, key and data-source calls to a
 * BaseActivityImpl helper, and also acts as the listener for data-load callbacks. onCreate
 * finishes at once when XPSService is not open, leaving mImpl null, so the lifecycle hooks check
 * it before delegating. startActivity sends intents that have no action through the tab's
 * TabNavPath, so the new screen replaces the tab content instead of opening a new window. Loads
 * started by openData or refreshData end in dataDidFinish or dataDidFail, and both hide the title
 * bar's update indicator.
 */
package com.lorrazo.baseui;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.CoverFlowActivity;
import com.lorrazo.ui.TopTabActivity;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

/**
 *  所有ActivityGroup基础
 *
 */
public abstract class BaseActivity extends ActivityGroup implements XPSDataListener {
	public static final String EXTRA_KEY_DATA = "x_data";
	public static final String EXTRA_KEY_INDEX = "x_index";
	public static final String EXTRA_NAV_PATH = "x_navpath";
	public static final String EXTRA_HIDE_TITLE = "x_hide_title";
	public static final String EXTRA_CALLER_TITLE = "x_call_title";
	public static final String EXTRA_DATA_HASH = "x_data_hash";
	public static final int DIALOG_MESSAGE = 90001;
	public static final int DIALOG_QUIT = 90002;
	public static final int DIALOG_LOADING = 90003;

	protected BaseActivityImpl mImpl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When the service is no longer open, the activity finishes before the helper is built, so
		// mImpl stays null for the rest of its life.
		boolean bRestart = !XPSService.getInstance().isOpened();
		if (bRestart) {
			XLog.error("System stop restart..." + toString());
			this.finish();
			return;
		}

		// The activity is both the host and the data listener given to the helper, so the helper's
		// refresh button reports back here.
		mImpl = new BaseActivityImpl(this,this);
		mImpl.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mImpl != null) {
			mImpl.onStart();
		}
	}

	@Override
	protected void onResume() {
		if (mImpl != null) {
			mImpl.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mImpl != null) {
			mImpl.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mImpl != null) {
			mImpl.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The helper builds only DIALOG_MESSAGE, DIALOG_LOADING and DIALOG_QUIT; for any other id
		// it returns null and the framework's handling is used.
		Dialog dlg = mImpl.onCreateDialog(id);
		if (dlg == null) {
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The helper returns false for the back key when a navigation path exists, so the key is
		// consumed here; every other key, and back without a path, reaches the default handler.
		if (mImpl.onKeyDown(keyCode, event)) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public void dataDidFail(XException e) {
		// Both outcomes of a load clear the update indicator that refreshData turned on.
		setUpdateIndicator(false);
		UIUtil.getInstance().showException(this, e);
	}

	@Override
	public void dataDidFinish(int newsCount) {
		setUpdateIndicator(false);
	}

	@Override
	public void startActivity(Intent intent) {
		// With a navigation path, the intent replaces the current tab content under the same id,
		// unless it targets TopTabActivity or this is a CoverFlowActivity, which start a normal
		// window.
		if (intent.getAction() == null && mImpl != null) {
			TabNavPath navPath = mImpl.getNavPath();
			if (navPath != null && navPath.getActivityGroup() != null) {
				if (intent.getComponent().getClassName().equals(TopTabActivity.class.getName()) || (this instanceof CoverFlowActivity)) {					
					super.startActivity(intent);
				} else {
					navPath.startActivity(intent);
				}					
			} else {
				super.startActivity(intent);
			}
		} else {
			super.startActivity(intent);
		}
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		// The caller's title travels as EXTRA_CALLER_TITLE so the started screen can read it.
		intent.putExtra(EXTRA_CALLER_TITLE, this.getTitle());
		super.startActivityForResult(intent, requestCode);
	}

	public void finish() {
		if (mImpl != null) {
			// Releases the pooled data reference before finishing, whatever triggered the close.
			mImpl.onUserClose();
		}
		super.finish();
	}
	
	/**
	 * 设置当前数据源
	 */
	public void setData(XPSData data) {
		mImpl.setData(data);
	}
	
	/**
	 * 取得当前数据源
	 */
	public XPSData getData() {
		return mImpl.getData();
	}
	

	/**
	 * 设置数据源已打开
	 */
	public boolean openData() {
		// A page count of 0 makes the helper call open without a page count.
		return mImpl.openData(0, this);
	}
	
	/**
	 * open first page.
	 */
	public boolean openData(int pageCount) {
		return mImpl.openData(pageCount, this);
	}
	
	public boolean refreshData() {
		// Returns false without loading when there is no data source or its id is negative.
		return mImpl.refreshData(this);
	}
	
	/**
	 * 显示或隐藏更新标志
	 */
	public void setUpdateIndicator(boolean bVisible) {
		mImpl.getTitleBar().setUpdateIndicator(bVisible);
	}
	
	/**
	 * 返回
	 */
	public void back() {
		mImpl.back();
	}	
	
	/**
	 * 显示导航栏
	 */
	public void showNavbar() {
		mImpl.showNavbar();
	}
	
	public void showToast(String szText) {
		mImpl.showToast(szText);
	}
	
	public void showMessage(String szText) {
		mImpl.showMessage(szText);
	}
	
	public TitleBar getTitleBar() {
		return mImpl.getTitleBar();
	}
}
