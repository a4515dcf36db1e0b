/*
 * Robolectric tests that walk through finding and adding streams: each test starts from the main
 * activity and reaches a store, search, preview or sign-in activity through a menu press, a search
 * intent or a link. It then acts on that activity's views and checks the app's stream list and the
 * parameters of the requests StubServer recorded. The @Before method boots DeviceHost and builds
 * MainActivity, and the @After method shuts the host down. openFromMenu and backToMain pause,
 * stop, restart and resume that same main activity around each screen they open. Most checks poll
 * a condition with DeviceHost.waitUntil and assert the boolean it returns, sometimes through idled
 * so the main looper's clock moves between polls. The remaining helpers search the decor view tree
 * or a ListView's adapter for what a user would see and tap.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.adapters.AbstractStreamListAdapter;
import com.fendelix.streams.adapters.TopicsListAdapter;
import com.fendelix.streams.fragments.SearchFragment;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Finding and adding streams, from the main screen's "add stream" and "search" menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest
{
	/**
	 * Kept so openFromMenu and backToMain can move the main activity to stopped while another
	 * activity is in front and back to resumed afterwards.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * The main activity instance the tests press menu items on, read the adapter of and resolve
	 * intents with.
	 */
	private MainActivity main;

	@Before
	public void startMainScreen() throws Exception
	{
		DeviceHost.boot();
		// Stored before MainActivity is built, because setup() runs onCreate through onResume at
		// once, so anything read there must already be set.
		Settings.setLastTutorialVersion(4);
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		DeviceHost.pump();
	}

	@After
	public void tearDown()
	{
		DeviceHost.shutdown();
	}

	@Test
	public void featuredTabListsFeaturedStreamsAndAddingOnePutsItOnTheMainScreen() throws Exception
	{
		final StoreActivity store = openFromMenu(4, StoreActivity.class);
		// Waits for exactly six visible featured titles; the message is the list as it stands, so
		// a failure shows what was actually on screen.
		assertTrue(texts(store, R.id.featured_stream_title).toString(), DeviceHost.waitUntil(() -> texts(store, R.id.featured_stream_title).size() == 6, 10000));
		List<String> titles = texts(store, R.id.featured_stream_title);
		assertTrue(titles.toString(), titles.contains("Huffington Post") && titles.contains("Tech & Gadgets"));

		((View) viewWithText(store, "Tech & Gadgets").getParent()).performLongClick();
		// The long click on the title's row starts the preview instead of adding; the id arrives
		// as the long extra streamId, defaulting to 0 so a missing extra fails against 3023.
		Intent preview = shadowOf(store).getNextStartedActivity();
		assertEquals(StreamPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(3023, preview.getLongExtra("streamId", 0));

		((View) viewWithText(store, "Huffington Post").getParent()).performClick();
		// A plain click adds the stream, which the app then keys as type and id joined by a dash.
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3274") != null, 10000));
		// The main screen's adapter is read only after backToMain has restarted and resumed it.
		backToMain(store);
		// A position of zero or more means the main list now holds the added stream.
		assertTrue(main.adapter.getStreamPosInStreamList("feed-3274") >= 0);
	}

	@Test
	public void regionMenuListsTheStoresAndSwitchesTheStoreLocale() throws Exception
	{
		final StoreActivity store = openFromMenu(4, StoreActivity.class);
		// The region item may not exist until the store has loaded, so its presence is awaited
		// before its image is read.
		assertTrue(DeviceHost.waitUntil(() -> store.getStreamsActionBar().getItem(2) != null, 10000));
		// The image file name follows the current locale: en_us before the switch and de_de after
		// it.
		assertTrue(store.getStreamsActionBar().getItem(2).imageUrl.endsWith("/en_us.png"));
		int germany = -1;
		// The region entry is found by its menu title rather than a fixed id, and its id must be
		// at least 1000.
		for (StreamsActionItem item : store.getStreamsActionBar().items)
		{
			if ("Deutschland".equals(item.menuTitle))
			{
				germany = item.id;
			}
		}
		assertTrue(germany >= 1000);

		// Item 2 is pressed before the entry, as a user would open the menu and then pick from it.
		store.onActionItemPressed(2);
		store.onActionItemPressed(germany);
		assertEquals(Locale.GERMANY, UserPrefs.getLocale());
		assertTrue(DeviceHost.waitUntil(() -> texts(store, R.id.featured_stream_title).contains("Nachrichten"), 10000));
		// The featured list is fetched again, and the newest request asks for language de.
		assertEquals("de", last("/api/featuredStreams.json").get("language"));
		assertTrue(DeviceHost.waitUntil(() -> store.getStreamsActionBar().getItem(2).imageUrl.endsWith("/de_de.png"), 10000));
	}

	@Test
	public void searchSuggestsWhileTypingListsMatchingStreamsAndAddsOne() throws Exception
	{
		final StoreActivity store = openFromMenu(1, StoreActivity.class);
		// The search field lives in the action bar's bigView rather than the activity's content.
		final AutoCompleteTextView field = (AutoCompleteTextView) store.getStreamsActionBar().bigView.findViewById(R.id.search_text);
		field.setText("gadg");
		// Typing alone, without pressing search, must fill the field's suggestion adapter; the
		// request is later checked for ao=true.
		assertTrue(DeviceHost.waitUntil(() -> field.getAdapter().getCount() > 0, 10000));
		List<Object> suggested = new ArrayList<Object>();
		for (int i = 0; i < field.getAdapter().getCount(); i++)
		{
			suggested.add(field.getAdapter().getItem(i));
		}
		assertTrue(suggested.toString(), suggested.contains("Gadget Weekly"));
		assertEquals("true", last("/api/autosuggest.json").get("ao"));

		// The same term is then submitted with the search button, and the results list both the
		// feed and the tag that match it.
		final ListView results = search(store, "gadg");
		assertTrue(DeviceHost.waitUntil(() -> listed(results).contains("Gadget Weekly"), 10000));
		assertTrue(listed(results).toString(), listed(results).contains("Tech & Gadgets"));

		// Clicking the feed's row adds it, and it is then stored under the key feed-3301.
		click(results, "Gadget Weekly");
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3301") != null, 10000));
	}

	@Test
	public void queryFromTheSearchDialogOpensTheSearchWithSuggestions() throws Exception
	{
		Intent query = new Intent(Intent.ACTION_SEARCH);
		query.putExtra(SearchManager.QUERY, "andr");
		query.setPackage(main.getPackageName());
		// Resolving an ACTION_SEARCH intent limited to the app's package checks that the manifest
		// routes searches to StoreActivity.
		ResolveInfo searchable = main.getPackageManager().resolveActivity(query, 0);
		assertEquals(StoreActivity.class.getName(), searchable.activityInfo.name);
		// The component is set explicitly so the built activity receives the intent the system
		// would deliver.
		query.setClassName(main, searchable.activityInfo.name);
		final StoreActivity store = Robolectric.buildActivity(StoreActivity.class, query).setup().get();
		final AutoCompleteTextView field = (AutoCompleteTextView) store.getStreamsActionBar().bigView.findViewById(R.id.search_text);
		assertEquals("andr", field.getText().toString());
		// The query extra must both prefill the field and start suggestions, with Android as the
		// first.
		assertTrue(DeviceHost.waitUntil(() -> field.getAdapter().getCount() > 0 && "Android".equals(field.getAdapter().getItem(0)), 10000));

		// createIntent builds the same entry point from code, so both routes are checked to
		// prefill the field.
		Intent made = SearchFragment.createIntent(main, "andr");
		assertEquals(StoreActivity.class.getName(), made.getComponent().getClassName());
		StoreActivity opened = Robolectric.buildActivity(StoreActivity.class, made).setup().get();
		assertEquals("andr", ((TextView) opened.getStreamsActionBar().bigView.findViewById(R.id.search_text)).getText().toString());
	}

	@Test
	public void searchWithoutCatalogFeedsShowsTheExternalSection() throws Exception
	{
		final StoreActivity store = openFromMenu(1, StoreActivity.class);
		final ListView results = search(store, "night sky");
		// The term matches no catalog stream, so the listed feed must come from the external
		// suggest request, whose provider is rss.
		assertTrue(DeviceHost.waitUntil(() -> listed(results).contains("Night Sky Notes"), 10000));
		assertEquals("rss", last("/api/externalsuggest.json").get("provider"));
	}

	@Test
	public void feedFoundOnAPageOfTheStandInIsAddedFromTheRssTab() throws Exception
	{
		final StoreActivity store = openFromMenu(4, StoreActivity.class);
		// Tab 2 is where the RSS button lives; pumping lets the tab's views exist before the
		// button is looked up.
		store.setTab(2, true);
		DeviceHost.pump();
		store.findViewById(R.id.greader_add_rss_button).performClick();
		DeviceHost.pump();
		// The address names a page on the host held in the serverOverride preference, so the
		// search has to find a feed that the page links to.
		final ListView results = search(store, "http://" + Settings.prefs.getString("serverOverride", null) + "/pages/gardening.html");
		assertTrue(DeviceHost.waitUntil(() -> listed(results).contains("Garden Diary"), 10000));

		click(results, "Garden Diary");
		assertTrue(DeviceHost.waitUntil(() -> streamTitled("Garden Diary") != null, 10000));
		// The crawl request for the added stream names the feed address found on the page, not the
		// page itself.
		assertTrue(last("/api/feedcrawl.json").get("rssurl").endsWith("/rss/gardening.xml"));
	}

	@Test
	public void addStreamLinkOpensThePreviewWhoseAddButtonAddsTheStream() throws Exception
	{
		// A streamstore add link carrying type, id and title, marked BROWSABLE as a browser would
		// send it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fendelix://streamstore/add?type=tag&id=3607&title=Android+news"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = main.getPackageManager().resolveActivity(link, 0);
		assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
		link.setClassName(main, handler.activityInfo.name);
		// Built with the link, MainActivity starts the preview instead of only showing its list.
		MainActivity linked = Robolectric.buildActivity(MainActivity.class, link).setup().get();

		Intent intent = shadowOf(linked).getNextStartedActivity();
		assertEquals(StreamPreviewActivity.class.getName(), intent.getComponent().getClassName());
		final StreamPreviewActivity preview = Robolectric.buildActivity(StreamPreviewActivity.class, intent).setup().get();
		assertTrue(DeviceHost.waitUntil(() -> texts(preview, R.id.card_summary).toString().contains("Android update brings new privacy controls"), 10000));
		// Opening the preview must not add the stream; only the OK button adds it, and pressing it
		// also finishes the preview.
		assertTrue(StreamsApplication.getStream("tag-3607") == null);

		preview.findViewById(R.id.streampreview_button_ok).performClick();
		assertTrue(preview.isFinishing());
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("tag-3607") != null, 10000));
	}

	@Test
	public void searchSuggestionProviderAnswersFromTheServerAndItsSuggestionOpensThePreview() throws Exception
	{
		// The suggestion provider is queried as the search dialog would query it, with the typed
		// text as the last path segment; the server request's t parameter is that segment, gadget,
		// not the capitalised selection argument.
		Cursor cursor = main.getContentResolver().query(Uri.parse("content://.SearchProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/gadget"), null, " ?", new String[] { "Gadget" }, null);
		Map<String, String> suggestions = new HashMap<String, String>();
		while (cursor.moveToNext())
		{
			// Maps each suggestion's display text to its intent data; a repeated title would keep
			// only the last row.
			suggestions.put(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)), cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		}
		// Each suggestion's data is an add link with id and type, so picking one follows the same
		// route as the link test.
		assertEquals("fendelix://streamstore/add?id=3301&type=feed", suggestions.get("Gadget Weekly"));
		assertEquals("fendelix://streamstore/add?id=3023&type=tag", suggestions.get("Tech & Gadgets"));
		assertEquals("gadget", last("/api/autosuggest.json").get("t"));

		// the search dialog hands a picked suggestion to the searchable activity
		Intent picked = new Intent(Intent.ACTION_VIEW, Uri.parse(suggestions.get("Gadget Weekly")));
		picked.setClass(main, StoreActivity.class);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, picked).setup().get();
		// StoreActivity finishes at once and forwards the link to MainActivity, which then opens
		// the preview for stream 3301.
		assertTrue(store.isFinishing());
		Intent forwarded = shadowOf(store).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
		MainActivity linked = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
		Intent preview = shadowOf(linked).getNextStartedActivity();
		assertEquals(StreamPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(3301, preview.getLongExtra("streamId", 0));
	}

	@Test
	public void testFeaturesMenuOpensTheNewStoreGridOfFeaturedStreams() throws Exception
	{
		// The flag is read when the main action bar is built, so updateActionBars must run before
		// item 40 can be pressed.
		Settings.setValue("test_features", true);
		main.updateActionBars();
		final NewStoreActivity store = openFromMenu(40, NewStoreActivity.class);
		assertTrue(DeviceHost.waitUntil(() -> texts(store, R.id.title).size() > 0, 10000));
		assertTrue(texts(store, R.id.title).toString(), texts(store, R.id.title).contains("Tech & Gadgets"));

		// the grid's view is made again while both lists are loaded
		FragmentManager fragments = store.getSupportFragmentManager();
		// Detaching and reattaching the grid fragment destroys and recreates its view while the
		// same fragment instance stays, and the last wait checks that the new view is filled
		// again.
		Fragment grid = fragments.findFragmentById(R.id.store_main_fragment);
		fragments.beginTransaction().detach(grid).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(grid).commit();
		fragments.executePendingTransactions();
		assertTrue(DeviceHost.waitUntil(() -> texts(store, R.id.title).contains("Tech & Gadgets"), 10000));
	}

	@Test
	public void topicsTabLoadsMoreOfACategoryAndAddsAndRemovesAStream() throws Exception
	{
		final StoreActivity store = openFromMenu(4, StoreActivity.class);
		// Tab 1 holds the categories list.
		store.setTab(1, true);
		final ListView topics = (ListView) store.findViewById(R.id.categories_list);
		assertTrue(DeviceHost.waitUntil(() -> listed(topics).contains("Tech & Gadgets"), 10000));

		// Clicking the header whose jump target is POPULAR STREAMS narrows the list to that
		// category's first 25 streams; load-more then asks with offset 25 and brings the total to
		// 28.
		clickWhere(topics, item -> item instanceof TopicsListAdapter.CategoryHeaderListItem && "POPULAR STREAMS".equals(((TopicsListAdapter.CategoryHeaderListItem) item).jumpToCategoryOnClick));
		assertEquals(25, listed(topics).size());
		clickWhere(topics, item -> item instanceof TopicsListAdapter.LoadMoreListItem);
		assertTrue(DeviceHost.waitUntil(() -> listed(topics).size() == 28, 10000));
		assertEquals("25", last("/api/categorisedStreams.json").get("offset"));

		click(topics, "Screen & Sound");
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3307") != null, 10000));
		// Clicking a listed stream toggles it: the first click adds feed-3307 and the second
		// removes it.
		click(topics, "Screen & Sound");
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3307") == null, 10000));
	}

	@Test
	public void googleReaderSignInListsTheSubscriptionsAddsOneAndLogoutForgetsTheAccount() throws Exception
	{
		final StoreActivity store = openFromMenu(4, StoreActivity.class);
		store.setTab(2, true);
		DeviceHost.pump();
		store.findViewById(R.id.storefragment_googlereader_loginbutton).performClick();
		// The sign-in activity is started for a result, so the store will later need that result
		// delivered to it.
		ShadowActivity.IntentForResult signIn = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(OAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn.intent).setup().get();

		// the user signs in on Google's page, which sends the browser back to the app's address
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		// The redirect address taken from the intent, plus a code parameter, is handed straight to
		// the WebViewClient, which makes OAuthActivity finish with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.intent.getStringExtra(OAuthActivity.PARAM_REDIRECT_URI) + "?code=4/reader");
		assertTrue(DeviceHost.waitUntil(() -> oauth.isFinishing(), 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		// Robolectric does not pass a finished activity's result back on its own, so it is
		// delivered by hand; idling the main looper for a second lets the work that follows it
		// run.
		shadowOf(store).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		final ListView feeds = (ListView) store.findViewById(R.id.greadersync_select_list);
		assertTrue(DeviceHost.waitUntil(() -> feeds.getAdapter() != null && listed(feeds).contains("Garden Diary"), 10000));
		// The subscription list request's access_token begins with at- followed by the code from
		// the redirect.
		assertTrue(last("www.google.com/reader/api/0/subscription/list").get("access_token").startsWith("at-4/reader"));
		click(feeds, "Garden Diary");
		assertTrue(DeviceHost.waitUntil(() -> streamTitled("Garden Diary") != null, 10000));

		// after logout, the user opens the sign-in again, backs out of it and presses try again
		store.findViewById(R.id.storefragment_googlereader_logoutbutton).performClick();
		// After logout, the sign-in panel must be visible again.
		assertTrue(store.findViewById(R.id.greadersync_login).isShown());
		store.findViewById(R.id.storefragment_googlereader_loginbutton).performClick();
		ShadowActivity.IntentForResult again = shadowOf(store).getNextStartedActivityForResult();
		OAuthActivity cancelled = Robolectric.buildActivity(OAuthActivity.class, again.intent).setup().get();
		cancelled.onBackPressed();
		// Backing out of the second sign-in gives a result code other than OK, which puts the
		// store in its try again state.
		shadowOf(store).receiveResult(again.intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
		assertTrue(store.findViewById(R.id.greadersync_try_again).isShown());
		// Requests are counted before try again so that only a new one fails the check; the wait
		// must time out with false after 3000.
		final int listings = StubServer.calls("www.google.com/reader/api/0/subscription/list").size();
		store.findViewById(R.id.greadersync_try_again).performClick();
		assertFalse("the logged-out account's subscriptions were fetched", DeviceHost.waitUntil(
			() -> idled(() -> StubServer.calls("www.google.com/reader/api/0/subscription/list").size() > listings), 3000));
	}

	@Test
	public void addressIsAFeedByItsContentTypeAPageByItsAlternateLinkOrNeither() throws Exception
	{
		String base = "http://" + Settings.prefs.getString("serverOverride", null);
		// For a feed address, arg1 is 1 and obj is the address itself.
		Message feed = testRssUrl(base + "/rss/astronomy.atom");
		assertEquals(1, feed.arg1);
		assertEquals(base + "/rss/astronomy.atom", feed.obj);

		Message page = testRssUrl(base + "/pages/gardening.html");
		assertEquals(1, page.arg1);
		// For a page, obj is a SearchResult whose rssUrl results hold the feed the page links to,
		// with its title and address.
		List<Stream> found = ((SearchResult) page.obj).getResults("rssUrl");
		assertEquals(1, found.size());
		assertEquals("Garden Diary", found.get(0).getTitle());
		assertEquals(base + "/rss/gardening.xml", found.get(0).getUrl());

		// A page without a feed link answers with arg1 0.
		assertEquals(0, testRssUrl(base + "/pages/recipe.html").arg1);
	}

	@Test
	public void twitterAccountFoundBySearchIsAddedThroughTheTwitterSubmit() throws Exception
	{
		// J17 for a Twitter account: the search lists Twitter accounts only with a Twitter login, made from its stream's button
		assertTrue(DeviceHost.waitUntil(() -> idled(() -> StreamsApplication.getStreams() != null), 60000));
		ServiceApiStreams.addStream(main.getServiceApi(), new Stream(0, Stream.TYPE_TWITTER, ""), true);
		// The login button is matched by text containing its label after a leading space.
		final String login = " " + main.getString(R.string.streamlogin_button_login);
		assertTrue(DeviceHost.waitUntil(() -> idled(() -> shown(main, login) != null), 20000));
		shown(main, login).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		final WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		assertTrue(DeviceHost.waitUntil(() -> idled(() -> shadowOf(web).getLastLoadedUrl() != null), 20000));
		// The WebView loads nothing under Robolectric, so the last requested address is fetched
		// directly with redirects turned off, and its Location header is passed to onPageStarted
		// as the page the browser would reach.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		// The stream of that type must hold credentials before the search can list accounts of
		// that kind.
		assertTrue(DeviceHost.waitUntil(() -> idled(() -> StreamsApplication.getStreams().getByType(Stream.TYPE_TWITTER).hasCredentials()), 20000));

		final StoreActivity store = openFromMenu(1, StoreActivity.class);
		final ListView results = search(store, "Grace Hopper");
		assertTrue(DeviceHost.waitUntil(() -> listed(results).contains("Grace Hopper"), 10000));
		click(results, "Grace Hopper");
		// The added stream is found by its fendelixTwitterHandle property, and the submit request
		// carries the same handle.
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStreamList().stream().anyMatch(s -> "gracehopper".equals(s.get("fendelixTwitterHandle"))), 10000));
		assertEquals("gracehopper", last("/api/submit/twitter.json").get("handle"));
	}

	/** What the service answers when the search screen asks whether an address is a feed. */
	private Message testRssUrl(String url) throws Exception
	{
		// Each answer is copied because the handler's message is recycled once handleMessage
		// returns; exactly one answer is awaited and returned.
		final List<Message> answers = new ArrayList<Message>();
		ServiceApiStreams.testRssUrl(main.getServiceApi(), new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Message copy = new Message();
				copy.copyFrom(msg);
				answers.add(copy);
			}
		}.obtainMessage(), url);
		assertTrue(DeviceHost.waitUntil(() -> answers.size() == 1, 10000));
		return answers.get(0);
	}

	/** Types a term into the store's search field and presses its search button. */
	private static ListView search(StoreActivity store, String term)
	{
		// Setting text and clicking the search button go through the bigView, where those views
		// live.
		View bar = store.getStreamsActionBar().bigView;
		((TextView) bar.findViewById(R.id.search_text)).setText(term);
		bar.findViewById(R.id.searchactivity_searchbutton).performClick();
		// Returned at once; callers wait for the list to fill.
		return (ListView) store.findViewById(R.id.search_results);
	}

	private static Stream streamTitled(String title)
	{
		// Returns the first stream with exactly this title, or null when none has it yet, so
		// callers can poll it.
		for (Stream stream : StreamsApplication.getStreamList())
		{
			if (title.equals(stream.getTitle()))
			{
				return stream;
			}
		}
		return null;
	}

	/** Presses a main-menu item and starts the activity it asked for. */
	private <T extends Activity> T openFromMenu(int id, Class<T> type) throws Exception
	{
		main.onActionItemPressed(id);
		// The started intent must name the expected class before an activity of that type is built
		// from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Main is paused and stopped as it would be once covered; backToMain resumes it, so the
		// two must be paired when returning to main.
		mainController.pause().stop();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		DeviceHost.pump();
		return activity;
	}

	/** Leaves an activity with its home button, as the user goes back to the main screen. */
	private void backToMain(AbstractBaseActivity activity) throws Exception
	{
		activity.onActionItemPressed(android.R.id.home);
		// The home item must finish the activity before main is restarted and resumed.
		assertTrue(activity.isFinishing());
		mainController.restart().resume();
		DeviceHost.pump();
	}

	private static Map<String, String> last(String path)
	{
		// Asserts that the path was requested at least once, naming it on failure, and returns the
		// parameters of the most recent request.
		List<Map<String, String>> calls = StubServer.calls(path);
		assertTrue(path, calls.size() > 0);
		return calls.get(calls.size() - 1);
	}

	/** Titles of the streams a list offers. */
	private static List<String> listed(ListView list)
	{
		List<String> titles = new ArrayList<String>();
		// Only rows that hold a stream count, so headers and load-more rows are skipped; the
		// topics test's 25 and 28 count streams only.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object item = list.getAdapter().getItem(i);
			if (item instanceof AbstractStreamListAdapter.AbstractSimpleStreamListItem && ((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream != null)
			{
				titles.add(((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream.getTitle());
			}
		}
		return titles;
	}

	private static void click(ListView list, String title)
	{
		// Matches the first stream row whose title equals the given one exactly.
		clickWhere(list, item -> item instanceof AbstractStreamListAdapter.AbstractSimpleStreamListItem && ((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream != null && title.equals(((AbstractStreamListAdapter.AbstractSimpleStreamListItem) item).stream.getTitle()));
	}

	private static void clickWhere(ListView list, Predicate<Object> which)
	{
		// Clicks the first adapter item the predicate accepts, passing a newly made view for it
		// and its position as both position and id, then pumps; throws if no item matches.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
		{
			if (which.test(list.getAdapter().getItem(p)))
			{
				list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
				DeviceHost.pump();
				return;
			}
		}
		throw new AssertionError("not listed");
	}

	private static List<String> texts(Activity activity, int id)
	{
		List<View> found = new ArrayList<View>();
		// Collects the whole view tree first, then keeps the shown TextViews with this id, in tree
		// order.
		collect(activity.getWindow().getDecorView(), found);
		List<String> texts = new ArrayList<String>();
		for (View v : found)
		{
			if (v.getId() == id && v instanceof TextView && v.isShown())
			{
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/** Lets the main looper's clock run before asking. */
	private static boolean idled(Callable<Boolean> condition) throws Exception
	{
		// Advances the main looper's clock by 100 ms before each check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return condition.call();
	}

	private static TextView shown(Activity activity, String text)
	{
		List<View> found = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), found);
		for (View v : found)
		{
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			{
				return (TextView) v;
			}
		}
		return null;
	}

	private static TextView viewWithText(Activity activity, String text)
	{
		List<View> found = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), found);
		for (View v : found)
		{
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			{
				return (TextView) v;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	private static void collect(View view, List<View> found)
	{
		// Adds each parent before its children, depth first, so searches meet outer views first.
		found.add(view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}
}
