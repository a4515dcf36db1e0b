/*
 * Plain data holder for a feed's id, title, domain and favicon; unset fields stay 0 or null.
 */
package com.fendelix.streams.model;

public class BasicFeedInfo {
	public long id = 0;
	public String title = null;
	public String domain = null;
	public String favIcon = null;
}
