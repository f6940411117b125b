/*
 * Robolectric tests of the practice tabs on the main screen: listing diaries and shares, paging,
 * and opening a row into MessageDetailFragment. Rows are located by their shown texts through the
 * PracticeListTest helpers, which also read back the drawable resource of a row's status icon.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.obvatia.app.data.Attachment;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PracticeFragmentTest extends PracticeListTest {

	@Test
	public void studentSeesOwnDiariesUnderTheMonthAndOpensOne() throws Exception {
		User student = login(register(false));
		publish(student, "Diary", "周一日记", "在车间实习", null);
		// The controller is kept so the test can drive the activity through its lifecycle later.
		ActivityController<ContentActivity> screen = startMainScreen();
		ContentActivity a = screen.get();
		// The tab strip shows its five tabs in this order.
		assertTrue(texts(a.findViewById(R.id.content)).contains("分享|日记|周记|问题|签到|"));

		View diaries = tab(a, "日记");
		await(() -> texts(diaries).contains("周一日记"));
		// A diary row shows the title, the content and the current month in yyyy年MM月 form.
		assertTrue(texts(diaries).contains("周一日记|在车间实习|" + new SimpleDateFormat("yyyy年MM月").format(new Date())));
		assertEquals(R.drawable.msg_new, imageRes(row(diaries, "周一日记").findViewById(R.id.status)));

		clickRow(diaries, v -> "周一日记".equals(text(v)));
		MessageDetailFragment detail = top(a, MessageDetailFragment.class);
		await(() -> texts(detail.getView()).contains("在车间实习"));
		assertTrue(texts(detail.getView()).startsWith(student.getName() + "|刚刚|周一日记|在车间实习|评语|"));

		// leaving the app and coming back reloads the list, and so does going back to it: both loads land
		screen.pause().stop().restart().start().resume();
		a.onBackPressed();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) find(diaries, v -> v instanceof ListView)).getCount());
	}

	@Test
	public void everyoneSeesSharesWithAuthorAvatarAndFilesAndOpensOne() throws Exception {
		String authorPhone = register(false);
		User author = login(authorPhone);
		// Files.createTempFile puts random characters between prefix and suffix, so only the first
		// four characters of the stored name, "plan", are compared.
		File plan = Files.createTempFile("plan", ".txt").toFile();
		Files.write(plan.toPath(), "实习计划".getBytes("UTF-8"));
		publish(author, "Share", "", "今天参观了工厂", Collections.singletonList(plan.getPath()));
		// A teacher who is not the author reads the share list.
		login(register(true));
		ContentActivity a = startMain();

		View shares = tab(a, "分享");
		await(() -> texts(shares).contains("今天参观了工厂"));
		assertTrue(texts(shares).contains(authorPhone + "|刚刚|今天参观了工厂|"));
		View row = row(shares, "今天参观了工厂");
		// The avatar view's tag holds the photo URL, ending with the author's attachment id.
		assertTrue(((String) row.findViewById(R.id.user_logo).getTag()).endsWith("/campus_web/mobile/app/showUserPhoto?id=" + author.getAttachmentId()));
		assertEquals(1, ((GridView) row.findViewById(R.id.files)).getAdapter().getCount());

		clickRow(shares, v -> "今天参观了工厂".equals(text(v)));
		MessageDetailFragment detail = top(a, MessageDetailFragment.class);
		await(() -> texts(detail.getView()).contains("今天参观了工厂"));
		assertTrue(texts(detail.getView()).startsWith(authorPhone + "|刚刚|今天参观了工厂|评论|"));
		GridView tiles = (GridView) detail.getView().findViewById(R.id.files);
		assertEquals(View.VISIBLE, tiles.getVisibility());
		assertEquals("plan", ((Attachment) tiles.getAdapter().getItem(0)).getName().substring(0, 4));
	}

	@Test
	public void listsPageOnPullUpAndStartOverOnPullDown() throws Exception {
		User student = login(register(false));
		for (int i = 1; i <= 11; i++) {
			publish(student, "Diary", "第" + i + "篇", "内容" + i, null);
		}
		View diaries = tab(startMain(), "日记");
		await(() -> texts(diaries).contains("第11篇"));
		ListView list = (ListView) find(diaries, v -> v instanceof ListView);
		// A page holds ten rows, newest first, so 第11篇 leads and 第1篇 waits for the second page.
		assertEquals(10, list.getCount());
		assertTrue(texts(diaries).startsWith("第11篇|"));

		// Pulling up appends the second page, whose only diary lands at position 10; pulling down
		// starts over with the first ten.
		pull(diaries, true);
		assertEquals(11, list.getCount());
		assertEquals("第1篇", ((Message) list.getItemAtPosition(10)).getTitle());

		pull(diaries, false);
		assertEquals(10, list.getCount());
	}
}
