/*
 * Builds and renders the rows of an article details list. addDetailsPartItems and
 * addAdditionalPartItems append typed PartItem entries to a DetailsArticleAdapter.PartItems list.
 * renderView takes each entry's type, part number and extra data and dispatches to a refresh
 * method that inflates a view or reuses the given convertView. Text sizes, line spacing, font type
 * and horizontal padding are read from UserPrefs and Settings in calculateSettings, and the
 * refresh methods share these values. Taps on titles, buttons and images go to openInBrowser, the
 * full image viewer, a media intent or adapter.showStreamItem, and the parent-stream buttons add
 * or delete streams through the application, keeping their event callbacks in a map.
 */
package com.fendelix.streams.providers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.FullImageViewerActivity;
import com.fendelix.streams.activities.InvisibleProxyActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.parsers.StreamParser;
import com.fendelix.streams.service.ServiceApiBiasing;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.ActionBarSpacer;
import com.fendelix.streams.widgets.HtmlAdView;
import com.fendelix.streams.widgets.RowLayout;
import com.fendelix.streams.widgets.Spinner;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties each row to the activity, stream and adapter it renders for; rows added by
 * addAdditionalPartItems use offset -1, article rows use the offset passed in.
 */
public class DetailsFactory {

	/**
	 * Row type ids stored in each PartItem and switched on in renderView; a type with no case
	 * there, such as the social and tweet types, makes renderView return null.
	 */
	public static final int TYPE_DOMAIN_BAR = 1;
	public static final int TYPE_TITLE_AND_IMAGE = 2;
	public static final int TYPE_LARGE_IMAGE = 3;
	public static final int TYPE_ACTIONBAR_SPACER = 4;
	public static final int TYPE_SUMMARY = 5;
	public static final int TYPE_DATE_AND_AUTHOR = 6;
	public static final int TYPE_READ_MORE = 7;
	public static final int TYPE_RELATED_ARTICLE = 8;
	public static final int TYPE_SIMPLE_TITLE = 9;
	public static final int TYPE_SPACER = 10;
	public static final int TYPE_LOADING = 11;
	public static final int TYPE_PARENT_STREAMS = 12;
	public static final int TYPE_HTML_AD = 13;
	public static final int TYPE_SOCIAL_HEADER = 14;
	public static final int TYPE_SOCIAL_SUMMARY = 15;
	public static final int TYPE_LINKED_CONTENT = 16;
	public static final int TYPE_SOCIAL_LIKE_AND_COMMENT_BUTTONS = 17;
	public static final int TYPE_SOCIAL_COMMENTS = 18;
	public static final int TYPE_SOCIAL_LIKES = 19;
	public static final int TYPE_TWITTER_TWEET = 20;
	public static final int TYPE_SIMPLE_ARTICLE_TITLE = 21;
	public static final int TYPE_FAILED_TO_LOAD = 22;
	public static final int TYPE_SEPERATOR_LINE = 24;
	
	/**
	 * Text metrics cached by calculateSettings; refresh methods read these fields rather than
	 * UserPrefs, so rows drawn after a preference change keep the old values until
	 * calculateSettings runs again.
	 */
	float textSize;
	float headerSize;
	float textLineSpacing;
	int textFontType;
	
	/**
	 * Horizontal padding in pixels applied to most rows, also set by calculateSettings.
	 */
	int padding;
	
	/**
	 * Keyed by stream identifier; a key here also keeps that stream's button listed in
	 * refreshParentStreams after the stream has been added to the application.
	 */
	private Map<String, StreamsApplication.StreamEventCallbackInterface> parentStreamsCallbackHolder = null; // need to keep them out of GC
	
	public AbstractBaseActivity activity;
	/**
	 * Stream shown by the activity; used for card image sizes, for parsing related items, for
	 * tracking calls and to leave the current stream out of the parent-stream count.
	 */
	public Stream stream;
	
	protected HashMap<String, String> states = new HashMap<String, String>();
	
	/**
	 * Supplies marginRest for the domain bar padding and showStreamItem for related-article taps.
	 */
	protected DetailsArticleAdapter adapter;
	
	/**
	 * Computes the cached text and padding values at once, so rows can be rendered as soon as the
	 * factory exists.
	 */
	public DetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream){
		this.activity = activity;
		this.stream = stream;
		this.adapter = adapter;
		
		calculateSettings();
	} 

	/**
	 * Headers are 15% larger than body text, e.g. a text size of 16 gives 18.4. Padding is 4dp in
	 * the dark theme on any device, else 10dp on tablets and 5dp elsewhere; at a resDensity of 2
	 * that is 8, 20 or 10 pixels, truncated to int.
	 */
	public void calculateSettings(){
		textSize = UserPrefs.getTextSize(false);
		headerSize = textSize * 1.15f;
		textLineSpacing = UserPrefs.getTextLineSpacing();
		textFontType = UserPrefs.getTextFontType();
	
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
			padding = (int) (4 * Settings.resDensity);
		}else if (Settings.tablet || Settings.lightTablet){
			padding = (int) (10 * Settings.resDensity);
		}else {
			padding = (int) (5 * Settings.resDensity);
		}

		
	}
		
	
	
	
	/**
	 * Appends one article's rows, each tagged with offset. Every article starts with the domain
	 * bar, then takes one of three layouts: a failure message, the full article, or a title with a
	 * loading row. The full layout needs a non-dummy full item and parsed summary spannables.
	 */
	public void addDetailsPartItems(DetailsArticleAdapter.PartItems partItems, ItemDataForDetails mainItemData,
		ItemDataForDetails visibleItemData, DetailsArticleAdapter.ArticleData articleData, int offset){
		
		// itemData is the article whose rows are built here; mainItemData and visibleItemData are
		// not read in this method.
		ItemDataForDetails itemData = articleData.itemDataForDetails;
		
		partItems.add(new DetailsArticleAdapter.PartItem(TYPE_DOMAIN_BAR, offset, DetailsArticleAdapter.PartItem.BACKGROUND_NONE_NO_PADDING));
		
		if (articleData.failedToLoad) {
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_FAILED_TO_LOAD, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			// Closing spacer of the block; renderView casts the last argument to Integer for
			// TYPE_SPACER and refreshSpacer uses it as a height of 5 pixels.
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, offset, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		}else if (itemData.fullItem != null &&
				itemData.fullItem.isFullItem() && 
				!itemData.fullItem.isDummy() && itemData.summarySpannables != null){
			
			// Only fendelix and bookmark items use the combined title and image row, and only with
			// the "small" image size. Every other case uses the plain title, and only if there is
			// one.
			if ((Stream.isFendelix(itemData.fullItem.streamType) || Stream.isBookmarks(itemData.fullItem.streamType))
					&& UserPrefs.getImageSize().equals("small")){
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_TITLE_AND_IMAGE, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			} else {
				if (itemData.fullItem.getTitle() != null) {
					partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SIMPLE_ARTICLE_TITLE, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
				}
			}
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_DATE_AND_AUTHOR, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			// Large images get their own row after date and author. With the small size the image
			// sits inside the title row, only for the stream types picked above, and any other
			// size gets no image row.
			if (UserPrefs.getImageSize().equals("large")){
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_LARGE_IMAGE, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			}
			// One summary entry covers all spannables: the third argument is the part count, and
			// refreshSummary uses the part number as the spannable index, e.g. three spannables
			// give parts 0, 1 and 2.
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SUMMARY, offset,
					(itemData.summarySpannables != null ? itemData.summarySpannables.size()  : 0), DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			
			// The ad row needs an advert object of type MEDIAFED and is skipped on Nook devices; a
			// JSON error while reading it leaves the ad out.
			if (Settings.specialDevice != Settings.DEVICE_NOOK &&
					itemData.fullItem.has("advert")){
				try {
					JSONObject advert = itemData.fullItem.getJSONObject("advert");
					
					if (advert != null && advert.has("type") && advert.getString("type").equals("MEDIAFED")){
						partItems.add(new DetailsArticleAdapter.PartItem(TYPE_HTML_AD, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
					}
				} catch (JSONException e) {}
			}

			// The separate read-more bar is added only in the light theme on non-tablets.
			if (UserPrefs.getTheme() != UserPrefs.THEME_DARK && !Settings.tablet) {
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_READ_MORE, offset, DetailsArticleAdapter.PartItem.BACKGROUND_NONE_NO_PADDING));
			}
			
		} else {
			// Rows used while the full item is not available: the title and a spinner row whose
			// text depends on the item's temporary loading flag.
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SIMPLE_ARTICLE_TITLE, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_LOADING, offset, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, offset, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		}
	}

	/**
	 * Appends rows that belong to the list as a whole, all with offset -1: related articles of the
	 * main item and the parent streams of the visible item. Nothing is added when there are no
	 * articles.
	 */
	public void addAdditionalPartItems(DetailsArticleAdapter.PartItems partItems, ItemDataForDetails mainItemData,
		ItemDataForDetails visibleItemData, List<DetailsArticleAdapter.ArticleData> articlesData){
		if (articlesData == null || articlesData.size() == 0){
			return;
		}
		
		if (mainItemData != null && mainItemData.fullItem != null && 
				Stream.isFendelix(mainItemData.fullItem.streamType) && mainItemData.fullItem.has("relatedItems2")){
			
			// In the dark theme the related section is set apart by a separator line, with
			// density-scaled spacers of 8dp above and 5dp below.
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_NONE, (int) (8 * Settings.resDensity)));
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SEPERATOR_LINE, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_NONE));
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_NONE, (int) (5 * Settings.resDensity)));
			}
			addRelatedArticles(mainItemData.fullItem, -1, partItems);
		}
		
		if (visibleItemData != null && visibleItemData.fullItem != null && 
				(visibleItemData.fullItem.has("parentTags") || visibleItemData.fullItem.has("parentFeeds"))){
			
			// The headline and parent-stream rows are added only when getParentStreamsSize finds
			// at least one candidate, so the section never appears empty from the start.
			int parentStreamsSize = getParentStreamsSize(visibleItemData);
			if (parentStreamsSize > 0){
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_NONE, (int) (10 * Settings.resDensity)));
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SIMPLE_TITLE, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_TOP, activity.getString(R.string.details_headline_other_streams)));
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_PARENT_STREAMS, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
				partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, -1, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
			}
			
		}
	}
	
	/**
	 * Leaves articlesData unchanged and always reports false.
	 */
	public boolean modifyArticlesList(List<DetailsArticleAdapter.ArticleData> articlesData){
		return false;
	}

	
	
	
	/**
	 * Dispatches on type to the matching refresh method and returns its view; each refresh method
	 * reuses a non-null convertView or builds a new one. itemData is the row's article,
	 * mainItemData the main article and visibleItemData the one on screen. dataForRenderer carries
	 * the spacer height or the simple title text.
	 */
	public View renderView(int type, View convertView, ItemDataForDetails mainItemData, 
			ItemDataForDetails visibleItemData, ItemDataForDetails itemData, int partNumber, Object dataForRenderer) 
	{
		View view = null;
		switch (type) {
			case TYPE_ACTIONBAR_SPACER:
				view = refreshActionBarSpacer(activity, convertView);
				break;
			case TYPE_DOMAIN_BAR:
				// refreshDomain builds the bar, and the browser button and favicon are then filled
				// into that same view.
				view = refreshDomain(convertView, itemData.fullItem);
				refreshBrowserButton(activity, view, itemData);
				refreshFavIcon(view, itemData.fullItem);
				break;
			case TYPE_TITLE_AND_IMAGE:
				// Title and image share the image-and-headline layout, so refreshImage works on
				// the view refreshTitle returned.
				view = refreshTitle(activity, convertView, itemData);
				refreshImage(view, itemData, stream, false);
				break;
			case TYPE_LARGE_IMAGE:
				view = refreshImage(convertView, itemData, stream, true);
				break;
			case TYPE_SUMMARY:
				view = refreshSummary(activity, convertView, itemData, partNumber, 0);
				break;
			case TYPE_SOCIAL_SUMMARY:
				// Social summaries are indented 45dp further on the left.
				view = refreshSummary(activity, convertView, itemData, partNumber, (int) (45 * Settings.resDensity));
				break;
			case TYPE_DATE_AND_AUTHOR:
			{
				// The combined layout is inflated here because refreshDateTime would otherwise
				// inflate a date-only layout and refreshAuthor does nothing with a null view; each
				// then finds its own TextView in this layout.
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(R.layout.details_part_date_and_author, null, false);
				}
				convertView.setPadding(padding, 0, padding, 0);
				
				view = refreshDateTime(activity, convertView, itemData.fullItem);
				view = refreshAuthor(activity, view, itemData);
			}
				break;
			case TYPE_READ_MORE:
				view = refreshReadMore(activity, convertView, itemData);
				break;
				
			case TYPE_SIMPLE_ARTICLE_TITLE:
				view = refreshSimpleArticleTitle(activity, convertView, itemData);
				break;
			case TYPE_SIMPLE_TITLE:
				view = refreshSimpleTitle(activity, convertView, itemData, (String) dataForRenderer);
				break;
			case TYPE_SPACER:
				view = refreshSpacer(activity, convertView, (Integer) dataForRenderer);
				break;
			case TYPE_SEPERATOR_LINE:
				view = refreshSeperatorLine(activity, convertView);
				break;
			case TYPE_LOADING:
				view = refreshLoading(convertView, itemData.fullItem);
				break;
			case TYPE_FAILED_TO_LOAD:
				view = refreshFailedToLoad(activity, convertView, itemData.fullItem);
				break;
				
			case TYPE_RELATED_ARTICLE:
				// With no visible item the id is -1, which refreshRelatedArticle compares against
				// to pick the active background.
				view = refreshRelatedArticle(activity, convertView, mainItemData, 
						(visibleItemData != null && visibleItemData.fullItem != null ?
								visibleItemData.fullItem.id : -1), partNumber);
				break;
			case TYPE_PARENT_STREAMS:
				view = refreshParentStreams(convertView, visibleItemData);
				break;
			
			case TYPE_HTML_AD:
				view = refreshHtmlAd(convertView, itemData);
				break;
		}		
		
		return view;
	}

	/**
	 * Returns a recycled spacer unchanged, since it has no per-row content.
	 */
	public View refreshActionBarSpacer(Context context, View convertView){
		if (convertView == null){
			return new ActionBarSpacer(context);
		} 

		return convertView;
	}
	
	
	/**
	 * The height in pixels is applied through FrameLayout params on every call, so a recycled
	 * spacer takes the new row's height.
	 */
	public View refreshSpacer(Context context, View convertView, int spaceHeight){
		if (convertView == null) {
			convertView = new View(context);
		} 

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, spaceHeight);
		convertView.setLayoutParams(params);
		
		return convertView;
	}
	
	/**
	 * Builds a FrameLayout holding a gray line view once; later calls only reset its height and
	 * padding, which insets the line by padding on both sides.
	 */
	public View refreshSeperatorLine(Context context, View convertView){
		if (convertView == null) {	
			convertView = new FrameLayout(context);
			View line = new View(context);
			line.setBackgroundColor(0xFF777777);
			((FrameLayout)convertView).addView(line);
		} 

		// Thickness is 0.9dp rounded and never below 1 pixel: resDensity 0.75 gives round(0.675) =
		// 1, and 3.0 gives round(2.7) = 3.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				Math.max(1, (int) Math.round(0.9 * Settings.resDensity)));
		convertView.setLayoutParams(params);
		
		convertView.setPadding(padding, 0, padding, 0);
		
		return convertView;
	}
	
	
	
	
	/**
	 * The timestamp is in seconds and is converted to milliseconds for DateUtils.format; a
	 * timestamp of 0 hides the view, though the text is still set.
	 */
	public View refreshDateTime(Context context, View convertView, StreamItem streamItem){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_date, null, false);
		} 

		TextView timeTextView = (TextView) convertView.findViewById(R.id.details_date_time);
		
		if (timeTextView != null){
			if (streamItem.timestamp == 0){
				timeTextView.setVisibility(View.GONE);
			}else {
				timeTextView.setVisibility(View.VISIBLE);
			}
			
			timeTextView.setText(DateUtils.format(streamItem.timestamp * 1000L, context));
			timeTextView.setTextSize(textSize*0.8f);
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				timeTextView.setTextColor(0xFFDDDDDD);
			}else {
				timeTextView.setTextColor(0xFF888888);
			}
		}
		
		return convertView;
	}

	/**
	 * Works only on a view that already holds details_author, as renderView provides. A missing or
	 * empty attribution hides the line; otherwise the attribution replaces the $1 placeholder of
	 * the resource string.
	 */
	public View refreshAuthor(Context context, View convertView, ItemDataForDetails itemData){
		
		if (convertView != null){
			TextView authorTextView = (TextView) convertView.findViewById(R.id.details_author);
			if (authorTextView != null) {
				if (itemData == null || itemData.fullItem == null || !itemData.fullItem.isFullItem()){
					authorTextView.setVisibility(View.GONE);
				}
				String authorStr = itemData.fullItem.getString("attribution");
				if (authorStr != null && !authorStr.equals("")){
					authorTextView.setVisibility(View.VISIBLE);
					authorTextView.setText(context.getString(R.string.details_by_author).replace("$1", authorStr));
					authorTextView.setTextSize(textSize*0.8f);
					if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
						authorTextView.setTextColor(0xFFDDDDDD);
					}else {
						authorTextView.setTextColor(0xFF888888);
					}
				} else {
					authorTextView.setVisibility(View.GONE);
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Fills the headline of the title-and-image layout; a dummy item whose title is missing or
	 * starts with two underscores shows an empty title.
	 */
	public View refreshTitle(Context context, View convertView, ItemDataForDetails itemData){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_image_and_headline, null, false);
		} 

		convertView.setPadding(padding, 0, padding, 0);
		
		TextView titleTextView = (TextView) convertView.findViewById(R.id.details_title);
		if (titleTextView != null){
			if (itemData == null || itemData.fullItem == null){
				titleTextView.setVisibility(View.GONE);
			}
			
			if (itemData.fullItem.isDummy() && (itemData.fullItem.getTitle() == null ||
					itemData.fullItem.getTitle().startsWith("__"))){
				titleTextView.setText("");
			} else {
				titleTextView.setText(itemData.fullItem.getTitle());
			}
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				titleTextView.setTextColor(0xFFFFFFFF);
			}
			
			// On landscape tablets the title width is fixed to the screen width minus 780dp as
			// converted by dipsToPixels, leaving room for the rest of the row.
			if (Settings.tablet && MiscUtil.isLandscape(context)){
				titleTextView.getLayoutParams().width = (int) (MiscUtil.getResolutionX(context) - 
						MiscUtil.dipsToPixels(context, 780));
			}
			
			titleTextView.setTextSize(headerSize);
			setTextStyle(titleTextView, true, true);
			
			TextView twitterRealnameView = (TextView) convertView.findViewById(R.id.details_twitter_realname);
			// The real name is shown only for full items whose tw_real_name differs from the
			// title, so the same name is not printed twice.
			if (twitterRealnameView != null && itemData.fullItem.isFullItem()){
				if (itemData.fullItem.has("tw_real_name") && 
						!itemData.fullItem.getString("tw_real_name").equals(itemData.fullItem.getTitle())){
					twitterRealnameView.setText(itemData.fullItem.getString("tw_real_name"));
					twitterRealnameView.setVisibility(View.VISIBLE);
				} else {
					twitterRealnameView.setVisibility(View.GONE);
				}
			}
		}
		
		
		return convertView;
	}
	
	/**
	 * Section headline such as the related-articles title. Color and bottom padding are set only
	 * when the view is created, while style, text and size are applied on every call.
	 */
	public View refreshSimpleTitle(Context context, View convertView, ItemDataForDetails itemData, String text){
		TextView simpleTitleView = (TextView) convertView;
		
		if (simpleTitleView == null) {
			simpleTitleView = new TextView(context);
			simpleTitleView.setPadding(padding, 0, padding, (int) (5 * Settings.resDensity));
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				simpleTitleView.setTextColor(0xFFFFFFFF);
			} else {
				simpleTitleView.setTextColor(0xFF000000);
			}
		} 
		
		setTextStyle(simpleTitleView, false, true);
		simpleTitleView.setText(text);
		
		simpleTitleView.setTextSize(headerSize);
		
		return simpleTitleView;
	}
	

	/**
	 * Title row for plain layouts; dummy items whose title starts with an underscore show no text.
	 * A tap opens the item's url, and when the embedded browser is in use a long press opens it
	 * with forceExternalBrowser set.
	 */
	public View refreshSimpleArticleTitle(Context context, View convertView, final ItemDataForDetails itemData){
		TextView simpleTitleView = (TextView) convertView;
		
		if (simpleTitleView == null) {
			simpleTitleView = new TextView(context);
			simpleTitleView.setTypeface(Typeface.DEFAULT_BOLD);
			simpleTitleView.setPadding(padding, 0, padding, 0);
			
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				simpleTitleView.setTextColor(0xFFFFFFFF);
			} else {
				simpleTitleView.setTextColor(0xFF000000);
			}
		} 
		
		
		setTextStyle(simpleTitleView, true, true);
		
		if (itemData == null || itemData.fullItem == null || itemData.fullItem.getTitle() == null ||
				(itemData.fullItem.isDummy() && itemData.fullItem.getTitle().startsWith("_"))){
			simpleTitleView.setText("");
		} else {
			simpleTitleView.setText(itemData.fullItem.getTitle());
		}
		
		simpleTitleView.setTextSize(headerSize);
		
		
		
		if (itemData.fullItem.has("url")) {
		
			OnClickListener onClickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (itemData.fullItem != null){
						openInBrowser(itemData.fullItem.getString("url"), itemData.fullItem, false);
					}
				}
			};
			
			OnLongClickListener onLongClickListener = null;
			
			if (UserPrefs.useEmbeddedBrowser()){
				onLongClickListener = new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openInBrowser(itemData.fullItem.getString("url"), itemData.fullItem, true);
						
						return true;
					}
				};
			}

			simpleTitleView.setOnClickListener(onClickListener);
			if (onLongClickListener != null){
				simpleTitleView.setOnLongClickListener(onLongClickListener);
			}
		
		} else {
			// Listeners are cleared for items without a url, because a recycled view may still
			// carry those of an earlier item.
			simpleTitleView.setOnClickListener(null);
			simpleTitleView.setOnLongClickListener(null);
		}
		
		return simpleTitleView;
	}
	

	/**
	 * Starts the spinner and picks its text from the item's temporary loading flag: the loading
	 * string when the flag is set, the please-wait string otherwise.
	 */
	public View refreshLoading(View convertView, StreamItem streamItem){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_loading, null, false);
		} 

		View wrapperLayout = convertView.findViewById(R.id.details_loading);
		wrapperLayout.setVisibility(View.VISIBLE);
		((Spinner)convertView.findViewById(R.id.details_loading_spinner)).setSpinning(true);
		if (streamItem.getTemporary("loading") != null){
			((TextView)convertView.findViewById(R.id.details_loading_text)).setText(activity.getString(R.string.loading));
		} else {
			((TextView)convertView.findViewById(R.id.details_loading_text)).setText(activity.getString(R.string.dialog_please_wait));
		}
		
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
			((TextView)convertView.findViewById(R.id.details_loading_text)).setTextColor(0xFFFFFFFF);
		}

		return convertView;
	}

	
	/**
	 * Message for an article that could not be loaded, with the item's url, or a short link built
	 * from its id, put in for $1. A tap opens that url without passing the item, so openInBrowser
	 * makes no tracking calls.
	 */
	public View refreshFailedToLoad(Context context, View convertView, StreamItem streamItem){
		
		TextView failedtoLoadTextView = (TextView) convertView;
		
		if (failedtoLoadTextView == null) {
			failedtoLoadTextView = new TextView(context);
			failedtoLoadTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			failedtoLoadTextView.setPadding((int)(5*Settings.resDensity), 0, (int)(5*Settings.resDensity), (int)(5*Settings.resDensity));
			
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				failedtoLoadTextView.setTextColor(0xFFFFFFFF);
			} else {
				failedtoLoadTextView.setTextColor(0xFF000000);
			}
		}
		
		String url;
		if (streamItem.has("url")){
			url = streamItem.getString("url");
		} else{
			url = "http://links.example/a" + streamItem.id;
		}
		
		failedtoLoadTextView.setText(context.getString(R.string.linked_content_failed_load).replace("$1", url));
		failedtoLoadTextView.setTextSize(15);
		
		
		final String s = url;
		failedtoLoadTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInBrowser(s, null, false);
			}
		});
		
		return failedtoLoadTextView;
	}
	
	
	/**
	 * Left padding adds this factory's padding to the adapter's marginRest. A null domain clears
	 * the text, which a recycled view would otherwise keep.
	 */
	public View refreshDomain(View convertView, StreamItem streamItem){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_domain, null, false);
		}
		
		convertView.findViewById(R.id.details_domain_content).setPadding(
				adapter.marginRest + padding, 0, adapter.marginRest, 0);
		
		TextView sourceTextView = (TextView) convertView.findViewById(R.id.details_domain_text);
		String domain = streamItem.getDomain();
		
		
		if (sourceTextView != null){
			if (domain != null){
				sourceTextView.setText(domain);
				if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
					sourceTextView.setTextColor(0xFFDDDDDD);
				}
			} else {
				sourceTextView.setText("");
			}
		}
		
		return convertView;
	}	
	
	

	
	/**
	 * Labels the domain bar's button, and the read-more button when the layout has one, with the
	 * same upper-cased text: the Facebook label for facebook items, the browser label otherwise.
	 * Both buttons share one click listener that opens the item's url, and the long press that
	 * forces the external browser goes only on the main button.
	 */
	public View refreshBrowserButton(Context context, View convertView, final ItemDataForDetails itemData){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_domain, null, false);
		}
		
		
		Button browserButton = (Button) convertView.findViewById(R.id.details_browser_button);

		if (browserButton != null){
			if (Settings.tablet && convertView.findViewById(R.id.details_part_read_more_wrapper) != null){
				convertView.findViewById(R.id.details_part_read_more_wrapper).setVisibility(View.GONE);
			}
			
			// Tablets, light tablets and densities below 0.8 use a fixed label size of 15sp.
			if (Settings.tablet || Settings.lightTablet || Settings.resDensity < 0.8){
				browserButton.setTextSize(15);
			}
			String str;
			
			if (itemData.fullItem.streamType.equals("facebook")){
				str = context.getString(R.string.details_button_view_facebook);
			} else {
				str = context.getString(R.string.details_button_view_browser);
			}
			
			browserButton.setText(str.toUpperCase());

			OnClickListener onClickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (itemData.fullItem != null){
						openInBrowser(itemData.fullItem.getString("url"), itemData.fullItem, false);
					}
				}
			};
			
			OnLongClickListener onLongClickListener = null;
			
			if (UserPrefs.useEmbeddedBrowser()){
				onLongClickListener = new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openInBrowser(itemData.fullItem.getString("url"), itemData.fullItem, true);
						
						return true;
					}
				};
			}

			browserButton.setOnClickListener(onClickListener);
			if (onLongClickListener != null){
				browserButton.setOnLongClickListener(onLongClickListener);
			}
			
			
			if (convertView.findViewById(R.id.details_part_read_more_button) != null){
				
				if (itemData == null ){
					convertView.findViewById(R.id.details_part_read_more_wrapper).setVisibility(View.GONE);
				}else {
					convertView.findViewById(R.id.details_part_read_more_wrapper).setVisibility(View.VISIBLE);
				}
				
				((TextView)convertView.findViewById(R.id.details_part_read_more_button)).setText(str.toUpperCase());
				if (Settings.tablet || Settings.lightTablet || Settings.resDensity < 0.8){
					((TextView)convertView.findViewById(R.id.details_part_read_more_button)).setTextSize(15);
				}
			
	            convertView.findViewById(R.id.details_part_read_more_button).setOnClickListener(onClickListener);
			}

			
			// Divider lines are a translucent white in the dark theme and fully transparent
			// otherwise.
			int[] lineIds = new int[]{R.id.details_domain_line1, R.id.details_domain_line2, R.id.details_domain_line3};
			for (int i : lineIds){
				View v = convertView.findViewById(i);
				if (v != null) v.setBackgroundColor(UserPrefs.getTheme() == UserPrefs.THEME_DARK ? 0x4AFFFFFF : 0x00000000);
			}
		}

		return convertView;
	}

	/**
	 * Standalone read-more bar with the browser label; it is hidden when no item data is given.
	 * Its tap and long press behave like those of the title and the browser button.
	 */
	public View refreshReadMore(Context context, View convertView, final ItemDataForDetails itemDataForDetails){
		
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_read_more, null, false);
		}
		
		if (itemDataForDetails == null ){
			convertView.findViewById(R.id.details_part_read_more_wrapper).setVisibility(View.GONE);
		}else {
			convertView.findViewById(R.id.details_part_read_more_wrapper).setVisibility(View.VISIBLE);
		}
		
		((TextView)convertView.findViewById(R.id.details_part_read_more_button)).setText(context.getString(R.string.details_button_view_browser).toUpperCase());
		if (Settings.tablet || Settings.lightTablet || Settings.resDensity < 0.8){
			((TextView)convertView.findViewById(R.id.details_part_read_more_button)).setTextSize(15);
		}
			
		OnClickListener onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (itemDataForDetails.fullItem != null){
					openInBrowser(itemDataForDetails.fullItem.getString("url"), itemDataForDetails.fullItem, false);
				}
			}
		};
		
		OnLongClickListener onLongClickListener = null;
		
		if (UserPrefs.useEmbeddedBrowser()){
			onLongClickListener = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openInBrowser(itemDataForDetails.fullItem.getString("url"), itemDataForDetails.fullItem, true);
					
					return true;
				}
			};
		}
		
		
		convertView.findViewById(R.id.details_part_read_more_button).setOnClickListener(onClickListener);
		if (onLongClickListener != null){
			convertView.findViewById(R.id.details_part_read_more_button).setOnLongClickListener(onLongClickListener);
		}

		
		// The dark theme turns the bar's lines and background transparent.
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
			int[] lineIds = new int[]{R.id.details_part_read_more_line1, R.id.details_part_read_more_line2};
			for (int i : lineIds){
				View v = convertView.findViewById(i);
				if (v != null) v.setBackgroundColor(0x00000000);
			}
			
			View v = convertView.findViewById(R.id.details_part_read_more_bar_background);
			if (v != null) v.setBackgroundColor(0x00000000);
		}
		
		
		return convertView;
	}	
	
	
	/**
	 * Renders one summary part: spannablePos indexes itemData.summarySpannables, so the part
	 * number must be below its size. The row is hidden when there are no spannables.
	 */
	public View refreshSummary(Context context, View convertView, ItemDataForDetails itemData, int spannablePos, int additionalPaddingLeft){
		if (convertView == null) {
			convertView = new TextView(context);
		}
		
		TextView summaryTextView = (TextView) convertView;

		setTextStyle(summaryTextView, false, false);
		
		if (itemData != null && itemData.summarySpannables != null){
			convertView.setVisibility(View.VISIBLE);
			
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
				summaryTextView.setTextColor(0xFFFFFFFF);
				summaryTextView.setLinkTextColor(0xF633B5E5);
			} else {
				summaryTextView.setTextColor(0xFF000000);
			}
			
			summaryTextView.setTextSize(textSize);
			// Vertical padding is 8dp; additionalPaddingLeft is added to the left edge only.
			int pad = (int) (8 * Settings.resDensity);
			summaryTextView.setPadding(padding + additionalPaddingLeft, pad, padding, pad);
			
			summaryTextView.setLinksClickable (true);
			summaryTextView.setMovementMethod(LinkMovementMethod.getInstance());
			// HTML summaries already hold their link spans, so autolinking is turned off; plain
			// text gets web and email addresses linked. LinkMovementMethod makes the spans respond
			// to taps.
			if (itemData.summaryType == ItemDataForDetails.SUMMARY_TYPE_HTML){
				summaryTextView.setAutoLinkMask(0);
			} else if (itemData.summaryType == ItemDataForDetails.SUMMARY_TYPE_TEXT){
				summaryTextView.setAutoLinkMask(Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
			}

			Spannable spannable = itemData.summarySpannables.get(spannablePos);
    		summaryTextView.setText(spannable);
			
		}else{
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Shows the item's image either in the large layout or inside the title row. The large path
	 * takes a pre-scaled image with its size, and the small path takes the main image url sized
	 * for the stream's cards. With no image, both the image and its wrapper are hidden.
	 */
	public View refreshImage(View convertView, ItemDataForDetails itemData, Stream stream, boolean large){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_large_image, null, false);
		}
		
		
		ImageInfo imageInfo = null;
		
		// Fendelix items with a "mediaUrl" show the play button, and a tap plays the media instead of
		// opening the image viewer.
		boolean videoImage = Stream.isFendelix(itemData.fullItem.streamType) && itemData.fullItem.has("mediaUrl");
		
		UrlImageView imageView = (UrlImageView) convertView.findViewById(R.id.details_image);
		View imageWrapperView = convertView.findViewById(R.id.details_image_wrapper);
		View imageVideoButtonView = convertView.findViewById(R.id.details_image_play_button);
		
		if (large){
			imageInfo = itemData.fullItem.getScaledLargeDetailsImage();
			FrameLayout.LayoutParams params;
			// Known dimensions fix the view size; otherwise the view wraps its content with a
			// 150dp minimum in both directions.
			if (imageInfo != null && imageInfo.width > 0 && imageInfo.height > 0){
				params = new FrameLayout.LayoutParams(imageInfo.width, imageInfo.height);
				imageView.setMinimumHeight(0);
				imageView.setMinimumWidth(0);
			} else {
				params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageView.setMinimumHeight((int) (150*Settings.resDensity));
				imageView.setMinimumWidth((int) (150*Settings.resDensity));
			}
			params.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(params);
			
		} else {
			String url = itemData.fullItem.getMainImageUrl();
			if (url != null){
				int width = stream.getCardImageWidth(true, false);
				int height = stream.getCardImageHeight(true, false);

				// The url's resolution is rewritten to the card size only when the item reports
				// its main image dimensions.
				if (itemData.fullItem.mainImageWidth > 0 && itemData.fullItem.mainImageHeight > 0){
					url = URLBuilder.changeResolutionOfFendelixImageUrl(url, width, height);
				}
				
				imageInfo = new ImageInfo(url);
			}
		}
		
		if (imageInfo != null){
			if (imageWrapperView != null){
				imageWrapperView.setVisibility(View.VISIBLE);
			}
			if (imageView != null){
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageUrl(activity.getServiceApi(), imageInfo.url, true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else { // imageInfo == null
			if (imageView != null){
				imageView.setVisibility(View.GONE);
			}
			if (imageWrapperView != null){
				imageWrapperView.setVisibility(View.GONE);
			}
		}
		
		// A video image gets the play button and a media intent on tap; any other image opens the
		// full image viewer.
		if (imageInfo != null && imageVideoButtonView != null){
			if (videoImage){
				imageVideoButtonView.setVisibility(View.VISIBLE);
				createVideoLink(itemData, imageView);
			} else {
				imageVideoButtonView.setVisibility(View.GONE);

				// The item is stored as the tag so the listener reads the item of the current row,
				// and the viewer gets the url with its resolution removed.
				imageView.setTag(itemData.fullItem);
				
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null && v.getTag() instanceof StreamItem){
							StreamItem item = (StreamItem) v.getTag();
							if (item.getMainImageUrl() != null){
								String imageUrl = URLBuilder.removeResolutionOfFendelixImageUrl(item.getMainImageUrl());
								Intent i = FullImageViewerActivity.createIntent(activity, item.getTitle(), imageUrl);
								activity.startActivityForResult(i, 100);
							}
						}
					}
				});
			}
		}
		
		return convertView;
	}
	
	/**
	 * Social items show a bundled site icon chosen by stream type; other items load their favicon
	 * url, and the icon is hidden when there is no url or no item.
	 */
	public void refreshFavIcon(View convertView, StreamItem streamItem){
		UrlImageView favIconImageView = (UrlImageView) convertView.findViewById(R.id.details_domain_icon);
		
		if (streamItem == null){
			favIconImageView.setVisibility(View.GONE);
		}else if (Stream.isSocial(streamItem.streamType)){
			
			favIconImageView.setVisibility(View.VISIBLE);
			if (streamItem.streamType.equals("twitter")){
				favIconImageView.setImageResource(R.drawable.site_twitter);
			}
			if (streamItem.streamType.equals("facebook")){
				favIconImageView.setImageResource(R.drawable.site_facebook);
			}
			if (streamItem.streamType.equals("linkedin")){
				favIconImageView.setImageResource(R.drawable.site_linkedin);
			}
			if (streamItem.streamType.equals("renren")){
				favIconImageView.setImageResource(R.drawable.site_renren);
			}
		} else {
			
			String favIconUrl = streamItem.getFavImageUrl();
			
			if (favIconImageView != null && favIconUrl != null ){
				favIconImageView.setVisibility(View.VISIBLE);
				favIconImageView.setImageUrl(activity.getServiceApi(), favIconUrl, false);
			}else if (favIconImageView != null){
				favIconImageView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds the related section: a spacer, the headline, one related-article entry with size parts,
	 * and a closing spacer. Nothing is added when size is 0.
	 */
	public void addRelatedArticles(StreamItem fullItem, int offset, DetailsArticleAdapter.PartItems partItems){
		int size = getRelatedArticlesSize(fullItem);
		if (size > 0) {
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, offset, 1, DetailsArticleAdapter.PartItem.BACKGROUND_NONE, (int) (10 * Settings.resDensity)));
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SIMPLE_TITLE, offset, 1, DetailsArticleAdapter.PartItem.BACKGROUND_TOP, 
					activity.getString(R.string.details_headline_related_articles)));
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_RELATED_ARTICLE, offset, size, DetailsArticleAdapter.PartItem.BACKGROUND_MIDDLE));
			partItems.add(new DetailsArticleAdapter.PartItem(TYPE_SPACER, offset, 1, DetailsArticleAdapter.PartItem.BACKGROUND_BOTTOM, 5));
		}
	}
	
	/**
	 * Counts one part for the main item plus one for each relatedItems2 entry, e.g. three entries
	 * give 4, and part 0 renders the main item itself. A null, non-full or empty item gives 0.
	 */
	public int getRelatedArticlesSize(StreamItem fullItem){
		int relatedArticlesSize = 0;
		
		if (fullItem != null){
			JSONArray relatedArray = null;
			if (fullItem != null && fullItem.isFullItem()){
				relatedArray = fullItem.getJSONArray("relatedItems2");
			}
			if (relatedArray != null && relatedArray.length() > 0){
				int length = relatedArray.length();
				relatedArticlesSize = length + 1;
			}
		}
		
		return relatedArticlesSize;
	}
	
	
	/**
	 * Renders one part of the related list: position 0 is the main item, and position p parses
	 * entry p-1 of relatedItems2 into a StreamItem marked with the temporary dummy flag. Any
	 * exception while parsing or filling is printed, and the view is returned as it stands.
	 */
	public View refreshRelatedArticle(Context context, View convertView, final ItemDataForDetails mainItemData, 
			long visibleItemId, int position){
		JSONArray relatedArray = null;
		if (mainItemData.fullItem != null && mainItemData.fullItem.isFullItem()){
			relatedArray = mainItemData.fullItem.getJSONArray("relatedItems2");
		}
		try {
			if (relatedArray != null && relatedArray.length() > 0){
				int length = relatedArray.length();
				if (length >= position){
					StreamItem relatedItem;
					if (position == 0){
						relatedItem = mainItemData.fullItem;
					} else {
						relatedItem = StreamParser.parseArticle(stream, relatedArray.getJSONObject(position - 1));
						relatedItem.setTemporary("dummy", "1");
					}
					if (convertView == null) {
						convertView = activity.getLayoutInflater().inflate(R.layout.details_part_related_article, null, false);
					}
					
					convertView.setPadding(padding, 0, padding, (Settings.lightTablet || Settings.tablet ? (int) (5 * Settings.resDensity) : 0) );
					
					((TextView) convertView.findViewById(R.id.related_article_title)).setText(relatedItem.getTitle());
					if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
						((TextView) convertView.findViewById(R.id.related_article_title)).setTextColor(0xFFFFFFFF);
					}
					((TextView) convertView.findViewById(R.id.related_article_title)).setTextSize(textSize*0.7f);
					
					// The subtitle joins the domain and the item's age up to now with a bullet;
					// without a domain only the age is shown.
					String sourceDate = "";
					if (relatedItem.getDomain() != null) {
						sourceDate += relatedItem.getDomain() + " \u2022 ";
					}
					sourceDate += DateUtils.intervalToString(convertView.getContext(), relatedItem.timestamp * 1000, System.currentTimeMillis());
					
					((TextView) convertView.findViewById(R.id.related_article_source_date)).setText(sourceDate);
					((TextView) convertView.findViewById(R.id.related_article_source_date)).setTextSize(textSize*0.6f);
					if (UserPrefs.getTheme() == UserPrefs.THEME_DARK){
						((TextView) convertView.findViewById(R.id.related_article_source_date)).setTextColor(0xFFFFFFFF);
					}

					if (relatedItem.getFavImageUrl() != null) {
						UrlImageView favImageView = (UrlImageView) convertView.findViewById(R.id.related_article_favicon);
						favImageView.setImageUrl(activity.getServiceApi(), relatedItem.getFavImageUrl());
					}
					
					// The row of the item now on screen gets the active background.
					if (relatedItem.id == visibleItemId){
						convertView.findViewById(R.id.related_article_main).setBackgroundResource(R.drawable.related_article_active);
					} else {
						convertView.findViewById(R.id.related_article_main).setBackgroundResource(R.drawable.related_article_inactive);
					}
					
					convertView.setTag(relatedItem);
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The row's tag gives the item, and the main item's full entry
							// replaces its parsed copy. The item is marked read in the cached
							// stream list when found there, and the adapter then shows it.
							StreamItem relatedItem = (StreamItem) v.getTag();
							if (relatedItem.id == mainItemData.fullItem.id){
								relatedItem = mainItemData.fullItem;
							}
							if (relatedItem != null) {
								StreamItems streamItems = StreamItemCache.get(stream);
								if (streamItems != null){
									StreamItem trueStreamItem = streamItems.get(relatedItem.id);
									if (trueStreamItem != null){
										ServiceApiStreamItem.markItemRead(activity, stream, trueStreamItem, 100,
												0L, false, "click");
									}
								}
								adapter.showStreamItem(relatedItem, false);
								
							}
						}
					});
				}
			}
		} catch (Exception e) {e.printStackTrace();}

		return convertView; 
	}
	
	
	/**
	 * Counts parent streams that could be offered. A tag counts when the application has no such
	 * tag stream and its id differs from the current stream's id. A feed counts when the feed
	 * stream is missing or advanced features are on, with the same id check. A JSON error stops
	 * the count and returns what was counted so far.
	 */
	public int getParentStreamsSize(ItemDataForDetails itemData){
		int createdStreamsNum = 0;
		
		if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem() && 
				(itemData.fullItem.has("parentTags") || itemData.fullItem.has("parentFeeds"))){
			JSONArray tagsArray = itemData.fullItem.getJSONArray("parentTags");
			JSONArray feedsArray = itemData.fullItem.getJSONArray("parentFeeds");
			
			try {
				if (tagsArray != null){
					for (int i=0; i<tagsArray.length(); i++){
						long id = tagsArray.getJSONObject(i).getLong("id");
						
						if (!activity.getStreamsApplication().hasStream(Stream.getIdentifier("tag", id)) && id != stream.id){
							createdStreamsNum++;
						}
					}
				}
				if (feedsArray != null){
					for (int i=0; i<feedsArray.length(); i++){
						long id = feedsArray.getJSONObject(i).getLong("id");
						
						if ((!activity.getStreamsApplication().hasStream(Stream.getIdentifier("feed", id)) || 
								Settings.isAdvancedFeatures()) && id != stream.id){
							createdStreamsNum++;
						}
					}
				}
			} catch (JSONException e) {}
			
		}
		
		return createdStreamsNum;
	}
	
	/**
	 * Rebuilds the parent-stream buttons on each call, tags first, then feeds. A button is made
	 * when the stream is not in the application or its callback is held here, when the stream is
	 * not the item's own, and when its name is not blank. The icon is green when the stream exists
	 * and gray otherwise.
	 */
	public View refreshParentStreams(View convertView, ItemDataForDetails itemData){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_parent_streams, null, false);
		}
		convertView.setPadding(padding, 0, padding, 0);
		
		final LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.details_parent_streams_main);
		final RowLayout container = (RowLayout) convertView.findViewById(R.id.details_parent_streams_container);
		
		// Old buttons are removed first, because a recycled view still holds those of an earlier
		// item.
		container.removeAllViews();
		
		JSONArray tagsArray;
		JSONArray feedsArray;
		int createdStreamsNum = 0;
		
		try {
			if (itemData.fullItem.has("parentTags") || itemData.fullItem.has("parentFeeds")){
				tagsArray = itemData.fullItem.getJSONArray("parentTags");
				feedsArray = itemData.fullItem.getJSONArray("parentFeeds");

				Drawable iconGray = activity.getResources().getDrawable(R.drawable.ic_add_inactive_transparent);
				iconGray.setBounds(0, 0, (int) (21 * Settings.resDensity), (int) (21 * Settings.resDensity));
				Drawable iconGreen = activity.getResources().getDrawable(R.drawable.ic_add_active);
				iconGreen.setBounds(0, 0, (int) (21 * Settings.resDensity), (int) (21 * Settings.resDensity));
				
				// tags come first, followed by feeds
				for (int i=0; i<((tagsArray != null ? tagsArray.length() : 0) + (feedsArray != null ? feedsArray.length() : 0)); i++){
					JSONObject stream;
					String streamType;
					if (tagsArray != null && i < tagsArray.length()){
						stream = tagsArray.getJSONObject(i);
						streamType = "tag";
					}else {
						// Indexes past the tags continue into the feeds, e.g. with 2 tags index 3
						// reads feed 1.
						stream = feedsArray.getJSONObject(i - (tagsArray != null ? tagsArray.length() : 0));
						streamType = "feed";
					}

					long id = stream.getLong("id");
					
					String streamIdent = Stream.getIdentifier(streamType, id);
					boolean fullItemStreamExists = activity.getStreamsApplication().hasStream(streamIdent);

					
					if ((parentStreamsCallbackHolder != null && parentStreamsCallbackHolder.containsKey(streamIdent) || !fullItemStreamExists) && 
							(itemData.fullItem.streamId != id || !itemData.fullItem.streamType.equals(streamType)) && !stream.getString("name").trim().equals("")){
						

						Button button = new Button(activity);
						button.setText(" " + stream.getString("name"));
						button.setCompoundDrawables(fullItemStreamExists ? iconGreen : iconGray, null, null, null);
						
						final String s = streamType;
						final JSONObject object = stream;
						button.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Tapping a stream not yet in the application opens its
									// preview and registers a callback that turns the icon green
									// once the stream is added. Tapping an existing stream deletes
									// it and grays the icon.
									if (StreamsApplication.getStream(Stream.getIdentifier(s, id)) == null){
										// With advanced features on, the preview title carries the
										// type and id after the name.
										activity.startActivity(StreamPreviewActivity.createIntent(activity, new Stream(id, s,
												object.getString("name") + (Settings.isAdvancedFeatures() ? " " + s + "/" + id : ""))));
										
										StreamsApplication.StreamEventCallbackInterface streamCallback = new StreamsApplication.StreamEventCallbackInterface() {
											@Override
											public void streamEvent(int event, String streamIdent, Object... params) {
												if (event == StreamsApplication.EVENT_STREAM_ADDED){
													// The icon change is posted with runOnUiThread, so
													// it runs on the UI thread whichever thread delivers
													// the event.
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															button.setCompoundDrawables(iconGreen, null, null, null);
														}
													});
												} 
											}
										};
										activity.getStreamsApplication().registerStreamEventCallback(streamCallback, Stream.getIdentifier(s, id));
										
										// The map is created on first use and holds each callback
										// under its stream identifier; a later registration for
										// the same identifier replaces the map entry.
										if (parentStreamsCallbackHolder == null) {
											parentStreamsCallbackHolder = new HashMap<String, StreamsApplication.StreamEventCallbackInterface>();
										}
										parentStreamsCallbackHolder.put(Stream.getIdentifier(s, id), streamCallback);
									} else {
										ServiceApiStreams.delStream(activity.getServiceApi(), activity.getStreamsApplication().
												getStream(Stream.getIdentifier(s, id)), true);
										
										button.setCompoundDrawables(iconGray, null, null, null);
									}
								} catch (JSONException e) {}
							}
						});
						container.addView(button);
						
						
						createdStreamsNum ++;
					}
				}
			}
		} catch (JSONException e) {}
		
		// With no buttons created, the whole section is hidden.
		if (createdStreamsNum == 0){
			mainLayout.setVisibility(View.GONE);
		}else {
			container.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.VISIBLE);
		}
		
		
		
		return convertView;
	}
	
	
	/**
	 * Loads a MEDIAFED advert into the ad view only when online and the view has no ad yet, so a
	 * recycled view keeps its loaded ad. A JSON error while reading the advert fields hides the
	 * view, as does an item that is not a full item.
	 */
	private View refreshHtmlAd(View convertView, ItemDataForDetails itemData){
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.details_part_htmlad, null, false);
		}
		
		HtmlAdView adView = (HtmlAdView) convertView.findViewById(R.id.details_htmlad_adview);
		if (itemData != null && itemData.fullItem != null && itemData.fullItem.isFullItem()){
			JSONObject advert = itemData.fullItem.getJSONObject("advert");
			
			if (advert != null){
				try {
					if (advert.has("type") && advert.getString("type").equals("MEDIAFED") && MiscUtil.isConnectedToInternet(activity) 
							&& !adView.hasAd()){
						adView.setVisibility(View.VISIBLE);
						adView.setAd(activity, advert.getString("link_url"), advert.getString("image_url"), advert.getString("tracking_pixel_url"), advert.getString("mf_gif"));
					}
				} catch (JSONException e) {
					adView.setVisibility(View.GONE);
				}
				
			}
			
		} else {
			adView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	
	protected void createVideoLink(final ItemDataForDetails itemData, View clickable){
		clickable.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.VIEW");
				
				if (itemData.fullItem.has("mediaType") 
					&& itemData.fullItem.getString("mediaType").equals("video_stream")){
					i.setDataAndType(Uri.parse(itemData.fullItem.getString("mediaUrl")), "video/*");
				} else {
					i.setData(Uri.parse(itemData.fullItem.getString("mediaUrl")));
				}

		        activity.startActivity(i);
			}
		});
	}
	
	/**
	 * Short stream links open the stream preview with request code 100; any other url goes through
	 * InvisibleProxyActivity with request code 1007. With an item given, the view is first
	 * reported to SpingServer, and on the proxy path also to ServiceApiBiasing. A null url does
	 * nothing.
	 */
	protected void openInBrowser(String url, StreamItem streamItem, boolean forceExternalBrowser){
		if (url == null) return;

		if (streamItem != null){
			SpingServer.viewOnWebsite(activity.getServiceApi(), stream, streamItem);
		}
		
		if (url.startsWith("http://links.example/f") || url.startsWith("http://links.example/t")){
			try{
				// the stream id follows the short link prefix
				long id = Long.parseLong(url.substring(22));
				activity.startActivityForResult(StreamPreviewActivity.createIntent(activity, new Stream(id, 
						url.startsWith("http://links.example/f") ? "feed" : "tag", "")), 100);
			} catch (NumberFormatException e) {}
		}else {
			activity.startActivityForResult(InvisibleProxyActivity.createIntent(activity, 
					url, forceExternalBrowser), 1007);
			
			if (streamItem != null){
				ServiceApiBiasing.articleOpenedInBrowser(activity.getServiceApi(), stream, streamItem);
			}
		}

	}
	
	/**
	 * For headers and bold text the spacing is 1 when the user spacing is below 1.1 or the font is
	 * light sans-serif, and 1.1 otherwise, e.g. 1.4 with a regular font gives 1.1. The last flag
	 * is true when setBold is set or the font is light sans-serif. Body text passes the user's
	 * spacing and false.
	 */
	protected void setTextStyle(TextView textView, boolean setBold, boolean isHeader){
		if (isHeader || setBold){
			UiUtil.setTextStyle(textView,
					textLineSpacing < 1.1f || textFontType == UserPrefs.FONT_TYPE_SANS_SERIF_LIGHT ?  1 : 1.1f,
					textFontType, textFontType == UserPrefs.FONT_TYPE_SANS_SERIF_LIGHT || setBold);
		}else {
			UiUtil.setTextStyle(textView,
					textLineSpacing,
					textFontType, false);
		}
	}
}
