/*
 * Describes one unit of work queued for the background service. It carries an action id, a
 * positional parameter array and a priority. It can also hold a downloader request and its result,
 * an earliest start time, a worker name and the message that receives the outcome. Callers build
 * an instance, adjust its public fields, and post it through ServiceApi. The constants are the
 * ids, priority levels and worker names that callers assign to these fields.
 */
package com.fendelix.streams.service;

import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;

/**
 * Represents an action that is queued for processing inside of the service.
 */

public class ServiceAction
{
	/**
	 * Action ids are not contiguous, so a new id must be checked against every existing value
	 * rather than taken as the next number.
	 */
	public static final int ACTION_GET_STREAM_ITEMS = 1;
	public static final int ACTION_GET_BITMAP = 2;
	public static final int ACTION_GENERATE_BITMAP_FROM_IMAGE = 3;
	public static final int ACTION_UPDATE_STREAM = 4;
	public static final int ACTION_GET_MORE_FROM_STREAM = 5;
	public static final int ACTION_ADD_STREAM = 7;
	public static final int ACTION_UPDATE_STREAM_PROCESS = 8;
	public static final int ACTION_DEL_STREAM = 9;
	public static final int ACTION_MOVE_STREAM = 10;
	public static final int ACTION_SET_STREAM_TITLE = 12;

	public static final int ACTION_MARK_ITEM_READ = 13;
	public static final int ACTION_SAVE_ITEM = 14;
	public static final int ACTION_DELETE_SAVED_ITEM = 15;

	public static final int ACTION_GET_DATA = 16;
	public static final int ACTION_ADD_EXTERNAL_FEED = 18;
	public static final int ACTION_GET_LINKED_CONTENT = 19;

	public static final int ACTION_CLEANUP_CACHE = 20;
	public static final int ACTION_GET_FEATURED_STREAMS = 21;
	public static final int ACTION_GET_CATEGORIES = 22;
	public static final int ACTION_SEARCH_EXTERNAL = 23;
	public static final int ACTION_GET_TAG_INFO = 24;
	public static final int ACTION_SEND_SPING = 25;
	public static final int ACTION_GET_GOOGLE_READER_FEEDS = 26;
	public static final int ACTION_MERGE_STREAMS = 27;

	public static final int ACTION_RELOAD_STREAM = 29;
	public static final int ACTION_SET_STREAM_PROPERTIES = 30;
	public static final int ACTION_SET_ITEM_PROPERTIES = 31;

	public static final int ACTION_UPDATE_FROM_OLD_VERSION = 32;
	public static final int ACTION_SHORTEN_URL = 33;
	public static final int ACTION_RESTART_APP = 34;
	public static final int ACTION_GET_FULL_STREAM_ITEM = 35;

	public static final int ACTION_INSTAPAPER_VALIDATE_LOGIN = 36;
	public static final int ACTION_INSTAPAPER_SEND = 37;
	public static final int ACTION_STREAM_MARK_AS_READ = 38;
	public static final int ACTION_ADD_DEFAULT_STREAMS = 40;
	public static final int ACTION_CLEAR_STREAM = 41;
	public static final int ACTION_FIRST_APP_START = 42;

	public static final int ACTION_READITLATER_VALIDATE_LOGIN = 43;
	public static final int ACTION_READITLATER_SEND = 44;
	public static final int ACTION_TEST_RSS_URL = 45;
	public static final int ACTION_SEARCH_FENDELIX = 46;

	public static final int ACTION_GET_JSON_DATA = 48;
	public static final int ACTION_USERACCOUNTS_UPDATE_DETAILS = 49;
	public static final int ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES = 50;
	public static final int ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES_PROCESS = 51;
	public static final int ACTION_USERACCOUNTS_UPLOAD_STREAM_LIST_PROCESS = 52;
	public static final int ACTION_USERACCOUNTS_UPLOAD_STREAM_SETTINGS = 53;

	public static final int ACTION_USERACCOUNTS_PROCESS_READ_ARTICLES = 54;
	public static final int ACTION_USERACCOUNTS_REQUEST_LAST_MOD_DATE = 55;
	public static final int ACTION_USERACCOUNTS_STREAM_SETTINGS_CHANGED = 56;
	public static final int ACTION_USERACCOUNTS_UPLOAD_STREAM_ID = 57;
	public static final int ACTION_USERACCOUNTS_UPLOAD_ADD_BOOKMARKS = 58;
	public static final int ACTION_USERACCOUNTS_UPLOAD_DEL_BOOKMARK = 59;

	public static final int ACTION_DOWNLOAD_ITEMS = 60;
	public static final int ACTION_GET_BOARDING_STREAMS = 61;
	public static final int ACTION_USERACCOUNTS_DELETE_ACCOUNT = 64;
	public static final int ACTION_GET_DATA_FOR_DETAILS_ACTIVITY = 66;
	public static final int ACTION_SEARCH_SOCIAL_CREDENTIALS = 67;

	public static final int ACTION_GOOGLE_ANALYTICS_PAGE = 68;
	public static final int ACTION_GOOGLE_ANALYTICS_EVENT = 69;
	public static final int ACTION_BOOKMARK_URL = 70;
	public static final int ACTION_PROCESS_PREFETCHED_IMAGE = 71;
	public static final int ACTION_FULL_UPDATE_ALL_STREAMS = 72;
	public static final int ACTION_DELETE_CACHES = 73;
	public static final int ACTION_OAUTH_REFRESH_TOKEN = 74;
	public static final int ACTION_CHECK_FOR_APP_UPDATE = 75;
	public static final int ACTION_REQUEST_MEDIAFED_TILE_AD = 76;
	public static final int ACTION_PARSE_REFERRER_DATA = 77;
	public static final int ACTION_DOWNLOAD_GLOBAL_CONFIG = 78;
	public static final int ACTION_PREFETCH_SPLASH_AD = 79;


	// priority of the action (higher number = more important)
	public static final int PRIORITY_UI = 800;
	public static final int PRIORITY_HIGH = 500;
	public static final int PRIORITY_NORMAL = 200;
	public static final int PRIORITY_LOW = 100;

	/**
	 * THREAD_FULL_ITEM, THREAD_BITMAP_LOAD and THREAD_SPING_WRITE_TO_QUEUE all share the value
	 * "disk", and both decode constants share "cpu", so the names cannot be told apart by value.
	 */
	public static final String THREAD_BITMAP_DECODE = "cpu";
	public static final String THREAD_FULL_ITEM = "disk";
	public static final String THREAD_BITMAP_LOAD = "disk";
	public static final String THREAD_SPING_WRITE_TO_QUEUE = "disk";
	public static final String THREAD_DECODE_HTML = "cpu";
	
	
	/**
	 * One of the ACTION_ constants; it selects how the service treats params.
	 */
	public int id;
	/**
	 * Meaning of each slot depends on id; for ACTION_GET_BITMAP it is {url, prefetch,
	 * downloadGroup}, and the two-argument constructor leaves it null.
	 */
	public Object[] params;

	// processing details
	public int priority;
	public long count = 5; // some default
	public boolean invalid = false;
	public DataRequest downloaderRequest = null;
	public ResourceItem downloaderResult = null;

	/**
	 * Wall-clock milliseconds; 0 means no delay, while callers that want a delay store
	 * System.currentTimeMillis() plus an offset, for example now + 500.
	 */
	public long startTimestamp;

	/**
	 * Target for the result; many callers pass null when they expect no reply.
	 */
	public Message returnMessage;

	/**
	 * Left null by the constructors; one of the THREAD_ names when a caller wants a specific
	 * worker.
	 */
	public String serviceThread;
	
	public WakeService.WakeToken wakeToken;
	
	/**
	 * Constructor for actions without parameters; params stays null.
	 */
	public ServiceAction(final int id, final Message returnMessage)
	{
		this.priority = PRIORITY_NORMAL;
		this.startTimestamp = 0;
		this.serviceThread = null;
		this.wakeToken = null;
		this.id = id;
		this.returnMessage = returnMessage;
	}
	
	public ServiceAction(final int id, final Message returnMessage, final Object[] params)
	{
		this.priority = PRIORITY_NORMAL;
		this.startTimestamp = 0;
		this.serviceThread = null;
		this.wakeToken = null;
		this.id = id;
		this.returnMessage = returnMessage;
		this.params = params;
	}

	/**
	 * Replaces one existing slot only; an index at or past the array length is silently ignored,
	 * so with params of length 2, pos 2 changes nothing.
	 */
	public void setParameter(final int pos, final Object data)
	{
		if (this.params.length > pos)
		{
			this.params[pos] = data;
		}
	}

	public void setDownloaderRequest(final DataRequest d)
	{
		this.downloaderRequest = d;
	}

	public void setDownloaderResult(final ResourceItem d)
	{
		this.downloaderResult = d;
	}

	/**
	 * Reports 0 when no result has been attached, otherwise the attached item's content size.
	 */
	public int getDownloaderResultSize()
	{
		return (this.downloaderResult == null ? 0 : this.downloaderResult.getContentSize());
	}

}
