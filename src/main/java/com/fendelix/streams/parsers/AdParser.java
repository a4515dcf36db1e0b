/*
 * Turns an ad JSON response into an Ad. As a side effect, it records any listed external ad
 * providers on this parser.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.Ad;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParser {
	public String[] externalProviders = null;

	/**
	 * Returns null unless both imageUrl and url are present. externalProviders is replaced only by
	 * a non-empty adproviders array; otherwise it keeps its earlier value.
	 */
	public Ad parse(String content) throws Exception {
		JSONObject newJSON;
		Ad ret = null;
		
		newJSON = new JSONObject(content);
		if (newJSON.has("imageUrl") && newJSON.has("url")) {
			ret = new Ad();
			ret.url = newJSON.getString("url");
			ret.imageUrl = newJSON.getString("imageUrl");
		}
		
		if (newJSON.has("adproviders")) {
			JSONArray array = newJSON.getJSONArray("adproviders");
			if (array.length() > 0) {
				externalProviders = new String[array.length()];
				for (int x=0;x<array.length();x++) {
					externalProviders[x]= array.getString(x);
				}
			} 
		}
		
		return ret;
	}
}
