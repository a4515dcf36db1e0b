/*
 * Drives the main screen end to end under Robolectric to check social streams. Each test first
 * calls connect(), which adds a network's stream from the store, taps its login row and replays
 * the sign-in redirect into OAuthActivity's WebViewClient. The test then checks what the timeline,
 * details, editor and settings screens show, and which requests StubServer recorded. Activities
 * are built one at a time from the intent the previous one started. mainController is paused or
 * stopped while another activity is in front and resumed afterwards. waitUntil advances the main
 * looper in 100 ms steps inside DeviceHost.waitUntil's 60 s limit, so posted UI work runs before
 * each check.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.adapters.AbstractStreamListAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.widgets.JavaScriptWebView;
import com.fendelix.streams.widgets.StreamView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * J23-J26: a social stream on the main screen is connected through its "log in" row and the
 * network's sign-in (the stand-ins in stubs/server/Social.java), then shows the network's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest
{
	/**
	 * Kept beside main so tests and helpers can pause, stop, restart and resume the main screen
	 * around each activity they build on top of it.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		// The host is booted before any activity is built, so MainActivity finds it ready during
		// setup().
		DeviceHost.boot();
		// boarding done, as MainActivity records it after showing the tutorial
		Settings.setLastTutorialVersion(4);
		// setup() runs create, start and resume, so main is fully resumed when each test begins.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// the main screen has its stream list: the service has opened the app's databases
		assertTrue(waitUntil(() -> StreamsApplication.getStreams() != null));
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including failed ones, so each test boots its own host in setUp.
		DeviceHost.shutdown();
	}

	// The Twitter, Facebook, LinkedIn and Weibo timelines after login open the posting, like and Weibo tests.

	@Test
	public void renrenTimelineAfterLogin() throws Exception
	{
		// connect() already waits for credentials; the text wait covers the timeline being fetched
		// and drawn afterwards.
		connect(Stream.TYPE_RENREN);
		assertTrue(waitForText("Spring sleep, unaware of the dawn."));
	}

	/** J25: the pen on a connected stream's row opens the status editor; the tweet appears in the timeline. */
	@Test
	public void tweetFromTheStreamRowShowsInTheTimeline() throws Exception
	{
		// Twitter stands for the path where the row's pen leads to the plain text editor.
		connect(Stream.TYPE_TWITTER);
		assertTrue(waitForText("A nanosecond is about a foot of wire"));
		// The pen is polled until it is VISIBLE, because a click on a hidden view would not show
		// the row's real state.
		assertTrue(waitUntil(() -> main.findViewById(R.id.stream_list_row_options2).getVisibility() == View.VISIBLE));
		main.findViewById(R.id.stream_list_row_options2).performClick();
		// edit() fails unless main started its editor with request code 1005, so a different
		// request code breaks this step.
		edit(mainController, 1005, "Reading the notes on the analytical engine");
		assertTrue(waitForText("Reading the notes on the analytical engine"));
		// Calls are read after the timeline shows the text, so the update request has already been
		// recorded.
		List<Map<String, String>> posts = StubServer.calls("api.twitter.com/1/statuses/update.json");
		// The last recorded call is used, so an earlier update cannot satisfy the assertion; its
		// "status" form field must match the typed text exactly.
		assertEquals("Reading the notes on the analytical engine", posts.get(posts.size() - 1).get("status"));
	}

	/** J25: a retweet from a tweet's details goes to Twitter and shows in the timeline. */
	@Test
	public void retweetFromTheDetails() throws Exception
	{
		connect(Stream.TYPE_TWITTER);
		assertTrue(waitForText("Can machines think?"));
		((View) findText(main.getWindow().getDecorView(), "Can machines think?").getParent()).performClick();
		// The click went to the parent of the matching text, the row, and the details screen is
		// built from the intent that click started.
		final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The retweet button appears only once the details have loaded, so it is polled for
		// instead of looked up once.
		assertTrue(waitUntil(() -> details.findViewById(R.id.details_twitter_retweet_button) != null));
		details.findViewById(R.id.details_twitter_retweet_button).performClick();
		// The toast, found through its resource string, confirms the network's answer reached the
		// app.
		assertTrue(waitUntil(() -> ShadowToast.showedToast(details.getString(R.string.twitter_message_retweeted))));
		// The retweet is checked in main's timeline, where its text starts with "RT @".
		assertTrue(waitForText("RT @"));
	}

	/** J25: in the details of a Facebook post, a like and a comment reach the network and are confirmed. */
	@Test
	public void likeAndCommentOnAFacebookPost() throws Exception
	{
		// Facebook likes and comments go to path suffixes "/likes" and "/comments" on its graph
		// host.
		likeAndComment(Stream.TYPE_FACEBOOK, "Hiking photos from the weekend", "graph.facebook.com/", "/likes", "/comments");
	}

	/** J24/J25: the LinkedIn network updates after login; a like and a comment go out as its XML calls. */
	@Test
	public void linkedinUpdatesLikeAndComment() throws Exception
	{
		// LinkedIn uses its own suffixes, "/is-liked" and "/update-comments", so the same helper
		// can check both networks.
		likeAndComment(Stream.TYPE_LINKEDIN, "head of the crystallography group", "api.linkedin.com/", "/is-liked", "/update-comments");
	}

	/** Connects, opens the post in the details, likes it and writes a comment; the network receives both. */
	private void likeAndComment(String type, String post, String host, String likePath, String commentPath) throws Exception
	{
		// The stream must be connected before its post can appear and be opened.
		connect(type);
		assertTrue(waitForText(post));
		((View) findText(main.getWindow().getDecorView(), post).getParent()).performClick();
		// The controller is kept, not only the activity, because edit() must pause and resume the
		// details screen around the editor.
		ActivityController<DetailsActivity> detailsController = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		final DetailsActivity details = detailsController.get();
		// The label comes from resources, so the lookup follows the app's strings and not a fixed
		// word.
		final String like = details.getString(R.string.social_button_like);
		assertTrue(waitUntil(() -> findText(details.getWindow().getDecorView(), like) != null));
		findText(details.getWindow().getDecorView(), like).performClick();
		assertTrue(waitUntil(() -> ShadowToast.showedToast(details.getString(R.string.social_message_like))));
		// Any recorded call to the host whose ":path" ends with likePath counts, whatever its
		// order among the calls.
		assertTrue(StubServer.calls(host).stream().anyMatch(c -> c.get(":path").endsWith(likePath)));
		details.findViewById(R.id.details_comments_button).performClick();
		// The comments button must have started the editor with request code 1001 for edit() to
		// pass.
		edit(detailsController, 1001, "Lovely views");
		assertTrue(waitUntil(() -> ShadowToast.showedToast(details.getString(R.string.social_message_replied))));
		// ":body" and "message" are joined before the search, so the text may arrive in either. A
		// null half becomes the word "null": with ":body" null and message "Lovely views", the
		// joined string is "nullLovely views" and still matches.
		assertTrue(StubServer.calls(host).stream().anyMatch(c -> c.get(":path").endsWith(commentPath) && (c.get(":body") + c.get("message")).contains("Lovely views")));
	}

	/**
	 * J25/J26: the pen of a Weibo stream opens its quick menu; a status written there with a
	 * picture from the gallery is uploaded and shows in the timeline after a refresh.
	 */
	@Test
	public void weiboStatusWithAGalleryPicture() throws Exception
	{
		// Weibo is the network whose pen opens a quick menu instead of the plain editor.
		connect(Stream.TYPE_SINAWEIBO);
		assertTrue(waitForText("国破山河在"));
		assertTrue(waitUntil(() -> main.findViewById(R.id.stream_list_row_options2).getVisibility() == View.VISIBLE));
		main.findViewById(R.id.stream_list_row_options2).performClick();
		// The quick menu is the latest popup window the shadow application recorded, read from its
		// content view.
		View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		View action = findText(popup, "发表新微博");
		// The matched text may carry no listener itself, so the loop climbs parents until one
		// does; it would reach the root and fail if none had a listener.
		while (!action.hasOnClickListeners())
			action = (View) action.getParent();
		action.performClick();
		// The menu action must start SocialWriteActivity for a result; the next assertion checks
		// the target.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SocialWriteActivity.class.getName(), started.intent.getComponent().getClassName());
		// Main is paused while the write screen is in front, as it would be on a device.
		mainController.pause();
		final SocialWriteActivity write = Robolectric.buildActivity(SocialWriteActivity.class, started.intent).setup().get();
		write.findViewById(R.id.select_image).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// the gallery's answer: a picture of its own
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// A real 40 by 30 PNG is encoded, so the write screen receives bytes it can decode.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The bytes are registered under the picked URI, so any read of that URI through the
		// content resolver gets this image.
		shadowOf(write.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		// This delivers the gallery's answer as an OK result carrying the picture's URI, as if the
		// user had chosen it.
		shadowOf(write).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		((TextView) write.findViewById(R.id.edit)).setText("月亮很圆");
		// @friends: the embedded friends page tells the app, through its bridge, whom the user ticked
		write.findViewById(R.id.select_users).performClick();
		// The friends chooser is the latest dialog, and its page is found by type inside the
		// dialog's window.
		AlertDialog friends = (AlertDialog) ShadowDialog.getLatestDialog();
		JavaScriptWebView page = (JavaScriptWebView) findView(friends.getWindow().getDecorView(), JavaScriptWebView.class);
		// The page content arrives asynchronously, so the test waits until data has been loaded
		// with a base URL.
		assertTrue(waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("loadAsSelectList"));
		// The page's bridge object is fetched under the name "fendelixBridge" so the test can call
		// it as the page's script would.
		Object bridge = shadowOf(page).getJavascriptInterface("fendelixBridge");
		Method open = bridge.getClass().getMethod("open", String.class);
		// setAccessible lets reflection call open() even if the bridge's class is not public.
		open.setAccessible(true);
		open.invoke(bridge, "fendelix://userSelected?profile=dufu&checked=true");
		// Idling runs whatever the bridge posted to the main looper before the dialog is
		// confirmed.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button applies the ticked friends to the text, and the looper is idled
		// again so that edit is done.
		friends.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The ticked friend is prepended as an @ mention before the typed text.
		assertEquals("@dufu 月亮很圆", ((TextView) write.findViewById(R.id.edit)).getText().toString());
		write.findViewById(R.id.button_ok).performClick();
		// The write screen finishes after OK, so upload.json must already have been recorded when
		// this returns.
		assertTrue(waitUntil(write::isFinishing));
		// The first upload call must hold a multipart part named "pic" and the final text.
		Map<String, String> upload = StubServer.calls("api.weibo.com/2/statuses/upload.json").get(0);
		assertTrue(upload.get(":body").contains("name=\"pic\"") && upload.get(":body").contains("@dufu 月亮很圆"));
		// Main resumes only after the write screen has finished, as it would after the screen
		// closes.
		mainController.resume();
		main.onActionItemPressed(6);
		assertTrue(waitForText("月亮很圆"));
	}

	/** J26: a tap on a Weibo author's picture opens the profile: the embedded page and the author's own posts. */
	@Test
	public void weiboProfileFromAPost() throws Exception
	{
		// The same Weibo timeline as the status test; the first poem line marks that it has
		// loaded.
		connect(Stream.TYPE_SINAWEIBO);
		assertTrue(waitForText("国破山河在"));
		((View) findText(main.getWindow().getDecorView(), "国破山河在").getParent()).performClick();
		// Clicking the post's row started DetailsActivity, which is built here from that intent.
		final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// the pager holds the neighbouring post too: either author's picture leads to that author
		assertTrue(waitUntil(() -> details.findViewById(R.id.details_image) != null && details.findViewById(R.id.details_image).hasOnClickListeners()));
		// The tap is expected to start the profile activity, whose intent is taken next.
		details.findViewById(R.id.details_image).performClick();
		Intent profile = shadowOf(details).getNextStartedActivity();
		// The profile screen is built from that intent, and its web view is looked up by id.
		final SocialUserInfoActivity user = Robolectric.buildActivity(SocialUserInfoActivity.class, profile).setup().get();
		final JavaScriptWebView page = (JavaScriptWebView) user.findViewById(R.id.webview);
		assertTrue(waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
		// The profile page's HTML must call showFriendsList once loaded.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("showFriendsList"));
		// the author's posts, and not the other's
		boolean duFu = "dufu".equals(profile.getStringExtra("screenName"));
		assertTrue(waitUntil(() -> findText(user.getWindow().getDecorView(), duFu ? "城春草木深" : "床前明月光") != null));
		// The other author's line must be missing, so the profile lists only its owner's posts.
		assertTrue(findText(user.getWindow().getDecorView(), duFu ? "床前明月光" : "城春草木深") == null);
	}

	/** J23: logging out of Twitter in the settings drops its token; its stream asks for a login again. */
	@Test
	public void logoutInTheSettingsAsksForANewLogin() throws Exception
	{
		// Logout needs a connected Twitter stream, so the test connects first.
		connect(Stream.TYPE_TWITTER);
		assertTrue(waitForText("A nanosecond is about a foot of wire"));
		// The pressed item is expected to start PreferencesActivity, built next from main's next
		// started intent.
		main.onActionItemPressed(2);
		mainController.pause();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Headers are built by hand, and only the one whose "pref-resource" argument is
		// "preferences_accounts" is clicked, to open that fragment.
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		settings.onBuildHeaders(headers);
		for (PreferenceActivity.Header header : headers)
		{
			if ("preferences_accounts".equals(header.fragmentArguments.getString("pref-resource")))
				settings.onHeaderClick(header, headers.indexOf(header));
		}
		// Pending transactions are run now, so the accounts fragment exists before
		// getFragments().get(0) reads it.
		settings.getFragmentManager().executePendingTransactions();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		// The logout preference must be enabled while Twitter has credentials; its click listener
		// is then called directly.
		Preference logout = fragment.findPreference("twitter_logout");
		assertTrue(logout.isEnabled());
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		mainController.resume();
		// The login label starts with a space, as on the row, so only the login button's text
		// matches.
		assertTrue(waitForText(" " + main.getString(R.string.streamlogin_button_login)));
		// Besides the button, the stream itself must no longer report credentials.
		assertTrue(!StreamsApplication.getStreams().getByType(Stream.TYPE_TWITTER).hasCredentials());
	}

	/** J23: an OAuth 2 token past half its lifetime is refreshed with its refresh token on the next update. */
	@Test
	public void dueWeiboTokenIsRefreshedOnTheNextUpdate() throws Exception
	{
		// The returned stream is kept so its credentials can be changed and read again.
		final Stream stream = connect(Stream.TYPE_SINAWEIBO);
		assertTrue(waitForText("国破山河在"));
		final Credential due = stream.getCredentials();
		// A fresh token's refresh time lies in the future.
		assertTrue(due.tokenRefreshTimestamp > System.currentTimeMillis());
		// half a day later, as far as the token knows
		due.tokenRefreshTimestamp = System.currentTimeMillis() - 1000L;
		// The changed credential is stored through the service, so the next update sees a token
		// that is due.
		stream.putCredentials(main.getServiceApi(), due);
		main.onActionItemPressed(6);
		// The test waits until the stored token differs from the old one, which shows a refresh
		// was stored.
		assertTrue(waitUntil(() -> !due.token.equals(stream.getCredentials().token)));
		List<Map<String, String>> grants = StubServer.calls("api.weibo.com/oauth2/access_token");
		// The newest access_token call must be a refresh_token grant carrying the old refresh
		// token.
		Map<String, String> refresh = grants.get(grants.size() - 1);
		assertEquals("refresh_token", refresh.get("grant_type"));
		assertEquals(due.refreshToken, refresh.get("refresh_token"));
		Credential fresh = stream.getCredentials();
		// The new credential again has a future refresh time, and its access URL is unchanged.
		assertTrue(fresh.tokenRefreshTimestamp > System.currentTimeMillis());
		assertEquals(due.accessUrl, fresh.accessUrl);
	}

	/** J23/J24: a token the network rejects is dropped, and the stream asks for a new login. */
	@Test
	public void rejectedTokensAskForANewLogin() throws Exception
	{
		// Twitter, Facebook, Weibo and Renren each get a stream whose token the server rejects.
		String[] types = { Stream.TYPE_TWITTER, Stream.TYPE_FACEBOOK, Stream.TYPE_SINAWEIBO, Stream.TYPE_RENREN };
		for (String type : types)
		{
			// Types with internal ids get a new id from the application; all others are created
			// with 0.
			Stream stream = new Stream(Stream.usesInternalIds(type) ? main.getStreamsApplication().getNewStreamId() : 0, type, "");
			// Credentials are set before the stream is added, with no service API, so the stream
			// starts out connected.
			stream.putCredentials(null, new Credential("revoked", "revoked"));
			ServiceApiStreams.addStream(main.getServiceApi(), stream, true);
		}
		// The wait expects exactly one stream per type, so any other stream already present would
		// keep it from finishing.
		assertTrue(waitUntil(() -> StreamsApplication.getStreams() != null && StreamsApplication.getStreams().size() == types.length));
		main.onActionItemPressed(6);
		for (final String type : types)
			assertTrue(type, waitUntil(() -> !StreamsApplication.getStreams().getByType(type).hasCredentials()));
		final String login = " " + main.getString(R.string.streamlogin_button_login);
		// every stream row on the screen shows its "log in" button again
		assertTrue(waitUntil(() -> {
			int rows = streamRows(main.getWindow().getDecorView());
			return rows > 1 && findTexts(main.getWindow().getDecorView(), login, new ArrayList<TextView>()).size() == rows;
		}));
	}

	// ---- helpers ----

	/** Types the text into the editor the activity started for the request, presses OK and returns the result to the activity. */
	private static void edit(ActivityController<? extends Activity> from, int request, String text) throws Exception
	{
		// The editor intent is the next one the activity started for a result; its request code
		// must match or the test fails.
		ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		// The caller is paused while the editor is in front and resumed only after the result is
		// delivered.
		from.pause();
		SimpleTextEditActivity editor = Robolectric.buildActivity(SimpleTextEditActivity.class, started.intent).setup().get();
		((TextView) editor.findViewById(R.id.simpletextedit_edit)).setText(text);
		editor.findViewById(R.id.simpletextedit_button_ok).performClick();
		// OK must finish the editor at once, or its result would not be final yet.
		assertTrue(editor.isFinishing());
		// The editor's own result code and intent are passed back, so the caller sees exactly what
		// the editor set.
		shadowOf(from.get()).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		from.resume();
	}


	/**
	 * Adds the network's stream from the store's "Social networks" category, taps its "log in" row
	 * and goes through the sign-in OAuthActivity runs. Under Robolectric a WebView loads nothing, so
	 * the test does what the WebView would: it requests the page the activity loaded from the
	 * stand-in and hands the redirect to the activity's own WebViewClient. Returns the connected stream.
	 */
	private Stream connect(final String type) throws Exception
	{
		// The pressed item is expected to start StoreActivity, built from main's next started
		// intent.
		main.onActionItemPressed(4);
		// Main is paused and stopped, as when another screen fully covers it.
		mainController.pause().stop();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Tab 1 holds the categories list that offers the social networks.
		store.setTab(1, true);
		final ListView topics = (ListView) store.findViewById(R.id.categories_list);
		// The lambda cannot assign a local variable, so the found position is kept in a one-slot
		// array; -1 means not yet found.
		final int[] at = { -1 };
		assertTrue(waitUntil(() -> {
			// The adapter may be null while loading, and the whole list is scanned each time, so
			// the last matching item wins.
			for (int i = 0; topics.getAdapter() != null && i < topics.getAdapter().getCount(); i++)
			{
				Object item = topics.getAdapter().getItem(i);
				if (item instanceof AbstractStreamListAdapter.AbstractSimpleStreamListItem && ((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream != null
					&& type.equals(((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream.type))
					at[0] = i;
			}
			return at[0] >= 0;
		}));
		// The click passes the row view from the adapter, with the position as both position and
		// id.
		topics.performItemClick(topics.getAdapter().getView(at[0], null, topics), at[0], at[0]);
		// Adding happens asynchronously, so the test waits until the application holds a stream of
		// the type.
		assertTrue(waitUntil(() -> StreamsApplication.getStreams().getByType(type) != null));
		store.onActionItemPressed(android.R.id.home);
		// restart() then resume() brings main back from stopped, as when the store closes.
		mainController.restart().resume();
		final String login = " " + main.getString(R.string.streamlogin_button_login);
		assertTrue(waitForText(login));
		findText(main.getWindow().getDecorView(), login).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
		mainController.pause();
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		final WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		assertTrue(waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
		// The sign-in URL is fetched directly with redirects off, so the 302's Location holds the
		// callback URL.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Version 1 sign-ins (also the default when the extra is missing) take the callback in
		// onPageStarted. Other versions take it in shouldOverrideUrlLoading, and onPageFinished is
		// called only when that returns false.
		if (intent.getIntExtra(OAuthActivity.PARAM_VERSION, 1) == 1)
			client.onPageStarted(web, redirect, null);
		else if (!client.shouldOverrideUrlLoading(web, redirect))
			client.onPageFinished(web, redirect);
		// The sign-in screen finishes once it has handled the callback; main is then resumed.
		assertTrue(waitUntil(oauth::isFinishing));
		mainController.resume();
		// Credentials are stored asynchronously, so the stream is returned only after it has them.
		assertTrue(waitUntil(() -> StreamsApplication.getStreams().getByType(type).hasCredentials()));
		return StreamsApplication.getStreams().getByType(type);
	}

	/** Pumps the app, letting the main looper's clock run with the wait. */
	private static boolean waitUntil(final Callable<Boolean> condition) throws Exception
	{
		// Each poll advances the looper clock by 100 ms before checking, so timed UI work also
		// runs while waiting.
		return DeviceHost.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		}, 60000);
	}

	/**
	 * It searches only main's window and matches part of a text, visible or not.
	 */
	private boolean waitForText(final String text) throws Exception
	{
		return waitUntil(() -> findText(main.getWindow().getDecorView(), text) != null);
	}

	/**
	 * It counts every StreamView in the tree, including ones nested inside another.
	 */
	private static int streamRows(View v)
	{
		int rows = v instanceof StreamView ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			rows += streamRows(((ViewGroup) v).getChildAt(i));
		return rows;
	}

	/**
	 * Matching TextViews are appended to the caller's list in depth-first order, and that same
	 * list is returned.
	 */
	private static List<TextView> findTexts(View v, String text, List<TextView> found)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			found.add((TextView) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			findTexts(((ViewGroup) v).getChildAt(i), text, found);
		return found;
	}

	/**
	 * It returns the first view that is an instance of type in depth-first order, the root
	 * included, or null.
	 */
	private static View findView(View v, Class<?> type)
	{
		if (type.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = findView(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * It returns the first TextView containing the text in depth-first order, hidden or not, or
	 * null.
	 */
	private static TextView findText(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			TextView found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
