/*
 * Shows the boarding splash and ends it through BoardingActivity.stopSplash once the service
 * action queues are empty or twenty seconds have passed. onCreateView records the start time,
 * reveals a loading spinner after two seconds and schedules the first queue check at four seconds.
 * splashHandler then rechecks every second until one of the two conditions holds. The stream add
 * and delete callbacks do nothing here.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.BoardingActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.widgets.Spinner;

/**
 * Shows the splash screen and a delayed spinner <br>
 * Ends the splash once the action queues are empty or after a timeout. <br>
 *
 */
public class BoardingSplashFragment extends AbstractBaseFragment {

    long startTimestamp = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainView = inflater.inflate(R.layout.fragment_boarding_splash, container, false);

        // Start of the 20-second limit that splashHandler checks against.
        startTimestamp = System.currentTimeMillis();
        // The spinner only appears if the splash is still shown two seconds after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Spinner splashspinner = (Spinner)BoardingSplashFragment.this.findViewById(R.id.activity_tutorial_splashspinner);
                BoardingSplashFragment.this.findViewById(R.id.activity_tutorial_splashloading).setVisibility(View.VISIBLE);
                splashspinner.setSpinning(true);
            }
        }, 2000);

        // The first check is at four seconds, so the splash stays at least that long even when the
        // queues are already empty.
        splashHandler.sendEmptyMessageDelayed(1, 4000);

        return mainView;
    }

    @Override
    public void streamAdded(final AbstractBaseActivity activity, final Stream stream, final int resultCode) {
    }

    @Override
    public void streamDeleted(final Stream stream, final int resultCode) {
    }

    Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // Example: a check at 21 s stops the splash whatever the queue holds. A check at 5
                // s with queued actions waits one more second and checks again.
                if(System.currentTimeMillis() - startTimestamp > 20000) {
                    ((BoardingActivity)getBaseActivity()).stopSplash();
                }
                else {
                    if(activity.getServiceApi().getActionQueuesSize() == 0) {
                        ((BoardingActivity)getBaseActivity()).stopSplash();
                    }
                    else {
                        splashHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        }
    };
}
