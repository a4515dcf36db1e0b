/*
 * Inflates the web variant of the onboarding info layout. It applies the same device-dependent
 * title handling as the grid version: a larger title (and subtitle on full tablets), and no title
 * on landscape phones. It loads no content itself, and registration with the host activity comes
 * from the base class.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.util.MiscUtil;

public class BoardingInfoWebFragment extends AbstractBaseFragment  {



	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_boarding_info_web, container, false);

		if(Settings.tablet) {
			((TextView)findViewById(R.id.fragment_boarding_info_title)).setTextSize(40);
			((TextView)findViewById(R.id.fragment_boarding_info_subtitle)).setTextSize(20);
		}
		else if(Settings.lightTablet) {
			((TextView)findViewById(R.id.fragment_boarding_info_title)).setTextSize(40);
		}
		else {
			if(MiscUtil.isLandscape(getBaseActivity())) {
				((TextView)findViewById(R.id.fragment_boarding_info_title)).setVisibility(View.GONE);
			}
		}


		return mainView;
	}






	/**
	 * Only defers to the base, which registers the fragment with the activity again.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}








}
