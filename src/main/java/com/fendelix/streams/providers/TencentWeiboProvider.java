/*
 * Connects a Tencent Weibo account as a stream. updateInDownloaderGetRequest refreshes the
 * stream's credentials and builds a home-timeline request, and updateInDownLoaderProcess turns the
 * JSON reply into stream items or records the error on the stream. Posting starts in the details
 * factory and goes through UIpostStatusUpdate, which form-encodes the credentials and the message.
 * It then reaches UIsendSomething, which shows a progress toast, hands the request to
 * ServiceApiMisc.getJsonData and reports the reply in a second toast. getCommonParameters builds
 * the same format, token and openid query for both reading and posting.
 */
package com.fendelix.streams.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.util.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentWeiboProvider extends SocialProvider {
	/**
	 * English-locale pattern with weekday, month name, time, numeric zone and year; the instance
	 * is public and static.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

	@Override
	public String getProviderName(Context context, Stream stream) {
		return Stream.getDefaultTitle(context, "tencentweibo", -1L);
	}

	@Override
	public int getDownloadMethod() {
		return 2;
	}

	@Override
	public boolean needsItemsBeforeLoading() {
		return false;
	}

	/**
	 * The reply is one JSON object. An errcode with null data ends the update early; otherwise
	 * data.info is read as the list of posts. A reply that is not valid JSON returns false.
	 */
	@Override
	public boolean updateInDownLoaderProcess(StreamsService service, ResourceItem resItem, StreamUpdater.StreamUpdate streamUpdate) {
		Stream stream = streamUpdate.stream;
		
		try {
			JSONObject jObj = new JSONObject(resItem.getContentString());
			
			if (!jObj.isNull("errcode") && jObj.isNull("data")) {
				// sometimes errcode indicates success, but data is null. so it might not be always 0 when it's success
				int errorCode = jObj.getInt("errcode");
				
				if (errorCode == 0) {
					return true;
				}
				else if (!jObj.isNull("ret") && jObj.getInt("ret") == 3
						&& (errorCode == 1
						|| errorCode == 2
						|| errorCode == 5
						|| errorCode == 3)
						) {
					// authorization problem
					stream.deleteCredentials(null);
					// ret 3 with errcode 1, 2, 3 or 5 means the credentials are deleted and the
					// stream is marked empty. saveProperties asks for these properties to be
					// stored.
					stream.set("streamIsEmpty", "true");
					streamUpdate.saveProperties = true;

					return false;
				}
				else { 
					if (!jObj.isNull("msg")) {
						// The message is combined with ret and errcode, so msg "bad", ret 4 and
						// errcode 7 give "bad; code: 4/7". Without ret it is "bad; code: 7", and
						// without msg it is just "code: 7".
						stream.set("updateErrorExtra", new StringBuilder(jObj.getString("msg"))
							.append("; code: ").append(!jObj.isNull("ret") ? jObj.getInt("ret")+"/" : "").append(errorCode).toString());
					}
					else {
						stream.set("updateErrorExtra", "code: "+errorCode);
					}
					return false;
				}
			}
			
			// Missing data or data.info counts as a failure, and no error text is set.
			if (jObj.isNull("data") || jObj.getJSONObject("data").isNull("info")) {
				return false;
			}
			
			LinkedList<StreamItem> items = new LinkedList<StreamItem>();
			JSONArray tweets = jObj.getJSONObject("data").getJSONArray("info");
			
			// Each post is parsed inside its own try, so one malformed entry is dropped without
			// losing the rest. Entries lacking id, text or timestamp are skipped as well.
			for (int i = 0; i < tweets.length(); i++) {
				try {
					JSONObject jTweet = tweets.getJSONObject(i);
					
					if (jTweet.isNull("id") || jTweet.isNull("text") || jTweet.isNull("timestamp")) {
						continue;
					}
					
					StreamItem item = new StreamItem();
					item.streamId = stream.id;
					item.streamType = stream.type;
					item.id = jTweet.getLong("id");
					
					item.setDomain("qq.com");
					
					item.set("summary", jTweet.getString("text"));
					item.set("summary_type", "html");
					item.timestamp = jTweet.getLong("timestamp");
					
					// The first URL extracted from the text becomes linkedContentURL. The contains
					// check avoids running the extractor on text that has no http in it.
					if (jTweet.getString("text").contains("http")) {
						List<String> urls = TextUtil.extractUrlsFromText(jTweet.getString("text"));
						if (urls != null && urls.size() > 0) {
							item.set("linkedContentURL", urls.get(0));
						}
					}
					
					if (jTweet.has("name")) {
						item.set("tw_screen_name", jTweet.getString("name"));
						item.setTitle(jTweet.getString("name"));
					}
					
					if (jTweet.has("nick")) {
						item.set("tw_real_name", jTweet.getString("nick"));
					}
					
					// A size path segment is appended to media URLs: /50 for the favicon, /100 for
					// the item image and /460 for the attached picture. Only the first attached
					// picture is used.
					if (jTweet.has("head")) {
						item.setFavImageUrl(jTweet.getString("head")+"/50");
						item.setImage(new ImageInfo(6, jTweet.getString("head")+"/100"));
					}
					
					if (jTweet.has("image")) {
						JSONArray jImages = jTweet.getJSONArray("image");
						
						if (jImages != null && jImages.length() > 0) {
							item.set("linkedImageURL", jImages.getString(0)+"/460");
						}
					}
					
					// TODO attachments
					
					items.add(item);
				}
				catch (Exception e) {
					// do nothing
				}
			}
			
			// The list may be empty if every entry was skipped; it is still passed on, and the
			// method reports success.
			streamUpdate.setNewItems(items);
			
			return true;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns null when the stream has no credentials, so no request is made. Otherwise the
	 * credentials are refreshed before the timeline URL is built.
	 */
	@Override
	public DataRequest updateInDownloaderGetRequest(StreamsService service, StreamUpdater.StreamUpdate streamUpdate, StreamItems existingItems, Long after, Long before, String additionalParameters) {
		Stream stream = streamUpdate.stream;
		
		Credential c = stream.getCredentials(service.getServiceApi());
		if (c == null) {
			return null;
		}
		
		ServiceApiStreams.refreshStreamCredentials(service.getServiceApi(), null, stream, c, false);
		
		StringBuilder sb = new StringBuilder("https://open.t.qq.com/api/statuses/home_timeline?" + getCommonParameters(c));
		
		// after is sent as pagetime with pageflag 2, and before as pagetime with pageflag 1. Each
		// bound is optional.
		if (after != null) {
			sb.append("&pagetime="+after+"&pageflag=2");
		}
		if (before != null) {
			sb.append("&pagetime="+before+"&pageflag=1");
		}
		
		// Capped at 70, so a maxArticles of 100 asks for 70 posts.
		sb.append("&reqnum=" + Math.min(streamUpdate.maxArticles, 70));
		
		String url = sb.toString();
		DataRequest request = new DataRequest(url);
		
		return request;
	}
	
	/**
	 * The openid comes from the credential's additional values, and the token from the credential
	 * itself.
	 */
	private String getCommonParameters(Credential c) {
		String openid = c.getAdditional("openid");
		return "format=json&access_token="+c.token+"&oauth_consumer_key=YOUR_TENCENT_APP_KEY&oauth_version=2.a&openid="+openid;
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		return new TencentWeiboDetailsFactory(activity, adapter, stream);
	}
	
	/**
	 * Reuses the Twitter details UI but skips choosing a target: posts always go to the current
	 * stream. A retweet passes the current item's id to UIretweet, and every other type opens the
	 * status editor.
	 */
	public static class TencentWeiboDetailsFactory extends TwitterProvider.TwitterDetailsFactory {

		public TencentWeiboDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
			super(activity, adapter, stream);
		}

		@Override
		protected void askUserForTweetTarget(String tweetText, StreamItem currentItem, int type) {
			postTweetToStream(stream, tweetText, null, currentItem, type);
		}

		@Override
		protected void postTweetToStream(Stream stream, String text, StreamItem mainItem, StreamItem currentItem, int type) {
			SocialProvider sp = Providers.getSocialProvider("tencentweibo");

			// Posting happens only when the provider registry returns a TencentWeiboProvider for
			// the tencentweibo key; otherwise nothing happens.
			if (sp != null && sp instanceof TencentWeiboProvider) {
				TencentWeiboProvider ptwp = ((TencentWeiboProvider)sp);
				
				if (type == POST_TYPE_RETWEET) {
					ptwp.UIretweet(activity, stream, currentItem.id);
				}
				else {
					ptwp.UIopenTextEditorForStatusUpdate(activity, stream, text, type);
				}
			}
		}
	}
	
	/**
	 * Builds a form body from the common parameters and the UTF-8 URL-encoded message, so "a b"
	 * becomes content=a+b, then posts it through UIsendSomething. Missing credentials show a toast
	 * and stop.
	 */
	@Override
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String message, String messageUrl, StreamItem item, int type) {
		// https://open.t.qq.com/api/t/add
		Credential c = stream.getCredentials();
		if (c == null) {
			Toast.makeText(activity, "Error: credentials are missing", Toast.LENGTH_SHORT).show(); // TODO: i18n
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(getCommonParameters(c));
		
		try {
			sb.append("&content="+URLEncoder.encode(message, "utf-8"));
		}
		catch (UnsupportedEncodingException e) {
			Toast.makeText(activity, "Error: malformed request URL", Toast.LENGTH_SHORT).show(); // TODO: i18n
			return;
		}

		byte[] requestBody = sb.toString().getBytes();

		String url = "https://open.t.qq.com/api/t/add";
		UIsendSomething(activity, stream, type, url, requestBody);
	}
	
	public void UIretweet(AbstractBaseActivity activity, Stream stream, long id) {
		Credential c = stream.getCredentials();
		if (c == null) {
			Toast.makeText(activity, "Error: credentials are missing", Toast.LENGTH_SHORT).show(); // TODO: i18n
			return;
		}
		
	}
	
	/**
	 * A Handler subclass created on the calling thread supplies the reply message passed to
	 * getJsonData. Its handleMessage reads msg.obj as the JSON reply and shows the result toast.
	 */
	private void UIsendSomething(final AbstractBaseActivity activity, final Stream stream, final int type, String requestURL, byte[] body) {
		Message returnMessage = new Handler() {
			@Override public void handleMessage(Message msg)
			{
				boolean unknownError = true;
				
				if (msg.obj != null && msg.obj instanceof JSONObject) {
					try {
						JSONObject jObj = (JSONObject)msg.obj;
						// errcode above 0 shows the msg with ret and code. errcode 0 shows the
						// success text for the post type. A non-JSON object, a missing or negative
						// errcode, or a JSONException all fall through to the generic
						// unknown-error toast.
						if (!jObj.isNull("errcode") && jObj.getInt("errcode") > 0) {
							// we have an error
							int errorCode = jObj.getInt("errcode");
						
							if (!jObj.isNull("msg")) {
								Toast.makeText(activity, activity.getString(R.string.social_error_unknown)+" (" + jObj.getString("msg") + "; code: "
										+ (!jObj.isNull("ret") ? jObj.getInt("ret")+"/" : "")
										+ errorCode+")", Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(activity, activity.getString(R.string.social_error_unknown)+" (code: " + errorCode+")", Toast.LENGTH_SHORT).show();
							}

							unknownError = false;
						}
						else if (!jObj.isNull("errcode") && jObj.getInt("errcode") == 0) {
							// TODO: return an id / return item and associate it with a post as linked item 
							
							unknownError = false;
							
							Toast.makeText(activity,
									type == POST_TYPE_SHARE_LINK ?
											R.string.social_message_link_shared
											: ((type == POST_TYPE_REPLY) ?
											R.string.social_message_replied
											: R.string.social_message_status_updated
											), Toast.LENGTH_SHORT).show();
						}
						
					}
					catch (JSONException e) {
						// do nothing
					}
				}

				if (unknownError) {
				  Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
				}
			}
		}.obtainMessage();
		
		DataRequest request = new DataRequest(requestURL);
		request.setPostData(body);
		
		// The progress text is chosen by post type in the same way as the result text: share-link
		// and reply have their own wording, and every other type gets the status-update wording.
		Toast.makeText(activity,
				type == POST_TYPE_SHARE_LINK ?
						R.string.social_message_sharing_link
						: ((type == POST_TYPE_REPLY) ?
								R.string.social_message_replying
								: R.string.social_message_updating_status
								), Toast.LENGTH_SHORT).show();

		ServiceApiMisc.getJsonData(activity.getServiceApi(), returnMessage, request, -1);
		
	}
	
}
