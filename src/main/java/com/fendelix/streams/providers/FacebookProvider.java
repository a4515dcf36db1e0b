/*
 * Turns the logged-in user's Facebook feed into StreamItems on a worker thread. updateInThread
 * first loads the user's own profile, both to rename the stream and to learn the user id. It then
 * fetches the posts and converts each one with itemFromPost, which uses that id to spot the user's
 * own likes. A post that fails to convert is skipped, an OAuthException drops the stream's
 * credentials, and any other failure leaves the update without new items.
 */
package com.fendelix.streams.providers;

import android.content.Context;

import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItemComment;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.social.Facebook;
import com.fendelix.streams.social.OAuthException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news feed of the logged in Facebook user (Graph API "me/home").
 */
public class FacebookProvider extends SocialProvider
{

	@Override
	public String getProviderName(Context context, Stream stream)
	{
		return Stream.getDefaultTitle(context, "facebook", -1L);
	}

	@Override
	public int getDownloadMethod()
	{
		return DOWNLOAD_METHOD_THREAD;
	}

	/**
	 * after and before are item timestamps in seconds, as Facebook's since and until.
	 */
	@Override
	public void updateInThread(StreamsService streamsService, StreamUpdater.StreamUpdate update, StreamItems currentItems,
			Long after, Long before)
	{
		Stream stream = update.stream;
		Credential cred = stream.getCredentials(streamsService.getServiceApi());
		// Without stored credentials nothing is requested, and the update ends without items.
		if (cred == null)
			return;
		Facebook facebook = new Facebook(cred.token);
		try
		{
			SocialMe socialMe = facebook.updateSocialMe(update);
			// The title is renamed only while it is still a default: a title that already holds "
			// - ", such as an earlier "Facebook - <name>", or that begins with "!" is kept.
			if (socialMe != null && socialMe.getName() != null
					&& !stream.getTitle().contains(" - ") && !stream.getTitle().startsWith("!"))
			{
				stream.setTitle("Facebook - " + socialMe.getName());
				update.saveTitle = true;
			}
			// A missing profile leaves myId null, and then no post is marked as liked by the user.
			String myId = socialMe != null ? socialMe.getId() : null;

			// A missing or non-positive after is sent as null, so 0 never becomes a lower bound;
			// before is passed through unchanged.
			JSONArray posts = facebook.getNews(after != null && after > 0 ? after : null, before, update.maxArticles);
			if (posts == null)
				return;
			List<StreamItem> newItems = new ArrayList<StreamItem>();
			for (int x = 0; x < posts.length(); x++)
			{
				try
				{
					// Because each post is caught on its own, one malformed post is printed and
					// skipped while the rest are kept, for example a post whose id has no '_'.
					newItems.add(itemFromPost(streamsService, stream, posts.getJSONObject(x), myId));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			update.setNewItems(newItems);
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

	/**
	 * Post ids look like "userId_postId"; the item id is the numeric post id.
	 */
	private StreamItem itemFromPost(StreamsService streamsService, Stream stream, JSONObject post, String myId) throws Exception
	{
		StreamItem si = new StreamItem();
		si.streamId = stream.id;
		si.streamType = stream.type;
		String postId = post.getString("id");
		// For "123_456" the user id is "123" and the item id is 456; without a '_', indexOf gives
		// -1 and substring throws.
		String userId = postId.substring(0, postId.indexOf('_'));
		si.id = Long.parseLong(postId.substring(postId.indexOf('_') + 1));
		si.setDomain("facebook.com");
		// The parsed milliseconds are divided by 1000, so the timestamp is in seconds, the unit of
		// after and before.
		si.timestamp = Facebook.dateFormat.parse(post.getString("created_time")).getTime() / 1000L;
		si.set("facebookPostId", postId);
		si.set("url", Facebook.permaLink(userId, si.id + ""));

		JSONObject from = post.getJSONObject("from");
		si.setTitle(from.getString("name"));
		String profileImage = Facebook.profilePictureUrl(from.getString("id"));
		si.setImage(new ImageInfo(6, profileImage));
		si.setFavImageUrl(profileImage);

		// A message wins over a story, and a post with neither gets no summary.
		if (post.has("message"))
			si.set("summary", post.getString("message"));
		else if (post.has("story"))
			si.set("summary", post.getString("story"));
		if (post.has("picture"))
			si.setImage(new ImageInfo(1, post.getString("picture")));
		// Only posts whose type is "link" store linkedContentURL; a "link" field on posts of any
		// other type is ignored.
		if (post.has("link") && "link".equals(post.optString("type")))
		{
			si.set("linkedContentURL", post.getString("link"));
			ServiceApiMisc.getLinkedContent(streamsService.getServiceApi(), null, post.getString("link"));
		}

		if (post.has("likes"))
		{
			JSONObject likes = post.getJSONObject("likes");
			si.set("likesCount", likes.optInt("count", 0) + "");
			JSONArray likers = likes.optJSONArray("data");
			for (int x = 0; likers != null && x < likers.length(); x++)
			{
				// A liker without an id gives "" from optString, and "".equals(null) is false, so
				// a null myId never matches.
				if (likers.getJSONObject(x).optString("id").equals(myId))
					si.set("facebookILike", "true");
			}
		}

		if (post.has("comments"))
		{
			JSONObject comments = post.getJSONObject("comments");
			si.set("commentsCount", comments.optInt("count", 0));
			JSONArray data = comments.optJSONArray("data");
			List<StreamItemComment> list = new ArrayList<StreamItemComment>();
			for (int x = 0; data != null && x < data.length(); x++)
			{
				JSONObject c = data.getJSONObject(x);
				StreamItemComment comment = new StreamItemComment();
				comment.setName(c.getJSONObject("from").getString("name"));
				comment.setImageUrl(Facebook.profilePictureUrl(c.getJSONObject("from").getString("id")));
				comment.setText(c.optString("message"));
				// Comment times are converted to seconds like the post time; a missing
				// created_time or from throws, and the whole post is skipped.
				comment.setTimestamp(Facebook.dateFormat.parse(c.getString("created_time")).getTime() / 1000L);
				list.add(comment);
			}
			si.setComments(list);
		}
		return si;
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream)
	{
		return new SocialDetailsFactory(activity, adapter, stream);
	}

	@Override
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String text, String url, StreamItem item, int type)
	{
		Facebook.UIsendFacebookWallPost(activity, stream, text, url);
	}
}
