/*
 * Builds a string-to-string parameter map for each user or app event and passes it, with an event
 * name and the caller's ServiceApi, to ServiceApiMisc.sendSping. Every public method is static and
 * makes a fresh HashMap, so no map is shared between events. Stream and item fields are added by
 * the private helpers addStreamDetails and addStreamItemDetails. Both helpers add nothing when
 * given null, so the event is still sent with only its own keys. Numbers become strings by
 * concatenation with "".
 */
package com.fendelix.streams;

import com.fendelix.streams.model.Ad;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpingServer {

	/**
	 * Seconds since the Unix epoch, set by startup and wakeup. Integer division drops the
	 * milliseconds, so 1700000000999 ms is stored as 1700000000.
	 */
	private static long startupTime;
	private static long wakeupTime;
	
	public static void startup(ServiceApi serviceApi) {
		startupTime = System.currentTimeMillis() / 1000;
		ServiceApiMisc.sendSping(serviceApi, "startup", new HashMap<String, String>());
	}

	public static void wakeup(ServiceApi serviceApi) {
		wakeupTime = System.currentTimeMillis() / 1000;
		ServiceApiMisc.sendSping(serviceApi, "wakeup", new HashMap<String, String>());
	}

	public static void addStream(ServiceApi serviceApi, Stream stream) {
		Map<String, String> p = new HashMap<String, String>();
		// This raw title is put first, and addStreamDetails may then overwrite it with
		// getVisibleTitleWithoutTranslation when the title is non-empty. If the title is null or
		// empty, the raw value stays under streamName.
		p.put("streamName", stream.getTitle());
		addStreamDetails(stream, p);
		ServiceApiMisc.sendSping(serviceApi, "addStream", p);
	}

	public static void removeStream(ServiceApi serviceApi, Stream stream) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamDetails(stream, p);
		ServiceApiMisc.sendSping(serviceApi, "removeStream", p);
	}

	public static void viewArticle(ServiceApi serviceApi, Stream stream, StreamItem item, String arrivalMethod) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamItemDetails(item, p);
		// arrivalMethod does not collide with any key that addStreamItemDetails writes, so the
		// order of these two steps does not matter.
		p.put("arrivalMethod", arrivalMethod);
		ServiceApiMisc.sendSping(serviceApi, "viewArticle", p);
	}

	/**
	 * Overload for callers that hold only ids. It sends the same event name and the same keys as
	 * the item-based version, except articleTimestamp.
	 */
	public static void viewArticle(ServiceApi serviceApi, long streamId, String streamType, long itemId, String arrivalMethod) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("streamId", "" + streamId);
		p.put("streamType", streamType);
		p.put("articleId", "" + itemId);
		p.put("arrivalMethod", arrivalMethod);
		ServiceApiMisc.sendSping(serviceApi, "viewArticle", p);
	}

	public static void bookmark(ServiceApi serviceApi, StreamItem item, int count) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("bookmarkCount", "" + count);
		// item is dereferenced directly here, without the null guard of addStreamItemDetails, so a
		// null item throws NullPointerException.
		p.put("articleId", "" + item.id);
		ServiceApiMisc.sendSping(serviceApi, "bookmark", p);
	}

	public static void onBoarding(ServiceApi serviceApi, String page) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("page", page);
		ServiceApiMisc.sendSping(serviceApi, "boarding", p);
	}

	public static void bookmarkRemove(ServiceApi serviceApi, StreamItem item, int count) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("bookmarkCount", "" + count);
		ServiceApiMisc.sendSping(serviceApi, "bookmarkRemove", p);
	}

	public static void viewOnWebsite(ServiceApi serviceApi, Stream stream, StreamItem item) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamItemDetails(item, p);
		ServiceApiMisc.sendSping(serviceApi, "viewOnWebsite", p);
	}

	public static void adClicked(ServiceApi serviceApi, Ad ad) {
		Map<String, String> p = new HashMap<String, String>();
		// ad must be non-null, because its url field is read directly.
		p.put("adUrl", ad.url);
		ServiceApiMisc.sendSping(serviceApi, "adClicked", p);
	}

	public static void localeChanged(ServiceApi serviceApi, String newValue) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("newValue", newValue);
		ServiceApiMisc.sendSping(serviceApi, "localeChanged", p);
	}

	public static void textSizeChanged(ServiceApi serviceApi, String newValue) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("newValue", newValue);
		ServiceApiMisc.sendSping(serviceApi, "textSizeChanged", p);
	}

	public static void individualStreamRefresh(ServiceApi serviceApi, Stream stream) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamDetails(stream, p);
		ServiceApiMisc.sendSping(serviceApi, "individualStreamRefresh", p);
	}

	public static void allStreamsRefresh(ServiceApi serviceApi, Streams streams, String reason) {
		// Unlike most methods here, a null list sends no event at all.
		if (streams == null)
			return;

		Map<String, String> p = new HashMap<String, String>();
		StringBuilder s;

		s = new StringBuilder();
		s.append("");
		// The flag puts commas only between entries, and skipped null streams leave no empty
		// slots. For example, the list [A, null, B] yields "idA,idB".
		boolean first = true;
		for (int i=0; i<streams.size(); i++) {
			Stream stream = streams.get(i);
			if (stream == null) continue;
			s.append((first ? "" : ",") + stream.getFendelixIdentifier());
			first = false;
		}
		p.put("reason", reason);
		p.put("streams", s.toString());
		ServiceApiMisc.sendSping(serviceApi, "allStreamsRefresh", p);
	}

	public static void streamStoreOpen(ServiceApi serviceApi, String source) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("openSource", source);
		ServiceApiMisc.sendSping(serviceApi, "streamStoreOpen", p);
	}

	public static void loadMore(ServiceApi serviceApi, Stream stream, StreamItems existingItems) {
		// A null item list suppresses the event entirely, so itemCountBefore is present whenever
		// loadMore is sent.
		if (existingItems == null)
			return;
		Map<String, String> p = new HashMap<String, String>();
		addStreamDetails(stream, p);
		if (existingItems != null)
			p.put("itemCountBefore", "" + existingItems.size());
		ServiceApiMisc.sendSping(serviceApi, "loadMore", p);
	}

	public static void streamShare(ServiceApi serviceApi, Stream stream, String service) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamDetails(stream, p);
		p.put("service", service);
		ServiceApiMisc.sendSping(serviceApi, "streamShare", p);
	}

	public static void articleShare(ServiceApi serviceApi, StreamItem item, String service) {
		Map<String, String> p = new HashMap<String, String>();
		addStreamItemDetails(item, p);
		p.put("service", service);
		ServiceApiMisc.sendSping(serviceApi, "articleShare", p);
	}

	public static void appShare(ServiceApi serviceApi, String service) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("service", service);
		ServiceApiMisc.sendSping(serviceApi, "appShare", p);
	}

    public static void reportArticle(ServiceApi serviceApi, String reportType, String reportText, StreamItem item) {
    	Map<String, String> p = new HashMap<String, String>();
		p.put("reportType", reportType);
		p.put("reportText", reportText);
		addStreamItemDetails(item, p);
		ServiceApiMisc.sendSping(serviceApi, "reportArticle", p);
    }

    public static void socialActivity(ServiceApi serviceApi, String socialAction, String socialSiteName) {
    	Map<String, String> p = new HashMap<String, String>();
		p.put("socialAction", socialAction);
		p.put("socialSiteName", socialSiteName);
		ServiceApiMisc.sendSping(serviceApi, "socialActivity", p);
    }

    public static void editStream(ServiceApi serviceApi, String editType, Stream stream, Stream otherStream) {
    	Map<String, String> p = new HashMap<String, String>();
		p.put("editType", editType);
		addStreamDetails(stream, p);
		// Keys for the second stream carry an "other" prefix so they do not overwrite the
		// streamName, streamId and streamType written by addStreamDetails.
		if (otherStream != null) {
			// Unlike addStreamDetails, this stores the raw getTitle rather than the visible title,
			// and only when it is non-empty.
			if ((otherStream.getTitle() != null) && (!otherStream.getTitle().equals("")))
				p.put("otherStreamName", otherStream.getTitle());
			p.put("otherStreamId", "" + otherStream.getFendelixStreamId());
			p.put("otherStreamType", otherStream.type);
		}
		ServiceApiMisc.sendSping(serviceApi, "editStream", p);
    }

	public static void streamsList(ServiceApi serviceApi, Streams streams, List<String> hashes) {
    	Map<String, String> p = new HashMap<String, String>();
    	StringBuilder s;
    	if (streams != null) {
			s = new StringBuilder();
			s.append("");
			for (int i=0; i<streams.size(); i++) {
				Stream stream = streams.get(i);
				if (stream == null) continue;
				// The separator is chosen from the builder's current length rather than a flag, so
				// null streams are skipped without a leading comma.
				s.append((s.length() == 0 ? "" : ",") + stream.getFendelixIdentifier());
			}
			p.put("streams", s.toString());
    	}
    	// If both streams and hashes are null, the event is still sent with an empty map.
    	if (hashes != null) {
			s = new StringBuilder();
			s.append("");
			for (String x : hashes) {
				// Each hash is cut to its first 10 characters. A hash shorter than 10 throws
				// StringIndexOutOfBoundsException, and a null entry throws NullPointerException,
				// before anything is sent.
				s.append((s.length() == 0 ? "" : ",") + x.substring(0, 10));
			}
			p.put("hashes", s.toString());
    	}
		ServiceApiMisc.sendSping(serviceApi, "streamsList", p);
	}

	/**
	 * Writes streamId and streamType for every non-null stream, and writes streamName only when
	 * the raw title is non-empty. Existing keys with the same names are overwritten.
	 */
	private static void addStreamDetails(Stream stream, Map<String, String> params) {
		if (stream == null)
			return;
		if ((stream.getTitle() != null) && (!stream.getTitle().equals("")))
			params.put("streamName", stream.getVisibleTitleWithoutTranslation());
		params.put("streamId", "" + stream.getFendelixStreamId());
		params.put("streamType", stream.type);
	}

	/**
	 * Copies the item's own stream reference and its id and timestamp, so callers need not pass
	 * the Stream to identify where the article came from.
	 */
	private static void addStreamItemDetails(StreamItem item, Map<String, String> params) {
		if (item == null)
			return;
		params.put("streamId", "" + item.streamId);
		params.put("streamType", item.streamType);
		params.put("articleId", "" + item.id);
		params.put("articleTimestamp", "" + item.timestamp);
	}

}
