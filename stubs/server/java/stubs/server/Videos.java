/*
 * Stand-in, not part of the product: the "videos" of the stand-in server's articles, listed in
 * data/videos.txt.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Videos
{
	private static Map<Long, String> files;

	private Videos()
	{
	}

	static void add(StubServer.Req r, Catalog.Article a, Map<String, Object> o)
	{
		String file = files().get(a.id);
		if (file != null)
			o.put("videos", Arrays.asList(Json.obj("content", Arrays.asList(Json.obj("video_mime_type", "video/mp4", "video_url", r.base() + "/media/" + file)))));
	}

	private static synchronized Map<Long, String> files()
	{
		if (files == null)
		{
			files = new HashMap<Long, String>();
			try
			{
				for (String line : Files.readAllLines(new File(StubServer.HOME, "stubs/server/data/videos.txt").toPath(), StandardCharsets.UTF_8))
				{
					if (!line.isBlank() && !line.startsWith("#"))
						files.put(Long.parseLong(line.split("\\|")[0].trim()), line.split("\\|")[1].trim());
				}
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return files;
	}
}
