/*
 * Lists the current user's diary messages in a pull-to-refresh sticky-header list; the base class
 * drives loading through onLoadingData. Separately, onRefreshCount asks the server for a diary
 * count relative to the loaded max id. It shows that count as a badge and posts a notification
 * when the count changes. Tapping a row opens the message detail.
 */
package com.obvatia.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.obvatia.app.widget.PullToRefreshStickyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DiaryListFragment extends BaseListFragment<Message, StickyListHeadersListView> {
	private static final String TAG = "DiaryListFragment";

	private PullToRefreshBase<StickyListHeadersListView> listView;
	private View view;
	/**
	 * Last count that was shown, so a notification is posted only when the count differs; reset to
	 * 0 when there are none.
	 */
	private int lastCount = 0;
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_diary, container, false);
		}

		listView = (PullToRefreshStickyListView)view.findViewById(R.id.diary_listview);
		BaseMessageAdapter adapter = new BaseMessageAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onRefreshCount() {
		// Without a user profile, or with diaries switched off, nothing is polled, and the badge is
		// left as it is.
		if (BizXApp.getInstance().getUserProfile() == null
				|| !BizXApp.getInstance().getUserProfile().isDiaryFlag()) {
			return;
		}

		try {
			// Page 0 with the final flag true, and the count is read from the reply's message
			// text; a non-numeric message throws, and the badge is then hidden in the fall-through
			// below.
			RestData<List<Message>> ret = MessageClient.getMessagesByContentType(
			        0,
			        BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Diary.name(), getMaxId(), true);
			if (ret != null && ret.isOk()) {
				int count = Integer.parseInt(ret.getMsg());
				if (count <= 0) {
					lastCount = 0;
					hideBadgeView();
					return;
				} else if (lastCount != count) {
					Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
					UIUtil.addNotification(view.getContext(), R.drawable.icon, "实习日记", "实习日记",
					                       "新增日记" + count + "笔", intent, 0, 0);
				}
				showBadgeView(view.getContext(), count);
				lastCount = count;
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}
		// Reached on a failed reply or an exception; lastCount is kept, so the same count after a
		// failure does not notify again.
		hideBadgeView();
	}

	@Override
	public void onRefresh() {
		onRefreshData(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's tag is cast to the Message to open.
		Message message = (Message)view.getTag();
		((ContentActivity)getSupportActivity()).changeFragment(
		        new MessageDetailFragment(), "message", message, false);
	}

	@Override
    protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {
			RestData<List<Message>> ret = MessageClient.getMessagesByContentType(
			        pageIndex, BizXApp.getInstance().getCurrentUser().getId(), ContentTypeEnum.Diary.name(), maxId, false);
			if (ret != null && ret.isOk()) {
				return ret.getData();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(view.getContext(),
			               R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause under the same tag.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
