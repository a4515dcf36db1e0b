/*
 * Builds the detail screen for social posts. addDetailsPartItems picks which parts an article
 * gets: domain bar, header, optional large image, summary, like/comment buttons, likes and
 * comments, or else a loading or failed card. renderView fills the four social-specific part types
 * and hands every other type to DetailsFactory. modifyArticlesList appends extra articles for a
 * retweeted article, a linked image and linked content. The "comments_visible" entry in the shared
 * states map links the comment button to the part list: the button toggles it and calls
 * adapter.refresh(), so the parts are rebuilt with or without the comments part.
 */
package com.fendelix.streams.providers;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItemComment;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.social.AbstractSocial;
import com.fendelix.streams.social.Facebook;
import com.fendelix.streams.social.LinkedIn;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Uses activity, adapter, stream, states, padding and textSize without declaring them here, so
 * they come from DetailsFactory.
 */
public class SocialDetailsFactory extends DetailsFactory {

	public SocialDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		super(activity, adapter, stream);
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------
	// add details parts (any can be returned multiple times to get correct sorting between feed items)
	//---------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void addDetailsPartItems(DetailsArticleAdapter.PartItems parts, ItemDataForDetails itemDataBeforeFilter, ItemDataForDetails displayedItemData, DetailsArticleAdapter.ArticleData visibleArticle, int visibleItemNum) {	
		
		// Parts are chosen only from the visible article's own data; the two other item-data
		// arguments are not read here.
		ItemDataForDetails itemData = visibleArticle.itemDataForDetails;
		
		// A failed load wins over everything else: domain bar, failure message and a bottom
		// spacer, so the card still closes with its bottom background.
		if (visibleArticle.failedToLoad) {
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_DOMAIN_BAR,  visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_TOP));
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_FAILED_TO_LOAD, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, visibleItemNum, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		}
		
		else if ((itemData.fullItem != null) && (itemData.fullItem.isFullItem()) && (!itemData.fullItem.isDummy()) && (itemData.summarySpannables != null)) {

			// Full rendering needs a loaded, non-dummy full item that has summary spannables; any
			// other case falls to the loading card in the else branch.
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_DOMAIN_BAR,  visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_TOP));
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SOCIAL_HEADER, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			// Only "facebook" and "renren" posts get the large image part (type 3) as well.
			if (itemData.fullItem.streamType.equals("facebook") || itemData.fullItem.streamType.equals("renren")) {
				parts.add(new DetailsArticleAdapter.PartItem(TYPE_LARGE_IMAGE, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));			
			}
			// The count argument is the number of summary spannables, e.g. 3 spannables give a
			// summary part with count 3.
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SOCIAL_SUMMARY, visibleItemNum, itemData.summarySpannables != null ? itemData.summarySpannables.size() : 0, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));

			// set up special layout for posts on facebook and linkedin (with 'like', 'comment' button and likes/comments view)
			if (itemData.fullItem.streamType.equals("facebook") || itemData.fullItem.streamType.equals("linkedin")) {				
				parts.add(new DetailsArticleAdapter.PartItem(TYPE_SOCIAL_LIKE_AND_COMMENT_BUTTONS, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
				parts.add(new DetailsArticleAdapter.PartItem(TYPE_SOCIAL_LIKES, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
				// The comments part, and the spacer before it, are added only after the comment
				// button has set "comments_visible" to "1". The spacer height is 5 times
				// Settings.resDensity, e.g. 10 at a density of 2.0.
				if (states.containsKey("comments_visible") && states.get("comments_visible").equals("1")) {
					parts.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, visibleItemNum, 1, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE, (int) (5.0 * Settings.resDensity)));
					parts.add(new DetailsArticleAdapter.PartItem(TYPE_SOCIAL_COMMENTS, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
				}
			}
			// The closing spacer carries the bottom background in both of the branches that show
			// content.
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, visibleItemNum, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		} 
		else {
			// Placeholder card shown until the full item and its summary spannables are ready.
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, visibleItemNum, 1, DetailsArticleAdapter.PartItem.BACKGROUND_TOP, 5));
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_LOADING, visibleItemNum, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			parts.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, visibleItemNum, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		} 
	}	
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// show part for given resource ID
	//---------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public View renderView(int resource, View view, ItemDataForDetails itemDataBeforeFilter, ItemDataForDetails displayedItemData, ItemDataForDetails visibleItemData, int visibleItemNum, Object obj) { 
		
		// Only the four social part types are handled here.
		switch (resource) {
		
		case TYPE_SOCIAL_LIKES: // likes
            view = refreshSocialLikes(view, visibleItemData);
			break;
			
		case TYPE_SOCIAL_LIKE_AND_COMMENT_BUTTONS: // like and comment buttons
            // A recycled view is reused when one is given. Both button refreshers work on this
            // same layout, which holds the like button and the comment button.
            if (view == null) view = activity.getLayoutInflater().inflate(R.layout.details_part_social_cl_buttons, null, false);
            // The left padding is the base padding plus 45 times Settings.resDensity. For example,
            // padding 10 at density 2.0 gives 10 + 90 = 100 on the left and 10 on the right.
            view.setPadding(padding + (int) (45.0 * Settings.resDensity), 0, padding, 0);
            refreshSocialLikesButton(view, visibleItemData);
            refreshSocialCommentsButton(view, visibleItemData);
			break;

		case TYPE_SOCIAL_COMMENTS: // comments
            view = refreshSocialComments(view, visibleItemData);
			break;
			
		case TYPE_SOCIAL_HEADER: // header
            if (view == null) view = activity.getLayoutInflater().inflate(R.layout.details_part_social_header, null, false);
            // The header shows the post's date and time, its title and the author's profile image.
            refreshDateTime(activity, view, visibleItemData.fullItem);
            refreshTitle(activity, view, visibleItemData);
            refreshSocialProfileImage(view, visibleItemData);
			break;
			
		// Every other type, such as domain bar, summary, large image, spacer, loading or failure,
		// is rendered by DetailsFactory.
		default:
            view = super.renderView(resource, view, itemDataBeforeFilter, displayedItemData, visibleItemData, visibleItemNum, obj);
		}

		return view;
	}	

	//---------------------------------------------------------------------------------------------------------------------------------------------
	// add more articles to the given data
	//---------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean modifyArticlesList(List<DetailsArticleAdapter.ArticleData> articlesData) {
		
		// Only a list with exactly one article is expanded. With zero or several articles nothing
		// is added and false is returned.
		if (articlesData.size() != 1)
			return false;
		
		boolean rc                 = false;
		DetailsArticleAdapter.ArticleData origArticleData = articlesData.get(0);
		ItemDataForDetails itemData = origArticleData.itemDataForDetails;
		StreamItem mediaItem        = null;

		// For a retweet, the embedded article is appended as a second entry. The linked image and
		// linked content below are then read from that retweeted item, not from the outer one.
		if (itemData.fullItem.has("retweeted_article")) {
			JSONObject json = itemData.fullItem.getJSONObject("retweeted_article");
			if (json != null)  {
				DetailsArticleAdapter.ArticleData ar = new DetailsArticleAdapter.ArticleData();
				ItemDataForDetails id = new ItemDataForDetails();
				StreamItem streamItem = StreamItem.JSONToItem(json, true);
				id.fullItem = streamItem;
				ar.itemDataForDetails = id;
				articlesData.add(ar);
				mediaItem = streamItem;
				rc = true;
			}
		} else {
			mediaItem = itemData.fullItem;
		}
		
		// if linkedImageURL exists, create new article entry at the end
		String imageUrl = mediaItem.getString("linkedImageURL");
		if (imageUrl != null) {
			DetailsArticleAdapter.ArticleData ar = new DetailsArticleAdapter.ArticleData();
			ItemDataForDetails id = new ItemDataForDetails();
			StreamItem streamItem = StreamItem.createImageItem(imageUrl);
			// Synthetic entries get stream id 0 and type "feed", so the facebook, renren and
			// linkedin checks in this class never match them.
			streamItem.streamId = 0;
			streamItem.streamType = "feed";
			id.fullItem = streamItem;
			ar.itemDataForDetails = id;
			articlesData.add(ar);
			rc = true;
		} 

		// if linkedContentURL exists, create new article entry at the end
		String dummyUrl = mediaItem.getString("linkedContentURL");
		if (dummyUrl != null) {
			DetailsArticleAdapter.ArticleData ar = new DetailsArticleAdapter.ArticleData();
			ItemDataForDetails id = new ItemDataForDetails();
			// Built the same way as the image entry, but as a dummy item that carries the content
			// URL.
			StreamItem streamItem = StreamItem.createDummyItem(dummyUrl);
			streamItem.streamId = 0;
			streamItem.streamType = "feed";
			id.fullItem = streamItem;
			ar.itemDataForDetails = id;
			articlesData.add(ar);
			rc = true;
		} 
		// True when at least one entry was appended, which tells the caller that the list changed.
		return rc;
	}
	
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	// show the social profile image
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public View refreshSocialProfileImage(View view, final ItemDataForDetails itemData) {
		// Returns null for a null view instead of inflating one; the header case always passes an
		// inflated view.
		if (view == null)  return null;
		UrlImageView summaryImageView = (UrlImageView) view.findViewById(R.id.details_image);
		ImageInfo scaledImage         = itemData.fullItem.getScaledSocialProfileImage();
		// Without a scaled profile image the view is made INVISIBLE rather than GONE, so it keeps
		// its space in the header layout.
		if (scaledImage != null) {
			if (summaryImageView != null) {
				summaryImageView.setVisibility(View.VISIBLE);
				summaryImageView.setImageUrl(activity.getServiceApi(), scaledImage.url, true /*fill completely*/);
				summaryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else {
			if (summaryImageView != null) summaryImageView.setVisibility(View.INVISIBLE);
		}		
		if (summaryImageView != null) {
			// The item is stored as the view's tag, so the click handler acts on the item bound at
			// the last refresh, even when the view is recycled for another article.
			summaryImageView.setTag(itemData.fullItem);
			summaryImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    StreamItem item = (StreamItem) v.getTag();
                    // The click is routed to the provider for the item's stream type. Only
                    // SocialProvider instances react, and the base SocialProvider does nothing.
                    Provider provider = Providers.getProvider(item.streamType);
					if (provider instanceof SocialProvider) {
						((SocialProvider) provider).onClickedOnProfileImage(SocialDetailsFactory.this.activity, SocialDetailsFactory.this.stream, item);
					}
				}
			});
		}
		return view;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------
	// utility: like button and (un)like
	//---------------------------------------------------------------------------------------------------------------------------------------------
	protected void refreshSocialLikesButton(View view, final ItemDataForDetails itemData) {
		
        Button likeButton = (Button) view.findViewById(R.id.details_like_button);
		
		// With no item data the like button is hidden and no listener is set.
		if (itemData == null) {
			likeButton.setVisibility(View.GONE);
			return;
		}

		// LinkedIn posts show the button only when socialLikeable is true; posts of any other type
		// always show it.
		if (itemData.fullItem.streamType.equals("linkedin")) {
			if (!itemData.fullItem.getBoolean("socialLikeable", false)) {
                likeButton.setVisibility(View.GONE);
				return;
			}
		}
		
        likeButton.setVisibility(View.VISIBLE);
		
		boolean showLikeButton = true;
		// The "facebookILike" property picks the label. "true" shows Unlike and makes a click
		// remove the like; any other value, or a missing one, shows Like.
		if (itemData.fullItem.getString("facebookILike") != null && itemData.fullItem.getString("facebookILike").equals("true")) {
			showLikeButton = false;
            likeButton.setText(activity.getString(R.string.social_button_unlike));
		} else {
			// showLikeButton == true
            likeButton.setText(activity.getString(R.string.social_button_like));
		}
		
		// Captured as final for the click handler. It reflects the state at render time, and the
		// adapter refresh after a successful toggle binds a new listener with the updated value.
		final boolean alreadyLiked = !showLikeButton;
		
        likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A click does nothing when the stream has no credentials.
				if (stream.hasCredentials()) {
					// The network call runs on a new thread, and its result is applied back on the
					// UI thread through runOnUiThread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							AbstractSocial social = null;
							Credential c = stream.getCredentials();
							if (c != null) {
	    						// The API client is picked by stream type, using the stream's
	    						// token (and its secret for LinkedIn).
	    						if (itemData.fullItem.streamType.equals("facebook")) {
	    							social = new Facebook(c.token);
	    						}
	    						if (itemData.fullItem.streamType.equals("linkedin")) {
	    							social = new LinkedIn("YOUR_LINKEDIN_API_KEY", "YOUR_LINKEDIN_API_SECRET", c.token, c.secret);
	    						}
	    						
	    						if (alreadyLiked) {
	    							// The like or unlike action is reported to SpingServer before
	    							// the network call, whatever that call's outcome.
	    							SpingServer.socialActivity(activity.getServiceApi(), "unlike", itemData.fullItem.streamType);
	    						} else {
	    							SpingServer.socialActivity(activity.getServiceApi(), "like", itemData.fullItem.streamType);
	    						}
	    						
								// Both networks use the post id stored in "facebookPostId". The
								// second argument is true to like and false to unlike.
								final boolean result = social.setLike(itemData.fullItem.getString("facebookPostId"), !alreadyLiked);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (result) {
											// On success the local flag is flipped, the item is
											// saved through ServiceApiStreamItem, and the adapter
											// is refreshed so the button label and the likes text
											// render again. On failure only an error toast is
											// shown.
											itemData.fullItem.set("facebookILike", (alreadyLiked ? "false" : "true"));
											ServiceApiStreamItem.setItemProperties(activity.getServiceApi(), itemData.fullItem);
											if (alreadyLiked)
												Toast.makeText(activity, R.string.social_message_unlike, Toast.LENGTH_SHORT).show();
											else
												Toast.makeText(activity, R.string.social_message_like, Toast.LENGTH_SHORT).show();
											adapter.refresh();
										} else
											Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			}
		});
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------
	// utility: like view
	//---------------------------------------------------------------------------------------------------------------------------------------------
	protected View refreshSocialLikes(View v, ItemDataForDetails itemData) {
		
		View view = v;
		// A view is inflated only when none is recycled. If the item is not a full item, the view
		// is returned as it is.
		if (view == null) view = activity.getLayoutInflater().inflate(R.layout.details_part_social_likes, null, false);
		
        TextView       socialLikesTextView = (TextView) view.findViewById(R.id.social_likes);
        View					likeBar = view.findViewById(R.id.details_like_bar);
		if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem()) {
			
			int likesInt = 0;
			if (itemData.fullItem.getString("likesCount") != null) {
				// A missing or non-numeric likesCount counts as 0.
				try { likesInt = Integer.parseInt(itemData.fullItem.getString("likesCount")); } 
				catch (NumberFormatException ex) { }
			}
			// The text depends on the count and on "facebookILike". For example, 0 and liked gives
			// the only-you string, 0 and not liked hides the bar, 1 and liked gives the
			// one-person-and-you string, and 5 and not liked puts "5" in place of "$1" in the
			// multiple-people string.
			if (likesInt == 0) {
				if (itemData.fullItem.getString("facebookILike") != null && itemData.fullItem.getString("facebookILike").equals("true")) {
		            socialLikesTextView.setText(R.string.social_like_onlyyou);
					likeBar.setVisibility(View.VISIBLE);
				}  
				else {
					socialLikesTextView.setText(R.string.social_like_noone);
					likeBar.setVisibility(View.GONE);
				}
			} 
			else {
				likeBar.setVisibility(View.VISIBLE);
				if (itemData.fullItem.getString("facebookILike") != null && itemData.fullItem.getString("facebookILike").equals("true")) {
					if (likesInt == 0)
						socialLikesTextView.setText(R.string.social_like_onlyyou);
					else if (likesInt == 1)
						socialLikesTextView.setText(R.string.social_like_one_person_and_you);
					else socialLikesTextView.setText(activity.getString(R.string.social_like_multiple_people_and_you).replace("$1", likesInt + ""));
				} else { // you don't like it, friends only
					if (likesInt == 0)
						socialLikesTextView.setText(R.string.social_like_noone);
					else if (likesInt == 1)
						socialLikesTextView.setText(R.string.social_like_one_person);
					else socialLikesTextView.setText(activity.getString(R.string.social_like_multiple_people).replace("$1", likesInt + ""));
				}
			}
			
			// The likes text is 90% of the inherited textSize.
			socialLikesTextView.setTextSize(textSize * 0.9f);
		}
		
		return view;
	}	
	
    //---------------------------------------------------------------------------------------------------------------------------------------------
  	// utility: comment button
  	//---------------------------------------------------------------------------------------------------------------------------------------------
  	protected View refreshSocialCommentsButton(View oview, final ItemDataForDetails itemData) {
  		
  		final View view;
  		// When no view is given, the same buttons layout that renderView uses is inflated.
  		if (oview == null) view = activity.getLayoutInflater().inflate(R.layout.details_part_social_cl_buttons, null, false);
  		else               view = oview;
		
        Button writeCommentButton = (Button) view.findViewById(R.id.details_comments_button);
	    if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem()) {
	      	// LinkedIn posts show the comment button only when socialCommentable is true;
	      	// otherwise it is hidden.
	      	if (itemData.fullItem.streamType.equals("linkedin")) {
	      		if (!itemData.fullItem.getBoolean("socialCommentable", false)) {
		      		writeCommentButton.setVisibility(View.GONE);
		      		return view;
	      		}
	      	}
	      	
	  		writeCommentButton.setVisibility(View.VISIBLE);
	  		int commentsCount = 0;
	  		if (itemData.fullItem.getInt("commentsCount") != null) {
	  			commentsCount = itemData.fullItem.getInt("commentsCount");
	    	}
	  		// The label depends on commentsCount. 0 asks to write a comment and 1 shows one
	  		// comment. From 2 to 25 the count replaces "$1", and above 25 the text ">25" does,
	  		// e.g. 40 comments show ">25". replaceAll takes a regex, which is why "$" is escaped.
	  		if (commentsCount == 0) {
	  			writeCommentButton.setText(R.string.social_button_write_comment_short);
	  		} else if (commentsCount == 1) {
	  			writeCommentButton.setText(R.string.social_button_show_comment);
	  		} else {
	  			if (commentsCount > 25)
	  				writeCommentButton.setText(activity.getString(R.string.social_button_show_comments).replaceAll("\\$1", ">25"));
	  			else
	  				writeCommentButton.setText(activity.getString(R.string.social_button_show_comments).replaceAll("\\$1", commentsCount + ""));
	  		}
	  		// With no comments the button opens the editor directly. Otherwise it toggles
	  		// "comments_visible" between "1" and "0" and refreshes the adapter, so
	  		// addDetailsPartItems adds or drops the comments part.
	  		if (commentsCount == 0) {
	  			writeCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						openWriteCommentActivity();
					}
				});
	  		} else {
	  			writeCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						if (states.containsKey("comments_visible") && states.get("comments_visible").equals("1"))
							states.put("comments_visible", "0");
						else
							states.put("comments_visible", "1");
						adapter.refresh();
					}
				});
	  		}
	  	} 
	    else 
	    	writeCommentButton.setVisibility(View.GONE);
  		return view;
  	}	

    //---------------------------------------------------------------------------------------------------------------------------------------------
  	// utility: comments view
  	//---------------------------------------------------------------------------------------------------------------------------------------------
  	protected View refreshSocialComments(View view, ItemDataForDetails itemData) {
  		
  		// A view is inflated only when none is recycled. If the item is not a full item, or it has
  		// no comment list, the whole part is hidden.
  		if (view == null) view = activity.getLayoutInflater().inflate(R.layout.details_part_social_comments, null, false);
  		
	    if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem()) {
			List<StreamItemComment> comments = itemData.fullItem.getComments();
            LinearLayout commentsHolder = (LinearLayout) view.findViewById(R.id.details_part_social_comments_holder);
			if (comments != null) {
				// The current time is read once for the whole loop, so every comment's age is
				// measured against the same instant.
				long currentTime = System.currentTimeMillis();
				commentsHolder.setVisibility(View.VISIBLE);
				// Old rows are removed first because a recycled view may still hold another
				// article's comments.
				commentsHolder.removeAllViews();
				for (StreamItemComment comment : comments) {
					View commentView = activity.getLayoutInflater().inflate(R.layout.fb_comment_list_row, commentsHolder, false);
                    TextView commentText = (TextView) commentView.findViewById(R.id.fb_comment_text);
					// The commenter's name is shown in bold, followed by a colon and the comment
					// text.
					commentText.setText(Html.fromHtml("<b>" + comment.getName() + "</b>: " + comment.getText()));
					commentText.setTextSize(textSize * 0.9f);
                    TextView commentTime = (TextView) commentView.findViewById(R.id.fb_comment_time);
					// The comment timestamp is multiplied by 1000 to compare it with the
					// millisecond clock, e.g. 1000 seconds becomes 1,000,000 ms.
					commentTime.setText(DateUtils.intervalToString(activity, comment.getTimestamp() * 1000L, currentTime));
					commentTime.setTextSize(textSize * 0.8f);
                    UrlImageView imageView = (UrlImageView) commentView.findViewById(R.id.fb_comment_image);
                    String imageUrl = comment.getImageUrl();
					if (imageUrl == null) imageView.setVisibility(View.GONE);
					else {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageUrl(activity.getServiceApi(), imageUrl);
					}
					commentsHolder.addView(commentView);
				}  	
			    // The write button below the comment list opens the same editor as the comment
			    // button does when there are no comments.
			    Button writeCommentButton = (Button) view.findViewById(R.id.details_part_social_comments_write);
				writeCommentButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						openWriteCommentActivity();
					}
				});
			} else {
		  		view.setVisibility(View.GONE);
			}
	    } 
	    else 
	  		view.setVisibility(View.GONE);
  		return view;
  	}	

  	//---------------------------------------------------------------------------------------------------------------------------------------------
  	// utility: open comment text editor
  	//---------------------------------------------------------------------------------------------------------------------------------------------
  	private void openWriteCommentActivity() {
		// Opens the text editor under key "fbcomment" with the long write-comment title, empty
		// text and five lines. Request code 1001 identifies its result in the activity's
		// onActivityResult.
		Intent i = SimpleTextEditActivity.createIntent(activity, "fbcomment", activity
                .getString(R.string.social_button_write_comment_long), "", 0);
		i.putExtra("lines", 5);

		i.putExtra("okButtonText", activity.getString(R.string.social_popup_button_send));
		activity.startActivityForResult(i, 1001);
  	}

	//------------------------------------------------------------------------------------------------------------------------------------------------
	// show the media preview image
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void refreshMedia(final View view, ItemDataForDetails itemData) {
        // The media panel is shown only for a full item that has a scaled media image. The image
        // and the play button are each linked through createVideoLink.
        UrlImageView mediaImageView = (UrlImageView) view.findViewById(R.id.details_media_image);
		ImageInfo scaledImage   = (itemData != null && itemData.fullItem != null) ? itemData.fullItem.getScaledMediaImage() : null;
        View mediaPanel         = view.findViewById(R.id.details_media);
		if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem()) {
			if ((mediaImageView != null) && (scaledImage != null)) {
				if (mediaPanel != null) mediaPanel.setVisibility(View.VISIBLE);
				mediaImageView.setImageUrl(activity.getServiceApi(), scaledImage.url);
				createVideoLink(itemData, mediaImageView);
			} else {
				if (mediaPanel != null) mediaPanel.setVisibility(View.GONE);
			}
            ImageView playButton = (ImageView) view.findViewById(R.id.details_media_play_button);
			if (playButton != null) {
		  		// The play button appears only for mediaType "video_web" with a mediaUrl.
		  		// Otherwise it is INVISIBLE and keeps its space in the layout.
		  		if (itemData.fullItem.has("mediaType") && "video_web".equals(itemData.fullItem.getString("mediaType")) && itemData.fullItem.has("mediaUrl")) {
		  			playButton.setVisibility(View.VISIBLE);
		  			createVideoLink(itemData, playButton);
		  		} else {
		  			playButton.setVisibility(View.INVISIBLE);
		  		}
		  	}
		} else {
			// Without a full item the whole media panel is hidden.
			if (mediaPanel != null) mediaPanel.setVisibility(View.GONE);
		}
	}
}
