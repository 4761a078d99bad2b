/*
 * Extends GridView with two optional behaviors. Auto vertical spacing spreads the height left over
 * after a fixed number of rows of fixed height evenly across the gaps between rows. Disabled
 * scrolling measures the grid to its full content height.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class XGridView extends GridView {
	boolean mAutoVerticalSpacing = false;
	int mRowCount = 0;
	int mRowHeight = 0;
	boolean mDisableScroll = false;
	public XGridView(Context context) {
		super(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Passing a non-positive count or height turns auto spacing off, but keeps the earlier spacing
	 * value.
	 */
	public void setAutoVerticalSpacing(int rowCount, int rowHeight) {
		if(rowCount > 0 && rowHeight > 0) {
			mAutoVerticalSpacing = true;
			mRowCount = rowCount;
			mRowHeight = rowHeight;
		} else {
			mAutoVerticalSpacing = false;
		}
	}
	
	public void setDisableScroll(boolean disable) {
		mDisableScroll = disable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputed only when the height changes. For example, h 500 minus padding 10+10 minus 3
		// rows of 100 leaves 180, giving a spacing of 90. A negative remainder gives negative
		// spacing.
		if(mAutoVerticalSpacing && h != oldh) {
			int nHeight = h;
			nHeight -= getPaddingTop();
			nHeight -= getPaddingBottom();
			nHeight -= mRowCount * mRowHeight;
			Drawable d = getSelector();
			if(d != null){
				Rect rc = new Rect();
				d.getPadding(rc);
				nHeight -= rc.top;
				nHeight -= rc.bottom;
			}
			// a single row has no gaps to spread the spare height over
			if(nHeight != 0 && mRowCount > 1) {
				setVerticalSpacing(nHeight/(mRowCount - 1));
			} else {
				setVerticalSpacing(0);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The AT_MOST spec with a huge size lets the grid report its full content height. The
		// value is shifted right by 2 because MeasureSpec keeps the mode in the top two bits.
		super.onMeasure(widthMeasureSpec, mDisableScroll? View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST) : heightMeasureSpec);
	}
}
