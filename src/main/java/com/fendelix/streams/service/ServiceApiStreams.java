/*
 * Stream-level operations for the UI: refreshing and paging streams, adding, removing, moving,
 * renaming and clearing them, merging, adding onboarding defaults, testing RSS URLs and refreshing
 * OAuth tokens. Most methods package their arguments into a ServiceAction and post it through
 * ServiceApi. Update and load-more instead call StreamUpdater directly and fire StreamsApplication
 * updating events, checking StreamUpdater's per-identifier flags so this entry point does not
 * start a second run for a busy stream. SpingServer analytics calls run alongside when a flag or
 * message asks for them. moveStream alone changes the shared stream list on the calling thread
 * before posting.
 */
package com.fendelix.streams.service;

import android.content.Context;
import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.OAuthUtil;

import java.util.List;

public class ServiceApiStreams {

	/**
	 * Returns null when the stream is not updateable or is already updating. Analytics go out for
	 * any updateable stream even when no update starts, and a null context counts as not on Wi-Fi.
	 */
	public static StreamUpdater.StreamUpdate updateStream(ServiceApi api, Context appContext, Stream s, boolean sendAnalytics, boolean priority)
	{
		StreamUpdater.StreamUpdate sud = null;
		if (s.isUpdateable()) {
			if(sendAnalytics) SpingServer.individualStreamRefresh(api, s);

			String id = s.getIdentifier();
			if (!StreamUpdater.isStreamUpdating(id)) {
				boolean isWifi = (appContext == null) ? false : MiscUtil.isConnectedToWifi(appContext);
				sud = StreamUpdater.updateStream(s, api, false, isWifi);
				// Fires whether or not StreamUpdater returned an update object, unlike
				// getMoreFromStream below.
				StreamsApplication.fireUpdatingStream(id);
			}
		}
		return sud;
	}

	public static void fullUpdateAllStreams(ServiceApi api,
	        StreamUpdater.FullUpdate callback, boolean showNotification, WakeService.WakeToken token, String sendRefreshMessage)
	{
		// Callback, notification flag and wake token travel in this order. The all-streams
		// analytics ping is sent only when a refresh message is given, and it goes out before the
		// action is queued.
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_FULL_UPDATE_ALL_STREAMS,
			        null, new Object[]{ callback, showNotification, token });
		if (sendRefreshMessage != null) {
			SpingServer.allStreamsRefresh(api, StreamsApplication.getStreams(),
			        sendRefreshMessage);
		}
		api.postToService(sa);
	}

	public static StreamUpdater.StreamUpdate getMoreFromStream(ServiceApi api, Stream s)
	{
		StreamUpdater.StreamUpdate sud = null;
		// Skipped while a load-more is already running for this identifier. The cached items go
		// with the analytics ping, and the updating event fires only when StreamUpdater returns an
		// update.
		if (s.isUpdateable() && (!StreamUpdater.isStreamGettingMore(s.getIdentifier()))) {
			StreamItems sis = StreamItemCache.get(s);
			SpingServer.loadMore(api, s, sis);
			sud = StreamUpdater.getMoreFromStream(s, api);
			if (sud != null) StreamsApplication.fireUpdatingStream(s.getIdentifier());
		}
		return sud;
	}
	
	public static void reloadStream(ServiceApi api, Stream s)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_RELOAD_STREAM,
		        null, new Object[]{ s });
		sa.priority = ServiceAction.PRIORITY_HIGH;
		api.postToService(sa);
	}

	public static void addStream(ServiceApi api, Stream s, int index, boolean sendAnalytics)
	{
		// A stream missing a type or title is dropped with nothing posted and no analytics sent.
		if (s == null || s.type == null || s.getTitle() == null) {
			return;
		}
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_ADD_STREAM, null, new Object[]{ s, Integer.valueOf(index) });
		sa.priority = ServiceAction.PRIORITY_HIGH;
		api.postToService(sa);

		if(sendAnalytics) SpingServer.addStream(api, s);
	}

	public static void addStream(ServiceApi api, Stream s, boolean sendAnalytics)
	{
		// Passes index -1 when no position is given.
		addStream(api, s, -1, sendAnalytics);
	}
	
	public static void mergeStreams(ServiceApi api, final Message msg, Stream streamToMergeWith,
	        Stream defaultStream, List<Stream> oneStreamFolded)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_MERGE_STREAMS,
		        msg, new Object[]{ streamToMergeWith, defaultStream,
		                oneStreamFolded });
		api.postToService(sa);
	}
	
	public static boolean addExternalFeed(AbstractBaseActivity activity, Stream s)
	{
		final StreamsApplication app = activity.getStreamsApplication();
		// The count is taken before anything is added; for example, with a maximum of 50 and 50
		// streams already present, the method returns false at once.
		final int countOfStreams = StreamsApplication.getStreams().size();
		Settings settings = app.getSettings();
		ServiceApi api = activity.getServiceApi();
		//First step, check if the stream is < maximum
		if (countOfStreams >= settings.getMaximumStreams()) {
			return false;
		}
		//Second step, build the URL for this feed
		String url = null;
		// A stream with its own URL is treated as RSS. Otherwise only a "TWITTER" subtype produces
		// a URL, and any other stream returns false without posting.
		if (s.getUrl() != null)
			url = URLBuilder.addExternalFeedRSS(s.getUrl(), s.getVisibleTitleWithoutTranslation());
		else if (s.has("subtype") && s.get("subtype").equals("TWITTER"))
			url = URLBuilder.addExternalFeedTwitter(s.get("fendelixTwitterHandle"), s.get("fendelixTwitterUsername"));
		if (url != null) {
			DataRequest up = new DataRequest(url);
			// An empty request body is attached, and the cache is bypassed so every add reaches
			// the server.
			up.setPostData("".getBytes());
			up.setLoadMode(DataRequest.LOAD_NO_CACHE);
			
			ServiceAction sa = new ServiceAction(ServiceAction.ACTION_ADD_EXTERNAL_FEED, null, new Object[]{s});
			sa.priority = ServiceAction.PRIORITY_HIGH;
			sa.setDownloaderRequest(up);
			
			api.postToService(sa);

			return true;
		}
		return false;
	}
	
	/**
	 * Deletes by identifier alone, so no Stream object is needed and no analytics are sent.
	 */
	public static void delStream(ServiceApi api, String streamUUID)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_DEL_STREAM,
		        null, new Object[]{ streamUUID });
		sa.priority = ServiceAction.PRIORITY_HIGH;

		api.postToService(sa);
	}

	public static void delStream(ServiceApi api, Stream s, boolean sendAnalytics)
	{
		// The delete is queued before the analytics ping.
		delStream(api, s.getIdentifier());
		if(sendAnalytics) SpingServer.removeStream(api, s);
	}

	public static void addRemoveStream(AbstractBaseActivity activity, Stream s, boolean sendAnalytics)
	{
		StreamsApplication app = activity.getStreamsApplication();
		//Check to see if the stream exists anywhere
		Stream existing = app.getStream(s.id, s.type);
		//Add it if it is missing, otherwise remove it
		if (existing == null) {
			addStream(activity.getServiceApi(), s, sendAnalytics);
		}
		else {
			delStream(activity.getServiceApi(), s, sendAnalytics);
		}
	}

	public static void moveStream(final AbstractBaseActivity activity, final Stream fromStream, final int from, int to)
	{
		StreamsApplication app = activity.getStreamsApplication();
		ServiceApi api = activity.getServiceApi();
		
		// Move the actual stream!
		StreamsApplication.getStreams().remove(fromStream.getIdentifier());
		StreamsApplication.getStreams().add(to, fromStream);
		
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_MOVE_STREAM,
		        null, new Object[]{ fromStream, Integer.valueOf(from), Integer.valueOf(to) });

		api.postToService(sa);
	}

	public static void setStreamTitle(ServiceApi api, Stream s)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_SET_STREAM_TITLE,
		        null, new Object[]{ s });

		api.postToService(sa);
	}

	public static void setStreamTitle(ServiceApi api, Stream s, String title)
	{
		// The title is set on the object first so the posted action carries the new value.
		s.setTitle(title);
		setStreamTitle(api, s);
	}
	
	public static void setStreamProperties(ServiceApi api, Stream s)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_SET_STREAM_PROPERTIES,
				null, new Object[]{ s });

		api.postToService(sa);
	}

	public static void markAllAsRead(ServiceApi api, Stream s)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_STREAM_MARK_AS_READ,
		        null, new Object[]{ s });

		api.postToService(sa);				
	}

	public static void addDefaultStreams(ServiceApi api, Context context)
	{
		// Posted with no reply message and no arguments; the only input is the downloaded
		// onboarding streams URL.
		final ServiceAction sa = new ServiceAction(ServiceAction.ACTION_ADD_DEFAULT_STREAMS, null, null);
		sa.priority = ServiceAction.PRIORITY_HIGH;

		final DataRequest request = new DataRequest(URLBuilder.boardingStreamsUrl());
		request.setPriority(100);
		request.setMaxDownloadsInSameGroup(10);
		request.setGroup(10);
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void clearStream(ServiceApi api, Stream stream)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_CLEAR_STREAM, null, new Object[]{stream});
		sa.priority = ServiceAction.PRIORITY_HIGH;
		api.postToService(sa);		
	}

	public static void testRssUrl(ServiceApi api, final Message msg, final String url) 
	{
		final DataRequest request = new DataRequest(url);

		// Uses a browser-style User-Agent, two retries, followed redirects and a timeout of 15,
		// and bypasses the cache.
		request.addHttpRequestHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-GB; rv:1.9.2.16) Gecko Ubuntu Firefox/3.6.16");
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		request.setMaxRetries(2);
		request.setFollowRedirects(true);
		request.setTimeout(15);

		final ServiceAction sa = new ServiceAction(
		        45, msg, new Object[]{ url });
		sa.priority = ServiceAction.PRIORITY_HIGH;
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}
	
	public static boolean refreshStreamCredentials(ServiceApi api, Message msg,
		        Stream s, Credential credential, boolean force)
	{
		// Falls back to the stream's own credentials; with no credential or no token the method
		// returns false.
		if(credential == null) credential = s.getCredentials();
		if(credential == null || !credential.hasToken()) return false;

		// A zero refresh timestamp never refreshes, and a future one blocks refresh unless force
		// is set. For example, a timestamp 60,000 ms ahead returns false without force and
		// proceeds with it, while a past timestamp proceeds either way.
		if(credential.tokenRefreshTimestamp == 0L ||
						((credential.tokenRefreshTimestamp > System.currentTimeMillis()) && !force)) return false;

		final byte[] postData = OAuthUtil.createTokenRefreshParameters(credential);
		// A null parameter body returns false with nothing posted. Otherwise the parameters are
		// POSTed to the credential's accessUrl, bypassing the cache, with the stream, the
		// credential and the tag "stream" as arguments.
		if (postData != null) {
			final String url = credential.accessUrl;
			ServiceAction sa = new ServiceAction(ServiceAction.ACTION_OAUTH_REFRESH_TOKEN, msg, new Object[]{s, credential, "stream"});
			sa.priority = ServiceAction.PRIORITY_HIGH;
			final DataRequest request = new DataRequest(url);
			request.setPostData(postData);
			request.setFollowRedirects(true);
			request.setTimeout(20);
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			sa.setDownloaderRequest(request);
			api.postToService(sa);
			return true;
		}
		return false;
	}
}
