/*
 * Talks to the Instapaper simple API with credentials kept in shared preferences. The URL builders
 * UTF-8 encode each parameter. validateLogin and sendUrl fetch the built URL, strip the JSONP
 * wrapper and read the numeric status, returning 0 for any local failure. UIsendUrl hands the send
 * to ServiceApiMisc with a Handler message and maps the status it gets back to a toast or an error
 * message.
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
import com.fendelix.streams.util.IOUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Instapaper {

	public static String getUsername(){
		return Settings.prefs.getString("instapaper_username", "");
	}
	
	public static String getPassword(){
		return Settings.prefs.getString("instapaper_password", "");
	}
	
	/**
	 * Being logged in means only that a non-empty username is stored; the password is not checked.
	 */
	public static boolean isLoggedIn(){
		return !getUsername().equals("");
	}
	
	/**
	 * Every parameter is UTF-8 encoded. null is returned only if that encoding is unsupported.
	 */
	public static String getValidationUrl(String username, String password){
		try {
			return "https://www.instapaper.com/api/authenticate?jsonp=AAAA&username="+URLEncoder.encode(username, "utf-8")+"&password="+URLEncoder.encode(password, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * The title parameter is left out when title is null.
	 */
	public static String getSendUrl(String username, String password, String url, String title){
		try {
			return "https://www.instapaper.com/api/add?jsonp=AAAA&username="+URLEncoder.encode(username, "utf-8")+"&password="+URLEncoder.encode(password, "utf-8")+"&url="+URLEncoder.encode(url, "utf-8")+(title == null ? "" : "&title="+URLEncoder.encode(title, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}	
	
	/**
	 * Returns the service's status, or 0 when the URL is null, the request fails or the reply is
	 * not valid JSON. For example, AAAA({"status":200}); loses its five-character prefix and then
	 * its closing ");". That leaves {"status":200}, which yields 200.
	 */
	public static int validateLogin(String username, String password){ 
		int status = 0;
		String url = getValidationUrl(username, password);
		
	    try {
			String jstr = IOUtil.toString(new URL(url).openStream());
			// strip the JSONP wrapper "AAAA(...);"
			if (jstr.startsWith("AAAA(") && jstr.length() > 5) jstr = jstr.substring(5);
			if (jstr.endsWith(");")) jstr = jstr.substring(0, jstr.length()-2);
			status = new JSONObject(jstr).getInt("status"); 
		} catch (MalformedURLException e) {
		} catch (IOException | JSONException e) {
		}
	    
	    return status;
	}
	
	public static int sendUrl(String username, String password, String url, String title){
		int status = 0;
		String sendUrl = getSendUrl(username, password, url, title);
	    
	    try {
			String jstr = IOUtil.toString(new URL(sendUrl).openStream());
			// strip the JSONP wrapper "AAAA(...);"
			if (jstr.startsWith("AAAA(")) jstr = jstr.substring(5);
			if (jstr.endsWith(");")) jstr = jstr.substring(0, jstr.length()-2);
			status = new JSONObject(jstr).getInt("status"); 
		} catch (MalformedURLException e) {
		} catch (IOException | JSONException e) {
		}
	    
	    return status;
	}
	
	/**
	 * Shows a sending toast and returns at once; the result arrives later through the Handler.
	 */
	public static void UIsendUrl(final AbstractBaseActivity activity, String url, String title){
		Toast.makeText(activity, activity.getString(R.string.instapaper_sending), Toast.LENGTH_SHORT).show();
		
		// Built with the no-argument constructor, so it binds to the calling thread's Looper,
		// which means this must run on the UI thread. The status is read from arg2 of the message.
		// 201 shows the sent toast, 0 shows generic error 1, and any other code shows the
		// getErrorMessage text.
		Handler returnHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				int status = msg.arg2;
				if (status == 201){
					Toast.makeText(activity, activity.getString(R.string.instapaper_sent), Toast.LENGTH_SHORT).show();
				} else if (status == 0){
					activity.showErrorMessage(1, true);					
				} else {
					activity.showErrorMessage(getErrorMessage(status, activity));
				}
			}
		};
		
		ServiceApiMisc.sendUrlToInstapaper(activity.getServiceApi(), returnHandler.obtainMessage(), getUsername(), getPassword(), url, title);
	}
	
	/**
	 * Maps 400, 403 and 500 to specific texts, with 403 meaning a wrong password. Every other code
	 * gets the generic unknown-error string.
	 */
	public static String getErrorMessage(int status, Activity activity){
		return 	status == 400 ? "Bad request or exceeded the rate limit" : 
				status == 403 ? activity.getString(R.string.logindialog_error_wrong_password) : 
				status == 500 ? "The Instapaper service encountered an error. Please try again later." : 
				activity.getString(R.string.error_unknown);
	}
}
