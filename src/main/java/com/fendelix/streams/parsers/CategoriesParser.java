/*
 * Converts a categories JSON response into StreamCategory objects for the stream store. Each
 * category is tagged with the request's region and language, and some are renamed with localized
 * strings from the given Context. Streams inside each category are built and filtered to the
 * supported ones, and categories left with no streams are dropped. Results accumulate in
 * categories across calls, and any error silently stops processing while keeping whatever was
 * added before it.
 */
package com.fendelix.streams.parsers;

import android.content.Context;

import com.fendelix.streams.R;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesParser {
	private List<StreamCategory> categories = new ArrayList<StreamCategory>();
	
	public List<StreamCategory> getCategories() {
		return categories;
	}
	
	public void parse(String content, Context context) throws Exception {
		JSONObject command;
		JSONArray jsonStreams, jsonCategories;
		JSONObject fs, jsonCategory;
		// These stay null when categoriesCommand or its fields are absent or null, and are then
		// copied as null onto each category.
		String country = null, language = null;
		
		try {
			JSONObject obj = new JSONObject(content);
			
			if (obj.has("categoriesCommand")) {
				command = obj.getJSONObject("categoriesCommand");
				if (!command.isNull("region")) {
					country = command.getString("region");
				}
				if (!command.isNull("language")) {
					language = command.getString("language");
				}
			}
			
			if (obj.has("categories")) {
				jsonCategories = obj.getJSONArray("categories");
				for (int j=0;j<jsonCategories.length();j++){
					jsonCategory = jsonCategories.getJSONObject(j);
					// Entries without a name or a stream list are skipped rather than failing the
					// parse.
					if (jsonCategory.isNull("name") || jsonCategory.isNull("streams")) {
						continue;
					}
					StreamCategory category = new StreamCategory();
					category.language = language;
					category.country = country;
					// Names are uppercased before the checks below, which compare ignoring case.
					category.name = jsonCategory.getString("name").toUpperCase();
					if (!jsonCategory.isNull("type")) {
						category.type = jsonCategory.getString("type");
						if (jsonCategory.getString("type").equals("social")) {
							category.name = context.getString(R.string.streamstore_social_networks).toUpperCase();
						}
					} else if (category.name.equalsIgnoreCase("topics") && jsonCategories.length() < 5) {
						// topics is renamed only when the whole response has fewer than five
						// categories. For example, with four categories it is renamed; with five
						// it stays TOPICS.
						category.name = context.getString(R.string.streamstore_popular_streams).toUpperCase();
					} else if (category.name.equalsIgnoreCase("recommendations")) {
						category.name = context.getString(R.string.streamstore_recommendations).toUpperCase();
					}
					if (!jsonCategory.isNull("tagId")) {
						// tagId is read as a string and then parsed, so a non-numeric value throws
						// and ends the whole parse.
						category.tagId = Long.parseLong(jsonCategory.getString("tagId"));
					}
					if (!jsonCategory.isNull("id")) {
						category.id = jsonCategory.getLong("id");
					}
					
					jsonStreams = jsonCategory.getJSONArray("streams");
					for (int i=0;i<jsonStreams.length();i++){
						fs = jsonStreams.getJSONObject(i);
						
						if (fs.isNull("id") || fs.isNull("title") || fs.isNull("type")) {
							continue;
						}
						
						// The id goes through getString and parseLong, so both numeric and
						// numeric-string ids are accepted.
						Stream stream = new Stream(Long.parseLong(fs.getString("id")), new String(fs.getString("type")), new String(fs.getString("title")));
						if (!fs.isNull("description")) {
							stream.setDescription(new String(fs.getString("description")));
						}
						if (!fs.isNull("domain")) {
							stream.set("domain", new String(fs.getString("domain")));
						}
						if (!fs.isNull("twitterstring") && fs.getString("twitterstring").length() > 0) {
							// Drops the first character; an empty string is skipped.
							stream.set("fendelixTwitterHandle", new String(fs.getString("twitterstring").substring(1)));
							stream.set("subtype", "TWITTER");
						}
						
						if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
							category.streams.add(stream);
						}
					}
					// Categories left empty after filtering are not added.
					if (category.streams.size() > 0) {
						categories.add(category);
					}	
				}
			}
		} catch (Exception e) {
			//swallow all exceptions
		}
	}
}
