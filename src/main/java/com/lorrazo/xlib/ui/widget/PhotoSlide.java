/*
 * Shows a list of image items one at a time in an ImageSwitcher, changing photos on horizontal
 * flings and optionally drawing a row of dot indicators. setDatas loads the items and toggles an
 * empty-state view. showPhoto displays an index and notifies a SlideListener. The touch listener
 * feeds every event to the gesture detector, whose fling callback calls switchPhoto; switchPhoto
 * loads the direction's animations and then calls showPhoto. Animation and indicator ids are read
 * on each switch, so the setters can be called at any time after construction.
 */
package com.lorrazo.xlib.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.UIUtil;
import com.lorrazo.xlib.ui.XBitmapPool;

import java.util.List;

public class PhotoSlide implements ViewSwitcher.ViewFactory {
	private ImageSwitcher mSwitcher;
	private Activity mActivity;
	private XDataArray<IXDataItem> mDatas;
	
	private View mLayoutView;
	/**
	 * Pixel distance along x that a fling must cover to count as a swipe.
	 */
	final int SWIPE_MIN_DISTANCE = 120;
	private int mIndex = 0;
	private int mDataCount = 0;
	private GestureDetector mGestureDetector = null;
	
	private int mAnimationPrevInId = 0;
	private int mAnimationPrevOutId = 0;
	private int mAnimationNextInId = 0;
	private int mAnimationNextOutId = 0;
	private int mPilotLampId = 0;
	private int mPilotLampDark = 0;
	private int mPilotLampLight = 0;
	private boolean mFocused = false;
	private View mEmptyView = null;
	private SlideListener mSlideListener;
	/**
	 * Consumes every touch and forwards it to the gesture detector; mFocused is true from
	 * ACTION_DOWN until ACTION_UP or ACTION_OUTSIDE.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			int nAction = event.getAction();
			if(nAction == MotionEvent.ACTION_DOWN) {
				mFocused = true;
			} else if(MotionEvent.ACTION_UP == nAction || MotionEvent.ACTION_OUTSIDE == nAction) {
				mFocused = false;
			}
			return true;
		}
	};
	
	public PhotoSlide(Activity activity, View layoutView, int switcherId){
		// mActivity must be set before setFactory, because the switcher calls makeView from
		// setFactory to build its child views.
		mActivity = activity;
		mLayoutView = layoutView;
		mSwitcher = (ImageSwitcher) mLayoutView.findViewById(switcherId);
		mSwitcher.setOnTouchListener(mTouchListener);
		mSwitcher.setFactory(this);
		mGestureDetector = new GestureDetector(mActivity, new MyGestureListener());
	}
	
	public void setPrevAnimation(int inId, int outId){
		mAnimationPrevInId = inId;
		mAnimationPrevOutId = outId;
	}

	public void setNextAnimation(int inId, int outId){
		mAnimationNextInId = inId;
		mAnimationNextOutId = outId;
	}
	
	public void setPilotLamp(int id, int darkIcon, int lightIcon) {
		mPilotLampId = id;
		mPilotLampDark = darkIcon;
		mPilotLampLight = lightIcon;
	}
	
	/**
	 * Returns the number of items kept. Copying stops at the first item whose icon is null or
	 * empty, so later items are dropped even if valid; with max 0 all items are considered. A null
	 * list yields an empty set of one-slot capacity.
	 */
	public int setDatas(List<? extends IXData> datas, int max){
		if(mDatas == null) {
			int nCount = (datas == null)? 1 : datas.size();
			if(max > 0 && nCount > max) {
				nCount = max;
			}
			mDatas = new XDataArray<IXDataItem>(nCount);
		} else {
			mDatas.clear();
		}

		if(datas != null) {
			if(max < 1 || datas.size() < max) {
				max = datas.size();
			}
			for(int i = 0; i < max; i++){
				// Every element must implement IXDataItem or this cast throws.
				IXDataItem item = (IXDataItem)datas.get(i);
				if(item.getIcon() == null || item.getIcon().length() <= 0) {
					break;
				}
				mDatas.add(item);
			}
		}
		mDataCount = mDatas.size();
		// Only acts if setEmptyText has already found the empty view.
		showEmptyView(mDataCount < 1);
		return mDataCount;
	}
	
	public void setSlideListener(SlideListener listener) {
		mSlideListener = listener;
	}

	public boolean isFocused(){
		return mFocused;
	}
	
	public GestureDetector getGestureDetector(){
		return mGestureDetector;
	}
	
	public View.OnTouchListener getTouchListener(){
		return mTouchListener;
	}
	
	public View makeView() {
        ImageView iv = new ImageView( mActivity);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return iv;
    }
	
	public int count(){
		return mDataCount;
	}
	
	public int currentIdx(){
		return mIndex;
	}
	/**
	 * Returns false for an out-of-range index or a null item. When animation is false, the
	 * switcher's animations are cleared, so a later animated call needs switchPhoto to load them
	 * again.
	 */
	public boolean showPhoto(int idx, boolean animation){
		boolean shown = false;
		if(idx >= 0 && idx < mDataCount){
			mIndex = idx;
			IXDataItem data = mDatas.get(mIndex);
			if(data != null) {
				if(!animation) {
					mSwitcher.setInAnimation(null);
					mSwitcher.setOutAnimation(null);
				}
				mSwitcher.setImageDrawable(new BitmapDrawable(XBitmapPool.getInstance().getBitmap(data.getIcon())));
				LinearLayout layout = null;
				if(mPilotLampId != 0){
					layout = (LinearLayout)mLayoutView.findViewById(mPilotLampId);
				}
				if(layout != null){
					layout.removeAllViews();
					
					// Indicator dots are rebuilt on every call. For example, with 3 items at index
					// 1 this adds dark, light, dark, each with 3dp side margins; a single item
					// shows none.
					if(mDataCount > 1){
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						int nMargin = UIUtil.getInstance().dipToPx(layout.getContext(), 3);
						params.leftMargin = nMargin;
						params.rightMargin = nMargin;
						for(int i = 0; i < mDataCount; i++){
							ImageView iv = new ImageView(mActivity);
							if(i != mIndex){
								iv.setImageResource(mPilotLampDark);
							} else {
								iv.setImageResource(mPilotLampLight);
							}
							layout.addView(iv, params);
						}
					}
				}
				if(mSlideListener != null) {
					mSlideListener.onSlide(mIndex, data);
				}
				shown = true;
			}
		}
		return shown;
	}
	
	/**
	 * The view lookup and the text assignment happen only on the call that first finds the view. A
	 * null text then shows all of its siblings and hides it.
	 */
	public void setEmptyText(String text){
		if(mEmptyView == null) {
			mEmptyView = mLayoutView.findViewById(Res.id.tv_empty);
			if(mEmptyView == null){
				return;
			}
			if(mEmptyView instanceof TextView){
				((TextView)mEmptyView).setText(text);
			}
		}
		if(text == null){
			showEmptyView(false);
		}
	}
	/**
	 * Toggles the whole parent: showing the empty view hides every sibling, and hiding it makes
	 * every sibling visible again.
	 */
	private void showEmptyView(boolean isShow){
		if(mEmptyView != null){
			if(isShow) {
				ViewGroup vg = (ViewGroup) mEmptyView.getParent();
				for(int i = vg.getChildCount() -1; i >=0; i--) {
					vg.getChildAt(i).setVisibility(View.GONE);
				}
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				ViewGroup vg = (ViewGroup) mEmptyView.getParent();
				for(int i = vg.getChildCount() -1; i >=0; i--) {
					vg.getChildAt(i).setVisibility(View.VISIBLE);
				}
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Returns false at either end without wrapping. The direction's animations are loaded before
	 * showPhoto so the switcher uses them; an id left 0 switches without that animation.
	 */
	private boolean switchPhoto(boolean isNext){
		boolean switched = true;
		if(isNext) {
			if(mDataCount > mIndex + 1){
				mIndex++;
				mSwitcher.setInAnimation(0 == mAnimationNextInId ? null : AnimationUtils.loadAnimation(mActivity, mAnimationNextInId));
				mSwitcher.setOutAnimation(0 == mAnimationNextOutId ? null : AnimationUtils.loadAnimation(mActivity,mAnimationNextOutId));
				showPhoto(mIndex, true);
			} else {
				switched = false;
			}
		} else {
			if(mIndex > 0){
				mIndex--;
				mSwitcher.setInAnimation(0 == mAnimationPrevInId ? null : AnimationUtils.loadAnimation(mActivity, mAnimationPrevInId));
				mSwitcher.setOutAnimation(0 == mAnimationPrevOutId ? null : AnimationUtils.loadAnimation(mActivity,mAnimationPrevOutId));
				showPhoto(mIndex, true);
			} else {
				switched = false;
			}
		}
		return switched;
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
	    public boolean onDown(MotionEvent e) {
	        return false;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	boolean handled = false;
	    	try {
	    		// A positive x means the finger moved left, which goes to the next photo. For
	    		// example, down at 400 and up at 200 gives 200 > 120, so it is treated as next.
	    		float x = e1.getX() - e2.getX();
	            if(x > SWIPE_MIN_DISTANCE) {
	            	handled = switchPhoto(true);
	            } else if (x < -SWIPE_MIN_DISTANCE) {
	            	handled = switchPhoto(false);
	            }
	        } catch (Exception e) {
	        }
	        return handled;
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	                            float distanceY) {
	        return false;
	    }
	    
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean handled;
			if(mSlideListener != null) {
				IXDataItem data = null;
				// With no items loaded, data stays null and the listener receives index 0 with a
				// null item.
				if(mIndex >= 0 && mIndex < mDataCount) {
					data = mDatas.get(mIndex);
				}
				mSlideListener.onClickItem(mIndex, data);
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}
	}
	
	public interface SlideListener {
		public void onSlide(int idx, IXDataItem data);
		public void onClickItem(int idx, IXDataItem data);
	}
}
