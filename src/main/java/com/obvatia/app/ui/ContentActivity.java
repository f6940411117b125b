/*
 * The main screen. It starts PushService and binds to it through the application context, and on
 * connect gives the service this activity's refreshables list. It then sets up a left sliding
 * menu, with margin touch and a 95 offset, holding MenuFragment over a ContentFragment base. The
 * changeFragment overloads target the R.id.content container.
 */
package com.obvatia.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.obvatia.app.BizXApp;
import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.fragment.ContentFragment;
import com.obvatia.app.ui.fragment.MenuFragment;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends BaseSlidingFragmentActivity {
	private MenuFragment menuFragment;
	private ServiceConnection conn;
	private PushService service;
	/**
	 * Shared by reference with PushService, whose timer thread iterates it on each tick.
	 */
	private List<Refreshable> refreshables = new ArrayList<Refreshable>();
	
	public MenuFragment getMenuFragment() {
		if(menuFragment == null){
			menuFragment = new MenuFragment();
		}
		return menuFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.initActionBar(getSupportActionBar(), R.drawable.actionbar_home);
		
		Intent serviceIntent = new Intent(this, PushService.class);
		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast holds because PushService's onBind always returns a PushBinder.
				service = ((PushService.PushBinder) binder).getService();
				service.setRefreshables(refreshables);
			}
		};
		// Starting before binding keeps the service and its timer alive after unbinding, because
		// unbinding alone does not stop a started service.
		getApplicationContext().startService(serviceIntent);
		getApplicationContext().bindService(serviceIntent, conn,
				Context.BIND_AUTO_CREATE);
		
		// 设置菜单
		initMenu(ContentActivity.MODE_LEFT, ContentActivity.TOUCHMODE_MARGIN,
				95);
		// 初始化菜单和content内容
		initView(R.layout.fragment_menu, R.id.fragment_menu,getMenuFragment(),
				R.layout.activity_content,R.id.content, new ContentFragment());
	}
	
	/**
	 * Items added before the service connects are still seen, because the service receives the
	 * list itself, not a copy made here.
	 */
	public void addRefreshable(Refreshable refreshable) {
		refreshables.add(refreshable);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The help dialog shows on every focus gain for as long as isFirstRun returns true.
			if (BizXApp.getInstance().isFirstRun()) {
				UIUtil.showHelpDialog(this, findViewById(R.id.content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void changeFragment(Fragment targetFragment,
			boolean isReplacedFirst) {
		changeFragment(R.id.content, targetFragment, isReplacedFirst);
	}
	
	public void changeFragment(Fragment targetFragment,
			String key, Serializable value, boolean isReplacedFirst) {
		changeFragment(R.id.content, targetFragment,key, value, isReplacedFirst);
	}
	
	public void changeFragment(Fragment targetFragment,
			Bundle data, boolean isReplacedFirst) {
		changeFragment(R.id.content, targetFragment, data, isReplacedFirst);
	}
	
	@Override
	public void onDestroy() {
		// Unbinding must use the application context, since that is the context the binding was
		// made on.
		getApplicationContext().unbindService(conn);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name is reported to MobclickAgent alongside the session resume.
		MobclickAgent.onPageStart("ContentActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ContentActivity");
		MobclickAgent.onPause(this);
	}
}
