// The start command's program (README, "Start"): not a test. It starts the content server
// stand-in, runs the app from Launch under Robolectric, logs in to the sample group and reaches the
// home screen, writing each screen it shows to target/screens/*.png.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorrazo.ui.Launch;
import com.lorrazo.ui.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import xpsstub.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		String group = System.getProperty("group", "demo");
		ContentServer.start(18080, new File("stubs/server/content"));
		Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
		shot(launch, "1-login");
		((EditText)launch.findViewById(R.id.account_content)).setText(group);
		launch.findViewById(R.id.login_but2).performClick();
		Activity screen = launch;
		for (int i = 2; i < 5; i++) {
			Intent next = null;
			for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
			if (next == null)
				break;
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shot(screen, i + "-" + screen.getClass().getSimpleName());
		}
		System.out.println("Screens written to target/screens/");
	}

	private static void shot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
