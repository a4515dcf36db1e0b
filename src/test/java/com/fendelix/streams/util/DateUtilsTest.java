/*
 * Checks the relative age text that DateUtils.intervalToString returns against a fixed noon, 5
 * March 2013, in the default time zone. Five minutes back must give the localized minutes-ago
 * string with its $1 placeholder replaced by 5. Three days back must give a date, not the
 * yesterday string.
 */
package com.fendelix.streams.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.fendelix.streams.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The relative age shown on cards and comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest
{
	private static final long MINUTE = 60 * 1000L;

	private long noonOfMarch5th2013()
	{
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, which set(year, month, day, hour, minute) would
		// otherwise keep from getInstance().
		c.clear();
		c.set(2013, Calendar.MARCH, 5, 12, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void aFewMinutesAgoIsCountedInMinutes()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		long now = noonOfMarch5th2013();
		assertEquals(ctx.getString(R.string.date_minutes_ago).replace("$1", "5"),
				DateUtils.intervalToString(ctx, now - 5 * MINUTE, now));
	}

	@Test
	public void daysAgoIsShownAsTheDate()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		long now = noonOfMarch5th2013();
		// 3 * 24 * 60 minutes is 4320 minutes, which lands at noon on 2 March, hence the "Mar 2"
		// prefix.
		String text = DateUtils.intervalToString(ctx, now - 3 * 24 * 60 * MINUTE, now);
		assertTrue(text, text.startsWith("Mar 2"));
		assertFalse(text, text.equals(ctx.getString(R.string.date_yesterday)));
	}
}
