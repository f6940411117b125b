/*
 * Hosts a tabbed pager of list fragments whose set depends on the user's role. Students and
 * teachers each get five tabs; teachers see sign-off diary and weekly lists and a differently
 * titled question tab. Every child is registered with the ContentActivity as a Refreshable and
 * later receives the TextView of its tab. onRefresh forwards to whichever child is currently on
 * screen.
 */
package com.obvatia.app.ui.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.Refreshable;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PracticeFragment extends BaseIconFragment implements Refreshable {

	/**
	 * The inflated view is kept across onCreateView calls, so the layout is inflated only once,
	 * but the child list, adapter and indicator setup run again on every call.
	 */
	private View view;
	private ViewPager pager;
	private List<BaseIconFragment> fragments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(view==null)
			view = inflater.inflate(R.layout.fragment_practice, null);
		
		// If the user is neither student nor teacher the list stays empty, the pager has no pages,
		// and onRefresh does nothing.
		fragments = new ArrayList<BaseIconFragment>();
		if(BizXApp.getInstance().isStudent()) {
			BaseIconFragment fragment = new ShareListFragment();
			fragment.setTitle("分享");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new DiaryListFragment();
			fragment.setTitle("日记");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new WeeklyListFragment();
			fragment.setTitle("周记");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new QuestionListFragment();
			fragment.setTitle("问题");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new TrackListFragment();
			fragment.setTitle("签到");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
		} else if(BizXApp.getInstance().isTeacher()) {
			BaseIconFragment fragment = new ShareListFragment();
			fragment.setTitle("分享");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new SignDiaryListFragment();
			fragment.setTitle("日记");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new SignWeeklyListFragment();
			fragment.setTitle("周记");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new QuestionListFragment();
			fragment.setTitle("指导");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
			fragment = new TrackListFragment();
			fragment.setTitle("签到");
			fragments.add(fragment);
			((ContentActivity)getActivity()).addRefreshable((Refreshable) fragment);
		}
		FragmentPagerAdapter adapter = new BaseFragmentPagerAdapter(getChildFragmentManager(), fragments);

		pager = (ViewPager)view.findViewById(R.id.pager);
		// A limit of 5 means the pager keeps up to five pages on each side of the current one, so
		// all tabs stay alive off screen instead of being destroyed when swiped away.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		indicator.setBackgroundColor(Color.WHITE);
		indicator.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams params = indicator.getLayoutParams();
		// Build.VERSION.SDK is the API level as a string; above 15 the indicator is 98 pixels
		// tall, otherwise 68.
		if(Integer.valueOf(Build.VERSION.SDK)>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			params.height = 98;
		} else {
			params.height = 68;
		}
		indicator.setLayoutParams(params);
		indicator.setViewPager(pager);
		// The indicator's first child holds the tab views, and the loop pairs child i with
		// fragment i, so the tab order must match the fragments list order.
		LinearLayout layout = (LinearLayout)indicator.getChildAt(0);
		for(int i = 0; i < layout.getChildCount(); i++) {
			if(layout.getChildAt(i) instanceof TextView) {
				TextView tv = (TextView) layout.getChildAt(i);
				tv.setHeight(56);
				tv.setBackgroundResource(R.drawable.custom_tab_indicator);
				fragments.get(i).setTabView(tv);
			}
		}
		return view;
	}	

	@Override
	public void onRefreshCount() {
	}
	
	@Override
	public void onRefresh() {
		// The pager's current index picks the visible child, and only that child is refreshed.
		BaseFragment fragment = fragments.isEmpty() ? null : fragments.get(pager.getCurrentItem());
		if(fragment != null && fragment instanceof Refreshable)
			((Refreshable)fragment).onRefresh();
	}

}
