/*
 * Broadcast receiver that reports an app-open event. It reads the referrer extra from the incoming
 * intent and this class's package name, and builds an event-logging URL from them plus the current
 * time. It then sends one HTTP GET to that URL on a new background thread. Every failure is
 * swallowed, so the receiver never throws.
 */
package com.fendelix.streams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetJarTrackingReceiver
	extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
        	// parse the fields
        	String referrer;
        	try
        	{
        	    // A missing extra or an exception while reading it yields a fixed placeholder, so
        	    // the URL always carries a referrer value.
        	    referrer = intent.getStringExtra("referrer");
        	    if (null == referrer)
        		referrer = "null_referrer_found";
        	}
        	catch(Exception e2) { referrer = "exception_found_in_reading_referrer"; }
        	
        	// getPackage can return null, in which case a placeholder name is sent.
        	Package thisPackage = this.getClass().getPackage();
        	String pkg;
        	if (null == thisPackage)  pkg = "null_package";
        	else  pkg = thisPackage.getName();
        	
        	// The timestamp is milliseconds since the epoch; both text values go through the
        	// single-argument URLEncoder.encode, which uses the platform default charset.
        	final String apiCallUrl = String.format(
        		"http://eventlogger.getjar.com/backchannel/event?eventType=OPEN&eventTimestamp=%1$d&package=%2$s&referrer=%3$s",
        		System.currentTimeMillis(),
        		URLEncoder.encode(pkg),
        		URLEncoder.encode(referrer));
        	
            // Fire a GET request, off the main thread that onReceive runs on
        	new Thread()
        	{
        	    @Override
        	    public void run()
        	    {
        	        try
        	        {
        	            HttpClient httpClient = new DefaultHttpClient();
        	            HttpGet httpGet = new HttpGet(apiCallUrl);
        	            HttpResponse response = httpClient.execute(httpGet);
        	            // A null response gives a null status, and the status block is then
        	            // skipped.
        	            StatusLine status = (null == response ? null : response.getStatusLine());
        	            
        	            if (null != status)
        	            {
        	            	String msg = String.format("GET to \u2018%1$s\u2019 [%2$d - '%3$s']",
        	            			apiCallUrl,
        	            			status.getStatusCode(),
        	            			status.getReasonPhrase());
        	            }
        	        }
        	        catch (Exception e) { }
        	    }
        	}.start();
        }
        catch (Exception e) { }
    }
}
