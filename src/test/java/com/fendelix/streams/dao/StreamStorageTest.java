/*
 * Round-trips one feed stream and three parsed articles through the DAO layer. One DAO writes them
 * and is closed, then a second DAO on the same app reads them back and checks the stream's title
 * and feeds and the order of the articles.
 */
package com.fendelix.streams.dao;

import static org.junit.Assert.assertEquals;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.parsers.StreamParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.DeviceHost;

/** A stream and its articles written through the app's DAOs come back from a reopened database. */
@RunWith(RobolectricTestRunner.class)
public class StreamStorageTest
{
	@Test
	public void streamAndItemsSurviveReopeningTheDatabases() throws Exception
	{
		StreamsApplication app = DeviceHost.boot();
		Stream feed = new Stream(3301, Stream.TYPE_FEED, "Gadget Weekly");
		feed.set(Stream.FEEDS, "feed:3301;");
		List<StreamItem> list = new ArrayList<StreamItem>();
		for (int i = 1; i <= 3; i++)
		{
			// Article i gets id 700+i and date 1000*i, so article 3 (id 703, date 3000) is the
			// newest and article 1 (id 701, date 1000) the oldest.
			list.add(StreamParser.parseArticle(feed, new JSONObject("{\"id\":" + (700 + i) + ",\"date\":" + (1000 * i)
				+ ",\"title\":\"Article " + i + "\",\"url\":\"http://gadgetweekly.example/" + i + "\",\"summary\":\"<p>Text " + i + "</p>\"}")));
		}
		DAO dao = new DAO(app);
		dao.streamDAO.addStreamOnTop(feed);
		for (StreamItem item : list)
		{
			dao.getItemDAO().putItem(item, true);
		}
		dao.close();

		DAO reopened = new DAO(app);
		List<Stream> streams = reopened.streamDAO.getStreams();
		assertEquals(1, streams.size());
		assertEquals("Gadget Weekly", streams.get(0).getTitle());
		assertEquals("feed:3301;", streams.get(0).get(Stream.FEEDS));
		StreamItems items = reopened.getItemDAO().getStreamItems(streams.get(0), true);
		assertEquals(3, items.size());
		// The items come back newest first: index 0 holds date 3000 ("Article 3") and index 2
		// holds date 1000, whose id is 701.
		assertEquals("Article 3", items.getStreamItemList().get(0).getTitle());
		assertEquals(701, items.getStreamItemList().get(2).id);
		reopened.close();
		DeviceHost.shutdown();
	}
}
