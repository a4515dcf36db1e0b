/*
 * Supplies the rows of a list view that shows one or more articles in detail. Each article's state
 * lives in an ArticleData entry. getDataForAllStreamItemsAndShow issues asynchronous service
 * requests, and their replies come back to the Handler tagged with the entry's index. Every reply
 * or stream event ends in showStreamItemsData, which rebuilds the flat PartItems list from
 * per-stream-type DetailsFactory objects. getCount, getItemViewType and getView then map list
 * positions to those part items and let the owning factory render each row. showStreamItem must
 * run before a refresh, reload or getView, since those read the article list it creates without a
 * null check.
 */
package com.fendelix.streams.adapters;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.providers.DetailsFactory;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.MagicActionbarListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DetailsArticleAdapter extends BaseAdapter implements StreamsApplication.StreamEventCallbackInterface {
	
	/**
	 * Describes a block of consecutive list rows of one view type: length rows starting at pos,
	 * drawn for the article at index article, with optional data handed to the factory's renderer.
	 */
	public static class PartItem {
		public static final int BACKGROUND_NONE = 0;
		public static final int BACKGROUND_NONE_NO_PADDING = 5;
		public static final int BACKGROUND_TOP = 1;
		public static final int BACKGROUND_MIDDLE = 2;
		public static final int BACKGROUND_BOTTOM = 3;
		public static final int BACKGROUND_BOTTOM_STACK = 4;

		public int type = 0;
		public int length = 1;
		/**
		 * Start row in the whole list; stays -1 until PartItems.add assigns it.
		 */
		public int pos = -1;
		public int background = 0;
		public Object data = null;
		/**
		 * Index into articlesData; the action bar spacers use -1, and getView renders them with
		 * the first article's factory.
		 */
		int article = 0;
		
		public PartItem() {

		}

		public PartItem(int type, int article, int background) {
			this.type = type;
			this.article = article;
			this.background = background;
		}

		public PartItem(int type, int article, int length, int background) {
			this.type = type;
			this.article = article;
			this.length = length;
			this.background = background;
		}

		public PartItem(int type, int article, int length, int background, Object data) {
			this.type = type;
			this.article = article;
			this.length = length;
			this.background = background;
			this.data = data;
		}

		/**
		 * Maps TOP, MIDDLE and BOTTOM to their drawables; NONE, NONE_NO_PADDING and BOTTOM_STACK
		 * all give 0, meaning no background.
		 */
		public int getBackgroundResource() {
			if (background == BACKGROUND_MIDDLE)
				return R.drawable.details_bg_middle;
			else if (background == BACKGROUND_TOP)
				return R.drawable.details_bg_top;
			else if (background == BACKGROUND_BOTTOM)
				return R.drawable.details_bg_bottom;
			else
				return 0;
		}
	}

	/**
	 * Row list in which one entry can span several list positions; the field size is the total row
	 * count, while the inherited size() counts entries.
	 */
	public static class PartItems extends ArrayList<PartItem> {
		int size = 0;

		public PartItems() {
			size = 0;
		}

		/**
		 * Only this add keeps pos and size in step; entries inserted through other ArrayList
		 * methods are not counted. Example: adding items of length 1, 1 and 3 gives pos 0, 1 and 2
		 * and a size of 5.
		 */
		public boolean add(PartItem item) {
			item.pos = size;
			super.add(item);
			size += item.length;
			return true;
		}

		public void clear() {
			super.clear();
			size = 0;
		}

		/**
		 * Linear walk that sums lengths until pos falls inside an entry. With lengths 1, 1 and 3,
		 * position 3 gives the third entry (rows 2 to 4) and position 5 gives null. A null entry
		 * also ends the walk with null.
		 */
		public PartItem find(int pos) {
			int index = 0;
			for (int i = 0; i < size(); i++) {
				PartItem it = get(i);

				if (it == null)
					return null;

				if (pos < index + it.length)
					return it;

				index += it.length;

			}
			return null;
		}

		public int findSize() {
			return size;
		}
	}
	
	Stream stream;	
	
	/**
	 * mainItem is the article the page was opened for; visibleItem is the one currently shown,
	 * which differs after showStreamItem is called with mainItem false.
	 */
	StreamItem mainItem = null;
	StreamItem visibleItem = null;
	private AbstractBaseActivity activity;
	/**
	 * Loaded details for the main and visible items; the handler replaces them only when the
	 * reply's full item id matches.
	 */
	ItemDataForDetails mainItemData;
	ItemDataForDetails visibleItemData;
	
	Handler handler;
	DetailsPagesAdapter.FullArticleLoadedCallbackInterface fullArticleLoadedCallback;
	
	/**
	 * Horizontal padding applied to each row frame in getView; marginTop becomes the data of the
	 * top spacer row.
	 */
	public int marginRest;
	private int marginTop;
	private int marginBottom;
	
	PartItems partItems = new PartItems();
	
	public static class ArticleData {
		public ItemDataForDetails itemDataForDetails;
		public PartItems partItems;
		public DetailsFactory detailsFactory;
		public boolean loading = false;
		public long loadArticleId; // id of the article expected to arrive; non-positive accepts any
		public String loadArticleUrl;
		public boolean gettingItemDataForDetails = false;
		public boolean failedToLoad = false;
	}
	
	/**
	 * One entry per article shown on the page. showStreamItem replaces the whole list, and
	 * factories may add entries through modifyArticlesList.
	 */
	ArrayList<ArticleData> articlesData; 
	
	/**
	 * One factory per stream type, created lazily by getDetailsFactory and shared by all articles
	 * of that type.
	 */
	HashMap<String, DetailsFactory> detailsFactoryCache = new HashMap<String, DetailsFactory>();
	
	public final static int MESSAGE_ITEM_DATA = 1;
	public final static int MESSAGE_LOADED_DUMMY = 2;
	public final static int MESSAGE_REFRESH = 3;
	public final static int MESSAGE_RELOAD = 4;
	
	/**
	 * When false, handler messages, stream events and request passes all return early, so late
	 * replies cannot change the rows.
	 */
	public boolean inUse = true;
	
	public DetailsArticleAdapter(AbstractBaseActivity activity, final DetailsPagesAdapter.FullArticleLoadedCallbackInterface fullArticleLoadedCallback, MagicActionbarListView listView, Stream stream) {
		super();
		this.activity = activity;
		this.fullArticleLoadedCallback = fullArticleLoadedCallback;
		this.stream = stream;
		this.listView = listView;
		
		// All asynchronous replies and refresh requests arrive here; arg2 of each reply is the
		// articlesData index it was issued for.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!inUse)
					return;
				switch (msg.what) {
				case MESSAGE_REFRESH:
					showStreamItemsData();
					break;
				case MESSAGE_RELOAD:
					// Reloads only while the first article is still the main item; otherwise the
					// reload is dropped.
					if (articlesData == null || mainItem == null ||
						articlesData.size() <= 0 || articlesData.get(0).itemDataForDetails == null || articlesData.get(0).itemDataForDetails.fullItem == null ||
						articlesData.get(0).itemDataForDetails.fullItem.id != mainItem.id)
						break;
					showStreamItem(mainItem, true);
					break;
					
				case MESSAGE_ITEM_DATA:
					final ItemDataForDetails newItemData = (ItemDataForDetails)msg.obj;

					
					// Mirrors the reply into the main and visible item data whenever the ids
					// match, independent of which entry requested it.
					if (newItemData != null && newItemData.fullItem != null && mainItem != null && newItemData.fullItem.id == mainItem.id)
						mainItemData = newItemData;
					if (newItemData != null && newItemData.fullItem != null && visibleItem != null && newItemData.fullItem.id == visibleItem.id)
						visibleItemData = newItemData;
					
					if (articlesData != null) {
						ArticleData articleData = null;
						if (articlesData.size() > msg.arg2)
							articleData = articlesData.get(msg.arg2);
						
						// The index may now point to an entry for a different article, because
						// showStreamItem replaces articlesData. The reply is taken only if the
						// entry accepts any id, the reply has no usable id, or the ids match.
						if (articleData!=null &&
							(articleData.loadArticleId <= 0 || newItemData.fullItem == null || newItemData.fullItem.id <= 0 || newItemData.fullItem.id == articleData.loadArticleId)
								) {
							articleData.itemDataForDetails = newItemData;
							
							getDataForAllStreamItemsAndShow();
	
							// Only replies for the visible article are reported to the page
							// callback.
							if (DetailsArticleAdapter.this.fullArticleLoadedCallback != null && newItemData.fullItem != null && newItemData.fullItem.id == visibleItem.id)
								DetailsArticleAdapter.this.fullArticleLoadedCallback.fullArticleLoaded(mainItem, newItemData.fullItem);
							
						}
					}
						
					break;
					
					
				// Reply to a request for a dummy item's full content; the service may deliver a
				// single item or a list whose first element is used.
				case MESSAGE_LOADED_DUMMY:
					StreamItem loadedArticle = null;
					if (msg.obj instanceof StreamItem) {
						loadedArticle = (StreamItem)msg.obj;
					} else if (msg.obj instanceof List) {
						if (((List<StreamItem>)msg.obj).size() > 0) {
							loadedArticle = ((List<StreamItem>)msg.obj).get(0);
						}
					}

					ArticleData articleData = null;
					if (articlesData != null && articlesData.size() > msg.arg2)
						articleData = articlesData.get(msg.arg2);
					
					if (articleData==null || articleData.itemDataForDetails == null || articleData.itemDataForDetails.fullItem == null )
						break;
					
					if (loadedArticle == null) {
						// failedToLoad keeps the entry out of later request passes, so a failed
						// load is not retried on every rebuild.
						articleData.failedToLoad = true;
						getDataForAllStreamItemsAndShow();
						break;
					}
					
					// ignore results belonging to neither the requested id nor its url
					if (loadedArticle.id != articleData.itemDataForDetails.fullItem.id &&
								!(articleData.itemDataForDetails.fullItem.has("url") && loadedArticle.has("original_url") && articleData.itemDataForDetails.fullItem.getString("url").equals(loadedArticle.getString("original_url")))
							) {
						break;
					}
					
					// The loaded item takes over the placeholder's stream id and type, so the same
					// factory keeps rendering it.
					loadedArticle.streamId = articleData.itemDataForDetails.fullItem.streamId;
					loadedArticle.streamType = articleData.itemDataForDetails.fullItem.streamType;
					
					articleData.itemDataForDetails.fullItem = loadedArticle;

					// The entry's gettingItemDataForDetails is still false, so if the new item is
					// not a dummy, this pass requests its details data.
					getDataForAllStreamItemsAndShow();
					
					if (DetailsArticleAdapter.this.fullArticleLoadedCallback != null)
						DetailsArticleAdapter.this.fullArticleLoadedCallback.dummyLoaded();

					break;
				}
			}
		};
		
		calculateMargins();
		
		
		// From here on, stream events for this stream's identifier reach streamEvent.
		activity.getStreamsApplication().registerStreamEventCallback(this, stream.getIdentifier());
	}
	
	MagicActionbarListView listView;
	
	/**
	 * Shows one article and drops any other articles on the page; passing true also makes it the
	 * main item. mainItemData is left as it was.
	 */
	public void showStreamItem(StreamItem particularItem, boolean mainItem) {
		if (visibleItem != null && visibleItem.id != particularItem.id) { // another article: scroll back to the top
			if (fullArticleLoadedCallback != null)
				fullArticleLoadedCallback.otherArticleDisplaying(particularItem);
			// Posted, so the selection change runs after the work already queued on the list's
			// thread.
			listView.post(new Runnable() {
				public void run() {
					listView.setSelectionAfterHeaderView();
				}
			});
		} 
		visibleItem = particularItem;
		if (mainItem)
			this.mainItem = particularItem;
		
	
		articlesData = new ArrayList<ArticleData>();
		ArticleData articleData = new ArticleData();
		// The handler uses this id to reject replies that still carry an old index for a different
		// article.
		articleData.loadArticleId = particularItem.id;
		visibleItemData = new ItemDataForDetails();
		visibleItemData.fullItem = particularItem;
		articleData.itemDataForDetails = visibleItemData;
		articlesData.add(articleData);
		
		getDataForAllStreamItemsAndShow();
	}
	
	/**
	 * Keeps at most one outstanding request per entry, then rebuilds the rows from whatever data
	 * is present.
	 */
	private void getDataForAllStreamItemsAndShow() {
		
		if (!inUse) return;
		
		// let the factory adjust the article list
		if (articlesData.size() == 1 && articlesData.get(0).itemDataForDetails != null && articlesData.get(0).detailsFactory != null) {
			articlesData.get(0).detailsFactory.modifyArticlesList(articlesData);
		}
		
		
		for (int i=0; i<articlesData.size(); i++) {
			ArticleData articleData = articlesData.get(i);
			// Entries that failed, have no item, or already have summarySpannables need no
			// request.
			if (!articleData.failedToLoad &&
				articleData.itemDataForDetails != null &&
				articleData.itemDataForDetails.summarySpannables == null &&
				articleData.itemDataForDetails.fullItem != null) {
				if (articleData.itemDataForDetails.fullItem.isDummy()) {
					if (!articleData.loading) {
						articleData.itemDataForDetails.fullItem.setTemporary("loading", "1");
						// Placeholders with a negative id and a url are fetched by url; all others
						// are fetched by id.
						if (articleData.itemDataForDetails.fullItem.id < 0 && articleData.itemDataForDetails.fullItem.has("url")) {
							ServiceApiMisc.getLinkedContent(activity.getServiceApi(), handler.obtainMessage(DetailsArticleAdapter.MESSAGE_LOADED_DUMMY, 0, i), articleData.itemDataForDetails.fullItem.getString("url"));
						} else {
							ServiceApiStreamItem.downloadItem(activity.getServiceApi(), handler.obtainMessage(DetailsArticleAdapter.MESSAGE_LOADED_DUMMY, 0, i), null, articleData.itemDataForDetails.fullItem.id, false);
						}
						articleData.loading = true;
					}
				} else {
					if (!articleData.gettingItemDataForDetails) {
						articleData.gettingItemDataForDetails = true;
						ServiceApiStreamItem.getDataForDetailsActivity(activity.getServiceApi(), handler.obtainMessage(DetailsArticleAdapter.MESSAGE_ITEM_DATA, 0, i), articleData.itemDataForDetails.fullItem, stream, true);
					}
					articleData.loading = true;
				}
			}
		}
		showStreamItemsData();
	}
	
	/**
	 * Rebuilds every row from scratch: top action bar spacer, a marginTop spacer, each article's
	 * rows with a spacer between articles, extra rows from the feed factory, and a bottom action
	 * bar spacer. Example: with resDensity 2, the spacer between articles carries 20 pixels.
	 */
	private void showStreamItemsData() {
		
		partItems.clear();
		
		partItems.add(new PartItem(DetailsFactory.TYPE_ACTIONBAR_SPACER, -1, PartItem.BACKGROUND_NONE));
		partItems.add(new PartItem(DetailsFactory.TYPE_SPACER, 0, 1, PartItem.BACKGROUND_NONE, marginTop));
		
		for (int i=0; i<articlesData.size(); i++) {
			ArticleData currentArticleData = articlesData.get(i);
			if (currentArticleData.itemDataForDetails != null && currentArticleData.itemDataForDetails.fullItem != null) {
				if (currentArticleData.detailsFactory == null) {
					currentArticleData.detailsFactory = getDetailsFactory(currentArticleData.itemDataForDetails.fullItem.streamType);
				}
				if (i > 0)
					partItems.add(new PartItem(DetailsFactory.TYPE_SPACER, i, 1, PartItem.BACKGROUND_NONE, (int)(10.0*Settings.resDensity)));
				currentArticleData.detailsFactory.addDetailsPartItems(partItems, mainItemData, visibleItemData, currentArticleData,  i);
			}
		}
		
		// Extra rows always come from the factory for stream type feed, whatever the articles' own
		// types.
		getDetailsFactory("feed").addAdditionalPartItems(partItems, mainItemData, visibleItemData, articlesData);
		partItems.add(new PartItem(DetailsFactory.TYPE_ACTIONBAR_SPACER, -1, PartItem.BACKGROUND_NONE));

		if (listView != null) 
			listView.forceShowBarsScrollPos(10000);

		notifyDataSetChanged();
	}
	
	@Override
	public void streamEvent(int type, String streamIdentifier, Object... params) {
		if (!inUse) return;
		if (type == StreamsApplication.EVENT_DETAILS_CONFIG_CHANGE) {
			Iterator<DetailsFactory> i = detailsFactoryCache.values().iterator();
			while (i.hasNext()) {
				i.next().calculateSettings();
			}
			handler.sendEmptyMessage(MESSAGE_REFRESH);
		} else if (type == StreamsApplication.EVENT_STREAM_UPDATED && 
				stream != null && stream.isSocial() && stream.getIdentifier().equals(streamIdentifier)) {
			handler.sendEmptyMessage(MESSAGE_RELOAD);
		}
	}
	
	public void refresh() {
		handler.sendEmptyMessage(MESSAGE_REFRESH);
	}
	
	/**
	 * Tablets get 15dp side and bottom margins and a 10dp top margin. Other devices get 3dp, plus
	 * 3dp more on the sides and top when Settings.lightTablet is set.
	 */
	private void calculateMargins() {
		if (Settings.tablet) {
			marginBottom = marginRest = (int)MiscUtil.dipsToPixels(activity, 15);
			marginTop = (int)MiscUtil.dipsToPixels(activity, 10);
		} else {
			if (Settings.getLowestResolutionInDip() < 330) {
				marginBottom = marginTop = marginRest = (int)MiscUtil.dipsToPixels(activity, 3);
			} else {
				marginBottom = marginTop = marginRest = (int)MiscUtil.dipsToPixels(activity, 3);
			}
			if (Settings.lightTablet) {
				marginRest += (int)MiscUtil.dipsToPixels(activity, 3);
				marginTop += (int)MiscUtil.dipsToPixels(activity, 3);
			}
		}
	}
	
	/**
	 * A factory is built once per stream type through Providers and receives this adapter; two
	 * feed articles therefore share one factory.
	 */
	private DetailsFactory getDetailsFactory(String streamType) {
		if (!detailsFactoryCache.containsKey(streamType)) {
			DetailsFactory detailsFactory = Providers.getProvider(streamType).getDetailsFactory(activity, this, stream);
			detailsFactoryCache.put(streamType, detailsFactory);
		}
		return detailsFactoryCache.get(streamType);
	}
	
	/**
	 * Prefers the full item from loaded details data over the item passed to showStreamItem.
	 */
	public StreamItem getMainItem() {
		if (mainItemData != null && mainItemData.fullItem != null)
			return mainItemData.fullItem;
		return mainItem;
	}
	/**
	 * Prefers the full item from loaded details data over the item passed to showStreamItem.
	 */
	public StreamItem getVisibleItem() {
		if (visibleItemData != null && visibleItemData.fullItem != null)
			return visibleItemData.fullItem;
		return visibleItem;
	}
	/**
	 * For a social or missing visible item, this returns the first article with a positive id from
	 * a Fendelix stream. It returns null if there is none.
	 */
	public StreamItem getBookmarkItem() {
		StreamItem visibleItem = getVisibleItem();
		if (visibleItem == null || Stream.isSocial(visibleItem.streamType)) {
			if (articlesData != null && articlesData.size() > 0) {
				for (int i=0; i<articlesData.size(); i++) {
					ArticleData articleData = articlesData.get(i);
					if (articleData.itemDataForDetails != null && articleData.itemDataForDetails.fullItem != null && articleData.itemDataForDetails.fullItem.id > 0 &&
						Stream.isFendelix(articleData.itemDataForDetails.fullItem.streamType)) {
						return articleData.itemDataForDetails.fullItem;
					}
				}
			}
			return null;
		}
		return visibleItem;
	}
	
	/**
	 * Returns the list position of the first related-article row minus 3, or -1 when there is
	 * none. Example: a related row at position 7 gives 4.
	 */
	public int getRelatedArticlesPos() {
		int idx = -1;
		for (int i = 0, c = getCount(); i < c; ++i) {
			PartItem partItem = partItems.find(i);
			if (partItem != null && partItem.type == DetailsFactory.TYPE_RELATED_ARTICLE) {
				return i - 3;
			}
		}
		return idx;
	}
	
	@Override
	public int getCount() {
		return partItems.findSize();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Android requires every getItemViewType result to be below this count, so factory row types
	 * must stay under 30.
	 */
	@Override
	public int getViewTypeCount() {
		return 30;
	}
	
	
	@Override
	public int getItemViewType(int position) {
		PartItem item = partItems.find(position);
		if (item != null)
			return item.type;
		else
			return 0;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout frameLayout = (FrameLayout)(convertView);
		PartItem item = partItems.find(position);
		
		// Rows with article -1 or 0 both use the first entry, and with it the first article's
		// factory.
		ArticleData articleData = articlesData.get(item.article > 0 ? item.article : 0);
		// Row within a multi-row part: for a part at pos 5, position 6 gives offset 1.
		int offset = position - item.pos;
		
		// Padding is set only when the frame is created, so a recycled frame keeps the padding of
		// the row that created it.
		if (frameLayout == null) {
			frameLayout = new FrameLayout(activity);
			if (item.background == PartItem.BACKGROUND_NONE_NO_PADDING) {
				frameLayout.setPadding(0, 0, 0, 0);
			} else {
				frameLayout.setPadding(marginRest, 0, marginRest, 0);
			}
		}
		View childView = null;
		if (frameLayout.getChildCount() != 0)
			childView = frameLayout.getChildAt(0);
		
		// The factory receives the existing child to update. The child is attached only while the
		// frame is empty, so on reuse the row changes only through the factory's update of that
		// child.
		childView = articleData.detailsFactory.renderView(item.type, childView, mainItemData, visibleItemData, articleData.itemDataForDetails, offset, item.data);

		// A blank view keeps the list from receiving a null row.
		if (childView == null) {
			System.out.println("Fendelix error: view is NULL: "+item.type+"; "+item.article+"; "+articleData.detailsFactory);
			childView = new View(activity);
		}
			
		
		if (frameLayout.getChildCount() == 0)
			frameLayout.addView(childView, 0);
		
		UserPrefs.getTheme();
		
		return frameLayout;
    }
	
}
