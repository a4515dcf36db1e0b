/*
 * Fills a stream with the logged-in user's LinkedIn network updates on a worker thread, using the
 * stored token and secret. updateInThread first loads the profile to rename a default-titled
 * stream. It then fetches updates with the time bounds converted to milliseconds and stamps each
 * item with the stream. Token failures remove the credentials; other exceptions are printed and
 * leave the update without items.
 */
package com.fendelix.streams.providers;

import android.content.Context;

import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.social.LinkedIn;
import com.fendelix.streams.social.OAuthException;
import com.fendelix.streams.util.OAuthUtil;

import java.util.List;

/**
 * The network updates of the logged in LinkedIn user.
 */
public class LinkedInProvider extends SocialProvider
{

	@Override
	public String getProviderName(Context context, Stream stream)
	{
		return Stream.getDefaultTitle(context, "linkedin", -1L);
	}

	@Override
	public int getDownloadMethod()
	{
		return DOWNLOAD_METHOD_THREAD;
	}

	/**
	 * after and before are item timestamps in seconds; LinkedIn counts in milliseconds.
	 */
	@Override
	public void updateInThread(StreamsService streamsService, StreamUpdater.StreamUpdate update, StreamItems currentItems,
			Long after, Long before)
	{
		Stream stream = update.stream;
		Credential cred = stream.getCredentials(streamsService.getServiceApi());
		if (cred == null)
			return;
		LinkedIn linkedin = new LinkedIn(OAuthUtil.LINKEDIN_CONSUMER_KEY, OAuthUtil.LINKEDIN_CONSUMER_SECRET, cred.token, cred.secret);
		try
		{
			SocialMe socialMe = linkedin.getMe(update, streamsService);
			// A title that contains " - " or starts with "!" is kept, so the rename happens only
			// once.
			if (socialMe != null && socialMe.getName() != null
					&& !stream.getTitle().contains(" - ") && !stream.getTitle().startsWith("!"))
			{
				stream.setTitle("LinkedIn - " + socialMe.getName());
				update.saveTitle = true;
			}

			// An after of 1300000000 s becomes 1300000000000 ms. A null or non-positive after is
			// sent as null, while a before of 0 stays 0.
			List<StreamItem> items = linkedin.getUpdates(streamsService,
					after != null && after > 0 ? after * 1000L : null,
					before != null ? before * 1000L : null, update.maxArticles);
			for (StreamItem item : items)
			{
				// getUpdates receives no Stream, so the stream id and type are set on every item
				// here.
				item.streamId = stream.id;
				item.streamType = stream.type;
			}
			update.setNewItems(items);
		}
		catch (OAuthException e)
		{
			// the token is no longer valid: the stream asks for a new login
			stream.deleteCredentials(streamsService.getServiceApi());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream)
	{
		return new SocialDetailsFactory(activity, adapter, stream);
	}

	/**
	 * A text alone becomes a status update, a text with a link a share of the item.
	 */
	@Override
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String text, String url, StreamItem item, int type)
	{
		// Without an item, the title and image are null, which leaves only text and url.
		LinkedIn.UIpostStatusUpdate(activity, stream, item, item != null ? item.getTitle() : null, text, url,
				item != null ? item.getMainImageUrl() : null);
	}
}
