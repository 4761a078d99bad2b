/*
 * Activity that builds a signature pad in code and writes it to a file on OK. onCreate presets a
 * canceled result and lays out a prompt, the SignView pad and three equal buttons. The pad gathers
 * touch points into one Path, and OK draws that Path onto a fresh white bitmap, writes it as a PNG
 * and recycles the bitmap. Only the result code tells the caller whether to use the file, since no
 * branch deletes a file already at the path.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 手写签名: the user signs with a finger, and OK writes the signature as a PNG to the path in the
 * "x_path" extra and returns RESULT_OK. Cancel, back, a missing path, a failed write or OK on an
 * empty pad return RESULT_CANCELED.
 * 
 * <p>
 * The views are built in code, so no layout is needed. The PNG has a white background: the form
 * may shrink it to a JPEG before posting, where a transparent background would turn black.
 * </p>
 */
public class SignDialog extends Activity {
	/**
	 * Key of the string extra that holds the output path.
	 */
	public static final String EXTRA_PATH = "x_path";
	
	private SignView mSignView;
	private String mPath;
	
	View.OnClickListener mOnOk = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSignView.isEmpty()) {
				// Nothing signed: the form clears its signature.
				setResult(RESULT_CANCELED);
			} else if (saveSign()) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			// finish is reached in every branch, so the result set just above is the one
			// delivered.
			finish();
		}
	};
	
	View.OnClickListener mOnCancel = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	View.OnClickListener mOnClear = new View.OnClickListener() {
		public void onClick(View v) {
			mSignView.clear();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and any early finish report a cancel.
		setResult(RESULT_CANCELED);
		
		mPath = getIntent().getStringExtra(EXTRA_PATH);
		setTitle("手写签名");
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 8 dp in pixels, used for the root padding and for the pad's margins.
		int nPadding = dipToPx(8);
		
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(nPadding, nPadding, nPadding, nPadding);
		
		TextView tv = new TextView(this);
		tv.setText("请在下面的区域内签名");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		root.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// A fixed height, so the pad also has room when the activity is shown as a dialog.
		mSignView = new SignView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3);
		lp.topMargin = nPadding;
		lp.bottomMargin = nPadding;
		root.addView(mSignView, lp);
		
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 on all three buttons splits the row into equal thirds; the three
		// share this one params object.
		LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		Button btn = new Button(this);
		btn.setText(android.R.string.ok);
		btn.setOnClickListener(mOnOk);
		buttons.addView(btn, lpBtn);
		
		btn = new Button(this);
		btn.setText("清除");
		btn.setOnClickListener(mOnClear);
		buttons.addView(btn, lpBtn);
		
		btn = new Button(this);
		btn.setText(android.R.string.cancel);
		btn.setOnClickListener(mOnCancel);
		buttons.addView(btn, lpBtn);
		
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setContentView(root);
		// Widens the window to the screen width and wraps its height after the content is set.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Writes the pad to mPath as a PNG, making its folder if needed.
	 * 
	 * @return true when the whole file was written.
	 */
	private boolean saveSign() {
		if (mPath == null || mPath.length() < 1) {
			return false;
		}
		
		Bitmap bm = mSignView.getSignBitmap();
		if (bm == null) {
			return false;
		}
		
		boolean bRet = false;
		FileOutputStream out = null;
		try {
			File f = new File(mPath);
			File dir = f.getParentFile();
			// If the folder cannot be made, opening the stream below throws and the catch returns
			// false.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value has no effect; bRet is compress's own success
			// flag.
			bRet = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			XLog.error("SignDialog.saveSign: " + mPath, e);
			bRet = false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// A failed close also counts as a failed save.
				bRet = false;
			}
			// The bitmap was made only for this save, so it is recycled on every path.
			bm.recycle();
		}
		
		return bRet;
	}
	
	private int dipToPx(int dip) {
		// Adding 0.5 before truncating rounds the result, e.g. 8 dip at density 1.33 is 10.64,
		// which gives 11.
		return (int)(dip * getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * A white pad that draws the finger's strokes in black.
	 */
	static class SignView extends View {
		/**
		 * Every stroke since the last clear, in view coordinates; drawn by both onDraw and
		 * getSignBitmap.
		 */
		private final Path mPath = new Path();
		private final Paint mPaint = new Paint();
		/**
		 * Last point taken, used as the control point of the next curve segment.
		 */
		private float mLastX;
		private float mLastY;
		/**
		 * Made false by any touch-down and true again only by clear.
		 */
		private boolean mEmpty = true;
		
		public SignView(Context context) {
			super(context);
			
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			// 3 dp, so the line has the same physical width at any screen density.
			mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
			
			// Matches the white fill in getSignBitmap, so the saved image looks like the pad.
			setBackgroundColor(Color.WHITE);
		}
		
		public boolean isEmpty() {
			return mEmpty;
		}
		
		public void clear() {
			mPath.reset();
			mEmpty = true;
			invalidate();
		}
		
		/**
		 * The strokes on white at the view's size, or null when the view has no size yet or memory
		 * runs out.
		 */
		public Bitmap getSignBitmap() {
			int w = getWidth();
			int h = getHeight();
			if (w < 1 || h < 1) {
				return null;
			}
			
			try {
				Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				// A new ARGB_8888 bitmap starts transparent, so white is filled before the path is
				// drawn.
				canvas.drawColor(Color.WHITE);
				canvas.drawPath(mPath, mPaint);
				return bm;
			} catch (Throwable e) {
				XLog.error("SignDialog.getSignBitmap", e);
				return null;
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(mPath, mPaint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the parent from taking the move as a scroll.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				mPath.moveTo(x, y);
				// A tap alone leaves a dot.
				mPath.lineTo(x + 0.1f, y + 0.1f);
				mLastX = x;
				mLastY = y;
				mEmpty = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Points batched since the last event are added too, so fast strokes stay smooth.
				int nCount = event.getHistorySize();
				for (int i = 0; i < nCount; i++) {
					lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				lineTo(x, y);
				break;
			// Other actions, e.g. cancel, go to the default handling and cause no redraw.
			default:
				return super.onTouchEvent(event);
			}
			
			invalidate();
			// Returning true claims the gesture, so the move and up events come here.
			return true;
		}
		
		// Curves through the midpoints, with the last point as the control point.
		private void lineTo(float x, float y) {
			// Each segment ends halfway to the new point, e.g. last (0,0) and new (10,4) end at
			// (5,2) with control (0,0). The path therefore always ends at a midpoint, even after
			// ACTION_UP.
			mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
			mLastX = x;
			mLastY = y;
		}
	}
}
