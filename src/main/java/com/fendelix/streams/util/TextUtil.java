/*
 * Stateless static helpers for strings: copying, pulling links out of text, linking mentions and
 * hashtags in a TextView through platform Linkify with a pattern per network, joining arrays, and
 * mapping a code to a name through two parallel string-array resources. The patterns are compiled
 * once at class load and shared by every call.
 */
package com.fendelix.streams.util;

import android.content.Context;
import android.text.util.Linkify;
import android.widget.TextView;

import com.fendelix.streams.model.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class TextUtil
{
	/**
	 * Takes only the scheme and characters allowed in a URL, so a match stops at whitespace,
	 * quotes and angle brackets; trailing punctuation is trimmed by the caller.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
	private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![\\w.])@(\\w+)");
	/**
	 * Rejects a # after a word character, '/' or '&', which keeps URL fragments and entities like
	 * &#39; from becoming hashtags.
	 */
	private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\w/&])#(\\w+)");

	/**
	 * Copies a string so it no longer holds on to the (possibly large) buffer it was cut from,
	 * e.g. a whole JSON response. Null gives null.
	 */
	public static String stringSmartCopy(String s)
	{
		return s == null ? null : new String(s);
	}

	/**
	 * Finds the http and https links in a text, in order of appearance. Trailing punctuation
	 * that ends a sentence is not taken as part of a link.
	 */
	public static List<String> extractUrlsFromText(String text)
	{
		List<String> urls = new ArrayList<String>();
		Matcher m = URL_PATTERN.matcher(text);
		while (m.find())
		{
			String url = m.group();
			while (url.length() > 0 && ".,;:!?)'".indexOf(url.charAt(url.length() - 1)) >= 0)
				url = url.substring(0, url.length() - 1);
			urls.add(url);
		}
		return urls;
	}

	/**
	 * Turns web links, @mentions and (on Twitter) #hashtags of a tweet text into links. Mentions
	 * point to the user's page on the network of the stream type.
	 */
	public static void linkifyTwitterTexts(TextView textView, String streamType)
	{
		// Web links are added on every network; mentions and hashtags only on the stream types
		// below.
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		if (Stream.TYPE_TWITTER.equals(streamType))
		{
			Linkify.addLinks(textView, MENTION_PATTERN, "https://twitter.com/", null, MENTION_NAME);
			// The hashtag reuses the mention transform, so the tag name without '#' follows the
			// prefix, which already ends in an encoded '#'.
			Linkify.addLinks(textView, HASHTAG_PATTERN, "https://twitter.com/search?q=%23", null, MENTION_NAME);
		}
		else if (Stream.TYPE_SINAWEIBO.equals(streamType))
		{
			Linkify.addLinks(textView, MENTION_PATTERN, "http://weibo.com/n/", null, MENTION_NAME);
		}
		else if (Stream.TYPE_TENCENTWEIBO.equals(streamType))
		{
			Linkify.addLinks(textView, MENTION_PATTERN, "http://t.qq.com/", null, MENTION_NAME);
		}
	}

	/** Links use the name without its leading @ or #. */
	private static final Linkify.TransformFilter MENTION_NAME = new Linkify.TransformFilter()
	{
		public String transformUrl(Matcher match, String url)
		{
			// Linkify appends this return value to the scheme prefix, e.g. "@news" becomes the
			// prefix followed by "news".
			return match.group(1);
		}
	};

	/**
	 * Joins the strings with the separator, e.g. {"a","b"} and "," give "a,b".
	 */
	public static String arrayToString(String[] array, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Looks a key up in a string-array of codes and returns the entry at the same index of the
	 * parallel array of names, or null if the key is not among the codes.
	 */
	public static String findNameForResourcesArrayKey(String key, int codesArrayRes, int namesArrayRes, Context context)
	{
		String[] codes = context.getResources().getStringArray(codesArrayRes);
		String[] names = context.getResources().getStringArray(namesArrayRes);
		// Stops at the shorter array so mismatched resource lengths cannot index past either; with
		// duplicate codes the first wins.
		for (int i = 0; i < codes.length && i < names.length; i++)
		{
			if (codes[i].equals(key))
				return names[i];
		}
		return null;
	}
}
