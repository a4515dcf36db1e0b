/*
 * Robolectric tests that drive the main screen and Stream Studio against a stub server, checking
 * both the in-memory stream list and what the DAO has saved. setUp resets static state in
 * StreamsApplication and StreamUpdater by reflection, boots DeviceHost, forces a Wi-Fi connection
 * and opens MainActivity; tearDown shuts the host down, so each test runs alone. Helpers add
 * streams in display order, step the main looper while polling, find rows and buttons in view
 * trees, and launch whatever activity the previous one started. Assertions compare space-separated
 * identifier strings built by identifiers() and read the requests that StubServer recorded.
 */
package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.dao.ItemDAO;
import com.fendelix.streams.dao.StreamDAO;
import com.fendelix.streams.dialogs.StreamColorDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * Managing streams from the main screen: Stream Studio (sort, merge, delete, rename, colour, magic),
 * a stream's quick actions, search in a stream and the personalisation upload (J12 stream actions,
 * J13, J21, J22).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamStudioJobsTest
{
	/**
	 * Feed streams shared by several tests; in order strings they appear as feed-3301, feed-3302
	 * and feed-3305.
	 */
	static final Stream GADGETS = new Stream(3301, Stream.TYPE_FEED, "Gadget Weekly");
	static final Stream DROID = new Stream(3302, Stream.TYPE_FEED, "Droid Report");
	static final Stream SCIENCE = new Stream(3305, Stream.TYPE_FEED, "Science Desk");

	ActivityController<MainActivity> mainController;
	MainActivity main;
	/**
	 * Set by start() to the intent it last launched, so a test can pass it back to receiveResult
	 * as the original request.
	 */
	static Intent started;

	@Before
	public void setUp() throws Exception
	{
		// a fresh process: no stream list, database or stream updates left from an earlier test
		// in this JVM
		fresh(StreamsApplication.class, "dao", null);
		fresh(StreamsApplication.class, "streams", null);
		// StreamUpdateQueue is nested in StreamUpdater and not reachable by name here, so it is
		// loaded by its binary name (Outer$Inner) and its declared no-argument constructor is
		// opened to build an empty queue.
		Constructor<?> queue = Class.forName(StreamUpdater.class.getName() + "$StreamUpdateQueue").getDeclaredConstructor();
		queue.setAccessible(true);
		fresh(StreamUpdater.class, "updates", queue.newInstance());
		fresh(StreamUpdater.class, "finishedUpdates", new LinkedList<Object>());
		// Caches are cleared after boot, once the application object exists.
		StreamsApplication app = DeviceHost.boot();
		app.clearMemoryCaches();
		// on Wi-Fi: on mobile data the app holds its uploads back until other traffic runs
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Settings.setLastTutorialVersion(4);
		// setup() takes MainActivity through create, start and resume, so its views exist when the
		// tests search them.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// The stream list loads in the background; if it has not appeared within 20 s, setUp fails
		// before any test body runs.
		assertTrue(await(() -> StreamsApplication.getStreams() != null, 20000));
	}

	/**
	 * Writes a static field, private ones included, by reflection; the null receiver passed to
	 * set() works only because every field used here is static.
	 */
	static void fresh(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@After
	public void tearDown() throws Exception
	{
		// the process ends with the test: its service thread, which would otherwise go on
		// taking the next test's stream updates, stops
		DeviceHost.shutdown();
	}

	/** Adds the streams as the app does (each goes on top), e.g. SCIENCE, DROID, GADGETS gives that order. */
	void addStreams(Stream... streams) throws Exception
	{
		// Each added stream goes on top, so the array is walked from its end: GADGETS, DROID,
		// SCIENCE adds SCIENCE first and GADGETS last, giving "feed-3301 feed-3302 feed-3305".
		for (int i = streams.length - 1; i >= 0; i--)
		{
			Stream copy = new Stream(streams[i], true);
			// FEEDS is set on the new stream from the source, since the merged test stream carries
			// its feed list only there.
			copy.set(Stream.FEEDS, streams[i].get(Stream.FEEDS));
			ServiceApiStreams.addStream(main.getServiceApi(), copy, false);
		}
		// The count must equal exactly the number passed, so this holds only when the list was
		// empty beforehand.
		assertTrue(await(() -> StreamsApplication.getStreams().size() == streams.length, 10000));
	}

	/** DeviceHost.waitUntil, with the main looper's clock moved on so that delayed messages run. */
	static boolean await(Callable<Boolean> condition, long millis) throws Exception
	{
		// Each poll moves the main looper's clock on by 100 ms before testing, so posted and
		// delayed work gets its turn; the result is whatever waitUntil reports, which callers wrap
		// in assertTrue.
		return DeviceHost.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		}, millis);
	}

	static List<Stream> saved()
	{
		// Reads the persisted streams from the DAO, unlike order(), which reads the in-memory
		// list; tests compare the two to see when a change has been written.
		return ((StreamsApplication) RuntimeEnvironment.getApplication()).getDAO().streamDAO.getStreams();
	}

	static String order()
	{
		return identifiers(StreamsApplication.getStreamList());
	}

	static Stream savedStream(String identifier)
	{
		// Linear search by identifier; a null result is how the tests confirm a deletion.
		for (Stream s : saved())
			if (s.getIdentifier().equals(identifier))
				return s;
		return null;
	}

	static void idle()
	{
		// Runs only messages already due, without moving the clock as await() does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Activity from, Class<T> type)
	{
		// getNextStartedActivity consumes the intent, so each launch can be taken only once; the
		// same intent is used to build the activity so its extras reach it.
		Intent intent = started = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The row at an adapter position, scrolled into view. */
	static View row(ListView list, int position)
	{
		// setSelection scrolls the adapter position into view, and the explicit layout makes the
		// ListView attach its children at once instead of on the next frame.
		list.setSelection(position);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		idle();
		// Child index is relative to the first visible row: position 3 with row 1 first visible is
		// child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same and the meta state is 0; the event is recycled
		// once the view has handled it.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static int centreY(View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Screen coordinates, taken at the vertical middle of the view.
		return location[1] + view.getHeight() / 2;
	}

	/** The first view of the tree that passes the test, or null. */
	static View find(View root, Predicate<View> test)
	{
		// Depth-first, parent before children, so the outermost matching view wins.
		if (test.test(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = find(((ViewGroup) root).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	static View withText(View root, String text)
	{
		// contentEquals compares the characters, so styled text matches a plain string too.
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	static void clickText(View root, String text)
	{
		View view = withText(root, text);
		assertNotNull("no " + text, view);
		// The text often sits in a child of the clickable row, so the search climbs to the nearest
		// ancestor that has a click listener.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** Opens the options button of the stream's row on the main screen. */
	View openQuickActions(String identifier) throws Exception
	{
		// A one-element array lets the polling lambda hand the found button back, since a lambda
		// can only capture effectively final locals.
		View[] button = new View[1];
		assertTrue(await(() -> (button[0] = rowButton(R.id.stream_list_row_options, identifier)) != null, 10000));
		button[0].performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** The button of the stream's row on the main screen. */
	View rowButton(int id, String identifier)
	{
		// Every row has buttons with the same id, so the Stream in the button's tag picks the row.
		return find(main.findViewById(R.id.main_streams_list), v -> v.getId() == id && v.getTag() instanceof Stream && ((Stream) v.getTag()).getIdentifier().equals(identifier));
	}

	static String lastExpression()
	{
		List<Map<String, String>> calls = StubServer.calls("/api/stream/merged.json");
		// Takes the most recent merged.json request; get() throws if none was recorded.
		return calls.get(calls.size() - 1).get("streamexpr");
	}

	StreamStudioActivity openStudio()
	{
		// start() asserts that action item 5 launches StreamStudioActivity.
		main.onActionItemPressed(5);
		return start(main, StreamStudioActivity.class);
	}

	@Test
	public void dragStreamThreeAboveStreamOneSavesTheOrder() throws Exception
	{
		// The list starts as feed-3301 feed-3302 feed-3305, in rows 1 to 3.
		addStreams(GADGETS, DROID, SCIENCE);
		main.onActionItemPressed(5);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<StreamStudioActivity> controller = Robolectric.buildActivity(StreamStudioActivity.class, intent).setup();
		StreamStudioActivity studio = controller.get();
		ListView list = (ListView) studio.findViewById(R.id.sort_list);
		// position 0 is the spacer under the action bar
		View target = row(list, 1);
		int targetY = centreY(target);
		// Dragging SCIENCE's anchor from row 3 to the centre of row 1 puts it on top, as the first
		// assertion checks.
		View anchor = row(list, 3).findViewById(R.id.listitem_simple_stream_move_anchor);
		int startY = centreY(anchor);
		touch(anchor, MotionEvent.ACTION_DOWN, 5, startY);
		touch(anchor, MotionEvent.ACTION_MOVE, 5, targetY);
		touch(anchor, MotionEvent.ACTION_UP, 5, targetY);
		idle();

		assertEquals("feed-3305 feed-3301 feed-3302", order());
		assertEquals("Science Desk", ((TextView) row(list, 1).findViewById(R.id.listitem_simple_stream_title)).getText().toString());

		// a long press starts a drag that the list follows itself
		View first = row(list, 1);
		// The long-click listener is called directly on row 1, now SCIENCE; the following touches
		// go to the list itself, and dropping on row 2's centre moves SCIENCE below GADGETS.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 1, 1);
		targetY = centreY(row(list, 2));
		touch(list, MotionEvent.ACTION_MOVE, 5, targetY);
		touch(list, MotionEvent.ACTION_UP, 5, targetY);
		idle();
		assertEquals("feed-3301 feed-3305 feed-3302", order());
		// the service writes the order once the user has left the app for a while
		controller.pause().stop();
		// Checks the saved order by id, waiting up to 60 s for the write.
		assertTrue(await(() -> saved().get(0).id == 3301 && saved().get(1).id == 3305 && saved().get(2).id == 3302, 60000));
	}

	@Test
	public void mergeTwoFeedsGivesOneMergedStreamWithArticlesOfBoth() throws Exception
	{
		addStreams(GADGETS, DROID, SCIENCE);
		StreamStudioActivity studio = openStudio();
		ListView list = (ListView) studio.findViewById(R.id.sort_list);
		studio.findViewById(R.id.sort_button_merge_mode).performClick();
		idle();
		// Selects rows 1 and 2, feed-3301 and feed-3302.
		for (int position : new int[] { 1, 2 })
		{
			list.performItemClick(row(list, position), position, position);
		}
		studio.findViewById(R.id.sort_merge).performClick();
		// The merged stream's identifier is not known in advance, so it is read from the top of
		// the list; only feed-3305 stays beside it.
		assertTrue(await(() -> order().equals(StreamsApplication.getStreamList().get(0).getIdentifier() + " feed-3305"), 10000));
		Stream merged = StreamsApplication.getStreamList().get(0);
		assertTrue(merged.isMerged());
		assertNull(savedStream("feed-3301"));

		// the app asks for a name for the new stream
		SimpleTextEditActivity edit = start(studio, SimpleTextEditActivity.class);
		((TextView) edit.findViewById(R.id.simpletextedit_edit)).setText("Phones");
		edit.findViewById(R.id.simpletextedit_button_ok).performClick();
		// Hands the name editor's result to the studio as the answer to the launch recorded in
		// started.
		shadowOf(studio).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// The title is stored with a leading "!", the same form as the "!Hundred" merged stream.
		assertEquals("!Phones", merged.getTitle());

		assertTrue(await(() -> StreamItemCache.get(merged) != null && StreamItemCache.get(merged).size() > 0, 20000));
		Set<String> domains = new HashSet<String>();
		for (StreamItem item : StreamItemCache.get(merged).getStreamItemList())
			if (item.getRawDomain() != null) // the ad tile has none
				domains.add(item.getRawDomain());
		// Articles from both feeds appear; items without a raw domain are skipped.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("gadgetweekly.example", "droidreport.example")), domains);
		assertTrue(lastExpression().contains("(feed 3301)") && lastExpression().contains("(feed 3302)"));
	}

	@Test
	public void renameColourMagicAndCardImagesStickFromTheStreamsEditor() throws Exception
	{
		addStreams(new Stream(3023, Stream.TYPE_TAG, "Tech & Gadgets"));
		// The Edit quick action opens the studio in its editor mode, which shows
		// merged_stream_edit_list.
		clickText(openQuickActions("tag-3023"), main.getString(R.string.streamaction_edit));
		StreamStudioActivity studio = start(main, StreamStudioActivity.class);
		ListView list = (ListView) studio.findViewById(R.id.merged_stream_edit_list);

		row(list, 2).findViewById(R.id.listitem_edit).performClick();
		SimpleTextEditActivity edit = start(studio, SimpleTextEditActivity.class);
		// The request is kept now, because a later start() call replaces started.
		Intent request = started;
		((TextView) edit.findViewById(R.id.simpletextedit_edit)).setText("  Gadgets ");
		edit.findViewById(R.id.simpletextedit_button_ok).performClick();
		shadowOf(studio).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// the rainbow button opens the colour picker; a third across the field is pure green
		ViewGroup colours = (ViewGroup) ((ViewGroup) row(list, 5)).getChildAt(0);
		// The colour button whose tag is Integer 0 opens the picker.
		for (int i = 0; i < colours.getChildCount(); i++)
			if (Integer.valueOf(0).equals(colours.getChildAt(i).getTag()))
				colours.getChildAt(i).performClick();
		idle();
		StreamColorDialog dialog = (StreamColorDialog) studio.getSupportFragmentManager().findFragmentByTag("dialog");
		View picker = dialog.getDialog().findViewById(R.id.dialog_streamcolor_picker);
		// The picker must be laid out, or a third of its width would be 0.
		assertTrue(picker.getWidth() > 0);
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, 0);
		((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// personalisation, on for a tag, is switched off
		CompoundButton magic = (CompoundButton) row(list, 7).findViewById(R.id.listitem_fendelix_magic_checkbox);
		assertTrue(magic.isChecked());
		row(list, 7).findViewById(R.id.studio_settings_taptumagic_wrapper).performClick();
		// The setting is read before the toggle, so the later check passes whichever way it flips.
		boolean images = StreamsApplication.getStream("tag-3023").getPrefsShowCardImages();
		row(list, 7).findViewById(R.id.studio_settings_cardimage_wrapper).performClick();

		// All four changes must reach the saved stream within 10 s.
		assertTrue(await(() -> "!Gadgets".equals(savedStream("tag-3023").getTitle()) && savedStream("tag-3023").getPrefsTitleColor() == 0xFF00FF00
			&& !savedStream("tag-3023").isBiasingEnabled() && savedStream("tag-3023").getPrefsShowCardImages() != images, 10000));
		assertEquals("Gadgets", ((TextView) row(list, 2).findViewById(R.id.listitem_edit)).getText().toString());
	}

	@Test
	public void quickActionsMarkReadResizeAndDelete() throws Exception
	{
		addStreams(GADGETS, DROID);
		// Needs more than three cached articles, so the read marking is checked on real items.
		assertTrue(await(() -> StreamItemCache.get(GADGETS) != null && StreamItemCache.get(GADGETS).size() > 3, 20000));
		clickText(openQuickActions("feed-3301"), main.getString(R.string.streamaction_mark_as_read));
		Stream gadgets = StreamsApplication.getStream("feed-3301");
		// Every cached article must count as read and the stream must have saved its read
		// timestamp.
		assertTrue(await(() -> {
			for (StreamItem item : StreamItemCache.get(GADGETS).getStreamItemList())
				if (!item.isRead(gadgets))
					return false;
			return savedStream("feed-3301").has(Stream.MARK_READ_TIMESTAMP);
		}, 10000));

		// resizing keeps the popup open: 200 (the default) goes to 300, then 100
		View popup = openQuickActions("feed-3301");
		int size = StreamsApplication.getStream("feed-3301").getPrefsCardSize();
		clickText(popup, main.getString(R.string.streamaction_resize));
		clickText(popup, main.getString(R.string.streamaction_resize));
		// Two presses step twice through 100, 200, 300: from 100 they give 300, from 200 they give
		// 100, from 300 they give 200.
		assertEquals(size == 100 ? 300 : size == 200 ? 100 : 200, StreamsApplication.getStream("feed-3301").getPrefsCardSize());

		// with the advanced features on, the stream (listed by its identifier) can be emptied
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("advanced_features", true).commit();
		ItemDAO items = ((StreamsApplication) RuntimeEnvironment.getApplication()).getDAO().getItemDAO();
		assertTrue(items.getStreamItems(gadgets).size() > 0);
		// The extra entry is labelled with the stream's identifier, and clicking it removes the
		// stream's stored items.
		clickText(openQuickActions("feed-3301"), "feed-3301");
		assertTrue(await(() -> items.getStreamItems(gadgets).size() == 0, 10000));

		// delete is the first button of the popup's title bar, and asks first
		((ViewGroup) openQuickActions("feed-3302").findViewById(R.id.quickpopupdialog_title_bar)).getChildAt(0).performClick();
		// Confirms the delete in the alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> savedStream("feed-3302") == null && rowButton(R.id.stream_list_row_options, "feed-3302") == null, 10000));
		assertEquals("feed-3301", order());
	}

	@Test
	public void searchInAStreamAddsAStreamOfTheMatchingArticles() throws Exception
	{
		addStreams(SCIENCE);
		clickText(openQuickActions("feed-3305"), main.getString(R.string.streamaction_search));
		SearchInStreamActivity search = start(main, SearchInStreamActivity.class);
		Intent request = started;
		((TextView) search.findViewById(R.id.searchinstream_edit)).setText("sleep");
		search.findViewById(R.id.searchinstream_button_ok).performClick();
		// Forwards the result code the search activity set, not a fixed RESULT_OK.
		shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		mainController.pause().resume(); // the popup has gone
		// A search started from the quick actions puts its stream at the top.
		Stream found = assertMatchingSearchStream("sleep", 0);

		// its editor changes the term (the studio's mode of the search popup)
		clickText(openQuickActions(found.getIdentifier()), main.getString(R.string.streamaction_edit));
		StreamStudioActivity studio = start(main, StreamStudioActivity.class);
		ListView list = (ListView) studio.findViewById(R.id.merged_stream_edit_list);
		View button = null;
		// Rows are walked from the top until one shows its filter button; button starts as null,
		// so the loop body always runs at least once.
		for (int p = 0; button == null || button.getVisibility() != View.VISIBLE; p++)
			button = row(list, p).findViewById(R.id.listitem_filter_button);
		button.performClick();
		search = start(studio, SearchInStreamActivity.class);
		request = started;
		// The editor opens with the stream's current term filled in.
		assertEquals("sleep", ((TextView) search.findViewById(R.id.searchinstream_edit)).getText().toString());
		((TextView) search.findViewById(R.id.searchinstream_edit)).setText("bees");
		search.findViewById(R.id.searchinstream_button_ok).performClick();
		shadowOf(studio).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		// The identifier is unchanged, so editing changed the existing search stream instead of
		// adding one.
		assertEquals(found.getIdentifier(), assertMatchingSearchStream("bees", 0).getIdentifier());
	}

	@Test
	@Config(qualifiers = "w400dp-h720dp")
	public void searchInlineFromTheRowsSearchButton() throws Exception
	{
		addStreams(GADGETS, SCIENCE);
		View[] button = new View[1];
		assertTrue(await(() -> (button[0] = rowButton(R.id.stream_list_row_search, "feed-3301")) != null, 10000));
		button[0].performClick();
		// Two seconds of looper time let the popup appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TextView) dialog.findViewById(R.id.searchinstream_edit)).setText("phone");
		dialog.findViewById(R.id.searchinstream_button_ok).performClick();
		// the search stream goes right under the stream searched
		Stream found = assertMatchingSearchStream("phone", 1);
		// The search stream sits between the stream searched and the one below it.
		assertEquals("feed-3301 " + found.getIdentifier() + " feed-3305", order());
	}

	/** The search stream added at the given place lists only articles with the term, fetched by its expression. */
	Stream assertMatchingSearchStream(String term, int position) throws Exception
	{
		// Checking the size first keeps get(position) from failing before the stream is added.
		assertTrue(await(() -> StreamsApplication.getStreams().size() > position && StreamsApplication.getStreamList().get(position).isSearch(), 10000));
		Stream stream = StreamsApplication.getStreamList().get(position);
		assertNotNull(savedStream(stream.getIdentifier()));
		ItemDAO items = ((StreamsApplication) RuntimeEnvironment.getApplication()).getDAO().getItemDAO();
		// Every stored article must contain the term in its title or summary, lower-cased; an
		// empty list keeps the wait going, since at least one match is required.
		assertTrue(await(() -> {
			for (StreamItem item : items.getStreamItems(stream).getStreamItemList())
				if (!(item.getTitle() + item.getShortSummary()).toLowerCase().contains(term))
					return false;
			return items.getStreamItems(stream).size() > 0;
		}, 20000));
		// The last merged.json request must carry the filter for this term.
		assertTrue(lastExpression().contains("(filter (search \"" + term + "\")"));
		return stream;
	}

	@Test
	public void readingAnArticleOfAMagicStreamIsUploadedToStreamHistory() throws Exception
	{
		// a tag stream is personalised ("magic") unless the user switches it off
		addStreams(new Stream(3023, Stream.TYPE_TAG, "Tech & Gadgets"));
		View[] card = new View[1];
		// The card is the first view that has an article id tag and a click listener.
		assertTrue(await(() -> (card[0] = find(main.findViewById(R.id.main_streams_list), v -> v.getTag(R.id.tag_card_itemid) != null && v.hasOnClickListeners())) != null, 20000));
		long itemId = (Long) card[0].getTag(R.id.tag_card_itemid);
		card[0].performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The details screen is taken through to stopped before the test waits for the history
		// upload.
		Robolectric.buildActivity(DetailsActivity.class, intent).setup().pause().stop();

		assertTrue(await(() -> !StubServer.calls("/api/streamhistory/push").isEmpty(), 30000));
		String events = StubServer.calls("/api/streamhistory/push").get(0).get("events");
		// The first push must name the article opened and the tag's id 3023.
		assertTrue(events, events.contains("\"articleId\":" + itemId) && events.contains("3023"));
	}

	@Test
	public void studioDeletesTheCheckedStreamsAndMergesNoMoreThanAHundredFeeds() throws Exception
	{
		// Builds "feed:1,2,...,100;", one hundred ids separated by commas and ended by a
		// semicolon.
		StringBuilder feeds = new StringBuilder("feed:");
		for (int id = 1; id <= 100; id++)
			feeds.append(id).append(id < 100 ? "," : ";");
		Stream big = new Stream(900, Stream.TYPE_MERGED, "!Hundred");
		big.set(Stream.FEEDS, feeds.toString());
		// The order is merged-900 feed-3301 feed-3302 feed-3305.
		addStreams(big, GADGETS, DROID, SCIENCE);
		StreamStudioActivity studio = openStudio();
		ListView list = (ListView) studio.findViewById(R.id.sort_list);
		studio.findViewById(R.id.sort_button_merge_mode).performClick();
		idle();

		// 100 feeds and one more: refused, nothing changes
		list.performItemClick(row(list, 1), 1, 1);
		list.performItemClick(row(list, 2), 2, 2);
		studio.findViewById(R.id.sort_merge).performClick();
		assertEquals(studio.getString(R.string.streamedit_error_too_much).replace("$1", "100"), ShadowToast.getTextOfLatestToast());
		assertEquals("merged-900 feed-3301 feed-3302 feed-3305", order());

		// A second click on row 1 clears merged-900; row 3 adds feed-3302, so feed-3301 and
		// feed-3302 are checked and the button reads "(2)".
		list.performItemClick(row(list, 1), 1, 1);
		list.performItemClick(row(list, 3), 3, 3);
		assertEquals(studio.getString(R.string.streamedit_button_delete) + " (2)", ((TextView) studio.findViewById(R.id.sort_delete)).getText().toString());
		studio.findViewById(R.id.sort_delete).performClick();
		assertTrue(await(() -> order().equals("merged-900 feed-3305") && saved().size() == 2, 10000));
		// After the delete, the merge mode button is shown again.
		assertEquals(View.VISIBLE, studio.findViewById(R.id.sort_button_merge_mode).getVisibility());
	}

	@Test
	public void unmergeAndExcludeFeedsTurnATagIntoAMergedStream() throws Exception
	{
		Stream tag = new Stream(3023, Stream.TYPE_TAG, "Tech & Gadgets");
		addStreams(tag);
		// the tag's feeds come with its first update
		StreamDAO streams = ((StreamsApplication) RuntimeEnvironment.getApplication()).getDAO().streamDAO;
		// The tag's feeds are loaded only after its first update, so the test waits for all three.
		assertTrue(await(() -> streams.loadChildren(tag) != null && streams.loadChildren(tag).size() == 3, 20000));
		clickText(openQuickActions("tag-3023"), main.getString(R.string.streamaction_edit));
		StreamStudioActivity studio = start(main, StreamStudioActivity.class);
		ListView list = (ListView) studio.findViewById(R.id.merged_stream_edit_list);

		checkFeed(list, "Gadget Weekly");
		studio.findViewById(R.id.merged_stream_edit_unmerge).performClick();
		// the feed goes on top as a stream of its own, the tag becomes a merged stream in its place
		assertTrue(await(() -> order().matches("feed-3301 merged--?\\d+"), 10000));
		Stream merged = StreamsApplication.getStreamList().get(1);
		assertEquals("!Tech & Gadgets", merged.getTitle());
		// The feeds left in the merged stream are feed-3302 and feed-3308.
		assertEquals("feed-3302 feed-3308", identifiers(Stream.compressed2children(merged.get(Stream.FEEDS))));

		checkFeed(list, "Droid Report");
		// Deleting the checked Droid Report excludes it, leaving only feed-3308 saved in the
		// merged stream.
		studio.findViewById(R.id.merged_stream_edit_delete).performClick();
		assertTrue(await(() -> "feed-3308".equals(identifiers(Stream.compressed2children(savedStream(merged.getIdentifier()).get(Stream.FEEDS)))), 10000));
		// Two streams remain: the split-off feed-3301 and the merged stream.
		assertEquals(2, StreamsApplication.getStreams().size());
		assertTrue(await(() -> StubServer.calls("/api/sping/editStream").size() >= 2, 30000));
		// the upload queue sends them in no fixed order
		List<Map<String, String>> edits = StubServer.calls("/api/sping/editStream");
		Set<String> types = new HashSet<String>();
		// Only the last two edits are compared, as a set, so their order does not matter.
		for (Map<String, String> edit : edits.subList(edits.size() - 2, edits.size()))
		{
			types.add(edit.get("editType"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("unmerge", "exclude")), types);
	}

	static void checkFeed(ListView list, String title)
	{
		// Scans every adapter position and clicks the first row holding the exact title; if no row
		// has it, an AssertionError is thrown.
		for (int position = 0; position < list.getCount(); position++)
		{
			View row = row(list, position);
			if (withText(row, title) != null)
			{
				list.performItemClick(row, position, position);
				return;
			}
		}
		throw new AssertionError("no feed " + title);
	}

	static String identifiers(List<Stream> streams)
	{
		// Identifiers are joined with spaces and the trailing one is trimmed; an empty list gives
		// an empty string.
		StringBuilder b = new StringBuilder();
		for (Stream s : streams)
			b.append(s.getIdentifier()).append(' ');
		return b.toString().trim();
	}
}
