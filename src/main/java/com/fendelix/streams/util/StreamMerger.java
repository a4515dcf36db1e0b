/*
 * Collects child feeds from any number of streams through addStream, keyed by identifier plus
 * search term so the first occurrence of each child wins and the order of addition is kept.
 * mergeStreams then writes that list into the base stream or a newly made merged stream. Calls
 * must come in that order: getMergedStream before mergeStreams returns the untouched base or null,
 * and children added afterwards reach the stream only if mergeStreams runs again.
 */
package com.fendelix.streams.util;

import com.fendelix.streams.model.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges feed, tag and merged streams into one merged stream: the children of every stream
 * added are collected without duplicates and written as the FEEDS of the base stream, or of a
 * new merged stream when there is no base.
 */
public class StreamMerger
{
	private Stream mergedStream;

	/** Collected children by identifier with search term, in the order they were added. */
	private final Map<String, Stream> children = new LinkedHashMap<String, Stream>();

	/**
	 * @param baseStream
	 *            the stream that receives the merged FEEDS, or null for a new merged stream
	 */
	public StreamMerger(Stream baseStream)
	{
		mergedStream = baseStream;
	}

	/**
	 * Collects the children of a stream: the feeds in its FEEDS (tag, merged and search-feed
	 * streams), or else the feed or tag stream itself.
	 */
	public void addStream(Stream stream)
	{
		List<Stream> feeds = null;
		// The compressed FEEDS value is expanded and synced with the stream's existing children
		// list; a null or empty result falls back to the stream itself below.
		if (stream.shouldHaveComponentFeeds())
			feeds = Stream.syncChildren(Stream.compressed2children(stream.get(Stream.FEEDS)), stream.children);
		if (feeds == null || feeds.size() == 0)
		{
			feeds = new ArrayList<Stream>();
			// A stream that is neither feed nor tag and has no component feeds contributes
			// nothing.
			if (stream.isFeed() || stream.isTag())
			{
				// A new Stream is built from id, type and title, plus the search term when
				// present, so only these fields are carried into the merge.
				Stream child = new Stream(stream.id, stream.type, stream.getTitle());
				if (stream.has(Stream.SEARCH_TERM))
					child.set(Stream.SEARCH_TERM, stream.get(Stream.SEARCH_TERM));
				feeds.add(child);
			}
		}
		for (Stream feed : feeds)
		{
			String key = feed.getIdentifierWithSearchTerm();
			// The key includes the search term, so one feed with two different search terms stays
			// as two children.
			if (!children.containsKey(key))
				children.put(key, feed);
		}
	}

	/**
	 * Number of distinct children collected so far.
	 */
	public int getMergedFeedsCount()
	{
		return children.size();
	}

	/**
	 * Writes the collected children into the merged stream. Its shortened id and feeds hash no
	 * longer match the new FEEDS, so both are cleared.
	 */
	public void mergeStreams()
	{
		if (mergedStream == null)
			mergedStream = new Stream(0, Stream.TYPE_MERGED, "merged stream");
		// The same list is compressed into FEEDS and kept as children, so both forms of the feeds
		// agree.
		List<Stream> list = new ArrayList<Stream>(children.values());
		mergedStream.set(Stream.FEEDS, Stream.children2compressed(list));
		mergedStream.children = list;
		mergedStream.set(Stream.SHORTENEDID, null);
		mergedStream.set(Stream.FEEDS_HASH, null);
	}

	/**
	 * The merged stream; null before mergeStreams() when there was no base stream.
	 */
	public Stream getMergedStream()
	{
		return mergedStream;
	}
}
