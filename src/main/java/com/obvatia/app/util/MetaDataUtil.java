package com.obvatia.app.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * 读取AndroidManifest.xml中的meta-data。
 */
public final class MetaDataUtil {

	/**
	 * The string value of the activity's &lt;meta-data android:name=key&gt;, or null if absent.
	 */
	public static String getActivityMetaDataString(Activity activity, String key)
			throws PackageManager.NameNotFoundException {
		ActivityInfo info = activity.getPackageManager().getActivityInfo(
				activity.getComponentName(), PackageManager.GET_META_DATA);
		return info.metaData == null ? null : info.metaData.getString(key);
	}
}
