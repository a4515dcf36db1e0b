package com.fendelix.streams.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.DeviceHost;
import stubs.server.StubServer;

/**
 * J23-J26: a social stream on the main screen is connected through its "log in" row and the
 * network's sign-in (the stand-ins in stubs/server/Social.java), then shows the network's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest
{
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		DeviceHost.boot();
		// boarding done, as MainActivity records it after showing the tutorial
		Settings.setLastTutorialVersion(4);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		DeviceHost.shutdown();
	}

	@Test
	public void twitterTimelineAfterLogin() throws Exception
	{
		connect(Stream.TYPE_TWITTER);
		assertTrue(waitForText("A nanosecond is about a foot of wire"));
	}

	@Test
	public void facebookTimelineAfterLogin() throws Exception
	{
		connect(Stream.TYPE_FACEBOOK);
		assertTrue(waitForText("Prediction is very difficult"));
	}

	@Test
	public void linkedinTimelineAfterLogin() throws Exception
	{
		connect(Stream.TYPE_LINKEDIN);
		assertTrue(waitForText("head of the crystallography group"));
	}

	@Test
	public void sinaWeiboTimelineAfterLogin() throws Exception
	{
		connect(Stream.TYPE_SINAWEIBO);
		assertTrue(waitForText("国破山河在"));
	}

	@Test
	public void renrenTimelineAfterLogin() throws Exception
	{
		connect(Stream.TYPE_RENREN);
		assertTrue(waitForText("Spring sleep, unaware of the dawn."));
	}

	// ---- helpers ----

	/**
	 * Adds a stream of the network as the boarding does, taps its "log in" row and goes through
	 * the sign-in OAuthActivity runs. Under Robolectric a WebView loads nothing, so the test does
	 * what the WebView would: it requests the page the activity loaded from the stand-in and hands
	 * the redirect to the activity's own WebViewClient. Returns the connected stream.
	 */
	private Stream connect(final String type) throws Exception
	{
		Stream added = new Stream(Stream.usesInternalIds(type) ? main.getStreamsApplication().getNewStreamId() : 0, type, "");
		ServiceApiStreams.addStream(main.getServiceApi(), added, true);
		final String login = " " + main.getString(R.string.streamlogin_button_login);
		assertTrue(waitForText(login));
		findText(main.getWindow().getDecorView(), login).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OAuthActivity.class.getName(), intent.getComponent().getClassName());
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		final WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		assertTrue(waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (intent.getIntExtra(OAuthActivity.PARAM_VERSION, 1) == 1)
			client.onPageStarted(web, redirect, null);
		else if (!client.shouldOverrideUrlLoading(web, redirect))
			client.onPageFinished(web, redirect);
		assertTrue(waitUntil(oauth::isFinishing));
		Stream stream = StreamsApplication.getStreams().getByType(type);
		assertTrue(stream.hasCredentials());
		return stream;
	}

	/** Pumps the app, letting the main looper's clock run with the wait. */
	private static boolean waitUntil(final Callable<Boolean> condition) throws Exception
	{
		return DeviceHost.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		}, 20000);
	}

	private boolean waitForText(final String text) throws Exception
	{
		return waitUntil(() -> findText(main.getWindow().getDecorView(), text) != null);
	}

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
