/*
 * Collects search results grouped by a type key, such as the TYPE constants, each with a list of
 * Streams. Results are added through the add overloads, which all end in the single-stream add.
 * That method drops duplicates found by findResult and copies only a missing "imageLarge" value
 * into the stream already stored. It also holds autocompletion strings and settings for an
 * external provider.
 */
package com.fendelix.streams.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SearchResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_TAG = "tag";
	public static final String TYPE_FEED = "feed";
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_RSS = "rss";
	public static final String TYPE_SEARCHSTREAM = "searchstream";
	public static final String TYPE_SOCIAL = "social";
	public static final String TYPE_RSS_IN_URL = "rssUrl";

	public List<String> autoCompletions = new ArrayList<String>();
	/**
	 * Maps a type to the streams of that type in insertion order; lists are created on first add
	 * as LinkedLists.
	 */
	public Map<String, List<Stream>> results = new HashMap<String, List<Stream>>();
	public long tagId;
	public String term;

	public boolean useExternalProvider = false;
	public String externalProviderType = null;
	public String externalProviderButtonDescription = null;
	public String externalProviderIcon = null;

	public SearchResult() {

	}

	public SearchResult(long tagId) {
		this.tagId = tagId;
	}

	public SearchResult(String term) {
		this.term = term;
	}

	/**
	 * For a duplicate, the existing entry wins and the new stream is discarded. Only a missing
	 * "imageLarge" is taken from it.
	 */
	public void add(String type, Stream stream) {
		if (!this.results.containsKey(type)) {
			this.results.put(type, new LinkedList<Stream>());
		}
		Stream existingStream = findResult(type, stream);
		if (existingStream != null) {
			if (!existingStream.has("imageLarge") && stream.has("imageLarge")) {
				existingStream.set("imageLarge", stream.get("imageLarge"));
			}
		} else {
			this.results.get(type).add(stream);
		}
	}

	/**
	 * Merges another result type by type through the same duplicate check; null input or null
	 * lists are skipped.
	 */
	public void add(SearchResult searchResult) {
		if (searchResult != null) {
			Iterator<Entry<String, List<Stream>>> itr = searchResult.results.entrySet().iterator();
			while (itr.hasNext()) {
				Entry<String, List<Stream>> e = itr.next();
				if (e.getValue() != null) {
					this.add(e.getKey(), e.getValue());
				}
			}
		}
	}

	public void add(String type, List<Stream> stream) {
		for (Stream s : stream) {
			add(type, s);
		}
	}

	/**
	 * Uses equals on each list entry, so every match in every type list is replaced, not only the
	 * first.
	 */
	public void replaceStream(Stream oldS, Stream newS) {
		Iterator<Entry<String, List<Stream>>> itr = results.entrySet().iterator();
		while (itr.hasNext()) {
			List<Stream> subresults1 = itr.next().getValue();
			Collections.replaceAll(subresults1, oldS, newS);
		}
	}

	/**
	 * Two streams match when they share a "fendelixTwitterHandle" (ignoring case) or have equal
	 * non-null URLs. Returns null if the type is absent or nothing matches.
	 */
	public Stream findResult(String type, Stream findStream) {
		if (this.results.containsKey(type)) {
			for (Stream stream : this.results.get(type)) {
				if ((findStream.has("fendelixTwitterHandle") && stream.has("fendelixTwitterHandle") && findStream
						.get("fendelixTwitterHandle")
						.equalsIgnoreCase(stream.get("fendelixTwitterHandle")))
						|| (findStream.getUrl() != null && stream.getUrl() != null && findStream.getUrl().equals(
								stream.getUrl()))) {
					return stream;
				}
			}
		}
		return null;
	}

	public int size(String type) {
		int size;
		// Both size methods lock on the map object while reading.
		synchronized (results) {
			if (!this.results.containsKey(type)) {
				size = 0;
			} else {
				size = this.results.get(type).size();
			}
		}
		return size;
	}

	public int size() {
		int size = 0;
		synchronized (results) {
			Iterator<Entry<String, List<Stream>>> itr = results.entrySet().iterator();
			while (itr.hasNext()) {
				// Sums the list lengths; a stream stored under two types counts twice.
				List<Stream> subresults = itr.next().getValue();
				size += subresults.size();
			}
		}
		return size;
	}

	/**
	 * Returns the stored list itself, or null when the type has no results.
	 */
	public List<Stream> getResults(String type) {
		return this.results.get(type);
	}
}
