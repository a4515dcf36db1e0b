/*
 * Exercises sharing from the main and details screens, links arriving from other apps, and the
 * read-later logins, all against StubServer. The server's recorded calls are counted only from the
 * index seen, taken in setUp. Every activity is built through start(), which records its
 * controller so tearDown can take each one through pause, stop and destroy before DeviceHost shuts
 * down. pick chooses a target in the latest share dialog and returns what that choice starts;
 * logIn drives ReadLaterLoginActivity to a finish or an error toast; calls filters the log by path
 * or host plus path. installSendApp registers an ACTION_SEND activity with the shadow package
 * manager, giving the app exactly one share target.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;
import com.fendelix.streams.util.ShareUtil.ShareTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Sharing (J27), receiving shared links (J28) and the read-later logins (J29), from the main
 * screen against the stand-in server, Instapaper and Read It Later.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest
{
	private String server;
	/**
	 * Set by startMain; the screen most tests act on.
	 */
	private MainActivity main;
	/**
	 * Index into StubServer's cumulative call log at which this test began. It is static because
	 * calls() is static.
	 */
	private static int seen;
	/**
	 * Controllers of every activity built through start(). The list is static so the static
	 * helpers can add to it, and tearDown clears it.
	 */
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception
	{
		DeviceHost.boot();
		server = StubServer.start();
		// Taken after boot and server start, so calls made before the test are not counted.
		seen = StubServer.calls("").size();
		// boarding done, as BoardingActivity records it
		Settings.setLastTutorialVersion(4);
	}

	/** The activities go as they do when the app's process ends; then its services. */
	@After
	public void tearDown()
	{
		for (ActivityController<? extends Activity> controller : started)
		{
			try
			{
				// Takes each activity down in the order the lifecycle needs.
				controller.pause().stop().destroy();
			}
			catch (RuntimeException e)
			{
				// one that is already gone
			}
		}
		// Without clearing, the static list would keep the controllers of earlier tests.
		started.clear();
		DeviceHost.shutdown();
	}

	@Test
	public void shareArticleToInstapaperLogsInAndSendsIt() throws Exception
	{
		DetailsActivity details = openFirstArticle();
		// Action item 2 opens the share dialog.
		details.onActionItemPressed(2);
		// While logged out, picking the service starts the login activity, with system naming the
		// service.
		Intent login = pick(details, "Instapaper");
		assertEquals("instapaper", login.getStringExtra("system"));

		Activity loginActivity = logIn(login, "anna@example.com", "tulip");
		assertTrue(loginActivity.isFinishing());
		assertTrue(Instapaper.isLoggedIn());
		// The login's result intent is handed back to the details screen so the waiting share goes
		// on.
		shadowOf(details).receiveResult(login, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());

		// The article 500001 page served by StubServer, the URL the share must send.
		String url = "http://" + server + "/pages/a/500001.html";
		// Exactly one add request must reach the service, carrying the URL, title and username.
		assertTrue(DeviceHost.waitUntil(() -> calls("www.instapaper.com/api/add").size() == 1, 10000));
		Map<String, String> add = calls("www.instapaper.com/api/add").get(0);
		assertEquals(url, add.get("url"));
		assertEquals("Parliament passes new budget after late-night vote", add.get("title"));
		assertEquals("anna@example.com", add.get("username"));
		assertTrue(DeviceHost.waitUntil(() -> details.getString(R.string.instapaper_sent).equals(ShadowToast.getTextOfLatestToast()), 5000));

		// logged in now: the next share goes out directly
		details.onActionItemPressed(2);
		// Once logged in, the pick starts no activity, so pick returns null after its 3 s wait and
		// the add request goes out directly.
		assertEquals(null, pick(details, "Instapaper"));
		assertTrue(DeviceHost.waitUntil(() -> calls("www.instapaper.com/api/add").size() == 2, 10000));
	}

	@Test
	public void readItLaterLoginWithEmptyPasswordShowsTheServiceError() throws Exception
	{
		DetailsActivity details = openFirstArticle();
		details.onActionItemPressed(2);
		Intent login = pick(details, "Pocket");
		assertEquals("readitlater", login.getStringExtra("system"));

		// An empty password is rejected by the service, so logIn returns on the error toast
		// instead of a finish.
		Activity loginActivity = logIn(login, "reader", "");
		// The toast reads the error title, then ": ", then the wrong-password text.
		String expected = loginActivity.getString(R.string.error_title_error) + ": " + loginActivity.getString(R.string.logindialog_error_wrong_password);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		assertFalse(loginActivity.isFinishing());
		assertFalse(ReadItLater.isLoggedIn());
		// Exactly one auth call is made, and it is refused.
		assertEquals(1, calls("readitlaterlist.com/v2/auth").size());
	}

	@Test
	public void shareAppFromMenuSendsShortLinkToInstalledApp() throws Exception
	{
		installSendApp("com.google.android.gm", "Gmail");
		startMain(null);
		// Action item 23 shares the app itself.
		main.onActionItemPressed(23);
		// one target: shared at once, after the shortener answered
		assertTrue(DeviceHost.waitUntil(() -> calls("short.newsreader.example/").size() == 1, 10000));
		Intent[] sent = new Intent[1];
		// A one-slot array lets the lambda keep the intent it polled, since getNextStartedActivity
		// takes it off the queue.
		assertTrue(DeviceHost.waitUntil(() -> (sent[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_SEND, sent[0].getAction());
		assertEquals("com.google.android.gm", sent[0].getComponent().getPackageName());
		// The text doubles as the failure message so a mismatch shows what was sent.
		assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT), sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("http://shortlink.example/"));
		// the short link, fetched from the stand-in, leads to the shared page
		HttpURLConnection link = (HttpURLConnection) new URL(sent[0].getStringExtra(Intent.EXTRA_TEXT).split(" ")[0]).openConnection();
		// Redirects are not followed, so the 301 and its Location can be checked against
		// URLBuilder.appShareURL().
		link.setInstanceFollowRedirects(false);
		assertEquals(301, link.getResponseCode());
		assertEquals(URLBuilder.appShareURL(), link.getHeaderField("Location"));
		assertEquals(main.getString(R.string.share_app_title), sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareStreamRenamedWithADollarFromItsQuickActionsSendsItsTitle() throws Exception
	{
		installSendApp("com.google.android.gm", "Gmail");
		startMain(null);
		// The stream is added for the quick actions to find.
		ServiceApiStreams.addStream(main.getServiceApi(), new Stream(3274, "feed", "Huffington Post"), true);
		// renamed in Stream Studio, opened from the stream's quick actions
		streamAction("feed-3274", main.getString(R.string.streamaction_edit), 0);
		StreamStudioActivity studio = start(StreamStudioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		List<View> title = new ArrayList<View>();
		// Waits for the editable title row, then clicks it to start the rename screen.
		assertTrue(DeviceHost.waitUntil(() -> find(studio.getWindow().getDecorView(), v -> v.getId() == R.id.listitem_edit, title).size() > 0, 5000));
		title.get(0).performClick();
		Intent rename = shadowOf(studio).getNextStartedActivity();
		SimpleTextEditActivity edit = start(SimpleTextEditActivity.class, rename).setup().get();
		((EditText) edit.findViewById(R.id.simpletextedit_edit)).setText("Deals $5");
		edit.findViewById(R.id.simpletextedit_button_ok).performClick();
		// The edit screen's result is handed back to the studio by hand, as Robolectric does not
		// route it.
		shadowOf(studio).receiveResult(rename, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// The share action is found by title or by the share icon.
		streamAction("feed-3274", main.getString(R.string.streamaction_share), R.drawable.ic_share);
		// one target: shared at once, after the shortener answered
		Intent[] sent = new Intent[1];
		assertTrue(DeviceHost.waitUntil(() -> (sent[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
		assertEquals("com.google.android.gm", sent[0].getComponent().getPackageName());
		// The "$5" in the new name must appear unchanged in both the subject and the text.
		assertEquals("Deals $5", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
		String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Have a look at the stream Deals $5\n\nhttp://shortlink.example/"));
	}

	@Test
	public void linkSharedFromAnotherAppGoesToReadItLater() throws Exception
	{
		String url = "http://" + server + "/pages/recipe.html";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Bread").putExtra(Intent.EXTRA_TEXT, url);
		// An ACTION_SEND text/plain intent must resolve to MainActivity through its intent
		// filters.
		assertEquals(MainActivity.class.getName(), resolve(send));
		// Started with the shared link, the main screen shows the share dialog that pick reads.
		startMain(send);
		Intent login = pick(main, "Pocket");
		Activity loginActivity = logIn(login, "reader", "tulip");
		assertTrue(ReadItLater.isLoggedIn());
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
		// After login, exactly one add request carries the shared URL and the subject as its
		// title.
		assertTrue(DeviceHost.waitUntil(() -> calls("readitlaterlist.com/v2/add").size() == 1, 10000));
		assertEquals(url, calls("readitlaterlist.com/v2/add").get(0).get("url"));
		assertEquals("Bread", calls("readitlaterlist.com/v2/add").get(0).get("title"));

		// settings: only the Read It Later logout is offered, and it logs out
		PreferencesActivity prefs = start(PreferencesActivity.class, new Intent(main, PreferencesActivity.class)
			.putExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.PrefsFragment.class.getName())
			.putExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, android.os.Bundle.forPair("pref-resource", "preferences_accounts"))).setup().get();
		// The accounts page is opened directly through EXTRA_SHOW_FRAGMENT with pref-resource
		// preferences_accounts; its fragment is the only one attached.
		PreferencesActivity.PrefsFragment fragment = (PreferencesActivity.PrefsFragment) prefs.getFragmentManager().getFragments().get(0);
		assertFalse(fragment.findPreference("instapaper_logout").isEnabled());
		assertTrue(fragment.findPreference("readitlater_logout").isEnabled());
		// The click goes through the screen's onItemClick at the preference's adapter position, as
		// a list tap would; null is passed for the list and the view.
		fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, "readitlater_logout"), 0);
		assertFalse(ReadItLater.isLoggedIn());
	}

	@Test
	public void facebookAppLinkIsBookmarkedAndOpenedInSavedStream() throws Exception
	{
		String url = "http://" + server + "/pages/a/500003.html";
		// An action with the link as data must resolve to MainActivity.
		Intent action = new Intent("com.facebook.application.YOUR_FACEBOOK_APP_ID", Uri.parse(url));
		assertEquals(MainActivity.class.getName(), resolve(action));
		startMain(action);
		Intent[] opened = new Intent[1];
		// The link must be saved and opened in DetailsActivity on the saved stream as item 500003.
		assertTrue(DeviceHost.waitUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null, 15000));
		assertEquals(DetailsActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals("saved", opened[0].getStringExtra("streamType"));
		assertEquals(500003L, opened[0].getLongExtra("itemId", -1));
		// Exactly one remoteURL call, the request that turns the link into an item.
		assertEquals(1, calls("/api/remoteURL.json").size());
	}

	// ---------------------------------------------------------------------------------------

	/** Starts the main screen and waits until it has loaded (the empty screen's featured streams). */
	private void startMain(Intent intent) throws Exception
	{
		main = start(MainActivity.class, intent).setup().get();
		// The featuredStreams request shows the main screen has begun loading.
		assertTrue(DeviceHost.waitUntil(() -> calls("/api/featuredStreams.json").size() > 0, 10000));
	}

	/** Main screen with the Huffington Post feed (added as boarding adds it), refreshed; a card tap. */
	private DetailsActivity openFirstArticle() throws Exception
	{
		startMain(null);
		ServiceApiStreams.addStream(main.getServiceApi(), new Stream(3274, "feed", "Huffington Post"), true);
		// Waits until the stream has a position in the main adapter's stream list.
		assertTrue(DeviceHost.waitUntil(() -> main.adapter.getStreamPosInStreamList("feed-3274") >= 0, 30000));
		main.onActionItemPressed(6);	// refresh
		List<View> cards = new ArrayList<View>();
		// Cards are found by the item id tag; the first card opens article 500001.
		assertTrue(DeviceHost.waitUntil(() -> find(main.getWindow().getDecorView(), v -> v.getTag(R.id.tag_card_itemid) != null, cards).size() > 0, 20000));
		cards.get(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(500001L, intent.getLongExtra("itemId", -1));
		return start(DetailsActivity.class, intent).setup().get();
	}

	/** Opens the quick actions of the stream's row on the main screen and clicks the action with this title (or, in the title bar, icon). */
	private void streamAction(String identifier, String title, int icon) throws Exception
	{
		List<View> options = new ArrayList<View>();
		// Finds the options button whose tag is the Stream with this identifier.
		assertTrue(DeviceHost.waitUntil(() -> find(main.findViewById(R.id.main_streams_list), v -> v.getId() == R.id.stream_list_row_options
			&& v.getTag() instanceof Stream && ((Stream) v.getTag()).getIdentifier().equals(identifier), options).size() > 0, 30000));
		options.get(0).performClick();
		// The quick-action popup is shared with MainScreenJobsTest's helper; pumping afterwards
		// lets the chosen action run.
		MainScreenJobsTest.clickPopup(title, icon);
		DeviceHost.pump();
	}

	/** Picks the share target with this title in the share dialog; returns the started intent. */
	private static Intent pick(Activity activity, String title) throws Exception
	{
		// The latest alert dialog must be the share dialog, whose items are ShareTargets.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((ShareTarget) list.getAdapter().getItem(i)).title.equals(title))
			{
				while (shadowOf(activity).getNextStartedActivity() != null)
				{
					// only what the pick starts counts
				}
				// Clicks the row as a list tap would, firing the dialog's item listener.
				shadowOf(list).performItemClick(i);
				// the link may be shortened first
				Intent[] next = new Intent[1];
				// Waits up to 3 s. If nothing starts, next[0] stays null and null is returned,
				// which the logged-in case relies on.
				DeviceHost.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000);
				return next[0];
			}
		}
		// No row has this title.
		throw new AssertionError("no share target " + title);
	}

	/** Fills in the login dialog and presses its login button; waits for the service's answer. */
	private static Activity logIn(Intent intent, String username, String password) throws Exception
	{
		ReadLaterLoginActivity login = start(ReadLaterLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.activity_logindialog_username)).setText(username);
		((EditText) login.findViewById(R.id.activity_logindialog_password)).setText(password);
		List<View> buttons = new ArrayList<View>();
		// The login button is found by its text, not its id.
		find(login.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(login.getString(R.string.streamlogin_button_login)), buttons);
		buttons.get(0).performClick();
		String error = login.getString(R.string.error_title_error);
		// Ends when the activity finishes or a toast starts with the error title; String.valueOf
		// turns a missing toast into "null" instead of throwing.
		assertTrue(DeviceHost.waitUntil(() -> login.isFinishing() || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error), 20000));
		return login;
	}

	/** The stand-in's requests since this test began whose host+path or path starts so. */
	private static List<Map<String, String>> calls(String prefix)
	{
		List<Map<String, String>> all = StubServer.calls("");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Skips the calls made before this test. A call matches when its path or host plus path
		// starts with the prefix, so "/api/..." and "host/path" forms both work, and the empty
		// prefix matches all.
		for (Map<String, String> call : all.subList(seen, all.size()))
		{
			if (call.get(":path").startsWith(prefix) || (call.get(":host") + call.get(":path")).startsWith(prefix))
				found.add(call);
		}
		return found;
	}

	private static void installSendApp(String packageName, String label)
	{
		// The activity's class is the package name plus ".Send".
		ComponentName component = new ComponentName(packageName, packageName + ".Send");
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// The type is a fixed literal, so the checked exception is rethrown unchecked.
			filter.addDataType("text/plain");
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			throw new IllegalStateException(e);
		}
		pm.addIntentFilterForActivity(component, filter);
	}

	private static String resolve(Intent intent)
	{
		// The class name of the activity the package manager picks for this intent.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	private static int indexOf(PreferencesActivity.PrefsFragment fragment, String key)
	{
		android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
		// Position in the screen's root adapter, the same position onItemClick takes; -1 when the
		// key is not there.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
		{
			if (key.equals(((android.preference.Preference) screen.getRootAdapter().getItem(i)).getKey()))
				return i;
		}
		return -1;
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Recorded so tearDown can take it down.
		started.add(controller);
		return controller;
	}

	private static List<View> find(View v, java.util.function.Predicate<View> test, List<View> out)
	{
		// Depth-first search that adds every view passing the test, parents before their children,
		// and returns out for chaining.
		if (test.test(v))
			out.add(v);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), test, out);
		}
		return out;
	}
}
