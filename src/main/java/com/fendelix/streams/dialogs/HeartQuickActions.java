/*
 * Builds a popup anchored to a view with five actions: share the app, send feedback, rate it, show
 * the tutorial and open the FAQ. Each action's click listener first dismisses the popup and then
 * runs its private handler. The MainActivity given at construction supplies the strings and the
 * application's stream list, and it launches every resulting activity. Three handlers use
 * startActivityForResult with request code 100, while faq uses plain startActivity.
 */
package com.fendelix.streams.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.actionpopup.PopupAction;
import com.fendelix.streams.actionpopup.QuickPopupDialog;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.activities.TutorialActivity;
import com.fendelix.streams.util.ShareUtil;

public class HeartQuickActions {

    /**
     * Source of the strings and the stream list, and the activity that starts every launched
     * intent.
     */
    private MainActivity activity;

    public HeartQuickActions(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * show the popup dialog
     * @param anchor
     */
    public void show(final View anchor) {
        // The popup is built with the anchor's own context.
        show(anchor.getContext(), anchor);
    }

    public void show(Context context, final View anchor) {
        // Each listener below captures qa so that a click can close the popup before its handler
        // runs.
        final QuickPopupDialog qa = new QuickPopupDialog(activity, context, anchor, 320); // context, anchor, width

        PopupAction tellAction = new PopupAction();
        tellAction.setTitle(activity.getString(R.string.heart_tell_friends));
        tellAction.setBar(3);
        tellAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                qa.dismiss();
                tell();
            }
        });

        PopupAction feedbackAction = new PopupAction();
        feedbackAction.setTitle(activity.getString(R.string.heart_feedback));
        feedbackAction.setBar(3);
        feedbackAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                qa.dismiss();
                feedback();
            }
        });

        PopupAction rateAction = new PopupAction();
        rateAction.setTitle(activity.getString(R.string.heart_rate_app));
        rateAction.setBar(3);
        rateAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                qa.dismiss();
                rate();
            }
        });

        PopupAction tutorialAction = new PopupAction();
        tutorialAction.setTitle(activity.getString(R.string.heart_show_tutorial));
        tutorialAction.setBar(3);
        tutorialAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                qa.dismiss();
                tutorial();
            }
        });

        PopupAction faqAction = new PopupAction();
        faqAction.setTitle(activity.getString(R.string.heart_faq));
        faqAction.setBar(3);
        faqAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                qa.dismiss();
                faq();
            }
        });

        // Actions are shown in the order they are added: tell, feedback, rate, tutorial, FAQ.
        qa.addAction(tellAction);
        qa.addAction(feedbackAction);
        qa.addAction(rateAction);
        qa.addAction(tutorialAction);
        qa.addAction(faqAction);

        qa.show(anchor);
    }


    /**
     * Shares the app link through a ShareDialog, passing the application's stream list to
     * ShareUtil along with the title and subject.
     */
    private void tell() {
        ShareUtil shareUtil = new ShareUtil(activity, ShareUtil.SHARE_TYPE_APP);
        shareUtil.setTextTitle(activity.getString(R.string.share_app_title));
        shareUtil.setSubject(activity.getString(R.string.share_app_title));
        shareUtil.setLongUrl(URLBuilder.appShareURL());
        shareUtil.setSocialStreams(activity.getStreamsApplication().getStreamList());

        ShareDialog shareDialog = new ShareDialog(activity, shareUtil);
        shareDialog.setTitle(activity.getString(R.string.share_app_dialog_title));
        shareDialog.showSelection();
    }


    private void rate() {
        // The flag is set before the store page is opened, so it is stored whether or not the user
        // actually rates.
        Settings.setValue("userRatedForApp", true);
        // A market: URI opens the app's store listing.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fendelix.streams"));
        activity.startActivityForResult(i, 100);
    }


    private void feedback() {
        // Opens a send chooser with a fixed recipient and subject for the user to complete.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I've got some feedback");
        activity.startActivityForResult(sendIntent, 100);
    }


    private void tutorial() {
        // TutorialActivity builds its own launch intent.
        activity.startActivityForResult(TutorialActivity.createIntent(activity), 100);
    }


    private void faq() {
        // This is the only handler whose activity is not started for a result.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.faqURL()));
        activity.startActivity(i);
    }
}
