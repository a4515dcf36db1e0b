/*
 * Generates one random boundary per instance and gives it in the three forms a multipart body
 * needs: bare for the header, as a part opener, and as the closing line, the last two as ASCII
 * bytes.
 */
package com.fendelix.streams.thirdparty.mimeMultiPart;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * A random multipart boundary. Parts start with {@link #getStartingBoundary()},
 * the body ends with {@link #getClosingBoundary()}.
 */
public class Boundary
{
	private static final char[] CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final String boundary;

	public Boundary()
	{
		Random random = new Random();
		StringBuilder sb = new StringBuilder("----------");
		for (int i = 0; i < 30; i++)
		{
			sb.append(CHARS[random.nextInt(CHARS.length)]);
		}
		boundary = sb.toString();
	}

	/**
	 * @return the boundary string as used in the Content-Type header
	 */
	public String getBoundary()
	{
		return boundary;
	}

	/**
	 * @return "--boundary\r\n"
	 */
	public byte[] getStartingBoundary()
	{
		return ascii("--" + boundary + "\r\n");
	}

	/**
	 * @return "--boundary--\r\n"
	 */
	public byte[] getClosingBoundary()
	{
		return ascii("--" + boundary + "--\r\n");
	}

	private static byte[] ascii(String s)
	{
		try
		{
			// Every Java platform must support US-ASCII, so the catch is not reached in practice.
			return s.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return boundary;
	}
}
