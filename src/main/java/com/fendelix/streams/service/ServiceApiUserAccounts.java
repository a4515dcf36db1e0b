/*
 * Builds and queues the requests of the account sync. Each public method wraps a DataRequest in a
 * ServiceAction, whose type and object arguments tell StreamsService how to handle the reply, and
 * posts it through ServiceApi. Two shared counters guard the sync. One is the set of running sync
 * steps, filled here and emptied through unSetCurrentlyTransferingImportantStuff. The other is the
 * count of settings and id uploads, lowered through finishedUploadingStreamSettings. A step must
 * be unset by the same name that set it, or isCurrentlyTransferingImportantStuff stays true.
 */
package com.fendelix.streams.service;

import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.util.UserAccountsUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the user-account (sync) part of the app's server. Every request carries the login
 * (provider, user id, token and, for OAuth 1, the secret) in its query string. The replies are
 * handled by the actionUseraccounts* methods of StreamsService.
 */
public class ServiceApiUserAccounts
{
	/**
	 * Names of the sync steps that are running ("request_mod_date", "update_details",
	 * "upload_streams"). While any is set, no new sync step is started.
	 */
	private static final Set<String> currentlyTransfering = new HashSet<String>();

	/**
	 * Number of stream settings / stream id uploads still waiting for their reply.
	 */
	private static int uploadingStreamSettings = 0;

	public static boolean isCurrentlyTransferingImportantStuff()
	{
		// HashSet does no locking of its own, so every access synchronizes on the set itself.
		synchronized (currentlyTransfering)
		{
			return currentlyTransfering.isEmpty() == false;
		}
	}

	private static void setCurrentlyTransferingImportantStuff(String what)
	{
		synchronized (currentlyTransfering)
		{
			// Being a set, it holds a step started twice only once, and a single unset clears it.
			currentlyTransfering.add(what);
		}
	}

	public static void unSetCurrentlyTransferingImportantStuff(String what)
	{
		synchronized (currentlyTransfering)
		{
			currentlyTransfering.remove(what);
		}
	}

	/** Sync steps and stream settings uploads still waiting for their reply. */
	public static synchronized int getTransferCount()
	{
		// Both locks are held here. The class lock from static synchronized guards
		// uploadingStreamSettings, and the set's monitor guards the set. For example, two running
		// steps and one pending upload give 3.
		synchronized (currentlyTransfering)
		{
			return currentlyTransfering.size() + uploadingStreamSettings;
		}
	}

	public static synchronized boolean isUploadingStreamSettings()
	{
		return uploadingStreamSettings > 0;
	}

	public static synchronized void finishedUploadingStreamSettings()
	{
		// The guard keeps the count from going below zero when finishes outnumber starts.
		if (uploadingStreamSettings > 0)
		{
			uploadingStreamSettings--;
		}
	}

	private static synchronized void startedUploadingStreamSettings()
	{
		uploadingStreamSettings++;
	}

	/**
	 * "&provider=..&userid=..&token=..", plus "&secret=.." when the login has one.
	 */
	private static String authParameters()
	{
		// The user id is appended without encoding, while the provider, token and secret are
		// URL-encoded.
		String ret = "&provider=" + URLBuilder.encode(UserAccountsUtil.getProvider()) + "&userid=" + UserAccountsUtil.getUserId() + "&token="
				+ URLBuilder.encode(UserAccountsUtil.getToken());
		String secret = UserAccountsUtil.getSecret();
		// A null secret leaves the parameter out entirely rather than sending an empty one.
		if (secret != null)
		{
			ret += "&secret=" + URLBuilder.encode(secret);
		}
		return ret;
	}

	/**
	 * Builds an uncached request to "useraccounts/<path>" with the login appended. postData may be
	 * null for a GET. Quick requests are the ones a user waits for; the others go one at a time.
	 */
	private static DataRequest createRequest(String path, String parameters, String postData, boolean quick)
	{
		// parameters must begin with "&", for example "&streams=1", because they follow the login;
		// null adds nothing.
		DataRequest request = new DataRequest(URLBuilder.genericURL("useraccounts/" + path) + authParameters() + (parameters == null ? "" : parameters));
		// Account requests here are always loaded without the cache; only getProviders below keeps
		// the default load mode.
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		if (postData != null)
		{
			// String.getBytes() encodes with the platform's default charset.
			request.setPostData(postData.getBytes());
		}
		// The group, priority and parallel limit all come from the matching Downloader constants,
		// so quick and other requests never share one group.
		if (quick)
		{
			request.setGroup(Downloader.CLASS_USERACCOUNTS_QUICK);
			request.setPriority(Downloader.PRIORITY_USERACCOUNTS_QUICK);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_USERACCOUNTS_QUICK);
		}
		else
		{
			request.setGroup(Downloader.CLASS_USERACCOUNTS);
			request.setPriority(Downloader.PRIORITY_USERACCOUNTS);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_USERACCOUNTS);
		}
		return request;
	}

	private static void post(ServiceApi serviceApi, ServiceAction action, DataRequest request)
	{
		// The request travels inside the action; ServiceApi receives only the action.
		action.setDownloaderRequest(request);
		serviceApi.postToService(action);
	}

	/**
	 * Loads the list of login providers (cached for an hour). The reply's obj is the JSON object
	 * with "serviceproviders".
	 */
	public static void getProviders(ServiceApi serviceApi, Message message)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_GET_JSON_DATA, message, new Object[] { Integer.valueOf(60 * 60) });
		action.priority = ServiceAction.PRIORITY_HIGH;

		// Unlike createRequest, this adds no login parameters and keeps the DataRequest default
		// load mode, so it needs no logged-in user.
		DataRequest request = new DataRequest(URLBuilder.genericURL("useraccounts/providers.json"));
		request.setGroup(Downloader.CLASS_USERACCOUNTS_QUICK);
		request.setPriority(Downloader.PRIORITY_USERACCOUNTS_QUICK);
		request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_USERACCOUNTS_QUICK);
		post(serviceApi, action, request);
	}

	/**
	 * Deletes the account on the server; the reply {"deleted":true} logs the user out.
	 */
	public static void deleteAccount(ServiceApi serviceApi, Message message)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_DELETE_ACCOUNT, message, null);
		action.priority = ServiceAction.PRIORITY_HIGH;
		// The empty string is not null, so setPostData is still called, with zero bytes.
		post(serviceApi, action, createRequest("delete.json", null, "", true));
	}

	/**
	 * Refreshes the login's OAuth 2 token when it is due, like the stream credentials.
	 */
	public static void refreshUserAccountCredentials(ServiceApi serviceApi, Message message, Credential credential)
	{
		// tokenRefreshTimestamp is compared with System.currentTimeMillis, so it is in
		// milliseconds; a value of 0 or a time in the future skips the refresh.
		if (credential == null || credential.hasToken() == false || credential.tokenRefreshTimestamp == 0 || credential.tokenRefreshTimestamp > System.currentTimeMillis())
		{
			return;
		}

		// When no refresh parameters can be built, nothing is posted and message is never
		// answered.
		byte[] postData = OAuthUtil.createTokenRefreshParameters(credential);
		if (postData != null)
		{
			ServiceAction action = new ServiceAction(ServiceAction.ACTION_OAUTH_REFRESH_TOKEN, message, new Object[] { null, credential, "useraccount" });
			action.priority = ServiceAction.PRIORITY_HIGH;

			// The target is credential.accessUrl rather than the app's server, so no login
			// parameters are added; redirects are followed and the timeout is 20 in setTimeout's
			// unit.
			DataRequest request = new DataRequest(credential.accessUrl);
			request.setPostData(postData);
			request.setFollowRedirects(true);
			request.setTimeout(20);
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			post(serviceApi, action, request);
		}
	}

	/**
	 * Asks the server when the account's data last changed. The reply decides what is downloaded
	 * (updateDetails) or uploaded (uploadStreamList); force downloads the bookmarks in any case.
	 */
	public static void requestLastModDate(ServiceApi serviceApi, Message message, boolean force)
	{
		// The step is marked before posting, so isCurrentlyTransferingImportantStuff is already
		// true while the request waits in the queue.
		setCurrentlyTransferingImportantStuff("request_mod_date");

		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_REQUEST_LAST_MOD_DATE, message, new Object[] { Boolean.valueOf(force) });
		post(serviceApi, action, createRequest("lastmoddate.json", null, null, false));
	}

	/**
	 * Downloads the account details. The streams are asked for when localStreamsModDate is 0 or
	 * more (-1 skips them); the read articles since the last download and the bookmarks when
	 * their flags are set.
	 */
	public static void updateDetails(ServiceApi serviceApi, Message message, JSONObject lastModDates, long localStreamsModDate, boolean downloadReadArticles,
			boolean downloadBookmarks)
	{
		setCurrentlyTransferingImportantStuff("update_details");

		// For example, localStreamsModDate 0, downloadReadArticles true and downloadBookmarks
		// false give "&streams=1&readArticles=1&bookmarks=0&readArticlesSince=" followed by the
		// stored timestamp.
		String parameters = "&streams=" + (localStreamsModDate >= 0 ? "1" : "0") + "&readArticles=" + (downloadReadArticles ? "1" : "0") + "&bookmarks="
				+ (downloadBookmarks ? "1" : "0");
		if (downloadReadArticles)
		{
			parameters += "&readArticlesSince=" + UserAccountsUtil.getReadArticlesDownloadTimestamp();
		}

		// The action carries lastModDates, localStreamsModDate and downloadBookmarks for the
		// reply's handler; the read-articles flag is sent only in the query.
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPDATE_DETAILS, message, new Object[] { lastModDates,
				Long.valueOf(localStreamsModDate), Boolean.valueOf(downloadBookmarks) });
		action.priority = ServiceAction.PRIORITY_HIGH;
		post(serviceApi, action, createRequest("details.json", parameters, null, true));
	}

	/**
	 * Marks the downloaded read articles as read locally, starting at index start.
	 */
	public static void processReadArticles(ServiceApi serviceApi, JSONArray readArticles, int start)
	{
		// Only a local action is queued here, with no download and no reply message.
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_PROCESS_READ_ARTICLES, null, new Object[] { readArticles, Integer.valueOf(start) });
		action.priority = ServiceAction.PRIORITY_LOW;
		serviceApi.postToService(action);
	}

	/**
	 * Collects the articles read since the last upload; the service then calls
	 * uploadReadArticlesProcess.
	 */
	public static void uploadReadArticles(ServiceApi serviceApi)
	{
		serviceApi.postToService(new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES, null, null));
	}

	/**
	 * Posts the read article ids ("&id=1&id=2..."). maxTimestamp becomes the new upload timestamp
	 * on success; getMore asks for the next batch.
	 */
	public static void uploadReadArticlesProcess(ServiceApi serviceApi, String idList, long maxTimestamp, boolean getMore)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES_PROCESS, null, new Object[] { Long.valueOf(maxTimestamp),
				Boolean.valueOf(getMore) });
		// The leading "&" is stripped, so "&id=1&id=2" becomes the form body "id=1&id=2"; a list
		// without it is sent unchanged.
		post(serviceApi, action, createRequest("readarticles.json", null, idList.startsWith("&") ? idList.substring(1) : idList, false));
	}

	/**
	 * Posts the local stream list, in order, as the form field "streams" (a JSON array in the
	 * format the details reply uses).
	 */
	public static void uploadStreamList(ServiceApi serviceApi, Streams streams)
	{
		JSONArray list = new JSONArray();
		for (int i = 0; i < streams.size(); i++)
		{
			Stream stream = streams.get(i);
			// Only Fendelix, bookmark and social streams go into the list, in their local order;
			// null entries are skipped.
			if (stream != null && (stream.isFendelix() || stream.isBookmarks() || stream.isSocial()))
			{
				list.put(streamToJson(stream));
			}
		}

		// The step is marked only after the list is built, just before posting.
		setCurrentlyTransferingImportantStuff("upload_streams");

		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_LIST_PROCESS, null, null);
		post(serviceApi, action, createRequest("streams.json", null, "streams=" + URLBuilder.encode(list.toString()), false));
	}

	/**
	 * Posts the settings of a stream the server knows (one with a user-account udid). For other
	 * streams nothing is sent; their settings travel with the stream list.
	 */
	public static void uploadStreamSettings(ServiceApi serviceApi, Stream stream)
	{
		// The counter is raised in both cases, including when no request is attached and only the
		// action is posted.
		startedUploadingStreamSettings();

		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_SETTINGS, null, new Object[] { stream.getIdentifier() });
		if (stream.has(Stream.FENDELIX_USERACCOUNTS_UDID))
		{
			String postData = "udid=" + URLBuilder.encode(stream.get(Stream.FENDELIX_USERACCOUNTS_UDID)) + "&settings="
					+ URLBuilder.encode(streamToJson(stream).optJSONObject("settings").toString());
			action.setDownloaderRequest(createRequest("streamsettings.json", null, postData, false));
		}
		serviceApi.postToService(action);
	}

	/**
	 * Posts the current server id of a stream the server knows, for example the new shortened id
	 * of an edited merged stream.
	 */
	public static void uploadStreamId(ServiceApi serviceApi, Stream stream)
	{
		startedUploadingStreamSettings();

		// For example, a stream with udid "u1" gives "udid=u1&type=", then the encoded type, then
		// "&streamId=" and its id; the stream id itself is not encoded.
		String postData = "udid=" + URLBuilder.encode(stream.get(Stream.FENDELIX_USERACCOUNTS_UDID)) + "&type=" + URLBuilder.encode(stream.type) + "&streamId="
				+ stream.getFendelixStreamId();
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_ID, null, new Object[] { stream.getIdentifier() });
		post(serviceApi, action, createRequest("streamid.json", null, postData, false));
	}

	/**
	 * Flags the stream's settings for the next upload.
	 */
	public static void streamSettingsChanged(ServiceApi serviceApi, Stream stream)
	{
		serviceApi.postToService(new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_STREAM_SETTINGS_CHANGED, null, new Object[] { stream }));
	}

	/**
	 * Posts the ids of new bookmarks ("id=1&id=2..."); the reply lists the ids that were added.
	 */
	public static void uploadAddBookmarksArticles(ServiceApi serviceApi, Set<Long> ids)
	{
		StringBuilder postData = new StringBuilder();
		for (Long id : ids)
		{
			// The first id gets no "&": ids {5, 9} give "id=5&id=9", in the Set's iteration order,
			// and an empty set posts "".
			postData.append(postData.length() == 0 ? "id=" : "&id=").append(id);
		}

		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_ADD_BOOKMARKS, null, null);
		post(serviceApi, action, createRequest("bookmarks/add.json", null, postData.toString(), false));
	}

	public static void uploadDelBookmarksArticle(ServiceApi serviceApi, long id)
	{
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_USERACCOUNTS_UPLOAD_DEL_BOOKMARK, null, new Object[] { Long.valueOf(id) });
		// Each removal sends a single id per request, for example "id=42".
		post(serviceApi, action, createRequest("bookmarks/remove.json", null, "id=" + id, false));
	}

	/**
	 * {type, streamId, udid?, settings:{name?, android:colour?, android:markread?, biasing_key?,
	 * biasing_enabled?}}, the format the details reply uses. The bookmarks are type "bookmark" with
	 * id 0; merged streams use their shortened id.
	 */
	private static JSONObject streamToJson(Stream stream)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("type", stream.isBookmarks() ? "bookmark" : stream.type);
			json.put("streamId", stream.isBookmarks() ? 0 : stream.getFendelixStreamId());
			if (stream.has(Stream.FENDELIX_USERACCOUNTS_UDID))
			{
				json.put("udid", stream.get(Stream.FENDELIX_USERACCOUNTS_UDID));
			}

			JSONObject settings = new JSONObject();
			String title = stream.getTitle();
			// "-" is the placeholder of a stream still waiting for its server name
			if (stream.isFendelix() && title != null && title.length() > 0 && title.equals("-") == false)
			{
				settings.put("name", stream.getVisibleTitleWithoutTranslation());
			}
			if (stream.has(Stream.PREFS_TITLE_COLOR))
			{
				settings.put("android:colour", stream.getPrefsTitleColor());
			}
			if (stream.has(Stream.MARK_READ_TIMESTAMP))
			{
				// The mark-read timestamp is copied as stored, with no conversion.
				settings.put("android:markread", stream.get(Stream.MARK_READ_TIMESTAMP));
			}
			if (stream.has(Stream.BIASING_KEY))
			{
				settings.put("biasing_key", stream.get(Stream.BIASING_KEY));
			}
			if (stream.hasUserDecidedOnBiasing())
			{
				// Biasing is sent as "1" or "0" only once the user has decided; until then the key
				// is absent.
				settings.put("biasing_enabled", stream.isBiasingEnabled() ? "1" : "0");
			}
			json.put("settings", settings);
		}
		catch (JSONException e)
		{
		}
		// A JSONException stops the filling midway, and the partly filled object is still
		// returned.
		return json;
	}
}
