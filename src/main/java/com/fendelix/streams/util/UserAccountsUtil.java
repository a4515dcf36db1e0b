/*
 * Keeps the signed-in account and the sync schedule in static fields. Credentials, user id and
 * provider are saved in shared preferences, and sync markers and queued bookmarks go in the
 * key-value store under keys starting with sync_. loadLoginData reads the saved login lazily,
 * once; every getter triggers it, and login and logout rewrite both the preferences and the
 * fields. Event methods record pending work as due times in milliseconds. getTimestampOfNextAction
 * turns those due times into a wake-up time, and createServiceActions starts the first piece of
 * work whose time has come.
 */
package com.fendelix.streams.util;

import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.dao.DAO;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiUserAccounts;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountsUtil {

	private final static int NOTIFICATION_NONE = 0;
	private final static int NOTIFICATION_SYNCING = 1;
	private final static int NOTIFICATION_MODIFYING = 2;

	/**
	 * Cached login state, valid once loadedData is true or after login has set it directly.
	 */
	private static Credential credentials = null;
	/**
	 * Set before the first refresh call in createServiceActions, so later passes do not start
	 * another refresh.
	 */
	private static boolean triedToRefreshCredentials = false;
	private static String provider = null;
	private static int userid = 0;
	private static boolean loggedIn = false;
	private static boolean loadedData = false;
	/**
	 * HTTP status of the last provider error (401, or 400 for an unknown user id); 0 means none.
	 * login and logout reset it to 0.
	 */
	private static int providerError = 0;
	/**
	 * Time of the last mod-date request from createServiceActions. eventPleaseSyncWithServer sets
	 * it to 0, which makes the next computed sync due time already past.
	 */
	private static long lastSyncWithServer = 0;
	/**
	 * Time of the last API error. For ten seconds after it, scheduling waits 15 seconds and
	 * createServiceActions sends nothing.
	 */
	private static long lastError = 0;
	/**
	 * Earliest time a server sync may be scheduled; it is folded into the sync due time by taking
	 * the later of the two.
	 */
	private static long doNotAskAgainBefore = 0;
	public static long serverModDateReadArticles = 0;

	/**
	 * Due time for uploading read articles; 0 means nothing pending. The same rule holds for the
	 * next three fields.
	 */
	private static long needUploadReadArticles = 0;
	private static long needSyncWithServer = 0;
	private static long needUploadStreamSettings = 0;
	private static long needUploadBookmarks = 0;
	/**
	 * Bookmark ids queued for adding or deleting on the server. The add and delete events remove
	 * an id from the opposite set, and both sets are mirrored to disk as comma-separated lists.
	 */
	private static Set<Long> addBookmarks = null;
	private static Set<Long> delBookmarks = null;

	private static Facebook facebook = null;

	/**
	 * Passed to the next requestLastModDate call, then cleared.
	 */
	private static boolean loadMoreDataOnNextUpdate = false;
	private static boolean showNotificationOnNextUpdate = false;
	private static boolean currentlyUpdatingLocalData = false;
	private static int currentNotification = NOTIFICATION_NONE;

	/**
	 * Runs once per process, because loadedData stays true afterwards; login also sets it, so its
	 * fields are not overwritten by an old read.
	 */
	private static void loadLoginData() {
		if (loadedData) return;

		userid = Settings.prefs.getInt("useraccount_userid", 0);

		Credential creds = null;
		String credentialstr = Settings.prefs.getString("useraccount_credentials", null);
		// When only separate token and secret keys exist, they are merged into one serialized
		// Credential and the separate keys removed, so this conversion happens only once.
		if (credentialstr == null) {
			String token = Settings.prefs.getString("useraccount_token", null);
			String secret = Settings.prefs.getString("useraccount_secret", null);
			if (token != null && secret != null) {
				creds = new Credential(token, secret);
				Settings.setValue("useraccount_credentials", creds.toString());
				Settings.removeValue("useraccount_token");
				Settings.removeValue("useraccount_secret");
			}
		} else {
			// A string that fails to parse leaves creds null, which the check below treats as
			// logged out.
			try {
				creds = new Credential(credentialstr);
			} catch (JSONException e) {
			}
		}

		provider = Settings.prefs.getString("useraccount_provider", null);
		// All four parts must be present; if any is missing, every field is reset, so the getters
		// return null rather than a partial login.
		if (userid != 0 && creds != null && creds.hasToken() && provider != null) {
			credentials = creds;
			loggedIn = true;
		} else {
			credentials = null;
			provider = null;
			userid = 0;
			loggedIn = false;
		}

		loadedData = true;
	}

	/**
	 * Restores pending work at startup. If any stream still has needSync set, stream settings
	 * become due in two seconds. Queued bookmarks are then reloaded from disk and a read-article
	 * upload is started.
	 */
	public static void init(DAO dao, StreamsApplication app, ServiceApi serviceApi) {
		loadLoginData();
		if (!loggedIn) return;

		Streams streams = StreamsApplication.getStreams();
		if (streams != null) {
			for (int i = 0; i < streams.size(); i++) {
				Stream stream = streams.get(i);
				if (stream != null && stream.needSync > 0) {
					needUploadStreamSettings = System.currentTimeMillis() + 2000;
				}
			}
		}

		loadBookmarksFromDisk();

		ServiceApiUserAccounts.uploadReadArticles(serviceApi);
	}

	public static boolean isLoggedIn() {
		loadLoginData();
		return loggedIn;
	}

	public static boolean hasProviderError() {
		return providerError != 0;
	}

	/**
	 * Removes the stored login keys and every sync_ marker, including the saved bookmark queues,
	 * so a later login starts with no leftover sync timestamps on disk.
	 */
	public static void logout() {
		loggedIn = false;
		SharedPreferences.Editor edit = Settings.prefs.edit();
		edit.remove("useraccount_token");
		edit.remove("useraccount_secret");
		edit.remove("useraccount_credentials");
		edit.remove("useraccount_userid");
		edit.remove("useraccount_provider");
		edit.commit();
		KeyValueStore.delStartsWith("sync_");

		credentials = null;
		userid = 0;
		loggedIn = false;
		providerError = 0;
	}

	/**
	 * Saves the credential with user id 0; createServiceActions sends nothing until setUserId
	 * stores a nonzero id. It also clears the sync_ markers and each stream's uaUDID property
	 * (saved through the stream DAO), and drops queued bookmarks and read-article uploads.
	 */
	public static void login(DAO dao, StreamsApplication app, Credential credential, String provider) {
		if (credential == null) return;

		providerError = 0;

		SharedPreferences.Editor edit = Settings.prefs.edit();
		edit.putString("useraccount_credentials", credential.toString());
		edit.putString("useraccount_provider", provider);
		edit.putInt("useraccount_userid", 0);
		edit.commit();
		KeyValueStore.delStartsWith("sync_");

		Streams streams = StreamsApplication.getStreams();
		for (int i = 0; i < streams.size(); i++) {
			Stream stream = streams.get(i);
			if (stream != null && stream.has("uaUDID")) {
				stream.set("uaUDID", null);
				dao.streamDAO.updateProperties(stream);
			}
		}

		loggedIn = true;
		userid = 0;
		credentials = credential;
		UserAccountsUtil.provider = provider;
		needUploadReadArticles = 0;
		addBookmarks = null;
		delBookmarks = null;
		needUploadBookmarks = 0;

		loadedData = true;
	}

	/**
	 * Ignored while logged out, so the stored credential is only replaced for an active login.
	 */
	public static void updateCredentials(Credential credential) {
		if (loggedIn) {
			SharedPreferences.Editor edit = Settings.prefs.edit();
			edit.putString("useraccount_credentials", credential.toString());
			credentials = credential;
			edit.commit();
		}
	}

	public static String getToken() {
		loadLoginData();
		// loggedIn is only set together with a non-null credential, so credentials is not null
		// when read here.
		return loggedIn ? credentials.token : null;
	}

	public static String getRefreshToken() {
		loadLoginData();
		return loggedIn ? credentials.refreshToken : null;
	}

	public static String getSecret() {
		loadLoginData();
		return loggedIn ? credentials.secret : null;
	}

	public static Credential getCredentials() {
		loadLoginData();
		return loggedIn ? credentials : null;
	}

	public static String getProvider() {
		loadLoginData();
		return loggedIn ? provider : null;
	}

	/**
	 * A nonzero id stored here is what lets createServiceActions get past its user-id check.
	 */
	public static void setUserId(int userid) {
		if (loggedIn) {
			UserAccountsUtil.userid = userid;
			Settings.setValue("useraccount_userid", UserAccountsUtil.userid);
		}
	}

	public static int getUserId() {
		loadLoginData();
		return userid;
	}

	public static void setReadArticleUploadTimestamp(long value) {
		KeyValueStore.set("sync_readarticle_upload_timestamp", value);
	}

	public static long getReadArticlesUploadTimestamp() {
		// With no stored value, the upload starts from four days before now (1000*60*60*24*4 =
		// 345,600,000 ms).
		return KeyValueStore.getLong("sync_readarticle_upload_timestamp", (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 4)));
	}

	public static void setReadArticleDownloadTimestamp(long value) {
		KeyValueStore.set("sync_readarticle_download_timestamp", value);
	}

	public static long getReadArticlesDownloadTimestamp() {
		return KeyValueStore.getLong("sync_readarticle_download_timestamp", 0);
	}

	/**
	 * A nonzero value marks local stream changes that are not yet uploaded; 0 means none.
	 */
	public static void setLocalStreamsModDate(long value) {
		KeyValueStore.set("sync_upload_streams", value);
	}

	public static long getLocalStreamsModDate() {
		return KeyValueStore.getLong("sync_upload_streams", 0);
	}

	public static void setServerStreamsModDate(long value) {
		KeyValueStore.set("sync_server_streams_moddate", value);
	}

	public static long getServerStreamsModDate() {
		return KeyValueStore.getLong("sync_server_streams_moddate", 0);
	}

	public static void setServerMostRecentBookmark(long value) {
		KeyValueStore.set("sync_server_most_recent_bookmark", value);
	}

	public static long getServerMostRecentBookmark() {
		return KeyValueStore.getLong("sync_server_most_recent_bookmark", 0);
	}

	/**
	 * Writes each set as ids followed by commas in HashSet order, e.g. {5, 9} gives "5,9," or
	 * "9,5,". A null or empty set deletes its key, so loadBookmarksFromDisk finds nothing to
	 * restore.
	 */
	public static void saveBookmarksToDisk() {
		if (addBookmarks != null && addBookmarks.size() > 0) {
			StringBuilder sb = new StringBuilder();
			Iterator<Long> itr = addBookmarks.iterator();
			while (itr.hasNext()) {
				sb.append(String.valueOf(itr.next()) + ",");
			}
			KeyValueStore.set("sync_add_bookmarks", sb.toString());
		} else {
			KeyValueStore.del("sync_add_bookmarks");
		}
		if (delBookmarks != null && delBookmarks.size() > 0) {
			StringBuilder sb = new StringBuilder();
			Iterator<Long> itr = delBookmarks.iterator();
			while (itr.hasNext()) {
				sb.append(String.valueOf(itr.next()) + ",");
			}
			KeyValueStore.set("sync_del_bookmarks", sb.toString());
		} else {
			KeyValueStore.del("sync_del_bookmarks");
		}
	}

	public static void needSaveBookmarksToDisk() {
		saveBookmarksToDisk();
	}

	/**
	 * Merges the stored lists into the current sets. Any stored list makes a bookmark upload due
	 * in one second. A token that is not a number throws NumberFormatException.
	 */
	public static void loadBookmarksFromDisk() {
		String addList = KeyValueStore.get("sync_add_bookmarks");
		if (addList != null) {
			StringTokenizer st = new StringTokenizer(addList, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.length() > 0) {
					if (addBookmarks == null) addBookmarks = new HashSet<Long>();
					addBookmarks.add(Long.parseLong(token));
				}
			}
			needUploadBookmarks = System.currentTimeMillis() + 1000;
		}

		String delList = KeyValueStore.get("sync_del_bookmarks");
		if (delList != null) {
			StringTokenizer st = new StringTokenizer(delList, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.length() > 0) {
					if (delBookmarks == null) delBookmarks = new HashSet<Long>();
					delBookmarks.add(Long.parseLong(token));
				}
			}
			needUploadBookmarks = System.currentTimeMillis() + 1000;
		}

	}

	/**
	 * Any stored timestamp counts; login and logout remove this key with the other sync_ keys.
	 */
	public static boolean hasDownloadedDetails() {
		return KeyValueStore.getLong("sync_ever_downloaded_details", 0) > 0;
	}

	public static void setDownloadedDetails(boolean value) {
		if (value) {
			KeyValueStore.set("sync_ever_downloaded_details", System.currentTimeMillis());
		} else {
			KeyValueStore.del("sync_ever_downloaded_details");
		}
	}

	/**
	 * While either queue holds ids, stream uploads and server syncs in createServiceActions wait.
	 */
	public static boolean isUploadingBookmarks() {
		return (addBookmarks != null && addBookmarks.size() > 0) || (delBookmarks != null && delBookmarks.size() > 0);
	}

	public static boolean isCurrentlyUpdatingLocalData() {
		return isLoggedIn() == false ? false : currentlyUpdatingLocalData;
	}

	public static void setDoNotAskAgainBefore(long value) {
		doNotAskAgainBefore = value;
	}

	public static synchronized void eventApiError() {
		lastError = System.currentTimeMillis();
	}

	/**
	 * Only a JSON body with an error field counts; bodies that are not JSON are ignored. It always
	 * starts the ten-second error back-off. For a 401, or a 400 whose message starts with "userid
	 * not found", it also keeps the status so hasProviderError reports it until the next login or
	 * logout.
	 */
	public static synchronized void eventApiProviderError(String content, int statusCode) {
		try {
			JSONObject json = new JSONObject(content);

			if (json.has("error")) {
				String errorMsg = json.getString("error");
				System.out.println("Fendelix User Accounts Error: " + json.toString());
				Thread.dumpStack();

				UserAccountsUtil.eventApiError();

				if (statusCode == 401 || (statusCode == 400 && errorMsg.startsWith("userid not found"))) {
					System.out.println("Fendelix User Accounts Error: " + json.toString());
					providerError = statusCode;
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Marks local streams as changed now. The stream upload then becomes due ten seconds later in
	 * scheduling, and stream settings become due in five seconds.
	 */
	public static synchronized void eventStreamsChanged(DAO dao) {
		if (dao == null) return;
		if (!loggedIn) return;

		setLocalStreamsModDate(System.currentTimeMillis());
		needUploadStreamSettings = System.currentTimeMillis() + 5000;
	}

	/**
	 * Sets the local mod date to 0, which cancels a pending stream upload instead of scheduling
	 * one.
	 */
	public static synchronized void eventStreamsImported(DAO dao) {
		if (dao == null) return;
		if (!loggedIn) return;

		setLocalStreamsModDate(0);
	}

	public static synchronized void eventReadArticle() {
		needUploadReadArticles = System.currentTimeMillis() + 1000 * 2;
	}

	/**
	 * Clears both back-offs and returns whether the request was accepted. If accepted, the next
	 * mod-date request also loads more data and uses the given notification flag.
	 */
	public static synchronized boolean eventPleaseSyncWithServer(boolean showNotification) {
		if (!loggedIn) return false;

		lastError = 0;
		doNotAskAgainBefore = 0;

		// Requests less than a second apart are refused: a last sync at now-500 fails this test
		// and returns false.
		if (lastSyncWithServer < System.currentTimeMillis() - 1000) {
			lastSyncWithServer = 0;
			loadMoreDataOnNextUpdate = true;
			showNotificationOnNextUpdate = showNotification;
			
			return true;
		}

		return false;
	}
	
	public static synchronized void eventAddBookmark(ServiceApi serviceApi, DAO dao, StreamItem streamItem) {
		if (!loggedIn) return;
		// Only Fendelix-stream or dummy items are queued for add. Deletes skip only social-stream
		// items.
		if (!Stream.isFendelix(streamItem.streamType) && !streamItem.isDummy()) return;

		// Adding cancels a queued delete of the same id, so only the latest action on an item is
		// uploaded.
		if (addBookmarks == null) addBookmarks = new HashSet<Long>();
		addBookmarks.add(streamItem.id);
		if (delBookmarks != null) {
			delBookmarks.remove(streamItem.id);
		}

		needSaveBookmarksToDisk();
		needUploadBookmarks = System.currentTimeMillis() + 1000;
	}

	/**
	 * Removes the id from the add queue and rewrites the saved lists.
	 */
	public static synchronized void eventAddedBookmark(long id) {
		addBookmarks.remove(id);
		needSaveBookmarksToDisk();
	}

	public static synchronized void eventDelBookmark(ServiceApi serviceApi, DAO dao, StreamItem streamItem) {
		if (!loggedIn) return;
		if (Stream.isSocial(streamItem.streamType)) return;

		if (delBookmarks == null) delBookmarks = new HashSet<Long>();
		delBookmarks.add(streamItem.id);
		if (addBookmarks != null) {
			addBookmarks.remove(streamItem.id);
		}

		needSaveBookmarksToDisk();
		needUploadBookmarks = System.currentTimeMillis() + 1000;
	}

	/**
	 * Deletes are uploaded one id at a time, so the next one becomes due in half a second.
	 */
	public static synchronized void eventDeletedBookmark(long id) {
		delBookmarks.remove(id);
		needSaveBookmarksToDisk();
		needUploadBookmarks = System.currentTimeMillis() + 500;
	}

	public static synchronized void eventUpdatingLocalData(StreamsApplication app) {
		currentlyUpdatingLocalData = true;
	}

	public static synchronized void eventFinishedSyncing(StreamsApplication app) {
		currentlyUpdatingLocalData = false;
		showNotificationOnNextUpdate = false;
	}

	/**
	 * Returns 0 when logged out; otherwise a wake-up time. The back-off branches come first: a
	 * recent error gives 15 s, a running transfer 5 s (visible) or 30 s, and no connection 10 s or
	 * 60 s. It also stores the sync due time in needSyncWithServer for createServiceActions to
	 * read.
	 */
	public static synchronized long getTimestampOfNextAction(DAO dao, StreamsApplication app, boolean activityVisible) {
		if (!loggedIn) return 0;

		long now = System.currentTimeMillis();
		long nextAction = 0;

		if (lastError > now - 1000 * 10) {
			nextAction = now + 1000 * 15;
		} else if (ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff()) {
			nextAction = now + (activityVisible ? 5000 : 30000);
		} else if (MiscUtil.isConnectedToInternet(app) == false) {
			nextAction = now + (activityVisible ? 10000 : 60000);
		} else {

			// Check if need to sync stuff
			long uploadStreamsTimestamp = UserAccountsUtil.getLocalStreamsModDate();

			// Need One -- uploadStreams
			if (uploadStreamsTimestamp > 0) {
				// Each pending kind is folded in with min, with 0 meaning not yet set; the stream
				// upload is due ten seconds after the last local change.
				if (nextAction == 0) nextAction = uploadStreamsTimestamp + (10000);
				nextAction = Math.min(nextAction, uploadStreamsTimestamp + (10000));
			}

			// Need Two -- uploadStreamSettings
			if (UserAccountsUtil.needUploadStreamSettings > 0) {
				if (nextAction == 0) nextAction = UserAccountsUtil.needUploadStreamSettings;
				nextAction = Math.min(nextAction, UserAccountsUtil.needUploadStreamSettings);
			}

			// Need Three -- syncWithServer
			long syncWithServerTimestamp = 0;
			// The sync is due at the later of doNotAskAgainBefore and the last sync plus 5 s
			// (visible) or 2 min (background). A last sync at 100,000 while visible gives 105,000.
			// Since the sum is always positive, this branch always returns a nonzero time.
			syncWithServerTimestamp = Math.max(syncWithServerTimestamp, UserAccountsUtil.doNotAskAgainBefore);
			if (activityVisible == false) {
				syncWithServerTimestamp = Math.max(syncWithServerTimestamp, UserAccountsUtil.lastSyncWithServer + (1000 * 60 * 2));
			} else {
				syncWithServerTimestamp = Math.max(syncWithServerTimestamp, UserAccountsUtil.lastSyncWithServer + (1000 * 5));
			}
			if (syncWithServerTimestamp > 0) {
				if (nextAction == 0) nextAction = syncWithServerTimestamp;
				nextAction = Math.min(nextAction, syncWithServerTimestamp);
			}
			UserAccountsUtil.needSyncWithServer = syncWithServerTimestamp;

			// Need Four -- uploadReadArticles
			if (UserAccountsUtil.needUploadReadArticles > 0) {
				if (nextAction == 0) nextAction = UserAccountsUtil.needUploadReadArticles;
				nextAction = Math.min(nextAction, UserAccountsUtil.needUploadReadArticles);
			}
			
			// Need Five -- uploadBookmarks
			if (UserAccountsUtil.needUploadBookmarks > 0) {
				if (nextAction == 0) nextAction = UserAccountsUtil.needUploadBookmarks;
				nextAction = Math.min(nextAction, UserAccountsUtil.needUploadBookmarks);
			}

			if (nextAction > 0) {
				// Due times in the past are pushed forward: uploading read articles due at
				// now-3000 while visible gives now+1000, or now+20000 in the background.
				nextAction = Math.max(nextAction, now + (activityVisible ? 1000 : 20000));
			}
		}

		return nextAction;
	}

	/**
	 * Checks pending work in fixed order and starts the first kind that is due. It returns true
	 * for the first four kinds and false otherwise, including after a bookmark upload.
	 */
	public static synchronized boolean createServiceActions(ServiceApi serviceApi, StreamsApplication app, DAO dao, boolean activityVisible) {
		if (!loggedIn) return false;

		if (ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff()) {
			return false;

		} else if (MiscUtil.isConnectedToInternet(app) == false) {

			return false;

		} else {
			long now = System.currentTimeMillis();

			if (lastError > now - 1000 * 10) {

				return false;

			} else {
				if (userid == 0) {

					return false;

				} else {
					// Starts the one credential refresh alongside whatever action follows in the
					// same pass.
					if (credentials != null && triedToRefreshCredentials == false) {
						triedToRefreshCredentials = true;
						ServiceApiUserAccounts.refreshUserAccountCredentials(serviceApi, null, credentials);
					}

					// Check if need to sync stuff
					long uploadStreamsTimestamp = UserAccountsUtil.getLocalStreamsModDate();

					// Need One -- uploadStreams
					if (uploadStreamsTimestamp > 0 && uploadStreamsTimestamp + (10000) <= now
							&& ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff() == false
							&& isUploadingBookmarks() == false) {
						// Local stream changes at least ten seconds old, with no bookmarks queued,
						// lead to a mod-date request that also counts as a sync.
						ServiceApiUserAccounts.requestLastModDate(serviceApi, null, loadMoreDataOnNextUpdate);
						loadMoreDataOnNextUpdate = false;
						lastSyncWithServer = now;
						return true;
					}

					// Need Two -- uploadReadArticles
					if (UserAccountsUtil.needUploadReadArticles > 0 && UserAccountsUtil.needUploadReadArticles <= now) {
						// Cleared before the upload starts, so a read event during the upload
						// schedules a new one.
						UserAccountsUtil.needUploadReadArticles = 0;
						ServiceApiUserAccounts.uploadReadArticles(serviceApi);
						return true;
					}

					// Need Three -- syncWithServer
					if (activityVisible && UserAccountsUtil.needSyncWithServer > 0 && now > UserAccountsUtil.needSyncWithServer
							&& uploadStreamsTimestamp == 0 && ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff() == false
							&& ServiceApiUserAccounts.isUploadingStreamSettings() == false
							&& UserAccountsUtil.needUploadStreamSettings == 0 && isUploadingBookmarks() == false) {
						UserAccountsUtil.needSyncWithServer = 0;
						ServiceApiUserAccounts.requestLastModDate(serviceApi, null, loadMoreDataOnNextUpdate);
						loadMoreDataOnNextUpdate = false;
						lastSyncWithServer = now;
						return true;
					}

					// Need Four -- uploadStreamSettings
					if (UserAccountsUtil.needUploadStreamSettings > 0 && UserAccountsUtil.needUploadStreamSettings < now
							&& uploadStreamsTimestamp == 0 && ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff() == false
							&& ServiceApiUserAccounts.isUploadingStreamSettings() == false) {
						// Bit 1 of needSync requests a settings upload and bit 2 a stream id
						// upload, the latter only when uaUDID is present; needSync 3 sends both.
						Streams streams = StreamsApplication.getStreams();
						boolean sentAll = true;
						for (int i = 0; i < streams.size(); i++) {
							Stream stream = streams.get(i);
							if (stream != null && stream.isFendelix()) {
								if (((stream.needSync & 1) == 1)) {
									ServiceApiUserAccounts.uploadStreamSettings(serviceApi, stream);
								}
								if (((stream.needSync & 2) == 2) && stream.has("uaUDID")) {
									ServiceApiUserAccounts.uploadStreamId(serviceApi, stream);
								}
							}
						}

						if (sentAll == false) {
							UserAccountsUtil.needUploadStreamSettings = now + (10000);
						} else {
							UserAccountsUtil.needUploadStreamSettings = 0;
						}
						return true;
					}

					// Need Five -- uploadBookmarks
					if (UserAccountsUtil.needUploadBookmarks > 0 && UserAccountsUtil.needUploadBookmarks < now
							&& ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff() == false) {

						// An empty queue clears the due time. Adds go as one batch and are retried
						// every five seconds while any remain; deletes go one id per pass.
						if ((addBookmarks == null || addBookmarks.size() == 0)
								&& (delBookmarks == null || delBookmarks.size() == 0)) {

							UserAccountsUtil.needUploadBookmarks = 0;

						} else if (addBookmarks != null && addBookmarks.size() > 0) {

							ServiceApiUserAccounts.uploadAddBookmarksArticles(serviceApi, addBookmarks);
							UserAccountsUtil.needUploadBookmarks = now + (5000);

						} else if (delBookmarks != null && delBookmarks.size() > 0) {

							Iterator<Long> itr = delBookmarks.iterator();
							if (itr.hasNext()) {
								ServiceApiUserAccounts.uploadDelBookmarksArticle(serviceApi, (long) itr.next());
							}
							UserAccountsUtil.needUploadBookmarks = now + (5000);

						}
					}

					return false;
				}
			}
		}
	}

	public static boolean getNotificationStatus() {
		// True only when the requested sync asked for a notification and either a transfer is
		// running or a sync is still due.
		return isLoggedIn() == false ? false : showNotificationOnNextUpdate && (
				ServiceApiUserAccounts.isCurrentlyTransferingImportantStuff() 
				|| UserAccountsUtil.needSyncWithServer > 0
			);
	}

}
