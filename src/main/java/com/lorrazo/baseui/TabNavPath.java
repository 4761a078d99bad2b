/*
 * Navigation stack for one tab, passed to child activities as an intent extra; each entry pairs a
 * screen title with its Intent. startActivity attaches the path and starts the intent in the
 * owning ActivityGroup under the tab's tag id, replacing the tab's content view, and the started
 * activity pushes itself in onCreate. back pops the top entry, releases the leaving activity's
 * pooled data and restarts the new top with FLAG_ACTIVITY_CLEAR_TOP. push and pop also point the
 * TabSpec content at the top intent, with clear-top removed.
 */
package com.lorrazo.baseui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用于有Tab页的控件导航路径维护 在父ActivityGroup中增加此对象加入intent的extra
 * bundle,之后BaseActivity会自动解析并识别当前导航并执行相应操作
 */
public class TabNavPath implements Serializable {

	private static final long serialVersionUID = 1L;

	class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		String title;
		Intent intent;
	}

	private String mId;
	private ActivityGroup mTabGroup = null;

	private TabHost.TabSpec mTabSpec;

	private ArrayList<Item> mItems;

	/**
	 * Set through setParent; getFirstActivityGroup follows these links to the outermost group.
	 */
	private TabNavPath mParent;

	public TabNavPath(TabHost.TabSpec spec, ActivityGroup tabGrp) {
		mTabSpec = spec;
		mId = spec.getTag();
		mTabGroup = tabGrp;
		mItems = new ArrayList<Item>(4);
	}

	public void setParent(TabNavPath parent) {
		mParent = parent;
	}

	public int count() {
		return mItems.size();
	}

	public String getId() {
		return mId;
	}

	public Intent pop() {
		int nCount = mItems.size();
		if (nCount < 1)
			return null;
		Item item = mItems.remove(nCount - 1);
		// The spec content moves to the new top, index nCount - 2 of the old size: with 3 entries,
		// entry 2 is removed and entry 1 becomes the content.
		if (mTabSpec != null) {			
			// 重置SPEC的Content
			if (nCount > 1) {
				Intent intent = mItems.get(nCount - 2).intent;				
				intent.setFlags(intent.getFlags()
						& ~Intent.FLAG_ACTIVITY_CLEAR_TOP);				
				mTabSpec.setContent(intent);
			}
		}

		return item.intent;
	}

	public void push(String szTitle, Intent intent) {
		Item item = new Item();
		item.title = szTitle;
		item.intent = intent;

		mItems.add(item);

	}

	public void push(Activity activity) {
		push(activity.getTitle().toString(), activity.getIntent());
		if (mTabSpec != null) {
			Intent intent = activity.getIntent();
			intent.setFlags(intent.getFlags()
					& ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mTabSpec.setContent(intent);
		}
	}
	
	public void setTitle(String szTitle) {
		if (mItems.size() > 0) {
			mItems.get(mItems.size() - 1).title = szTitle;
		}
	}

	public String getTitle(int offset) {
		// Negative offsets count from the end: with 3 entries, -1 gives index 2, and -4 gives -1,
		// which is out of range and returns null.
		if (offset < 0)
			offset = mItems.size() + offset;
		return (offset >= 0 && offset < mItems.size()) ? mItems.get(offset).title
				: null;
	}

	public Intent getIntent(int offset) {
		if (offset < 0)
			offset = mItems.size() + offset;
		return (offset >= 0 && offset < mItems.size()) ? mItems.get(offset).intent
				: null;
	}

	public Intent getIntent() {
		// The last entry, the screen currently shown; null when the path is empty.
		return this.getIntent(-1);
	}

	public ActivityGroup getActivityGroup() {
		return mTabGroup;
	}

	public ActivityGroup getFirstActivityGroup() {
		return mParent != null ? mParent.getFirstActivityGroup() : mTabGroup;		
	}

	public void back() {
		this.pop();
		
		// pop only edits the list, so the group's current activity is still the one being left;
		// its pooled data is released before it is replaced.
		Activity activity = mTabGroup.getCurrentActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity)activity).mImpl.onUserClose();
		}

		// Relies on an entry remaining after pop; BaseActivityImpl.back calls this only when count
		// is above 1.
		Intent intent = this.getIntent();
		// 以FLAG_ACTIVITY_CLEAR_TOP重新启动上一项
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Starting under the tab's id swaps the activity held for that id in the group's
		// LocalActivityManager.
		Window window = mTabGroup.getLocalActivityManager().startActivity(this.getId(), intent);
		View view = window.getDecorView();

		FrameLayout layout = (FrameLayout) mTabGroup
				.findViewById(android.R.id.tabcontent);
		// Without a tabcontent frame, the group shows the window as its whole content.
		if (layout != null) {
			layout.removeAllViews();
			view.setFocusable(true);
			// 使用FF使之撑满容器
			layout.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			mTabGroup.getWindow().getDecorView().invalidate();
		} else {
			mTabGroup.setContentView(view);
		}
	}

	public void startActivity(Intent intent) {
		// 以FLAG_ACTIVITY_CLEAR_TOP启动，并附带当前导航路径
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The started activity reads this path from EXTRA_NAV_PATH and pushes itself onto it in
		// onCreate.
		intent.putExtra(BaseActivity.EXTRA_NAV_PATH, this);
		Window window = this.getActivityGroup().getLocalActivityManager()
				.startActivity(this.getId(), intent);
		View view = window.getDecorView();

		FrameLayout layout = (FrameLayout) this.getActivityGroup()
				.findViewById(android.R.id.tabcontent);
		if (layout != null) {
			layout.removeAllViews();
			view.setFocusable(true);
			// 使用FF使之撑满容器
			layout.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			this.getActivityGroup().getWindow().getDecorView().invalidate();
		} else {
			this.getActivityGroup().setContentView(view);
		}
	}

	public boolean isTopTab() {
		// Decided only by whether the group's class name contains "TopTab".
		return this.getActivityGroup().getClass().getName()
				.indexOf("TopTab") >= 0;
	}
}
