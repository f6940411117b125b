/*
 * A fragment base that holds a display title and a tab view set by its callers, and keeps the host
 * FragmentActivity captured in onAttach. Context lookups, UI-thread work and analytics resume and
 * pause are all forwarded to that host activity.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * 此类增加 title 属性，使用此标题表示 fragment
 * 
 */
public class BaseFragment extends Fragment {

	private String title;
	private View tabView;

	/**
	 * Set only in onAttach, and only when the host is a FragmentActivity. Until then it is null,
	 * and getApplicationContext and getBaseContext would throw a NullPointerException.
	 */
	private FragmentActivity fragmentActivity;

	public View getTabView() {
		return tabView;
	}

	public void setTabView(View tabView) {
		this.tabView = tabView;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public FragmentActivity getSupportActivity() {
		return this.fragmentActivity;
	}

	public Context getApplicationContext() {
		return getSupportActivity().getApplicationContext();
	}

	public Context getBaseContext() {
		return getSupportActivity().getBaseContext();
	}

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof FragmentActivity) {
			this.fragmentActivity = (FragmentActivity) activity;
		}
		super.onAttach(activity);
	}

	/*
	 * 功能：让Fragment所依托的FragmentActivity来执行方法 一般用于ui的更新
	 * 
	 * @param runable
	 */
	public void runOnUiThread(Runnable runable) {
		// Throws instead of silently dropping the work when no FragmentActivity has been attached.
		if (this.fragmentActivity != null) {
			this.fragmentActivity.runOnUiThread(runable);
		} else {
			throw new IllegalStateException("Fragment did not attach to a activity!");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session timing is reported against the host activity captured in onAttach.
		MobclickAgent.onResume(this.fragmentActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.fragmentActivity);
	}

}
