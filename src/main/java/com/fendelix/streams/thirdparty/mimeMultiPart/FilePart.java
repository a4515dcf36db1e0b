/*
 * Writes one file field of a multipart body. It writes the shared boundary line, a header built
 * once in the constructor, the file bytes streamed in 4 KB blocks, and a closing CRLF.
 * getContentLength adds up the same pieces, so the file must keep its size between the two calls.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A form field holding the contents of a file. The file is read each time
 * the part is written.
 */
public class FilePart implements Part
{
	private final File file;
	private final byte[] header;

	public FilePart(String fieldName, File file, String fileName, String contentType) throws FileNotFoundException
	{
		// A null path, a directory or a missing file fails here with FileNotFoundException rather
		// than at write time.
		if (file == null || !file.isFile())
		{
			throw new FileNotFoundException(String.valueOf(file));
		}
		this.file = file;
		try
		{
			header = ("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: " + contentType + "\r\n"
					+ "\r\n").getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void writeTo(OutputStream out, Boundary boundary) throws IOException
	{
		out.write(boundary.getStartingBoundary());
		out.write(header);
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
		}
		finally
		{
			in.close();
		}
		out.write('\r');
		out.write('\n');
	}

	public long getContentLength(Boundary boundary)
	{
		// Example: a 44-byte boundary line, a 100-byte header and a 1000-byte file count 1146
		// bytes; the 2 is the trailing CRLF.
		return boundary.getStartingBoundary().length + header.length + file.length() + 2;
	}
}
