package com.obvatia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;
import com.obvatia.app.data.User;
import com.obvatia.app.service.PushService;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PushCountTest extends AppTest {

	/** The count on a tab's badge, or null when it shows none. */
	static String badge(View tab) {
		ViewGroup wrapper = (ViewGroup) tab.getParent();
		for (int i = 0; i < wrapper.getChildCount(); i++) {
			View v = wrapper.getChildAt(i);
			if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) {
				return ((BadgeView) v).getText().toString();
			}
		}
		return null;
	}

	static boolean labelled(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().startsWith("最后更新");
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (labelled(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Waits until each list has shown its first load (its "last updated" label), so later items count as new. */
	static void awaitLoaded(ContentActivity a, int... lists) {
		for (int id : lists) {
			await(() -> labelled(a.findViewById(id)));
		}
	}

	@Test
	public void aNewChatOnTheServerBadgesTheMessageTabAndNotifies() throws Exception {
		User teacher = login(register(true));
		User other = login(register(true));
		User student = login(register(false));
		ContentActivity a = startMainScreen().get();
		BizXApp app = BizXApp.getInstance();
		assertEquals(PushService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
		View messageButton = a.findViewById(R.id.btnmessage);
		ViewGroup indicator = (ViewGroup) ((ViewGroup) a.findViewById(R.id.pager).getParent()).getChildAt(1);
		View messageTab = ((ViewGroup) indicator.getChildAt(0)).getChildAt(1);
		awaitLoaded(a, R.id.message_listview);
		assertNull(badge(messageButton));

		publish(teacher, student, "Message");
		runPushService();
		await(() -> badge(messageTab) != null);
		assertEquals("1", badge(messageTab));
		assertEquals("1", badge(messageButton));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("新增私信1笔", shadowOf(posted.get(0)).getContentText().toString());
		// what SDK 26+ and 31+ need to show it: a channel the manager knows, an immutable intent
		assertNotNull(manager.getNotificationChannel(posted.get(0).getChannelId()));
		assertTrue(shadowOf(posted.get(0).contentIntent).isImmutable());

		// read by a pull, the count falls to zero; the next new chat notifies again
		messageButton.performClick();
		pull(a.findViewById(R.id.message_listview), false);
		manager.cancelAll();
		tick();
		publish(teacher, student, "Message");
		tick();
		posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("新增私信1笔", shadowOf(posted.get(0)).getContentText().toString());

		// a service the system destroys asks for no more counts
		pushService.withIntent(new Intent().putExtra("delayTime", 300)).startCommand(0, 2);
		pushService.destroy();
		publish(other, student, "Message");
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge(messageTab));
	}

	/** What PushService's timer runs every 30 s: each tab polls its count. */
	static void tick() {
		ReflectionHelpers.callInstanceMethod(pushService.get(), "onRefresh");
	}
}
