/*
 * Shows the stream store's featured streams as a list of description rows, with a spinner while
 * they load, an error message on failure and a notice when the list is empty. onCreateView wires
 * up the list and calls loadFeatured. loadFeatured fills the shared featured list, either from
 * Versions.overrideFeaturedStreams or through ServiceApiStreamStore, and hands rendering to
 * showFeatured through Handlers. showFeatured builds the adapter only when none exists and
 * refreshes it on every call. onPause drops the adapter, and the stream added and deleted
 * callbacks refresh it on the UI thread.
 */
package com.fendelix.streams.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.Versions;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.adapters.FeaturedStreamsDescriptionsAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.Spinner;

import java.util.ArrayList;
import java.util.List;

public class StoreFeaturedDescriptionsFragment extends AbstractBaseFragment {

	private ListView featuredList;
	private Spinner featuredSpinner;
	private View featuredWait;
	private int featured_pages, featured_rows;
	private List<Stream> featured = null;
	private FeaturedStreamsDescriptionsAdapter featuredAdapter = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.mainView = inflater.inflate(R.layout.fragment_store_featured, container, false);

		this.featuredList = (ListView) this.findViewById(R.id.featured_list);
		// Remembers the last scroll state, because onScroll also fires while the list is idle.
		// delayStuff(300) is called only during a touch scroll or a fling, and only when a service
		// API is present.
		this.featuredList.setOnScrollListener(new AbsListView.OnScrollListener() {
			int scrollState = SCROLL_STATE_IDLE;

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				if (StoreFeaturedDescriptionsFragment.this.getServiceApi() != null && this.scrollState != SCROLL_STATE_IDLE)
					StoreFeaturedDescriptionsFragment.this.getServiceApi().delayStuff(300);
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				this.scrollState = scrollState;
			}
		});

		this.featuredWait = this.findViewById(R.id.featured_wait);
		this.featuredSpinner = (Spinner) this.findViewById(R.id.featured_spinner);

		// On the override path and the already-loaded path, showFeatured is posted through a
		// Handler rather than called inline.
		this.loadFeatured();

		return this.mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the adapter gone, the next showFeatured builds a new one around the current list
		// and sets it on the ListView again.
		this.featuredAdapter = null;
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		// Each pass runs loadFeatured. Once data is held, that only reposts showFeatured 100 ms
		// later, so the list is redrawn at about 150 ms and again at about 600 ms after the
		// change.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedDescriptionsFragment.this.loadFeatured();
			}
		}, 50);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedDescriptionsFragment.this.loadFeatured();
			}
		}, 500);
	}

	/**
	 * resultCode 0 means no error: with data the list is rendered, and without data the spinner
	 * shows. A nonzero code shows the error only while featured is null; with data the list is
	 * rendered anyway. The method does nothing once it is detached from its activity or
	 * application.
	 */
	private void showFeatured(final int resultCode) {
		if (this.getBaseActivity() == null) return;
		final StreamsApplication application = this.getApplication();
		if (application == null) return;

		int featuredWidth = (int) MiscUtil.dipsToPixels(this.getContext(), 105);
		int featuredHeight = (int) MiscUtil.dipsToPixels(this.getContext(), 80);

		// The compound multiply truncates back to int. For example, a 105 px width on a tablet
		// with resDensity 1.0 becomes (int) (105 * 1.38) = 144.
		if (Settings.resDensity < 0.9) {
			featuredWidth *= 1.3;
			featuredHeight *= 1.3;
		} else if (Settings.resDensity < 1.4 && Settings.tablet) {
			featuredWidth *= 1.38;
			featuredHeight *= 1.38;
		} else if (Settings.lightTablet) {
			featuredWidth *= 1.4;
			featuredHeight *= 1.4;
		}

		final int columns = this.mainView.getWidth() / featuredWidth;

		if (this.featured != null) {

			// Built only when absent, which means the first show or the first show after onPause.
			// Later calls just refresh it.
			if (this.featuredAdapter == null) {
				this.featuredAdapter = new FeaturedStreamsDescriptionsAdapter(this.getBaseActivity(), this.featured, featuredWidth, featuredHeight);
				this.featuredList.setAdapter(this.featuredAdapter);
			}

			// The lock is on the list object, so it only excludes other code that synchronizes on
			// that same list.
			synchronized (this.featured) {
				this.featuredAdapter.update();
			}

			this.featuredWait.setVisibility(View.INVISIBLE);
			this.featuredSpinner.setSpinning(false);
			if (this.featured.size() == 0) this.findViewById(R.id.featured_nomorepopular).setVisibility(View.VISIBLE);
			else this.findViewById(R.id.featured_nomorepopular).setVisibility(View.GONE);
		}

		else {
			this.findViewById(R.id.featured_nomorepopular).setVisibility(View.GONE);

			if (resultCode == 0) {
				this.featuredSpinner.setSpinning(true);
				this.featuredWait.setVisibility(View.VISIBLE);
			} else {
				this.showErrorMessage(resultCode, true);
				this.featuredSpinner.setSpinning(false);
				this.featuredWait.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void loadFeatured() {
		// A null list and an empty list both start a fresh load, so an empty result is requested
		// again on every later call.
		if (this.featured == null || this.featured.size() == 0) {

			// Each override entry becomes a Stream with "-" as its second argument. Entries that
			// throw InvalidStreamException are skipped, so the list can be shorter than the array,
			// or empty.
			if (Versions.overrideFeaturedStreams != null) {
				this.featured = new ArrayList<Stream>();
				for (int i = 0; i < Versions.overrideFeaturedStreams.length; i++) {
					try {
						final Stream stream = new Stream(Versions.overrideFeaturedStreams[i], "-");
						this.featured.add(stream);
					}
					catch (final Stream.InvalidStreamException e) {}
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						StoreFeaturedDescriptionsFragment.this.showFeatured(0);
					}
				}, 500);
				return;
			}

			// These Handlers bind to the calling thread's Looper, so loadFeatured must run on a
			// thread that has one, such as the UI thread. A nonzero arg1 is an error code passed
			// to showFeatured. Otherwise obj is a List<Stream>, which is copied into a new
			// ArrayList.
			Message returnMessage = new Handler() {
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(final Message msg) {
					if (msg.arg1 != 0) {
						StoreFeaturedDescriptionsFragment.this.showFeatured(msg.arg1);
						return;
					}

					StoreFeaturedDescriptionsFragment.this.featured = new ArrayList<Stream>((List<Stream>) msg.obj);
					StoreFeaturedDescriptionsFragment.this.showFeatured(msg.arg1);
				}
			}.obtainMessage();
			// If featured is still null, this shows the spinner. If an earlier empty list is held,
			// it shows the empty notice instead.
			Message cacheMissMessage = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					StoreFeaturedDescriptionsFragment.this.showFeatured(0);
				}
			}.obtainMessage();
			// The activity is cast to StoreActivity, so the fragment must be hosted by one.
			ServiceApiStreamStore.getFeaturedStreams(this.getBaseActivity(), returnMessage, cacheMissMessage, ((StoreActivity) this.activity).getLanguage(), ((StoreActivity) this.activity).getCountryCode(), false);
		} else new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedDescriptionsFragment.this.showFeatured(0);
			}
		}, 100);
	}

	@Override
	public void streamAdded(final AbstractBaseActivity activity, final Stream stream, final int resultCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter is null after onPause until the next show, hence the check. The
				// refresh runs through runOnUiThread.
				if (StoreFeaturedDescriptionsFragment.this.featuredAdapter != null) StoreFeaturedDescriptionsFragment.this.featuredAdapter.update();
			}
		});
	}

	@Override
	public void streamDeleted(final Stream stream, final int resultCode) {
		super.streamDeleted(stream, resultCode);
		this.getBaseActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (StoreFeaturedDescriptionsFragment.this.featuredAdapter != null) StoreFeaturedDescriptionsFragment.this.featuredAdapter.update();
			}
		});
	}

}
