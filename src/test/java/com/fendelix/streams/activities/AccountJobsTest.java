/*
 * Drives the account features end to end against StubServer: start() boots the device and builds
 * the main screen, and login() signs in through the provider list, the OAuth WebView and the
 * redirect back to BoardingActivity. The tests then poll the requests StubServer recorded, through
 * calls(), until the app's background sync has sent what is expected. calls() keeps only requests
 * made with the present login's token, so requests left by earlier tests in the same JVM under
 * other users never count. Name order runs a_ before b_, so b_ signs in as the user a_ filled, and
 * tearDown shuts the device down after every test.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.dao.DAO;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.ServiceApiUserAccounts;
import com.fendelix.streams.util.UserAccountsUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * J30: signing in to a user account from the main menu and syncing streams, read articles and
 * bookmarks with the app's server (the stand-in), logout and deleting the account. The stand-in
 * keeps its accounts for the JVM, so the "b_" install finds what the "a_" install uploaded. The app
 * keeps its state in static fields, so each test is an install (a process) of its own: a
 * Robolectric sandbox of its own, which an instrumentation configuration of its own gives.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest
{
	/**
	 * Item id shared by a_ and b_: b_ looks it up as "fendelix-" + ARTICLE among read items and in
	 * the bookmarks stream, and requests are matched on the text "id=" + ARTICLE.
	 */
	private static final long ARTICLE = 500001;

	/**
	 * Kept so that a test can pause and resume the main screen it started; main is the activity it
	 * built, reassigned by each start().
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@After
	public void tearDown()
	{
		// An @After method runs even when the test failed, so the device is always shut down
		// before the next test boots its own.
		DeviceHost.shutdown();
	}

	/** First install: the stream list goes up at login; then an article read and bookmarked. */
	@Test
	@Config(instrumentedPackages = "install1")
	public void a_loginUploadsStreamsReadArticlesAndBookmarks() throws Exception
	{
		start();
		// Added before login so that the sync that follows login has a stream list with feed 3274
		// to upload.
		ServiceApiStreams.addStream(main.getServiceApi(), new Stream(3274, Stream.TYPE_FEED, "-"), true);
		// polled in the database: the stream list itself is loaded by the service's thread
		DAO dao = main.getStreamsApplication().getDAO(true);
		// Up to 20 s for the stream to reach the database under the identifier the next steps use.
		assertTrue(DeviceHost.waitUntil(() -> dao.streamDAO.getStreams().stream().anyMatch(s -> s.getIdentifier().equals("feed-3274")), 20000));

		login("carol");
		// The login sync is asynchronous, so this polls for up to 60 s until a streams.json
		// request with the new token has been recorded.
		assertTrue(DeviceHost.waitUntil(() -> calls("streams.json").size() > 0, 60000));
		// The uploaded list is JSON inside the "streams" parameter, so the check is a substring
		// match on its streamId field.
		assertTrue(calls("streams.json").get(0).get("streams").contains("\"streamId\":3274"));

		// Built by hand with the feed's type and id, so that getStream("feed-3274") below is the
		// stream the item belongs to.
		StreamItem item = new StreamItem();
		item.id = ARTICLE;
		item.streamType = Stream.TYPE_FEED;
		item.streamId = 3274;
		item.setTitle("Parliament passes new budget after late-night vote");
		ServiceApiStreamItem.markItemRead(main, StreamsApplication.getStream("feed-3274"), item, 0, 5000, false, "test");
		// The match is on the printed form of the recorded parameter maps, for example a map
		// {id=500001, token=...} prints with "id=500001" in it.
		assertTrue(DeviceHost.waitUntil(() -> calls("readarticles.json").toString().contains("id=" + ARTICLE), 60000));

		ServiceApiStreamItem.bookmarkItem(main.getServiceApi(), item);
		assertTrue(DeviceHost.waitUntil(() -> calls("bookmarks/add.json").toString().contains("id=" + ARTICLE), 60000));
		// the first bookmark made the bookmarks stream, which goes up with the stream list
		assertTrue(DeviceHost.waitUntil(() -> calls("streams.json").toString().contains("\"type\":\"bookmark\""), 60000));
	}

	/** A second clean install signing in as the same user gets them back; a bookmark removed goes up. */
	@Test
	@Config(instrumentedPackages = "install2")
	public void b_freshInstallGetsStreamsReadArticlesAndBookmarksBack() throws Exception
	{
		start();
		// A fresh install has no stream before login; the feed can only come back from the server.
		assertNull(StreamsApplication.getStream("feed-3274"));

		// Same user as a_, so the server returns the streams, read articles and bookmarks that a_
		// uploaded.
		login("carol");
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3274") != null, 30000));
		// the stream's settings go up under the id the server gave it
		assertTrue(DeviceHost.waitUntil(() -> calls("streamsettings.json").size() > 0, 30000));
		// The udid parameter must end with a comma followed by the id the server stored in the
		// stream under FENDELIX_USERACCOUNTS_UDID.
		assertTrue(calls("streamsettings.json").get(0).get("udid").endsWith("," + StreamsApplication.getStream("feed-3274").get(Stream.FENDELIX_USERACCOUNTS_UDID)));
		DAO dao = main.getStreamsApplication().getDAO();
		// Read articles downloaded from the server are keyed with the "fendelix-" prefix before
		// the numeric id.
		assertTrue(DeviceHost.waitUntil(() -> dao.readItemsDAO.isItemRead("fendelix-" + ARTICLE), 30000));
		assertTrue(DeviceHost.waitUntil(() -> dao.bookmarkDAO.getStreamItemIds("saved", -1).contains(ARTICLE), 60000));

		// The item is read back from the bookmark DAO, so the removal works on the downloaded copy
		// and not on a hand-built item.
		ServiceApiStreamItem.unBookmarkItem(main.getServiceApi(), dao.bookmarkDAO.getItem("saved", -1, ARTICLE, false));
		assertTrue(DeviceHost.waitUntil(() -> calls("bookmarks/remove.json").toString().contains("id=" + ARTICLE), 60000));
	}

	/** Main menu "logout": log out, or switch account (log out and open the login screen). */
	@Test
	@Config(instrumentedPackages = "install3")
	public void logoutAndSwitchAccountFromTheMenu() throws Exception
	{
		start();
		login("dave");

		// Opens the logout dialog; the positive button is the plain logout.
		main.onActionItemPressed(31);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(UserAccountsUtil.isLoggedIn());
		// Logout also removes the stored credentials from the preferences, not only the in-memory
		// login.
		assertFalse(Settings.prefs.contains("useraccount_credentials"));

		// Signs in again as the same user, since the neutral button needs a logged-in session to
		// act on.
		login("dave");
		main.onActionItemPressed(31);
		dialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(UserAccountsUtil.isLoggedIn());
		// Switching account logs out first and then starts the boarding screen with mode "login".
		assertEquals("login", shadowOf(main).getNextStartedActivity().getStringExtra("mode"));
	}

	/** Settings, accounts, "delete account": the server deletes it and the app logs out. */
	@Test
	@Config(instrumentedPackages = "install4")
	public void deleteAccountFromTheSettings() throws Exception
	{
		start();
		login("erin");
		// Saved before the deletion because the check below reads StubServer directly instead of
		// through calls(), which filters on the current token.
		String token = UserAccountsUtil.getToken();

		main.onActionItemPressed(2);
		// The settings screen is built from the intent the main screen started, as the framework
		// would start it.
		PreferencesActivity headers = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		headers.onHeaderClick((PreferenceActivity.Header) headers.getListAdapter().getItem(2), 2);
		// Lets the fragment transaction of the header click commit, so that getFragments() returns
		// the header's fragment.
		DeviceHost.pump();
		PreferenceFragment fragment = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
		Preference delete = fragment.findPreference("fendelix_logout");
		// The listener is called directly because the preference is not shown as a clickable view
		// here.
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		dialogButton(DialogInterface.BUTTON_POSITIVE);

		// The deletion request and the logout run in the background, so the logout is polled for.
		assertTrue(DeviceHost.waitUntil(() -> !UserAccountsUtil.isLoggedIn(), 20000));
		assertEquals(token, StubServer.calls("/api/useraccounts/delete.json").get(0).get("token"));
	}

	/**
	 * The account is deleted from another install (its request is sent here as that install
	 * sends it): this install's next sync is refused, and the main screen, on its next resume,
	 * logs out and says so, offering the login screen.
	 */
	@Test
	@Config(instrumentedPackages = "install5")
	public void providerErrorWhenTheServerRefusesTheLogin() throws Exception
	{
		start();
		login("gina");
		// Sends the delete request itself with this login's user id and token, so the server drops
		// the account while the app still believes it is signed in.
		HttpURLConnection other = (HttpURLConnection) new URL(URLBuilder.genericURL("useraccounts/delete.json") + "&provider=google&userid="
				+ UserAccountsUtil.getUserId() + "&token=" + UserAccountsUtil.getToken()).openConnection();
		other.setRequestMethod("POST");
		// A 200 reply shows the server accepted the deletion before the app's next sync.
		assertEquals(200, other.getResponseCode());

		// The app's next sync gets refused and records a provider error; nothing logs out yet.
		assertTrue(DeviceHost.waitUntil(UserAccountsUtil::hasProviderError, 60000));
		// The check for a provider error runs on resume, so pausing and resuming the main screen
		// triggers the logout and its dialog.
		mainController.pause().resume();
		DeviceHost.pump();
		assertFalse(UserAccountsUtil.isLoggedIn());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog title names the provider the login used, here "google".
		assertTrue(shadowOf(dialog).getTitle().toString().contains("google"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("login", shadowOf(main).getNextStartedActivity().getStringExtra("mode"));
	}

	/**
	 * The sync loop's rules: nothing before the server has named the user, one step at a time
	 * (none while a step waits for its reply), and the next step once the reply closed it.
	 */
	@Test
	@Config(instrumentedPackages = "install6")
	public void syncStartsOneStepAtATime() throws Exception
	{
		// No activity is started: the service actions are built by calling UserAccountsUtil
		// directly with a ServiceApi of its own.
		StreamsApplication app = DeviceHost.boot();
		DAO dao = app.getDAO(true);
		ServiceApi api = new ServiceApi(app);
		// Logs in without any user id, so the first createServiceActions call has no user to sync
		// for and returns false.
		UserAccountsUtil.login(dao, app, new Credential("token", ""), "google");
		UserAccountsUtil.setLocalStreamsModDate(System.currentTimeMillis() - 20000);
		assertFalse(UserAccountsUtil.createServiceActions(api, app, dao, true));

		UserAccountsUtil.setUserId(7);
		// Once the user id is set, a step is created and the transfer flag goes up.
		assertTrue(UserAccountsUtil.createServiceActions(api, app, dao, true));
		assertTrue(ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff());
		// A second call while the first step waits for its reply creates nothing.
		assertFalse(UserAccountsUtil.createServiceActions(api, app, dao, true));
		long now = System.currentTimeMillis();
		long next = UserAccountsUtil.getTimestampOfNextAction(dao, app, true);
		// The next action is due 5 to 6 s later; for example with now = 1000000 the value must lie
		// in [1005000, 1006000).
		assertTrue(next >= now + 5000 && next < now + 6000);

		// Clearing the flag under the step's name "request_mod_date" stands for the reply closing
		// the step, after which the next step may start.
		ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("request_mod_date");
		assertTrue(UserAccountsUtil.createServiceActions(api, app, dao, true));
	}

	/** Main menu "refresh" while logged in: a strip shows the sync's progress, 100% at its end, then goes. */
	@Test
	@Config(instrumentedPackages = "install7")
	public void refreshShowsTheSyncNotificationBar() throws Exception
	{
		start();
		login("hank");
		// right after one of the syncs that come every 5 s has ended: one asked for within 1 s of the last is ignored
		int syncs = calls("lastmoddate.json").size();
		assertTrue(DeviceHost.waitUntil(() -> calls("lastmoddate.json").size() > syncs && !ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff(), 30000));
		// Sleeping 1100 ms puts the refresh outside the 1 s window after the last sync, with 100
		// ms to spare.
		Thread.sleep(1100);

		main.onActionItemPressed(6);
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		// The strip is added as the last child of the content view; the lambda is run again on
		// each poll because the strip appears later.
		Callable<TextView> bar = () -> content.getChildAt(content.getChildCount() - 1) instanceof TextView ? (TextView) content.getChildAt(content.getChildCount() - 1) : null;
		// Three phases in order: the strip shows, it reaches "Syncing… 100%", then it is hidden
		// with GONE.
		assertTrue(DeviceHost.waitUntil(() -> bar.call() != null && bar.call().getVisibility() == View.VISIBLE, 20000));
		assertTrue(DeviceHost.waitUntil(() -> bar.call().getText().toString().equals("Syncing… 100%"), 60000));
		assertTrue(DeviceHost.waitUntil(() -> bar.call().getVisibility() == View.GONE, 20000));
	}

	/** Boots the device and starts the main screen with boarding done, as BoardingActivity's caller records it. */
	private void start() throws Exception
	{
		DeviceHost.boot();
		Settings.setLastTutorialVersion(4);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
	}

	/**
	 * Main menu "login", the stand-in provider from the list, and its sign-in page as the WebView
	 * would show it: the user signs in as user, and the page's redirect to the app's callback URL
	 * goes to the WebViewClient that OAuthActivity registered, as the WebView hands it over. Waits
	 * until the app has the account's user id.
	 */
	private void login(String user) throws Exception
	{
		// Opens the boarding screen in login mode; its intent is taken from the main screen's
		// started activities.
		main.onActionItemPressed(30);
		Intent intent = shadowOf(main).getNextStartedActivity();
		BoardingActivity boarding = Robolectric.buildActivity(BoardingActivity.class, intent).setup().get();
		ListView providers = (ListView) boarding.findViewById(R.id.useraccount_login_providerlist);
		// The provider list is filled asynchronously, so the first row is clicked only once the
		// adapter has items.
		assertTrue(DeviceHost.waitUntil(() -> providers.getAdapter().getCount() > 0, 20000));
		providers.performItemClick(providers.getAdapter().getView(0, null, providers), 0, 0);

		Intent oauthIntent = shadowOf(boarding).getNextStartedActivity();
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		// Fetches the sign-in page the WebView was told to load, with the user appended; redirects
		// are not followed so the 302 and its Location can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&user=" + user).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		// True means the app's client took the callback URL itself instead of letting the WebView
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(DeviceHost.waitUntil(oauth::isFinishing, 20000));

		ShadowActivity shadow = shadowOf(oauth);
		// Hands the OAuth result to the boarding screen as the framework would deliver it for the
		// request that started OAuthActivity.
		shadowOf(boarding).receiveResult(oauthIntent, shadow.getResultCode(), shadow.getResultIntent());
		// A user id above zero means the server's answer to the login has been stored.
		assertTrue(DeviceHost.waitUntil(() -> UserAccountsUtil.getUserId() > 0, 20000));
	}

	/** Clicks a button of the dialog the app shows last. */
	private static void dialogButton(int which)
	{
		// Pumps first so a dialog the previous step posted is shown, and again after the click so
		// the work it starts runs.
		DeviceHost.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		DeviceHost.pump();
	}

	/** Requests to the stand-in's account endpoint path made with the present login's token. */
	private static List<Map<String, String>> calls(String path)
	{
		List<Map<String, String>> calls = StubServer.calls("/api/useraccounts/" + path);
		// Removes every recorded call made with another token, so only requests of the present
		// login remain.
		calls.removeIf(c -> !c.get("token").equals(UserAccountsUtil.getToken()));
		return calls;
	}
}
