package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obvatia.app.JobTest;
import com.obvatia.app.MessageClient;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/** Helpers of the practice-list and message-detail tests: the main screen, its lists, rows and gestures. */
abstract class ListJobTest extends JobTest {

	/** Publishes a message of the author's own through the app's client. */
	static Message publish(User author, String type, String title, String content, List<String> files) throws Exception {
		return publish(author, null, type, title, content, files);
	}

	/** Taps the practice tab with this title and returns the view of its list fragment. */
	static View tab(ContentActivity a, String title) {
		View tab = find(a.findViewById(R.id.content), v -> v.getClass().getSimpleName().equals("TabView") && title.equals(text(v)));
		tab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the tab strip's indicator and the pager are the two children of the practice screen
		ViewPager pager = (ViewPager) ((View) tab.getParent().getParent().getParent()).findViewById(R.id.pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	/** The fragment on top of the main screen's content frame. */
	static Fragment top(ContentActivity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** The list row (a child of the list) that shows this text. */
	static View row(View root, String text) {
		View row = find(root, v -> v instanceof TextView && text.equals(text(v)) && v.isShown());
		assertNotNull("no row shows " + text, row);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** Taps the list row that shows this text, as a finger on the row does. */
	static void tapRow(View root, String text) {
		View row = row(root, text);
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Waits until the teacher's group list on the server has the message in this status. */
	static void awaitStatus(User teacher, Message m, String status) {
		await(() -> {
			try {
				for (Message x : MessageClient.getMessagesByGroup(1, teacher.getId(), m.getContentType(), 0L, false).getData()) {
					if (x.getId().equals(m.getId())) {
						return status.equals(x.getStatus());
					}
				}
				return false;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Scrolls to the top and drags down (reload), or to the end and drags up (next page), then waits for the load. */
	static void pull(View root, boolean up) {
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

	/** The texts of the shown TextViews under root, in order, separated by "|". */
	static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		find(root, v -> {
			if (v instanceof TextView && v.isShown()) {
				sb.append(((TextView) v).getText()).append('|');
			}
			return false;
		});
		return sb.toString();
	}

	/** The drawable resource an ImageView was last given. */
	static int imageRes(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** The first view under root (depth first) that matches. */
	static View find(View root, Predicate<View> match) {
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
}
