/*
 * Shows a pull-to-refresh list of shared messages for the current user and keeps a badge and a
 * system notification up to date with how many new shares exist. The base list fragment drives
 * paging: a pull in either direction calls onRefreshData, which in turn calls onLoadingData for a
 * page of messages that the inner adapter renders. onRefreshCount is a separate poll that asks the
 * server for a count above getMaxId() and updates the badge. Tapping a row opens the message
 * detail fragment, using the Message that getView stored as the row's tag.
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.adapter.FileAdapter;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class ShareListFragment extends BaseListFragment<Message, ListView> {

	private static final String TAG = "ShareListFragment";
	private View view;
	private PullToRefreshBase<ListView> listView;
	/**
	 * Count from the last positive poll. It is compared with the next count so that a notification
	 * fires once per new value. Because it starts at 0, the first positive count always notifies.
	 */
	private int lastCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (view == null)
			view = inflater.inflate(R.layout.fragment_share, container, false);
		// Only the root view is kept across calls. The list lookup and a fresh adapter over the
		// base class's getData() list are set up on every call.
		listView = (PullToRefreshListView) view.findViewById(R.id.share_listview);
		BaseMessageAdapter adapter = new ShareMessageAdapter(view.getContext(),
				getData());
		listView.getRefreshableView().setAdapter(adapter);
		// BOTH allows pulling from the top and from the bottom, and both gestures end in
		// onRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		return view;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onRefreshCount() {
		// Nothing happens, not even hiding the badge, unless a profile exists with shares switched
		// on.
		if (BizXApp.getInstance().getUserProfile() != null
				&& BizXApp.getInstance().getUserProfile().isShareFlag()) {
			try {
				// Runs the count query with page 0, the current user, the newest id held and true.
				// On success the reply's msg holds the number of new shares rather than a list.
				RestData<List<Message>> ret = MessageClient
						.getShareMessages(0, (BizXApp.getInstance().getCurrentUser().getId()), getMaxId(), true, BizXApp.getInstance().getCurrentUser().getIsStudent());
				if (ret != null && ret.isOk()) {
					// Example: msg "3" with lastCount 0 raises a notification showing 3, shows
					// badge 3 and stores 3. A later "3" only refreshes the badge, and a later "5"
					// notifies again.
					int count = Integer.parseInt(ret.getMsg());
					if (count > 0) {
						// A notification is raised only when the count changes, so repeated polls
						// at the same count just refresh the badge. A zero count resets lastCount;
						// a failure keeps it.
						if (lastCount != count) {
							Intent intent = new Intent(getSupportActivity(),
									ContentActivity.class);
							UIUtil.addNotification(view.getContext(),
									R.drawable.icon, "实习分享", "实习分享", "新增分享"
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
			// This is reached on a non-ok reply, a zero count or any exception, including a msg
			// that is not a number. Without a user profile, or with shares switched off, the badge is
			// neither shown nor hidden.
			hideBadgeView();
		}
	}

	@Override
	public void onRefresh() {
		// Hands the pull-to-refresh widget to the base class, which loads data and ends the
		// refresh animation.
		onRefreshData(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		loadDetail(view);
	}

	private void loadDetail(View view) {
		// getView set this tag, so the clicked row's view carries its own Message.
		final Message message = (Message) view.getTag();
		((ContentActivity) getSupportActivity()).changeFragment(
				new MessageDetailFragment(), "message", message, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {
			// The same request with false returns the page of messages in data. The base class
			// supplies the page index and maxId.
			RestData<List<Message>> ret = MessageClient.getShareMessages(pageIndex,
					(BizXApp.getInstance().getCurrentUser().getId()), maxId, false, BizXApp.getInstance().getCurrentUser().getIsStudent());
			if (ret != null && ret.isOk()) {
				return ret.getData();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}
		// Reached on a null or non-ok reply or on any exception. The toast is posted through
		// runOnUiThread, and null is returned to the base class.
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
	    // Start and end are paired under the same TAG, so time spent on this page is counted from
	    // resume to pause.
	    MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(TAG);
	}

	private class ShareMessageAdapter extends BaseMessageAdapter {

		public ShareMessageAdapter(Context context, List<Message> messages) {
			super(context, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.fragment_share_listview_item, parent, false);

			Message message = (Message) getItem(position);
			// onItemClick and loadDetail read this tag back.
			convertView.setTag(message);

			CircleImageView iv = (CircleImageView) convertView
					.findViewById(R.id.user_logo);
			// A null or empty attachment id falls back to the default avatar. Otherwise the id is
			// parsed as a Long and put into the photo download URL.
			if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
				Long attaId = Long.valueOf(message.getUser().getAttachmentId());
				getBitmapManager().loadBitmap(
						BizXApp.getInstance().getFileDownUrl(
								"/mobile/app/showUserPhoto?id=" + attaId), iv);
			} else {
				iv.setTag(null);
				iv.setImageBitmap(getDefaultAvatar());
			}

			TextView nicknameView = (TextView) convertView.findViewById(R.id.nickname);
			nicknameView.setText(message.getUser().getName());

			TextView timeView = (TextView) convertView.findViewById(R.id.time);
			timeView.setText(DateFormatUtil.friendlyTime(message.getCreateTime()));

			TextView contentView = (TextView) convertView.findViewById(R.id.content);
			contentView.setText(message.getContent());

			GridView gv = (GridView) convertView.findViewById(R.id.files);
			// The grid takes no focus or clicks, so a tap on the row still reaches the list's item
			// click listener.
			gv.setFocusable(false);
			gv.setFocusableInTouchMode(false);
			gv.setClickable(false);
			// With null or empty attachments the grid is set to GONE, so it takes up no space in
			// the row.
			if (message.getAttachments() != null
					&& !message.getAttachments().isEmpty()) {
				gv.setVisibility(View.VISIBLE);
				FileAdapter adapter = new FileAdapter(getContext(),
						message.getAttachments());
				gv.setAdapter(adapter);
			} else
				gv.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			// No header views are drawn. getHeaderId returns 0 for every row, which puts all rows
			// under one header.
			return null;
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}
	}

}
