package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.host.DeviceHost;

/**
 * Finding and adding streams, from the main screen's "add stream" and "search" menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest
{
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void startMainScreen() throws Exception
	{
		DeviceHost.boot();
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
		assertTrue(DeviceHost.waitUntil(() -> texts(store, R.id.featured_stream_title).size() == 6, 10000));
		List<String> titles = texts(store, R.id.featured_stream_title);
		assertTrue(titles.toString(), titles.contains("Huffington Post") && titles.contains("Tech & Gadgets"));

		((View) viewWithText(store, "Huffington Post").getParent()).performClick();
		assertTrue(DeviceHost.waitUntil(() -> StreamsApplication.getStream("feed-3274") != null, 10000));
		backToMain(store);
		assertTrue(main.adapter.getStreamPosInStreamList("feed-3274") >= 0);
	}

	/** Presses a main-menu item and starts the activity it asked for. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T openFromMenu(int id, Class<T> type) throws Exception
	{
		main.onActionItemPressed(id);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		mainController.pause().stop();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		DeviceHost.pump();
		return activity;
	}

	/** Leaves an activity with its home button, as the user goes back to the main screen. */
	private void backToMain(AbstractBaseActivity activity) throws Exception
	{
		activity.onActionItemPressed(android.R.id.home);
		assertTrue(activity.isFinishing());
		mainController.restart().resume();
		DeviceHost.pump();
	}

	private static List<String> texts(Activity activity, int id)
	{
		List<View> found = new ArrayList<View>();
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
