// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. Only the members
// this app calls.
package com.google.ads;

import java.util.Map;

/**
 * A request for one ad.
 */
public class AdRequest
{
	/**
	 * Why no ad was received.
	 */
	public enum ErrorCode
	{
		NO_FILL
	}

	public AdRequest()
	{
	}

	/**
	 * Extra targeting values; the stand-in sends no request, so they are not kept.
	 */
	public void setExtras(Map<String, Object> extras)
	{
	}
}
