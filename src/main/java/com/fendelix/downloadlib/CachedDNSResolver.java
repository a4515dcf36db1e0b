/*
 * Resolves hostnames to IP address strings by trying, in order, an in-memory map, addresses saved
 * in SharedPreferences, a live DNS lookup and a fixed table, and rewrites http URLs to use the
 * result. An address read from preferences is returned at once, but the host is also remembered so
 * that doDelayedResolve can later refresh it through DNS and update both caches. The monitor of
 * dnsCache guards both the map and the single pending hostname, while network lookups run outside
 * that lock.
 */
package com.fendelix.downloadlib;

import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class CachedDNSResolver {
	
	/**
	 * Entries are never removed, so a stored host, even one answered by the fixed table, skips
	 * preferences and DNS in later resolve calls unless doDelayedResolve replaces its entry.
	 */
	private HashMap<String, String> dnsCache = new HashMap<String, String>();
	/**
	 * Holds one host only; each resolveLater call replaces the previous one.
	 */
	private String delayedResolveHostname = null;
	private SharedPreferences appPreferences = null;

	
	public CachedDNSResolver(SharedPreferences pref) {
		appPreferences = pref;
	}

	/**
	 * Last resort, reached only after preferences and DNS both fail; names must match exactly, and
	 * any other name gives null.
	 */
	private String resolveFromStatic(String hostname) {
		String resolvedHost = null;
        if(hostname.equals("androidapp.service-one.example")) {
            resolvedHost = "203.0.113.31";
        } else if(hostname.equals("service-one.example")) {
            resolvedHost = "203.0.113.31";
        } else if(hostname.equals("api.service-one.example")) {
            resolvedHost = "203.0.113.31";
        } else if(hostname.equals("androidapp.service-two.example")) {
            resolvedHost = "203.0.113.38";
        }
        return resolvedHost;
	}
	
	private String resolveFromCache(String hostname) {
		// The "dnsresolve_" prefix must match the one in writeToCache, or stored addresses are
		// never found again.
		String ret = appPreferences.getString("dnsresolve_" + hostname, null);
		if(ret == null) {
			ret = null;
		}
		return ret;
	}
	
	private  void writeToCache(String hostname, String hostaddress) {
		if(appPreferences != null) {
			SharedPreferences.Editor prefEditor = appPreferences.edit();
			prefEditor.putString("dnsresolve_" + hostname, hostaddress);
			prefEditor.commit();
		}
	}
	
	/**
	 * An unknown host gives null instead of an exception, so resolve falls through to the fixed
	 * table.
	 */
	private String resolveFromDNS(String hostname) {
		String hostAddress = null;
		try {
			InetAddress addr = InetAddress.getByName(hostname);
			hostAddress = addr.getHostAddress();
		} catch (UnknownHostException e) {
		}

        return hostAddress;
	}
	
	/**
	 * resolve hostname. this method checks the in-memory table, the preference cache, dns and finally the static table.
	 * @param hostname hostname to resolve
	 * @return null if hostname cannot be resolved or resolved ip (for example: "203.0.113.31");
	 */
	public String resolve(String hostname) {
		String ret = null;
		boolean inserted = false;
		
		// The lock covers only the map lookup, so slow DNS queries from concurrent callers don't
		// block each other; two threads may both query DNS for the same host.
		synchronized (dnsCache) {
			if(dnsCache.containsKey(hostname)) {
				ret = dnsCache.get(hostname);
				inserted = true;
			}
		}
		
		if(!inserted) {
			ret = resolveFromCache(hostname);
			
			if(ret != null) {
				inserted = true;
				synchronized (dnsCache) {
					dnsCache.put(hostname, ret);
				}
				resolveLater(hostname);
			}
		}
		
		if(!inserted) {
			ret = resolveFromDNS(hostname);
			
			if(ret != null) {
				inserted = true;
				synchronized (dnsCache) {
					dnsCache.put(hostname, ret);
				}
				// Only DNS answers are persisted; fixed-table answers stay in memory only.
				writeToCache(hostname, ret);
			}
		}
		
		if(!inserted) {
			ret = resolveFromStatic(hostname);
			if(ret != null) {
				inserted = true;
				synchronized (dnsCache) {
					dnsCache.put(hostname, ret);
				}
			}
		}
		
		return ret;
	}
	
	public String replaceHostnameInURL(CacheURL url) {
		String hostreplaced = url.getUrl().getHost();
		//resolve ip address of the host
		String newhost = resolve(hostreplaced);
		
		//replace host with ip if hostname could be resolved
		String urlString = url.toStringWithoutRef();
		
		if(newhost != null && urlString.startsWith("http://" + url.getUrl().getHost())) {
			urlString = "http://" + newhost +
					urlString.substring(7 + url.getUrl().getHost().length());
		}		
		return urlString;
	}
	
	private void resolveLater(String hostname) {
		synchronized (dnsCache) {
			delayedResolveHostname = hostname;
		}
	}
	
	/**
	 * resolve the hostname which was remembered through resolveLater, in the background.
	 */
	public void doDelayedResolve() {
		String hostname;
		synchronized (dnsCache) {
			hostname = delayedResolveHostname;
		}
		if(hostname != null) {
			String ip = resolveFromDNS(hostname);
			if(ip != null) {
				synchronized (dnsCache) {
					dnsCache.put(hostname,ip);
				}
				writeToCache(hostname, ip);
			}
			synchronized (dnsCache) {
				// Clears the slot only if it still names this host; if resolve recorded another
				// host during the lookup, that host stays pending for the next call.
				if(hostname.equals(delayedResolveHostname)) {
					delayedResolveHostname = null;
				}
			}
		}
	}
}
