package com.obvatia.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期显示工具。
 */
public final class DateFormatUtil {

	/**
	 * "刚刚" within a minute (or for a future time), "N分钟前" within an hour, "N小时前" earlier
	 * today, "昨天" for yesterday, otherwise the date "yyyy-MM-dd". "" for null.
	 */
	public static String friendlyTime(Date time) {
		if (time == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - time.getTime();
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (!time.before(day.getTime())) {
			return (diff / (60 * 60 * 1000L)) + "小时前";
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (!time.before(day.getTime())) {
			return "昨天";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}
}
