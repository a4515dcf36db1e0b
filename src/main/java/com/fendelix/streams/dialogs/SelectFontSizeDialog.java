/*
 * Lets the user preview and save text size, line spacing and font type for article details or for
 * cards. show loads the current values for the chosen mode and wires a seek bar and two cycling
 * buttons that edit the working fields. Each edit calls updateExampleText to restyle the sample
 * and update the title. Save writes the values for that mode and fires a config-change event;
 * cancel discards them. Only MODE_DETAILS and MODE_CARD produce a dialog.
 */
package com.fendelix.streams.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.util.UiUtil;

public class SelectFontSizeDialog {

	/**
	 * Working values edited by the controls; they reach the preferences only on save.
	 */
	private float rawFontSize = 1.0f;
	private float lineSpacing = 1.0f;
	private int fontType = 0;
	AlertDialog dialog;
    Activity activity;
    /**
     * Optional caller listener, forwarded from the dialog's own dismiss listener, so it may be set
     * any time before the dialog closes.
     */
    public DialogInterface.OnDismissListener onDismissListener = null;
    private TextView exampleText;
    public static final int MODE_DETAILS = 1;
    public static final int MODE_CARD = 2;
    /**
     * Stays 0 until show runs; any mode value other than the two constants makes show return
     * without a dialog.
     */
    private int mode = 0;
    
	public SelectFontSizeDialog(Activity activity){
		this.activity = activity;
	}

	public void show(Context context, final int setMode){
		mode = setMode;

		ServiceApiAnalytics.googleTrackPage("details/changeFontSize");

		if (mode == MODE_DETAILS){
			rawFontSize = UserPrefs.getTextSize(true);
			lineSpacing = UserPrefs.getTextLineSpacing();
			fontType = UserPrefs.getTextFontType();
		}
		else if (mode == MODE_CARD){
			rawFontSize = UserPrefs.getCardTextSize(true);
			// In card mode the spacing is fixed: it is not loaded, its button is hidden, and it is
			// not saved.
			lineSpacing = 0.95f;
			fontType = UserPrefs.getCardTextFontType();
		}
		else 
			return;

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_select_font_size, null, false);

		exampleText = (TextView)layout.findViewById(R.id.dialog_fontsize_example);
		
		
		// set example text depending on language
		{
			// For a language code not listed here, the layout's own sample text stays.
			String text = null;
			if(UserPrefs.getSystemLanguageCode().equals("de")){
				text = "Ein Leser hats gut: er kann sich seine Schriftsteller aussuchen. -- Kurt Tucholsky, 3. Februar 1931 in \"Die Weltbühne\"";
			} else if(UserPrefs.getSystemLanguageCode().equals("fr")){
				text = "Les mots prennent toujours la couleur des actions ou des sacrifices qu'ils suscitent. -- Albert Camus, Lettres à un ami allemand, 1948";
			} else if(UserPrefs.getSystemLanguageCode().equals("es")){
				text = "El periodismo es el mejor oficio del mundo. -- Gabriel García Márquez";
			} else if(UserPrefs.getSystemLanguageCode().equals("en")){
				text = "Our liberty depends on the freedom of the press, and that cannot be limited without being lost. -- Thomas Jefferson, letter to Dr. James Currie (28 January 1786)"; 
			}
			
			if (text != null)
                exampleText.setText(text);
		}

		final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.dialog_fontsize_seekbar);
		// Progress p stands for size 3.0 + p/10, so 0..300 covers 3.0 to 33.0. For example, a
		// stored size of 12.5 gives progress 95, and sizes below 3.0 clamp to progress 0.
		seekBar.setMax(300);
		seekBar.setProgress(Math.max(0, (int)((rawFontSize - 3.0f) * 10.0f)));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {
				// Inverse of the mapping above: progress 95 gives 12.5.
				rawFontSize = 3.0f + (progress / 10.0f);
				updateExampleText();
			}
			public void onStartTrackingTouch(SeekBar sb) {}
			public void onStopTrackingTouch(SeekBar sb) {}
		});

		ImageButton lineSpacingButton = (ImageButton)layout.findViewById(R.id.dialog_fontsize_line_spacing);
		if (mode == MODE_CARD)
			lineSpacingButton.setVisibility(View.GONE);
		else {

			// On firmware versions 8 to 10 the icon gets a dark translucent color filter.
			if (Settings.firmwareVersion < 11 && Settings.firmwareVersion >= 8)
				lineSpacingButton.setColorFilter(0xCC000000);
			lineSpacingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					float newSize;
					// Cycles 1.0 → 1.1 → 1.5 → 1.0. Any value below 1.1 moves to 1.1, so a stored
					// 1.05 also becomes 1.1.
					if (lineSpacing < 1.1f)
						newSize = 1.1f;
					else if (lineSpacing < 1.5f)
						newSize = 1.5f;
					else
						newSize = 1.0f;

					lineSpacing = newSize;
					updateExampleText();
				}
			});
		}

		ImageButton fontTypeButton = (ImageButton)layout.findViewById(R.id.dialog_fontsize_font_type);
		if (Settings.firmwareVersion < 11 && Settings.firmwareVersion >= 8)
			fontTypeButton.setColorFilter(0xCC000000);
		fontTypeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Picks the type after the current one in the available list. The last entry is
				// never compared, so when fontType is last or not in the list, the first type is
				// chosen. For example, with types {a, b, c}, b gives c and c gives a; an empty
				// array gives 0.
				int [] types = UserPrefs.getAvailableFontTypes();
				int newType = 0;
				for (int i=0;i<types.length;i++){
					if (i == types.length - 1){
						newType = types[0];
						break;
					} else {
						if (types[i] == fontType){
							newType = types[i+1];
							break;
						}
					}
				}
				
				fontType = newType;
				updateExampleText();
			}
		});

		
		dialog = new AlertDialog.Builder(activity).
				setView(layout).
				setPositiveButton(activity.getString(R.string.button_save), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mode == MODE_DETAILS){
							// The size is stored as a string prefixed with "s": 12.5 is saved as
							// "s12.5".
							Settings.setValue("textSize", "s" + rawFontSize);
							UserPrefs.setTextLineSpacing(lineSpacing);
							UserPrefs.setTextFontType(fontType);
						}
						else if (mode == MODE_CARD) {
							Settings.setValue("cardTextSize2", "s" + rawFontSize);
							UserPrefs.setCardTextFontType(fontType);
						}

						((StreamsApplication)SelectFontSizeDialog.this.activity.getApplication()).fireStreamCallbacks(StreamsApplication.EVENT_DETAILS_CONFIG_CHANGE);

						dialog.dismiss();
					}
				})
				.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onDismissListener != null)
					onDismissListener.onDismiss(dialog);
			}
		});
		// Runs once before showing so the sample and title match the loaded values. It calls
		// dialog.setTitle, so it must come after create.
		updateExampleText();
		dialog.show();
	}

	/**
	 * Converts the raw value into the displayed size through the mode's UserPrefs mapping, using
	 * 10 for an unknown mode. It then applies the size, spacing and font type to the sample and
	 * appends the size in "pt" to the title.
	 */
	private void updateExampleText(){

		float visibleFontSize = 10.0f;
		if (mode == MODE_DETAILS)
			visibleFontSize = UserPrefs.getTextSize(rawFontSize);
		else if (mode == MODE_CARD)
			visibleFontSize = UserPrefs.getCardTextSize(rawFontSize);

		exampleText.setTextSize(visibleFontSize);
		UiUtil.setTextStyle(exampleText, lineSpacing, fontType, false);
		dialog.setTitle(activity.getString(mode == MODE_CARD ? R.string.prefs_card_text_size_title : R.string.prefs_article_text_size_title) + " (" + visibleFontSize + "pt)");
	}

}
