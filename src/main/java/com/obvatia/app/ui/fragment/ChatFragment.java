/*
 * Shows a one-to-one chat with the user given to setToUser, in a pull-to-refresh list backed by
 * the base class's message list. onCreateView wires the adapter, listeners and send button.
 * onStart starts a thread that polls once a minute and appends unseen messages on the UI thread;
 * onStop clears runFlag so that thread ends. onRefresh resets maxId to 0 and hands off to the base
 * class's onRefreshData, and onLoadingData fetches a page by index and maxId; loadFlag keeps its
 * load and the polling load from overlapping. submit publishes a typed message on a worker thread
 * and appends it after the server accepts it.
 */
package com.obvatia.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.EmojiUtil;
import com.obvatia.app.widget.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatFragment extends BaseListFragment<Message, ListView> implements TextWatcher {
	private final static String TAG = "ChatFragment";
	
	/**
	 * Pull-to-refresh wrapper; its refreshable ListView holds the ChatAdapter, and the UI-thread
	 * updates scroll it to the last row.
	 */
	private PullToRefreshBase<ListView> listView;
	
	/**
	 * Set true in onStart and false in onStop; the polling loop reads it only before each sleep,
	 * so the thread can outlive onStop by up to a minute.
	 */
	private boolean runFlag = false;
	
	/**
	 * True while a chat-message load is running, whether from the polling thread or from
	 * onLoadingData.
	 */
	private boolean loadFlag = false;
	
	/**
	 * Chat partner: its id goes into every getChatMessages call and it becomes the recipient of
	 * sent messages, so it must be set before onStart.
	 */
	private User to;
	
	public void setToUser(final User u) {
		to = u;
	}

	/**
	 * Kept across onCreateView calls, so a recreated fragment view reuses the layout inflated the
	 * first time.
	 */
	private View view;

	/**
	 * Volatile so a running poll thread sees that a later onStart has replaced it and leaves its
	 * loop.
	 */
	private volatile Thread th;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_chat, container, false);
		}
		listView = (PullToRefreshListView) view.findViewById(R.id.chat_listview);
		// The adapter shares getData(), so anything added to that list shows after
		// notifyDataSetChanged.
		BaseMessageAdapter adapter = new ChatAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		Button btn = (Button)view.findViewById(R.id.send);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		EditText et = (EditText)view.findViewById(R.id.message);
		// With this fragment as watcher, the send button is enabled only while the trimmed input
		// is non-empty.
		et.addTextChangedListener(this);
		return view;
	}
	
	private void initButton(boolean enabled) {
		Button submit = (Button) view.findViewById(R.id.send);
		submit.setEnabled(enabled);
	}
	
	@Override
	public void onStart() {
		// Set before the thread starts so its first loop check passes.
		runFlag = true;
		super.onStart();
		// Poll for new chat messages once a minute while the fragment is started; a thread that a
		// later onStart replaced ends
		th = new Thread() {
			public void run() {
				while (runFlag && th == this) {
					try {
						Thread.sleep(1000 * 60);
					} catch (Exception e) {
						
					}
					// A load already in progress makes this tick do nothing; the loop sleeps
					// another minute.
					if (loadFlag) {
						
					} else synchronized (getData()) {
						loadFlag = true;
						try {
							RestData<List<Message>> ret = MessageClient.getChatMessages(1, BizXApp.getInstance().getCurrentUser().getId(),
									to.getId(), new Long(0l), false);
							if (ret != null && ret.isOk() && ret.getData() != null) {
								final List<Message> tmp = new ArrayList<Message>();
								for (Message message : ret.getData()) {
									// Only messages not already listed are kept, and inserting at
									// index 0 reverses the server order: a response of [m3, m2],
									// both new, gives tmp = [m2, m3].
									if (!getData().contains(message)) {
										tmp.add(0, message);
									}
								}
								// continue skips the reset at the end of the block, so the flag is
								// cleared here.
								if (tmp.isEmpty()) {
									loadFlag = false;
									continue;
								}
								runOnUiThread(new Runnable() {
									public void run() {
										// Filtered again on the UI thread, because the list may
										// have gained these messages (from a send or a page load)
										// since the check above.
										tmp.removeAll(getData());
										if (tmp != null && !tmp.isEmpty()) {
											getData().addAll(tmp);
											tmp.clear();
										}
										notifyDataSetChanged(listView);
										listView.onRefreshComplete();
										ListView view = listView.getRefreshableView();
										view.setSelection(view.getCount() - 1);
										String label = DateFormatUtil.friendlyTime(new Date());
										listView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新：" + label);
									}
								});
							}
						} catch (Exception ex) {
							
						}
						// Reached after success and after a caught exception alike, so the next
						// tick can load again.
						loadFlag = false;
					}
				}
			}
		};
		th.start();
	}
	
	@Override
	public void onStop() {
		runFlag = false;
		super.onStop();
	}
	
	@Override
	public void onRefreshCount() {

	}

	public void onRefresh() {
		// maxId back to 0 before reloading through the base class.
		setMaxId(new Long(0l));
		onRefreshData(listView);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		// Wait until the polling thread has finished its load
		while (loadFlag) {
			
		}
		// Claimed right after the wait so the polling thread skips its ticks while this load runs.
		loadFlag = true;
		try {
			RestData<List<Message>> ret = MessageClient.getChatMessages(pageIndex, BizXApp.getInstance().getCurrentUser().getId(),
					to.getId(), maxId, false);
			if (ret != null && ret.isOk()) {
				// Reversed the same way as in polling: a response of [m5, m4, m3] is returned as
				// [m3, m4, m5].
				if (ret.getData() != null && !ret.getData().isEmpty()) {
					List<Message> tmp = new ArrayList<Message>();
					for (Message message : ret.getData()) {
						tmp.add(0, message);
					}
					loadFlag = false;
					return tmp;
				}
				// A null or empty data list is returned unchanged and no error is shown.
				List<Message> tmp = ret.getData();
				loadFlag = false;
				return tmp;
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}
		// Reached when the response is null or not ok, or the call threw: a toast is shown and
		// null is returned.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});
		loadFlag = false;
		return null;
	}
	
	private void submit() {
		EditText et = (EditText) view.findViewById(R.id.message);
		final String content = EmojiUtil.processEmoji(et.getText().toString().trim());
		// Blank input (after trimming and emoji processing) just clears and refocuses the field;
		// nothing is sent.
		if (content.length() == 0) {
			et.setText("");
			et.requestFocus();
		} else {
			final Message message = new Message();
			message.setContent(content);
			message.setContentType(ContentTypeEnum.Message.name());
			message.setCreateTime(new Date());
			message.setEnabled(true);
			message.setPubType(PubTypeEnum.Private.name());
			message.setReplyType(ReplyTypeEnum.Default.name());
			message.setStatus(StatusTypeEnum.Init.name());
			message.setTitle("");
			message.setToUser(to);
			message.setUser(BizXApp.getInstance().getCurrentUser());
			
			Thread task = new Thread() {
				public void run() {
					// This default text is shown when publish throws or returns null.
					String error = "保存数据失败！";
					boolean ok = false;
					try {
						RestData<Message> ret = MessageClient.publish(message, null);
						if (ret != null) {
							if (ret.isOk()) {
								ok = true;
							}
							// Only used when the send failed: a failure without a server message
							// gets the fixed emoji hint, otherwise the server's message is shown.
							if (ret.getMsg() == null) {
								error = "发送失败，如果有输入表情符号，请删除重新发送。";
							} else {
								error = ret.getMsg();
							}
							// The server-assigned id and creation time replace the local ones
							// before the message is shown.
							message.setId(ret.getData().getId());
							message.setCreateTime(ret.getData().getCreateTime());
						}
					} catch (Exception e) {
						
					}
					final String msg = error;
					if (ok) {
						runOnUiThread(new Runnable() {
							public void run() {
								EditText et = (EditText) view.findViewById(R.id.message);
								et.setText("");
								// The sent message is appended locally instead of reloading the
								// list.
								getData().add(message);
								notifyDataSetChanged(listView);
								ListView view = listView.getRefreshableView();
								view.setSelection(view.getCount() - 1);
							}
						});
						
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(view.getContext(), msg, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			};
			task.start();
		}
	}
	
	/**
	 * Renders each chat message on the right when the current user sent it and on the left
	 * otherwise.
	 */
	private class ChatAdapter extends BaseMessageAdapter {
		
		@SuppressLint("SimpleDateFormat")
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		public ChatAdapter(Context context, List<Message> messages) {
			super(context, messages);
		}
		
		/**
		 * No convertView is reused: every call inflates a fresh row, since the row layout depends
		 * on the sender.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Message message = (Message) getItem(position);
			if (message.getUser().getId().equals(BizXApp.getInstance().getCurrentUser().getId())) {
				view = getLayoutInflater().inflate(R.layout.fragment_chat_listview_item_msg_right, parent, false);
			} else {
				view = getLayoutInflater().inflate(R.layout.fragment_chat_listview_item_msg_left, parent, false);
			}
			view.setTag(message);

			CircleImageView iv = (CircleImageView) view.findViewById(R.id.iv_userhead);
			// The avatar is only requested when the sender has a non-empty attachment id, which is
			// parsed as a Long.
			if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
				Long attaId = Long.valueOf(message.getUser().getAttachmentId());
				getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv);
			}
			TextView nameView = (TextView) view.findViewById(R.id.tv_username);
			nameView.setText(message.getUser().getName());
			TextView timeView = (TextView) view.findViewById(R.id.tv_sendtime);
			timeView.setText(df.format(message.getCreateTime()));
			TextView contentView = (TextView) view.findViewById(R.id.tv_chatcontent);
			// Newlines become <br> before HTML parsing so the message's line breaks survive
			// Html.fromHtml.
			contentView.setText(Html.fromHtml(message.getContent().replaceAll("\\n", "<br>")));
			return view;
		}

		/**
		 * No row has a header view, and every row reports header id 0.
		 */
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		public long getHeaderId(int position) {
			return 0;
		}
		
	}

	/**
	 * Called on each edit; enables send only when the trimmed text is non-empty.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText message = (EditText) view.findViewById(R.id.message);
		if (message.getText() != null && message.getText().toString().trim().length() > 0) {
			initButton(true);
		} else {
			initButton(false);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	public void afterTextChanged(Editable s) {
		
	}
	
}
