/*
 * Lists the current user's weekly diary messages in a sticky-header pull-to-refresh list and keeps
 * a badge and notification in step with the count of new weekly entries. The base list fragment
 * pages data through onLoadingData, and onRefreshCount polls the server for a count above
 * getMaxId() in the WeeklyDiary group. Selecting a row opens its detail and, if it is still in
 * Init, marks it Read and submits it on a background thread. Rows render the content as HTML with
 * a status icon.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.PullToRefreshStickyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SignWeeklyListFragment extends BaseListFragment<Message,StickyListHeadersListView> {
	
	private static final String TAG = "SignWeeklyListFragment";
	private View view;
	/**
	 * Last positive count seen, compared with each new poll so that a notification fires only for
	 * a changed count.
	 */
	private int lastCount = 0;
	
	private PullToRefreshBase<StickyListHeadersListView> listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (view == null)
			view = inflater.inflate(R.layout.fragment_diary, container, false);
		// Reuses the diary layout and its list id. Only the adapter and the queried content group
		// differ.
		this.listView = (PullToRefreshStickyListView) view.findViewById(R.id.diary_listview);
		BaseMessageAdapter adapter = new SignWeeklyMessageAdapter(view.getContext(), getData());
		this.listView.getRefreshableView().setAdapter(adapter);
		this.listView.setMode(PullToRefreshBase.Mode.BOTH);
		this.listView.getRefreshableView().setOnItemClickListener(this);
		this.listView.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onRefreshCount() {
		if (BizXApp.getInstance().getUserProfile() != null
				&& BizXApp.getInstance().getUserProfile().isWeeklyDiaryFlag()) {
			try {
				// With true the query returns just the count of WeeklyDiary messages newer than
				// getMaxId(), carried in msg.
				RestData<List<Message>> ret = MessageClient.getMessagesByGroup(0, BizXApp.getInstance()
						.getCurrentUser().getId(),ContentTypeEnum.WeeklyDiary.name(), getMaxId(), true);
				if (ret != null && ret.isOk()) {
					// Example: msg "1" after a stored 0 notifies with 1 and shows badge 1. A
					// non-numeric msg throws and leads to hideBadgeView.
					int count = Integer.parseInt(ret.getMsg());
					if (count > 0) {
						// A notification is raised only when the count differs from the last one
						// seen. A zero count resets lastCount; a failure keeps it.
						if (lastCount != count) {
							Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
							UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习周记", "实习周记", "新增周记"
									+ count + "笔", intent, 0, 0);
						}
						showBadgeView(view.getContext(), count);
						lastCount = count;
						return;
					}
					lastCount = 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "Can not load data!", e);
			}
			// Reached on a non-ok reply, a zero count or any exception.
			hideBadgeView();
		}
	}


	@Override
	public void onRefresh() {
		onRefreshData(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Message message = (Message) view.getTag();
		((ContentActivity) getSupportActivity()).changeFragment(
				new MessageDetailFragment(), "message", message,false);

		// Only Init messages are changed. Read is set on the shared Message object before the
		// submit runs on a new thread.
		if (StatusTypeEnum.Init.name().equals(message.getStatus())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					message.setStatus(StatusTypeEnum.Read.name());
					MessageClient.submit(message);
				}
			}).start();
		}
	}

	@Override
	protected List<Message> onLoadingData(int pageIndex,Long maxId,int action) {
		try {
			// With false the same group query returns the page of WeeklyDiary messages in data.
			RestData<List<Message>> ret = MessageClient.getMessagesByGroup(pageIndex,
					(BizXApp.getInstance().getCurrentUser().getId()),ContentTypeEnum.WeeklyDiary.name(),maxId, false);
			if (ret != null && ret.isOk()) {
				return ret.getData();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}
		// A null, failed or throwing request shows a toast on the UI thread and returns null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});
		return null;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(TAG);
	}

	private class SignWeeklyMessageAdapter extends BaseMessageAdapter {

		public SignWeeklyMessageAdapter(Context context,List<Message> messages) {
			super(context, messages);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.message_listview_item, parent, false);

			Message message = (Message) getItem(position);
			convertView.setTag(message);

			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			titleView.setText(message.getTitle());

			TextView contentView = (TextView) convertView.findViewById(R.id.content);
			// Each "<br/>" becomes a space before HTML parsing, so "a<br/>b" shows as "a b" on one
			// line. Other tags are still rendered by Html.fromHtml.
			contentView.setText(Html.fromHtml(message.getContent().replaceAll("<br/>", " ")));

			ImageView iv = (ImageView) convertView.findViewById(R.id.status);
			iv.setVisibility(View.VISIBLE);

			// Approve maps to sign_a and Read to msg_read. Every other status, null included,
			// shows msg_new.
			if (StatusTypeEnum.Approve.name().equals(message.getStatus()))
				iv.setImageResource(R.drawable.sign_a);
			else if (StatusTypeEnum.Read.name().equals(message.getStatus()))
				iv.setImageResource(R.drawable.msg_read);
			else
				iv.setImageResource(R.drawable.msg_new);

			return convertView;
		}
	}
}
