/*
 * Drives the settings, refresh, backup and hidden-settings flows end to end under Robolectric.
 * Each test boots DeviceHost, adds a feed through ServiceApiStreams, and waits on StubServer's
 * recorded calls and on StreamsApplication's stream list. startMain and openSettings take a test
 * from boot to a shown main screen and then to an open settings page. They keep the settings
 * activity and its intent in fields so a test can finish it and hand the result back to the main
 * screen itself. Every wait goes through await, which moves the main looper's clock on by 200 ms
 * per poll so delayed posts run. tearDown drains StreamUpdater's static queues before DeviceHost
 * shuts down, because that state outlives a test.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.StreamsBackupAgent;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.BackupUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.time.Duration;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Settings (J31), full refresh (J6), scheduled refresh (J7) and backup/restore (J32), each from the
 * main screen's menu; the cloud backup (J33) as the backup system runs its agent.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	/**
	 * Set from DeviceHost.boot() by startMain or by the backup test; tests use it for system
	 * services, strings and the ServiceApi.
	 */
	private StreamsApplication app;
	/**
	 * The intent the main screen started for settings, kept so a test can pass a result back for
	 * it with receiveResult.
	 */
	private Intent settingsIntent;
	/**
	 * The settings activity last built by openSettings; tests finish it or check whether it is
	 * finishing.
	 */
	private PreferencesActivity settings;

	@After
	public void tearDown() throws Exception
	{
		// the stream updates are kept in static queues: they end before the app does
		await(() -> StreamUpdater.isEmpty(), 20000);
		// Reached whether or not the wait above succeeded, since its boolean result is not
		// asserted.
		DeviceHost.shutdown();
	}

	/**
	 * Boots with boarding done (as MainActivity records it) and one feed on the main screen. The app's
	 * caches are static and outlive a test, so each test takes a feed of its own.
	 */
	private MainActivity startMain(int feed) throws Exception
	{
		// Kept in the field so the helper methods and the test body use the same application.
		app = DeviceHost.boot();
		Settings.setLastTutorialVersion(4);
		ServiceApiStreams.addStream(app.getServiceApi(), new Stream(feed, "feed", "Feed"), false);
		final String path = "/api/stream/feed/" + feed + ".json";
		// The count is taken before the wait so only a fetch made after addStream satisfies it:
		// with 2 earlier calls, the wait needs 3 or more.
		final int fetched = StubServer.calls(path).size();
		// The stream must also be listed in StreamsApplication under "feed-" plus the id, e.g.
		// feed-3274 for feed 3274, before the activity is built.
		assertTrue(await(() -> StubServer.calls(path).size() > fetched && StreamsApplication.getStreams() != null
				&& StreamsApplication.getStreams().contains("feed-" + feed), 30000));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A shown card_summary view means the feed's items have been bound into cards; views()
		// collects only shown views.
		assertTrue(await(() -> !views(main, R.id.card_summary).isEmpty(), 30000));
		return main;
	}

	/** Settings from the main menu, then the header at the index, shown as the single-pane list shows it. */
	private PreferenceFragment openSettings(MainActivity main, int header)
	{
		// Action item 2 starts the settings screen; the shadow records the started intent instead
		// of launching it, so the test builds the activity from it.
		main.onActionItemPressed(2);
		settingsIntent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(PreferencesActivity.class, settingsIntent).setup().get();
		// A header click in code does what a tap in the single-pane list does: it replaces the
		// list with that header's fragment. The index is the header's position in the adapter.
		settings.onHeaderClick((PreferenceActivity.Header) settings.getListView().getAdapter().getItem(header), header);
		// Fragment transactions are queued; running them now makes the header's fragment visible
		// to getFragments() on the next line.
		settings.getFragmentManager().executePendingTransactions();
		// Assumes the header's fragment is the only one attached, so it sits at index 0.
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Pumps as DeviceHost does, letting the main looper's clock run on so delayed posts are due. */
	static boolean await(final Callable<Boolean> condition, long millis) throws Exception
	{
		// Each poll of DeviceHost.waitUntil first advances the main looper's fake clock by 200 ms,
		// which runs any posts due by then, and only then checks the condition. Tests assert the
		// returned boolean, so a timeout shows up as an assertion failure.
		return DeviceHost.waitUntil(() ->
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.call();
		}, millis);
	}

	/**
	 * Collects every shown view with this id, depth first from the window's decor view, so each
	 * recycled list row that matches counts.
	 */
	private static List<View> views(Activity activity, int id)
	{
		List<View> found = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), id, found);
		return found;
	}

	private static void collect(View view, int id, List<View> found)
	{
		// isShown needs the view and all its ancestors to be visible, so hidden copies are left
		// out.
		if (view.getId() == id && view.isShown())
		{
			found.add(view);
		}
		// Children are searched even when the parent matched, since ids may repeat in nested rows.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	@Test
	public void cardTextSizeFromSettingsResizesTheCards() throws Exception
	{
		final MainActivity main = startMain(3274);
		// Pixel size of the first card's summary before the change, the baseline for the final
		// check.
		final float before = ((TextView) views(main, R.id.card_summary).get(0)).getTextSize();

		PreferenceFragment general = openSettings(main, 0);
		// Clicking the preference opens its dialog, which ShadowDialog then reports as the latest
		// one.
		general.findPreference("cardTextSize").performClick(general.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.dialog_fontsize_seekbar)).setProgress(200);
		// The positive button commits the seek bar's progress as the new size.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final android.preference.Preference size = general.findPreference("cardTextSize");
		// The expected summary is built by UserPrefs from the stored size, with 23.0f as the
		// fallback and "pt" appended, so the check holds whatever size progress 200 maps to.
		assertTrue(await(() -> size.getSummary().equals(UserPrefs.getCardTextSize(23.0f) + "pt"), 5000));
		// Robolectric does not route results between activities, so the test finishes settings and
		// delivers the canceled result to the main screen by hand.
		settings.finish();
		shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

		// The list is looked up again on each poll because the card views may be replaced. The
		// size must grow by more than half, e.g. from 14 px to over 21 px.
		assertTrue(await(() -> !views(main, R.id.card_summary).isEmpty() && ((TextView) views(main, R.id.card_summary).get(0)).getTextSize() > before * 1.5f, 10000));
	}

	@Test
	public void localeIsChosenFromTheStoresOfTheStoresList() throws Exception
	{
		final PreferenceFragment general = openSettings(startMain(3304), 0);
		// The locale preference opens a list dialog that is filled asynchronously, hence the wait
		// for more than two entries before index 2 is read.
		general.findPreference("locale").performClick(general.getPreferenceScreen());
		final AlertDialog stores = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(await(() -> stores.getListView().getAdapter().getCount() > 2, 20000));
		final String name = (String) stores.getListView().getAdapter().getItem(2);
		// clickOnItem fires the dialog's item listener, which must store the name under
		// locale_name and show it as the summary.
		shadowOf(stores).clickOnItem(2);
		assertTrue(await(() -> name.equals(general.findPreference("locale").getSummary()), 5000));
		assertEquals(name, Settings.prefs.getString("locale_name", null));
		// After the pick, getLocale(false) must give a locale.
		assertTrue(UserPrefs.getLocale(false) != null);
	}

	@Test
	public void automaticRefreshAtHalfPastSevenSetsTheAlarmWhoseFiringRefreshes() throws Exception
	{
		MainActivity main = startMain(3301);
		PreferenceFragment refresh = openSettings(main, 1);
		// The shadow keeps the alarms that were set, so the test can read and fire them without
		// real time passing.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		((CheckBoxPreference) refresh.findPreference("userprefs_automatic_refresh_enabled")).performClick(refresh.getPreferenceScreen());
		// switching it on sets the alarm at once, for the stored time (06:00 by default)
		assertNotNull(alarms.peekNextScheduledAlarm());
		refresh.findPreference("userprefs_automatic_refresh_time").performClick(refresh.getPreferenceScreen());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker to 07:30; the positive button commits it.
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Exactly one alarm: changing the time replaces the alarm set when the box was ticked
		// instead of adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		// The trigger time is read in the default time zone to check the hour and minute.
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// Count taken before firing, so only a fetch caused by the alarm passes the next wait.
		final int fetched = StubServer.calls("/api/stream/feed/3301.json").size();
		// fireAlarm delivers the alarm's PendingIntent, which must start a refresh that fetches
		// this feed again.
		alarms.fireAlarm(alarm);
		assertTrue(await(() -> StubServer.calls("/api/stream/feed/3301.json").size() > fetched, 20000));
		// A nonzero automatic_refresh_last_success shows the refresh recorded its success.
		assertTrue(Settings.prefs.getLong("automatic_refresh_last_success", 0) > 0);
		// Waits for the full update to end or be cleared so it does not keep running into
		// tearDown.
		assertTrue(await(() -> StreamUpdater.getFullUpdate() == null || StreamUpdater.getFullUpdate().finished, 30000));
	}

	@Test
	public void fullRefreshShowsItsProgressAndEnds() throws Exception
	{
		MainActivity main = startMain(3302);
		// Action item 32 starts RefreshOptionsActivity; the screen is built from the recorded
		// intent.
		main.onActionItemPressed(32);
		final RefreshOptionsActivity screen = Robolectric.buildActivity(RefreshOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final int fetched = StubServer.calls("/api/stream/feed/3302.json").size();
		screen.findViewById(R.id.fullupdate_button_start).performClick();
		// Straight after start, the loading views replace the explanatory text.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fullupdate_loading_wrapper).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.fullupdate_text).getVisibility());

		// done: 100 %, and the cancel button has become the close button
		assertTrue(await(() -> StreamUpdater.getFullUpdate() == null
				&& ((TextView) screen.findViewById(R.id.fullupdate_button_cancel)).getText().toString().equals(app.getString(R.string.button_close)), 30000));
		assertEquals("100%", ((TextView) screen.findViewById(R.id.fullupdate_progress_percent)).getText().toString());
		// At least one more fetch of the feed proves the refresh really ran.
		assertTrue(StubServer.calls("/api/stream/feed/3302.json").size() > fetched);
		// shown all along, so no notification
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
	}

	@Test
	public void fullRefreshWithNoStreamLeftEndsAtOnce() throws Exception
	{
		MainActivity main = startMain(4501);
		// Removing the only stream leaves nothing to fetch. The wait makes sure the removal has
		// reached StreamsApplication before the screen starts.
		ServiceApiStreams.delStream(app.getServiceApi(), "feed-4501");
		assertTrue(await(() -> StreamsApplication.getStreams().size() == 0, 20000));
		main.onActionItemPressed(32);
		final RefreshOptionsActivity screen = Robolectric.buildActivity(RefreshOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.fullupdate_button_start).performClick();

		// nothing to refresh: done, 100 %, and the cancel button has become the close button
		assertTrue(await(() -> StreamUpdater.getFullUpdate() == null
				&& ((TextView) screen.findViewById(R.id.fullupdate_button_cancel)).getText().toString().equals(app.getString(R.string.button_close)), 10000));
		assertEquals("100%", ((TextView) screen.findViewById(R.id.fullupdate_progress_percent)).getText().toString());
	}

	@Test
	public void fullRefreshLeftInTheBackgroundGoesOnInANotificationThatReopensIt() throws Exception
	{
		MainActivity main = startMain(4401);
		main.onActionItemPressed(32);
		ActivityController<RefreshOptionsActivity> left = Robolectric.buildActivity(RefreshOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// the service holds its actions back (as while the main list scrolls) until the clock runs on
		app.getServiceApi().delayStuff(1000);
		left.get().findViewById(R.id.fullupdate_button_start).performClick();
		// Hide moves the refresh to the background. The controller then takes the screen through
		// pause, stop and destroy, so no screen is showing it any more.
		left.get().findViewById(R.id.fullupdate_button_hide).performClick();
		left.pause().stop().destroy();

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The refresh's notification is read under id 1.
		Notification running = notifications.getNotification(1);
		// While loading it is ongoing, with a progress maximum of 100 so progress counts in
		// percent.
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(100, running.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(app.getString(R.string.fullupdate_status_loading_articles), running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The saved intent is what tapping the notification would start: RefreshOptionsActivity
		// with fromNotification set.
		Intent reopen = shadowOf(running.contentIntent).getSavedIntent();
		assertEquals(RefreshOptionsActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.hasExtra("fromNotification"));

		// A screen rebuilt from that intent shows the running refresh's loading views, not the
		// start view.
		final RefreshOptionsActivity screen = Robolectric.buildActivity(RefreshOptionsActivity.class, reopen).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.fullupdate_loading_wrapper).getVisibility());
		assertTrue(await(() -> StreamUpdater.getFullUpdate() == null
				&& ((TextView) screen.findViewById(R.id.fullupdate_button_cancel)).getText().toString().equals(app.getString(R.string.button_close)), 30000));
		// the notification stays, now saying done, and goes when tapped
		Notification done = notifications.getNotification(1);
		// Once done, the title changes and the flags change from ongoing to auto-cancel.
		assertEquals(app.getString(R.string.fullupdate_status_done), done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void cloudBackupOfTheServicesDataFileComesBackOnRestore() throws Exception
	{
		// Booted without startMain, so no screen is shown and the service's idle rule applies.
		app = DeviceHost.boot();
		final File data = new File(Settings.cachePath + "fendelix.autobackup");
		// Any file left by an earlier run is deleted, so finding it later proves this run wrote
		// it.
		data.delete();
		ServiceApiStreams.addStream(app.getServiceApi(), new Stream(4402, "feed", "Feed"), false);
		assertTrue(await(() -> !StubServer.calls("/api/stream/feed/4402.json").isEmpty(), 30000));
		// with no screen shown, the service's loop stops once it has had nothing to do for six minutes
		// (on the wall clock, which Robolectric does not fake): its idle mark is set back by that much
		// on each look, so whatever it still does it stops within its grace period
		final Object service = field(ServiceApi.class, null, "streamsService");
		final java.lang.reflect.Field idle = service.getClass().getDeclaredField("lastTimeSomethingHappened");
		idle.setAccessible(true);
		assertTrue(DeviceHost.waitUntil(() -> {
			idle.setLong(service, System.currentTimeMillis() - 7 * 60 * 1000);
			// Done once the data file exists and BackupManager has been told the data changed.
			return data.exists() && shadowOf(new BackupManager(app)).isDataChanged();
		}, 120000));
		byte[] written = BackupUtil.readBackupAsBytesFromFile(data.getPath());
		// The written bytes, read as UTF-8, must mention the feed id 4402.
		assertTrue(new String(written, "UTF-8").contains("4402"));

		// BackupAgentController runs the agent's creation as the backup system would.
		StreamsBackupAgent agent = BackupAgentController.of(new StreamsBackupAgent()).create().get();
		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// Null old and new state descriptors are passed; the agent must write its entity to out.
		agent.onBackup(null, out, null);
		// The first entity must be keyed "streams" and carry exactly the file's bytes.
		BackupDataEntity sent = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities().get(0);
		assertEquals("streams", sent.key());
		assertTrue(Arrays.equals(written, sent.data()));
		// After the backup is sent, the data file is deleted.
		assertFalse(data.exists());

		// the app's streams are wiped, the backup is restored, and the app starts for the first time
		ServiceApiStreams.delStream(app.getServiceApi(), "feed-4402");
		assertTrue(await(() -> StreamsApplication.getStreams().size() == 0, 20000));
		// Input holding one "streams" entity with the sent bytes; onRestore gets app version 1.
		BackupDataInput in = BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("streams", sent.data())).build();
		agent.onRestore(in, 1, null);
		final File restored = new File(Settings.cachePath + "backup.cloudrestore");
		// The restore writes the same bytes to backup.cloudrestore rather than applying them at
		// once.
		assertTrue(Arrays.equals(written, BackupUtil.readBackupAsBytesFromFile(restored.getPath())));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting MainActivity must use up the restore file: the wait ends when cards are shown
		// and the file is gone.
		assertTrue(await(() -> !views(main, R.id.card_summary).isEmpty() && !restored.exists(), 30000));
		assertTrue(StreamsApplication.getStreams().contains("feed-4402"));
	}

	@Test
	public void backupThenRestoreIntoAnEmptyAppBringsBackStreamsAndBookmarks() throws Exception
	{
		MainActivity main = startMain(3303);
		// A dummy item tied to feed 3303 is bookmarked, so the backup must also hold the bookmark.
		StreamItem article = StreamItem.createDummyItem(500038);
		article.streamType = "feed";
		article.streamId = 3303;
		ServiceApiStreamItem.bookmarkItem(app.getServiceApi(), article);
		assertTrue(await(() -> bookmarked(500038), 20000));

		PreferenceFragment about = openSettings(main, 3);
		// Creating a backup shows a dialog, which must be showing.
		about.findPreference("backup_create").performClick(about.getPreferenceScreen());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settings.finish();

		// the app is emptied: both streams go
		for (String stream : StreamsApplication.getStreams().getStreamIds())
		{
			// Removes every stream, the bookmark stream included.
			ServiceApiStreams.delStream(app.getServiceApi(), stream);
		}
		assertTrue(await(() -> StreamsApplication.getStreams().size() == 0, 20000));

		about = openSettings(main, 3);
		// Manual restore asks for confirmation; the positive button starts it.
		about.findPreference("backup_restore_manual").performClick(about.getPreferenceScreen());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The restore finishes the settings screen and brings back both the feed and the bookmark.
		assertTrue(await(() -> settings.isFinishing() && StreamsApplication.getStreams().contains("feed-3303") && bookmarked(500038), 30000));
	}

	/**
	 * Reads a declared field by reflection, private ones included; a null owner reads a static
	 * field.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception
	{
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private boolean bookmarked(long id)
	{
		// Bookmarks live in the stream saved--1. An item counts only when that stream exists and
		// the bookmark DAO lists its id for it.
		Stream bookmarks = StreamsApplication.getStream("saved--1");
		return bookmarks != null && app.getDAO(true).bookmarkDAO.getStreamItems(bookmarks).contains(id);
	}

	@Test
	public void hiddenSettingsFromThreeLongPressesAddAStreamByItsId() throws Exception
	{
		MainActivity main = startMain(3305);
		// Action 34 must be pressed three times: after two presses nothing has started, and the
		// third starts the hidden settings with simple set to true.
		main.onActionItemPressed(34);
		main.onActionItemPressed(34);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onActionItemPressed(34);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("simple", false));
		TPTPreferencesActivity tpt = Robolectric.buildActivity(TPTPreferencesActivity.class, intent).setup().get();
		// The simple variant leaves out sendAppState.
		assertNull(tpt.findPreference("sendAppState"));

		tpt.findPreference("addStreamManually").performClick(tpt.getPreferenceScreen());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_stream_id)).setText("3306");
		// The add button must add feed-3306 and fetch that feed.
		dialog.findViewById(R.id.add_stream_add_button).performClick();
		assertTrue(await(() -> StreamsApplication.getStreams().contains("feed-3306")
				&& !StubServer.calls("/api/stream/feed/3306.json").isEmpty(), 20000));
	}

	@Test
	public void appStateFromTheFullHiddenSettingsReachesTheReportServer() throws Exception
	{
		MainActivity main = startMain(3307);
		// Action item 1 opens StoreActivity's search.
		main.onActionItemPressed(1);
		StoreActivity search = Robolectric.buildActivity(StoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Lets the search screen's delayed setup run before the text is entered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		((TextView) search.findViewById(R.id.search_text)).setText("qqq tpt");
		// Searching for this exact text starts TPTPreferencesActivity instead of a search, with
		// simple false, the full hidden settings.
		search.findViewById(R.id.searchactivity_searchbutton).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("simple", true));
		TPTPreferencesActivity tpt = Robolectric.buildActivity(TPTPreferencesActivity.class, intent).setup().get();

		tpt.findPreference("sendAppState").performClick(tpt.getPreferenceScreen());
		// Sending the app state finishes the screen; the report goes out in the background.
		assertTrue(tpt.isFinishing());
		assertTrue(await(() -> !StubServer.calls("reports.example/api/exceptionReport").isEmpty(), 20000));
		Map<String, String> report = StubServer.calls("reports.example/api/exceptionReport").get(0);
		assertEquals("Android: send app state", report.get("subject"));
		// The report's info must hold "sid: " followed by Settings.getUDID().
		assertTrue(report.get("info").contains("sid: " + Settings.getUDID()));
	}
}
