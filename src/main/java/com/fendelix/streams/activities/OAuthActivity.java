/*
 * Runs an in-app OAuth sign-in for one stream and either stores the resulting credential on that
 * stream or hands it back to the caller as JSON. A static factory builds the launching intent,
 * onCreate keeps it in the field i, and setup picks a flow. Type "facebook" uses the Facebook SDK
 * dialog; other types use OAuth 1 through a signpost provider/consumer pair or OAuth 2 through an
 * authorization-code page in the WebView. OAuth 1 shares provider and consumer between a worker
 * thread and its WebView client, so the request token must exist before the verifier is exchanged.
 * OAuth 2 posts the code exchange to oauthHandler, and both OAuth flows end in gotCredentials,
 * whose store-or-return choice the Facebook listener repeats inline.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.widgets.Spinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthActivity extends AbstractBaseActivity {

	/**
	 * Intent extra keys read by setup, the WebView clients and the handler; the factories write
	 * them, and the result intent reuses PARAM_ID and PARAM_TYPE.
	 */
	public static final String PARAM_ACTION = "action";

	public static final String PARAM_VERSION = "version";

	public static final String PARAM_CONSUMER_KEY = "consumerKey";

	public static final String PARAM_CONSUMER_SECRET = "consumerSecret";

	public static final String PARAM_REQUEST_URL = "requestUrl";

	public static final String PARAM_AUTHORIZE_URL = "authorizeUrl";

	public static final String PARAM_ACCESS_URL = "accessUrl";

	public static final String PARAM_REDIRECT_URI = "redirectUri";

	public static final String PARAM_ID = "id";

	public static final String PARAM_TYPE = "type";

	/**
	 * Result extra holding Credential.toString() whenever the action is not
	 * ACTION_AUTHORIZE_STREAM.
	 */
	public static final String RESULT_CREDENTIAL_JSON = "credentialJson";

	/**
	 * With this action the credential is written to the stream and streams are refreshed; any
	 * other action, ACTION_RETURN_TOKENS included, returns the credential in the result intent
	 * instead.
	 */
	public static final int ACTION_AUTHORIZE_STREAM = 1;

	public static final int ACTION_RETURN_TOKENS = 2;

	/**
	 * Assigned on the worker thread in oauth1 and read later by OAuth1WebViewClient, so the same
	 * provider and consumer carry the request token into the access-token exchange.
	 */
	private OAuthProvider provider;

	private CommonsHttpOAuthConsumer consumer;

	/**
	 * Default callback, replaced in setup when PARAM_REDIRECT_URI is present; both WebView clients
	 * compare loaded URLs against it to detect the end of the flow.
	 */
	private String callbackUrl = "http://www.oauth-app.example/streams/oauth";

	private WebView webview = null;

	private Stream stream = null;

	/**
	 * Non-null only in the facebook flow; onActivityResult forwards results to it.
	 */
	Facebook facebook = null;

	/**
	 * The launching intent, captured in onCreate before setup so every later step can read its
	 * extras.
	 */
	private Intent i;

	private TextView title;

	private Spinner spinner;

	/**
	 * OAuth 1 launch intent: version 1, request/access/authorize URLs and no redirect URI, so
	 * setup keeps the default callbackUrl.
	 */
	public static Intent createIntentForStreamAuth1(Context context, int action,
			long streamsId, String streamType, String consumerKey, String consumerSecret,
			String requestUrl, String accessUrl, String authorizeUrl) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra(OAuthActivity.PARAM_ACTION, action);
		i.putExtra(OAuthActivity.PARAM_VERSION, 1);
		i.putExtra(OAuthActivity.PARAM_ID, streamsId);
		i.putExtra(OAuthActivity.PARAM_TYPE, streamType);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_KEY, consumerKey);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_SECRET, consumerSecret);
		i.putExtra(OAuthActivity.PARAM_REQUEST_URL, requestUrl);
		i.putExtra(OAuthActivity.PARAM_ACCESS_URL, accessUrl);
		i.putExtra(OAuthActivity.PARAM_AUTHORIZE_URL, authorizeUrl);
		return i;
	}

	/**
	 * OAuth 2 launch intent: version 2, no request URL, and redirectUri replaces callbackUrl in
	 * setup.
	 */
	public static Intent createIntentForStreamAuth2(Context context, int action,
			long streamsId, String streamType, String consumerKey, String consumerSecret,
			String accessUrl, String authorizeUrl, String redirectUri) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra(OAuthActivity.PARAM_ACTION, action);
		i.putExtra(OAuthActivity.PARAM_VERSION, 2);
		i.putExtra(OAuthActivity.PARAM_ID, streamsId);
		i.putExtra(OAuthActivity.PARAM_TYPE, streamType);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_KEY, consumerKey);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_SECRET, consumerSecret);
		i.putExtra(OAuthActivity.PARAM_ACCESS_URL, accessUrl);
		i.putExtra(OAuthActivity.PARAM_AUTHORIZE_URL, authorizeUrl);
		i.putExtra(OAuthActivity.PARAM_REDIRECT_URI, redirectUri);
		return i;
	}

	/**
	 * General form of both factories; setup dispatches on version, finishing at once for anything
	 * other than 1 or 2 unless the type is "facebook".
	 */
	public static Intent createIntent(Context context, int action, int version,
			long streamId, String streamType, String consumerKey,
			String consumerSecret, String requestUrl, String accessUrl,
			String authorizeUrl, String redirectUri) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra(OAuthActivity.PARAM_ACTION, action);
		i.putExtra(OAuthActivity.PARAM_VERSION, version);
		i.putExtra(OAuthActivity.PARAM_ID, streamId);
		i.putExtra(OAuthActivity.PARAM_TYPE, streamType);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_KEY, consumerKey);
		i.putExtra(OAuthActivity.PARAM_CONSUMER_SECRET, consumerSecret);
		i.putExtra(OAuthActivity.PARAM_REQUEST_URL, requestUrl);
		i.putExtra(OAuthActivity.PARAM_ACCESS_URL, accessUrl);
		i.putExtra(OAuthActivity.PARAM_AUTHORIZE_URL, authorizeUrl);
		i.putExtra(OAuthActivity.PARAM_REDIRECT_URI, redirectUri);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);
		setContentView(R.layout.activity_oauth);
		if (Settings.firmwareVersion >= 11) {
			findViewById(R.id.oauth_background).setBackgroundDrawable(null);
		}
		// Must be assigned before setup, which reads every extra through i.
		i = getIntent();
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			// Drops pages cached during sign-in when the activity is destroyed.
			webview.clearCache(true);
		}
		super.onDestroy();
	}

	private void setup() {
		getStreamsApplication().openDao();

		// get stream for storing credentials later
		if (i.hasExtra(PARAM_TYPE) && i.hasExtra(PARAM_ID)) {
			// The stream is looked up only when both type and id extras exist; otherwise it stays
			// null and an authorize action reports RESULT_OK without storing anything.
			stream = StreamsApplication.getStream(Stream.getIdentifier(
					i.getStringExtra(PARAM_TYPE), i.getLongExtra(PARAM_ID, 0)));
		}
		// A missing version extra defaults to 1, the OAuth 1 flow.
		int version = i.getIntExtra(PARAM_VERSION, 1);
		String consumerKey = i.getStringExtra(PARAM_CONSUMER_KEY);
		if (i.hasExtra(PARAM_REDIRECT_URI)) {
			callbackUrl = i.getStringExtra(PARAM_REDIRECT_URI);
		}
		// Cookie handling is set up before any page loads; for every consumer key except the one
		// compared below, all cookies are removed so the login page starts without an earlier
		// session.
		CookieSyncManager.createInstance(this);
		CookieManager cookiesMan = CookieManager.getInstance();

		// keep cookies only for the Google client
		if (!"YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com".equals(consumerKey)) {
			cookiesMan.removeAllCookie();
		}

		title = (TextView) findViewById(R.id.oauth_title);
		spinner = (Spinner) findViewById(R.id.oauth_spinner);
		webview = (WebView) findViewById(R.id.oauth_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.clearCache(true);
		webview.clearHistory();
		if (i.getStringExtra(PARAM_TYPE) != null
				&& i.getStringExtra(PARAM_TYPE).equals("linkedin")) {
			// The linkedin page gets a fixed square scaled by density, e.g. density 1.5 gives 450
			// by 450 pixels.
			webview.getLayoutParams().width = (int) (300.0 * Settings.resDensity);
			webview.getLayoutParams().height = (int) (300.0 * Settings.resDensity);
		}

		// try single sign on
		boolean allowSSO = true;
		// SSO is turned off only for an authorize action with a type when streams are unavailable
		// or sizeByType exceeds 1; e.g. two "facebook" streams give 2, so -1 is passed to
		// authorize below.
		if (i.getIntExtra(PARAM_ACTION, 0) == ACTION_AUTHORIZE_STREAM
				&& i.getStringExtra(PARAM_TYPE) != null
				&& (getStreamsApplication() == null
						|| StreamsApplication.getStreams() == null || StreamsApplication
						.getStreams().sizeByType(i.getStringExtra(PARAM_TYPE)) > 1)) {
			// disable SSO if the user has more than one stream of the same type
			// configured
			allowSSO = false;
		}
		// Type "facebook" always takes the SDK path regardless of version; other types dispatch on
		// version.
		if (i != null && i.getStringExtra(PARAM_TYPE) != null
				&& i.getStringExtra(PARAM_TYPE).equals("facebook")) {
			facebookSSO(allowSSO);
		} else {

			if (version == 1) {
				oauth1();
			} else if (version == 2) {
				oauth2();
			} else {
				finish();
			}
		}
	}

	/**
	 * The consumer is built on the UI thread, the request-token call runs on a worker thread since
	 * it does network I/O, and the authorize page is loaded back on the UI thread.
	 */
	private void oauth1() {
		consumer = new CommonsHttpOAuthConsumer(
				i.getStringExtra(PARAM_CONSUMER_KEY),
				i.getStringExtra(PARAM_CONSUMER_SECRET));

		new Thread() {
			@Override
			public void run() {
				String authorizeUrl = i.getStringExtra(PARAM_AUTHORIZE_URL);
				String requestUrl = i.getStringExtra(PARAM_REQUEST_URL);
				String accessUrl = i.getStringExtra(PARAM_ACCESS_URL);
				// use http instead of https for Twitter on old firmware
				if (requestUrl.contains("twitter.com/")
						&& Settings.firmwareVersion < 8) {
					if (requestUrl.startsWith("https")) {
						requestUrl = "http" + requestUrl.substring(5);
					}
					if (accessUrl.startsWith("https")) {
						accessUrl = "http" + accessUrl.substring(5);
					}
				}
				provider = new CommonsHttpOAuthProvider(requestUrl, accessUrl,
						authorizeUrl);
				String url = null;
				try {
					// Returns the authorize URL with the request token attached and leaves the
					// token and secret in consumer for the later exchange.
					url = provider.retrieveRequestToken(consumer, callbackUrl);
				} catch (final OAuthException e) {
					// Records RESULT_CANCELED with the message without finishing, so leaving the
					// error page still reports the failure.
					error(e);
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webview.loadDataWithBaseURL(
									"http://localhost/",
									"<html>Error on receiving request token: "
											+ e.toString()
											+ "<br/><br><b>"
											+ "Please make sure that the time and time zone settings of your device are correct."
											+ "</b></html>", "text/html", "utf-8",
									"http://oauth-app.example");
						}
					});
					// Returning here means no authorize page is loaded after a failed request.
					return;
				}

				final String authUrl = url;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The client is installed before loadUrl so the later callback redirect is
						// seen by onPageStarted.
						webview.setWebViewClient(new OAuth1WebViewClient());
						webview.loadUrl(authUrl);
					}
				});
			}
		}.start();
	}

	private void oauth2() {
		try {
			StringBuilder sb = new StringBuilder(
					i.getStringExtra(PARAM_AUTHORIZE_URL));
			if (sb.toString().contains("?")) {
				sb.append("&");
			} else {
				sb.append("?");
			}
			sb.append("client_id=" + i.getStringExtra(PARAM_CONSUMER_KEY));
			sb.append("&response_type=code");
			// Only the redirect URI is URL-encoded; the client id is appended exactly as given.
			sb.append("&redirect_uri=" + URLEncoder.encode(callbackUrl, "utf-8"));
			sb.append("&display=touch");

			String url = sb.toString();
			// Installed before loading so the redirect to callbackUrl is intercepted by
			// OAuth2WebViewClient.
			webview.setWebViewClient(new OAuth2WebViewClient());
			webview.loadUrl(url);
		} catch (UnsupportedEncodingException e) {
			webview.loadData("Error: " + e, "text/html", "utf-8");
		}
	}

	/**
	 * The SDK call gets 300 as its activity code when SSO is allowed, -1 otherwise; results of the
	 * native login come back through onActivityResult.
	 */
	private void facebookSSO(boolean allowSSO) {
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Hidden while the SDK shows its own login; each failure callback makes it visible again.
		findViewById(R.id.oauth_background).setVisibility(View.INVISIBLE);
		// an activity code of -1 disables native SSO
		facebook.authorize(this, new String[] { "email", "offline_access",
				"read_stream", "publish_stream" }, allowSSO ? 300 : -1,
				new Facebook.DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
						System.out.println("Streams: Facebook SSO: FacebookError: "
								+ e);
						findViewById(R.id.oauth_background).setVisibility(
								View.VISIBLE);
						// A cancel reported as an error closes the activity; any other SDK error
						// falls back to the web OAuth 2 flow built from the intent's URLs.
						if (e.toString().contains("User canceled log in")) {
							finish();
						}
						else {
							oauth2();
						}
					}

					@Override
					public void onError(DialogError e) {
						System.out.println("Streams: Facebook SSO: Error: " + e);
						findViewById(R.id.oauth_background).setVisibility(
								View.VISIBLE);
						webview.loadData("Error: " + e.getLocalizedMessage(),
								"text/html", "utf-8");
					}

					@Override
					public void onComplete(Bundle values) {
						// The token is read from the SDK object rather than from values, and the
						// credential carries an empty secret.
						String token = facebook.getAccessToken();
						if (i.getIntExtra(PARAM_ACTION, 0) == ACTION_AUTHORIZE_STREAM) {
							if (stream != null) {
								stream.putCredentials(getServiceApi(), new Credential(
										token, ""));
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The stream is fetched again by id and type here instead
										// of reusing the field.
										ServiceApiStreams.updateStream(
												getServiceApi(),
												getApplicationContext(),
												getStreamsApplication()
												.getStream(
														i.getLongExtra(PARAM_ID, -1),
														i.getStringExtra(PARAM_TYPE)),
														true, true);
									}
								});
							}
							// Mirrors gotCredentials: authorize actions set a bare RESULT_OK,
							// others return id, type and credential JSON.
							setResult(RESULT_OK);
						} else {
							Intent result = new Intent();
							result.putExtra(PARAM_ID,
									i.getLongExtra(PARAM_ID, -1));
							result.putExtra(PARAM_TYPE,
									i.getStringExtra(PARAM_TYPE));
							result.putExtra(RESULT_CREDENTIAL_JSON,
									new Credential(token, "").toString());
							setResult(RESULT_OK, result);
						}
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding happens only once the Facebook flow has started; this is how native SSO
		// results reach the dialog listener.
		if (facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Used for OAuth2.
	 */
	private class OAuth2WebViewClient extends WebViewClient {

		private boolean isMatching(String url) {
			return url.startsWith(callbackUrl)
					|| url.startsWith("https://"
							+ callbackUrl.replace("http://", ""))
					|| url.startsWith("http://"
							+ callbackUrl.replace("https://", ""))
					|| (stream != null && (
							url.startsWith("http://www.oauth-app.example/oauth/"
									+ stream.type) || (url
									.startsWith("https://www.oauth-app.example/oauth/" + stream.type))));
		}

		/**
		 * Exchanges the code by posting a form body to the access URL; openid and openkey from the
		 * callback go into a Credential whose JSON becomes the request name, so oauthHandler can
		 * rebuild it from ResourceItem.getName.
		 */
		private void urlMatched(final WebView view, String url) {
			Uri uri = Uri.parse(url);
			String code = uri.getQueryParameter("code");
			String openId = uri.getQueryParameter("openid");
			String openKey = uri.getQueryParameter("openkey");
			if (code != null) {
				try {
					String nurlParams = "";
					nurlParams += "client_id="
							+ i.getStringExtra(PARAM_CONSUMER_KEY);
					nurlParams += "&redirect_uri="
							+ URLEncoder.encode(callbackUrl, "utf-8");
					// client_secret is sent only when the secret extra is non-null.
					if (i.getStringExtra(PARAM_CONSUMER_SECRET) != null) {
						nurlParams += "&client_secret="
								+ i.getStringExtra(PARAM_CONSUMER_SECRET);
					}
					nurlParams += "&code=" + code;
					nurlParams += "&grant_type=authorization_code";

					String nurl = i.getStringExtra(PARAM_ACCESS_URL);
					DataRequest request = new DataRequest(nurl);
					request.setTimeout(30);
					request.setPostData(nurlParams.getBytes());
					Credential c = new Credential();
					if (openId != null) {
						c.setAdditional("openid", openId);
					}
					if (openKey != null) {
						c.setAdditional("openkey", openKey);
					}
					request.setName(c.toString());

					// perform request asynchronously
					ServiceApiMisc.getData(getServiceApi(), oauthHandler.obtainMessage(1234),
							request);

				} catch (UnsupportedEncodingException e) {
					view.loadData("Error: " + e, "text/html", "utf-8");
				}
			} else {
				// No code means the provider redirected with an error; description and code are
				// joined, e.g. "denied (access_denied)", or a generic text when both are missing.
				String errorMessage = "";
				if (uri.getQueryParameter("error_description") != null) {
					errorMessage = uri.getQueryParameter("error_description");
				}
				if (uri.getQueryParameter("error") != null) {
					errorMessage += " ("
							+ uri.getQueryParameter("error") + ")";
				}
				view.loadData("Error: "
						+ (errorMessage.length() > 0 ? errorMessage
								: "unknown authorization error"),
								"text/html", "utf-8");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			spinner.setSpinning(true);
			// Matching URLs are consumed and never loaded; returning false lets the WebView load
			// every other URL itself.
			if (isMatching(url)) {
				urlMatched(view, url);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			spinner.setSpinning(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Shows the page title when it has one, otherwise the URL.
			if (view.getTitle() == null || view.getTitle().trim().equals("")) {
				title.setText(url);
			} else {
				title.setText(view.getTitle());
			}
			// Checked again on finish so a callback that was loaded instead of intercepted still
			// starts the exchange; the spinner then keeps spinning until a result replaces the
			// page.
			if (isMatching(url)) {
				urlMatched(view, url);
			} else {
				spinner.setSpinning(false);
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			title.setText("Error: " + errorCode);
			// The failure text replaces the page so the user sees why the flow stopped.
			view.loadData("Error: " + errorCode + " " + description, "text/html",
					"utf-8");
			spinner.setSpinning(false);
		}
	}

	/**
	 * Used for OAuth1.
	 */
	private class OAuth1WebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			spinner.setSpinning(true);
			// The callback is caught as soon as it starts loading; the verifier is exchanged on a
			// new thread because retrieveAccessToken does network I/O.
			if (url.startsWith(callbackUrl)) {
				Uri uri = Uri.parse(url);
				final String verifier = uri.getQueryParameter("oauth_verifier");

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Looper.prepare(); // allow Handlers to be created in this thread
							provider.retrieveAccessToken(consumer, verifier);
							String token = consumer.getToken();
							String tokenSecret = consumer.getTokenSecret();
							// Runs on the worker thread; gotCredentials then stores or returns the
							// token pair and finishes the activity.
							gotCredentials(new Credential(token, tokenSecret), null);
						} catch (final Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									view.loadData("Error on getting token: " + e,
											"text/html", "utf-8");
								}
							});
						}
					}
				}).start();
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Shows the page title when it has one, otherwise the URL.
			if (view.getTitle() == null || view.getTitle().trim().equals("")) {
				title.setText(url);
			} else {
				title.setText(view.getTitle());
			}
			spinner.setSpinning(false);
			if (i != null
					&& i.getExtras() != null
					&& i.hasExtra(PARAM_ACTION)
					&& i.getIntExtra(PARAM_ACTION, 0) == ACTION_RETURN_TOKENS) {
				if (i.getStringExtra(PARAM_TYPE) != null
						&& i.getStringExtra(PARAM_TYPE).equals("twitter")) {
					if (url != null && i.hasExtra(PARAM_AUTHORIZE_URL)
							&& url.startsWith(i.getStringExtra(PARAM_AUTHORIZE_URL))) {
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			title.setText("Error: " + errorCode + " " + description);
			spinner.setSpinning(false);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every URL, the callback included, loads normally; the callback is handled in
			// onPageStarted.
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Pages that raise an SSL error are not loaded.
			handler.cancel();
		}
	}

	/**
	 * Called with the tokens received from the OAuth flow.
	 * @param c holds consumer key and secret if available
	 */
	private void gotCredentials(Credential c, JSONObject rawData) {

		// Authorize actions store c on the stream, let the type's provider read rawData (null for
		// OAuth 1, the token JSON for OAuth 2) and refresh streams; otherwise c goes back as JSON
		// with the id and type.
		if (i.getIntExtra(PARAM_ACTION, 0) == ACTION_AUTHORIZE_STREAM) {
			if (stream != null) {
				stream.putCredentials(getServiceApi(), c);
				
				// process extra provider login data
				SocialProvider provider = Providers.getSocialProvider(stream.type);
				if (provider != null) {
					provider.processLoginData(getServiceApi(), stream, c, rawData);
				}
				
				// update all streams if the credentials are global
				if (stream.usesGlobalCredentials()) {
					// With global credentials every non-null stream is refreshed, not only this
					// one.
					Streams streams = StreamsApplication.getStreams();
					// The loop index i hides the intent field for the length of this loop.
					for (int i = 0; i < streams.size(); i++) {
						Stream s = streams.get(i);
						if (s != null)
							ServiceApiStreams.updateStream(getServiceApi(),
									getApplicationContext(), s, true, true);
					}
				} else {
					ServiceApiStreams.updateStream(getServiceApi(),
							getApplicationContext(), stream, true, true);
				}
			}

			// RESULT_OK is set even when stream is null and nothing was stored.
			setResult(RESULT_OK);
		} else {
			Intent result = new Intent();
			result.putExtra(PARAM_ID, i.getLongExtra(PARAM_ID, -1));
			result.putExtra(PARAM_TYPE, i.getStringExtra(PARAM_TYPE));
			result.putExtra(RESULT_CREDENTIAL_JSON, c.toString());
			setResult(RESULT_OK, result);
		}

		finish();
	}

	/**
	 * Receives the response of the OAuth2 access token request.
	 */
	Handler oauthHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages coded 1234 with a ResourceItem are handled; the handler is created
			// with the activity, so it runs on that thread.
			if (msg.what == 1234 && msg.obj != null) {
				ResourceItem resitem = (ResourceItem) msg.obj;
				if (resitem.hasData() && !resitem.hasError()) {
					String content = resitem.getContentString();
					Credential c = null;
					// The name carries the Credential JSON built in urlMatched; if it fails to
					// parse, an empty Credential is used and openid/openkey are dropped.
					if (resitem.getName() != null) {
						try {
							c = new Credential(resitem.getName());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (c == null) {
						c = new Credential();
					}
					// Key, secret and access URL are copied only when all three extras are
					// present.
					if (i.hasExtra(PARAM_ACCESS_URL)
							&& i.hasExtra(PARAM_CONSUMER_KEY)
							&& i.hasExtra(PARAM_CONSUMER_SECRET)) {
						// store consumer key, secret and access url with the
						// credential
						c.accessUrl = i.getStringExtra(PARAM_ACCESS_URL);
						c.consumerKey = i.getStringExtra(PARAM_CONSUMER_KEY);
						c.consumerSecret = i.getStringExtra(PARAM_CONSUMER_SECRET);
					}
					String error = null;
					JSONObject json = null;
					// JSON bodies are searched for access_token; a body beginning access_token= is
					// handled as a form-encoded response instead.
					if (content.startsWith("{")) {
						try {
							json = new JSONObject(content);
							if (json.has("access_token")) {
								// Applied first, so the token and timing fields assigned after it
								// overwrite whatever it set for them.
								OAuthUtil.updateCredentialFromJson(c, json);
								c.token = json.getString("access_token");
								if (json.has("refresh_token")) {
									c.refreshToken = json.getString("refresh_token");
								}
								if (json.has("expires_in")) {
									// expires_in is in seconds; expiry is set at 95% and refresh
									// at 50% of it in milliseconds, e.g. 3600 gives now plus
									// 3,420,000 and now plus 1,800,000.
									long expire = json.getLong("expires_in");
									c.tokenExpireTimestamp = System.currentTimeMillis()
											+ 950L * expire;
									c.tokenRefreshTimestamp = System.currentTimeMillis()
											+ 500L * expire;
								} else {
									// Both timestamps are zeroed when the response gives no
									// lifetime.
									c.tokenExpireTimestamp = 0;
									c.tokenRefreshTimestamp = 0;
								}
							} else {
								if (json.has("error") || json.has("error_code")
										|| json.has("error_description")) {
									// Present fields are joined with "; ", e.g. "invalid_grant;
									// bad code; ".
									error = (json.has("error") ? json
											.getString("error") + "; " : "")
											+ (json.has("error_code") ? json
													.getString("error_code")
													+ "; " : "")
											+ (json.has("error_description") ? json
													.getString("error_description")
													+ "; " : "");
								}
							}
						} catch (JSONException e) {
						}
					} else if (content.startsWith("access_token=")) {
						// 13 is the length of "access_token=", so access_token=abc&expires=60
						// yields abc after the cut at the first &.
						String token = content.substring(content
								.indexOf("access_token=") + 13);
						if (token.contains("&")) {
							token = token.substring(0, token.indexOf("&"));
						}
						c.token = token;
					}
					// Both parse paths meet here; malformed JSON or a body without a token shows
					// the error page, including the joined error text when JSON reported one.
					if (c.hasToken()) {
						gotCredentials(c, json);
					} else {
						webview.loadData("Error: unable to extract the access token"
								+ (error != null ? ": " + error : ""),
								"text/html", "utf-8");
					}
				} else {
					// A transport or HTTP failure shows only the error code in the WebView.
					webview.loadData("Error code: " + resitem.getErrorCode(),
							"text/html", "utf-8");
				}
			}
		}

	};

	/**
	 * Records a cancelled result with the exception message but does not finish, leaving the
	 * activity open on its error page.
	 */
	private void error(Exception e) {
		Intent result = new Intent();
		result.putExtra("error", e.getMessage());
		setResult(RESULT_CANCELED, result);
	}
}
