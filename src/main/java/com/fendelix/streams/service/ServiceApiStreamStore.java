/*
 * Builds the download requests behind the stream store screens (featured streams, categories,
 * onboarding streams, search, suggestions and tag info) and posts each as a ServiceAction carrying
 * a DataRequest for the service to download. The request's priority, group and parallel limit
 * decide how the downloader schedules the fetch, while the action's priority and start time decide
 * when the service handles it. Featured streams run in two modes: an initializing prefetch
 * throttled through Settings.prefs, and a user-facing load that may answer from cache and report a
 * cache miss through a second message.
 */
package com.fendelix.streams.service;

import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Credential;

public class ServiceApiStreamStore {

	public static void getFeaturedStreams(AbstractBaseActivity activity, final Message msg,
		        final Message returnMessageCacheMiss, final String runTimeLanguage,
		        final String countryCode, final boolean initialize)
	{
		// Now build the URL to 'hit'
		final double panelWidth = Settings.resX / 282.0;

		final String url = URLBuilder.featuredURL(panelWidth,
			        StreamsApplication.getStreams(), runTimeLanguage, countryCode);

		if (initialize) {
			final long timeNow = System.currentTimeMillis();
			// The last-run key is per country while the stored URL key is shared. The prefetch is
			// skipped only when fewer than 14,400,000 ms have passed since this country's run and
			// the URL is unchanged.
			final long previousRun = Settings.prefs.getLong("prefetch_featured_streams_"
				                         + UserPrefs.getContryCode(), 0L);
			final boolean sameURL = Settings.prefs.getString("prefetch_featured_streams_url", "")
				                                 .equals(url);
			// Only run it every 4 hours!
			if((timeNow - previousRun) < (4 * 60 * 60 * 1000) && sameURL) return;
			
			// On the initialize path the stores JSON is also fetched fresh, with no reply message,
			// through ServiceApiMisc.getJsonData with ONE_DAY_TTL.
			DataRequest request = createStoresDownloaderRequest();
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			ServiceApiMisc.getJsonData(activity.getServiceApi(), null, request, ONE_DAY_TTL);
		}

		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_FEATURED_STREAMS, msg, new Object[]{initialize});

		DataRequest request = new DataRequest(url);

		// Initializing fetches bypass the cache and run at low priority no earlier than 2 s later.
		// The interactive path reads the cache first and runs at high priority in group 1 with up
		// to 6 parallel downloads.
		if (initialize) {
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			sa.priority = ServiceAction.PRIORITY_LOW;
			sa.startTimestamp = System.currentTimeMillis() + 2000L;
		}
		else {
			request.setLoadMode(DataRequest.LOAD_CACHE_ELSE_NETWORK);
			sa.priority = ServiceAction.PRIORITY_HIGH;

			request.setMaxDownloadsInSameGroup(6);
			request.setGroup(1);
			request.setPriority(100);
		}
		// The cache-miss message is attached in either mode whenever one is given.
		if (returnMessageCacheMiss != null)
			request.setReturnCacheMissMessage(returnMessageCacheMiss);
		
		sa.setDownloaderRequest(request);
		activity.getServiceApi().postToService(sa);
	}

	/**
	 * 86,400, one day counted in seconds.
	 */
	private static final int ONE_DAY_TTL = 24 * 60 * 60;
	private static final String STORES_JSON_URL = "http://cdn.feedapp.example/stores/stores.json";
	private static DataRequest createStoresDownloaderRequest() {
		return new DataRequest(STORES_JSON_URL);
	}

	public static void getCategories(AbstractBaseActivity activity, final Message msg,
		        final Message returnMessageCacheMiss, final String runTimeLanguage,
		        final String countryCode, final double lat, final double lon)
	{
		// Now build the URL to 'hit'
		final String url = URLBuilder.categoriesURL(StreamsApplication.getStreams(),
			                    runTimeLanguage, countryCode, lat, lon);

		DataRequest request = new DataRequest(url);
		if (returnMessageCacheMiss != null)
			request.setReturnCacheMissMessage(returnMessageCacheMiss);
		
		// This action is posted without an argument array.
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_CATEGORIES, msg);
		sa.setDownloaderRequest(request);
		activity.getServiceApi().postToService(sa);
	}

	public static void getMoreFromCategory(ServiceApi api, final Message msg,
		        final long categoryId, final int offset,
		        final String runTimeLanguage, final String countryCode)
	{
		// Now build the URL to 'hit'
		final String url = URLBuilder.getMoreFromCategoryURL(StreamsApplication.getStreams(), categoryId, offset, runTimeLanguage, countryCode);
		
		DataRequest request = new DataRequest(url);
		// Shares ACTION_GET_CATEGORIES with getCategories, so both results arrive under the same
		// action code; only the URL carries the category id and offset.
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_CATEGORIES, msg );
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void getBoardingStreams(ServiceApi api, Message msg)
	{
		final ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_BOARDING_STREAMS, msg, null);
		// Same URL and downloader settings as addDefaultStreams in ServiceApiStreams, but this
		// version replies to msg.
		sa.priority = ServiceAction.PRIORITY_HIGH;

		final DataRequest request = new DataRequest(URLBuilder.boardingStreamsUrl());
		request.setPriority(100);
		request.setMaxDownloadsInSameGroup(10);
		request.setGroup(10);
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void searchExternal(ServiceApi api, String squery, String type, final Credential credential, Message placeToSend) {
		String url = URLBuilder.externalSearchURL(squery, type, credential);
		// Search requests share the downloader's search priority, group and parallel limit and
		// always bypass the cache.
		DataRequest request = new DataRequest(url);
		request.setPriority(Downloader.PRIORITY_SEARCH);
		request.setGroup(Downloader.CLASS_SEARCH);
		request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_SEARCH);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		
		// The action code here is a literal rather than a named constant, and the query string
		// travels in the arguments.
		ServiceAction sa = new ServiceAction(46,
			        placeToSend, new Object[]{ squery });
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void searchFendelix(ServiceApi api, String squery, Message placeToSend) {
		String url = URLBuilder.searchURL(squery);
		DataRequest request = new DataRequest(url);
		request.setPriority(Downloader.PRIORITY_SEARCH);
		request.setGroup(Downloader.CLASS_SEARCH);
		request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_SEARCH);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_SEARCH_FENDELIX,
			        placeToSend, new Object[]{ squery });
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void searchFendelixSuggest(final ServiceApi api, String squery, Message placeToSend) {

		String url = URLBuilder.searchSuggestURL(squery);
		DataRequest request = new DataRequest(url);
		request.setPriority(Downloader.PRIORITY_SEARCH);
		request.setGroup(Downloader.CLASS_SEARCH);
		request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_SEARCH);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		
		// Posts the same action code and arguments as searchFendelix; only the URL differs.
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_SEARCH_FENDELIX,
			        placeToSend, new Object[]{ squery });
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void getTagInfo(ServiceApi api, final long tagId,
		        Message placeToSend)
	{
		final String url = URLBuilder.tagInfoURL(tagId);
		DataRequest request = new DataRequest(url);
		// Tag info uses literal downloader settings: priority 800, group 11 and up to 10 parallel
		// downloads, bypassing the cache.
		request.setPriority(800);
		request.setGroup(11);
		request.setMaxDownloadsInSameGroup(10);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		
		// The action code is a literal, and the tag id travels boxed as a Long.
		ServiceAction sa = new ServiceAction(24,
			        placeToSend, new Object[]{ Long.valueOf(tagId) });
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

}
