/*
 * Lists the current user's weekly diary messages in a pull-to-refresh sticky-header list and keeps
 * a badge and notification matched to the count of new ones. Unlike the track list, every user
 * fetches through getMessagesByContentType with the WeeklyDiary type. The last argument true asks
 * for a count in getMsg(), and false asks for the messages. onLoadingData feeds pages to the base
 * list fragment, onRefresh hands pulls to it, and onRefreshCount polls only while
 * isWeeklyDiaryFlag is set. Each row shows the title, flattened HTML content and a status icon.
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

public class WeeklyListFragment extends BaseListFragment<Message, StickyListHeadersListView> {
	private static final String TAG = "WeeklyListFragment";
	private PullToRefreshBase<StickyListHeadersListView> listView;
	private View view;
	/**
	 * Last non-zero count seen by onRefreshCount, set back to 0 after a poll that returns none.
	 */
	private int lastCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated only once and kept, while the adapter over getData() and the listeners are
		// rebuilt on every call.
		if (view == null)
			view = inflater.inflate(R.layout.fragment_diary, container, false);
		listView = (PullToRefreshStickyListView) view.findViewById(R.id.diary_listview);
		BaseMessageAdapter adapter = new WeeklyMessageAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);

		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onRefreshCount() {
		if (BizXApp.getInstance().getUserProfile() != null
				&& BizXApp.getInstance().getUserProfile().isWeeklyDiaryFlag()) {
			try {
				RestData<List<Message>> ret = MessageClient.getMessagesByContentType(0, BizXApp.getInstance().getCurrentUser().getId(),
						ContentTypeEnum.WeeklyDiary.name(), getMaxId(), true);

				// A null or failed response skips both branches below, so the badge is hidden and
				// lastCount is kept.
				if (ret != null && ret.isOk()) {
					// A getMsg() that is not a number throws here and lands in the catch, which
					// hides the badge and leaves lastCount unchanged.
					int count = Integer.parseInt(ret.getMsg());
					if (count > 0) {
						// Notifies only when the count changes between polls, while the badge is
						// refreshed every time. A count of 0 resets lastCount.
						if (lastCount != count) {
							// Example: with lastCount 2, a poll of 4 posts a notification saying 4
							// and sets lastCount to 4. A second poll of 4 then only redraws the
							// badge.
							Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
							UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习周记", "实习周记", "新增周记" + count + "笔", intent, 0, 0);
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
			hideBadgeView();
		}
	}

	@Override
	public void onRefresh() {
		onRefreshData(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Takes the Message from the tag set in getView rather than from position.
		Message message = (Message) view.getTag();
		((ContentActivity) getSupportActivity()).changeFragment(new MessageDetailFragment(), "message", message, false);
	}

	/**
	 * Returns one page from the server, or null after posting a load-failure toast through
	 * runOnUiThread when the response is null, not ok, or throws. A successful response with no
	 * data also returns null, but without a toast.
	 */
	@Override
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {
			RestData<List<Message>> ret = MessageClient.getMessagesByContentType(pageIndex, BizXApp.getInstance().getCurrentUser().getId(),
					ContentTypeEnum.WeeklyDiary.name(), maxId, false);
			if (ret != null && ret.isOk()) {
				return ret.getData();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});
		return null;
	}

	private class WeeklyMessageAdapter extends BaseMessageAdapter {

		public WeeklyMessageAdapter(Context context, List<Message> messages) {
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
			// <br/> tags become spaces before HTML parsing, so multi-line content shows as one run
			// of text. getContent() must not be null here.
			contentView.setText(Html.fromHtml(message.getContent().replaceAll("<br/>", " ")));

			ImageView statusView = (ImageView) convertView.findViewById(R.id.status);
			statusView.setVisibility(View.VISIBLE);
			// Approve and Read each get their own icon. Any other status, null included, shows
			// msg_new, because equals is called on the enum name and not on the status.
			if (StatusTypeEnum.Approve.name().equals(message.getStatus())) {
				statusView.setImageResource(R.drawable.sign_a);
			} else if (StatusTypeEnum.Read.name().equals(message.getStatus())) {
				statusView.setImageResource(R.drawable.msg_read);
			} else {
				statusView.setImageResource(R.drawable.msg_new);
			}
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause so analytics records the time spent on this page under
		// TAG.
		MobclickAgent.onPageStart(TAG); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

}
