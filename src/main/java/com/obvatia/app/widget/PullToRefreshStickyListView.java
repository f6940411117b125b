package com.obvatia.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.obvatia.app.ui.R;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Pull-to-refresh wrapper around a sticky-header list.
 */
public class PullToRefreshStickyListView extends
		PullToRefreshBase<StickyListHeadersListView> {

	public PullToRefreshStickyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ILoadingLayout proxy = getLoadingLayoutProxy();
		proxy.setPullLabel("下拉可以刷新...");
		proxy.setReleaseLabel("松开即可刷新...");
		proxy.setRefreshingLabel("加载中...");
		proxy.setLastUpdatedLabel("最后更新：");
	}

	public PullToRefreshStickyListView(Context context) {
		super(context);
		ILoadingLayout proxy = getLoadingLayoutProxy();
		proxy.setPullLabel("下拉可以刷新...");
		proxy.setReleaseLabel("松开即可刷新...");
		proxy.setRefreshingLabel("加载中...");
		proxy.setLastUpdatedLabel("最后更新：");
	}

	@Override
	public Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context,
			AttributeSet attrs) {
		StickyListHeadersListView listView;
		listView = new StickyListHeadersListView(context, attrs);
		listView.setId(R.id.sticky_header);
		return listView;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		// Ready when the wrapped list shows no rows, or its last row is shown and ends within it,
		// so pulling up from the bottom loads the next page.
		ListView list = getRefreshableView().getWrappedList();
		return list.getChildCount() == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
	}

	@Override
	protected boolean isReadyForPullStart() {
		// Ready when the wrapped list shows no rows, or its first row is shown and sits flush with
		// the top edge.
		StickyListHeadersListView listView = getRefreshableView();
		return listView.getWrappedList().getChildCount() == 0
				|| listView.getWrappedList().getFirstVisiblePosition() == 0
				&& listView.getWrappedList().getChildAt(0).getTop() == 0 ? true
				: false;
	}

}
