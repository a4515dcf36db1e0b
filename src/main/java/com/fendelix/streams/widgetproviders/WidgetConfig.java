/*
 * Holds one widget's settings: the stream it shows, its stored type, its update frequency, its
 * theme and a JSON object of layout parameters. Every layout value is stored as a string in that
 * object, which is created on the first write. Each getter falls back to a default, and numeric
 * values are parsed from the stored strings. getType translates the stored type for
 * Honeycomb-or-later firmware, while getRealType and the row count use the raw value. Static
 * helpers derive a type from a provider class name and send an update to the matching provider.
 */
package com.fendelix.streams.widgetproviders;

import android.content.Context;

import com.fendelix.streams.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of a single widget: the stream it shows, its type and its layout parameters
 *  
 *  Note this config is also used for pre-Honeycomb devices
 *  
 *
 */
public class WidgetConfig { 
  public long widgetId;
  public long streamId;
  public String streamType = null;
  private int type = 0;
  public long updateFrequency = 3600;
  public int theme = WIDGET_THEME_WHITE;
  /**
   * Stays null until the first layout setter or setLayoutJson call; until then every layout getter
   * returns its default.
   */
  private JSONObject layout = null;   // JSON
  
  // the dynamic properties:
  public long lastUpdateTimestamp = 0;   // stale? needs update?
  public int articleOffset = 0;
  public long firstItemId = 0;
  
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_LIST_4x2 = 1; // pre-honeycomb
  public static final int TYPE_LIST_4x3 = 3; // pre-honeycomb
  public static final int TYPE_LIST_2x2 = 4; // pre-honeycomb
  public static final int TYPE_LIST_4x4 = 5; // pre-honeycomb
  public static final int TYPE_SINGLE_CARD = 6; // pre-honeycomb
  
  /**
   * Type codes are not grouped by generation: 2, 7 and 8 are stack or Honeycomb types, while 1, 3
   * to 6 and 9 are pre-Honeycomb. A numeric range check therefore cannot separate the two groups.
   */
  public static final int TYPE_HONEYCOMB_LIST = 2; // a list widget in honeycomb or higher
  public static final int TYPE_STACK_2x2 = 7; // a stack widget in honeycomb or higher (legacy, use TYPE_HONEYCOMB_STACK)
  public static final int TYPE_HONEYCOMB_STACK = 8; // a stack widget showing images in honeycomb or higher
  public static final int TYPE_LIST_4x1 = 9; // pre-honeycomb
  
  public static final int WIDGET_THEME_WHITE = 1;
  public static final int WIDGET_THEME_BLACK = 2;
  
  public JSONObject getLayoutJson() {
    return layout;
  }
  
  public void setLayoutJson(JSONObject json) {
    this.layout = json;
  }
  
  /**
   * A JSONException from put is swallowed, so the setter never reports a failed write.
   */
  private void setLayoutParameter(String key, String value) {
    if (layout == null) {
      layout = new JSONObject();
    }
    try {
      layout.put(key, value);
    } catch (JSONException e) {
    }
  }
  
  /**
   * The default is returned in three cases: no layout object exists, the key is absent, or
   * getString throws.
   */
  private String getLayoutParameter(String key, String defaultValue) {
    if (layout != null && layout.has(key)) {
      try {
        return layout.getString(key);
      } catch (JSONException e) {
      }
    }
    return defaultValue;
  }
  
  public void setBackgroundColor(String color) {
    setLayoutParameter("backgroundColor", color);
  }
  
  public String getBackgroundColor() {
    return getLayoutParameter("backgroundColor", "black");
  }
  
  public void setTitleLayout(String layout) {
    setLayoutParameter("titleLayout", layout);
  }
  
  public String getTitleLayout() {
    // The default depends on the raw stored type, so both the legacy TYPE_STACK_2x2 and
    // TYPE_HONEYCOMB_STACK default to "invisible". Every other type defaults to "background".
    return getLayoutParameter("titleLayout", (this.type != TYPE_HONEYCOMB_STACK && this.type != TYPE_STACK_2x2) ? "background" : "invisible");
  }
  
  public void setTextColor(String textColor) {
    setLayoutParameter("textColor", textColor);
  }
  
  public String getTextColor() {
    return getLayoutParameter("textColor", "white");
  }
  
  public void setBackgroundTransparency(int backgroundTransparency) {
    // The value is stored as its decimal string, so 50 is stored as "50".
    setLayoutParameter("backgroundTransparency", "" + backgroundTransparency);
  }
  
  public int getBackgroundTransparency() {
    String strVal = getLayoutParameter("backgroundTransparency", "0");
    try {
      return Integer.parseInt(strVal);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
  
  public void setFontSize(int fontSize) {
    setLayoutParameter("fontSize", "" + fontSize);
  }
  
  public int getFontSize() {
    // The default applies only when no value is stored. A stored value that cannot be parsed
    // yields 0, which scales to 25/55, about 0.45.
    String strVal = getLayoutParameter("fontSize", "30");
    try {
      return Integer.parseInt(strVal);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
  
  public static float getFontSizeScale(int size) {
    // The scale is linear with 1.0 at size 30. For example, size 5 gives 30/55, about 0.55, and
    // size 100 gives 125/55, about 2.27.
    return (25f + size) / 55f;
  }
  public float getFontSizeScale() {
    int size = getFontSize();
  
    // convert 5-100 to 1/2 - 2x
    return getFontSizeScale(size);
  }
  
  public void setStreamName(String streamName) {
    setLayoutParameter("streamName", streamName);
  }
  
  public String getStreamName() {
    return getLayoutParameter("streamName", "");
  }
  
  /**
   * On Honeycomb or higher, returns a "honeycomb-generation" widget type
   * (single card widgets keep their type)
   */
  public int getType() {
    // On firmware 11 or later, a stored 7 becomes 8 and a stored 6 is kept. Any other value,
    // including 0 or 4, becomes TYPE_HONEYCOMB_LIST.
    if (Settings.firmwareVersion >= 11) {
      if (this.type == TYPE_STACK_2x2) {
        return TYPE_HONEYCOMB_STACK;
      }
      if (this.type == TYPE_SINGLE_CARD) {
        return this.type;
      }
      return TYPE_HONEYCOMB_LIST;
    }
    return this.type;
  }
  
  /**
   * Explicitly ask for the real type as opposed to getType() which checks for Honeycomb or not
   */
  public int getRealType() {
    return this.type;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  public static int getTypeFromProviderName(String providerName) { 
    // Matching uses only the class-name suffix, so any package prefix works; for example,
    // "x.y.WidgetProvider2x2" gives 4. An unmatched name returns 0, the same value as
    // TYPE_UNKNOWN.
    if (providerName.endsWith(".WidgetProvider4x1")) {
      return TYPE_LIST_4x1;
    }
    if (providerName.endsWith(".WidgetProvider4x2")) {
      return TYPE_LIST_4x2;
    }
    if (providerName.endsWith(".WidgetProvider4x3")) {
      return TYPE_LIST_4x3;
    }
    if (providerName.endsWith(".WidgetProvider2x2")) {
      return TYPE_LIST_2x2;
    }
    if (providerName.endsWith(".WidgetProvider4x4")) {
      return TYPE_LIST_4x4;
    }
    if (providerName.endsWith(".WidgetProviderCards")) {
      return TYPE_SINGLE_CARD;
    }
    if (providerName.endsWith(".WidgetProviderStack")) {
      return TYPE_STACK_2x2;
    }
    return 0;
  }

  /**
   * Each type is checked separately and only the legacy provider types have a branch.
   * TYPE_UNKNOWN, TYPE_HONEYCOMB_LIST and TYPE_HONEYCOMB_STACK start no update.
   */
  public static void updateWidget(int widgetId, int type, Context context) {
    if (type == WidgetConfig.TYPE_LIST_4x1) {
      WidgetProvider4x1.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_LIST_4x2) {
      WidgetProvider4x2.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_LIST_4x3) {
      WidgetProvider4x3.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_LIST_2x2) {
      WidgetProvider2x2.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_LIST_4x4) {
      WidgetProvider4x4.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_SINGLE_CARD) {
      WidgetProviderCards.update(context, new int[] { widgetId });
    }
    if (type == WidgetConfig.TYPE_STACK_2x2) {
      WidgetProviderStack.update(context, new int[] { widgetId });
    }
  }

  /**
   * Return the number of rows this widget needs to display an article.
   */
  public int getNumberOfRows(boolean landscape) {
    // The count is based on the raw stored type. Types without a branch, such as 0, 2 or 8, give 0
    // rows.
    int rows = 0;
    if (type == TYPE_LIST_4x1) {
      rows = 1;
    } else if (type == TYPE_LIST_4x2) {
      rows = 2;
    } else if (type == TYPE_LIST_4x3) {
      rows = 3;
    } else if (type == TYPE_LIST_2x2) {
      rows = 2;
    } else if (type == TYPE_LIST_4x4) {
      rows = 4;
    } else if (type == TYPE_SINGLE_CARD) {
      rows = 1;
    } else if (type == TYPE_STACK_2x2) {
      rows = 2;
    }
    return rows;
  }
  
  public boolean hasStreamNavigation() {
    return false;
  }
  
  public boolean hasArticleNavigation() {
    return true;
  }
  
}
