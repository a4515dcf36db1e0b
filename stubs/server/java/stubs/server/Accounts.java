/*
 * Stand-in, not part of the product: the user-account (sync) part of the app's own server
 * (/api/useraccounts/...) and the OAuth 2 sign-in provider its provider list names (/oauth/...,
 * on this server too). Each account keeps its streams, read articles and bookmarks in memory for
 * the JVM, so a second install that signs in as the same user gets them back.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

final class Accounts
{
	/** One signed-in user of one provider. Times in milliseconds. */
	private static final class Account
	{
		final int id;
		List<Object> streams = new ArrayList<Object>();
		long streamsModDate;
		final Map<Long, Long> readArticles = new LinkedHashMap<Long, Long>();
		long mostRecentReadArticle;
		final LinkedList<Long> bookmarks = new LinkedList<Long>();
		long mostRecentBookmark;
		int udids;

		Account(int id)
		{
			this.id = id;
		}
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Map<String, Account> tokens = new HashMap<String, Account>();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static int lastId;
	private static int lastCode;

	private Accounts()
	{
	}

	@SuppressWarnings("unchecked")
	static synchronized Resp handle(Req r)
	{
		String p = r.path;
		if (p.startsWith("/oauth/"))
			return oauth(r, p.substring(7));
		if (p.equals("/api/useraccounts/providers.json"))
			return providers(r);
		Account a = tokens.get(r.p("provider") + " " + r.p("token"));
		if (a == null)
			return Resp.json(401, Json.obj("error", "token not valid"));
		if (r.l("userid", 0) != 0 && r.l("userid", 0) != a.id)
			return Resp.json(400, Json.obj("error", "userid not found"));
		long now = System.currentTimeMillis();
		switch (p.substring(18))
		{
			case "lastmoddate.json":
				return Resp.json(200, Json.obj("date", now / 1000, "lastModDate", a.streamsModDate / 1000, "mostRecentBookmark", a.mostRecentBookmark,
					"mostRecentReadArticle", a.mostRecentReadArticle));
			case "details.json":
				return details(r, a);
			case "streams.json":
				Object list = JsonIn.parse(String.valueOf(r.p("streams")));
				if (!(list instanceof List))
					return Resp.json(200, Json.obj("error", "streams is not a list"));
				a.streams = (List<Object>) list;
				for (Object s : a.streams)
				{
					if (((Map<String, Object>) s).get("udid") == null)
						((Map<String, Object>) s).put("udid", a.id + "-" + (++a.udids));
				}
				a.streamsModDate = now;
				return Resp.json(200, Json.obj("set", a.streams.size()));
			case "streamsettings.json":
			case "streamid.json":
				return streamChange(r, a, now);
			case "readarticles.json":
				for (String id : r.all("id"))
				{
					if (!a.readArticles.containsKey(Long.valueOf(id)))
					{
						a.readArticles.put(Long.valueOf(id), now);
						a.mostRecentReadArticle = now;
					}
				}
				return Resp.json(200, Json.obj("count", a.readArticles.size()));
			case "bookmarks/add.json":
				List<Object> added = new ArrayList<Object>();
				for (String id : r.all("id"))
				{
					a.bookmarks.remove(Long.valueOf(id));
					a.bookmarks.addFirst(Long.valueOf(id));
					added.add(Long.valueOf(id));
				}
				a.mostRecentBookmark = now;
				return Resp.json(200, Json.obj("added", added));
			case "bookmarks/remove.json":
				a.bookmarks.remove(Long.valueOf(r.l("id", 0)));
				a.mostRecentBookmark = now;
				return Resp.json(200, Json.obj("removed", r.l("id", 0)));
			case "delete.json":
				accounts.values().remove(a);
				tokens.values().removeIf(x -> x == a);
				return Resp.json(200, Json.obj("deleted", true));
			default:
				return StubServer.unknown(r);
		}
	}

	/** One OAuth 2 sign-in provider, "google", whose pages are on this server. */
	private static Resp providers(Req r)
	{
		String base = r.base() + "/oauth/google/";
		return Resp.json(200, Json.obj("serviceproviders", List.of(Json.obj("name", "google", "displayName", "Google", "icon", r.base() + "/img/google.png?w=48&h=48",
			"oauthtype", 2, "consumerKey", "stand-in-client", "consumerSecret", "stand-in-secret", "requestUrl", "", "accessUrl", base + "token", "authorizeUrl",
			base + "authorize", "scope", "profile"))));
	}

	/**
	 * authorize: without "user" a sign-in form (user name), which sends the same query with "user";
	 * with it a redirect to redirect_uri with a one-time code. token: the code (POST) for an access
	 * token of that user.
	 */
	private static Resp oauth(Req r, String rest)
	{
		String provider = rest.substring(0, Math.max(0, rest.indexOf('/')));
		if (rest.endsWith("/authorize"))
		{
			String redirect = r.p("redirect_uri");
			if (redirect == null || r.p("client_id") == null)
				return Resp.text(400, "text/html", "<html>redirect_uri and client_id are required</html>");
			String user = r.p("user");
			if (user == null || user.isEmpty())
			{
				StringBuilder form = new StringBuilder("<html><title>Sign in</title><form method=get>");
				for (Map.Entry<String, List<String>> e : r.params.entrySet())
					form.append("<input type=hidden name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue().get(0).replace("\"", "&quot;")).append("\">");
				return Resp.text(200, "text/html; charset=utf-8", form.append("User <input name=user> <input type=submit></form></html>").toString());
			}
			String code = "code" + (++lastCode);
			codes.put(code, provider + " " + user);
			// The redirect carries only the code. A state sent to authorize is not returned, and
			// response_type is not checked, unlike OAuth 2, which sends state back whenever the
			// request had one.
			return new Resp(302, "text/html", new byte[0]).at(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
		}
		if (rest.endsWith("/token"))
		{
			// Codes are single-use, as in OAuth 2, since remove takes the code out even when
			// grant_type then fails. Unlike OAuth 2, the client's id and secret are not checked,
			// and neither is a match with the redirect_uri given at authorize.
			String key = codes.remove(String.valueOf(r.p("code")));
			if (key == null || !"authorization_code".equals(r.p("grant_type")))
				return Resp.json(400, Json.obj("error", "invalid_grant"));
			Account a = accounts.get(key);
			if (a == null)
				accounts.put(key, a = new Account(++lastId));
			String token = "token" + lastCode + "-" + a.id;
			tokens.put(provider + " " + token, a);
			// No expires_in or refresh_token is sent, and a token stays valid until its account is
			// deleted.
			return Resp.json(200, Json.obj("access_token", token, "token_type", "bearer"));
		}
		return StubServer.unknown(r);
	}

	private static Resp details(Req r, Account a)
	{
		Map<String, Object> user = Json.obj("id", a.id);
		if ("1".equals(r.p("streams")))
			user.put("streams", a.streams);
		if ("1".equals(r.p("readArticles")))
		{
			long since = r.l("readArticlesSince", 0);
			List<Object> read = new ArrayList<Object>();
			for (Map.Entry<Long, Long> e : a.readArticles.entrySet())
			{
				if (e.getValue() > since)
					read.add(Json.obj("articleId", e.getKey(), "createDate", e.getValue()));
			}
			user.put("readArticles", read);
		}
		if ("1".equals(r.p("bookmarks")))
			user.put("bookmarks", new ArrayList<Object>(a.bookmarks));
		return Resp.json(200, Json.obj("user", user));
	}

	/**
	 * streamsettings.json (udid, settings) and streamid.json (udid, type, streamId). The stream's
	 * udid is the form field; the query's "udid" is the device's.
	 */
	@SuppressWarnings("unchecked")
	private static Resp streamChange(Req r, Account a, long now)
	{
		List<String> udids = r.all("udid");
		for (Object o : a.streams)
		{
			Map<String, Object> s = (Map<String, Object>) o;
			if (!udids.isEmpty() && String.valueOf(s.get("udid")).equals(udids.get(udids.size() - 1)))
			{
				if (r.p("settings") != null)
					s.put("settings", JsonIn.parse(r.p("settings")));
				else
				{
					s.put("type", r.p("type"));
					s.put("streamId", r.l("streamId", 0));
				}
				a.streamsModDate = now;
				return Resp.json(200, r.p("settings") != null ? Json.obj("put", true) : Json.obj("date", now / 1000));
			}
		}
		return Resp.json(r.p("settings") != null ? 404 : 200, Json.obj("error", "udid not found"));
	}

	/** A small JSON reader for the uploaded stream list: objects, lists, strings, numbers, literals. */
	private static final class JsonIn
	{
		private final String s;
		private int i;

		private JsonIn(String s)
		{
			this.s = s;
		}

		static Object parse(String s)
		{
			try
			{
				return new JsonIn(s).value();
			}
			catch (RuntimeException e)
			{
				// Malformed input gives null rather than an error, and some text that is not JSON
				// is still read: whatever character stands where a ':' belongs is skipped over.
				return null;
			}
		}

		private Object value()
		{
			skip();
			char c = s.charAt(i);
			if (c == '{')
			{
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				while (skip() != '}')
				{
					String name = (String) value();
					skip();
					i++; // ':'
					map.put(name, value());
					if (skip() == ',')
						i++;
				}
				i++;
				return map;
			}
			if (c == '[')
			{
				List<Object> list = new ArrayList<Object>();
				i++;
				while (skip() != ']')
				{
					list.add(value());
					if (skip() == ',')
						i++;
				}
				i++;
				return list;
			}
			if (c == '"')
			{
				StringBuilder sb = new StringBuilder();
				while ((c = s.charAt(++i)) != '"')
				{
					if (c == '\\')
					{
						c = s.charAt(++i);
						if (c == 'u')
						{
							c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						}
						else if (c == 'n')
							c = '\n';
						else if (c == 't')
							c = '\t';
					}
					sb.append(c);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\t\r".indexOf(s.charAt(i)) < 0)
				i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private char skip()
		{
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}
	}
}
