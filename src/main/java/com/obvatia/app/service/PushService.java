/*
 * A bound and started service that, once started, calls onRefreshCount on each Refreshable in its
 * list every 30 seconds, but only while BizXApp reports a username. Clients bind through
 * PushBinder to reach the instance and pass their list to setRefreshables. The list is held by
 * reference, so items the owner adds later are seen on the next tick. Ticks run on the Timer's own
 * thread, not the main thread.
 */
package com.obvatia.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ui.Refreshable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushService extends Service {
	private Timer timer;
	private Binder binder;
	private List<Refreshable> refreshables;

	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new PushBinder();
		}
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// delayTime is the first tick's delay in ms, 5000 by default or taken from the "delayTime"
		// extra. lengthTime is the fixed 30000 ms period; a null intent keeps the default delay.
		int delayTime = 5*1000;
		long lengthTime = 30 * 1000;
		if (intent != null) {
			delayTime = intent.getIntExtra("delayTime", 5*1000);
		}
		if (timer == null) {
			timer = new Timer();
		}
		// Each onStartCommand call schedules one more repeating task on the same Timer, so two
		// starts give two ticks per period.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onRefresh();
			}
		}, delayTime, lengthTime);

		return super.onStartCommand(intent, flags, startId);
	}

	public void setRefreshables(List<Refreshable> refreshables) {
		this.refreshables = refreshables;
	}

	private void onRefresh() {
		if(BizXApp.getInstance().getUsername() != null){
			if (refreshables != null && !refreshables.isEmpty()) {
				for (Refreshable refreshable : refreshables) {
					refreshable.onRefreshCount();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			// Nulling lets a later start build a fresh Timer, since a cancelled Timer refuses new
			// tasks.
			timer = null;
		}
	}

	public class PushBinder extends Binder {
		public PushService getService() {
			return PushService.this;
		}
	}
}
