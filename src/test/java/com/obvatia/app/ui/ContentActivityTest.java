/*
 * Drives the main screen, ContentActivity, through its side menu after a real sign-in against the
 * stub server. The first test checks what the menu shows and that Home toggles the menu. It also
 * checks the three tabs, the help popup on first focus, and that screens opened from the menu or
 * the avatar are cleared by back or by the menu's Home entry. The second test checks that exit and
 * sign-out act only once a confirmation dialog is accepted. It also checks that sign-out forgets
 * the saved user and opens the login screen.
 */
package com.obvatia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;
import com.obvatia.app.data.SchoolCompany;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.fragment.ContentFragment;
import com.obvatia.app.ui.fragment.ProUserInfoEditFragment;
import com.obvatia.app.ui.fragment.UserSetFragment;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContentActivityTest extends AppTest {

	/**
	 * Clicks the menu list's row at this position. Positions used here are 0 for Home, 1 for
	 * settings, 2 for sign-out and 3 for exit.
	 */
	static void menuItem(ContentActivity a, int position) {
		shadowOf((ListView) a.getMenuFragment().getView().findViewById(R.id.menus)).performItemClick(position);
	}

	/**
	 * Runs the main looper after the click so the dialog's effects, such as finishing or signing
	 * out, have happened before the next assertion.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuShowsTheUserAndOpensItsScreensTabsAndHelp() {
		User user = login(register(false));
		ActivityController<ContentActivity> controller = startMainScreen();
		ContentActivity a = controller.get();
		// The menu lies behind the content, so this view's visibility shows whether the menu is
		// open.
		View behind = a.findViewById(R.id.fragment_menu);
		View menu = a.getMenuFragment().getView();
		ImageView avatar = (ImageView) menu.findViewById(R.id.user_logo);
		assertEquals(user.getName(), ((TextView) menu.findViewById(R.id.nickname)).getText().toString());
		// the server's picture for this user (64 px), not the built-in default
		await(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);

		// Home opens and closes the menu
		assertEquals(View.INVISIBLE, behind.getVisibility());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, behind.getVisibility());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(View.INVISIBLE, behind.getVisibility());

		// the three tabs, with icons and titles
		ContentFragment content = top(a, ContentFragment.class);
		// The tab strip is the second child of the pager's parent, and its first child holds one
		// TextView per tab.
		ViewGroup indicator = (ViewGroup) ((ViewGroup) content.getView().findViewById(R.id.pager).getParent()).getChildAt(1);
		ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
		int[] titles = { R.string.title_practice, R.string.title_message, R.string.title_contact };
		assertEquals(3, tabs.getChildCount());
		for (int i = 0; i < 3; i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			assertEquals(a.getString(titles[i]), tab.getText().toString());
			assertNotNull(tab.getCompoundDrawables()[0]);
		}

		// the help popup on the first focus, with the student's text; a tap closes it
		controller.windowFocusChanged(true);
		// Robolectric keeps the last PopupWindow shown, which here is the help popup opened by the
		// first window focus.
		PopupWindow help = shadowOf(BizXApp.getInstance()).getLatestPopupWindow();
		assertTrue(help.isShowing());
		assertEquals("点击右上角，可分享、签到、提问、发表日记、周记等",
				((TextView) help.getContentView().findViewById(R.id.description)).getText().toString());
		help.getContentView().performClick();
		assertFalse(help.isShowing());
		// Losing and regaining focus does not bring the help back once it has been dismissed.
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		assertFalse(help.isShowing());

		// settings opens UserSetFragment over the content; back pops it and shows the tabs again
		shadowOf(a).clickMenuItem(android.R.id.home);
		// Entry 1 puts UserSetFragment on top and closes the menu.
		menuItem(a, 1);
		top(a, UserSetFragment.class);
		assertEquals(View.INVISIBLE, behind.getVisibility());
		a.onBackPressed();
		assertTrue(top(a, ContentFragment.class) == content && !content.isHidden());

		// the avatar opens the user's info screen; the menu's Home entry clears it again
		shadowOf(a).clickMenuItem(android.R.id.home);
		avatar.performClick();
		top(a, ProUserInfoEditFragment.class);
		assertEquals(View.INVISIBLE, behind.getVisibility());
		// Home returns to the same ContentFragment instance, shown again, rather than a new one.
		menuItem(a, 0);
		assertTrue(top(a, ContentFragment.class) == content && !content.isHidden());
	}

	@Test
	public void exitAndSignOutActOnlyAfterConfirmation() {
		String phone = register(true);
		login(phone);
		ContentActivity a = startMainScreen().get();
		// Declining the exit dialog leaves the activity running, while accepting it finishes the
		// activity.
		menuItem(a, 3);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		menuItem(a, 3);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// A fresh main screen is needed because the first one finished. The teacher's school
		// companies are kept to compare with the next user's.
		ContentActivity b = startMainScreen().get();
		List<SchoolCompany> companies = BizXApp.getInstance().getCompanys();
		menuItem(b, 2);
		assertEquals(phone, BizXApp.getInstance().getUsername());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(BizXApp.getInstance().getUsername());
		assertNull(BizXApp.getInstance().getCurrentUser());
		// the next user, of another school, gets the companies of his own school
		login(register(false, 1));
		// Disjoint lists show that getCompanys answers for the new user's school, not with the
		// signed-out user's companies.
		assertTrue(Collections.disjoint(companies, BizXApp.getInstance().getCompanys()));
		// Accepting sign-out also started LoginActivity and finished this screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertTrue(b.isFinishing());
	}
}
