package com.fendelix.downloadlib;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download request: URL, cache mode, scheduling group and priority, plus retry, redirect and
 * upload settings.
 */
public class DataRequest {

	public static final int LOAD_NORMAL = 1;
	
	public static final int LOAD_NO_CACHE = 2;
	
	public static final int LOAD_CACHE_ELSE_NETWORK = 3;
	
	public static final int LOAD_CACHE_ONLY = 4;
	
	private CacheURL url = null;
	
	/**
	 * Set once from the first URL and never replaced afterwards, so redirects change only url.
	 */
	private CacheURL originalUrl = null;
	
	
	private String name = null;
	
	
	private Message returnMessage = null;
	
	private Message returnCacheMissMessage = null;
	
	
	private int group = 0;
	
	private int priority = 0;
	
	
	private int loadMode = LOAD_NORMAL;
	
	private Map<String, String> httpRequestHeader = null;
	
	
	private int maxRetries = 2;
	
	private int timeout = 0;
	
	// Default 4 downloads in one group at the same time
	private int maxDownloadsInSameGroup = 4;

	private String retryIfContentTypeNotStartsWith = null;
	
	private boolean followRedirects = false;
	
	private int saveToCacheIfSuccessful = -1;

	private byte[] postData = null;
	
	private AbstractHttpEntity uploadEntity;
	
	private int redirectCount = 0;
	
	private boolean delayTillSomethingIsDownloading = false;
	
	private boolean ignoreIfAlreadyEnqueued = false;
	
	private boolean enforceUnsafeSSL = false;
	
	public DataRequest(CacheURL url) {
		this.url = url;
		// Always null at this point. The check mirrors setUrl.
		if(originalUrl == null) {
			originalUrl = this.url;
		}
	}

	public DataRequest(String urlstring) {
		this.url = new CacheURL(urlstring);
		if(originalUrl == null) {
			originalUrl = this.url;
		}
	}

	public boolean isDelayTillSomethingIsDownloading() {
		return delayTillSomethingIsDownloading;
	}

	/**
	 * Delay until something is downloading
	 * 
	 * @param delayTillSomethingIsDownloading
	 */
	public void setDelayTillSomethingIsDownloading(boolean delayTillSomethingIsDownloading) {
		this.delayTillSomethingIsDownloading = delayTillSomethingIsDownloading;
	}

	public boolean isIgnoreIfAlreadyEnqueued() {
		return ignoreIfAlreadyEnqueued;
	}

	/**
	 * Ignore this Request if it is already enqueued
	 * 
	 * @param ignoreIfAlreadyDownloaded
	 */
	public void setIgnoreIfAlreadyEnqueued(
			boolean ignoreIfAlreadyDownloaded) {
		this.ignoreIfAlreadyEnqueued = ignoreIfAlreadyDownloaded;
	}
	
	/**
	 * @return the url
	 */
	public CacheURL getUrl() {
		return url;
	}

	/**
	 * Returns the original URL object before redirects
	 *  
	 * @return CacheURL object
	 */
	public CacheURL getOriginalUrl() {
		return this.originalUrl;
	}
	
	/**
	 * @param newUrl the URL to request (used for forwards)
	 */
	public void setUrl(CacheURL newUrl) {
		// Replaces only the current URL. originalUrl keeps the value from construction.
		this.url = newUrl;
		if(originalUrl == null) {
			originalUrl = this.url;
		}
	}

	/**
	 * @return the returnMessage
	 */
	public Message getReturnMessage() {
		return returnMessage;
	}

	/**
	 * @param returnMessage the returnMessage to set
	 */
	public void setReturnMessage(Message returnMessage) {
		this.returnMessage = returnMessage;
	}

	/**
	 * @return the returnCacheMissMessage
	 */
	public Message getReturnCacheMissMessage() {
		return returnCacheMissMessage;
	}

	/**
	 * @param returnCacheMissMessage the message to set
	 */
	public void setReturnCacheMissMessage(Message returnCacheMissMessage) {
		this.returnCacheMissMessage = returnCacheMissMessage;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the loadMode
	 */
	public int getLoadMode() {
		return loadMode;
	}


	/**
	 * @param loadMode the loadMode to set
	 */
	public void setLoadMode(int loadMode) {
		this.loadMode = loadMode;
	}

	/**
	 * Add a HTTP Request header with a name and a value
	 * 
	 * @param name Name of the Header to add
	 * @param value Value of the Header to add
	 */
	public void addHttpRequestHeader(String name, String value) {
		// Created lazily, so getHttpRequestHeader returns null until a header is added. A repeated
		// name overwrites the earlier value.
		if(httpRequestHeader == null) {
			httpRequestHeader = new HashMap<String, String>();
		}
		
		httpRequestHeader.put(name, value);
	}

	public Map<String, String> getHttpRequestHeader() {
		return httpRequestHeader;
	}

	/**
	 * @return the maxRetries
	 */
	public int getMaxRetries() {
		return maxRetries;
	}

	/**
	 * @param maxRetries the maxRetries to set
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * @return the requestClass
	 */
	public int getGroup() {
		return group;
	}

	/**
	 * @param requestClass the requestClass to set
	 */
	public void setGroup(int requestClass) {
		this.group = requestClass;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return the maxDownloadsInSameGroup
	 */
	public int getMaxDownloadsInSameGroup() {
		return maxDownloadsInSameGroup;
	}

	/**
	 * @param maxDownloadsInSameGroup the maxDownloadsInSameGroup to set
	 */
	public void setMaxDownloadsInSameGroup(int maxDownloadsInSameGroup) {
		this.maxDownloadsInSameGroup = maxDownloadsInSameGroup;
	}

	public String getRetryIfContentTypeNotStartsWith() {
		return retryIfContentTypeNotStartsWith;
	}

	/**
	 * @param seconds the timeout in seconds
	 */
	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * If set to true the request is sent through a client of its own. Its
	 * server certificate is still checked like any other request's.
	 * 
	 * @param enforceUnsafeSSL True to send it through that client
	 */
	public void setEnforceUnsafeSSL(boolean enforceUnsafeSSL) {
		this.enforceUnsafeSSL = enforceUnsafeSSL;
	}

	public boolean getEnforceUnsafeSSL() {
		return enforceUnsafeSSL;
	}
	
	/**
	 * @param retryIfContentTypeNotStartsWith the retryIfContentTypeNotStartsWith to set
	 */
	public void setRetryIfContentTypeNotStartsWith(
			String retryIfContentTypeNotStartsWith) {
		this.retryIfContentTypeNotStartsWith = retryIfContentTypeNotStartsWith;
	}

	/**
	 * @param followRedirects the followRedirects to set
	 */
	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	/**
	 * @return the followRedirects
	 */
	public boolean getFollowRedirects() {
		return followRedirects;
	}

	/**
	 * @return the saveToCacheIfSuccessful
	 */
	public int getSaveToCacheIfSuccessful() {
		return saveToCacheIfSuccessful;
	}

	/**
	 * @param saveToCacheIfSuccessful the saveToCacheIfSuccessful to set
	 */
	public void setSaveToCacheIfSuccessful(int saveToCacheIfSuccessful) {
		this.saveToCacheIfSuccessful = saveToCacheIfSuccessful;
	}

	/**
	 * @return the postData
	 */
	public byte[] getPostData() {
		return postData;
	}

	/**
	 * @param postData the postData to set
	 */
	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	/**
	 * Set Upload Entity to define an order of Entities, e.g. a mixture of storage and local files.
	 * 
	 * @param entity
	 */
	public void setUploadEntity(AbstractHttpEntity entity) {
		this.uploadEntity = entity;
	}

	/**
	 * Get Upload Entity to get an order of Entities, e.g. a mixture of storage and local files.
	 * 
	 * @return entity
	 */
	public AbstractHttpEntity getUploadEntity() {
		return this.uploadEntity;
	}

	/**
	 * @return the redirectCount
	 */
	public int getRedirectCount() {
		return redirectCount;
	}

	/**
	 * Increase the Redirect Counter, and return value
	 * 
	 * @return current redirect counter
	 */
	public int incRedirectCount() {
		// Pre-increment, so the first call returns 1.
		return ++redirectCount;
	}

	/**
	 * @param redirectCount the redirectCount to set
	 */
	public void setRedirectCount(int redirectCount) {
		this.redirectCount = redirectCount;
	}

	/**
	 * Only url with its fragment, postData, loadMode, group and priority are written. Headers,
	 * messages, retries, timeout, redirect state and flags do not survive fromJSON.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		
		// If the wrapped URL failed to parse, this puts null, which leaves "url" out, and fromJSON
		// then throws JSONException.
		ret.put("url", url.toStringWithRef());
		if(postData != null) {
			// Uses the platform default charset in both directions, so the bytes round-trip only
			// when they are valid text in that charset.
			ret.put("postData", new String(postData));
		}
		ret.put("loadMode", loadMode);
		ret.put("group", group);
		ret.put("priority", priority);
		
		return ret;
	}
	
	public static DataRequest fromJSON(JSONObject json) throws JSONException {
		String url = json.getString("url");
		DataRequest ret = new DataRequest(url);
		
		// Absent keys keep the constructor defaults: LOAD_NORMAL, group 0 and priority 0.
		if(json.has("postData")) {
			ret.setPostData(json.getString("postData").getBytes());
		}
		if(json.has("group")) {
			ret.setGroup(json.getInt("group"));
		}
		if(json.has("priority")) {
			ret.setPriority(json.getInt("priority"));
		}
		if(json.has("loadMode")) {
			ret.setLoadMode(json.getInt("loadMode"));
		}
		
		return ret;
	}

}
