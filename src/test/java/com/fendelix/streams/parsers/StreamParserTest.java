/*
 * Fetches stream JSON from URLs built by URLBuilder, reads it with StreamParser and checks paging
 * and filtering of the items it yields. Every test goes through the parse helper, which opens the
 * URL, passes the whole body to a parser bound to the given Stream and fails on parser.error. The
 * parse also writes into that Stream, and the title and SHORTENEDID checks rely on this.
 * DeviceHost is booted before each test and shut down after it.
 */
package com.fendelix.streams.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.util.IOUtil;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.DeviceHost;

/** The stream JSON the app asks its server for, read by the app's own parser. */
@RunWith(RobolectricTestRunner.class)
public class StreamParserTest
{
	@Before
	public void setUp() throws Exception
	{
		DeviceHost.boot();
	}

	@After
	public void tearDown()
	{
		DeviceHost.shutdown();
	}

	private static StreamParser parse(Stream stream, String url) throws Exception
	{
		InputStream in = new URL(url).openStream();
		StreamParser parser = new StreamParser(stream);
		parser.parse(IOUtil.toString(in), null, true, true);
		in.close();
		assertFalse(parser.error);
		return parser;
	}

	@Test
	public void tagStreamPagesNewestFirstWithAfterAndBefore() throws Exception
	{
		Stream tag = new Stream(3023, Stream.TYPE_TAG, "");
		// The first page has no time bounds and a page size of 5; the third and fourth arguments
		// act as lower and upper time bounds, as the two requests below show.
		StreamParser first = parse(tag, URLBuilder.streamURL(3023, Stream.TYPE_TAG, null, null, 2.0, null, 5));
		assertEquals(5, first.items.size());
		assertEquals("Tech & Gadgets", tag.getTitle());
		for (int i = 1; i < first.items.size(); i++)
		{
			assertTrue(first.items.get(i - 1).timestamp >= first.items.get(i).timestamp);
		}
		// The page is newest first, so index 4 is the oldest item, and a request bounded above by
		// oldest - 1 may only return strictly older items.
		long oldest = first.items.get(4).timestamp;
		StreamParser older = parse(tag, URLBuilder.streamURL(3023, Stream.TYPE_TAG, null, oldest - 1, 2.0, null, 5));
		assertFalse(older.items.isEmpty());
		for (StreamItem item : older.items)
		{
			assertTrue(item.timestamp < oldest);
		}
		// A lower bound one past the newest timestamp must give an empty page, which proves that
		// the first page already started at the newest item.
		StreamParser newer = parse(tag, URLBuilder.streamURL(3023, Stream.TYPE_TAG, first.items.get(0).timestamp + 1, null, 2.0, null, 5));
		assertTrue(newer.items.isEmpty());
	}

	@Test
	public void mergedStreamKeepsOnlyArticlesMatchingItsSearchFilter() throws Exception
	{
		Stream merged = new Stream(-1, Stream.TYPE_MERGED, "");
		// The feeds string names two feed ids plus a _search"battery" filter; exactly two articles
		// must pass, each with "battery" in its title in any letter case.
		StreamParser parser = parse(merged, URLBuilder.mergedStreamURL(null, "feed:_search\"battery\",3301,3302;", null, null, 2.0, null, false, null, 20));
		assertEquals(2, parser.items.size());
		for (StreamItem item : parser.items)
		{
			assertTrue(item.getTitle().toLowerCase().contains("battery"));
		}
		// Parsing a merged stream fills in SHORTENEDID on the Stream object that was handed to the
		// parser.
		assertTrue(merged.get(Stream.SHORTENEDID) != null);
	}
}
