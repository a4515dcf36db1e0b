/*
 * Stand-in for Google's servers used by the store's Google Reader import (not the app's code):
 * the OAuth2 token endpoint (accounts.google.com/o/oauth2/token, codes and refresh tokens) and
 * the Reader subscription list (www.google.com/reader/api/0/subscription/list). The subscribed
 * feeds are the data set's feeds outside the catalog, at this server's own address.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;

final class GoogleReader
{
	/** Access tokens handed out, and refresh tokens with the code they were issued for. */
	private static final Map<String, Boolean> accessTokens = new ConcurrentHashMap<String, Boolean>();
	private static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private static final AtomicInteger issued = new AtomicInteger();

	private GoogleReader()
	{
	}

	static Resp handle(Req r, List<String[]> external, String ownBase)
	{
		if (r.host.equals("accounts.google.com") && r.path.equals("/o/oauth2/token"))
			return token(r);
		if (r.host.equals("www.google.com") && r.path.equals("/reader/api/0/subscription/list"))
			return subscriptions(r, external, ownBase);
		return StubServer.unknown(r);
	}

	/** An authorization code or a known refresh token gets a new access token. */
	private static Resp token(Req r)
	{
		String grant = r.p("client_id") == null ? null : r.p("grant_type");
		String refresh = null;
		// Any non-empty code is accepted, and accepted again on every exchange; Google also checks
		// the client secret and redirect URI and takes each code only once.
		if ("authorization_code".equals(grant) && r.p("code") != null && !r.p("code").isEmpty())
		{
			refresh = "rt-" + r.p("code");
			refreshTokens.put(refresh, r.p("code"));
		}
		else if ("refresh_token".equals(grant) && refreshTokens.containsKey(String.valueOf(r.p("refresh_token"))))
			refresh = r.p("refresh_token");
		if (refresh == null)
			return Resp.json(400, Json.obj("error", "invalid_grant"));
		String access = "at-" + refreshTokens.get(refresh) + "-" + issued.incrementAndGet();
		// Access tokens here never expire, although the answer reports 3600 seconds.
		accessTokens.put(access, true);
		return Resp.json(200, Json.obj("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh));
	}

	private static Resp subscriptions(Req r, List<String[]> external, String ownBase)
	{
		if (!accessTokens.containsKey(String.valueOf(r.p("access_token"))))
			return Resp.json(401, Json.obj("error", "invalid_token"));
		List<Object> subs = new ArrayList<Object>();
		for (String[] row : external)
			subs.add(Json.obj("id", "feed/http://" + ownBase + row[1], "title", row[2], "categories", new ArrayList<Object>()));
		return Resp.json(200, Json.obj("subscriptions", subs));
	}
}
