/*
 * Signs requests to Twitter's version 1 REST API with an OAuth consumer, built from the app's
 * consumer key pair and the user's token pair. Each instance executes its requests on one shared
 * DefaultHttpClient. The instance methods fetch the profile into a Stream, read the home timeline
 * as a JSONArray, post statuses and retweet, and they report failure through null or empty results
 * rather than exceptions. UIpostStatusUpdate connects these to the UI: it shows a progress toast
 * and runs the network call on a new thread. It then hands the outcome back to the UI thread and
 * refreshes the stream on success.
 */
package com.fendelix.streams.social;

import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.IOUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Twitter extends AbstractSocial {

	/**
	 * Matches created_at timestamps such as "Wed Aug 27 13:08:45 +0000 2008". Locale.ENGLISH keeps
	 * the day and month names parseable on devices set to other languages.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

	/**
	 * Reused for every request this instance makes.
	 */
	private DefaultHttpClient client = new DefaultHttpClient();
	/**
	 * Holds the key pair and token pair, and signs each request just before it is executed.
	 */
	private CommonsHttpOAuthConsumer consumer;

	public Twitter(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		consumer.setTokenWithSecret(token, tokenSecret);
	}

	/**
	 * Contacts the server only when the stream has no SocialMe with content. Returns true only
	 * when a new SocialMe with a screen name was stored, and false when one already existed or the
	 * call failed.
	 */
	public boolean updateSocialMe(Stream stream) throws IOException {
		boolean ret = false;

		SocialMe socialMe = stream.getSocialMe();
		if (socialMe == null || !socialMe.hasContent()) {
			try {
				HttpGet get = new HttpGet("https://api.twitter.com/1/account/verify_credentials.json");

				consumer.sign(get);

				HttpResponse res = client.execute(get);
				String jstr = IOUtil.toString(res.getEntity().getContent()); 
				JSONObject me = new JSONObject(jstr);

				// A body with an error or errors key is treated as failure. The profile image
				// stays unset when the response lacks it.
				if (stream != null && me != null && !me.has("error") && !me.has("errors")) {
					if (me.has("screen_name")) {
						socialMe = new SocialMe();
						socialMe.setName(me.getString("screen_name"));
						if (me.has("profile_image_url")) {
							socialMe.setProfileImage(me.getString("profile_image_url"));
						}
						stream.setSocialMe(socialMe);
						ret = true;
					}
				}


			} catch(Exception e) {
				// Any failure, whether network or JSON, is logged and leaves ret false.
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * minId and maxId become since_id and max_id, and each is left out when null; for example
	 * (100, null, 20) requests count=20 and since_id=100. Returns null when the body is an object
	 * with an error key, an empty array when the request or parsing fails, and otherwise the
	 * timeline array.
	 */
	public JSONArray getTweets(Long minId, Long maxId, int maxArticles) throws IOException {
		JSONArray infos = null;
		try {
			String url = "https://api.twitter.com/1/statuses/home_timeline.json?page=1&count=" + maxArticles + "&include_entities=true";

			if (minId != null) {
				url += "&since_id=" + minId;
			}

			if (maxId != null) {
				url += "&max_id=" + maxId;
			}

			HttpGet get = new HttpGet(url);

			consumer.sign(get);

			HttpResponse res = client.execute(get);
			String jstr = IOUtil.toString(res.getEntity().getContent()); 

			// A normal timeline is a JSON array, so parsing it as an object throws and the
			// exception is ignored. Only an object body can signal an error here.
			try {
				JSONObject error = new JSONObject(jstr);
				if (error.has("error")) {
					return null;
				}
			} catch(Exception e) {}

			infos = new JSONArray(jstr);

		} catch(Exception e) {
			e.printStackTrace();
			infos = new JSONArray();
		}
		return infos;
	}

	/**
	 * Returns null on success and the first message of an errors array when one exists. Any other
	 * failure gives an empty string. UIpostStatusUpdate depends on this three-way split.
	 */
	@Override
	public String postStatusUpdate(String status) {
		String jstr = "";
		try {
			// The status travels in the query string of the POST and is encoded with the platform
			// default charset by the one-argument URLEncoder.encode.
			String url = "http://api.twitter.com/1/statuses/update.json?status=" + URLEncoder.encode(status);

			HttpPost post = new HttpPost(url);

			consumer.sign(post);

			HttpResponse res = client.execute(post);

			jstr = IOUtil.toString(res.getEntity().getContent()); 

		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}

		try {
			JSONObject result = new JSONObject(jstr);

			if (result.has("error") || result.has("errors")) {
				if (result.has("errors")) {
					JSONArray arr = result.getJSONArray("errors");
					if (arr.length() > 0) {
						JSONObject error = arr.getJSONObject(0);
						if (error.has("message")) {
							return error.getString("message");
						}
					}
				}

				return "";
			}
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}

		return null;
	}

	/**
	 * Uses the same null-on-success convention as postStatusUpdate, but an error body always gives
	 * an empty string with no message.
	 */
	public String retweet(long id) {
		String jstr = "";
		try {
			String url = "http://api.twitter.com/1/statuses/retweet/" + id + ".json";

			HttpPost post = new HttpPost(url);

			consumer.sign(post);

			HttpResponse res = client.execute(post);

			jstr = IOUtil.toString(res.getEntity().getContent());

		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}

		try {
			JSONObject result = new JSONObject(jstr);

			// Only the error key is checked here, so a body carrying just an errors key counts as
			// success.
			if (result.has("error")) {
				return "";
			}
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}

		return null;
	}


	/**
	 * Only the status, quote, share-link, retweet and reply types act. For any other type no toast
	 * appears and the worker thread returns without reporting. When the stream has no credentials,
	 * only the progress toast is shown.
	 */
	public static void UIpostStatusUpdate(final AbstractBaseActivity activity, final Stream stream, final long itemId, final String message, final int postType) {

		// Post types 1, 4 and 5 update the status, 2 retweets, 3 replies
		if (postType == SocialProvider.POST_TYPE_STATUS || postType == SocialProvider.POST_TYPE_QUOTE || postType == SocialProvider.POST_TYPE_SHARE_LINK) {
			Toast.makeText(activity, R.string.twitter_message_updating_status, Toast.LENGTH_SHORT).show();	
		}
		else if (postType == SocialProvider.POST_TYPE_RETWEET) {
			Toast.makeText(activity, R.string.twitter_message_retweeting, Toast.LENGTH_SHORT).show();
		}
		else if (postType == SocialProvider.POST_TYPE_REPLY) {
			Toast.makeText(activity, R.string.social_message_replying, Toast.LENGTH_SHORT).show();
		}
		
		final Credential c = stream.getCredentials();
		

		if (c != null) {

			new Thread(new Runnable() {
				public void run() {

					// Each post builds a fresh Twitter, and with it a fresh HTTP client, from the
					// stream's token and secret.
					Twitter twitter = new Twitter("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET", c.token, c.secret);
					
					final String result;
					// A reply is sent as a plain status update; itemId is used only for retweets.
					if (postType == SocialProvider.POST_TYPE_STATUS || postType == SocialProvider.POST_TYPE_REPLY || postType == SocialProvider.POST_TYPE_QUOTE || postType == SocialProvider.POST_TYPE_SHARE_LINK) {
						result = twitter.postStatusUpdate(message);
					}
					else if (postType == SocialProvider.POST_TYPE_RETWEET) {
						result = twitter.retweet(itemId);
					}
					else {
						return;
					}

					// Toasts and the stream refresh must run on the UI thread, so the result is
					// handed back through runOnUiThread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							

							// A null result means success. An empty string shows a short generic
							// error, and a non-empty one is appended in parentheses in a long
							// toast.
							if (result == null) {
								if (postType == SocialProvider.POST_TYPE_STATUS || postType == SocialProvider.POST_TYPE_QUOTE || postType == SocialProvider.POST_TYPE_SHARE_LINK) {
									Toast.makeText(activity, R.string.twitter_message_updated_status, Toast.LENGTH_SHORT).show();	
								}
								else if (postType == SocialProvider.POST_TYPE_RETWEET) {
									Toast.makeText(activity, R.string.twitter_message_retweeted, Toast.LENGTH_SHORT).show();
								}
								else if (postType == SocialProvider.POST_TYPE_REPLY) {
									Toast.makeText(activity, R.string.social_message_replied, Toast.LENGTH_SHORT).show();
								}
								
								// Refreshes the stream after any successful post of any type.
								ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);
							}
							else {
								Toast.makeText(activity, activity.getString(R.string.social_error_unknown) + (result.equals("") ? "" : " (" + result + ")"), result.equals("") ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();
		}
	}


}
