package com.fendelix.streams.widgetproviders;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.util.LRUCache;

/**
 * Provide data for the stack/list widgets
 * 
 * Takes data from the StreamItems set on this factory
 * 
 * When an image has been loaded, a delayed widget content update is triggered
 * 
 */
class RemoteListViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private StreamItems items = null;
  private Stream stream = null;         // stream and items should belong together...
  private Context context;
  private ServiceApi serviceApi;
  private int widgetId;
  private static final int MESSAGE_GOT_BITMAP = 1;
  private static final int MESSAGE_UPDATE_WIDGET = 2;
  /**
   * This cache is static, so it is shared by every factory and keeps 200 URLs. A URL triggers one
   * update until it is evicted, so redraws that reload the same image do not keep scheduling
   * updates.
   */
  private static LRUCache<String, Boolean> ignoreBitmaps = new LRUCache<String, Boolean>(200); // keep track of which bitmaps already triggered an updateWidget event
  boolean canLoadMore = false; // can we still ask for more data?
  /**
   * 0 means no update is pending. Otherwise this is the time after which the pending update may
   * run.
   */
  long updateWidgetTimestamp = 0;
  
  // settings which can be changed by RemoteListViewService:
  int textColor;
  int widgetType;
  float textResize;
  
  public RemoteListViewsFactory(Context context, Intent intent, ServiceApi serviceApi, int widgetType, int textColor, float textResize) {
    this.context = context;
    this.serviceApi = serviceApi;
    this.textColor = textColor;
    this.widgetType = widgetType;
    this.textResize = textResize;
    this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
  }
  
  @Override
  public void onCreate() {
    // Registers this factory so RemoteListViewService can find and reuse it by widget id.
    // onDestroy() removes it again.
    WidgetUtilHoneycomb.setViewsFactory(widgetId, this);
  }

  @Override
  public void onDestroy() {
    items = null;
    WidgetUtilHoneycomb.removeViewsFactory(widgetId, this);
  }
  
  /**
   * The Handler is bound to the looper of the thread that constructs the factory.
   */
  Handler messageHandler = new Handler() {
    @Override
    public synchronized void handleMessage(Message msg) {
      switch (msg.what) {
          
      case MESSAGE_GOT_BITMAP:
        // just got the bitmap, so we need to update the widget to show it
        BitmapWithUrl dr = (BitmapWithUrl) msg.obj;
        if (dr != null && !ignoreBitmaps.containsKey(dr.url) && dr.bitmap != null) {
          ignoreBitmaps.put(dr.url, true);
          
          // delay a potential widget update for some time instead of updating directly
          
          updateWidgetTimestamp = System.currentTimeMillis() + (Settings.firmwareVersion >= 16 ? 1000 : 4000);
          // we got the image, our factory contains new data, update the widget
          messageHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_WIDGET, Settings.firmwareVersion >= 16 ? 1500 : 4500);
        }
        break;
      case MESSAGE_UPDATE_WIDGET:
        // Resetting to 0 makes any later queued messages no-ops until a new bitmap arrives.
        if (updateWidgetTimestamp > 0 && System.currentTimeMillis() > updateWidgetTimestamp) {
          updateWidgetTimestamp = 0;
          // we got the image, our factory contains new data, update the widget
          
          Intent intent = WidgetService.createIntentUpdateWidgetContent(context, widgetId);
          context.startService(intent);
        }
        break;
      }
    }
  };
  
  /**
   * stream and items are replaced together because getViewAt() builds each article from both.
   */
  public void setStreamItems(Stream stream, StreamItems items, boolean canLoadMore) {
    // got some changed items, throw out the old ones
    this.items  = items;     
    this.stream = stream;
    this.canLoadMore = canLoadMore;
  }

  @Override
  public int getCount() {
    if (items == null || items.size() == 0) {
      return 0;
    }
    int rows = items.size();
    // Only list widgets get the extra 'load more' row, and only while canLoadMore is set.
    if (this.widgetType == WidgetConfig.TYPE_HONEYCOMB_LIST && canLoadMore) {
      rows++;   // there's still more so show the 'show more' item
    }
    return rows;
  }

  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews row = null;
    if (items == null) {
      return null;
    }

    // getCount() is read at call time, so the 'load more' row is always the last position of the
    // current items.
    if (widgetType == WidgetConfig.TYPE_HONEYCOMB_LIST && position == getCount() - 1 && position > 0 && canLoadMore) {
      // show 'load more'
      row = new RemoteViews(context.getPackageName(), R.layout.stream_widget_row_text);
      row.setTextViewText(R.id.widget_row_text, context.getString(R.string.widget_load_more));
      row.setTextColor(R.id.widget_row_text, textColor);
      
      Bundle bundle = new Bundle();
      bundle.putString("redirect_action","load_more");
      bundle.putInt("widget_id", widgetId);
      Intent fillInIntent = new Intent();
      fillInIntent.putExtras(bundle);
      row.setOnClickFillInIntent(R.id.widget_row_background, fillInIntent);
      return row;
    }
    StreamItem item = items.getAt(position);
    // A missing item yields a null view for this position.
    if (item == null) {    // can happen
      return row;
    }

    WidgetUtil.ArticleData articleData = WidgetUtil.ArticleData.fromStreamItem(item, stream, 2);
    // Each image load gets its own Message, because a Message can only be sent once.
    articleData.loadImages(serviceApi, messageHandler.obtainMessage(RemoteListViewsFactory.MESSAGE_GOT_BITMAP),
        messageHandler.obtainMessage(RemoteListViewsFactory.MESSAGE_GOT_BITMAP));

    if (widgetType == WidgetConfig.TYPE_HONEYCOMB_LIST) {
      row = WidgetUtil.drawRow(context, widgetId, articleData, R.layout.stream_widget_row_hc, textColor, textResize);
    } else if (widgetType == WidgetConfig.TYPE_HONEYCOMB_STACK) {
      row = WidgetUtil.drawRow(context, widgetId, articleData, R.layout.stream_widget_card_hc, textColor, textResize);
    } else {
      // Types other than the Honeycomb list and stack draw nothing.
      return row; // don't know which one to draw, not hc
    }
    
    Bundle bundle = new Bundle();
    bundle.putString("redirect_action","open_article");
    bundle.putLong("streamId", articleData.streamItem.streamId);
    bundle.putString("streamType", articleData.streamItem.streamType);
    bundle.putLong("itemStreamId", articleData.streamItem.streamId);
    bundle.putString("itemStreamType", articleData.streamItem.streamType);
    bundle.putLong("itemId", articleData.streamItem.id);
    
    
    Intent fillInIntent = new Intent();
    fillInIntent.putExtras(bundle);
    if (this.widgetType == WidgetConfig.TYPE_HONEYCOMB_LIST) {
      row.setOnClickFillInIntent(R.id.widget_row_background, fillInIntent);
    }
    // The same fill-in intent is set on every card subview so that a tap anywhere on the card
    // opens the article.
    if (this.widgetType == WidgetConfig.TYPE_HONEYCOMB_STACK) {
      row.setOnClickFillInIntent(R.id.widget_card_white, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_card_wrapper, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_card_background, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_image, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_text_top, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_text_bottom, fillInIntent);
      row.setOnClickFillInIntent(R.id.widget_card_overlay, fillInIntent);
    }


    return row;
  }

  @Override
  public RemoteViews getLoadingView() {
    // no loading view
    return null;
  }

  @Override
  public int getViewTypeCount() {
    // The list uses two layouts: an article row and the 'load more' text row.
    return 2;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public void onDataSetChanged() {
    // Content is requested only while nothing is loaded. Later data arrives through
    // setStreamItems().
    if (items == null) {
      // no items yet, ask the service for new content
      Intent intent = WidgetService.createIntentUpdateWidgetContent(context, widgetId);
      context.startService(intent);
    }
  }
}
