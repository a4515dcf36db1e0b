/*
 * Creates and loads banner ad views, and keeps a flag in each view's tag that says whether an ad
 * is loaded or still loading. createAdView attaches a listener that sets the flag on success or
 * failure. requestAd sets the flag to true before loading, so requestAdIfEmpty skips views that
 * are loading or already filled. When loading fails and a fallback image view was given, that
 * image is shown as a clickable static banner instead.
 */
package com.fendelix.streams.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.LessAdsActivity;

import java.util.HashMap;
import java.util.Map;

public class AdUtil {

	public static class StreamsAdmobAdListener implements AdListener {
		/**
		 * Holds the last load outcome; it is copied into the view tag so other code can read it
		 * through getTag.
		 */
		boolean loaded = false;
		AdView adView = null;
		Activity activity;
		ImageView fallbackImageView;

		public StreamsAdmobAdListener(AdView adView, Activity activity,
				ImageView fallbackImageView) {
			this.adView = adView;
			this.activity = activity;
			this.fallbackImageView = fallbackImageView;
		}

		@Override
		public void onDismissScreen(Ad arg0) {
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			loaded = false;
			updateAdViewStatus();
			showFallback();
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
		}

		@Override
		public void onPresentScreen(Ad arg0) {
		}

		@Override
		public void onReceiveAd(Ad arg0) {
			// The static banner is hidden as soon as a real ad arrives.
			hideFallback();
			loaded = true;
			updateAdViewStatus();
		}

		private void updateAdViewStatus() {
			adView.setTag(R.id.tag_adinfo, loaded);
		}

		private void showFallback() {
			if (fallbackImageView != null)
				AdUtil.showStaticBanner(activity, fallbackImageView);
		}

		private void hideFallback() {
			if (fallbackImageView != null)
				fallbackImageView.setVisibility(View.GONE);
		}
	}

	public static AdView createAdView(Activity activity,
			ImageView fallbackImageView) {
		AdView adView;
		// Tablets get the wider leaderboard size; other devices get the standard banner size.
		if (Settings.tablet) {
			adView = new AdView(activity, AdSize.IAB_LEADERBOARD,
					"YOUR_ADMOB_PUBLISHER_ID");
		} else {
			adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		}
		StreamsAdmobAdListener adListener = new AdUtil.StreamsAdmobAdListener(
				adView, activity, fallbackImageView);
		adView.setAdListener(adListener);
		return adView;
	}

	public static void requestAd(AdView adView) {
		AdRequest adRequest = new AdRequest();
		Map<String, Object> extras = new HashMap<String, Object>();
		adRequest.setExtras(extras);
		// This is set before loading, so repeated requestAdIfEmpty calls during a load do not
		// start a second request.
		adView.setTag(R.id.tag_adinfo, true);
		adView.loadAd(adRequest);
	}

	public static void requestAdIfEmpty(AdView adView) {
		// A missing tag counts as empty, so a new view always gets a request. True skips the
		// request; null or false requests an ad.
		if (adView.getTag(R.id.tag_adinfo) != null
				&& (Boolean) adView.getTag(R.id.tag_adinfo))
			return;
		requestAd(adView);
	}

	public static void showStaticBanner(final Activity activity,
			ImageView imageView) {
		imageView.setVisibility(View.VISIBLE);
		// Tapping the static banner opens LessAdsActivity for a result.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivityForResult(
						LessAdsActivity.createIntent(activity), 100);
			}
		});
	}
}
