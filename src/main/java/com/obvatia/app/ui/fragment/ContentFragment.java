/*
 * Builds the main tabbed screen: three icon fragments in a ViewPager, shown through a
 * TabPageIndicator whose tab text views are handed back to each fragment. The message tab is also
 * registered with the activity as a Refreshable. onRefresh forwards to the current page when that
 * page is Refreshable.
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

import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.Refreshable;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ContentFragment extends BaseFragment implements Refreshable {
	private List<BaseIconFragment> fragments;
	private View view;
	private ViewPager pager;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_content, null);
		}

		// Recreated on every onCreateView even though the view is kept; the add order (practice,
		// message, contact) is the page order that onRefresh and the tab loop index into.
		fragments = new ArrayList<BaseIconFragment>();

		BaseIconFragment practiceFragment = new PracticeFragment();
		practiceFragment.setTitle(getResources().getString(R.string.title_practice));
		practiceFragment.setIconResId(R.drawable.tab_icon_practice);
		fragments.add(practiceFragment);

		BaseIconFragment messageFragment = new MessageFragment();
		messageFragment.setTitle(getResources().getString(R.string.title_message));
		messageFragment.setIconResId(R.drawable.tab_icon_msg);
		fragments.add(messageFragment);
		((ContentActivity) getActivity()).addRefreshable((Refreshable) messageFragment);

		BaseIconFragment contactFragment = new ContactFragment();
		contactFragment.setTitle(getResources().getString(R.string.title_contact));
		contactFragment.setIconResId(R.drawable.tab_icon_contact);
		fragments.add(contactFragment);

		FragmentPagerAdapter adapter = new BaseIconFragmentPagerAdapter(getChildFragmentManager(), fragments);

		pager = (ViewPager)view.findViewById(R.id.pager);
		// A limit of 3 on each side covers all three pages, so none is destroyed when swiping.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		indicator.setBackgroundColor(Color.WHITE);
		indicator.setPadding(15, 2, 15, 2);
		android.view.ViewGroup.LayoutParams params = indicator.getLayoutParams();
		// Build.VERSION.SDK is a string and is parsed here; API 16, above ICE_CREAM_SANDWICH_MR1
		// (15), gets a 128 px indicator, and 15 or lower gets 78.
		if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			params.height = 128;
		} else {
			params.height = 78;
		}
		indicator.setLayoutParams(params);
		indicator.setViewPager(pager);
		// The indicator's first child is read as the tab row, and child index i picks
		// fragments.get(i), so tab i's text view goes to page i.
		LinearLayout layout = (LinearLayout)indicator.getChildAt(0);
		TextView tv;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView) {
				tv = (TextView)layout.getChildAt(i);
				tv.setHeight(72);
				fragments.get(i).setTabView(tv);
			}
		}

		return view;
	}

	/**
	 * Nothing to count on this screen.
	 */
	@Override
	public void onRefreshCount() {
	}

	@Override
	public void onRefresh() {
		// The pager's current index selects the page, in the same order as fragments.
		BaseIconFragment fragment = fragments.get(pager.getCurrentItem());
		if (fragment != null && fragment instanceof Refreshable) {
			((Refreshable)fragment).onRefresh();
		}
	}
}
