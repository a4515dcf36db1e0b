/*
 * Holds an ordered list of parts and one boundary shared by all of them. The boundary goes into
 * the Content-Type header at construction. writeTo emits each part followed by the closing line,
 * and getContentLength sums the same pieces. getContent builds the entire body in memory, file
 * contents included.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body made of {@link Part}s. The content
 * length is known in advance, and the body can be written more than once.
 */
public class MultipartEntity extends AbstractHttpEntity
{
	private final Boundary boundary = new Boundary();
	private final List<Part> parts = new ArrayList<Part>();

	public MultipartEntity()
	{
		setContentType("multipart/form-data; boundary=" + boundary.getBoundary());
	}

	public void addPart(Part part)
	{
		parts.add(part);
	}

	/**
	 * Repeatable because writeTo can run again, with each part rewriting its bytes or rereading
	 * its file.
	 */
	public boolean isRepeatable()
	{
		return true;
	}

	public boolean isStreaming()
	{
		return false;
	}

	public long getContentLength()
	{
		// With no parts, the body is just the 46-byte closing line.
		long length = boundary.getClosingBoundary().length;
		for (Part part : parts)
		{
			length += part.getContentLength(boundary);
		}
		return length;
	}

	public InputStream getContent() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException
	{
		for (Part part : parts)
		{
			part.writeTo(out, boundary);
		}
		out.write(boundary.getClosingBoundary());
		out.flush();
	}
}
