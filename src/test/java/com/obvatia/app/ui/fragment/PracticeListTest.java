package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatia.app.AppTest;
import com.obvatia.app.MessageClient;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.util.List;

/** Helpers of the practice-list and message-detail tests: the practice tabs, their rows and the server's status of a message. */
abstract class PracticeListTest extends AppTest {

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

	/** The list row (a child of the list) that shows this text. */
	static View row(View root, String text) {
		View row = find(root, v -> v instanceof TextView && text.equals(text(v)) && v.isShown());
		assertNotNull("no row shows " + text, row);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return row;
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
}
