/*
 * Feeds a ListView of stream rows, each of which embeds a horizontally scrolling StreamView.
 * update reads the current stream identifiers from the application, rebuilds the item list,
 * notifies the list and restarts the pre-renderer. getView inflates or reuses a row, and render
 * attaches a StreamView taken from ContentViewCache, which holds a bounded set of views keyed by
 * stream identifier and recycles evicted views through a pool of three. StreamViewPreRenderer runs
 * a chain of delayed Handler messages that, while the list is idle, first loads the attached views
 * and then fetches content for the unloaded streams nearest the visible window. Scroll and touch
 * callbacks keep the visible window, scroll direction and timestamps that the cache and
 * pre-renderer read.
 */
package com.fendelix.streams.adapters;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.dialogs.AnimatedSearchInStreamDialog;
import com.fendelix.streams.dialogs.SinaWeiboStreamQuickActions;
import com.fendelix.streams.dialogs.StreamQuickActions;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.util.AdUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.StreamLoadingSpinner;
import com.fendelix.streams.widgets.StreamView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainStreamAdapter extends BaseAdapter implements StreamsApplication.StreamEventCallbackInterface {
	/**
	 * Returned by getItemViewType; both values stay below the count of 3 from getViewTypeCount, as
	 * ListView requires view types in the range from zero to that count.
	 */
	private static final int ITEM_TYPE_STREAM = 1;
	private static final int ITEM_TYPE_AD = 2;
	
	/** The activity MainActivity object. */
	private MainActivity activity = null;

	private StreamsApplication app = null;
	
	/** Identifiers of the streams shown in the list. */
	private List<String> streamIds = new ArrayList<String>();
	
	/**
	 * What the ListView shows: stream identifiers plus entries starting with "_" for non-stream
	 * rows. updateItemList replaces it as a whole rather than changing it in place.
	 */
	private ArrayList<String> itemList = new ArrayList<String>();
	
	/** The cache for StreamView objects */
	private ContentViewCache streamViewCache = null;
	
	private StreamViewPreRenderer streamViewPreRenderer = null;
	
	/** Remembers the X-locations in each StreamView. Values are restored when a StreamView is initialized for a stream.
	 * Important key: streamIdentifier */
	Map<String, Integer> streamXLocations = new HashMap<String, Integer>();

	/** Remembers the last "active items" in each StreamView. Values are restored when a StreamView is initialized for a stream.
	 * Important key: streamIdentifier */
	Map<String, Long> streamItemLocations = new HashMap<String, Long>();
	
	/**
	 * Attached to every StreamView this adapter inflates, so horizontal scrolling is recorded per
	 * stream.
	 */
	MyOnXPosListener onXposListener = new MyOnXPosListener();
	
	/**
	 * Shared by all StreamViews through init; emptied when preferences change.
	 */
	private CardCache cardCache = null;
	
	/**
	 * Set by the first update; onPreferencesChanged rebuilds only after that has happened.
	 */
	private boolean updated = false;
	
	/**
	 * Time of the last change of the visible window, read by isScrolling.
	 */
	private long lastScroll = 0;
	
	private long lastTouch = 0;
	
	/**
	 * Ranges from -2 to 2 and moves one step per scroll change; the pre-renderer builds a window
	 * only at the ends, 2 for down and -2 for up.
	 */
	private int scrollDirection = 2;
	
	private int firstVisibleItem = 0;
	
	private int visibleItemCount = 0;
	
	/**
	 * Pre-rendering does its work only while this is idle.
	 */
	private int scrollState = ListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Filled by onPause with the lowest change counter seen for each cached stream; update
	 * discards it.
	 */
	private HashMap<String,Integer> streamDataChangeCounters = null;
	
	private boolean invisible = false;
	
	/**
	 * The cache size comes from Settings; registering as event callback makes stream config and
	 * title changes rebuild the list.
	 */
	public MainStreamAdapter(MainActivity act) {
		activity = act;
		app = activity.getStreamsApplication();
		streamViewCache = new ContentViewCache(Settings.contentViewCacheSize);
		streamViewPreRenderer = new StreamViewPreRenderer();
		app.registerStreamEventCallback(this, null);
		cardCache = new CardCache();
	}
	
	public void update(boolean reset) {
		updated = true;
		Streams newStreams = StreamsApplication.getStreams();
		if (newStreams != null) {
			// Views of streams that are no longer present are uninitialized and go to the recycle
			// pool.
			synchronized (streamIds) {
				for (String streamId : streamIds) {
					if (!newStreams.contains(streamId)) {
						streamViewCache.delete(streamId);
					}
				}
				for (String streamId : newStreams.getStreamIds()) {
					if (!streamIds.contains(streamId)) {
					}
				}
			}
			
			streamDataChangeCounters = null;
			synchronized (streamIds) {
				streamDataChangeCounters = null;
				// Swapped under the same lock that readers of streamIds take.
				streamIds = newStreams.getStreamIds();
			}
			// A reset drops every cached view, so every row gets a fresh StreamView on its next
			// render.
			if (reset) {
				synchronized (streamViewCache) {
					streamViewCache.clear();
				}
			}
			// The item list is rebuilt before notifyDataSetChanged so getCount and getView see the
			// new rows; pre-rendering starts afterwards for the new layout.
			updateItemList();
			notifyDataSetChanged();
			streamViewPreRenderer.prerender();
		}
	}
	
	public void update() {
		this.update(false);	
	}
	
	/**
	 * Moves the update onto the UI thread, where notifyDataSetChanged and view work belong; reset
	 * is captured by the Runnable.
	 */
	public void updateInUiThread(boolean reset) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	update(reset);
            }}
        );
	}
	
	/**
	 * counter cycles 0 to 3 and an "_ad" entry goes before every fourth stream when showAds is
	 * set: streams A to H give A B C _ad D E F G _ad H. With showAds false as set here, the list
	 * equals streamIds.
	 */
	private void updateItemList() {
		boolean showAds = false;
		ArrayList<String> newItemList = new ArrayList<String>();
		int counter = 0;
		synchronized (streamIds) {
			for (String streamId : streamIds) {
				if (counter == 3 && showAds) {
					newItemList.add("_ad");
				}
				newItemList.add(streamId);
				counter++;
				if (counter > 3) {
					counter = 0;
				}
			}
		}
		itemList = newItemList;
	}
	
	@Override
	public void streamEvent(int what, String streamIdent, Object... data) {
		if (what == StreamsApplication.EVENT_STREAM_CONFIG_CHANGE) {
			updateInUiThread(false);
		}
		if (what == StreamsApplication.EVENT_STREAM_TITLE_CHANGE) {
			updateInUiThread(false);
		}
	}

	/**
	 * Forgetting the saved positions means a stream re-added under the same identifier starts at
	 * position zero.
	 */
	public void onStreamDeleted(Stream stream) {
		streamXLocations.remove(stream.getIdentifier());
		streamItemLocations.remove(stream.getIdentifier());
		streamViewCache.delete(stream.getIdentifier());
		update();
	}
	
	/**
	 * Stops the message chain and drops all cached and pooled views.
	 */
	public void onDestroy() {
		invisible = true;
		streamViewPreRenderer.stop();
		synchronized (streamViewCache) {
			streamViewCache.clear();
		}
	}
	
	/**
	 * Stops pre-rendering and records, for each cached stream, its dataChangeCounter. Math.min
	 * keeps the earliest value across several pauses: 5 at one pause and 7 at the next, with no
	 * update between, stays 5.
	 */
	public void onPause() {
		streamViewPreRenderer.stop();
		if (streamDataChangeCounters == null) {
			streamDataChangeCounters = new HashMap<String, Integer>();
		}
		for (int i = 0; i < streamViewCache.size(); i++) {
			String streamIdent = streamViewCache.getStreamIdent(i);
			if (streamIdent != null) {
				Stream stream = StreamsApplication.getStream(streamIdent);
				if (stream != null) {
					int newCounter = stream.dataChangeCounter;
					if (streamDataChangeCounters.containsKey(streamIdent)) {
						newCounter = Math.min(newCounter, streamDataChangeCounters.get(streamIdent));
					}
					streamDataChangeCounters.put(streamIdent, newCounter);
				}
			}
		}
	}
	
	/**
	 * update also restarts the pre-renderer.
	 */
	public void onResume() {
		invisible = false;
		update();
	}
	
	/**
	 * Cached views and cards depend on preferences, so both are dropped before the rebuild.
	 */
	public void onPreferencesChanged() {
		synchronized (streamViewCache) {
			streamViewCache.clear();
		}
		cardCache.clear();
		if (updated) {
			update(true);
		}
	}
	
	/**
	 * Looks only in the cache; with no cached view the item id is saved, and the x location
	 * removed, so the next init opens at that item.
	 */
	public void scrollToArticle(Stream stream, long itemId) {
		StreamView streamView = getStreamView(stream, true);
		if (streamView != null) {
			streamView.scrollToItem(itemId, true);
		}
		else {
			streamItemLocations.put(stream.getIdentifier(), itemId);
			streamXLocations.remove(stream.getIdentifier());
		}
	}
	
	/**
	 * Acts only when the window changes. Direction moves one step each time: from 2, four upward
	 * changes are needed to reach -2. The window end is first plus count minus one, so first 4 and
	 * count 3 gives rows 4 to 6.
	 */
	public void onScroll(int firstVisibleItem, int visibleItemCount) {
		if (this.firstVisibleItem != firstVisibleItem
				|| this.visibleItemCount != visibleItemCount) {
			lastScroll = System.currentTimeMillis();
			if (firstVisibleItem != this.firstVisibleItem) {
				if (this.firstVisibleItem < firstVisibleItem) {
					scrollDirection = Math.min(scrollDirection + 1, 2);
				}
				else {
					scrollDirection = Math.max(scrollDirection - 1, -2);
				}
			}
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			streamViewCache.setVisibleWindow(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
			streamViewPreRenderer.setVisibleWindow(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
		}
	}
	
	public void setScrollState(int state) {
		scrollState = state;
		if (state == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
			streamViewPreRenderer.prerender();
		}
	}
	
	/**
	 * True within 400 ms of the last window change here, or within 100 ms of the application's own
	 * scroll timestamp.
	 */
	public boolean isScrolling() {
		return System.currentTimeMillis() - lastScroll < 400 || app.lastScrollTimestamp > System.currentTimeMillis() - 100;
	}
	
	public void onTouch() {
		lastTouch = System.currentTimeMillis();
	}

	/**
	 * True within 300 ms of the last onTouch.
	 */
	public boolean isTouched() {
		return System.currentTimeMillis() - lastTouch < 300;
	}

	/**
	 * Indexes streamIds, which has no "_" entries, unlike getStreamFromItemList, which indexes the
	 * rows as shown.
	 */
	public Stream getStreamFromStreamIds(int position) {
		synchronized (streamIds) {
			if (position >= streamIds.size()) {
				return null;
			}
			else {
				return StreamsApplication.getStream(streamIds.get(position));
			}
		}
	}

	public Stream getStreamFromItemList(int position) {
		synchronized (itemList) {
			if (position < itemList.size()) {
				String identifier = itemList.get(position);
				// Entries starting with "_" are non-stream rows and yield null.
				if (identifier != null && !identifier.startsWith("_")) {
					return StreamsApplication.getStream(identifier);
				}
			}
		}
		return null;
	}

	public String getItemAtPosition(int position) {
		synchronized (itemList) {
			if (position >= itemList.size()) {
				return null;
			}
			else {
				return itemList.get(position);
			}
		}
	}
	
	/**
	 * A null stream gives 0, while an identifier that is not in the list gives -1 from
	 * lastIndexOf.
	 */
	public int getStreamPosInStreamList(Stream stream) {
		if (stream == null) return 0;
		return streamIds.lastIndexOf(stream.getIdentifier());
	}
	
	public int getStreamPosInStreamList(String streamIdent) {
		return streamIds.lastIndexOf(streamIdent);
	}
	
	public int getStreamPosInItemList(Stream stream) {
		if (stream == null) return 0;
		return itemList.lastIndexOf(stream.getIdentifier());
	}
	
	public int getStreamPosInItemList(String streamIdent) {
		return itemList.lastIndexOf(streamIdent);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}
	
	/**
	 * Ids are row positions, so they change whenever rows are added or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		return itemList.get(position).startsWith("_") ? ITEM_TYPE_AD : ITEM_TYPE_STREAM;
	}

	/**
	 * On a cache miss, unless cacheOnly is set, a pooled view is reused or a new one inflated,
	 * then initialized with the saved x or item location (default 0) and cached. put may evict
	 * another view first, but never the one being stored.
	 */
	public StreamView getStreamView(Stream stream, boolean cacheOnly) {
		if (stream == null) {
			return null;
		}
		StreamView streamView = null;
		if (streamViewCache != null) {
			streamView = streamViewCache.getView(stream.getIdentifier());
		}
		if (streamView == null && !cacheOnly) {
			streamView = streamViewCache.getOldView();
			
			if (streamView == null) {
				streamView = (StreamView)activity.getLayoutInflater().inflate(R.layout.stream_list_row_default, null, false);
				streamView.setOnXPosListener(onXposListener);
			}

			streamView.init(activity, stream, cardCache,
					(streamXLocations.get(stream.getIdentifier()) != null ? streamXLocations.get(stream.getIdentifier()) : 0),
					(streamItemLocations.get(stream.getIdentifier()) != null ? streamItemLocations.get(stream.getIdentifier()) : 0),
					false, false);
			synchronized (streamViewCache) {
				streamViewCache.put(stream.getIdentifier(), streamView);
			}
		}
		
		return streamView;
	}
	
	public StreamView getStreamView(Stream stream) {
		return getStreamView(stream, false);
	}

	public boolean hasStreamViewInCache(String streamIdent) {
		return streamViewCache != null && streamViewCache.getView(streamIdent) != null;
	}
	
	/**
	 * Starts fetching only for views that have not fetched yet.
	 */
	public void loadContentInStreamView(StreamView streamView, boolean immediately) {
		if (streamView.hasFetched() == false) {
			streamView.fetchAndSetItemsIfNotFetched(false);
		}
	}

	/** Fills a stream row with the title bar buttons, the StreamView and the header colors of the stream. */
	public void render(View view, Stream stream) {
		if (stream != null) {
			final Stream lStream = stream;
			// The buttons carry the stream in their tags; the click listeners read it from there.
			View options = view.findViewById(R.id.stream_list_row_options);
			options.setTag(lStream);
			
			ImageButton pen = (ImageButton)view.findViewById(R.id.stream_list_row_options2);
			pen.setTag(lStream);
			// The pen button appears only for social streams with credentials.
			if (lStream.isSocial() && lStream.hasCredentials()) {
				pen.setVisibility(View.VISIBLE);
				if (lStream.type.equals("sinaweibo")) {
					pen.setImageResource(R.drawable.ic_sinaweibo_white);
				}
				else {
					pen.setImageResource(R.drawable.ic_pen_in_box);
				}
			}
			else {
				pen.setVisibility(View.GONE);
			}
			
			View search = view.findViewById(R.id.stream_list_row_search);
			search.setTag(lStream);
			// INVISIBLE alone would keep the button's space; a zero width lets the title bar close
			// the gap.
			if (AnimatedSearchInStreamDialog.shouldShowInline() && lStream.isSearchable()) {
				search.setVisibility(View.VISIBLE);
				search.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			else {
				search.setVisibility(View.INVISIBLE);
				search.getLayoutParams().width = 0;
			}
			
			ViewGroup contentHolder = (ViewGroup)view.findViewById(R.id.stream_list_row_contentHolder);
			// Not cache-only and with a non-null stream, so this always returns a view.
			StreamView streamView = getStreamView(lStream);
			contentHolder.requestFocus();
			contentHolder.setFocusable(true);
			// A view can have only one parent, so a view still held by another row is detached
			// before it is added here.
			if (streamView.getParent() != null && streamView.getParent() == contentHolder) {
				streamView.requestFocus();
			}
			else {
				contentHolder.removeAllViews();
				if (streamView.getParent() != null) {
					((ViewGroup)streamView.getParent()).removeView(streamView);
				}
				contentHolder.addView(streamView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// The holder's height is the card height plus its top and bottom margins.
			contentHolder.getLayoutParams().height = lStream.getCardHeight(true)
					+ lStream.getCardMarginTop(true)
					+ lStream.getCardMarginBottom(true);

			streamViewPreRenderer.prerender();
			
			TextView title = (TextView)view.findViewById(R.id.stream_list_row_title);
			int titleBackgroundColor = lStream.getPrefsTitleColor();
			int color = titleBackgroundColor;
			
			View heading = view.findViewById(R.id.stream_list_row_heading);

			int oldColor = -1;
			if (heading.getTag() != null) {
				oldColor = (Integer)heading.getTag();
			}
			// The header drawable and title colors are rebuilt only when the heading's tag differs
			// from the title color.
			if (oldColor != color) {
				@SuppressWarnings("deprecation")
				Drawable grad = null;
				if (grad == null) {
					grad = UiUtil.createStreamHeaderDrawable(titleBackgroundColor, lStream);
				}
				heading.setBackgroundDrawable(grad);
				UiUtil.colorizeStreamTitleText(title, color);
				if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
					heading.findViewById(R.id.stream_list_row_heading_line1).setBackgroundColor(0x33ffffff);
					heading.findViewById(R.id.stream_list_row_heading_line2).setBackgroundColor(0x22000000);
				}
			}
			
			StreamLoadingSpinner spinner = (StreamLoadingSpinner)view.findViewById(R.id.stream_list_row_spinner);
			spinner.init(activity, lStream.getIdentifier());

			// The title text is set only when it differs.
			if (!lStream.getVisibleTitle(activity).equals(title.getText())) {
				title.setText(lStream.getVisibleTitle(activity));
			}
		}
	}
	
	/**
	 * A horizontal scroll makes the x position the one to restore, so the saved item location is
	 * dropped.
	 */
	class MyOnXPosListener implements com.fendelix.streams.widgets.StreamView.OnXPosListener {
		@Override
		public void xPosChanged(String streamIdentifier, int newXPos) {
			streamXLocations.put(streamIdentifier, newXPos);
			streamItemLocations.remove(streamIdentifier);
		}
	}
	
	/** StreamViewPreRenderer doesn't draw StreamViews itself - it has the content of StreamViews near the
	 * visible window fetched, one stream per handler message, so that they can show their data quickly
	 * when they are scrolled onto the screen.
	 */
	private class StreamViewPreRenderer {
		/**
		 * A window of -1 to -1 means none has been reported yet.
		 */
		private int firstVisiblePos = -1;
		private int lastVisiblePos = -1;
		private int visibleSize = 0;
		/**
		 * Set while a message is pending, so at most one message is queued at a time.
		 */
		private Boolean messageSent = false;
		private boolean stop = false;
		/**
		 * Counts messages since the last prerender call; after 100 no more are sent.
		 */
		private int counter = 0;
		private boolean checkVisibleStreams = false;
		/**
		 * visibleSize is one less than the number of visible rows.
		 */
		public void setVisibleWindow(int firstPos, int lastPos) {
			firstVisiblePos = firstPos;
			lastVisiblePos = lastPos;
			visibleSize = lastVisiblePos - firstVisiblePos;
		}
		/**
		 * Restarts the chain in its first phase, which loads the views already attached.
		 */
		public void prerender() {
			stop = false;
			counter = 0;
			checkVisibleStreams = true;
			sendMessage();
		}
		
		public void stop() {
			stop = true;
		}
		
		/**
		 * The first 14 messages of the visible-stream phase wait 100 ms; all later messages wait
		 * 1000 ms.
		 */
		public void sendMessage() {
			counter++;
			if (counter > 100) return;
			synchronized (messageSent) {
				if (messageSent == false) {
					messageSent = true;
					handler.sendEmptyMessageDelayed(1, checkVisibleStreams && counter < 15 ? 100 : 1000);
				}
			}
		}
		
		/**
		 * The rows beyond the visible ones are split 30% behind and 70% ahead of the scroll
		 * direction. With a setting of 10 and rows 4 to 6 (visibleSize 2), scrolling down gives
		 * start 4 - 2 = 2 and end 6 + 5 = 11.
		 */
		public int getStartPrerenderPos() {
			if (scrollDirection == 2) {
				int start = firstVisiblePos - (int)((Settings.contentViewPrerender - visibleSize)*0.3);
				if (start < 0) start = 0;
				return start;
			}
			if (scrollDirection == -2) {
				int start = firstVisiblePos - (int)((Settings.contentViewPrerender - visibleSize)*0.7);
				if (start < 0) start = 0;
				return start;
			}
			// If the direction is not at either end, both bounds are -1, the scan finds nothing
			// and the chain stops until the next prerender call.
			return -1;
		}

		public int getEndPrerenderPos() {
			if (scrollDirection == 2) {
				int end = lastVisiblePos + (int)((Settings.contentViewPrerender - visibleSize)*0.7);
				if (end >= itemList.size()) end = itemList.size() - 1;
				return end;
			}
			if (scrollDirection == -2) {
				int end = lastVisiblePos + (int)((Settings.contentViewPrerender - visibleSize)*0.3);
				if (end >= itemList.size()) end = itemList.size() - 1;
				return end;
			}
			return -1;
		}
		
		/**
		 * Clears messageSent first so sendMessage can schedule the next step. It loads one
		 * unfetched stream in the window, the one nearest the visible rows, and sends again only
		 * if one was found, so the chain ends once the window is loaded.
		 */
		public void prerenderOneStream() {
			synchronized (messageSent) {
				messageSent = false;
			}
			if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int start = getStartPrerenderPos();
				int end = getEndPrerenderPos();
				//Check from endPos to startPos looking for the stream closest to the visible window 
				String nearestIdent = null;
				int nearestDistance = 1000;
				for (int i = end; i >= start; i--) {
					if (i >= 0 && i < itemList.size()) {
						String streamIdent = itemList.get(i);
						if (streamIdent != null && !streamIdent.startsWith("_")) {
							StreamView streamView = streamViewCache.getView(streamIdent);
			    			if (streamView == null || streamView.hasFetched() == false) {
								// Distance to the nearer edge: for rows 4 to 6, row 9 gives min(5,
								// 3) = 3, and row 1 gives min(3, 5) = 3.
								int distance = Math.min(Math.abs(firstVisiblePos - i), Math.abs(i - lastVisiblePos));
			    				if (distance < nearestDistance) {
			    					nearestDistance = distance;
			    					nearestIdent = streamIdent;
			    				}
			    			}
						}
					}
				}

				if (nearestIdent != null) {
    				StreamView streamView = streamViewCache.getView(nearestIdent);
    				if (streamView == null) {
    				    // Creating the view also caches it, which may evict a view farther away.
    				    streamView = getStreamView(StreamsApplication.getStream(nearestIdent));
    				}
    				if (streamView != null) {
    				    loadContentInStreamView(streamView, false);
    				}
					sendMessage();
				}
			}
			else {
				// While the list moves, nothing is loaded and the step is retried on the next
				// message.
				sendMessage();
			}
		}
		
		/**
		 * Returns true only when the list is idle and the attached views were asked to load; the
		 * handler then switches to one-stream steps.
		 */
		private boolean renderVisibleStreams() {
			synchronized (messageSent) {
				messageSent = false;
			}
			boolean ready = false;
			if (scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE) {
				sendMessage();
			}
			else {
				streamViewCache.drawVisibleStreams();
				ready = true;
				sendMessage();
			}
			return ready;
		}
		
		/**
		 * Created with no Looper argument, so it runs on the thread that constructs the adapter.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (stop == false) {
						if (checkVisibleStreams) {
							if (renderVisibleStreams()) checkVisibleStreams = false;
						}
						else {
							prerenderOneStream();
						}
					}
					else {
						// Clearing the flag after a stop lets a later prerender call schedule
						// again.
						messageSent = false;
					}
					break;
				}
			}
		};
	}
	
	/**
	 * pos is the item-list index at the time the view was cached, or -1 if the identifier was not
	 * listed.
	 */
	private class ContentViewCacheItem {
		public StreamView view = null;
		public int pos = -1;
		public String streamIdent = null;
		public ContentViewCacheItem(String identifier, StreamView streamView) {
			view = streamView;
			streamIdent= identifier;
		}
	};
	/**
	 * Holds up to maxSize entries before put starts evicting. Evicted or deleted views go into
	 * oldViews, a pool of three slots; a view that finds every slot full is not kept.
	 */
	private class ContentViewCache {
		private ArrayList<ContentViewCacheItem> cache = null;
		StreamView[] oldViews = new StreamView[3];
		private int maxSize = 0;
		private int firstVisiblePos = -1;
		private int lastVisiblePos = -1;
		public ContentViewCache(int max) {
			cache = new ArrayList<ContentViewCacheItem>(max);
			maxSize = max;
			for (int c = 0; c < 3; c++) {
				oldViews[c] = null;
			}
		}
		public void setVisibleWindow(int firstPos, int lastPos) {
			firstVisiblePos = firstPos;
			lastVisiblePos = lastPos;
		}
		public int size() {
			synchronized (cache) {
				return cache.size();
			}
		}
		public String getStreamIdent(int position) {
			ContentViewCacheItem item;
			synchronized (cache) {
				item = cache.get(position);
			}
			if (item != null) return item.streamIdent;
			return null;
		}
		/**
		 * A linear search by identifier, taking the lock for each element read.
		 */
		public ContentViewCacheItem getCacheItem(String streamIdent) {
			ContentViewCacheItem item;
			for (int c = 0; c < cache.size(); c++) {
				synchronized (cache) {
					item = cache.get(c);
				}
				if (item != null && item.streamIdent.equals(streamIdent)) {
					return item;
				}
			}
			return null;
		}
		public StreamView getView(String streamIdent) {
			ContentViewCacheItem item = getCacheItem(streamIdent);
			if (item != null) return item.view;
			return null;
		}
		/**
		 * Takes the first filled slot and empties it, so one view is never handed out twice.
		 */
		public StreamView getOldView() {
			StreamView rc = null;
			synchronized (oldViews) {
				for (int c = 0; c < 3; c++) {
					if (oldViews[c] != null) {
						rc = oldViews[c];
						oldViews[c] = null;
						break;
					}
				}
			}
			return rc;
		}
		public void addOldView(StreamView view) {
			synchronized (oldViews) {
				for (int c = 0; c < 3; c++) {
					if (oldViews[c] == null) {
						oldViews[c] = view;
						break;
					}
				}
			}
		}
		private StreamView removeView(String streamIdent) {
			ContentViewCacheItem item = getCacheItem(streamIdent);
			if (item != null) {
				synchronized (cache) {
					cache.remove(item);
				}
				return item.view;
			}
			return null;
		}
		/**
		 * Only views that are detached, have no parent and are not the one being stored can go,
		 * and with manyItems only those already fetched. The one farthest outside the visible rows
		 * is evicted: for rows 4 to 6 and items at 1, 9 and 12 it is 12; items inside the rows
		 * (distance 0) stay.
		 */
		private boolean removeOldestNotNeededItem(boolean manyItems, StreamView streamView) {
			boolean rc = false; 
			if (manyItems || cache.size() >= maxSize) {
				ContentViewCacheItem item = null;
				ContentViewCacheItem oldestItem = null;
				int oldestPos = -1;
				for (int c = 0; c < cache.size(); c++) {
					item = cache.get(c);
					if (item != null && (manyItems == false || item.view.hasFetched()) && item.view.attached == false && item.view.getParent() == null
							&& (streamView == null || streamView != item.view)) {
						int pos = 0;
						if (item.pos < firstVisiblePos) {
							pos = firstVisiblePos - item.pos;
						}
						else if (item.pos > lastVisiblePos) {
							pos = item.pos - lastVisiblePos;
						}
						if (pos != 0 && (oldestPos == -1 || pos > oldestPos)) {
							oldestItem = item;
							oldestPos = pos;
						}
					}
				}
				if (oldestItem != null) {
					StreamView oldestView = oldestItem.view;
					oldestView.unInitialize();
					synchronized (cache) {
						cache.remove(oldestItem);
					}
					addOldView(oldestView);
					rc = true;
				}
			}
			return rc;
		}
		/**
		 * An identifier missing from the item list gets pos -1, which counts as above the window.
		 * If the same view object is already stored, the whole cache and pool are emptied, so the
		 * view ends up in one entry only.
		 */
		public void put(String streamIdent, StreamView view) {
			removeOldestNotNeededItem(false, view);
			ContentViewCacheItem newItem = new ContentViewCacheItem(streamIdent, view);
			newItem.pos = itemList.indexOf(streamIdent);
			boolean replace = false;
			for (int c = 0; c < cache.size(); c++) {
				ContentViewCacheItem item = cache.get(c);
				if (item != null && item.view != null && item.view == view) {
					replace = true;
					break;
				}
			}
			if (replace) {
				clear();
			}
			cache.add(newItem);
		}
		/**
		 * Views are dropped without unInitialize.
		 */
		public void clear() {
			synchronized (cache) {
				cache.clear();
			}
			synchronized (oldViews) {
				for (int c = 0; c < 3; c++) {
					oldViews[c] = null;
				}
			}
		}
		/**
		 * The removed view is uninitialized before it goes into the pool.
		 */
		public void delete(String streamIdent) {
			StreamView streamView = removeView(streamIdent);
			if (streamView != null) {
				streamView.unInitialize();
				addOldView(streamView);
			}
		}
		/**
		 * Only views with a parent, which means views placed in a row, are asked to load.
		 */
		public void drawVisibleStreams() {
			for (int c = 0; c < cache.size(); c++) {
				ContentViewCacheItem item = cache.get(c);
				if (item != null && item.view != null && item.view.getParent() != null) {
					loadContentInStreamView(item.view, true);
				}
			}
		}
	};
	
	View.OnClickListener optionsButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() != null) {
				new StreamQuickActions(activity, (Stream)v.getTag()).show(v);
			}
		}
	};
	
	/**
	 * Sina Weibo streams open their own quick actions; other streams open the provider's status
	 * editor with empty text.
	 */
	View.OnClickListener optionsButtonListener2 = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() != null) {
				Stream stream = (Stream)v.getTag();
				if (stream.type.equals("sinaweibo")) {
					new SinaWeiboStreamQuickActions(activity, stream).show(v);
				}
				else {
					SocialProvider provider = Providers.getSocialProvider(stream.type);
					if (provider != null) {
						provider.UIopenTextEditorForStatusUpdate(activity, stream, "", SocialProvider.POST_TYPE_STATUS);
					}
				}
			}
		}
	};
	
	View.OnClickListener searchButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			View titleButtons = (View)v.getParent(); //The search dialog is anchored to the button's container
			if (v.getTag() != null && titleButtons != null) {
				activity.openCoolSearchInStreamDialog((Stream)v.getTag(), titleButtons);
			}
		}
	};
	
	/**
	 * Wires the options, status-update and search buttons in the title bar of a stream row.
	 * @param view - the main view row, for example stream_list_row_phone
	 */
	public void makeTitleButtonsClickable(View view) {
		View v = view.findViewById(R.id.stream_list_row_options);
		// render later replaces these tags with the Stream that the click listeners read.
		v.setTag(view);
		v.setOnClickListener(optionsButtonListener);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		
		v = view.findViewById(R.id.stream_list_row_options2);
		v.setTag(view);
		v.setOnClickListener(optionsButtonListener2);
		
		v = view.findViewById(R.id.stream_list_row_search);
		// The search button may be missing from the layout, so it is checked before use.
		if (v != null) {
			v.setOnClickListener(searchButtonListener);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
		}
	}
	
	/**
	 * Ad rows keep in their tag the time of their last ad request; stream rows keep the theme they
	 * were inflated for.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		String fullIdentifier = itemList.get(position);
		
		if (fullIdentifier.startsWith("_")) {
			if (fullIdentifier.equals("_ad")) {
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.stream_list_row_ad, parent, false);
					if (Settings.tablet) {
						convertView.getLayoutParams().height = (int)(94.0*Settings.resDensity);
					}
					AdView adView = AdUtil.createAdView(activity, null);
					if (Settings.firmwareVersion == 11) {
						adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					RelativeLayout w = (RelativeLayout)convertView.findViewById(R.id.stream_list_row_ad);
					w.addView(adView);
					convertView.setTag(0L);
				}
				
				// A new ad is requested at most every 20 seconds per row; in between, one is
				// requested only if the view has none.
				if (System.currentTimeMillis() - (Long)convertView.getTag() > 20 * 1000) {
					convertView.setTag(System.currentTimeMillis());
					AdView adView = (AdView)((RelativeLayout)convertView).getChildAt(1);
					AdUtil.requestAd(adView);
				}
				else {
					AdView adView = (AdView)((RelativeLayout)convertView).getChildAt(1);
					AdUtil.requestAdIfEmpty(adView);
				}
				return convertView;
			}
			// Entries starting with "_" other than "_ad" get no view.
			return null;
		}
		
		Stream stream = StreamsApplication.getStream(fullIdentifier);

		// A recycled row is reused only if it was inflated under the current theme; otherwise a
		// new row is inflated and wired.
		if (convertView == null || convertView.getTag() == null || ((Integer)convertView.getTag()) != UserPrefs.getTheme()) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.stream_list_row_phone, parent, false); //row layout of that item in ListView
			if (Settings.tablet || Settings.lightTablet) {
				UiUtil.layoutFullStreamHeader(convertView, false);
			}
			makeTitleButtonsClickable(convertView);
			convertView.setTag(UserPrefs.getTheme());
		}
		render(convertView, stream);
		return convertView;
	}
}
