/*
 * Stand-in, not part of the product: the data set of the stand-in server (feeds, tags, articles and
 * store data from stubs/server/data) plus what it learns while running (merged streams, crawled and
 * Twitter feeds, articles for linked URLs, short links), which it keeps in
 * target/stub-server/state.properties.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Catalog
{
	static final Comparator<Article> NEWEST_FIRST = Comparator.comparingLong((Article a) -> a.date).thenComparingLong(a -> a.id).reversed();
	private static final Pattern FILTER = Pattern.compile("\\(filter\\s*\\(search\\s*\"([^\"]*)\"\\)([^()]*)\\)");
	private static final Pattern FEED = Pattern.compile("\\(feed\\s+(\\d+)\\)|feed:(\\d+)");
	private static final Pattern DATE = Pattern.compile("\\{(date|isodate):(\\d+)\\}");
	static final Pattern CATALOG_RSS = Pattern.compile("/rss/feed/(\\d+)\\.xml");
	static final Pattern ARTICLE_PAGE = Pattern.compile("/pages/a/(\\d+)\\.html");

	/** Article dates count back from this moment, so "newest" paging sees a stable list. */
	final long loaded = System.currentTimeMillis() / 1000;
	final Map<Long, Feed> feeds = new LinkedHashMap<Long, Feed>();
	final Map<Long, Tag> tags = new LinkedHashMap<Long, Tag>();
	final Map<Long, Article> articles = new HashMap<Long, Article>();
	/** The other lines of catalog.txt by their first field: category, featured, bootstrap, store, external. */
	final Map<String, List<String[]>> lists = new HashMap<String, List<String[]>>();
	private final File data;
	private final File stateFile;
	private final Properties state = new Properties();
	private long nextFeedId = 20000;
	private long nextRemoteId = 90000000;
	private long nextMergedId = 1000;

	static final class Feed
	{
		long id;
		String domain;
		String name;
		String description = "";
		/** "/rss/feed/<id>.xml" for catalog feeds, the crawled URL for others. */
		String rssUrl;
		String twitter;
		final List<Article> articles = new ArrayList<Article>();
	}

	static final class Tag
	{
		long id;
		String name;
		String description;
		final List<Feed> feeds = new ArrayList<Feed>();
	}

	static final class Article
	{
		long id;
		long date;
		Feed feed;
		String title;
		String summary;
		/** Absolute, or a path on this server. */
		String url;
		int width;
		int height;
		boolean ad;
	}

	Catalog(File data, File stateFile) throws IOException
	{
		this.data = data;
		this.stateFile = stateFile;
		for (String[] f : rows("catalog.txt"))
		{
			if (f[0].equals("feed"))
			{
				Feed feed = new Feed();
				feed.id = Long.parseLong(f[1]);
				feed.domain = f[2];
				feed.name = f[3];
				feed.description = f[4];
				feed.twitter = f.length > 5 ? f[5] : null;
				feed.rssUrl = "/rss/feed/" + feed.id + ".xml";
				feeds.put(feed.id, feed);
			}
			else if (f[0].equals("tag"))
			{
				Tag tag = new Tag();
				tag.id = Long.parseLong(f[1]);
				for (String id : f[2].split(","))
					tag.feeds.add(feeds.get(Long.parseLong(id)));
				tag.name = f[3];
				tag.description = f[4];
				tags.put(tag.id, tag);
			}
			else
				lists.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(f);
		}
		// ids and dates are unique: the line number is subtracted from the hour
		int line = 0;
		for (String[] f : rows("articles.txt"))
		{
			Article a = new Article();
			a.id = 500000 + ++line;
			a.feed = feeds.get(Long.parseLong(f[1]));
			a.date = loaded - Long.parseLong(f[2]) * 3600 - line;
			if (!f[3].isEmpty())
			{
				a.width = Integer.parseInt(f[3].split("x")[0]);
				a.height = Integer.parseInt(f[3].split("x")[1]);
			}
			a.ad = f[0].equals("ad");
			a.title = f[4];
			a.summary = f[5];
			a.url = "/pages/a/" + a.id + ".html";
			add(a);
		}
		if (stateFile.isFile())
		{
			try (InputStream in = new FileInputStream(stateFile))
			{
				state.load(in);
			}
		}
		for (String key : sortedKeys())
		{
			long id = Long.parseLong(key.substring(key.indexOf('.') + 1));
			String[] v = state.getProperty(key).split("\t", -1);
			if (key.startsWith("merged."))
				nextMergedId = Math.max(nextMergedId, id + 1);
			else if (key.startsWith("feed.") && v[0].equals("rss"))
				readFeed(id, v[1], v[2]);
			else if (key.startsWith("feed."))
				makeTwitterFeed(id, v[1]);
			else if (key.startsWith("remote."))
				makeRemote(id, v[0]);
		}
	}

	private List<String[]> rows(String file) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
		{
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	private List<String> sortedKeys()
	{
		List<String> keys = new ArrayList<String>(state.stringPropertyNames());
		keys.removeIf(k -> !k.matches("(merged|feed|remote)\\.\\d+"));
		keys.sort(Comparator.comparingLong(k -> Long.parseLong(k.substring(k.indexOf('.') + 1))));
		return keys;
	}

	private void save()
	{
		stateFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(stateFile))
		{
			state.store(out, "stand-in server: merged streams, added feeds, linked URLs");
		}
		catch (IOException e)
		{
			StubServer.log("cannot save " + stateFile + ": " + e);
		}
	}

	private void add(Article a)
	{
		articles.put(a.id, a);
		if (a.feed != null)
		{
			a.feed.articles.add(a);
			a.feed.articles.sort(NEWEST_FIRST);
		}
	}

	/** Rows whose column col is lang, else those for "en". */
	static List<String[]> byLang(List<String[]> rows, int col, String lang)
	{
		for (String l : new String[] { lang, "en" })
		{
			List<String[]> found = new ArrayList<String[]>();
			for (String[] row : rows)
			{
				if (row[col].equals(l))
					found.add(row);
			}
			if (!found.isEmpty())
				return found;
		}
		return rows;
	}

	/** The title of "type/id", or null when there is no such stream. */
	String title(String type, long id)
	{
		switch (type)
		{
			case "feed":
				return feeds.containsKey(id) ? feeds.get(id).name : null;
			case "tag":
				return tags.containsKey(id) ? tags.get(id).name : null;
			case "facebook":
				return "Facebook";
			case "twitter":
				return "Twitter";
			case "linkedin":
				return "LinkedIn";
			case "sinaweibo":
				return "Sina Weibo";
			case "renren":
				return "RenRen";
			default:
				return null;
		}
	}

	/*** merged streams ***/

	/** Articles of "(or (feed N) (filter (search "t") feed:N ...))"; feeds gets the feeds named. */
	List<Article> merged(String expr, Set<Feed> components)
	{
		Set<Article> found = new LinkedHashSet<Article>();
		Matcher m = FILTER.matcher(expr);
		StringBuffer rest = new StringBuffer();
		while (m.find())
		{
			String term = m.group(1).toLowerCase();
			for (Feed feed : feedsIn(m.group(2), components))
			{
				for (Article a : feed.articles)
				{
					if (a.title.toLowerCase().contains(term) || a.summary.toLowerCase().contains(term))
						found.add(a);
				}
			}
			m.appendReplacement(rest, "");
		}
		m.appendTail(rest);
		for (Feed feed : feedsIn(rest.toString(), components))
			found.addAll(feed.articles);
		List<Article> list = new ArrayList<Article>(found);
		list.sort(NEWEST_FIRST);
		return list;
	}

	private List<Feed> feedsIn(String expr, Set<Feed> components)
	{
		List<Feed> list = new ArrayList<Feed>();
		Matcher m = FEED.matcher(expr);
		while (m.find())
		{
			Feed feed = feeds.get(Long.parseLong(m.group(1) != null ? m.group(1) : m.group(2)));
			if (feed != null)
			{
				list.add(feed);
				components.add(feed);
			}
		}
		return list;
	}

	/** The numeric id kept for expr, allocated on first use. */
	synchronized String shortenedId(String expr)
	{
		for (String key : sortedKeys())
		{
			if (key.startsWith("merged.") && state.getProperty(key).equals(expr))
				return key.substring(7);
		}
		String id = "" + nextMergedId++;
		state.setProperty("merged." + id, expr);
		save();
		return id;
	}

	/** The expression for a shortened id, or null. */
	synchronized String expression(String shortenedId)
	{
		return state.getProperty("merged." + shortenedId);
	}

	/** The title the shortener was given for a merged stream, or null. */
	synchronized String mergedTitle(String shortenedId)
	{
		return state.getProperty("title." + shortenedId);
	}

	synchronized void setMergedTitle(String shortenedId, String title)
	{
		state.setProperty("title." + shortenedId, title);
		save();
	}

	/*** short links ***/

	/** The code of url's short link, allocated on first use. */
	synchronized String shortCode(String url)
	{
		int n = 1000;
		for (String key : state.stringPropertyNames())
		{
			if (key.startsWith("short.") && state.getProperty(key).equals(url))
				return key.substring(6);
			if (key.startsWith("short."))
				n++;
		}
		String code = Integer.toString(n + 1, 36);
		state.setProperty("short." + code, url);
		save();
		return code;
	}

	/** The URL shortened to code, or null. */
	synchronized String shortened(String code)
	{
		return state.getProperty("short." + code);
	}

	/*** feeds added by URL or Twitter handle ***/

	/** The feed read from a feed URL on this server (null if it is none); known URLs keep their feed. */
	synchronized Feed crawl(String url, String name)
	{
		URI uri = uri(url);
		if (uri == null || uri.getPath() == null)
			return null;
		Matcher m = CATALOG_RSS.matcher(uri.getPath());
		if (m.matches())
			return feeds.get(Long.parseLong(m.group(1)));
		for (Feed feed : feeds.values())
		{
			if (url.equals(feed.rssUrl))
				return feed;
		}
		Feed feed = readFeed(nextFeedId, url, name == null ? "" : name);
		if (feed != null)
		{
			state.setProperty("feed." + feed.id, "rss\t" + url + "\t" + (name == null ? "" : name));
			save();
		}
		return feed;
	}

	private Feed readFeed(long id, String url, String name)
	{
		URI uri = uri(url);
		String xml = uri == null ? null : web(uri.getPath(), uri.getRawAuthority());
		if (xml == null)
			return null;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();
			boolean atom = root.getTagName().equals("feed");
			Feed feed = new Feed();
			feed.id = id;
			feed.rssUrl = url;
			feed.domain = uri.getHost();
			feed.name = name.isEmpty() ? text(root, "title") : name;
			feed.description = text(root, atom ? "subtitle" : "description");
			nextFeedId = Math.max(nextFeedId, id + 1);
			NodeList items = doc.getElementsByTagName(atom ? "entry" : "item");
			for (int i = 0; i < items.getLength(); i++)
			{
				Element e = (Element) items.item(i);
				Article a = new Article();
				a.id = id * 1000 + i + 1;
				a.feed = feed;
				a.title = text(e, "title");
				a.url = atom ? ((Element) e.getElementsByTagName("link").item(0)).getAttribute("href") : text(e, "link");
				a.summary = text(e, atom ? "summary" : "description");
				a.date = date(text(e, atom ? "updated" : "pubDate"), loaded - i * 3600);
				add(a);
			}
			feeds.put(id, feed);
			return feed;
		}
		catch (Exception e)
		{
			StubServer.log("cannot read feed " + url + ": " + e);
			return null;
		}
	}

	private static String text(Element parent, String tag)
	{
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	private static long date(String s, long fallback)
	{
		for (DateTimeFormatter format : new DateTimeFormatter[] { DateTimeFormatter.RFC_1123_DATE_TIME, DateTimeFormatter.ISO_OFFSET_DATE_TIME })
		{
			try
			{
				return ZonedDateTime.parse(s, format).toEpochSecond();
			}
			catch (Exception e)
			{
				// next format
			}
		}
		return fallback;
	}

	/** The feed of a Twitter account, made up on first request. */
	synchronized Feed twitterFeed(String handle)
	{
		for (Feed feed : feeds.values())
		{
			if (handle.equalsIgnoreCase(feed.twitter))
				return feed;
		}
		Feed feed = makeTwitterFeed(nextFeedId++, handle);
		state.setProperty("feed." + feed.id, "twitter\t" + handle);
		save();
		return feed;
	}

	private Feed makeTwitterFeed(long id, String handle)
	{
		Feed feed = new Feed();
		feed.id = id;
		feed.twitter = handle;
		feed.name = "@" + handle;
		feed.domain = "twitter.com";
		feed.description = "Posts by @" + handle;
		feed.rssUrl = "twitter:" + handle;
		feeds.put(id, feed);
		nextFeedId = Math.max(nextFeedId, id + 1);
		for (int i = 1; i <= 5; i++)
		{
			Article a = new Article();
			a.id = id * 1000 + i;
			a.feed = feed;
			a.date = loaded - i * 7200 - id % 60;
			a.title = "Post " + i + " from @" + handle;
			a.summary = "";
			a.url = "/pages/a/" + a.id + ".html";
			add(a);
		}
		return feed;
	}

	/*** linked URLs ***/

	/** The article for a URL: a known one, else one made from the local page or the bare URL. */
	/** A new article in a feed, dated now, as the feed's site would publish it (kept in memory only). */
	synchronized Article publish(long feedId, String title)
	{
		Article a = new Article();
		a.id = 80000000 + articles.size();
		a.feed = feeds.get(feedId);
		// the feed's newest article, even when two are published within one second
		a.date = Math.max(System.currentTimeMillis() / 1000, a.feed.articles.isEmpty() ? 0 : a.feed.articles.get(0).date + 1);
		a.title = title;
		a.summary = "<p>" + title + "</p>";
		a.url = "/pages/a/" + a.id + ".html";
		add(a);
		return a;
	}

	synchronized Article remote(String url)
	{
		URI uri = uri(url);
		Matcher m = ARTICLE_PAGE.matcher(uri == null || uri.getPath() == null ? "" : uri.getPath());
		if (m.matches() && articles.containsKey(Long.parseLong(m.group(1))))
			return articles.get(Long.parseLong(m.group(1)));
		for (Article a : articles.values())
		{
			if (url.equals(a.url))
				return a;
		}
		Article a = makeRemote(nextRemoteId, url);
		state.setProperty("remote." + a.id, url);
		save();
		return a;
	}

	private Article makeRemote(long id, String url)
	{
		URI uri = uri(url);
		String page = uri == null || uri.getPath() == null || !uri.getPath().startsWith("/pages/") ? null : web(uri.getPath(), uri.getRawAuthority());
		Article a = new Article();
		a.id = id;
		a.url = url;
		a.date = System.currentTimeMillis() / 1000;
		if (page != null)
		{
			a.title = between(page, "<title>", "</title>", url);
			a.summary = between(page, "<body>", "</body>", page).replaceFirst("(?s)<h1>.*?</h1>", "").trim();
		}
		else
		{
			a.title = uri != null && uri.getHost() != null ? uri.getHost() : url;
			a.summary = "<p>" + url + "</p>";
		}
		nextRemoteId = Math.max(nextRemoteId, id + 1);
		add(a);
		return a;
	}

	private static String between(String s, String start, String end, String fallback)
	{
		int i = s.indexOf(start);
		int j = s.indexOf(end, i + 1);
		return i < 0 || j < 0 ? fallback : s.substring(i + start.length(), j);
	}

	/*** files under data/web ***/

	/**
	 * A file of data/web, with "{host}" replaced by authority and "{date:N}" / "{isodate:N}" by the
	 * time N hours before the data was loaded; null if there is none.
	 */
	String web(String path, String authority)
	{
		File file = new File(data, "web" + path);
		if (path == null || path.contains("..") || !file.isFile())
			return null;
		try
		{
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{host}", authority);
			Matcher m = DATE.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find())
			{
				Instant t = Instant.ofEpochSecond(loaded - Long.parseLong(m.group(2)) * 3600);
				m.appendReplacement(sb, m.group(1).equals("date") ? DateTimeFormatter.RFC_1123_DATE_TIME.format(t.atOffset(ZoneOffset.UTC)) : t.toString());
			}
			m.appendTail(sb);
			return sb.toString();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static URI uri(String url)
	{
		try
		{
			return new URI(url);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
