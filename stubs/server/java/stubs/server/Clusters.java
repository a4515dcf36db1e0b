/*
 * Stand-in, not part of the product: the "clusters" (related articles) of a stream page of the
 * stand-in server. Articles are related when their titles share a word of six letters or more;
 * the related entries come without a body (the app sends fullClusters=false), as the client then
 * fetches the body through article.json.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Clusters
{
	private static final Pattern WORD = Pattern.compile("[a-z]{6,}");
	private static final int MAX = 3;

	private Clusters()
	{
	}

	/** Adds "clusters" for the articles of the page when the request asks for them. */
	@SuppressWarnings("unchecked")
	static void add(StubServer.Req r, Catalog catalog, Map<String, Object> body)
	{
		if (!"true".equals(r.p("clusterEnabled")))
			return;
		Map<String, Object> clusters = new LinkedHashMap<String, Object>();
		for (Object o : (List<Object>) body.get("articles"))
		{
			Catalog.Article a = catalog.articles.get(((Number) ((Map<String, Object>) o).get("id")).longValue());
			if (a == null || a.ad)
				continue;
			List<Catalog.Article> related = new ArrayList<Catalog.Article>();
			for (Catalog.Article b : catalog.articles.values())
			{
				if (b != a && !b.ad && shareWord(a.title, b.title))
					related.add(b);
			}
			related.sort(Catalog.NEWEST_FIRST);
			List<Object> out = new ArrayList<Object>();
			for (Catalog.Article b : related.subList(0, Math.min(MAX, related.size())))
			{
				String url = b.url.startsWith("/") ? r.base() + b.url : b.url;
				out.add(Json.obj("id", b.id, "date", b.date, "title", b.title, "url", url, "domain", b.feed == null ? null : b.feed.domain));
			}
			if (!out.isEmpty())
				clusters.put(String.valueOf(a.id), out);
		}
		body.put("clusters", clusters);
	}

	static boolean shareWord(String x, String y)
	{
		Set<String> words = new HashSet<String>();
		Matcher m = WORD.matcher(x.toLowerCase());
		while (m.find())
			words.add(m.group());
		m = WORD.matcher(y.toLowerCase());
		while (m.find())
		{
			if (words.contains(m.group()))
				return true;
		}
		return false;
	}
}
