/*
 * Tests the article screen reached from a card on the main screen: startMain boots the device on
 * Wi-Fi with one feed stream, waits for its first load, then builds the main screen and waits for
 * its cards. openCard and details take the intent a card tap sent and build DetailsActivity from
 * it, pausing and stopping the main screen as it goes to the back; backToMain returns the result
 * and brings it forward again. Every wait goes through await, which wakes the service thread and
 * moves the main looper's clock on by 100 ms per poll. Views are found by walking only visible
 * view trees, and the page of the pager that is on screen is the one tests act on.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.browser.BrowserActivity;
import com.fendelix.streams.widgets.HtmlAdView;
import com.fendelix.streams.widgets.StreamView;
import com.fendelix.streams.widgets.TileAdWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Reading an article (jobs J9, J10, J11, J20, J41b), each reached from a card tap on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DetailsJobsTest
{
	/**
	 * Texts the served feeds hold; textView matches them exactly, so any change to the served
	 * content must be mirrored here.
	 */
	private static final String FIRST_TITLE = "Parliament passes new budget after late-night vote";
	private static final String FIRST_BODY = "The budget passed by a narrow margin after a debate that ran past midnight.";
	private static final String RELATED_TITLE = "Best budget tablets of the year";
	private static final String RELATED_BODY = "Five tablets that cost less than a dinner for two.";
	/**
	 * Title of the page after the first one in the pager, used to see the swipe arrive.
	 */
	private static final String SECOND_TITLE = "Storm closes airports along the coast";

	/**
	 * Static so that the static helpers details and backToMain can pause, stop, restart and resume
	 * the main screen; cleared in tearDown.
	 */
	private static ActivityController<MainActivity> mainController;
	/**
	 * The intent of the last card tap, which backToMain needs to return the details screen's
	 * result as the answer to it.
	 */
	private static Intent detailsIntent;

	@After
	public void tearDown() throws Exception
	{
		// the app's process ends with the test: its service threads stop
		DeviceHost.shutdown();
		// what the app's threads posted before they stopped is delivered while the app is still whole
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so a later test cannot reach the previous test's main screen.
		mainController = null;
	}

	@Test
	public void cardTapOpensArticleAndSwipeShowsTheNextMarkingTheFirstRead() throws Exception
	{
		final MainActivity main = startMain(3274);
		final DetailsActivity details = openFirstCard(main);
		// A viewArticle ping for the first article must reach the server, with "card" as the way
		// the article was reached.
		assertTrue(await(() -> sping("viewArticle", "500001") != null, 60000));
		assertEquals("card", sping("viewArticle", "500001").get("arrivalMethod"));

		final ViewPager pager = (ViewPager) details.findViewById(R.id.details_viewpager);
		// Moves one page on without animation, so the page is in place at once and page() finds it
		// on the next poll.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		assertTrue(await(() -> texts(page(details)).contains(SECOND_TITLE), 60000));
		assertTrue(await(() -> sping("viewArticle", "500002") != null, 60000));
		assertEquals("fling", sping("viewArticle", "500002").get("arrivalMethod"));
		// Leaving the first article marks it read, and the main screen's card of it gets the read
		// tag.
		assertTrue(await(() -> Boolean.TRUE.equals(card(main, "feed-3274", 500001).getTag(R.id.tag_card_read)), 60000));
	}

	@Test
	public void relatedArticleOpensWithItsBodyFromTheServer() throws Exception
	{
		final DetailsActivity details = openFirstCard(startMain(3274));
		details.onActionItemPressed(5);
		assertTrue(await(() -> texts(page(details)).contains(RELATED_TITLE), 60000));
		View row = textView(page(details), RELATED_TITLE);
		// Climbs from the title's text view to its first ancestor with a click listener, which is
		// the clickable row of the related article.
		while (!row.hasOnClickListeners())
		{
			row = (View) row.getParent();
		}
		row.performClick();
		assertTrue(await(() -> texts(page(details)).contains(RELATED_BODY), 60000));
		// The related article's body came from the server, which recorded a request for article
		// 500014.
		assertTrue(StubServer.calls("/api/article.json").toString().contains("500014"));
	}

	@Test
	public void otherStreamButtonOfAnArticleOpensThePreviewOfThatStream() throws Exception
	{
		final DetailsActivity details = openFirstCard(startMain(3274));
		// The leading space is part of the button's text, and textView matches it exactly.
		assertTrue(await(() -> texts(page(details)).contains(" World News"), 60000));
		textView(page(details), " World News").performClick();
		Intent preview = shadowOf(details).getNextStartedActivity();
		assertEquals(StreamPreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The preview is started for the other stream's id, which is a long extra.
		assertEquals(9001, preview.getLongExtra("streamId", -1));
	}

	@Test
	public void tweetShowsTheArticleItLinksToFromTheServer() throws Exception
	{
		final DetailsActivity details = openCard(startMain(3308), "feed-3308", "Our folding phone hands-on is live now #gadgets");
		assertTrue(await(() -> texts(page(details)).contains("The hinge feels solid and the screen crease is barely visible."), 60000));
		// The tweet's linked page was fetched through the server, which records the page's path.
		assertTrue(StubServer.calls("/api/remoteURL.json").toString().contains("/pages/a/500013.html"));
	}

	@Test
	public void articleTextStartingWithAOneLetterWordBeforeABoldWordKeepsThatLetter() throws Exception
	{
		final DetailsActivity details = openCard(startMain(3304), "feed-3304", "Readers name their favourite bookshop");
		assertTrue(await(() -> texts(page(details)).contains("expected to win"), 60000));
		String shown = texts(page(details));
		// texts() wraps every TextView in brackets, so this proves the whole sentence, its first
		// letter "I" included, sits in one text view.
		assertTrue(shown, shown.contains("[I never expected to win, says the owner of the small shop by the harbour.]"));
	}

	@Test
	public void videoOfAnArticlePlaysInAVideoPlayer() throws Exception
	{
		final DetailsActivity details = openFirstCard(startMain(3274));
		final ViewPager pager = (ViewPager) details.findViewById(R.id.details_viewpager);
		// Two pages on is the article with a video, whose image gets a visible play button.
		pager.setCurrentItem(pager.getCurrentItem() + 2, false);
		assertTrue(await(() -> page(details) != null && page(details).findViewById(R.id.details_image_play_button) != null
			&& page(details).findViewById(R.id.details_image_play_button).getVisibility() == View.VISIBLE, 60000));
		// The tap goes to the image under the play button; the started intent asks for any video
		// player.
		page(details).findViewById(R.id.details_image).performClick();
		Intent play = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertTrue(play.getDataString(), play.getDataString().endsWith("/media/markets.mp4"));
	}

	@Test
	public void mailShareOfAnArticleCarriesItsShortLink() throws Exception
	{
		// the phone has a mail app
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.android.email";
		mail.activityInfo.name = "com.android.email.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.android.email";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

		DetailsActivity details = openFirstCard(startMain(3274));
		details.findViewById(R.id.details_share_email).performClick();
		Intent send = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.android.email", send.getComponent().getPackageName());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The mailed text carries both the short link and the article's title.
		assertTrue(text, text.contains("http://newsreader.example/stream?id=500001") && text.contains(FIRST_TITLE));
		// the article's short link, fetched from the stand-in, leads to the article
		java.net.HttpURLConnection link = (java.net.HttpURLConnection) new java.net.URL("http://newsreader.example/stream?id=500001").openConnection();
		// Redirects are not followed, so the 301 and its Location header can be checked against
		// the article's page.
		link.setInstanceFollowRedirects(false);
		assertEquals(301, link.getResponseCode());
		assertTrue(link.getHeaderField("Location").endsWith("/pages/a/500001.html"));
	}

	@Test
	public void fontSizeDialogChangesArticleText() throws Exception
	{
		final DetailsActivity details = openFirstCard(startMain(3274));
		// Measured before the dialog, so the check below compares against the size the article
		// started with.
		final float before = textView(page(details), FIRST_BODY).getTextSize();
		details.onActionItemPressed(4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.dialog_fontsize_seekbar)).setProgress(290);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The text must grow by more than half; the size changes after the dialog closes, so it is
		// polled for.
		assertTrue(await(() -> textView(page(details), FIRST_BODY).getTextSize() > before * 1.5f, 60000));
	}

	@Test
	public void reportArticleReachesServer() throws Exception
	{
		DetailsActivity details = openFirstCard(startMain(3274));
		details.onActionItemPressed(12);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) dialog.findViewById(R.id.dialog_report_article_list)).getChildAt(1).performClick();
		assertTrue(await(() -> sping("reportArticle", "500001") != null, 60000));
		assertEquals("wrong_image", sping("reportArticle", "500001").get("reportType"));
	}

	@Test
	public void bookmarkShowsInSavedStreamAndUnbookmarkRemovesIt() throws Exception
	{
		final MainActivity main = startMain(3274);
		DetailsActivity details = openFirstCard(main);
		// The same action toggles the bookmark: the first press adds it, the press below on the
		// saved copy removes it.
		details.onActionItemPressed(1);
		// The first bookmark creates the bookmarks stream "saved--1".
		assertTrue(await(() -> StreamsApplication.getStream("saved--1") != null, 60000));
		backToMain(details);
		assertTrue(await(() -> card(main, "saved--1", 500001) != null, 60000));

		// Opens the bookmarked card from the saved stream's row, so the article shown is the saved
		// copy.
		card(main, "saved--1", 500001).performClick();
		details = details(main);
		details.onActionItemPressed(1);
		backToMain(details);
		// After the second press and the return, the card must leave the saved stream's row.
		assertTrue(await(() -> card(main, "saved--1", 500001) == null, 60000));
	}

	@Test
	public void browserButtonOpensTheArticleOutsideOrInTheEmbeddedBrowserWhichBookmarksIt() throws Exception
	{
		DetailsActivity details = openFirstCard(startMain(3274));
		details.findViewById(R.id.details_browser).performClick();
		// By default the browser button goes through InvisibleProxyActivity, which starts an
		// ACTION_VIEW of the article's page.
		Intent proxy = shadowOf(details).getNextStartedActivity();
		assertEquals(InvisibleProxyActivity.class.getName(), proxy.getComponent().getClassName());
		InvisibleProxyActivity invisible = Robolectric.buildActivity(InvisibleProxyActivity.class, proxy).setup().get();
		Intent view = shadowOf(invisible).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().endsWith("/pages/a/500001.html"));

		// commit writes synchronously, so the next click already sees the embedded browser
		// setting.
		Settings.prefs.edit().putBoolean("useEmbeddedBrowser", true).commit();
		details.findViewById(R.id.details_browser).performClick();
		Intent embedded = shadowOf(details).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), embedded.getComponent().getClassName());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, embedded).setup().get();
		browser.onActionItemPressed(2);
		// Bookmarking from the browser asks the server about the page URL and creates the
		// bookmarks stream; both are waited for.
		assertTrue(await(() -> StubServer.calls("/api/remoteURL.json").toString().contains("/pages/a/500001.html") && StreamsApplication.getStream("saved--1") != null, 60000));
	}

	@Test
	public void articleImageOpensTheFullSizeImage() throws Exception
	{
		DetailsActivity details = openFirstCard(startMain(3274));
		page(details).findViewById(R.id.details_image).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(FullImageViewerActivity.class.getName(), intent.getComponent().getClassName());
		FullImageViewerActivity viewer = Robolectric.buildActivity(FullImageViewerActivity.class, intent).setup().get();
		// The full-size image is shown in a WebView, so the URL it last loaded is checked.
		String loaded = shadowOf((WebView) viewer.findViewById(R.id.browser_webview)).getLastLoadedUrl();
		assertTrue(loaded, loaded.contains("/img/a500001.png"));
	}

	@Test
	public void articleOfASponsoredFeedShowsTheInArticleAdvertAndItsAdTileAPage() throws Exception
	{
		final DetailsActivity details = openCard(startMain(3301), "feed-3301", "Hands-on with the new folding phone");
		// Looks through the page's WebViews for the one whose loaded data references the
		// in-article ad image, and requires it to sit two levels inside an HtmlAdView.
		assertTrue(await(() -> {
			for (View web : views(page(details), WebView.class))
			{
				ShadowWebView.LoadData data = shadowOf((WebView) web).getLastLoadData();
				if (data != null && data.data.contains("/img/inad500015.png"))
				{
					return web.getParent().getParent() instanceof HtmlAdView;
				}
			}
			return false;
		}, 60000));
	
		// the feed's ad tile is a page of its own: the sponsor's page
		final ViewPager pager = (ViewPager) details.findViewById(R.id.details_viewpager);
		// The ad tile is two pages on from the article.
		pager.setCurrentItem(pager.getCurrentItem() + 2, false);
		assertTrue(await(() -> {
			// The loop returns on the first TileAdWebView found, so only that view's base URL
			// decides the result.
			for (View web : views(page(details), TileAdWebView.class))
			{
				ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) web).getLastLoadDataWithBaseURL();
				return data != null && data.baseUrl.endsWith("/pages/a/500015.html");
			}
			return false;
		}, 60000));
	}

	@Test
	public void beamedArticleOpensOnTheOtherPhoneAndBeamedStreamsAreAdded() throws Exception
	{
		// Both NFC hardware and the system feature are switched on, so the screens register push
		// callbacks that the test can call.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainActivity main = startMain(3274);
		// The main screen's callback makes the message with the stream list; the details screen's
		// below makes the message with the article.
		NdefMessage streams = shadowOf(NfcAdapter.getDefaultAdapter(main)).getNdefPushMessageCallback().createNdefMessage(null);
		DetailsActivity details = openFirstCard(main);
		NdefMessage article = shadowOf(NfcAdapter.getDefaultAdapter(details)).getNdefPushMessageCallback().createNdefMessage(null);

		// A second main screen receives the article message and opens it through
		// InvisibleProxyActivity with the article's id in the url.
		MainActivity receiver = Robolectric.buildActivity(MainActivity.class, beamIntent(article)).setup().get();
		Intent open = shadowOf(receiver).getNextStartedActivity();
		assertEquals(InvisibleProxyActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("url").endsWith("?id=500001"));

		final StreamsApplication app = (StreamsApplication) main.getApplication();
		// Deletes the feed first, so that its return can only come from the beamed stream list.
		ServiceApiStreams.delStream(app.getServiceApi(), StreamsApplication.getStream("feed-3274"), false);
		assertTrue(await(() -> StreamsApplication.getStream("feed-3274") == null, 60000));
		Robolectric.buildActivity(MainActivity.class, beamIntent(streams)).setup();
		assertTrue(await(() -> StreamsApplication.getStream("feed-3274") != null, 60000));
	}

	/*** helpers ***/

	/** Boots the device with boarding done and one feed stream, and starts the main screen with its cards. */
	private static MainActivity startMain(long feedId) throws Exception
	{
		// DeviceHost.boot gives the application the rest of the helper uses.
		final StreamsApplication app = DeviceHost.boot();
		// the phone is on Wi-Fi (on a metered network the app holds its uploads back until something else downloads)
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Settings.setLastTutorialVersion(4);
		// Counted before the stream is added, so only loads made after it count as the first load.
		final int served = StubServer.calls("/api/stream/feed/" + feedId).size();
		ServiceApiStreams.addStream(app.getServiceApi(), new Stream(feedId, Stream.TYPE_FEED, "Feed " + feedId), false);
		// (the service opens the database; a second opener on this thread would race it)
		assertTrue(await(() -> StreamsApplication.getStreamList() != null && StreamsApplication.getStreamList().size() > 0, 120000));
		// the first load of the stream is in (as the boarding waits for it) before the main screen starts
		assertTrue(await(() -> StubServer.calls("/api/stream/feed/" + feedId).size() > served && StreamUpdater.isEmpty() && !StreamUpdater.isStreamUpdating("feed-" + feedId), 120000));
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mainController.get();
		// Any card of the feed (item id -1) shows the main screen has drawn the stream's row.
		assertTrue(await(() -> card(main, "feed-" + feedId, -1) != null, 120000));
		return main;
	}

	private static DetailsActivity openFirstCard(MainActivity main) throws Exception
	{
		// Always taps the feed-3274 row, so it is used only after startMain(3274).
		final DetailsActivity details = openCard(main, "feed-3274", FIRST_TITLE);
		assertTrue(await(() -> texts(page(details)).contains(FIRST_BODY), 60000));
		return details;
	}

	/** Taps the first card of the stream and starts the details screen with the intent the tap sent. */
	private static DetailsActivity openCard(MainActivity main, String streamIdent, final String title) throws Exception
	{
		card(main, streamIdent, -1).performClick();
		final DetailsActivity details = details(main);
		assertTrue(await(() -> texts(page(details)).contains(title), 60000));
		return details;
	}

	/** Starts the details screen with the intent a card tap sent, as the main screen goes to the back. */
	private static DetailsActivity details(MainActivity main) throws Exception
	{
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused and stopped as it would be when the details screen covers it.
		mainController.pause().stop();
		detailsIntent = intent;
		// Built from the exact intent the tap sent, so the extras the main screen put in reach the
		// details screen.
		return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	/** The back button of the details screen: its result goes to the main screen, which comes to the front. */
	private static void backToMain(DetailsActivity details)
	{
		// Pressing home finishes the details screen with its result, which is then passed on to
		// the main screen.
		details.onActionItemPressed(android.R.id.home);
		shadowOf(mainController.get()).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// Restart and resume bring the main screen back to the front, where it refreshes its rows.
		mainController.restart().resume();
	}

	/**
	 * DeviceHost.waitUntil, with the main looper's clock moved on so that delayed messages run. The
	 * bound service thread is woken each time: under Robolectric its database calls run on another
	 * thread and can swallow the interrupt that wakes it for a new action, which it then sleeps
	 * through (up to two minutes while no activity is visible).
	 */
	private static boolean await(final Callable<Boolean> condition, long millis) throws Exception
	{
		return DeviceHost.waitUntil(() -> {
			// The service may not be bound yet early on, hence the null check.
			StreamsService service = ((StreamsApplication) RuntimeEnvironment.getApplication()).getServiceApi().getStreamsService();
			if (service != null)
			{
				service.wakeupMainThread();
			}
			// Each poll moves the main looper's clock 100 ms forward, so messages posted with a
			// delay run while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		}, millis);
	}

	/** The card of the item (any card for -1) in the main screen's row of the stream, or null. */
	private static View card(MainActivity main, String streamIdent, long itemId)
	{
		// Searches every visible StreamView, then inside the row of the stream, for a clickable
		// view tagged with an item id.
		for (View v : views(main.getWindow().getDecorView(), StreamView.class))
		{
			StreamView row = (StreamView) v;
			if (row.getStream() != null && row.getStream().getIdentifier().equals(streamIdent))
			{
				for (View c : views(row, View.class))
				{
					Object id = c.getTag(R.id.tag_card_itemid);
					// The item id is compared as a boxed long, so a tag stored as Long 500001
					// matches itemId 500001; -1 accepts the first tagged card.
					if (id != null && c.hasOnClickListeners() && (itemId == -1 || id.equals(itemId)))
					{
						return c;
					}
				}
			}
		}
		return null;
	}

	/** The page of the details pager that is on screen. */
	private static View page(DetailsActivity details)
	{
		ViewPager pager = (ViewPager) details.findViewById(R.id.details_viewpager);
		// The page on screen is the child whose left edge equals the pager's scroll offset; with
		// pages at left 0, W and 2W and scrollX W, the second child matches.
		for (int i = 0; pager != null && i < pager.getChildCount(); i++)
		{
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
			{
				return pager.getChildAt(i);
			}
		}
		// Null before the pager exists or lays out its pages; views() then gives an empty list.
		return null;
	}

	private static TextView textView(View root, String text)
	{
		for (View v : views(root, TextView.class))
		{
			if (((TextView) v).getText().toString().equals(text))
			{
				return (TextView) v;
			}
		}
		// Fails with every text of the tree, so a mismatch shows what was there instead.
		throw new AssertionError("no text " + text + " in " + texts(root));
	}

	private static String texts(View root)
	{
		StringBuilder b = new StringBuilder();
		for (View v : views(root, TextView.class))
		{
			// Each text is wrapped in brackets, so texts of separate views cannot merge into a
			// false match.
			b.append('[').append(((TextView) v).getText()).append(']');
		}
		return b.toString();
	}

	private static List<View> views(View root, Class<?> type)
	{
		List<View> out = new ArrayList<View>();
		// Views that are not VISIBLE are skipped with their whole subtree, so hidden views never
		// match; a null root gives an empty list.
		if (root != null && root.getVisibility() == View.VISIBLE)
		{
			if (type.isInstance(root))
			{
				out.add(root);
			}
			if (root instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				{
					out.addAll(views(((ViewGroup) root).getChildAt(i), type));
				}
			}
		}
		return out;
	}

	/** The last ping of the action about the article that reached the stand-in server, or null. */
	private static Map<String, String> sping(String action, String articleId)
	{
		// Keeps the last matching ping, so a later ping about the same article wins.
		Map<String, String> found = null;
		for (Map<String, String> call : StubServer.calls("/api/sping/" + action))
		{
			// A substring match on the printed parameter map, as in AccountJobsTest.
			if (call.toString().contains(articleId))
			{
				found = call;
			}
		}
		return found;
	}

	private static Intent beamIntent(NdefMessage message)
	{
		// Built like the intent a received beam delivers: the app's MIME type and the message in
		// the NDEF messages extra.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.setType("application/com.fendelix.streams");
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		return intent;
	}
}
