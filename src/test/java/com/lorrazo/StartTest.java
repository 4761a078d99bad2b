package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorrazo.lib.XPSService;
import com.lorrazo.ui.Launch;
import com.lorrazo.ui.MTabLayoutActivity;
import com.lorrazo.ui.R;
import com.lorrazo.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstStartShowsGroupLogin() {
		Launch launch = start(Launch.class, null);
		EditText group = launch.findViewById(R.id.account_content);
		assertNotNull(group);
		assertEquals("", group.getText().toString());
	}

	@Test
	public void groupLoginReachesTabHome() {
		MTabLayoutActivity home = home();
		ShadowTabHost tabs = shadowOf(home.getTabHost());
		// 13 top channels: four tabs, then "more" holding the rest
		assertNotNull(tabs.getSpecByTag("tab0"));
		assertNotNull(tabs.getSpecByTag("tab4"));
		assertEquals(13, com.lorrazo.lib.XPSService.getInstance_2().getTopChannels().size());
	}

	@Test
	public void applyOpensApplyPageThatStaysOpen() {
		Launch launch = start(Launch.class, null);
		launch.findViewById(R.id.login_but1).performClick();
		Activity page = awaitNext(launch);
		assertTrue(page instanceof WebViewActivity);
		assertFalse(page.isFinishing());
		String url = shadowOf((WebView)page.findViewById(R.id.web_page)).getLastLoadedUrl();
		assertEquals(XPSService.getInstance_2().getConfig().getApplyUrl(), url);
	}
}
