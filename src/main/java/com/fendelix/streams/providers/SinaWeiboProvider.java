/*
 * Connects Weibo accounts to the stream framework: it builds the API request for each stream,
 * parses timeline or favorites JSON into StreamItems, fills in the account's SocialMe profile, and
 * posts statuses, reposts, image uploads and private messages. Download requests come from
 * updateInDownloaderGetRequest, and their responses come back through updateInDownLoaderProcess,
 * which hands the parsed items to the StreamUpdate. Posting goes from
 * UIopenTextEditorForStatusUpdate to the write activity, then into UInewPostStatusUpdate or
 * UIpostStatusUpdate; when credentials are present, both finish in UIsendSomething. The details
 * factory reuses the Twitter one but sends replies and reposts straight into this provider's
 * editor.
 */
package com.fendelix.streams.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SocialUserInfoActivity;
import com.fendelix.streams.activities.SocialWriteActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.thirdparty.mimeMultiPart.FilePart;
import com.fendelix.streams.thirdparty.mimeMultiPart.MultipartEntity;
import com.fendelix.streams.thirdparty.mimeMultiPart.StringPart;
import com.fendelix.streams.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboProvider extends SocialProvider {

	/**
	 * Matches the created_at format of the API responses. The English locale lets day and month
	 * names parse whatever the device locale is. It is a single shared static instance, used by
	 * parseArticle.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

	@Override
	public String getProviderName(Context context, Stream stream) {
		return Stream.getDefaultTitle(context, "sinaweibo", -1);
	}

	@Override
	public int getDownloadMethod() {
		return 2;
	}

	@Override
	public boolean needsItemsBeforeLoading() {
		return true;
	}

	/**
	 * @return {@code true} if further fetching of user data is necessary
	 */
	@Override
	public boolean updateSocialMe(final ServiceApi serviceApi, Looper looper, final Stream stream) {
		if ((stream == null) || (serviceApi == null)) {
			return false;
		}
		SocialMe socialMe = stream.getSocialMe();
		String accountId = socialMe != null ? socialMe.getId() : null;

		// A known id plus a non-empty name counts as complete, so no network call is made.
		if ((socialMe != null) && (socialMe.getId() != null) && (socialMe.getName() != null) && (socialMe.getName().length() > 0)) {
			return false; // no other data to fetch
		}
		StreamsService streamsService = serviceApi.getStreamsService();
		if (streamsService == null) {
			return false;
		}
		Credential c = stream.getCredentials(serviceApi);
		if (c == null) {
			return false;
		}
		Message returnMessage = null;
		if ((socialMe != null) && (accountId != null)) {
			// The handler runs on the given looper and ignores any response with a non-zero arg1
			// or a non-JSONObject payload. It re-reads the SocialMe from the stream because the
			// stored instance may have changed while the request was pending.
			returnMessage = new Handler(looper) {

				@Override
				public void handleMessage(Message msg) {
					SocialMe socialMe = stream.getSocialMe();
					if ((socialMe == null) || (msg.arg1 != 0) || !(msg.obj instanceof JSONObject)) {
						return;
					}
					try {
						JSONObject object = (JSONObject) msg.obj;

						if (!object.isNull("screen_name")) {
							socialMe.setName(object.getString("screen_name"));

						}
						if (!object.isNull("profile_image_url")) {
							socialMe.setProfileImage(object.getString("profile_image_url"));

						}
						// Writes the stream back and persists it, so the fetched name and image
						// survive beyond memory.
						stream.setSocialMe(socialMe);
						ServiceApiStreams.setStreamProperties(serviceApi, stream);

					} catch (JSONException e) {
					}
				}
			}.obtainMessage();
			String url = "https://api.weibo.com/2/users/show.json?access_token=" + c.token + "&uid=" + accountId;
			DataRequest request = new DataRequest(url);
			ServiceApiMisc.getJsonData(serviceApi, returnMessage, request, -1);
		} else {
			// This branch also runs when a SocialMe exists but has no id. The handler then
			// replaces it with a fresh SocialMe that holds only the id, and the recursive call
			// goes on to the users/show branch.
			returnMessage = new Handler(looper) {

				@Override
				public void handleMessage(Message msg) {
					if ((msg.arg1 != 0) || !(msg.obj instanceof JSONObject)) {
						return;
					}
					try {
						JSONObject object = (JSONObject) msg.obj;
						SocialMe me = new SocialMe();
						me.setId(object.getString("uid"));
						stream.setSocialMe(me);
						updateSocialMe(serviceApi, looper, stream);



					} catch (JSONException e) {
					}
				}
			}.obtainMessage();
			String url = "https://api.weibo.com/2/account/get_uid.json?access_token=" + c.token;
			DataRequest request = new DataRequest(url);
			ServiceApiMisc.getJsonData(serviceApi, returnMessage, request, -1);
		}
		return true;
	}

	@Override
	public void processLoginData(ServiceApi serviceApi, Stream newStream, Credential c, JSONObject object) {
		// Without a "uid" key the login response carries nothing to store, so the stream is left
		// untouched.
		if ((newStream == null) || (object == null) || !object.has("uid")) {
			return;
		}
		try {
			SocialMe socialMe = newStream.getSocialMe();
			if (socialMe == null) {
				socialMe = new SocialMe();
			}
			// The uid is read as a number and turned into text; for example, 12345 is stored as
			// the id "12345".
			socialMe.setId(((Long) object.getLong("uid")) + "");
			newStream.setSocialMe(socialMe);
			// store the updated stream properties
			ServiceApiStreams.setStreamProperties(serviceApi, newStream);
		} catch (JSONException e) {
			// ignore
		}
	}

	@Override
	public boolean updateInDownLoaderProcess(StreamsService streamsService, ResourceItem resItem, StreamUpdater.StreamUpdate streamUpdate) {
		// parse returned JSON code and store data in streamUpdate

		Stream stream = streamUpdate.stream;

		try {
			JSONObject object = null;
			if (resItem.hasData() && !resItem.hasError()) {
				object = new JSONObject(resItem.getContentString());
			}
			if (object == null) {
				return false;
			}

			// For error code 21332 the stored credentials are removed, the stream is flagged as
			// empty, and its properties are marked for saving. Any other code is only recorded in
			// updateErrorExtra, for example "some message; code: 10001", or "code: 10001" when
			// there is no error text.
			if (!object.isNull("error_code")) {
				int error = object.getInt("error_code");
				if (error == 21332) {
					stream.deleteCredentials(null);
					stream.set("streamIsEmpty", "true");
					streamUpdate.saveProperties = true;
				} else {
					if (!object.isNull("error")) {
						stream.set("updateErrorExtra", object.getString("error") + "; code: " + error);
					} else {
						stream.set("updateErrorExtra", "code: " + error);
					}
				}
				return false;
			}

			if (object.isNull("statuses") && object.isNull("favorites")) {
				return false;
			}

			LinkedList<StreamItem> newItems = new LinkedList<StreamItem>();
			JSONArray array;
			// If a response holds both arrays, "favorites" is used instead of "statuses".
			if (!object.isNull("favorites")) {
				array = object.getJSONArray("favorites");
			} else {
				array = object.getJSONArray("statuses");
			}
			for (int i = 0; i < array.length(); ++i) {
				try {
					JSONObject obj = array.getJSONObject(i);

					// Entries missing any of the four fields parseArticle depends on are skipped.
					// Any exception inside one entry skips only that entry, so one malformed
					// status does not drop the whole batch.
					if (obj.isNull("id") || obj.isNull("text") || obj.isNull("user") || obj.isNull("created_at")) {
						continue; // missing data in the tweet
					}
					StreamItem item = parseArticle(stream, obj);
					if (item != null) {
						// A reposted original is parsed like a normal status and stored on the
						// outer item as serialized JSON under "retweeted_article".
						// postTweetToStream checks that key to build repost text.
						if (!obj.isNull("retweeted_status")) {
							StreamItem retweetedItem = parseArticle(stream, obj.getJSONObject("retweeted_status"));
							if (retweetedItem != null) {
								item.set("retweeted_article", StreamItem.itemToJSON(retweetedItem));
							}
						}
						newItems.add(item);
					}
				} catch (Exception e) {
					continue;
				}
			}

			streamUpdate.setNewItems(newItems);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null only when "user" cannot be read, which happens before the item exists. A JSON
	 * or date failure later on returns the partly filled item; for example, a bad created_at
	 * yields an item with id and summary but no timestamp or user fields.
	 */
	private StreamItem parseArticle(Stream stream, JSONObject obj) {
		StreamItem item = null;
		try {
			JSONObject userObj = obj.getJSONObject("user");
			item = new StreamItem();
			item.streamId = stream.id;
			item.streamType = stream.type;
			item.id = obj.getLong("id");
			item.setDomain("weibo.com");
			item.set("summary", obj.getString("text"));
			// The parsed date is in milliseconds; dividing by 1000 stores the timestamp in
			// seconds.
			item.timestamp = dateFormat.parse(obj.getString("created_at")).getTime() / 1000;
			// The cheap "http" check avoids running URL extraction on most texts. Only the first
			// extracted URL becomes the linked content.
			if (obj.getString("text").contains("http")) {
				List<String> urls = TextUtil.extractUrlsFromText(obj.getString("text"));
				if ((urls != null) && (urls.size() > 0)) {
					item.set("linkedContentURL", urls.get(0));
				}
			}
			if (!obj.isNull("bmiddle_pic")) {
				item.set("linkedImageURL", obj.getString("bmiddle_pic"));
			}
			// user data
			if (userObj.has("avatar_large")) {
				item.setImage(new ImageInfo(6, new String(userObj.getString("avatar_large"))));
			}
			if (userObj.has("profile_image_url")) {
				item.setFavImageUrl(new String(userObj.getString("profile_image_url")));
			}
			if (userObj.has("screen_name")) {
				item.set("tw_screen_name", userObj.getString("screen_name"));
				item.setTitle(userObj.getString("screen_name"));
			}
			if (userObj.has("name")) {
				item.set("tw_real_name", userObj.getString("name"));
			}
			if (userObj.has("url")) {
				// is the user URL of the user
				item.set("url", userObj.getString("url"));
			}
		} catch (JSONException e) {
		} catch (ParseException e) {
		}
		return item;
	}

	@Override
	public DataRequest updateInDownloaderGetRequest(StreamsService streamsService, StreamUpdater.StreamUpdate streamUpdate, StreamItems listItems, Long minArticleID, Long maxArticleID, String options) {
		Stream stream = streamUpdate.stream;

		Credential c = stream.getCredentials(streamsService.getServiceApi());
		if (c == null) {
			return null;
		}
		// Refreshes the credentials before the token is put into the URL.
		ServiceApiStreams.refreshStreamCredentials(streamsService.getServiceApi(), null, stream, c, false);
		StringBuilder sb;
		if (stream.id == 6L) {
			sb = new StringBuilder("https://api.weibo.com/2/statuses/hot/comments_daily.json?access_token=" + c.token);
		} else if (stream.id == 5L) {
			sb = new StringBuilder("https://api.weibo.com/2/statuses/user_timeline.json?access_token=" + c.token);
			try {
				if (stream.getTemporary("streamScreenName") != null) {
					sb.append("&screen_name=" + URLEncoder.encode(stream.getTemporary("streamScreenName"), "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (stream.id == 4L) {
			sb = new StringBuilder("https://api.weibo.com/2/favorites.json?access_token=" + c.token);
		} else if (stream.id == 3L) {
			sb = new StringBuilder("https://api.weibo.com/2/statuses/to_me.json?access_token=" + c.token);
		} else if (stream.id == 2L) {
			sb = new StringBuilder("https://api.weibo.com/2/statuses/mentions.json?access_token=" + c.token);
		} else if (stream.id == 1L) {
			sb = new StringBuilder("https://api.weibo.com/2/statuses/user_timeline.json?access_token=" + c.token);
		} else {
			// any other stream uses the friends timeline
			sb = new StringBuilder("https://api.weibo.com/2/statuses/friends_timeline.json?access_token=" + c.token);
		}

		// retrieve by min ID?
		if ((minArticleID != null) && (listItems != null)) {
			StreamItem newestItem = listItems.getNewestItem();
			if (newestItem != null) {
				sb.append("&since_id=" + newestItem.id);

			}
		}
		if ((maxArticleID != null) && (listItems != null)) {
			StreamItem oldestItem = listItems.getOldestItem();
			if (oldestItem != null) {
				sb.append("&max_id=" + oldestItem.id);
			}
		}

		// The requested count is capped at 100; for example, maxArticles 250 sends count=100, and
		// maxArticles 20 sends count=20.
		sb.append("&count=" + Math.min(streamUpdate.maxArticles, 100));

		String url = sb.toString();
		DataRequest request = new DataRequest(url);
		return request;
	}

	@Override
	public void onClickedOnProfileImage(AbstractBaseActivity activity, final Stream stream, StreamItem item) {
		// The user info screen opens only when the stream is registered in the application. It is
		// given the author's screen name, which parseArticle stored as tw_screen_name.
		Stream openStream = StreamsApplication.getStream(stream.getIdentifier());
		if (openStream != null) {
			Intent i = SocialUserInfoActivity.createIntent(activity, stream, item.getString("tw_screen_name"));
			activity.startActivityForResult(i, 100);
		}
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		return new SinaWeiboDetailsFactory(activity, adapter, stream);
	}

	/**
	 * Reuses the Twitter details behaviour but skips the choice of a target stream, posting every
	 * reply or repost through this provider's editor.
	 */
	public static class SinaWeiboDetailsFactory extends TwitterProvider.TwitterDetailsFactory {

		public SinaWeiboDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
			super(activity, adapter, stream);
		}

		@Override
		protected void askUserForTweetTarget(String tweetText, StreamItem currentItem, int type) {
			postTweetToStream(stream, tweetText, null, currentItem, type);
		}

		@Override
		protected void postTweetToStream(final Stream stream, String tweetText, final StreamItem mainItem, final StreamItem currentItem, final int type) {

			SocialProvider provider = Providers.getSocialProvider("sinaweibo");
			if ((provider != null) && (provider instanceof SinaWeiboProvider)) {

				String s;

				// When the item is itself a repost, the editor text is replaced by "//@" + author
				// real name + ": " + the item's own text, and the passed tweetText is ignored. For
				// example, author "Li" with text "hi" gives "//@Li: hi".
				if (currentItem.has("retweeted_article")) {

					s = "//@" + currentItem.getString("tw_real_name") + ": " + currentItem.getString("summary");
				}
				else {
					s = tweetText;
				}
				((SinaWeiboProvider) provider).UIopenTextEditorForStatusUpdate(activity, stream, s, type == POST_TYPE_RETWEET ? currentItem.id : -1, type);
			}
		}
	}

	@Override
	public void UIopenTextEditorForStatusUpdate(final AbstractBaseActivity activity, final Stream stream, String defaultText, final int type) {
		UIopenTextEditorForStatusUpdate(activity, stream, defaultText, -1, type);
	}

	/**
	 * Chooses the editor title from the post type; a plain status on a zh_CN system uses a fixed
	 * Chinese title. The retweet id goes into the intent extras only when it is zero or more, so
	 * the -1 sent by the other overload adds no extra.
	 */
	public void UIopenTextEditorForStatusUpdate(final AbstractBaseActivity activity, final Stream stream, String defaultText, long retweetStatusId, final int type) {
		String title;

		if (type == POST_TYPE_REPLY) {
			title = activity.getString(R.string.social_popup_reply_title);
		} else if (type == POST_TYPE_RETWEET) {
			title = activity.getString(R.string.social_popup_repost_title);
		} else if (type == POST_TYPE_SHARE_LINK) {
			title = activity.getString(R.string.social_popup_share_link_title);
		} else if (type == POST_TYPE_PM) {
			title = "send PM";
		}
		else {
			if (UserPrefs.getSystemLocale().toString().equals("zh_CN")) {
				title = "发表新微博";
			} else {
				title = activity.getString(R.string.social_popup_update_status_title);
			}
		}
		Intent i = SocialWriteActivity.createIntent(activity, stream, -1, type, title, defaultText, activity.getString(R.string.social_popup_update_status_button_send), type != POST_TYPE_RETWEET, true, 140);
		if (retweetStatusId > -1) {
			i.putExtra("retweetId", retweetStatusId);
		}
		activity.startActivityForResult(i, 100);
	}

	@Override
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String message, String messageUrl, StreamItem item, int type) {
		Credential c = stream.getCredentials();
		if (c == null) {
			Toast.makeText(activity, "Error: credentials are missing", Toast.LENGTH_SHORT).show();
		} else {
			StringBuilder sb = new StringBuilder();
			if (type == POST_TYPE_RETWEET) {
				sb.append("https://api.weibo.com/2/statuses/repost.json?access_token=" + c.token + "&id=" + messageUrl);
			} else {
				sb.append("https://api.weibo.com/2/statuses/update.json?access_token=" + c.token);
			}
			try {
				sb.append("&status=" + URLEncoder.encode(message, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(activity, "Error: malformed request URL", Toast.LENGTH_SHORT).show();
				return;
			}
			String url = sb.toString();
			UIsendSomething(activity, stream, type, url, null);
		}
	}

	@Override
	public void UInewPostStatusUpdate(final SocialWriteActivity swActivity, final Intent intent, String statusText, FilePart uploadImage, final int type, final Stream stream, final Credential credential) {
		final Credential c = credential;
		if (c == null) {
			Toast.makeText(swActivity, "Error: credentials are missing", Toast.LENGTH_SHORT).show();
		} else if (type == POST_TYPE_PM && !statusText.contains("@")) {
			// private messages need at least one recipient
			Toast.makeText(swActivity, "Please tap on the @ to select some friends you want to send this message to", Toast.LENGTH_SHORT).show();
		} else {
			StringBuilder sb = new StringBuilder();
			MultipartEntity entity = null;
			if (type == POST_TYPE_PM) {

				sb.append("https://c.api.weibo.com/2/direct_messages/send.json?access_token=" + c.token);
				sb.append("&text=" + URLBuilder.encode(statusText));

			} else if (type == POST_TYPE_RETWEET) {
				sb.append("https://api.weibo.com/2/statuses/repost.json?access_token=" + c.token + "&id=" + intent.getLongExtra("retweetId", 0));
				if ((statusText != null) && !statusText.trim().equals("")) {
					sb.append("&status=" + URLBuilder.encode(statusText));
				}
			} else if (uploadImage != null) {
				// Upload image too
				entity = new MultipartEntity();
				StringPart sp = new StringPart("status", statusText, "utf-8");
				entity.addPart(sp);
				entity.addPart(uploadImage);
				sb.append("https://api.weibo.com/2/statuses/upload.json?access_token=" + c.token);
			} else {
				sb.append("https://api.weibo.com/2/statuses/update.json?access_token=" + c.token);
				sb.append("&status=" + URLBuilder.encode(statusText));
			}
			String url = sb.toString();
			UIsendSomething(swActivity, stream, type, url, entity);
		}
	}

	/**
	 * The handler is created without a looper, so it binds to the calling thread's looper and must
	 * be created on a thread that has one. Success means a JSONObject reply containing "text": it
	 * shows a type-specific toast and closes a SocialWriteActivity. A ResourceItem carrying an
	 * "error" key shows that message and clears the error flag, so only one toast appears. Every
	 * other outcome shows the generic error toast.
	 */
	private void UIsendSomething(final AbstractBaseActivity activity, final Stream stream, final int type, String url, MultipartEntity entity) {
		final Message returnMessage = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				activity.hideProgress("updatestatus");

				boolean error = true;
				if ((msg.obj != null) && (msg.obj instanceof JSONObject)) {
					if (((JSONObject) msg.obj).has("text")) {
						error = false;
						if (UserPrefs.getSystemLocale().toString().equals("zh_CN") && type == POST_TYPE_STATUS) {
							Toast.makeText(activity, "已发送", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, type == POST_TYPE_SHARE_LINK ? R.string.social_message_link_shared : (type == POST_TYPE_REPLY ? R.string.social_message_replied : (type == POST_TYPE_RETWEET ? R.string.social_message_reposted : R.string.social_message_status_updated)), Toast.LENGTH_SHORT).show();
						}
						if (activity instanceof SocialWriteActivity) {
							activity.finish();
						}
					}
				} else if (msg.obj instanceof ResourceItem) {
					ResourceItem resItem = (ResourceItem) msg.obj;
					if (resItem.hasData()) {
						try {
							JSONObject object = new JSONObject(resItem.getContentString());
							if (object.has("error")) {
								Toast.makeText(activity, activity.getString(R.string.social_error_unknown) + " (" + object.getString("error") + ")", Toast.LENGTH_LONG).show();
								error = false;
							}
						} catch (JSONException e) {
						}
					}
				}
				if (error) {
					Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
				}
			}
		}.obtainMessage();

		String progressTitle;

		if (UserPrefs.getSystemLocale().toString().equals("zh_CN") && type == POST_TYPE_STATUS) {
			progressTitle="正在发送...";
		} else {
			progressTitle = activity.getString(type == POST_TYPE_SHARE_LINK ? R.string.social_message_sharing_link : (type == POST_TYPE_REPLY ? R.string.social_message_replying : (type == POST_TYPE_RETWEET ? R.string.social_message_reposting : R.string.social_message_updating_status)));
		}

		DataRequest request = new DataRequest(url);
		// Without an upload entity, an empty post body is attached, because every parameter is
		// already in the query string.
		if (entity != null) {
			request.setUploadEntity(entity);
		} else {
			request.setPostData(new byte[0]);
		}

		// The progress is shown under the key "updatestatus", and the handler hides that same key
		// first, whatever the outcome.
		activity.showProgress(progressTitle, "updatestatus", false);
		ServiceApiMisc.getJsonData(activity.getServiceApi(), returnMessage, request, -1);
	}


}
