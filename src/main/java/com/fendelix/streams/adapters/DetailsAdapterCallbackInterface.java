package com.fendelix.streams.adapters;

import com.fendelix.streams.model.StreamItem;

/**
 * Defining interface that allows callbacks from the Detail View Adapter
 *
 */
public interface DetailsAdapterCallbackInterface {
    /**
     * StreamDetailsAdapter treats equal ids for both items as a return to the current article.
     */
    public void onRelatedArticleOpen(StreamItem currentArticle, StreamItem relatedArticle);
}
