/*
 * Turns the system's widget update and delete callbacks into intents that start WidgetService. The
 * widget IDs go in the "widget_ids" extra as a string from WidgetUtil.widgetIds2String, and the
 * action is "update_widgets" or "delete_widgets". The static update methods can also be called
 * directly to trigger a refresh outside the system callback.
 */
package com.fendelix.streams.widgetproviders;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Base widget provider that forwards widget updates and deletions to the WidgetService
 * 
 */
public abstract class AbstractDefaultWidgetProvider extends AppWidgetProvider {
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }
  
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    update(context, appWidgetIds);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Deletion uses the same extra key as update, so the action string is what tells the two
    // requests apart.
    Intent i = new Intent(context, WidgetService.class);
    i.setAction("delete_widgets");
    i.putExtra("widget_ids", WidgetUtil.widgetIds2String(appWidgetIds));
    context.startService(i);
  }

  public static void update(Context context, int[] appWidgetIds) {
    Intent intent = new Intent(context, WidgetService.class);
    intent.setAction("update_widgets");
    intent.putExtra("widget_ids", WidgetUtil.widgetIds2String(appWidgetIds));
    context.startService(intent);
  }
  
  /**
   * Unlike the overload above, this intent carries neither an action nor a widget_ids extra.
   */
  public static void update(Context context) {
    Intent intent = new Intent(context, WidgetService.class);
    context.startService(intent);
  }
  
}
