/*
 * Talks to the Read It Later v2 HTTP API. It builds GET URLs that carry the stored username,
 * password and API key, requests them over HTTPS, and reduces each exchange to an HTTP status
 * code, where 0 stands for any failure that gave no code. Credentials come from Settings.prefs,
 * and an empty stored username counts as logged out. UIsendUrl shows a toast and hands a reply
 * Message to ServiceApiMisc. It later maps the code found in that message's arg2 to a success
 * toast, or to an error through getErrorMessage.
 */
package com.fendelix.streams.social;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.ServiceApiMisc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ReadItLater {

	/**
	 * Appended to every request URL without encoding, so it must not contain characters that need
	 * URL escaping.
	 */
	private static String apiKey = "YOUR_READITLATER_API_KEY";

	public static String getUsername() {
		return Settings.prefs.getString("readitlater_username", "");
	}

	public static String getPassword() {
		return Settings.prefs.getString("readitlater_password", "");
	}

	public static boolean isLoggedIn() {
		// Only the username is checked; a stored username with an empty password still counts as
		// logged in.
		return !getUsername().equals("");
	}

	/**
	 * Both credentials are URL-encoded as UTF-8, so an & or a space in a password cannot break the
	 * query. The result is null only if that encoding is rejected.
	 */
	public static String getValidationUrl(String username, String password) {
		String url = null;

		try {
			url = "https://readitlaterlist.com/v2/auth?username="
					+ URLEncoder.encode(username, "utf-8") + "&password="
					+ URLEncoder.encode(password, "utf-8") + "&apikey="
					+ apiKey;

		} catch (UnsupportedEncodingException e) {
		}

		return url;
	}

	/**
	 * The title parameter is dropped entirely when title is null. For example, url "a b" with a
	 * null title makes the URL end in "&url=a+b".
	 */
	public static String getSendUrl(String username, String password, String url, String title) {
		String sendUrl = null;
		try {
			sendUrl = "https://readitlaterlist.com/v2/add?username="
					+ URLEncoder.encode(username, "utf-8")
					+ "&password="
					+ URLEncoder.encode(password, "utf-8")
					+ "&apikey="
					+ apiKey
					+ "&url="
					+ URLEncoder.encode(url, "utf-8")
					+ (title == null ? "" : "&title=" + URLEncoder.encode(title, "utf-8"));

		} catch (UnsupportedEncodingException e) {
		}
		return sendUrl;

	}

	/**
	 * Returns the HTTP status of the auth request, or 0 when no status could be read at all.
	 */
	public static int validateLogin(String username, String password) {
		HttpURLConnection urlConnection = null;
		String url = getValidationUrl(username, password);

		try {

			// Set up TLS context with the default certificate checking

			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key and trust managers make init use the platform defaults, so certificates are
			// checked as usual. The factory is then installed process-wide for every
			// HttpsURLConnection.
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());


			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			try {
				// Opening the input stream forces the request to be sent. For a 4xx or 5xx status
				// it throws IOException, and the catch below turns that back into the status code.
				urlConnection.getInputStream();
				// No need to see this result

				return urlConnection.getResponseCode();
			}
			finally {
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// The connection is non-null only if openConnection succeeded. Its response code, such
			// as 401, can still be read after the failed stream read.
			try {
				if (urlConnection != null) {
					return urlConnection.getResponseCode();
				}
			}
			catch (IOException ex) {}
		} catch (KeyManagementException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		// Something went wrong
		return 0;
	}

	/**
	 * Follows the same request and status-code pattern as validateLogin, but against the add
	 * endpoint.
	 */
	public static int sendUrl(String username, String password, String url, String title) {
		HttpURLConnection urlConnection = null;
		String sendUrl = getSendUrl(username, password, url, title);

		try {
			// Set up TLS context with the default certificate checking

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			URL u = new URL(sendUrl);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.getInputStream();

			// Only the response code matters
			return urlConnection.getResponseCode();

		} catch (MalformedURLException e) {
		} catch (IOException e) {
			try {
				if (urlConnection != null) {
					return urlConnection.getResponseCode();
				}
			}
			catch (IOException ex) {}
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyManagementException e) {
		}
		// Something went wrong
		return 0;

	}

	/**
	 * Must be called on a thread with a Looper, normally the UI thread. The anonymous Handler
	 * binds to the calling thread's looper, so handleMessage runs there.
	 */
	public static void UIsendUrl(final AbstractBaseActivity activity, final String url, final String title) {

		Toast.makeText(activity, activity.getString(R.string.readitlater_sending), Toast.LENGTH_SHORT).show();

		Message returnMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The status is read from arg2. A 200 shows success, a 0 means no response was
				// obtained, and any other code goes through getErrorMessage.
				int response = msg.arg2;

				if (response == 200) {
					// Success
					Toast.makeText(activity, activity.getString(R.string.readitlater_sent), Toast.LENGTH_SHORT).show();
				}
				else {
					// Show an error message
					if (response == 0) {
						activity.showErrorMessage(1, true);
					}
					else {
						activity.showErrorMessage(getErrorMessage(response, activity));
					}
				}

			}
		}.obtainMessage();

		// Sends the stored credentials, not caller-supplied ones, together with the reply message
		// obtained from the Handler above.
		ServiceApiMisc.sendUrlToReadItLater(activity.getServiceApi(), returnMessage, getUsername(), getPassword(), url, title);

	}

	/**
	 * Only 401 uses a localized string. Codes not listed here, such as 500, fall back to the
	 * generic unknown-error string.
	 */
	public static String getErrorMessage(int status, Activity activity) {
		if (status == 400) {
			return "Invalid request, please make sure you follow the documentation for proper syntax";
		}
		else if (status == 401) {
			return activity.getString(R.string.logindialog_error_wrong_password);
		}
		else if (status == 403) {
			return "Rate limit exceeded, please wait a little bit before resubmitting";
		}
		else if (status == 503) {
			return "Read It Later's sync server is down for scheduled maintenance.";
		}
		return activity.getString(R.string.error_unknown);
	}
}
