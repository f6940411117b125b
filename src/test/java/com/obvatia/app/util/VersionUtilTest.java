/*
 * Tests VersionUtil.checkForUpdates against the version.json that the stub server serves, taking
 * every expected value from the same school-data.json "version" object that the server answers
 * from. When external storage is mounted, the offered update shows an alert, and its positive
 * button downloads the apk into external storage and then starts an install intent. When storage
 * is unmounted, the same button instead opens the apk URL in a browser. VersionUtil keeps what it
 * reads in statics, such as _newVersionApkUrl.
 */
package com.obvatia.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvatia.app.BizXApp;
import com.obvatia.app.AppTest;
import com.obvatia.app.ui.LoginActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class VersionUtilTest extends AppTest {

	/** The version the server offers: its data file's "version". */
	static JsonObject serverVersion() throws Exception {
		return JsonParser.parseReader(new InputStreamReader(VersionUtilTest.class.getResourceAsStream("/stubserver/school-data.json"),
				StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("version");
	}

	static String versionUrl() {
		// The address is built from the app's own server host, so the check under test fetches the
		// stub server's version file.
		return "https://" + BizXApp.SERVER + "/campus_web/mobile/version.json";
	}

	@Test
	public void anotherVersionIsOfferedDownloadedIntoExternalStorageAndInstalled() throws Exception {
		JsonObject version = serverVersion();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This is a precondition: the alert only follows a version code other than the installed
		// one, and the same-version test shows no dialog at all.
		assertTrue(version.get("versionCode").getAsInt() != activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);

		VersionUtil.checkForUpdates(activity, versionUrl());
		// The check does not show its alert within the call, so the test polls until one appears.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is "新版本 V" followed by versionName, so a versionName of "2.1" gives "新版本
		// V2.1".
		assertEquals("新版本 V" + version.get("versionName").getAsString(), shadowOf(dialog).getTitle().toString());
		assertEquals(version.get("description").getAsString(), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs the work that the click posted on the main looper, including showing the
		// progress dialog read next.
		shadowOf(Looper.getMainLooper()).idle();
		// the progress dialog shown for the download (it may already be closed: the file is small)
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Both conditions are needed because the download ends off the main thread: the dialog
		// closes, and only then is the install activity started.
		await(() -> !progress.isShowing() && shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(version.get("apkSize").getAsInt(), progress.getMax());
		// A maximum equal to apkSize together with progress at that maximum shows that every byte
		// was counted.
		assertEquals(progress.getMax(), progress.getProgress());

		File apk = new File(Environment.getExternalStorageDirectory(), version.get("apkFile").getAsString());
		assertEquals(version.get("apkSize").getAsInt(), apk.length());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void withoutExternalStorageTheNewVersionOpensInTheBrowserTheDeviceHas() throws Exception {
		// With storage unmounted, the positive button cannot download, so it starts a browser view
		// instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		otherBrowserOnly(activity);
		VersionUtil.checkForUpdates(activity, versionUrl());
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Only the prefix is checked, because the i_mp_date value added to the URL varies from run
		// to run.
		assertTrue(view.getDataString().startsWith(VersionUtil._newVersionApkUrl + "?i_mp_date="));
	}
}
