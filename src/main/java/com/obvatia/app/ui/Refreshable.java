/*
 * Callbacks: onRefresh when a fragment is revealed by back, onRefreshCount on each PushService
 * tick.
 */
package com.obvatia.app.ui;

public interface Refreshable {
	public void onRefresh();
	public void onRefreshCount();
}
