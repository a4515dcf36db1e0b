/*
 * Stand-in, not part of the product: the answers of the app's own server (/api/..., pictures under
 * /img/, feeds under /rss/ and web pages under /pages/), of the link shortener and of the
 * stores.json hosts, computed from the request and the Catalog.
 */
package stubs.server;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Catalog.Article;
import stubs.server.Catalog.Feed;
import stubs.server.Catalog.Tag;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

final class Api
{
	private static final Pattern STREAM = Pattern.compile("/api/stream/(feed|tag)/(-?\\d+)\\.json");
	private static final int PAGE = 25;

	private final Catalog catalog;

	Api(Catalog catalog)
	{
		this.catalog = catalog;
	}

	Resp handle(Req r)
	{
		String p = r.path;
		Matcher m;
		if (p.startsWith("/img/"))
			return Images.png(r);
		if ((m = Catalog.CATALOG_RSS.matcher(p)).matches() && catalog.feeds.containsKey(Long.parseLong(m.group(1))))
			return rss(r, catalog.feeds.get(Long.parseLong(m.group(1))));
		if ((m = Catalog.ARTICLE_PAGE.matcher(p)).matches() && catalog.articles.containsKey(Long.parseLong(m.group(1))))
			return page(r, catalog.articles.get(Long.parseLong(m.group(1))));
		if ((m = STREAM.matcher(p)).matches())
			return stream(r, m.group(1), Long.parseLong(m.group(2)));
		if (p.startsWith("/api/useraccounts/") || p.startsWith("/oauth/"))
			return Accounts.handle(r);
		if (p.startsWith("/api/sping/") || p.equals("/api/streamhistory/push"))
			return StubServer.kept(r);
		if (p.startsWith("/api/taginfo/"))
			return tagInfo(r, p.substring(13));
		switch (p)
		{
			case "/api/stream/merged.json":
				return merged(r);
			case "/api/article.json":
				return articles(r);
			case "/api/remoteURL.json":
				return remoteUrl(r);
			case "/api/feedcrawl.json":
				return added(r, catalog.crawl(String.valueOf(r.p("rssurl")), r.p("name")));
			case "/api/submit/twitter.json":
				return added(r, r.p("handle") == null || r.p("handle").isEmpty() ? null : catalog.twitterFeed(r.p("handle").replaceFirst("^@", "")));
			case "/api/featuredStreams.json":
				return featured(r);
			case "/api/categorisedStreams.json":
				return categories(r);
			case "/api/bootstrap":
				return bootstrap(r);
			case "/api/autosuggest.json":
				return search(r);
			case "/api/externalsuggest.json":
				return externalSearch(r);
			default:
				return p.startsWith("/pages/") || p.startsWith("/rss/") ? file(r) : StubServer.unknown(r);
		}
	}

	/*** streams ***/

	private Resp stream(Req r, String type, long id)
	{
		Map<String, Object> body;
		Set<Feed> components = new LinkedHashSet<Feed>();
		List<Article> list = new ArrayList<Article>();
		if (type.equals("feed") && catalog.feeds.containsKey(id))
		{
			Feed feed = catalog.feeds.get(id);
			components.add(feed);
			list.addAll(feed.articles);
			body = Json.obj("name", feed.name, "domain", feed.domain, "subtype", feed.twitter != null ? "TWITTER" : null);
		}
		else if (type.equals("tag") && catalog.tags.containsKey(id))
		{
			Tag tag = catalog.tags.get(id);
			components.addAll(tag.feeds);
			for (Feed feed : components)
				list.addAll(feed.articles);
			list.sort(Catalog.NEWEST_FIRST);
			body = Json.obj("name", tag.name);
		}
		else
			return Resp.json(404, Json.obj("error", "id " + id + " is not a known " + type));
		return streamPage(r, body, list, components);
	}

	long publish(long feed, String title)
	{
		return catalog.publish(feed, title).id;
	}

	private Resp merged(Req r)
	{
		String id = r.p("shortenedid");
		String expr = id == null || id.isEmpty() ? r.p("streamexpr") : catalog.expression(id);
		if (expr == null || expr.isEmpty())
			return Resp.json(404, Json.obj("error", "id " + id + " is not a known merged stream"));
		Set<Feed> components = new LinkedHashSet<Feed>();
		List<Article> list = catalog.merged(expr, components);
		if (components.isEmpty())
			return Resp.json(404, Json.obj("error", "id " + id + ": no known feed in " + expr));
		if (id == null || id.isEmpty())
			id = catalog.shortenedId(expr);
		String name = r.p("streamName") != null ? r.p("streamName") : catalog.mergedTitle(id);
		return streamPage(r, Json.obj("name", name, "shortenedid", id, "original-stream-expression", expr), list, components);
	}

	/** Newest first, date in [after, before], at most limit; componentFeeds unless masked. */
	private Resp streamPage(Req r, Map<String, Object> body, List<Article> list, Set<Feed> components)
	{
		long after = r.l("after", Long.MIN_VALUE);
		long before = r.l("before", Long.MAX_VALUE);
		long limit = r.l("limit", 20);
		List<Object> out = new ArrayList<Object>();
		for (Article a : list)
		{
			if (out.size() < limit && a.date >= after && a.date <= before)
				out.add(article(r, a));
		}
		body.put("articles", out);
		Clusters.add(r, catalog, body);
		if (!r.all("responseMask").contains("/componentFeeds"))
		{
			List<Object> feeds = new ArrayList<Object>();
			for (Feed feed : components)
				feeds.add(Json.obj("id", feed.id, "name", feed.name, "domain", feed.domain, "favicon", favicon(r, feed)));
			body.put("componentFeeds", feeds);
		}
		return Resp.json(200, body);
	}

	private Map<String, Object> article(Req r, Article a)
	{
		if (a.ad)
		{
			return Json.obj("id", a.id, "date", a.date, "type", "ad", "advert", Json.obj("image_url", r.base() + "/img/ad" + a.id + ".png?w=" + a.width + "&h=" + a.height,
				"link_url", abs(r, a.url), "tracking_pixel_url", r.base() + "/img/pixel" + a.id + ".png?w=1&h=1"));
		}
		Map<String, Object> o = Json.obj("id", a.id, "date", a.date, "title", a.title, "url", abs(r, a.url), "summary", a.summary, "summarytype", "html",
			"domain", domain(r, a), "favicon", favicon(r, a.feed));
		if (a.width > 0)
		{
			o.put("fullsizeImageURL", image(r, a));
			o.put("thumbnailX", a.width);
			o.put("thumbnailY", a.height);
		}
		if (a.feed != null && a.feed.twitter != null)
		{
			o.put("sourceType", "TWITTER");
			o.put("twitterdata", Json.obj("text", a.title, "user", Json.obj("screen_name", a.feed.twitter, "name", a.feed.name)));
			TweetLinks.add(r, catalog, a, o);
		}
		InArticleAds.add(r, a, o);
		ArticleTags.add(catalog, a, o);
		Videos.add(r, a, o);
		return o;
	}

	private static String image(Req r, Article a)
	{
		return r.base() + "/img/a" + a.id + ".png?w=" + a.width + "&h=" + a.height;
	}

	private static String favicon(Req r, Feed feed)
	{
		return feed == null ? null : r.base() + "/img/fav" + feed.id + ".png?f=1&dw=16&dh=16&v=1";
	}

	private static String abs(Req r, String url)
	{
		return abs(r.base(), url);
	}

	private static String abs(String base, String url)
	{
		return url.startsWith("/") ? base + url : url;
	}

	private static String domain(Req r, Article a)
	{
		if (a.feed != null)
			return a.feed.domain;
		URI uri = Catalog.uri(abs(r, a.url));
		return uri == null ? null : uri.getHost();
	}

	/*** articles ***/

	private Resp articles(Req r)
	{
		List<Object> out = new ArrayList<Object>();
		for (String id : String.valueOf(r.p("idList")).split(","))
		{
			Article a = id.trim().matches("-?\\d+") ? catalog.articles.get(Long.parseLong(id.trim())) : null;
			if (a != null)
				out.add(article(r, a));
		}
		return Resp.json(200, Json.obj("articles", out));
	}

	private Resp remoteUrl(Req r)
	{
		String url = r.p("url");
		if (url == null || url.isEmpty())
			return Resp.json(200, Json.obj());
		Article a = catalog.remote(url);
		String text = a.summary.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		Map<String, Object> o = Json.obj("articleId", a.id, "title", a.title, "summary", text.isEmpty() ? a.title : text, "thtmlSummary", a.summary,
			"creationDate", a.date * 1000, "url", url, "finalurl", abs(r, a.url), "finalurldomain", domain(r, a));
		if (a.width > 0)
		{
			o.put("imageURL", image(r, a));
			o.put("images", Arrays.asList(Json.obj("dimensions", Json.obj("width", a.width, "height", a.height))));
		}
		return Resp.json(200, Json.obj("remoteURL", o));
	}

	/** Answer of feedcrawl and submit/twitter: the feed's id. */
	private static Resp added(Req r, Feed feed)
	{
		StubServer.log((feed == null ? "could not add " : "feed " + (feed.id) + " for ") + r);
		return Resp.json(200, feed == null ? Json.obj("error", "no feed found") : Json.obj("id", feed.id));
	}

	/*** stream store ***/

	private Resp featured(Req r)
	{
		Set<String> excluded = new HashSet<String>();
		for (String type : new String[] { "tag", "feed" })
		{
			for (String id : String.valueOf(r.p("exclude" + (type.equals("tag") ? "Tag" : "Feed") + "Ids")).split(","))
				excluded.add(type + "/" + id.trim());
		}
		List<String[]> rows = Catalog.byLang(catalog.lists.get("featured"), 1, r.p("language"));
		List<Object> out = new ArrayList<Object>();
		for (String[] row : rows)
		{
			String[] ref = row[2].split("/");
			if (!excluded.contains(row[2]) && out.size() < r.l("limit", 60))
			{
				out.add(Json.obj("id", ref[1], "type", ref[0], "title", catalog.title(ref[0], Long.parseLong(ref[1])),
					"imageURL", r.base() + "/img/featured-" + ref[0] + ref[1] + ".png?w=640&h=360", "description", row[3]));
			}
		}
		return Resp.json(200, Json.obj("featuredStreams", out, "store", store(rows.get(0)[1], r.p("region"))));
	}

	/** Name of the store (stores.json) of the language and region, or of the language's first store. */
	private String store(String language, String region)
	{
		String found = null;
		for (String[] row : catalog.lists.get("store"))
		{
			if (row[3].equalsIgnoreCase(language + "_" + region) || found == null && row[3].startsWith(language + "_"))
				found = row[1];
		}
		return found;
	}

	/** All categories of the language with their first 25 streams, or with id the next 25 of one. */
	private Resp categories(Req r)
	{
		long only = r.l("id", Long.MIN_VALUE);
		int offset = only == Long.MIN_VALUE ? 0 : (int) r.l("offset", 0);
		List<Object> out = new ArrayList<Object>();
		for (String[] row : only == Long.MIN_VALUE ? Catalog.byLang(catalog.lists.get("category"), 2, r.p("language")) : catalog.lists.get("category"))
		{
			if (only != Long.MIN_VALUE && Long.parseLong(row[1]) != only)
				continue;
			List<String> refs = Arrays.asList(row[5].split(" "));
			List<Object> streams = new ArrayList<Object>();
			for (String ref : refs.subList(Math.min(offset, refs.size()), Math.min(offset + PAGE, refs.size())))
			{
				String[] f = ref.split("/");
				Feed feed = f[0].equals("feed") ? catalog.feeds.get(Long.parseLong(f[1])) : null;
				Tag tag = f[0].equals("tag") ? catalog.tags.get(Long.parseLong(f[1])) : null;
				streams.add(Json.obj("id", f[1], "type", f[0], "title", catalog.title(f[0], Long.parseLong(f[1])),
					"description", feed != null ? feed.description : tag != null ? tag.description : null, "domain", feed != null ? feed.domain : null,
					"twitterstring", feed != null && feed.twitter != null ? "@" + feed.twitter : null));
			}
			out.add(Json.obj("id", Long.parseLong(row[1]), "name", row[4], "type", row[3].isEmpty() ? null : row[3], "streams", streams));
		}
		return Resp.json(200, Json.obj("categoriesCommand", Json.obj("region", r.p("region"), "language", r.p("language")), "categories", out));
	}

	private Resp bootstrap(Req r)
	{
		List<Object> out = new ArrayList<Object>();
		for (String[] row : Catalog.byLang(catalog.lists.get("bootstrap"), 1, r.p("language")))
		{
			List<Object> streams = new ArrayList<Object>();
			for (String ref : row[4].split(" "))
				streams.add(Json.obj("id", Long.parseLong(ref.split("/")[1]), "type", ref.split("/")[0]));
			out.add(Json.obj("name", row[3], "selected", Boolean.parseBoolean(row[2]), "imageURL", r.base() + "/img/boot-" + out.size() + ".png?w=300&h=200", "streams", streams));
		}
		return Resp.json(200, Json.obj("bootstrapEntries", out));
	}

	private Resp stores()
	{
		List<Object> out = new ArrayList<Object>();
		for (String[] row : catalog.lists.get("store"))
			out.add(Json.obj("name", row[1], "displayname", row[2], "icon", "http://images.example/temp/taptustores/" + row[1] + ".png", "examplelocale", row[3]));
		return Resp.json(200, Json.obj("stores", out));
	}

	Resp stores(Req r)
	{
		return r.path.equals("/stores/stores.json") ? stores() : StubServer.unknown(r);
	}

	/*** search ***/

	/** Full search, or with ao=true only the completions of t. */
	private Resp search(Req r)
	{
		String t = r.p("t") == null ? "" : r.p("t").trim();
		String lt = t.toLowerCase();
		List<String> completions = completions(lt, (int) r.l("n", 10));
		if ("true".equals(r.p("ao")))
			return Resp.json(200, Json.obj("autocomplete", completions));
		List<Object> tags = new ArrayList<Object>();
		for (Tag tag : catalog.tags.values())
		{
			if (tag.name.toLowerCase().contains(lt) || tag.description.toLowerCase().contains(lt))
				tags.add(tagEntry(tag.id, tag.name, tag.description, tag.feeds));
		}
		Set<Feed> withArticles = new LinkedHashSet<Feed>();
		for (Feed feed : catalog.feeds.values())
		{
			for (Article a : feed.articles)
			{
				if (!lt.isEmpty() && !a.ad && (a.title.toLowerCase().contains(lt) || a.summary.toLowerCase().contains(lt)))
					withArticles.add(feed);
			}
		}
		if (!withArticles.isEmpty())
			tags.add(tagEntry(0, t, "Based on articles matching \"" + t + "\"", withArticles));
		List<Object> feeds = new ArrayList<Object>();
		for (Feed feed : catalog.feeds.values())
		{
			if (feed.name.toLowerCase().contains(lt) || feed.domain.toLowerCase().contains(lt) || feed.description.toLowerCase().contains(lt))
				feeds.add(feedEntry(r, feed));
		}
		List<Object> social = new ArrayList<Object>();
		for (String type : new String[] { "facebook", "twitter" })
		{
			if (!lt.isEmpty() && type.startsWith(lt))
				social.add(Json.obj("streamId", 0, "streamType", type, "displayName", catalog.title(type, 0)));
		}
		return Resp.json(200, Json.obj("tagstreams", tags, "feedstreams", feeds, "socialstreams", social, "autocomplete", completions, "externalapiproviders",
			Arrays.asList(Json.obj("type", "rss", "imageURL", r.base() + "/img/provider-rss.png?w=32&h=32", "description", "Search the web for feeds"))));
	}

	/** Names of tags and feeds, and words of them and of article titles, that start with lt. */
	private List<String> completions(String lt, int n)
	{
		Set<String> found = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		List<String> names = new ArrayList<String>();
		catalog.tags.values().forEach(tag -> names.add(tag.name));
		catalog.feeds.values().forEach(feed -> names.add(feed.name));
		List<String> texts = new ArrayList<String>(names);
		catalog.articles.values().forEach(a -> texts.add(a.title));
		for (String name : names)
		{
			if (name.toLowerCase().startsWith(lt))
				found.add(name);
		}
		for (String text : texts)
		{
			for (String word : text.split("[^\\p{L}\\p{N}]+"))
			{
				if (word.length() > 2 && word.toLowerCase().startsWith(lt))
					found.add(word.toLowerCase());
			}
		}
		return new ArrayList<String>(found).subList(0, Math.min(n, found.size()));
	}

	private static Map<String, Object> tagEntry(long id, String name, String description, Iterable<Feed> feeds)
	{
		List<Object> list = new ArrayList<Object>();
		for (Feed feed : feeds)
			list.add(Json.obj("id", feed.id, "name", feed.name));
		return Json.obj("id", id, "value", name, "description", description, "feeds", list);
	}

	private static Map<String, Object> feedEntry(Req r, Feed feed)
	{
		return Json.obj("id", feed.id, "name", feed.name, "description", feed.description, "domain", feed.domain, "favIcon", favicon(r, feed),
			"twitterstring", feed.twitter == null ? null : "@" + feed.twitter);
	}

	/** The data set's feeds outside the catalog: path on this server, name, description. */
	List<String[]> external()
	{
		return catalog.lists.get("external");
	}

	/** Feeds outside the catalog: the data set's feed files on this server, or made-up Twitter accounts. */
	private Resp externalSearch(Req r)
	{
		String t = r.p("t") == null ? "" : r.p("t").trim();
		List<Object> out = new ArrayList<Object>();
		if ("twitter".equals(r.p("provider")))
		{
			String handle = t.toLowerCase().replaceAll("[^a-z0-9_]", "");
			if (!handle.isEmpty())
				out.add(Json.obj("name", t, "twitter_handle", handle, "description", "Posts by @" + handle, "data", Json.obj("url", r.base() + "/img/tw-" + handle + ".png?w=96&h=96")));
		}
		else
		{
			for (String[] row : catalog.lists.get("external"))
			{
				boolean added = catalog.feeds.values().stream().anyMatch(feed -> feed.rssUrl.endsWith(row[1]));
				if (!added && (row[2] + " " + row[3]).toLowerCase().contains(t.toLowerCase()))
					out.add(Json.obj("name", row[2], "description", row[3], "domain", r.host, "url", r.base() + row[1]));
			}
		}
		return Resp.json(200, Json.obj("feedstreams", out));
	}

	private Resp tagInfo(Req r, String id)
	{
		Tag tag = id.matches("\\d+") ? catalog.tags.get(Long.parseLong(id)) : null;
		if (tag == null)
			return Resp.json(404, Json.obj("error", "id " + id + " is not a known tag"));
		List<Object> feeds = new ArrayList<Object>();
		tag.feeds.forEach(feed -> feeds.add(feedEntry(r, feed)));
		return Resp.json(200, Json.obj("tagstreams", Arrays.asList(tagEntry(tag.id, tag.name, tag.description, tag.feeds)), "feedstreams", feeds,
			"socialstreams", new ArrayList<Object>(), "autocomplete", new ArrayList<Object>()));
	}

	/*** outside hosts ***/

	/**
	 * short.newsreader.example: "url=<url>" (the same URL keeps its link) or
	 * "streamid=merged/<id>&title=..." gives {"url"}.
	 */
	Resp shorten(Req r)
	{
		String url;
		if (r.p("url") != null)
			url = "http://shortlink.example/" + catalog.shortCode(r.p("url"));
		else if (r.p("streamid") != null && r.p("streamid").startsWith("merged/"))
		{
			String id = r.p("streamid").substring(7);
			if (r.p("title") != null)
				catalog.setMergedTitle(id, r.p("title"));
			url = "http://short.newsreader.example/s" + id;
		}
		else
			return StubServer.unknown(r);
		StubServer.log("shortened " + r.body + " to " + url);
		return Resp.json(200, Json.obj("url", url));
	}

	/** shortlink.example/<code>: a redirect to the URL shortened to it. */
	Resp shortLink(Req r)
	{
		String url = catalog.shortened(r.path.substring(1));
		return url == null ? StubServer.unknown(r) : new Resp(301, "text/html", new byte[0]).at(url);
	}

	/** newsreader.example/stream?id=<article id>: the link the app shares for an article, a redirect to it. */
	Resp itemLink(Req r, String base)
	{
		Article a = r.path.equals("/stream") && r.p("id") != null && r.p("id").matches("\\d+") ? catalog.articles.get(Long.parseLong(r.p("id"))) : null;
		return a == null ? StubServer.unknown(r) : new Resp(301, "text/html", new byte[0]).at(abs(base, a.url));
	}

	/*** web pages and feed files ***/

	private Resp rss(Req r, Feed feed)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + esc(feed.name) + "</title><link>http://"
			+ esc(feed.domain) + "/</link><description>" + esc(feed.description) + "</description>\n");
		for (Article a : feed.articles)
		{
			// The guid holds the bare article id with no isPermaLink="false", which RSS 2.0 by
			// default reads as a permalink URL.
			sb.append("<item><title>" + esc(a.title) + "</title><link>" + esc(abs(r, a.url)) + "</link><guid>" + a.id + "</guid><description>" + esc(a.summary)
				+ "</description><pubDate>" + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(a.date).atOffset(ZoneOffset.UTC)) + "</pubDate></item>\n");
		}
		return Resp.text(200, "application/rss+xml; charset=utf-8", sb.append("</channel></rss>\n").toString());
	}

	/** An article's page; it names its feed's RSS file as <link rel=alternate>. */
	private Resp page(Req r, Article a)
	{
		String link = a.feed == null || a.feed.twitter != null ? ""
			: "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"" + esc(a.feed.name) + "\" href=\"" + esc(abs(r, a.feed.rssUrl)) + "\">";
		return Resp.text(200, "text/html; charset=utf-8", "<html><head><title>" + esc(a.title) + "</title>" + link + "</head><body><h1>" + esc(a.title) + "</h1>\n"
			+ a.summary + "\n</body></html>\n");
	}

	private Resp file(Req r)
	{
		String text = catalog.web(r.path, r.hostHeader);
		if (text == null)
			return StubServer.unknown(r);
		String type = r.path.endsWith(".html") ? "text/html" : text.contains("<feed") ? "application/atom+xml" : "application/rss+xml";
		return Resp.text(200, type + "; charset=utf-8", text);
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
