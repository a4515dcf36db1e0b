/*
 * Drives the app's widget providers through Robolectric's AppWidgetManager shadow. place installs
 * a provider and binds a new id to it, configure runs WidgetConfigActivity for that id and presses
 * Done, and bindRows reaches into the widget list's remote adapter to create the
 * RemoteListViewService factory directly. Every test except the last sets up a main screen with a
 * stream before it configures. Controllers started along the way are collected in started so that
 * tearDown can close them, and providers maps each placed id to a provider instance used to
 * deliver broadcasts.
 */
package com.fendelix.streams.widgetproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.DetailsActivity;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import stubs.host.DeviceHost;

/**
 * Home-screen widgets (J37), placed as a launcher places them: the widget is created from its
 * provider info, the configure activity it names runs with the widget id, and the host shows
 * what the app sends to the AppWidgetManager; list and stack rows come from the app's
 * RemoteViewsService as the host binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest
{
	/**
	 * Rows are matched against these titles by prefix in shows; the list test expects NEWEST in
	 * row 0 and SECOND in row 1.
	 */
	private static final String NEWEST = "Parliament passes new budget after late-night vote";
	private static final String SECOND = "Storm closes airports along the coast";

	private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
	private StreamsApplication app;
	private ShadowAppWidgetManager host;
	/**
	 * place pre-increments this, so ids start at 1 and never repeat within one test.
	 */
	private int lastId;
	private final java.util.Map<Integer, AppWidgetProvider> providers = new java.util.HashMap<Integer, AppWidgetProvider>();

	@Before
	public void setUp() throws Exception
	{
		app = DeviceHost.boot();
		host = shadowOf(AppWidgetManager.getInstance(app));
		// The shadow rebuilds the widget's view on every update instead of reapplying changes onto
		// the old one, so getViewFor shows the latest RemoteViews in full.
		host.setAlwaysRecreateViewsDuringUpdate(true);
	}

	@After
	public void tearDown()
	{
		for (ActivityController<? extends Activity> controller : started)
		{
			// Each controller is closed in its own try, so one failure does not leave the later
			// activities open before shutdown.
			try
			{
				controller.pause().stop().destroy();
			}
			catch (RuntimeException e)
			{
				// one that is already gone
			}
		}
		DeviceHost.shutdown();
	}

	@Test
	public void listWidgetShowsTheStreamAndOpensAnArticle() throws Exception
	{
		appWithStream();
		int id = place(WidgetProvider4x2.class);
		assertEquals(Activity.RESULT_OK, configure(id));
		assertEquals("feed", app.getDAO().widgetDAO.getWidgetConfig(id).streamType);

		RemoteViewsService.RemoteViewsFactory rows = bindRows(id, R.id.widget_listview);
		assertTrue(shows(textsOf(rows.getViewAt(0)), NEWEST));
		assertTrue(shows(textsOf(rows.getViewAt(1)), SECOND));

		// a tap on the second row: the app's template and the row's fill-in go back to the app
		tapRow(id, R.id.widget_listview, rows, 1);
		Intent[] open = new Intent[1];
		// The test polls for up to 5 s until the application records a started activity; the
		// one-element array lets the lambda pass the intent out.
		assertTrue(DeviceHost.waitUntil(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
		assertEquals("open_details", open[0].getAction());
		// Replaying that intent into MainActivity must make it start DetailsActivity for the
		// tapped row, marked as coming from a widget.
		MainActivity main = start(MainActivity.class, open[0]);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(500002L, details.getLongExtra("itemId", -1));
		assertTrue(details.getBooleanExtra("fromWidget", false));
	}

	@Test
	public void stackWidgetFactoryYieldsTheStreamsItems() throws Exception
	{
		appWithStream();
		int id = place(WidgetProviderStack.class);
		configure(id);
		RemoteViewsService.RemoteViewsFactory cards = bindRows(id, R.id.widget_stackview);
		assertTrue(shows(textsOf(cards.getViewAt(0)), NEWEST));
		assertTrue(shows(textsOf(cards.getViewAt(1)), SECOND));
	}

	@Test
	public void cardWidgetPagesThroughArticles() throws Exception
	{
		appWithStream();
		int id = place(WidgetProviderCards.class);
		configure(id);
		// The card widget is checked on the host's view itself, polled for up to 10 s because the
		// view changes only once the app's update reaches the manager.
		assertTrue(DeviceHost.waitUntil(() -> shows(texts(host.getViewFor(id)), NEWEST), 10000));

		// Next and then Prev must move one article forward and back again.
		host.getViewFor(id).findViewById(R.id.widget_button_next).performClick();
		assertTrue(DeviceHost.waitUntil(() -> shows(texts(host.getViewFor(id)), SECOND), 10000));

		host.getViewFor(id).findViewById(R.id.widget_button_prev).performClick();
		assertTrue(DeviceHost.waitUntil(() -> shows(texts(host.getViewFor(id)), NEWEST), 10000));
	}

	@Test
	public void configuringBeforeTheAppEverRanOpensTheAppAndRemovingForgetsTheWidget() throws Exception
	{
		int id = place(WidgetProvider4x2.class);
		// Built without setup(), so only onCreate runs; with no stream in the app, the activity
		// must finish there and start MainActivity instead.
		ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class, configureIntent(id));
		started.add(config);
		config.create();
		assertTrue(config.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(config.get()).getNextStartedActivity().getComponent().getClassName());

		appWithStreamAdded();
		assertEquals(Activity.RESULT_OK, configure(id));
		assertNotNull(app.getDAO().widgetDAO.getWidgetConfig(id));
		// The DELETED broadcast goes straight to the provider instance that place kept, and the
		// widget's config must be gone within 5 s.
		providers.get(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertTrue(DeviceHost.waitUntil(() -> app.getDAO().widgetDAO.getWidgetConfig(id) == null, 5000));
	}

	// ---------------------------------------------------------------------------------------

	/** The app has run once (boarding done) and shows the Huffington Post feed, refreshed. */
	private void appWithStream() throws Exception
	{
		MainActivity main = appWithStreamAdded();
		// Presses action item 6, then waits up to 20 s until some view in the window carries a
		// tag_card_itemid tag.
		main.onActionItemPressed(6);
		assertTrue(DeviceHost.waitUntil(() -> !find(main.getWindow().getDecorView(), v -> v.getTag(R.id.tag_card_itemid) != null, new ArrayList<View>()).isEmpty(), 20000));
	}

	/** The app has run once (boarding done) and has the Huffington Post feed on its main screen. */
	private MainActivity appWithStreamAdded() throws Exception
	{
		Settings.setLastTutorialVersion(4);
		MainActivity main = start(MainActivity.class, null);
		// The stream is added through the service API, and the wait ends once the adapter has a
		// position for "feed-3274".
		ServiceApiStreams.addStream(main.getServiceApi(), new Stream(3274, "feed", "Huffington Post"), true);
		assertTrue(DeviceHost.waitUntil(() -> main.adapter.getStreamPosInStreamList("feed-3274") >= 0, 30000));
		return main;
	}

	/**
	 * Binds a new widget id to the provider, as a launcher does for a provider the app offers
	 * (its receiver enabled); the provider info's initial layout must exist.
	 */
	private int place(Class<? extends AppWidgetProvider> provider) throws Exception
	{
		android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		// The attribute comes back as an @-prefixed reference; substring(1) drops the @ to leave
		// the numeric layout id, and a missing attribute throws here.
		info.initialLayout = Integer.parseInt(providerInfo(provider, "initialLayout").substring(1));
		host.addInstalledProvider(info);
		int id = ++lastId;
		host.bindAppWidgetId(id, info.provider);
		// A fresh provider instance for each id, used later to deliver broadcasts such as DELETED
		// directly.
		providers.put(id, provider.newInstance());
		return id;
	}

	/** The configure activity the provider info names, started with the widget id; its result. */
	private int configure(int id) throws Exception
	{
		// setup() takes the activity to resumed, Done is clicked, and DeviceHost.pump() runs
		// before the result code is read.
		ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class, configureIntent(id)).setup();
		started.add(controller);
		controller.get().findViewById(R.id.widgetconfig_button_done).performClick();
		DeviceHost.pump();
		return shadowOf(controller.get()).getResultCode();
	}

	private Intent configureIntent(int id) throws Exception
	{
		// The activity class is read from the provider XML and asserted, so a provider XML that
		// names another configure activity fails here.
		String activity = providerInfo(providers.get(id).getClass(), "configure");
		assertEquals(WidgetConfigActivity.class.getName(), activity);
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** An attribute of the provider info xml that the manifest's (enabled) receiver names. */
	private String providerInfo(Class<?> provider, String attribute) throws Exception
	{
		int xmlId = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser xml = app.getResources().getXml(xmlId);
		// Skips START_DOCUMENT and any other events up to the first element, the root, whose
		// attributes are then read by the Android namespace URI.
		while (xml.next() != XmlResourceParser.START_TAG)
		{
			// up to the appwidget-provider element
		}
		return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
	}

	/**
	 * Shows the factory's rows in the widget's list, as the host's remote adapter does, and taps
	 * one: the host joins the list's template with the row's fill-in intent.
	 */
	private void tapRow(int id, int listId, final RemoteViewsService.RemoteViewsFactory rows, int position)
	{
		// A plain BaseAdapter over the factory takes the place of the host's remote adapter on the
		// widget's real list view.
		AdapterView<android.widget.Adapter> list = (AdapterView<android.widget.Adapter>) host.getViewFor(id).findViewById(listId);
		list.setAdapter(new android.widget.BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return rows.getCount();
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public long getItemId(int position)
			{
				return rows.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				RemoteViews row = rows.getViewAt(position);
				// RemoteViews only sets up a row's fill-in click on collection items, so without
				// this flag the tap would not carry the row's intent.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(app, parent);
			}
		});
		// The list creates child views only after it is measured and laid out; 800 by 2000 px
		// leaves room for a child at the tapped position, which getChildAt needs.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 2000);
		list.performItemClick(list.getChildAt(position), position, rows.getItemId(position));
	}

	/** Binds the app's RemoteViewsService with the adapter intent the widget's list carries. */
	private RemoteViewsService.RemoteViewsFactory bindRows(int id, int listId) throws Exception
	{
		assertTrue(DeviceHost.waitUntil(() -> host.getViewFor(id).findViewById(listId) != null, 10000));
		View list = host.getViewFor(id).findViewById(listId);
		// The remote adapter sits in a private framework field whose name depends on the view:
		// AbsListView for the list widget and AdapterViewAnimator for the stack.
		java.lang.reflect.Field field = list instanceof AbsListView ? AbsListView.class.getDeclaredField("mRemoteAdapter")
			: android.widget.AdapterViewAnimator.class.getDeclaredField("mRemoteViewsAdapter");
		field.setAccessible(true);
		Object adapter = field.get(list);
		Intent intent = (Intent) adapter.getClass().getMethod("getRemoteViewsServiceIntent").invoke(adapter);
		RemoteViewsService service = Robolectric.buildService(RemoteListViewService.class, intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		// onCreate and then onDataSetChanged run before any rows are read; the poll waits for more
		// than one row because the tests read rows 0 and 1.
		factory.onCreate();
		factory.onDataSetChanged();
		assertTrue(DeviceHost.waitUntil(() -> factory.getCount() > 1, 10000));
		return factory;
	}

	/** Whether one of the texts starts with the article's title (rows show title and summary). */
	private static boolean shows(List<String> texts, String title)
	{
		for (String text : texts)
		{
			if (text.startsWith(title))
				return true;
		}
		return false;
	}

	private List<String> textsOf(RemoteViews views)
	{
		// Each row is applied into a throwaway FrameLayout parent so that its TextViews can be
		// read.
		return texts(views.apply(app, new FrameLayout(app)));
	}

	private static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		// Only visible TextViews count, so hidden views in a row cannot match a title.
		for (View v : find(view, v -> v instanceof TextView && v.getVisibility() == View.VISIBLE, new ArrayList<View>()))
		{
			texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private static List<View> find(View v, java.util.function.Predicate<View> test, List<View> out)
	{
		// Depth first, each parent before its children, collecting into the list passed in and
		// returning that same list.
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
