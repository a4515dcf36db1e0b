/*
 * Wraps a java.net.URL and derives the string that identifies a cached resource. Constructors
 * resolve a string against a parent URL or a placeholder host named null, after decoding a few
 * percent escapes, and a malformed URL leaves url null. getCacheIdent returns an explicit override
 * or else the URL without its fragment. The parameter methods rebuild the URL with an appended
 * query part and keep the fragment.
 */
package com.fendelix.downloadlib;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CacheURL implements Cloneable {
	
	private URL url = null;
	
	/**
	 * Null means the identifier is derived from the URL on each call to getCacheIdent.
	 */
	private String cacheIdent = null;
	
	public CacheURL(CacheURL parentUrl, String newUrl) {
		try {
			if(parentUrl != null) {
				// newUrl is resolved relative to the parent's URL, so a bare path replaces the
				// parent's path but keeps its host.
				url = new URL(parentUrl.getUrl(), normalizeUrlString(newUrl));
			} else {
				url = new URL(newUrl);
			}
		} catch (MalformedURLException e) {}
	}
	
	public CacheURL(String newUrl) {
		try {

			if(newUrl.startsWith("http")) {
				url = new URL(normalizeUrlString(newUrl));
			} else if(newUrl.startsWith("/")) {
				url = new URL(normalizeUrlString("http://null" + newUrl));
			} else {
				url = new URL(normalizeUrlString("http://null/" + newUrl));
			}
		} catch (MalformedURLException e) {}
	}

	public CacheURL(String newUrl, String parameters) {
		try {
			url = new URL(new URL(newUrl), normalizeUrlString(parameters));
		} catch (MalformedURLException e) {}
	}
	
	public CacheURL(URL url) {
		this.url = url;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow, so it shares the same URL instance and cacheIdent string.
		return super.clone();
	}
	
	public String normalizeUrlString(String url) {
		// Only these five escapes are decoded, e.g. "a%2Fb%28c%29" becomes "a/b(c)".
		return (url == null ? null : url
				.replace("%2F", "/")
				.replace("%28", "(")
				.replace("%29", ")")
				.replace("%27", "'")
				.replace("%21", "!")
				);
	}
	
	public String getBase() {
		return url.getProtocol() + "://" + url.getAuthority();
	}
	
	public URL getUrl() {
		return url;
	}

	public String getFile() {
		return url.getFile();
	}

	public String getFileAndRef() {
		return getFile() + (getRef() == null || getRef().equals("") ? "" : "#" + getRef());
	}

	public String getRef() {
		return url.getRef();
	}

	public String getCacheIdent() {
		return cacheIdent == null ? toStringWithoutRef() : cacheIdent;
	}
	
	public void setCacheIdent(String cacheIdent) {
		this.cacheIdent = cacheIdent;
	}

	public String toStringWithRef() {
		return (url == null ? null : url.toExternalForm());
	}
	
	public String toStringWithoutRef() {
		String surl = (url == null ? null : url.toExternalForm());
		if(surl != null) {
			if(surl.indexOf("#") > 0) {
				surl = surl.substring(0, surl.indexOf("#"));
			}
		}
		
		return surl;
	}
	
	/**
	 * Compare this URL with another ignoring the ref field
	 * 
	 * @param other The CacheUrl to comape with 
	 * @return true if both objects point to the very same resource
	 */
	public boolean equalsWithoutRef(CacheURL other) {
		
		// If both are null, the equality chek will return true
		if((other == null) && (url == null)) {
			// Two missing URLs count as equal.
			return true;
		} else if((other == null) || (url == null)) {
			return false;
		}
		
		// Compare the string
		return (this.toStringWithoutRef().equals(other.toStringWithoutRef()));
	}
	
	public void addParameterString(String parameters) {
		if(url != null) {
			String ref = url.getRef();
			String newUrlString = toStringWithoutRef();
			if(newUrlString.contains("?")) {
				newUrlString += "&" + parameters;
			} else {
				newUrlString += "?" + parameters;
			}
			if(ref != null && !ref.equals("")) {
				newUrlString += "#" + ref;
			}
			
			try {
				url = new URL(newUrlString);
			} catch (MalformedURLException e) {}
		}
	}

	public void addParameter(String name, String value) {
		if(url != null) {
			String ref = url.getRef();
			String newUrlString = toStringWithoutRef();
			try {
				// Only the value is UTF-8 encoded; the name is appended as given, and an encoding
				// failure leaves the URL unchanged.
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			if(newUrlString.contains("?")) {	
				newUrlString += "&" + name + "=" + value;
			} else {
				newUrlString += "?" + name + "=" + value;
			}
			if(ref != null && !ref.equals("")) {
				newUrlString += "#" + ref;
			}
			
			try {
				url = new URL(newUrlString);
			} catch (MalformedURLException e) {}
		}
	}
}
