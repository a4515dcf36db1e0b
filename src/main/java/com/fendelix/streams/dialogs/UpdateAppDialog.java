/*
 * Shows an alert that offers the user a newer app version, read from the shared
 * StreamsApplication.newAppVersionAvailable JSON object. The update button opens that object's
 * latest_url in a viewing activity and logs an analytics event, while cancel only dismisses.
 * However the dialog closes, its dismiss listener clears the shared object, stores the current
 * time under showed_update_dialog and logs a dismiss event.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.util.KeyValueStore;

import org.json.JSONException;

public class UpdateAppDialog {
    /**
     * Host activity that builds the dialog and launches the download page; it must still be alive
     * when show() and the button click run.
     */
    AbstractBaseActivity activity;

    public UpdateAppDialog(AbstractBaseActivity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.update_popup_title);
        builder.setMessage(R.string.update_popup_message);

        builder.setPositiveButton(R.string.update_popup_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Open the download page of the new version, if one is known
                if (StreamsApplication.newAppVersionAvailable != null
                        && !StreamsApplication.newAppVersionAvailable.isNull("latest_url")) {
                    try {
                        // isNull above returns true for a missing or JSON-null key, so getString
                        // only throws here when the value cannot be read as a string.
                        String url = StreamsApplication.newAppVersionAvailable.getString("latest_url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            // Request code 101 lets the activity pick out this launch in
                            // onActivityResult; the analytics event is logged only if
                            // startActivityForResult did not throw, for example when no app can
                            // handle the URL.
                            activity.startActivityForResult(intent, 101);
                            ServiceApiAnalytics.googleTrackEvent("dialog", "update app", "update", 1);
                        } catch (Exception e) {
                            // Fail Silently
                        }
                    } catch (JSONException e) {
                        dialog.dismiss();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // Fires on every close, including after the update button, so the offer is cleared and the
        // timestamp written only once the dialog is gone.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                StreamsApplication.newAppVersionAvailable = null;
                KeyValueStore.set("showed_update_dialog", System.currentTimeMillis());
                ServiceApiAnalytics.googleTrackEvent("dialog", "update app", "dismiss", 1);
            }
        });
        alert.show();
    }
}
