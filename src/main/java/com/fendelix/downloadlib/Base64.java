/*
 * Turns a byte array into Base64 text, three input bytes at a time, each group giving four output
 * characters.
 */
package com.fendelix.downloadlib;

/**
 * Standard Base64 encoding (RFC 4648 alphabet, with padding, no line breaks).
 */
public class Base64
{
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64()
	{
	}

	/**
	 * Encodes the bytes, e.g. "abcd" gives "YWJjZA==".
	 */
	public static String encodeBytes(byte[] source)
	{
		// Sized for the exact output: 4 bytes gives (4 + 2) / 3 * 4 = 8 characters.
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3)
		{
			// In the last group 1 or 2 bytes may be left; the missing bytes count as zero and
			// their characters become '='.
			int remaining = source.length - i;
			// The group is packed into 24 bits, first byte highest; & 0xff stops negative bytes
			// from sign-extending.
			int b = (source[i] & 0xff) << 16;
			if (remaining > 1)
			{
				b |= (source[i + 1] & 0xff) << 8;
			}
			if (remaining > 2)
			{
				b |= source[i + 2] & 0xff;
			}
			sb.append(ALPHABET[(b >> 18) & 0x3f]);
			sb.append(ALPHABET[(b >> 12) & 0x3f]);
			// One byte left gives two letters and "=="; two bytes give three letters and "=".
			sb.append(remaining > 1 ? ALPHABET[(b >> 6) & 0x3f] : '=');
			sb.append(remaining > 2 ? ALPHABET[b & 0x3f] : '=');
		}
		return sb.toString();
	}
}
