/*
 * Matches installed app package names against the appsToStream table to find stream keys, then
 * builds a supported Stream object for each match. addBestStreams subscribes the user to up to
 * three of those streams. getAppIds separately reports installed packages as salted md5 hashes.
 * Both methods read the package manager's list of installed applications on every call.
 */
package com.fendelix.streams.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreams;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppStreamMatcher {

	/**
	 * Each row pairs a package name at index 0 with a stream key at index 1.
	 */
	private static String[][] appsToStream = new String[][] {};

	public static List<Stream> getStreamList(Context context) {
		// Keyed by stream key, so several packages that map to one key still yield a single
		// stream.
		Map<String, Integer> foundStreams = new HashMap<String, Integer>();
		List<ApplicationInfo> apps = context.getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo appInfo : apps) {
			for (String[] e : appsToStream) {
				if (e[0].equals(appInfo.packageName)) {
					if (!foundStreams.containsKey(e[1]))
						foundStreams.put(e[1], 0);
					foundStreams.put(e[1], foundStreams.get(e[1]) + 1);
				}
			}
		}
		List<Stream> streams = new LinkedList<Stream>();
		// Stream order follows HashMap iteration order, so the streams addBestStreams picks do not
		// follow install order.
		for (Map.Entry<String, Integer> e : foundStreams.entrySet()) {
			try {
				// Keys that Stream rejects with InvalidStreamException, or that are not supported
				// from external sources, are dropped silently.
				Stream stream = new Stream(e.getKey(), "");
				if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
					streams.add(stream);
				}
			} catch (Stream.InvalidStreamException ex) {
			}
		}
		return streams;
	}

	public static void addBestStreams(Context context,
			ServiceApi serviceApi) {
		List<Stream> streams = getStreamList(context);
		int counter = 0;
		for (Stream stream : streams) {
			// The post-increment test passes when counter is 0, 1 and 2, so at most three streams
			// are added; on the fourth stream the test sees 3 > 2 and the loop stops.
			if (counter++ > 2)
				break;
			ServiceApiStreams.addStream(serviceApi, stream, false);
		}
	}

	public static List<String> getAppIds(Context context) {
		List<String> ids = new LinkedList<String>();
		List<ApplicationInfo> apps = context.getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo appInfo : apps) {
			// Fendelix, Google and Android packages are left out, and the rest are sent only as md5
			// hashes of the name plus a suffix.
			if (appInfo.packageName.startsWith("com.fendelix.")) continue;
			if (appInfo.packageName.startsWith("com.google.")) continue;
			if (appInfo.packageName.startsWith("com.android.")) continue;
			// The suffix is added before hashing, so package "a.b" is hashed as "a.b_fendelix".
			String id = MiscUtil.md5(appInfo.packageName + "_fendelix");
			ids.add(id);
		}
		return ids;
	}
}
