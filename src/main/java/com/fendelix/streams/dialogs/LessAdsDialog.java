/*
 * Offers an upgrade that reduces ads. shouldShow decides beforehand whether the offer applies, and
 * show marks the popup as seen and opens a two-button alert. The upgrade button starts the
 * less-ads screen for a result with request code 100, so the calling activity must handle that
 * code in its result callback; the other button only dismisses.
 */
package com.fendelix.streams.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.LessAdsActivity;
import com.fendelix.streams.service.ServiceApi;

public class LessAdsDialog {

	public void show(final Activity activity, ServiceApi serviceApi){

		String text = activity.getString(R.string.remove_ads_update_description);

		// This is set before the dialog appears, so shouldShow returns false from now on even if
		// the user leaves without choosing.
		Settings.setValue("sawSmallAdfreePopup", true);
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setPositiveButton(activity.getString(R.string.remove_ads_popup_upgrade), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.startActivityForResult(LessAdsActivity.createIntent(activity), 100);
			}
		})
		.setNegativeButton(activity.getString(R.string.button_no_thanks), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
				
		.setTitle(activity.getString(R.string.remove_ads_popup_title))
		.setMessage(text)
		.create();
		dialog.show();
	}

	/**
	 * Returns false when main-screen ads are already disabled, the popup was already seen, or ad
	 * purchase is unsupported. Otherwise it returns true if the adsDisable preference is set or
	 * the app has started more than seven times: eight starts gives true, seven gives false.
	 */
	public static boolean shouldShow(AbstractBaseActivity activity){
		if (Settings.isAdsOnMainScreenDisabled())
			return false;
		if (Settings.prefs.getBoolean("sawSmallAdfreePopup", false))
			return false;
		if (!Settings.supportsAdPurchase())
			return false;
		if (Settings.prefs.getBoolean("adsDisable", false)){
			return true;
		}
		if (Settings.getAppStarts() > 7){
			return true;
		}
		return false;
	}
}
