package com.fendelix.streams.widgetproviders;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViewsService;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.service.ServiceApi;

/**
 * Service to provide the remote data source for the stack/list widgets
 *
 */
public class RemoteListViewService extends RemoteViewsService {
  
  /*
   * It will
   * - check if a factory is already registered for the widget ID
   * - if a factory is already registered, it updates the factory with the current text color and text size
   * - if no factory is registered, it creates a new one
   */
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    StreamsApplication app = ((StreamsApplication) getApplication());
    ServiceApi serviceApi = app.getServiceApi();
    

    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    int textColor = Color.BLACK;
    // The launching intent must carry a text_color extra. Any value other than "white" gives black
    // text.
    if (intent.getStringExtra("text_color").equals("white")) {
      textColor = Color.WHITE;
    }
    
    // -1 matches no widget type, so a factory built with it draws no rows.
    int widgetType = -1; 
    if (intent.hasExtra("widget_type")) {
      widgetType = intent.getIntExtra("widget_type", -1);
    }
    float textResize = 1f; 
    if (intent.hasExtra("text_resize")) {
      textResize = intent.getFloatExtra("text_resize", 1f);
    }
    
    // An existing factory for this id is reused so its loaded items survive. Only the colour and
    // the scale are refreshed, and widgetType stays as it was when the factory was first built.
    RemoteListViewsFactory factory = WidgetUtilHoneycomb.getViewsFactory(widgetId);
    if (factory == null) {
      factory = new RemoteListViewsFactory(getApplicationContext(), intent, serviceApi, widgetType, textColor, textResize);
    } else {
      if (factory.textColor != textColor) {
        factory.textColor = textColor;
      }
      if (factory.textResize != textResize) {
        factory.textResize = textResize;
      }
    }
    return factory;
  }
}
