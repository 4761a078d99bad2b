/*
 * Drives the app's form screens end to end under Robolectric, from a group login through AppTest's
 * helpers to the request the test server records. openTop and article reach a screen, commentsPage
 * and postButton reach a form, setText fills a field by its generated view id, and submit taps the
 * title-bar button and waits for the resulting toast. photo returns a picker or camera result to a
 * form, and Gallery answers the content queries that result leads to. The tests find their own
 * post by reading server.posts().size() before submitting: the new entry is at that index.
 */
package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.FormActivity;
import com.lorrazo.ui.FormLogonDialog;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.SettingActivity;
import com.lorrazo.ui.SignDialog;
import com.lorrazo.ui.WebViewActivity;
import com.lorrazo.ui.XPSDataIntent;
import com.lorrazo.xlib.dataservice.XXmlParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J19-J23: forms, logon, comments, check-in and settings, from Launch on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormTest extends AppTest {
	/** FormActivity gives the input of field i the id 520093697 + i. */
	private static final int FIELD_ID = 520093697;

	/**
	 * Opens a top channel by guid as the home's "more" list does (an XPSDataIntent of the channel):
	 * that list's rows open inside its tab through LocalActivityManager, which Robolectric can't
	 * host, so the intent is started here directly.
	 */
	private static Activity openTop(MTabLayoutActivity home, String guid) {
		// Matches only top channels. A guid with no match ends in the AssertionError below, which
		// names that guid.
		for (XPSChannel ch : XPSService.getInstance().getTopChannels())
			if (guid.equals(ch.getGuid()))
				return startIntent(new XPSDataIntent(home, ch));
		throw new AssertionError(guid);
	}

	/** The first article of a top channel in the "more" tab, opened as its list does (see openTop). */
	private static WebViewActivity article(MTabLayoutActivity home, String guid) {
		// load(ch, 1) fills the channel's first page so that item index 0, passed to the intent
		// below, exists.
		XPSChannel ch = channel(guid);
		load(ch, 1);
		return (WebViewActivity)startIntent(new XPSDataIntent(home, ch, 0));
	}

	/** The article's comments page, by its comment button. */
	private static WebViewActivity commentsPage(MTabLayoutActivity home) {
		return (WebViewActivity)commentsOf(focusArticle(home));
	}

	/** Taps the comments page's post button: the form it opens, shown. */
	private static FormActivity postButton(WebViewActivity comments) {
		// On the comments page the title bar's top_refrush button is the post button. awaitNext
		// returns the activity that the click started.
		comments.findViewById(R.id.top_refrush).performClick();
		FormActivity form = (FormActivity)awaitNext(comments);
		// The form's rows appear some time after the activity. Without this wait, callers would
		// find an empty table and no field views.
		waitFor(() -> ((TableLayout)form.findViewById(R.id.layout_feedback)).getChildCount() > 0);
		return form;
	}

	/**
	 * Field 0 is the user name and field 1 the password. The caller waits for the dialog to
	 * finish, because the logon completes after the click.
	 */
	private static void logOn(FormActivity logon) {
		setText(logon, 0, "alice");
		setText(logon, 1, "secret");
		logon.findViewById(R.id.btn_logon).performClick();
	}

	/**
	 * Validation refusals and success both arrive as toasts, so one helper checks either. If the
	 * expected text never shows, waitFor fails.
	 */
	private static void submit(Activity a, String toast) {
		a.findViewById(R.id.top_refrush).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Works only for fields shown as an EditText. A field of another style gives a
	 * ClassCastException, and a hidden field gives a NullPointerException.
	 */
	private static void setText(Activity a, int field, String text) {
		((EditText)a.findViewById(FIELD_ID + field)).setText(text);
	}

	@Test
	public void feedbackFormOfEveryStyleChecksAndPosts() throws Exception {
		// Field i sits at FIELD_ID + i. Index 0 is the label row, 1 to 7 the text styles, 8 the
		// photo and 9 the camera. After them come 10 the checkbox group, 11 the select, 12 the
		// radio group, 13 the gps, 14 the signature, 15 the hidden field and 16 register.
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
		// The hidden field gets no view, which is why the table has 16 rows and not 17.
		assertNull(form.findViewById(FIELD_ID + 15));

		// An empty subject is refused as missing before its length is checked. One character is
		// then refused by the two-character minimum.
		submit(form, "请输入Subject");
		setText(form, 1, "a");
		submit(form, "Subject至少需要2个字符");
		setText(form, 1, "Hello");
		setText(form, 2, "Every style works");
		((Spinner)form.findViewById(FIELD_ID + 11)).setSelection(1);
		((CheckBox)((RadioGroup)form.findViewById(FIELD_ID + 10)).getChildAt(1)).setChecked(true);

		// the signature: SignDialog draws, writes the image to x_path and returns to the form
		form.findViewById(FIELD_ID + 14).findViewById(R.id.btnSign).performClick();
		// Robolectric records started activities without running them, so the signature intent is
		// taken from the shadow and started by hand.
		Intent it = shadowOf(form).getNextStartedActivity();
		SignDialog sign = (SignDialog)startIntent(it);
		// The pad is the second child of the dialog's root layout. Its buttons are in the third
		// child, and the first of those confirms. A layout change breaks this path.
		View pad = ((ViewGroup)((ViewGroup)sign.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// Gives the pad one stroke, from (10, 10) down to (80, 40) released 50 ms later.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 80, 40, 0));
		((ViewGroup)((ViewGroup)((ViewGroup)sign.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2)).getChildAt(0).performClick();
		// Confirming must give RESULT_OK. The form then receives that result with the same intent,
		// as the system would deliver it.
		assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
		shadowOf(form).receiveResult(it, Activity.RESULT_OK, null);
		// a photo from the album, wider than the field's maxlength 640: sent shrunk, under its own name
		File wide = new File(form.getCacheDir(), "wide.png");
		// 800 pixels wide against the field's 640, so the photo goes through the shrinking path
		// before it is posted.
		ImageIO.write(new BufferedImage(800, 8, BufferedImage.TYPE_INT_RGB), "png", wide);
		photo(form, 8, R.string.text_album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wide)));

		// Taken before the submit, so that get(before) below is this form's post and not an
		// earlier one.
		int before = server.posts().size();
		submit(form, "提交成功");
		Map<String, String> post = server.posts().get(before);
		assertEquals("/post/feedback", post.get("@path"));
		assertEquals("Hello", post.get("subject"));
		assertEquals("2", post.get("rating"));
		assertEquals("Sport", post.get("topics"));
		assertEquals("1", post.get("contact"));
		// The signature is posted as a file: URI and the album photo under a name holding
		// -tmp_fp_. Both messages show the actual value on failure.
		assertTrue(post.get("signature"), post.get("signature").startsWith("file:"));
		assertTrue(post.get("picture"), post.get("picture").contains("-tmp_fp_"));

		// a field nested in a field: the outer one's end closes it, so the next field is top level
		XXmlParser.XDataHandler fields = new XXmlParser.XDataHandler(XXmlParser.MODE_ATTRIBUTE_TEXT, "field", XPSFormField.class);
		// Three fields are parsed: index 0 the outer one, index 1 nested in it, and index 2 after
		// the outer one's end tag.
		new XXmlParser().parseDatas(new ByteArrayInputStream("<xps><field style='text'><field style='text'/></field><field style='text'/></xps>".getBytes()), fields);
		// A parent id of 0 means the third field is top level, so the outer field's end must have
		// closed the nesting.
		assertEquals(0, fields.getDatas().get(2).getParentId());
	}

	/** The gallery (MediaStore's authority): a row per uri named by its last segment; the full projection is the openable columns. */
	public static class Gallery extends ContentProvider {
		/**
		 * Accepts every uri. Each query gives one row, and every read serves the same logo file.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// With a caller's projection the row holds only the last path segment, as the display
			// name. With none, it has the two openable columns and a size of 1.
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(projection != null ? new Object[] {uri.getLastPathSegment()} : new Object[] {uri.getLastPathSegment(), 1});
			return c;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opened read-only. The path is relative to the working directory, so tests must run
			// from the project root.
			return ParcelFileDescriptor.open(new File("stubs/server/content/pages/bundle/logo.png"), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * The camera's entry is the given uri with shot.png appended. The saved copy later ends in
		 * .png for that reason.
		 */
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "shot.png"); }
		public String getType(Uri uri) { return "image/png"; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	/** Taps photo field i, chooses the menu item and returns the result to the form: the field's saved path. */
	private static Object photo(Activity form, int field, int item, int result, Intent data) {
		// Tapping the field's first child opens its context menu. onContextItemSelected then
		// stands in for the user's choice between album and camera.
		View photo = form.findViewById(FIELD_ID + field);
		((ViewGroup)photo).getChildAt(0).performClick();
		form.onContextItemSelected(new RoboMenuItem(item));
		// The intent the menu started is returned with the given result code and data. The field's
		// tag then holds the saved path, or the earlier one if nothing new was kept.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), result, data);
		return photo.getTag();
	}

	@Test
	public void photoFieldsKeepTheChosenPhotoAndTakeTheCamerasShot() {
		Activity form = openTop(home(), "feedback");
		waitFor(() -> ((TableLayout)form.findViewById(R.id.layout_feedback)).getChildCount() > 0);
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/IMG_1.jpg"));
		String path = (String)photo(form, 8, R.string.text_album, Activity.RESULT_OK, picked);
		// The picked image is copied into a local file ending tmp_fp_0.jpg. A non-zero length
		// shows the bytes from openFile were written.
		assertTrue(path, path.endsWith("tmp_fp_0.jpg") && new File(path).length() > 0);
		// picking again and cancelling keeps the photo
		assertEquals(path, photo(form, 8, R.string.text_album, Activity.RESULT_CANCELED, null));
		// the camera's result intent carries no uri: the shot is in the entry it was given
		assertTrue(((String)photo(form, 9, R.string.text_camera, Activity.RESULT_OK, new Intent())).endsWith("tmp_fp_1.png"));
	}

	@Test
	public void loginFormLogsOnAndOpensRegister() {
		// While no user is logged on, the comments page's post button opens the logon dialog
		// instead of the comment form.
		FormActivity logon = postButton(commentsPage(home()));
		assertTrue(logon instanceof FormLogonDialog);
		logon.findViewById(R.id.btn_register).performClick();
		// The register button opens the form whose guid is "2". The logon dialog stays open
		// underneath, so logOn can still use it.
		assertEquals("2", ((FormActivity)awaitNext(logon)).getData().getGuid());
		logOn(logon);
		waitFor(logon::isFinishing);
		assertTrue(XPSService.getInstance().isUserLogon());
		// The user name reaches the server as the @user value of the last recorded post.
		assertEquals("alice", server.posts().get(server.posts().size() - 1).get("@user"));
	}

	@Test
	public void commentFromArticleShowsOnItsCommentsPage() throws Exception {
		WebViewActivity comments = commentsPage(home());
		FormActivity logon = postButton(comments);
		assertTrue(logon instanceof FormLogonDialog);
		logOn(logon);
		waitFor(logon::isFinishing);
		// After the logon, the same button opens the comment form itself.
		FormActivity form = postButton(comments);
		assertEquals(XPSForm.TYPE_COMMENT, ((XPSForm)form.getData()).extStyle);
		setText(form, 0, "Nice article");
		submit(form, "提交成功");
		// Hands the form's result code back to the comments page. That result must reload the page
		// exactly once.
		shadowOf(comments).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
		WebView page = comments.findViewById(R.id.web_page);
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// The page's last URL is read straight from the server to check that the new comment is
		// now part of the page.
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Nice article"));
		}
	}

	@Test
	public void settingsPersistAndTakeEffectAndGroupLogoutShowsLogin() {
		// The settings screen is itself a top channel, reached like any other.
		SettingActivity settings = (SettingActivity)openTop(home(), "settings");
		((ListPreference)settings.findPreference("font_size")).setValue("20");
		((ListPreference)settings.findPreference("img_download")).setValue("2");
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("about_ent"));
		// The about entry opens a channel carried in the x_data extra, whose link is the
		// configured about-us URL.
		assertEquals(XPSService.getInstance().getConfig().getAboutusUrl(),
			((XPSChannel)shadowOf(settings).getNextStartedActivity().getSerializableExtra("x_data")).link);
		// the user forms (type 1) category opens its forms
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("form_survey"));
		assertEquals("survey", ((FormActivity)awaitNext(settings)).getData().getGuid());
		// the group logout: back to the login screen, auto-login off
		settings.findViewById(R.id.top_refrush).performClick();
		Activity login = awaitNext(settings);
		assertFalse(XPSService.getInstance().getConfig().isAutoLogin());
		assertNotNull(login.findViewById(R.id.account_content));

		// logging in again keeps the settings; an article then shows in that size, its images left out
		assertEquals("demo", ((EditText)login.findViewById(R.id.account_content)).getText().toString());
		login.findViewById(R.id.login_but2).performClick();
		// Two awaitNext calls go from the login screen to MainActivity and then to the tab home.
		WebView page = article((MTabLayoutActivity)awaitNext(awaitNext(login)), "news").findViewById(R.id.web_page);
		// Waits for the article's HTML to be loaded with its image tags before the settings are
		// checked against it.
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
			&& shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<img"));
		assertEquals(20, page.getSettings().getDefaultFontSize());
		// With img_download set to "2", image tags stay in the HTML with an empty src, so no image
		// is fetched.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<img src=\"\""));
	}

	/** Group "grid" (its config is fetched at every start), home, then its settings button. */
	private static SettingActivity gridSettings() {
		// login("grid", false) and two awaitNext calls reach the grid home. There the title bar's
		// button opens settings instead of refreshing.
		Activity grid = awaitNext(awaitNext(login("grid", false)));
		grid.findViewById(R.id.top_refrush).performClick();
		return (SettingActivity)awaitNext(grid);
	}

	/** The user logon of the settings screen. */
	private static void logOn(SettingActivity settings, String user, String pass) {
		// Fills user and password, then taps btn_logon. The same button logs out once a user is
		// logged on.
		EditText edit = settings.findViewById(R.id.edit_pass);
		((EditText)settings.findViewById(R.id.edit_user)).setText(user);
		edit.setText(pass);
		edit.requestFocus();
		settings.findViewById(R.id.btn_logon).performClick();
	}

	@Test
	public void userLogonInSettingsRefusesWrongPasswordAndLogsOut() {
		logOn(gridSettings(), "carol", "wrong");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused password stores no token.
		assertNull(XPSService.getInstance().getConfig().getUserToken());

		// the refused password is not kept: the app, closed and started again from Launch, reaches home
		XPSService.getInstance().close();
		SettingActivity settings = gridSettings();
		logOn(settings, "carol", "grid123");
		// A successful logon swaps the logon panel for lyLogout and shows the user name in
		// tv_user.
		waitFor(() -> settings.findViewById(R.id.lyLogout).getVisibility() == View.VISIBLE);
		assertEquals("carol", ((TextView)settings.findViewById(R.id.tv_user)).getText().toString());
		assertTrue(XPSService.getInstance().isUserLogon());

		// With a user logged on, btn_logon logs out. The token is cleared and lyLogon comes back.
		settings.findViewById(R.id.btn_logon).performClick();
		waitFor(() -> settings.findViewById(R.id.lyLogon).getVisibility() == View.VISIBLE);
		assertNull(XPSService.getInstance().getConfig().getUserToken());
		assertFalse(XPSService.getInstance().isUserLogon());
	}

	private static Location at(double latitude, double longitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}

	@Test
	public void checkInOpensFormOnlyInsideScope() {
		WebViewActivity place = article(home(), "checkin");
		LocationManager lm = place.getSystemService(LocationManager.class);
		// GPS off: the locate-failed message; then on, the next message shows its own text
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		place.findViewById(R.id.btn_view_comment).performClick();
		assertEquals(place.getString(R.string.text_locate_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// 1.5 km north of the library (scope 500 m): the message, no form
		place.findViewById(R.id.btn_view_comment).performClick();
		// The latitude is 0.0134 degrees north of the later point, about 1.49 km at roughly 111 km
		// a degree. That is well outside the 500 m scope, so only the alert appears.
		shadowOf(lm).simulateLocation(at(31.2440, 121.4737));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("不在签到范围内", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// No activity was started, so no form opened outside the scope.
		assertNull(shadowOf(place).getNextStartedActivity());
		// at the library's door: the check-in form, posted with the place's guid
		place.findViewById(R.id.btn_view_comment).performClick();
		shadowOf(lm).simulateLocation(at(31.2306, 121.4738));
		FormActivity form = (FormActivity)awaitNext(place);
		// The check-in form carries TYPE_SIGN. Its post's @guid is the place article's guid, not a
		// form guid.
		assertEquals(XPSForm.TYPE_SIGN, ((XPSForm)form.getData()).extStyle);
		waitFor(() -> ((TableLayout)form.findViewById(R.id.layout_feedback)).getChildCount() > 0);
		assertTrue(form.findViewById(FIELD_ID + 1) instanceof EditText); // the note, a field without a style
		int before = server.posts().size();
		submit(form, "提交成功");
		assertEquals("place-01", server.posts().get(before).get("@guid"));
	}
}
