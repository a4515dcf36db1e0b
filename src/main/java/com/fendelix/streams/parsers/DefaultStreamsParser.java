/*
 * Reads the default stream list nested under defaultStreams.defaultstreams, keeping only supported
 * streams that have an id and a type; titles are left empty. Missing keys return early and errors
 * are swallowed, so streams keeps whatever was added before a failure, and repeated calls keep
 * appending to it.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.Stream;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultStreamsParser {
	private List<Stream> streams = new LinkedList<Stream>();
	
	public void parse(String content) throws Exception {
		JSONObject command;
		JSONArray jsonStreams;
		JSONObject fs;
		
		try {
			JSONObject obj = new JSONObject(content);
			
			if (!obj.has("defaultStreams")) {
				return;
			}
			command = obj.getJSONObject("defaultStreams");
			if (!command.has("defaultstreams")) {
				return;
			}

			jsonStreams = command.getJSONArray("defaultstreams");
			for (int i=0;i<jsonStreams.length();i++){
				fs = jsonStreams.getJSONObject(i);
				if (fs.isNull("id") || fs.isNull("type")) {
					continue;
				}
				
				// Ids may be JSON numbers or numeric strings, since both pass through getString
				// and parseLong.
				Stream stream = new Stream(Long.parseLong(fs.getString("id")), fs.getString("type"), "");
				
				if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
					streams.add(stream);
				}
			}
		} catch (Exception e) {
			//swallow all exceptions
		}
	}
	
	public List<Stream> getStreams() {
		return streams;
	}
}
