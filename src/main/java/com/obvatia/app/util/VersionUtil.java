/*
 * Compares the installed app's version with one described by a JSON document at a URL, and offers
 * to download and install the newer package. Local values come from PackageManager and remote
 * values from the JSON; both are cached in static fields that later calls and the dialogs read.
 * checkForUpdates fetches on a background thread, then posts the notice dialog to the caller's
 * looper thread. Accepting either downloads the package to external storage with a progress bar
 * and then starts the installer, or, when storage is not mounted, opens the package URL in a
 * browser.
 */
package com.obvatia.app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class VersionUtil {
	private static final String TAG = "VersionUtil";
	/**
	 * Taken from the JSON "apkUrl" key and reset to empty at the start of every remote load.
	 */
	static String _newVersionApkUrl;
	/**
	 * 0 means not yet read; -1 means the package was not found, and because the cache test is ">
	 * 0" that lookup is repeated on every call.
	 */
	private static int _localVersionCode;
	private static String _localVersionName;
	/**
	 * -1 after a failed or skipped load; only positive values are served from the cache.
	 */
	static int _remoteVersionCode;
	private static String _remoteVersionName;
	private static String _newVersionDescription;
	/**
	 * File name relative to the external storage root, from the JSON "apkFile" key; it is not
	 * reset when a load starts, so a failed load keeps the previous value.
	 */
	private static String _apkFile;

	/**
	 * 获取当前应用的本地版本号。<br />
	 * 使用默认的包名。
	 */
	public static int getLocalVersionCode(Context context) {
		return getLocalVersionCode(context, context.getPackageName());
	}

	/**
	 * 获取当前应用的本地版本号。<br />
	 * 使用自定义的包名。
	 */
	public static int getLocalVersionCode(Context context, String packageName) {
		// The cached value is returned whatever packageName is passed, so after the first success
		// every package name gets the same answer.
		if (_localVersionCode > 0)
			return _localVersionCode;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			_localVersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			_localVersionCode = -1;
		}
		return _localVersionCode;
	}

	/**
	 * 获取当前应用的本地版本名称。<br />
	 * 使用默认的包名。
	 */
	public static String getLocalVersionName(Context context) {
		return getLocalVersionName(context, context.getPackageName());
	}

	/**
	 * 获取当前应用的本地版本名称。<br />
	 * 使用自定义的包名。
	 */
	public static String getLocalVersionName(Context context, String packageName) {
		if (_localVersionName != null && !"".equals(_localVersionName))
			return _localVersionName;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
			_localVersionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			_localVersionName = "";
		}
		return _localVersionName;
	}

	/**
	 * 获取指定URL路径的远程版本号。
	 */
	public static int getRemoteVersionCode(Context context, String url) {
		if (_remoteVersionCode > 0)
			return _remoteVersionCode;
		loadRemoteVersion(context, url);
		return _remoteVersionCode;
	}

	/**
	 * 获取指定URL路径的远程版本名称。
	 */
	public static String getRemoteVersionName(Context context, String url) {
		if (_remoteVersionName != null && !"".equals(_remoteVersionName))
			return _remoteVersionName;
		loadRemoteVersion(context, url);
		return _remoteVersionName;
	}

	/**
	 * 加载远程服务器版本信息。<br />
	 * 包括：版本号、版本名称、版本描述、版本apk安装包软件、版本apk安装包下载路径
	 */
	private static void loadRemoteVersion(Context context, String url) {
		// Reset before any early return, so no URL, no network or a failed request leaves the -1
		// and empty-string markers.
		_remoteVersionCode = -1;
		_remoteVersionName = "";
		_newVersionDescription = "";
		_newVersionApkUrl = "";
		if (url == null || "".equals(url) || !NetworkUtil.isNetworkAvailable(context))
			return;
		Uri uri = Uri.parse(url);
		try {
			int port = (uri.getPort() == -1) ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
			String jsonStr = HttpUtil.getString(uri.getScheme(), uri.getHost(), port,
					addTimeParam(uri.getEncodedQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getEncodedQuery()));
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				JSONObject json = new JSONObject(jsonStr);
				// A missing key throws JSONException, which the catch below logs; fields assigned
				// before that key keep their new values.
				_remoteVersionCode = json.getInt("versionCode");
				_remoteVersionName = json.getString("versionName");
				_apkFile = json.getString("apkFile");
				_newVersionDescription = json.getString("description");
				_newVersionApkUrl = json.getString("apkUrl");
			}
		} catch (Exception e) {
			Log.e(TAG, "On loadRemoteVersion: " + e.getMessage(), e);
		}
	}

	/**
	 * 远程版本号有效且与本地版本号不同时，认为有新版本。
	 */
	static boolean hasNewVersion(Context context, String packageName, String url) {
		int localVersionCode = getLocalVersionCode(context, packageName);
		int remoteVersionCode = getRemoteVersionCode(context, url);
		if (remoteVersionCode == -1) {
			return false;
		}
		// Any difference counts as new, including a remote code lower than the local one.
		if (localVersionCode != remoteVersionCode) {
			return true;
		}
		return false;
	}

	/**
	 * 检查当前应用的版本信息。
	 */
	public static void checkForUpdates(final Context context, final String url) {
		checkForUpdates(context, context.getPackageName(), url);
	}

	/**
	 * 检查当前应用的版本信息。
	 */
	public static void checkForUpdates(final Context context, final String packageName,
			final String url) {
		// Bound to the calling thread's looper, so this must be called from a thread that has one,
		// normally the UI thread, for the dialog to be posted.
		final Handler handler = new Handler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				if (!hasNewVersion(context, packageName, url))
					return;
				// The dialog is shown only when the load also produced a download URL.
				if (_remoteVersionCode > 0 && _newVersionApkUrl != null
						&& !"".equals(_newVersionApkUrl)) {
					handler.post(new Runnable() {
						public void run() {
							try {
								showNoticeDialog(context);
							} catch (Exception e) {
								Log.e(TAG, "On checkForUpdates: " + e.getLocalizedMessage(), e);
							}
						}
					});
				}
			}
		}.start();
	}

	static void showNoticeDialog(final Context context) {
		final AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("新版本 V" + _remoteVersionName);
		b.setMessage(_newVersionDescription);
		b.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// With external storage mounted the package is downloaded in-app; otherwise the
				// URL is handed to a browser.
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					showDownloadDialog(context);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(addTimeParam(_newVersionApkUrl));
					intent.setData(uri);
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					// If that browser activity is not installed, the explicit component is cleared
					// so any app that handles ACTION_VIEW for the URL can open it.
					if (context.getPackageManager().resolveActivity(intent, 0) == null) {
						intent.setComponent(null);
					}
					context.startActivity(intent);
				}
			}
		});
		b.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.show();
	}

	private static void showDownloadDialog(Context context) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setTitle("下载中");
		progress.setMessage("");
		progress.setIndeterminate(false);
		progress.setCancelable(true);
		progress.show();
		downloadApk(context, progress);
	}

	private static void downloadApk(final Context context, final ProgressDialog progress) {
		new Thread() {
			public void run() {
				boolean ok = false;
				FileOutputStream fos = null;
				BufferedInputStream bis = null;
				// Download target root; the file is written directly under this directory.
				String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				File file = new File(storageDir + _apkFile);
				try {
					// Canonical paths are compared, so a name such as "../x.apk" that resolves
					// outside the storage root is refused before any connection is opened.
					if (!isInsideDir(new File(storageDir), file))
						throw new IOException("Invalid apk file name: " + _apkFile);
					URL url = new URL(addTimeParam(_newVersionApkUrl));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					// getContentLength returns -1 when the server sends no length.
					progress.setMax(conn.getContentLength());
					fos = new FileOutputStream(file);
					bis = new BufferedInputStream(conn.getInputStream());
					byte[] buf = new byte[1024];
					int len = 0, total = 0;
					while ((len = bis.read(buf)) != -1) {
						fos.write(buf, 0, len);
						total += len;
						// Progress is updated from this background thread after each 1024-byte
						// read.
						progress.setProgress(total);
					}
					fos.flush();
					ok = true;
				} catch (Exception e) {
					Log.e(TAG, "On downloadApk: " + e.getLocalizedMessage(), e);
				} finally {
					if (bis != null)
						try {
							bis.close();
						} catch (Exception e) {
						}
					if (fos != null)
						try {
							fos.close();
						} catch (Exception e) {
						}
				}
				// Runs on both success and failure, after both streams are closed; installation
				// starts only when the whole stream was read without an exception.
				progress.dismiss();
				if (ok) {
					installApk(context, file);
				}
			}
		}.start();
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator keeps a sibling such as "/sdcard2/x" from matching the base
		// "/sdcard".
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private static boolean installApk(Context context, File file) {
		if (file != null && file.exists() && file.isFile()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Points the installer at the saved file with the package-archive MIME type.
			intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	private static String addTimeParam(String url) {
		StringBuffer sbf = new StringBuffer();
		sbf.append(url);
		// A "?" found after the first character means a query already exists, so "&" is used; e.g.
		// "/v.json" becomes "/v.json?i_mp_date=<millis>".
		if (sbf.indexOf("?") > 0) {
			sbf.append("&i_mp_date=");
		} else {
			sbf.append("?i_mp_date=");
		}
		sbf.append(System.currentTimeMillis());
		return sbf.toString();
	}
}
