/*
 * Robolectric tests of what the app's DAOs keep on disk. One writes a feed and three parsed
 * articles, closes the DAO and reads them back through a new DAO. The other builds a version-2
 * streams.db by hand and checks that a DAO opened on it still returns its row. Each test boots
 * DeviceHost first and shuts it down at the end.
 */
package com.fendelix.streams.dao;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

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
			// Articles 701 to 703 get dates 1000, 2000 and 3000, so the order they are read back
			// in can be checked.
			list.add(StreamParser.parseArticle(feed, new JSONObject("{\"id\":" + (700 + i) + ",\"date\":" + (1000 * i)
				+ ",\"title\":\"Article " + i + "\",\"url\":\"http://gadgetweekly.example/" + i + "\",\"summary\":\"<p>Text " + i + "</p>\"}")));
		}
		DAO dao = new DAO(app);
		dao.streamDAO.addStreamOnTop(feed);
		for (StreamItem item : list)
		{
			dao.getItemDAO().putItem(item, true);
		}
		// Closing the DAO before opening a new one makes the reads go through a fresh connection.
		dao.close();

		DAO reopened = new DAO(app);
		List<Stream> streams = reopened.streamDAO.getStreams();
		assertEquals(1, streams.size());
		assertEquals("Gadget Weekly", streams.get(0).getTitle());
		assertEquals("feed:3301;", streams.get(0).get(Stream.FEEDS));
		StreamItems items = reopened.getItemDAO().getStreamItems(streams.get(0), true);
		assertEquals(3, items.size());
		// Items come back newest first: Article 3, dated 3000, is first, and id 701, dated 1000,
		// is last.
		assertEquals("Article 3", items.getStreamItemList().get(0).getTitle());
		assertEquals(701, items.getStreamItemList().get(2).id);
		reopened.close();
		DeviceHost.shutdown();
	}

	@Test
	public void streamsSurviveAnUpgradeFromInternalDatabaseVersionTwo() throws Exception
	{
		StreamsApplication app = DeviceHost.boot();
		// The existing database is removed first so the hand-built file is the one the DAO opens.
		app.deleteDatabase("streams.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("streams.db"), null);
		old.execSQL("CREATE TABLE streams (id LONG, type VARCHAR(10), title VARCHAR(1024), description VARCHAR(1024), url VARCHAR(1024), imageUrl VARCHAR(1024), sortOrder LONG, expanded BOOL, properties TEXT,children TEXT,PRIMARY KEY(id,type) );");
		ContentValues row = new ContentValues();
		row.put("id", 3301);
		row.put("type", Stream.TYPE_FEED);
		row.put("title", "Gadget Weekly");
		row.put("sortOrder", 0);
		row.put("properties", "{}");
		old.insert("streams", null, row);
		// The version is set to 2 so the DAO sees an older database and has to bring it up to
		// date.
		old.setVersion(2);
		old.close();

		DAO dao = new DAO(app);
		List<Stream> streams = dao.streamDAO.getStreams();
		assertEquals(1, streams.size());
		assertEquals("Gadget Weekly", streams.get(0).getTitle());
		dao.close();
		DeviceHost.shutdown();
	}
}
