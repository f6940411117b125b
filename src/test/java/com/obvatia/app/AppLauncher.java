package com.obvatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.SplashActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, from its launcher activity, against the server that
 * -Dbizx.server names, follows the screens it starts (signing in with -Dlauncher.user and
 * -Dlauncher.password when given) and saves a PNG of the screen it reaches (-Dlauncher.png).
 * Not part of the test suite: the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// The host binds the app's service, as Android would.
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, PushService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(),
				Robolectric.buildService(PushService.class, service).create().get().onBind(service));

		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String user = System.getProperty("launcher.user");
		for (int step = 0; step < 3; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null && user != null && screen.findViewById(R.id.login) != null) {
				((EditText) screen.findViewById(R.id.username)).setText(user);
				((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("launcher.password", ""));
				screen.findViewById(R.id.login).performClick();
				for (int i = 0; i < 300 && next == null; i++) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
					next = shadowOf(screen).getNextStartedActivity();
				}
			}
			if (next == null) {
				break;
			}
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		View window = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("launcher.png", "target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + screen.getClass().getSimpleName() + "; screen saved to " + png);
	}
}
