/*
 * Lets the user pick interest categories during boarding, each standing for a group of streams,
 * shown as a grid of toggles. Categories are fetched on every resume. Preselected categories are
 * marked, as are categories whose streams all exist already, and the category holding the
 * logged-in provider's stream moves to the front. Deselecting deletes a category's streams at
 * once, while selecting only sets its added flag; onStop then adds the streams of every marked
 * category. After a stream is added, streamAdded clears the marks and derives them again from the
 * streams that now exist.
 */
package com.fendelix.streams.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UserAccountsUtil;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the boarding stream categories in a grid <br>
 * Selected categories are added as streams when the fragment stops. <br>
 *
 */
public class BoardingStreamsFragment extends AbstractBaseFragment {

    StreamsAdapter streamsAdapter = null;
    GridView gridView = null;
    /**
     * The same list object is handed to the adapter, so flag changes and reordering show on the
     * next notifyDataSetChanged. It stays null until the first load.
     */
    ArrayList<StreamCategory> categories = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainView = inflater.inflate(R.layout.fragment_boarding_streams, container, false);

        streamsAdapter = new StreamsAdapter(getBaseActivity());

        gridView = (GridView) findViewById(R.id.fragment_boarding_streams_grid);

        gridView.setAdapter(streamsAdapter);

        // Columns are the screen width in dp divided by 250, or by 300 on tablets. Example: 1080
        // px at density 3 gives 360 dp, so one column; 1600 px at density 1.33 gives about 1200 dp
        // / 300, so four columns.
        gridView.setNumColumns((int)Math.floor(MiscUtil.getResolutionX(getContext()) / Settings.resDensity / (!Settings.tablet && !Settings.lightTablet ? 250 : 300)));
        if(Settings.tablet) {
            ((TextView)findViewById(R.id.fragment_boarding_streams_title)).setTextSize(40);
            ((TextView)findViewById(R.id.fragment_boarding_streams_subtitle)).setText(R.string.boarding_interests_subtitle_tablet);

            gridView.setVerticalSpacing((int)(30*Settings.resDensity));
            gridView.setHorizontalSpacing((int)(30*Settings.resDensity));
        }
        else if(Settings.lightTablet) {
            ((TextView)findViewById(R.id.fragment_boarding_streams_title)).setTextSize(40);
            ((TextView)findViewById(R.id.fragment_boarding_streams_subtitle)).setText(R.string.boarding_interests_subtitle_tablet);

            gridView.setVerticalSpacing((int)(20*Settings.resDensity));
            gridView.setHorizontalSpacing((int)(20*Settings.resDensity));
        }
        else {
            ((TextView)findViewById(R.id.fragment_boarding_streams_subtitle)).setText(R.string.boarding_interests_subtitle_phone);
            if(MiscUtil.isLandscape(getBaseActivity())) {
                ((TextView)findViewById(R.id.fragment_boarding_streams_title)).setVisibility(View.GONE);
            }
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position matches this list because reorderCategories runs before the adapter
                // gets the list.
                final StreamCategory category = categories.get(position);
                if(category.added) {
                   for(Stream s : category.streams) {
                       // Deselecting removes the streams right away. Selecting again later only
                       // sets the flag, and onStop adds the streams back.
                       ServiceApiStreams.delStream(getServiceApi(), s, true);
                   }
                   category.added = false;
                }
                else {
                    category.added = true;
                    //on onStop we add all selected
                }
                showStreams();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, replacing the categories and their marks.
        loadStreams();
    }

    @Override
    public void onStop() {
        super.onStop();

        // There is nothing to add before the first load.
        if(categories == null || categories.size() <= 0) return;
        Streams streams = StreamsApplication.getStreams();
        for(int j=categories.size()-1;j>=0;j--) {
            StreamCategory category = categories.get(j);
            if(category != null && category.added) {
                for(Stream s : category.streams) {
                    // A social stream is added only if no stream of its type exists yet. Its id is
                    // reset to 0 first, since addExistingStreamsToSelectedCategories may have
                    // copied an existing stream's id into it.
                    if(s.isSocial()) {
                        Stream socialStream = streams.getByType(s.type);
                        if(socialStream == null) s.id = 0; else continue;
                    }
                    ServiceApiStreams.addStream(getServiceApi(), s, true);
                }
            }
        }
    }

    private void loadStreams()
    {
        final Message message = new Handler() {
            @Override
            public void handleMessage(final Message msg)
            {
                if(msg.arg1 == 0)
                {
                    // Copied into a new ArrayList, so reordering does not change the list held in
                    // msg.obj.
                    categories = new ArrayList<StreamCategory>((List<StreamCategory>) msg.obj);
                    for(int i=0;i<categories.size();i++) {
                        StreamCategory category = categories.get(i);
                        // Preselected categories are marked unless a referrer parser exists and
                        // sets noDefaultStreams.
                        if(category != null && category.preselected && (StreamsApplication.referrerParser == null || !StreamsApplication.referrerParser.noDefaultStreams)) {
                            category.added = true;
                        }
                    }
                    // A non-zero arg1 is ignored: no error is shown and the grid keeps its last
                    // state.
                    addExistingStreamsToSelectedCategories();
                    showStreams();
                }
            }
        }.obtainMessage();

        ServiceApiStreamStore.getBoardingStreams(getServiceApi(), message);

    }

    private void showStreams() {
        // Reordering must happen before the adapter gets the list, so that tap positions and shown
        // tiles match.
        reorderCategories();
        streamsAdapter.setCategories(categories);
    }

    private void reorderCategories() {
        //let's reorder categories - if logged in - put relevant social category first, demonstrating value
        if(!UserAccountsUtil.isLoggedIn()) return;

        String queryProvider = UserAccountsUtil.getProvider();
        int index = -1;
        int i=0;
        for(StreamCategory category : categories) {

            for(Stream s : category.streams) {
                // The last category that holds a stream of the logged-in provider's type wins.
                // Example: with [A, B, C] and a twitter stream in C, a twitter login gives index
                // 2, and the list becomes [C, A, B].
                if(s.type.equals(queryProvider)) index = i;
            }
            i++;
        }
        // An index of 0 means the category is already first; -1 means no match. Neither changes
        // the order.
        if(index > 0) {
            StreamCategory temp = categories.remove(index);
            categories.add(0, temp);
        }
    }

    private void addExistingStreamsToSelectedCategories() {
        boolean updated = false;
        if(categories == null) return;
        for(int j=0;j<categories.size();j++) {
            StreamCategory category = categories.get(j);
            boolean allAdded = true;
            for(Stream s : category.streams) {
                // Social streams are matched by type and others by identifier. A matched social
                // stream gets the existing stream's id.
                if(s.isSocial()) {
                    Stream socialStream = StreamsApplication.getStreams().getByType(s.type);
                    if(socialStream == null) allAdded = false;
                    else {
                        s.id = socialStream.id;
                    }
                }
                else {
                    if(!getBaseActivity().getStreamsApplication().hasStream(s.getIdentifier())) allAdded = false;
                }
            }

            // Marks are only ever turned on here. A marked category whose streams are incomplete
            // keeps its mark and only triggers a redraw.
            if(allAdded && !category.added) {
                category.added = true;
                updated = true;
            }
            else if(!allAdded && category.added) {
                updated = true;
            }
        }

        if(updated) {
            // showStreams also runs reorderCategories again before redrawing.
            showStreams();
        }
    }

    @Override
    public void streamAdded(final AbstractBaseActivity activity, final Stream stream, final int resultCode) {
        // The work is posted to the UI thread because it changes the categories list that the
        // adapter draws.
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if(categories != null) {
                        //clear the selection, then mark the categories whose streams all exist
                        for(int j=0;j<categories.size();j++) {
                            StreamCategory category = categories.get(j);
                            if(category == null || !category.added) continue;

                            // Once the marks are cleared, a category selected in the grid whose
                            // streams do not all exist yet loses its mark, because the call below
                            // marks only complete categories.
                            category.added = false;

                        }
                        addExistingStreamsToSelectedCategories();
                    }
                }
            }
        );
    }

    @Override
    public void streamDeleted(final Stream stream, final int resultCode) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
            );
    }



    /**
     * Grid adapter over the fragment's category list, which it shares by reference. Each tile
     * shows the selected look when the category's added flag is set.
     */
    static class StreamsAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private AbstractBaseActivity activity = null;
        private StreamsApplication app = null;
        private ArrayList<StreamCategory> categories = null;

        public StreamsAdapter(final AbstractBaseActivity activity) {
            this.activity = activity;
            this.app = activity.getStreamsApplication();
            inflater = LayoutInflater.from(activity);
        }

        public void setCategories(final ArrayList<StreamCategory> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View _convertView, final ViewGroup parent)
        {
            View convertView = _convertView;
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.boarding_stream, null);
                final ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.stream_title);
                holder.background = (LinearLayout) convertView.findViewById(R.id.stream_background);
                holder.imageView = (UrlImageView) convertView.findViewById(R.id.stream_image);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            // A null category leaves a recycled tile showing its previous content.
            final StreamCategory category = categories.get(position);
            if(category != null) {
                holder.titleView.setText(category.name);

                if(category.added) {
                    holder.background.setBackgroundResource(R.drawable.boarding_stream_bg_active);
                    holder.imageView.setImageResource(R.drawable.boarding_selected);
                    // A selected tile shows the fixed selected image with a dark tint, in place of
                    // the category image.
                    holder.imageView.setColorFilter(0xff242424, PorterDuff.Mode.SRC_ATOP);
                    holder.titleView.setTextColor(0xff242424);
                }
                else {
                    holder.background.setBackgroundResource(R.drawable.boarding_stream_bg_plain);
                    // When a category has no image URL and its name contains "android", a bundled
                    // image is used; otherwise the URL is loaded.
                    if(category.imageUrl == null && category.name.toLowerCase().contains("android")) {
                        holder.imageView.setImageResource(R.drawable.boarding_android);
                    }
                    else {
                        holder.imageView.setImageUrl(activity.getServiceApi(), category.imageUrl, true);
                    }
                    holder.imageView.setColorFilter(0xffeeeeee, PorterDuff.Mode.SRC_ATOP);
                    holder.titleView.setTextColor(0xffeeeeee);
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return categories == null ? 0 : categories.size();
        }

        @Override
        public StreamCategory getItem(final int position) {
            // Out-of-range positions reach ArrayList.get once categories are loaded.
            return categories == null ? null : categories.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        static class ViewHolder {
            TextView titleView;
            LinearLayout background;
            UrlImageView imageView;
        }
    }


}
