/*
 * Exercises registration from the login screen's link, through the school and role selectors, to
 * the form's submit and the return of the new number to the login screen. Robolectric does not
 * deliver activity results on its own, so choose() and the first test pass each finishing
 * activity's result code and intent to its caller with receiveResult. One test completes a
 * registration. The other shows that a mismatched confirmation and a malformed email each stop it,
 * so the number cannot sign in afterwards.
 */
package com.obvatia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

	/** Opens the register screen from the login screen, as its link does. */
	private static RegisterActivity openRegister(LoginActivity login) {
		login.findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
	}

	/** Taps the field, lets the selector it opens answer, and hands its result back; returns the row tapped. */
	private static View choose(RegisterActivity register, int field, Class<? extends Activity> selectorClass, int listId,
			int rowTextId, String text) {
		register.findViewById(field).performClick();
		Intent intent = shadowOf(register).getNextStartedActivity();
		assertEquals(selectorClass.getName(), intent.getComponent().getClassName());
		// The selector is built from the exact intent the field started, so any extras the
		// register screen put in reach it.
		Activity selector = Robolectric.buildActivity(selectorClass, intent).setup().get();
		// Matches the row whose rowTextId view shows the given text; the tap must make the
		// selector finish with its result.
		View row = clickRow(selector.findViewById(listId), v -> v.getId() == rowTextId && text.equals(text(v)));
		assertTrue(selector.isFinishing());
		// Replays the selector's result into the register screen; the school and role text checks
		// below depend on this.
		shadowOf(register).receiveResult(intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		return row;
	}

	private static void type(Activity a, String phone, String pwd, String confirm, String email) {
		((EditText) a.findViewById(R.id.mobilephone)).setText(phone);
		((EditText) a.findViewById(R.id.pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.confirm)).setText(confirm);
		((EditText) a.findViewById(R.id.email)).setText(email);
	}

	@Test
	public void newAccountIsRegisteredThroughTheSelectorsAndItsNumberGoesToTheLoginField() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity register = openRegister(login);
		View row = choose(register, R.id.school, SchoolSelectorActivity.class, R.id.schools, R.id.school, "南湖技术学院");
		assertEquals("N", ((TextView) row.findViewById(R.id.first)).getText().toString()); // its first-letter header
		choose(register, R.id.role, RoleSelectorActivity.class, R.id.roles, R.id.role, register.getString(R.string.student));
		assertEquals("南湖技术学院", ((TextView) register.findViewById(R.id.school)).getText().toString());
		assertEquals(register.getString(R.string.student), ((TextView) register.findViewById(R.id.role)).getText().toString());

		String phone = newPhone();
		type(register, phone, "pass123", "pass123", phone + "@campus.test");
		assertTrue(register.findViewById(R.id.submit).isEnabled());
		register.findViewById(R.id.submit).performClick();
		assertTrue(register.isFinishing());
		// Result code 2 is what the register screen sets on success, and the same code is fed to
		// the login screen below.
		assertEquals(2, shadowOf(register).getResultCode());

		// the login screen takes the number back
		shadowOf(login).receiveResult(register.getIntent(), 2, shadowOf(register).getResultIntent());
		assertEquals(phone, ((EditText) login.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void mismatchedConfirmationAndBadEmailAreRefusedAndNothingIsRegistered() {
		RegisterActivity register = openRegister(Robolectric.buildActivity(LoginActivity.class).setup().get());
		choose(register, R.id.school, SchoolSelectorActivity.class, R.id.schools, R.id.school, "东方交通职业学院");
		choose(register, R.id.role, RoleSelectorActivity.class, R.id.roles, R.id.role, register.getString(R.string.teacher));
		String phone = newPhone();
		View submit = register.findViewById(R.id.submit);

		// a confirmation that differs keeps submit off; a forced tap gets the screen's hint and clears it
		type(register, phone, "pass123", "pass124", phone + "@campus.test");
		assertFalse(submit.isEnabled());
		submit.performClick();
		assertEquals(register.getString(R.string.register_confirm_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) register.findViewById(R.id.confirm)).getText().toString());

		// a bad email passes the button's check but not the email field's own
		type(register, phone, "pass123", "pass123", "not-an-email");
		assertTrue(submit.isEnabled());
		submit.performClick();
		// The error is the FormEditText library's invalid-email string, set on the field itself
		// rather than shown as a toast.
		assertEquals(register.getString(com.andreabaccega.formedittext.R.string.error_email_address_not_valid),
				((EditText) register.findViewById(R.id.email)).getError().toString());

		assertFalse(register.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// This proves nothing reached the server, because signing in with the typed number and
		// password fails.
		assertFalse(BizXApp.getInstance().login(phone, "pass123"));
	}
}
