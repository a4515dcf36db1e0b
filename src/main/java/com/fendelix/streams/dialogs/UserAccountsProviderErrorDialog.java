/*
 * Tells the user that a sign-in provider reported an error and offers to log in again. newInstance
 * stores the provider name in the argument bundle. onCreateDialog reads it back and substitutes it
 * for each $1 in the title and message strings. The login button starts BoardingActivity's login
 * intent and then dismisses, and close only dismisses.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.BoardingActivity;

public class UserAccountsProviderErrorDialog extends DialogFragment {

    private View mainView;

    public static UserAccountsProviderErrorDialog newInstance(String providerName) {
        UserAccountsProviderErrorDialog f = new UserAccountsProviderErrorDialog();

        // Supply the provider name as an argument.
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, unlike constructor fields, so the name is still
        // there when onCreateDialog runs again.
        args.putString("providerName", providerName);
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String providerName = getArguments().getString("providerName");
        super.onCreate(savedInstanceState);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setView(mainView)
        .setPositiveButton(getString(R.string.useraccounts_providererror_login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = BoardingActivity.createIntentForLogin(getActivity());
                startActivity(intent);
                dismiss();
            }
        })
        .setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //dismiss dialog
                dismiss();
            }
        })
        .setTitle(getString(R.string.useraccounts_providererror_title).replace("$1", providerName))
        .setMessage(getString(R.string.useraccounts_providererror_text).replace("$1", providerName))
        .create();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }



}
