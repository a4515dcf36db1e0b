/*
 * Loads the store's topic categories for the host activity's language, country and an optional
 * position, then shows them in a list, a waiting spinner or an error message. onCreateView
 * inflates the views and starts loadCategories. The service answers through one of two Messages,
 * whose handlers store the result in categories and call showCategories. reload and setPosition
 * clear the stored list so that loadCategories asks the service again, while goBack only clears
 * the adapter's category filter. Stream add and delete events refresh the adapter on the UI
 * thread.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.adapters.TopicsListAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.widgets.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the topic categories of the stream store
 */
public class StoreTopicsFragment extends AbstractBaseFragment
{
    private ListView categoriesList;
    private TopicsListAdapter adapter;
    /**
     * Holds the last loaded categories. Null or empty makes loadCategories ask the service again,
     * and makes showCategories show the spinner or an error instead of the list.
     */
    private List<StreamCategory> categories = null;
    private View categoriesWait;
    private Spinner categoriesSpinner;

    /**
     * Both coordinates start at -1000, outside any valid latitude or longitude, until setPosition
     * is called. loadCategories passes them to the service either way.
     */
    private double longitude = -1000;
    private double latitude = -1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        this.getBaseActivity().registerFragment(this);

        this.mainView = inflater.inflate(R.layout.fragment_store_topics, container, false);

        this.categoriesList = (ListView) this.findViewById(R.id.categories_list);
        this.adapter = new TopicsListAdapter(this.getBaseActivity(), this.categoriesList);
        this.categoriesWait = this.findViewById(R.id.categories_wait);
        this.categoriesSpinner = (Spinner) this.findViewById(R.id.categories_spinner);

        this.categoriesList.setAdapter(this.adapter);
        this.adapter.registerItemClickListeners(categoriesList);

        // prevent the Listview from getting focus
        this.categoriesList.setFocusable(false);

        // Load the categories
        loadCategories();

        return this.mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Remove a filter if any
     */
    public boolean goBack()
    {
        // Returns true only when a filter was active and has now been cleared, so the caller can
        // tell whether the back press was handled here.
        boolean consumed = false;

        if(adapter != null && adapter.getCategoryFilter() != null)
        {
            adapter.setCategoryFilter(null);
            consumed = true;
        }

        return consumed;
    }

    /**
     * Show a list of categories
     * @param errorCode Result code of the last load, 0 if there was no error
     */
    private void showCategories(int errorCode)
    {
        if(categories != null && categories.size() > 0)
        {
            // Resetting the filter and scrolling to row 0 means freshly shown categories always
            // start unfiltered at the top of the list.
            this.adapter.setCategoryFilter(null);
            this.adapter.update(categories);
            this.categoriesList.setSelectionFromTop(0, 0);
            this.categoriesList.setVisibility(View.VISIBLE);
            this.categoriesSpinner.setSpinning(false);
            this.categoriesWait.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.categoriesList.setVisibility(View.GONE);

            // With no categories, error code 0 means a load is still pending (first load, reload
            // or the cache-miss message), so the spinner runs. A nonzero code hides the spinner
            // and shows the error instead.
            if(errorCode == 0)
            {
                // First try
                this.categoriesSpinner.setSpinning(true);
                this.categoriesWait.setVisibility(View.VISIBLE);
            }
            else
            {
                // An error occurred
                showErrorMessage(errorCode, true);
                this.categoriesSpinner.setSpinning(false);
                this.categoriesWait.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reload the categories
     */
    public void reload()
    {
        // Clearing the list first makes loadCategories go to the service instead of reusing the
        // stored categories.
        categories = null;

        // Show the spinner before hitting the server again
        showCategories(0);

        // Load the categories
        loadCategories();
    }

    /**
     * Set the current location and reload
     * @param latitude Latitude
     * @param longitude Longitude
     */
    public void setPosition(double latitude, double longitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;

        reload();
    }

    /**
     * Load the categories
     */
    private void loadCategories()
    {
        // Only load new ones if we have nothing yet
        if(categories == null || categories.size() == 0)
        {
            // new Handler() binds to the calling thread's Looper, so handleMessage runs on that
            // thread. A nonzero arg1 is an error code. Otherwise obj holds the category list,
            // which is copied into a new ArrayList before it is shown.
            Message returnMessage = new Handler()
            {
                @SuppressWarnings("unchecked")
                @Override
                public void handleMessage(Message msg)
                {
                    if(msg.arg1 != 0)
                    {
                        showCategories(msg.arg1);
                    }
                    else
                    {
                        categories = new ArrayList<StreamCategory>((List<StreamCategory>) msg.obj);
                        showCategories(msg.arg1);
                    }
                }
            }.obtainMessage();

            // Its handler only calls showCategories(0), which keeps the spinner visible while
            // categories is still empty.
            Message cacheMissMessage = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    showCategories(0);
                }
            }.obtainMessage();

            // The activity is cast to StoreActivity for language and country, so this fragment
            // must be hosted by a StoreActivity. latitude and longitude may still be -1000 here.
            ServiceApiStreamStore.getCategories(getBaseActivity(), returnMessage, cacheMissMessage, ((StoreActivity)activity).getLanguage(), ((StoreActivity)activity).getCountryCode(), latitude, longitude);
        }
        else
        {
            // We already have some cached
            showCategories(0);
        }
    }

    @Override
    public void streamAdded(AbstractBaseActivity baseActivity, final Stream stream, int resultCode)
    {
        // runOnUiThread lets this callback arrive on any thread. Only the adapter is refreshed;
        // the categories are not reloaded.
        getBaseActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.update();
            }
        });
    }

    @Override
    public void streamDeleted(Stream stream, int resultCode)
    {
        super.streamDeleted(stream, resultCode);

        getBaseActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.update();
            }
        });
    }
}
