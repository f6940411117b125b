/*
 * Serves a fixed list of fragments as the pages of a ViewPager. Page count, page content and page
 * titles all come from the same list, by index.
 */
package com.obvatia.app.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages are the given fragments, in list order; a page's title is its fragment's title.
 */
public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Held by reference, so positions are list indices and the list should not change while the
	 * pager shows it.
	 */
	private List<BaseIconFragment> fragments;

	public BaseFragmentPagerAdapter(FragmentManager fragmentManager, List<BaseIconFragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getTitle();
	}
}
