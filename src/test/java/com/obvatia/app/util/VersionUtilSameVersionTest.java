package com.obvatia.app.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.obvatia.app.AppTest;
import com.obvatia.app.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Its own class (own JVM): VersionUtil keeps the local and remote version codes it has read in
 * statics, so the installed version must be set before the first check.
 */
public class VersionUtilSameVersionTest extends AppTest {

	@Test
	public void theServersVersionCodeInstalledShowsNothing() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode =
				VersionUtilTest.serverVersion().get("versionCode").getAsInt();

		VersionUtil.checkForUpdates(activity, VersionUtilTest.versionUrl());
		// the check has read the server's version once its code is kept; give a dialog time to follow
		await(() -> VersionUtil._remoteVersionCode > 0);
		Thread.sleep(500);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
