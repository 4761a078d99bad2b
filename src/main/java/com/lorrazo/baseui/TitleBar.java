/*
 * Builds and runs the top bar of an Android activity: its title, left back/logo button, right
 * refresh/function button, util button and progress indicator. `init` reads an intent extra to
 * decide the bar's mode. A child activity hides its own bar and keeps a reference to its parent
 * group's bar, found through the view tag, so that the update indicator is passed on to it.
 * Otherwise it finds or inflates the bar, binds its child views through `getView`, and applies the
 * "header" and "main" styles. It then picks the left and util buttons from the navigation depth or
 * the caller title. Setters do nothing until `init` has run on a visible bar.
 */
package com.lorrazo.baseui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.R;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiStyle;

import java.util.List;

public class TitleBar {
		/**
		 * Left-button modes chosen from the "main" style's settingstyle value; `ITEM_SETTING` is
		 * also the only util-button mode that configures a click target.
		 */
		static final int ITEM_LOGO = 1;
		static final int ITEM_SETTING = 2;
		static final int ITEM_ABOUT = 3;
		/**
		 * When true the activity is embedded, so setters return early and `setUpdateIndicator`
		 * forwards to `mParentTitleBar`.
		 */
		boolean mIsHide = false;
		TitleBar mParentTitleBar = null;
		int mLeftButtonItem = ITEM_LOGO;
    	String mSettingGuid = null;
		String mLogoGuid = null;
		/**
		 * Zero means no util button; only settingstyle 3 sets it, and it is shown only on a first
		 * screen.
		 */
		int mUtilButtonItem = 0;
		Activity mActivity;
		View mView;
		TabNavPath mNavPath;

		TextView mTitleView;
		Button mLeftButton;
		Button mRightButton;
		Button mUtilButton;
		ImageView mLogoView;
		XUiStyle mStyle;
		
		/**
		 * Starting hidden makes every setter a no-op until `init` has decided the real mode.
		 */
		public TitleBar(Activity activity){
			mIsHide = true;
			mActivity = activity;
		}
		
		public boolean init(TabNavPath navPath, XPSData data)
		{
			boolean bAvailable = false;
			//child activities hide their own title bar
			mIsHide = mActivity.getIntent().getBooleanExtra(BaseActivity.EXTRA_HIDE_TITLE, false);
			if (mIsHide) {
				View view = mActivity.findViewById(R.id.topbarLy);
				if (view != null)
				{
					view.setVisibility(View.GONE);
					bAvailable = false;
				}
				if (navPath != null)
				{
					// The group's bar is reachable because its own `init` stored itself as the tag
					// of `topbarLy` (see the `setTag` below).
					View parent = navPath.getActivityGroup().findViewById(R.id.topbarLy);
					if (parent != null)
					{
						if (parent.getTag() != null)
						{
							mParentTitleBar = (TitleBar)parent.getTag();
						}
					}
				}
			}
			else {
				View view = getView();
				if (view == null)
				{
					// The inflated bar gets the `topbarLy` id before `getView` runs, because
					// `getView` locates it by that id and only then binds the title and button
					// fields.
					view = mActivity.getLayoutInflater().inflate(R.layout.top_navbar, null);
					mActivity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					view.setId(R.id.topbarLy);
					getView();
				}
				mView = view;
				// Child activities read this tag to find and drive this bar's update indicator.
				mView.setTag(this);
				mNavPath = navPath;
				bAvailable = true;
				
				// Must run before `showBackButton` and `showUtilButton`, since it sets `mStyle`,
				// `mLeftButtonItem` and `mUtilButtonItem`, which they read.
				applyUIStyle(view);
				
				if (data != null)
				{
					mTitleView.setText(data.getTitle());
				}
				
				boolean bFirst = false;
				if (navPath != null)
				{
					// A path with 0 or 1 entries counts as a first screen and shows the
					// logo/setting/about item; with 3 entries the back button is labelled with
					// `getTitle(-2)`.
					bFirst = (navPath.count() < 2);
					if (bFirst)
					{
						showBackButton(null);
					}
					else
					{
						showBackButton(navPath.getTitle(-2));
					}
				}
				else
				{
					String strBack = null;
					// A missing extras bundle throws here and is treated like a missing caller
					// title, so the screen counts as first.
					try{
						strBack = mActivity.getIntent().getExtras().getString(BaseActivity.EXTRA_CALLER_TITLE);
					}
					catch(Exception e)
					{	
					}
					if (strBack == null) {
						bFirst = true;
					}
					showBackButton(strBack);
				}
				
				showRefreshButton((data != null && data.canUpdate()) ? View.VISIBLE : View.INVISIBLE);
				// Util button appears only on a first screen whose style chose a util item, e.g.
				// settingstyle 3.
				showUtilButton(bFirst && mUtilButtonItem != 0 ? View.VISIBLE : View.GONE);
			}
			
			return bAvailable;
		}
		

		protected View getView()
		{
			View view = null;
			
			if (mIsHide == true)
			{//chlid activity
				view = null;
			}
			else
			{//first activity
				if (mView != null)
				{
					view = mView;
				}
				else
				{
					// If the layout has no `topbarLy`, null is returned and the child fields stay
					// unbound; `mView` stays null, so the next call looks it up again.
					mView = mActivity.findViewById(R.id.topbarLy);
					if(mView == null)return mView;
					mTitleView = (TextView)mView.findViewById(R.id.titleTV);
					mLeftButton = (Button)mView.findViewById(R.id.returnBtn);
					mRightButton = (Button)mView.findViewById(R.id.top_refrush);
					mLogoView = (ImageView)mView.findViewById(R.id.xps_logo);
					mUtilButton = (Button)mView.findViewById(R.id.top_util);
				
					view = mView;
				}
			}
			return view;
		}
		
		
		/**
		 * The refresh drawable id goes through `showRefreshButton`, so a style "refreshimg" can
		 * replace it. Any other id becomes the background directly. Id 0 with an empty or null
		 * name hides the button.
		 */
		public void setRightButton(String name,int resId){
			if (mIsHide)return;
			if (mRightButton == null)return;
			
			Button btn=mRightButton;
			if(R.drawable.btn_refresh==resId)
			{
				showRefreshButton(View.VISIBLE);
			}
			else 
			{
				btn.setBackgroundResource(resId);				
			}
			btn.setText(name);
			
			if(resId==0 && (name ==null|| name.length()==0))
			{
				btn.setVisibility(View.INVISIBLE);	
			}
			else
			btn.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Gives the button the function background and wrap-content size so it fits the text; an
		 * empty name hides it.
		 */
		public void setRightButton(String name){
			if (mIsHide)return;
			if (mRightButton == null)return;
			
			Button btn=mRightButton;
			btn.setBackgroundResource(R.drawable.btn_function_bg);
			ViewGroup.LayoutParams layout = btn.getLayoutParams();
			layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			btn.setLayoutParams(layout);
			btn.setText(name);
			if(name ==null|| name.length()==0)
			{
				btn.setVisibility(View.INVISIBLE);
			}
			else
			{	
				btn.setVisibility(View.VISIBLE);
			}
		}
		
		public void setRightButton(View.OnClickListener listener){
			if (mIsHide)return;
			if (mRightButton == null)return;
			mRightButton.setOnClickListener(listener);
		}
		
		/**
		 * Reports false whenever the button was never bound, which includes every hidden bar.
		 */
		public boolean isShowRightButton()
		{
			boolean bShow = false;
			if (mRightButton != null)
			{
				bShow = mRightButton.getVisibility() == View.VISIBLE;
				
			}
			return bShow;
		}

		public boolean isShowLeftButton()
		{
			boolean bShow = false;
			if (mLeftButton != null)
			{
				bShow = mLeftButton.getVisibility() == View.VISIBLE;
			}
			return bShow;
		}
		
		public boolean isShowUtilButton()
		{
			boolean bShow = false;
			if (mUtilButton != null)
			{
				bShow = mUtilButton.getVisibility() == View.VISIBLE;
				
			}
			return bShow;
		}
 
		public Button getUtilButton()
		{
			Button btn = null;
			if (mIsHide)return btn;
			if (mUtilButton == null)return btn;
			btn = mUtilButton;
			return btn;
		}
		
		public void setLeftButton(View.OnClickListener listener){
			if (mIsHide)return;
			if (mLeftButton != null)
			{
				mLeftButton.setOnClickListener(listener);
			}
		}
		
		/**
		 * While the indicator shows, every sibling except the util button is GONE. Each one hidden
		 * keeps its visibility in a tag, and clearing the indicator gives it back to those still
		 * GONE, so controls hidden before stay hidden.
		 */
		public void setUpdateIndicator(boolean flag)
		{
			if (mIsHide == false && getView() != null)
			{
				View progress = getView().findViewById(R.id.top_progressbar);
				if (progress != null)
				{
					ViewGroup viewgroup = (ViewGroup)progress.getParent();
					if (flag == true)
					{
						// Each visible or invisible sibling records its current visibility under
						// the progress id as tag key before being set to GONE. Views already GONE
						// get no tag, so they are not touched on restore.
						for(int i = viewgroup.getChildCount() - 1; i >= 0; i --)
						{
							View child = viewgroup.getChildAt(i);
							if (child.getId() != R.id.top_util && child != progress && child.getVisibility() != View.GONE)
							{
								child.setTag(R.id.top_progressbar, child.getVisibility());
								child.setVisibility(View.GONE);
							}
						}
						progress.setVisibility(View.VISIBLE);
						return;
					}
					
					for(int i = viewgroup.getChildCount() - 1; i >= 0; i --)
					{
						View child = viewgroup.getChildAt(i);
						if (child.getTag(R.id.top_progressbar) != null)
						{
							// Only views still GONE get their saved state back, so a view made
							// visible while the indicator ran keeps that. The tag is cleared
							// either way so a later round starts fresh.
							if (child.getVisibility() == View.GONE)
								child.setVisibility((Integer)child.getTag(R.id.top_progressbar));
							child.setTag(R.id.top_progressbar, null);
						}
					}
					progress.setVisibility(View.GONE);
				}
			}
			else if (mParentTitleBar != null)
			{
				// A hidden child bar has no views of its own and shows progress on the parent
				// group's bar.
				mParentTitleBar.setUpdateIndicator(flag);
			}
		}
		
		/**
		 * Does not forward to the parent bar, so a hidden child bar always reports false.
		 */
		public boolean isUpdateIndicator()
		{
			boolean bUpdate = false;
			
			if (mIsHide == false && getView() != null)
			{
				View progress = getView().findViewById(R.id.top_progressbar);
				if (progress != null && progress.getVisibility() == View.VISIBLE)
				{
					bUpdate = true;
				}
			}
			
			return bUpdate;
		}
		
		public void setTitle(String title){
			if (mIsHide)return;
			if (getView() == null)return;
			if(mTitleView== null) return; 
			mTitleView.setText(title);
		}
		
		public String getTitle()
		{
			// Without a bound title view the activity's own title is returned instead.
			if (mIsHide == true || getView() == null || mTitleView == null)
			{
				CharSequence title = mActivity.getTitle();
				return title != null ? title.toString() : null;
			}
			CharSequence str = mTitleView.getText();
			return str != null ? str.toString() : null;
		}

		/**
		 * Returns true only when a "header" style exists; the "main" style and left-button mode
		 * are read only in that case and only if a logo view was bound.
		 */
		private boolean applyUIStyle(View view)
		{
			boolean bApply = false;
			if(XPSService.getInstance().getConfig()!=null){
				
				mStyle = XPSService.getInstance().getConfig().getUiStyle("header");
				if (mStyle != null)
				{
					if (mStyle.hasAttribute("bgcolor") )
					{
						view.setBackgroundColor(mStyle.getColor("bgcolor"));
					}
					if(mStyle.hasAttribute("background"))
					{
						Bitmap bm = XBitmapPool.getInstance().getBitmap(mStyle.get("background"), 0, true);
						if(bm != null)
						{
							view.findViewById(R.id.top_background).setBackgroundDrawable(new BitmapDrawable(bm));
						}
					}
					if (mStyle.hasAttribute("fontcolor"))
					{
						int nColor = mStyle.getColor("fontcolor");
						if(mLeftButton!=null)mLeftButton.setTextColor(nColor);
						if(mRightButton!=null)mRightButton.setTextColor(nColor);
						if(mTitleView!=null)mTitleView.setTextColor(nColor);
					}
					if (mStyle.hasAttribute("align"))
					{
						// Align 0 and 1 both center the title; any other number right-aligns it. A
						// non-numeric value makes `parseInt` throw.
						int nAlign = Integer.parseInt(mStyle.get("align"));
						if(0 == nAlign)
							mTitleView.setGravity(Gravity.CENTER);
						else if(1 == nAlign)
							mTitleView.setGravity(Gravity.CENTER);
						else
							mTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					}
					if(mLogoView != null)
					{
						XUiStyle mainStyle = XPSService.getInstance().getConfig().getUiStyle("main");
						if(mainStyle!=null){
							String strValue = null;
							int nStyle = 0;
							strValue = mainStyle.get("settingstyle");
							if (strValue != null && strValue.length() > 0)
							{
								nStyle = Integer.parseInt(strValue);
							}
							// Values outside 0–3 leave `mLeftButtonItem` unchanged, initially
							// `ITEM_LOGO`; an empty or missing settingstyle counts as 0. For
							// example, "3" keeps the logo on the left and puts settings on the
							// util button.
							switch(nStyle)
							{
							case 0:
								mLeftButtonItem = ITEM_LOGO;
								break;
							case 1:
								mLeftButtonItem = ITEM_SETTING;
								break;
							case 2:
								mLeftButtonItem = ITEM_ABOUT;
								break;
							case 3:
								mLeftButtonItem = ITEM_LOGO;
								mUtilButtonItem = ITEM_SETTING;
								break;
							}
							
							//show logo image
							if(ITEM_LOGO == mLeftButtonItem)
							{
								strValue = mainStyle.get("logo");
								if (strValue != null && strValue.length() > 0)
								{
									Bitmap bm = XBitmapPool.getInstance().getBitmap(strValue, 0, true);
									if(bm != null)
									{
										mLogoView.setImageBitmap(bm);
									}
								}
							}
						}
					}
					bApply = true;
				}
			}
			return bApply;
		}
		
		/**
		 * A style bitmap replaces the background at its own size. Otherwise the refresh drawable
		 * is used with wrap-content size. Visibility is applied in every case once the button
		 * exists.
		 */
		private void showRefreshButton(int nVisible)
		{
			if (mRightButton != null)
			{
				if (nVisible == View.VISIBLE)
				{
					Bitmap bm = null;
					if (mStyle != null && mStyle.hasAttribute("refreshimg"))
					{
						bm = XBitmapPool.getInstance().getBitmap(mStyle.get("refreshimg"), 1, true);
					}
					if (bm != null)
					{
						mRightButton.setBackgroundDrawable(new BitmapDrawable(bm));
					}
					else
					{
						mRightButton.setBackgroundResource(R.drawable.btn_refresh);
						ViewGroup.LayoutParams layout=mRightButton.getLayoutParams();
						layout.width=ViewGroup.LayoutParams.WRAP_CONTENT;
						layout.height=ViewGroup.LayoutParams.WRAP_CONTENT;
						mRightButton.setLayoutParams(layout);
					}
				}
				mRightButton.setVisibility(nVisible);
			}
		}
		
		/**
		 * A null title means a first screen, where the left slot follows `mLeftButtonItem`; any
		 * other title turns it into a back button.
		 */
		private void showBackButton(String strTitle)
		{
			if(strTitle==null)
			{
				if(ITEM_LOGO == mLeftButtonItem)
				{
					mLeftButton.setVisibility(View.GONE);
					if (mLogoView != null)
					{
						mLogoView.setVisibility(View.VISIBLE);
						// The logo opens a channel only when the `logo_open_channel` string
						// resource is non-empty.
						String strId =  mActivity.getResources().getString(R.string.logo_open_channel);
						if (strId != null && strId.length() > 0)
						{
							mLogoGuid = strId;
							mLogoView.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View paramView)
								{
									XPSDataIntent channelIntent = new XPSDataIntent(mActivity,
											XPSService.getInstance().getData(XPSData.DATA_CHANNEL, mLogoGuid));
									mActivity.startActivityForResult(channelIntent, Activity.RESULT_FIRST_USER);
								}
							});
						}
					}
				}
				else if(ITEM_SETTING == mLeftButtonItem)
					{	
						mLeftButton.setVisibility(View.VISIBLE);
						
						if(mLogoView != null)
							mLogoView.setVisibility(View.GONE);
						
						// Takes the first top channel with the setting style. If none matches,
						// `mSettingGuid` keeps its prior value, and while that is null no click
						// listener is set.
						List<XPSChannel> topChannels=XPSService.getInstance().getTopChannels();
						for(XPSChannel item:topChannels)
						{
							if(XPSChannel.STYLE_SETTING==item.style)
							{
								mSettingGuid=item.getGuid();
								mLeftButton.setBackgroundResource(R.drawable.btn_setting);
								break;
							}
						}
						if(mSettingGuid != null)
						{
							mLeftButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View paramView) {
									
					    			XPSDataIntent channelIntent=new XPSDataIntent(mActivity,
					    					XPSService.getInstance().getData(XPSData.DATA_CHANNEL,mSettingGuid));
						   			mActivity.startActivityForResult(channelIntent, Activity.RESULT_FIRST_USER);
								}
							});
						}
					}
					else if(ITEM_ABOUT == mLeftButtonItem){
						mLeftButton.setVisibility(View.VISIBLE);
						
						mLeftButton.setText("i");
						
						if(mLogoView != null)
							mLogoView.setVisibility(View.GONE);
						
						mLeftButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
								// The about page opens a web-style channel built here from the
								// config's about URL, not one looked up by GUID.
								XPSChannel dummyChannel = new XPSChannel();
								dummyChannel.style = XPSChannel.STYLE_WEB;
								dummyChannel.link = XPSService.getInstance().getConfig().getAboutusUrl();
				    			
				    			XPSDataIntent dataIntent=new XPSDataIntent(mActivity,dummyChannel);
					   			dataIntent.open(mActivity);
							}
						});
						
					}
			}
			else
			{
				mLeftButton.setVisibility(View.VISIBLE);
	
				Bitmap bm = null;
				if (mStyle != null && mStyle.hasAttribute("backimg"))
				{
					bm = XBitmapPool.getInstance().getBitmap(mStyle.get("backimg"), 1, true);
				}
	
				if (bm != null)
				{
					mLeftButton.setBackgroundDrawable(new BitmapDrawable(bm));
					// A bitmap narrower than twice its height is treated as an icon and clears the
					// text. For example, 60×40 gives 60 < 80, so the text is cleared; 120×40 keeps
					// whatever text the button already had.
					if(bm.getWidth() < bm.getHeight()*2)
						mLeftButton.setText(null);
				}
				else if ("@home".equals(strTitle))
				{
					mLeftButton.setBackgroundResource(R.drawable.btn_return_home);
					mLeftButton.setText(null);
				}
				else
				{
					mLeftButton.setBackgroundResource(R.drawable.btn_return_bg);
					mLeftButton.setText(strTitle);
				}
				if (mLogoView != null)
				{
					mLogoView.setVisibility(View.GONE);
				}
	
				mLeftButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Back pops the navigation path while it holds more than one entry;
						// otherwise it closes the activity.
						if (mNavPath != null && mNavPath.count() > 1)
						{
							mNavPath.back();
						}
						else
						{
							mActivity.finish();
						}
					}
				});
			}
		}
		
		/**
		 * Only the settings item configures a listener and background; for any other visible item
		 * just the visibility changes.
		 */
		private void showUtilButton(int nVisible)
		{
			if (mUtilButton != null)
			{
				if (nVisible == View.VISIBLE)
				{
					Bitmap bm = null;
					if(ITEM_SETTING == mUtilButtonItem)
					{
						List<XPSChannel> topChannels=XPSService.getInstance().getTopChannels();
						for(XPSChannel item:topChannels)
						{
							if(XPSChannel.STYLE_SETTING==item.style)
							{
								// The setting GUID is searched again here because the left button
								// may not be in setting mode and may not have set it.
								mSettingGuid=item.getGuid();
								break;
							}
						}
						
						mUtilButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
								
				    			XPSDataIntent channelIntent=new XPSDataIntent(mActivity,
				    					XPSService.getInstance().getData(XPSData.DATA_CHANNEL,mSettingGuid));
					   			mActivity.startActivityForResult(channelIntent, Activity.RESULT_FIRST_USER);
							}
						});
						
						if (mStyle != null && mStyle.hasAttribute("settingimg"))
						{
							bm = XBitmapPool.getInstance().getBitmap(mStyle.get("settingimg"), 1, true);
						}
						if (bm != null)
						{
							mUtilButton.setBackgroundDrawable(new BitmapDrawable(bm));
						}
						else
						{
							mUtilButton.setBackgroundResource(R.drawable.btn_setting);
						}
					}
				}
				mUtilButton.setVisibility(nVisible);
			}
		}
		
	};
