/*
 * Holds a profile as the three string keys "id", "name" and "profile_image" in the inherited
 * JSONObject. The string constructor restores what toString wrote, and hasContent takes a
 * non-empty name as the sign that the profile was filled.
 */
package com.fendelix.streams.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own profile on a social network (id, name, profile image),
 * stored in the stream as JSON.
 */
public class SocialMe extends AbstractSimpleJsonStorage
{
	public SocialMe()
	{
		json = new JSONObject();
	}

	/**
	 * Reads a profile written by {@link #toString()}; unreadable JSON gives an
	 * empty profile.
	 */
	public SocialMe(String jsonString)
	{
		try
		{
			json = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
			json = new JSONObject();
		}
	}

	public String getId()
	{
		return getString("id");
	}

	public void setId(String id)
	{
		set("id", id);
	}

	public String getName()
	{
		return getString("name");
	}

	public void setName(String name)
	{
		set("name", name);
	}

	public String getProfileImage()
	{
		return getString("profile_image");
	}

	public void setProfileImage(String profileImage)
	{
		set("profile_image", profileImage);
	}

	/**
	 * @return true if the profile has a name, i.e. was fetched
	 */
	public boolean hasContent()
	{
		String name = getName();
		// An empty name "" counts like a missing one, so both give false.
		return name != null && name.length() > 0;
	}
}
