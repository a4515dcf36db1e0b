/*
 * Lets the user report a stream item. Tapping one of the reason buttons sends a report at once,
 * while the "other" reason swaps the list for a text field and reveals the hidden Report button.
 * Each report goes to SpingServer.reportArticle, is tracked as an analytics event with the stream
 * identifier and item id, and thanks the user. show builds the views and stores them in fields
 * that startTextEdit reuses, so startTextEdit works only after show has created the dialog.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApiAnalytics;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class ReportArticleDialog {
	
	
	/**
	 * These fields are filled by show and read later by the listeners and by startTextEdit.
	 */
	AlertDialog dialog;
	StreamItem item = null;
	Stream stream = null;
	LinearLayout list;
	View editWrapper;
	EditText editText;
	AbstractBaseActivity activity;
	
	public ReportArticleDialog(AbstractBaseActivity activity, Stream stream, StreamItem item){
		this.activity = activity; 
		this.item = item;
		this.stream = stream;
	}
	
	public void show(Context context){
		
		// Without both an item and its stream there is nothing to report, so no dialog is built.
		if (item == null || stream == null)
			return;
		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_report_article, null, false);

		list = (LinearLayout)layout.findViewById(R.id.dialog_report_article_list);
		editWrapper = layout.findViewById(R.id.report_article_edit_wrapper);
		editText = (EditText)editWrapper.findViewById(R.id.report_article_edittext);

		// Maps each reason key to its button label; the key is sent to the server and stored as
		// the button's tag. LinkedHashMap keeps the buttons in insertion order.
		LinkedHashMap<String, String> buttons = new LinkedHashMap<String, String>();
		buttons.put("wrong_summary_text", "Wrong summary text");
		buttons.put("wrong_image", "Wrong image");
		buttons.put("inappropriate_content", "Inappropriate content");
		buttons.put("other", "Other");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Empty or whitespace-only text sends nothing, and the dialog simply closes.
				String text = editText.getText().toString().trim();
				if (!text.equals("")){
					SpingServer.reportArticle(activity.getServiceApi(), "other", text, item);
					ServiceApiAnalytics.googleTrackEvent("report article", "report other: " + text, stream.getFendelixIdentifier() + " ; " + item.id, 1);
					activity.showErrorMessage("Thank you for your feedback!");
				}
				// Cancelling rather than dismissing fires the cancel listener below, which hides
				// the keyboard.
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setTitle("Report article");
		// Runs for every cancel path (Report, Cancel, the reason buttons, the back key) and hides
		// the soft keyboard that startTextEdit may have opened.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);				
			}
		});

		
		View.OnClickListener onButtonClickListener = new View.OnClickListener(){
			public void onClick(View v) {
				// The tag holds the reason key assigned when the buttons were built.
				String key = (String)v.getTag();
				if (key.equals("other"))
					startTextEdit();
				else {
					SpingServer.reportArticle(activity.getServiceApi(), key, "", item);
					ServiceApiAnalytics.googleTrackEvent("report article", "report " + key, stream.getFendelixIdentifier() + " ; " + item.id, 1);
					activity.showErrorMessage("Thank you for your feedback!");
					dialog.cancel();
				}
				
			}
		};
		
		Iterator<String> itr = buttons.keySet().iterator();
		while (itr.hasNext()){
			String key = itr.next();
			String text = buttons.get(key);
			
			Button button = new Button(context);
			button.setText(text);
			button.setTag(key);
			// On firmware version 12 and above the button text is set to white.
			if (Settings.firmwareVersion >= 12){
				button.setTextColor(Color.WHITE);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setOnClickListener(onButtonClickListener);
			
			list.addView(button);
		}
		
		builder.setView(layout);
		dialog = builder.create();
		
	    // The positive button exists only once the dialog is shown, so it is hidden in onShow.
	    // startTextEdit makes it visible again when "other" is chosen.
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	ReportArticleDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	        }
	    });
		dialog.show();
		
	}
	
	/**
	 * Switches to free-text mode: shows the edit field, hides the reason list, reveals Report, and
	 * focuses the field. The flag 1 is InputMethodManager.SHOW_IMPLICIT.
	 */
	private void startTextEdit(){
		editWrapper.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 1);
	}
	
}
