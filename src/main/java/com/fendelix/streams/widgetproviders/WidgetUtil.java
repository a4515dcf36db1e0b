/*
 * Helpers for home-screen widgets. They convert widget-id arrays to a comma string and back, and
 * cache per-widget configs loaded through WidgetDAO. They also summarise stream item counts and
 * draw tinted icons and title backgrounds. The article path runs from fromStreamItem, which builds
 * an ArticleData, to loadImages, which may start an asynchronous image fetch and report that the
 * caller must wait, to drawRow, which renders the data into a RemoteViews row and keeps the image
 * hidden until a bitmap is present.
 */
package com.fendelix.streams.widgetproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.dao.WidgetDAO;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.DateUtils;
import com.fendelix.streams.util.UiUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WidgetUtil {
	

	
    // get config by widget id
    public static WidgetConfig getConfig(int widgetId){
    	WidgetConfig temp = new WidgetConfig();
    	temp.streamType = "tag";
    	temp.streamId = 3607;
    	return temp;
    }
	
	/**
	 * Joins the ids with commas and no trailing separator, so {4,7,9} gives "4,7,9" and an empty
	 * array gives "". string2widgetIds reverses this.
	 */
	public static String widgetIds2String(int[] widgetIds) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<widgetIds.length;i++)
			sb.append((i>0?",":"")+widgetIds[i]);
		return sb.toString();
	}
	
	/**
	 * Null or "" yields an empty array; a piece that is not an integer makes Integer.parseInt
	 * throw NumberFormatException. For example, "4,7,9" gives {4,7,9}.
	 */
	public static int[] string2widgetIds(String widgetIds) {
		int[] ret;
		if (widgetIds!=null && !widgetIds.equals("")) {
			String[] strings = widgetIds.split("\\,");
			ret = new int[strings.length];
			for (int i=0;i<ret.length;i++)
				ret[i] = Integer.parseInt(strings[i]);
		} else
			ret = new int[0];
		return ret;
	}
	
	/**
	 * Widget id to config cache filled through WidgetDAO. add and update lock the map, while get,
	 * contains and searchByStream read it without locking.
	 */
	public static class WidgetConfigs {
		
		// internal map
		private Map<Integer, WidgetConfig> widgets = new HashMap<Integer, WidgetConfig>();
		private WidgetDAO widgetDAO = null;
		
		public WidgetConfigs(WidgetDAO widgetDAO) {
			this.widgetDAO = widgetDAO;
		}
		
		// add all id-config pair associated with id
		public void add(int widgetId) {
			synchronized(widgets) {
				// A null from the DAO means no stored config, so the id is not added; adding an id
				// again replaces its entry.
				WidgetConfig widgetConfig = widgetDAO.getWidgetConfig(widgetId);
				if (widgetConfig!=null)
					widgets.put(widgetId, widgetConfig);
			}
		}
		
		public void add(int[] widgetId) {
			for (int i=0;i<widgetId.length;i++)
				add(widgetId[i]);
		}
		
		// reload the config of an already added widget
		// for example: you may change the layout of widget with id "widgetId" 
		// after call this function, the widgetConfig with this id would updated
		public void update(int widgetId) {
			synchronized(widgets) {
				// Only ids already added are refreshed. Fields are copied into the existing object
				// so anyone holding that reference sees the new layout and stream.
				WidgetConfig widgetConfig = widgets.get(widgetId);
				if (widgetConfig!=null) {
					WidgetConfig newWidgetConfig = widgetDAO.getWidgetConfig(widgetId);
					if (newWidgetConfig!=null) {
						widgetConfig.setLayoutJson(newWidgetConfig.getLayoutJson());				
						widgetConfig.streamId = newWidgetConfig.streamId;
						widgetConfig.streamType = newWidgetConfig.streamType;
					}
				}
			}
		}
		
		// return widget with specific id
		public WidgetConfig get(int widgetId) {
			return widgets.get(widgetId);
		}
		
		// check if contains widgetconfig with id widgetId
		public boolean contains(int widgetId) {
			return widgets.containsKey(widgetId);
		}
		
		// return list of widget id that associated with stream streamIdent
		public List<Integer> searchByStream(String streamIdent) {
			List<Integer> result = new LinkedList<Integer>();
			// Linear scan over all entries; result order follows HashMap iteration and is not
			// sorted.
			for (Map.Entry<Integer, WidgetConfig> e: widgets.entrySet())
				if (Stream.getIdentifier(e.getValue().streamType, e.getValue().streamId).equals(streamIdent))
					result.add(e.getKey());
			return result;
		}
		
	}
	
	/**
	 * Snapshot of a StreamItems list: the first item id (-1 when the list is empty), the total
	 * count, and the count left after filtering with the hide-read-articles setting. With no
	 * stream the unread count equals the total.
	 */
	public static class StreamItemsInfo {
		public long firstItemId = -1L;
		public int itemCount = 0;
		public int unreadItemCount = 0;
		
		public StreamItemsInfo(StreamItems si, Stream stream) {
			itemCount = si.size();
			if (si.size()>0)
				firstItemId = si.getAt(0).id;
			if (stream==null)
				unreadItemCount = itemCount;
			else {
				StreamItems filteredItems = si.getFilteredItems(stream, Settings.hideReadArticles(), true);
				unreadItemCount = filteredItems.size();
			}
		}
	}
	
	
	/**
	 * Renders a drawable resource into a bitmap of its minimum size. SRC_ATOP paints the colour
	 * only where the drawable has pixels, keeping its shape, and alpha is then applied. Returns
	 * null if either minimum dimension is 0.
	 */
	public static Bitmap changeBitmapColor(Context context, int resId, int color, int alpha) {
        Drawable drawable = context.getResources().getDrawable(resId);
        
        Bitmap bitmap = null;
        if (drawable.getMinimumWidth()>0 && drawable.getMinimumHeight()>0) {
            bitmap = Bitmap.createBitmap(drawable.getMinimumWidth(),drawable.getMinimumHeight(),Bitmap.Config.ARGB_8888) ;
            
            Canvas canvas = new Canvas(bitmap); 
            // Bounds stop one pixel short of the bitmap's right and bottom edges.
            drawable.setBounds(0, 0, drawable.getMinimumWidth()-1, drawable.getMinimumHeight()-1); 
            drawable.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_ATOP));
            drawable.setAlpha(alpha);
            drawable.draw(canvas); 
        }
        
        return bitmap;
       
	}
	
	/**
	 * Always returns a 10x30 bitmap. For "nobackground" it stays fully transparent; otherwise the
	 * header drawable is drawn stretched over it. layout must not be null, since equals is called
	 * on it.
	 */
	public static Bitmap getTitleBitmap(int streamThemeColor, String layout) {
        Drawable drawable = null;
        if (!layout.equals("nobackground"))
        	drawable = UiUtil.createStreamHeaderDrawable(streamThemeColor, 1, null);
        Bitmap bitmap = Bitmap.createBitmap(10,30,Bitmap.Config.ARGB_8888) ;
        Canvas canvas = new Canvas(bitmap); 
        if (drawable!=null) {
        	drawable.setBounds(0, 0, 10, 30);
        	drawable.draw(canvas);
        }
        return bitmap;
	}
	
	/**
	 * Display data for one widget row: fromStreamItem fills the text and URLs, loadImages fills or
	 * requests the main bitmap, and drawRow reads the result.
	 */
	public static class ArticleData {
		StreamItem streamItem;
		String title=null, summary=null, streamtitle=null, imageUrl=null, source=null,
				faviconUrl=null;
		Bitmap imageBitmap=null, faviconBitmap=null;
		long timestamp=0;
		boolean waitingForImage=false, waitingForFavicon=false;
		
		/**
		 * Image size in dip depends on nl_size: 2 gives 53x53; 6 or 8 gives 80% of the lowest
		 * screen dimension as width and 70% of that as height; anything else gives 60x60. The size
		 * is then scaled by density. Example: lowest dimension 360 dip and density 2 give 288x201
		 * dip, so 576x402 px.
		 */
		public static ArticleData fromStreamItem(StreamItem streamItem, Stream stream, int nl_size) {
			ArticleData data = new ArticleData();
			data.streamItem = streamItem;
			data.title = streamItem.getTitle();
			data.source = streamItem.getDomain();
			data.summary = streamItem.getShortSummary();
			data.timestamp = streamItem.timestamp;
        	if (streamItem.getMainImageUrl()!=null) {
        		int imageWidth, imageHeight;
        		if (nl_size==2) {
            		imageWidth = 53;
            		imageHeight = 53;
        		} else if (nl_size==8) {
        			imageWidth = (int)(Settings.getLowestResolutionInDip()*0.8);
            		imageHeight = (int)(imageWidth*0.7);
        		} else if (nl_size==6) {
        			imageWidth = (int)(Settings.getLowestResolutionInDip()*0.8);
            		imageHeight = (int)(imageWidth*0.7);
        		} else {
            		imageWidth = 60;
            		imageHeight = 60;
        		}
        		imageWidth = (int)(imageWidth*Settings.resDensity);
        		imageHeight = (int)(imageHeight*Settings.resDensity);
        		// prefer the stream's card image size when it is at least as large
        		if (stream!=null && (nl_size==2 || nl_size==8))
        			if (stream.getCardImageWidth(true, false)>=imageWidth && stream.getCardImageHeight(true, false)>=imageHeight) {
        				imageWidth = stream.getCardImageWidth(true, false);
        				imageHeight = stream.getCardImageHeight(true, false);
        		}
        		// Without a main image URL, imageUrl stays null, which makes drawRow hide the
        		// image views entirely.
        		data.imageUrl = URLBuilder.changeResolutionOfFendelixImageUrl(streamItem.getMainImageUrl(), imageWidth, imageHeight);
        	}
        	if (streamItem.getFavImageUrl()!=null)
        		data.faviconUrl = streamItem.getFavImageUrl();
			return data;
		}
		
		// Starts loading the main image if it is not cached; returns true if the caller has to wait for it
		public boolean loadImages(ServiceApi serviceApi, Message imageReturnMessage, Message faviconReturnMessage) {
			boolean waitForData = false;
			// Skips when there is no URL or the bitmap is already set, so repeated calls do not
			// re-request.
			if (imageUrl!=null && imageBitmap==null) {
			    Bitmap bitmap = ImageCache.getBitmapFromSomewhere(imageUrl);
			    if (bitmap==null) {
				    // waitingForImage makes drawRow use the image variant of the card layout
				    // before the bitmap arrives. The fetched result is delivered through
				    // imageReturnMessage, and the caller must store it in imageBitmap.
				    waitingForImage = true;
				    waitForData = true;
				    ServiceApiMisc.getBitmap(serviceApi, imageReturnMessage, imageUrl, false, 0);
			    } else
			    	imageBitmap = bitmap;
			}
			return waitForData;
		}
	}

	
	/**
	 * Card layouts (eclair/hc) put the title in either the top or the bottom text view, depending
	 * on the image. Other layouts merge title and summary into widget_text. All layouts share the
	 * source line and the image visibility rules.
	 */
	@SuppressWarnings("deprecation")
	public static RemoteViews drawRow(Context context, int widgetId, ArticleData data, int layoutId, int textColor, float textSizeRatio) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (data.title!=null && (layoutId==R.layout.stream_widget_card_eclair || layoutId==R.layout.stream_widget_card_hc)) {
			sb.append(data.title);
		} else {
			rv.setViewVisibility(R.id.widget_title, View.GONE);
		}
		if (layoutId==R.layout.stream_widget_card_eclair || layoutId==R.layout.stream_widget_card_hc) {
			// With no bitmap and no pending load, a bold title plus summary goes in black in the
			// top view; otherwise the title alone goes in white in the bottom view, over the
			// image.
			if (data.imageBitmap==null && data.waitingForImage==false) { // no image to display
				rv.setViewVisibility(R.id.widget_text_bottom, View.GONE);
				rv.setViewVisibility(R.id.widget_text_top, View.VISIBLE);
				// The span is applied before the summary is appended, and EXCLUSIVE_EXCLUSIVE does
				// not expand, so only the title is bold.
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				rv.setTextColor(R.id.widget_text_top, 0xff000000);
				if (data.summary!=null && !data.summary.trim().equals(""))
					sb.append("\n\n" + data.summary.trim());
				rv.setTextViewText(R.id.widget_text_top, sb.subSequence(0, sb.length()));
				rv.setFloat(R.id.widget_text_top, "setTextSize", 15.f*textSizeRatio);
			} else {
				rv.setViewVisibility(R.id.widget_text_bottom, View.VISIBLE);
				rv.setViewVisibility(R.id.widget_text_top, View.GONE);
				rv.setTextColor(R.id.widget_text_bottom, 0xffffffff);
				rv.setTextViewText(R.id.widget_text_bottom, sb.subSequence(0, sb.length()));
				rv.setFloat(R.id.widget_text_bottom, "setTextSize", 16.f*textSizeRatio);
			}
		} else {
	    	String allText = (data.title==null?"":data.title.replaceAll("\n"," ").replaceAll("\t"," ").trim());
	    	allText += (data.summary!=null && data.summary.length()>0?"\n"+data.summary.trim():"");
			rv.setTextViewText(R.id.widget_text, allText);
			// Smaller text allows more lines: ratio 1 gives 2 lines, 0.5 gives 4, 1.5 gives
			// round(1.33)=1. For large ratios such as 5, round gives 0, so max keeps at least one
			// line.
			rv.setInt(R.id.widget_text, "setLines", Math.max(1,Math.round(2/textSizeRatio)));
			rv.setTextColor(R.id.widget_text, textColor);
			rv.setFloat(R.id.widget_text, "setTextSize", 16.f*textSizeRatio);
			rv.setTextColor(R.id.widget_source, textColor);
		}

    	String allInfo = "";
		if (data.source!=null && !data.source.equals(""))
			allInfo += data.source + " · ";
		// timestamp is in seconds and is converted to milliseconds. The line reads like "source ·
		// interval in streamtitle".
		allInfo += DateUtils.intervalToString(context, data.timestamp*1000, System.currentTimeMillis());
		if (data.streamtitle!=null)
			allInfo += " in " + data.streamtitle;
		rv.setTextViewText(R.id.widget_source, allInfo);
		rv.setFloat(R.id.widget_source, "setTextSize", 13.f*textSizeRatio);
        if (data.imageUrl!=null) {
	        if (data.imageBitmap==null) {
	        	// INVISIBLE keeps the image's space reserved while it loads, whereas GONE below
	        	// collapses it when there is no image at all.
	        	rv.setViewVisibility(R.id.widget_image, View.INVISIBLE);
	        	rv.setViewVisibility(R.id.widget_image_wrapper, View.INVISIBLE);
	        } else {
	        	rv.setViewVisibility(R.id.widget_image, View.VISIBLE);
	        	rv.setViewVisibility(R.id.widget_image_wrapper, View.VISIBLE);
	        	if (data.imageBitmap!=null)
	        		rv.setImageViewBitmap(R.id.widget_image, data.imageBitmap);
	        }
        } else { // no pic
        	rv.setViewVisibility(R.id.widget_image, View.GONE);
        	rv.setViewVisibility(R.id.widget_image_wrapper, View.GONE);
        }
        
        return rv;
	}

	
}
