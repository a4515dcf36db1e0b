/*
 * Shows the onboarding how-to tips as a grid of headline and text cards. onCreateView inflates the
 * layout and sets sizes and spacing for tablet, light tablet or phone. It then picks one or two
 * columns from the screen width. Finally loadTexts builds parallel headline and text lists and
 * hands them to the nested TextsAdapter. The column count must be set before loadTexts, because it
 * decides whether the help tip joins the grid or the footer view is shown.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;

public class BoardingInfoFragment extends AbstractBaseFragment  {

	TextsAdapter textsAdapter = null;
	GridView gridView = null;
	/**
	 * Parallel lists: the same index in headlines and texts forms one card.
	 */
	ArrayList<String> headlines = null;
	ArrayList<String> texts = null;
	int numColumns = 1;


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_boarding_info, container, false);

		textsAdapter = new TextsAdapter(getBaseActivity());


		// Spacings are multiplied by Settings.resDensity so they stay fixed in dp; a 100 dp margin
		// becomes 200 px at density 2.0.
		if(Settings.tablet) {
			((TextView)findViewById(R.id.fragment_boarding_info_title)).setTextSize(40);
			((TextView)findViewById(R.id.fragment_boarding_info_subtitle)).setTextSize(20);
			((TextView)findViewById(R.id.fragment_boarding_info_subtitle)).setText(R.string.boarding_howto_subtitle_tablet);
			((LinearLayout.LayoutParams)findViewById(R.id.fragment_boarding_info_grid).getLayoutParams()).leftMargin = (int)(100.0*Settings.resDensity);
			((LinearLayout.LayoutParams)findViewById(R.id.fragment_boarding_info_grid).getLayoutParams()).rightMargin = (int)(100.0*Settings.resDensity);
			// Landscape tablets get 70 dp vertical spacing, portrait tablets 50 dp.
			if(MiscUtil.isLandscape(getBaseActivity())) {
				((GridView)findViewById(R.id.fragment_boarding_info_grid)).setVerticalSpacing((int)(70.0*Settings.resDensity));				
			}
			else {
				((GridView)findViewById(R.id.fragment_boarding_info_grid)).setVerticalSpacing((int)(50.0*Settings.resDensity));				
			}
			((GridView)findViewById(R.id.fragment_boarding_info_grid)).setHorizontalSpacing((int)(60.0*Settings.resDensity));
		}
		else if(Settings.lightTablet) {
			((TextView)findViewById(R.id.fragment_boarding_info_title)).setTextSize(40);
			((GridView)findViewById(R.id.fragment_boarding_info_grid)).setVerticalSpacing((int)(30.0*Settings.resDensity));
			((GridView)findViewById(R.id.fragment_boarding_info_grid)).setHorizontalSpacing((int)(30.0*Settings.resDensity));
			((TextView)findViewById(R.id.fragment_boarding_info_subtitle)).setText(R.string.boarding_howto_subtitle_tablet);
		}
		else {
			((TextView)findViewById(R.id.fragment_boarding_info_subtitle)).setText(R.string.boarding_howto_subtitle_phone);
			if(MiscUtil.isLandscape(getBaseActivity())) {
				((TextView)findViewById(R.id.fragment_boarding_info_title)).setVisibility(View.GONE);				
			}
		}



		gridView = (GridView)findViewById(R.id.fragment_boarding_info_grid);
		gridView.setAdapter(textsAdapter);

		// Screen width in dp is divided by 450, floored and clamped to 1..2. A 1080 px screen at
		// density 3.0 is 360 dp, giving 0 and so 1 column. A 2560 px screen at 2.0 is 1280 dp,
		// giving 2. Any wider screen still stays at 2.
		numColumns = Math.min(2, Math.max(1, (int)(Math.floor(MiscUtil.getResolutionX(getContext()) / Settings.resDensity / 450.0 ))));
		gridView.setNumColumns(numColumns);

		// Must follow setNumColumns, because loadTexts reads numColumns.
		loadTexts();

		return mainView;
	}





	@Override
	public void onResume() {
		super.onResume();
	}



	private void loadTexts() {

		headlines = new ArrayList<String>();
		texts = new ArrayList<String>();

		headlines.add(getString(R.string.boarding_howto_addstreams_title));
		texts.add(getString(R.string.boarding_howto_addstreams_text));

		headlines.add(getString(R.string.boarding_howto_dj_title));
		texts.add(getString(R.string.boarding_howto_dj_text));

		// The widgets tip is added only where Settings.supportsWidgets() is true, so the list
		// holds five or six tips before the help check.
		if(Settings.supportsWidgets()) {
			headlines.add(getString(R.string.boarding_howto_widgets_title));
			texts.add(getString(R.string.boarding_howto_widgets_text));
		}

		headlines.add(getString(R.string.boarding_howto_settings_title));
		texts.add(getString(R.string.boarding_howto_settings_text));

		headlines.add(getString(R.string.boarding_howto_searchstreams_title));
		texts.add(getString(R.string.boarding_howto_searchstreams_text));

		headlines.add(getString(R.string.boarding_howto_sync_title));
		texts.add(getString(R.string.boarding_howto_sync_text));

		// With one column, or an odd count, the help tip joins the grid; with two columns that
		// fills the last row (five tips become six). With two columns and an even count the grid
		// is already full, so the footer view is shown instead.
		if(numColumns == 1 || headlines.size() % 2 != 0) {
			headlines.add(getString(R.string.boarding_howto_help_title));
			texts.add(getString(R.string.boarding_howto_help_text));			
			findViewById(R.id.fragment_boarding_info_footer).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.fragment_boarding_info_footer).setVisibility(View.VISIBLE);
		}

		showTexts();
	}


	private void showTexts() {
		textsAdapter.setTexts(headlines, texts);
	}



	/**
	 * Static nested adapter that draws each tip with the boarding_infoline layout. It keeps the
	 * list references it is given, so changes to them appear after the next notifyDataSetChanged.
	 */
	static class TextsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private AbstractBaseActivity activity;
		private StreamsApplication app;

		private ArrayList<String> headlines = null;
		private ArrayList<String> texts = null;


		public TextsAdapter(AbstractBaseActivity activity) {
			this.activity = activity;
			this.app = activity.getStreamsApplication();
			this.inflater = LayoutInflater.from(activity);
		}

		public void setTexts(ArrayList<String> headlines, ArrayList<String> texts) {
			this.headlines = headlines;
			this.texts = texts;

			// Makes the grid call getCount and getView again with the new lists.
			notifyDataSetChanged();
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// View-holder reuse: a fresh row is inflated and its child views looked up once, and
			// recycled rows take them back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.boarding_infoline, null);
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.boarding_infoline_title);
				holder.textView = (TextView)convertView.findViewById(R.id.boarding_infoline_text);
				holder.background = (LinearLayout)convertView.findViewById(R.id.boarding_infoline_background);
				holder.imageView = (UrlImageView)convertView.findViewById(R.id.boarding_infoline_image);

				convertView.setTag(holder);
				
				// The no-op listener makes the row clickable, so it takes taps itself without
				// doing anything.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ignore
					}
				});


			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			String headline = headlines.get(position);
			String text = texts.get(position);


			// A row with a null text keeps what its recycled view last showed; texts from
			// loadTexts come from getString, so each has a value.
			if(text != null) {

				holder.titleView.setText(headline);
				holder.textView.setText(text);

				if(Settings.tablet) {
					holder.titleView.setTextSize(23);
					holder.textView.setTextSize(19);
				}
				else if(Settings.lightTablet) {
					holder.titleView.setTextSize(22);
					holder.textView.setTextSize(19);
				}

				// Every tip shows the same star, set from a local drawable rather than loaded from
				// a URL.
				holder.imageView.setImageResource(R.drawable.green_star);
			}

			return convertView;
		}


		@Override
		public int getCount() {
			// Zero until setTexts is called, so the grid stays empty before loadTexts runs.
			return headlines == null ? 0 : headlines.size();
		}

		@Override
		public String getItem(int position) {
			return headlines == null ? null : headlines.get(position); 
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since the lists have no other key.
			return position;
		}

		static class ViewHolder {
			TextView titleView;
			TextView textView;
			LinearLayout background;
			UrlImageView imageView;
		}

	}



}
