/*
 * Lets the reader choose text size, text colour and page background, and saves each choice as soon
 * as it is made. onCreate loads three integer indexes and a "flag" string from the preference file
 * named by BookActivity.PreferenceName. It then highlights the stored button in each of the three
 * groups. One shared click listener updates the static indexes and the matching flag part, then
 * writes all four values back. The integers are 0-based indexes into the static arrays, while the
 * flag parts are 1-based button positions, so text size index 1 pairs with flag part "2".
 */
package com.lorrazo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.lorrazo.baseui.BaseActivity;

/**
 * The public static indexes outlive this screen and are overwritten from storage in every
 * onCreate. textSize indexes TextSizeArray (0, 1, 2 give 10, 14, 20). textColor indexes
 * TextColorIdArray and bookBgColor indexes BookBgColorIdArray, whose third entry is a drawable
 * among colour entries.
 */
public class BookSettingActivity extends BaseActivity {

	/** 记录字体大小 **/
	public static int textSize = 1;

	/** 记录字体颜色 **/
	public static int textColor = 0;
	
	/** 阅读环境底色 **/
	public static int bookBgColor = 0;

	/** 默认字体 **/
	public static int DEFAULT_TEXTSIZE_INDEX = 1;
	/** 默认颜色索引 **/
	public static int DEFAULT_TEXTCOLOR_INDEX = 0;
	/** 默认背景底色索引 **/
	public static int DEFAULT_BOOKBG_COLOR_INDEX =0;
	/** 默认页面行数索引 **/
	public  static int DEFAULT_PAGE_LINE_COUNT_INDEX=1;
	
	/** 字体尺寸 **/
	public static int TextSizeArray[] = { 10, 14, 20 };
	
	/** 字体颜色 **/
	public static int TextColorIdArray[] = { R.color.black, R.color.tcolor_gray, R.color.tcolor_brown,  R.color.tcolor_red };
	
	/** 背景底色 **/
	public static int BookBgColorIdArray[]={R.color.white,R.color.tcolor_gray ,R.drawable.default_bg, R.color.bgcolor_brown};

	/**
	 * Text size buttons in the order small, normal, big, matching flag values "1" to "3".
	 */
	ImageButton ibtntsizes = null;
	ImageButton ibtntsizen = null;
	ImageButton ibtntsizeb = null;

	/**
	 * Text colour buttons in TextColorIdArray order, matching flag values "1" to "4".
	 */
	ImageButton ibtntcolorblack = null;
	ImageButton ibtntcolorgray = null;
	ImageButton ibtntcolorbrown = null;
	ImageButton ibtntcolorred = null;
	
	/**
	 * Background buttons in BookBgColorIdArray order, matching flag values "1" to "4".
	 */
	ImageButton ibtnbcolorwhite = null;
	ImageButton ibtnbcolorgray = null;
	ImageButton ibtnbcolordefault = null;
	ImageButton ibtnbcolorbrown = null;

	/**
	 * Stays null until onCreate runs, which is why the listener checks it before saving.
	 */
	SharedPreferences sharep = null;
	
	/**
	 * The "flag" preference split on ';': part 0 is size, part 1 is colour, part 2 is background.
	 * onCreate and the listener read parts 0 to 2, so the stored string must have three parts.
	 */
	String[] flagParts =null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_setting);
		showNavbar();
		getTitleBar().setTitle(getResources().getString(R.string.setting));
		// The left button shares the listener, which sets RESULT_OK and finishes when the clicked
		// view's id is returnBtn.
		getTitleBar().setLeftButton(listener);
		
		// Opening the same preference file as BookActivity means values written here are stored
		// under that shared name.
		sharep = getSharedPreferences(BookActivity.PreferenceName, Context.MODE_PRIVATE);

		// Each default applies only when its key is absent, so a first run gives indexes 1, 0 and
		// 0.
		textSize = sharep.getInt("text_size", DEFAULT_TEXTSIZE_INDEX);
		textColor = sharep.getInt("text_color", DEFAULT_TEXTCOLOR_INDEX);
		bookBgColor = sharep.getInt("bookbg",DEFAULT_BOOKBG_COLOR_INDEX);
		// The default "2;1;1" marks the normal size, black text and white background buttons,
		// which are the default indexes 1, 0, 0 each plus one.
		flagParts = sharep.getString("flag", "2;1;1").split(";");

		ibtntsizes = (ImageButton) this.findViewById(R.id.ibtntsizes);
		ibtntsizen = (ImageButton) this.findViewById(R.id.ibtntsizen);
		ibtntsizeb = (ImageButton) this.findViewById(R.id.ibtntsizeb);

		ibtntsizes.setOnClickListener(listener);
		ibtntsizen.setOnClickListener(listener);
		ibtntsizeb.setOnClickListener(listener);

		// Only the stored button gets its selected drawable, and the other two keep their layout
		// backgrounds. A part outside "1" to "3" highlights nothing.
		if (flagParts[0] != null && flagParts[0].equals("1"))
			ibtntsizes.setBackgroundResource(R.drawable.textsize_small_selected);
		else if (flagParts[0] != null && flagParts[0].equals("2"))
			ibtntsizen.setBackgroundResource(R.drawable.textsize_normal_selected);
		else if (flagParts[0] != null && flagParts[0].equals("3"))
			ibtntsizeb.setBackgroundResource(R.drawable.textsize_big_selected);
		
		ibtntcolorblack = (ImageButton) this.findViewById(R.id.ibtntcolorblack);
		ibtntcolorgray = (ImageButton) this.findViewById(R.id.ibtntcolorgray);
		ibtntcolorbrown = (ImageButton) this.findViewById(R.id.ibtntcolorbrown);
		ibtntcolorred = (ImageButton) this.findViewById(R.id.ibtntcolorred);
		ibtntcolorblack.setOnClickListener(listener);
		ibtntcolorgray.setOnClickListener(listener);
		ibtntcolorbrown.setOnClickListener(listener);
		ibtntcolorred.setOnClickListener(listener);
		// "1" to "4" select black, gray, brown and red, in the same order as TextColorIdArray.
		if (flagParts[1] != null && flagParts[1].equals("1"))
			ibtntcolorblack.setBackgroundResource(R.drawable.textcolor_black_selected);
		else if (flagParts[1] != null && flagParts[1].equals("2"))
			ibtntcolorgray.setBackgroundResource(R.drawable.textcolor_gray_selected);
		else if (flagParts[1] != null && flagParts[1].equals("3"))
			ibtntcolorbrown.setBackgroundResource(R.drawable.textcolor_brown_selected);
		else if (flagParts[1] != null && flagParts[1].equals("4"))
			ibtntcolorred.setBackgroundResource(R.drawable.textcolor_red_selected);
		
		ibtnbcolorwhite = (ImageButton) this.findViewById(R.id.ibtnbcolorwhite);
		ibtnbcolorgray = (ImageButton) this.findViewById(R.id.ibtnbcolorgray);
		ibtnbcolordefault = (ImageButton) this.findViewById(R.id.ibtnbcolordefault);
		ibtnbcolorbrown = (ImageButton) this.findViewById(R.id.ibtnbcolorbrown);
		ibtnbcolorwhite.setOnClickListener(listener);
		ibtnbcolorgray.setOnClickListener(listener);
		ibtnbcolordefault.setOnClickListener(listener);
		ibtnbcolorbrown.setOnClickListener(listener);
		// The gray background button reuses the gray text colour drawables for both its selected
		// and plain looks.
		if (flagParts[2] != null && flagParts[2].equals("1"))
			ibtnbcolorwhite.setBackgroundResource(R.drawable.bookbg_white_selected);
		else if (flagParts[2] != null && flagParts[2].equals("2"))
			ibtnbcolorgray.setBackgroundResource(R.drawable.textcolor_gray_selected);
		else if (flagParts[2] != null && flagParts[2].equals("3"))
			ibtnbcolordefault.setBackgroundResource(R.drawable.default_bg_selected);
		else if (flagParts[2] != null && flagParts[2].equals("4"))
			ibtnbcolorbrown.setBackgroundResource(R.drawable.bookbg_browm_selected);
		
		
	}
	/**
	 * Each selection branch resets every button in its group to the plain drawable and marks the
	 * clicked one, so only one button per group shows as selected. After any branch, including the
	 * return button and unmatched ids, the four current values are written back.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.returnBtn) {
				setResult(RESULT_OK);
				finish();
			} 
			else if (viewId == R.id.ibtntsizes) {
				ibtntsizes.setBackgroundResource(R.drawable.textsize_small_selected);
				ibtntsizen.setBackgroundResource(R.drawable.testsize_normal);
				ibtntsizeb.setBackgroundResource(R.drawable.testsize_big);
				// Small size: index 0 selects TextSizeArray[0] = 10, and its flag position is "1".
				textSize = 0;
				flagParts[0]="1";
			} 
			else if (viewId == R.id.ibtntsizen) {
				ibtntsizes.setBackgroundResource(R.drawable.testsize_small);
				ibtntsizen.setBackgroundResource(R.drawable.textsize_normal_selected);
				ibtntsizeb.setBackgroundResource(R.drawable.testsize_big);
				// Normal size: index 1 selects 14.
				textSize = 1;
				flagParts[0]="2";
			} 
			else if (viewId == R.id.ibtntsizeb) {
				ibtntsizes.setBackgroundResource(R.drawable.testsize_small);
				ibtntsizen.setBackgroundResource(R.drawable.testsize_normal);
				ibtntsizeb.setBackgroundResource(R.drawable.textsize_big_selected);
				// Big size: index 2 selects 20.
				textSize = 2;
				flagParts[0]="3";
			} 
			else if (viewId == R.id.ibtntcolorblack) {
				ibtntcolorblack.setBackgroundResource(R.drawable.textcolor_black_selected);
				ibtntcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtntcolorbrown.setBackgroundResource(R.drawable.textcolor_brown);
				ibtntcolorred.setBackgroundResource(R.drawable.textcolor_red);
				// Black is index 0 in TextColorIdArray, written to the flag as "1".
				textColor = 0;
				flagParts[1]="1";
			} 
			else if (viewId == R.id.ibtntcolorgray) {
				ibtntcolorblack.setBackgroundResource(R.drawable.textcolor_black);
				ibtntcolorgray.setBackgroundResource(R.drawable.textcolor_gray_selected);
				ibtntcolorbrown.setBackgroundResource(R.drawable.textcolor_brown);
				ibtntcolorred.setBackgroundResource(R.drawable.textcolor_red);
				textColor = 1;
				flagParts[1]="2";
			}
			else if (viewId == R.id.ibtntcolorbrown) {
				ibtntcolorblack.setBackgroundResource(R.drawable.textcolor_black);
				ibtntcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtntcolorbrown.setBackgroundResource(R.drawable.textcolor_brown_selected);
				ibtntcolorred.setBackgroundResource(R.drawable.textcolor_red);
				textColor = 2;
				flagParts[1]="3";
			} 
			else if (viewId == R.id.ibtntcolorred) {
				ibtntcolorblack.setBackgroundResource(R.drawable.textcolor_black);
				ibtntcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtntcolorbrown.setBackgroundResource(R.drawable.textcolor_brown);
				ibtntcolorred.setBackgroundResource(R.drawable.textcolor_red_selected);
				textColor = 3;
				flagParts[1]="4";
			}
			else if (viewId == R.id.ibtnbcolorwhite) {
				ibtnbcolorwhite.setBackgroundResource(R.drawable.bookbg_white_selected);
				ibtnbcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtnbcolordefault.setBackgroundResource(R.drawable.default_bg_res);
				ibtnbcolorbrown.setBackgroundResource(R.drawable.bookbg_browm);
				// Index 0 selects R.color.white from BookBgColorIdArray.
				bookBgColor = 0;
				flagParts[2]="1";
			} 
			else if (viewId == R.id.ibtnbcolorgray) {
				ibtnbcolorwhite.setBackgroundResource(R.drawable.bookbg_white);
				ibtnbcolorgray.setBackgroundResource(R.drawable.textcolor_gray_selected);
				ibtnbcolordefault.setBackgroundResource(R.drawable.default_bg_res);
				ibtnbcolorbrown.setBackgroundResource(R.drawable.bookbg_browm);
				bookBgColor = 1;
				flagParts[2]="2";
			}
			else if (viewId == R.id.ibtnbcolordefault) {
				ibtnbcolorwhite.setBackgroundResource(R.drawable.bookbg_white);
				ibtnbcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtnbcolordefault.setBackgroundResource(R.drawable.default_bg_selected);
				ibtnbcolorbrown.setBackgroundResource(R.drawable.bookbg_browm);
				// Index 2 selects R.drawable.default_bg, the only drawable in BookBgColorIdArray.
				bookBgColor = 2;
				flagParts[2]="3";
			} 
			else if (viewId == R.id.ibtnbcolorbrown) {
				ibtnbcolorwhite.setBackgroundResource(R.drawable.bookbg_white);
				ibtnbcolorgray.setBackgroundResource(R.drawable.textcolor_gray);
				ibtnbcolordefault.setBackgroundResource(R.drawable.default_bg_res);
				ibtnbcolorbrown.setBackgroundResource(R.drawable.bookbg_browm_selected);
				bookBgColor = 3;
				flagParts[2]="4";
			}
			// Saves all three indexes and the rebuilt flag on every click. For example, small
			// size, red text and the default background give 0, 3, 2 and "1;4;3".
			if (sharep != null) {
				SharedPreferences.Editor e = sharep.edit();
				e.putInt("text_size", textSize);
				e.putInt("text_color", textColor);
				e.putInt("bookbg",bookBgColor);
				e.putString("flag", flagParts[0]+";"+flagParts[1]+";"+flagParts[2]);
				// commit writes synchronously and returns whether it succeeded. That result is not
				// checked here.
				e.commit();
			}
		}
	};

	/**
	 * Left empty: this screen loads no data and only reads and writes preferences.
	 */
	@Override
	public void dataDidFinish(int flag) {
	}
}
