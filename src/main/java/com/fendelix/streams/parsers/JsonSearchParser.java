/*
 * Turns a JSON search response into the SearchResult created in the constructor for the given
 * term. parse reads five optional top-level arrays in turn: tag streams, social streams, feed
 * streams, autocomplete strings and external API providers. Each array sits in its own
 * JSONException catch, so a malformed section ends only that section and keeps the entries already
 * added from it. Only content that is not a JSON object makes parse throw, from the JSONObject
 * constructor.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSearchParser {
	public SearchResult result;
	
	public JsonSearchParser(String term) {
		result = new SearchResult();
		result.term = term;
	}
	
	public void parse(String content) throws Exception {
		JSONObject json = new JSONObject(content);

		try {
			// Tag entries without a non-null id and value are skipped without error.
			if (json.has("tagstreams") && !json.isNull("tagstreams")) {
				JSONArray tagstreams = json.getJSONArray("tagstreams");
				for (int i = 0; i < tagstreams.length(); i++) {
					JSONObject tagstream = tagstreams.getJSONObject(i);
					if (tagstream != null && tagstream.has("id") && !tagstream.isNull("id") && tagstream.has("value") && !tagstream.isNull("value")) {
						Stream s = new Stream(tagstream.getLong("id"), "tag", tagstream.getString("value"));
						if (tagstream.has("description") && !tagstream.isNull("description") && !tagstream.getString("description").equals("")) {
							s.description = tagstream.getString("description");
						} else {
							// dummy description, virtual expansion
							if (tagstream.has("children") && !tagstream.isNull("children")) {
								StringBuilder sb = new StringBuilder();
								JSONArray children = tagstream.getJSONArray("children");
								// An empty children array leaves the description unset.
								if (children != null && children.length() > 0) {
									for (int j = 0; j < children.length(); j++) {
										JSONObject child = children.getJSONObject(j);
										if (child.has("value") && !child.isNull("value"))
											sb.append(child.getString("value") + (j < children.length() - 1 ? ", " : ""));
									}

									s.description = sb.toString();
								}
							}
						}

						if (tagstream.has("feeds") && !tagstream.isNull("feeds")) {
							JSONArray feeds = tagstream.getJSONArray("feeds");
							for (int j = 0; j < feeds.length(); j++) {
								JSONObject feedstream = feeds.getJSONObject(j);
								if (feedstream.has("id") && !feedstream.isNull("id") && feedstream.has("name") && !feedstream.isNull("name")) {
									// Child feed ids are read with getInt, unlike the getLong ids
									// of top-level streams.
									Stream f = new Stream(feedstream.getInt("id"), "feed",
											feedstream.getString("name"));
									s.addChild(f);
								}
							}

							// The "feeds" property is set only when at least one feed child was
							// added.
							if (s.children != null && s.children.size() > 0)
								s.set("feeds", Stream.children2compressed(s.children));
						}

						result.tags.add(s);
					}
				}
			}
		} catch (JSONException e) {
			// ignore
		}
		
		try {
			if (json.has("socialstreams") && !json.isNull("socialstreams")) {
				JSONArray socialstreams = json.getJSONArray("socialstreams");
				for (int i = 0; i < socialstreams.length(); i++) {
					JSONObject socialstream = socialstreams.getJSONObject(i);
					if (socialstream != null && socialstream.has("streamId") && !socialstream.isNull("streamId") && socialstream.has("streamType") && !socialstream.isNull("streamType") && socialstream.has("displayName") && !socialstream.isNull("displayName")) {
						Stream s = new Stream(socialstream.getLong("streamId"), socialstream.getString("streamType"), socialstream.getString("displayName"));
						// Social streams are kept only when Stream.isSupportedFromExternal accepts
						// their id and type; the rest are dropped silently.
						if (Stream.isSupportedFromExternal(s.id, s.type))
							result.social.add(s);
					}
				}
			}
		} catch (JSONException e) {
			// ignore
		}

		try {
			if (json.has("feedstreams") && !json.isNull("feedstreams")) {
				JSONArray feedstreams = json.getJSONArray("feedstreams");
				for (int i = 0; i < feedstreams.length(); i++) {
					JSONObject feedstream = feedstreams.getJSONObject(i);
					if (feedstream != null && feedstream.has("id") && !feedstream.isNull("id") && feedstream.has("name") && !feedstream.isNull("name")) {
						Stream s = new Stream(feedstream.getLong("id"), "feed", feedstream.getString("name"));
						if (feedstream.has("description") && !feedstream.isNull("description")) {
							s.description = feedstream.getString("description");
						}
						// media is stored through setTemporary, while domain goes through set.
						if (feedstream.has("media") && !feedstream.isNull("media"))
							s.setTemporary("contentMedia", feedstream.getString("media"));
						if (feedstream.has("domain") && !feedstream.isNull("domain"))
							s.set("domain", feedstream.getString("domain"));
						
						result.feeds.add(s);
					}
				}
			}
		} catch (JSONException e) {
			// ignore
		}

		try {
			if (json.has("autocomplete") && !json.isNull("autocomplete")) {
				JSONArray autocomplete = json.getJSONArray("autocomplete");
				for (int i = 0; i < autocomplete.length(); i++) {
					// Completions are appended in response order after any already present in the
					// result.
					result.autoCompletions.add(autocomplete.getString(i));
				}
			}
		} catch (JSONException e) {
			// ignore
		}

		try {
			if (json.has("externalapiproviders") && !json.isNull("externalapiproviders")) {
				JSONArray externalapiproviders = json.getJSONArray("externalapiproviders");
				// Only the first provider is read; any further ones are ignored.
				if (externalapiproviders.length() > 0) {
					// use first only
						JSONObject externalapiprovider = externalapiproviders.getJSONObject(0);
						result.externalProviderType = externalapiprovider.getString("type");
						result.externalProviderIcon = externalapiprovider.getString("imageURL");
						result.externalProviderButtonDescription = externalapiprovider.getString("description");
						// This flag is set last, so a provider missing type, imageURL or
						// description leaves it false, even though the fields read before the
						// failing key are already filled.
						result.useExternalProvider = true;
				}
			}
		} catch (JSONException e) {
			// ignore
		}
	}
}
