/*
 * A Spinner that follows the loading state of one stream. init unregisters any stream registered
 * earlier, registers this view with the application for the new identifier and sets the first
 * state from StreamUpdater. streamEvent ignores events for other identifiers. On the UI thread it
 * spins while the stream is updating or getting more, and it stops and hides itself once the
 * stream is neither or has been deleted.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.StreamUpdater;

public class StreamLoadingSpinner extends Spinner implements StreamsApplication.StreamEventCallbackInterface {

    private AbstractBaseActivity activity;
    private String registeredStreamIdent = null;

    public StreamLoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // FIXME: This can only listen to ONE stream
    // if this gets overwritten or re-registered to another stream
    // the previous one wont be detected
    public void init(AbstractBaseActivity activity, final String streamIdent) {

        // Register spinner with stream.
        this.activity = activity;
        // Unregistering first stops events for the old stream from reaching this view.
        if (registeredStreamIdent != null) {
            activity.getStreamsApplication().unregisterStreamEventCallback(this, registeredStreamIdent);
            registeredStreamIdent = null;
        }

        if (streamIdent != null)
            activity.getStreamsApplication().registerStreamEventCallback(this, streamIdent);

        // A null identifier registers nothing and makes streamEvent ignore every event.
        registeredStreamIdent = streamIdent;

        // Init spin state.
        setSpinning(StreamUpdater.isStreamUpdatingOrGettingMore(streamIdent));
    }

    /**
     * View changes are posted through the activity's runOnUiThread, so this callback can be called
     * from any thread.
     */
    public void streamEvent(final int what, final String streamIdent, Object... params) {
        // Start / stop loading spinner.

        if (registeredStreamIdent == null || !registeredStreamIdent.equals(streamIdent))
            return;

        // Ui events.
        activity.runOnUiThread(new Runnable() {
                public void run() {

                    // The state is read again when the runnable runs, not taken from the event, so
                    // it reflects the latest state.
                    if (!StreamUpdater.isStreamUpdatingOrGettingMore(streamIdent) || what == StreamsApplication.EVENT_STREAM_DELETED) {
                        // Stop loading.
                        if (isSpinning()) {
                            setSpinning(false);
                            // GONE also frees the layout space; a later setSpinning(true) makes
                            // the view VISIBLE again.
                            setVisibility(View.GONE);
                        }
                    } else {
                        // Start loading.
                        if (!isSpinning())
                            setSpinning(true);
                    }
                }
            });
    }
}
