/*
 * Checks StreamMerger in its two modes. With a null base it builds a new merged stream from the
 * added feeds; with a base stream it writes the union of all feeds into that same object. In both
 * tests the streams are added one by one, mergeStreams runs once, and getMergedStream is read
 * after that.
 */
package com.fendelix.streams.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.fendelix.streams.model.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Merging streams as Stream Studio's merge button and Stream.toMergedStream do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamMergerTest
{
	@Test
	public void twoFeedsBecomeOneNewMergedStreamWithoutDuplicates()
	{
		StreamMerger merger = new StreamMerger(null);
		merger.addStream(new Stream(1, Stream.TYPE_FEED, "One"));
		merger.addStream(new Stream(2, Stream.TYPE_FEED, "Two"));
		// Same id 1 and type as the first stream, so it counts as a duplicate even though its
		// title differs, and the count stays 2.
		merger.addStream(new Stream(1, Stream.TYPE_FEED, "One again"));
		assertEquals(2, merger.getMergedFeedsCount());

		merger.mergeStreams();
		Stream merged = merger.getMergedStream();
		assertEquals(Stream.TYPE_MERGED, merged.type);
		assertEquals("feed:1,2;", merged.get(Stream.FEEDS));
		assertEquals(2, merged.children.size());
	}

	@Test
	public void baseStreamGetsTheFeedsOfAllStreamsAndLosesItsShortenedId()
	{
		Stream base = new Stream(7, Stream.TYPE_MERGED, "!Mine");
		base.set(Stream.SHORTENEDID, "42");
		base.set(Stream.FEEDS_HASH, "abc");
		Stream other = new Stream(8, Stream.TYPE_MERGED, "!Other");
		other.set(Stream.FEEDS, "feed:2,3;");

		StreamMerger merger = new StreamMerger(base);
		merger.addStream(new Stream(1, Stream.TYPE_FEED, "One"));
		merger.addStream(new Stream(2, Stream.TYPE_FEED, "Two"));
		merger.addStream(other);
		merger.mergeStreams();

		assertSame(base, merger.getMergedStream());
		// Feeds 1 and 2 come from the two feed streams and 2 and 3 from other's FEEDS string; 2 is
		// kept once, giving 1,2,3.
		assertEquals("feed:1,2,3;", base.get(Stream.FEEDS));
		assertNull(base.get(Stream.SHORTENEDID));
		assertNull(base.get(Stream.FEEDS_HASH));
	}
}
