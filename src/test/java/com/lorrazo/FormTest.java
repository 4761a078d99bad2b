package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.FormActivity;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.SignDialog;
import com.lorrazo.ui.XPSDataIntent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs J19-J23: forms, logon, comments, check-in and settings, from Launch on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormTest extends AppTest {
	/** FormActivity gives the input of field i the id 520093697 + i. */
	private static final int FIELD_ID = 520093697;

	/**
	 * Opens a top channel by guid as the home's "more" list does (an XPSDataIntent of the channel);
	 * that list is issue 3's screen, so the intent is started here directly.
	 */
	private static Activity openTop(MTabLayoutActivity home, String guid) {
		for (XPSChannel ch : XPSService.getInstance_2().getTopChannels())
			if (guid.equals(ch.getGuid()))
				return startIntent(new XPSDataIntent(home, ch));
		throw new AssertionError(guid);
	}

	private static void submit(Activity a, String toast) {
		a.findViewById(R.id.top_refrush).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void setText(Activity a, int field, String text) {
		((EditText)a.findViewById(FIELD_ID + field)).setText(text);
	}

	@Test
	public void feedbackFormOfEveryStyleChecksAndPosts() {
		Activity form = openTop(home(), "feedback");
		assertTrue(form instanceof FormActivity);
		TableLayout table = form.findViewById(R.id.layout_feedback);
		waitFor(() -> table.getChildCount() > 0);
		// label, 7 text styles, photo, camera, checkbox, select, radiobox, gps, handsign, (hide: no row), register
		assertEquals(16, table.getChildCount());
		for (int i : new int[] {1, 2, 3, 4, 5, 6, 7, 13, 16})
			assertTrue(form.findViewById(FIELD_ID + i) instanceof EditText);
		assertTrue(((RadioGroup)form.findViewById(FIELD_ID + 10)).getChildAt(2) instanceof CheckBox);
		assertTrue(((RadioGroup)form.findViewById(FIELD_ID + 12)).getChildAt(1) instanceof RadioButton);
		assertEquals(null, form.findViewById(FIELD_ID + 15));

		submit(form, "请输入Subject");
		setText(form, 1, "a");
		submit(form, "Subject至少需要2个字符");
		setText(form, 1, "Hello");
		setText(form, 2, "Every style works");
		((Spinner)form.findViewById(FIELD_ID + 11)).setSelection(1);
		((CheckBox)((RadioGroup)form.findViewById(FIELD_ID + 10)).getChildAt(1)).setChecked(true);

		// the signature: SignDialog draws, writes the image to x_path and returns to the form
		form.findViewById(FIELD_ID + 14).findViewById(R.id.btnSign).performClick();
		Intent it = shadowOf(form).getNextStartedActivity();
		SignDialog sign = (SignDialog)startIntent(it);
		View pad = ((ViewGroup)((ViewGroup)sign.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 80, 40, 0));
		((ViewGroup)((ViewGroup)((ViewGroup)sign.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2)).getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		shadowOf(form).receiveResult(it, Activity.RESULT_OK, null);

		int before = server.posts().size();
		submit(form, "提交成功");
		Map<String, String> post = server.posts().get(before);
		assertEquals("/post/feedback", post.get("@path"));
		assertEquals("Hello", post.get("subject"));
		assertEquals("2", post.get("rating"));
		assertEquals("Sport", post.get("topics"));
		assertEquals("1", post.get("contact"));
		assertTrue(post.get("signature"), post.get("signature").startsWith("file:"));
	}
}
