/*
 * Reads an input stream fully into memory in 4 KB chunks and decodes the bytes as UTF-8, leaving
 * the stream open for its owner to close.
 */
package com.fendelix.streams.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtil
{
	/**
	 * Reads the stream to its end and decodes it as UTF-8. The stream is not closed.
	 */
	public static String toString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
