/*
 * Opens a URL in whichever app handles ACTION_VIEW, from a window with no action bar. It finishes
 * at once if the URL extra is missing or no app can take the intent.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.browser.BrowserActivity;

public class InvisibleProxyActivity
			extends AbstractBaseActivity
{
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_NO_ACTIONBAR, true);
		
		// Get URL
		String			url = getIntent().getStringExtra("url");

		if(url == null)
			finish();
		else
		{
			Intent				ii = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			try
			{
				startActivityForResult(ii, 101);
			}
			catch(Exception e)
			{
				finish();
			}
		}
	}
					
	public static
	Intent createIntent(Context context, String url, boolean enforceExternalBrowser)
	{
		Intent i;
		// This proxy is used when the caller forces an external browser or the user has turned off
		// the embedded one; otherwise BrowserActivity opens the URL inside the app.
		if(enforceExternalBrowser || !UserPrefs.useEmbeddedBrowser()) {
			i = new Intent(context, InvisibleProxyActivity.class);
			i.putExtra("url", url);
		}
		else
			i = BrowserActivity.createIntent(context, url);
		return i;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		spingIgnoreRequestCode = 1007;
	}
}
