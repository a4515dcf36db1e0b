package com.fendelix.streams.service;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApiAds
{	
	
	public static final int SPLASH_AD_TYPE_LANDSCAPE_JSON = 1;
	public static final int SPLASH_AD_TYPE_PORTRAIT_JSON = 2;
	/**
	 * Pre-fetch all data you need for the splash ad 
	 * @param serviceApi
	 */
	public static void prefetchSplashAd(ServiceApi serviceApi)
	{
		// Nothing is prefetched until the global config has loaded, or once the
		// splash_ad_available flag has been set.
		JSONObject globaljson = StreamsApplication.globalConfig;
		if (globaljson != null)
		{
			// did we already download the ad?
			boolean hasAd = Settings.prefs.getBoolean("splash_ad_available", false);
			
			if (!hasAd && globaljson.has("splashads"))
			{
				// A missing or mistyped key throws JSONException. That ends the prefetch without
				// posting any further actions.
				try
				{
					JSONObject splashad = globaljson.getJSONObject("splashads");
					if (splashad.has("enabled") && splashad.getBoolean("enabled"))
					{
						ServiceAction serviceAction;
						
						// we have splash ad enabled, fetch all the data
						Object[] lidx = new Object[1];
						// The two posted actions differ only in params length, 1 versus 2. All of
						// their slots are null here.
						serviceAction = new ServiceAction(ServiceAction.ACTION_PREFETCH_SPLASH_AD, null, lidx);
						serviceAction.setDownloaderRequest(new DataRequest(splashad.getString("landscape-data-url")));
						serviceApi.postToService(serviceAction);
						

						Object[] sidx = new Object[2];
						serviceAction = new ServiceAction(ServiceAction.ACTION_PREFETCH_SPLASH_AD, null, sidx);
						serviceAction.setDownloaderRequest(new DataRequest(splashad.getString("portrait-data-url")));
						serviceApi.postToService(serviceAction);
					}
				}
				catch (JSONException e)
				{
					
				}
			}
		}
	}

	/**
	 * Processes prefetched splash ad data of the given type.
	 * @param serviceApi
	 * @param type
	 */
	public static void processPrefetchSplashAd(ServiceApi serviceApi, int type)
	{
		
	}
}
