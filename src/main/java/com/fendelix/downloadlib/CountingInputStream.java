/*
 * Wraps a stream and keeps a running total of the bytes that passed through it. Every read and
 * skip adds what it actually consumed.
 */
package com.fendelix.downloadlib;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from (or skipped in) the wrapped stream, e.g. the
 * raw bytes of a response before it is unzipped.
 */
public class CountingInputStream extends FilterInputStream
{
	private long count = 0;

	public CountingInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		// -1 at end of stream is not counted.
		if (b >= 0)
		{
			count++;
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// FilterInputStream.read(byte[]) goes through this method, so both array reads are
		// counted.
		int n = super.read(buffer, offset, length);
		// -1 and 0 leave the count unchanged.
		if (n > 0)
		{
			count += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = super.skip(n);
		// The bytes actually skipped are counted, which may be fewer than asked for.
		count += skipped;
		return skipped;
	}

	/**
	 * @return the number of bytes read so far
	 */
	public long getCount()
	{
		return count;
	}
}
