/*
 * Stand-in, not part of the product: the tweet id and the link of a tweet of the stand-in server's
 * Twitter feeds. The tweet has the article's id; it links to the newest article of another feed
 * that it talks about (a title word of six letters or more in common), given as
 * "requested_embedded_url" of its twitterdata.
 */
package stubs.server;

import java.util.Map;

final class TweetLinks
{
	private TweetLinks()
	{
	}

	@SuppressWarnings("unchecked")
	static void add(StubServer.Req r, Catalog catalog, Catalog.Article tweet, Map<String, Object> o)
	{
		Map<String, Object> twitterdata = (Map<String, Object>) o.get("twitterdata");
		twitterdata.put("id", tweet.id);
		Catalog.Article link = null;
		for (Catalog.Article a : catalog.articles.values())
		{
			if (!a.ad && a.feed != null && a.feed.twitter == null && Clusters.shareWord(tweet.title, a.title)
				&& (link == null || Catalog.NEWEST_FIRST.compare(a, link) < 0))
				link = a;
		}
		if (link != null)
			twitterdata.put("requested_embedded_url", link.url.startsWith("/") ? r.base() + link.url : link.url);
	}
}
