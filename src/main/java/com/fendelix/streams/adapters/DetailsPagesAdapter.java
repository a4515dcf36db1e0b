/*
 * Feeds a ViewPager one page per visible item id, building either a tile-ad layout around a web
 * view or a scrolling list backed by a DetailsArticleAdapter. The ordered visibleItemIds list
 * decides page positions, and update rebuilds it from the StreamItems according to read state.
 * Each instantiated page is cached by item id, and the lookup methods and destroyItem share that
 * cache. The pager identifies each page by its item id, which is both the object returned from
 * instantiateItem and the view's tag. Calling setItems does not move pages; positions change only
 * when update runs.
 */
package com.fendelix.streams.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.widgets.ActionBarSpacer;
import com.fendelix.streams.widgets.MagicActionbarListView;
import com.fendelix.streams.widgets.TileAdWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DetailsPagesAdapter extends PagerAdapter {

	private AbstractBaseActivity activity;
	
	private StreamItems items = null;
	/**
	 * Holds only pages currently instantiated by the pager, so any lookup for a page that is off
	 * screen or not yet built finds nothing.
	 */
	private HashMap<Long,View> viewCache = new HashMap<Long,View>();
	/**
	 * Index i in this list is pager position i.
	 */
	private List<Long> visibleItemIds = new ArrayList<Long>();
	
	private Stream stream;
	FullArticleLoadedCallbackInterface fullArticleLoadedCallbackInterface = null;
	/**
	 * When set, this item is shown as one extra page at position visibleItemIds.size(), after all
	 * visible ids.
	 */
	private StreamItem deletedItemHack = null;
	private boolean hideReadArticles=false;

	public DetailsPagesAdapter(AbstractBaseActivity base, Stream stream, StreamItems streamItems, long currentItemId, boolean hideReadArticles, String initialVisibleItemIds,
			FullArticleLoadedCallbackInterface callback) {
		this.activity = base;
		this.stream = stream;
		this.hideReadArticles = hideReadArticles;
		this.fullArticleLoadedCallbackInterface = callback;
		
		// Expects the comma-separated form produced by getVisibleItemIdsAsString, such as
		// "12,7,30". A token that is not a number makes Long.parseLong throw.
		if (initialVisibleItemIds != null) {
			StringTokenizer st = new StringTokenizer(initialVisibleItemIds,",");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				visibleItemIds.add(Long.parseLong(t));
			}
		}

		setItems(streamItems);
		// Builds the first id list here so getCount is correct before the pager asks for it.
		update(false, currentItemId);
	}
	
	public void setItems(StreamItems streamItems) {
		this.items  = streamItems;
	}
	
	/**
	 * Returns null instead of an empty string, which matches the constructor's null check when the
	 * value is passed back in.
	 */
	public String getVisibleItemIdsAsString() {
		if(visibleItemIds.size()==0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (long itemId : visibleItemIds) {
			if(sb.length()!=0)
				sb.append(",");
			sb.append(itemId);
		}
		return sb.toString();
	}

	public void setDeletedItemHack(StreamItem hackItem) {
		this.deletedItemHack = hackItem;
	}
	
	public boolean isDeletedItemHack(StreamItem testItem) {
		// Compares ids only, so a different StreamItem object with the same id also matches.
		return this.deletedItemHack != null && this.deletedItemHack.id == testItem.id;
	}

	/**
	 * Returns 0 when the page is not cached or is a tile-ad layout.
	 */
	public int getScrollPos(long itemId) {
		View view = viewCache.get(itemId);
		if(view!=null && view instanceof ListView) {
			return ((ListView)view).getFirstVisiblePosition();
		}
		return 0;
	}
	
	public StreamItem getMainItem(int position) {
		StreamItem item = null;
		// The deleted item is checked before the range test: with 5 visible ids and a deleted item
		// set, position 5 returns that item and not null.
		if(this.deletedItemHack!=null && position==visibleItemIds.size()) {
			item = this.deletedItemHack;			
		}
		else if(position<0 || position>=visibleItemIds.size()) {
			item = null;		
		}
		else {
			item = items.get(visibleItemIds.get(position));
			// If the id is no longer in items, this falls back to the item held by the cached
			// page's adapter. It is still null when that page is not instantiated.
			if(item == null) {
				item = getFullMainItem(position);
			}
		}
		return item;
	}

	/**
	 * A negative or too-large position throws IndexOutOfBoundsException, which is caught here and
	 * yields null. The result is also null for an uncached page or a tile-ad page.
	 */
	public StreamItem getFullMainItem(int position) {
		StreamItem item = null;
		Long id=null;
		try {
			id = visibleItemIds.get(position);
			if (id == null)
				return item;
		} catch (IndexOutOfBoundsException e) {
			return item;
		}
		
		View view = viewCache.get(id);
		if(view!=null) {
			if(view instanceof ListView) {
				item = ((DetailsArticleAdapter)((ListView)view).getAdapter()).getMainItem();
			}
		}
		return item;
	}
	
	public StreamItem getFullVisibleItem(int position) {
		StreamItem item = null;
		Long id=null;
		try {
			id = visibleItemIds.get(position);
			if (id == null)
				return item;
		} catch (IndexOutOfBoundsException e) {
			return item;
		}
		View view = viewCache.get(id);
		if(view!=null) {
			if(view instanceof ListView) {
				item = ((DetailsArticleAdapter)((ListView)view).getAdapter()).getVisibleItem();
			}
			else {
				// For a tile-ad layout, the plain item from items is used.
				item = items.get(visibleItemIds.get(position));
			}
		}
		return item;
	}
	public StreamItem getFullBookmarkItem(int position) {
		StreamItem item=null;
		Long id=null;
		try {
			id = visibleItemIds.get(position);
			if (id == null)
				return item;
		} catch (IndexOutOfBoundsException e) {
			return item;
		}
		View view = viewCache.get(id);
		if(view!=null) {
			if(view instanceof ListView) {
				item = ((DetailsArticleAdapter)((ListView)view).getAdapter()).getBookmarkItem();
			}
		}
		return item;
	}
	
	/**
	 * Tile-ad pages are LinearLayouts, so this returns null for them.
	 */
	public MagicActionbarListView getListView(int position) {
		Long id=null;
		try {
			id = visibleItemIds.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		if(id!=null) {
			View view = viewCache.get(id);
			if(view!=null) {
				if(view instanceof MagicActionbarListView) {
					return (MagicActionbarListView)view;
				}
			}
		}
		return null;
	}
	
	public void update(boolean clean, long currentItemId) {
		List<Long> newVisibleItemIds = new ArrayList<Long>();
		for (int i=0; i<items.size(); i++) {
			StreamItem item = items.getAt(i);
			// An item is dropped only if it is read, hiding is on, and it was not already visible.
			// The current item is always kept. For example, with hiding on, read item 7 that was
			// not listed before is left out, unless 7 is currentItemId. Items already listed stay,
			// so marking an open article read does not remove its page.
			if(!(item.isRead(stream) && this.hideReadArticles && !visibleItemIds.contains(item.id)) || item.id == currentItemId) {
				newVisibleItemIds.add(item.id);
			}
		}
		visibleItemIds = newVisibleItemIds;
		
		// The pager then asks getItemPosition for each page, and ids no longer listed get
		// POSITION_NONE and are destroyed.
		notifyDataSetChanged();
	}

	/*
	 * Callbacks from the article pages about loaded and displayed articles
	 */
	public interface FullArticleLoadedCallbackInterface {
		public void dummyLoaded();
		public void fullArticleLoaded(StreamItem oldItem, StreamItem newItem);
		public void otherArticleDisplaying(StreamItem item);
	}

	public StreamItems getStreamItems() {
		return items;
	}
	

	@Override
	public int getCount() {
		return this.deletedItemHack!=null ? visibleItemIds.size()+1 : visibleItemIds.size();
	}

	/**
	 * The position must map to an item; otherwise getMainItem returns null and reading .id throws
	 * a NullPointerException.
	 */
	public long getItemId(int position) {
        return getMainItem(position).id;
    }

    public Object getItem(int position) {
    	return getMainItem(position);
    }

	/**
	 * Returns the boxed item id as the page key, or null when the position has no item.
	 * isViewFromObject, getItemPosition and destroyItem all receive this key back.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {
		
		StreamItem item = getMainItem(position);
		if(item==null) {
			return null;
		}
		
		// The spacer comes first and the web view fills the rest through weight 1. destroyItem
		// depends on the web view being child 1.
		if(item.isTileAd()) {
			LinearLayout detailsPage = new LinearLayout(activity);
			detailsPage.setOrientation(LinearLayout.VERTICAL);
			
			ActionBarSpacer actionBarSpacer = new ActionBarSpacer(activity);
			detailsPage.addView(actionBarSpacer);
			
			TileAdWebView webView = new TileAdWebView(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			lp.weight = 1;
			webView.setLayoutParams(lp);
			webView.init(this.activity, this.stream, item);
			if(UserPrefs.getTheme()==UserPrefs.THEME_DARK) {
				webView.setBackgroundColor(0xFF000000);
			}
			detailsPage.addView(webView);
			detailsPage.setTag(item.id);
			viewCache.put(item.id, detailsPage);
			((ViewPager) collection).addView(detailsPage, 0);			
		}
		else {
			MagicActionbarListView detailsPage = new MagicActionbarListView(activity);
			detailsPage.setDividerHeight(0);
			detailsPage.setSelector(android.R.color.transparent);
			if(UserPrefs.getTheme()==UserPrefs.THEME_DARK) {
				detailsPage.setCacheColorHint(0xFF000000);
			}
			else {
				detailsPage.setCacheColorHint(0);
			}
	        // Calls delayStuff on the service API with 20 when scrolling stops, and with 300 while
	        // scrolling once the first visible row is past index 1.
	        detailsPage.setOnScrollListener(new AbsListView.OnScrollListener() {
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState==SCROLL_STATE_IDLE){
						activity.getServiceApi().delayStuff(20);
					}
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					if(firstVisibleItem>1) {
						activity.getServiceApi().delayStuff(300);
					}
				}
	        	
	        });
			DetailsArticleAdapter articleAdapter = new DetailsArticleAdapter(this.activity, fullArticleLoadedCallbackInterface, detailsPage, stream);
			detailsPage.setAdapter(articleAdapter);
			articleAdapter.showStreamItem(item, true);
			// The tag must be the item id as a Long, because isViewFromObject unboxes it.
			detailsPage.setTag(item.id);
			viewCache.put(item.id, detailsPage);
			((ViewPager) collection).addView(detailsPage, 0);
		}
		
		return item.id;
	}

	/**
	 * Walks the cache with an explicit iterator so the matching entry can be removed during the
	 * loop. List pages get their adapter marked not in use. Tile ads have their web view
	 * uninitialized and their tag reset to 0 before the view leaves the pager.
	 */
	@Override
	public void destroyItem(View collection, int position, Object itemidObject) {
		if(itemidObject!=null) {
			Long itemId = ((Long)itemidObject);
			
			Iterator<Map.Entry<Long,View>> itr = viewCache.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry<Long,View> e = itr.next();
				
				if(e.getKey().longValue()==itemId.longValue()) {
					if(e.getValue() instanceof ListView) {
						ListView detailsPage = (ListView)e.getValue();
						DetailsArticleAdapter adapter = (DetailsArticleAdapter)detailsPage.getAdapter();
						if(adapter!=null) {
							adapter.inUse=false;
						}
						((ViewPager) collection).removeView(detailsPage);
					}
					if(e.getValue() instanceof LinearLayout) {
						LinearLayout linear = (LinearLayout)e.getValue();
						if(linear.getChildAt(1) instanceof TileAdWebView) {
							((TileAdWebView)linear.getChildAt(1)).unInitialize();
						}
						linear.setTag(0l);
						((ViewPager) collection).removeView(linear);
					}
					itr.remove();
				}
			}
		}
	}

	@Override
	public void finishUpdate(View arg0) {
		
	}

	@Override
	public boolean isViewFromObject(View view, Object itemid) {
		if(view!=null && itemid!=null) {
			// Every page view passed in must carry a Long tag, or the unboxing fails.
			long viewItemId = (Long)view.getTag();
			if(viewItemId==((Long)itemid).longValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getItemPosition(Object itemid) {
		if(itemid==null) {
			return POSITION_NONE;
		}

		// The deleted item keeps the last position, matching getMainItem and getCount.
		if(this.deletedItemHack!=null && ((Long)itemid).longValue()==this.deletedItemHack.id) {
			return visibleItemIds.size();
		}

		// indexOf uses Long.equals, which matches the boxed ids stored in the list. An id that is
		// missing returns POSITION_NONE, and the pager destroys that page.
		int pos = visibleItemIds.indexOf(itemid);
		return pos>=0 ? pos : POSITION_NONE;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	/**
	 * No pager state is saved, and restoreState ignores what it receives.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View view) {
	}
	
}
