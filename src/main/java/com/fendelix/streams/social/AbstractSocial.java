/*
 * Gives the social clients a common base whose default methods report nothing done, plus a static
 * helper that posts a comment from the UI. UIpostComment picks a Facebook or LinkedIn client from
 * the item's stream type and the stream's credentials, and sends the comment on a new thread. It
 * then returns to the UI thread to update the item, save it, show a toast and refresh the stream.
 */
package com.fendelix.streams.social;

import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItemComment;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.OAuthUtil;

/**
 * Base of the social network clients. A network overrides only what it supports; the rest does
 * nothing.
 */
public abstract class AbstractSocial
{

	/**
	 * Posts a status update. Returns null on success, otherwise an error text.
	 */
	public String postStatusUpdate(String message)
	{
		// A subclass without this feature inherits null here, the success value.
		return null;
	}

	/**
	 * Posts a status update with a link. Returns null on success, otherwise an error text.
	 */
	public String postStatusUpdate(String message, String url)
	{
		return null;
	}

	/**
	 * Comments on the post with the given id. Returns true on success.
	 */
	public boolean postComment(String id, String message)
	{
		// The defaults report failure, so UIpostComment shows an error for a network that does not
		// override this.
		return false;
	}

	/**
	 * Likes (true) or unlikes (false) the post with the given id. Returns true on success.
	 */
	public boolean setLike(String id, boolean like)
	{
		return false;
	}

	/**
	 * Posts a comment on a Facebook or LinkedIn item in the background, then tells the user and
	 * refreshes the item and its stream.
	 */
	public static void UIpostComment(final AbstractBaseActivity activity, final Stream stream, final StreamItem item, final String comment)
	{
		// A missing item, comment or credential ends the call silently, without a toast.
		if (item == null || comment == null || !stream.hasCredentials())
			return;
		// The network call runs off the UI thread; all UI work happens inside runOnUiThread below.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AbstractSocial social = null;
				Credential c = stream.getCredentials();
				if (c != null)
				{
					if (item.streamType.equals("facebook"))
					{
						social = new Facebook(c.token);
					}
					if (item.streamType.equals("linkedin"))
					{
						social = new LinkedIn(OAuthUtil.LINKEDIN_CONSUMER_KEY, OAuthUtil.LINKEDIN_CONSUMER_SECRET, c.token, c.secret);
					}
					// Any other item type, like a credential found null above, returns without a
					// message.
					if (social == null)
						return;

					// The activity report is sent before posting, so it is counted even if the
					// comment fails.
					SpingServer.socialActivity(activity.getServiceApi(), "comment", item.streamType);

					// both networks read the post id from "facebookPostId"
					final boolean result = social.postComment(item.getString("facebookPostId"), comment);
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (result)
							{
								// show the own comment until the next update brings the network's copy
								SocialMe me = stream.getSocialMe();
								if (me != null && me.getName() != null)
								{
									StreamItemComment own = new StreamItemComment();
									own.setName(me.getName());
									own.setImageUrl(me.getProfileImage());
									own.setText(comment);
									own.setTimestamp(System.currentTimeMillis() / 1000L);
									item.addComment(own);
								}
								// The count rises whether or not the own comment could be shown,
								// e.g. 4 becomes 5; a missing count starts from 0.
								item.set("commentsCount", item.getInt("commentsCount", 0) + 1);
								// The changed item is saved through the service before the stream
								// refresh is requested.
								ServiceApiStreamItem.setItemProperties(activity.getServiceApi(), item);
								Toast.makeText(activity, R.string.social_message_replied, Toast.LENGTH_SHORT).show();
								ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);
							}
							else
								Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
}
