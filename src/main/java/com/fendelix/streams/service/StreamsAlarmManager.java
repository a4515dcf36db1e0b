/*
 * Keeps one repeating daily alarm in step with the refresh preferences and handles it when it
 * fires. createAlarms sets or cancels the alarm through a PendingIntent built from the alarm name.
 * AlarmReceiver checks the action and the preference again and records the attempt. On a suitable
 * network it starts a full update of all streams under a wake token. The try and success times go
 * into SharedPreferences under keys made from the alarm name.
 */
package com.fendelix.streams.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.util.MiscUtil;

import java.util.Calendar;

/**
 * Schedules the app's alarms. The only alarm is "automatic_refresh", the daily full update at
 * the time chosen in the preferences. Each alarm keeps the time of its last try and its last
 * successful start in the preferences.
 */
public class StreamsAlarmManager
{
	public static final String ALARM_AUTOMATIC_REFRESH = "automatic_refresh";

	/**
	 * Sets the daily refresh alarm to the next occurrence of the chosen hour and minute, or
	 * cancels it when the automatic refresh is off.
	 */
	public static void createAlarms(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same intent, with the same action and request code 0, is built for set and for
		// cancel, so cancel matches the alarm set earlier.
		PendingIntent pendingIntent = createPendingIntent(context, ALARM_AUTOMATIC_REFRESH);

		if (UserPrefs.getAutomaticRefreshEnabled(Settings.prefs))
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, UserPrefs.getAutomaticRefreshHour(Settings.prefs));
			calendar.set(Calendar.MINUTE, UserPrefs.getAutomaticRefreshMinute(Settings.prefs));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// a time already past today starts tomorrow
			if (calendar.getTimeInMillis() <= System.currentTimeMillis())
			{
				// Example: with 07:30 chosen and the clock at 09:00, the alarm first fires
				// tomorrow at 07:30; a clock at exactly 07:30 also moves it to tomorrow because of
				// <=.
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}

			// RTC_WAKEUP fires at wall-clock time even while the device sleeps, and the alarm then
			// repeats every 24 hours from that first time.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
		else
		{
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * The editor is committed by the caller.
	 */
	public static void setLastSuccess(SharedPreferences.Editor editor, String alarmName, long timestamp)
	{
		// The key is the alarm name plus a suffix, e.g. automatic_refresh_last_success.
		editor.putLong(alarmName + "_last_success", timestamp);
	}

	/**
	 * The editor is committed by the caller.
	 */
	public static void setLastTry(SharedPreferences.Editor editor, String alarmName, long timestamp)
	{
		editor.putLong(alarmName + "_last_try", timestamp);
	}

	private static PendingIntent createPendingIntent(Context context, String alarmName)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(alarmName);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating a second one,
		// keeping one per alarm name.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs the automatic refresh when its alarm fires: a full update of all streams, with the
	 * default settings for the current network and a wake token that keeps the device awake
	 * while it makes progress. With "any network" off, it runs only on Wi-Fi.
	 */
	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A foreign action, or a refresh switched off since scheduling, ends the call without
			// touching the preferences.
			if (ALARM_AUTOMATIC_REFRESH.equals(intent.getAction()) == false || UserPrefs.getAutomaticRefreshEnabled(Settings.prefs) == false)
			{
				return;
			}

			final long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = Settings.prefs.edit();
			// The try is recorded for every accepted alarm, even when the network check below
			// fails, so last try and last success differ exactly when the update was skipped.
			setLastTry(editor, ALARM_AUTOMATIC_REFRESH, now);

			boolean onWifi = MiscUtil.isConnectedToWifi(context);
			if (MiscUtil.isConnectedToInternet(context) && (onWifi || UserPrefs.getAutomaticRefreshAllNetworks(Settings.prefs)))
			{
				// the token also keeps the device awake until the service has started the update
				WakeService.initialize(context);
				// The lock is held for at most 360 seconds and lapses after 20 seconds unless
				// updateSoftWake pushes the soft deadline further.
				WakeService.WakeToken wakeToken = new WakeService.WakeToken(360, 20);
				WakeService.registerWake(wakeToken);

				StreamsApplication app = (StreamsApplication) context.getApplicationContext();
				ServiceApiStreams.fullUpdateAllStreams(app.getServiceApi(), StreamUpdater.createDefaultFullUpdate(onWifi), true, wakeToken, ALARM_AUTOMATIC_REFRESH);

				// Success here means the update was started, not that it finished.
				setLastSuccess(editor, ALARM_AUTOMATIC_REFRESH, now);
			}

			// One commit writes both timestamps, or only the try when the update was skipped.
			editor.commit();
		}
	}
}
