/*
 * Lets a user who is not logged in pick a sign-in provider during boarding, then starts that
 * provider's OAuth login. onCreateView builds the provider list and sets the title, subtitle and
 * sync image for the device class. It then either shows the logged-in text or starts the spinner
 * and calls loadProviders. The provider list arrives as JSON through a Handler message, is
 * filtered and handed to ProvidersAdapter, and a tap passes the chosen provider's OAuth fields to
 * OAuthUtil. Load failures show an error text and are reported to the hosting BoardingActivity,
 * which the casts here require as the host.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.BoardingActivity;
import com.fendelix.streams.service.ServiceApiUserAccounts;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.util.UserAccountsUtil;
import com.fendelix.streams.widgets.Spinner;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a spinner <br>
 * When loaded, issues a load action <br>
 * Shows spinner until action is loaded and notified of update. <br>
 *
 */
public class BoardingLoginFragment extends AbstractBaseFragment {

    /**
     * Holds the provider JSON objects shown in the list. It is created in onCreateView, filled by
     * the loadProviders handler and read by the tap listener.
     */
    ProvidersAdapter providersAdapter = null;
    ListView listView = null;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainView = inflater.inflate(R.layout.fragment_boarding_login, container, false);
        providersAdapter = new ProvidersAdapter(getBaseActivity());

        listView = (ListView) findViewById(R.id.useraccount_login_providerlist);
        listView.setAdapter(providersAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                try {
                    // getProvider returns null for a position past the loaded list, or while no
                    // list is loaded; that case ends the step through end() instead of starting a
                    // login.
                    final JSONObject item = providersAdapter.getProvider(position);

                    if(item == null) {
                        //skip option?
                        end();
                    }
                    else {
                        ((BoardingActivity)getBaseActivity()).selectedProvider = item.getString("name");
                        // The chosen provider's name is stored on the activity before the login
                        // starts. The provider's own redirectUrl replaces this default. The other
                        // fields are read with getString or getInt, so a missing one throws
                        // JSONException and no login starts.
                        String redirectUrl = "http://www.app.example/streams/oauth";
                        if(item.has("redirectUrl")) redirectUrl = item.getString("redirectUrl");
                        OAuthUtil.authorizeUserLogin(getActivity(),
                            item.getInt("oauthtype"),
                            item.getString("name"),
                            item.getString("consumerKey"),
                            item.getString("consumerSecret"),
                            item.getString("requestUrl"),
                            item.getString("accessUrl"),
                            item.getString("authorizeUrl"),
                            redirectUrl,
                            item.getString("scope"));
                    }
                } catch (final JSONException e) {
                    // A malformed provider entry is only logged; the user sees no error text.
                    e.printStackTrace();
                }

            }
        });

        //Hide the sync image on small, low-density or landscape phones and on low-height devices.
        if((!Settings.tablet && (MiscUtil.isLandscape(getContext()) || Settings.resDensity < 0.9)) || Settings.isLowHeightDevice()) {
            // Example: a non-tablet with density 0.75 in portrait loses the image, as does any
            // phone in landscape. A device that reports low height loses it too, tablet or not.
            findViewById(R.id.fragment_boarding_login_syncimage).setVisibility(View.GONE);
        }

        // The NOOK check comes before the tablet flags, so such a device always gets the large
        // title and the tablet subtitle, and the sync image is hidden whatever the check above
        // decided.
        if(Settings.specialDevice == Settings.DEVICE_NOOK) {
            findViewById(R.id.fragment_boarding_login_title).setVisibility(View.VISIBLE);
            findViewById(R.id.fragment_boarding_login_syncimage).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.fragment_boarding_login_title)).setTextSize(40);
            ((TextView)findViewById(R.id.fragment_boarding_login_subtitle)).setText(getString(R.string.useraccounts_login_dialogue_subtitle_tablet));
        }
        else if(Settings.tablet) {
            findViewById(R.id.fragment_boarding_login_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.fragment_boarding_login_subtitle)).setText(getString(R.string.useraccounts_login_dialogue_subtitle_tablet));

            ((TextView)findViewById(R.id.fragment_boarding_login_title)).setTextSize(40);
        }
        else if(Settings.lightTablet) {
            ((TextView)findViewById(R.id.fragment_boarding_login_title)).setTextSize(40);
            ((TextView)findViewById(R.id.fragment_boarding_login_subtitle)).setText(getString(R.string.useraccounts_login_dialogue_subtitle_tablet));
        }
        else {
            //very short screens hide the title too
            if(MiscUtil.isLandscape(getContext()) || Settings.resY/Settings.resDensity < 610) {
                // Example: 1280 px at density 2.0 gives 640 dp, so the title stays; 800 px at
                // density 1.5 gives about 533 dp, so it is hidden.
                findViewById(R.id.fragment_boarding_login_title).setVisibility(View.GONE);
            }
            ((TextView)findViewById(R.id.fragment_boarding_login_subtitle)).setText(getString(R.string.useraccounts_login_dialogue_subtitle_phone));
        }

        // A logged-in user only sees the logged-in text; the provider wrapper is hidden and
        // providers are never fetched.
        if(UserAccountsUtil.isLoggedIn()) {
            ((TextView)findViewById(R.id.fragment_boarding_login_subtitle)).setText(getString(R.string.useraccounts_login_dialogue_loggedin));
            findViewById(R.id.fragment_boarding_loading_providers_wrapper).setVisibility(View.GONE);
        }
        else {
            ((Spinner)findViewById(R.id.useraccount_login_spinner)).setSpinning(true);
            loadProviders();
        }

        return mainView;
    }

    private void loadProviders()
    {
        // The Handler is created in onCreateView's thread, so handleMessage runs there.
        // obtainMessage binds the message to this handler, so when the service sends it back the
        // result arrives below.
        final Message message = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // The fragment may be detached by the time the result arrives; in that case no
                // view is touched.
                if(getActivity() == null) return;
                // An arg1 of 0 means success, with a JSONObject in obj. Any other value is a
                // result code that is turned into error text below.
                if(msg.arg1 == 0) {
                    final JSONObject obj = (JSONObject) msg.obj;
                    JSONArray jsonProviders;
                    try {
                        jsonProviders = obj.getJSONArray("serviceproviders");

                        final List<JSONObject> providers = new ArrayList<JSONObject>();
                        // Example: an entry named sinaweibo is dropped when firmwareVersion is 7
                        // and kept when it is 8. Entries without a name count as an empty string
                        // and are kept.
                        for(int i=0 ; i<jsonProviders.length() ; i++)
                            if(  (!(jsonProviders.getJSONObject(i).optString("name", "").equals("sinaweibo") && Settings.firmwareVersion <= 7)) // sinaweibo only above firmware version 7
                                     ) providers.add(jsonProviders.getJSONObject(i));
                        providersAdapter.setProviders(providers);
                    } catch (final JSONException e) {
                        findViewById(R.id.useraccount_error).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.useraccount_error)).setText(MiscUtil.getErrorMessageByResultCode(getActivity(), StreamsApplication.RESULT_ERROR_UNKNOWN, true));
                        ((BoardingActivity)getActivity()).loginFragmentFailedToLoadProviders();
                    }
                    // The wait indicator is hidden after success and after a JSON error alike.
                    findViewById(R.id.useraccount_login_wait).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.useraccount_login_wait).setVisibility(View.GONE);
                    findViewById(R.id.useraccount_error).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.useraccount_error)).setText(MiscUtil.getErrorMessageByResultCode(getActivity(), msg.arg1, true));
                    ((BoardingActivity)getActivity()).loginFragmentFailedToLoadProviders();
                }
            }
        }.obtainMessage();

        ServiceApiUserAccounts.getProviders(getServiceApi(), message);
    }

    /**
     * List adapter over provider JSON objects. The list stays null until setProviders, so the
     * count is 0 before loading.
     */
    static class ProvidersAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private AbstractBaseActivity activity;
        private List<JSONObject> providers;

        public ProvidersAdapter(final AbstractBaseActivity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Keeps the given list by reference and asks the ListView to redraw.
         */
        public void setProviders(final List<JSONObject> providers) {
            this.providers = providers;
            notifyDataSetChanged();
        }

        public JSONObject getProvider(final int pos) {
            final JSONObject item = (JSONObject) getItem(pos);
            return item;
        }

        @Override
        public View getView(final int position, final View _convertView, final ViewGroup parent)
        {
            JSONObject item;
            View convertView = _convertView;
            // Rows are recycled. A ViewHolder is built only for a freshly inflated row and is
            // found again through its tag.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.useraccounts_providers_list_row, null);
                final ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.list_row_title);
                holder.subTitleView = (TextView) convertView.findViewById(R.id.list_row_subtitle);
                holder.imageView = (UrlImageView) convertView.findViewById(R.id.list_row_image);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Light grey is the default text colour. Only exact name matches for the four listed
            // providers get their own colour.
            int color = 0xffeeeeee;
            try {

                item = (JSONObject) getItem(position);

                if(item.getString("name").equals("twitter")) color = 0xee89e7fb;
                if(item.getString("name").equals("facebook")) color = 0xff95acdf;
                if(item.getString("name").equals("linkedin")) color = 0xff448fdd;
                if(item.getString("name").equals("google"))   color = 0xffff5555;

                // displayName is required; without it a JSONException skips the rest of the row
                // setup.
                holder.titleView.setText(item.getString("displayName"));
                holder.titleView.setTextColor(color);

                holder.subTitleView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                // The image loads only when the provider has an icon; the image view is made
                // visible either way.
                if(item.has("icon")) {
                    holder.imageView.setImageUrl(activity.getServiceApi(), item.getString("icon"), true);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return (providers == null ? 0 : 0 + providers.size());
        }

        @Override
        public Object getItem(final int position) {
            // Positions at or past the end give null instead of throwing; this is what lets the
            // tap listener treat an unknown row as the end action.
            return (providers == null || position >= providers.size() ? null : providers.get(position));
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        static class ViewHolder {
            TextView titleView;
            TextView subTitleView;
            UrlImageView imageView;
        }
    }
}
