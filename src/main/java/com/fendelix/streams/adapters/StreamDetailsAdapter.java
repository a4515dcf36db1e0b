package com.fendelix.streams.adapters;

import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.util.LRUCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom adapter for the ViewPager of article detail views
 *
 */
public class StreamDetailsAdapter extends PagerAdapter implements DetailsAdapterCallbackInterface {
    private AbstractBaseActivity activity = null; // The activity associated with this adapter
    private Stream stream = null; // The stream that this adapter is associated with
    private StreamItems items = null; // Pointer to the parent's stream items
    private StreamItem currentItem = null; // Sticky reference to the currently selected item
    private StreamItem deletedItemHack = null; // Keep the item here for smooth UI
    private boolean hideReadArticles = false; // Don't show items that have already been read

    /* LRUCache of full items */
    private LRUCache<Long, StreamItem> fullItemCache = new LRUCache<Long, StreamItem>(10);
    private HashMap<Long, LinearLayout> viewHolderCache = new HashMap<Long, LinearLayout>(); // Cache for Viewholders
    private HashMap<Long, StreamItem> currentRelatedItem = new HashMap<Long, StreamItem>(); // Cache for current related article
    private List<Long> visibleItemIds = new ArrayList<Long>(); // List of viewable items ids in this gallery

    public StreamDetailsAdapter(AbstractBaseActivity activity, Stream stream, StreamItems items, long startItemId, boolean hideReadArticles) {
        this.activity = activity;
        this.stream = stream;
        this.hideReadArticles = hideReadArticles;
        setItems(items);
        // setItems runs before the current item is set, so it starts no prefetch here. Prefetching
        // begins once pages are instantiated.
        if (items.contains(startItemId)) {
            setCurrentStreamItem(items.get(startItemId));
        }

        update(false);
    }

    public void setItems(StreamItems items) {
        this.items = items;

        // Invalidate Fullitem cache if it's a social stream/bookmark
        if (stream.isSocial() || stream.isBookmarks()) {
            // Social and bookmark streams drop every cached full item each time a new item set
            // arrives.
            fullItemCache.clear();
        }

        // Prefetch full items around the current item
        if (items != null && currentItem!=null && items.contains(currentItem.id)) {
            prefetchFullItems(items.getPosition(currentItem.id), 3);
        }
    }

    public void setCurrentStreamItem(StreamItem currentItem) {
        this.currentItem = currentItem;
        // Moving to another item drops the kept deleted item, so it only lingers while it is still
        // current. currentItem must not be null while an item is kept.
        if (deletedItemHack != null && deletedItemHack.id != currentItem.id) {
            deletedItemHack = null;
        }
    }

    /**
     * Keep this items to be shown
     *
     * @param streamItem
     */
    public void setDeletedItemHack(StreamItem streamItem) {
        deletedItemHack = streamItem;
    }

    public boolean isDeletedItemHack(StreamItem streamItem) {
        return deletedItemHack != null && deletedItemHack.id == streamItem.id;
    }

    public StreamItem getCurrentItem() {
        return currentItem;
    }

    private void prefetchFullItems(int position, int prefetchCountAhead) {
        HashMap<Long, Message> messages = null;

        // The range is inclusive, so a count of 3 covers four positions and a count of 0 covers
        // only the given one. Positions past the end give null and are skipped.
        for (int i = position; i <= position + prefetchCountAhead; i++) {
            StreamItem item = getStreamItem(i);

            if (item == null) {
                continue;
            } else if (fullItemCache.containsKey(item.id)) {
                continue;
            } else if (item.isFullItem()) {
                // If this stream item supports full items and fullItems is not disabled in
                // caching populate cache
                fullItemCache.put(item.id, item);
            } else {
                StreamItem fullitem = StreamItemCache.getStreamItem(stream.type, stream.id, item.id, true);
                if (fullitem != null) {
                    // This requires cache to support full items and that they
                    // are not disabled
                    fullItemCache.put(item.id, fullitem);

                    // Render this view if needed
                    renderView(fullitem);
                } else {
                    // Null value here means the UI is already awaiting fullItem
                    fullItemCache.put(item.id, null);

                    // The Handler is bound to the calling thread's Looper, so the reply is handled
                    // on that thread.
                    Message returnMessage = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            StreamItem fullitem = (StreamItem) message.obj;
                            if (fullitem != null) {
                                fullItemCache.put(fullitem.id, fullitem);

                                // Render this view if needed
                                renderView(fullitem);
                            }
                        }
                    }.obtainMessage();

                    // If this is the current item, perform immediately. Otherwise, batch
                    // it up.
                    if (currentItem != null && item.id == currentItem.id) {
                        ServiceApiStreamItem.getFullItem(
                                activity.getServiceApi(),
                                returnMessage,
                                stream,
                                item.id,
                                true);
                    } else {
                        if (messages == null) {
                            messages = new HashMap<Long, Message>();
                        }
                        messages.put(item.id, returnMessage);
                    }
                }
            }
        }

        // Run batched fullitem request
        if (messages != null) {
            // Requests for non-current items are sent only after the loop, in map order rather
            // than by position.
            for (Map.Entry<Long, Message> e : messages.entrySet()) {
                ServiceApiStreamItem.getFullItem(
                        activity.getServiceApi(),
                        e.getValue(),
                        stream,
                        e.getKey(),
                        true);
            }
        }
    }

    /**
     * Returns null when the position is out of range, or when the full item is not cached or still
     * pending.
     */
    public StreamItem getFullVisibleItem(int position) {
        StreamItem item = getStreamItem(position);
        if (item == null) {
            return null;
        } else if (currentRelatedItem.containsKey(item.id)) {
            // Expecting a related item
            return currentRelatedItem.get(item.id);
        } else {
            // Else try to use full Item
            return fullItemCache.get(getStreamItem(position).id);
        }
    }

    public StreamItem getCurrentVisibleItem() {
        if (currentItem == null) {
            return null;
        } else if (currentRelatedItem.containsKey(currentItem.id)) {
            // Expecting a related item
            return currentRelatedItem.get(currentItem.id);
        } else {
            // Else use the current item
            return currentItem;
        }
    }

    /**
     * Update the entire Adapter with new references of stream items
     *
     * @param invalidateViewCache
     */
    public void update(boolean invalidateViewCache) {
        // Collect ids of only visible items
        List<Long> visibleItemIds = new ArrayList<Long>();
        for (int i = 0; i < this.items.size(); i++) {
            StreamItem item = this.items.getAt(i);
            // An item stays visible if it is unread, if read articles are not hidden, or if it was
            // visible before this update. This keeps an article read while paging from dropping
            // out of the pager. The check reads the old list, so it must run before the assignment
            // below.
            if (!item.isRead(stream) || !hideReadArticles || this.visibleItemIds.contains(item.id)) {
                visibleItemIds.add(item.id);
            }
        }

        this.visibleItemIds = visibleItemIds;

        // Destroy views if needed
        if (invalidateViewCache) {
            // With holders cleared, instantiateItem creates fresh layouts for every page built
            // after this.
            viewHolderCache.clear();
        }

        // Redraw entire view
        notifyDataSetChanged();
    }

    public StreamItems getStreamItems() {
        return items;
    }

    public StreamItem getStreamItem(int position) {
        // The kept deleted item sits one slot past the last visible id. getCount and
        // getItemPosition count the same extra slot.
        if (deletedItemHack != null && position == visibleItemIds.size()) {
            // Requesting the deleted item hack
            return deletedItemHack;
        } else {
            // Regardless, always return items paged in visible ids
            return (position < 0 || position >= visibleItemIds.size()) ? null : items.get(visibleItemIds.get(position));
        }
    }

    public int getCount() {
        // Return the number of visible ids, plus the deleted item if kept
        return (deletedItemHack != null) ? visibleItemIds.size() + 1 : visibleItemIds.size();
    }

    public long getItemId(int position) {
        return getStreamItem(position).id;
    }

    public Object getItem(int position) {
        return getStreamItem(position);
    }

    public void renderView(StreamItem fullitem) {
        // Only pages that already have a holder are redrawn. A full item arriving for a page not
        // yet built is just cached and picked up when the page is instantiated.
        LinearLayout item_layout = viewHolderCache.get(fullitem.id);
        if (item_layout != null) {
            // Get the abstracted view to show for this item
            View view = Providers.getViewsProvider().getDetailsView(activity, this, stream, fullitem, item_layout);

            // Replace the view in this position
            item_layout.removeAllViews();
            item_layout.addView(view);
        }
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        StreamItem basicStreamItem = getStreamItem(position);
        if (basicStreamItem == null) {
            return null;
        }

        // First check if UI is in the ViewHolderCache or create new one
        LinearLayout item_layout = viewHolderCache.get(basicStreamItem.id);
        if (item_layout == null) {
            item_layout = new LinearLayout(activity);
            viewHolderCache.put(basicStreamItem.id, item_layout);
        }

        // Get the fullitem from cache
        StreamItem fullitem = null;
        if (!basicStreamItem.isFullItem()) {
            fullitem = fullItemCache.get(basicStreamItem.id);

            // Default to the original item
            if (fullitem == null) {
                fullitem = basicStreamItem;
            }
        } else {
            // Always assign full item if already a full item
            fullitem = basicStreamItem;
        }

        // Remove the current related view if it exists
        currentRelatedItem.remove(fullitem.id);

        // The current item is fetched on its own, since prefetchFullItems sends its request at
        // once. Other pages also prefetch the next three positions.
        if (currentItem != null && currentItem.id == fullitem.id) {
            // Only fetch this current item
            prefetchFullItems(position, 0);
        } else {
            // Prefetch others around this position
            prefetchFullItems(position, 3);
        }

        // If this item has a fullitem, render immediately
        if (fullitem.isFullItem()) {
            renderView(fullitem);
        }

        // Detach the holder from any previous parent
        if (item_layout.getParent() != null && item_layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) item_layout.getParent()).removeView(item_layout);
        }

        // Add the view always at the 0th position
        ((ViewPager) collection).addView(item_layout, 0);
        item_layout.setTag(fullitem.id);
        // The item id, boxed as a Long, is the page key. isViewFromObject matches it against the
        // holder's tag, and destroyItem and getItemPosition receive it back.
        return fullitem.id;
    }

    /**
     * Callback for Details View Adapter for when the user from a description view clicks an related article
     *
     * @param currentItem
     * @param relatedItem
     */
    public void onRelatedArticleOpen(StreamItem currentItem, StreamItem relatedItem) {
        // Passing the same item as current and related goes back to the article itself. Otherwise
        // the related item replaces it in getFullVisibleItem and getCurrentVisibleItem until the
        // page is instantiated again.
        if (currentItem.id == relatedItem.id) {
            // Remove it to show current article
            currentRelatedItem.remove(currentItem.id);
        } else {
            currentRelatedItem.put(currentItem.id, relatedItem);
        }
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void destroyItem(View collection, int position, Object itemid) {
        // We need to only remove items that no longer exist and have been destroyed
        Iterator<Map.Entry<Long, LinearLayout>> itr = this.viewHolderCache.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Long, LinearLayout> e = itr.next();
            // Only the holder for the destroyed page is removed from the pager and the cache, so
            // instantiating that page again builds a new holder.
            if (e.getKey().longValue() == ((Long) itemid).longValue()) {
                ((ViewPager) collection).removeView(e.getValue());
                itr.remove();
            }
        }

        // Holders dropped from the cache by update may still be attached, so remove any page
        // tagged with this id
        ViewPager pager = (ViewPager) collection;
        for (int i = pager.getChildCount() - 1; i >= 0; i--) {
            View child = pager.getChildAt(i);
            if (itemid != null && itemid.equals(child.getTag())) {
                pager.removeView(child);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object itemid) {
        // Pages are matched by id: the holder's tag set in instantiateItem against the key it
        // returned.
        return view != null && itemid != null && ((Long) view.getTag()).longValue() == ((Long) itemid).longValue();
    }

    @Override
    public int getItemPosition(Object itemid) {
        int position;
        if (itemid == null) {
            // Item is being deleted, so NONE
            position = POSITION_NONE;
        } else if (deletedItemHack != null && ((Long) itemid).longValue() == deletedItemHack.id) {
            // Return the last item's position if it's a deleted hack
            position = visibleItemIds.size();
        } else {
            // Return the current item's position
            position = visibleItemIds.indexOf(itemid);
            // Ids that are no longer visible report POSITION_NONE, so the pager destroys their
            // pages.
            if (position < 0) {
                position = POSITION_NONE;
            }
        }

        return position;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {
    }
}
