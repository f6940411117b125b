/*
 * Base for paged pull-to-refresh lists. A subclass supplies onLoadingData and an adapter over
 * getData(), while this class runs each load on a background thread and merges the result on the
 * UI thread. Pulling down reloads page 1 and replaces the list; pulling up loads the next page and
 * appends it. The largest Message id seen is saved in a preference per user and fragment class,
 * and a badge on the tab view can show a count.
 */
package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.Message;
import com.obvatia.app.ui.Refreshable;
import com.obvatia.app.util.DateFormatUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jauker.widget.BadgeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 
 * @param <T>
 *            listview的数据对象类型
 * @param <V>
 *            listview对应的view的类型
 */
public abstract class BaseListFragment<T, V extends View> extends BaseIconFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<V>, Refreshable {

	public static final int ACTION_PULL_DOWN_TO_REFRESH = 1;
	public static final int ACTION_PULL_UP_TO_REFRESH = 2;

	private BadgeView badgeView;

	/**
	 * A live list shared with the adapter. getData returns this same object, so a subclass's
	 * adapter sees each change once notifyDataSetChanged runs.
	 */
	private List<T> data = new ArrayList<T>();

	/**
	 * Page number of the latest requested load. It is 1 after a pull-down or onDestroyView and
	 * goes up by 1 on each pull-up.
	 */
	private int pageIndex = 1;

	public Long getMaxId() {
		// The key joins the current user's name and this class's simple name. For user "u1" in a
		// subclass ListA the key is "u1-ListA", so each user and each list subclass keeps its own
		// value. The value is 0 when nothing has been stored.
		String key = BizXApp.getInstance().getCurrentUser().getName() + "-" + this.getClass().getSimpleName();
		return BizXApp.getInstance().getLongPreference(key, new Long(0));
	}

	public void setMaxId(Long maxId) {
		String key = BizXApp.getInstance().getCurrentUser().getName() + "-" + this.getClass().getSimpleName();
		BizXApp.getInstance().setLongPreference(key, maxId);
	}

	public List<T> getData() {
		return data;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onRefresh comes from Refreshable and is not defined in this class, so each subclass
		// decides how a start triggers a reload.
		onRefresh();
	}

	@Override
	public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView) {
		// A pull-down passes a maxId of 0, which also hides the badge in onRefreshData.
		pageIndex = 1;
		onRefreshData(refreshView, pageIndex, new Long(0), ACTION_PULL_DOWN_TO_REFRESH);
	}

	@Override
	public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView) {
		// update page index
		pageIndex++;

		// A pull-up passes the stored maximum message id along with the next page number.
		Long maxId = getMaxId();

		onRefreshData(refreshView, pageIndex, maxId, ACTION_PULL_UP_TO_REFRESH);
	}

	protected void onRefreshData(final PullToRefreshBase<V> refreshView) {
		// Unlike a pull-down, this keeps the stored maximum id. The badge is hidden only if
		// nothing has been stored yet, but the list is still cleared and replaced when the load
		// completes.
		pageIndex = 1;
		Long maxId = getMaxId();
		onRefreshData(refreshView, pageIndex, maxId, ACTION_PULL_DOWN_TO_REFRESH);
	}

	private void onRefreshData(final PullToRefreshBase<V> refreshView, final int pageIndex, final Long maxId,
			final int action) {
		// maxId is unboxed here, so it must not be null. Only a load that starts from 0 or below
		// hides the badge.
		if (maxId <= 0) {
			hideBadgeView();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loading runs off the UI thread. The lock on data keeps two loads from running at
				// once, and each posted update adds only the items of its own load.
				synchronized (data) {
					// pageIndex, maxId and action are copies taken when the load started, so a
					// later pull that changes the field does not affect this load.
					final List<T> tmp = onLoadingData(pageIndex, maxId, action);
					if (tmp != null && !tmp.isEmpty()) {
						// The scan starts at the passed maxId and keeps the largest Message id.
						// For example, maxId 0 with ids 5, 9 and 7 stores 9. Items that are not
						// Message leave the value unchanged, and a null or empty result stores
						// nothing.
						Long max = maxId;
						for (T t : tmp) {
							if (t instanceof Message) { // save max message id
								Message m = (Message) t;
								if (m.getId() > max) {
									max = m.getId();
								}
							}
						}
						setMaxId(max);
					}
					// The update is posted while the lock is held, but it runs later on the UI
					// thread, outside the lock.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (action == ACTION_PULL_DOWN_TO_REFRESH) {
								data.clear();
							}
							if (tmp != null && !tmp.isEmpty()) {
								data.addAll(tmp);
								// tmp is emptied after copying, so a subclass must not keep or
								// reuse the list that onLoadingData returns.
								tmp.clear();
							}
							notifyDataSetChanged(refreshView);
							refreshView.onRefreshComplete();
							if (action == ACTION_PULL_DOWN_TO_REFRESH) {
								// After a pull-down the refresh view scrolls back to the top of
								// the replaced list.
								refreshView.scrollTo(0, 0);
							}

							String label = DateFormatUtil.friendlyTime(new Date());
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新：" + label);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Finds the BaseAdapter behind a ListView or a StickyListHeadersListView, unwrapping the
	 * HeaderViewListAdapter that ListView uses once header or footer views are added. Any other
	 * view or adapter type is not notified.
	 */
	protected void notifyDataSetChanged(PullToRefreshBase<V> refreshView) {
		if (refreshView.getRefreshableView() instanceof ListView) {
			ListView view = (ListView) refreshView.getRefreshableView();
			if (view.getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
			} else if (view.getAdapter() instanceof HeaderViewListAdapter) {
				ListAdapter adapter = ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
		} else if (refreshView.getRefreshableView() instanceof StickyListHeadersListView) {
			StickyListHeadersListView view = (StickyListHeadersListView) refreshView.getRefreshableView();
			if (view.getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
			} else if (view.getAdapter() instanceof HeaderViewListAdapter) {
				ListAdapter adapter = ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
				if (adapter instanceof BaseAdapter) {
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The badge is created once below the tab view and then reused. The context is used only on
	 * the first call, and the tab view must be set by then. Later calls only change the count and
	 * show the badge.
	 */
	protected void showBadgeView(final Context context, final int count) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (badgeView == null) {
					badgeView = new BadgeView(context);
					badgeView.setTargetView(BaseListFragment.this.getTabView());
					badgeView.setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				}
				badgeView.setBadgeCount(count);
				badgeView.setVisibility(View.VISIBLE);
			}
		});
	}

	protected void hideBadgeView() {
		// There is nothing to hide until showBadgeView has created the badge.
		if (badgeView != null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					badgeView.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loaded items are dropped and paging restarts at 1 when the view goes away. The stored
		// maximum id stays in preferences.
		data.clear();
		pageIndex = 1;
	}

	/**
	 * load data for listview
	 * 
	 * @param pageIndex
	 *            : <code>1</code> when refreshing from the top, or else
	 *            increased by <code>1</code> from the previous value.
	 * @param maxId
	 *            : the largest message id saved so far, or <code>0</code>
	 *            when pulling down.
	 * @param action
	 *            : ACTION_PULL_DOWN_TO_REFRESH or ACTION_PULL_UP_TO_REFRESH
	 * @return the data list after loading
	 */
	protected abstract List<T> onLoadingData(int pageIndex, Long maxId, int action);
}
