/*
 * Plain data holder with two public string fields: an image URL and a URL.
 */
package com.fendelix.streams.model;

public class Ad {
	public String imageUrl;
	public String url;
}
