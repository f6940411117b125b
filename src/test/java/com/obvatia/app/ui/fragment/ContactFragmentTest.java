package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ext.SatelliteMenu;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.obvatia.app.ContactClient;
import com.obvatia.app.JobTest;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.widget.PullToRefreshListView;
import com.obvatia.app.widget.PullToRefreshStickyListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactFragmentTest extends JobTest {

	/** Taps the contact tab of the main screen and returns its fragment. */
	private static ContactFragment contactTab(ContentActivity activity) {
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

	private static ListView rows(ContactFragment contacts) {
		return ((PullToRefreshStickyListView) contacts.getView().findViewById(R.id.contacts)).getRefreshableView().getWrappedList();
	}

	/** The contact list of a ContactFragment, after a finger pulled it down to reload it. */
	private static ListView pulled(ContactFragment contacts) {
		View list = contacts.getView().findViewById(R.id.contacts);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 25; y <= 405; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 405, 0));
		return rows(contacts);
	}

	/** Types the text into the search screen, taps the search icon and taps the row of that user. */
	private static void searchAndOpen(ContactSearchFragment search, String name) {
		((EditText) search.getView().findViewById(R.id.search)).setText(name);
		search.getView().findViewById(R.id.searchicon).performClick();
		ListView rows = ((PullToRefreshListView) search.getView().findViewById(R.id.contacts)).getRefreshableView();
		clickRow(rows, tag -> tag instanceof User && name.equals(((User) tag).getName()));
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aFoundUserIsFollowedShowsAmongTheContactsAndIsUnfollowed() {
		String star = register(false);
		User me = login(register(false));
		ContentActivity activity = startMain();
		plus(activity, "添加朋友");
		searchAndOpen(top(activity, ContactSearchFragment.class), star);
		View profile = top(activity, ProfileFragment.class).getView();
		assertTrue(shown(profile, R.id.follow));
		profile.findViewById(R.id.follow).performClick();
		await(() -> shown(profile, R.id.unfollow) && !shown(profile, R.id.follow));

		activity.onBackPressed();
		activity.onBackPressed();
		clickRow(pulled(contactTab(activity)), tag -> tag instanceof User && star.equals(((User) tag).getName()));
		View again = top(activity, ProfileFragment.class).getView();
		assertTrue(shown(again, R.id.unfollow));
		again.findViewById(R.id.unfollow).performClick();
		await(() -> shown(again, R.id.follow));
		assertTrue(ContactClient.getStars(me.getId()).getData().isEmpty());
	}

	@Test
	public void aTeacherAddsAGroupAndAFoundStudentWhoThenSeesIt() {
		String student = register(false);
		login(register(true));
		ContentActivity activity = startMain();
		plus(activity, "添加群组");
		View form = top(activity, GroupAddFragment.class).getView();
		((EditText) form.findViewById(R.id.name)).setText("  Class 7  ");
		form.findViewById(R.id.submit).performClick();
		top(activity, ContentFragment.class);

		clickRow(pulled(contactTab(activity)), tag -> tag instanceof User && "Class 7".equals(((User) tag).getName()));
		ContactFragment group = top(activity, ContactFragment.class);
		SatelliteMenu menu = (SatelliteMenu) group.getView().findViewById(R.id.menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.getChildAt(0).performClick();
		menu.findViewWithTag(1).performClick();
		searchAndOpen(top(activity, ContactSearchFragment.class), student);
		View profile = top(activity, ProfileFragment.class).getView();
		assertTrue(shown(profile, R.id.groupadd));
		profile.findViewById(R.id.groupadd).performClick();
		await(() -> shown(profile, R.id.groupdelete) && !shown(profile, R.id.groupadd));

		activity.onBackPressed();
		activity.onBackPressed();
		clickRow(pulled(group), tag -> tag instanceof User && student.equals(((User) tag).getName()));

		login(student);
		ContentActivity mine = startMain();
		clickRow(rows(contactTab(mine)), tag -> tag instanceof User && "Class 7".equals(((User) tag).getName()));
		clickRow(rows(top(mine, ContactFragment.class)), tag -> tag instanceof User && student.equals(((User) tag).getName()));
	}

	@Test
	public void aBlankGroupNameAndTheOwnAccountAreLeftOut() {
		String phone = register(true);
		login(phone);
		ContentActivity activity = startMain();
		plus(activity, "添加群组");
		View form = top(activity, GroupAddFragment.class).getView();
		EditText name = (EditText) form.findViewById(R.id.name);
		name.setText("   ");
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		form.findViewById(R.id.submit).performClick();
		await(() -> "请填写群组名".equals(ShadowToast.getTextOfLatestToast()));
		name.setText(" x ");
		assertTrue(form.findViewById(R.id.submit).isEnabled());

		plus(activity, "添加朋友");
		ContactSearchFragment search = top(activity, ContactSearchFragment.class);
		((EditText) search.getView().findViewById(R.id.search)).setText(phone);
		search.getView().findViewById(R.id.searchicon).performClick();
		await(() -> search.getView().findViewById(R.id.searchicon).isEnabled());
		ListView rows = ((PullToRefreshListView) search.getView().findViewById(R.id.contacts)).getRefreshableView();
		assertEquals(0, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount());
	}
}
