/*
 * A DialogFragment that lets the user pick a stream colour with a ColorPickerView while a preview
 * header is recoloured live. newInstance puts the starting colour and title into the arguments and
 * stores the listener in a field. onCreateDialog reads the arguments and inflates the layout.
 * onResume and onConfigurationChanged then bind the picker through showDialog. The color field is
 * shared state: it starts from the arguments, is overwritten by every picker change, and is what
 * the OK button reports.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.ColorPickerView;

public class StreamColorDialog extends DialogFragment {

    /**
     * The listener is held only in a field, not in the argument Bundle; colour and title go
     * through the Bundle.
     */
    public static StreamColorDialog newInstance(String streamTitle, int currentColor, OnColorSelectedListener listener) {
        StreamColorDialog frag = new StreamColorDialog();
        Bundle args = new Bundle();
        args.putInt("color", currentColor);
        args.putString("streamTitle", streamTitle);
        frag.setArguments(args);
        frag.onColorSelectedListener = listener;
        return frag;
    }

    private ColorPickerView colorPicker;
    /**
     * The colour currently chosen. It is updated by the picker listener and passed on when OK is
     * pressed.
     */
    private int color;
    private View headerView;
    
    private String streamTitle;

    /**
     * While this is null, pressing OK only closes the dialog.
     */
    public OnColorSelectedListener onColorSelectedListener = null;

    private View mainView;

    /**
     * Create the dialog.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The colour is reset from the arguments each time the dialog is created, so picker
        // changes made before that are not carried over.
        color = getArguments().getInt("color");
        streamTitle = getArguments().getString("streamTitle");
        
        mainView = getActivity().getLayoutInflater().inflate(R.layout.dialog_streamcolor, null);
        
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(mainView)
                .setPositiveButton(getString(R.string.color_picker_button_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reports the latest picked colour, not the starting one, because the
                        // picker listener keeps overwriting the field.
                        if(onColorSelectedListener != null) {
                            onColorSelectedListener.colorSelected(color);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                }).create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(params);
        
        return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	showDialog();
    }
    
    /** {@inheritDoc} */
    @Override
	public void onResume() {
    	super.onResume();
		showDialog();
	}
    
    /**
     * Runs on every resume and configuration change. It sets the picker back to the current field
     * value and installs a fresh change listener, so the chosen colour survives a pause and
     * resume.
     */
    private void showDialog() {
    	colorPicker = (ColorPickerView) mainView.findViewById(R.id.dialog_streamcolor_picker);
        colorPicker.setColor(color);
        ((TextView)mainView.findViewById(R.id.dialog_streamcolor_title)).setText(R.string.color_picker_title);

        headerView = mainView.findViewById(R.id.dialog_streamcolor_heading);
        updateHeader(color);

        ColorPickerView.OnColorChangedListener ocl = new ColorPickerView.OnColorChangedListener() {
            // The parameter shadows the field, which is why the field is written through
            // StreamColorDialog.this.
            public void colorChanged(int color) {
                updateHeader(color);
                StreamColorDialog.this.color = color;
            }
        };
        colorPicker.setOnColorChangedListener(ocl);
    }

    private void updateHeader(final int color) {
		// The header background, triangle image and title text colour are all derived from the
		// same colour and are applied on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				headerView.setBackgroundDrawable(UiUtil.createStreamHeaderDrawable(color, null));
		        UiUtil.colorizeStreamTitleImage(mainView, color, R.id.dialog_streamcolor_triangle);
		        ((TextView)mainView.findViewById(R.id.dialog_streamcolor_title)).setTextColor(UiUtil.getColorForStreamTitleText(color));
			}
		});
	}

    public interface OnColorSelectedListener {
        public void colorSelected(int color);
    }
}
