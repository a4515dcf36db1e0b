/*
 * Drives the launcher and boarding activities under Robolectric against a stub server. It checks
 * first-run boarding, refreshing one or all streams, paging, hiding read articles, the main menu's
 * intents, the what's-new and tutorial pages, error dialogs, action-bar hiding, the rate prompt,
 * event delivery and database-error reports. Most tests open the main screen through start, which
 * records the tutorial as seen, adds streams through the service API and waits until their cards
 * show. Assertions read the screen by walking the view tree. Every wait goes through until, which
 * advances the main looper 100 ms per poll so posted work can run.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.widgets.StreamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * The program's start: first-run boarding and the jobs of the main screen, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenJobsTest
{
	/**
	 * Shared by the tests and helpers: start and rateDialogOnStart reassign it, so a later pause,
	 * resume or restart acts on the activity built last.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		// Paired with the shutdown in tearDown, so every test runs between one boot and one
		// shutdown of DeviceHost.
		DeviceHost.boot();
	}

	@After
	public void tearDown()
	{
		DeviceHost.shutdown();
	}

	@Test
	public void boardingPicksStreamsThatTheMainScreenThenShows() throws Exception
	{
		// The launcher is built without start, so no tutorial version is recorded and it is
		// expected to launch boarding first.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BoardingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("boarding", intent.getStringExtra("mode"));

		// Boarding is built from the very intent the launcher started, so its "boarding" mode
		// extra carries over.
		ActivityController<BoardingActivity> boardingController = Robolectric.buildActivity(BoardingActivity.class, intent).setup();
		BoardingActivity boarding = boardingController.get();
		assertTrue(until(() -> boarding.findViewById(R.id.activity_boarding_splash).getVisibility() == View.GONE, 30000));
		GridView grid = (GridView) boarding.findViewById(R.id.fragment_boarding_streams_grid);
		// Waits for all five category tiles, since clicking before they are laid out would miss
		// them.
		assertTrue(until(() -> grid.getChildCount() == 5, 20000));
		// News, Tech & Gadgets and Social networks come preselected: keep only Tech & Gadgets
		for (String name : new String[] { "News", "Social networks" })
		{
			// Every child is checked against the name, and a match is clicked with its position
			// also passed as the id.
			for (int position = 0; position < grid.getChildCount(); position++)
			{
				if (find(grid.getChildAt(position), name) != null)
					grid.performItemClick(grid.getChildAt(position), position, position);
			}
		}
		// Next is pressed every 500 ms of looper time until boarding finishes itself.
		while (!boarding.isFinishing())
		{
			boarding.findViewById(R.id.activity_boarding_next).performClick();
			later(500);
		}
		boardingController.pause().stop().destroy();
		// The result is RESULT_CANCELED with no data, so the streams the main screen shows
		// afterwards come from what boarding stored, not from a returned result.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);

		assertTrue(until(() -> cards(main, "tag-3023").size() > 0 && cards(main, "tag-3607").size() > 0, 30000));
		List<String> shown = shownStreams(main);
		// Sorted because the order of the rows on screen is not part of the check.
		Collections.sort(shown);
		assertEquals(Arrays.asList("tag-3023", "tag-3607"), shown);
		assertTrue(cards(main, "tag-3607").contains("Android update brings new privacy controls"));
		// A recorded request for the stream's path shows the cards were fetched from the stub
		// server.
		assertFalse(StubServer.calls("/api/stream/tag/3607").isEmpty());
	}

	@Test
	public void refreshOfOneStreamFetchesNewerArticles() throws Exception
	{
		MainActivity main = start(new Stream(9006, "tag", ""));
		String title = "Late goal wins the cup final";
		// The article is published only after start has finished loading, so it can appear only
		// through the refresh below.
		StubServer.publish(3306, title);
		assertFalse(cards(main, "tag-9006").contains(title));

		row(main, "tag-9006").findViewById(R.id.stream_list_row_options).performClick();
		// If the action's title is not found as text, clickPopup falls back to the refresh icon,
		// which covers an icon-only entry in the popup's icon bar.
		clickPopup(main.getString(R.string.streamaction_refresh), R.drawable.ic_refresh);
		assertTrue(until(() -> cards(main, "tag-9006").contains(title), 20000));
		// The refreshed article is expected as the leftmost card, ahead of the older ones.
		assertEquals(title, cards(main, "tag-9006").get(0));
	}

	@Test
	public void refreshAllFromTheMenuAndWhenTheAppComesBack() throws Exception
	{
		// Turns on the refresh at app start that the second half of this test relies on.
		Settings.prefs.edit().putBoolean("userprefs_refresh_allnets_refresh_on_app_start", true).commit();
		MainActivity main = start(new Stream(9007, "tag", ""));
		StubServer.publish(3307, "Festival opens with a silent film");
		main.onActionItemPressed(6);
		assertTrue(until(() -> cards(main, "tag-9007").contains("Festival opens with a silent film"), 20000));

		// the user leaves the app and comes back
		assertTrue(until(() -> !StreamUpdater.isStreamUpdatingOrGettingMore("tag-9007"), 20000));
		// Pause and stop, then restart and resume, stand for leaving and coming back; the article
		// published in between can only arrive through the refresh on return.
		controller.pause().stop();
		StubServer.publish(3307, "Director wins the jury prize");
		controller.restart().resume();
		assertTrue(until(() -> cards(main, "tag-9007").contains("Director wins the jury prize"), 20000));
	}

	@Test
	public void scrollingToTheEndOfARowLoadsMoreArticles() throws Exception
	{
		MainActivity main = start(new Stream(3023, "tag", ""));
		// The card count and the number of older-page requests are taken before scrolling, so both
		// later checks compare against them.
		int shown = cards(main, "tag-3023").size();
		int pages = olderPages("/api/stream/tag/3023");
		StreamView row = streamViews(main.getWindow().getDecorView(), new ArrayList<StreamView>()).get(0);
		// Scrolls horizontally by the width of the row's first child.
		row.scrollTo(row.getChildAt(0).getWidth(), 0);
		assertTrue(until(() -> cards(main, "tag-3023").size() > shown, 20000));
		assertTrue(olderPages("/api/stream/tag/3023") > pages);
	}

	/** Requests for articles older than those the app has ("before"). */
	private static int olderPages(String path)
	{
		// Counts only calls whose parameters hold "before"; for calls [{}, {before=…}, {before=…}]
		// it returns 2.
		int n = 0;
		for (java.util.Map<String, String> call : StubServer.calls(path))
		{
			if (call.containsKey("before"))
				n++;
		}
		return n;
	}

	@Test
	public void readArticlesAreHiddenOnceTheStreamIsMarkedReadAndAClearedStreamIsEmpty() throws Exception
	{
		MainActivity main = start(new Stream(9004, "tag", ""));
		// The same action toggles hiding read articles: on after this press, off after the second
		// one.
		main.onActionItemPressed(7);
		assertTrue(Settings.hideReadArticles());
		// Cards still show here because nothing in the stream is marked read yet.
		later(500);
		assertFalse(cards(main, "tag-9004").isEmpty());

		row(main, "tag-9004").findViewById(R.id.stream_list_row_options).performClick();
		// An icon of 0 means the action is expected to be found by its title text.
		clickPopup(main.getString(R.string.streamaction_mark_as_read), 0);
		assertTrue(until(() -> cards(main, "tag-9004").isEmpty(), 20000));

		main.onActionItemPressed(7);
		assertFalse(Settings.hideReadArticles());
		assertTrue(until(() -> !cards(main, "tag-9004").isEmpty(), 20000));

		// with the advanced features on, the stream's menu also clears it (the action is titled by its id)
		Settings.prefs.edit().putBoolean("advanced_features", true).commit();
		row(main, "tag-9004").findViewById(R.id.stream_list_row_options).performClick();
		clickPopup("tag-9004", 0);
		assertTrue(until(() -> cards(main, "tag-9004").isEmpty(), 20000));
	}

	@Test
	public void mainMenuOpensHelpRateTellFriendsAndFeedback() throws Exception
	{
		// Started with no streams, since only the menus are used.
		MainActivity main = start();
		main.onActionItemPressed(8);
		clickPopup(main.getString(R.string.heart_rate_app), 0);
		// The started intent's data is expected to end with the store details page for the app's
		// package.
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("details?id=com.fendelix.streams"));

		// a phone with two apps that share text
		for (String app : new String[] { "com.example.mail", "com.example.sms" })
		{
			// Each fake share target gets a package, an activity name, application info and a
			// label, and is registered for plain-text ACTION_SEND.
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Send";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app;
			info.nonLocalizedLabel = app;
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		main.onActionItemPressed(8);
		clickPopup(main.getString(R.string.heart_tell_friends), 0);
		android.app.AlertDialog share = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// The share chooser lists exactly the two registered targets.
		assertEquals(2, share.getListView().getAdapter().getCount());

		main.onActionItemPressed(8);
		clickPopup(main.getString(R.string.main_menu_help), 0);
		// Help opens a second popup, and clickPopup always reads the latest one, so the tutorial
		// entry is found there.
		clickPopup(main.getString(R.string.heart_show_tutorial), 0);
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		assertEquals(BoardingActivity.class.getName(), tutorial.getComponent().getClassName());
		assertEquals("tutorial", tutorial.getStringExtra("mode"));

		// A different action item opens the popup that holds the FAQ and feedback entries.
		main.onActionItemPressed(25);
		clickPopup(main.getString(R.string.heart_faq), 0);
		Intent faq = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://about.newsreader.example/faq-android/", faq.getDataString());

		main.onActionItemPressed(25);
		clickPopup(main.getString(R.string.heart_feedback), 0);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("android-feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void tutorialAndWhatsNewShowTheirPagesOnly() throws Exception
	{
		// an existing user from before the web sync: the launcher shows what's new, once
		Settings.prefs.edit().putInt("appStarts", 5).commit();
		// Five earlier starts with tutorial version 2 recorded stand for a user from before web
		// sync, who should see only the web-sync page.
		Settings.setLastTutorialVersion(2);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("updatewebsync", intent.getStringExtra("mode"));
		assertEquals(1, pages(intent));
		BoardingActivity web = Robolectric.buildActivity(BoardingActivity.class, intent).setup().get();
		assertEquals(web.getString(R.string.boarding_info_web_title), ((TextView) web.findViewById(R.id.fragment_boarding_info_title)).getText().toString());
		// The full tutorial, by contrast, has two pages.
		assertEquals(2, pages(BoardingActivity.createIntentForTutorial(controller.get())));
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A second launch starts nothing, which shows the what's-new page appears once.
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void aMissingCardIsReportedAndClosesTheApp() throws Exception
	{
		// Removed external storage makes the launcher show an error instead of starting boarding.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_sdcard_missing), shadowOf(dialog).getMessage().toString());
		// The failure is also sent as an exception report, which the stub server records.
		assertTrue(until(() -> !StubServer.calls("reports.example/api/exceptionReport").isEmpty(), 20000));
		// Pressing the positive button is expected to finish the activity once the looper has run.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		later(100);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theActionBarScrollsAwayOnlyWhenSetToHideAlways() throws Exception
	{
		// Three streams give the list enough rows to scroll.
		MainActivity main = start(new Stream(9004, "tag", ""), new Stream(9006, "tag", ""), new Stream(9007, "tag", ""));
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.main_streams_list);
		View bar = main.findViewById(R.id.main_action_bar);
		// A top of -60 moves the first row 60 pixels up; with the default setting the bar must
		// stay at zero.
		scrolled(list, -60);
		assertEquals(0f, bar.getTranslationY(), 0f);

		// The list is put back at the top before the setting changes, so the next scroll starts
		// from the same place.
		scrolled(list, 0);
		Settings.prefs.edit().putString("show_action_bar", "hidealways").commit();
		// The new action-bar setting is expected to take effect after a resume.
		controller.pause().resume();
		scrolled(list, -60);
		assertTrue(bar.getTranslationY() < 0f);
	}

	/** Scrolls the list so its first row's top is at top, and draws it as the next frame would. */
	private static void scrolled(android.widget.ListView list, int top)
	{
		list.setSelectionFromTop(0, top);
		later(100);
		// EXACTLY specs at the current size keep the list's bounds while forcing the measure and
		// layout pass that applies the pending position.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Drawing into a bitmap the size of the list runs the draw pass a real frame would.
		list.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.getWidth(), list.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		later(100);
	}

	@Test
	public void aFrequentUserIsAskedOnceToRateTheApp() throws Exception
	{
		// the app's record of a user who starts it daily and last did 20 minutes ago
		Settings.setLastTutorialVersion(4);
		long now = System.currentTimeMillis();
		Settings settings = ((com.fendelix.streams.StreamsApplication) RuntimeEnvironment.getApplication()).getSettings();
		// Last start 20 minutes ago and one day between starts on average, the record of a daily
		// user.
		settings.lastAppStart = now - 20 * 60 * 1000;
		settings.averageTimeBetweenAppStarts = 24f * 3600 * 1000;
		// installTime is stored in seconds: now / 1000 minus 5 × 24 × 3600 = 432000 seconds puts
		// the install five days back, and the prompt must not show yet.
		Settings.prefs.edit().putLong("installTime", now / 1000 - 5 * 24 * 3600).commit();
		assertFalse(rateDialogOnStart());

		// Eleven days back the prompt is expected, and the launcher is built directly so its
		// dialog can be clicked.
		Settings.prefs.edit().putLong("installTime", now / 1000 - 11 * 24 * 3600).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_rate_app_rate).performClick();
		assertTrue(shadowOf(controller.get()).getNextStartedActivity().getDataString().endsWith("details?id=com.fendelix.streams"));
		controller.pause().stop().destroy();
		// After rating once, a further start must not ask again.
		assertFalse(rateDialogOnStart());
	}

	private boolean rateDialogOnStart()
	{
		// Reassigns the shared controller and destroys it afterwards, so the caller gets a closed
		// activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// getLatestDialog can return an earlier dialog, so it must also be showing and contain the
		// rate button to count.
		boolean shown = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_rate_app_rate) != null;
		controller.pause().stop().destroy();
		return shown;
	}

	@Test
	public void streamEventsReachTheRegisteredActivityAndItsFragmentsOnly() throws Exception
	{
		// Boarding is built directly, with the application as context, without passing through the
		// launcher.
		ActivityController<BoardingActivity> boardingController = Robolectric.buildActivity(BoardingActivity.class, BoardingActivity.createIntentForBoarding(RuntimeEnvironment.getApplication())).setup();
		BoardingActivity boarding = boardingController.get();
		GridView grid = (GridView) boarding.findViewById(R.id.fragment_boarding_streams_grid);
		assertTrue(until(() -> grid.getChildCount() == 5, 30000));
		// Adding the sports stream through the service API is expected to mark its category
		// selected in the grid.
		ServiceApiStreams.addStream(boarding.getServiceApi(), new Stream(9006, "tag", ""), true);
		assertTrue(until(() -> selected(grid, "Sports"), 20000));

		// paused, the activity is unregistered: the fragment hears nothing
		boardingController.pause();
		ServiceApiStreams.addStream(boarding.getServiceApi(), new Stream(9004, "tag", ""), true);
		ServiceApiStreams.addStream(boarding.getServiceApi(), new Stream(9012, "tag", ""), true);
		// Waiting until the application holds the last stream shows both additions were handled
		// before the grid is checked.
		assertTrue(until(() -> boarding.getStreamsApplication().hasStream("tag-9012"), 20000));
		later(500);
		assertFalse(selected(grid, "Science"));
	}

	/** A boarding category is drawn selected (dark title on the active background). */
	private static boolean selected(GridView grid, String name)
	{
		// The first tile whose title matches decides the result; a name with no tile gives false.
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			TextView title = (TextView) find(grid.getChildAt(i), name);
			if (title != null)
				return title.getCurrentTextColor() == 0xff242424;
		}
		return false;
	}

	@Test
	public void aDatabaseBrokenInTheLastRunIsReportedAtTheNextStartUnlessStale() throws Exception
	{
		// A recorded tutorial version keeps the launcher from starting boarding.
		Settings.setLastTutorialVersion(4);
		// what the app's DAO leaves behind when it had to delete a broken database and exit
		java.io.FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("dberror", 0);
		out.write("could not write to database".getBytes());
		out.close();
		java.io.File marker = RuntimeEnvironment.getApplication().getFileStreamPath("dberror");
		// A marker ten minutes old is treated as stale: it is deleted and no dialog shows.
		marker.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(marker.exists());
		assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
		controller.pause().stop().destroy();

		// A fresh marker is reported, and the dialog's message ends with the text written into the
		// file.
		out = RuntimeEnvironment.getApplication().openFileOutput("dberror", 0);
		out.write("could not write to database".getBytes());
		out.close();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Error: could not write to database"));
	}

	/** The number of pages a boarding intent shows. */
	private static int pages(Intent intent) throws Exception
	{
		// A throwaway BoardingActivity is built from the intent, its pager's page count is read,
		// and the activity is destroyed.
		ActivityController<BoardingActivity> boarding = Robolectric.buildActivity(BoardingActivity.class, intent).setup();
		int count = ((android.support.v4.view.ViewPager) boarding.get().findViewById(R.id.activity_boarding_fragment_pager)).getAdapter().getCount();
		boarding.pause().stop().destroy();
		return count;
	}

	/** Starts the launcher with boarding recorded as done, then adds the streams as boarding does. */
	private MainActivity start(final Stream... streams) throws Exception
	{
		// Recording tutorial version 4 keeps the launcher from starting boarding.
		Settings.setLastTutorialVersion(4);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = controller.get();
		for (Stream stream : streams)
		{
			ServiceApiStreams.addStream(main.getServiceApi(), stream, true);
		}
		// Passes only when every stream has at least one card and none is still updating or
		// getting more, within 30 seconds overall.
		assertTrue(until(() -> {
			for (Stream stream : streams)
			{
				if (cards(main, stream.getIdentifier()).isEmpty() || StreamUpdater.isStreamUpdatingOrGettingMore(stream.getIdentifier()))
					return false;
			}
			return true;
		}, 30000));
		return main;
	}

	/** Lets the main looper's clock run on, as it does on a device. */
	private static void later(long millis)
	{
		// idleFor moves the looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static boolean until(final Callable<Boolean> condition, long millis) throws Exception
	{
		// Each poll first advances the looper 100 ms and then evaluates the condition; the result
		// is whatever DeviceHost.waitUntil returns for the limit in milliseconds.
		return DeviceHost.waitUntil(() -> {
			later(100);
			return condition.call();
		}, millis);
	}

	private static List<StreamView> streamViews(View view, List<StreamView> found)
	{
		// A shown StreamView with a stream is collected without looking inside it; any other
		// ViewGroup, including a hidden or stream-less StreamView, is searched further.
		if (view instanceof StreamView && view.isShown() && ((StreamView) view).getStream() != null)
			found.add((StreamView) view);
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				streamViews(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	private static List<String> shownStreams(Activity activity)
	{
		List<String> ids = new ArrayList<String>();
		for (StreamView view : streamViews(activity.getWindow().getDecorView(), new ArrayList<StreamView>()))
			ids.add(view.getStream().getIdentifier());
		return ids;
	}

	/** The row (title bar and cards) of a stream on screen. */
	private static View row(Activity activity, String stream)
	{
		for (StreamView view : streamViews(activity.getWindow().getDecorView(), new ArrayList<StreamView>()))
		{
			if (view.getStream().getIdentifier().equals(stream))
			{
				View row = view;
				// Climbs parents until the subtree holds the options button, so the row returned
				// includes the title bar; the result is null when no shown stream matches.
				while (row.findViewById(R.id.stream_list_row_options) == null)
					row = (View) row.getParent();
				return row;
			}
		}
		return null;
	}

	/** The titles of the cards shown in a stream's row, left to right. */
	private static List<String> cards(Activity activity, String stream)
	{
		List<String> titles = new ArrayList<String>();
		for (StreamView view : streamViews(activity.getWindow().getDecorView(), new ArrayList<StreamView>()))
		{
			if (view.getStream().getIdentifier().equals(stream))
				collectCards(view, titles);
		}
		return titles;
	}

	private static void collectCards(View view, List<String> titles)
	{
		// Only visible cards count, and a hidden card's children are not searched.
		if (view.getId() == R.id.card && view.getVisibility() == View.VISIBLE)
		{
			String text = ((TextView) view.findViewById(R.id.card_summary)).getText().toString();
			// Keeps the first line of the summary, trimmed: "Late goal\nThe match…" gives "Late
			// goal".
			titles.add(text.split("\n")[0].trim());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectCards(((ViewGroup) view).getChildAt(i), titles);
		}
	}

	/** Clicks the action with this title (or, in the popup's icon bar, this icon) in the popup shown last. */
	static void clickPopup(String title, int icon)
	{
		// Reads the popup window the application showed last, so a popup opened by a previous
		// click is the one searched.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View view = find(content, title);
		if (view == null)
			view = findIcon(content, icon);
		assertNotNull(title, view);
		// The matched text or icon may have no listener itself, so it climbs to the nearest
		// ancestor that has one.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		later(100);
	}

	private static View findIcon(View view, int icon)
	{
		// Matches an ImageView whose drawable was created from the given resource id.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon)
			return view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findIcon(((ViewGroup) view).getChildAt(i), icon);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View find(View view, String text)
	{
		// Depth-first search for the first TextView whose whole text equals the given string.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
