/*
 * Subclasses the pull-to-refresh library's list view only to replace its four loading-indicator
 * labels with Chinese text, applying the same labels in both constructors.
 */
package com.obvatia.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.ILoadingLayout;

public class PullToRefreshListView extends com.handmark.pulltorefresh.library.PullToRefreshListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ILoadingLayout proxy = getLoadingLayoutProxy();
		proxy.setPullLabel("下拉可以刷新...");
		proxy.setReleaseLabel("松开即可刷新...");
		proxy.setRefreshingLabel("加载中...");
		proxy.setLastUpdatedLabel("最后更新：");
	}

	public PullToRefreshListView(Context context) {
		super(context);
		// Repeats the labels set by the attribute constructor, so changing any text means changing
		// it in both places.
		ILoadingLayout proxy = getLoadingLayoutProxy();
		proxy.setPullLabel("下拉可以刷新...");
		proxy.setReleaseLabel("松开即可刷新...");
		proxy.setRefreshingLabel("加载中...");
		proxy.setLastUpdatedLabel("最后更新：");
	}
}
