// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves. Only the members
// this app calls.
package com.google.ads;

/**
 * Callbacks of an {@link AdView} about its ad.
 */
public interface AdListener
{
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
