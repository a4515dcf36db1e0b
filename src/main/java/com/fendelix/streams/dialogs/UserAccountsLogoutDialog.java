/*
 * Offers three choices as a support-library DialogFragment: log out, log out and switch account,
 * or cancel. Both logout choices call UserAccountsUtil.logout(). Switching then starts
 * BoardingActivity's login intent from the host activity. Building the AlertDialog in
 * onCreateDialog lets the fragment manager rebuild it when the fragment is recreated.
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
import com.fendelix.streams.util.UserAccountsUtil;

public class UserAccountsLogoutDialog extends DialogFragment {

    private View mainView;

    /**
     * Factory with an empty argument bundle, so the framework can re-create the fragment through
     * its no-argument constructor.
     */
    public static UserAccountsLogoutDialog newInstance() {
        UserAccountsLogoutDialog f = new UserAccountsLogoutDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setView(mainView)
        .setPositiveButton(getString(R.string.useraccounts_logout_dialogue_button_logout), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                UserAccountsUtil.logout();
            }
        })
        .setNeutralButton(getString(R.string.useraccounts_logout_dialogue_button_switch), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                UserAccountsUtil.logout();
                // getActivity() is read at click time, so the fragment must still be attached to
                // its host when this button is pressed.
                Intent intent = BoardingActivity.createIntentForLogin(getActivity());
                startActivity(intent);
            }
        })
        .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //dismiss dialog
                dismiss();
            }
        })
        .setTitle(getString(R.string.useraccounts_logout_dialogue_title))
        .setMessage(getString(R.string.useraccounts_logout_dialogue_text))
        .create();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }



}
