/*
 * Asks the user to confirm deleting their account. The delete button passes the given ServiceApi
 * to ServiceApiUserAccounts.deleteAccount with null as its second argument, and cancel only
 * dismisses. The class keeps no state between calls, so one instance can show the dialog any
 * number of times.
 */
package com.fendelix.streams.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fendelix.streams.R;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiUserAccounts;

public class UserAccountsDeleteAccountDialog {




    public void show(final Activity activity, final ServiceApi serviceApi) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
        .setPositiveButton(activity.getString(R.string.useraccounts_delete_dialogue_button_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // No explicit dismiss is needed, since AlertDialog buttons close the dialog after
                // their listener runs.
                ServiceApiUserAccounts.deleteAccount(serviceApi, null);
            }
        })
        .setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //dismiss dialog
                dialog.dismiss();
            }
        })
        .setTitle(activity.getString(R.string.useraccounts_delete_dialogue_title))
        .setMessage(activity.getString(R.string.useraccounts_delete_dialogue_text))
        .create();

        alertDialog.show();
    }


}
