/*
 * Configures a home-screen stream widget: the user picks streams from a list and an update
 * frequency. Pressing done stores both in the private "widgets" preferences under keys built from
 * the widget id, refreshes the widget provider and returns RESULT_OK with that id. Back returns
 * RESULT_CANCELED with the same id. The widget id is read from the launching intent in
 * handleIntent before the layout is built.
 */
package com.fendelix.streams.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.adapters.WidgetStreamSelectAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.widgetproviders.StreamWidgetProvider;

import java.util.List;

public class WidgetStreamSelectActivity extends AbstractBaseActivity  {
	
	/**
	 * Stays 0 when the intent or its extras are missing, and becomes INVALID_APPWIDGET_ID when the
	 * extras lack the id.
	 */
	int widgetId = 0;
	Context context = null;
	Spinner updateFrequencySpinner = null;
	
	private WidgetStreamSelectAdapter adapter = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_NONE, true);
		
		// Set context
		context = this;
		
		// Handle intent
		Intent intent = getIntent();
		handleIntent(intent);

		// Set up layout
		setContentView(R.layout.widget_stream_select);
						
		adapter = new WidgetStreamSelectAdapter(this);
		ListView selectListView = (ListView) findViewById(R.id.widget_stream_select_list);
		selectListView.setAdapter(adapter);
		
		updateFrequencySpinner = (Spinner) findViewById(R.id.widget_stream_select_frequency);
		ArrayAdapter<CharSequence> updateFrequencyAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		updateFrequencyAdapter.add("30 minutes");
		updateFrequencyAdapter.add("1 hour");
		updateFrequencyAdapter.add("2 hours");
		updateFrequencyAdapter.add("6 hours");
		updateFrequencyAdapter.add("12 hours");
		updateFrequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateFrequencySpinner.setAdapter(updateFrequencyAdapter);
		updateFrequencySpinner.setSelection(2); // Default 2 hours
				
		Button doneButton = (Button) findViewById(R.id.widget_stream_select_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<Stream> streams = adapter.getSelectedStreams();
				if (streams.size() > 0) {
					// Spinner indexes map in order: 0 to 1800 s (30 minutes), 1 to 3600, 2 to
					// 7200, 3 to 21600, and 4 to 43200 s (12 hours); any other index, such as no
					// selection, keeps 43200.
					int updateSeconds = 43200; // Default 12 hours
					int index = updateFrequencySpinner.getSelectedItemPosition();
					if (index == 0) updateSeconds = 1800;
					if (index == 1) updateSeconds = 3600;
					if (index == 2) updateSeconds = 7200;
					if (index == 3) updateSeconds = 21600;
					if (index == 4) updateSeconds = 43200;
					// Identifiers are joined with commas and no trailing separator, so streams a,
					// b and c give "a,b,c".
					StringBuilder streamIds = new StringBuilder();
					boolean first = true;
					for (Stream stream : streams) {
						streamIds.append((first ? "" : ",") + stream.getIdentifier());
						first = false;
					}
					
					// Save configurations
					SharedPreferences prefs = getSharedPreferences("widgets", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
				    edit.putInt("widget_" + widgetId + "_update_frequency", updateSeconds);
				    edit.putString("widget_" + widgetId + "_streams", streamIds.toString());
				    edit.commit();
				    
				    // Update widget
				    StreamWidgetProvider.update(context);
					
					// Return the widget id with the result
					Intent intent = new Intent();
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					setResult(RESULT_OK, intent);
					
					Toast.makeText(context, getString(R.string.widget_config_message_many), Toast.LENGTH_LONG).show();
					finish();
				}
				else {
					Toast.makeText(context, "Please select at least one stream", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the widget host receives an explicit cancelled result carrying
		// the widget id.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Return the widget id with the cancelled result
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, intent);
			finish();
			
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so adapter is already set when update is called, and it runs
		// again on every return to the activity.
		adapter.update();
	}
	
	// Process intent, returns true if the widget id is invalid else false
	public boolean handleIntent(Intent intent) {
		boolean invalid = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) invalid = true;
			}
		}
		return invalid;
	}	
}
