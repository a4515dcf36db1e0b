// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. Only the members
// this app calls. It shows nothing and never loads an ad: every request ends in NO_FILL.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * An empty banner view; loadAd tells the listener that no ad was received.
 */
public class AdView extends RelativeLayout implements Ad
{
	private AdListener adListener;

	/**
	 * Ignores adSize and adUnitId, which the real view uses for its size and its ad requests.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		if (adListener != null)
		{
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
