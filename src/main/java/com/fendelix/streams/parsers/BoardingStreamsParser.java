/*
 * Builds the onboarding list of stream categories. parse fills entries from the bootstrap JSON.
 * addStaticStuff, called afterwards, adds a device- and language-specific tag stream, or a fixed
 * fallback set when parse produced nothing. Both methods append to the shared entries list, and
 * onlyStatic records that the list came only from the fallback.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.Settings;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardingStreamsParser {
	public ArrayList<StreamCategory> entries = new ArrayList<StreamCategory>();
	/**
	 * Set only by addStaticStuff, and only when no dynamic entries existed.
	 */
	public boolean onlyStatic = false;
	
	public void parse(String content) throws Exception {
		JSONObject newJSON;
		
		newJSON = new JSONObject(content);
		if (newJSON.has("bootstrapEntries")) {
			JSONArray bootstraps = newJSON.getJSONArray("bootstrapEntries");
			
			for (int x=0;x<bootstraps.length();x++) {
				JSONObject bnObj = bootstraps.getJSONObject(x);
				StreamCategory curBootstrapEntry = new StreamCategory();
				
				// selected is required: getBoolean throws when it is missing, which ends the whole
				// parse but keeps the entries added so far.
				if (bnObj.getBoolean("selected")) {
					curBootstrapEntry.preselected = true;
				}
				
				curBootstrapEntry.name = bnObj.getString("name");
				if (bnObj.has("imageURL")) {
					curBootstrapEntry.imageUrl = bnObj.getString("imageURL");
				}
				JSONArray streams = bnObj.getJSONArray("streams");
				for (int i=0;i<streams.length();i++) {
					Stream stream = new Stream(streams.getJSONObject(i).getLong("id"), streams.getJSONObject(i).getString("type"), "");
					
					// Unsupported streams are dropped, but the category is still added even if it
					// ends up empty. A supported facebook stream forces the category to be
					// preselected.
					if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
						curBootstrapEntry.streams.add(stream);
						if (stream.isSocial() && stream.type.equals("facebook")) curBootstrapEntry.preselected = true;
					}
				}
				entries.add(curBootstrapEntry);
			}
		}
	}
	
	public void addStaticStuff(String language, String region) {
    	List<Stream> staticStreams = new LinkedList<Stream>();
    	// Captured before anything is added, so the later steps know whether parse found any
    	// categories.
    	boolean noDynamicEntries = entries.size()==0;
    	Stream preselectedOne = null;

    	// Only some device and language pairs get a candidate stream; every other pair, Japanese
    	// included, leaves preselectedOne null.
    	if (Settings.specialDevice == Settings.DEVICE_NORMAL) {
    		if (language.equals("en")) { //English
    			preselectedOne = new Stream(3607, "tag", "Android");
    		} else if (language.equals("de")) { //German
    			preselectedOne = new Stream(9665, "tag", "Android");
    		} else if (language.equals("fr")) { //French
    			preselectedOne = new Stream(9760, "tag", "Android");
    		} else if (language.equals("es")) { //Spanish
    			preselectedOne = new Stream(9803, "tag", "Android");
    		} else if (language.equals("it")) { //Italian
    			preselectedOne = new Stream(10084, "tag", "Android");
			} else if (language.equals("ja")) {
				//TODO: find
			}
    	} else if (Settings.specialDevice == Settings.DEVICE_BLACKBERRY) {
    		if (language.equals("en")) { //English
    			preselectedOne = new Stream(6778, "tag", "Blackberry");
    		} 
		} else if (Settings.specialDevice == Settings.DEVICE_NOOK) {
    		if (language.equals("en")) { //English
    			preselectedOne = new Stream(9342, "tag", "Books");
    		}
		}
    	// only add a special stream if this stream is not yet part of the catalog
    	if (preselectedOne != null) {
    		// The candidate is cancelled by any category whose name contains android, or by any
    		// stream that equals it or has android in its title, whatever the device.
    		for (StreamCategory seg:entries) {
    			if (seg.name != null && seg.name.toLowerCase().contains("android")) preselectedOne = null;
    			for (Stream s:seg.streams) {
    				if (s.equals(preselectedOne)) {
						preselectedOne = null;
					} else if (s.getTitle() != null && s.getTitle().toLowerCase().contains("android")) {
    					preselectedOne = null;
    				}
    			}
    		}
    	}
    	
		if (noDynamicEntries) {
			//everything static, this expects no real data coming from the boot API
			if (preselectedOne != null) {
				staticStreams.add(preselectedOne);
			} else if (Settings.specialDevice == Settings.DEVICE_NORMAL) {
				// Reached when no candidate survived. Normal devices still get the tag stream the
				// English branch picks; other devices get none here.
				staticStreams.add(new Stream(3607, "tag", "Android"));
			}
			// The two topical streams depend on the language, while facebook and twitter are added
			// for every language.
			if (language.equals("de")) {
				staticStreams.add(new Stream(9645, "tag", "Nachrichten"));
				staticStreams.add(new Stream(9467, "tag", "Technologie und IT"));
			} else {
				staticStreams.add(new Stream(3023, "tag", "Tech & Gadgets"));
				staticStreams.add(new Stream(3274, "feed", "Huffington Post"));
			}
			staticStreams.add(new Stream(0, "facebook", ""));
			staticStreams.add(new Stream(0, "twitter", ""));
			onlyStatic = true;
		} else if (preselectedOne != null) {
			//just one special stream that will be inserted at position 5 at most
			staticStreams.add(preselectedOne);
		}
		
		for (Stream s:staticStreams) {
			if (s != null) {
				// Each static stream becomes its own single-stream category, named after the
				// stream's title.
				StreamCategory tmpCat = new StreamCategory();
				tmpCat.streams.add(s);
				tmpCat.name = new String(s.getTitle());
				// Compared by reference, so only the candidate object itself is marked
				// preselected.
				if (preselectedOne != null && s == preselectedOne) tmpCat.preselected = true;
				if (!noDynamicEntries && preselectedOne != null && s == preselectedOne) {
					// With dynamic entries, the candidate goes in at index min(size, 5). With 3
					// entries it lands at the end; with 8 it becomes the sixth item. Fallback
					// streams are appended in order.
					entries.add(Math.min(entries.size(), 5),tmpCat);
				} else {
					entries.add(tmpCat);
				}
			}
		}
    }
}
