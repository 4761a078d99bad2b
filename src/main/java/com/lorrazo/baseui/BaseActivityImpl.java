/*
 * Holds the per-activity state shared by BaseActivity: the tab navigation path and data source,
 * both read lazily from the activity's intent extras, plus the title bar and managed dialogs.
 * onCreate pushes the activity onto its TabNavPath, and onStart copies the activity title onto the
 * path's last entry. The data source comes first from IntentExtraSharePool via EXTRA_DATA_HASH,
 * otherwise from the serialized EXTRA_KEY_DATA. onUserClose releases that pool reference, and
 * mOpendData lets onDestroy close only data this helper opened.
 */
package com.lorrazo.baseui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.statistics.XStatEvent;

public class BaseActivityImpl {
	protected TabNavPath mNavPath = null;

	protected TitleBar mTitleBar;
	protected XPSData mData = null;
	/**
	 * True once openData or refreshData started a load on mData; cleared when setData swaps in a
	 * different object.
	 */
	protected boolean mOpendData = false;
	Activity mActivity;
	XPSDataListener mDataListener;

	protected String mMesageDialogText;
	protected String mLoadingDialogText;

	public BaseActivityImpl(Activity activity, XPSDataListener dataListener) {
		mActivity = activity;
		mDataListener = dataListener;
	}

	public void onCreate(Bundle savedInstanceState) {
		TabNavPath navPath = getNavPath();
		// Identity comparison: the activity is pushed when the path is empty or its last entry
		// holds a different Intent object, so a screen that is already the last entry is not
		// pushed twice.
		if (navPath != null
				&& (navPath.count() < 1 || navPath.getIntent() != mActivity
						.getIntent())) {
			navPath.push(mActivity);
		}

		// 设置标题
		if (getData() != null) {
			mActivity.setTitle(getData().getTitle());
		}
	}

	public void onStart() {
		// 如果是navpath的最后一项，则将activity的title更新到navpath
		TabNavPath navPath = getNavPath();
		if (navPath != null && navPath.getIntent() == mActivity.getIntent()
				&& mActivity.getTitle() != null) {
			navPath.setTitle(mActivity.getTitle().toString());
		}
	}

	public void onPause() {
		// Pairs with onResume: the data-view timing begun there with onDataBegin ends here.
		XStatEvent.onPause(mActivity);
		if (this.getData() != null) {
			XStatEvent.onDataEnd(this.getData());
		}
	}

	public void onResume() {
		XStatEvent.onResume(mActivity);
		if (this.getData() != null) {
			XStatEvent.onDataBegin(this.getData());
		}
	}

	public void onDestroy() {
		// Closes only data that this helper opened and that is still open.
		if (mOpendData && mData != null && mData.isOpened()) {
			mData.close();
		}
	}

	/**
	 * 用户关闭数据时调用。主要是释放hash值
	 */
	public void onUserClose() {
		int nHash = mActivity.getIntent().getIntExtra(
				BaseActivity.EXTRA_DATA_HASH, 0);
		// A hash of 0 means no pooled data or already released; writing 0 back means the back key
		// followed by finish releases the pool entry only once.
		if (nHash != 0) {
			mActivity.getIntent().putExtra(BaseActivity.EXTRA_DATA_HASH, 0);
			IntentExtraSharePool.popData(nHash);
		}	
	}

	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case BaseActivity.DIALOG_MESSAGE:
			dlg = new AlertDialog.Builder(mActivity)
					.setTitle(mMesageDialogText)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case BaseActivity.DIALOG_LOADING:
			dlg = new ProgressDialog(mActivity);
			((ProgressDialog) dlg).setMessage(mLoadingDialogText);
			((ProgressDialog) dlg).setIndeterminate(true);
			((ProgressDialog) dlg).setCancelable(false);
			break;
		case BaseActivity.DIALOG_QUIT:
			dlg = new AlertDialog.Builder(mActivity)
					.setTitle(
							mActivity.getResources()
									.getString(R.string.alert_title))
					.setMessage(R.string.alert_msg)
					.setPositiveButton(
							mActivity.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming finishes the activity, which for a BaseActivity
									// host also releases its pooled data.
									mActivity.finish();
								}
							})
					.setNegativeButton(
							mActivity.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dlg;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onUserClose();

			TabNavPath navPath = getNavPath();
			// False tells BaseActivity to consume the key when a navigation path exists.
			if (navPath != null)
				return false;
		}
		return true;
	}

	/**
	 * 返回导航路径
	 */
	public TabNavPath getNavPath() {
		if (mNavPath == null) {
			try {
				// Any failure, such as missing extras, is swallowed and leaves mNavPath null, so
				// the lookup is tried again on the next call.
				mNavPath = (TabNavPath) mActivity.getIntent().getExtras()
						.getSerializable(BaseActivity.EXTRA_NAV_PATH);
			} catch (Exception e) {

			}
		}
		return mNavPath;
	}

	/**
	 * 取得当前数据源
	 */
	public XPSData getData() {
		if (mData == null) {
			try {
				Intent intent = mActivity.getIntent();
				int nHash = intent.getIntExtra(BaseActivity.EXTRA_DATA_HASH, 0);
				// Pooled data wins; when the hash is 0 or no longer in the pool, the serialized
				// extra is used instead.
				if (nHash != 0)
					mData = IntentExtraSharePool.getData(nHash);
				if (mData == null) {
					mData = (XPSData) intent
							.getSerializableExtra(BaseActivity.EXTRA_KEY_DATA);

				}
			} catch (Exception e) {

			}
		}
		return mData;
	}

	/**
	 * 设置当前数据源
	 */
	public void setData(XPSData data) {
		// Setting the same object keeps the opened flag, so onDestroy still closes it; a different
		// object was not opened here.
		if (mOpendData) {
			if (data != mData)
				mOpendData = false;
		}

		mData = data;
	}

	/**
	 * 设置数据源已打开
	 */
	public boolean openData(int pageCount, XPSDataListener dataListener) {
		if (this.getData() == null) {
			return false;
		}
		this.mOpendData = true;
		// For example openData(0) calls open(1, listener), while openData(5) calls open(1, 5,
		// listener).
		if (pageCount == 0)
			this.getData().open(1, dataListener);
		else
			this.getData().open(1, pageCount,
					dataListener);
		return true;
	}

	public boolean refreshData(XPSDataListener dataListener) {
		if (this.getData() == null) {
			return false;
		}
		if (this.getData().getDataId() < 0)
			return false;

		this.mOpendData = true;
		// The indicator is turned off again in dataDidFinish or dataDidFail when the listener is a
		// BaseActivity.
		getTitleBar().setUpdateIndicator(true);
		this.getData().open(3, dataListener);
		return true;
	}

	/**
	 * 返回
	 */
	public void back() {
		TabNavPath navPath = this.getNavPath();
		// With more than one entry the path pops this screen and restarts the previous one in the
		// tab; otherwise there is nothing to return to and the activity just finishes.
		if (navPath != null && navPath.count() > 1) {
			navPath.back();
			// 如果还没有关闭，则立即关闭
			if (!mActivity.isFinishing()) {
				mActivity.finish();
			}
		} else {
			mActivity.finish();
		}
	}

	/**
	 * 显示导航栏
	 */
	public void showNavbar() {
		TitleBar titlebar = getTitleBar();
		titlebar.init(this.getNavPath(), this.getData());
		// The right button refreshes using the listener given at construction.
		if (titlebar.isShowRightButton()) {
			this.getTitleBar().setRightButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivityImpl.this.refreshData(mDataListener);
				}
			});
		}
	}

	public void showToast(String szText) {
		Toast.makeText(mActivity, szText, Toast.LENGTH_LONG).show();
	}

	public void showMessage(String szText) {
		mMesageDialogText = szText;
		// A managed dialog is built once: the old one goes, so the new text shows.
		mActivity.removeDialog(BaseActivity.DIALOG_MESSAGE);
		mActivity.showDialog(BaseActivity.DIALOG_MESSAGE);
	}

	public void showLoading(String szText) {
		mLoadingDialogText = szText;
		// Removed first so the dialog is rebuilt with the new text, as for the message dialog.
		mActivity.removeDialog(BaseActivity.DIALOG_LOADING);
		mActivity.showDialog(BaseActivity.DIALOG_LOADING);
	}

	public TitleBar getTitleBar() {
		if (this.mTitleBar == null) {
			// Created on first use and reused, so init, setRightButton and the update indicator
			// all act on one TitleBar.
			mTitleBar = new TitleBar(mActivity);
		}
		return mTitleBar;
	}

}
