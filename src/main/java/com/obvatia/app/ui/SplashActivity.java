/*
 * Shows a splash layout named in this activity's manifest meta-data and configures analytics.
 * After one second it opens the activity whose class name is given by the "next" meta-data entry
 * and closes itself. If either entry cannot be read, it logs an error and the splash screen stays
 * open.
 */
package com.obvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obvatia.app.util.MetaDataUtil;
import com.obvatia.app.util.ResourceUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The "layout" meta-data value is a layout name that is resolved to a resource id at
			// runtime, so the manifest decides which layout is shown.
			String layout = MetaDataUtil.getActivityMetaDataString(this, "layout");
			int resId = ResourceUtil.getResId(this, this.getPackageName(), ResourceUtil.DEF_TYPE_LAYOUT, layout);
			setContentView(resId);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Can not get splash layout, plz check AndroidManifest.xml", e);
		}

		MobclickAgent.updateOnlineConfig(this);
		
		// enable auto info encrypt
		AnalyticsConfig.enableEncrypt(true);
		
		// disable auto activity status track
		MobclickAgent.openActivityDurationTrack(false);

		// The Handler is created on the main thread, so the Runnable runs there 1000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					String className = MetaDataUtil.getActivityMetaDataString(SplashActivity.this, "next");
					if (className != null && className.length() > 0) {
						Intent it = new Intent(SplashActivity.this, Class.forName(className));
						startActivity(it);
						finish();
					} else {
						Log.e(TAG, "Can not get next activity, plz check AndroidManifest.xml");
					}
				} catch (Exception e) {
					Log.e(TAG, "Can not get next activity, plz check AndroidManifest.xml", e);
				}
			}
		}, 1000);
	}

}
