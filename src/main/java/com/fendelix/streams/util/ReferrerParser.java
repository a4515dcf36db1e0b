/*
 * Decodes the stored referrer string once as a whole, splits it into key=value pairs and acts on
 * three keys. Two of them set the public flags that later code reads. The third adds streams
 * through the service API while parsing runs. A flag changes only when its key appears, so
 * repeated keys leave the last pair's value.
 */
package com.fendelix.streams.util;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the install-referrer campaign string that ReferrerReceiver stored, e.g.
 * "utm_source=partner&streams=feed/12,tag/34&nodefaultstreams=1&noboarding=1" (possibly URL-encoded
 * as a whole). Parameters understood:
 * <ul>
 * <li>streams: comma-separated stream identifiers (type/id), which are added right away</li>
 * <li>nodefaultstreams=1|true: boarding does not preselect the default streams</li>
 * <li>noboarding=1|true: boarding closes after its splash</li>
 * </ul>
 * Other parameters (utm_*) are ignored.
 */
public class ReferrerParser
{
	public boolean noBoarding = false;
	public boolean noDefaultStreams = false;

	private final ServiceApi serviceApi;

	public ReferrerParser(ServiceApi serviceApi)
	{
		this.serviceApi = serviceApi;
	}

	public void parse(String rawReferrer)
	{
		String referrer;
		try
		{
			// Decoding before the split means an encoded separator such as %26 also splits pairs,
			// which is how a referrer encoded as a whole is read.
			referrer = URLDecoder.decode(rawReferrer, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			referrer = rawReferrer;
		}
		catch (IllegalArgumentException e)
		{
			// a stray "%" that starts no escape; use the string as it is
			referrer = rawReferrer;
		}

		for (String param : referrer.split("&"))
		{
			int pos = param.indexOf('=');
			// pos <= 0 skips pairs without '=' and pairs with an empty key such as "=1"; an empty
			// value is kept, e.g. "streams=" adds nothing.
			if (pos <= 0)
				continue;
			String key = param.substring(0, pos).trim();
			String value = param.substring(pos + 1).trim();

			if (key.equals("noboarding"))
				noBoarding = isTrue(value);
			else if (key.equals("nodefaultstreams"))
				noDefaultStreams = isTrue(value);
			else if (key.equals("streams"))
				addStreams(value);
		}
	}

	private static boolean isTrue(String value)
	{
		// Only "1" and "true" in any case count. "0", "yes" or an empty value give false, which
		// also clears a flag an earlier pair set.
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	/**
	 * Adds each valid identifier of the list; unknown or unsupported ones are skipped.
	 */
	private void addStreams(String identifiers)
	{
		for (String identifier : identifiers.split(","))
		{
			identifier = identifier.trim();
			if (identifier.length() == 0)
				continue;
			try
			{
				// An identifier the Stream constructor rejects throws InvalidStreamException,
				// caught below so only that entry is dropped; e.g. "feed/12,,tag/34" skips the
				// empty part and tries the other two.
				Stream stream = new Stream(identifier, "-");
				ServiceApiStreams.addStream(serviceApi, stream, true);
			}
			catch (Stream.InvalidStreamException e)
			{
				// skip
			}
		}
	}
}
