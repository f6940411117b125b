package com.obvatia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.fragment.ContactFragment;
import com.obvatia.app.ui.fragment.ContentFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.SchoolServer;

/**
 * Base of the app's tests: starts the replacement school server once per test JVM on a free port and
 * points the app's server setting ("bizx.server") at it before BizXApp is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final AtomicInteger PHONES = new AtomicInteger();

	/** Runs before Robolectric creates the application, so BizXApp reads the setting. */
	@BeforeClass
	public static void startServer() throws Exception {
		if (System.getProperty("bizx.server") == null) {
			System.setProperty("bizx.server", "127.0.0.1:" + SchoolServer.start(0).getPort());
		}
	}

	/**
	 * Lets this test's background loads land on its own main looper and stops its PushService
	 * timer, so that nothing of this test reaches the next one's looper.
	 */
	@After
	public void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (pushService != null) {
			Timer timer = ReflectionHelpers.getField(pushService.get(), "timer");
			if (timer != null) {
				timer.cancel();
			}
			pushService = null;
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
		return register(teacher, 0);
	}

	/** Registers an account with the school at this index of the school list. */
	protected static String register(boolean teacher, int school) {
		BizXApp app = BizXApp.getInstance();
		String phone = newPhone();
		Long roleId = (teacher ? app.getTeacherRole() : app.getStudentRole()).getId();
		RestData<User> ret = app.register(phone, "secret1", phone + "@campus.test", app.getSchools().get(school).getId(), roleId);
		assertTrue(ret.getMsg(), ret.isOk());
		return phone;
	}

	/** Signs the account in as the login screen does (login, then the saved credentials). */
	protected static User login(String phone) {
		assertTrue(BizXApp.getInstance().login(phone, "secret1"));
		BizXApp.getInstance().saveUser(phone, "secret1");
		return BizXApp.getInstance().getCurrentUser();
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
		publish(author, toUser, contentType, contentType, contentType + " from " + author.getName(), null);
	}

	/** Posts a message as the compose screen builds it (MessagePublishFragment), through the app's client. */
	protected static Message publish(User author, User toUser, String type, String title, String content, List<String> files) throws Exception {
		Message m = new Message();
		m.setContentType(type);
		m.setPubType(toUser == null ? "Public" : "Private");
		m.setReplyType("Default");
		m.setStatus("Init");
		m.setUser(author);
		m.setToUser(toUser);
		m.setCreateTime(new Date());
		m.setEnabled(true);
		m.setTitle(title);
		m.setContent(content);
		RestData<Message> ret = MessageClient.publish(m, files);
		assertTrue(ret.getMsg(), ret.isOk());
		return ret.getData();
	}

	/** Starts the main screen as the system would, PushService binding included. */
	protected static ContentActivity startMain() {
		return startMainScreen().get();
	}

	/** Waits for the given fragment class on top of ContentActivity's R.id.content and returns it. */
	protected static <F extends Fragment> F top(ContentActivity activity, Class<F> type) {
		await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content))
				&& activity.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/** Taps, as a finger does, the shown row of the list under root that holds a view that matches; waits for it to show. */
	protected static View clickRow(View root, Predicate<View> match) {
		ListView list = (ListView) find(root, v -> v instanceof ListView);
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (find(list.getChildAt(i), match) != null) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
		return row[0];
	}

	/** Matches a view that stands for the user with this name (its tag). */
	protected static Predicate<View> user(String name) {
		return v -> v.getTag() instanceof User && name.equals(((User) v.getTag()).getName());
	}

	/** The first view under root (depth first) that matches. */
	protected static View find(View root, Predicate<View> match) {
		if (match.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** Scrolls to the top and drags down (reload), or to the end and drags up (next page), then waits for the load. */
	protected static void pull(View root, boolean up) {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) find(root, v -> v instanceof PullToRefreshBase);
		float y = ptr.getHeight() / 2f, d = up ? -1 : 1;
		ListView list = (ListView) find(ptr, v -> v instanceof ListView);
		list.setSelection(up ? list.getCount() - 1 - list.getFooterViewsCount() : list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// past the touch slop, a short pull (pull to refresh), a long one (release to refresh), release
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] ys = {y, y + d * 40, y + d * 60, y + d * 600, y + d * 600};
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0);
			ptr.dispatchTouchEvent(e);
			e.recycle();
		}
		assertTrue("the pull started no load", ptr.isRefreshing());
		await(() -> !ptr.isRefreshing());
	}

	/** Taps the contact tab of the main screen and returns its fragment. */
	protected static ContactFragment contactTab(ContentActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContentFragment) {
				for (Fragment tab : f.getChildFragmentManager().getFragments()) {
					if (tab instanceof ContactFragment) {
						((ContactFragment) tab).getTabView().performClick();
						return (ContactFragment) tab;
					}
				}
			}
		}
		throw new AssertionError("no contact tab");
	}

	/** A group of the teacher with the student in it, made through the app's contact client. */
	protected static Group groupOf(User teacher, User student) {
		RestData<Group> group = ContactClient.createGroup("班组" + newPhone(), teacher.getId());
		assertTrue(group.getMsg(), group.isOk());
		assertTrue(ContactClient.createUserGroup(group.getData().getId(), student.getId()).isOk());
		return group.getData();
	}

	/** Opens the main screen's satellite menu under screen and taps the item with this id. */
	protected static void satellite(View screen, int itemId) {
		SatelliteMenu menu = (SatelliteMenu) screen.findViewById(R.id.menu);
		menu.getChildAt(0).performClick();
		menu.findViewWithTag(itemId).performClick();
	}

	/** Taps the action bar's "+" and then the entry with this title, as a finger does. */
	protected static void plus(ContentActivity activity, String title) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, "添加", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View plus = null;
		for (View v : found) {
			plus = v instanceof MenuView.ItemView ? v : plus;
		}
		plus.performClick();
		SubMenu sub = ((MenuView.ItemView) plus).getItemData().getSubMenu();
		for (int i = 0; i < sub.size(); i++) {
			if (title.equals(sub.getItem(i).getTitle().toString())) {
				((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** A device whose browser is not the stock one, and that refuses to start an activity it lacks. */
	protected static void otherBrowserOnly(Context context) {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.ViewActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(BizXApp.getInstance()).checkActivities(true);
	}

	/** A real PNG on the mounted external storage. */
	protected static File picture(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(dir.isDirectory() || dir.mkdirs());
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
