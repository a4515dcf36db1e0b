/*
 * Plain mutable holder for one download request: the URL, the stream and item it belongs to, an
 * optional resource id, a cache key, a cacheability flag that defaults to true, and the resulting
 * bitmap.
 */
package com.fendelix.streams;

import android.graphics.Bitmap;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;

public class DownloadRequest
{   
    public String url; // the actual URL
    public Stream stream;
    public StreamItem item;
    public Integer resId;
    
    public String cacheKey; // an identifier for the request
    
    public boolean cache = true; // indicates if the request is cacheable
    
    public Bitmap bitmap;
    
    public DownloadRequest()
    {
        super();
    }
    
    /**
     * Sets key, URL, stream, item and resource id; cache stays true and bitmap stays null until a
     * caller assigns them.
     */
    public DownloadRequest(final String cacheKey,
                           final String url,
                           final Stream stream,
                           final StreamItem item,
                           final Integer resId)
    {
        super();
        
        this.cacheKey = cacheKey;
        this.url = url;
        this.stream = stream;
        this.item = item;
        this.resId = resId;
    }
}
