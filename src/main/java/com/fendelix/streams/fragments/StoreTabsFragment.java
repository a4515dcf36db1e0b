/*
 * Draws the store's three tab buttons and a search field that only hands off to the activity's
 * search. Each button asks StoreActivity to switch to its tab, and the look of the tabs is set
 * through setTab() for a settled tab or setTabTransition() while moving between tabs. Both end in
 * drawTabBars(), which sets each tab's underline opacity, enabled state and text grey. Tapping or
 * typing into the field calls startSearch on the activity, and the field itself is never edited.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.util.MiscUtil;

public class StoreTabsFragment extends AbstractBaseFragment {
    Button featuredButton, categoriesButton, googleReaderButton;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getBaseActivity().registerFragment( this );

        // landscape layout for wide enough phones
		mainView = ( MiscUtil.isLandscape(getBaseActivity()) && !Settings.tablet
				&& MiscUtil.getResolutionX(getBaseActivity()) > 320 ) ?
			inflater.inflate(R.layout.fragment_store_tabs_landscape, container, false)
			:
			inflater.inflate(R.layout.fragment_store_tabs, container, false);

        featuredButton = (Button) findViewById(R.id.store_featured_button);
        featuredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				((StoreActivity) getBaseActivity()).setTab(0,false);
            }
        });

        categoriesButton = (Button) findViewById(R.id.store_categories_button);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				((StoreActivity) getBaseActivity()).setTab(1,false);
            }
        });

        googleReaderButton = (Button) findViewById(R.id.store_greader_button);
        googleReaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				((StoreActivity) getBaseActivity()).setTab(2,false);
            }
        });

        // Light tablets get larger tab labels of 20, in scaled pixels, the unit setTextSize uses
        // by default.
        if ( Settings.lightTablet ) {
            int textSize = 20;
            featuredButton.setTextSize(textSize);
            categoriesButton.setTextSize(textSize);
            googleReaderButton.setTextSize(textSize);
        }

        final EditText fakeText = (EditText) findViewById(R.id.store_fake_text);

        int firmwareVersion = Settings.firmwareVersion;
        // Tapping opens the search with an empty query.
        fakeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (( StoreActivity ) getBaseActivity()).startSearch("", false);
            }
        });
        fakeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                String search = s.toString();
                // Clearing the field fires afterTextChanged again with an empty string, which this
                // check ignores, so each typed text starts exactly one search.
                if ( !"".equals(search) ) {
                    fakeText.setText("");
                    (( StoreActivity ) getBaseActivity()).startSearch(search, false);
                }
            }
        });

        // the field only opens the search, it never takes focus itself
        fakeText.setFocusable(false);
        fakeText.setFocusableInTouchMode(false);

        // Runs last because drawTabBars needs the three buttons assigned above; it matches the
        // bars to the tab the activity already shows.
        setTab(((StoreActivity)getBaseActivity()).tab);

        return mainView;
    }

    /**
     * Blends each grey channel from 153 at t = 0 to 221 at t = 1, with full alpha; t = 0.5 gives
     * 187, so 0xFFBBBBBB.
     */
    private int getTabTextColor(float t) {
        int r = (int)(153 + ((221-153)*t));
        return 0xFF000000 + (r << 16) + (r << 8) + (r << 0);
    }

    /**
     * Each argument is a 0 to 1 highlight amount for one tab. The underline keeps the separator
     * colour's RGB and takes 255 times the amount as its alpha, so 0.5 gives alpha 127.
     */
    public void drawTabBars( float feat, float cat, float subs) {
        int highlight = 255;
        int c = getResources().getColor(R.color.seperator_line);
        findViewById(R.id.store_featured_button_line).setBackgroundColor( (0xFFFFFF & c) + ((int) (highlight*feat) * 0x1000000) );
        findViewById(R.id.store_categories_button_line).setBackgroundColor( (0xFFFFFF & c) + ((int) (highlight*cat) * 0x1000000) );
        findViewById(R.id.store_greader_button_line).setBackgroundColor( (0xFFFFFF & c) + ((int) (highlight*subs) * 0x1000000) );

        // a tab counts as selected from 0.01 on and its button is disabled
        featuredButton.setEnabled(!(feat >= 0.01f));
        categoriesButton.setEnabled(!(cat >= 0.01f));
        googleReaderButton.setEnabled(!(subs >= 0.01f));

        featuredButton.setTextColor(getTabTextColor(feat));
        categoriesButton.setTextColor(getTabTextColor(cat));
        googleReaderButton.setTextColor(getTabTextColor(subs));
    }


	// t range goes from 0 to 1
	// tab is one side to the other
	public void setTabTransition( int tab, float t ) {
		// Tab 0 or 1 hands its highlight to the next tab as t grows; tab 2 only fades, with no tab
		// gaining.
		if ( tab == 0 ) { drawTabBars(1.0f-t,t,0); }
		else if ( tab == 1 ) { drawTabBars(0,1.0f-t,t); }
		else if ( tab == 2 ) { drawTabBars(0,0,1.0f-t); }
	}

    /**
     * Values other than 0, 1 and 2 leave the tabs unchanged.
     */
    public void setTab(int tab) {
        if ( tab == 0 ) { drawTabBars(1,0,0); }
        else if ( tab == 1 ) { drawTabBars(0,1,0); }
        else if ( tab == 2 ) { drawTabBars(0,0,1); }
    }
}
