/*
 * Builds a StreamItem from the remoteURL object of a linked-content response. It returns null when
 * that object or its summary is missing, or when the JSON is malformed. Optional fields fall back
 * to defaults: an id of -1, an empty title, and no image when imageURL is absent.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedContentParser {
	public StreamItem parse(String content) {
		JSONObject remote;
		JSONObject newJSON;
		
		try {
			newJSON = new JSONObject(content);
			// The assignment inside the condition sets remote only when remoteURL exists, so the
			// code after it can rely on remote.
			if (newJSON.has("remoteURL") && (remote = newJSON.getJSONObject("remoteURL")).has("summary")) {
				StreamItem c = new StreamItem();
				
				// Non-positive article ids are treated as missing; for example, 0 becomes -1.
				if (remote.has("articleId") && remote.getLong("articleId")>0) {
					c.id = remote.getLong("articleId");
				} else {
					c.id = -1;
				}

				if (!remote.isNull("title")) {
					c.setTitle(remote.getString("title"));
				} else {
					c.setTitle("");
				}
				
				if (!remote.isNull("creationDate")) {
					// creationDate is in milliseconds and timestamp is in whole seconds; for
					// example, 1500 becomes 1.
					c.timestamp = remote.getLong("creationDate") / 1000;
				}
				
				// The HTML summary wins only when it is longer than 50 characters; otherwise the
				// plain summary is used.
				if (remote.has("thtmlSummary") && remote.getString("thtmlSummary").length() > 50) {
					c.set("summary", remote.getString("thtmlSummary"));
				} else {
					c.set("summary", remote.getString("summary"));
				}
				// Stored as null when finalurl is absent.
				c.set("url", remote.optString("finalurl", null));
				
				if (!remote.isNull("finalurldomain")) {
					c.setDomain(remote.getString("finalurldomain"));
				}
				
				if (!remote.isNull("url")) {
					c.set("original_url", remote.getString("url"));
				}
				
				if (remote.has("imageURL")) {
					ImageInfo image = new ImageInfo(ImageInfo.TYPE_MAIN, new String(remote.getString("imageURL")), ImageInfo.SCALE_FENDELIX);
					if (remote.has("images")) {
						JSONArray a = remote.getJSONArray("images");
						if (a.length() > 0) {
							// Dimensions come only from the first images entry, and only when it
							// has both a width and a height.
							JSONObject im = a.getJSONObject(0);
							if (im.has("dimensions") && im.getJSONObject("dimensions").has("width") && im.getJSONObject("dimensions").has("height")) {
								image.width = im.getJSONObject("dimensions").getInt("width");
								image.height = im.getJSONObject("dimensions").getInt("height");
							}
						}
					}
					
					c.setMainImage(image);
				}
				
				return c;
			}
		} catch (JSONException e) {
			// Only JSONException is caught here; the method then falls through and returns null.
			e.printStackTrace();
		}
		
		return null;
	}
}
