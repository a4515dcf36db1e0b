/*
 * Turns a Twitter account stream into stream items and renders them in the article details view
 * with reply, retweet and quote actions. updateInThread reads the stream's credentials, refreshes
 * the profile and title when needed, and pages tweets by id relative to the current item list. It
 * converts each JSON tweet into a StreamItem whose keys (tw_screen_name, tw_real_name,
 * tw_protected, summary, url) TwitterDetailsFactory later reads back. Button clicks either post a
 * retweet directly or go through a share dialog that picks a target stream and then opens the
 * status editor of that stream's provider.
 */
package com.fendelix.streams.providers;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.dialogs.ShareDialog;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.social.Twitter;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.util.ShareUtil;
import com.fendelix.streams.util.TextUtil;
import com.fendelix.streams.widgets.UrlImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterProvider extends SocialProvider {

	@Override
	public boolean updateSocialMe(ServiceApi serviceApi, Looper looper, Stream stream) {
		boolean saveStream = false;
		Credential cred = stream.getCredentials(serviceApi);
		if (cred != null) {
			Twitter twitter = new Twitter("YOUR_TWITTER_CONSUMER_KEY", 
					"YOUR_TWITTER_CONSUMER_SECRET", cred.token, cred.secret);
			try {
				saveStream = twitter.updateSocialMe(stream);
			} catch (IOException e) {}
		}
		return saveStream;
	}

	/**
	 * Results go back through update (setNewItems, saveProperties, saveTitle) rather than a return
	 * value. Any exception, such as a missing JSON key or an unparsable created_at, ends the whole
	 * batch before setNewItems, so no partial list is handed over.
	 */
	@Override
	public void updateInThread(StreamsService streamsService, StreamUpdater.StreamUpdate update, StreamItems currentItems, 
			Long after, Long before) {

		Stream stream = update.stream;
		try {
			Credential cred = stream.getCredentials(streamsService.getServiceApi());
			if (cred != null) {
				Twitter twitter = new Twitter("YOUR_TWITTER_CONSUMER_KEY", 
						"YOUR_TWITTER_CONSUMER_SECRET", cred.token, cred.secret);
				SocialMe socialMe = stream.getSocialMe();
				// double check if social profile available when updating twitter
				if (socialMe == null || !socialMe.hasContent()) {
					// The title step below still uses socialMe as it was read before this refresh.
					if (twitter.updateSocialMe(stream))
						update.saveProperties = true;
				}
				// Renames only titles without " - " that don't start with "!". For example
				// "Twitter" becomes "Twitter - " plus the profile name, and the new title then
				// contains " - ", so later updates leave it alone.
				if (!stream.getTitle().contains(" - ") && !stream.getTitle().startsWith("!") && 
						socialMe != null) {
					// check if name can be found
					if (socialMe.getName() != null) {
						stream.setTitle("Twitter - "+socialMe.getName());
						update.saveTitle = true;
					}
				}
				List<StreamItem> newItems = new ArrayList<StreamItem>();
				Long sinceId = null; 
				Long maxId = null;
				// Index 0 is taken as the newest (highest) id and the last index as the oldest.
				ArrayList<StreamItem> streamItems = new ArrayList<StreamItem>(currentItems.getStreamItemList());
				// Only whether after or before is null matters here; their values are not used.
				// For newest id 500, sinceId becomes 501, so tweet 500 is not fetched again. With
				// an empty list both ids stay null and a plain latest fetch is made.
				if (after != null) {
					if (streamItems.size() > 0)
						sinceId = streamItems.get(0).id + 1L;
				}
				// For oldest id 300, maxId becomes 299, which pages strictly older tweets.
				if (before != null) {
					if (streamItems.size() > 0)
						maxId = streamItems.get(streamItems.size() - 1).id - 1L;
				}
				// A null result is treated as a failed login, and the else branch below deletes
				// the stream's credentials.
				JSONArray jarr = twitter.getTweets(sinceId, maxId, update.maxArticles);
				if (jarr != null) {
					// transform tweets into stream items
					for (int x = 0; x < jarr.length(); x++) {
						final JSONObject jobj = jarr.getJSONObject(x);
						final StreamItem si = new StreamItem();
						si.streamId = stream.id;
						si.streamType = stream.type;
						si.id = jobj.getLong("id");
						si.setDomain("twitter.com");
						final JSONObject userObj = jobj.getJSONObject("user");
						si.setTitle(userObj.getString("screen_name"));
						si.set("tw_screen_name", userObj.getString("screen_name"));
						if (userObj.has("name"))
							si.set("tw_real_name", userObj.getString("name"));
						// created_at is parsed with Twitter.dateFormat and stored in seconds;
						// refreshTweet multiplies it by 1000 again for display.
						si.timestamp = Twitter.dateFormat.parse(jobj.getString("created_at")).getTime() / 1000L;

						String url = userObj.getString("profile_image_url");
						if (url != null) {
							// Swaps the "_normal." part of the avatar URL for "_bigger." to get a
							// larger image. The same URL serves as both the item image and the fav
							// image.
							url = url.replace("_normal.", "_bigger.");
							si.setImage(new ImageInfo(6, new String(url)));
							si.setFavImageUrl(new String(url));
						}

						// Only "&amp;" is decoded here. Other HTML entities in the text stay as
						// they are.
						si.set("summary", jobj.getString("text").replace("&amp;", "&"));
						si.set("url", "http://twitter.com/"+userObj.getString("screen_name")+"/statuses/"+si.id);
						// Only the presence of tw_protected counts later: the share-url check uses
						// has(), and refreshTwitterButtons tests getString for null.
						if (userObj.getBoolean("protected"))
							si.set("tw_protected", "1");

						if (jobj.has("entities")) {
							JSONObject entitiesObj = jobj.getJSONObject("entities");
							if (entitiesObj.has("urls")) {
								JSONArray urlsArr = entitiesObj.getJSONArray("urls");
								if (urlsArr.length() > 0) {
									// Only the first URL entity is used, with expanded_url
									// preferred over url. A non-empty link is passed to
									// getLinkedContent so the linked page can be fetched ahead; an
									// empty one is stored but not fetched.
									JSONObject urlObj = urlsArr.getJSONObject(0);
									String shortURL;
									if (urlObj.has("expanded_url"))
										shortURL = urlObj.getString("expanded_url");
									else
										shortURL = urlObj.getString("url");
									if (shortURL != null) {
										si.set("linkedContentURL", shortURL);
										if (!shortURL.equals(""))
											ServiceApiMisc.getLinkedContent(streamsService.getServiceApi(), null, shortURL);
									}
								}
							}
						}
						// no share url for protected tweets
						if (!si.has("tw_protected"))
							si.set("shareUrl", si.getString("url"));

						newItems.add(si);
					}
					update.setNewItems(newItems);
				} else {
					stream.deleteCredentials(streamsService.getServiceApi());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		return new TwitterDetailsFactory(activity, adapter, stream);
	}

	/**
	 * The editor caps text at 140 characters and shows 5 lines. It returns under request code 1005
	 * to the calling activity, with the stream and post type in the intent extras. Replies get the
	 * reply title; every other type gets the write title.
	 */
	@Override
	public void UIopenTextEditorForStatusUpdate(AbstractBaseActivity activity, Stream stream, String text, int type) {
		int title = R.string.twitter_popup_write_title;
		if (type == POST_TYPE_REPLY)
			title = R.string.social_popup_reply_title;
		Intent intent = SimpleTextEditActivity.createIntent(activity, "updatesocialstatus", 
				activity.getString(title), text, 140);
		intent.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
		intent.putExtra("lines", 5);
		intent.putExtra("stream", stream);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 1005);
	}

	@Override
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String text, String linkedURL,
			StreamItem refItem, int type) {
		// Posts with reference id 0L, so linkedURL and refItem are not used here; retweets of a
		// given tweet go through postTweetToStream instead.
		Twitter.UIpostStatusUpdate(activity, stream, 0L, text, type);
	}


	//
	//
	// Twitter Details Factory for building listadapter items for details
	//
	//
	public static class TwitterDetailsFactory extends SocialDetailsFactory {

		public TwitterDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter details, Stream stream) {
			super(activity, details, stream);
		}

		/**
		 * Three outcomes: a failed load falls back to the parent's full-article parts. A full item
		 * that is not ready gets a loading row between two spacers of height 5. A ready tweet gets
		 * the tweet row and a spacer of height 1.
		 */
		@Override
		public void addDetailsPartItems(final DetailsArticleAdapter.PartItems partItems, final ItemDataForDetails mainItemData, 
				final ItemDataForDetails visibleItemData, final DetailsArticleAdapter.ArticleData visibleArticleData, int idx) {
			final ItemDataForDetails itemData = visibleArticleData.itemDataForDetails;
			if (visibleArticleData.failedToLoad) {
				// display normal full article
				super.addDetailsPartItems(partItems, mainItemData, visibleItemData, visibleArticleData, idx);
			} else {
				// A tweet row is built only when a real, non-dummy full item and its summary
				// spannables are both present, because refreshTweet and refreshTwitterButtons read
				// itemData.fullItem.
				if (itemData.fullItem == null || !itemData.fullItem.isFullItem() || itemData.fullItem.isDummy() ||
						itemData.summarySpannables == null) {
					// display summary
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, idx, 1, DetailsArticleAdapter.PartItem.BACKGROUND_TOP, 5));
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_LOADING, idx, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, idx, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
				} else {
					// display tweet
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_TWITTER_TWEET, idx, DetailsArticleAdapter.PartItem.BACKGROUND_TOP));
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, idx, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 1));
				}
			}
		}

		@Override
		public View renderView(int type, View convertView, ItemDataForDetails mainItemData, 
				ItemDataForDetails visibleItemData, ItemDataForDetails itemData, int lastScrollDirection, 
				Object lastItem) {
			// Only TYPE_TWITTER_TWEET is handled here. Its view is filled in order: the text, then
			// the profile image, then the buttons, each reusing the view returned by refreshTweet.
			switch (type) {
			case TYPE_TWITTER_TWEET: // tweet
				convertView = refreshTweet(convertView, itemData);
				refreshSocialProfileImage(convertView, itemData);
				refreshTwitterButtons(convertView, mainItemData, itemData);
				break;
			default:
				convertView = super.renderView(type, convertView, mainItemData, visibleItemData, itemData, lastScrollDirection, lastItem);
				break;
			}
			return convertView;
		}

		/**
		 * Click listeners are set again on every call because convertView may be a recycled view
		 * that still holds listeners for an earlier item.
		 */
		private View refreshTwitterButtons(View convertView, final ItemDataForDetails mainItemData, final ItemDataForDetails itemData) {
			if (convertView != null) {
				final View layout = convertView.findViewById(R.id.details_twitter_buttons_row);
				if (itemData == null) {
					layout.setVisibility(View.GONE);					
				} else {
					layout.setVisibility(View.VISIBLE);
					final View replyButton = convertView.findViewById(R.id.details_twitter_reply_button);
					final View retweetButton = convertView.findViewById(R.id.details_twitter_retweet_button);
					final View quoteButton = convertView.findViewById(R.id.details_twitter_quote_button);
					replyButton.setEnabled(true);
					retweetButton.setEnabled(true);
					quoteButton.setEnabled(true);
					// ignore if twitter and if same person
					if (stream.type.equals("twitter")) {
						SocialMe socialMe = stream.getSocialMe();
						// Hides the whole button row on the user's own tweets by comparing the
						// profile name with the tweet's screen name.
						if (socialMe != null && socialMe.getName() != null && 
								itemData.fullItem.has("tw_screen_name") && 
								socialMe.getName().equals(itemData.fullItem.getString("tw_screen_name")))
							layout.setVisibility(View.GONE);					
					}
					// no re-sharing for protected tweets
					if (itemData.fullItem.getString("tw_protected") != null) {
						retweetButton.setVisibility(View.GONE);
						quoteButton.setVisibility(View.GONE);
					} else {
						retweetButton.setVisibility(View.VISIBLE);
						quoteButton.setVisibility(View.VISIBLE);
					}
					// reply
					replyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reply text starts with the mention and a trailing space, e.g. "@abc
							// ", so the user can type right after it.
							String text = "@"+itemData.fullItem.getString("tw_screen_name")+" ";
							askUserForTweetTarget(text, itemData.fullItem, POST_TYPE_REPLY);
						}
					});
					// retweet
					retweetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// On a non-Fendelix stream the retweet is posted directly to the current
							// stream. Otherwise the user picks a target stream for an "RT @name
							// text" post.
							if (!stream.isFendelix()) {
								postTweetToStream(stream, null, mainItemData.fullItem, itemData.fullItem, POST_TYPE_RETWEET);
							} else {
								// Gives "RT @abc " followed by the tweet summary.
								String text = "RT @"+itemData.fullItem.getString("tw_screen_name")+" "+itemData.fullItem.getString("summary");
								askUserForTweetTarget(text, itemData.fullItem, POST_TYPE_RETWEET);
							}
						}
					});
					// quote
					quoteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Gives the tweet in quotes, e.g. "@abc: hello" including the quote
							// marks.
							String text = "\"@"+itemData.fullItem.getString("tw_screen_name")+": "+itemData.fullItem.getString("summary")+"\"";
							askUserForTweetTarget(text, itemData.fullItem, POST_TYPE_QUOTE);
						}
					});
				}
			}
			return convertView;
		}

		/**
		 * Inflates the tweet layout only when no view is supplied. Otherwise it refills the
		 * recycled view, so every field shown here must be set or hidden on each call.
		 */
		private View refreshTweet(View convertView, ItemDataForDetails itemData) {
			if (convertView == null)
				convertView = activity.getLayoutInflater().inflate(R.layout.details_part_tweet, null, false);

			final UrlImageView blury_background = (UrlImageView) convertView.findViewById(R.id.details_blury_background);
			final ImageInfo img = itemData.fullItem.getScaledSocialProfileImage();
			if (img != null) {
				blury_background.blur = true;
				blury_background.setImageUrl(activity.getServiceApi(), img.url);
			}

			// title
			final TextView titleView= (TextView) convertView.findViewById(R.id.details_twitter_realname);
			final TextView titleViewScreenName= (TextView) convertView.findViewById(R.id.details_title);
			// With a real name, that name is the main line and "@" plus the screen name is shown
			// under it, unless the two match ignoring case. Without a real name, the screen name
			// fills the main line and the second line is hidden.
			if (itemData.fullItem.has("tw_real_name")) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(itemData.fullItem.getString("tw_real_name"));
				if (itemData.fullItem.getTitle() != null) {
					if (itemData.fullItem.getString("tw_real_name").equalsIgnoreCase(itemData.fullItem.getString("tw_screen_name"))) {
						titleViewScreenName.setVisibility(View.GONE);	
					} else {
						titleViewScreenName.setVisibility(View.VISIBLE);						
						titleViewScreenName.setText("@"+itemData.fullItem.getTitle());
					}
				} else titleViewScreenName.setVisibility(View.GONE);
			} else if (itemData.fullItem.getTitle() != null) {
				titleViewScreenName.setVisibility(View.GONE);						
				titleView.setText(itemData.fullItem.getTitle());
			}
			// 90% of textSize, truncated; e.g. textSize 16 gives 14.
			titleView.setTextSize((int)((double)textSize * 0.9));
			titleViewScreenName.setTextSize((int)((double)textSize * 0.9));

			// date
			final TextView dateView= (TextView) convertView.findViewById(R.id.details_date_time);
			// The item timestamp is in seconds, so it is scaled to milliseconds to match
			// System.currentTimeMillis.
			dateView.setText(
					DateUtils.intervalToString(activity, itemData.fullItem.timestamp * 1000L, 
							System.currentTimeMillis()));
			dateView.setTextSize((int)((double)textSize * 0.9));

			// full text
			final TextView textView = (TextView) convertView.findViewById(R.id.details_full_text);
			// Only the first spannable is shown. Links are then added according to the item's
			// stream type.
			if (itemData.summarySpannables != null && itemData.summarySpannables.size() > 0) {
				textView.setTextSize(textSize - 1);
				textView.setText(itemData.summarySpannables.get(0));
				TextUtil.linkifyTwitterTexts(textView, itemData.fullItem.streamType);
			}

			// adjust padding in case of tablet
			final LinearLayout contentWrapper = (LinearLayout) convertView.findViewById(R.id.details_part_tweet_content_wrapper);
			// Padding scales with screen density: at density 2.0 a tablet gets 40 px on top and 60
			// px on the other sides, and a phone gets 20 px on every side.
			if (Settings.tablet || Settings.lightTablet) {
				final int paddingTab = (int)((double)20 * Settings.resDensity);
				final int paddingLR = (int)((double)30 * Settings.resDensity);
				contentWrapper.setPadding(paddingLR, paddingTab, paddingLR, paddingLR);
			} else {
				final int paddingTab = (int)((double)10 * Settings.resDensity);
				final int paddingLR = (int)((double)10 * Settings.resDensity);
				contentWrapper.setPadding(paddingLR, paddingTab, paddingLR, paddingLR);
			}
			// Dark theme lays about one-third-opaque black (alpha 0x55) over the white layer.
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
				View layer = convertView.findViewById(R.id.details_part_tweet_white_layer);
				layer.setBackgroundColor(0x55000000);
			}

			return convertView;
		}	

		//
		// ask for target of share Tweet
		//
		protected void askUserForTweetTarget(final String text, final StreamItem refItem, final int type) {
			final ShareUtil shareUtil = new ShareUtil(activity, ShareUtil.SHARE_TYPE_NONE);
			shareUtil.setSocialStreams(StreamsApplication.getStreamList());
			shareUtil.setShared(false);
			shareUtil.setTextShort(text);
			final ShareDialog shareDialog = new ShareDialog(activity, shareUtil);
			shareDialog.setTitle(activity.getString(
					type == POST_TYPE_REPLY ? R.string.social_popup_reply_title : R.string.twitter_popup_write_title));
			shareDialog.setFilter("twitter");
			shareDialog.setOnSelectionCallback(new ShareDialog.OnSelectionCallback() {
				@Override
				public boolean onSelected(ShareUtil.ShareTarget target) {
					boolean done = false;
					// Only social-stream targets are handled. Any other target returns false and
					// no post is made for it.
					switch (target.type) {
					case ShareUtil.ShareTarget.TYPE_SOCIAL: // stream
						postTweetToStream(target.stream, text, null, refItem, type);
						done = true;
						break;
					}
					return done;
				}
			});
			// showSelection returning false means there was no stream to pick, so a long toast is
			// shown with "$1" replaced by "Twitter".
			if (!shareDialog.showSelection()) {
				Toast.makeText(activity, 
						activity.getString(R.string.share_article_error_no_social_stream).replace("$1", "Twitter"), 1).show();
			}
		}

		//
		// Post Tweet To Stream (retweet, reply, quote)
		//
		protected void postTweetToStream(Stream stream, String text, StreamItem mainItem, StreamItem refItem, int type) {
			if (type == POST_TYPE_RETWEET) {
				Twitter.UIpostStatusUpdate(activity, stream, refItem.id, null, POST_TYPE_RETWEET);
			} else {
				SocialProvider provider = Providers.getSocialProvider(refItem.streamType);
				if (provider != null) 
					provider.UIopenTextEditorForStatusUpdate(activity, stream, text, type);
			}
		}

	}

}
