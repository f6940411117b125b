/*
 * Drives the forgotten-password screen as a user reaches it, through the login screen's link, and
 * checks the dialog text for an unregistered and then a registered email. The submit helper types
 * an email, taps submit and returns the latest dialog, so both cases run on one screen instance in
 * turn. The unknown email has to go first, because OK on the confirmation finishes the screen.
 */
package com.obvatia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obvatia.app.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForgetPasswordActivityTest extends AppTest {

	/** Submits the email and returns the dialog that answers. */
	private static AlertDialog submit(ForgetPasswordActivity screen, String email) {
		((EditText) screen.findViewById(R.id.email)).setText(email);
		// The button's enable rule must accept the typed email before the tap is made.
		assertTrue(screen.findViewById(R.id.submit).isEnabled());
		screen.findViewById(R.id.submit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void theDialogShowsTheServersAnswerForARegisteredAndAnUnknownEmail() {
		String phone = register(false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgetPasswordActivity.class.getName(), intent.getComponent().getClassName());
		ForgetPasswordActivity screen = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();

		// unknown: the server's refusal; OK only closes the dialog
		AlertDialog dialog = submit(screen, "nobody-" + phone + "@campus.test");
		assertEquals("邮箱 nobody-" + phone + "@campus.test 未注册。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dismissal and anything the OK handler posted, so
		// isFinishing shows what that button did.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());

		// registered: the server's confirmation; OK closes the screen
		dialog = submit(screen, phone + "@campus.test");
		assertEquals("密码已发送至邮箱 " + phone + "@campus.test，请查收。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
