/*
 * Turns the user's streams and bookmarked item ids into a JSON backup, writes it to a file through
 * a temporary copy, reads it back and restores it through the service API. To write,
 * dumpBackupToJSON feeds dumpStreamsToByteArray, which feeds writeBytesToFile. To read,
 * readBackupAsBytesFromFile feeds readBackupFromByteArray, and restoreBackup uses the resulting
 * object. Failures on either path come back as null or false and are not thrown.
 */
package com.fendelix.streams.util;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupUtil {

	/**
	 * Builds an object with a "streams" array of exported streams and a "bookmarks" array of item
	 * ids. A null bookmarks collection gives an empty array, and any JSONException makes the whole
	 * result null.
	 */
	public static JSONObject dumpBackupToJSON(List<Stream> streamsList, StreamItems bookmarks) {
		JSONObject json = new JSONObject();
		try {
			// The list is copied into an ArrayList so the indexed loop below gets constant-time
			// access, whatever list type was passed in.
			ArrayList<Stream> streams = new ArrayList<Stream>(streamsList);
			JSONArray jsonStreams = new JSONArray();
			for (int i = 0; i < streams.size(); i++) {
				JSONObject jsonStream = streams.get(i).exportToJson(true);
				jsonStreams.put(jsonStream);
			}
			json.put("streams", jsonStreams);
			JSONArray jsonBookmarks = new JSONArray();
			if(bookmarks != null){
				for(int i = 0; i < bookmarks.size(); i++){
					StreamItem item = bookmarks.getAt(i);
					// Only ids are saved. Null slots and items from social streams are left out,
					// so a restore re-bookmarks non-social items only.
					if(item == null || Stream.isSocial(item.streamType)) continue;
					else{
						jsonBookmarks.put(item.id);
					}
				}
			}
			json.put("bookmarks", jsonBookmarks);
			return json;
		} catch (JSONException e) {
			System.out.println("backup error: " + e);
			return null;
		}
	}

	public static byte[] dumpStreamsToByteArray(List<Stream> streams,
			StreamItems bookmarks) {
		JSONObject json = dumpBackupToJSON(streams,bookmarks);
		// Uses the platform default charset, which matches new String(data) in
		// readBackupFromByteArray.
		return json != null ? json.toString().getBytes() : null;
	}

	public static boolean writeBytesToFile(byte[] data, String filename) {
		// Data goes to a .tmp sibling file first, so a failed write leaves any existing backup
		// untouched.
		String tmpFilename = filename + ".tmp";
		if (data != null) {
			try {
				FileOutputStream fos = new FileOutputStream(tmpFilename);
				fos.write(data);
				fos.close();
				File tmpFile = new File(tmpFilename);
				// The target file is replaced only when the temp file's size equals the byte
				// count, for example 2048 bytes written and 2048 bytes on disk. Otherwise the
				// method returns false and the temp file stays.
				if (tmpFile.length() == data.length) {
					try {
						new File(filename).delete();
					} catch (Exception e) {
					}
					tmpFile.renameTo(new File(filename));
					return true;
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		// Reached for null data, a size mismatch or an I/O error.
		return false;
	}

	public static boolean dumpStreamsToFile(List<Stream> streams, StreamItems bookmarks,
			String filename) {
		boolean writeBytesToFile = false;
		// A null or empty stream list writes nothing and returns false, so an empty state never
		// overwrites an earlier backup.
		if (streams != null && streams.size() != 0) {
			byte[] data = dumpStreamsToByteArray(streams, bookmarks);
			writeBytesToFile = writeBytesToFile(data, filename);
		}
		return writeBytesToFile;
	}

	public static JSONObject readBackupFromByteArray(byte[] data) {
		try {
			return data == null ? null : new JSONObject(new String(data));
		} catch (JSONException e) {
			return null;
		}
	}

	public static byte[] readBackupAsBytesFromFile(String filename) {
		File backupFile = new File(filename);
		try {
			if (backupFile.exists()) {
				byte[] bs = new byte[(int) backupFile.length()];
				FileInputStream fis = new FileInputStream(backupFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.read(bs, 0, bs.length);
				bis.close();
				return bs;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}

	public static JSONObject readBackupFromFile(String filename) {
		byte[] content = readBackupAsBytesFromFile(filename);
		return content != null ? readBackupFromByteArray(content) : null;
	}

	public static void restoreBackup(JSONObject backup, List<String> oldStreams,
			ServiceApi serviceApi, StreamsApplication app) {
		try {

			// A backup without "streams" throws here, so its bookmarks are not restored either. A
			// JSONException partway through leaves the streams added so far in place.
			JSONArray jsonStreams = backup.getJSONArray("streams");
			// Streams are added in the reverse of their order in the array.
			for (int i = jsonStreams.length() - 1; i >= 0; i--) {
				JSONObject jsonStream = jsonStreams.getJSONObject(i);
				Stream stream = Stream.importFromJson(jsonStream);
				if (stream != null) {
					boolean found = false;
					if (oldStreams != null) {
						for (String testStreamId : oldStreams) {
							// Streams that already exist, matched by getIdentifier, are skipped so
							// a restore does not duplicate them.
							if (testStreamId.equals(stream.getIdentifier())) {
								found = true;
								continue;
							}
						}
					}
					if (!found) { //only add streams which aren't already in our saved streams..
						ServiceApiStreams.addStream(serviceApi, stream, false);
					}
				}
			}
			if(backup.has("bookmarks")){
				JSONArray jsonBookmarks = backup.getJSONArray("bookmarks");
				if(jsonBookmarks.length() > 0){
					List<Long> itemIds = new LinkedList<Long>();
					for (int i = jsonBookmarks.length() - 1; i >= 0; i--) {
						// Entries that are not numbers read as -1 and are skipped.
						long bookmarkId = jsonBookmarks.optLong(i, -1);
						if(bookmarkId > -1L){
							// An item built from only the id is bookmarked as a feed item; its
							// content is fetched by the single batched download after the loop.
							StreamItem item = StreamItem.createDummyItem(bookmarkId);
							item.streamType = "feed";
							ServiceApiStreamItem.bookmarkItem(serviceApi, item);
							itemIds.add(bookmarkId);
						}
					}
					// All restored ids are sent in one request against the saved-items stream
					// identifier.
					ServiceApiStreamItem.downloadManyItems(serviceApi, Stream.getIdentifier(
							"saved", -1), itemIds, true);
				}
			}
		} catch (JSONException e) {
		}
	}

}
