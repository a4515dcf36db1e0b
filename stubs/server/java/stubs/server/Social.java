/*
 * Stand-in, not part of the product: replaces the social networks' servers the app calls (Twitter,
 * Facebook, LinkedIn, Sina Weibo, RenRen, Tencent Weibo) with just the endpoints the code names: their
 * OAuth 1 and OAuth 2 sign-in (which signs in one stand-in user without asking), the user's profile,
 * the timeline, posting, comments and likes. Timelines come from data/social.txt and from what was
 * posted; likes and comments are counted. A call with a token this stand-in did not issue gets the
 * network's "invalid token" answer.
 */
package stubs.server;

import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Social
{
	/** The signed-in user of every network. */
	static final String ME_ID = "4242";
	static final String ME_HANDLE = "samreader";
	static final String ME_NAME = "Sam Reader";

	private static final long START = System.currentTimeMillis() / 1000L * 1000L;
	private static final Map<String, List<Post>> timelines = new HashMap<String, List<Post>>();
	private static final Map<String, String> callbacks = new HashMap<String, String>();
	private static final Map<String, String> grants = new HashMap<String, String>();
	private static final Set<String> tokens = new HashSet<String>();
	private static long nextId = 1000;

	private Social()
	{
	}

	/** One post of a timeline; the newest is first in its list. */
	static final class Post
	{
		long id;
		long time;
		String author;
		String name;
		String text;
		String link;
		int likes;
		boolean liked;
		final List<String[]> comments = new ArrayList<String[]>();
	}

	/** The answer of a social host, or null when the host is none of them. */
	static synchronized Resp handle(Req r)
	{
		load();
		switch (r.host)
		{
			case "api.twitter.com":
				return twitter(r);
			case "www.facebook.com":
			case "graph.facebook.com":
			case "api.facebook.com":
				return facebook(r);
			case "api.linkedin.com":
			case "www.linkedin.com":
				return linkedin(r);
			case "api.weibo.com":
			case "c.api.weibo.com":
				return weibo(r);
			case "graph.renren.com":
			case "api.renren.com":
				return renren(r);
			case "open.t.qq.com":
				return tencent(r);
			case "resources.app.example":
			case "resources.webapp.example":
				return r.path.matches("/embed/sinaweibo/\\w+\\.html") ? embedded(r) : null;
			default:
				return null;
		}
	}

	// ---- Twitter (OAuth 1, API v1) ----

	private static Resp twitter(Req r)
	{
		if (r.path.startsWith("/oauth/"))
			return oauth1(r, "/oauth/request_token", "/oauth/authorize", "/oauth/access_token");
		// Only whether this server issued the token is checked, and the OAuth 1 signature is never
		// verified; Twitter and LinkedIn reject a request whose signature does not match the
		// consumer and token secrets.
		if (!tokens.contains(oauth(r, "oauth_token")))
			return Resp.json(401, Json.obj("error", "Could not authenticate you", "request", r.path));
		List<Post> posts = timelines.get("twitter");
		if (r.path.equals("/1/account/verify_credentials.json"))
			return Resp.json(200, Json.obj("id", Long.parseLong(ME_ID), "screen_name", ME_HANDLE, "name", ME_NAME,
					"profile_image_url", "http://images.example/twitter/" + ME_HANDLE + "_normal.png"));
		if (r.path.equals("/1/statuses/home_timeline.json"))
		{
			List<Object> list = new ArrayList<Object>();
			for (Post p : page(posts, r.l("since_id", 0), r.l("max_id", Long.MAX_VALUE), (int) r.l("count", 20)))
				list.add(tweet(p));
			return Resp.json(200, list);
		}
		if (r.path.equals("/1/statuses/update.json") && r.p("status") != null)
			return Resp.json(200, tweet(post("twitter", ME_HANDLE, ME_NAME, r.p("status"))));
		Matcher m = Pattern.compile("/1/statuses/retweet/(\\d+)\\.json").matcher(r.path);
		if (m.matches())
		{
			Post original = find(posts, Long.parseLong(m.group(1)));
			if (original == null)
				return Resp.json(404, Json.obj("error", "No status found with that ID."));
			return Resp.json(200, tweet(post("twitter", ME_HANDLE, ME_NAME, "RT @" + original.author + ": " + original.text)));
		}
		return StubServer.unknown(r);
	}

	private static Map<String, Object> tweet(Post p)
	{
		List<Object> urls = new ArrayList<Object>();
		if (p.link != null)
			urls.add(Json.obj("url", p.link, "expanded_url", p.link));
		return Json.obj("id", p.id, "created_at", date("EEE MMM dd HH:mm:ss Z yyyy", p.time), "text", p.text.replace("&", "&amp;"),
				"user", Json.obj("screen_name", p.author, "name", p.name, "protected", false,
						"profile_image_url", "http://images.example/twitter/" + p.author + "_normal.png"),
				"entities", Json.obj("urls", urls));
	}

	// ---- Facebook (OAuth 2, Graph API) ----

	private static Resp facebook(Req r)
	{
		if (r.path.equals("/dialog/oauth"))
			return authorize(r, "");
		if (r.path.equals("/oauth/access_token"))
		{
			String token = grant(r);
			// The expires value is only reported: tokens issued here stay valid for the life of
			// the process, while Facebook's stop working once that many seconds have passed.
			return token == null ? Resp.json(400, Json.obj("error", Json.obj("type", "OAuthException", "message", "Invalid verification code")))
					: Resp.text(200, "text/plain", "access_token=" + token + "&expires=5183999");
		}
		if (!tokens.contains(r.p("access_token")))
			return Resp.json(400, Json.obj("error", Json.obj("type", "OAuthException", "message", "Invalid OAuth access token.")));
		List<Post> posts = timelines.get("facebook");
		if (r.path.equals("/me"))
			return Resp.json(200, Json.obj("id", ME_ID, "name", ME_NAME));
		if (r.path.equals("/me/home"))
		{
			List<Object> data = new ArrayList<Object>();
			long since = r.l("since", 0);
			long until = r.l("until", Long.MAX_VALUE);
			for (Post p : posts)
			{
				if (p.time / 1000L > since && p.time / 1000L <= until && data.size() < r.l("limit", 25))
					data.add(fbPost(p));
			}
			return Resp.json(200, Json.obj("data", data));
		}
		if (r.path.equals("/me/feed") && r.p("message") != null)
		{
			Post p = post("facebook", ME_ID, ME_NAME, r.p("message"));
			p.link = r.p("link");
			return Resp.json(200, Json.obj("id", ME_ID + "_" + p.id));
		}
		Matcher m = Pattern.compile("/(\\d+)_(\\d+)/(comments|likes)").matcher(r.path);
		if (m.matches() && find(posts, Long.parseLong(m.group(2))) != null)
		{
			Post p = find(posts, Long.parseLong(m.group(2)));
			if (m.group(3).equals("comments"))
			{
				p.comments.add(new String[] { ME_ID, ME_NAME, r.p("message"), "" + System.currentTimeMillis() });
				return Resp.json(200, Json.obj("id", m.group(1) + "_" + m.group(2) + "_" + p.comments.size()));
			}
			like(p, !"delete".equals(r.p("method")));
			return Resp.text(200, "text/plain", "true");
		}
		return StubServer.unknown(r);
	}

	private static Map<String, Object> fbPost(Post p)
	{
		List<Object> likers = new ArrayList<Object>();
		if (p.liked)
			likers.add(Json.obj("id", ME_ID, "name", ME_NAME));
		List<Object> comments = new ArrayList<Object>();
		for (String[] c : p.comments)
			comments.add(Json.obj("id", p.id + "_" + (comments.size() + 1), "from", Json.obj("id", c[0], "name", c[1]), "message", c[2],
					"created_time", date("yyyy-MM-dd'T'HH:mm:ssZ", Long.parseLong(c[3]))));
		return Json.obj("id", p.author + "_" + p.id, "from", Json.obj("id", p.author, "name", p.name), "message", p.text,
				"type", p.link != null ? "link" : "status", "link", p.link, "created_time", date("yyyy-MM-dd'T'HH:mm:ssZ", p.time),
				"likes", Json.obj("count", p.likes, "data", likers), "comments", Json.obj("count", comments.size(), "data", comments));
	}

	// ---- LinkedIn (OAuth 1, XML API v1) ----

	private static Resp linkedin(Req r)
	{
		if (r.path.startsWith("/uas/oauth/"))
			return oauth1(r, "/uas/oauth/requestToken", "/uas/oauth/authorize", "/uas/oauth/accessToken");
		if (!tokens.contains(oauth(r, "oauth_token")))
			return xml(401, "<error><status>401</status><message>[unauthorized]. Invalid token</message></error>");
		List<Post> posts = timelines.get("linkedin");
		if (r.path.startsWith("/v1/people/~:"))
			return xml(200, "<person><id>" + ME_ID + "</id><first-name>Sam</first-name><last-name>Reader</last-name>"
					+ "<picture-url>http://images.example/linkedin/me.png</picture-url></person>");
		if (r.path.equals("/v1/people/~/network/updates"))
		{
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (Post p : posts)
			{
				if (p.time > r.l("after", 0) && p.time < r.l("before", Long.MAX_VALUE) && count++ < r.l("count", 10))
					sb.append(liUpdate(p));
			}
			return xml(200, "<updates total=\"" + count + "\">" + sb + "</updates>");
		}
		if (r.path.equals("/v1/people/~/current-status") && r.method.equals("PUT"))
		{
			post("linkedin", ME_ID, ME_NAME, unescape(tag(r.body, "current-status")));
			return new Resp(204, "text/xml", new byte[0]);
		}
		if (r.path.equals("/v1/people/~/shares"))
		{
			post("linkedin", ME_ID, ME_NAME, unescape(tag(r.body, "comment"))).link = unescape(tag(r.body, "submitted-url"));
			return xml(201, "<update><update-key>SHARE</update-key></update>");
		}
		Matcher m = Pattern.compile("/v1/people/~/network/updates/key=(.+)/(update-comments|is-liked)").matcher(r.path);
		Post p = m.matches() ? find(posts, key(m.group(1))) : null;
		if (p != null)
		{
			if (m.group(2).equals("update-comments"))
				p.comments.add(new String[] { ME_ID, ME_NAME, unescape(tag(r.body, "comment")), "" + System.currentTimeMillis() });
			else
				like(p, "true".equals(tag(r.body, "is-liked")));
			return new Resp(201, "text/xml", new byte[0]);
		}
		return StubServer.unknown(r);
	}

	private static String liUpdate(Post p)
	{
		StringBuilder comments = new StringBuilder();
		for (String[] c : p.comments)
		{
			comments.append("<update-comment><comment>" + escape(c[2]) + "</comment><timestamp>" + c[3] + "</timestamp><person><id>" + c[0]
					+ "</id><first-name>" + escape(c[1].split(" ")[0]) + "</first-name><last-name>" + escape(c[1].split(" ")[1])
					+ "</last-name></person></update-comment>");
		}
		String[] name = p.name.split(" ");
		return "<update><timestamp>" + p.time + "</timestamp><update-key>UNIU-" + p.author + "-" + p.id + "-SHARE</update-key>"
				+ "<update-type>STAT</update-type><update-content><person><id>" + p.author + "</id><first-name>" + escape(name[0])
				+ "</first-name><last-name>" + escape(name[1]) + "</last-name><current-status>" + escape(p.text)
				+ "</current-status><picture-url>http://images.example/linkedin/" + p.author + ".png</picture-url>"
				+ "<site-standard-profile-request><url>http://www.linkedin.com/profile?viewProfile=&amp;key=" + p.author
				+ "</url></site-standard-profile-request></person></update-content><is-commentable>true</is-commentable>"
				+ "<is-likable>true</is-likable><is-liked>" + p.liked + "</is-liked><num-likes>" + p.likes + "</num-likes>"
				+ "<update-comments total=\"" + p.comments.size() + "\">" + comments + "</update-comments></update>";
	}

	/** The post id inside an update key "UNIU-author-id-SHARE". */
	private static long key(String key)
	{
		try
		{
			String[] parts = URLDecoder.decode(key, "UTF-8").split("-");
			return Long.parseLong(parts[parts.length - 2]);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	// ---- Sina Weibo (OAuth 2, API v2) ----

	private static Resp weibo(Req r)
	{
		if (r.path.equals("/oauth2/authorize"))
			return authorize(r, "");
		if (r.path.equals("/oauth2/access_token"))
			return token(r, Json.obj("uid", ME_ID));
		if (!tokens.contains(r.p("access_token")))
			return Resp.json(401, Json.obj("error", "invalid_access_token", "error_code", 21332, "request", r.path));
		List<Post> posts = timelines.get("sinaweibo");
		if (r.path.equals("/2/account/get_uid.json"))
			return Resp.json(200, Json.obj("uid", Long.parseLong(ME_ID)));
		if (r.path.equals("/2/users/show.json"))
		{
			for (Post p : posts)
			{
				if (p.author.equals(r.p("screen_name")))
					return Resp.json(200, weiboUser(p.author, p.name));
			}
			// A screen_name that no post carries gets the signed-in user's profile here, where
			// Weibo would answer with an error.
			return Resp.json(200, weiboUser(ME_HANDLE, ME_NAME));
		}
		if (r.path.equals("/2/friendships/friends.json"))
		{
			// Weibo lists the accounts the user follows; here the list is only the other authors
			// found on the loaded timeline, in first-seen order.
			Map<String, Object> users = new java.util.LinkedHashMap<String, Object>();
			for (Post p : posts)
			{
				if (!p.author.equals(ME_HANDLE))
					users.put(p.author, weiboUser(p.author, p.name));
			}
			return Resp.json(200, Json.obj("users", new ArrayList<Object>(users.values()), "total_number", users.size()));
		}
		if (r.path.matches("/2/statuses/(friends|user)_timeline\\.json"))
		{
			// a user's own timeline: the account's, or the one named by screen_name
			String user = r.path.contains("user_") ? (r.p("screen_name") != null ? r.p("screen_name") : ME_HANDLE) : null;
			List<Object> list = new ArrayList<Object>();
			for (Post p : posts)
			{
				if (p.id > r.l("since_id", 0) && p.id <= r.l("max_id", Long.MAX_VALUE) && list.size() < r.l("count", 20)
						&& (user == null || p.author.equals(user)))
					list.add(weiboStatus(p));
			}
			return Resp.json(200, Json.obj("statuses", list, "total_number", list.size()));
		}
		if (r.path.equals("/2/statuses/update.json") || r.path.equals("/2/statuses/upload.json"))
		{
			String text = r.p("status") != null ? r.p("status") : multipartField(r.body, "status");
			// Only the status text is taken from an upload; the attached picture is dropped, while
			// Weibo attaches it to the new status.
			return Resp.json(200, weiboStatus(post("sinaweibo", ME_HANDLE, ME_NAME, text)));
		}
		if (r.path.equals("/2/statuses/repost.json"))
		{
			Post original = find(posts, r.l("id", -1));
			if (original == null)
				return Resp.json(400, Json.obj("error", "target weibo does not exist!", "error_code", 20101));
			Post p = post("sinaweibo", ME_HANDLE, ME_NAME, r.p("status") != null ? r.p("status") : "转发微博");
			Map<String, Object> status = weiboStatus(p);
			status.put("retweeted_status", weiboStatus(original));
			return Resp.json(200, status);
		}
		return StubServer.unknown(r);
	}

	private static Map<String, Object> weiboStatus(Post p)
	{
		// reposts_count is always 0 here, even after repost.json has reposted the status, while
		// Weibo reports the real number of reposts.
		return Json.obj("id", p.id, "created_at", date("EEE MMM dd HH:mm:ss Z yyyy", p.time), "text", p.text,
				"reposts_count", 0, "comments_count", p.comments.size(), "user", weiboUser(p.author, p.name));
	}

	private static Map<String, Object> weiboUser(String handle, String name)
	{
		return Json.obj("id", handle.equals(ME_HANDLE) ? Long.parseLong(ME_ID) : Math.abs(handle.hashCode()), "screen_name", handle,
				"name", name, "url", "http://weibo.com/" + handle, "profile_image_url", "http://images.example/weibo/" + handle + "_50.png",
				"avatar_large", "http://images.example/weibo/" + handle + "_180.png");
	}

	// ---- RenRen (OAuth 2, REST server) ----

	private static Resp renren(Req r)
	{
		if (r.path.equals("/oauth/authorize"))
			return authorize(r, "");
		if (r.path.equals("/oauth/token"))
			return token(r, Json.obj("user", Json.obj("id", Long.parseLong(ME_ID), "name", ME_NAME,
					"avatar", List.of(Json.obj("type", "avatar", "url", "http://images.example/renren/me.png")))));
		if (!r.path.equals("/restserver.do"))
			return StubServer.unknown(r);
		if (!tokens.contains(r.p("access_token")))
			return Resp.json(200, Json.obj("error_code", 105, "error_msg", "Session key invalid or no longer valid"));
		List<Post> posts = timelines.get("renren");
		String method = String.valueOf(r.p("method"));
		if (method.equals("feed.get"))
		{
			List<Object> list = new ArrayList<Object>();
			SimpleDateFormat china = format("yyyy-MM-dd HH:mm:ss", "GMT+08:00");
			for (Post p : posts)
			{
				if (list.size() < r.l("count", 30))
					list.add(Json.obj("post_id", p.id, "feed_type", p.link != null ? 51 : 10, "update_time", china.format(new Date(p.time)),
							"name", p.name, "message", p.text, "href", p.link, "headurl", "http://images.example/renren/" + p.author + ".png"));
			}
			return Resp.json(200, list);
		}
		if (method.equals("status.set"))
		{
			post("renren", ME_ID, ME_NAME, r.p("status"));
			return Resp.json(200, Json.obj("result", 1));
		}
		if (method.equals("share.share"))
		{
			Post p = post("renren", ME_ID, ME_NAME, r.p("comment") != null ? r.p("comment") : r.p("url"));
			p.link = r.p("url");
			return Resp.json(200, Json.obj("id", p.id, "url", p.link));
		}
		return Resp.json(200, Json.obj("error_code", 3, "error_msg", "Unknown method " + method));
	}

	// ---- Tencent Weibo (OAuth 2, open API) ----

	private static Resp tencent(Req r)
	{
		if (r.path.equals("/cgi-bin/oauth2/authorize"))
			return authorize(r, "&openid=" + ME_ID + "&openkey=key" + ME_ID);
		if (r.path.equals("/cgi-bin/oauth2/access_token"))
			return token(r, Json.obj("openid", ME_ID, "name", ME_HANDLE));
		if (!tokens.contains(r.p("access_token")) || !ME_ID.equals(r.p("openid")))
			return Resp.json(200, Json.obj("errcode", 1, "ret", 3, "msg", "check sign error", "data", null));
		List<Post> posts = timelines.get("tencentweibo");
		if (r.path.equals("/api/statuses/home_timeline"))
		{
			List<Object> info = new ArrayList<Object>();
			for (Post p : posts)
			{
				if (info.size() < r.l("reqnum", 20))
					info.add(Json.obj("id", p.id, "text", p.text, "timestamp", p.time / 1000L, "name", p.author, "nick", p.name,
							"head", "http://images.example/qq/" + p.author));
			}
			return Resp.json(200, Json.obj("errcode", 0, "ret", 0, "msg", "ok", "data", Json.obj("info", info)));
		}
		if (r.path.equals("/api/t/add") && r.p("content") != null)
		{
			Post p = post("tencentweibo", ME_HANDLE, ME_NAME, r.p("content"));
			return Resp.json(200, Json.obj("errcode", 0, "ret", 0, "msg", "ok", "data", Json.obj("id", p.id, "time", p.time / 1000L)));
		}
		return StubServer.unknown(r);
	}

	/** The Weibo pages the app embeds (data/social/embed). */
	private static Resp embedded(Req r)
	{
		try
		{
			return Resp.text(200, "text/html; charset=utf-8",
					new String(Files.readAllBytes(new File(StubServer.HOME, "stubs/server/data/social" + r.path).toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			return StubServer.unknown(r);
		}
	}

	// ---- sign-in ----

	/**
	 * OAuth 1: the request token remembers the callback; authorize signs the stand-in user in at
	 * once and redirects to the callback with a verifier, which the access token request brings back.
	 */
	private static Resp oauth1(Req r, String requestPath, String authorizePath, String accessPath)
	{
		if (r.path.equals(requestPath))
		{
			String token = "rt" + (nextId++);
			callbacks.put(token, oauth(r, "oauth_callback"));
			return form("oauth_token=" + token + "&oauth_token_secret=rts" + token + "&oauth_callback_confirmed=true");
		}
		if (r.path.equals(authorizePath) && callbacks.containsKey(r.p("oauth_token")))
		{
			String callback = callbacks.get(r.p("oauth_token"));
			String verifier = "v" + (nextId++);
			grants.put(r.p("oauth_token"), verifier);
			return redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + verifier);
		}
		String requestToken = oauth(r, "oauth_token");
		if (r.path.equals(accessPath) && requestToken != null && grants.get(requestToken) != null
				&& grants.get(requestToken).equals(oauth(r, "oauth_verifier")))
		{
			grants.remove(requestToken);
			String token = "at" + (nextId++);
			tokens.add(token);
			return form("oauth_token=" + token + "&oauth_token_secret=ats" + token + "&user_id=" + ME_ID + "&screen_name=" + ME_HANDLE);
		}
		return Resp.text(401, "text/plain", "oauth_problem=token_rejected");
	}

	/** OAuth 2: signs the stand-in user in at once and redirects with a code. */
	private static Resp authorize(Req r, String extra)
	{
		String redirect = r.p("redirect_uri");
		if (redirect == null || r.p("client_id") == null)
			return Resp.json(400, Json.obj("error", "invalid_request", "error_description", "redirect_uri and client_id are required"));
		// A state parameter from the client is not passed back in the redirect, while OAuth 2
		// servers return it unchanged alongside the code.
		String code = "c" + (nextId++);
		grants.put(code, redirect);
		return redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + extra);
	}

	/**
	 * OAuth 2 token endpoint: a code (once) or a refresh token gives a new access token; returns
	 * null when the grant is not valid.
	 */
	private static String grant(Req r)
	{
		// No client secret is read for any network, while the real OAuth 2 token endpoints require
		// the app's secret together with the code or refresh token.
		boolean valid;
		if ("refresh_token".equals(r.p("grant_type")))
			valid = grants.remove(r.p("refresh_token")) != null;
		else
			valid = r.p("code") != null && grants.get(r.p("code")) != null && grants.remove(r.p("code")).equals(r.p("redirect_uri"));
		if (!valid)
			return null;
		String token = "at" + (nextId++);
		// Tokens added here stay valid whatever expiry the answers state, unlike the networks'
		// tokens, which stop working once that expiry passes.
		tokens.add(token);
		return token;
	}

	/** JSON token answer with the network's extra fields and a refresh token. */
	private static Resp token(Req r, Map<String, Object> extra)
	{
		String token = grant(r);
		if (token == null)
			return Resp.json(400, Json.obj("error", "invalid_grant", "error_code", 21325, "error_description", "invalid code or refresh token"));
		String refresh = "rf" + token;
		grants.put(refresh, "refresh");
		Map<String, Object> answer = Json.obj("access_token", token, "expires_in", 86400, "refresh_token", refresh);
		answer.putAll(extra);
		return Resp.json(200, answer);
	}

	/** A parameter of the OAuth 1 Authorization header (signpost sends them there). */
	private static String oauth(Req r, String name)
	{
		if (r.authorization == null)
			return r.p(name);
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(r.authorization);
		try
		{
			return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : r.p(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// ---- data ----

	private static void load()
	{
		if (!timelines.isEmpty())
			return;
		for (String network : new String[] { "twitter", "facebook", "linkedin", "sinaweibo", "renren", "tencentweibo" })
			timelines.put(network, new ArrayList<Post>());
		try
		{
			Map<String, Integer> lines = new HashMap<String, Integer>();
			for (String line : Files.readAllLines(new File(StubServer.HOME, "stubs/server/data/social.txt").toPath(), StandardCharsets.UTF_8))
			{
				String[] f = line.split("\t");
				if (line.startsWith("#") || f.length < 4)
					continue;
				int n = lines.merge(f[0], 1, Integer::sum);
				Post p = new Post();
				p.id = nextId++;
				p.time = START - n * 3600000L;
				p.author = f[1];
				p.name = f[2];
				p.text = f[3];
				Matcher m = Pattern.compile("https?://\\S+").matcher(p.text);
				p.link = m.find() ? m.group() : null;
				timelines.get(f[0]).add(p);
			}
		}
		catch (IOException e)
		{
			StubServer.log("no social data: " + e);
		}
	}

	private static Post post(String network, String author, String name, String text)
	{
		Post p = new Post();
		p.id = nextId++;
		p.time = System.currentTimeMillis() / 1000L * 1000L;
		p.author = author;
		p.name = name;
		p.text = text;
		timelines.get(network).add(0, p);
		return p;
	}

	private static void like(Post p, boolean like)
	{
		if (like != p.liked)
			p.likes += like ? 1 : -1;
		p.liked = like;
	}

	private static Post find(List<Post> posts, long id)
	{
		for (Post p : posts)
		{
			if (p.id == id)
				return p;
		}
		return null;
	}

	/** Posts with since < id <= max, newest first, at most count. */
	private static List<Post> page(List<Post> posts, long since, long max, int count)
	{
		List<Post> page = new ArrayList<Post>();
		for (Post p : posts)
		{
			if (p.id > since && p.id <= max && page.size() < count)
				page.add(p);
		}
		return page;
	}

	// ---- formats ----

	private static SimpleDateFormat format(String pattern, String zone)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format;
	}

	private static String date(String pattern, long time)
	{
		return format(pattern, "UTC").format(new Date(time));
	}

	private static Resp redirect(String location)
	{
		Resp resp = Resp.text(302, "text/html", "<html><a href=\"" + location + "\">continue</a></html>");
		resp.location = location;
		return resp;
	}

	private static Resp form(String body)
	{
		return Resp.text(200, "application/x-www-form-urlencoded", body);
	}

	private static Resp xml(int status, String body)
	{
		return Resp.text(status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + body);
	}

	private static String tag(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s)
	{
		return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** A text field of a multipart/form-data body. */
	private static String multipartField(String body, String name)
	{
		Matcher m = Pattern.compile("name=\"" + name + "\"[^\\r\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : "";
	}
}
