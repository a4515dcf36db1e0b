/*
 * Turns timestamps into short relative texts or full localized date-times, taking the wording from
 * string resources and the date formats from the platform.
 */
package com.fendelix.streams.util;

import android.content.Context;

import com.fendelix.streams.R;

import java.util.Calendar;

/**
 * Localised date texts for articles and comments.
 */
public class DateUtils
{
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * The age of a timestamp as seen at now: "just now" under a minute (and for times in the
	 * future), then "5 min ago", "3 h ago" within a day, "yesterday" for the calendar day before,
	 * and the date for anything older.
	 */
	public static String intervalToString(Context ctx, long thenMillis, long nowMillis)
	{
		long age = nowMillis - thenMillis;
		if (age < MINUTE)
			return ctx.getString(R.string.date_just_now);
		if (age < HOUR)
			return ctx.getString(R.string.date_minutes_ago).replace("$1", "" + (age / MINUTE));
		if (age < DAY)
			return ctx.getString(R.string.date_hours_ago).replace("$1", "" + (age / HOUR));

		// Past 24 hours, yesterday means the calendar day before now. Example: 26 hours back from
		// 10:00 is 08:00 yesterday, but 25.5 hours back from 01:00 is 23:30 two days before and
		// shows the date.
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(nowMillis);
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(thenMillis);
		if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
			return ctx.getString(R.string.date_yesterday);

		return android.text.format.DateUtils.formatDateTime(ctx, thenMillis,
				android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
	}

	/**
	 * Absolute date and time in the user's locale and 12/24 h setting, e.g. "Mar 5, 2013, 14:30".
	 */
	public static String format(long millis, Context ctx)
	{
		return android.text.format.DateUtils.formatDateTime(ctx, millis,
				android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
						| android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
	}
}
