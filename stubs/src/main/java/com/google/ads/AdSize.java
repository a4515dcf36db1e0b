// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. Only the members
// this app calls.
package com.google.ads;

/**
 * Size of a banner.
 */
public class AdSize
{
	/** 320x50 */
	public static final AdSize BANNER = new AdSize();
	/** 728x90 */
	public static final AdSize IAB_LEADERBOARD = new AdSize();

	/**
	 * Holds no width or height, whereas the SDK's AdSize reports its size through getWidth and
	 * getHeight.
	 */
	private AdSize()
	{
	}
}
