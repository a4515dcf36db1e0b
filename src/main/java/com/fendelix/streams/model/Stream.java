package com.fendelix.streams.model;

import android.content.Context;
import android.text.TextUtils;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.Versions;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.StreamMerger;
import com.fendelix.streams.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream implements Serializable {

	private static final long serialVersionUID = 1L;

	// stream types
	public static final String TYPE_FEED = "feed";
	public static final String TYPE_LINKEDIN = "linkedin";
	public static final String TYPE_FACEBOOK = "facebook";
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_TENCENTWEIBO = "tencentweibo";
	public static final String TYPE_SINAWEIBO = "sinaweibo";
	public static final String TYPE_RENREN = "renren";
	public static final String TYPE_GPLUS = "gplus";
	public static final String TYPE_BOOKMARKS = "saved";
	public static final String TYPE_TAG = "tag";
	public static final String TYPE_MERGED = "merged";
	public static final String TYPE_NETEASEWEIBO = "neteaseweibo";
	public static final String TYPE_NOSTREAM = "nostream";

	// property keys
	public static final String PREFS_TITLE_COLOR = "titleColor";

	public static final String IMAGE_LARGE = "imageLarge";
	public static final String IMAGE_FAVICON = "imageFavicon";
	public static final String PREFS_SHOW_CARD_IMAGES = "showCardImages";
	public static final String PREFS_CARD_SIZE = "cardSize";
	public static final String PREFS_DETAILS_IMAGE_SIZE = "detailsImageSize";
	public static final String SEARCH_TERM = "searchTerm";
	public static final String CONTENT_MEDIA = "contentMedia";
	public static final String MARK_READ_TIMESTAMP = "markReadTimestamp";
	public static final String FEEDS = "feeds";
	public static final String FEEDS_HASH = "feedsHash";
	public static final String SHORTENEDID = "shortenedid";
	public static final String UPDATE_ERROR = "updateError2";
	public static final String UPDATE_ERROR_EXTRA = "updateErrorExtra";
	public static final String SOCIAL_CREDENTIALS = "social_credentials";
	public static final String FENDELIX_TWITTER_USERNAME = "fendelixTwitterUsername";
	public static final String FENDELIX_TWITTER_HANDLE = "fendelixTwitterHandle";
	public static final String FENDELIX_FEED_SEARCH_TERM = "feedSearchTerm";
	public static final String FENDELIX_USERACCOUNTS_UDID = "uaUDID";
	public static final String SOCIAL_ME = "social_me";
	public static final String SOCIAL_ME2 = "social_me2";
	public static final String BIASING_KEY = "biasingKey";
	public static final String BIASING_ENABLED = "biasingEnabled";
	public static final String SOURCE = "source";
	public static final String SUBTYPE = "subtype";
	public static final String STREAM_IS_EMPTY = "streamIsEmpty";

	// user accounts sync flags
	public static final int FLAG_USERACCOUNTS_SYNC_SETTINGS = 1;
	public static final int FLAG_USERACCOUNTS_SYNC_STREAM_ID = 2;
	/**
	 * ALL is the bitwise OR of the two flags above.
	 */
	public static final int FLAG_USERACCOUNTS_SYNC_ALL = 3;

	// bookmarks and featured stream's IDs
	public static final long BOOKMARKS_STREAM_ID = -1;
	/**
	 * Bookmarks streams built from an external identifier are rejected unless their id is -1.
	 */
	public static final long FEATURED_STREAM_ID = -2;

	// card sizes
	public static final int CARD_SIZE_SMALL = 100;
	public static final int CARD_SIZE_MEDIUM = 200;
	public static final int CARD_SIZE_LARGE = 300;
	/**
	 * Embedded (190) lies between small and medium, so the "< CARD_SIZE_MEDIUM" checks include it.
	 */
	public static final int CARD_SIZE_EMBEDDED = 190;

	public static final String DOMAIN = "domain";

	// local information
	public long id = 0;
	public String type;
	private String title = ""; // must be set via set title (use string smart
								// copy)
	private String description;
	private String url;
	public Map<String, String> properties = null;
	public Map<String, String> temporaryProperties = null;
	public List<Stream> children = null;

	public int needSync;
	public int dataChangeCounter = 1;

	// internal cache
	private int cacheCardSize = -1;
	private int cacheCardWidth = -1;
	private int cacheCardHeight = -1;
	private int cacheCardWidthPx = -1;
	private int cacheCardHeightPx = -1;

	/**
	 * Creates an empty Stream object
	 */
	public Stream() {
		// NOP
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param type
	 * @param title
	 */
	public Stream(final long id, final String type, final String title) {
		this.id = id;
		this.type = TextUtil.stringSmartCopy(type);
		setTitle(title);
	}

	/**
	 * Constructor - creates stream from external identifier <br>
	 * The identifier is either streamtype/streamid or streamtype-streamid
	 * 
	 * @param identifier
	 * @param title
	 * @throws InvalidStreamException
	 *             if the identifier could not be processed or does not
	 *             correspond to a supported stream
	 */
	public Stream(final String identifier, final String title)
			throws InvalidStreamException {

		// verify identifier
		if (!identifier.contains("/") && !identifier.contains("-"))
			throw new InvalidStreamException();

		// get stream type string
		String streamType;
		// When both separators occur, the type ends at the first "/".
		if (identifier.contains("/"))
			streamType = identifier.substring(0, identifier.indexOf("/"));
		else
			streamType = identifier.substring(0, identifier.indexOf("-"));
		if (streamType == null)
			throw new InvalidStreamException();

		// get stream id string
		Long streamId;
		try {
			// Everything after the first separator must parse as a long. "saved--1" gives -1
			// because the first "-" is the separator.
			streamId = Long.parseLong(identifier.substring(identifier
					.indexOf(identifier.contains("/") ? "/" : "-") + 1));
		} catch (final NumberFormatException e) {
			throw new InvalidStreamException();
		}

		// verify stream id/type if it is an supported (social) stream
		if (!Stream.isSupportedFromExternal(streamId, streamType))
			throw new InvalidStreamException();

		// set values for social / merged / other streams
		if (streamType.equals(Stream.TYPE_MERGED)) {
			// Merged streams keep the external id as SHORTENEDID and get local id 0. Social
			// streams also get id 0; positive social ids were already rejected by
			// isSupportedFromExternal.
			id = 0;
			set(Stream.SHORTENEDID, "" + streamId);
		} else if (Stream.isSocial(streamType))
			id = 0;
		else
			id = streamId;

		// init rest of stream
		type = TextUtil.stringSmartCopy(streamType);
		setTitle(title);

		// the bookmarks stream must have the bookmarks stream id
		if (streamType.equals(Stream.TYPE_BOOKMARKS) && id != -1)
			throw new InvalidStreamException();

	}

	/**
	 * Copies another stream
	 */
	public Stream(final Stream other) {
		this(other.id, other.type, other.getTitle());
	}

	/**
	 * Duplicate ctor
	 */
	public Stream(final Stream other, final boolean copySettings) {
		this(other);

		// optionally copy settings
		if (copySettings) {
			if (other.has(PREFS_TITLE_COLOR))
				set(PREFS_TITLE_COLOR, new String(other.get(PREFS_TITLE_COLOR)));
			if (other.has(PREFS_SHOW_CARD_IMAGES))
				set(PREFS_SHOW_CARD_IMAGES,
						new String(other.get(PREFS_SHOW_CARD_IMAGES)));
			if (other.has(PREFS_SHOW_CARD_IMAGES))
				set(PREFS_SHOW_CARD_IMAGES,
						new String(other.get(PREFS_SHOW_CARD_IMAGES)));
			if (other.has(PREFS_CARD_SIZE))
				set(PREFS_CARD_SIZE, new String(other.get(PREFS_CARD_SIZE)));
			if (other.children != null)
				other.children = other.children;
		}
	}

	/**
	 * Gets the title (use getVisibleTitle to get full formated title)
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of the stream
	 * 
	 * @param title
	 */
	public void setTitle(final String title) {
		this.title = TextUtil.stringSmartCopy(title);
	}

	/**
	 * Gets the description
	 * 
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description
	 * 
	 * @param description
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * Gets the url
	 * 
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the url
	 * 
	 * @param url
	 */
	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * Gets the identifier for stream (type-id)
	 * 
	 * @return
	 */
	public String getIdentifier() {
		// Children are matched by this local identifier, which leaves out the search term.
		return type + "-" + id;
	}

	public String getIdentifierWithSearchTerm() {
		String print = this.getIdentifier();
		// Example: feed 12 with term cats gives feed-12-cats.
		if (has(SEARCH_TERM))
			print += "-" + get(SEARCH_TERM);
		return print;
	}

	public static String getIdentifier(String type, long id) {
		return type + "-" + id;
	}

	public void updateDataChangeCounter() {
		dataChangeCounter++;
	}

	/**
	 * Gets the external stream identifier (type/id) <br>
	 * 
	 * @return
	 */
	public String getFendelixIdentifier() {
		// Bookmarks always come out as bookmarks/0, whatever the local id. Merged streams use
		// SHORTENEDID when present; a merged stream with shortened id 42 gives merged/42.
		if (type.equals(Stream.TYPE_MERGED) && get(Stream.SHORTENEDID) != null)
			return type + "/" + get(Stream.SHORTENEDID);
		else if (isBookmarks())
			return "bookmarks/0";
		else
			return type + "/" + id;
	}

	/**
	 * Gets the stream's external id (could be different from the local id)
	 * 
	 * @return
	 */
	public long getFendelixStreamId() {
		// An unparseable SHORTENEDID falls back to the local id.
		if (type.equals(Stream.TYPE_MERGED) && get(Stream.SHORTENEDID) != null) {
			try {
				return Long.parseLong(get(Stream.SHORTENEDID));
			} catch (final NumberFormatException ignore) {
				// NOP
			}
		}
		return id;
	}

	/**
	 * Returns the default title to be used for stream type, if stream is
	 * unknown, but social (e.g. Facebook)
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	public static String getDefaultTitle(final Context caller,
			final String type, final long id) {
		// Merged streams need a caller for their resource string. Without one, and for unknown
		// types, "-" is returned.
		if (type.equals(TYPE_FACEBOOK))
			return "Facebook";
		else if (type.equals(TYPE_TWITTER))
			return "Twitter";
		else if (type.equals(TYPE_LINKEDIN))
			return "LinkedIn";
		else if (type.equals(TYPE_GPLUS))
			return "Google Plus";
		else if (type.equals(TYPE_SINAWEIBO)) {
			// Sina ids without a specific title fall back to the plain service name.
			if (id == 0)
				return "新浪微博 - 首页";
			else if (id == 1)
				return "新浪微博 - 我的微博";
			else if (id == 2)
				return "新浪微博 - @我的微博";
			else if (id == 3)
				return "新浪微博 - 私信";
			else if (id == 4)
				return "新浪微博 - 收藏";
			else if (id == 6)
				return "新浪微博 - 热门微博";
			else
				return "新浪微博";
		} else if (type.equals(TYPE_RENREN))
			return "人人网";
		else if (type.equals(TYPE_TENCENTWEIBO))
			return "腾讯微博";
		else if (type.equals(TYPE_MERGED) && caller != null)
			return caller.getString(R.string.stream_name_merged);
		else
			return "-";
	}

	/**
	 * Returns the visible name of the stream used to show in large areas
	 * 
	 * @return
	 */
	public String getVisibleTitleWithoutTranslation() {
		// ignore auto translate prefix
		String vTitle = title;
		// A leading "!" marks a title that must not be translated; it is removed for display.
		if (title != null && title.startsWith("!")) {
			vTitle = title.substring(1);
		} else {
			if ((title == null || title.equals("")) && isSocial())
				vTitle = getDefaultTitle(null, type, id);
			else {
				// override stream titles
				if (Versions.overrideStreamTitles != null)
					for (int i = 0; i < Versions.overrideStreamTitles.length; i++) {
						// Overrides are "type/id:Title" entries, e.g. "feed/12:News" gives News.
						// The loop does not stop at a match, so the last matching entry wins.
						if (Versions.overrideStreamTitles[i]
								.startsWith(getFendelixIdentifier() + ":"))
							vTitle = Versions.overrideStreamTitles[i]
									.substring(getFendelixIdentifier().length() + 1);
					}
			}
		}

		// remove search markers TPTSTB, TPTSTE
		if (vTitle != null) {
			// The search markers stay in stored titles so getSearchStreamTitle can replace the
			// term between them. They are removed only for display.
			vTitle = vTitle.replace("__TPTSTB__", "");
			vTitle = vTitle.replace("__TPTSTE__", "");
		}

		return vTitle;
	}

	/**
	 * Returns the visible name of the stream used to show in large areas
	 * 
	 * @return
	 */
	public String getVisibleTitle(final Context caller) {
		// Social titles without " - " are treated as generic and replaced by the type's default
		// title. The handle branch drops the 11 characters of " on Twitter". Branches that read
		// string resources need a non-null caller.
		if (title == null)
			return "";
		else if (isSocial() && !title.contains(" - ") && !title.startsWith("!"))
			return getDefaultTitle(caller, type, id);
		else if (isFeed() && has(FENDELIX_TWITTER_USERNAME))
			return caller.getString(R.string.stream_name_on_twitter).replace(
					"$1", get(FENDELIX_TWITTER_USERNAME).trim());
		else if (isFeed() && has(FENDELIX_TWITTER_HANDLE)
				&& title.endsWith(" on Twitter"))
			return caller.getString(R.string.stream_name_on_twitter).replace(
					"$1", title.substring(0, title.length() - 11).trim());
		else if (type.equals(TYPE_MERGED) && title.equals("merged stream"))
			return caller.getString(R.string.stream_name_merged);
		else if (!title.startsWith("!") && isBookmarks()) // bookmarks stream -
														// title translation
														// enabled by default
			return caller.getString(R.string.stream_name_bookmarks);

		return getVisibleTitleWithoutTranslation();
	}

	/**
	 * Returns the description, translated for known social streams
	 * 
	 * @return
	 */
	public String getTranslatedDescription(final Context caller) {
		String vDescription = description;

		if (!isSocial()) // only social streams play here
			vDescription = getDescription();
		else if (type.equals(TYPE_FACEBOOK))
			vDescription = caller.getString(R.string.stream_description_facebook);
		else if (type.equals(TYPE_LINKEDIN))
			vDescription = caller.getString(R.string.stream_description_linkedin);
		else if (type.equals(TYPE_TWITTER))
			vDescription = caller.getString(R.string.stream_description_twitter);
		else
			// unknown social stream - use description of service
			vDescription = getDescription();

		return vDescription;
	}

	/**
	 * Truth if stream has a property
	 * 
	 * @param property
	 * @return
	 */
	public boolean has(final String property) {
		if (properties == null)
			return false;
		return properties.containsKey(property);
	}

	/**
	 * Gets a property
	 * 
	 * @param property
	 * @return
	 */
	public String get(final String property) {
		if (properties == null)
			return null;
		return properties.get(property);
	}

	/**
	 * Gets a property as int
	 * 
	 * @param property
	 * @return
	 */
	public Integer getInt(final String property) {
		// Unparseable values print a stack trace and give null, so getInt(property, default)
		// returns the default.
		final String ret = get(property);
		if (ret != null)
			try {
				return Integer.parseInt(ret);
			} catch (final Exception exc) {
				exc.printStackTrace();
			}
		return null;
	}

	/**
	 * Gets a property as int
	 * 
	 * @param property
	 * @param defaultValue
	 * @return
	 */
	public int getInt(final String property, final int defaultValue) {
		final Integer ret = getInt(property);
		if (ret != null)
			return ret;
		return defaultValue;
	}

	/**
	 * Sets a property, use null as value to remove it from property list
	 * 
	 * @param property
	 * @param value
	 */
	public void set(final String property, final String value) {
		if (properties == null)
			properties = new HashMap<String, String>();
		// A null value removes the property. The map is created on first use, even for a removal.
		if (value == null)
			properties.remove(property);
		else
			properties.put(TextUtil.stringSmartCopy(property),
					TextUtil.stringSmartCopy(value));
	}

	/**
	 * Sets a temporary property, use null as value to remove it from property
	 * list
	 * 
	 * @param property
	 * @param value
	 */
	public void setTemporary(final String property, final String value) {
		// A null value on a missing or empty map does nothing, so no map is allocated just to
		// remove a key. The map goes back to null once it is emptied.
		if (value != null || (temporaryProperties != null &&
		// optimization
			temporaryProperties.size() != 0)) {
			if (temporaryProperties == null)
				temporaryProperties = new HashMap<String, String>();
			if (value == null) {
				temporaryProperties.remove(property);
				if (temporaryProperties.size() == 0)
					temporaryProperties = null;
			} else
				temporaryProperties.put(TextUtil.stringSmartCopy(property),
						TextUtil.stringSmartCopy(value));
		}
	}

	/**
	 * Gets a temporary property
	 * 
	 * @param property
	 * @return
	 */
	public String getTemporary(final String property) {
		if (temporaryProperties == null)
			return null;
		return temporaryProperties.get(property);
	}

	/**
	 * Returns if a stream type and id is supported at all
	 * 
	 * @param streamId
	 * @param streamType
	 * @return
	 */
	public static boolean isSupported(final long streamId,
			final String streamType) {
		// Sina is supported only above firmware version 7, and only for ids 0, 1, 2, 5 or negative
		// ids. Versions.unsupportedStreamTypes can then remove any type.
		boolean supported = streamType.equals(Stream.TYPE_FEED)
				|| streamType.equals(Stream.TYPE_BOOKMARKS)
				|| streamType.equals(Stream.TYPE_TAG)
				|| streamType.equals(Stream.TYPE_FACEBOOK)
				|| streamType.equals(Stream.TYPE_LINKEDIN)
				|| streamType.equals(Stream.TYPE_TWITTER)
				|| (streamType.equals(Stream.TYPE_SINAWEIBO)
						&& Settings.firmwareVersion > 7 && (streamId == 0
						|| streamId == 1 || streamId == 2 || streamId == 5 || streamId < 0))
				|| streamType.equals(Stream.TYPE_RENREN)
				|| streamType.equals(Stream.TYPE_GPLUS)
				|| streamType.equals(Stream.TYPE_MERGED)
				|| streamType.equals(Stream.TYPE_NOSTREAM);

		// remove supported streams specified in Versions.java
		if (supported && Versions.unsupportedStreamTypes != null)
			for (int i = 0; i < Versions.unsupportedStreamTypes.length; i++)
				if (streamType.equals(Versions.unsupportedStreamTypes[i]))
					supported = false;

		return supported;
	}

	/**
	 * Returns if a stream type and id is supported at all - internal streams
	 * are not supported externally
	 * 
	 * @param streamId
	 * @param streamType
	 * @return
	 */
	public static boolean isSupportedFromExternal(final long streamId,
			final String streamType) {
		// Positive ids of social types are never accepted from outside, and nostream never is.
		if ((Stream.isSocial(streamType) && streamId > 0)
				|| streamType.equals(Stream.TYPE_NOSTREAM))
			return false;
		return Stream.isSupported(streamId, streamType);
	}

	/**
	 * Returns if stream id / type is supported at all
	 * 
	 * @return
	 */
	public boolean isSupported() {
		return isSupported(id, type);
	}

	/**
	 * Returns if stream is a coming from a social service
	 * 
	 * @return
	 */
	public boolean isSocial() {
		return isSocial(type);
	}

	/**
	 * Returns if stream type is coming from a social service
	 * 
	 * @param streamType
	 * @return
	 */
	public static boolean isSocial(final String streamType) {
		return Stream.TYPE_TWITTER.equals(streamType)
				|| Stream.TYPE_FACEBOOK.equals(streamType)
				|| Stream.TYPE_LINKEDIN.equals(streamType)
				|| Stream.TYPE_RENREN.equals(streamType)
				|| Stream.TYPE_SINAWEIBO.equals(streamType)
				|| Stream.TYPE_TENCENTWEIBO.equals(streamType);
	}

	/**
	 * Returns if stream is a feed, tag or merged stream
	 * 
	 * @return
	 */
	public boolean isFendelix() {
		return isFendelix(type);
	}

	/**
	 * Returns if stream type is a feed, tag or merged stream
	 * 
	 * @param streamType
	 * @return
	 */
	public static boolean isFendelix(final String streamType) {
		return streamType.equals(Stream.TYPE_FEED)
				|| streamType.equals(Stream.TYPE_TAG)
				|| streamType.equals(Stream.TYPE_MERGED);
	}

	/**
	 * Checks if stream is a merged stream
	 * 
	 * @return
	 */
	public boolean isMerged() {
		return type.equals(TYPE_MERGED);
	}

	/**
	 * Checks if stream type corresponds to a merged stream
	 * 
	 * @return
	 */
	public static boolean isMerged(final String streamType) {
		return streamType.equals(TYPE_MERGED);
	}

	/**
	 * Checks if stream is a tag stream
	 * 
	 * @return
	 */
	public boolean isTag() {
		return type.equals(TYPE_TAG);
	}

	/**
	 * Checks if stream type is a tag stream
	 * 
	 * @return
	 */
	public static boolean isTag(final String streamType) {
		return streamType.equals(TYPE_TAG);
	}

	/**
	 * Checks if stream is a simple feed stream
	 * 
	 * @return
	 */
	public boolean isFeed() {
		return type.equals(TYPE_FEED);
	}

	/**
	 * Checks if stream type is a simple feed stream
	 * 
	 * @return
	 */
	public static boolean isFeed(final String streamType) {
		return streamType.equals(TYPE_FEED);
	}

	/**
	 * Checks if stream is a feed stream with filtering
	 * 
	 * @return
	 */
	public boolean isFeedWithComponentFeeds() {
		return isFeed();
	}

	/**
	 * Checks if stream is a feed stream with filtering
	 * 
	 * @return
	 */
	public boolean isSearchFeed() {
		return isFeedWithComponentFeeds() && has(SUBTYPE)
				&& get(SUBTYPE).equals("SEARCH") && has(FENDELIX_FEED_SEARCH_TERM);
	}

	/**
	 * Checks if stream is a search (merged) stream
	 * 
	 * @return
	 */
	public boolean isSearch() {
		// Any merged stream whose FEEDS holds a search marker counts.
		return isMerged() && has(Stream.FEEDS)
				&& get(Stream.FEEDS).contains("_search");
	}

	/**
	 * Checks if stream is a simple search stream - limited heuristic
	 * 
	 * @return
	 */
	public boolean isSimpleSearch() {
		// FEEDS must have its first _search marker within index 6, i.e. right after the 5
		// characters of "feed:", and none from index 10 on. feed:_search"cats",3; has it at 5 and
		// qualifies.
		return isSearch() && get(Stream.FEEDS).indexOf("_search", 0) <= 6
				&& get(Stream.FEEDS).indexOf("_search", 10) <= 0;
	}

	/**
	 * Checks if stream is searchable
	 */
	public boolean isSearchable() {
		return (isFeed() && id != 55310) || isTag()
				|| (isMerged() && !isSearch());
	}

	/**
	 * Checks if stream can be added to a merged stream as sub source
	 */
	public boolean isMergeable() {
		return !isSocial() && !isBookmarks()
		// another merged feed is only allowed if it can be treated as a list
		// of feeds
				&& (!isMerged() || has(FEEDS));
	}

	/**
	 * Checks if stream is the bookmarks stream
	 * 
	 * @return
	 */
	public boolean isBookmarks() {
		return type.equals(TYPE_BOOKMARKS);
	}

	/**
	 * Checks if stream is the bookmarks stream
	 * 
	 * @return
	 */
	public static boolean isBookmarks(final String streamType) {
		return streamType.equals(TYPE_BOOKMARKS);
	}

	/**
	 * Tells if a stream type & id is updateable (usually checks if the stream
	 * type is a real/existing type)
	 * 
	 * @return
	 */
	public static boolean isUpdateable(final String type, final long id) {
		return !isBookmarks(type) && isSupported(id, type);
	}

	/**
	 * Tells if this stream type & id is updateable (usually checks if the
	 * stream type is a real/existing type)
	 * 
	 * @return
	 */
	public boolean isUpdateable() {
		return isUpdateable(type, id);
	}

	/**
	 * Checks if a stream type supports sharing messages to it
	 * 
	 * @param streamType
	 * @return
	 */
	public static boolean supportsSharingTo(final String streamType) {
		return streamType.equals(TYPE_FACEBOOK)
				|| streamType.equals(TYPE_TWITTER)
				|| streamType.equals(TYPE_LINKEDIN)
				|| streamType.equals(TYPE_SINAWEIBO)
				|| streamType.equals(TYPE_RENREN);
	}

	/**
	 * Checks if stream supports sharing messages to it
	 * 
	 * @return
	 */
	public boolean supportsSharingTo() {
		return supportsSharingTo(type);
	}

	/**
	 * Checks if a stream type supports status updates
	 * 
	 * @param streamType
	 * @return
	 */
	public static boolean supportsUpdateSocialStatus(final String streamType) {
		return streamType.equals(TYPE_FACEBOOK)
				|| streamType.equals(TYPE_TWITTER)
				|| streamType.equals(TYPE_LINKEDIN)
				|| streamType.equals(TYPE_SINAWEIBO)
				|| streamType.equals(TYPE_RENREN)
				|| streamType.equals(TYPE_TENCENTWEIBO);
	}

	/**
	 * Checks if stream supports status updates
	 * 
	 * @return
	 */
	public boolean supportsUpdateSocialStatus() {
		return supportsUpdateSocialStatus(type);
	}

	/**
	 * Checks if stream type uses internal IDs
	 */
	public static boolean usesInternalIds(final String streamType) {
		return streamType.equals(Stream.TYPE_MERGED)
				|| streamType.equals(Stream.TYPE_FACEBOOK)
				|| streamType.equals(Stream.TYPE_TWITTER)
				|| streamType.equals(Stream.TYPE_LINKEDIN);
	}

	/**
	 * Checks if stream type uses internal IDs
	 */
	public boolean usesInternalIds() {
		return usesInternalIds(type);
	}

	/**
	 * Returns if the stream should be generated with possessing children
	 */
	public boolean shouldHaveComponentFeeds() {
		return isTag() || isMerged() || isSearchFeed();
	}

	/**
	 * Matches type + id of another stream to stream
	 * 
	 * @param otherStream
	 * @return true = match, false = no match
	 */
	public boolean matches(final Stream otherStream) {
		// Compares type and id only; search terms and other properties are ignored.
		return otherStream != null && type.equals(otherStream.type)
				&& id == otherStream.id;
	}

	/**
	 * Returns the stream colour based on user prefs
	 * 
	 * @param getDefault
	 * @return
	 */
	public int getPrefsTitleColor(final boolean getDefault) {
		// initialize
		int colour = Versions.defaultStreamColour;

		// look for prefs value
		if (get(PREFS_TITLE_COLOR) != null && !getDefault) {

			// stream has specific colour
			try {
				// An unparseable stored colour keeps the default.
				colour = Integer.parseInt(get(PREFS_TITLE_COLOR));
			} catch (final NumberFormatException ignored) {
				// NOP
			}

		} else if (isSocial()) { // colour for social streams

			// use fb colour
			if (type.equals(Stream.TYPE_FACEBOOK))
				colour = 0xFF3B5998;

			// use tw colour
			else if (type.equals(Stream.TYPE_TWITTER))
				colour = 0xFF019AD2;

			// use in colour
			else if (type.equals(Stream.TYPE_LINKEDIN))
				colour = 0xFF0B74A7;

			// G+ colour
			else if (type.equals(Stream.TYPE_GPLUS))
				colour = 0xFFFF0000;

			// use sina colour
			else if (type.equals(Stream.TYPE_SINAWEIBO))
				colour = 0xFFE6162D;

			// use tencent colour
			else if (type.equals(Stream.TYPE_TENCENTWEIBO))
				colour = 0xFF2D9FCC;

			// use renren colour
			else if (type.equals(Stream.TYPE_RENREN))
				colour = 0xFF005EAC;

		} else if (isFeed() && has(SUBTYPE) && get(SUBTYPE).equals("TWITTER"))
			colour = 0xFF019AD2;

		// id specific colours
		else if (type.equals(Stream.TYPE_TAG)
				&& (id == 3607 || id == 9665 || id == 9760 || id == 9803
						|| id == 10042 || id == 10084))
			colour = 0xFFBDE442;

		return colour;

	}

	/**
	 * Returns the stream colour based on user prefs
	 * 
	 * @return
	 */
	public int getPrefsTitleColor() {
		return getPrefsTitleColor(false);
	}

	/**
	 * Sets whether to show card images on streams with small cards
	 * 
	 * @param show
	 */
	public void setPrefsShowCardImages(final boolean show) {
		if (show)
			set(PREFS_SHOW_CARD_IMAGES, null);
		else
			set(PREFS_SHOW_CARD_IMAGES, "no");
	}

	/**
	 * Gets whether to show card images for card images
	 * 
	 * @return
	 */
	public boolean getPrefsShowCardImages() {
		// Images show unless the property is exactly "no". The setter removes the property for
		// true, so the default is stored as absence.
		return !(get(PREFS_SHOW_CARD_IMAGES) != null && get(
				PREFS_SHOW_CARD_IMAGES).equals("no"));
	}

	/**
	 * Sets the preferred card size for the stream page
	 * 
	 * @param size
	 */
	public void setPrefsCardSize(final int size) {
		set(PREFS_CARD_SIZE, "" + size);
	}

	/**
	 * Gets the preferred card size for the stream page
	 * 
	 * @return
	 */
	public int getPrefsCardSize() {
		int size = CARD_SIZE_MEDIUM;
		final String sizeString = get(PREFS_CARD_SIZE);
		if (sizeString != null) {
			// Only the exact strings of the size constants are recognised. Anything else, or no
			// value, means medium.
			if (sizeString.equals("100"))
				size = CARD_SIZE_SMALL;
			else if (sizeString.equals("300"))
				size = CARD_SIZE_LARGE;
			else if (sizeString.equals("190"))
				size = CARD_SIZE_EMBEDDED;
		}
		return size;
	}

	/**
	 * Sets the preferred size of the image on the details page (0 off, 5 small, 10 large)
	 * 
	 * @param size
	 */
	public void setPrefsDetailsImageSize(final int size) {
		set(PREFS_DETAILS_IMAGE_SIZE, "" + size);
	}

	/**
	 * Gets the preferred size of the image on the details page; large when none is set
	 * 
	 * @return
	 */
	public int getPrefsDetailsImageSize() {
		int size = 10;
		final String sizeString = get(PREFS_DETAILS_IMAGE_SIZE);
		if (sizeString != null) {
			if (sizeString.equals("0"))
				size = 0;
			else if (sizeString.equals("5"))
				size = 5;
		}
		return size;
	}

	/**
	 * Tells us if there is a biasing preference definition for the stream
	 * 
	 * @return
	 */
	public boolean hasUserDecidedOnBiasing() {
		return has(BIASING_ENABLED);
	}

	/**
	 * Tells us if biasing is enabled for the stream
	 * 
	 * @return
	 */
	public boolean isBiasingEnabled() {
		if (isTag() || isMerged()) {
			// Without a stored choice, tags default to enabled and merged streams to disabled.
			// Only "1" counts as enabled.
			if (!has(BIASING_ENABLED))
				return isTag();
			else
				return get(BIASING_ENABLED).equals("1");
		}
		return false;
	}

	/**
	 * Enables or disable biasing for a tag or merged stream
	 */
	public void setBiasingEnabled(final boolean enabled) {
		// Other stream types ignore the call.
		if (isTag() || isMerged())
			set(BIASING_ENABLED, enabled ? "1" : "0");
	}

	public static int getBackgroundResource() {
		return 0;
	}

	public static int getBackgroundColor() {
		int c;
		// Theme 2 gets the darker grey.
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			c = 0xFF1A1A1A;
		} else {
			c = 0xFFE4E4E4;
		}
		return c;
	}

	/**
	 * Returns the margin between two cards for the stream
	 * 
	 * @param inPixel
	 *            true if display pixels required
	 * @return
	 */
	public int getCardMarginBetween(final boolean inPixel) {
		int margin;
		// Embedded cards (190) are below medium and get the small margin. Small and embedded cards
		// never get the tablet multiplier.
		final int cardSize = getPrefsCardSize();

		// get margin between based on card size
		if (cardSize < Stream.CARD_SIZE_MEDIUM)
			margin = 6;
		else if (cardSize > Stream.CARD_SIZE_MEDIUM)
			margin = 14;
		else
			margin = 8;
		// Compound assignment truncates to int: 6 at density 0.75 gives 4, and 8 at 1.5 gives 12.
		if (inPixel)
			margin *= Settings.resDensity;

		// double or triple margin on larger devices
		if (cardSize == CARD_SIZE_EMBEDDED || cardSize <= CARD_SIZE_SMALL)
			margin *= 1;
		else if (Settings.tablet)
			margin *= 3;
		else if (Settings.lightTablet)
			margin *= 2;

		return margin;
	}

	/**
	 * Returns the top margin between for a card
	 * 
	 * @param inPixel
	 *            true if display pixels required
	 * @return
	 */
	public int getCardMarginTop(final boolean inPixel) {
		int margin;
		// Embedded is tested first because it is also below medium. Small cards get 0, embedded
		// and medium 2, large 7.
		final int cardSize = getPrefsCardSize();

		// get margin between based on card size
		if (cardSize <= CARD_SIZE_EMBEDDED)
			margin = 2;
		else if (cardSize < CARD_SIZE_MEDIUM)
			margin = 0;
		else if (cardSize > CARD_SIZE_MEDIUM)
			margin = 7;
		else
			margin = 2;
		// The 5 below is added after density scaling, so it is never scaled. A large card on a
		// tablet in pixels at density 2 gives (7*2+5)*3 = 57.
		if (inPixel)
			margin *= Settings.resDensity;

		// margin for all cards to fit full height
		margin += 5;

		// double or triple margin on larger devices
		if (cardSize == CARD_SIZE_EMBEDDED || cardSize <= CARD_SIZE_SMALL)
			margin *= 1;
		else if (Settings.tablet)
			margin *= 3;
		else if (Settings.lightTablet)
			margin *= 2;

		return margin;
	}

	/**
	 * Returns the bottom margin between for a card
	 * 
	 * @param inPixel
	 * @return
	 */
	public int getCardMarginBottom(final boolean inPixel) {
		int margin;
		// Small cards are not exempt from the tablet multiplier here, but their margin is 0.
		final int cardSize = getPrefsCardSize();

		// get margin between based on card size
		if (cardSize <= CARD_SIZE_SMALL)
			margin = 0;
		else if (cardSize < CARD_SIZE_MEDIUM)
			margin = 0 + 2;
		else if (cardSize > CARD_SIZE_MEDIUM)
			margin = 4 + 2;
		else
			margin = 2;
		if (inPixel)
			margin *= Settings.resDensity;

		// double or triple margin on larger devices
		if (cardSize == CARD_SIZE_EMBEDDED)
			margin *= 1;
		else if (Settings.tablet)
			margin *= 3;
		else if (Settings.lightTablet)
			margin *= 2;

		return margin;
	}

	/**
	 * Gets the correct stream icon for the stream type
	 * 
	 * @param streamType
	 * @return
	 */
	public static int getStreamIconResource(final String streamType) {
		if (isSocial(streamType))
			return R.drawable.ic_stream_social;
		else if (isTag(streamType))
			return R.drawable.ic_stream_tag;
		else if (isMerged(streamType))
			return R.drawable.ic_stream_merged;
		else if (isBookmarks(streamType))
			return R.drawable.ic_stream_bookmarks;
		else
			return R.drawable.ic_stream_feed;
	}

	/**
	 * Gets the correct stream icon for the stream type
	 * 
	 * @return
	 */
	public int getStreamIconResource() {
		if (isSearch() || isSearchFeed())
			return R.drawable.ic_stream_search;
		else if (isFeed() && has(SUBTYPE) && get(SUBTYPE).equals("TWITTER"))
			return R.drawable.ic_stream_social;
		else
			return getStreamIconResource(type);
	}

	/**
	 * Sizes are in density-independent units. The cache is keyed on card size alone, and -1 marks
	 * it empty because no card size is -1.
	 */
	private void updateSizes() {
		int size = getPrefsCardSize();
		if (size != cacheCardSize) {
			if (Settings.tablet) {
				if (size == CARD_SIZE_SMALL) {
					cacheCardWidth = 143;
					cacheCardHeight = 195;
				} else if (size == CARD_SIZE_LARGE) {
					cacheCardWidth = 255;
					cacheCardHeight = 388;
				} else if (size == CARD_SIZE_EMBEDDED) {
					cacheCardWidth = 150;
					cacheCardHeight = 210;
				} else // medium
				{
					cacheCardWidth = 193;
					cacheCardHeight = 273;
				}
			} else if (Settings.lightTablet) {
				if (size == CARD_SIZE_SMALL) {
					cacheCardWidth = 120;
					cacheCardHeight = 168;
				} else if (size == CARD_SIZE_LARGE) {
					cacheCardWidth = 210;
					cacheCardHeight = 303;
				} else if (size == CARD_SIZE_EMBEDDED) {
					cacheCardWidth = 113;
					cacheCardHeight = 160;
				} else // medium
				{
					cacheCardWidth = 166;
					cacheCardHeight = 228;
				}
			} else {
				if (size == CARD_SIZE_SMALL) {
					cacheCardWidth = 98;
					cacheCardHeight = 139;
				} else if (size == CARD_SIZE_LARGE) {
					cacheCardWidth = 167;
					cacheCardHeight = 237;
				} else if (size == CARD_SIZE_EMBEDDED) {
					cacheCardWidth = 105;
					cacheCardHeight = 140;
				} else // medium
				{
					cacheCardWidth = 122;
					cacheCardHeight = 170;
					if (Settings.firmwareVersion < 14)
						cacheCardHeight -= 4;
				}

				// Low-density phones get 10% larger cards, truncated to int, so 122 becomes 134.
				if (Settings.resDensity < 0.9) {
					cacheCardWidth *= 1.1;
					cacheCardHeight *= 1.1;
				}
			}
			// Example: a 122x170 card at density 1.5 gives 183x255 pixels.
			cacheCardWidthPx = (int) (Settings.resDensity * cacheCardWidth);
			cacheCardHeightPx = (int) (Settings.resDensity * cacheCardHeight);
			cacheCardSize = size;
		}
	}

	public int getCardWidth(final boolean inPixel) {
		updateSizes();
		return inPixel ? cacheCardWidthPx : cacheCardWidth;
	}

	public int getCardHeight(final boolean inPixel) {
		updateSizes();
		return inPixel ? cacheCardHeightPx : cacheCardHeight;
	}

	public int getCardImageWidth(final boolean inPixel, final boolean forceDark) {
		// The 6 is never scaled. Example: medium phone card in units gives 122 - 6 - 4 = 112; in
		// pixels at density 2, 244 - 6 - 8 = 230. Theme 2 or forceDark use the smaller inset of 2.
		int size = getCardWidth(inPixel);
		size -= 6;

		double px = inPixel ? Settings.resDensity : 1;
		px *= UserPrefs.getTheme() != UserPrefs.THEME_DARK && !forceDark ? 4.0 : 2.0;
		size -= (int) px;

		return size;
	}

	public int getCardImageHeight(final boolean inPixel,
			final boolean forceDark) {
		// make sure the cached card size is current
		updateSizes();
		int size;
		// Above small size, the 16 is unscaled and the 29 (or 3 with theme 2 or forceDark) follows
		// density. A medium phone card in units gives 170 - 29 - 16 = 125. Small cards subtract an
		// unscaled 20 or 23.
		if (cacheCardSize > CARD_SIZE_SMALL) {
			double s = getCardHeight(inPixel);
			double px = (UserPrefs.getTheme() != UserPrefs.THEME_DARK && !forceDark ? 29
					: 3) * (inPixel ? Settings.resDensity : 1);
			s -= px;
			s -= 16;
			size = (int) (s);
		} else
			size = getCardHeight(inPixel)
					- (UserPrefs.getTheme() != UserPrefs.THEME_DARK
							&& !forceDark ? 20 : 23);
		return size;
	}

	/**
	 * Gets SocialMe object
	 * 
	 * @return
	 */
	public SocialMe getSocialMe() {
		final String me = get(SOCIAL_ME2);
		if (me != null)
			return new SocialMe(me);
		return null;
	}

	/**
	 * Sets SocialMe object
	 */
	public void setSocialMe(final SocialMe socialMe) {
		if (socialMe == null)
			set(SOCIAL_ME2, null);
		else
			set(SOCIAL_ME2, socialMe.toString());
	}

	/**
	 * Returns if stream type uses type-level credentials instead of stream
	 * credentials
	 * 
	 * @return
	 */
	public boolean usesGlobalCredentials() {
		return type.equals(Stream.TYPE_SINAWEIBO);
	}

	/**
	 * Gets credential object (if available)
	 * 
	 * @param serviceApi
	 * @return
	 */
	public Credential getCredentials(final ServiceApi serviceApi) {
		Credential credential = null;
		String rawCredentials;
		// Sina credentials are kept per type in preferences and shared by all its streams. Other
		// types keep theirs in SOCIAL_CREDENTIALS. Unparseable JSON gives null.
		if (usesGlobalCredentials())
			rawCredentials = Settings.prefs.getString(
					"stream_credentials_" + type, null);
		else
			rawCredentials = get(SOCIAL_CREDENTIALS);
		if (rawCredentials != null)
			try {
				credential = new Credential(rawCredentials);
			} catch (final JSONException ignored) {
				// NOP
			}
		return credential;
	}

	/**
	 * Gets credential object (if available)
	 */
	public Credential getCredentials() {
		return getCredentials(null);
	}

	/**
	 * Sets stream to not have any credentials (stream properties are sent
	 * when a service api is given)
	 */
	public void deleteCredentials(final ServiceApi serviceApi) {
		set(SOCIAL_CREDENTIALS, null);
		// The property is cleared before the push, so the service receives the removed state.
		if (serviceApi != null)
			ServiceApiStreams.setStreamProperties(serviceApi, this);

		// also remove stream type credentials if using global credentials
		if (usesGlobalCredentials())
			Settings.removeValue("stream_credentials_" + type);
	}

	/**
	 * Sets credential object (stream properties are sent when a service api
	 * is given)
	 */
	public void putCredentials(final ServiceApi serviceApi,
			final Credential credentials) {

		// store credentials using stream type instead of stream if required
		if (usesGlobalCredentials())
			Settings.setValue("stream_credentials_" + type,
					credentials.toString());

		// stream-level credentials
		else {
			set(SOCIAL_CREDENTIALS, credentials.toString());
			// Type-level credentials in the branch above are never pushed through the service api.
			if (serviceApi != null) // and only save if service api provided
				ServiceApiStreams.setStreamProperties(serviceApi, this);
		}
	}

	/**
	 * Checks if stream has credentials
	 */
	public boolean hasCredentials() {
		return getCredentials() != null;
	}

	/**
	 * Copy credentials from other stream (if possible)
	 * 
	 * @param otherStreams
	 * @return
	 */
	public boolean copyCredentialsFromOtherStream(final Streams otherStreams) {
		// Only sina streams copy. The first stream of the same type with credentials wins, and the
		// null service api means nothing is sent.
		if (otherStreams == null || !type.equals(Stream.TYPE_SINAWEIBO))
			return false;
		for (int e = 0; e < otherStreams.size(); e++) {
			final Stream otherStream = otherStreams.get(e);
			if (otherStream.type.equals(type) && otherStream.hasCredentials()) {
				putCredentials(null, otherStream.getCredentials());
				return true;
			}
		}
		return false;
	}

	/**
	 * Calculates feeds hash for merged stream feeds
	 * 
	 * @param feedsHashable
	 * @return
	 */
	public static String calculateChildrenHash(final String feedsHashable) {
		return MiscUtil.md5(feedsHashable);
	}

	/**
	 * Adds a child to the stream
	 * 
	 * @param child
	 */
	public void addChild(final Stream child) {
		if (children == null)
			children = new ArrayList<Stream>();
		// Any child with the same identifier and search term is removed first. Each pair appears
		// at most once, and the new child goes to the end.
		delChild(child.getIdentifier(), child.get(SEARCH_TERM));
		children.add(child);
	}

	/**
	 * Adds info from another stream (must have same id + type)
	 * 
	 * @param child
	 */
	public void addChildInformation(final Stream child) {
		// add/update information from children param
		if (children != null)
			for (final Stream myChild : children)
				if (myChild.getIdentifier().equals(child.getIdentifier())) {
					// add title?
					if (myChild.title == null || myChild.title.equals(""))
						myChild.title = child.title;
					// add domain?
					if (myChild.get(DOMAIN) == null
							&& child.get(DOMAIN) != null)
						myChild.set(DOMAIN, child.get(DOMAIN));
				}
	}

	/**
	 * Delete child stream item which has matching identifier and filter
	 * 
	 * @param identifierToDel
	 * @param filter
	 */
	public void delChild(final String identifierToDel, final String filter) {
		final Stream delFeed = getChild(identifierToDel, filter);
		if (delFeed != null)
			children.remove(delFeed);
	}

	/**
	 * Checks if stream has child stream items
	 * 
	 * @return
	 */
	public boolean hasChild(final Stream childStream) {
		// This class does not override equals, so only the same instance matches.
		return children == null ? false : children.contains(childStream);
	}

	/**
	 * Checks if stream has child stream items
	 * 
	 * @param identifier
	 * @param filter
	 * @return
	 */
	public boolean hasChild(final String identifier, final String filter) {
		return children == null ? false : getChild(identifier, filter) != null;
	}

	/**
	 * Gets a child from the stream
	 * 
	 * @param identifier
	 * @return
	 */
	public Stream getChild(final String identifier, final String filter) {
		// Requires children to be non-null; synchronizing on null throws NullPointerException. A
		// null filter matches only children without SEARCH_TERM. A non-null filter matches only
		// children whose term equals it exactly, case included.
		synchronized (children) {
			for (final Stream feed : children)
				if (feed.getIdentifier().equals(identifier)
						&& ((feed.has(SEARCH_TERM) && filter != null) || (!feed
								.has(SEARCH_TERM) && filter == null))
						&& (filter == null || feed.get(SEARCH_TERM).equals(
								filter)))
					return feed;
		}
		return null;
	}

	/**
	 * Gets a child from the stream ignoring search terms
	 * 
	 * @param identifier
	 * @return
	 */
	public Stream getChildIgnoreFilter(final String identifier) {
		synchronized (children) {
			for (final Stream feed : children)
				if (feed.getIdentifier().equals(identifier))
					return feed;
		}
		return null;
	}

	/**
	 * Calculates a compressed string from a list of children
	 */
	public static String children2compressed(final List<Stream> children) {
		// Encodes feed children as "feed:" plus ids plus ";". Example: feeds 1 and 2 without a
		// term and feed 3 with term cats give feed:1,2,_search"cats",3; . Children of other types
		// are dropped. A null or empty list gives "", not "feed:;".
		if (children == null || children.size() == 0)
			return "";
		final Map<String, StringBuffer> searchFeeds = new HashMap<String, StringBuffer>();
		for (final Stream feed : children)
			if (feed.type.equals(TYPE_FEED)) {
				final String searchTerm = !feed.has(Stream.SEARCH_TERM) ? ""
						: feed.get(Stream.SEARCH_TERM);
				if (!searchFeeds.containsKey(searchTerm)) {
					final StringBuffer sb = new StringBuffer();
					sb.append(feed.id);
					searchFeeds.put(searchTerm, sb);
				} else
					searchFeeds.get(searchTerm).append("," + feed.id);
			}
		// create compressed string
		final StringBuffer sb = new StringBuffer();
		if (searchFeeds.containsKey("")) // first do non-search feeds
			sb.append(searchFeeds.get(""));
		// Search groups follow HashMap iteration order, so their order in the output is not fixed.
		// Only the group without a term is sure to come first.
		for (final Map.Entry<String, StringBuffer> e : searchFeeds.entrySet())
			if (!e.getKey().equals("")) {
				if (sb.length() > 0)
					sb.append(",");
				// Quotes and commas are removed from the term because the compressed form is split
				// on commas and the term is delimited by quotes. A term containing them comes back
				// altered.
				sb.append("_search\""
						+ e.getKey().replace("\"", "").replace(",", "") + "\",");
				sb.append(e.getValue());
			}

		// only feed children are written
		final String typeOfAllState = "feed"; // type
		return typeOfAllState + ":" + sb.toString() + ";";
	}

	/**
	 * Calculates a compressed string from a streamexpression
	 */
	public static String streamexpression2compressed(
			final String streamexpression) {
		// Parses the expression syntax written by compressed2FendelixSearchExpr, splitting on single
		// spaces. Example: (feed 1) (filter (search "cats") feed:3 feed:4) yields feed 1 without a
		// term and feeds 3 and 4 with term cats.
		final String[] exprBlocks = TextUtils.split(streamexpression, " ");
		final LinkedList<Stream> children = new LinkedList<Stream>();
		String searchTerm = null;
		for (int i = 0; i < exprBlocks.length; i++) {

			// search term
			if (exprBlocks[i].endsWith("search") && exprBlocks.length > i + 1) {
				searchTerm = "";
				int o = i;
				do {
					o++;
					searchTerm += exprBlocks[o] + " ";
				} while (o < exprBlocks.length - 1
						&& !exprBlocks[o].endsWith(")"));
				// often needs a bit cleanup
				for (boolean fix = true; fix;)
					if (searchTerm.endsWith(")") || searchTerm.endsWith(" ")
							|| searchTerm.endsWith("\"")) {
						// Trailing ")", spaces and quotes are trimmed repeatedly. A leading quote
						// stays, as in "cats, and is removed later because children2compressed
						// strips quotes.
						searchTerm = searchTerm.substring(0,
								searchTerm.length() - 1);
						fix = true;
					} else
						fix = false;
			}

			// handle feeds
			if (exprBlocks[i].startsWith("feed:")
					|| exprBlocks[i].startsWith("\"feed:")) {

				// feed with search term
				if (searchTerm != null)
					try {
						String searchStreamFeedId = new String(exprBlocks[i]
								.replace("\"", "").substring(5));
						// get rid of side characters
						while (searchStreamFeedId.endsWith(" ")
								|| searchStreamFeedId.endsWith(")"))
							searchStreamFeedId = searchStreamFeedId.substring(
									0, searchStreamFeedId.length() - 1);
						// Ids are parsed as int, so an id outside int range throws
						// NumberFormatException and is skipped.
						final Stream feed = new Stream(
								Integer.parseInt(searchStreamFeedId), TYPE_FEED,
								"");
						feed.set(SEARCH_TERM, new String(searchTerm));
						children.add(feed);
					} catch (final NumberFormatException ignored) {
						// NOP
					}
			}
			// A plain feed's id is the next block, e.g. "1)" in "(feed 1)", with brackets and
			// quotes trimmed on both sides.
			if (exprBlocks[i].equals("(feed") && exprBlocks.length > i + 1) {

				// feed without search term
				try {
					String searchStreamFeedId = exprBlocks[i + 1];
					// get rid of side characters
					while (searchStreamFeedId.endsWith(" ")
							|| searchStreamFeedId.endsWith(")")
							|| searchStreamFeedId.endsWith("\""))
						searchStreamFeedId = searchStreamFeedId.substring(0,
								searchStreamFeedId.length() - 1);
					while (searchStreamFeedId.startsWith(" ")
							|| searchStreamFeedId.startsWith("(")
							|| searchStreamFeedId.startsWith("\""))
						searchStreamFeedId = searchStreamFeedId.substring(1);
					final Stream feed = new Stream(Integer.parseInt(searchStreamFeedId), TYPE_FEED, "");
					children.add(feed);
				} catch (final NumberFormatException ignored) {
					// NOP
				}
			}
		}
		return Stream.children2compressed(children);
	}

	/**
	 * Calculates a list of children from a compressed string
	 */
	public static List<Stream> compressed2children(final String compressed) {
		// Reverses children2compressed. Null or empty input gives null rather than an empty list.
		// Blocks with nothing before ":" are skipped.
		if (compressed == null || compressed.equals(""))
			return null;
		final String[] compressedParts = TextUtils.split(compressed, ";");
		if (compressedParts.length == 0)
			return null;
		final List<Stream> children = new LinkedList<Stream>();
		for (int i = 0; i < compressedParts.length; i++) {

			// no valid block found
			final int pos = compressedParts[i].indexOf(":");
			if (pos <= 0)
				continue;

			// get type / feeds list
			final String type = compressedParts[i].substring(0, pos);
			final String[] feeds = TextUtils.split(
					compressedParts[i].substring(pos + 1), ",");

			// handle feeds
			String searchTerm = "";
			for (int e = 0; e < feeds.length; e++) {

				if (feeds[e].charAt(0) == '_') {
					if (feeds[e].startsWith("_search\"")) {
						// Drops the 8-character prefix _search" and the closing quote, so
						// _search"cats" gives cats.
						searchTerm = feeds[e].substring(8,
								feeds[e].length() - 1);
					}
				} else
					try {

						// Ids that do not parse as long are skipped silently.
						Stream feed = new Stream(Long.parseLong(feeds[e]), type, "");

						// add search term
						if (!searchTerm.equals(""))
							feed.set(SEARCH_TERM, searchTerm);

						// add feed to result
						children.add(feed);

					} catch (final NumberFormatException ignored) {
						// nop?
					}

			}
		}
		return children;
	}

	/**
	 * Tries to estimate the search term of a stream of type feed / feeds with
	 * search filter
	 * 
	 * @return the search term or null if none could be calculated
	 */
	public String getSearchTermOfFeeds() {
		
		// Search feeds keep their term in FENDELIX_FEED_SEARCH_TERM. Other streams report the first
		// child's term from FEEDS, null when it has none or FEEDS is empty.
		if (isSearchFeed())
			return get(FENDELIX_FEED_SEARCH_TERM);
		
		
		// get list of feeds
		final List<Stream> feeds = Stream.compressed2children(get(FEEDS));
		// we have to match at least one feed
		if (feeds == null || feeds.size() == 0)
			return null;
		// return first search term
		return feeds.get(0).get(SEARCH_TERM);
	}

	public Set<String> getSearchTermsOfFeeds() {
		
		if (isSearchFeed()){
			final Set<String> searchTerms = new HashSet<String>();
			searchTerms.add(get(FENDELIX_FEED_SEARCH_TERM));
			return searchTerms;
			
		}
		
		// get list of feeds
		final List<Stream> feeds = Stream.compressed2children(get(FEEDS));
		// we have to match at least one feed
		if (feeds == null || feeds.size() == 0)
			return null;
		// collect all search terms
		final Set<String> searchTerms = new HashSet<String>();
		// Children without a term add nothing; the set has no order.
		for (int i = 0; i < feeds.size(); i++)
			if (feeds.get(i).has(SEARCH_TERM))
				searchTerms.add(feeds.get(i).get(SEARCH_TERM));
		return searchTerms;
	}
	
	public String getSearchTermsOfFeedsAsCommaSeperatedList(){
		final Set<String> searchTerms = getSearchTermsOfFeeds();
		if (searchTerms == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		
		// The list follows the HashSet's iteration order.
		Iterator<String> itr = searchTerms.iterator();
		while(itr.hasNext()){
			String searchTerm = itr.next();
			if(sb.length() > 0){
				sb.append(", ");
			}
			sb.append(searchTerm);
		}
		return sb.toString();
	}

	public static String compressed2FendelixSearchExpr(final String compressed) {
		// Rebuilds the search expression from the compressed form. Example:
		// feed:1,_search"cats",3,4; becomes (feed 1) (filter (search "cats") feed:3 feed:4). Plain
		// ids become "(feed id)" groups. Ids after a search marker become bare "feed:id" inside
		// the open filter group, which is closed at the end of the block.
		final String[] compressedParts = TextUtils.split(compressed, ";");
		if (compressedParts.length == 0)
			return null;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < compressedParts.length; i++) {
			final int pos = compressedParts[i].indexOf(":");
			if (pos <= 0)
				continue;
			final String type = compressedParts[i].substring(0, pos);
			if (!type.equals(TYPE_FEED))
				continue;

			final String[] feeds = TextUtils.split(
					compressedParts[i].substring(pos + 1), ",");
			String searchTerm = "";
			for (int e = 0; e < feeds.length; e++)
				if (feeds[e].charAt(0) == '_') {
					if (feeds[e].startsWith("_search\"")) {
						// A new search marker closes the previous filter group before opening its
						// own.
						if (searchTerm.length() > 0)
							sb.append(")");
						if (sb.length() > 1)
							sb.append(" ");
						searchTerm = feeds[e].substring(8,
								feeds[e].length() - 1);
						sb.append("(filter (search \"" + searchTerm + "\")");
					}
				} else {
					try {
						final long id = Long.parseLong(feeds[e]);
						if (e > 0)
							sb.append(" ");
						if (searchTerm.length() == 0)
							sb.append("(feed " + id + ")");
						else
							sb.append("feed:" + id);
					} catch (final NumberFormatException ignore) {
						// nop?
					}
				}
			if (searchTerm.length() > 0)
				sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Synchronizes two sets of streams, copying all information from
	 * 'streams', but only children from mainStreams
	 * 
	 * @param mainStreams
	 * @param streams
	 * @return
	 */
	public static List<Stream> syncChildren(final List<Stream> mainStreams,
			final List<Stream> streams) {
		if (mainStreams == null)
			return null;
		if (streams == null)
			return mainStreams;
		// Fills blank titles and missing domains of mainStreams' elements in place from matching
		// streams. Existing values are never overwritten, and the list returned is mainStreams
		// itself.
		final Stream tmpStream = new Stream();
		tmpStream.children = mainStreams;
		for (final Stream stream : streams)
			tmpStream.addChildInformation(stream);
		return tmpStream.children;
	}

	/**
	 * Escapes a feed/search title with search term
	 * 
	 * @param oldTitle
	 * @param searchTerm
	 * @return
	 */
	public static String getSearchStreamTitle(final String oldTitle,
			final String searchTerm, final Context caller) {
		// Returns null without a caller. The "!" prefix is dropped from the result on both paths.
		if (caller == null)
			return null;
		// ignore auto translate prefix
		String oldVTitle = oldTitle;
		if (oldTitle.startsWith("!")) {
			oldVTitle = oldTitle.substring(1);
		}
		if (oldVTitle.contains("__TPTSTB__") && oldVTitle.contains("__TPTSTE__")) {
			// 10 is the length of "__TPTSTB__", so the start marker is kept and only the old term
			// between the markers is replaced. Example: "__TPTSTB__cats__TPTSTE__ on News" with
			// term dogs gives "__TPTSTB__dogs__TPTSTE__ on News".
			return oldVTitle.substring(0, oldVTitle.indexOf("__TPTSTB__") + 10) + searchTerm + 
					oldVTitle.substring(oldVTitle.indexOf("__TPTSTE__"));
		}
		return caller.getString(R.string.stream_name_search_on).replace("$1","__TPTSTB__" + searchTerm + "__TPTSTE__")
				.replace("$2", oldVTitle);
	}

	/**
	 * Converts a feed/tag/search stream into a merged stream
	 * 
	 * @param copy
	 *            true if stream returned should be a copy (for use in stream
	 *            creation / child selection)
	 */
	public Stream toMergedStream(final boolean copy) {
		Stream stream = this;
		// Social streams, and any type other than tag, feed or merged, yield null. A merged stream
		// without copy is returned as is. Otherwise a copy of type merged, with id 0 and the
		// copied settings, is made.
		if (isSocial())
			stream = null;
		else if (isMerged() && !copy)
			stream = this;
		else if (isTag() || isFeed() || isMerged()) {
			stream = new Stream(this, true);
			stream.type = TYPE_MERGED;
			stream.id = 0;
			if (isMerged())
				stream.set(FEEDS, get(FEEDS));
			else {
				final StreamMerger streamMerger = new StreamMerger(stream);
				streamMerger.addStream(this);
				streamMerger.mergeStreams();
				stream = streamMerger.getMergedStream();
			}
		} else
			stream = null;
		return stream;
	}

	/**
	 * Converts a stream into a search stream matching the given search term
	 * (or an empty one)
	 * 
	 * @param oldSearchTerm
	 *            must be null if no or unknown previous search term
	 * @param searchTerm
	 * @param copy
	 *            true if the merged stream used should be a copy
	 * @return
	 */
	public Stream toSearchStream(final String oldSearchTerm,
			final String searchTerm, final boolean copy) {
		// When no merged stream can be made, null is returned unchanged.
		Stream stream = toMergedStream(copy);
		if (stream == null) {
			// nop
		} else {
			final List<Stream> children = Stream.compressed2children(stream
					.get(FEEDS));
			// process search term on each child stream
			if (children != null) {
				for (final Stream child : children) {
					// For search feeds, every child is set to the new term first.
					if (isSearchFeed())
						child.set(SEARCH_TERM, searchTerm);
					// With no previous term, every child gets the new term. Otherwise a child is
					// switched only if its term matched the old term (ignoring case and outer
					// spaces), or if it has no term and the old term is blank. Children already
					// holding the new term in another case are respelled, and the rest keep their
					// term.
					if (oldSearchTerm == null
							|| (child.has(SEARCH_TERM) && child.get(SEARCH_TERM)
									.trim().toLowerCase().equals(oldSearchTerm
									.trim().toLowerCase()))
							|| (!child.has(SEARCH_TERM) && oldSearchTerm.trim()
									.equals("")))
						child.set(SEARCH_TERM, searchTerm);
					else if (child.has(SEARCH_TERM)
							&& child.get(SEARCH_TERM).trim().toLowerCase()
									.equals(searchTerm.trim().toLowerCase()))
						child.set(SEARCH_TERM, searchTerm);
				}
				// FEEDS is rewritten from the children, and children2compressed keeps feed
				// children only.
				stream.set(Stream.FEEDS, Stream.children2compressed(children));

			}
		}
		return stream;
	}

	/**
	 * Exports the stream settings to JSONObject
	 * 
	 * @return
	 */
	public JSONObject exportToJson(final boolean onlyImportant) {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("streamId", id);
			json.put("streamType", type);
			// Social streams export their type as title.
			if (isSocial())
				json.put("title", type);
			else
				json.put("title", title);
			if (type.equals(Stream.TYPE_MERGED)) {
				final String feeds = get(Stream.FEEDS);
				if (feeds != null)
					json.put(Stream.FEEDS, feeds);
			}
			// getPrefsTitleColor(true) gives the type default, so the colour is exported only when
			// it differs from that default.
			if (getPrefsTitleColor() != getPrefsTitleColor(true)) {
				json.put("uiPrefTitleColor", getPrefsTitleColor());
			}
		} catch (final JSONException e) {
			json = null;
		}
		return json;
	}

	/**
	 * Tries to create a stream from JSON <br>
	 * Streams with id 0 or without a type are rejected
	 * 
	 * @param json
	 * @return
	 */
	public static Stream importFromJson(final JSONObject json) {
		Stream stream = null;
		try {

			// get stream values from json
			final long id = json.getLong("streamId");
			// A missing streamId or streamType throws JSONException, which yields null. Id 0 is
			// rejected, which includes streams exported with local id 0.
			final String type = json.getString("streamType");
			String title = "";
			if (json.has("title"))
				title = json.getString("title");
			String feeds = null;
			if (json.has(Stream.FEEDS))
				feeds = json.getString(Stream.FEEDS);

			// verify values
			if (id == 0 || type == null || type.equals(""))
				throw new JSONException("invalid values");

			// create stream
			stream = new Stream(id, type, title);

			// copy supported stream settings
			if (feeds != null)
				stream.set(Stream.FEEDS, feeds);
			if (json.has("uiPrefTitleColor")) {
				// Stored as a decimal int string, the form getPrefsTitleColor parses.
				final int color = json.getInt("uiPrefTitleColor");
				stream.set(Stream.PREFS_TITLE_COLOR, "" + color);
			}

		} catch (final JSONException e) {
			stream = null;
		}
		return stream;
	}

	public class InvalidStreamException extends Exception {
	}

}
