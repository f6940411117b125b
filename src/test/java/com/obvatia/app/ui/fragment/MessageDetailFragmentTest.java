/*
 * Robolectric tests of the message detail screen, run against the server that MessageClient talks
 * to. Each test registers users, publishes messages through MessageClient or the UI, logs in the
 * user whose view it checks just before startMain, and opens the detail from a practice tab with
 * open. Most assertions compare the output of texts(), which joins every shown TextView under a
 * view with "|". Server-side effects such as a changed status are polled with awaitStatus.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.data.Attachment;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageDetailFragmentTest extends PracticeListTest {

	/** Opens the detail of the row showing this text in the practice tab with this title. */
	private static MessageDetailFragment open(ContentActivity a, String tab, String row, String content) {
		View list = tab(a, tab);
		// Rows load asynchronously, so the row must be present before clickRow can find it; the
		// content is awaited too because the detail fills in after the fragment is on top.
		await(() -> texts(list).contains(row));
		clickRow(list, v -> row.equals(text(v)));
		MessageDetailFragment detail = top(a, MessageDetailFragment.class);
		await(() -> texts(detail.getView()).contains(content));
		return detail;
	}

	@Test
	public void aReplyWrittenFromTheDetailShowsUnderTheMessage() throws Exception {
		String authorPhone = register(false);
		publish(login(authorPhone), "Share", "", "我们去了博物馆", null);
		String readerPhone = register(false);
		login(readerPhone);
		ContentActivity a = startMain();
		// For a share, the list row and the detail both show the content itself, so the same text
		// serves as row and content.
		MessageDetailFragment detail = open(a, "分享", "我们去了博物馆", "我们去了博物馆");

		// After satellite(..., 1) on the detail, the reply editor is the top fragment.
		satellite(detail.getView(), 1);
		MessagePublishFragment reply = top(a, MessagePublishFragment.class);
		((EditText) reply.getView().findViewById(R.id.content)).setText("下次一起去");
		reply.getView().findViewById(R.id.submit).performClick();
		// Submitting returns to the very same detail instance rather than a fresh one, so the
		// reply must appear in the fragment already held.
		assertSame(detail, top(a, MessageDetailFragment.class));
		await(() -> texts(detail.getView()).contains("下次一起去"));
		// Expected order is the author's row, the comment header, then the reader's reply, so
		// getData().get(1) below is the reply.
		assertTrue(texts(detail.getView()).startsWith(authorPhone + "|刚刚|我们去了博物馆|评论|" + readerPhone + "|刚刚|下次一起去|"));
		// a reply to a public share is public too
		assertEquals("Public", detail.getData().get(1).getPubType());
	}

	@Test
	public void teacherGradesAStudentsDiaryAndTheStudentSeesItReadThenGraded() throws Exception {
		String studentPhone = register(false);
		User student = login(studentPhone);
		Message diary = publish(student, "Diary", "周三日记", "整理库房", null);
		String teacherPhone = register(true);
		User teacher = login(teacherPhone);
		// Once grouped, the teacher's diary tab lists the diary with a space and the student's
		// phone appended to its title.
		groupOf(teacher, student);
		ContentActivity a = startMain();
		View diaries = tab(a, "日记");
		await(() -> texts(diaries).contains("周三日记 " + studentPhone));
		// The status icon is msg_new before the teacher opens the diary and msg_read in the
		// student's list once the server status is Read.
		assertEquals(R.drawable.msg_new, imageRes(row(diaries, "周三日记 " + studentPhone).findViewById(R.id.status)));
		MessageDetailFragment detail = open(a, "日记", "周三日记 " + studentPhone, "整理库房");
		assertTrue(texts(detail.getView()).startsWith(studentPhone + "|"));
		// Opening the detail is the only step before this wait; awaitStatus polls the teacher's
		// group list until the diary's status reads Read.
		awaitStatus(teacher, diary, "Read");

		// opened by the teacher, the diary shows as read in the student's own list
		login(studentPhone);
		View read = tab(startMain(), "日记");
		await(() -> texts(read).contains("周三日记"));
		assertEquals(R.drawable.msg_read, imageRes(row(read, "周三日记").findViewById(R.id.status)));

		// The detail from the teacher's first screen is still held, so the teacher is logged back
		// in before grading through it.
		login(teacherPhone);
		satellite(detail.getView(), 2);
		// Picks the grade dialog's item at index 1; the detail then shows the grade after the
		// content and a blank line, and the server status becomes Approve.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(texts(detail.getView()).contains("整理库房\n\n评分：良|"));
		awaitStatus(teacher, diary, "Approve");

		login(studentPhone);
		ContentActivity b = startMain();
		View own = tab(b, "日记");
		await(() -> texts(own).contains("周三日记"));
		// An approved diary shows sign_a in the student's own list, and its detail shows the same
		// grade line.
		assertEquals(R.drawable.sign_a, imageRes(row(own, "周三日记").findViewById(R.id.status)));
		clickRow(own, v -> "周三日记".equals(text(v)));
		MessageDetailFragment seen = top(b, MessageDetailFragment.class);
		await(() -> texts(seen.getView()).contains("整理库房\n\n评分：良|"));
	}

	@Test
	public void repliesArePagedUnderTheMessageWhichStaysFirst() throws Exception {
		// Replies are built by hand so that each carries its parent and the Reply type.
		User author = login(register(false));
		Message share = publish(author, "Share", "", "原帖", null);
		for (int i = 1; i <= 11; i++) {
			Message m = new Message();
			m.setContentType("Share");
			m.setReplyType("Reply");
			m.setStatus("Init");
			m.setUser(author);
			m.setCreateTime(new Date());
			m.setEnabled(true);
			m.setContent("回复" + i);
			m.setParent(share);
			assertTrue(MessageClient.reply(m, null).isOk());
		}
		// Waiting for 回复11 is enough, since the newest reply is the first reply on the first page.
		MessageDetailFragment detail = open(startMain(), "分享", "原帖", "回复11");
		// Eleven items are the original plus a first page of ten replies, newest first: index 1 is
		// 回复11 and index 10 is 回复2.
		assertEquals(11, detail.getData().size());
		assertEquals("原帖", detail.getData().get(0).getContent());
		assertEquals("回复2", detail.getData().get(10).getContent());

		// Pulling up loads the next page, here only 回复1 at index 11; pulling down reloads from the
		// start, back to the original plus ten replies.
		pull(detail.getView(), true);
		assertEquals(12, detail.getData().size());
		assertEquals("回复1", detail.getData().get(11).getContent());

		pull(detail.getView(), false);
		assertEquals(11, detail.getData().size());
		assertEquals("原帖", detail.getData().get(0).getContent());
	}

	@Test
	public void gradingIsOfferedToTeachersOnlyOnDiariesNotYetApproved() throws Exception {
		String studentPhone = register(false);
		User student = login(studentPhone);
		Message diary = publish(student, "Diary", "周四日记", "盘点", null);
		publish(student, "Question", "怎么盘点", "请教", null);
		// For the author of the diary, the menu is hidden altogether.
		View menu = open(startMain(), "日记", "周四日记", "盘点").getView().findViewById(R.id.menu);
		assertEquals(View.GONE, menu.getVisibility());

		User teacher = login(register(true));
		groupOf(teacher, student);
		menu = open(startMain(), "指导", "怎么盘点", "请教").getView().findViewById(R.id.menu);
		// A teacher viewing a question gets the item tagged 1 but not the one tagged 2.
		assertTrue(menu.findViewWithTag(1) != null && menu.findViewWithTag(2) == null);

		// Once the diary is stored as Approve, the teacher's menu on it also lacks tag 2, as the
		// test name requires for approved diaries.
		diary.setStatus("Approve");
		MessageClient.submit(diary);
		menu = open(startMain(), "日记", "周四日记 " + studentPhone, "盘点").getView().findViewById(R.id.menu);
		assertTrue(menu.findViewWithTag(1) != null && menu.findViewWithTag(2) == null);
	}

	@Test
	public void anAttachmentTappedInTheDetailDownloadsInTheBrowserTheDeviceHas() throws Exception {
		publish(login(register(false)), "Share", "", "现场照片", Collections.singletonList(picture("site.png").getPath()));
		ContentActivity a = startMain();
		MessageDetailFragment detail = open(a, "分享", "现场照片", "现场照片");
		otherBrowserOnly(a);
		// The attachment tile appears only after the detail has loaded, hence the wait before
		// looking it up again.
		await(() -> find(detail.getView(), v -> v.getId() == R.id.file) != null);
		View tile = find(detail.getView(), v -> v.getId() == R.id.file);
		tile.performClick();
		// Tapping the tile asks for confirmation; the positive button and an idle main looper lead
		// to an ACTION_VIEW intent whose data is the download URL of the Attachment in the tile's
		// tag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(BizXApp.getInstance().getFileDownUrl(((Attachment) tile.getTag()).getPath()), view.getDataString());
	}
}
