/*
 * Shows the stream store's featured streams as a grid-like list whose column count and tile size
 * are computed from the view width, with a header spacer and a footer button that opens an empty
 * search. onCreateView builds the list and its header and footer, then calls loadFeatured.
 * loadFeatured fills the shared featured object, either from Versions.overrideFeaturedStreams or
 * through ServiceApiStreamStore replies delivered by Handlers. showFeatured sizes the tiles,
 * rebuilds the adapter when the column count changes, and switches between list, spinner and
 * error. Adding a stream marks the fragment so that onDestroy requests featured streams again, and
 * reload clears the data and fetches it anew.
 */
package com.fendelix.streams.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.Versions;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.adapters.FeaturedStreamsAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.parsers.FeaturedParser;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.Spinner;

public class StoreFeaturedFragment extends AbstractBaseFragment {

	private ListView featuredList;
	private Spinner featuredSpinner;
	private View featuredWait;
	private int featured_pages, featured_rows;
	private FeaturedParser.FeaturedStreams featured = null;
	private FeaturedStreamsAdapter featuredAdapter = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.mainView = inflater.inflate(R.layout.fragment_store_featured, container, false);

		this.featuredList = (ListView) this.findViewById(R.id.featured_list);
		// onScroll does nothing. When scrolling returns to idle, the listener asks the VM to run
		// garbage collection.
		this.featuredList.setOnScrollListener(new AbsListView.OnScrollListener() {
			int scrollState = SCROLL_STATE_IDLE;

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				if (StoreFeaturedFragment.this.getServiceApi() != null && this.scrollState != SCROLL_STATE_IDLE) {}
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				this.scrollState = scrollState;
				if (scrollState == SCROLL_STATE_IDLE) System.gc();
			}
		});

		// The footer is a vertical wrapper holding a 1 px grey divider above a button that is 50 *
		// resDensity px tall. A click starts a search on the StoreActivity with an empty query and
		// false as the second argument.
		LinearLayout moreButtonWrapper = new LinearLayout(this.getActivity());
		moreButtonWrapper.setOrientation(LinearLayout.VERTICAL);
		moreButtonWrapper.setBackgroundResource(R.drawable.bar_button);
		moreButtonWrapper.setGravity(Gravity.CENTER);

		TextView moreButton = new TextView(this.getActivity());
		moreButton.setText(this.getString(R.string.streamstore_search_more));
		moreButton.setTextSize(19);
		moreButton.setBackgroundResource(R.drawable.bar_button);
		moreButton.setGravity(Gravity.CENTER);
		moreButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (50 * Settings.resDensity)));
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				((StoreActivity) StoreFeaturedFragment.this.getBaseActivity()).startSearch("", false);
			}
		});

		View moreButtonLine = new View(this.getActivity());
		moreButtonLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		moreButtonLine.setBackgroundColor(0xFF555555);

		moreButtonWrapper.addView(moreButtonLine);
		moreButtonWrapper.addView(moreButton);
		this.featuredList.addFooterView(moreButtonWrapper);

		// Header spacer, 5 * resDensity px tall, above the first row.
		View spacer = new View(this.getActivity());
		spacer.setMinimumHeight((int) (5 * Settings.resDensity));
		this.featuredList.addHeaderView(spacer);

		this.featuredWait = this.findViewById(R.id.featured_wait);
		this.featuredSpinner = (Spinner) this.findViewById(R.id.featured_spinner);

		this.loadFeatured();

		return this.mainView;
	}

	/**
	 * Set by streamAdded and never cleared. When it is set, onDestroy calls getFeaturedStreams
	 * again with no reply messages and a final flag of true.
	 */
	boolean updateOnFinish = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.updateOnFinish) ServiceApiStreamStore.getFeaturedStreams(this.activity, null, null, null, null, true);
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedFragment.this.loadFeatured();
			}
		}, 50);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedFragment.this.loadFeatured();
			}
		}, 500);
	}

	/**
	 * resultCode 0 means no error: with data the list is rendered, and without data the spinner
	 * shows. A nonzero code shows the error only while featured is null. The method does nothing
	 * once it is detached from its activity or application.
	 */
	private void showFeatured(final int resultCode) {
		if (this.getBaseActivity() == null) return;
		final StreamsApplication application = this.getApplication();
		if (application == null) return;

		int featuredWidth = (int) MiscUtil.dipsToPixels(this.getContext(), 105);
		int featuredHeight = (int) MiscUtil.dipsToPixels(this.getContext(), 80);
		int margin = 0;

		// The branches are checked in order: density below 0.9 first, then tablet, then light
		// tablet. Each multiply truncates back to int, for example (int) (105 * 1.5) = 157.
		if (Settings.resDensity < 0.9) {
			featuredWidth *= 1.3;
			featuredHeight *= 1.3;
		} else if (Settings.tablet) {
			featuredWidth *= 1.38;
			featuredHeight *= 1.38;
		} else if (Settings.lightTablet) {
			featuredWidth *= 1.5;
			featuredHeight *= 1.5;
		}

		// Tablets and light tablets get a margin of 5 * resDensity px on each side of a tile; all
		// other devices get none.
		if (Settings.lightTablet) {
			margin = (int) (5 * Settings.resDensity);
		} else if (Settings.tablet) {
			margin = (int) (5 * Settings.resDensity);
		} else {
			margin = 0;
		}

		// Scale the tiles so that the columns fill the whole view width
		final int columns = (int) Math.floor((double) this.mainView.getWidth() / (margin * 2 + featuredWidth));
		// Example: with a width of 1000, a tile of 144 and a margin of 10, columns = floor(1000 /
		// 164) = 6. Then resize = (1000 - 120) / 864 ≈ 1.0185, so the tile becomes 146 px, and six
		// tiles with margins take 996 px. A view width of 0 gives 0 columns and a NaN factor,
		// whose int cast leaves both sizes at 0.
		float resize = ((float) this.mainView.getWidth() - (columns * margin * 2)) / (featuredWidth * columns);
		featuredWidth *= resize;
		featuredHeight *= resize;

		if (this.featured != null) {

			// The column count and tile size are given to the adapter only when it is built. It is
			// therefore rebuilt whenever it is missing or its column count differs from the newly
			// computed one, for example after a width change.
			if (this.featuredAdapter == null || (this.featuredAdapter instanceof FeaturedStreamsAdapter && this.featuredAdapter.getColumnsCount() != columns)) {
				this.featuredAdapter = new FeaturedStreamsAdapter(this.getBaseActivity(), columns);
				this.featuredAdapter.setFeaturedStreamSize(featuredWidth, featuredHeight, margin);
				this.featuredList.setAdapter(this.featuredAdapter);
			}

			synchronized (this.featured) {
				// Refreshes the adapter with the featured data and the application's current
				// stream list, under a lock on the featured object.
				this.featuredAdapter.update(this.featured, StreamsApplication.getStreamList());
			}

			this.featuredList.setVisibility(View.VISIBLE);
			this.featuredWait.setVisibility(View.INVISIBLE);
			this.featuredSpinner.setSpinning(false);
			// The empty notice shows only when streams exists and is empty; a null streams hides
			// it.
			if (this.featured.streams != null && this.featured.streams.size() == 0) this.findViewById(R.id.featured_nomorepopular).setVisibility(View.VISIBLE);
			else this.findViewById(R.id.featured_nomorepopular).setVisibility(View.GONE);
		}

		else {
			this.findViewById(R.id.featured_nomorepopular).setVisibility(View.GONE);

			// Without data the list is hidden, so only the spinner or the error remains.
			this.featuredList.setVisibility(View.GONE);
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

	/**
	 * Order matters. Clearing featured first makes showFeatured show the spinner, and it makes
	 * loadFeatured start a new request instead of just reposting a redraw.
	 */
	public void reload() {
		this.featured = null;
		if (this.featuredAdapter != null) this.featuredAdapter.update(null, null);
		this.showFeatured(0);
		this.loadFeatured();
	}

	public void loadFeatured() {
		// Only null starts a load. An empty featured object counts as loaded.
		if (this.featured == null) {

			if (Versions.overrideFeaturedStreams != null) {
				// Each override entry becomes a Stream with "-" as its second argument. Invalid
				// entries are skipped, so the result can be empty.
				this.featured = new FeaturedParser.FeaturedStreams();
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
						StoreFeaturedFragment.this.showFeatured(0);
					}
				}, 500);
				return;
			}

			// These Handlers bind to the calling thread's Looper. A nonzero arg1 is an error code
			// passed to showFeatured. Otherwise obj is cast to FeaturedStreams.
			Message returnMessage = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					if (msg.arg1 != 0) {
						StoreFeaturedFragment.this.showFeatured(msg.arg1);
						return;
					}

					StoreFeaturedFragment.this.featured = (FeaturedParser.FeaturedStreams) msg.obj;

					// The store id is passed to the StoreActivity only when the reply carries one.
					if (StoreFeaturedFragment.this.featured.storeId != null) {
						((StoreActivity) StoreFeaturedFragment.this.activity).setCurrentlyVisibleStoreId(StoreFeaturedFragment.this.featured.storeId);
					}

					StoreFeaturedFragment.this.showFeatured(msg.arg1);
				}
			}.obtainMessage();
			// With featured still null, this shows the spinner.
			Message cacheMissMessage = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					StoreFeaturedFragment.this.showFeatured(0);
				}
			}.obtainMessage();

			// The activity is cast to StoreActivity, so the fragment must be hosted by one.
			ServiceApiStreamStore.getFeaturedStreams(this.getBaseActivity(), returnMessage, cacheMissMessage, ((StoreActivity) this.activity).getLanguage(), ((StoreActivity) this.activity).getCountryCode(), false);
		} else new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedFragment.this.showFeatured(0);
			}
		}, 100);
	}

	@Override
	public void streamAdded(final AbstractBaseActivity activity, final Stream stream, final int resultCode) {
		// Marks the fragment for the extra request in onDestroy, then redraws on the UI thread so
		// the adapter gets the current stream list.
		this.updateOnFinish = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedFragment.this.showFeatured(0);
			}
		});
	}

	@Override
	public void streamDeleted(final Stream stream, final int resultCode) {
		super.streamDeleted(stream, resultCode);
		// The base class handles the deletion first, and then the grid is redrawn on the UI
		// thread.
		this.getBaseActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StoreFeaturedFragment.this.showFeatured(0);
			}
		});
	}

}
