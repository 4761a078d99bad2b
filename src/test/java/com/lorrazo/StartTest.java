package com.lorrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.lorrazo.ui.Launch;
import com.lorrazo.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstStartShowsGroupLogin() {
		Launch launch = start(Launch.class, null);
		EditText group = launch.findViewById(R.id.account_content);
		assertNotNull(group);
		assertEquals("", group.getText().toString());
	}
}
