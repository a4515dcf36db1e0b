/*
 * Builds the app's settings screens and ties each known preference key to its summary text, its
 * listeners and its dialogs. On firmware below 11 or a Nook device, onCreate shows a flat list of
 * category entries read from the headers XML by CategoriesParser. Tapping an entry restarts this
 * activity with that category's XML resource id, and that instance loads the resource and calls
 * processPreferences. On other devices the platform header mechanism loads the headers, and
 * PrefsFragment loads its XML and calls the same processPreferences. Most handlers end in
 * processPreferencesDelayed, which runs processPreferences again 100 ms later so the summaries
 * match the stored values.
 */
package com.fendelix.streams.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.dialogs.SelectFontSizeDialog;
import com.fendelix.streams.dialogs.UserAccountsDeleteAccountDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamsAlarmManager;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;
import com.fendelix.streams.util.BackupUtil;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.TextUtil;
import com.fendelix.streams.util.UserAccountsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The header and fragment path and the flat fallback path both end in processPreferences, so a
 * preference key that this class handles works the same whichever UI the device gets.
 */
public class PreferencesActivity extends PreferenceActivity {
    
    /**
     * Set back to 0 whenever processPreferences finds the "version" entry on the current screen.
     */
    private int qqqCounter = 0;
    
    /**
     * Holds the store JSON objects in the same order as the rows of the store dialog's adapter, so
     * a tapped row index selects its store directly. It stays null until the first successful load
     * fills it.
     */
    private List<JSONObject> availableStores = null;
    
    /**
     * Opens the top-level settings screen. It carries no "openCategory" extra, so on fallback
     * devices onCreate builds the category list.
     */
    public static Intent createIntent(Context context) {
        
        return new Intent(context, PreferencesActivity.class);
    }

    /**
     * True for firmware below 11 and for Nook devices. onCreate, onBuildHeaders and onIsMultiPane
     * all branch on it, so those three must agree about which UI is in use.
     */
    private boolean useFallbackUI() {
        return Settings.firmwareVersion < 11 || Settings.specialDevice == Settings.DEVICE_NOOK; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action bar calls run only from firmware 13 up. The icon is set only from 14. Older
        // builds drop the title bar instead, and requestWindowFeature has to run before the window
        // content is set, so this whole block comes ahead of super.onCreate.
        if (Settings.firmwareVersion >= 13) {
            if (Settings.firmwareVersion >= 14) {
                getActionBar().setIcon(R.drawable.taptut_white);
            }
            getActionBar().setTitle(getString(R.string.main_menu_settings));
            getActionBar().setDisplayUseLogoEnabled(false);
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);        
        }
        super.onCreate(savedInstanceState);

        // On other devices nothing more is done here: the header and fragment machinery builds the
        // screens.
        if (useFallbackUI()) {
            // Present when this instance was started by a category click below. The extra holds an
            // XML resource id, and the loaded screen must exist before processPreferences looks up
            // keys in it.
            if (getIntent() != null && getIntent().hasExtra("openCategory")) {
                addPreferencesFromResource(getIntent().getIntExtra("openCategory", 0)); //must call before processPreferences

                processPreferences(getPreferenceManager()); //must call after addPreferencesFromResource            
            } else {
                // Top-level fallback screen. It holds one empty category keyed "empty", and the
                // parsed header entries are added to it as plain clickable preferences.
                addPreferencesFromResource(R.xml.preferences_main_empty);
                
                List<Preference> preferences = null;
                CategoriesParser categoriesParser = new CategoriesParser();
                try {
                    // receiving the list of resources from xml
                    preferences = categoriesParser.parse(this, R.xml.preferences_headers); 
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // preferences stays null when parsing threw, and the screen then shows only the
                // empty category.
                if (preferences != null) {
                    for(Preference preference : preferences) {
                        
                        // Each entry opens a new instance of this activity for its own sub-screen
                        // rather than a fragment, because the fallback path never uses headers.
                        preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(PreferencesActivity.this, PreferencesActivity.class);
                                // The key comes from the header's android:value attribute in
                                // CategoriesParser and must name an XML resource. For example, a
                                // key "preferences_refresh" resolves to the id of
                                // R.xml.preferences_refresh. getIdentifier returns 0 for an
                                // unknown name.
                                i.putExtra("openCategory", getResources().getIdentifier(preference.getKey(), "xml", getPackageName())); 
                                i.putExtra("categoryName", preference.getTitle());
                                startActivityForResult(i, 100);
                                return true;
                            }
                        });
                        ((PreferenceCategory)findPreference("empty")).addPreference(preference);
                    }
                }
            }
        }
    }
    
    @Override
    public void onBuildHeaders(List<Header> headers) {
        // The fallback path leaves headers to the base implementation. The normal path loads the
        // same headers XML that CategoriesParser reads. An IllegalArgumentException from loading
        // is swallowed and leaves whatever headers were added before it.
        if (useFallbackUI()) {
            super.onBuildHeaders(headers);
        } else {
            try {
                loadHeadersFromResource(R.xml.preferences_headers, headers);
            } catch (IllegalArgumentException e) {
            }
        }
    }
    
    /**
     * Looks up every key this class knows and null-checks each one, because any one loaded XML
     * screen contains only some of them. The method runs again after most changes. Each run sets
     * summaries again and replaces listeners through the single-listener setters, so it can repeat
     * on the same manager.
     */
    protected void processPreferences(final PreferenceManager preferenceManager) {
        StreamsApplication app = (StreamsApplication)getApplication();
        final ServiceApi serviceApi = new ServiceApi(this);
        
        // Shared handler for preferences that need no extra work: returning true lets the new
        // value be stored, and the delayed refresh then updates the summaries.
        OnPreferenceChangeListener onPreferenceChangeDoRefresh = new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                processPreferencesDelayed(preferenceManager);
                return true;
            }
        };
        
        // Read once per run. It is used near the end to hide the any-network refresh option and to
        // disable the mobile refresh section.
        boolean hasMobileNetworkAdapter = MiscUtil.hasMobileNetworkAdapter(this);
        
        Preference pref = preferenceManager.findPreference("textSize");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Passes the new value as a string to SpingServer and tells UserPrefs the
                    // preferences changed, then schedules a refresh so the pt summary follows.
                    SpingServer.textSizeChanged(serviceApi, newValue.toString());
                    
                    UserPrefs.onPreferencesChanged();

                    processPreferencesDelayed(preferenceManager);
                    return true;
                }
            });

            // Clicking opens the app's own font size dialog in details mode. Its dismiss listener
            // refreshes the screen, so a size chosen there shows up in the summary.
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SelectFontSizeDialog cardDialog = new SelectFontSizeDialog(PreferencesActivity.this);
                    cardDialog.onDismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            processPreferencesDelayed(preferenceManager);
                        }
                    };
                    cardDialog.show(PreferencesActivity.this, SelectFontSizeDialog.MODE_DETAILS);
                    return true;
                }
            });

            // The int cast drops any fraction, so a size of 14.5 shows as "14pt".
            pref.setSummary(((int)UserPrefs.getTextSize(false))+"pt");
        }

        
        // Same pattern as textSize, but the dialog opens in card mode, and the summary uses the
        // card size without an int cast.
        pref = preferenceManager.findPreference("cardTextSize");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SpingServer.textSizeChanged(serviceApi, newValue.toString());
                    
                    UserPrefs.onPreferencesChanged();

                    processPreferencesDelayed(preferenceManager);
                    return true;
                }
            });

            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SelectFontSizeDialog cardDialog = new SelectFontSizeDialog(PreferencesActivity.this);
                    cardDialog.onDismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            processPreferencesDelayed(preferenceManager);
                        }
                    };
                    cardDialog.show(PreferencesActivity.this, SelectFontSizeDialog.MODE_CARD);
                    return true;
                }
            });
            
            pref.setSummary(UserPrefs.getCardTextSize(false)+"pt");
        }

        
        pref = preferenceManager.findPreference("articleImageSize");
        if (pref != null) {
            
            // The descriptions and the values are parallel by index: "large", "small" and "off"
            // pair with the three strings in that order.
            String imageSizeDescriptions[] = new String[] {
                    getString(R.string.stream_prefs_details_size_large),
                    getString(R.string.stream_prefs_details_size_small),
                    getString(R.string.stream_prefs_details_size_off)
            };
            
            String imageSizeValues[] = new String[] {"large","small", "off"};

            ((ListPreference)pref).setEntries(imageSizeDescriptions);
            ((ListPreference)pref).setEntryValues(imageSizeValues);
            
            String current = UserPrefs.getImageSize();
            // Finds the description for the stored size. If the stored value matches none of the
            // three, no summary is set and the XML summary stays.
            for(int i = 0; i < imageSizeValues.length; i++) {
                if (imageSizeValues[i].equals(current)) {
                    pref.setSummary(imageSizeDescriptions[i]);
                }
            }
            
            pref.setOnPreferenceChangeListener(onPreferenceChangeDoRefresh);
        }

        pref = preferenceManager.findPreference("show_action_bar");
        if (pref != null) {
            // Removed from the appearance category on tablets and on low-height devices.
            if (Settings.tablet || Settings.isLowHeightDevice()) {
                ((PreferenceCategory)preferenceManager.findPreference("category_appearance")).removePreference(pref);
            }

            // Maps the stored code to its display name through two parallel resource arrays, codes
            // and names. The same arrays serve the notification bar option below.
            String str = TextUtil.findNameForResourcesArrayKey(UserPrefs.getHideActionBarSetting(), R.array.prefs_show_notification_bar_list_codes, R.array.prefs_show_notification_bar_list_names, this);
            
            pref.setSummary(str);
            pref.setOnPreferenceChangeListener(onPreferenceChangeDoRefresh);
        }

        pref = preferenceManager.findPreference("show_notification_bar");
        if (pref != null) {
            // The notification bar option is kept only on devices that are not tablets, not light
            // tablets and not BlackBerry. Everywhere else it is removed from the appearance
            // category.
            if (!Settings.lightTablet && !Settings.tablet && Settings.specialDevice != Settings.DEVICE_BLACKBERRY) {
                String str = TextUtil.findNameForResourcesArrayKey(UserPrefs.getHideNotificationBarSetting(), R.array.prefs_show_notification_bar_list_codes, R.array.prefs_show_notification_bar_list_names, this);
            
                pref.setSummary(str);
                pref.setOnPreferenceChangeListener(onPreferenceChangeDoRefresh);
            } else {
                ((PreferenceCategory)preferenceManager.findPreference("category_appearance")).removePreference(pref);
            }
        }

        // Three states: removed when ad purchase isn't supported; shown but disabled with an "on"
        // subtitle once ads are already off; otherwise enabled and opening LessAdsActivity.
        pref = preferenceManager.findPreference("disableAdsBilling");
        if (pref != null) {
            if (!Settings.supportsAdPurchase()) {
                pref.setEnabled(false);
                ((PreferenceCategory)preferenceManager.findPreference("category_appearance")).removePreference(pref);
            } else if (Settings.isAdsOnMainScreenDisabled()) {
                pref.setSummary(getString(R.string.prefs_disable_ads_subtitle_on));
                pref.setEnabled(false);
            } else {
                pref.setEnabled(true);                    
                pref.setSummary(getString(R.string.prefs_disable_ads_subtitle_off));
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivityForResult(LessAdsActivity.createIntent(PreferencesActivity.this), 100);
                        return true;
                    }
                });
            }
        }

        pref = preferenceManager.findPreference("theme");
        if (pref != null) {
            // Index 1 of the names array is the dark theme, and index 0 is used for any other
            // theme value.
            String[] s = getResources().getStringArray(R.array.prefs_theme_list_names);
            pref.setSummary(UserPrefs.getTheme() == UserPrefs.THEME_DARK ? s[1] : s[0]);
            pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The work is deferred 100 ms so that it runs after the framework stores the
                    // new value, which happens only once this listener returns true. The full
                    // rebuild and the theme event then read the new theme.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            UserPrefs.onPreferencesChanged();
                            processPreferences(preferenceManager);
                            ((StreamsApplication)getApplication()).fireStreamCallbacks(StreamsApplication.EVENT_THEME_CHANGE);
                        }
                    }, 100);                    
                    return true;
                }
            });
        }

        

        pref = preferenceManager.findPreference("locale");
        if (pref != null) {
            
            // Clicking opens the store list instead of a list of locales. The summary shows the
            // stored "locale_name", and "-" is the marker for no name yet, which keeps the XML
            // summary.
            pref.setDefaultValue("en_US");
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showStoresListDialog(preferenceManager, serviceApi);
                    
                    return true;
                }
            });

            String localeName = Settings.prefs.getString("locale_name", "-");
            if (!localeName.equals("-")) {
                pref.setSummary(localeName);
            }
        }
        
        pref = preferenceManager.findPreference("backup_create");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Always writes to the primary backup path. createBackup calls
                    // getBackupFileName with search=false.
                    createBackup(PreferencesActivity.this, serviceApi);
                    return true;
                }
            });
        }
        
        // Resolved with search=true, so an existing file at the older location also counts. The
        // check runs on every processPreferences call, so a backup created from this screen
        // enables restore only after the next refresh.
        File manualbackup=new File(getBackupFileName(true));
        pref = preferenceManager.findPreference("backup_restore_manual");
        if (pref != null) {
            if(manualbackup.exists())
            {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        restoreBackupDialog(PreferencesActivity.this, serviceApi);
                        return true;
                    }
                });
            } else {
                pref.setEnabled(false);
            }
        }
        
        pref = preferenceManager.findPreference("version");
        if (pref != null) {
            qqqCounter = 0;
            // Only the title text is set. The entry has no click listener here.
            pref.setTitle("Version - 2.5.0");
        }
        
        pref = preferenceManager.findPreference("terms");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Terms, privacy and FAQ each open their URLBuilder address with ACTION_VIEW,
                    // which leaves the link to whatever app handles it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.termsURL()));
                    PreferencesActivity.this.startActivity(i);
                    return true;
                }
            });
        }
        
        pref = preferenceManager.findPreference("privacy");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.privacyURL()));
                    PreferencesActivity.this.startActivity(i);
                    return true;
                }
            });
        }
        
        pref = preferenceManager.findPreference("faq");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.faqURL()));
                    PreferencesActivity.this.startActivity(i);
                    return true;
                }
            });
        }

        // Accounts
        
        pref = preferenceManager.findPreference("fendelix_logout");
        if (pref != null) {
            // When logged in, a click opens the account deletion dialog with this screen's
            // ServiceApi. When not logged in, the entry is disabled and explains why.
            if (UserAccountsUtil.isLoggedIn()) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UserAccountsDeleteAccountDialog dialog = new UserAccountsDeleteAccountDialog();
                        
                        dialog.show(PreferencesActivity.this, serviceApi);
                        
                        return true;
                    }
                });
            } else {
                pref.setEnabled(false);
                pref.setSummary(R.string.useraccounts_delete_settings_notloggedin);
            }
        }

        // Read later instapaper
                pref = preferenceManager.findPreference("instapaper_logout");
                if (pref != null) {
                    // Logout removes the stored username and password and shows a toast. The same
                    // pattern follows for ReadItLater with its own keys.
                    if (Instapaper.isLoggedIn()) {
                        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Settings.removeValue("instapaper_username");
                                Settings.removeValue("instapaper_password");

                                Toast.makeText(PreferencesActivity.this, getString(R.string.instapaper_logout_popup), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });
                    } else {
                        pref.setEnabled(false);
                    }
                }

                pref = preferenceManager.findPreference("readitlater_logout");
        if (pref != null) {
            if (ReadItLater.isLoggedIn()) {
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Settings.removeValue("readitlater_username");
                        Settings.removeValue("readitlater_password");
                        
                        Toast.makeText(PreferencesActivity.this, getString(R.string.readitlater_logout_popup), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else {
                pref.setEnabled(false);
            }
        }
        
        // Social logout
        String logOutStreams[] = new String[] {"facebook", "twitter", "linkedin", "sinaweibo", "renren"};
        
        // May return null, and in that case none of the social logout entries are changed.
        Streams streams = app.getStreamsAndOpenDao();
        
        // The key for each social type is "<type>_logout", for example "twitter_logout". loggedIn
        // is set only inside the type match, so it implies haveStream. A single stream of that
        // type with credentials is enough to enable the entry.
        for(String logOutStream : logOutStreams) {
            pref = preferenceManager.findPreference(logOutStream +"_logout");
            
            if (pref != null && streams != null) {
                
                boolean haveStream = false;
                boolean loggedIn = false;
                for(int i = 0; i <streams.size(); i++) {
                    Stream stream = streams.get(i);
                    
                    if (stream != null && stream.type.equals(logOutStream)) {
                        haveStream = true;
                        if (stream.hasCredentials()) {
                            loggedIn = true;
                        }
                    }
                }
               
                if (haveStream && loggedIn) {
                    pref.setEnabled(true);
                    // The "$1" placeholder in the string resource is replaced with the type's
                    // default title. The disabled branch below uses the same substitution.
                    pref.setSummary(getString(R.string.prefs_accounts_logout_social).replace("$1", Stream.getDefaultTitle(getApplicationContext(), logOutStream, -1L)));
                    pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            
                            // Gets the type back from the key: "linkedin_logout" splits to
                            // "linkedin". This relies on none of the five listed types containing
                            // an underscore.
                            String tmp[] = preference.getKey().split("_");
                            
                            String streamType = tmp[0];
                            
                            // Reads the current stream list at click time, not the list captured
                            // when the screen was built. Every stream of the type is cleared, and
                            // credentials are deleted only where they exist.
                            Streams streams = StreamsApplication.getStreams();
                            for(int i = 0; i < streams.size(); i++) {
                                Stream stream = streams.get(i);
                                
                                if (stream != null && stream.type.equals(streamType)) {
                                    if (stream.hasCredentials()) {
                                        stream.deleteCredentials(serviceApi);
                                    }
                                    ServiceApiStreams.clearStream(serviceApi, stream);
                                }
                            }
                            
                            Toast.makeText(PreferencesActivity.this, getString(R.string.prefs_accounts_popup_logged_out).replace("$1", Stream.getDefaultTitle(getApplicationContext(), streamType, -1L)), Toast.LENGTH_SHORT).show();
                            
                            // The refresh then finds no credentials, so the entry becomes disabled
                            // with the "not logged in" summary.
                            processPreferencesDelayed(preferenceManager);
                            return true;
                        }
                    });
                } else {
                    pref.setEnabled(false);
                    pref.setSummary(getString(R.string.prefs_account_logout_not).replace("$1", Stream.getDefaultTitle(getApplicationContext(), logOutStream, -1L)));
                }
                
            }
        }
        
        // Refresh settings        
        
        if (Settings.specialDevice == Settings.DEVICE_BLACKBERRY) {
            // On BlackBerry the whole automatic refresh section is removed from the refresh
            // screen, and the later lookups for keys inside it then find nothing.
            pref = preferenceManager.findPreference("preference_section_refresh_automatic");
            if (pref != null) {
                PreferenceScreen cat = (PreferenceScreen)preferenceManager.findPreference("preference_screen_refresh");
                cat.removePreference(pref);
            }
        }
        
        pref = preferenceManager.findPreference("userprefs_automatic_refresh_enabled");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
                    // The new switch value and the bookkeeping for "automatic_refresh" (reset to
                    // "succeeded now, no attempt") are committed before createAlarms runs, so it
                    // reads them from the stored preferences.
                    UserPrefs.getEditor().putBoolean("userprefs_automatic_refresh_enabled", (Boolean) newValue);
                    // Resetting the last success to now and the last try to 0 gives createAlarms a
                    // fresh starting point, which it uses to schedule from the current moment.
                    StreamsAlarmManager.setLastSuccess(UserPrefs.getEditor(), "automatic_refresh", System.currentTimeMillis());
                    StreamsAlarmManager.setLastTry(UserPrefs.getEditor(), "automatic_refresh", 0L);
                    UserPrefs.commit();
                    
                    StreamsAlarmManager.createAlarms(PreferencesActivity.this);

                    return true;
                }
            });
        }
        
        pref = preferenceManager.findPreference("userprefs_automatic_refresh_time");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    

                    // The picker opens at the stored hour and minute, and it uses a 24-hour clock
                    // when the system setting asks for one.
                    TimePickerDialog picker = new TimePickerDialog(PreferencesActivity.this, new OnTimeSetListener() {
                        
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The new time gets the same bookkeeping reset and commit as the
                            // enable switch, so createAlarms reads the new time before it
                            // schedules.
                            UserPrefs.setAutomaticRefreshHour(hourOfDay);
                            UserPrefs.setAutomaticRefreshMinute(minute);     

                            StreamsAlarmManager.setLastSuccess(UserPrefs.getEditor(), "automatic_refresh", System.currentTimeMillis());
                        
                            StreamsAlarmManager.setLastTry(UserPrefs.getEditor(), "automatic_refresh", 0L);
                            UserPrefs.commit();
                            
                            StreamsAlarmManager.createAlarms(PreferencesActivity.this);
                            processPreferencesDelayed(preferenceManager);
                        }
                    }, UserPrefs.getAutomaticRefreshHour(Settings.prefs),  UserPrefs.getAutomaticRefreshMinute(Settings.prefs), DateFormat.is24HourFormat(PreferencesActivity.this));
                    
                    picker.show();
                    return true;
                }
            });
            
            // Only the time of day is formatted, so today's date is fine. HOUR is normally 0 to
            // 11, but a lenient calendar carries over: with AM set, an hour of 15 lands at 3 PM.
            // The summary then shows "15:00" or "3:00 PM" depending on the locale format.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(Calendar.AM_PM, 0);
            cal.set(Calendar.HOUR, UserPrefs.getAutomaticRefreshHour(Settings.prefs));
            cal.set(Calendar.MINUTE, UserPrefs.getAutomaticRefreshMinute(Settings.prefs));
            
            pref.setSummary(DateFormat.getTimeFormat(this).format(cal.getTime()));
        }
        
        // Without a mobile adapter, the "any network" option is pointless and is removed from the
        // automatic refresh section.
        if (!hasMobileNetworkAdapter) {
            pref = preferenceManager.findPreference("userprefs_automatic_refresh_any_network");
            if (pref != null) {
                PreferenceCategory cat = (PreferenceCategory)preferenceManager.findPreference("preference_section_refresh_automatic");
                cat.removePreference(pref);
            }
        }

        // Handles the two keys "userprefs_refresh_wifi_articles_per_stream" and
        // "userprefs_refresh_allnets_articles_per_stream". currentValue is captured when the
        // screen is built. Saving triggers a refresh, and the refresh captures the new value for
        // the next click.
        for(final String network : new String[] {"wifi", "allnets"}) {            
            final String key = "userprefs_refresh_" + network + "_articles_per_stream";            
            final int currentValue = UserPrefs.getRefreshNumberArticles(network);
            pref = preferenceManager.findPreference(key);
            
            if (pref != null) {
                                
                pref.setSummary(getString(R.string.fullupdate_settings_articles_count).replace("$1", currentValue + ""));
                pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        showRefreshNumberOfArticlesDialog(preferenceManager, network, currentValue);
                        return true;
                    }
                });
            }
        }
 
        // The mobile section stays visible but disabled on devices without a mobile network
        // adapter.
        if (!hasMobileNetworkAdapter) {
            pref = preferenceManager.findPreference("preference_section_refresh_mobile");
            if (pref != null) {
                pref.setEnabled(false);
            }
        }        
    }
    
    /**
     * Called from change listeners, which run before the framework stores the new value. Deferring
     * the rebuild by 100 ms lets the stored value be in place when processPreferences reads it.
     * The Handler is created on the calling thread, which is the UI thread here.
     */
    protected void processPreferencesDelayed(final PreferenceManager preferenceManager) {
        UserPrefs.onPreferencesChanged();
        
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                processPreferences(preferenceManager);
            }
        }, 100);
        
    }
    
    /**
     * Edits one network's article count with a seek bar. Save stores the bar's position and
     * refreshes the summary. Cancel changes nothing.
     */
    private void showRefreshNumberOfArticlesDialog(final PreferenceManager preferenceManager, final String network, final int currentValue) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
        builder.setTitle(R.string.fullupdate_settings_articles);
        
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_refresh_articles_per_stream, null);

        final TextView text = (TextView)view.findViewById(R.id.dialog_text);
        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.dialog_seekbar);

        // The bar's upper limit evaluates to 50.
        seekBar.setMax(Math.min(50, 100));

        
        seekBar.setProgress(currentValue);
        OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // keep at least 5 articles per stream
                if (progress < 5) {
                    progress = 5;
                    // Moves the bar back to the floor as well as the text, so dragging to 2 both
                    // shows and saves 5. Saved values therefore fall between 5 and 50.
                    seekBar.setProgress(5);
                }        
                
                text.setText(((String)getText(R.string.fullupdate_settings_articles_count)).replace("$1", progress + ""));                 
            }
        };
            
        // Called by hand before the listener is registered so the text shows the starting count. A
        // stored value below 5 is raised to 5 on the bar as soon as the dialog opens.
        seekbarChangeListener.onProgressChanged(seekBar, currentValue, false);
        seekBar.setOnSeekBarChangeListener(seekbarChangeListener);
        
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
                // Reads the bar itself, which the listener keeps at 5 or more.
                UserPrefs.setRefreshNumberArticles(network, seekBar.getProgress());
                UserPrefs.commit();
                
                processPreferencesDelayed(preferenceManager);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        
        builder.setView(view);
        
        AlertDialog dialog = builder.create();

        dialog.show();
    }
    
    
    /**
     * Opens at once with a single "loading" row and fills the rows when the store list arrives
     * through the handler. Picking a store saves its locale and display name.
     */
    private void showStoresListDialog(final PreferenceManager preferenceManager, final ServiceApi serviceApi) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);
        
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        
        final ArrayList<String> entries = new ArrayList<String>(Arrays.asList(new String[] {getString(R.string.loading)}));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(PreferencesActivity.this, android.R.layout.simple_spinner_dropdown_item, entries);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
                try {
                // While the list is loading, availableStores is null or shorter than the tapped
                // index, so tapping the loading row does nothing. A store missing either key is
                // logged and ignored.
                if (availableStores != null && availableStores.size() > which) {
                    JSONObject store = availableStores.get(which);
                    
                    String locale = store.getString("examplelocale");
                    String localeName = store.getString("displayname");
                    
                    UserPrefs.setLocale(locale, localeName);
                    
                    processPreferencesDelayed(preferenceManager);
                }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }});
        
        // Created on the UI thread, so handleMessage runs there and may touch the adapter. Only
        // arg1 == 0 replaces the rows. Any other value leaves the loading row in place.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
            
                if (msg.arg1 == 0) {
                    adapter.clear();
                    
                    int numEntries = 0;
                    List<JSONObject> sortedStores = MiscUtil.sortStreamStoresList((JSONObject)msg.obj);
                    // Rebuilt next to the adapter so the row indexes match. Stores without
                    // "displayname" or "examplelocale" are skipped in both. A JSONException stops
                    // the loop and keeps the rows added so far.
                    availableStores = new ArrayList<JSONObject>();
                    
                    if (sortedStores != null) {
                        try {
                        for(int i = 0; i < sortedStores.size(); i++) {
                            JSONObject store = sortedStores.get(i);
                            if (store == null) continue;
                            if (store.isNull("displayname") || store.isNull("examplelocale")) continue;
                        
                            adapter.add(store.getString("displayname"));
                            availableStores.add(store);
                            numEntries++;
                        }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
        
        // The result comes back as the message obtained from this handler, with the parsed JSON in
        // obj.
        ServiceApiMisc.getJsonData(serviceApi, handler.obtainMessage(), "http://resources.streams.example/stores/stores.json", 60 * 60 * 24);
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    
    /**
     * With search=false the primary path is always returned, even if no file exists there. With
     * search=true the older "MyFendelix/fendelix.backup" path is used only when the primary file
     * is missing and the older one exists.
     */
    private static String getBackupFileName(boolean search) {
        String filename=null;
        // "__internaldata" puts the backup at the external storage root. Otherwise cachePathRoot
        // is used as a prefix and must end in a separator: "/sdcard/app/" gives
        // "/sdcard/app/fendelix-backup.txt".
        if (Settings.originalCachePath.equals("__internaldata")) {
            filename= Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"fendelix"+"-backup.txt";
        } else {
            filename= Settings.cachePathRoot+"fendelix"+"-backup.txt";
        }
        if(search&&!new File(filename).exists()){
            // fall back to a backup file from an older location
            if(Environment.getExternalStorageDirectory()!=null){
                String existingBackup=Environment.getExternalStorageDirectory().getAbsolutePath()+"/MyFendelix/fendelix.backup";
                if(new File(existingBackup).exists())
                    filename=existingBackup;
            }
        }
        return filename;
    }
    
    // Writes the stream list and bookmarks to a local backup file
    private static void createBackup(final PreferencesActivity activity, final ServiceApi serviceApi) {
        // Nothing is written when the stream list is null or empty. Bookmarks come from the stream
        // with id "saved--1", and null is passed when that stream isn't present.
        List<Stream> streams = StreamsApplication.getStreamList();
        
        final String backupFileName = getBackupFileName(false);
        
        if (streams != null && streams.size() > 0) {
            Stream bookmarks = StreamsApplication.getStream("saved--1");
            
            // The dump reports success as a boolean. On success the dialog shows the path in place
            // of "$1". On failure a write error toast appears.
            if(BackupUtil.dumpStreamsToFile(streams, bookmarks != null ? ((StreamsApplication)activity.getApplication()).getDAO(true).bookmarkDAO.getStreamItems(bookmarks) : null, backupFileName)){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.prefs_backup_create_popup_text).replaceAll("\\$1", backupFileName))
                       .setCancelable(true)
                       .setTitle(activity.getString(R.string.prefs_backup_create_popup_title))
                       .setPositiveButton(activity.getString(R.string.prefs_backup_create_popup_button_close), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Toast.makeText(activity, R.string.prefs_backup_create_error_filewrite, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.prefs_backup_create_error_loadstreams, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The checks run in this order: the file exists, it parses to a non-null object, that object
     * has "streams", and "streams" is an array. Each failure shows its own toast and stops there.
     * The confirmation is not cancelable, and it shows the number of streams in the backup.
     */
    private static void restoreBackupDialog(final PreferencesActivity activity, final ServiceApi serviceApi) {
        
        String errorMessage = null;
        
        if(!new File(getBackupFileName(true)).exists())
            Toast.makeText(activity, R.string.prefs_backup_restore_error_file_not_exist, Toast.LENGTH_LONG).show();
        else
        {
            final JSONObject json = BackupUtil.readBackupFromFile(getBackupFileName(true));
            
            if (json == null) {
                errorMessage = activity.getString(R.string.prefs_backup_restore_error_file_not_readable);
            } else {
                if (!json.has("streams")) errorMessage = activity.getString(R.string.prefs_backup_restore_error_empty);
            }

            if (errorMessage != null) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                JSONArray jsonStreams = null;
                try { jsonStreams = json.getJSONArray("streams");} catch(JSONException e) {}
                
                if (jsonStreams == null) {
                    Toast.makeText(activity, R.string.prefs_backup_restore_error_parse, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.prefs_backup_restore_popup_text).replaceAll("\\$1", jsonStreams.length() + ""))
                           .setCancelable(false)
                           .setTitle(R.string.prefs_backup_restore_popup_title)
                           .setPositiveButton(R.string.pref_backup_restore_button_overwrite, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Overwrite and add both close the settings screen after the
                                    // restore. Cancel only closes the dialog.
                                    restoreBackup(activity, serviceApi, json, true);
                                    dialog.cancel();
                                    activity.finish();
                                }
                           })
                           .setNeutralButton(R.string.pref_backup_restore_button_add, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    restoreBackup(activity, serviceApi, json, false);
                                    dialog.cancel();
                                    activity.finish();
                                }
                           })
                           .setNegativeButton(R.string.pref_backup_restore_button_cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Takes the current stream ids first. Overwrite deletes every current stream and then passes
     * null instead of the ids, so BackupUtil receives no existing streams. Add passes the current
     * ids. If "streams" is not an array, the JSONException ends the restore without doing
     * anything.
     */
    private static void restoreBackup(final PreferencesActivity activity, final ServiceApi serviceApi, JSONObject json, boolean overwrite) {
        List<String> oldStreamIds = StreamsApplication.getStreams().getStreamIds();
        
        if (overwrite) {
            for(String streamId: StreamsApplication.getStreams().getStreamIds()) {
                ServiceApiStreams.delStream(serviceApi, streamId);
            }
         
            oldStreamIds = null;
        }

        try {
            JSONArray jsonStreams = json.getJSONArray("streams");
            
            if (jsonStreams != null) {
                BackupUtil.restoreBackup(json, oldStreamIds, serviceApi, (StreamsApplication)activity.getApplication());
            }
        } catch(JSONException e) {
            
        }
    }
    
    @Override
    public boolean onIsMultiPane() {
        // Forces a single pane on fallback devices, matching the flat screens that onCreate
        // builds.
        return useFallbackUI() ? false : super.onIsMultiPane();
    }
    
    /**
     * Turns the header entries of a headers XML into plain Preference objects for the fallback UI.
     * parse opens the compiled XML resource, reads it and closes the parser.
     */
    public static class CategoriesParser {
        public List<Preference> parse(PreferenceActivity activity, int categoriesXml) throws XmlPullParserException, IOException {
            Resources res = activity.getResources();
            XmlResourceParser parser = res.getXml(categoriesXml);
            List<Preference> headers = read(parser, activity);
            parser.close();

            return headers;
        }

        /**
         * Works as a small state machine. A start tag "header" opens a new preference. While one
         * is open, any start tag with android:value sets the key, including the header tag itself,
         * and the last such tag wins. The end tag "header" adds the preference and closes it.
         */
        private List<Preference> read(XmlPullParser parser, PreferenceActivity activity) throws XmlPullParserException, IOException {
            List<Preference> preferences = new LinkedList<Preference>();

            Preference preference = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but name is only dereferenced after the
                // START_TAG or END_TAG check.
                String name = parser.getName();

                if (parser.getEventType() == XmlPullParser.START_TAG && name.equals("header")) {
                    preference = new Preference(activity);

                    String rawTitle = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                    // In compiled XML a resource reference reads back as "@" followed by the
                    // decimal id, so the rest parses as an int. A literal title without "@" leaves
                    // the preference untitled.
                    if (rawTitle != null && rawTitle.startsWith("@")) {
                        int titleRef = Integer.parseInt(rawTitle.substring(1));
                        String tTitle = activity.getResources().getString(titleRef);
                        if (tTitle != null) {
                            preference.setTitle(tTitle);
                        }
                    }
                }

                // Take the key from a value attribute inside the current header
                if (parser.getEventType() == XmlPullParser.START_TAG && preference != null) {
                    String value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "value");
                    if (value != null) {
                        preference.setKey(value);
                    }
                }

                if (parser.getEventType() == XmlPullParser.END_TAG && name.equals("header") && preference != null) {
                    preferences.add(preference);
                    preference = null;
                }
            }
            return preferences;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Goes back to MainActivity. CLEAR_TOP drops any activities stacked above an existing
        // instance. Every item returns true, including those not handled here.
        case android.R.id.home:
            // app icon in action bar clicked; go home
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        }
        return true;
    }
    
    /**
     * Fragment the platform header UI opens for each header. Its argument "pref-resource" names
     * the XML resource to load, and the name is resolved to an id at runtime.
     */
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            Context appContext = getActivity().getApplicationContext();
            
            // Load the preferences from the XML resource named in the arguments
            int prefResId = appContext.getResources().getIdentifier(getArguments().getString("pref-resource"), "xml", appContext.getPackageName());
            // The screen must be loaded before processPreferences runs, because processPreferences
            // only finds keys that exist in this fragment's preference manager.
            addPreferencesFromResource(prefResId);
            
            ((PreferencesActivity)getActivity()).processPreferences(getPreferenceManager());
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
}
