/*
 * Turns the app's stream API into stream updates: updateInDownloaderGetRequest builds the request
 * URL for a stream, and after the download updateInDownLoaderProcess either parses the response
 * into items or stores an error code and message on the stream. During parsing it also rescales
 * favicon URLs and copies Twitter account details onto the stream. The two methods communicate
 * through the Stream and the StreamUpdate they are given; the update's saveProperties flag asks
 * for changed stream properties to be stored. The inner details factory rewrites a one-article
 * list holding a Twitter item so that a tweet view comes first.
 */
package com.fendelix.streams.providers;

import android.text.Spannable;
import android.text.SpannableString;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.parsers.StreamParser;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.util.MiscUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FendelixProvider extends Provider {

	@Override
	public int getDownloadMethod() {
		return 2;
	}

	/**
	 * Returns true only for a 200 response with data that parses without throwing. A parse
	 * exception returns false without recording an error. Every other failure writes updateError2
	 * and updateErrorExtra on the stream and returns false.
	 */
	@Override
	public boolean updateInDownLoaderProcess(StreamsService service, ResourceItem resItem, StreamUpdater.StreamUpdate streamUpdate)
	{
		Stream stream = streamUpdate.stream;
		
		if (resItem != null && !resItem.hasError() && resItem.hasData() && resItem.getHttpStatusCode() == 200)
		{
			try {
				String s = resItem.getContentString();
				
				StreamParser parser = new StreamParser(stream);
				parser.parse(s, streamUpdate, true, true);
				
				// TODO: clear favIconUrl in all items !
				// TODO: what if a feed had a favicon and now it has become "empty", so it should no longer have a favicon ?
				
				// instead of clearing it, then put a new one.
				// to make sure that we don't keep favicon for one article and not for another.
				int favIconSize = (int) (18 * Settings.resDensity);
				
				// Favicon URLs are rewritten to a square of 18 density-scaled pixels, so at
				// resDensity 1.5 the cast gives 27. Every item that has a favicon ends up
				// requesting the same size, and items without one are left untouched.
				for (StreamItem item : parser.items) {
					if (item.getFavImageUrl() != null) {
						String tempImagePath = URLBuilder.changeResolutionOfFendelixImageUrl(
								item.getFavImageUrl(),
								favIconSize,
								favIconSize);
						
						item.setFavImageUrl(tempImagePath);
					}
				}

				// This runs only for a TWITTER-subtype feed with at least one item. The handle and
				// display name are read from the first item's fendelix_twitter.user object, and a
				// key the stream already has is never overwritten.
				if (stream.isFeed()
						&& parser.items.size() > 0
						&& stream.has("subtype") && stream.get("subtype").equals("TWITTER")) {
					
					if (!stream.has("fendelixTwitterHandle")) {
						// Each lookup has its own try, so a missing JSON key skips just that
						// property. saveProperties is set only when a value was actually stored.
						try {
							String handle = parser.items.get(0).getJSONObject("fendelix_twitter").getJSONObject("user").getString("screen_name");
							
							if (handle != null) {
								stream.set("fendelixTwitterHandle", handle);
								streamUpdate.saveProperties = true;
							}
						}
						catch (Exception e) {
						}
					}
					
					if (!stream.has("fendelixTwitterUsername")) {
						try {
							String name = parser.items.get(0).getJSONObject("fendelix_twitter").getJSONObject("user").getString("name");
							
							if (name != null) {
								stream.set("fendelixTwitterUsername", name);
								streamUpdate.saveProperties = true;
							}
						}
						catch (Exception e) {
						}
					}
				}
				
				streamUpdate.setNewItems(parser.items);
				
				// The parser's incomplete tile ads are optional and are forwarded only when
				// non-null.
				if (parser.incompleteTileAds != null) {
					streamUpdate.setIncompleteMediafedTileAds(parser.incompleteTileAds);
				}
				
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			// The default is RESULT_ERROR_UNKNOWN with no extra text. The checks below are an
			// if/else chain in priority order, so a lost connection wins over every other cause
			// and also discards any extra text read from the body.
			int error = StreamsApplication.RESULT_ERROR_UNKNOWN;
			String errorExtra = null; 
			
			// A non-200 body may be JSON with an error field; its text becomes the default extra.
			// A body that is not JSON is ignored.
			if (resItem != null && resItem.hasData() && resItem.getHttpStatusCode() != 200) {
				try {
					// sometimes we get JSON responses with messages in them
					JSONObject jObj = new JSONObject(resItem.getContentString());
					if (!jObj.isNull("error")) {
						errorExtra = jObj.getString("error");
					}
				}
				catch (JSONException e) {
					// do nothing
				}
			}

			if (!MiscUtil.isConnectedToInternet(service)) {
				error = StreamsApplication.RESULT_ERROR_NOINTERNET;
				errorExtra = null;
			}
			else if (resItem != null && resItem.hasError()) {
				if (resItem.getErrorCode() == ResourceItem.ERROR_TIMEOUT) {
					error = StreamsApplication.RESULT_ERROR_TIMEOUT;
				}
				else if (resItem.getErrorCode() == ResourceItem.ERROR_TOO_MANY_REDIRECTS
						|| resItem.getErrorCode() == ResourceItem.ERROR_WRONG_CONTENT_TYPE) {
					error = StreamsApplication.RESULT_ERROR_SERVER;
				}
			}
			else if (resItem != null && resItem.getHttpStatusCode() == 404
					&& resItem.hasData()
					&& resItem.getContentString().contains("{\"error\":\"id")) {

				// TODO: some localization would be nice
				ServiceApiStreams.clearStream(service.getServiceApi(), stream); 
				
				// A 404 whose body contains {"error":"id is handled separately: the stream is
				// cleared through ServiceApiStreams, and code 10 is stored with no extra text.
				error = 10;
				errorExtra = null; 
			}
			else if (resItem != null && resItem.getHttpStatusCode() != 200) {
				// Any other non-200 status gets code 5. Without a JSON message, the extra text
				// becomes the status plus the content type, so a 503 served as text/html gives
				// "503; text/html".
				error = 5;
				
				if (errorExtra == null) {
					errorExtra = resItem.getHttpStatusCode() + (resItem.getContentType() != null ? "; " + resItem.getContentType() : ""); 
				}
			}
			
			// The code is stored as its decimal string, for example "5".
			stream.set("updateError2", ""+error);
			stream.set("updateErrorExtra", errorExtra);
			
			return false;
		}
	}

	@Override
	public boolean needsItemsBeforeLoading() {
		return false;
	}

	/**
	 * Returns null for the bookmarks stream, which makes no server request. Otherwise it builds a
	 * GET for a merged or a single stream, carrying the paging bounds, screen density and article
	 * limit.
	 */
	@Override
	public DataRequest updateInDownloaderGetRequest(StreamsService service, StreamUpdater.StreamUpdate streamUpdate, StreamItems existingItems, Long after, Long before, String additionalParameters) {
		Stream stream = streamUpdate.stream;

		if (stream.isBookmarks()) {
			// special stream, no device-to-Fendelix protocol with this stream
			return null;
		}
		else {
			// TODO: some old component feeds don't have them
			
			boolean parseChildren = false;
			// Component feeds are requested in three cases. The first is a stream that should have
			// them but lacks a feeds list or hash, or whose stored hash differs from the one
			// computed from its feeds list. Tag and search streams also request them on about one
			// update in ten, chosen by Math.random.
			if (stream.shouldHaveComponentFeeds()
					&& (stream.get("feeds") == null || stream.get("feeds").equals("")
							|| stream.get("feedsHash") == null || stream.get("feedsHash").equals("")
							|| !stream.get("feedsHash").equals(Stream.calculateChildrenHash(stream.get("feeds")))
							)
					) {
				parseChildren = true;
			}
			else if (stream.type.equals("tag") && Math.random() < 0.1) {
				parseChildren = true;
			}
			else if (stream.isSearchFeed() && Math.random() < 0.1) {
				parseChildren = true;
			}
			
			StringBuilder additionalParams = (additionalParameters == null) ? new StringBuilder() : new StringBuilder(additionalParameters);
			
			// This is appended only when component feeds are not needed; parseChildren has no
			// other effect on the request.
			if (!parseChildren) {
				additionalParams.append("&responseMask=/componentFeeds");
			}
			
			if (stream.isTag() || stream.isMerged()) {
				// For tag and merged streams, the biasing key is URL-encoded inside an object
				// literal, so key abc becomes readItems=%7Bkey%3A%22abc%22%7D. The magic parameter
				// always carries the biasing switch, and an encoding failure drops only readItems.
				if (stream.has("biasingKey")) {
					try {
						additionalParams.append("&readItems=" + URLEncoder.encode("{key:\"" + stream.get("biasingKey") + "\"}", "utf-8"));
					}
					catch (UnsupportedEncodingException e) {
					}
				}
				
				additionalParams.append("&magic=" + (stream.isBiasingEnabled() ? "true" : "false"));
			}
			
			// Merged streams are addressed by shortenedid and their feeds list, and also pass
			// whether the app has no stream registered under this id and type. An empty parameter
			// buffer is sent as null rather than as an empty string.
			String url = stream.isMerged()
				? URLBuilder.mergedStreamURL(stream.get("shortenedid"),
						stream.get("feeds"),
						after,
						before,
						Settings.resDensity,
						stream.getTitle(),
						service.app.getStream(stream.id, stream.type) == null,
						additionalParams.length() > 0 ? additionalParams.toString() : null,
						streamUpdate.maxArticles)
				: URLBuilder.streamURL(stream.id,
						stream.type,
						after,
						before,
						Settings.resDensity,
						additionalParams.length() > 0 ? additionalParams.toString() : null,
						streamUpdate.maxArticles)
			;
			
			DataRequest request = new DataRequest(url);
			
			return request;
		} // if (stream is normal)
		
	}

	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		return new FendelixDetailsFactory(activity, adapter, stream);
	}
	
	/**
	 * Rewrites the article list shown in the details view so that a lone Twitter article becomes a
	 * tweet entry. The original or linked page is kept after it where that adds something.
	 */
	class FendelixDetailsFactory extends DetailsFactory {

		public FendelixDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
			super(activity, adapter, stream);
		}

		/**
		 * Returns true only when the list was rewritten. That requires exactly one article whose
		 * full item is of type TWITTER and has a fendelix_twitter object; any exception yields
		 * false.
		 */
		@Override
		public boolean modifyArticlesList(List<DetailsArticleAdapter.ArticleData> articlesData) {
			// right now we're only converting twitter item list that has only 1 item 
			if (articlesData.size() != 1) {
				return false;
			}
			
			try {
				DetailsArticleAdapter.ArticleData articleData = articlesData.get(0);
				ItemDataForDetails itemData = articleData.itemDataForDetails;
				
				if (itemData == null
						|| itemData.fullItem == null
						|| !itemData.fullItem.isFullItem()
						|| !( itemData.fullItem.has("fendelixArticleType") 
								&& itemData.fullItem.getString("fendelixArticleType").equals("TWITTER")
								&& itemData.fullItem.has("fendelix_twitter")
								)
						) {
					return false;
				}
				
				JSONObject twitterItemJSON = itemData.fullItem.getJSONObject("fendelix_twitter");
				DetailsArticleAdapter.ArticleData twitterArticleData = new DetailsArticleAdapter.ArticleData();
				
				StreamItem twitterItem = StreamItem.createTwitterItem(itemData.fullItem.getJSONObject("fendelix_twitter"));
				// The tweet item takes the timestamp of the wrapping article rather than one from
				// the tweet JSON.
				twitterItem.timestamp = itemData.fullItem.timestamp;
				
				// The tweet's summary becomes the single plain-text spannable, which
				// TwitterDetailsFactory renders.
				Spannable mainSummarySpannable = new SpannableString(twitterItem.getString("summary"));
				ArrayList<Spannable> summarySpannables = new ArrayList<Spannable>(1);
				summarySpannables.add(mainSummarySpannable);
				
				twitterArticleData.detailsFactory = new TwitterProvider.TwitterDetailsFactory(activity, adapter, stream);
				
				ItemDataForDetails twitterItemData = new ItemDataForDetails();
				twitterItemData.summarySpannables = summarySpannables;
				twitterItemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_TEXT;
				
				// Fendelix Twitter items sometimes have this redundant text, so let's get rid of it:
				// drop the original article unless it has an embedded url and a summary that differs from the tweet text
				if (!twitterItemJSON.has("final_embedded_url")
						|| !itemData.fullItem.has("summary")
						|| itemData.fullItem.getString("summary").trim().equals("")
						|| itemData.fullItem.getString("summary").equals(twitterItem.getString("summary")) // TODO: not sure it's right to compare to RichText->toString()
						|| itemData.fullItem.getString("summary").replace("&amp;", "&").equals(twitterItem.getString("summary"))) { // TODO: not sure it's right to compare to RichText->toString()
					// Both the raw summary and a copy with &amp; unescaped are compared, so a
					// summary matching the tweet text in either form counts as redundant. For
					// example, "A &amp; B" against a tweet reading "A & B" is removed.
					articlesData.remove(0);
				}

				// After the original is dropped, a requested_embedded_url yields a dummy item with
				// stream id 0 and type feed, so the page behind the link still gets an entry.
				if (articlesData.size() == 0 && twitterItemJSON.has("requested_embedded_url")) {
					// add a main article
					DetailsArticleAdapter.ArticleData linkArticleData = new DetailsArticleAdapter.ArticleData();
					ItemDataForDetails linkItemData = new ItemDataForDetails();
					StreamItem linkItem = StreamItem.createDummyItem(twitterItemJSON.getString("requested_embedded_url"));
					linkItem.streamId = 0;
					linkItem.streamType = "feed";

					
					linkItemData.fullItem = linkItem;
					linkArticleData.itemDataForDetails = linkItemData;
					
					articlesData.add(linkArticleData);
				}
				
				twitterItemData.fullItem = twitterItem;
				
				twitterArticleData.itemDataForDetails = twitterItemData;
				
				// The tweet goes first. The final list is the tweet followed by the kept original
				// or the link entry, or the tweet alone.
				articlesData.add(0, twitterArticleData);
				
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

	}

}
