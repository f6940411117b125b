package com.obvatia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginSSOTest extends AppTest {

	/**
	 * One test on purpose: HttpUtil's static cookie store keeps the sign-in ticket, and loginSSO
	 * answers from it once set, so the refused sign-in must come first (this class has its own JVM).
	 */
	@Test
	public void wrongPasswordIsRefusedAndARegisteredUserSignsIn() {
		String phone = register(true);
		assertFalse(BizXApp.getInstance().loginSSO(phone, "wrong-password", "/mobile/app/login"));
		assertTrue(BizXApp.getInstance().loginSSO(phone, "secret1", "/mobile/app/login"));
	}
}
