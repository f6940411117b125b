/*
 * Covers following and group membership through the contact screens. Searching a phone number from
 * the plus menu opens a profile whose follow or group-add button swaps with its opposite once the
 * server answers, which swap() waits for. The tests then pull the contact list, open the new
 * contact or group, and check the server through ContactClient. The last test shows that a blank
 * group name is refused, that a group request sent before the user leaves the form still creates
 * the group, and that searching one's own number lists nobody.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.obvatia.app.ContactClient;
import com.obvatia.app.AppTest;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactFragmentTest extends AppTest {

	/** Types the text into the search screen, taps the search icon and taps the row of that user. */
	private static void searchAndOpen(ContactSearchFragment search, String name) {
		((EditText) search.getView().findViewById(R.id.search)).setText(name);
		search.getView().findViewById(R.id.searchicon).performClick();
		clickRow(search.getView().findViewById(R.id.contacts), user(name));
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps the profile's shown button, then waits for the other one to show in its place. */
	private static void swap(View profile, int button, int then) {
		assertTrue(shown(profile, button));
		profile.findViewById(button).performClick();
		// Both conditions must hold, so the wait ends only after the reply has swapped the two
		// buttons.
		await(() -> shown(profile, then) && !shown(profile, button));
	}

	@Test
	public void aFoundUserIsFollowedShowsAmongTheContactsAndIsUnfollowed() {
		String star = register(false);
		User me = login(register(false));
		ContentActivity activity = startMain();
		plus(activity, "添加朋友");
		searchAndOpen(top(activity, ContactSearchFragment.class), star);
		swap(top(activity, ProfileFragment.class).getView(), R.id.follow, R.id.unfollow);

		// Two backs leave the profile and the search screen and return to the main content with
		// the contact tab.
		activity.onBackPressed();
		activity.onBackPressed();
		ContactFragment contacts = contactTab(activity);
		// The pull reloads the list so that the newly followed user appears.
		pull(contacts.getView(), false);
		clickRow(contacts.getView(), user(star));
		swap(top(activity, ProfileFragment.class).getView(), R.id.unfollow, R.id.follow);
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

		ContactFragment contacts = contactTab(activity);
		pull(contacts.getView(), false);
		clickRow(contacts.getView(), user("Class 7"));
		ContactFragment group = top(activity, ContactFragment.class);
		// The menu view shows in the teacher's own group; satellite item 1 opens the member
		// search.
		assertEquals(View.VISIBLE, group.getView().findViewById(R.id.menu).getVisibility());
		satellite(group.getView(), 1);
		searchAndOpen(top(activity, ContactSearchFragment.class), student);
		swap(top(activity, ProfileFragment.class).getView(), R.id.groupadd, R.id.groupdelete);

		// back twice reloads the group's list, which shows the new member; the member's profile
		// is then the only screen shown in the frame
		activity.onBackPressed();
		activity.onBackPressed();
		clickRow(group.getView(), user(student));
		top(activity, ProfileFragment.class);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Null entries, fragments outside the content frame and hidden ones are skipped; any
			// other visible fragment must be the profile.
			assertTrue(f == null || f.getId() != R.id.content || !f.isVisible() || f instanceof ProfileFragment);
		}

		// Signed in as the student, the group appears among their contacts and lists them as a
		// member.
		login(student);
		ContentActivity mine = startMain();
		clickRow(contactTab(mine).getView(), user("Class 7"));
		clickRow(top(mine, ContactFragment.class).getView(), user(student));
	}

	@Test
	public void aBlankGroupNameAndTheOwnAccountAreLeftOut() {
		String phone = register(true);
		User me = login(phone);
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
		// the user leaves the form before the group is made: its reply goes back no further
		form.findViewById(R.id.submit).performClick();
		activity.onBackPressed();
		// The screen has already been left, so the server is polled until the group exists.
		await(() -> !ContactClient.getOwnGroups(me.getId()).getData().isEmpty());

		plus(activity, "添加朋友");
		ContactSearchFragment search = top(activity, ContactSearchFragment.class);
		((EditText) search.getView().findViewById(R.id.search)).setText(phone);
		search.getView().findViewById(R.id.searchicon).performClick();
		// The icon is enabled again when the search finishes, which marks the point to read the
		// results.
		await(() -> search.getView().findViewById(R.id.searchicon).isEnabled());
		ListView rows = ((PullToRefreshListView) search.getView().findViewById(R.id.contacts)).getRefreshableView();
		// The wrapped adapter holds only the results, so the list's header rows are not counted.
		assertEquals(0, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount());
		assertFalse(activity.isFinishing());
		assertSame(search, activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}
}
