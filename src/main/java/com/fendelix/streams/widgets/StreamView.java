/*
 * Shows one stream's items as a horizontally scrolling row of cards and keeps only the cards near
 * the viewport as live views. init binds a stream and registers for application stream events, and
 * fetchAndSetItems asks the service for the item list. The result comes back as a
 * MESSAGE_SET_ITEMS message on the handler, which runs setItems, then updateItems, then
 * showContent; showContent either builds an empty, login or error view or calls checkCards, which
 * loads each card in view through loadCard. Cards live in the cards map keyed by item id, while
 * visibleItemIds holds the display order from which every card's x position is computed; cards
 * that leave the viewport go back to the shared CardCache. init must run first, since the handler
 * and streamEvent do nothing while initialized is false.
 */
package com.fendelix.streams.widgets;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.DetailsActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.providers.CardFactory;
import com.fendelix.streams.providers.Provider;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceAction;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the listener for the GestureDetector built in the constructor: onTouchEvent feeds
 * it every touch, and it calls back into onFling and onScroll below for two-finger jumps and
 * pull-to-refresh.
 */
public class StreamView extends HorizontalScrollView implements StreamsApplication.StreamEventCallbackInterface, GestureDetector.OnGestureListener {
	private AbstractBaseActivity activity;
	private StreamsApplication app;
	/**
	 * Id of the newest item in the current list, or -1 when there is none; setItems compares
	 * against it to decide whether to jump back to the start.
	 */
	private long newestItemId = -1;
	/**
	 * X offset of card 0 in pixels: 3 dips from the constructor, replaced by half the inter-card
	 * margin whenever updatePrefs sees a new card size.
	 */
	private int leftOffset;
	private RelativeLayout cardsContainer;
	/**
	 * Starts at -1 so the first updatePrefs call always sees a changed size and loads the card
	 * dimensions.
	 */
	private int cardSize = -1;
	private OnXPosListener xPosListener;
	private StreamItems items = null;
	
	// instead of replacing all cards when loading new articles or changing card size,
	// make this class keep all the created cards until the stream has been
	// switched. whether the card should be recycled is decided in checkCards based on the lists below
	private Map<Long, View> cards; // displayed
	/**
	 * Index i in this list places a card at i * (cardWidth + cardMargin) + leftOffset, so any
	 * change here moves cards; checkCards and updateVisibleItemIdsList lock on it.
	 */
	private List<Long> visibleItemIds; // used to keep visual order
	
	private CardCache cardCache = null;
	/**
	 * Placeholder sizes that stay in use only until updatePrefs reads the stream's real card
	 * geometry.
	 */
	private int cardWidth = 10, cardHeight = 10, cardMargin = 0, cardMarginTop = 0;
	/**
	 * Viewport width used by all visibility and layout math; it starts as the display width and
	 * follows the view width through onSizeChanged.
	 */
	private int screenWidth; 
	private boolean isPreview = false;
	private boolean hideReadArticles = false;
	/**
	 * Pending scroll restore from init, -1 when none; while it or initialItemPos is at least 0,
	 * checkCards loads no cards, and updateCardsContainer consumes it.
	 */
	int initialScrollPos = -1;
	/**
	 * Pending item to scroll to, -1 when none; updateCardsContainer uses it ahead of
	 * initialScrollPos once items exist.
	 */
	long initialItemPos = -1;
	/**
	 * Time of the last scroll change in ms, read by the speed estimate and by loadCard to judge
	 * whether the user scrolled recently.
	 */
	long lastScrollTimestamp = 0;
	/**
	 * True while the container holds cards rather than the empty, login or error view; it gates
	 * overscroll, load-more and card checks in onScrollChanged.
	 */
	private boolean showingCards = false;
	/**
	 * Either 0 when card images are off or 1 otherwise; it is part of every card-cache key, so
	 * cards are cached separately for each image mode.
	 */
	private int currentCardImageSize = 0;										  
	private Stream stream = null;
	/**
	 * Overscroll distance of 4 dips, passed to overScrollBy except for the Bookmarks stream.
	 */
	private int maxOverScroll = 0;
	private long lastOverScrollUpdate = 0;
	/**
	 * Counts left-edge pull gestures in onScroll; lastOverScrollUpdate above limits the refresh it
	 * triggers to one per second.
	 */
	private int overScrollCounter = 0;
	/**
	 * Pending item request; init and unInitialize mark it invalid before dropping it, so a
	 * superseded request is flagged.
	 */
	ServiceAction getItemsServiceAction = null;
	private GestureDetector gestureScanner;
	/**
	 * Set as soon as a fetch is requested, not when it completes, so fetchAndSetItemsIfNotFetched
	 * will not send a second request.
	 */
	private boolean fetched = false;
	private boolean initialized = false;
	public boolean attached = false;
	/**
	 * The floating error card added over the cards, or null; showErrorMessage replaces it and
	 * onScrollChanged removes it once the user scrolls.
	 */
	private View errorMessageView = null;
	
	/**
	 * Message codes for the handler below; MESSAGE_SHOW_ERROR_MESSAGE carries the error code in
	 * arg1.
	 */
	private static final int MESSAGE_SET_ITEMS = 1;
	private static final int MESSAGE_UPDATE_ITEMS = 2;
	private static final int MESSAGE_SHOW_CONTENT = 3;
	private static final int MESSAGE_SHOW_ERROR_MESSAGE = 4;

	private OnRefreshButtonPressListener onRefreshButtonPressListener = null;
	
	/**
	 * Opens the details screen for the tapped card with request code 5; the item id is read from
	 * the card's tag, so a recycled card opens whatever item it was last loaded for.
	 */
	private View.OnClickListener onCardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (stream != null) {
				long itemId = (Long) v.getTag(R.id.tag_card_itemid);
				
				Intent i = DetailsActivity.createIntent(activity, stream, itemId, false, hideReadArticles);
				// The scale-up transition from the card's bounds is passed only when
				// firmwareVersion is 16 or more; otherwise the activity starts without options.
				if (Settings.firmwareVersion >= 16) {
					Bundle opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
					activity.startActivityForResult(i, 5, opts);
				}
				else {
					activity.startActivityForResult(i, 5);
				}
			}
		}
	};
	
	/**
	 * All view changes triggered from stream events and service results are funneled through this
	 * handler so they run on its looper; every message is ignored while the view is uninitialized,
	 * which drops results that arrive after unInitialize.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (initialized) {
				switch( msg.what ) {
					case MESSAGE_SET_ITEMS:
						if (msg.obj != null) {
							StreamItems streamItems = (StreamItems) msg.obj;
							// A result is applied only if its stream type and id match the current
							// stream, so a list requested before init switched streams is thrown
							// away.
							if (stream != null && stream.type.equals(((StreamItems) msg.obj).streamType) && streamItems.streamId == stream.id) {
								setItems(streamItems);
							}
						}
						else {
							// A null list clears the items, which leads showContent to the empty
							// or error view.
							setItems(null);
						}
						break;
						   
					case MESSAGE_UPDATE_ITEMS:
						updateItems();
						break;   
					
					case MESSAGE_SHOW_CONTENT:
						showContent();
						break;

					case MESSAGE_SHOW_ERROR_MESSAGE:
						showErrorMessage(msg.arg1, null);
						break;
				}
			}
		}
	};
	
	/**
	 * Per-view overrides for string resources, consulted by getString before the context's
	 * resources; null until the first setStringReplacement call.
	 */
	private HashMap<Integer, String> stringReplacement = null;
	
	// track scroll speed so that background work can be delayed while scrolling fast
	double averageScrollSpeed = 0;
	
	public StreamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSmoothScrollingEnabled(true);
		// A synchronized map, but iteration in recycle and recycleInvisibleCards still takes the
		// map's own lock explicitly.
		cards = Collections.synchronizedMap(new HashMap<Long, View>());
		visibleItemIds = new ArrayList<Long>();
		
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		leftOffset = (int) MiscUtil.dipsToPixels(context, 3);
		maxOverScroll = (int) MiscUtil.dipsToPixels(context, 4);
		screenWidth = display.getWidth();
		gestureScanner = new GestureDetector(this);
	}
	
	/**
	 * Binds this view to a stream and optionally starts loading; scrollPos and itemPos of 0 or
	 * less mean nothing is restored.
	 */
	public void init(AbstractBaseActivity activity, Stream stream, CardCache cardCache,
					 int scrollPos, long itemPos, boolean isPreview, boolean fetch) {
		this.initialized = true;
		this.activity = activity;
		this.cardCache = cardCache;
		stream.getIdentifier();
		
		if (app == null) {
			app = activity.getStreamsApplication();
		}
		
		// The old stream's cards are returned to the cache before this.stream is replaced, because
		// recycle builds cache keys from the current stream.id.
		if (this.stream != null && this.stream != stream) {
			recycle();
			app.unregisterStreamEventCallback(this, this.stream.getIdentifier());
		}
		
		if (getItemsServiceAction != null) {
			getItemsServiceAction.invalid = true;
			getItemsServiceAction = null;
		}
		
		this.stream = stream;
		this.fetched = false;
		this.isPreview = isPreview;
		
		// Clears the old cards and any empty or error view before the new stream's content
		// arrives.
		if (cardsContainer != null) {
			cardsContainer.removeAllViews();
		}
		
		StreamItemCache.registerVisibleStreamView(stream.getIdentifier(), this);

		// A saved scroll position of 0 is treated like none, so the view opens at the start.
		if (scrollPos > 0) {
			initialScrollPos = scrollPos;
		}
		else {
			initialScrollPos = -1;
		}
		
		if (itemPos > 0) {
			initialItemPos = itemPos;
		}
		else {
			initialItemPos = -1;
		}
		
		// Must run after this.stream is assigned, since it reads card geometry and the Bookmarks
		// flag from it.
		updatePrefs();
		
		app.registerStreamEventCallback(this, stream.getIdentifier());
		
		// With fetch false the caller can defer loading, for example through
		// fetchAndSetItemsIfNotFetched once the view is attached.
		if (fetch) {
			fetchAndSetItems();
		}
	}
	
	/*
	 Used to clear view while loading new content
	 */
	public void unInitialize() {
		// Returns cards to the cache and clears the container while stream and app are still set,
		// since recycle needs stream.id for the cache keys.
		recycle();
		
		if (stream != null) {
			app.unregisterStreamEventCallback(this, stream.getIdentifier());
		}
		
		if (getItemsServiceAction != null) {
			getItemsServiceAction.invalid = true;
			getItemsServiceAction = null;
		}
		
		items = null;
		this.visibleItemIds.clear();
		// After this, streamEvent and the handler ignore everything until init is called again.
		this.initialized = false;
	}

	public Stream getStream() {
		return stream;
	}
	
	public boolean hasCard(long itemId) {
		return cards != null && cards.get(itemId) != null;
	}
	
	@Override
	protected void onAttachedToWindow() {
	 	// Read by fetchAndSetItemsIfNotFetched to decide whether the view counts as visible.
	 	this.attached = true;
	 	super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.attached = false;
		// Removes a floating error card on detach; showErrorMessage with code 0 only removes and
		// never adds.
		if (errorMessageView != null) {
			showErrorMessage(0, null);
		}
	}
	
	@Override
	public void streamEvent(int what, String streamIdent, Object... params) {
		if (!initialized) {
			return;
		}
			
		if (what == StreamsApplication.EVENT_STREAM_CONFIG_CHANGE) {
			updatePrefs();
			updateItemsInUiThread();
		}
		else if (what == StreamsApplication.EVENT_THEME_CHANGE) {
			cardCache.clear();
		}
		else if (what == StreamsApplication.EVENT_STREAM_UPDATING) {
			// With cards on screen an update only clears a stale error card; otherwise the empty
			// view is rebuilt so it can show a loading text.
			if (showingCards) {
				if (errorMessageView != null) {
					showErrorMessageInUiThread(0); // clear the possible error message
				}
			}
			else {
				updateItemsInUiThread();
			}
		}
		else if (what == StreamsApplication.EVENT_ITEM_READ) {
			// params[0] carries the id of the item that was read.
			if (params.length >= 1) {
				long itemId = (Long) params[0];
				
				// The Bookmarks stream only accepts read events tagged with its own identifier;
				// every other stream accepts any read event for an item it holds.
				if (items != null && !(stream.isBookmarks() && (streamIdent == null || !streamIdent.equals(stream.getIdentifier())))) {
					StreamItem item = items.get(itemId);

					if (item != null) {
						item.read = true;
						
						// With hide-read on, the read item is dropped from visibleItemIds, so the
						// cards after it shift one slot left when showContent runs.
						if (hideReadArticles) {
							updateVisibleItemIdsList();
						}
						
						handler.sendEmptyMessage(MESSAGE_SHOW_CONTENT);
					}
				}
			}
		}
		else if (what == StreamsApplication.EVENT_STREAM_RETURN_FROM_DETAILS && params.length >= 1 && items != null) {
			// nothing to do here for a single updated item
		}
		else if (what == StreamsApplication.EVENT_STREAM_GOT_MORE || what == StreamsApplication.EVENT_STREAM_UPDATED) {
			// params[0] is a result code and params[1] a flag; the list is fetched again when
			// either is missing, the flag is true, nothing is shown yet, or the code is nonzero,
			// e.g. (0, false) with cards on screen fetches nothing.
			if (params.length < 2 || (Boolean) params[1] || visibleItemIds.size() == 0 || ((int)(Integer) params[0]) != 0) {
				fetchAndSetItems();
			}
			else if (what == StreamsApplication.EVENT_STREAM_UPDATED && params.length > 0 && ((int)(Integer) params[0]) != 0) {
				showErrorMessageInUiThread((int)(Integer) params[0]);
			}
		}
	}
	
	/**
	 * Scrolls so the given item, or the first shown item after it, is just inside the left edge;
	 * with allowDelaying the request is kept until items arrive.
	 */
	public void scrollToItem(long itemId, boolean allowDelaying) {
		if (items == null) {
			if (allowDelaying) {
				initialItemPos = itemId;
			}
		}
		else {
			int posInItems = items.getPosition(itemId);
			if (posInItems >= 0) {
				// the item might be out of visibleItemIds, for example, if 'hide read' has been set
				updateVisibleItemIdsList();		
				// Searches forward from the target's list position, so a read item hidden by
				// hide-read resolves to the next unread one after it.
				for (int i = posInItems; i < items.size(); i++) { // look forward, not backward
					if (!items.getAt(i).isRead(stream) || !hideReadArticles) {
						int position = visibleItemIds.indexOf(items.getAt(i).id);
						
						if (position >= 0) {
							// Lands 15px before the card's left edge; with cardWidth 300,
							// cardMargin 20 and leftOffset 10, card index 2 gives 650 - 15 = 635.
							final int xpos = getCardLeftPos(position) - 15;
							
							// To ensure the view gets scrolled to item even when we are coming back from landscape to portrait,
							// resulting in the scroll to zero... 
							new Handler().postDelayed(new Runnable() {
								public void run() {
									scrollTo(xpos, 0);
								}
							}, 500);
							
							// .. and this method is also used in situations where we don't want to delay
							scrollTo(xpos, 0);
							return;
						}
					}
				}
				// No shown item at or after the target, so the list is fetched again.
				fetchAndSetItems();
			}
			else if (allowDelaying) {
				initialItemPos = itemId;
				fetchAndSetItems();
			}
		}
	}
	
	/**
	 * Reloads the stream's card geometry and display flags; card dimensions and margins change
	 * only when the stream's card size preference differs from cardSize.
	 */
	private void updatePrefs() {
		int newCardSize = stream.getPrefsCardSize();
		if (this.cardSize != newCardSize) {
			cardWidth = stream.getCardWidth(true);
			cardHeight = stream.getCardHeight(true);
			
			// Recycling happens while cardSize still holds the old value, so cached cards are
			// filed under the size they were built for.
			recycle();
			this.cardSize = newCardSize;
			cardMargin = stream.getCardMarginBetween(true);
			cardMarginTop = stream.getCardMarginTop(true);
			leftOffset = stream.getCardMarginBetween(true) / 2;
		}
		
		// hideReadArticles is a global setting, except in previews and the Bookmarks stream where it is always false.
		this.hideReadArticles = Settings.hideReadArticles() && !this.isPreview && (this.stream == null || !this.stream.isBookmarks());

		
		// Runs on every call, so a changed hide-read or image setting never leaves cards built for
		// the old settings in the container.
		recycle();
		
		// Image mode is 0 when the stream hides card images or the global image size is "off", and
		// 1 otherwise.
		currentCardImageSize = (!stream.getPrefsShowCardImages() ||
								UserPrefs.getImageSize().equals("off") ? 0 : 1);
	}
	 
	/// fetches and sets items if they haven't been fetched yet and, if onlyIfVisible is set, 
    // this view is visible
	public boolean fetchAndSetItemsIfNotFetched(boolean onlyIfVisible) {
		// With onlyIfVisible true the fetch also needs the view to be attached to a window; the
		// return value tells whether a request was sent.
		if (!fetched && (attached || onlyIfVisible == false)) {
			fetchAndSetItems();
			return true;
		}

		return false;
	}
	
	public boolean hasFetched() {
		return fetched;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	// fetch the stream's items
	public void fetchAndSetItems() {
		if (initialized) {
			fetched = true;
			// The reply is delivered to the handler as MESSAGE_SET_ITEMS; keeping the action lets
			// init and unInitialize invalidate it.
			getItemsServiceAction = ServiceApiStreamItem.getItems(activity.getServiceApi(), handler.obtainMessage(MESSAGE_SET_ITEMS), stream, true);
		}
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The container is looked up by id once the child views exist.
		updateCardsContainer();
	}
	
	/// called when the view's size changes
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change matters, because card visibility is computed from screenWidth; the
		// content is redrawn on the handler.
		if (screenWidth != w) {
			screenWidth = w;
			handler.sendEmptyMessage(MESSAGE_SHOW_CONTENT);
		}
	}
	
	/**
	 * Puts every displayed card back into the cache under a key built from its own position, size
	 * and read tags plus the current stream and image mode, then empties both the container and
	 * the cards map.
	 */
	private void recycle() {
		synchronized (cards) {
			for( Map.Entry<Long, View> e : cards.entrySet() ) {
				e.getValue().setOnClickListener(null);
				
				cardCache.addCard(
					(Integer) e.getValue().getTag(R.id.tag_card_size),
					cardCache.getCacheIdent(
						stream.id,
						e.getKey(),
						(Integer) e.getValue().getTag(R.id.tag_card_position),
						currentCardImageSize,
 						cardSize,
						(Boolean) e.getValue().getTag(R.id.tag_card_read)
				    ),
					e.getValue()
				);
			}

			if (cardsContainer != null) {
				cardsContainer.removeAllViews();
			}
			
			cards.clear();
		}
	}
	
	/**
	 * Detaches one card and files it in the cache under the current cardSize; it does not touch
	 * the cards map, so the caller removes the entry.
	 */
	public void recycleCard(Long itemId, View card) {
		if (itemId != null) {
			if (cardsContainer != null) {
				cardsContainer.removeView(card);
			}
			
			// reset the card's position and hide it
			((RelativeLayout.LayoutParams) card.getLayoutParams()).leftMargin = 25;
			// Recycled cards stay GONE until loadCard makes them visible again on reuse.
			card.setVisibility(GONE);
			
			// by emptying this here we make sure that a recycled card won't open anything if it is still pressed
			card.setOnClickListener(null);
			
			cardCache.addCard(
					cardSize,
					cardCache.getCacheIdent(
						stream.id,
						itemId,
						(Integer) card.getTag(R.id.tag_card_position),
						currentCardImageSize,
						cardSize,
						(Boolean) card.getTag(R.id.tag_card_read)
					),
					card
			);
		}
	}
	
	// recycles the cards outside the visible range
	public void recycleInvisibleCards() {
		// Computes the visible index range once for the current scroll offset; any card outside it
		// is handed back.
		int xpos = getScrollX();
		int first = firstVisibleCard(xpos);
		int last = lastVisibleCard(xpos);
		
		synchronized (cards) {
			for (Iterator<Map.Entry<Long, View>> itr = cards.entrySet().iterator(); itr.hasNext();) {
				Map.Entry<Long, View> entry = itr.next();

				// A card whose item is no longer in visibleItemIds gets -1 here, which is below
				// first, so it is recycled too.
				int cardPos = visibleItemIds.indexOf(entry.getKey());
				
				if (cardPos < first || cardPos > last) {
					recycleCard(entry.getKey(), entry.getValue());
					// Removing through the iterator keeps the loop valid while the map shrinks,
					// which recycleCard itself does not do.
					itr.remove();
				}
			}
		}
	}
	
	/**
	 * Installs a new item list and scrolls back to the start when it is a different list, e.g.
	 * newest id 42 before and 57 now scrolls to 0, while the same newest id keeps the position.
	 */
	private void setItems(StreamItems newItems) {
		boolean n = false;
		// When either the old or the new list is null, the case counts as new and the view returns
		// to the start.
		if (newItems != null && items != null) {
			if (newItems.size() > 0 && newItems.getNewestItem().id != newestItemId) {
				n = true;
			}
		}
		else {
			n = true;
		}
		
		this.items = newItems;
		
		if (this.items != null && this.items.size() > 0) {
			newestItemId = this.items.getNewestItem().id;
		}
		else {
			newestItemId = -1;
		}
		
		if (n) {
			scrollTo(0, 0);
		}
		
		updateItems();
	}
	
	/**
	 * Rebuilds the shown order from items, skipping nulls, dummies, read items when hide-read is
	 * on, and tile ads when they are disabled; an empty or null list leaves it empty.
	 */
	private void updateVisibleItemIdsList() {
		synchronized (visibleItemIds) {
			visibleItemIds.clear();

			if (items == null || items.size() <= 0) {
				return;
			}

			for (int i = 0; i < items.size(); i++) {
				StreamItem item = items.getAt(i);
				if (item != null && (!item.isRead(stream) || !hideReadArticles) && !item.isDummy() &&
					(!item.isTileAd() || !Settings.isMediafedTileAdsDisabled(true))) {

					visibleItemIds.add(item.id);
				}
			}
		}
	}

	/**
	 * Runs on the handler's thread, both from setItems and from MESSAGE_UPDATE_ITEMS.
	 */
	private void updateItems() {
		updateVisibleItemIdsList();
		showContent();
	}
	
	private void updateItemsInUiThread() {
		handler.sendEmptyMessage(MESSAGE_UPDATE_ITEMS);
	}
		
	/**
	 * Sizes the card container to fit all shown cards and applies any pending scroll restore;
	 * called before each card check and when the empty view is shown.
	 */
	private void updateCardsContainer() {
		if (cardsContainer == null) {
			cardsContainer = (RelativeLayout) findViewById(R.id.stream_list_row_linear);
		}
		
		// allow the overscroll effect only while cards are shown
		if (Settings.firmwareVersion >= 9) {
			if (showingCards) {
				setOverScrollMode(OVER_SCROLL_ALWAYS);
			}
			else {
				setOverScrollMode(OVER_SCROLL_NEVER);
			}
		}
		
		if (cardsContainer != null) {
			int width;
			
			if (visibleItemIds.size() == 0) {
				width = screenWidth;
			}
			else {
				// Width is the end of the last card plus half a card of room when there are fewer
				// than 100 items outside Bookmarks, and at least screenWidth + 2; 5 cards of 300
				// with margin 20 and leftOffset 10 give 1610 + 150 = 1760.
				int cardPos = cardPos(visibleItemIds.size());
				width = Math.max(cardPos + ((items.size() < 100 && !stream.isBookmarks()) ? cardWidth / 2 : 0), screenWidth + 2);
			}

			int oldWidth = cardsContainer.getLayoutParams().width;
			
			if (cardsContainer.getLayoutParams().width != width) {
				cardsContainer.getLayoutParams().width = width;
			}
			
			// Container height covers one card plus the top margin.
			int height = cardHeight + cardMarginTop;
			
			if (cardsContainer.getLayoutParams().height != height) {
				cardsContainer.getLayoutParams().height = height;
			}
			
			// A pending item position needs items and takes priority over a saved scroll position;
			// either is cleared here so it is applied only once.
			if (initialItemPos > -1 && items != null) {
				scrollToItem(initialItemPos, false);
				initialItemPos = -1;
			}
			else if (initialScrollPos > -1) {
				final int p = initialScrollPos;
				initialScrollPos = -1;
				// If the old container width could not yet reach p, an immediate scrollTo would be
				// clamped short, so the scroll is posted for 500 ms later, after the new width is
				// laid out.
				if (oldWidth < screenWidth + p) {
					// To ensure the view gets scrolled to correct position even when we are coming back from landscape to portrait,
					// resulting in the scroll to zero...
					new Handler().postDelayed(new Runnable() {
						public void run() {
							scrollTo(p, 0);
						}
					}, 500);
				}
				else {
					scrollTo(p, 0);
				}
			}
		}
	}
	
	/**
	 * Scroll offset at the start of the last touch, used by fling to decide which card to snap to.
	 */
	int downPos;
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN)
            downPos = getScrollX();
        
        return super.onInterceptTouchEvent(ev);
    }
	
	/**
	 * Estimates scroll speed, keeps the floating error card and load-more in step with the
	 * position, and loads cards that come into view.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		double scrollSpeed;
		long now = System.currentTimeMillis();
		
		if (now == lastScrollTimestamp) {
			scrollSpeed = 0;
		}
		else {
			// Pixels per second since the previous change, e.g. 60px in 20 ms gives 3000; two
			// changes in the same millisecond count as 0.
			scrollSpeed = (double) Math.abs(oldl - l) / (now - lastScrollTimestamp) * 1000;
		}
		
		// Exponential average that weights the newest sample by 0.3, so one fast frame alone
		// raises the average only partway.
		averageScrollSpeed = averageScrollSpeed * 0.7 + 0.3 * scrollSpeed;
		
		lastScrollTimestamp = now;
		
		super.onScrollChanged(l, t, oldl, oldt);
		
		if (cardsContainer != null) {
			// The floating error card is removed once both the old and new offsets are past 0,
			// i.e. the user really scrolled away from the start.
			if (errorMessageView != null && (l > 0) && (oldl > 0)) {
				cardsContainer.removeView(errorMessageView);
				errorMessageView = null;
			}
			
			if (items != null && showingCards) {
				if (this.xPosListener != null) {
					this.xPosListener.xPosChanged(stream.getIdentifier(), l);
				}
				
				if (items.size() < 100) {
					// Reaching the right end of a list shorter than 100 items asks the service for
					// more.
					if (l >= cardsContainer.getWidth() - screenWidth) {
						if (showingCards) {
							ServiceApiStreams.getMoreFromStream(activity.getServiceApi(), stream);
						}
					}
				}
				
				// While the average speed is above 3000 px/s, background work is asked to hold off
				// for 200 ms.
				if (averageScrollSpeed > 3000) {
					activity.getServiceApi().delayStuff(200);
				}
				
				checkCards();
			}
		}
	}
	
	/**
	 * Same as the default except that the Bookmarks stream gets no horizontal overscroll and the
	 * others get maxOverScroll.
	 */
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
            int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
            int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
								  stream.isBookmarks() ? 0 : maxOverScroll, maxOverScrollY, isTouchEvent);
    }

	/**
	 * With scroll lock on, a fling snaps to card boundaries measured from downPos instead of
	 * flinging freely.
	 */
	public void fling (int velocityX)
	{
		if (!app.getSettings().isScrollLock()) {
			super.fling(velocityX);
		}
		else {
			if (velocityX > 0)
			{
				// Forward: the card after the last fully visible one at touch-down lands at the
				// left edge.
				int lastVisible = lastFullyVisibleCard(downPos);
				smoothScrollTo(cardPos(lastVisible +1 ), 0);

			}
			else
			{
				// Backward: the first fully visible card one screen to the left of the touch-down
				// offset, floored at 0, lands at the left edge.
				int firstVisible = firstFullyVisibleCard(Math.max(0, downPos - screenWidth));
				smoothScrollTo(cardPos(firstVisible ), 0);
			}
		}
	}
	
	/**
	 * Display a message card for the given error code at the current scroll position.
	 * 
	 * @param errorCode Error code to display, or 0 to remove any existing message card
	 */
	public void showErrorMessage(final int errorCode, String errorExtra) {
		// Does nothing when asked to clear and no card is shown; any existing card is removed
		// before a new one is considered.
		if (errorCode != 0 || errorMessageView != null) {
			if (cardsContainer == null) {
				return;
			}
			
			if (errorMessageView != null) {
				cardsContainer.removeView(errorMessageView);
				errorMessageView = null;
			}
			
			// don't display any message for error code 7 or if the stream is empty, as the error card will be displayed
			if (errorCode != 0 && errorCode != 7 && stream.get("streamIsEmpty") == null) {
				// A null message, such as for code 6 while online, leaves no card at all.
				String message = getErrorMessage(errorCode);
				
				if (message != null) {
					if (errorExtra != null) {
						message = message + " (" + errorExtra + ")";
					}
					
					View view = activity.getLayoutInflater().inflate(R.layout.stream_error, cardsContainer, false);
					((TextView) view.findViewById(R.id.stream_error_message)).setText(message);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
					
					// Phones use almost the full width; tablets use 60 percent with larger text.
					if (!Settings.tablet && !Settings.lightTablet) {
						params.width = screenWidth - 20;
					}
					else {
						params.width = (int) (screenWidth * 0.6);
						((TextView) view.findViewById(R.id.stream_error_message)).setTextSize(17);
					}
					
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
					
					// Placed at the current scroll offset plus 5px so it appears in view, and
					// never left of 0 during overscroll.
					params.leftMargin = Math.max(this.getScrollX(), 0) + 5;
					view.setLayoutParams(params);
					cardsContainer.addView(view);
					errorMessageView = view;
				}
			}
		}
	}
	
	/**
	 * Lets callers off the handler's thread show or clear the card; code 0 only clears.
	 */
	public void showErrorMessageInUiThread(int errorCode) {
		Message m = handler.obtainMessage(MESSAGE_SHOW_ERROR_MESSAGE);
		m.arg1 = errorCode;
		m.sendToTarget();
	}
	
	// show cards for the visible items or an empty view with a text message
	private void showContent() {
		if (stream == null) {
			return;
		}
		
		// A stream flagged as empty gets the empty view even when items are present.
		if (visibleItemIds.size() == 0 || stream.has("streamIsEmpty")) {
			showEmptyCards();
		}
		else {
			checkCards(true);
			
			// The stored error is cleared after display so the card is not shown again on the next
			// redraw.
			if (stream.has("updateError2")) {
				showErrorMessage(stream.getInt("updateError2", 1), stream.get("updateErrorExtra"));
				
				stream.set("updateError2", null);
				stream.set("updateErrorExtra", null);
			}
		}
	}
	
	/**
	 * Loads or refreshes cards in the visible range; fullCheck reloads every card in view,
	 * otherwise only missing ones, ones older than 60 s, and ones whose read state changed.
	 */
	private void checkCards(boolean fullCheck) {
		// Coming from the empty or error view, that view is cleared before cards are added.
		if (!showingCards && cardsContainer != null) {
			cardsContainer.removeAllViews();
		}
		
		showingCards = true;

		updateCardsContainer();
		
		// skip checking if we are about to scroll somewhere by saved pos or scroll to item pos
		if (initialScrollPos >= 0 || initialItemPos >= 0) {
			return;
		}
		
		int xpos = getScrollX();
		long now = System.currentTimeMillis();
		boolean recycled = false;
		
		synchronized (visibleItemIds) {
			// With an empty visibleItemIds the last index is -1, so no card is loaded.
			for (int i = firstVisibleCard(xpos); i <= lastVisibleCard(xpos); i++) {
				if (i < visibleItemIds.size()) {
					Long itemId = visibleItemIds.get(i);
					
					if (itemId == null) {
						continue;
					}

					StreamItem item = items.get(itemId);
					if (item != null && (fullCheck ||
												!cards.containsKey(item.id) ||
												(now - (Long) cards.get(item.id).getTag(R.id.tag_card_updatetimestamp) > 60000) ||
												item.read != ((Boolean) cards.get(item.id).getTag(R.id.tag_card_read)).booleanValue())) {
						// Cards outside the viewport are recycled at most once per call and only
						// when some card needs loading, so cached cards are available for reuse.
						if (!recycled) {
							recycled = true;
							recycleInvisibleCards();
						}
						loadCard(item, i);
					}
				}
			}
		}
	}
	
	private void checkCards() {
		checkCards(false);
	}
	
	/**
	 * Gets a card for the item from the map, the cache or the factory, refreshes or redraws it as
	 * needed, and puts it at the x for its index in visibleItemIds.
	 */
	private void loadCard(StreamItem item, int position) {
		boolean needImageLoad = false;
		
		long now = System.currentTimeMillis();
		
		synchronized(item) {
			View card = cards.get(item.id);
			
			if (card == null) {
				// The cache key must match the one used in recycle and recycleCard, so the same
				// item, position, image mode, size and read state finds its old card.
				card = cardCache.getCard(cardSize, cardCache.getCacheIdent(stream.id, item.id, position, currentCardImageSize, cardSize, item.read));
				needImageLoad = true;
			}
			
			// A reused card that the factory does not need to redraw is only refreshed when its
			// update timestamp is over 60 s old.
			if (card != null && !CardFactory.cardNeedsRedraw(card, stream, item)) {
				// refresh a card that hasn't been updated for a minute
				if (now - (Long) card.getTag(R.id.tag_card_updatetimestamp) > 60000) {
					CardFactory.updateCard(card, activity, stream, item);
				}
			}
			else {
				card = CardFactory.getCardView(activity, stream, item, cardCache, cardsContainer, card, hideReadArticles);
				needImageLoad = true;
			}
			
			if (needImageLoad) {
				// The last argument is true when the user scrolled within the last 3 seconds.
				CardFactory.loadCardImage(activity.getServiceApi(), card, stream, item, (System.currentTimeMillis() - lastScrollTimestamp) < 3000);
			}
			
			card.setOnClickListener(onCardClickListener);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
			int newPos = cardPos(visibleItemIds.indexOf(item.id));
			
			// A card whose left margin changed is taken out of the container first, so it is
			// re-added below with the new margins.
			if (params.leftMargin != newPos) {
				// new location, so temporarily remove from this view if added
				if (card.getParent() != null) {
					this.cardsContainer.removeView(card);
				}
				
				// set new left margin, keep other margins unchanged
				params.setMargins(newPos, cardMarginTop, 0, 0);
			}
			
			if (params.width != cardWidth) {
				params.width = cardWidth;
				params.height = cardHeight;
			}
			
			params.height = cardHeight;
			
			// The position tag feeds the cache key when this card is recycled later.
			card.setTag(R.id.tag_card_position, position);
			
			// Only a detached card is added, so a card already in place is not added twice;
			// recycled cards were set GONE and are shown again here.
			if (card.getParent() == null) {
				card.setVisibility(VISIBLE);
				cards.put(item.id, card);
				cardsContainer.addView(card, params);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (app != null) {
			// The application-wide timestamp is refreshed on every draw of this view.
			app.lastScrollTimestamp = System.currentTimeMillis();
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Index of the card under the left edge, e.g. xpos 700, leftOffset 10 and a 320px step give
	 * 690 / 320 = 2; never below 0.
	 */
	private int firstVisibleCard(int xpos) {
		int retVal = (xpos - leftOffset) / (cardWidth + cardMargin);
		if (retVal < 0) {
			retVal = 0;
		}
		return retVal;
	}
	
	/**
	 * Index of the card under the right edge, capped at the last shown index: xpos 700 with
	 * screenWidth 1080 gives 1770 / 320 = 5.
	 */
	private int lastVisibleCard(int xpos) {
		if (xpos < 0) {
			xpos = 0;
		}
		
		xpos += screenWidth;
		int retVal = (xpos - leftOffset) / (cardWidth + cardMargin);
		if (retVal >= visibleItemIds.size()) {
			retVal = visibleItemIds.size() - 1;
		}
		return retVal;
	}
	
	private int cardPos(int cardIndex) {		
		return ((cardIndex * (cardWidth + cardMargin)) + leftOffset);
	}
	
	/**
	 * Scroll offset that would center the card in the viewport.
	 */
	public int getCardCenterPos(int cardIndex) {
		return cardPos(cardIndex) - screenWidth / 2 + cardWidth / 2;
	}
	
	public int getCardLeftPos(int cardIndex) {
		return cardPos(cardIndex);
	}
	
	/**
	 * True only when the card plus its trailing margin fits between xpos and xpos + screenWidth.
	 */
	private boolean fullyVisible(int cardIndex, int xpos) {
		int cardPos = cardPos(cardIndex);
		return (cardPos >= xpos && ((cardPos + cardWidth + cardMargin) <= (xpos + screenWidth)));
	}
	
	private int firstFullyVisibleCard(int xpos) {
		int retVal = firstVisibleCard(xpos);
		if (!fullyVisible(retVal, xpos)) {
			retVal++;
		}
		
		return retVal;
	}
	
	private int lastFullyVisibleCard(int xpos) {
		int retVal = lastVisibleCard(xpos);
		if (!fullyVisible(retVal, xpos)) {
			retVal--;
		}
		
		return retVal;
	}
	
	/**
	 * Replaces the cards with a login view or an error view; a stored update error chooses the
	 * message.
	 */
	private void showEmptyCards() {
		int resultCode = 0;
		String errorExtra = null;
		
		if (stream.has("updateError2")) {
			resultCode = Integer.parseInt(stream.get("updateError2"));
			errorExtra = stream.get("updateErrorExtra");
		}
		
		showingCards = false;
		updateCardsContainer();
		cardsContainer.removeAllViews();
		
		View emptyView;
		
		// A supported social stream without credentials shows the provider's login view instead of
		// an error.
		if (stream.isSocial() && !stream.hasCredentials() && stream.isSupported()) {
			emptyView = Providers.getProvider(stream.type).getLoginStreamView(activity, stream, cardsContainer);
		}
		else {
			emptyView = getErrorStreamView(cardsContainer, resultCode, errorExtra);
		}

		cardsContainer.addView(emptyView);
	}

	/**
	 * Builds the full-width empty view, taking its message from the first matching case:
	 * Bookmarks, updating, all unread hidden, unsupported, no error, then the error code.
	 */
	private View getErrorStreamView(ViewGroup parent, final int errorCode, String errorExtra) {
		boolean loadOldArticles = false;
		
		View view = activity.getLayoutInflater().inflate(R.layout.stream_list_row_credentials, parent, false);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				screenWidth - 4,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		view.setLayoutParams(lp);
		Provider.applyCredentialsTheme(view);
		Button button = (Button) view.findViewById(R.id.stream_list_row_button);
		
		button.setText(getString(R.string.main_menu_refresh));
		
		TextView text = (TextView) view.findViewById(R.id.stream_list_row_text);
		String message = null;
		
		if (stream.isBookmarks()) {
			message = "";
			button.setVisibility(GONE);
		}
		else if (StreamUpdater.isStreamUpdatingOrGettingMore(stream.getIdentifier())) {
			message = getString(R.string.loading);
			button.setVisibility(GONE);
		}
		else if (items != null && items.size() > 0 && hideReadArticles) {
			message = getString(R.string.error_no_unread_articles);
			loadOldArticles = true;
		}
		else if (!Stream.isSupported(stream.id, stream.type)) {
			button.setVisibility(GONE);
			message = getString(R.string.error_message_stream_not_supported);
		}
		else if (errorCode == 0) {
			message = getString(R.string.error_refresh);
		}
		else {
			message = getErrorMessage(errorCode);
			
			if (message == null) {
				message = getString(R.string.error_refresh);
			}
			
			if (errorExtra != null) {
				message = message + " (" + errorExtra + ")";
			}
			
			// For code 10 the message is shown without a refresh button.
			if (errorCode == 10) {
				button.setVisibility(GONE);
			}
		}
		
		if (message != null) {
			text.setText(message);
		}
		
		final boolean z = loadOldArticles; // final copy for use in the listener
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRefreshButtonPressListener != null) {
					Stream newStream = onRefreshButtonPressListener.replaceStream(stream);
					if (newStream != null) {
						init(activity, newStream, StreamView.this.cardCache, 0, 0, isPreview, false);
					}
				}
				
				ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, true, true);
				
				if (z) {
					ServiceApiStreams.getMoreFromStream(activity.getServiceApi(), stream);
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Code 6 yields no message once the device is connected again; other codes are looked up by
	 * result code.
	 */
	private String getErrorMessage(int errorCode) {
		if (errorCode == 6) {
			// no message if the connection is up again
			if (MiscUtil.isConnectedToInternet(getContext())) {
				return null;
			}
			return getString(R.string.error_no_internet_stream);
		}
		
		return MiscUtil.getErrorMessageByResultCode(getContext(), errorCode, true);
	}
	
	/**
	 * Receives the current scroll offset for a stream on every scroll change while cards are
	 * shown.
	 */
	public interface OnXPosListener {
		public void xPosChanged(String streamIdent, int xpos);
	}
	
	/**
	 * Replace the string of the given resource id with another text within this StreamView,
	 * or remove the replacement if newText is null.
	 */
	public void setStringReplacement(int id, String newText) {
		if (stringReplacement == null) {
			stringReplacement = new HashMap<Integer, String>();
		}
		
		if (newText == null) {
			stringReplacement.remove(id);
		}
		else {
			stringReplacement.put(id, newText);
		}
	}
	
	/**
	 * A replacement set through setStringReplacement wins; otherwise the context's resource string
	 * is used.
	 */
	private String getString(int id) {
		String s;
		if (stringReplacement != null) {
			s = stringReplacement.get(id);
			if (s != null) {
				return s;
			}
		}
		
		s = getContext().getString(id);
		return s;
	}
	
	public void setOnXPosListener(OnXPosListener listener) {
		this.xPosListener = listener;
	}
	
	boolean multiTouched = false;
	
	/**
	 * Every touch goes to the gesture detector before normal scrolling handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		gestureScanner.onTouchEvent(me);
		
		// detect a two-finger drag
		if (me.getAction() == 2 && me.getPointerCount() == 2 && Settings.firmwareVersion > 11) {
			multiTouched = true;
		}
		if (me.getAction() == 1) { // ended
			multiTouched = false;
		}
		
		return super.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A two-finger fling jumps straight to the end or the start of the row; one-finger flings fall
	 * through to normal handling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (velocityX < 0 && multiTouched && cardsContainer != null) {
			// jump to the end of the cards list
			scrollTo(cardsContainer.getWidth(), 0);
			return true;
		}
		else if (velocityX > 0 && multiTouched) {
			scrollTo(0, 0);
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Counts pulls beyond the left edge while cards are shown; with counter > 3 needed, the
		// fifth qualifying event triggers a refresh, and none follows within one second of the
		// last.
		if (showingCards && getScrollX() <= 0 && distanceX < 0) {
			if (stream != null && !StreamUpdater.isStreamUpdating(stream.getIdentifier()) && System.currentTimeMillis() - lastOverScrollUpdate > 1000) {
				if (overScrollCounter > 3) {
					lastOverScrollUpdate = System.currentTimeMillis();
					overScrollCounter = 0;
					ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, true, true);
				}
				else {
					++overScrollCounter;
				}
			}
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }
	
	/**
	 * The view's height is fixed to the stream's card height plus its top and bottom margins once
	 * a stream is bound.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (stream != null) {
			setMeasuredDimension(getMeasuredWidth(),
								 stream.getCardHeight(true) +
								 stream.getCardMarginTop(true) +
								 stream.getCardMarginBottom(true));
		}
	}
	
	/**
	 * Lets the owner swap in another stream when the refresh button on the empty view is pressed.
	 */
	public interface OnRefreshButtonPressListener {
		/**
		 * 
		 * @return Replacing stream or null to keep the current
		 */
		public Stream replaceStream(Stream oldStream);
	}
	
	public void setOnRefreshButtonPressListener(OnRefreshButtonPressListener listener) {
		this.onRefreshButtonPressListener = listener;
	}
}
