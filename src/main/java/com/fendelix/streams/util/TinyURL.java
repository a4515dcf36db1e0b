/*
 * Builds a share link without any network request: a blank StreamItem carrying only the given id
 * is handed to URLBuilder.itemShareUrl, so the link can depend on nothing but that id.
 */
package com.fendelix.streams.util;

import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.StreamItem;

/**
 * Short share links for articles. Nothing is asked of a shortening service (the caller is on
 * the UI thread): the link is built locally from the article id in the site's item share form.
 */
public class TinyURL
{
	/**
	 * @return the share url of the article with this (server) id
	 */
	public static String shortenFendelixStreamItem(long itemId)
	{
		StreamItem item = new StreamItem();
		item.id = itemId;
		return URLBuilder.itemShareUrl(item);
	}
}
