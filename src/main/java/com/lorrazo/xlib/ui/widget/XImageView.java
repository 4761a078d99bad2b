/*
 * An ImageView that draws a rectangular border over its clip bounds after the image. The border
 * width and color come from layout attributes in a custom namespace. The single-argument
 * constructor keeps width 0 and color 0, which is a transparent hairline.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class XImageView extends ImageView {
	final String NAMESPACE = "http://lorrazo.com";
	private int mBorderColor = 0;
	private int mBorderSize = 0;
	
	public XImageView(Context context) {
		super(context);
	}

	public XImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderSize = attrs.getAttributeIntValue(NAMESPACE, "border_size", 0);
		String colorValue = attrs.getAttributeValue(NAMESPACE, "border_color");
		if(colorValue != null) {
			// Color.parseColor throws IllegalArgumentException for an unrecognized color string,
			// so a bad attribute fails inflation.
			mBorderColor = Color.parseColor(colorValue);
		}
	}

	public XImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBorderSize = attrs.getAttributeIntValue(NAMESPACE, "border_size", 0);
		String colorValue = attrs.getAttributeValue(NAMESPACE, "border_color");
		if(colorValue != null) {
			mBorderColor = Color.parseColor(colorValue);
		}
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rec = canvas.getClipBounds();
		Paint paint = new Paint();
		paint.setColor(mBorderColor);
		paint.setStrokeWidth(mBorderSize);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke is centered on the clip edges, so about half of its width falls outside the
		// drawable area.
		canvas.drawRect(rec, paint);
	}
}
