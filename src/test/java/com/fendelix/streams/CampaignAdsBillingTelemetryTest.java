/*
 * Boots the app through DeviceHost under Robolectric and drives real activities to check referrer
 * handling, stream-add pings with analytics hits, ad tiles shown as cards and the ad-free
 * purchase. Waits go through await, which advances the main looper's clock between checks. Results
 * are read from the calls StubServer recorded and the hits the analytics tracker recorded.
 * tearDown lets StreamUpdater drain before clearing caches, shutting the host down and resetting
 * billing, so no state carries into the next test.
 */
package com.fendelix.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBilling;
import com.fendelix.streams.activities.BoardingActivity;
import com.fendelix.streams.activities.LessAdsActivity;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingPurchaseObserver;
import com.fendelix.streams.billing.BillingResponseHandler;
import com.fendelix.streams.billing.BillingService;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Install referrer (J39), pings and analytics (J40), tile ads (J41) and the ad-free purchase (J42),
 * from the program's start against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignAdsBillingTelemetryTest
{
	/**
	 * Set by each test through DeviceHost.boot and read by onWifi and tearDown, so every test must
	 * boot before either runs.
	 */
	private StreamsApplication app;

	@After
	public void tearDown() throws Exception
	{
		// the stream updates are kept in static queues: they end before the app does
		await(() -> StreamUpdater.isEmpty(), 20000);
		// Clearing memory caches, shutting the host down and resetting MarketBilling's test
		// purchase keep one test's state out of the next.
		app.clearMemoryCaches();
		DeviceHost.shutdown();
		MarketBilling.resetForTest();
	}

	/** Pumps as DeviceHost does, letting the main looper's clock run on so delayed posts are due. */
	private static boolean await(final Callable<Boolean> condition, long millis) throws Exception
	{
		return DeviceHost.waitUntil(() ->
		{
			// Each check first runs 200 ms of looper time, so posts delayed by the app come due
			// while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.call();
		}, millis);
	}

	/**
	 * Puts the device on Wi-Fi: on a mobile network the app holds its pings back until something else
	 * is downloading.
	 */
	private void onWifi()
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first test asserts that MiscUtil.isConnectedToWifi reports true after this.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The main screen with boarding done, as MainActivity records it, after the feed was added and
	 * fetched.
	 */
	private MainActivity startMain(int feed) throws Exception
	{
		app = DeviceHost.boot();
		Settings.setLastTutorialVersion(4);
		ServiceApiStreams.addStream(app.getServiceApi(), new Stream(feed, "feed", "Feed"), false);
		final String path = "/api/stream/feed/" + feed + ".json";
		// The number of earlier calls to the feed's path is taken first, so the wait below needs a
		// fetch made after this add.
		final int fetched = StubServer.calls(path).size();
		// Requires both a new server call and the stream in getStreams(), which can be null before
		// the streams are loaded, hence the null check.
		assertTrue(await(() -> StubServer.calls(path).size() > fetched && StreamsApplication.getStreams() != null
				&& StreamsApplication.getStreams().contains("feed-" + feed), 30000));
		// setup() runs create, start and resume, so the returned activity is visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the streamType of each recorded ping call for the action whose streamId matches; an
	 * empty list means no ping for that stream yet.
	 */
	private static List<String> spings(String action, String streamId)
	{
		List<String> found = new ArrayList<String>();
		for (Map<String, String> call : StubServer.calls("/api/sping/" + action))
		{
			if (streamId.equals(call.get("streamId")))
			{
				found.add(call.get("streamType"));
			}
		}
		return found;
	}

	@Test
	public void referrerWithNoBoardingSkipsBoardingAndAddsItsStreams() throws Exception
	{
		app = DeviceHost.boot();
		onWifi();
		assertTrue(com.fendelix.streams.util.MiscUtil.isConnectedToWifi(app));
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		// Encoded as a whole, as ReferrerParser decodes before splitting; noboarding is given,
		// nodefaultstreams is not.
		referrer.putExtra("referrer", URLEncoder.encode("utm_source=partner&streams=feed/3304&noboarding=1", "UTF-8"));
		app.sendBroadcast(referrer);
		// Pumps so the broadcast is handled before MainActivity is built.
		DeviceHost.pump();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity's first start opens BoardingActivity, which Robolectric only records, so
		// the test builds boarding from that intent.
		Intent boardingIntent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BoardingActivity.class.getName(), boardingIntent.getComponent().getClassName());
		ActivityController<BoardingActivity> boardingController = Robolectric.buildActivity(BoardingActivity.class, boardingIntent).setup();
		final BoardingActivity boarding = boardingController.get();

		// With noboarding set, boarding finishes by itself; the wait runs the looper clock past
		// its delay.
		assertTrue(await(() -> boarding.isFinishing(), 30000));
		assertTrue(StreamsApplication.referrerParser.noBoarding);
		assertFalse(StreamsApplication.referrerParser.noDefaultStreams);
		boardingController.pause().stop().destroy();
		// The stream must reach the stream list, and then StubServer must record an addStream ping
		// for 3304; the longer timeout gives the ping time to be sent.
		assertTrue(await(() -> StreamsApplication.getStreams().contains("feed-3304"), 20000));
		assertTrue(await(() -> !spings("addStream", "3304").isEmpty(), 90000));
	}

	@Test
	public void streamAddedFromALinkSendsItsPingAndAnalytics() throws Exception
	{
		app = DeviceHost.boot();
		onWifi();
		Settings.setLastTutorialVersion(4);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(await(() -> StreamsApplication.getStreams() != null, 20000));
		// newIntent hands the add link to the running MainActivity, which starts
		// StreamPreviewActivity; the test builds that from the recorded intent and confirms with
		// OK.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fendelix://streamstore/add?type=feed&id=3302&title=Droid+Report")));
		MainActivity main = controller.get();
		ActivityController<StreamPreviewActivity> preview = Robolectric.buildActivity(StreamPreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		preview.get().findViewById(R.id.streampreview_button_ok).performClick();
		assertTrue(preview.get().isFinishing());
		preview.pause().stop().destroy();

		assertTrue(await(() -> spings("addStream", "3302").contains("feed"), 90000));
		// The whole recorded hit string must match exactly.
		assertTrue(await(() -> GoogleAnalyticsTracker.getInstance().getRecordedHits().contains("event add stream/preview/feed-3302/1"), 20000));
		List<String> hits = GoogleAnalyticsTracker.getInstance().getRecordedHits();
		assertTrue(hits.contains("session UA-XXXXXXXX-X"));
		// Only the start of the first-start event is matched, so its label may end in anything.
		assertTrue(hits.toString(), hits.toString().contains("event firstappstart/started/"));
	}

	@Test
	public void tileAdOfTheStreamIsShownAsACard() throws Exception
	{
		final MainActivity main = startMain(3301);
		// the ad tile of feed 3301 is article 500015, the third of the feed in the stand-in's data
		assertTrue(await(() -> cardsOf(main.getWindow().getDecorView(), new ArrayList<Long>()).contains(500015L), 30000));
		// Showing the ad card must have fetched the three paths named after the article id: the
		// image, the pixel image and the page.
		assertFalse(StubServer.calls("/img/ad500015.png").isEmpty());
		assertFalse(StubServer.calls("/img/pixel500015.png").isEmpty());
		assertFalse(StubServer.calls("/pages/a/500015.html").isEmpty());
	}

	private static List<Long> cardsOf(View view, List<Long> ids)
	{
		// Takes every shown card view (article -1) and adds its Long item id; ids is filled and
		// returned.
		for (View card : views(view, -1L, new ArrayList<View>()))
		{
			ids.add((Long) card.getTag(R.id.tag_card_itemid));
		}
		return ids;
	}

	/** The shown cards of the article (any article for -1), or every view for null. */
	private static List<View> views(View view, Long article, List<View> found)
	{
		Object id = view.getTag(R.id.tag_card_itemid);
		// && binds tighter than ||, so a null article matches every view before it would be
		// unboxed in the -1 comparison; otherwise a view needs a Long card id, must be shown with
		// all its ancestors visible and attached, and must match the article or -1.
		if (article == null || id instanceof Long && view.isShown() && (article == -1L || article.equals(id)))
		{
			found.add(view);
		}
		// Recurses depth-first, so ids come back in view-tree order and nested cards are found
		// too.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				views(((ViewGroup) view).getChildAt(i), article, found);
			}
		}
		return found;
	}

	@Test
	public void adFreePurchaseRequestGetsTheUnpaidAnswer() throws Exception
	{
		MainActivity main = startMain(3306);
		// the purchase screen is switched off: it closes at once
		assertTrue(Robolectric.buildActivity(LessAdsActivity.class).setup().get().isFinishing());

		final List<BillingConsts.ResponseCode> answers = new ArrayList<BillingConsts.ResponseCode>();
		// The observer is registered before the request, and answers.get(0) is read right after
		// requestPurchase, so in this setup the answer must arrive synchronously.
		BillingResponseHandler.register(new Observer(main, answers));
		BillingService billing = new BillingService();
		billing.setContext(main);
		billing.requestPurchase("adfree", null);

		assertEquals(BillingConsts.ResponseCode.RESULT_USER_CANCELED, answers.get(0));
		assertNull(com.fendelix.streams.billing.BillingDatabase.getPurchaseStatus("adfree"));
		assertFalse(Settings.isAdsOnMainScreenDisabled());
	}

	@Test
	public void adFreePurchaseRestoredOnFirstStartLeavesTileAdsOut() throws Exception
	{
		// bought before (the test's own call to the store stand-in), fetched before the first start
		MarketBilling.setPurchasedForTest("adfree");
		// The purchase is set before boot, so the restore on first start sees it.
		final MainActivity main = startMain(3301);
		assertTrue(Settings.isAdsOnMainScreenDisabled());
		// the first three cards are shown: the ad tile, third of the feed, is left out
		assertTrue(await(() -> cardsOf(main.getWindow().getDecorView(), new ArrayList<Long>()).contains(500016L), 30000));
		assertFalse(cardsOf(main.getWindow().getDecorView(), new ArrayList<Long>()).contains(500015L));
	}

	/**
	 * Records request-purchase answers in the list it is given; the other callbacks do nothing, as
	 * the tests check only those answers.
	 */
	private static class Observer extends BillingPurchaseObserver
	{
		private final List<BillingConsts.ResponseCode> answers;

		Observer(MainActivity activity, List<BillingConsts.ResponseCode> answers)
		{
			// new Handler() binds to the test thread's looper, which under Robolectric is the main
			// looper.
			super(activity, new Handler());
			this.answers = answers;
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
		}

		@Override
		public void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
		{
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConsts.ResponseCode responseCode)
		{
			answers.add(responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConsts.ResponseCode responseCode)
		{
		}
	}
}
