/*
 * Home grid screen built on GridActivity. If the service is not open it starts Launch and
 * finishes. Otherwise it colors the footer, clears the title, hides the top refresh button and,
 * when enabled in the config, adds an online search box that opens an XPSBookcase search. When
 * data loads, the first setting-style channel is taken out of the grid and offered through a title
 * bar button instead. Back on channel 1 asks whether to quit, and onDestroy closes the service
 * only once that exit finishes the screen.
 */
package com.lorrazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.XUiStyle;

import java.util.List;

public class MGridLayoutActivity extends GridActivity {
	/**
	 * Filled by dataDidFinish; the title bar button opens it.
	 */
	XPSData mDataSetting = null;
	boolean mIsExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mIsExit stays false here so that finishing this screen does not close the service.
		if (!XPSService.getInstance().isOpened()) {
			super.startActivity(new Intent(this, Launch.class));
			mIsExit = false;
			finish();
			return;
		}

		View view = findViewById(R.id.iv_footer);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			XUiStyle uiStyle = XPSService.getInstance().getConfig()
					.getUiStyle("foot");
			if (uiStyle.hasAttribute("bgcolor"))
				view.setBackgroundColor(uiStyle.getColor("bgcolor"));
		}

		getTitleBar().setTitle("");

		view = findViewById(R.id.topbarLy);
		if (view != null) {
			// The refresh button is looked up inside the top bar and hidden only when both views
			// exist.
			view = view.findViewById(R.id.top_refrush);
		}
		if (view != null) 	view.setVisibility(View.GONE);

		if (XPSService.getInstance().getConfig().isEnableShucangSearch()) {

			/*************************** 在线搜索 *******************************************/
			ViewStub vs = (ViewStub) findViewById(R.id.ViewStub01);
			view = vs.inflate();
			Button btnSearch = (Button) view.findViewById(R.id.btn_search);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onlineSearch();
				}
			});
			
			EditText et = (EditText) view.findViewById(R.id.edit_keyword);
			et.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus clears the field.
					if (hasFocus)
						((EditText)v).setText("");
				}
				
			});
		}

	}

	protected void onStart() {
		super.onStart();
		mIsExit = false;

		EditText et = (EditText) findViewById(R.id.edit_keyword);
		// The prompt is a hint, so an untouched field stays empty and is not searched for.
		if (et != null) {
			et.setText("");
			et.setHint("请输入书名进行在线搜索");
		}

		mGrid.requestFocus();
	}

	protected void onDestroy() {
		// Only true after back on channel 1, and acted on only when the screen finishes (the exit
		// was confirmed), not when the system destroys it. onStart resets it, so leaving the
		// screen any other way keeps the service open.
		if (mIsExit && isFinishing())
			XPSService.getInstance().close();
		super.onDestroy();
	}

	@Override
	public void dataDidFinish(int flag) {
		List<IXData> datas = ((XPSChannel) getData()).getChilds();
		int nCount = datas.size();
		// Only the first setting channel is removed, and the loop breaks right after the removal,
		// so later indices never shift under it. This runs before the base callback so the grid
		// never shows that item.
		for (int i = 0; i < nCount; i++) {
			XPSData item = (XPSData) datas.get(i);
			if (XPSData.DATA_CHANNEL == item.getDataTypeId()) {
				if (XPSChannel.STYLE_SETTING == ((XPSChannel) item).style) {
					mDataSetting = item;
					datas.remove(i);
					nCount--;
					break;
				}
			}
		}
		super.dataDidFinish(flag);

		// The settings button is added only when the title bar is not already showing its utility
		// button.
		if (mDataSetting != null && !getTitleBar().isShowUtilButton()) {
			getTitleBar().setRightButton(null, R.drawable.btn_config);
			getTitleBar().setRightButton(new View.OnClickListener() { // 增加设置按钮
						public void onClick(View v) {
							XPSDataIntent it = new XPSDataIntent(
									MGridLayoutActivity.this, mDataSetting);
								startActivity(it);
							}
					});
		}
	}

	private void onlineSearch() {
		EditText et = (EditText) findViewById(R.id.edit_keyword);

		String text = et.getText().toString();
		// Empty text shows a prompt toast and starts no search.
		if (text == null || text.length() < 1) {
			showToast("请输入书名！");
			et.setFocusable(true);
			return;
		}
		
		XPSBookcase data = new XPSBookcase();
		// Builds a bookcase query for area 5 with the keyword and opens it in a new screen.
		data.loadByArea(5);
		data.setSearchKeyword(text);
		Intent it = new XPSDataIntent(this, data);
		startActivity(it);
	}

	/**
	 * 处理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the channel 1 path the base handler is not called; the quit dialog decides instead
		// and false is returned.
		boolean doSys = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getData() != null && 1 == ((XPSChannel)getData()).getDataId()) {
				showDialog(DIALOG_QUIT);
				// Marks the pending exit that onDestroy acts on if the dialog leads to the screen
				// finishing.
				mIsExit = true;
			} else {
				doSys = super.onKeyDown(keyCode, event);
			}
		} else {
			doSys = super.onKeyDown(keyCode, event);
		}
		return doSys;
	}
}
