/*
 * Shows the current user's track messages in a pull-to-refresh list and keeps a badge and system
 * notification in step with how many new ones the server reports. Teachers fetch through
 * getMessagesByGroup and everyone else through getMessagesByContentType, both with the Track
 * content type. The last argument true asks for a count in getMsg(), and false asks for the
 * message list itself. onLoadingData feeds pages to the base list fragment, onRefresh hands pulls
 * back to it, and onRefreshCount polls for the count. lastCount is the only state kept between
 * polls, and it decides whether a notification is posted.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class TrackListFragment extends BaseListFragment<Message, ListView> {
	private static final String TAG = "TrackListFragment";
	private PullToRefreshBase<ListView> listView;
	private View view;
	/**
	 * Holds the count from the last poll that returned more than zero, or 0 if there has been none
	 * yet or after a reset. onRefreshCount compares against it so that repeated polls with the
	 * same count post a single notification.
	 */
	private int lastCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once and then kept across onCreateView calls, but the adapter
		// over getData() and the listeners are rebound on every call.
		if (view == null)
			view = inflater.inflate(R.layout.fragment_track, container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.track_listview);
		BaseMessageAdapter adapter = new TrackMessageAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);

		// BOTH lets the user pull from the top and from the bottom, and either pull reaches
		// onRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onRefreshCount() {
		// The count check runs only once a user profile is loaded and has tracks switched on.
		// Otherwise the badge is left as it is.
		if (BizXApp.getInstance().getUserProfile() != null
				&& BizXApp.getInstance().getUserProfile().isTrackFlag()) {
			// A getMsg() that is not a number throws in parseInt and lands in the catch. The badge
			// is then hidden instead of crashing, and lastCount is kept.
			try {
				RestData<List<Message>> ret;
				if (BizXApp.getInstance().isTeacher()) {
					ret = MessageClient.getMessagesByGroup(0, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Track.name(), getMaxId(), true);
				} else {
					ret = MessageClient.getMessagesByContentType(0, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Track.name(), getMaxId(), true);
				}
				// When the response is null or not ok, neither branch below runs, so lastCount
				// stays as it was and the badge is hidden.
				if (ret != null && ret.isOk()) {
					int count = Integer.parseInt(ret.getMsg());
					if (count > 0) {
						// Example: polls returning 3, 3 and 5 post a notification on the first 3
						// and on 5 but not on the second 3, while the badge shows 3, 3 and 5.
						if (lastCount != count) {
							Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
							UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习签到", "实习签到", "新增签到" + count + "笔", intent, 0, 0);
						}
						showBadgeView(view.getContext(), count);
						// A poll that returns 0 resets lastCount, so a later return to the same
						// count posts a new notification.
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
		// Takes the Message from the row's tag, set in getView, rather than looking it up by
		// position.
		Message message = (Message) view.getTag();
		((ContentActivity) getSupportActivity()).changeFragment(new MessageDetailFragment(), "message", message, false);
	}

	/**
	 * Loads one page of track messages for the base list, with the same teacher/other split as
	 * onRefreshCount but passing false so the list comes back. On success it returns
	 * ret.getData(), which may itself be null. On a failed response or an exception it posts a
	 * toast through runOnUiThread and returns null.
	 */
	@Override
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {
			RestData<List<Message>> ret;
			if (BizXApp.getInstance().isTeacher()) {
				ret = MessageClient.getMessagesByGroup(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Track.name(), maxId, false);
			} else {
				ret = MessageClient.getMessagesByContentType(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Track.name(), maxId, false);
			}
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

	private class TrackMessageAdapter extends BaseMessageAdapter {
		/**
		 * One formatter per adapter, used only from getView; it prints year, month, day, hour and
		 * minute with Chinese unit characters.
		 */
		private DateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");

		public TrackMessageAdapter(Context context, List<Message> messages) {
			super(context, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.fragment_track_listview_item,
						parent, false);

			Message message = (Message) getItem(position);
			convertView.setTag(message);
			CircleImageView logoView = (CircleImageView) convertView.findViewById(R.id.user_logo);
			// An avatar is fetched only for a non-empty attachment id, which must parse as a Long.
			// Otherwise the recycled view's tag is cleared and the default avatar is shown.
			if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
				Long attaId = Long.valueOf(message.getUser().getAttachmentId());
				getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), logoView);
			} else {
				logoView.setTag(null);
				logoView.setImageBitmap(getDefaultAvatar());
			}

			TextView nicknameView = (TextView) convertView.findViewById(R.id.nickname);
			nicknameView.setText(message.getStuName());

			TextView timeView = (TextView) convertView.findViewById(R.id.time);
			timeView.setText(sdf.format(message.getCreateTime()));

			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			titleView.setText(message.getTitle());

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		/**
		 * Every row reports header id 0 and no header view, so rows are never split into sections.
		 */
		@Override
		public long getHeaderId(int position) {
			return 0;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause bracket the time this page is visible for
		// analytics, using TAG as the page name.
		MobclickAgent.onPageStart(TAG); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
