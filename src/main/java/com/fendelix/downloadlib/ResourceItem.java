/*
 * Holds one fetched resource together with how it was fetched: its current and first URL, redirect
 * target, content bytes and type, error and HTTP status codes, timing, source and cache
 * timestamps. Cache times are whole seconds from the epoch held in ints, with -1 meaning unset.
 * setCacheLifetime and isCacheExpired work on the expiry, while getCacheInsertTimestamp and
 * getCacheAge work on the insert time. The byte and text accessors all read one byte array, so
 * setting content in any form replaces what every getter returns.
 */
package com.fendelix.downloadlib;

import java.io.Serializable;

public class ResourceItem implements Serializable
{   
    private static final long serialVersionUID = 1L;
    
    //No error
    public static final int ERROR_NONE = 0;
    //File not found, 404 returned from server
    public static final int ERROR_404 = 1;
    //Timeout connecting to server
    public static final int ERROR_TIMEOUT = 2;
    //Other connection error, this could be no network connection or DNS failure etc
    public static final int ERROR_CONNECTION = 3;
    //The content received from the server was incomplete
    //and the read operation timed out/dropped
    public static final int ERROR_INCOMPLETE_BODY = 4;
    //Unable to connect to the server as no connectivity exists
    public static final int ERROR_CONNECTION_MISSING = 5;
    //Wrong content-type returned for this type of operation, eg
    //returned a image instead of an html doc
    public static final int ERROR_WRONG_CONTENT_TYPE = 6;
    //Too many redirects happened whilst retrieving a page
    public static final int ERROR_TOO_MANY_REDIRECTS = 7;
    
    //Item from the network
    public static final int SOURCE_NETWORK = 1;
    //Item from the cache
    public static final int SOURCE_CACHE = 2;
    //Location of the item unknown
    public static final int SOURCE_UNKNOWN = 0;

    private CacheURL url = null;
    private String redirect = null;
    private String contentType = null;
    private CacheURL originalUrl;
    /**
     * Sole store of the body; null means no data, and hasData, getContentSize and the string
     * getters each check for it before use.
     */
    private byte[] content_bytes = null;    

    /**
     * Seconds since the epoch at which the item expires, or -1 for no expiry.
     */
    private int cacheExpireTimestamp = -1;
    /**
     * Seconds since the epoch when the item was stored; stays -1 until set or until first read
     * through its getter.
     */
    private int cacheInsertTimestamp = -1;
      
    /**
     * Holds one of the ERROR_ constants; the default of ERROR_NONE means a new item reports no
     * error.
     */
    private int errorCode = 0;
    private long latency = 0;
    
    private String name;

    private int networkState;
    
    private String debugMessage = null;
    
    private int source = SOURCE_UNKNOWN;
    
    private int httpStatusCode = 0;

    /**
     * Set only through its setter and independent of the stored bytes; getContentSize gives the
     * actual byte count.
     */
    private long contentLength = 0;
    
    public ResourceItem(){
    }
    
    /**
     * Copies through the getters, so reading the source's insert time stamps the source with the
     * current second if it was unset, and the content array is shared, not duplicated. setUrl runs
     * before setOriginalUrl: on this fresh object setUrl first sets originalUrl to the URL, then
     * setOriginalUrl replaces it with the source's original, which may be null.
     */
    public ResourceItem(ResourceItem resitem){
        setCacheExpireTimestamp(resitem.getCacheExpireTimestamp());
        setCacheInsertTimestamp(resitem.getCacheInsertTimestamp());
        setContent(resitem.getContentBytes());
        setContentType(resitem.getContentType());
        setDebugMessage(resitem.getDebugMessage());
        setErrorCode(resitem.getErrorCode());
        setRedirect(resitem.getRedirect());
        setName(resitem.getName());
        setNetworkState(resitem.getNetworkState());
        setSource(resitem.getSource());
        setUrl(resitem.getUrl());
        setOriginalUrl(resitem.getOriginalUrl());
        setHttpStatusCode(resitem.getHttpStatusCode());
    }
    
    public int getCacheExpireTimestamp() {
        return cacheExpireTimestamp;
    }

    public void setCacheExpireTimestamp(int cacheExpire) {
        this.cacheExpireTimestamp = cacheExpire;
    }
    
    /**
     * The -1 sentinel means the item never expires. Otherwise it counts as expired once the expiry
     * is at or before now: an expiry of 1000 checked at second 1000 gives an age of 0 and returns
     * true, while at second 999 it gives 1 and returns false.
     */
    public boolean isCacheExpired(){
        int cacheAge = 0;
        if (cacheExpireTimestamp != -1){
            //we are using timestamps, so check cache still valid
            cacheAge = cacheExpireTimestamp - (int)(System.currentTimeMillis()/1000);
            if (cacheAge <= 0){
                return true;
            }
        }        
        return false;
    }
    
    /**
     * Takes a lifetime in seconds from now: at second 1,000,000 a lifetime of 3600 gives an expiry
     * of 1,003,600, while -1 clears the expiry so isCacheExpired stays false.
     */
    public void setCacheLifetime(int cacheLifetime){
        if (cacheLifetime == -1){
            cacheExpireTimestamp = -1;
        }else{
            cacheExpireTimestamp = (int)(System.currentTimeMillis()/1000) + cacheLifetime;
        }
    }

    /**
     * Reading this fixes an unset insert time to the current second, so the first read, not the
     * storing, may be what sets it.
     */
    public int getCacheInsertTimestamp() {
        if (cacheInsertTimestamp == -1){
            cacheInsertTimestamp = (int)(System.currentTimeMillis()/1000);
        }
        return cacheInsertTimestamp;
    }

    public void setCacheInsertTimestamp(int cacheInsertTimestamp) {
        this.cacheInsertTimestamp = cacheInsertTimestamp;
    }
    
    //Get the current age of the cached item in secs
    public int getCacheAge(){
        // Goes through the getter, so when the insert time is unset it becomes now and this first
        // call returns 0.
        return (int)(System.currentTimeMillis()/1000) - getCacheInsertTimestamp();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public boolean hasError(){
        return errorCode != ERROR_NONE;
    }
    
    /**
     * True for any non-null array, including an empty one.
     */
    public boolean hasData(){
        if (content_bytes != null){
            return true;
        }else{
            return false;
        }
    }

    public boolean isRedirect() {
        if (redirect != null){
            return true;
        }else{
            return false;
        }
    }
    
    public void setHttpStatusCode(int statusCode){
        httpStatusCode = statusCode;
    }
    
    public int getHttpStatusCode(){
        return httpStatusCode;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    /**
     * Only the first URL set on an item with no originalUrl becomes originalUrl; later calls
     * change url alone.
     */
    public void setUrl(CacheURL url) {
        this.url = url;
        if (originalUrl == null){
            originalUrl = url;
        }
    }
    
    public CacheURL getOriginalUrl(){
        return originalUrl;
    }
    
    public void setOriginalUrl(CacheURL originalUrl){
        this.originalUrl = originalUrl;
    }

    public String getContentType() {
        if (contentType == null){
            //Default content-type to HTML if not specified
            return "text/html";
        }
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show in this item.
     */
    public byte[] getContentBytes() {
        if (content_bytes != null){
            return content_bytes;
        }else{
            return null;
        }
    }
    
    /**
     * Decodes with the platform default charset, as do getContentString and the String and
     * StringBuffer forms of setContent.
     */
    public StringBuffer getContentStringBuffer() {
        if (content_bytes != null){
            return new StringBuffer(new String(content_bytes));
        }else{
            return null;
        }
    }
    
    public String getContentString() {
        if (content_bytes != null){
            return new String(content_bytes);
        }else{
            return null;
        }
    }

    public void setContent(byte[] content) {
        this.content_bytes = content;
    }
    
    public void setContent(String content) {
        this.content_bytes = content.getBytes();
    }
    
    public void setContent(StringBuffer content) {
        this.content_bytes = content.toString().getBytes();
    }
    
    public CacheURL getUrl() {
        return url;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }
    
    public int getContentSize(){
        if (content_bytes != null){
            return content_bytes.length;
        }else{
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNetworkState() {
        return networkState;
    }

    public void setNetworkState(int networkState) {
        this.networkState = networkState;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
    
}
