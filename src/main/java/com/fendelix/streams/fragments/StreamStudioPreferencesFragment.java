/*
 * Shows and edits a stream's display preferences: title colour, whether card images are shown, and
 * details image size. The stream is passed by id and type in the arguments and looked up from the
 * application in onCreateView. setStream can later swap it and rebuild the views. Each change is
 * written to the Stream object and then sent through ServiceApiStreams.setStreamProperties, and
 * the card image toggle also fires a stream config change event. Stream type decides which
 * preference rows are hidden.
 */
package com.fendelix.streams.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.dialogs.StreamColorDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.UiUtil;

public class StreamStudioPreferencesFragment extends AbstractBaseFragment {

    /**
     * Set in onCreateView from the arguments or by setStream, and addPreferences needs it set.
     */
    private Stream stream = null;


    /**
     * Only the id and type are stored, so the fragment can be recreated from its arguments and
     * fetch the stream again.
     */
    public static StreamStudioPreferencesFragment newInstance(Stream stream) {
        StreamStudioPreferencesFragment f = new StreamStudioPreferencesFragment();

        Bundle args = new Bundle();
        args.putLong("streamId", stream.id);
        args.putString("streamType", stream.type);
        f.setArguments(args);

        return f;
    }

    /**
     * Tells optionsDialogSelected which dialog produced a choice, and it is the only handle used
     * here.
     */
    private static final int PREFHANDLE_DETAILS_IMAGE  = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getBaseActivity().registerFragment(this);

        mainView = inflater.inflate(R.layout.fragment_streamstudio_preferences, container, false);

        // handle arguments
        Bundle bundle = getArguments();
        // -1 is the fallback id when the argument is absent.
        long streamId = bundle.getLong("streamId", -1);
        String streamType = bundle.getString("streamType");
        stream = getApplication().getStream(streamId, streamType);

        addPreferences();

        return(mainView);
    }


    private void addPreferences() {

        if (stream.get("titleColor") != null) {
            // The colour is stored as the decimal string of an ARGB int, as written in
            // colorSelected.
            findViewById(R.id.fragment_streampreferences_colorpicker_color).setBackgroundColor(Integer.parseInt(stream.get("titleColor")));
        }

        ((ImageView)findViewById(R.id.fragment_streampreferences_colorpicker_color))
                .setImageDrawable(UiUtil.createStreamHeaderDrawable(stream.getPrefsTitleColor(), false));

        // show colour dialog when clicking button
        findViewById(R.id.fragment_studio_prefs_color_wrapper).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                StreamColorDialog.OnColorSelectedListener onColorSelectedListener = new StreamColorDialog.OnColorSelectedListener() {

                    public void colorSelected(final int color) {
                        // The preview update, the stored colour and the service call all run in
                        // one Runnable posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ((ImageView) findViewById(R.id.fragment_streampreferences_colorpicker_color)).setImageDrawable(UiUtil.createStreamHeaderDrawable(color, false));
                                // For example, red 0xFFFF0000 is stored as "-65536", which
                                // Integer.parseInt reads back above.
                                stream.set("titleColor", ""+color);
                                ServiceApiStreams.setStreamProperties(serviceApi, stream);
                            }
                        });
                    }
                };

                // The dialog opens at the current colour, titled with the stream's visible name.
                StreamColorDialog.newInstance(stream.getVisibleTitle(activity), stream.getPrefsTitleColor(), onColorSelectedListener)
                        .show(getFragmentManager(),"dialog");
            }
        });


        // cardImage pref toggle
        if (stream.type.equals("twitter") || stream.type.equals("linkedin")) {
            // Twitter and LinkedIn streams get no card image option.
            findViewById(R.id.fragment_studio_prefs_cardimage_wrapper).setVisibility(View.GONE);

        } else {
            final CheckBox cardImageCheckBox = (CheckBox) findViewById(R.id.fragment_studio_prefs_cardimage_checkbox);
            cardImageCheckBox.setChecked(stream.getPrefsShowCardImages());
            // A tap anywhere on the row flips the checkbox, which fires the change listener below.
            View.OnClickListener cardImageListener = new View.OnClickListener() {
                public void onClick(View v) {
                    cardImageCheckBox.toggle();
                }
            };
            findViewById(R.id.fragment_studio_prefs_cardimage_wrapper).setOnClickListener(cardImageListener);
            cardImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a value that differs from the stored one is saved, so a matching check
                    // change does nothing.
                    if (stream.getPrefsShowCardImages() != isChecked) {
                        stream.setPrefsShowCardImages(isChecked);
                        ServiceApiStreams.setStreamProperties(getServiceApi(), stream);
                        // Unlike the other preferences, this change also notifies stream callbacks
                        // of a config change.
                        getApplication().fireStreamCallbacks(StreamsApplication.EVENT_STREAM_CONFIG_CHANGE, stream.getIdentifier(), new Object[0]);
                    }
                }
            });
        }


        // details image pref
        // disabled for the following types
        if (stream.type.equals("twitter") || stream.type.equals("linkedin") || stream.type.equals("facebook")) {
            findViewById(R.id.fragment_studio_prefs_detailsimage_wrapper).setVisibility(View.GONE);

        } else {
            findViewById(R.id.fragment_studio_prefs_detailsimage_wrapper).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String[] items = {getString(R.string.stream_prefs_details_size_off), getString(R.string.stream_prefs_details_size_small), getString(R.string.stream_prefs_details_size_large)};
                    int size = stream.getPrefsDetailsImageSize();
                    // Maps the stored size to a list position: 0 is off, 5 is small, and any other
                    // value is large, so 10 gives 2.
                    optionsDialogBuilder(PREFHANDLE_DETAILS_IMAGE, getString(R.string.stream_prefs_details_size_popup_title), items, (size == 0 ? 0 : size == 5 ? 1 : 2));
                }
            });
        }

    }


    /**
     * Builds a single-choice dialog with selectedItem pre-checked. A pick passes the handle and
     * index to optionsDialogSelected and closes the dialog, while Cancel only closes it.
     */
    private void optionsDialogBuilder(final int handle, String title, String[] items, int selectedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);

        builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                optionsDialogSelected(handle, item);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void optionsDialogSelected(final int handle, final int item) {

        if (handle == PREFHANDLE_DETAILS_IMAGE) {
            // Reverses the mapping in the click listener, so positions 0, 1 and 2 store sizes 0, 5
            // and 10.
            if (item == 0) stream.setPrefsDetailsImageSize(0);
            else if (item == 1) stream.setPrefsDetailsImageSize(5);
            else if (item == 2) stream.setPrefsDetailsImageSize(10);
            ServiceApiStreams.setStreamProperties(getServiceApi(), stream);

        }

    }


    public void setStream(Stream stream) {
        this.stream = stream;
        // Before the view exists the stream is only kept, and onCreateView then replaces it with
        // the one named in the arguments.
        if (mainView != null) {
            addPreferences();
        }
    }

}
