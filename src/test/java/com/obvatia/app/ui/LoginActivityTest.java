/*
 * Runs the login screen against a freshly registered account, either reached from the splash
 * screen after its delay or built directly when credentials are already saved. Each test checks
 * what a sign-in leaves behind: the next started activity, the username and current user held by
 * the app singleton, or a toast when the password is refused. The login button stays disabled
 * while the password is empty, which the first test shows before typing the real password.
 */
package com.obvatia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

	private LoginActivity startFromSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper 1100 ms so the splash screen's delayed start of the login
		// screen has run; the splash must be finishing by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	private static void type(LoginActivity login, String name, String pwd) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
	}

	@Test
	public void registeredUserSignsInFromTheLauncherAndReachesTheMainScreen() {
		String phone = register(false);
		LoginActivity login = startFromSplash();
		Button button = (Button) login.findViewById(R.id.login);
		type(login, phone, "");
		assertFalse(button.isEnabled());
		type(login, phone, "secret1");
		assertTrue(button.isEnabled());

		button.performClick();
		// Sign-in finishes asynchronously, so the test polls until the screen is finishing before
		// it reads the started intent.
		await(() -> login.isFinishing());
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(phone, BizXApp.getInstance().getUsername());
		assertEquals(phone, BizXApp.getInstance().getCurrentUser().getName());
	}

	@Test
	public void wrongPasswordIsRefusedAndTheScreenStays() {
		String phone = register(true);
		LoginActivity login = startFromSplash();
		type(login, phone, "wrong-password");
		login.findViewById(R.id.login).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A refused sign-in must leave no username stored in the app.
		assertNull(BizXApp.getInstance().getUsername());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedCredentialsFillTheFields() {
		BizXApp.getInstance().saveUser("13900000000", "pw");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13900000000", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertNotNull(login.findViewById(R.id.login));
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}
}
