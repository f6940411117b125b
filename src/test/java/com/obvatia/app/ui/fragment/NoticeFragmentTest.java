/*
 * Robolectric tests of notices. A teacher writes a notice to a group in NoticeFragment, and a
 * member finds it in the notice list and opens it. A member also answers a course notice through
 * NoticeReplyFragment. messageTab finds the message tab among the ContentFragment's child
 * fragments and taps it, and pick plays a selector activity through and feeds its result back to
 * the main activity.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvatia.app.AppTest;
import com.obvatia.app.MessageClient;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.SchoolCompanySelectorActivity;
import com.obvatia.app.ui.SchoolJobTypeSelectorActivity;
import com.obvatia.app.widget.PullToRefreshStickyListView;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

public class NoticeFragmentTest extends AppTest {

	/** The message tab of the main screen, tapped open. */
	private static View messageTab(ContentActivity main) {
		// The MessageFragment is a child of ContentFragment and gets its view later, so the search
		// repeats until one with a view exists; a one-slot array carries it out of the lambda, and
		// the last match wins.
		ContentFragment content = top(main, ContentFragment.class);
		MessageFragment[] tab = new MessageFragment[1];
		await(() -> {
			for (Fragment f : content.getChildFragmentManager().getFragments()) {
				if (f instanceof MessageFragment && f.getView() != null) {
					tab[0] = (MessageFragment) f;
				}
			}
			return tab[0] != null;
		});
		// Tapping the tab brings the message tab forward before its view is returned.
		tab[0].getTabView().performClick();
		return tab[0].getView();
	}

	@Test
	public void noticeToAGroupReachesAMembersNoticeListAndOpens() {
		String memberPhone = register(false);
		User member = login(memberPhone);
		User teacher = login(register(true));
		// The teacher logs in last, so the screen started below belongs to the teacher, and the
		// group gives the notice its recipient.
		Group group = groupOf(teacher, member);
		ContentActivity main = startMain();
		messageTab(main).findViewById(R.id.add).performClick();
		View screen = top(main, NoticeFragment.class).getView();
		Spinner groups = (Spinner) screen.findViewById(R.id.groups);
		// The groups spinner turns visible once groups are loaded, with the single group
		// preselected as its name behind the 群组- prefix.
		await(() -> groups.getVisibility() == View.VISIBLE);
		assertEquals("群组-" + group.getName(), groups.getSelectedItem());
		// A fresh number keeps the title unique, so the member's row match below cannot hit an
		// older notice.
		String title = "实习动员会 " + newPhone();
		((EditText) screen.findViewById(R.id.title)).setText(title);
		((EditText) screen.findViewById(R.id.content)).setText("周五下午三点在报告厅开实习动员会。");
		screen.findViewById(R.id.submit).performClick();
		await(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NoticeFragment));

		login(memberPhone);
		ContentActivity mine = startMain();
		// The notice list has sticky headers; getWrappedList gives the plain ListView whose
		// children are WrapperViews, each holding a header and an item.
		ListView notices = ((PullToRefreshStickyListView) messageTab(mine).findViewById(R.id.notice_listview))
				.getRefreshableView().getWrappedList();
		clickRow(notices, v -> v.getTag() instanceof Message && title.equals(((Message) v.getTag()).getTitle()));
		// The first row carries a date header, which must read the creation date of that row's
		// message in yyyy-MM-dd form.
		WrapperView row = (WrapperView) notices.getChildAt(0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(((Message) row.getItem().getTag()).getCreateTime()),
				((TextView) row.getHeader().findViewById(R.id.date)).getText().toString());
		MessageDetailFragment detail = top(mine, MessageDetailFragment.class);
		// The detail fills in later, so the test waits for its title view.
		await(() -> detail.getView().findViewById(R.id.title) != null);
		assertEquals(title, ((TextView) detail.getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void noticeWithoutGroupOrTitleIsRefused() throws Exception {
		User member = login(register(false));
		User teacher = login(register(true));
		// The teacher has no group yet, so submit is refused with a toast asking to create a group
		// and add members first.
		ContentActivity main = startMain();
		messageTab(main).findViewById(R.id.add).performClick();
		View screen = top(main, NoticeFragment.class).getView();
		await(() -> screen.findViewById(R.id.groups).getVisibility() == View.VISIBLE);
		((EditText) screen.findViewById(R.id.title)).setText("放假通知");
		((EditText) screen.findViewById(R.id.content)).setText("国庆放假七天。");
		screen.findViewById(R.id.submit).performClick();
		assertEquals("请先在通讯录创建群组，并添加成员。", ShadowToast.getTextOfLatestToast());

		// With a group in place, the editor is closed and opened afresh so that the groups spinner
		// reloads.
		groupOf(teacher, member);
		main.onBackPressed();
		messageTab(main).findViewById(R.id.add).performClick();
		View again = top(main, NoticeFragment.class).getView();
		await(() -> again.findViewById(R.id.groups).getVisibility() == View.VISIBLE);
		((EditText) again.findViewById(R.id.content)).setText("国庆放假七天。");
		// Without a title the send fails asynchronously with the send-failure toast, hence await
		// rather than an immediate check; the editor stays open and the member gets no notice.
		again.findViewById(R.id.submit).performClick();
		await(() -> "发送失败，如果有输入表情符号，请删除重新发送。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(top(main, NoticeFragment.class).isVisible());
		assertTrue(MessageClient.getNoticeMessages(1, member.getId(), null, null, 0L, false).getData().isEmpty());
	}

	/** Long-presses the field, picks the selector's first row and hands its result back; returns that result. */
	private static Intent pick(ContentActivity main, View field, Class<? extends Activity> selector, int listId) {
		// A long press on the field starts the selector for result, and the test checks which
		// activity was requested.
		field.performLongClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(selector.getName(), request.getComponent().getClassName());
		// The selector is built from the very request intent, so it sees whatever extras the
		// fragment passed.
		Activity chooser = Robolectric.buildActivity(selector, request).setup().get();
		ListView rows = ((StickyListHeadersListView) chooser.findViewById(listId)).getWrappedList();
		await(() -> rows.getChildCount() > 0);
		// Clicking the first row finishes the selector; its result code and intent are then
		// delivered to the main activity as if the selector had returned.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		assertTrue(chooser.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return shadowOf(chooser).getResultIntent();
	}

	@Test
	public void courseNoticeIsAnsweredWithCompanyAndJobTypeFromTheSelectors() throws Exception {
		String memberPhone = register(false);
		User member = login(memberPhone);
		User teacher = login(register(true));
		// The course notice is published straight through MessageClient with a Group detail type
		// linked to the group's id and a profile JSON with noticeType Course.
		Message notice = new Message();
		notice.setContentType(ContentTypeEnum.Notice.name());
		notice.setPubType(PubTypeEnum.Public.name());
		notice.setDetailType("Group");
		notice.setLinkId(groupOf(teacher, member).getId());
		notice.setUser(teacher);
		notice.setTitle("实习计划");
		notice.setContent("请提交本学期的实习计划。");
		notice.setProfile("{\"noticeType\":\"Course\",\"noticeName\":\"实习课程\"}");
		assertTrue(MessageClient.publish(notice, null).isOk());

		login(memberPhone);
		ContentActivity mine = startMain();
		// The member's notice list is queried from the server, and its first entry is opened in a
		// detail passed under the "message" key.
		notice = MessageClient.getNoticeMessages(1, member.getId(), null, null, 0L, false).getData().get(0);
		mine.changeFragment(new MessageDetailFragment(), "message", notice, false);
		// On this notice, satellite(..., 1) opens NoticeReplyFragment.
		satellite(top(mine, MessageDetailFragment.class).getView(), 1);
		View reply = top(mine, NoticeReplyFragment.class).getView();
		// After both selectors return, the company field shows the companyName extra of the
		// selector's result.
		Intent company = pick(mine, reply.findViewById(R.id.company), SchoolCompanySelectorActivity.class, R.id.companys);
		Intent jobType = pick(mine, reply.findViewById(R.id.jobtype), SchoolJobTypeSelectorActivity.class, R.id.jobtypes);
		assertEquals(company.getStringExtra("companyName"), ((EditText) reply.findViewById(R.id.company)).getText().toString());
		((EditText) reply.findViewById(R.id.content)).setText("九月到企业报到，先做质检。");
		reply.findViewById(R.id.submit).performClick();
		await(() -> !(mine.getSupportFragmentManager().findFragmentById(R.id.content) instanceof NoticeReplyFragment));

		// The reply is read back as the first Reply-type child of the notice; its profile holds
		// the chosen company and job type names, and it is public like the notice.
		Message sent = MessageClient.getMessagesByParent(1, notice.getId(), ReplyTypeEnum.Reply.name(), 0L, false,
				ContentTypeEnum.Notice.name(), true).getData().get(0);
		MessageProfile profile = new Gson().fromJson(sent.getProfile(), MessageProfile.class);
		assertEquals(company.getStringExtra("companyName"), profile.getCompanyName());
		assertEquals(jobType.getStringExtra("jobTypeName"), profile.getJobName());
		assertEquals(PubTypeEnum.Public.name(), sent.getPubType());
	}
}
