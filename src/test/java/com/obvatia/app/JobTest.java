package com.obvatia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.ContentActivity;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.SchoolServer;

/**
 * Base of the job tests: starts the replacement school server once per test JVM on a free port and
 * points the app's server setting ("bizx.server") at it before BizXApp is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	private static final AtomicInteger PHONES = new AtomicInteger();

	/** Runs before Robolectric creates the application, so BizXApp reads the setting. */
	@BeforeClass
	public static void startServer() throws Exception {
		if (System.getProperty("bizx.server") == null) {
			System.setProperty("bizx.server", "127.0.0.1:" + SchoolServer.start(0).getPort());
		}
	}

	/** Runs the main looper until the condition holds; background threads get real time meanwhile. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An 11-digit phone number no other test uses. */
	protected static String newPhone() {
		return String.format("139%08d", (System.nanoTime() / 1000 + PHONES.incrementAndGet()) % 100000000L);
	}

	/** Registers an account through the app's own client and returns its phone (the password is "secret1"). */
	protected static String register(boolean teacher) {
		BizXApp app = BizXApp.getInstance();
		String phone = newPhone();
		Long roleId = (teacher ? app.getTeacherRole() : app.getStudentRole()).getId();
		RestData<User> ret = app.register(phone, "secret1", phone + "@campus.test", app.getSchools().get(0).getId(), roleId);
		assertTrue(ret.getMsg(), ret.isOk());
		return phone;
	}

	/** Signs the account in as the login screen does (login, then the saved credentials). */
	protected static User login(String phone) {
		assertTrue(BizXApp.getInstance().login(phone, "secret1"));
		BizXApp.getInstance().saveUser(phone, "secret1");
		return BizXApp.getInstance().getUser_2();
	}

	/** The PushService of the last startMainScreen(). */
	protected static ServiceController<PushService> pushService;

	/** Opens the main screen as the system does after sign-in, with PushService created and bound to it. */
	protected static ActivityController<ContentActivity> startMainScreen() {
		BizXApp app = BizXApp.getInstance();
		pushService = Robolectric.buildService(PushService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), pushService.get().onBind(null));
		return Robolectric.buildActivity(ContentActivity.class).setup();
	}

	/** Hands PushService the start request the main screen sent: its timer asks the tabs for counts 5 s later, then every 30 s. */
	protected static void runPushService() {
		pushService.withIntent(shadowOf(BizXApp.getInstance()).getNextStartedService()).startCommand(0, 1);
	}

	/** Posts a message from author (to toUser, or null) through the app's client, as that user's app would. */
	protected static void publish(User author, User toUser, String contentType) throws Exception {
		Message m = new Message();
		m.setUser(author);
		m.setToUser(toUser);
		m.setTitle(contentType);
		m.setContent(contentType + " from " + author.getName());
		m.setContentType(contentType);
		m.setPubType(toUser == null ? "Public" : "Private");
		m.setCreateTime(new Date());
		RestData<Message> ret = MessageClient.publish(m, null);
		assertTrue(ret.getMsg(), ret.isOk());
	}
}
