/*
 * Pager adapter over BaseIconFragment pages that answers IconPagerAdapter's icon lookup by asking
 * the page at that index for its icon resource id.
 */
package com.obvatia.app.ui.fragment;

import android.support.v4.app.FragmentManager;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/*
 * 此类增加 getIconResId 方法支持获取当前 Fragment 设置的icon resource identify
 * 
 */
public class BaseIconFragmentPagerAdapter extends BaseFragmentPagerAdapter implements IconPagerAdapter {

	public BaseIconFragmentPagerAdapter(FragmentManager fragmentManager, List<BaseIconFragment> fragments) {
		super(fragmentManager, fragments);
	}

	@Override
	public int getIconResId(int index) {
		// The cast assumes getItem returns one of the BaseIconFragment instances passed to the
		// constructor.
		return ((BaseIconFragment) getItem(index)).getIconResId();
	}

}
