/*
 * Builds a preference screen of maintenance actions from one of two XML resources, chosen by the
 * "simple" extra that createIntent sets. Clicking a preference can open a dialog that adds a
 * stream or bookmark by id and type, start the boarding flow, delete caches, send an app-state
 * dump, exit the process, or edit the latitude and longitude overrides. The override editors go to
 * SimpleTextEditActivity under request code 500, and onActivityResult stores the returned number
 * in Settings under the returned id. connectService runs before any listener is attached, so every
 * handler shares one ServiceApi.
 */
package com.fendelix.streams.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;

public class TPTPreferencesActivity extends PreferenceActivity {
    
    /**
     * Spinner choices on the full screen; the simple screen offers only the first three.
     * "bookmark" and "merged" get their own handling in the add button, and every other value is
     * passed on as the stream type.
     */
    private final static String[] spinnerValues = { "feed", "tag", "merged", "facebook", "twitter", "linkedin", "gplus", "renren", "sinaweibo", "tencentweibo", "bookmark", "nonsense" };
    private final static String[] spinnerValuesSimple = { "feed", "tag", "merged" };

    private ServiceApi serviceApi = null;
    /**
     * Picks both the preferences resource and the spinner list; it stays false unless the intent
     * carries the extra.
     */
    boolean simple = false;
    
    public static Intent createIntent(Context context, boolean simple) {
        Intent i = new Intent(context, TPTPreferencesActivity.class);
        i.putExtra("simple", simple);
        return i;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getIntent()!=null) {
            Intent i = getIntent();
            if(i.hasExtra("simple"))
                simple = i.getBooleanExtra("simple", false);
        }
        
        addPreferencesFromResource(simple ? R.xml.tpt_simple : R.xml.tpt);
        connectService();
        
        // This lookup alone has no null check, so both XML resources must define
        // "addStreamManually".
        Preference pref = findPreference("addStreamManually");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Dialog dl = new Dialog(TPTPreferencesActivity.this);
                dl.setContentView(R.layout.add_stream_dialog);
                dl.setTitle("Add stream");
                
                final EditText idText = (EditText) dl.findViewById(R.id.add_stream_id);
                final Spinner spinner = (Spinner) dl.findViewById(R.id.add_stream_type);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(TPTPreferencesActivity.this, android.R.layout.simple_spinner_dropdown_item,
                        simple ? spinnerValuesSimple : spinnerValues);
                spinner.setAdapter(adapter);
                
                Button button = (Button) dl.findViewById(R.id.add_stream_add_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field gives id 0. Any other text that is not a valid long is
                        // ignored and the dialog stays open.
                        long id;
                        try {
                            id = idText.getText().toString().equals("") ? 0 : Long.parseLong(idText.getText().toString());
                        } catch(NumberFormatException e) {
                            return;
                        }
                        String type = spinner.getSelectedItem().toString();
                        // A bookmark adds no stream: a dummy item with the entered id, typed
                        // "feed", is bookmarked instead.
                        if(type.equals("bookmark")) {
                            StreamItem item = StreamItem.createDummyItem(id);
                            item.streamType = "feed";
                            ServiceApiStreamItem.bookmarkItem(serviceApi, item);
                        } else if(type.equals("merged")) {
                            // A merged stream gets id 0, and the entered number is stored as
                            // "shortenedid" text, e.g. 57 becomes "57".
                            Stream stream = new Stream(0L, "merged", "manually added");
                            stream.set("shortenedid", "" + id);
                            ServiceApiStreams.addStream(serviceApi, stream, false);
                        } else {
                            // E.g. "12" with "tag" selected adds new Stream(12, "tag", "manually
                            // added").
                            ServiceApiStreams.addStream(serviceApi, new Stream(id, type, "manually added"), false);
                        }
                        
                        // The dialog closes only after the service call; a parse failure returns
                        // earlier and leaves it open.
                        dl.dismiss();
                    }
                });
                
                dl.show();
                
                return true;
            }
        });
        
        pref = findPreference("showBoardingActivity");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 100 is not handled in onActivityResult, so the boarding result
                    // is ignored.
                    startActivityForResult(BoardingActivity.createIntentForBoarding(TPTPreferencesActivity.this), 100);
                    
                    return true;
                }
            });
        }
        
        pref = findPreference("clearCaches");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The screen closes right after the caches are deleted.
                    ServiceApiMisc.deleteCaches(serviceApi);
                    finish();
                    return true;
                }
            });
        }
        
        pref = findPreference("sendAppState");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String state = MiscUtil.dumpAppState();
                    // Sends the state dump through the application's crash-report call, then
                    // closes the screen.
                    StreamsApplication.sendCrashReportToFendelix("send app state", state, null);
                    finish();
                    return true;
                }
            });
        }
        
        pref = findPreference("exit_app");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                    return true;
                }
            });
        }
        
        pref = findPreference("versions");
        if(pref!=null) {
            pref.setTitle("a=2.5.0");
            pref.setSummary("s=62805, dl=62465");
        }
        
        pref = findPreference("overrideLatitude");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The current override, or empty text when none is set, becomes the initial
                    // text; onActivityResult uses the returned "id" extra as the Settings key.
                    startActivityForResult(SimpleTextEditActivity.createIntent(TPTPreferencesActivity.this, "overrideLatitude", "Override Latitude", Settings.getOverrideLatitude() == null ? "" : ""
                            + Settings.getOverrideLatitude(), 0), 500);
                    
                    return true;
                }
            });
        }
        
        pref = findPreference("overrideLongitude");
        if(pref!=null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shares request code 500 with the latitude editor; the two results are told
                    // apart only by the returned id.
                    startActivityForResult(SimpleTextEditActivity.createIntent(TPTPreferencesActivity.this, "overrideLongitude", "Override Longitude", Settings.getOverrideLongitude() == null ? "" : ""
                            + Settings.getOverrideLongitude(), 0), 500);
                    
                    return true;
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Blank or missing text removes the override. Any other text must parse as a number, or
        // it is ignored and the current value kept.
        if(requestCode == 500 && resultCode == RESULT_OK) {
            String id = data.getStringExtra("id");
            String value = data.getStringExtra("newText");
            if(id != null) {
                // E.g. "  " removes the override, "51.5" stores 51.5f, and "north" leaves the
                // stored value unchanged.
                if(value == null || value.trim().equals("")) Settings.removeValue(id);
                else {
                    double d;
                    try {
                        d = Double.parseDouble(value);
                    } catch(NumberFormatException e) {
                        return;
                    }
                    // The parsed double is narrowed to float, so digits beyond float precision are
                    // lost.
                    Settings.setValue(id, (float) d);
                }
            }
        }
    }
    
    /**
     * Creates the ServiceApi only once; later calls keep the same instance.
     */
    protected void connectService() {
        if(serviceApi == null) serviceApi = new ServiceApi(this);
    }
}
