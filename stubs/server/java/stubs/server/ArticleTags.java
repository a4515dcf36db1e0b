/*
 * Stand-in, not part of the product: the "tags" of an article of the stand-in server, the
 * catalog's tags that contain the article's feed (the app shows them as other streams to add).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ArticleTags
{
	private ArticleTags()
	{
	}

	static void add(Catalog catalog, Catalog.Article a, Map<String, Object> o)
	{
		List<Object> tags = new ArrayList<Object>();
		for (Catalog.Tag tag : catalog.tags.values())
		{
			if (a.feed != null && tag.feeds.contains(a.feed))
				tags.add(Json.obj("id", tag.id, "name", tag.name));
		}
		if (!tags.isEmpty())
			o.put("tags", tags);
	}
}
