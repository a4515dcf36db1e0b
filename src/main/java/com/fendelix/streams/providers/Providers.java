/*
 * Maps a stream type string to the Provider that handles it, in a static registry shared by the
 * whole process. Fixed types are registered up front, and social types are created the first time
 * they are looked up. An unknown type gets the plain Provider registered as "unsupported".
 */
package com.fendelix.streams.providers;

import java.util.HashMap;
import java.util.Map;

public class Providers
{
	private static Map<String, Provider> s_providers = new HashMap<String, Provider>();
	private static FendelixProvider s_fendelixProvider = new FendelixProvider();

	static
	{
		// These five types share a single FendelixProvider instance.
		s_providers.put("feed", s_fendelixProvider);
		s_providers.put("tag", s_fendelixProvider);
		s_providers.put("saved", s_fendelixProvider);
		s_providers.put("merged", s_fendelixProvider);
		s_providers.put("nostream", s_fendelixProvider);
		s_providers.put("unsupported", new Provider());
	}

	private static void addProvider(String type)
	{
		if (type.equals("twitter"))
			s_providers.put("twitter", new TwitterProvider());

		if (type.equals("facebook"))
			s_providers.put("facebook", new FacebookProvider());			
				
		if (type.equals("linkedin"))
			s_providers.put("linkedin", new LinkedInProvider());		
		
		if (type.equals("renren"))
			s_providers.put("renren", new RenRenProvider());		
				
		if (type.equals("sinaweibo"))
			s_providers.put("sinaweibo", new SinaWeiboProvider());
		
		if (type.equals("tencentweibo"))
			s_providers.put("tencentweibo", new TencentWeiboProvider());
	}

	public static Provider getProvider(String type)
	{
		Provider ret = s_providers.get(type);

		// On a miss, addProvider is tried once. The unsupported fallback is never stored under the
		// requested key, so an unknown type repeats this path on every lookup.
		if (ret == null)
		{
			addProvider(type);
			ret = s_providers.get(type);

			if (ret == null)
				ret = s_providers.get("unsupported");
		}

		return ret;
	}
	
	/**
	 * Returns null when the type resolves to a provider that is not a SocialProvider, including
	 * the unsupported fallback.
	 */
	public static SocialProvider getSocialProvider(String type)
	{
		Provider provider = getProvider(type);
		if (provider != null && provider instanceof SocialProvider)
			provider = (SocialProvider)provider;
		else
			provider = null;
		return (SocialProvider) provider;
	}
}
