/*
 * Keeps reusable timeline card views in a size-bounded LRU cache, keyed by an ident string and a
 * card size. The list can take back a matching card or recycle the oldest card of a size. The
 * cache is created on the first addCard, so every read before that returns null, zero or false.
 * Views handed in are stripped of their images, and views taken out are removed from the cache, so
 * each view is held either here or by the caller.
 */
package com.fendelix.streams.caches;

import android.view.View;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.util.SmallLRUCache;
import com.fendelix.streams.widgets.UrlImageView;

/**
 * A cache for views in the timeline.
 */
public class CardCache {

    // This is a cache used for storing cards
    private SmallLRUCache<String, View> cache = null;

    /**
     * Capacity is 30 when the heap limit is above 26, otherwise 15; a limit of exactly 26 gives
     * 15.
     */
    private SmallLRUCache<String, View> getCache(boolean createIfNull) {
        final int maxImageHeapSize = 26; // Use only large cache when min 26mb
                                         // heap size
        if (cache == null && createIfNull) {
            // Use smaller cache if this is a resource-limited device
            cache = new SmallLRUCache<String, View>(
                    Settings.maxHeapSize > maxImageHeapSize ? 30 : 15);
        }
        return cache;
    }

    /**
     * Returns a view from the cache, if one exists. Please note that it is
     * feasible to get the wrong view from the cache by passing an ident which
     * doesn't match all widely different cards.
     * 
     * @param cardSize
     *            The type of card.
     * @param cacheIdent
     *            The cache-id of the card requested.
     * @return The view, if one existed in the requested size, matching the
     *         ident.
     */
    public View getCard(int cardSize, String cacheIdent) {
        // Removing rather than reading means the returned view belongs to the caller and cannot be
        // handed out twice.
        return cache == null ? null : cache.remove(cacheIdent, cardSize);
    }

    /**
     * Gets the oldest card in the cache.
     * 
     * @param cardSize
     *            The type of card.
     * @return an old view, or null if no view could be found.
     */
    public View getDeadCard(int cardSize) {
        // Lets a caller reuse any card of the right size when no ident matches.
        return cache == null ? null : cache.removeOldest(cardSize);
    }

    /**
     * Adds a card to the cache, clearing its images first.
     * 
     * @param cardSize
     *            The type of card.
     * @param cacheIdent
     *            The cache-id of the card.
     * @param view
     *            REFERENCE to a view. The view will be updated sometime in the
     *            future!
     */
    public void addCard(int cardSize, String cacheIdent, View view) {
        // Remember to clear images before re-adding card
        UrlImageView image = (UrlImageView) view.findViewById(R.id.card_image);
        if (image != null) {
            // Clearing both the bitmap and the tag keeps a recycled card from showing its previous
            // images.
            image.setImageBitmap(null);
            image.setTag(null);
        }
        UrlImageView favImage = (UrlImageView) view.findViewById(R.id.card_fav);
        if (favImage != null) {
            favImage.setImageBitmap(null);
            favImage.setTag(null);
        }

        SmallLRUCache<String, View> cache = getCache(true);
        cache.put(cacheIdent, cardSize, view);
    }

    public String getCacheIdent(long streamId, long articleId, int type,
            int imageWidth, int cardWidth, boolean isMyArticle) {
        // cardWidth is not part of the ident; stream 5, article 42, type 1, not own, image width
        // 300 gives "5/42/1/false/300".
        return "" + streamId + "/" + articleId + "/" + type + "/" + isMyArticle
                + "/" + imageWidth;
    }

    public void clear() {
        if (cache != null) {
            cache.clear();
        }
    }

    public boolean isFull() {
        return cache == null ? false : cache.isFull();
    }

    public boolean wantMore() {
        // With a capacity of 30, more cards are wanted while fewer than 10 are held; before the
        // cache is created it always answers true.
        return cache == null || cache.count() < (cache.getMaxSize() / 3);
    }

    public int size() {
        return cache == null ? 0 : cache.size();
    }

    public int count() {
        return cache == null ? 0 : cache.count();
    }
}
