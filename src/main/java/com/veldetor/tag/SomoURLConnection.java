/*
 * Sends one blocking HTTP GET made from a base URL and a query string and returns the response
 * body as text; SomoConnect calls it from its background tasks. The call runs on the caller's
 * thread, so Android requires it to stay off the main thread.
 */
package com.veldetor.tag;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SomoURLConnection {

	/**
	 * Returns the body whatever the HTTP status, so an error page is also passed on for parsing.
	 * Any exception, timeouts included, is logged and yields null.
	 */
	public static String connectToURL(String baseURL, String parameters) {
		String response = null;
		try {
			String requestURL = baseURL + parameters;
			// Only spaces are escaped, so "a b" becomes "a%20b" and every other character passes
			// as given.
			requestURL = requestURL.replaceAll(" ", "%20");
			Log.i("SomoAppTracker", "baseURL: " + baseURL);
			Log.i("SomoAppTracker", "requestURL: " + requestURL);
			HttpGet get = new HttpGet(requestURL);
			HttpParams httpParameters = new BasicHttpParams();
			// The call fails after 15 s without a connection, or after 30 s without data while
			// reading.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse resp = client.execute(get);
			HttpEntity entity = resp.getEntity();
			response = EntityUtils.toString(entity);
			Log.i("SomoAppTracker", "--------------------");
			Log.i("SomoAppTracker", "response status: " + resp.getStatusLine().getStatusCode());
			Log.i("SomoAppTracker", "response size: " + response.length());
			Log.i("SomoAppTracker", "response: ");
			Log.i("SomoAppTracker", "" + response);
			Log.i("SomoAppTracker", "--------------------");
		} catch(Exception e) {
			Log.e("SomoAppTracker", "Exception: " + e.toString());
		}
		return response;
	}

}
