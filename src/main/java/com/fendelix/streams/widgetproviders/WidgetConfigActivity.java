/*
 * Runs a dimmed popup that sets up one home-screen widget instance. handleIntent first reads the
 * widget id from the launching intent. The saved WidgetConfig is then loaded through WidgetDAO, or
 * a new one is started and typed from the provider's short class name. Its values fill the
 * spinners and seek bars. The done button writes the selections back, saves them, redraws the
 * widget and returns RESULT_OK with the id. Spinner positions are turned into stored codes through
 * paired name/code string arrays whose entries match index for index.
 */
package com.fendelix.streams.widgetproviders;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.dao.WidgetDAO;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApiAnalytics;

import java.util.Arrays;

public class WidgetConfigActivity extends AbstractBaseActivity
{
	Spinner updateFrequencySpinner, streamSpinner, textColorSpinner, backgroundSpinner, titlelayoutSpinner;
	/**
	 * Set by handleIntent before any lookup, and reused by the DAO, AppWidgetManager and every
	 * result intent.
	 */
	int widgetId = 0;
	AppWidgetManager manager;
	Context context;
	/**
	 * True when a saved config already existed; it relabels the done button and skips the creation
	 * toast and analytics event.
	 */
	boolean update = false;
	SeekBar backgroundTransparency;
	SeekBar fontSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);

		//make dialog dimmer
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(LayoutParams.FLAG_DIM_BEHIND, LayoutParams.FLAG_DIM_BEHIND);
		context = this;
		// With no recorded app starts, MainActivity is opened. finish() does not return from
		// onCreate, so the rest of the setup still runs.
		if(Settings.getAppStarts() == 0){
			Intent startIntent = new Intent(context, MainActivity.class);
			startActivity(startIntent);
			this.finish();
		}
		
		Intent intent = getIntent();
		// The return value is ignored here; widgetId becomes the extra, or INVALID_APPWIDGET_ID
		// when the extra is absent.
		handleIntent(intent);

		setContentView(R.layout.activity_widgetconfig);

		if(Settings.firmwareVersion >= 11){
			findViewById(R.id.widget_config_background).setBackgroundDrawable(null);
			findViewById(R.id.widget_config_background).setPadding(0, 0, 0, 0);
		}
		else{
			findViewById(R.id.titleDivider).setVisibility(View.GONE);
			findViewById(R.id.tb_title).setPadding(0, 0, 0, 0);
			findViewById(R.id.tb_title).setMinimumHeight(0);
		}

		manager = AppWidgetManager.getInstance(this);

		getStreamsApplication().openDao();
		WidgetDAO widgetDAO = getStreamsApplication().getDAO().widgetDAO;
		
		// A null result means this widget has never been configured.
		WidgetConfig widgetConfig = widgetDAO.getWidgetConfig(widgetId);

		if(widgetConfig == null){
			widgetConfig = new WidgetConfig();
			// The widget type comes from the provider class registered for this id, not from any
			// saved value.
			ComponentName provider = manager.getAppWidgetInfo(widgetId).provider;
			widgetConfig.setType(WidgetConfig.getTypeFromProviderName(provider.getShortClassName()));
			update = false;
		}
		else{
			update = true;
			TextView txt = (TextView)findViewById(R.id.widgetconfig_button_done);
			txt.setText(getString(R.string.widget_config_button_update));
		}
		
		// Type 7 on firmware below 11 is refused with a toast ("$1" replaced by "3.0") and
		// RESULT_CANCELED. Code after finish() still executes.
		if(!(Settings.firmwareVersion >= 11) && WidgetConfig.getTypeFromProviderName(manager.getAppWidgetInfo(widgetId).provider.getShortClassName()) == 7){
			Toast toast = Toast.makeText(this, getString(R.string.widget_unsupported).replace("$1", "3.0"), Toast.LENGTH_LONG);
			toast.show();

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
			this.finish();
		}

		//Stream selector
		streamSpinner = (Spinner) findViewById(R.id.widgetconfig_stream);

		ArrayAdapter<CharSequence> streamAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);

		Streams streams = getStreamsApplication().getStreamsAndOpenDao();


		// Adapter positions follow the order of getStreamList, which the done handler relies on
		// when it calls streams.get(position).
		for (Stream stream : streams.getStreamList()) {
			streamAdapter.add(stream.getVisibleTitle(this));
		}

		streamAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		streamSpinner.setAdapter(streamAdapter);
		// A null streamType is used throughout as the marker for a config with no saved stream; a
		// stream that is no longer found (position < 0) leaves the default selection.
		if(widgetConfig.streamType != null){
			int position = getStreamsApplication().getStreamsAndOpenDao().getPositionByIdentifier(Stream.getIdentifier(widgetConfig.streamType, widgetConfig.streamId));
			if(position >= 0){
				streamSpinner.setSelection(position);
			}
		}
		else{
			streamSpinner.setSelection(0);
		}

		//Update frequency selector
		updateFrequencySpinner = (Spinner) findViewById(R.id.widgetconfig_frequency);

		ArrayAdapter<CharSequence> updateFrequencyAdapter = ArrayAdapter.createFromResource(this, R.array.widget_config_update_frequency_names, android.R.layout.simple_spinner_item);
		updateFrequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		updateFrequencySpinner.setAdapter(updateFrequencyAdapter);
		if(widgetConfig.streamType != null){
			// The stored int is turned into a string and searched for in the codes array. For
			// example, 120 matches only if "120" is an entry. With no match, or for a new config,
			// position 2 is chosen.
			int freq = Arrays.asList(getResources().getStringArray(R.array.widget_config_update_frequency_codes)).indexOf(""+widgetConfig.updateFrequency);
			if(freq > -1){
				updateFrequencySpinner.setSelection(freq);
			}
			else{//default
				updateFrequencySpinner.setSelection(2);
			}
		}
		else{//default
			updateFrequencySpinner.setSelection(2);
		}

		// Single card and honeycomb stack widgets hide the text colour row, but its spinner is
		// still read on done.
		if(widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD || widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK){
			this.findViewById(R.id.widget_config_textcolor_wrapper).setVisibility(View.GONE);
		}
		
		//Text Color Selector
		textColorSpinner = (Spinner) findViewById(R.id.widgetconfig_textcolor);

		ArrayAdapter<CharSequence> textColorAdapter = ArrayAdapter.createFromResource(this, R.array.widget_config_textcolor_names, android.R.layout.simple_spinner_item);
		textColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		textColorSpinner.setAdapter(textColorAdapter);
		// indexOf on the codes array gives the spinner position because names and codes are
		// parallel; -1 leaves the first entry selected.
		int textColor = Arrays.asList(getResources().getStringArray(R.array.widget_config_textcolor_codes)).indexOf(widgetConfig.getTextColor());
		if(textColor > -1){
			textColorSpinner.setSelection(textColor);
		}
		
		//Background color selector
		backgroundSpinner = (Spinner)findViewById(R.id.widgetconfig_background);
		
		if(widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK || widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD){
			this.findViewById(R.id.widgetconfig_background_wrapper).setVisibility(View.GONE);
		}
		
		ArrayAdapter<CharSequence> backgroundAdapter = ArrayAdapter.createFromResource(this, R.array.widget_config_background_names, android.R.layout.simple_spinner_item);
		backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		backgroundSpinner.setAdapter(backgroundAdapter);
		int backgroundColor = Arrays.asList(getResources().getStringArray(R.array.widget_config_background_codes)).indexOf(widgetConfig.getBackgroundColor());
		if(backgroundColor > -1){
			backgroundSpinner.setSelection(backgroundColor);
		}
		
		//Background transparency (firmware >= 8 only)
		backgroundTransparency = (SeekBar)findViewById(R.id.widgetconfig_transparency);
		// The row is hidden for these types or firmware below 8, yet the seek bar's progress is
		// still saved on done.
		if(widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK
				|| widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD
				|| Settings.firmwareVersion < 8){
			this.findViewById(R.id.widgetconfig_transparency_wrapper).setVisibility(View.GONE);
		}
		// A maximum of 100 makes the progress read directly as a percentage in the title label.
		backgroundTransparency.setMax(100);
		if(widgetConfig.streamType != null){
			backgroundTransparency.setProgress(widgetConfig.getBackgroundTransparency());
		}
		else{
			// New configs start at 0 for single card and at 20 for every other type.
			if(widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD){
				backgroundTransparency.setProgress(0);
			}
			else{
				backgroundTransparency.setProgress(20);
			}
		}
		backgroundTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				((TextView)findViewById(R.id.widgetconfig_transparency_title)).setText(getString(R.string.widget_config_transparency_title) + " ("+progress+"%)");
			}
		});
		((TextView)findViewById(R.id.widgetconfig_transparency_title)).setText(getString(R.string.widget_config_transparency_title) + " ("+backgroundTransparency.getProgress()+"%)");
		
		//font size
		fontSize = (SeekBar)findViewById(R.id.widgetconfig_fontsize);
		findViewById(R.id.widgetconfig_fontsize_wrapper).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.widgetconfig_fontsize_title)).setText(getString(R.string.widget_config_font_size_title) + " ("+Math.round(widgetConfig.getFontSizeScale() * 100)+"%)");
		fontSize.setProgress(widgetConfig.getFontSize());
		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView)findViewById(R.id.widgetconfig_fontsize_title)).setText(getString(R.string.widget_config_font_size_title) + " ("+Math.round(WidgetConfig.getFontSizeScale(progress) * 100)+"%)");
	         }

	         public void onStartTrackingTouch(SeekBar seekBar) {
	         }

	         public void onStopTrackingTouch(SeekBar seekBar) {
	         }
		});
		
		//tiltle layout (vertical)
		titlelayoutSpinner = (Spinner)findViewById(R.id.widgetconfig_titlelayout);
		//Don't use the array here since the available names differ based on firmware and widget type
		ArrayAdapter<CharSequence> titlelayoutAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		
		// The adapter gets only some of names[0..4], depending on firmware and type, so its
		// positions do not line up with the codes array. For example, a single card widget on
		// firmware below 8 shows only names[0] and names[3], which makes names[3] position 1.
		// Lookups therefore go through the display name, never the index.
		String[] names = getResources().getStringArray(R.array.widget_config_title_layout_names);
		titlelayoutAdapter.add(names[0]);
		if(Settings.firmwareVersion >= 8){
			titlelayoutAdapter.add(names[1]);
		}
		if(widgetConfig.getType() != WidgetConfig.TYPE_SINGLE_CARD && widgetConfig.getType() != WidgetConfig.TYPE_HONEYCOMB_STACK){
			titlelayoutAdapter.add(names[2]);
		}
		titlelayoutAdapter.add(names[3]);
		if(widgetConfig.getType() != WidgetConfig.TYPE_SINGLE_CARD){
			titlelayoutAdapter.add(names[4]);
		}

		titlelayoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		titlelayoutSpinner.setAdapter(titlelayoutAdapter);
		// Maps the saved code to its name, then finds that name's position in the filtered
		// adapter; -1 keeps the first entry.
		int titlelayout = titlelayoutAdapter.getPosition(arrayCodeToName(widgetConfig.getTitleLayout(), R.array.widget_config_title_layout_codes, R.array.widget_config_title_layout_names));
		if(titlelayout > -1){
			titlelayoutSpinner.setSelection(titlelayout);
		}
		
		//end load UI elements
		
		Button doneButton = (Button)findViewById(R.id.widgetconfig_button_done);
		// A final copy lets the anonymous click listener modify the same config object.
		final WidgetConfig config = widgetConfig;
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 120 is kept if the position is past the codes array or the entry does not parse
				// as an int.
				int updateFrequencyCode = 120; //default
				int freqPosition = updateFrequencySpinner.getSelectedItemPosition();
				String[] updateFrequencyCodes = getResources().getStringArray(R.array.widget_config_update_frequency_codes);
				try{
					if(freqPosition < updateFrequencyCodes.length){
						updateFrequencyCode = Integer.parseInt(updateFrequencyCodes[freqPosition]);
					}
				}
				catch(NumberFormatException e){
				}

				int streamPosition = streamSpinner.getSelectedItemPosition();

				Streams streams = getStreamsApplication().getStreams();
				// The spinner position indexes the application's stream list. If get returns null,
				// nothing is saved and the popup stays open.
				Stream stream = streams.get(streamPosition);

				if(stream != null){
					config.widgetId = widgetId;

					config.updateFrequency = updateFrequencyCode;
					config.streamId = stream.id;
					config.streamType = stream.type;
					ComponentName provider = manager.getAppWidgetInfo(widgetId).provider;
					// The type is recomputed from the provider rather than trusting the value
					// loaded earlier.
					config.setType(WidgetConfig.getTypeFromProviderName(provider.getShortClassName()));
					

					String backgroundColor = getResources().getStringArray(R.array.widget_config_background_codes)[backgroundSpinner.getSelectedItemPosition()];
					// Type 7 always stores "none", whatever the hidden background spinner holds.
					if(config.getRealType() == 7){
						backgroundColor = "none"; //ignore background selector for cards widget and set background to transparent.
					}
					config.setBackgroundColor(backgroundColor);
					
					String textColor = getResources().getStringArray(R.array.widget_config_textcolor_codes)[textColorSpinner.getSelectedItemPosition()];
					config.setTextColor(textColor);
					
					// Turns the shown name back into its code through the full names array,
					// undoing the filtered adapter positions.
					String titleLayout = arrayNameToCode(titlelayoutAdapter.getItem(titlelayoutSpinner.getSelectedItemPosition()).toString(), R.array.widget_config_title_layout_codes, R.array.widget_config_title_layout_names);
					config.setTitleLayout(titleLayout);
									
					int backgroundTransparencyValue = backgroundTransparency.getProgress();
					config.setBackgroundTransparency(backgroundTransparencyValue);
					config.setFontSize(fontSize.getProgress());
					
					// The config must be saved before updateWidget so that the redraw reads the
					// new values.
					widgetDAO.putWidgetConfig(config);

					WidgetConfig.updateWidget(widgetId, config.getRealType(), context);

					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Only a first-time configuration shows the hint toast and sends the "create
					// widget" event.
					if(!update){
						Toast toast = Toast.makeText(context, getString(R.string.widget_config_message_many), Toast.LENGTH_LONG);
						toast.show();
						ServiceApiAnalytics.googleTrackEvent("create widget", manager.getAppWidgetInfo(widgetId).provider.getShortClassName(), stream.getFendelixIdentifier(), 1);
					}

					// The widget id is returned as an extra along with RESULT_OK.
					setResult(RESULT_OK, resultValue);

					finish();
				}
			}
		});

		Button cancelButton = (Button)findViewById(R.id.widgetconfig_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This handler finishes without setting a result itself.
				finish();
			}
		});


	}

	/**
	 * Back returns RESULT_CANCELED with the widget id and consumes the key; any other key goes to
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
			handled = true;
			this.finish();
		}
		if(!handled){
			return super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	protected void onResume(){
		super.onResume();
		
	}

	/**
	 * Linear search returning the first index whose entry equals code. It gives -1 for a null
	 * code, an empty array or no match.
	 */
	private int findPosInArray(String code, int codesRes){
		int position_found = -1;
		if(code == null){
			return position_found;
		}
		String codes[] = getResources().getStringArray(codesRes );
		if(codes == null || codes.length == 0){
			return position_found;
		}
		
		for(int i = 0; i < codes.length; i++){
			if(codes[i].equals(code)){
				position_found = i;
				break;
			}
		}
		return position_found;
	}
	/**
	 * Uses the position found in the codes array as an index into the names array, so both arrays
	 * must have matching order; it returns null when the code is absent.
	 */
	private String arrayCodeToName(String code, int codesRes, int namesRes){
		int position = findPosInArray(code, codesRes);
		String name = null;
		if(position == -1){
			return name;
		}
		String names[] = getResources().getStringArray(namesRes);
		
		name = names[position];
		return name;
	}
	
	/**
	 * Mirror of arrayCodeToName: it searches the names array and returns the code at the same
	 * index, or null.
	 */
	private String arrayNameToCode(String name, int codesRes, int namesRes){
		int position = findPosInArray(name, namesRes);
		String code = null;
		if(position == -1){
			return code;
		}
		String codes[] = getResources().getStringArray(codesRes);
		
		code = codes[position];
		return code;
	}
	
	/**
	 * Returns true only when extras exist but carry no valid widget id. widgetId is overwritten
	 * only when extras are present.
	 */
	public boolean handleIntent(Intent intent){
		if(intent != null){
			Bundle extras = intent.getExtras();
			if(extras != null){
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds an explicit intent that opens this popup for an existing widget id.
	 */
	public static Intent createIntent(Context activityContext, int widgetId){
		Intent widgetConfigIntent = new Intent(activityContext, WidgetConfigActivity.class);
		widgetConfigIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return widgetConfigIntent;
	}


}
