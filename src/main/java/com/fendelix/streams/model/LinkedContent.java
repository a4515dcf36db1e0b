/*
 * Plain data holder of six public string fields, all initially null.
 */
package com.fendelix.streams.model;

public class LinkedContent {
	public String url;
	public String finalURL;
	public String domain;
	public String title;
	public String summary;
	public String imageURL;
}
