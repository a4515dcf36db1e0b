/*
 * Draws a two-tab header, feeds and preferences, whose buttons ask StreamStudioActivity to switch
 * tab. setTab shows the bar with one tab fully highlighted, or hides it for any other index.
 * setTabTransition blends the two tabs during a swipe by giving each an intensity from 0 to 1. The
 * last requested tab is kept, so a call made before the view exists takes effect in onCreateView.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.StreamStudioActivity;
import com.fendelix.streams.model.Stream;

public class StreamStudioTabsFragment extends AbstractBaseFragment {

    Button feedsButton = null;
    Button preferencesButton = null;
    View tabBar = null;

    Stream stream = null;

    ImageView previewButton = null;

    /**
     * -1 means no tab, which hides the bar, and setStream(null) sets it.
     */
    int tab = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getBaseActivity().registerFragment(this);

        mainView = inflater.inflate(R.layout.fragment_streamstudio_tabs, container, false);


        // buttons concerning the layout
        feedsButton = (Button) findViewById(R.id.fragment_streamstudio_tabs_feeds_button);
        feedsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((StreamStudioActivity) getBaseActivity()).setTab(0);
            }
        });

        preferencesButton = (Button) findViewById(R.id.fragment_streamstudio_tabs_preferences_button);
        preferencesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((StreamStudioActivity) getBaseActivity()).setTab(1);
            }
        });

        if (Settings.lightTablet) {
            feedsButton.setTextSize(20f);
            preferencesButton.setTextSize(20f);
        }

        tabBar = findViewById(R.id.fragment_studio_tabs_bar);

        setTab(tab);

        return(mainView);
    }


    private int getTabTextColor(float fraction) {
        // The grey level runs from 153 at 0 to 221 at 1, so 0.5 gives 187, the colour 0xFFBBBBBB.
        int c = (int)(153 + 68 * fraction);
        return 0xff000000 + c * 0x10000 + c * 0x100 + c * 0x1;
    }


    public void drawTabBars(float tab1, float tab2) {

        // The fraction becomes the alpha of a white underline, so 1 gives opaque white and 0 gives
        // none.
        findViewById(R.id.fragment_streamstudio_tabs_feeds_button_line).setBackgroundColor(0x00ffffff + ((int)(tab1 * 255)) * 0x1000000);
        findViewById(R.id.fragment_streamstudio_tabs_preferences_button_line).setBackgroundColor(0x00ffffff + ((int)(tab2 * 255)) * 0x1000000);

        // A tab with any visible highlight is disabled, so only the other tab can be tapped.
        feedsButton.setEnabled(!(tab1 >= 0.01f));
        preferencesButton.setEnabled(!(tab2 >= 0.01f));

        feedsButton.setTextColor(getTabTextColor(tab1));
        preferencesButton.setTextColor(getTabTextColor(tab2));
    }


    public void setTabTransition(int tabLeft, float tabPercent) {
        // Starting from tab 0 the highlight moves toward tab 1, so tabPercent 0.25 gives 0.75 and
        // 0.25. Starting from tab 1, feeds stays at 0 while the preferences highlight fades.
        if (tabLeft==0) {
            drawTabBars(1f - tabPercent, tabPercent);
        } else if (tabLeft==1) {
            drawTabBars(0f, 1f - tabPercent);
        }
    }


    public void setTab(int tab) {
        this.tab = tab;

        // Before inflation the value is only stored, and onCreateView applies it.
        if (mainView != null) {
            if (tab==0) {
                tabBar.setVisibility(View.VISIBLE);
                drawTabBars(1, 0);
            } else if (tab==1) {
                tabBar.setVisibility(View.VISIBLE);
                drawTabBars(0, 1);
            } else {
                tabBar.setVisibility(View.GONE);
            }
        }
    }


    public void setStream(Stream stream) {
        this.stream = stream;

        // Having no stream hides the bar, and a new stream always resets to the feeds tab.
        if (stream==null) {
            setTab(-1);
        } else {
            setTab(0);
        }
    }

}
