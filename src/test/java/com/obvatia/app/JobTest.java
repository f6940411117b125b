package com.obvatia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/** Starts the main screen as the system would, PushService binding included. */
	protected static ContentActivity startMain() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PushService.class), new PushService().onBind(null));
		return Robolectric.buildActivity(ContentActivity.class).setup().get();
	}

	/** Waits for the given fragment class on top of ContentActivity's R.id.content and returns it. */
	protected static <F extends Fragment> F top(ContentActivity activity, Class<F> type) {
		await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content))
				&& activity.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/** Taps, as a finger does, the shown row of the list holding a view whose tag matches; waits for it to show. */
	protected static void clickRow(ListView list, Predicate<Object> tag) {
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (findTag(list.getChildAt(i), tag)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
	}

	private static boolean findTag(View view, Predicate<Object> tag) {
		if (view.getTag() != null && tag.test(view.getTag())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findTag(((ViewGroup) view).getChildAt(i), tag)) {
					return true;
				}
			}
		}
		return false;
	}
}
