/*
 * Shows a one-time warning when the database layer has left a "dberror" file in the app's private
 * files. showIfNecessary reads the file's text into the message, or silently discards the file if
 * it is older than five minutes or cannot be read. Closing or cancelling the dialog deletes the
 * file, so each error is reported at most once.
 */
package com.fendelix.streams.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class BrokenDatabaseWarningDialog {

	/**
	 * Both the close button and cancelling delete the marker file; a failure to delete is ignored.
	 */
	public void show (Activity activity, ServiceApi serviceApi, final File brokenDatabaseInfo, String infoText) {
		AlertDialog dialog = new AlertDialog.Builder (activity)
		.setPositiveButton (activity.getString (R.string.button_close), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				try {
					brokenDatabaseInfo.delete ();
				} catch (Exception e) {}
				
				dialog.dismiss ();
			}
		})
		.setTitle ("Database error")
		.setMessage ("One of the databases used by this app is broken. It got re-created, which might cause issues.\n\nIf this happens often: Please make sure you don't kill the app while it is writing data to disk (don't use a task killer). This error could also be the result of a broken SD card.\n\nError: " + infoText)
		.setOnCancelListener (new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel (DialogInterface dialog) {
				try {
					brokenDatabaseInfo.delete ();
				} catch (Exception e) {}
			}
		})
		.create ();
		dialog.show ();
	}
	
	/**
	 * Returns true only when a dialog was shown. Every path that does not show one either leaves
	 * no file or deletes it.
	 */
	public static boolean showIfNecessary (AbstractBaseActivity activity) {
		File brokenDatabaseInfo = activity.getFileStreamPath ("dberror");
		
		if (brokenDatabaseInfo.exists ()) {
			// A file last modified more than 1000 × 60 × 5 = 300000 ms (five minutes) ago is
			// treated as stale and deleted without a warning.
			if (brokenDatabaseInfo.lastModified () < System.currentTimeMillis () - (1000 * 60 * 5)) {
				brokenDatabaseInfo.delete ();
			} else {
				try {
					String data = FileUtil.readFile (brokenDatabaseInfo);
					BrokenDatabaseWarningDialog dialog = new BrokenDatabaseWarningDialog ();
					dialog.show (activity, activity.getServiceApi (), brokenDatabaseInfo, data);
					return true;
				} catch (IOException e) {
					brokenDatabaseInfo.delete ();
				}
			}
		}
		
		return false;
	}
}
