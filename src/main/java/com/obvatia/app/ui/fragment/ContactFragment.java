/*
 * Lists contacts in a sticky-header pull-to-refresh list, in two modes chosen by a "groupId"
 * argument. Without one it shows the current user's groups (owned ones for a teacher, joined ones
 * otherwise) as id-less User entries, then the sorted users from getStars; with one it shows the
 * sorted members of that group. onStart triggers onRefresh, which runs onLoadingData on a
 * background thread to fill found while holding a lock on data, then on the UI thread replaces
 * data with a copy of found and refreshes the adapter. Tapping a group opens a nested
 * ContactFragment that gets this fragment's groups and fans; tapping a person opens
 * ProfileFragment with their membership and fan records. groups and fans are cleared only in
 * top-level mode, so a nested group view keeps what it was given.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ContactClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.data.Fan;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.Refreshable;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.widget.CircleImageView;
import com.obvatia.app.widget.PullToRefreshStickyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactFragment extends BaseIconFragment implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, Refreshable {
	/**
	 * The only action value used: pull-down, pull-up and onRefresh all pass it, so every refresh
	 * reloads everything from page 1.
	 */
	private static final int ACTION_PULL_DOWN_TO_REFRESH = 1;

	private static final int MENUITEM_GROUP_ADD = 1;

	private static final String TAG = "ContactFragment";
	
	/**
	 * Rows the adapter shows; changed only on the UI thread, and also the lock that keeps
	 * background loads from overlapping.
	 */
	private List<User> data = new ArrayList<User>();
	
	/**
	 * Filled by onLoadingData on the background thread, then copied into data on the UI thread.
	 */
	private List<User> found = new ArrayList<User>();

	private ContentAdapter adapter;

	private PullToRefreshBase<StickyListHeadersListView> listView;
	
	/**
	 * Groups loaded in top-level mode; a nested group view receives the parent's list through
	 * setGroups and reads it to find the group's creator.
	 */
	private List<Group> groups = new ArrayList<Group>();
	
	/**
	 * Star records keyed by the User they contain, looked up again when a person is tapped.
	 */
	private Map<User, Fan> fans = new HashMap<User, Fan>();
	
	public void setGroups(final List<Group> gs) {
		groups = gs;
	}

	public void setFans(final Map<User, Fan> fs) {
		fans = fs;
	}

	/**
	 * Membership records of the shown group, keyed by member; filled only in group mode.
	 */
	private Map<User, UserGroup> ugs = new HashMap<User, UserGroup>();
	
	private Long groupId;
	
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// True only when the layout is inflated now, so the menu item is not added to a kept view
		// twice.
		boolean inflated = view == null;
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_contact, container, false);
		}
		listView = (PullToRefreshStickyListView) view.findViewById(R.id.contacts);
		adapter = new ContentAdapter(view.getContext(), data, groups);
		listView.getRefreshableView().setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		
		if (super.getArguments() != null) {
			// The group id arrives as a string argument and is parsed to a Long.
			groupId = Long.valueOf(super.getArguments().getString("groupId"));
		} else {
			groupId = null;
		}
		
		SatelliteMenu menu = (SatelliteMenu)view.findViewById(R.id.menu);
		if (groupId != null) {
			menu.setVisibility(View.GONE);
			// Only the creator of the group gets the menu for adding members
			for (Group group : groups) {
				// Compared through longValue because == on two boxed Longs compares references,
				// not values.
				if (group.getId().longValue() == groupId.longValue()
						&& group.getCreateBy().getId().longValue() == BizXApp.getInstance().getCurrentUser().getId().longValue()) {
					menu.setVisibility(View.VISIBLE);
					List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
					items.add(new SatelliteMenuItem(MENUITEM_GROUP_ADD, R.drawable.menuitem_add2));
					// A kept view already holds its items.
					if (inflated) {
						menu.addItems(items);
					}
					menu.setSatelliteDistance(150);
					menu.setTotalSpacingDegree(90);
					menu.setCloseItemsOnClick(true);
					menu.setExpandDuration(500);
					menu.setMainImage(R.drawable.menuitem_add);
					menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
						public void eventOccured(int id) {
			    			// The add item opens ContactSearchFragment for this group's id.
			    			if (id == MENUITEM_GROUP_ADD) {
			    				ContactSearchFragment fragment = new ContactSearchFragment();
			    				((ContentActivity)getSupportActivity()).changeFragment(fragment, "groupId", groupId, false);
			    			}
						}
					});
					break;
				}
			}
		} else {
			menu.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start reloads the whole list.
		onRefresh();
	}
	
	@Override
	public void onRefreshCount() {
		
	}

	public void onRefresh() {
		onRefreshData(listView);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getView tags each row with its User, so the tapped entry comes from the view, not the
		// position.
		User user = (User)view.getTag();
		// Entries without an id stand for groups; their login name holds the group id
		if (user.getId() == null) {
			ContactFragment fragment = new ContactFragment();
			fragment.setGroups(groups);
			fragment.setFans(fans);
			((ContentActivity)getSupportActivity()).changeFragment(fragment, "groupId", user.getLoginName(), false);
		} else {
			ProfileFragment fragment = new ProfileFragment();
			fragment.setGroupId(groupId);
			// Null when the user has no membership or fan record, e.g. ugs is empty outside group
			// mode.
			fragment.setUserGroup(ugs.get(user));
			fragment.setFan(fans.get(user));
			((ContentActivity)getSupportActivity()).changeFragment(fragment, "user", user, false);
		}
	}
	
	public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		onRefreshData(refreshView);
	}

	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		// Pull-up reloads page 1 exactly like pull-down.
		onRefreshData(refreshView, 1, ACTION_PULL_DOWN_TO_REFRESH);
	}
	
	protected void onRefreshData(final PullToRefreshBase<StickyListHeadersListView> refreshView) {
		onRefreshData(refreshView, 1, ACTION_PULL_DOWN_TO_REFRESH);
	}

	protected void onRefreshData(final PullToRefreshBase<StickyListHeadersListView> refreshView, final int pageIndex,
			final int action) {
		// Loads off the UI thread; the lock on data makes a second refresh wait until the first
		// has copied found.
		Thread task = new Thread(new Runnable() {
			public void run() {
				synchronized (data) {
					onLoadingData(pageIndex, action);
					// A copy, so a later load refilling found cannot change what this one shows.
					final List<User> loaded = new ArrayList<User>(found);
					runOnUiThread(new Runnable() {
						public void run() {
							// Always true here, so each finished load replaces the whole list,
							// scrolls to the top and updates the last-updated label.
							if (action == ACTION_PULL_DOWN_TO_REFRESH) {
								data.clear();
								if (!loaded.isEmpty()) {
									data.addAll(loaded);
								}
								adapter.notifyDataSetChanged();
								refreshView.onRefreshComplete();
								if (action == ACTION_PULL_DOWN_TO_REFRESH) {
									refreshView.scrollTo(0, 0);
								}
								String label = DateFormatUtil.friendlyTime(new Date());
								refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新：" + label);
							}
						}
					});
				}
			}
		});
		task.start();
	}

	/**
	 * Fills found from scratch; top-level mode also refills groups and fans, group mode refills
	 * ugs.
	 */
	protected void onLoadingData(int pageIndex, int action) {
		if (action == ACTION_PULL_DOWN_TO_REFRESH) {
			try {
				if (groupId == null) {
					fans.clear();
					groups.clear();
				}
				ugs.clear();
				found.clear();
				if (groupId == null) {
					RestData<List<Group>> groupsRet;
					// Teachers get the groups they own, other users the groups they belong to.
					if (BizXApp.getInstance().isTeacher()) {
						groupsRet = ContactClient.getOwnGroups(BizXApp.getInstance().getCurrentUser().getId());
					} else {
						groupsRet = ContactClient.getInGroups(BizXApp.getInstance().getCurrentUser().getId());
					}
					if (groupsRet != null && groupsRet.isOk()) {
						if (groupsRet.getData() != null && !groupsRet.getData().isEmpty()) {
							List<User> users = new ArrayList<User>();
							for (Group group : groupsRet.getData()) {
								// Placeholder entry: no id, the group id as text in the login name
								// and the group's name, e.g. group 42 "Class A" becomes loginName
								// "42", name "Class A".
								User user = new User();
								user.setLoginName(String.valueOf(group.getId()));
								user.setName(group.getName());
								users.add(user);
								groups.add(group);
							}
							found.addAll(users);
							users.clear();
						}
					}
					RestData<List<Fan>> starsRet = ContactClient.getStars(BizXApp.getInstance().getCurrentUser().getId());
					if (starsRet != null && starsRet.isOk()) {
						if (starsRet.getData() != null && !starsRet.getData().isEmpty()) {
							List<User> users = new ArrayList<User>();
							for (Fan fan : starsRet.getData()) {
								users.add(fan.getStar());
								fans.put(fan.getStar(), fan);
							}
							// The users from getStars are sorted with User's natural order, while
							// groups stay unsorted and ahead of them.
							Collections.sort(users);
							found.addAll(users);
							users.clear();
						}
					}
				} else {
					RestData<List<UserGroup>> membersRet = ContactClient.getUserGroups(groupId);
					if (membersRet != null && membersRet.isOk()) {
						if (membersRet.getData() != null && !membersRet.getData().isEmpty()) {
							List<User> users = new ArrayList<User>();
							for (UserGroup ug : membersRet.getData()) {
								users.add(ug.getUser());
								ugs.put(ug.getUser(),  ug);
							}
							Collections.sort(users);
							found.addAll(users);
							users.clear();
						}
					}
				}
			} catch (Exception ex) {
				// Entries already added to found before the failure remain and are shown by the
				// caller.
				Log.e(TAG, "Can not load data!", ex);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Lists are emptied when the view goes away; groups and fans survive in group mode because
		// they belong to the parent.
		data.clear();
		if (groupId == null) {
			fans.clear();
			groups.clear();
		}
		ugs.clear();
		found.clear();
	}
	
	public void onResume() {
		super.onResume();
		// Page start and end are reported to the analytics agent under this fragment's tag.
		MobclickAgent.onPageStart(TAG);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }
	
	/**
	 * Adapts the shared contact list to rows and sticky headers, grouping rows by the first letter
	 * of the first name.
	 */
	private class ContentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	
		private LayoutInflater inflater;
	
		private List<User> users;
		
		private List<Group> groups;
		
		public ContentAdapter(Context context, List<User> users, List<Group> gs) {
			inflater = LayoutInflater.from(context);
			this.users = users;
			this.groups = gs;
		}
	
		public int getCount() {
			return users.size();
		}
	
		public Object getItem(int position) {
			return users.get(position);
		}
	
		public long getItemId(int position) {
			User user = users.get(position);
			// Group placeholders have no id and report -1.
			return user.getId() == null ? -1 : user.getId();
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so the tag, icon and text are all set again on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_contact_listview_item, parent, false);
			}
			User user = (User) getItem(position);
			convertView.setTag(user);
			
			CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.user_logo);
			// Groups get a fixed group icon; people get their photo or, without an attachment id,
			// a default avatar.
			if (user.getId() == null) {
				iv.setImageResource(R.drawable.group);
			} else {
				if (user.getAttachmentId() == null || user.getAttachmentId().length() == 0) {
					iv.setImageResource(R.drawable.default_avatar);
				} else {
					Long attaId = Long.valueOf(user.getAttachmentId());
					BaseMessageAdapter.getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv);
				}
			}
			TextView tv = (TextView) convertView.findViewById(R.id.nickname);
			String str = "";
			// People show as "name(loginName)", groups by name only.
			if (user.getId() != null) {
				str += user.getName() + "(" + user.getLoginName() + ")";
			} else {
				str += user.getName();
			}
			tv.setText(str);
			return convertView;
		}
	
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_contact_listview_header, parent, false);
			}
			User user = (User) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.first);
			String first;
			if (user.getId() == null) {
				first = "群组";
			} else {
				first = user.getFirstName();
			}
			// The header text is the uppercased first name, or a fixed label for group entries.
			tv.setText(first.toUpperCase());
			return convertView;
		}
	
		/**
		 * Adjacent rows with equal ids share one header; the id is the uppercased first
		 * character's code, so "li" gives 'L' = 76 and every group gets '*' = 42.
		 */
		public long getHeaderId(int position) {
			User user = (User) getItem(position);
			String first;
			if (user.getId() == null) {
				first = "*";
			} else {
				first = user.getFirstName();
			}
			return first.toUpperCase().charAt(0);
		}
	}
	
}
