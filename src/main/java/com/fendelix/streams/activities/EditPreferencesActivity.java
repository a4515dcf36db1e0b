/*
 * Settings screen that loads one of two preference layouts, chosen by firmware version and tablet
 * flag. It wires handlers for the links, tutorial, locale, text size, backup, restore and account
 * logouts, and disables items that do not apply to the device. A ServiceApi is created at the
 * start of onCreate because the locale and text-size handlers and the restore path pass it on;
 * onDestroy clears its caches and stops it. The country code read in onCreate is compared again in
 * onDestroy to decide whether application caches are cleared.
 */
package com.fendelix.streams.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.util.BackupUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPreferencesActivity
    extends PreferenceActivity
{
    private Settings                   settings;
    /**
     * Created by connectService; onDestroy checks it for null before stopping it.
     */
    private ServiceApi                 serviceApi = null;

    /**
     * Country code captured when the screen opens, compared in onDestroy to detect a locale
     * change.
     */
    private String                     locale;

    /**
     * Builds an explicit intent that opens this screen from the given context.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, EditPreferencesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Connect service
        connectService();

        // The phone layout is used only before Honeycomb on a device not flagged as a light
        // tablet; every other case gets the tablet layout, so later lookups guard keys that may be
        // absent from one of them.
        if (Settings.firmwareVersion < Build.VERSION_CODES.HONEYCOMB && (!Settings.lightTablet))
            addPreferencesFromResource(R.xml.preferences);
        else
            addPreferencesFromResource(R.xml.preferences_tablet);

        // setup titlebar etc.
        if (Settings.firmwareVersion >= Build.VERSION_CODES.HONEYCOMB )
        {
            // The icon is set only from Ice Cream Sandwich on, while the title and logo setting
            // apply from Honeycomb on.
            if (Settings.firmwareVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            	getActionBar().setIcon(R.drawable.taptut);
            getActionBar().setTitle(getString(R.string.main_menu_settings));
            getActionBar().setDisplayUseLogoEnabled(false);
        }

        settings = new Settings(this);

        locale = com.fendelix.streams.UserPrefs.getContryCode();

        Preference pref = null;

        // The version, terms, privacy, faq, locale and textSize results are used without a null
        // check, so those keys must exist in both preference layouts.
        pref = findPreference("version");
        pref.setTitle("Version - "+ "2.0.0");

        // link for Terms & Conditions
        pref = findPreference("terms");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Each link handler opens its URL through ACTION_VIEW and returns true to
                        // mark the click as handled.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.termsURL()));
                        startActivity(i);

                        return true;
                    }
                });

        // link for Privacy Policy
        pref = findPreference("privacy");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.privacyURL()));
                        startActivity(i);

                        return true;
                    }
                });

        // link for FAQ
        pref = findPreference("faq");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.faqURL()));
                        startActivity(i);

                        return true;
                    }
                });

        // link for Tutorial
        pref = findPreference("tutorial");
		// The tutorial entry may be missing from the loaded layout; when present, the tutorial is
		// started for a result with request code 100.
		if (pref != null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference preference)
					{
						EditPreferencesActivity.this.startActivityForResult(TutorialActivity.createIntent(EditPreferencesActivity.this), 100);

						return true;
					}
				});

        // Locale change listener
        pref = findPreference("locale");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // Returning true lets the framework store the new value; the server is
                        // told through the ServiceApi created at the start of onCreate.
                        SpingServer.localeChanged(serviceApi, newValue.toString());
                        return true;
                    }
                });
        // Text size change listener
        pref = findPreference("textSize");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                    	SpingServer.textSizeChanged(serviceApi, newValue.toString());
                        return true;
                    }
                });


        // Backup create
        pref = findPreference("backup_create");

        if (pref != null)
        {
	        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	                {
	                    public boolean onPreferenceClick(Preference preference)
	                    {
	                        createBackup();
	                        return true;
	                    }
	                });
	    }


	    // restore from manual file
	    File manualbackup = new File(getBackupFileName(true));
	    // Whether a restore file exists is checked once here; without one the entry is disabled
	    // for the life of this screen, even if a backup is created meanwhile.
	    pref = findPreference("backup_restore_manual");

	    if (null != pref)
	    {
		    if (manualbackup.exists())
			    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
				    public boolean onPreferenceClick(Preference preference)
				    {
					    EditPreferencesActivity.this.restoreBackupDialog();
					    return true;
				    }
				});
		    else
			    pref.setEnabled(false);
		}



        // instapaper logout listener
        pref = findPreference("instapaper_logout");
		if (pref != null)
		{
			// The entry is clickable only while Instapaper.isLoggedIn() is true; a click removes
			// the stored username and password and shows a toast.
			if (Instapaper.isLoggedIn())
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
					public boolean onPreferenceClick(Preference preference)
					{
						Settings.removeValue("instapaper_username");
						Settings.removeValue("instapaper_password");
						Toast.makeText(EditPreferencesActivity.this, getString(R.string.instapaper_logout_popup), Toast.LENGTH_SHORT).show();

						return true;
					}
				});
		    else
			    pref.setEnabled(false);
		}


		// readitlater logout listener
        pref = findPreference("readitlater_logout");
		if (pref != null)
		{
			if (Instapaper.isLoggedIn())
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
					public boolean onPreferenceClick(Preference preference)
					{
						// Removes the credentials stored under the readitlater keys and confirms
						// with a toast.
						Settings.removeValue("readitlater_username");
						Settings.removeValue("readitlater_password");
						Toast.makeText(EditPreferencesActivity.this, getString(R.string.readitlater_logout_popup), Toast.LENGTH_SHORT).show();

						return true;
					}
				});
		    else
			    pref.setEnabled(false);
		}


		// Notification bar setting - disable on light tablets
		if (Settings.lightTablet)
		{
			pref = findPreference("show_notification_bar");
			if (pref != null)
				pref.setEnabled(false);
		}

		// Full Screen  -  disable on tablets
		if (Settings.lightTablet || Settings.firmwareVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Full screen is disabled on light tablets and on every device from Honeycomb on,
			// whichever layout was loaded.
			pref = findPreference("full_screen");
			if (pref != null)
				pref.setEnabled(false);
		}

		//Honeycomb action bar
		if (Settings.firmwareVersion >= Build.VERSION_CODES.HONEYCOMB )
		{
			// getActionBar can return null when the window has no action bar, so the up arrow is
			// enabled only when one exists.
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}
    }



    @Override
    protected void onDestroy()
    {
        // The locale preference may have changed the country code while this screen was open; if
        // so, application caches are cleared before the service is shut down.
        if (!locale.equals(com.fendelix.streams.UserPrefs.getContryCode()))
            //Clear the cache if locale has changed
            ((StreamsApplication) getApplication()).clearCaches();
        
        if (serviceApi != null)
        {
	        serviceApi.clearCaches();
	        // The ServiceApi belongs to this screen, so it is stopped here after its caches are
	        // cleared.
	        serviceApi.stopService();
	    }

        super.onDestroy();
    }

    protected void connectService()
    {

        // The null guard makes repeated calls keep the existing instance.
        if (serviceApi == null)
            serviceApi = new ServiceApi(EditPreferencesActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is acted on, yet true is returned for every item, so none falls
        // through to default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; go to main table
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP closes the activities above an existing MainActivity, so this screen
                // is removed rather than left on the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }

        return true;
    }


    // backup/restore functions
    private String getBackupFileName(boolean search)
    {
    	// With search false, this is always the cache path, so backups are always written there.
    	// With search true, an existing cache file wins, then the external MyFendelix/fendelix.backup;
    	// if neither exists, the result is the cache path.
    	String location = Settings.cachePathRoot + "fendelix" + "-backup.txt";

        if (search && !new File(location).exists())
        {
            // path to search on external storage directory
            if (Environment.getExternalStorageDirectory() != null)
            {
            	location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyFendelix/fendelix.backup";
            	
            	if (!new File(location).exists())
				{
			        location = Settings.cachePathRoot + "fendelix" + "-backup.txt";
			    }
        	}
		}
		else
			location = Settings.cachePathRoot + "fendelix" + "-backup.txt";

		return location;
    }

    private void createBackup()
    {
        // A null or empty stream list shows the load-streams error and writes nothing.
        List<Stream> streams = getApp().getStreamList();
        String backupFileName = getBackupFileName(false);

        if (streams != null && streams.size() > 0)
        {
            // Writes to the cache path; a false result shows only a write-error toast.
            if (BackupUtil.dumpStreamsToFile(streams, null, backupFileName))
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(EditPreferencesActivity.this);
				// The regex matches the literal $1, so a text like "Saved to $1" becomes "Saved to
				// " followed by the backup path.
				builder.setMessage(getString(R.string.prefs_backup_create_popup_text).replaceAll("\\$1", backupFileName) )
						   .setCancelable(true)
						   .setTitle(getString(R.string.prefs_backup_create_popup_title))
						   .setPositiveButton(getString(R.string.prefs_backup_create_popup_button_close), new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int id) {
						            dialog.cancel();
						        }
						   });

				AlertDialog alert = builder.create();
        		alert.show();
            }
            else
                Toast.makeText(EditPreferencesActivity.this, R.string.prefs_backup_create_error_filewrite, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(EditPreferencesActivity.this, R.string.prefs_backup_create_error_loadstreams, Toast.LENGTH_LONG).show();
    }

    private void restoreBackupDialog()
    {
    	// The path is resolved with search on, preferring the cache file and falling back to the
    	// external one; it is resolved the same way again for reading.
    	if(!new File(getBackupFileName(true)).exists())
            Toast.makeText(EditPreferencesActivity.this, R.string.prefs_backup_restore_error_file_not_exist, Toast.LENGTH_LONG).show();
    	else
    	{
    		final JSONObject json = BackupUtil.readBackupFromFile(getBackupFileName(true));

            String errorMessage = null;
            // A null parse result and a missing streams key give different messages; after the key
            // check, getJSONArray can still fail if the value is not an array, which leads to the
            // parse-error toast.
            if (json == null) errorMessage = getString(R.string.prefs_backup_restore_error_file_not_readable);
            else if (!json.has("streams")) errorMessage = getString(R.string.prefs_backup_restore_error_empty);

            if (errorMessage != null)
                Toast.makeText(EditPreferencesActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            else
            {
                JSONArray jsonStreams = null;
                try
                {
                    jsonStreams = json.getJSONArray("streams");
                }
                catch (JSONException e) { /* We've already checked this */ }

                if (jsonStreams == null) Toast.makeText(EditPreferencesActivity.this, R.string.prefs_backup_restore_error_parse, Toast.LENGTH_LONG).show();
                else
                {
                	AlertDialog.Builder builder = new AlertDialog.Builder(EditPreferencesActivity.this);
					// The count fills $1, so a backup with 12 streams shows 12; the dialog is not
					// cancelable, so one of the three buttons must close it.
					builder.setMessage(getString(R.string.prefs_backup_restore_popup_text).replaceAll("\\$1", "" + jsonStreams.length()) )
							   .setCancelable(false)
							   .setTitle(R.string.prefs_backup_restore_popup_title)
							   .setPositiveButton(R.string.pref_backup_restore_button_overwrite, new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
								        // Overwrite and add both restore from the already parsed
								        // JSON and then close this screen; cancel only dismisses
								        // the dialog.
								        restoreBackup(json, true);
								        dialog.cancel();
								        finish();
							        }
							   })
							   .setNeutralButton(R.string.pref_backup_restore_button_add, new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
								        restoreBackup(json, false);
								        dialog.cancel();
								        finish();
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

    private void restoreBackup(JSONObject json, boolean overwrite)
    {
    	// Ids are read before any deletion, so in add mode the restore receives the streams that
    	// exist now.
    	List<String> streamIds = getApp().getStreams().getStreamIds();

    	// overwrite or not
    	if (overwrite)
	    {
    		// delete all old streams
            for (String streamId : getApp().getStreams().getStreamIds())
            {
                Stream stream = getApp().getStream(streamId);
                // Streams of type saved survive an overwrite; each other stream is deleted through
                // the service.
                if (stream != null && stream.type.equals("saved"))
                    continue;  // Don't del the bookmarks stream

                ServiceApiStreams.delStream(serviceApi, streamId);
            }

            // After an overwrite null is passed instead of the pre-deletion list, so the ids just
            // deleted are not handed to the restore.
            streamIds = null;
	    }

	    try
	    {
			// A JSONException here abandons the restore with no message to the user.
			JSONArray jsonStreams = json.getJSONArray("streams");
			if (jsonStreams != null)
				BackupUtil.restoreBackup(json, streamIds, serviceApi, (StreamsApplication) getApplication());
		}
		catch (JSONException e) { }
    }

    private StreamsApplication getApp()
    {
        return ((StreamsApplication) getApplication());
    }
}
