/*
 * Adds an icon resource id to BaseFragment for pager adapters to read.
 */
package com.obvatia.app.ui.fragment;

public class BaseIconFragment extends BaseFragment {

	private int resId; // icon resource identify

	public int getIconResId() {
		return resId;
	}

	public void setIconResId(int resId) {
		this.resId = resId;
	}
}
