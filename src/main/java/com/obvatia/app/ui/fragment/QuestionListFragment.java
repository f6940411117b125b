/*
 * Lists question messages for the current user in a pull-to-refresh list and keeps a new-question
 * badge and notification up to date. Teachers fetch by group and everyone else fetches by content
 * type, both in the list loader and in the count poll. onCreateView binds an adapter over
 * getData() and registers the fragment for item taps and refreshes from either end. onRefresh
 * hands the list to onRefreshData, and onLoadingData supplies the page. onRefreshCount uses
 * lastCount, shared across calls, so it notifies only when the count changes.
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
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class QuestionListFragment extends BaseListFragment<Message, ListView> {
	private static final String TAG = "QuestionListFragment";

	private View view;

	private PullToRefreshBase<ListView> listView;

	/**
	 * Last non-zero count notified and shown on the badge. Zero means no pending count has been
	 * seen since the last reset.
	 */
	private int lastCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_question, container, false);
		}
		// Looked up again on each call, even when the inflated view is reused, so listView always
		// matches view.
		listView = (PullToRefreshListView) view.findViewById(R.id.question_listview);

		BaseMessageAdapter adapter = new QuestionMessageAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);

		// BOTH lets a pull from the top or from the bottom trigger onRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onRefreshCount() {
		// Without a profile, or with questions switched off, nothing happens and the badge keeps its
		// last state.
		if (BizXApp.getInstance().getUserProfile() != null
				&& BizXApp.getInstance().getUserProfile().isQuestionFlag()) {
			try {
				RestData<List<Message>> ret;
				if (BizXApp.getInstance().isTeacher()) {
					// The final true, against false in onLoadingData, asks for a count. The
					// reply's msg carries that count and is parsed below, always for page 0 and
					// above getMaxId().
					ret = MessageClient.getMessagesByGroup(0, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Question.name(), getMaxId(), true);
				} else {
					ret = MessageClient.getMessagesByContentType(0, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Question.name(), getMaxId(), true);
				}

				if (ret != null && ret.isOk()) {
					// A non-numeric msg throws NumberFormatException, which the catch below logs
					// before the badge is hidden.
					int count = Integer.parseInt(ret.getMsg());
					if (count > 0) {
						// For example, counts 3 then 3 notify once. Counts 3, 0, 3 notify twice,
						// because a zero count resets lastCount.
						if (lastCount != count) {
							Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
							if (BizXApp.getInstance().isTeacher()) {
								UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习问题", "实习问题", "新增问题" + count + "笔", intent, 0, 0);
							} else {
								UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习问题", "实习问题", "新增问题" + count + "笔", intent, 0, 0);
							}
						}

						// Returning here is the only path that keeps the badge visible; every
						// other path ends at hideBadgeView.
						showBadgeView(view.getContext(), count);
						lastCount = count;
						return;
					}
					// An ok reply with a count of zero resets lastCount. A failed reply or an
					// exception hides the badge but keeps lastCount.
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
		// The row's tag is the Message set by the adapter's getView; this parameter hides the
		// fragment's view field.
		Message message = (Message) view.getTag();
		((ContentActivity) getSupportActivity()).changeFragment(new MessageDetailFragment(), "message", message, false);
	}

	@Override
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {
			RestData<List<Message>> ret;
			if (BizXApp.getInstance().isTeacher()) {
				ret = MessageClient.getMessagesByGroup(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Question.name(), maxId, false);
			} else {
				ret = MessageClient.getMessagesByContentType(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Question.name(), maxId, false);
			}

			if (ret != null && ret.isOk()) {
				return ret.getData();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}

		// Reached on a failed reply or an exception. The toast is posted through runOnUiThread,
		// and null goes back to the caller instead of a list.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText((view.getContext()), R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});
		return null;
	}

	/**
	 * Binds each question row to its author avatar, student name, friendly creation time and
	 * title, with no section headers.
	 */
	private class QuestionMessageAdapter extends BaseMessageAdapter {

		public QuestionMessageAdapter(Context context, List<Message> messages) {
			super(context, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused as they are, so every field below is reset for each
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.fragment_question_listview_item, parent, false);
			}

			Message message = (Message) getItem(position);

			convertView.setTag(message);

			CircleImageView userLogo = (CircleImageView) convertView.findViewById(R.id.user_logo);

			// The author avatar is parsed and loaded like the profile photo; an empty or missing
			// attachment id gets the default bitmap.
			if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
				Long attaId = Long.valueOf(message.getUser().getAttachmentId());
				getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), userLogo);
			} else {
				userLogo.setTag(null);
				userLogo.setImageBitmap(getDefaultAvatar());
			}

			TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
			nickname.setText(message.getStuName());

			TextView time = (TextView) convertView.findViewById(R.id.time);
			time.setText(DateFormatUtil.friendlyTime(message.getCreateTime()));

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(message.getTitle());

			return convertView;
		}

		/**
		 * A null header view and header id 0 for every position put all rows in one section
		 * without a header.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics library times this page under TAG.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
