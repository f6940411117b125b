/*
 * Checks private messages end to end: one account sends from another's profile, and the partner
 * then finds the latest message in the message list and opens the same conversation. The sent
 * helper keeps only messages that have both a server id and a creation time, so local entries
 * without them are left out while the test polls. The second test checks that blank text disables
 * sending and clears the field, and that a message to an unknown recipient id is refused with a
 * toast and leaves the conversation empty.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.obvatia.app.AppTest;
import com.obvatia.app.MessageClient;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.widget.PullToRefreshListView;
import com.obvatia.app.widget.PullToRefreshStickyListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatFragmentTest extends AppTest {

	/** The contents of the conversation's messages that carry the server's id, in list order. */
	private static List<String> sent(ChatFragment chat) {
		List<String> contents = new ArrayList<String>();
		for (Message m : chat.getData()) {
			if (m.getId() != null && m.getCreateTime() != null) {
				contents.add(m.getContent());
			}
		}
		return contents;
	}

	private static void type(ChatFragment chat, String text) {
		((EditText) chat.getView().findViewById(R.id.message)).setText(text);
		chat.getView().findViewById(R.id.send).performClick();
	}

	private static ChatFragment open(ContentActivity activity, User to) {
		// Puts a ChatFragment for the given user straight into the activity, skipping the profile,
		// and returns it once it is on top.
		ChatFragment chat = new ChatFragment();
		chat.setToUser(to);
		activity.changeFragment(chat, false);
		return top(activity, ChatFragment.class);
	}

	@Test
	public void aMessageSentFromAProfileShowsInThePartnersChatListAndConversation() {
		String sender = register(false);
		User partner = login(register(true));
		User me = login(sender);
		ContentActivity activity = startMain();
		activity.changeFragment(new ProfileFragment(), "user", partner, false);
		top(activity, ProfileFragment.class).getView().findViewById(R.id.send).performClick();
		ChatFragment chat = top(activity, ChatFragment.class);
		type(chat, "hello");
		// Sending is asynchronous; waiting for the first message before typing the second keeps
		// their order fixed.
		await(() -> sent(chat).equals(Arrays.asList("hello")));
		type(chat, "are you there?");
		await(() -> sent(chat).equals(Arrays.asList("hello", "are you there?")));

		login(partner.getName());
		ContentActivity other = startMain();
		other.findViewById(R.id.btnmessage).performClick();
		ListView list = ((PullToRefreshStickyListView) other.findViewById(R.id.message_listview)).getRefreshableView().getWrappedList();
		// The row must show the newest message and the sender's name, and the list holds a single
		// row for this conversation.
		clickRow(list, v -> v.getTag() instanceof Message && "are you there?".equals(((Message) v.getTag()).getContent())
				&& me.getName().equals(((Message) v.getTag()).getUser().getName()));
		assertEquals(1, list.getAdapter().getCount());
		ChatFragment reply = top(other, ChatFragment.class);
		await(() -> sent(reply).equals(Arrays.asList("hello", "are you there?")));
		ListView rows = ((PullToRefreshListView) reply.getView().findViewById(R.id.chat_listview)).getRefreshableView();
		clickRow(rows, v -> v.getTag() instanceof Message && "hello".equals(((Message) v.getTag()).getContent()));
	}

	@Test
	public void aBlankMessageIsNotSentAndARefusedOneIsNotShown() throws Exception {
		User partner = login(register(true));
		User me = login(register(false));
		ContentActivity activity = startMain();
		ChatFragment chat = open(activity, partner);
		type(chat, "   ");
		assertFalse(chat.getView().findViewById(R.id.send).isEnabled());
		await(() -> ((EditText) chat.getView().findViewById(R.id.message)).getText().length() == 0);
		// Asks the server directly for the conversation between the two ids to confirm that the
		// blank text never arrived.
		assertTrue(MessageClient.getChatMessages(1, me.getId(), partner.getId(), 0L, false).getData().isEmpty());

		User stranger = new User();
		// Id -1 matches no account, so the test waits for the server's refusal.
		stranger.setId(-1L);
		ChatFragment lost = open(activity, stranger);
		type(lost, "anyone?");
		await(() -> "收信人不存在。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(lost.getData().isEmpty());
	}
}
