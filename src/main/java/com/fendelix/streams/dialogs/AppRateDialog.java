/*
 * Asks the user to rate the app in a themed dialog with three buttons: rate, remind me later, and
 * no thanks. Showing the dialog first records the current time under "lastAppRateDialogShown".
 * Each button logs an analytics event under "dialog"/"rate app" and then closes the dialog. Rate
 * also stores "userRatedForApp" and opens the market intent, and no thanks stores
 * "userRejectedAppRateDialog". Remind me stores nothing beyond the timestamp already written.
 */
package com.fendelix.streams.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.ServiceApiAnalytics;

public class AppRateDialog {

	AbstractBaseActivity activity;
	
	public AppRateDialog (AbstractBaseActivity activity) {
		this.activity = activity;
	}
	
	public void show (Context context) {
		String title = activity.getString (R.string.app_rate_headline);
		String text = activity.getString (R.string.app_rate_text);
		String btnRate = activity.getString (R.string.app_rate_button_rate);
		String btnRemindMe = activity.getString (R.string.app_rate_button_remind);
		String btnNo = activity.getString (R.string.app_rate_button_no);
		
		// Written before the dialog is built, so the timestamp is recorded even if the user
		// dismisses it without pressing a button.
		Settings.setValue ("lastAppRateDialogShown", System.currentTimeMillis ());
		
		View view = activity.getLayoutInflater ().inflate (R.layout.dialog_rate_app, null, false);
		Button rateButton = (Button)view.findViewById (R.id.dialog_rate_app_rate);
		Button remindButton = (Button)view.findViewById (R.id.dialog_rate_app_remind);
		Button noThanksButton = (Button)view.findViewById (R.id.dialog_rate_app_nothanks);
		
		// Uses the holo popup theme from firmware 11 on, and the blank dialog style on older
		// versions.
		final Dialog dialog = new Dialog (context, Settings.firmwareVersion >= 11 ? R.style.HoloStreamsTheme_Popup_Dark : R.style.BlankDialog);
		
		dialog.setContentView (view);
		
		rateButton.setText (btnRate);
		rateButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				Settings.setValue ("userRatedForApp", true);
				
				Intent marketIntent = Settings.getOpenMarketIntent ();
				// Started for a result with request code 100, so the activity's onActivityResult
				// receives the return from the market.
				activity.startActivityForResult (marketIntent, 100);
				
				ServiceApiAnalytics.googleTrackEvent ("dialog", "rate app", "rate", 1);
				dialog.dismiss ();
			}
		});
		
		remindButton.setText (btnRemindMe);
		remindButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				ServiceApiAnalytics.googleTrackEvent ("dialog", "rate app", "remind", 1);
				dialog.dismiss ();
			}
		});
		
		noThanksButton.setText (btnNo);
		noThanksButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				ServiceApiAnalytics.googleTrackEvent ("dialog", "rate app", "no thanks", 1);
				Settings.setValue ("userRejectedAppRateDialog", true);
				dialog.dismiss ();
			}
		});
		
		dialog.show ();
	}
}
