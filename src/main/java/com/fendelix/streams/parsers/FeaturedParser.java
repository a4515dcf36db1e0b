/*
 * Parses featured streams and an optional store id into a FeaturedStreams holder. Each entry needs
 * an id, title, type and imageURL, and only supported streams are kept. Errors are swallowed, so
 * the caller may get a partial result but never an exception from the JSON handling.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.Stream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedParser {
	/**
	 * A plain result holder: streams is never null after construction, and storeId and storeImage
	 * stay null when the response names no store.
	 */
	public static class FeaturedStreams {
		public ArrayList<Stream> streams = null;
		public String storeId = null;
		public String storeImage = null;
		
		public FeaturedStreams() {
			streams = new ArrayList<Stream>();
		}
		
		public void add(Stream s) {
			streams.add(s);
		}
		
		public int size() {
			return streams.size();
		}
	}
	
	public FeaturedStreams parse(String content) throws Exception {
		FeaturedStreams retVal = new FeaturedStreams();
		
		JSONObject obj;
		JSONArray jsonStreams;
		JSONObject fs;
		
		try {
			obj = new JSONObject(content);
			
			if (obj.has("featuredStreams")) {
				jsonStreams = obj.getJSONArray("featuredStreams");
				for (int i=0;i<jsonStreams.length();i++){
					fs = jsonStreams.getJSONObject(i);
					if (fs.isNull("id") || fs.isNull("title") || fs.isNull("type") || fs.isNull("imageURL")) {
						continue;
					}
					
					Stream stream = new Stream(Long.parseLong(fs.getString("id")), new String(fs.getString("type")), new String(fs.getString("title")));
					stream.set("imageLarge", fs.getString("imageURL"));
					if (!fs.isNull("description")) {
						stream.setDescription(new String(fs.getString("description")));
					}
					
					if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
						retVal.add(stream);
					}
				}
			}
			
			if (obj.has("store")) {
				retVal.storeId = obj.getString("store");
				
				// The store image address is built by appending the store id and a .png suffix to
				// a fixed image path.
				retVal.storeImage = "http://images.example/temp/taptustores/" + retVal.storeId + ".png";
			}
		} catch (Exception e) {
			//swallow all exceptions
		}
		
		return retVal;
	}
}
