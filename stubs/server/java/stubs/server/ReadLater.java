/*
 * Stand-in, not part of the product: replaces the read-later services the app sends articles to,
 * Instapaper's simple API (www.instapaper.com/api/authenticate and /api/add, answered as JSONP
 * when "jsonp" is given) and Read It Later's v2 API (readitlaterlist.com/v2/auth and /v2/add,
 * answered by status code). Accounts come from data/readlater.txt; saved links stay in memory.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

final class ReadLater
{
	/** "service|username" → password */
	private static final Map<String, String> accounts = new HashMap<String, String>();
	/** "service|username" → saved "url|title" lines */
	private static final Map<String, List<String>> saved = new HashMap<String, List<String>>();

	private ReadLater()
	{
	}

	/** Answers a request to www.instapaper.com or readitlaterlist.com. */
	static synchronized Resp handle(Req r)
	{
		load();
		if (r.host.equals("www.instapaper.com"))
		{
			if (r.path.startsWith("/images/"))
				return Images.png(r);
			if (r.path.equals("/api/authenticate"))
				return instapaper(r, login("instapaper", r) ? 200 : 403);
			if (r.path.equals("/api/add"))
				return instapaper(r, !login("instapaper", r) ? 403 : r.p("url") == null || r.p("url").isEmpty() ? 400 : save("instapaper", r, 201));
		}
		else
		{
			// Any non-empty apikey is accepted here, while Read It Later rejects keys it did not
			// issue.
			int status = r.p("username") == null || r.p("password") == null || r.p("apikey") == null || r.p("apikey").isEmpty() ? 400 : login("readitlater", r) ? 200 : 401;
			if (r.path.equals("/v2/auth"))
				return text(status);
			if (r.path.equals("/v2/add"))
				return text(status != 200 ? status : r.p("url") == null || r.p("url").isEmpty() ? 400 : save("readitlater", r, 200));
		}
		return StubServer.unknown(r);
	}

	private static boolean login(String service, Req r)
	{
		String password = accounts.get(service + "|" + r.p("username"));
		return password != null && password.equals(r.p("password") == null ? "" : r.p("password"));
	}

	private static int save(String service, Req r, int status)
	{
		saved.computeIfAbsent(service + "|" + r.p("username"), k -> new ArrayList<String>()).add(r.p("url") + "|" + (r.p("title") == null ? "" : r.p("title")));
		StubServer.log(service + " saved " + r.p("url") + " for " + r.p("username"));
		return status;
	}

	/** Instapaper's JSONP form always answers 200 and puts the status in the body. */
	private static Resp instapaper(Req r, int status)
	{
		String body = "{\"status\":" + status + "}";
		if (r.p("jsonp") != null)
			return Resp.text(200, "text/javascript; charset=utf-8", r.p("jsonp") + "(" + body + ");");
		return Resp.json(status, Json.obj("status", status));
	}

	private static Resp text(int status)
	{
		return Resp.text(status, "text/plain; charset=utf-8", status == 200 ? "200 OK" : String.valueOf(status));
	}

	private static void load()
	{
		if (!accounts.isEmpty())
			return;
		try
		{
			for (String line : Files.readAllLines(new File(StubServer.HOME, "stubs/server/data/readlater.txt").toPath(), StandardCharsets.UTF_8))
			{
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] f = line.split("\\|", -1);
				accounts.put(f[0] + "|" + f[1], f[2]);
			}
		}
		catch (IOException e)
		{
			StubServer.log("no read-later accounts: " + e);
		}
	}
}
