/*
 * Builds ServiceAction objects for miscellaneous requests and posts them to the service. These
 * include image, data and JSON fetches, link handling, URL shortening, token refresh and app
 * maintenance. Each method fills the action's parameter slots and optional download request in the
 * order the service expects. Some methods also raise the priority to HIGH or set a start time 500
 * ms ahead.
 */
package com.fendelix.streams.service;

import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.Versions;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.util.OAuthUtil;

import java.net.URLEncoder;
import java.util.Map;

public class ServiceApiMisc
{
	/**
	 * Requests an image from the service.
	 * 
	 * @param message
	 * @param imageUrl
	 * @param prefetch
	 * @param downloadGroup
	 * @return, an action
	 */
	public static ServiceAction getBitmap(ServiceApi serviceApi, Message message, String imageUrl, boolean prefetch, int downloadGroup)
	{
		// Slot order is url, prefetch flag, download group.
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_GET_BITMAP, message, new Object[]
		{
				imageUrl, prefetch, downloadGroup
		});
		// Prefetches keep no worker name, while visible loads are assigned the "disk" worker.
		if (!prefetch)
		{
			serviceAction.serviceThread = ServiceAction.THREAD_BITMAP_LOAD;
		}

		serviceApi.postToService(serviceAction);
		
		// Returns the same object the service now holds.
		return serviceAction;
	}

	public static void firstAppStart(ServiceApi serviceApi)
	{
		// No parameters; runs at HIGH priority ahead of NORMAL work.
		ServiceAction serviceAction =  new ServiceAction(ServiceAction.ACTION_FIRST_APP_START, null, null);
		serviceAction.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(serviceAction);
	}

	public static void getData(ServiceApi serviceApi, Message message, DataRequest request)
	{
        // All details travel in the DataRequest, so params stays null.
        ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_GET_DATA, message, null);
		serviceAction.setDownloaderRequest(request);
		serviceApi.postToService(serviceAction);
	}

	public static void getJsonData(ServiceApi serviceApi, Message message, DataRequest request, int maxage)
	{
		// Max age goes in params[0], and the request carries the URL.
		ServiceAction serviceAction =  new ServiceAction(ServiceAction.ACTION_GET_JSON_DATA, message, new Object[] { maxage });
		serviceAction.setDownloaderRequest(request);
		serviceApi.postToService(serviceAction);
	}
	
	public static void getJsonData(ServiceApi serviceApi, Message message, String url, int age)
	{
		// Convenience overload that wraps the plain URL in a default DataRequest.
		getJsonData(serviceApi, message, new DataRequest(url), age);
	}
	
    public static void getLinkedContent(ServiceApi serviceApi, final Message message, DataRequest loaderRequest)
	{
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_GET_LINKED_CONTENT, message);

		serviceAction.setDownloaderRequest( loaderRequest);

		serviceApi.postToService(serviceAction);
	}

    public static void getLinkedContent(ServiceApi serviceApi, final Message message, String url)
	{
		// The fetched address is the link rewritten by URLBuilder.linkedContentURL, not the raw
		// URL.
		getLinkedContent(serviceApi, message, new DataRequest(URLBuilder.linkedContentURL(url)));
	}

    public static void bookmarkUrl(ServiceApi serviceApi, final Message message, String url)
	{
		// params[0] keeps the original URL, while the request fetches its linked-content form.
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_BOOKMARK_URL, message, new Object[] { url } );
		serviceAction.setDownloaderRequest(new DataRequest(URLBuilder.linkedContentURL(url)));

		serviceApi.postToService(serviceAction);
	}

	public static void sendSping(ServiceApi serviceApi, String action, Map<String, String> data)
	{
		// delay the start by 500 ms
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_SEND_SPING, null, new Object[] { action, data } );
		// Not eligible to run until 500 ms after posting.
		serviceAction.startTimestamp = System.currentTimeMillis() + 500;
		serviceApi.postToService(serviceAction);
	}

	public static void getGoogleReaderFeeds(ServiceApi serviceApi, Message message, Credential credential)
	{
		ServiceAction serviceAction;

		serviceAction = new ServiceAction(ServiceAction.ACTION_GET_GOOGLE_READER_FEEDS, message, null);

		// The credential's token is appended as the final query parameter.
		String url = "https://www.google.com/reader/api/0/subscription/list?client=TPT&output=json" +
			"&access_token=" + credential.token;
		DataRequest request = new DataRequest(url);
		serviceAction.setDownloaderRequest(request);

		serviceApi.postToService(serviceAction);
	}

	public static boolean refreshGoogleReaderCredentials(ServiceApi serviceApi, Message message, Credential cred)
	{
		boolean send = false;

		// Queues a refresh only when a token exists and a nonzero refresh time has already passed;
		// a time of 0 or one in the future returns false.
		if (cred != null && cred.hasToken() && cred.tokenRefreshTimestamp != 0 && cred.tokenRefreshTimestamp <= System.currentTimeMillis())
		{
			byte[] postData = OAuthUtil.createTokenRefreshParameters(cred);
			// No refresh body means nothing is sent and the method returns false.
			if (postData != null)
			{
				final String url = cred.accessUrl;
				
				// Slots are an empty first entry, the credential, and a provider name string.
				ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_OAUTH_REFRESH_TOKEN, message, new Object[] { null, cred, "googlereader" });
				serviceAction.priority = ServiceAction.PRIORITY_HIGH;

				DataRequest request = new DataRequest(url);
				request.setPostData(postData);
				request.setFollowRedirects(true);
				request.setTimeout(20);
				// The request follows redirects, waits at most 20, and bypasses the cache, so a
				// cached token reply is never reused.
				request.setLoadMode(DataRequest.LOAD_NO_CACHE);

				serviceAction.setDownloaderRequest(request);

				serviceApi.postToService(serviceAction);

				send = true;
			}
		}

		// True only when an action was actually posted.
		return send;
	}

	public static void restartApp(ServiceApi serviceApi)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_RESTART_APP, null);
		action.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(action);
	}

	public static void deleteCaches(ServiceApi serviceApi)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_DELETE_CACHES, null);
		action.priority = ServiceAction.PRIORITY_HIGH;
		// delay the start by 500 ms
		action.startTimestamp = System.currentTimeMillis() + 500;
		serviceApi.postToService(action);
	}
	
	/**
	 * Shortens an url.
	 * 
	 * @param message
	 * @param cacheMiss
	 * @param url
	 */
	public static void shortenUrl(ServiceApi serviceApi, Message message, Message cacheMiss, String url)
	{
		ServiceAction serviceAction;
		
		serviceAction = new ServiceAction(ServiceAction.ACTION_SHORTEN_URL, message, null);
		DataRequest loaderRequest = new DataRequest(URLBuilder.tptShortenUrl());
		loaderRequest.setLoadMode(DataRequest.LOAD_NO_CACHE);
		// Body is form-encoded as url=<encoded url>. The request bypasses the cache, retries once
		// and uses a timeout of 10.
		loaderRequest.setPostData( ("url=" + URLEncoder.encode(url)).getBytes());
		loaderRequest.setMaxRetries(1);
		loaderRequest.setTimeout(10);
		// The cache-miss message is attached only when one was given.
		if (cacheMiss != null)
		{		
			loaderRequest.setReturnCacheMissMessage(cacheMiss);
		}
		serviceAction.setDownloaderRequest(loaderRequest);
		serviceApi.postToService(serviceAction);
	}


	public static void shortenUrlIfNecessary(ServiceApi serviceApi, Message message, Message cacheMiss, String url)
	{
		if (!url.startsWith("http://shortlink.example/") && (url.length() >= 28 || !url.matches("^[a-zA-Z\\:\\/\\.]*$")))
		{
			shortenUrl(serviceApi, message, cacheMiss, url);
		}
		else if (message != null)
		{
			// Skips the service: the unchanged URL goes straight back with arg1 set to 0.
			message.obj = url;
			message.arg1 = 0;
			message.sendToTarget();
		}
	}
	
	/** 
	 * Sends out a request for a shortened URL of a merged stream.
	 * 
	 * @param message
	 * @param cacheMiss
	 * @param stream
	 */
	public static void shortenMergedStream(ServiceApi serviceApi, Message message, Message cacheMiss, Stream stream)
	{
		ServiceAction serviceAction;
		serviceAction = new ServiceAction(ServiceAction.ACTION_SHORTEN_URL, message, null);
		
		DataRequest loaderRequest = new DataRequest(URLBuilder.tptShortenUrl());
		loaderRequest.setLoadMode(DataRequest.LOAD_NO_CACHE);

		// Identifies the stream by its stored "shortenedid" under a merged/ prefix, with the
		// visible title URL-encoded.
		String postData = "streamid=merged/" + stream.get("shortenedid") + "&title=" + URLEncoder.encode(stream.getVisibleTitleWithoutTranslation());
		loaderRequest.setPostData(postData.getBytes());
		loaderRequest.setMaxRetries(1);
		loaderRequest.setTimeout(10);
		if (cacheMiss != null)
		{		
			loaderRequest.setReturnCacheMissMessage(cacheMiss);
		}
		serviceAction.setDownloaderRequest(loaderRequest);
		serviceApi.postToService(serviceAction);
	}

	

	public static void searchSocialCredentials(ServiceApi serviceApi, Message message, String socialProvider)
	{
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_SEARCH_SOCIAL_CREDENTIALS, message,
								new Object[] { socialProvider });

		serviceApi.postToService(serviceAction);
	}

	public static void parseReferrerData(ServiceApi serviceApi)
	{
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_PARSE_REFERRER_DATA, null, null);
		// Without an instance it uses the static path, which queues the action but never starts
		// the service.
		if (serviceApi != null)
		{
			serviceApi.postToService(serviceAction);
		}
		else
		{
			ServiceApi.postToServiceStatic(serviceAction);
		}
	}

	public static boolean isServiceBusy(ServiceApi serviceApi)
	{
		StreamsService streamsService = serviceApi.getStreamsService();
		boolean isBusy = false;
		
		if (streamsService != null)
		{
			// Reports not busy whenever no service is attached.
			isBusy = streamsService.isBusy();
		}
		
		return isBusy;
	}

	public static void checkForUpdatedApp(ServiceApi serviceApi, Message message)
	{
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_CHECK_FOR_APP_UPDATE, message, null);
		DataRequest request = new DataRequest(Versions.updateCheckURL);
		
		serviceAction.setDownloaderRequest(request);
		serviceApi.postToService(serviceAction);
	}

	public static void downloadGlobalConfig(ServiceApi serviceApi)
	{
		final String url = "http://resources.example/config/global.json";
		
		// No return message, so the result is never reported back to a caller.
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_DOWNLOAD_GLOBAL_CONFIG, null, null);
		serviceAction.setDownloaderRequest(new DataRequest(url));
		
		serviceApi.postToService(serviceAction);		
	}
	
	public static void validateInstapaperLogin(ServiceApi serviceApi, Message message, String username, String password)
	{
		ServiceAction serviceAction;

		// Slots are username, then password.
		serviceAction = new ServiceAction(ServiceAction.ACTION_INSTAPAPER_VALIDATE_LOGIN, message,
				new Object[] 
						{
							username, password 
						});

		serviceAction.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(serviceAction);
	}
	

	public static void sendUrlToInstapaper(ServiceApi serviceApi, Message message, String username, String password,
				final String url, final String title)
	{
		ServiceAction serviceAction;

		// Slots are username, password, url, title; the same order is used for the other send
		// method below.
		serviceAction = new ServiceAction(ServiceAction.ACTION_INSTAPAPER_SEND, message,
				new Object[] 
						{
							username, password, url, title
						});

		serviceAction.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(serviceAction);
	}

	public static void validateReadItLaterLogin(ServiceApi serviceApi, Message message, String username, String password)
	{
		ServiceAction serviceAction;

		serviceAction = new ServiceAction(ServiceAction.ACTION_READITLATER_VALIDATE_LOGIN, message,
				new Object[] 
						{
							username, password 
						});

		serviceAction.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(serviceAction);
	}
	

	public static void sendUrlToReadItLater(ServiceApi serviceApi, Message message, String username, String password,
				final String url, final String title)
	{
		ServiceAction serviceAction;

		serviceAction = new ServiceAction(ServiceAction.ACTION_READITLATER_SEND, message,
				new Object[] 
						{
							username, password, url, title
						});

		serviceAction.priority = ServiceAction.PRIORITY_HIGH;
		serviceApi.postToService(serviceAction);
	}
}
