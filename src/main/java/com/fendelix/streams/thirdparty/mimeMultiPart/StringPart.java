/*
 * Writes one text field of a multipart body. The header is always UTF-8, while the value uses the
 * given charset. Both are prepared once in the constructor, so writeTo and getContentLength agree.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A form field with a text value, encoded in the given charset.
 */
public class StringPart implements Part
{
	private final byte[] header;
	private final byte[] content;

	public StringPart(String name, String value, String charset)
	{
		try
		{
			header = ("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
					+ "Content-Type: text/plain; charset=" + charset + "\r\n"
					+ "\r\n").getBytes("UTF-8");
			content = value.getBytes(charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unsupported charset name surfaces here, at construction, rather than when
			// writing.
			throw new IllegalArgumentException(e);
		}
	}

	public void writeTo(OutputStream out, Boundary boundary) throws IOException
	{
		out.write(boundary.getStartingBoundary());
		out.write(header);
		out.write(content);
		out.write('\r');
		out.write('\n');
	}

	public long getContentLength(Boundary boundary)
	{
		return boundary.getStartingBoundary().length + header.length + content.length + 2;
	}
}
