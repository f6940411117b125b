/*
 * Searches users by the typed text, lists them in a pull-to-refresh list, and opens a user's
 * profile when a row is tapped. The search icon and both pull gestures lead to onRefreshData. It
 * runs onLoadingData on a worker thread, which refills found, then copies the results into data on
 * the UI thread and notifies the adapter that reads data directly. An optional groupId from the
 * arguments is passed to the profile and, when present, makes a tap also fetch the user's group
 * membership.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ContactClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.data.Fan;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.obvatia.app.widget.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ContactSearchFragment extends BaseIconFragment implements AdapterView.OnItemClickListener
                                                                   , PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = "ContactSearchFragment";
	private static final int ACTION_PULL_DOWN_TO_REFRESH = 1;
	private View view;
	/**
	 * The adapter holds this list by reference, so it is only changed on the UI thread followed by
	 * notifyDataSetChanged; it also serves as the lock that keeps searches apart.
	 */
	private List<User> data = new ArrayList<User>();
	/**
	 * Worker-side results, refilled by onLoadingData under the data lock and copied before they
	 * reach the UI thread.
	 */
	private List<User> found = new ArrayList<User>();
	/**
	 * Null when the fragment has no arguments; with arguments but no "groupId" key, Bundle.getLong
	 * yields 0 rather than null.
	 */
	private Long groupId;
	private PullToRefreshBase<ListView> listView;
	private ContentAdapter adapter;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls, so the typed query survives, while the list,
		// adapter and listeners are bound again each time.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_contact_search, container, false);
		}
		listView = (PullToRefreshListView)view.findViewById(R.id.contacts);
		adapter = new ContentAdapter(view.getContext(), data);
		listView.getRefreshableView().setAdapter(adapter);
		// BOTH enables pull-down and pull-up, and both run the same first-page search.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		ImageView iv = (ImageView) view.findViewById(R.id.searchicon);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) view.findViewById(R.id.search);
				// Blank or whitespace-only text does nothing and the icon stays enabled; otherwise
				// it stays disabled until the UI update in onRefreshData turns it back on.
				if (et.getText().toString().trim().length() > 0) {
					ImageView iv = (ImageView) view.findViewById(R.id.searchicon);
					iv.setEnabled(false);
					onRefreshData(listView);
				}
			}
		});

		if (super.getArguments() != null) {
			groupId = super.getArguments().getLong("groupId");
		} else {
			groupId = null;
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag holds its User, set in getView. The membership lookup runs only inside a
		// group. If either lookup fails, that field is simply left unset on the profile. The
		// lookups run on their own thread, and the profile is opened back on the UI thread.
		final User user = (User)view.getTag();
		final ProfileFragment fragment = new ProfileFragment();
		fragment.setGroupId(groupId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (groupId != null) {
					RestData<UserGroup> ug = ContactClient.getUserGroup(groupId, user.getId());
					if (ug != null && ug.isOk()) {
						fragment.setUserGroup(ug.getData());
					}
				}
				// Runs on every tap, keyed by the signed-in user's id and then the tapped user's
				// id.
				RestData<Fan> fan = ContactClient.getFan(BizXApp.getInstance().getCurrentUser().getId(), user.getId());
				if (fan != null && fan.isOk()) {
					fragment.setFan(fan.getData());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ContentActivity)getSupportActivity()).changeFragment(fragment, "user", user, false);
					}
				});
			}
		}).start();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		this.onRefreshData(refreshView);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up also asks for page 1 with the pull-down action, so it replaces the list and
		// scrolls to the top rather than appending.
		this.onRefreshData(refreshView, 1, ACTION_PULL_DOWN_TO_REFRESH);
	}

	protected void onRefreshData(PullToRefreshBase<ListView> refreshView) {
		this.onRefreshData(refreshView, 1, ACTION_PULL_DOWN_TO_REFRESH);
	}

	/**
	 * The dialog shown here is dismissed on the UI thread after loading. The worker holds the data
	 * lock while loading, so two searches cannot interleave their clear and addAll. The list
	 * behind the adapter is changed only on the UI thread, from a copy of what was found.
	 */
	protected void onRefreshData(final PullToRefreshBase<ListView> refreshView, final int pageIndex, final int action) {
		// Shown from the caller's thread before the worker starts.
		UIUtil.showProgressDialog(getSupportActivity(), "搜索中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (data) {
					onLoadingData(pageIndex, action);
					// The copy is taken inside the lock, so a later search that clears found
					// cannot alter what this UI update shows.
					final List<User> shown = new ArrayList<User>(found);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UIUtil.dismissProgressDialog();
							data.clear();
							data.addAll(shown);
							adapter.notifyDataSetChanged();
							refreshView.onRefreshComplete();
							// Both callers pass this action, so every search result scrolls back
							// to the top.
							if (action == ACTION_PULL_DOWN_TO_REFRESH) {
								refreshView.scrollTo(0, 0);
							}
							String label = DateFormatUtil.friendlyTime(new Date());
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新：" + label);

							ImageView iv = (ImageView) view.findViewById(R.id.searchicon);
							iv.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Clears found first, so a blank query, a failed reply or an exception all leave it empty. A
	 * blank query returns quietly, an ok reply (even with null data) returns without a toast, and
	 * every other path falls through to the toast.
	 */
	protected void onLoadingData(int pageIndex, int action) {
		try {
			found.clear();

			EditText et = (EditText) view.findViewById(R.id.search);
			if (et.getText().toString().trim().length() <= 0) {
				return;
			}

			RestData<List<User>> ret = ContactClient.searchUser(et.getText().toString().trim());
			if (ret != null && ret.isOk()) {
				if (ret.getData() != null) {
					List<User> tmp = new ArrayList<User>();
					for (User user : ret.getData()) {
						// The signed-in user is dropped by id: results with ids 5 and 7 while the
						// current user is 7 keep only 5.
						if (!user.getId().equals(BizXApp.getInstance().getCurrentUser().getId())) {
							tmp.add(user);
						}
					}
					// Ordered by User's own natural ordering before being published.
					Collections.sort(tmp);
					found.addAll(tmp);
				}
				return;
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
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the rows are dropped; the inflated view is kept for the next onCreateView.
		data.clear();
	}

	/**
	 * Reads the list it is given in place, so changes to data show after notifyDataSetChanged.
	 */
	private class ContentAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<User> users;

		public ContentAdapter(Context context, List<User> users) {
			inflater = LayoutInflater.from(context);
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			User user = users.get(position);
			return user.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_contact_listview_item, parent, false);
			}

			User user = (User)getItem(position);
			// onItemClick reads the User back from this tag.
			convertView.setTag(user);

			CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.user_logo);
			// A null id gets the group icon, a missing or empty attachment id gets the default
			// avatar, and otherwise the id is parsed as a Long and the photo fetched by URL;
			// attachment "42" requests "/mobile/app/showUserPhoto?id=42" through getFileDownUrl.
			if (user.getId() == null) {
				iv.setImageResource(R.drawable.group);
			} else if (user.getAttachmentId() == null || user.getAttachmentId().length() == 0) {
				iv.setImageResource(R.drawable.default_avatar);
			} else {
				Long attaId = Long.valueOf(user.getAttachmentId());
				BaseMessageAdapter.getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.nickname);
			// Shown as name followed by login in parentheses, e.g. "Lee(lee)".
			tv.setText(user.getName() + "(" + user.getLoginName() + ")");

			return convertView;
		}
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
