/*
 * Sliding-menu activity that keeps a manual fragment stack inside the content container. initView
 * adds the menu fragment and the base content fragment as two back-stack entries, and that
 * two-entry state counts as "home" everywhere. changeFragment pushes a new fragment by hiding the
 * current one, or replaces when there is none. It records what it hid in prePreviousFragments,
 * which back, home and clearFragments pop or reset. The up button goes back when above home and
 * otherwise toggles the menu.
 */
package com.obvatia.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;

public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {
	private static final String TAG = "BaseSlidingFragmentActivity";
	/**
	 * 模式,可选值有:<br>
	 * {@link #MODE_LEFT} 弹出部分显示在左边<br>
	 * {@link #MODE_RIGHT} 弹出部分显示在右边<br>
	 * {@link #MODE_LEFT_RIGHT} 弹出部分显示在两边
	 */
	public static final int MODE_LEFT = SlidingMenu.LEFT;
	public static final int MODE_RIGHT = SlidingMenu.RIGHT;
	public static final int MODE_LEFT_RIGHT = SlidingMenu.LEFT_RIGHT;

	// 可选值有:
	// {@link #{TOUCHMODE_MARGIN} 主界面几乎不可以拖动
	// {@link #{TOUCHMODE_FULLSCREEN} 主界面可全屏滚动
	// {@link #{TOUCHMODE_NONE} 主界面不可滚动
	public static final int TOUCHMODE_MARGIN = SlidingMenu.TOUCHMODE_MARGIN;
	public static final int TOUCHMODE_FULLSCREEN = SlidingMenu.TOUCHMODE_FULLSCREEN;
	public static final int TOUCHMODE_NONE = SlidingMenu.TOUCHMODE_NONE;

	/**
	 * A shown fragment is hidden rather than removed when the next one is added.
	 * prePreviousFragments holds, newest first, what each pushed entry took over from, so every
	 * pop reveals the right one as previous.
	 */
	private Fragment previousFragment;
	private LinkedList<Fragment> prePreviousFragments = new LinkedList<Fragment>();
	/**
	 * The content fragment from initView; each return to the two-entry home state makes it
	 * previous again, so the next push hides it.
	 */
	private Fragment baseFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Customize the SlidingMenu
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSlidingActionBarEnabled(false);
		setOverflowShowingAlways();
	}

	/**
	 * 菜单的初始化
	 * 
	 * @param mode
	 *            模式
	 * @param behindOffset
	 *            弹出后离对边的距离
	 */
	public void initMenu(int mode, int touchMode, int behindOffset) {
		// 接着设置属性
		SlidingMenu menu = this.getSlidingMenu();
		menu.setMode(mode);
		// The same touch mode governs dragging on both the content and the menu side.
		menu.setTouchModeAbove(touchMode);
		menu.setTouchModeBehind(touchMode);
		menu.setBehindOffset(behindOffset);
		menu.setFadeEnabled(true);
		menu.setFadeDegree(0.5f);
	}

	/**
	 * 菜单的创建,要创建菜单,必须调用此方法
	 */
	public void initView(int menuLayoutId, int behindFrameId,
			Fragment menuFragment, int contentLayoutId,
			int contentFrameId, Fragment contentFragment) {
		// 设置左边布局文件
		this.setBehindContentView(menuLayoutId);
		// 使用fragment中的layout
		changeFragment(behindFrameId, menuFragment, false);
		// 设置当前内容布局文件
		previousFragment = null;
		// The null just above clears the menu fragment left as previous by the first
		// changeFragment, so the content goes in by replace instead of hiding the menu.
		baseFragment = contentFragment;
		this.setContentView(contentLayoutId);
		changeFragment(contentFrameId, contentFragment, false);
	}

	public void changeFragment(int containerViewId, Fragment toFragment,
			boolean isReplacedFirst) {
		changeFragment(containerViewId, toFragment, null, isReplacedFirst);
	}

	public void changeFragment(int containerViewId, Fragment toFragment,
			String key, Serializable value, boolean isReplacedFirst) {
		Bundle data = new Bundle();
		data.putSerializable(key, value);
		changeFragment(containerViewId, toFragment, data, isReplacedFirst);
	}

	public void changeFragment(int containerViewId, Fragment toFragment, Bundle data,
			boolean isReplacedFirst) {
		FragmentManager fm = getSupportFragmentManager();
		int stackCounts = getSupportFragmentManager().getBackStackEntryCount();
		// Above home, a replace-first push pops the top entry and restores previous from the list.
		// At exactly two entries the list is reset and the base fragment becomes previous.
		// Example: with 3 entries and isReplacedFirst true, the top is dropped and the fragment
		// beneath it is hidden instead.
		if (isReplacedFirst && stackCounts > 2) {
			fm.popBackStack();
			previousFragment = prePreviousFragments.poll();
		} else if (stackCounts == 2) {
			prePreviousFragments.clear();
			previousFragment = baseFragment;
		}
		if (data != null) {
			toFragment.setArguments(data);
		}
		FragmentTransaction transaction = fm.beginTransaction();
		// Hiding keeps the old fragment's view and state so back can reveal it. With no previous
		// fragment, replace swaps the container's content instead.
		if (previousFragment != null) {
			transaction.hide(previousFragment);
			transaction.add(containerViewId, toFragment);
		} else {
			transaction.replace(containerViewId, toFragment);
		}
		transaction.addToBackStack(null);
		// This may push null, as both initView calls do; poll later hands that null back as
		// previous.
		prePreviousFragments.push(previousFragment);
		// After a replace-first push, previous is left null, so the next push replaces rather than
		// hides.
		if (isReplacedFirst) {
			previousFragment = null;
		} else {
			previousFragment = toFragment;
		}
		transaction.commit();
	}

	public void clearFragments() {
		FragmentManager fm = getSupportFragmentManager();
		int stackCounts = getSupportFragmentManager().getBackStackEntryCount();
		// One pop per entry above home, e.g. 5 entries give 3 pops. The list and previous are then
		// reset to match home.
		while (stackCounts > 2) {
			fm.popBackStack();
			stackCounts--;
		}
		prePreviousFragments.clear();
		previousFragment = baseFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			int stackCounts = getSupportFragmentManager()
					.getBackStackEntryCount();
			// Above home the up button acts as back. At home it opens or closes the sliding menu.
			if (stackCounts > 2) {
				onBackPressed();
			} else {
				toggle();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		int stackCounts = getSupportFragmentManager().getBackStackEntryCount();
		// At home (two entries or fewer) back closes the activity instead of popping the menu and
		// base entries.
		if (stackCounts > 2) {
			getSupportFragmentManager().popBackStack();
			// The soft keyboard is hidden so it does not stay over the revealed fragment.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			// The newest entry in the list is what the popped fragment had hidden, so it becomes
			// previous again. If it is Refreshable, it is told to reload.
			previousFragment = prePreviousFragments.poll();
			if (previousFragment != null
					&& previousFragment instanceof Refreshable) {
				((Refreshable) previousFragment).onRefresh();
			}
		} else {
			finish();
		}
	}

	/**
	 * Clears ViewConfiguration's private sHasPermanentMenuKey flag by reflection, so the action
	 * bar shows its overflow button even on devices with a menu key. If the field cannot be set,
	 * the error is only logged.
	 */
	private void setOverflowShowingAlways() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			Log.e(TAG, "Can not call setOverflowShowingAlways!", e);
		}
	}

}
