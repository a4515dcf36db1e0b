/*
 * Builds OAuthActivity intents for three kinds of login, plus the request body and bookkeeping for
 * an OAuth2 token refresh. authorize maps a stream type to an OAuth1 flow or an OAuth2 flow whose
 * redirect ends in the type, then starts the activity. The two account logins start it for a
 * result with fixed request codes. createTokenRefreshParameters builds the refresh POST body, and
 * updateCredentialFromJson stores the response's token and times in the credential.
 */
package com.fendelix.streams.util;

import android.app.Activity;
import android.content.Intent;

import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.OAuthActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the OAuth logins (social streams, Google Reader, user accounts) and keeps OAuth2
 * tokens fresh.
 */
public class OAuthUtil
{
	/** Request code of the Google Reader login, handled in StoreActivity. */
	private static final int REQUEST_GOOGLE_READER = 1009;

	/** Request code of the user account login, handled in BoardingActivity. */
	private static final int REQUEST_USER_LOGIN = 512;

	// Application keys of the networks (placeholders, the same values the rest of the code uses)
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String LINKEDIN_CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	public static final String LINKEDIN_CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	private static final String SINAWEIBO_APP_KEY = "YOUR_SINAWEIBO_APP_KEY";
	private static final String SINAWEIBO_APP_SECRET = "YOUR_SINAWEIBO_APP_SECRET";
	private static final String RENREN_APP_KEY = "YOUR_RENREN_APP_KEY";
	private static final String RENREN_APP_SECRET = "YOUR_RENREN_APP_SECRET";
	private static final String TENCENT_APP_KEY = "YOUR_TENCENT_APP_KEY";
	private static final String TENCENT_APP_SECRET = "YOUR_TENCENT_APP_SECRET";
	// OAuthActivity keeps the web cookies for exactly this client id
	private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
	private static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

	/** OAuth2 redirects of the social streams end in the stream type, see OAuthActivity. */
	private static final String STREAM_REDIRECT_URI = "http://www.oauth-app.example/oauth/";

	/**
	 * Opens the login of the stream's network. OAuthActivity stores the credential in the stream
	 * and updates it. Other stream types are ignored.
	 */
	public static void authorize(Stream stream, AbstractBaseActivity activity)
	{
		// i stays null for unsupported types, which the final check turns into a no-op.
		Intent i = null;
		int action = OAuthActivity.ACTION_AUTHORIZE_STREAM;
		if (stream.type.equals(Stream.TYPE_TWITTER))
		{
			// The OAuth1 flows need a request-token URL in addition to the access and authorize
			// URLs.
			i = OAuthActivity.createIntentForStreamAuth1(activity, action, stream.id, stream.type,
					TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET,
					"https://api.twitter.com/oauth/request_token",
					"https://api.twitter.com/oauth/access_token",
					"https://api.twitter.com/oauth/authorize");
		}
		else if (stream.type.equals(Stream.TYPE_LINKEDIN))
		{
			// network updates, comments and likes need these permissions
			i = OAuthActivity.createIntentForStreamAuth1(activity, action, stream.id, stream.type,
					LINKEDIN_CONSUMER_KEY, LINKEDIN_CONSUMER_SECRET,
					"https://api.linkedin.com/uas/oauth/requestToken?scope=r_basicprofile+r_network+rw_nus",
					"https://api.linkedin.com/uas/oauth/accessToken",
					"https://www.linkedin.com/uas/oauth/authorize");
		}
		else if (stream.type.equals(Stream.TYPE_FACEBOOK))
		{
			// used when the single sign on of the Facebook app is not available
			i = OAuthActivity.createIntentForStreamAuth2(activity, action, stream.id, stream.type,
					FACEBOOK_APP_ID, FACEBOOK_APP_SECRET,
					"https://graph.facebook.com/oauth/access_token",
					"https://www.facebook.com/dialog/oauth?scope=email,offline_access,read_stream,publish_stream",
					STREAM_REDIRECT_URI + stream.type);
		}
		else if (stream.type.equals(Stream.TYPE_SINAWEIBO))
		{
			i = OAuthActivity.createIntentForStreamAuth2(activity, action, stream.id, stream.type,
					SINAWEIBO_APP_KEY, SINAWEIBO_APP_SECRET,
					"https://api.weibo.com/oauth2/access_token",
					"https://api.weibo.com/oauth2/authorize",
					STREAM_REDIRECT_URI + stream.type);
		}
		else if (stream.type.equals(Stream.TYPE_RENREN))
		{
			i = OAuthActivity.createIntentForStreamAuth2(activity, action, stream.id, stream.type,
					RENREN_APP_KEY, RENREN_APP_SECRET,
					"https://graph.renren.com/oauth/token",
					"https://graph.renren.com/oauth/authorize?scope=read_user_feed+status_update+publish_share",
					STREAM_REDIRECT_URI + stream.type);
		}
		else if (stream.type.equals(Stream.TYPE_TENCENTWEIBO))
		{
			// the redirect carries openid and openkey, kept with the credential
			i = OAuthActivity.createIntentForStreamAuth2(activity, action, stream.id, stream.type,
					TENCENT_APP_KEY, TENCENT_APP_SECRET,
					"https://open.t.qq.com/cgi-bin/oauth2/access_token",
					"https://open.t.qq.com/cgi-bin/oauth2/authorize",
					STREAM_REDIRECT_URI + stream.type);
		}
		if (i != null)
		{
			activity.startActivity(i);
		}
	}

	/**
	 * Google Reader login (OAuth2). The credential comes back as "credentialJson" with request
	 * code 1009.
	 */
	public static void authorizeGoogleReader(AbstractBaseActivity activity)
	{
		// The 2 sits in the oauthVersion position, as in authorizeUserLogin, and the request URL
		// is null because OAuth2 has no request-token step; the scope is encoded because it is a
		// URL inside a query string.
		Intent i = OAuthActivity.createIntent(activity, OAuthActivity.ACTION_RETURN_TOKENS, 2, 0,
				"googlereader", GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET, null,
				"https://accounts.google.com/o/oauth2/token",
				"https://accounts.google.com/o/oauth2/auth?scope="
						+ encode("https://www.google.com/reader/api/"),
				"http://www.oauth-app.example/streams/oauth");
		// The result arrives in the calling activity's onActivityResult with this request code.
		activity.startActivityForResult(i, REQUEST_GOOGLE_READER);
	}

	/**
	 * Login of a user account provider. The credential comes back as "credentialJson" with
	 * request code 512. OAuthActivity has no scope parameter, so the scope goes into the
	 * authorize URL.
	 */
	public static void authorizeUserLogin(Activity activity, int oauthVersion, String providerName,
			String consumerKey, String consumerSecret, String requestUrl, String accessUrl,
			String authorizeUrl, String redirectUrl, String scope)
	{
		if (scope != null && scope.length() > 0)
		{
			// Example: an authorizeUrl ending in ?x=1 with scope "a b" becomes ...?x=1&scope=a+b,
			// since URLEncoder turns spaces into plus signs; without a ? the scope opens the
			// query.
			authorizeUrl += (authorizeUrl.contains("?") ? "&" : "?") + "scope=" + encode(scope);
		}
		Intent i = OAuthActivity.createIntent(activity, OAuthActivity.ACTION_RETURN_TOKENS,
				oauthVersion, 0, providerName, consumerKey, consumerSecret, requestUrl, accessUrl,
				authorizeUrl, redirectUrl);
		activity.startActivityForResult(i, REQUEST_USER_LOGIN);
	}

	/**
	 * Form body of an OAuth2 refresh request (posted to the credential's access URL), or null
	 * if the credential has no refresh token.
	 */
	public static byte[] createTokenRefreshParameters(Credential credential)
	{
		if (credential == null || credential.refreshToken == null
				|| credential.refreshToken.length() == 0)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder("grant_type=refresh_token");
		// Example: refresh token r/1 gives grant_type=refresh_token&refresh_token=r%2F1, followed
		// by client_id and client_secret when the credential has them.
		sb.append("&refresh_token=").append(encode(credential.refreshToken));
		if (credential.consumerKey != null)
		{
			sb.append("&client_id=").append(encode(credential.consumerKey));
		}
		if (credential.consumerSecret != null)
		{
			sb.append("&client_secret=").append(encode(credential.consumerSecret));
		}
		// After encoding the text is plain ASCII, so the default charset used by getBytes does not
		// change the bytes.
		return sb.toString().getBytes();
	}

	/**
	 * Copies an OAuth2 token response into the credential. The token expires at 95% and is
	 * refreshed at 50% of its lifetime; without "expires_in" it is never refreshed. A missing
	 * refresh token keeps the old one.
	 */
	public static void updateCredentialFromJson(Credential credential, JSONObject json)
			throws JSONException
	{
		// getString throws when access_token is missing, before any field of the credential has
		// changed.
		credential.token = json.getString("access_token");
		if (json.has("refresh_token"))
		{
			credential.refreshToken = json.getString("refresh_token");
		}
		if (json.has("expires_in"))
		{
			// expires_in is in seconds, and 950 ms per second is 95% of the lifetime in
			// milliseconds; e.g. 3600 expires the token after 3420000 ms (57 min) and refreshes it
			// after 1800000 ms (30 min).
			long expire = json.getLong("expires_in");
			credential.tokenExpireTimestamp = System.currentTimeMillis() + 950L * expire;
			credential.tokenRefreshTimestamp = System.currentTimeMillis() + 500L * expire;
		}
		else
		{
			credential.tokenExpireTimestamp = 0;
			credential.tokenRefreshTimestamp = 0;
		}
	}

	private static String encode(String value)
	{
		try
		{
			// Every Java platform supports UTF-8, so the fallback to the raw value is not reached
			// in practice.
			return URLEncoder.encode(value, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
}
