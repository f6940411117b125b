/*
 * Walks through the account settings reached from the main screen's menu: the user-info form with
 * a picked avatar, the password form, the per-type notification switches, and the profile editor
 * opened from one's own row in a group. The helpers open a settings entry by list position, read
 * and fill EditTexts, and answer the gallery pick with a real PNG. Each test then checks server
 * state through the app singleton, by signing in with the old and new passwords, reading the
 * stored avatar's content type or reading the stored profile flags.
 */
package com.obvatia.app.ui;

import static com.obvatia.app.ui.ContentActivityTest.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserProfile;
import com.obvatia.app.ui.fragment.ContactFragment;
import com.obvatia.app.ui.fragment.ContentFragment;
import com.obvatia.app.ui.fragment.ProPasswordEditFragment;
import com.obvatia.app.ui.fragment.ProUserInfoEditFragment;
import com.obvatia.app.ui.fragment.ProfileEditFragment;
import com.obvatia.app.ui.fragment.ProfileFragment;
import com.obvatia.app.ui.fragment.UserProfileFragment;
import com.obvatia.app.ui.fragment.UserSetFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/** Opens entry i of the settings screen (menu, settings, then the entry) and returns its view. */
	static View setting(ContentActivity a, int i) {
		// Menu item 1 opens the settings list; clicking list position i opens that entry, whose
		// fragment is then on top.
		menuItem(a, 1);
		shadowOf((ListView) top(a, UserSetFragment.class).getView().findViewById(R.id.set_user_List)).performItemClick(i);
		return top(a, Fragment.class).getView();
	}

	static String text(View v, int id) {
		return ((EditText) v.findViewById(id)).getText().toString();
	}

	static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	static int width(ImageView iv) {
		// Returns -1 for any drawable that is not a BitmapDrawable, so a width check passes only
		// once a bitmap is shown.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** Taps the screen's "change picture" button and answers the gallery pick with a 120x80 PNG file. */
	static void pickAvatar(ContentActivity a, View v) throws Exception {
		v.findViewById(R.id.changelogo).performClick();
		// The change-picture button must start an ACTION_GET_CONTENT request for a result; the
		// returned intent is reused so the reply matches that request.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File png = new File(a.getCacheDir(), "avatar.png");
		// A blank 120x80 RGB image is enough; its width of 120 is what the avatar test later waits
		// for in the menu's ImageView.
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void userInfoUploadsAPickedAvatarAndKeepsTheEditedFields() throws Exception {
		User user = login(register(false));
		// Kept so the test can prove that the upload replaced the attachment id.
		String oldAvatar = user.getAttachmentId();
		ContentActivity a = startMainScreen().get();
		ImageView menuAvatar = (ImageView) a.getMenuFragment().getView().findViewById(R.id.user_logo);
		menuAvatar.performClick();
		View v = top(a, ProUserInfoEditFragment.class).getView();
		assertEquals(user.getName(), text(v, R.id.nickname));
		assertEquals(user.getStudent().getEmail(), text(v, R.id.email));

		pickAvatar(a, v);
		type(v, R.id.qqNumber, "10001");
		type(v, R.id.weixinNumber, "wx-campus");
		v.findViewById(R.id.submit).performClick();
		// After submit, the main content fragment must be on top before the server state is read.
		top(a, ContentFragment.class);

		// the server holds the compressed (JPEG) picture under a new id, and the menu shows it
		String newAvatar = BizXApp.getInstance().getCurrentUser().getAttachmentId();
		assertNotEquals(oldAvatar, newAvatar);
		URL photo = new URL(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + newAvatar));
		assertEquals("image/jpeg", photo.openConnection().getContentType());
		// The menu avatar loads asynchronously; a width of 120 shows that the picked image, not
		// the earlier one, is displayed.
		await(() -> width(menuAvatar) == 120);

		// Entry 0 is opened afresh, so the qqNumber and weixinNumber values are read from a new
		// form, not from the view edited above.
		v = setting(a, 0);
		top(a, ProUserInfoEditFragment.class);
		assertEquals("10001", text(v, R.id.qqNumber));
		assertEquals("wx-campus", text(v, R.id.weixinNumber));
	}

	@Test
	public void newPasswordSignsInAndTheOldOneNoLonger() {
		String phone = register(true);
		login(phone);
		ContentActivity a = startMainScreen().get();
		// Entry 1 is the password form; secret1 is the password that accounts from register() sign
		// in with, as the sign-in checks below show.
		View v = setting(a, 1);
		top(a, ProPasswordEditFragment.class);
		type(v, R.id.oldpwd, "secret1");
		type(v, R.id.newpwd, "secret2");
		type(v, R.id.confirm, "secret2");
		v.findViewById(R.id.submit).performClick();
		top(a, UserSetFragment.class);
		assertTrue(BizXApp.getInstance().login(phone, "secret2"));
		assertFalse(BizXApp.getInstance().login(phone, "secret1"));
	}

	@Test
	public void refusedChangesKeepTheScreenAndTheAccount() {
		String other = register(false);
		String phone = register(false);
		login(phone);
		ContentActivity a = startMainScreen().get();
		View v = setting(a, 1);
		type(v, R.id.oldpwd, "secret1");
		type(v, R.id.newpwd, "secret2");
		type(v, R.id.confirm, "secret3");
		v.findViewById(R.id.submit).performClick();
		// This is checked without await because the mismatch is toasted at once, while the wrong
		// old password below is refused by the server and needs a wait.
		assertEquals("新密码两次输入不一致", ShadowToast.getTextOfLatestToast());
		type(v, R.id.oldpwd, "wrong-one");
		type(v, R.id.confirm, "secret2");
		v.findViewById(R.id.submit).performClick();
		await(() -> "原密码不正确。".equals(ShadowToast.getTextOfLatestToast()));
		top(a, ProPasswordEditFragment.class);

		// an email another account has is refused with the server's message
		a.onBackPressed();
		v = setting(a, 0);
		type(v, R.id.email, other + "@campus.test");
		v.findViewById(R.id.submit).performClick();
		await(() -> ("邮箱 " + other + "@campus.test 已被其他用户使用。").equals(ShadowToast.getTextOfLatestToast()));
		top(a, ProUserInfoEditFragment.class);
		// Neither refused change reached the account: the old password still signs in and the
		// email is unchanged.
		assertTrue(BizXApp.getInstance().login(phone, "secret1"));
		assertEquals(phone + "@campus.test", BizXApp.getInstance().getCurrentUser().getStudent().getEmail());
	}

	@Test
	public void aSwitchedOffTypeShowsNoBadgeOnTheNextCount() throws Exception {
		User teacher = login(register(true));
		User student = login(register(false));
		ContentActivity a = startMainScreen().get();
		// Entry 2 holds the notification-type switches; all three start on, and one tap each turns
		// them off.
		View v = setting(a, 2);
		top(a, UserProfileFragment.class);
		for (int id : new int[] { R.id.message, R.id.share, R.id.diary }) {
			assertTrue(((Switch) v.findViewById(id)).isChecked());
			v.findViewById(id).performClick();
		}
		v.findViewById(R.id.submit).performClick();
		top(a, UserSetFragment.class);
		// Reads back the profile stored for the student's id; the weekly diary flag, left
		// untouched, stays on.
		UserProfile stored = BizXApp.getInstance().getUserPro(String.valueOf(student.getId()));
		assertFalse(stored.isMessageFlag() || stored.isShareFlag() || stored.isDiaryFlag());
		assertTrue(stored.isWeeklyDiaryFlag());

		// a chat, a share, a diary and a weekly diary arrive: the next count badges and notifies
		// the weekly diary tab only
		ViewGroup practiceTabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0);
		View messageButton = a.findViewById(R.id.btnmessage);
		PushCountTest.awaitLoaded(a, R.id.message_listview);
		ViewGroup pages = (ViewGroup) ((View) practiceTabs.getParent().getParent()).findViewById(R.id.pager);
		// All five pager pages and their first loads must finish before publishing, otherwise the
		// new items could arrive as part of an initial load and not be counted.
		await(() -> pages.getChildCount() == 5);
		for (int i = 0; i < 5; i++) {
			View page = pages.getChildAt(i);
			await(() -> PushCountTest.labelled(page));
		}
		View shareTab = practiceTabs.getChildAt(0), diaryTab = practiceTabs.getChildAt(1), weeklyTab = practiceTabs.getChildAt(2);
		publish(teacher, student, "Message");
		publish(teacher, null, "Share");
		publish(student, null, "Diary");
		publish(student, null, "WeeklyDiary");
		// Only the weekly diary tab may gain a badge, since its switch is the one left on.
		runPushService();
		await(() -> PushCountTest.badge(weeklyTab) != null);
		assertNull(PushCountTest.badge(shareTab));
		assertNull(PushCountTest.badge(diaryTab));
		assertNull(PushCountTest.badge(messageButton));
		NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("新增周记1笔", shadowOf(posted.get(0)).getContentText().toString());
	}

	@Test
	public void ownProfileEditFromOnesOwnRowSavesNameEmailAvatarPasswordAndSwitch() throws Exception {
		User teacher = login(register(true));
		String phone = register(false);
		User student = login(phone);
		Group group = groupOf(teacher, student);
		ContentActivity a = startMainScreen().get();
		// Opens the group from the contact tab, then the student's own row in it, where the change
		// button is shown.
		clickRow(contactTab(a).getView(), user(group.getName()));
		clickRow(top(a, ContactFragment.class).getView(), user(phone));
		View change = top(a, ProfileFragment.class).getView().findViewById(R.id.change);
		assertEquals(View.VISIBLE, change.getVisibility());
		change.performClick();
		View v = top(a, ProfileEditFragment.class).getView();
		assertEquals(phone, text(v, R.id.nickname));
		type(v, R.id.nickname, "Xiao Wang");
		type(v, R.id.email, "xw" + phone + "@campus.test");
		type(v, R.id.oldpwd, "secret1");
		type(v, R.id.newpwd, "secret2");
		type(v, R.id.confirm, "secret2");
		Switch share = (Switch) v.findViewById(R.id.share);
		assertTrue(share.isChecked());
		share.performClick();
		pickAvatar(a, v);
		v.findViewById(R.id.submit).performClick();
		top(a, ProfileFragment.class);
		assertEquals("Xiao Wang", BizXApp.getInstance().getCurrentUser().getName());
		// The cached profile and the one stored for the student's id must both have the share flag
		// off.
		assertFalse(BizXApp.getInstance().getUserProfile().isShareFlag());
		assertFalse(BizXApp.getInstance().getUserPro(String.valueOf(student.getId())).isShareFlag());
		assertFalse(BizXApp.getInstance().login(phone, "secret1"));
		assertTrue(BizXApp.getInstance().login(phone, "secret2"));
		assertEquals("Xiao Wang", BizXApp.getInstance().getCurrentUser().getName());
		assertEquals("xw" + phone + "@campus.test", BizXApp.getInstance().getCurrentUser().getStudent().getEmail());
		assertNotEquals(student.getAttachmentId(), BizXApp.getInstance().getCurrentUser().getAttachmentId());
	}
}
