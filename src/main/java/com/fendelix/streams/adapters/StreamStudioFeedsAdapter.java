/*
 * Drives the stream-studio list for one stream. The list starts with fixed rows for the title,
 * colour and settings, followed by the stream's component feeds grouped under one header per
 * search term. update() stores the stream, regroups the feeds into sortedFeeds with
 * MiscUtil.sortStreamsBySearchTerms and calls createListItems(), which turns that map plus
 * expandedSearchTerms into listItems. A drag reorders listItems first and then reads sortedFeeds
 * back out of the rows, so the two structures must stay in step. Checkbox state lives in
 * checkedStreams and is reported through FeedsCallbackInterface, while colour, magic and
 * card-image changes are written to the stream and pushed with
 * ServiceApiStreams.setStreamProperties.
 */
package com.fendelix.streams.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.Versions;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SearchInStreamActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.activities.StreamStudioActivity;
import com.fendelix.streams.dialogs.StreamColorDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.ServiceApiUserAccounts;
import com.fendelix.streams.util.KeyValueStore;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List-Adapter for Feeds component in streamstudio.
 * Provided functionality is:
 * <ul> 
 * <li>Show all the feeds the stream has</li>
 * <li>Rearrange feeds by dragging them</li>
 * <li>Remove feeds from the stream</li>
 * <li>Set the color and name of the stream</li>
 * <li>Show and change the stream settings</li>
 * </ul>
 * For filtered streams, like search-feeds, category-heads are shown between the feeds.
 * Different search-terms (categories) can be collapsed by clicking on them and only the
 * feeds for certain search-term are shown. 
 */
public class StreamStudioFeedsAdapter extends AbstractStreamListAdapter {
	TouchListView listView;
	/**
	 * Entries are only put with true and are removed on uncheck, so the map size equals the number
	 * of checked rows. The key includes the search term, so the same feed listed under two terms
	 * is checked separately.
	 */
	public Map<String, Boolean> checkedStreams = new HashMap<String, Boolean>(); // Contains checked streams. Key is the identifier with search term, value is whether its checked

	private FeedsCallbackInterface feedsCallback = null;
	/**
	 * Maps identifier-plus-search-term to a stream id issued by the application. The map is
	 * created lazily on first use, so repeated previews of the same search-term feed reuse one
	 * wrapper id instead of drawing a new one each time.
	 */
	private HashMap<String, Long> searchFeedPreviewReplace = null;
	/**
	 * The stream being edited. update() sets it, and must run before any row is bound because
	 * createListItems() and every wrapper read it.
	 */
	private Stream stream = null;
	/**
	 * Insertion order is the display order of the groups, and the empty-string key holds feeds
	 * without a search term. The map is null when update() was given no feeds, which makes
	 * createListItems() show the no-feeds message.
	 */
	LinkedHashMap<String, List<Stream>> sortedFeeds = new LinkedHashMap<String, List<Stream>>(); // First key is the search-term, value is the list of stream for that term 
	/**
	 * A term missing from the map counts as collapsed; feed rows are created only for terms mapped
	 * to true.
	 */
	public Map<String, Boolean> expandedSearchTerms = new HashMap<String, Boolean>(); // For each search, this holds whether it is collapsed or expanded
	private boolean showUnfilteredFeeds = false;
	private boolean allowFeedMoving = false;
	
    /**
     * checkBoxClicked fires on every checkbox change, on setFeedsCallback and via
     * callCheckBoxCallback. streamModified fires when the magic setting is toggled.
     */
    public interface FeedsCallbackInterface {
    	void checkBoxClicked();
    	void streamModified();
    }
    
	public StreamStudioFeedsAdapter(AbstractBaseActivity activity, TouchListView listView) {
		super(activity);
		this.listView = listView;
		// A feed carrying a search term is swapped for a merged stream with that feed as its only
		// child, so the base adapter handles it like any merged stream. Other streams pass through
		// unchanged.
		setStreamReplacer(new AbstractStreamListAdapter.StreamReplaceInterface() {
			public Stream replaceStream(Stream stream) {
				if (stream.has("searchTerm")) {
					if (searchFeedPreviewReplace == null) {
						searchFeedPreviewReplace = new HashMap<String, Long>(); 
					}
					// Example: identifier feed-7 with term cats gives the key feed-7-cats, so the
					// same feed under another term gets its own wrapper id.
					String searchStreamIdent = stream.getIdentifier()+"-"+stream.get("searchTerm");
					long id;
					if (searchFeedPreviewReplace.containsKey(searchStreamIdent)) {
						id = searchFeedPreviewReplace.get(searchStreamIdent);
					} else {
						id = activity.getStreamsApplication().getNewStreamId();
						searchFeedPreviewReplace.put(searchStreamIdent, id);
					}
					// The wrapper's title is the feed's visible title with a leading !. Its feeds
					// property is computed after addChild so that the compressed list includes the
					// child.
					Stream rstream = new Stream(id, "merged", "!"+stream.getVisibleTitle(activity));
					rstream.addChild(stream);
					rstream.set("feeds", Stream.children2compressed(rstream.children));
					stream = rstream;
				} 
				return stream;
			}
		});
	}
	
	/**
	 * Rebuild list with new data
	 */
	public void update(Stream stream, List<Stream> feeds) {
		// The order of steps matters. The stream and both per-list maps are reset first. Search
		// terms are stamped onto the feeds before grouping so the sort sees them. Rows are created
		// only after the expansion state is settled.
		this.stream = stream;
		checkedStreams.clear();
		expandedSearchTerms.clear();
		// For a search feed, every incoming feed is tagged with the stream's feedSearchTerm, so
		// they all fall into one group.
		if (stream.isSearchFeed() && feeds != null) {
			for (Stream f: feeds) {
				f.set("searchTerm", stream.get("feedSearchTerm"));
			}
		}
		if (feeds == null) {
			sortedFeeds = null;
		} else {
			sortedFeeds = MiscUtil.sortStreamsBySearchTerms(feeds);
		}
		// Is the user allowed to move the feeds?
		allowFeedMoving = false;
		if (sortedFeeds != null && sortedFeeds.size() > 1 && !stream.isSearchFeed()) {
			allowFeedMoving = true;
		}
		// Auto-expand applies when there is one group only, or two groups where the unfiltered one
		// is empty. Example: keys "" with 0 feeds and cats with 4 feeds give size 2 with an empty
		// "" group, so both keys are marked expanded and the four cats feeds are listed without a
		// click.
		if (sortedFeeds != null && (sortedFeeds.size() == 1 || (sortedFeeds.size() == 2 && sortedFeeds.containsKey("") && sortedFeeds.get("").size() == 0))) { // When there is only one search-term, always expand it
			for (String s : sortedFeeds.keySet()) {
				expandedSearchTerms.put(s, true);
			}
		}
		createListItems(); // Fill list with new data
		super.update();
	}

	// Get all the checked streams
	public List<Stream> getCheckedFeeds() {
		// Walks the groups in display order and collects every checked feed into a new list.
		// Collapsed groups are included because it reads sortedFeeds rather than the rows.
		List<Stream> checkedFeeds = new LinkedList<Stream>();
		for (List<Stream> feeds : sortedFeeds.values()) {
			for (Iterator<Stream> itr = feeds.iterator();itr.hasNext();) {
				Stream feed = itr.next();
				// The containsKey test guards the unboxing of get, which would fail on a missing
				// key.
				if (checkedStreams.containsKey(feed.getIdentifierWithSearchTerm()) && checkedStreams.get(feed.getIdentifierWithSearchTerm())) {
					checkedFeeds.add(feed);
				}
			}
		}
		return checkedFeeds;
	}
	
	/**
	 * Remove a stream from the list. The stream is only removed from the listview here.
	 */
	public void removeFeed(String feedIdent) {
		// feedIdent is compared with getIdentifierWithSearchTerm, so only the entry under the
		// matching term goes. Every match in every group is removed, along with its checked mark
		// so the counts stay right. The iterator's remove avoids a ConcurrentModificationException
		// during the loop.
		for (List<Stream> feeds : sortedFeeds.values()) {
			for (Iterator<Stream> itr = feeds.iterator();itr.hasNext();) {
				Stream feed = itr.next();
				if (feed.getIdentifierWithSearchTerm().equals(feedIdent)) {
					itr.remove();
					checkedStreams.remove(feed.getIdentifierWithSearchTerm());
				}
			}
		}
		// Rows are rebuilt from the edited map before the inherited update() runs.
		createListItems();
		update();
	}
	
	/**
	 * Applies a drag, where from and to are positions in listItems, counting the fixed rows above
	 * the feeds. The row is moved, the groups are read back from the new row order, and the rows
	 * are recreated from the groups so headers and feeds are laid out in their usual form again.
	 */
	public void movedStream(int from, int to) {
		synchronized (listItems) {    			
			AbstractListItem item = listItems.remove(from);
			listItems.add(to,item);
			
			// Reading the groups back is what makes the move last. Recreating the rows without
			// this step would restore the old order.
			listItemsToSortedFeeds();
		}
		createListItems(); // Fill list with new data
		update();
	}

	/**
	 * Get all feeds
	 */
	public List<Stream> getFeeds() {
		// Flattens every group in display order into a new list, including collapsed groups whose
		// feeds have no rows.
		List<Stream> allFeeds = new LinkedList<Stream>();
		for (List<Stream> feeds : sortedFeeds.values()) {
			for (Iterator<Stream> itr = feeds.iterator();itr.hasNext();) {
				allFeeds.add(itr.next());
			}
		}
		return allFeeds;
	}
	
	/**
	 * Generate list-items from the sortedFeeds map. Dependent on what type of stream this is it
	 * will also display different headers.
	 */
	private void createListItems() {
		// Rows are collected in a local list and assigned to the field only at the end, so the
		// field is only ever replaced by a complete list.
		List<AbstractListItem> listItems = new ArrayList<AbstractStreamListAdapter.AbstractListItem>();
		ActionBarSpacerListItem actionBarSpacer = new ActionBarSpacerListItem(this);
		// The fixed part always comes in this order: action-bar spacer, stream-title header and
		// rename row, a spacer created with 5, then the colour header and colour row.
		listItems.add(actionBarSpacer);
		
		// Stream settings
		CategoryHeaderListItem header = new CategoryHeaderListItem(this, activity.getString(R.string.stream_prefs_stream_title));
		listItems.add(header);
		RenameStreamListItem renameStreamItem = new RenameStreamListItem(this);
		listItems.add(renameStreamItem);
		
		SpacerListItem spacer = new SpacerListItem(this, 5);
		listItems.add(spacer);
		
		// List selection color
		CategoryHeaderListItem colorHeader = new CategoryHeaderListItem(this, activity.getString(R.string.stream_prefs_bar_color_title));
		listItems.add(colorHeader);
		ColorListItem colorItem = new ColorListItem(this);
		listItems.add(colorItem);

		// Stream settings
		if (!stream.type.equals("twitter") && !stream.type.equals("linkedin")) {
			// Twitter and LinkedIn streams get no settings section; SettingsListItem also hides
			// its card-image option for these two types.
			header = new CategoryHeaderListItem(this, activity.getString(R.string.stream_prefs_title));
			listItems.add(header);
			SettingsListItem settingsItem = new SettingsListItem(this);
			listItems.add(settingsItem);
		}
		
		// Feed header
		if (stream.shouldHaveComponentFeeds()) {
			// Only streams that should have component feeds get the feeds section.
			header = new CategoryHeaderListItem(this, activity.getString(R.string.feededit_title));
			listItems.add(header);
			// A null map comes from update() receiving no feeds.
			if (sortedFeeds == null) {
				TextListItem errorItem = new TextListItem(this, activity.getString(R.string.feededit_error_no_feeds));
				errorItem.textSize = 22;
				errorItem.paddingLeftRight = 10;
				errorItem.paddingTopBottom = 5;
				listItems.add(errorItem);
			} else {
				for (Map.Entry<String, List<Stream>> filteredStreams : sortedFeeds.entrySet()) {
					// Header rules: a lone unfiltered group gets no header, so a plain stream
					// shows a flat list. An empty unfiltered group beside search groups gets none
					// either. Every other group gets a FilterListItem, flagged empty when it has
					// no feeds. Feeds of a headerless group still show when expanded, which
					// update() ensures in the single-group case.
					if (sortedFeeds.size() == 1 && filteredStreams.getKey().length() == 0) {}
					else if (filteredStreams.getKey().length() == 0 && filteredStreams.getValue().size() == 0) {}
					else  {
						FilterListItem headerItem = new FilterListItem(this, filteredStreams.getKey(), filteredStreams.getValue().size()==0);
						headerItem.paddingLeftRight = 3;
						headerItem.paddingTopBottom = 8;
						listItems.add(headerItem);
					}
					
					// Add all the streams for this filter/search feed
					if (expandedSearchTerms.containsKey(filteredStreams.getKey()) && expandedSearchTerms.get(filteredStreams.getKey())) {
						// The loop variable shadows the stream field here, so each FeedListItem
						// gets the feed, not the edited stream.
						for (Stream stream : filteredStreams.getValue()) {
							FeedListItem listItem = new FeedListItem(this,stream);
							listItems.add(listItem);
						}
					}	
				}
			}
		}
		// A blank row with top and bottom padding of 20 always ends the list.
		AbstractListItem blank = new TextListItem(this, "");
		blank.paddingTopBottom = 20;
		listItems.add(blank);
		
		this.listItems = listItems;
	}
	
	// Create sortedFeed arrays based on listItems
	private void listItemsToSortedFeeds() {
		// Make sure the list has content
		if (listItems.size() == 0) {
			// An empty row list carries no order to read back, so the groups are left as they are.
			return;
		}
		synchronized (sortedFeeds) {
			// Reset streams belonging to a tag
			for (Map.Entry<String, List<Stream>> e : sortedFeeds.entrySet()) {
				// Only expanded groups are emptied. Their feeds all exist as rows and are re-added
				// below, while collapsed groups have no feed rows and must keep their lists.
				if (expandedSearchTerms.containsKey(e.getKey()) && expandedSearchTerms.get(e.getKey()) && e.getValue() != null) {
					e.getValue().clear();
				}
			}
			// Create it
			String searchTerm = "";
			// A single pass: each FilterListItem sets the current term, and each following
			// FeedListItem joins that term's group. Feeds before the first header go to the empty
			// term, which covers the headerless single-group layout. Example: rows [cats header,
			// A, dogs header, B, C], after B was dragged below the dogs header, give cats=[A] and
			// dogs=[B, C], and B's searchTerm becomes dogs.
			for (AbstractListItem listItem : listItems) {
				if (listItem instanceof FilterListItem) {
					searchTerm = ((FilterListItem)listItem).filter;
				} else if (listItem instanceof FeedListItem) {
					if (!sortedFeeds.containsKey(searchTerm)) {
						sortedFeeds.put(searchTerm, new LinkedList<Stream>());
					}
					// The unfiltered group stores a null searchTerm rather than an empty string,
					// so a feed dragged out of a search group loses its term.
					if (searchTerm.equals("")) {
						((FeedListItem)listItem).stream.set("searchTerm", null);
					} else {
						((FeedListItem)listItem).stream.set("searchTerm", searchTerm);
					}
					sortedFeeds.get(searchTerm).add(((FeedListItem)listItem).stream);
				}
			}
		}
	}

	/**
	 * Provide a callback which gets fired when a stream checkbox has been clicked or changed
	 */
	public void setFeedsCallback(FeedsCallbackInterface feedsCallback) {
		// The new callback is fired once right away so the caller can sync its UI with the current
		// selection.
		this.feedsCallback = feedsCallback;
		if (feedsCallback != null) {
			feedsCallback.checkBoxClicked();
		}
	}
	
	public void callCheckBoxCallback() {
		if (feedsCallback != null) {
			feedsCallback.checkBoxClicked();
		}
	}
	
	public Stream getStream(int position) {
		// position indexes the full row list, so header, settings and spacer rows return null.
		AbstractListItem listItem = listItems.get(position);
		return listItem != null && listItem instanceof FeedListItem ? ((FeedListItem)listItem).stream : null;
	}
	
	public boolean streamMergeable(String identifier) {
		// Whether a stream is mergeable is decided only by the identifier's prefix.
		return identifier.startsWith("feed-") || identifier.startsWith("merged-") || identifier.startsWith("tag-");
	}
	
	public int getSelectedAndMergeableStreamsCount() { 
		int c = 0;
		// Counts checked entries whose key passes streamMergeable.
		for (Map.Entry<String, Boolean> e : checkedStreams.entrySet()) {
			if (e.getValue() && streamMergeable(e.getKey())) {
				c++;
			}
		}
		return c;
	}
	
	public int getSelectedAndDeletableStreamsCount() { 
		return checkedStreams.size();
	}
	
	public int getAllSelectedStreamsCount() { 
		return checkedStreams.size();
	}
	
	//****** Listitems & listviewwrappers ******//
	
	public class ColorListItem extends AbstractListItem {
		AbstractStreamListAdapter adapter;
		public ColorListItem(AbstractStreamListAdapter listAdapter) {
			adapter = listAdapter;
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			// Builds the colour picker row: a horizontally scrolling strip of swatches, one per
			// used entry in colors. The current colour carries a tick, and a rainbow button opens
			// the full colour dialog.
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				int originalColor;
				int buttonPadding;
				// Width of one swatch including padding. fillColorArray() sets it from the
				// density, and setListItem() then overwrites it with the spread width.
				int buttonSize;
				// Number of used entries in colors; slots at or beyond this index are ignored.
				int colorCount;
				int[] colors;
				LinearLayout linear;
				View.OnClickListener onColorClickListener;
				// Screen width at the last bind. A value of 0 means the wrapper has not been bound
				// yet, so the first bind does not refill.
				int lastResX = 0;
				String lastStream = null; // Store the last identifier of the stream. If this is not the same as the current, we can assume something changed in the order of the streams
				
				@Override
				public View inflate() {
					// The strip is built once per wrapper; swatches are added in setListItem().
					linear = new LinearLayout(StreamStudioFeedsAdapter.this.activity);
					linear.setOrientation(LinearLayout.HORIZONTAL);
					
					// Filled here so that buttonSize and colors exist before the first
					// setListItem().
					fillColorArray();
					
					onColorClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Swatch tags hold the colour as an Integer. The ticked current colour
							// has no tag and no listener, so clicking it does nothing.
							if (v.getTag() != null && v.getTag() instanceof Integer) {
								final int color = (Integer)v.getTag();
								
								// Rainbow color, so show the color selection
								if (color == 0) {
									// The dialog starts from the stream's current colour. Its
									// result is applied on the UI thread because it changes views
									// and the adapter.
									StreamColorDialog.OnColorSelectedListener onColorSelectedListener  = new StreamColorDialog.OnColorSelectedListener() {
										@Override
										public void colorSelected(final int color) {
											StreamStudioFeedsAdapter.this.activity.runOnUiThread(new Runnable(){
												@Override
												public void run() {
													setStreamColor(color, true);
												}
											});
										}
									};
									StreamColorDialog.newInstance(
											stream.getVisibleTitle(StreamStudioFeedsAdapter.this.activity),
											stream.getPrefsTitleColor(), 
											onColorSelectedListener
									).show(StreamStudioFeedsAdapter.this.activity.getSupportFragmentManager(), "dialog");
								} 
								// Preset color
								else  {
									// Preset swatches are applied without a refill, since their
									// colour is already in the array.
									setStreamColor(color, false);
								}
							}		
						}
					};
					
					HorizontalScrollView scrollView = new HorizontalScrollView(StreamStudioFeedsAdapter.this.activity);
					scrollView.addView(linear);
					scrollView.setHorizontalScrollBarEnabled(false);
					// The scroll view becomes the wrapper's view, which fillColorArray() scrolls
					// back to the left.
					view = scrollView;
					return scrollView;
				}
				
				// Applies a colour: stores it on the stream as a string, pushes the stream
				// properties, optionally rebuilds the palette, redraws, reports the settings
				// change, then updates the stored history. fillArray is true only for dialog
				// colours, which may not be in the palette yet.
				private void setStreamColor(int color, boolean fillArray) {
					stream.set("titleColor", color + "");
					
					ServiceApiStreams.setStreamProperties(StreamStudioFeedsAdapter.this.activity.getServiceApi(), stream);
					
					if (fillArray) {
						fillColorArray();
					}
					adapter.notifyDataSetChanged();
					
					ServiceApiUserAccounts.streamSettingsChanged(StreamStudioFeedsAdapter.this.activity.getServiceApi(), stream);
					
					// Add the new color to the color history
					// Add a history of up to 20 colors for which we will display on the color selection
					JSONArray colorHistoryJson = KeyValueStore.getJsonArray("colorHistory");
					if (colorHistoryJson == null) {
						colorHistoryJson = new JSONArray();
					}
					// Example: history [A, B, C] with new colour B gives [B, A, C]. Picking the
					// default colour D gives [A, B, C] with D left out. At most 20 entries are
					// kept, counting the new one.
					JSONArray newColorHistoryJson = new JSONArray(); // Copy over the color history to remove duplicates and cap to 20 entries
					if (color != Versions.defaultStreamColour) { // The default color is always shown, so keep it out of the history
						newColorHistoryJson.put(color); // Remember that the last selected color should be the first one on the list
					}
					for (int i = 0; i < colorHistoryJson.length() && newColorHistoryJson.length() < 20; i++) {
						try {
							// Entries that cannot be read as an int throw JSONException and are
							// left out of the new history.
							if (colorHistoryJson.getInt(i) != color) { // Skip duplicates of the new color
								newColorHistoryJson.put(colorHistoryJson.getInt(i));
							}
						} catch (JSONException e) {}
					}
					// An empty result leaves the stored history untouched, as when the default
					// colour is picked and there is no prior history.
					if (newColorHistoryJson.length() > 0) {
						KeyValueStore.set("colorHistory", newColorHistoryJson);
					}
				}
				
				// Checks only the first size entries, the ones filled so far, and returns false
				// while the array is not allocated.
				private boolean inColors(int color, int size) {
					if (colors != null) { // Use array
						for (int i = 0; i < size; i++) {
							if (colors[i] == color) return true;
						}
					}
					return false;
				}
				
				// Fill colors-array with recently used colors and colors of streams the user uses.
				private void fillColorArray() {
					// Palette order: default colour, the stream's current colour, recent colours
					// up to half the capacity, custom colours of the user's streams, then fixed
					// fallbacks; any colour already present is skipped. Example at density 2 on a
					// screen 1080 pixels wide: padding is 10, buttonSize is 60+20=80, 1080/80=13
					// buttons fit per width, so capacity is (13-1)*3=36 and the history stops at
					// 18 entries.
					originalColor = stream.getPrefsTitleColor();
					buttonPadding = (int)(5*Settings.resDensity);
					buttonSize = (int)(30*Settings.resDensity)+buttonPadding*2;
					final int colorSize = (MiscUtil.getResolutionX(activity)/buttonSize-1)*3;
					colors = new int[colorSize+1];
					colors[0] = Versions.defaultStreamColour;
					colorCount = 1;
					if (!inColors(originalColor, colorCount)) {
						colors[colorCount++] = originalColor; // The current color follows the default color
					}
					// Add the recently used colors
					JSONArray colorHistoryJson = KeyValueStore.getJsonArray("colorHistory");
					if (colorHistoryJson != null) {
						// The history loop stops at half the capacity so the later sources still
						// get room.
						for (int i = 0; i < colorHistoryJson.length() && colorCount < colorSize/2; i++) {
							try {
								if (!inColors(colorHistoryJson.getInt(i), colorCount)) {
									colors[colorCount++] = colorHistoryJson.getInt(i);
								}
							} catch (JSONException e) {}
						}
					}
					// Add the custom colors of the user's streams
					for (int i = 0; i < StreamsApplication.getStreams().size() && colorCount < colorSize; i++) {
						Stream colorStream = StreamsApplication.getStreams().get(i);
						// Only streams whose two getPrefsTitleColor variants differ contribute,
						// and the colour added is the one returned for false.
						if (colorStream != null && colorStream.getPrefsTitleColor(true) != colorStream.getPrefsTitleColor(false) &&
								!inColors(colorStream.getPrefsTitleColor(false), colorCount)) {
							colors[colorCount++] = colorStream.getPrefsTitleColor(false);
						}
					}
					// Add some hardcoded colors
					int[] fallbackColors = new int[] {0xffff0000,0xffffff00,0xff3333ff,0xff00ff00,0xffffac00,0xfff200ff,0xff00fff6};
					for (int i = 0; i < fallbackColors.length && colorCount < colorSize; i++) {
						if (!inColors(fallbackColors[i], colorCount)) {
							colors[colorCount++] = fallbackColors[i];
						}
					}
					// A refill resets the scroll so the strip starts at the default colour.
					if (view != null) { // Scroll to left
						view.scrollTo(0, 0);
					}
				}
				
				@Override
				public void setListItem(
						AbstractListItem newListItem) {
					super.setListItem(newListItem);
					// Swatches are rebuilt from scratch on every bind, since the wrapper's view
					// may be bound again after the stream or colour changed.
					linear.removeAllViews();
					
					int currentColor = stream.getPrefsTitleColor();
					int rainbowButtonPos = 0;
					int newResX = MiscUtil.getResolutionX(StreamStudioFeedsAdapter.this.activity);
					// The palette is refilled when the width has changed since the last bind or
					// when the stream identifier differs. The first bind relies on the fill done
					// in inflate().
					if ((lastResX != 0 && lastResX != newResX) || (lastStream != null && !lastStream.equals(stream.getIdentifier()))) { // If the resolution has changed we probably have a new orientation. Refill the arrays
						fillColorArray();
					}
					lastResX = newResX;
					lastStream = stream.getIdentifier();
					// Index of the rainbow button, the last slot of the first screen width. With
					// 13 buttons per width it is 12, so swatches 0 to 11 come first.
					rainbowButtonPos = newResX/buttonSize-1;
				
					// Divides the width evenly among the buttons that fit, capped at 40dp.
					// Example: 1080/(1080/80)=1080/13=83, capped to 80 at density 2. The new value
					// is also the divisor used for the next bind's rainbow position.
					buttonSize = Math.min(MiscUtil.getResolutionX(StreamStudioFeedsAdapter.this.activity)/(newResX/buttonSize), (int)(40*Settings.resDensity)); // Spread the buttons over the width, at most 40dp each
					int topBottomPadding = ((int)(8*Settings.resDensity)+buttonPadding);
					// The height is the swatch minus its side padding plus the larger top and
					// bottom padding, which works out to buttonSize plus 16dp.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize, buttonSize-buttonPadding*2+topBottomPadding*2);
					boolean shownRainbowButton = false;
					for (int i = 0; i < colorCount;i++) {
						ImageView colorView = new ImageView(StreamStudioFeedsAdapter.this.activity);							
						GradientDrawable colorDrawable = UiUtil.createStreamHeaderDrawable(colors[i], stream);	
						colorDrawable.setCornerRadius((int)(3*Settings.resDensity));	

						colorView.setImageDrawable(colorDrawable);
						// The current colour is wrapped in a RelativeLayout so the tick image can
						// sit on top of the swatch at the same size.
						if (colors[i] == currentColor) {
							// Show tick when the color is currently selected
							RelativeLayout tickWrapper = new RelativeLayout(StreamStudioFeedsAdapter.this.activity);
							tickWrapper.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
							
							colorView.setLayoutParams(lp);
							tickWrapper.addView(colorView);
							ImageView tickIcon = new ImageView(StreamStudioFeedsAdapter.this.activity);
							RelativeLayout.LayoutParams lpTick = new RelativeLayout.LayoutParams(buttonSize, buttonSize-buttonPadding*2+topBottomPadding*2);
							tickIcon.setImageResource(R.drawable.boarding_selected);
							tickIcon.setLayoutParams(lpTick);
							tickWrapper.addView(tickIcon);
							
							tickWrapper.setLayoutParams(lp);
							tickWrapper.setPadding(buttonPadding, topBottomPadding, buttonPadding, topBottomPadding);
							linear.addView(tickWrapper);
						} else {
							colorView.setLayoutParams(lp);
							colorView.setTag(colors[i]);
							colorView.setOnClickListener(onColorClickListener);
							colorView.setPadding(buttonPadding, topBottomPadding, buttonPadding, topBottomPadding);
							linear.addView(colorView);
						}
						// The rainbow button goes after the swatch at index rainbowButtonPos-1, or
						// after the last swatch if the palette is shorter, and is added only once.
						if ((i+1 == rainbowButtonPos || i == colorCount-1) && !shownRainbowButton) {
							ImageView rainbowColorView = new ImageView(StreamStudioFeedsAdapter.this.activity);
							rainbowColorView.setImageResource(R.drawable.rainbow_button);
							rainbowColorView.setLayoutParams(lp);
							// Tag 0 is the value the click listener treats as the rainbow button.
							rainbowColorView.setTag(0);
							rainbowColorView.setOnClickListener(onColorClickListener);
							rainbowColorView.setPadding(buttonPadding, topBottomPadding, buttonPadding, topBottomPadding);
							linear.addView(rainbowColorView);
							shownRainbowButton = true;
						}
					}
				}
			};
		}
	}	
	/**
	 * Row showing the stream title. Editing happens in SimpleTextEditActivity, started with
	 * request code REQUEST_POPUP_CHANGE_TITLE.
	 */
	public class RenameStreamListItem extends AbstractListItem {
		AbstractStreamListAdapter adapter;
		public RenameStreamListItem(AbstractStreamListAdapter listAdapter) {
			adapter = listAdapter;
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				private RenameStreamListItem listItem = null;
				EditText editTextView;

				@Override
				public View inflate() {
					view = StreamStudioFeedsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_studio_rename_stream, null, false);
					editTextView = (EditText) view.findViewById(R.id.listitem_edit);					
					return view;
				}

				@Override
				public void setListItem(
						AbstractListItem newListItem) {
					super.setListItem(newListItem);

					editTextView.setText(stream.getVisibleTitle(StreamStudioFeedsAdapter.this.activity));
					// The field is made non-focusable so a tap never opens the keyboard and
					// reaches the click listener instead.
					editTextView.setFocusable(false);
					editTextView.setFocusableInTouchMode(false);
					
					editTextView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Open rename dialog
							Intent i = SimpleTextEditActivity.createIntent(
								StreamStudioFeedsAdapter.this.activity,
	                			stream.getIdentifier(),
	                			StreamStudioFeedsAdapter.this.activity.getString(R.string.feededit_dialog_changetitle_title), 
	                			stream.getVisibleTitle(StreamStudioFeedsAdapter.this.activity), 
	                			0);
		                    i.putExtra("lines", 1);
		                    StreamStudioFeedsAdapter.this.activity.startActivityForResult(i, StreamStudioActivity.REQUEST_POPUP_CHANGE_TITLE);
						}
						
					});
				}
				
			};
		}	
	}
	
	/**
	 * Row with the per-stream switches: the magic option for tag and merged streams, and the
	 * card-image option for every type except twitter and linkedin. Each change is written to the
	 * stream and pushed with setStreamProperties.
	 */
	public class SettingsListItem extends AbstractListItem {
		AbstractStreamListAdapter adapter;
		public SettingsListItem(AbstractStreamListAdapter listAdapter) {
			adapter = listAdapter;
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {

				CompoundButton magicCheckBox;
				CheckBox showCardImageCheckBox;

				@Override
				public View inflate() {
					view = StreamStudioFeedsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_studio_settings, null, false);
					magicCheckBox = (CompoundButton) view.findViewById(R.id.listitem_fendelix_magic_checkbox);
					showCardImageCheckBox = (CheckBox) view.findViewById(R.id.fragment_studio_prefs_cardimage_checkbox);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem newListItem) {
					super.setListItem(newListItem);

					// Visibility is set in both branches because the same view may be bound again
					// for a different stream.
					if (!(stream.isTag() || stream.isMerged())) { // Only show the magic setting if its tag/merged stream
						view.findViewById(R.id.studio_settings_taptumagic_wrapper).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.studio_settings_taptumagic_wrapper).setVisibility(View.VISIBLE);
						if (stream.isBiasingEnabled()) {
							magicCheckBox.setChecked(true);
						} else {
							magicCheckBox.setChecked(false);
						}

						updateMagicDescription();

						// A toggle updates the stream, pushes it, tells the feeds callback that
						// the stream was modified, refreshes the description and reports the
						// settings change.
						magicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								stream.setBiasingEnabled(isChecked);
								ServiceApiStreams.setStreamProperties(StreamStudioFeedsAdapter.this.activity.getServiceApi(), stream);
								if (feedsCallback != null) {
									feedsCallback.streamModified();
								}

								updateMagicDescription();
								ServiceApiUserAccounts.streamSettingsChanged(StreamStudioFeedsAdapter.this.activity.getServiceApi(), stream);
							}
						});

						// Tapping anywhere on the wrapper flips the checkbox, which goes through
						// the listener above.
						view.findViewById(R.id.studio_settings_taptumagic_wrapper).setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								magicCheckBox.setChecked(!magicCheckBox.isChecked());
							}
						});
					}

					if (stream.type.equals("twitter") || stream.type.equals("linkedin")) {
						view.findViewById(R.id.studio_settings_cardimage_wrapper).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.studio_settings_cardimage_wrapper).setVisibility(View.VISIBLE);
						
						// The initial state comes from the stream. The listener below compares
						// before writing, so a setChecked that matches the stored value pushes
						// nothing.
						showCardImageCheckBox.setChecked(stream.getPrefsShowCardImages());
						View.OnClickListener cardImageListener = new View.OnClickListener() {
							public void onClick(View view) {
								showCardImageCheckBox.toggle();
							}
						};
						view.findViewById(R.id.studio_settings_cardimage_wrapper).setOnClickListener(cardImageListener);

						showCardImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (stream.getPrefsShowCardImages() != isChecked) {
									stream.setPrefsShowCardImages(isChecked);
									ServiceApiStreams.setStreamProperties(StreamStudioFeedsAdapter.this.activity.getServiceApi(), stream);
									// Unlike the magic toggle, card-image changes also fire
									// EVENT_STREAM_CONFIG_CHANGE for this stream's identifier.
									StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_STREAM_CONFIG_CHANGE, stream.getIdentifier());
								}
							}
						});
					}
				}

				// Reads the checkbox through the view rather than the field, and must run after
				// the checked state has been set.
				private void updateMagicDescription() {
					CompoundButton checkbox = (CompoundButton) view.findViewById(R.id.listitem_fendelix_magic_checkbox);
					TextView description = (TextView) view.findViewById(R.id.listitem_fendelix_magic_description);
					if (checkbox.isChecked()) {
						description.setText(activity.getString(R.string.fendelix_magic_description_on));
					} else {
						description.setText(activity.getString(R.string.fendelix_magic_description_off));
					}
				}
			};
		}	
	}
	
	/**
	 * Section title row. The text is fixed at construction and copied into the view on each bind.
	 */
	public class CategoryHeaderListItem extends AbstractListItem {
		public String text;
		AbstractStreamListAdapter adapter;
		public CategoryHeaderListItem(AbstractStreamListAdapter listAdapter, String text) {
			this.text = text;
			adapter = listAdapter;
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {

				@Override
				public View inflate() {
					view = StreamStudioFeedsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_studio_category_header, null, false);
					view.findViewById(R.id.listitem_seperator_line).setBackgroundColor(activity.getResources().getColor(R.color.seperator_line));
					return view;
				}

				@Override
				public void setListItem(AbstractListItem newListItem) {
					super.setListItem(newListItem);

					CategoryHeaderListItem listItem = (CategoryHeaderListItem)newListItem;
					TextView textView = (TextView) view.findViewById(R.id.listitem_header);
					textView.setText(listItem.text);
				}
			};
		}	
	}
	
	// Normal layout for a feed
	public class FeedListItem extends AbstractSimpleStreamListItem {
		/**
		 * Feed row with a checkbox; FeedListItemViewWrapper binds it and tracks the checked state.
		 */
		public FeedListItem(StreamStudioFeedsAdapter listAdapter, Stream stream) {
			super(listAdapter, stream);
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new FeedListItemViewWrapper(adapter);
		}
		
		/**
		 * Tapping the row toggles its checkbox, and the wrapper's listener then updates
		 * checkedStreams and the callback.
		 */
		@Override
		public void onClick(View view) {
			((CheckBox)view.findViewById(R.id.listitem_simple_stream_checkbox)).setChecked(!((CheckBox)view.findViewById(R.id.listitem_simple_stream_checkbox)).isChecked());
		}
		
		@Override
		public boolean onLongClick(View view) {
			// A long press opens a preview of the feed with request code 100.
			Intent i = StreamPreviewActivity.createIntent(StreamStudioFeedsAdapter.this.activity, stream);
			StreamStudioFeedsAdapter.this.activity.startActivityForResult(i, 100);
			return true;
		}
	}	
	
	// Custom layout for a feed with a move handler and a listener on the checkbox
	public class FeedListItemViewWrapper extends AbstractSimpleStreamViewWrapper {
		/**
		 * Row index at the last bind, passed to the list view when a drag starts.
		 */
		int position = 0;
		/**
		 * Null until the first bind; the checkbox listener uses this to ignore changes made before
		 * a feed is attached.
		 */
		Stream feed = null;
		
		public FeedListItemViewWrapper(AbstractStreamListAdapter listAdapter) {
			super(listAdapter);
		}
		
		@Override
		public View inflate() {
			// The checkbox listener is added once per inflated view and reads the feed field when
			// the event fires, so it follows whatever feed the view is bound to.
			View newView = super.inflate();
			((CheckBox)view.findViewById(R.id.listitem_simple_stream_checkbox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (feed != null) {
						if (isChecked) {
							checkedStreams.put(feed.getIdentifierWithSearchTerm(),true);
						} else {
							checkedStreams.remove(feed.getIdentifierWithSearchTerm());
						}
						if (feedsCallback != null) {
							feedsCallback.checkBoxClicked();
						}
					}
				}
			});

			return newView;
		}
		
		@Override
		public void setListItem(AbstractListItem newListItem, int newPosition) {
			super.setListItem(newListItem, newPosition);
			this.position = newPosition;
			// feed is assigned before setChecked below, so any state change there is recorded
			// under the new feed's key.
			feed = ((FeedListItem)listItem).stream;
			// The colour code shown is the edited stream's, not the feed's.
			showColorCode(StreamStudioFeedsAdapter.this.stream);
			showCheckBox(true);
			// The checked state is restored from checkedStreams because a view can be bound to
			// different feeds.
			checkBoxView.setChecked(checkedStreams.containsKey(feed.getIdentifierWithSearchTerm()));
			
			String title = feed.getVisibleTitle(activity);
			// A feed with no title shows "-" and its fendelix identifier as the description.
			if (title == null || title.equals("")) {
				titleTextView.setText("-");
				descriptionTextView.setVisibility(View.VISIBLE);
				descriptionTextView.setText(feed.getFendelixIdentifier());
			} else {
				descriptionTextView.setVisibility(View.GONE);
				titleTextView.setText(feed.getVisibleTitle(activity));
			}
			
			// If this is a search stream, allow changing the order
			if (StreamStudioFeedsAdapter.this.stream.isSearch()) {
				// Drag handles appear only for search streams.
				showMoveHandler(true);
			} else {
				showMoveHandler(false);
			}
			// Events for dragging the row
			view.findViewById(R.id.listitem_simple_stream_move_anchor).setOnTouchListener(new View.OnTouchListener() {
	    		@Override
	    		public boolean onTouch(View v, MotionEvent event) {  // Let the touchlistener know it should move this item
	    			// The touch on the anchor is passed to the list view together with this row's
	    			// view and bound position.
	    			return listView.dragOrDropView(view, position, event);
	    		}
			});
		}
	}	
	
	// Used for separating feeds into sub-categories, one per search term
	public class FilterListItem extends AbstractListItem {
		boolean empty;
		/**
		 * The search term this header groups; the empty string marks unfiltered feeds.
		 */
		public String filter;
		AbstractStreamListAdapter adapter;
		public FilterListItem(AbstractStreamListAdapter listAdapter, String filter, boolean empty) {
			adapter = listAdapter;
			this.filter = filter;
			this.empty = empty;
		}	
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {

				@Override
				public View inflate() {
					view = StreamStudioFeedsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_filter, null, false);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem newListItem) {
					super.setListItem(newListItem);

					// The empty term shows the unfiltered label. Any other term shows the search
					// label with $1 replaced by the term.
					String filter = ((FilterListItem)listItem).filter;
					if (filter.length() == 0) {
						((TextView)view.findViewById(R.id.listitem_filter_text)).setText(activity.getString(R.string.feededit_title_unfiltered));
					} else {
						((TextView)view.findViewById(R.id.listitem_filter_text)).setText(activity.getString(R.string.feededit_title_search).replace("$1", filter));
					}

					boolean expanded;
					if (expandedSearchTerms.get(filter) != null && expandedSearchTerms.get(filter)) { // Check whether this search term is expanded
						expanded = true;
					} else {
						expanded = false;
					}
					TextView description = (TextView)view.findViewById(R.id.listitem_filter_description);
					description.setVisibility(View.GONE);

					ImageButton button = (ImageButton)view.findViewById(R.id.listitem_filter_button);
					// The edit-search button is hidden for the unfiltered group, which has no term
					// to edit.
					if (filter.length() == 0) {
						button.setVisibility(View.GONE);
					} else {
						button.setVisibility(View.VISIBLE);
					}
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the search-in-stream screen for this term on the edited
							// stream, with request code REQUEST_POPUP_CHANGE_SEARCHTERM.
							activity.startActivityForResult(SearchInStreamActivity.createIntent(activity, SearchInStreamActivity.MODE_STREAMSTUDIO, stream, filter), StreamStudioActivity.REQUEST_POPUP_CHANGE_SEARCHTERM);
						}
					});
					applyPadding(view, listItem.paddingTopBottom,listItem.paddingLeftRight);

					ImageView expandButton = (ImageView)view.findViewById(R.id.listitem_filter_expand_button);
					if (expanded) {
						expandButton.setImageResource(R.drawable.cat_arrow_down);
					} else {
						expandButton.setImageResource(R.drawable.cat_arrow_right);
					}

					view.findViewById(R.id.listitem_filter_row).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Collapse or expand this search term
							String filter = ((FilterListItem)listItem).filter;
							// The term is re-read from the bound item at click time, so a reused
							// view toggles the group it currently shows. The list is then rebuilt
							// from sortedFeeds, which shows or hides that group's feeds.
							if (expandedSearchTerms.containsKey(filter) && expandedSearchTerms.get(filter)) {
								expandedSearchTerms.put(filter, false);
							} else {
								expandedSearchTerms.put(filter, true);
							}
							// Fill list with new data
							createListItems();
							update();
						}
					});
				}
			};
		}	
	}
}
