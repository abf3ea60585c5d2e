/*
 * Formats a creation time in seconds as a relative, localized string, choosing the largest unit
 * that fits the elapsed time.
 */
package cn.weldatec.utils;

import android.content.Context;

import cn.weldatec.R;

/**
 * 发帖时间的相对显示，如“5分钟前”、“昨天”。
 */
public class TimeDateUtils {
	/**
	 * All the units are in seconds, matching createdSeconds.
	 */
	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/**
	 * A month is counted as 30 days and a year as 365 days.
	 */
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	/**
	 * @param createdSeconds 创建时间，单位秒
	 */
	public static String getPostFormatTime(long createdSeconds, Context context) {
		// The current time is divided down to seconds to match the parameter.
		long elapsed = System.currentTimeMillis() / 1000 - createdSeconds;
		// 本机时间比服务器慢时按刚发布处理
		if (elapsed < 0) {
			elapsed = 0;
		}
		String before = context.getString(R.string.before);
		if (elapsed < MINUTE) {
			return elapsed + context.getString(R.string.second) + before;
		} else if (elapsed < HOUR) {
			long n = elapsed / MINUTE;
			// The singular form is used only when the count is 1: 90 s gives 1 minute and 150 s
			// gives 2 minutes.
			return n + context.getString(n == 1 ? R.string.minute : R.string.minutes) + before;
		} else if (elapsed < DAY) {
			long n = elapsed / HOUR;
			return n + context.getString(n == 1 ? R.string.hour : R.string.hours) + before;
		} else if (elapsed < 2 * DAY) {
			// Anything from 24 h up to 48 h shows as yesterday; 100000 s falls here.
			return context.getString(R.string.yesterday);
		} else if (elapsed < 3 * DAY) {
			return context.getString(R.string.daybeforeyesterday);
		} else if (elapsed < MONTH) {
			// 10 days (864000 s) gives 10 followed by the days string.
			return (elapsed / DAY) + context.getString(R.string.days) + before;
		} else if (elapsed < YEAR) {
			// 40 days gives 1 month; the count always uses the same string.
			return (elapsed / MONTH) + context.getString(R.string.month) + before;
		}
		return context.getString(R.string.one_year_before);
	}
}
