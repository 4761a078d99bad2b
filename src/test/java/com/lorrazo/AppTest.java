package com.lorrazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lorrazo.xlib.dataservice.XDataService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import xpsstub.ContentServer;

/**
 * Base of the app's tests: the content server stand-in on 127.0.0.1:18080 and a fresh service
 * for every test, so that each run starts from Launch as the program does.
 */
public abstract class AppTest {
	protected static final int PORT = 18080;
	protected static ContentServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null)
			server = ContentServer.start(PORT, new File("stubs/server/content"));
		Field f = XDataService.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void closeService() {
		com.lorrazo.lib.XPSService.getInstance_2().close();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** Starts the activity that the given one started last. */
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing started by " + from);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
