package com.fendelix.streams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fendelix.streams.service.ServiceApiMisc;

/**
 * Stores the raw install referrer under "referrer_raw", then asks ServiceApiMisc to parse the
 * campaign data.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        Bundle extras = intent.getExtras();
        
        //Get the referrer raw string
        String referrer = extras.getString("referrer");
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor e = preferences.edit();
        
        //Store the raw string to the application preferences
        e.putString("referrer_raw", referrer);
        // commit writes synchronously, so the value is stored before the parser is called.
        e.commit();

        //Call referrer data parser to process campaign vars
        ServiceApiMisc.parseReferrerData(null);
        
    }
}
