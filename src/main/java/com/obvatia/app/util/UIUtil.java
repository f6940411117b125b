/*
 * Keeps two pieces of shared static UI state, a progress dialog and a lazily built help popup, and
 * offers helpers for posting notifications and reading the display size. The help popup is
 * inflated on first use and reused afterwards, with only its description text refreshed on each
 * show, chosen by whether the app's current user is a teacher. Notifications go through a channel
 * with the fixed id "bizx", which is created on each call before the notification is built.
 */
package com.obvatia.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obvatia.app.BizXApp;
import com.obvatia.app.ui.R;

/**
 * 用户提示工具。
 * 
 */
public final class UIUtil {
	/**
	 * Only the most recently shown dialog is held, so a second show before a dismiss replaces the
	 * reference and only the newer dialog is closed by dismissProgressDialog.
	 */
	private static ProgressDialog progress;
	/**
	 * Built on the first showHelpDialog call and kept for all later calls, so the layout is
	 * inflated once, using the context of that first call.
	 */
	private static PopupWindow helper;

	public static void initActionBar(ActionBar actionBar, int iconId) {
	}

	/**
	 * 展示模式对话框。
	 */
	public static void showProgressDialog(Context context, String txt) {
		// Indeterminate and cancelable, so the user can close it with the back key without
		// dismissProgressDialog being called.
		progress = ProgressDialog.show(context, null, txt, true, true);
	}

	/**
	 * 关闭模式对话框。
	 */
	public static void dismissProgressDialog() {
		if (progress != null)
			progress.dismiss();
	}

	public static void showHelpDialog(Context context, View parent) {
		if (helper == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Fills the whole parent in both directions and covers the screen as an overlay.
			helper = new PopupWindow(inflater.inflate(R.layout.help, null), ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// A tap anywhere on the content closes the popup, which is the only close path set up
			// here.
			helper.getContentView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissHelpDialog();
				}
			});
		}
		// Set on every show rather than only at creation, so a change of role takes effect the
		// next time the popup opens.
		TextView tv = (TextView) helper.getContentView().findViewById(
				R.id.description);
		if (BizXApp.getInstance().isTeacher()) {
			tv.setText("点击右上角，可分享、添加群组等");
		} else {
			tv.setText("点击右上角，可分享、签到、提问、发表日记、周记等");
		}
		helper.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public static void dismissHelpDialog() {
		if (helper != null)
			helper.dismiss();
	}

	/**
	 * 增加提醒。
	 */
	public static void addNotification(Context context, int iconId,
			String tickerText, String contentTitle, String contentText,
			Intent intent, int requestCode, int id) {
		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Calls with the same requestCode and an equal intent share one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
		// Creating a channel whose id already exists does not change its importance, so repeating
		// this on every call is harmless.
		notificationMgr.createNotificationChannel(new NotificationChannel("bizx",
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, "bizx").setSmallIcon(iconId).setTicker(tickerText)
				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		// Assignment replaces any flags the builder set; the notification is removed once tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;

		// Reusing an id replaces the earlier notification rather than adding a second one.
		notificationMgr.notify(id, notification);
	}

	public static void cleanAllNotification(Context context) {
		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancelAll();
	}

	/**
	 * 获取屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Width in pixels of the default display.
		return display.getWidth();
	}

	/**
	 * 获取屏幕高度
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getHeight();
	}

}
