/*
 * Keeps home-screen widgets showing the newest item across each widget's configured streams.
 * update() packs the widget ids into a comma-separated extra and starts UpdateService. doUpdate
 * requests items for every needed stream, and each reply arriving on widgetHandler records the
 * newest item per stream. Once all of a widget's streams have one, the service builds its
 * WidgetData, requests the image and favicon bitmaps and renders RemoteViews, re-rendering as
 * bitmaps arrive. The service stops when no item replies are pending and no widget data remains,
 * or after the 60 second fallback message. Per-widget settings live in the "widgets" preferences
 * under keys of the form widget_<id>_<setting>.
 */
package com.fendelix.streams.widgetproviders;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetIds);
    }

    /**
     * The ids travel as one string extra, encoded by widgetIds2String and decoded in
     * UpdateService.onStart by string2widgetIds.
     */
    public static void update(Context context, int[] appWidgetIds) {
        Intent i = new Intent(context, UpdateService.class);
        i.putExtra("widget_ids", widgetIds2String(appWidgetIds));
        context.startService(i);
    }

    /**
     * Refreshes every placed instance of this provider, as reported by the widget manager.
     */
    public static void update(Context context) {
        update(context, getWidgetIds(context));
    }

    private static int[] getWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // This package and class name must match this provider for the manager to report its
        // instances.
        ComponentName name = new ComponentName("com.fendelix.streams",
                "com.fendelix.streams.widgetproviders.StreamWidgetProvider");

        int[] widgetIds = manager.getAppWidgetIds(name);
        return widgetIds;
    }

    /**
     * Example: {4, 17} becomes "4,17", and an empty array becomes "".
     */
    private static String widgetIds2String(int[] widgetIds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < widgetIds.length; i++) {
            sb.append((i > 0 ? "," : "") + widgetIds[i]);
        }

        return sb.toString();
    }

    /**
     * Inverse of widgetIds2String: "4,17" gives {4, 17}, and null or "" gives an empty array. A
     * part that is not an integer makes parseInt throw NumberFormatException.
     */
    private static int[] string2widgetIds(String idsString) {
        int[] result;
        if (idsString == null || idsString.equals("")) {
            result = new int[0];
        } else {
            String[] ids = idsString.split("\\,");
            result = new int[ids.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = Integer.parseInt(ids[i]);
            }
        }
        return result;
    }

    private static long getLastWidgetDataUpdate(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        // 0 when the widget was never refreshed, so the elapsed time checked in doUpdate is then
        // the full current time.
        return prefs.getLong("widget_" + appWidgetId + "_last_update", 0L);
    }

    private static void updateLastWidgetDataUpdate(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("widget_" + appWidgetId + "_last_update", System.currentTimeMillis());
        edit.commit();
    }

    private static ArrayList<String> getStreamIds(Context context, int appWidgetId) {
        ArrayList<String> result = new ArrayList<String>();
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        // When the key is unset, the default "" splits into one empty element, so the list then
        // holds a single empty string rather than nothing.
        String streamIdsString = prefs.getString("widget_" + appWidgetId + "_streams", "");
        String[] ids = streamIdsString.split("\\,");
        for (String id : ids) {
            result.add(id);
        }
        return result;
    }

    private static int getWidgetUpdateFrequency(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        // -1 when unset; doUpdate only schedules stream refreshes for values above 0.
        int result = prefs.getInt("widget_" + appWidgetId + "_update_frequency", -1);
        return result;
    }

    /**
     * Stores the identifiers of all streams needed by any widget under one shared key, replacing
     * the previous list, for example "a,b" for two streams.
     */
    private static void saveAllStreamIds(Context context, List<Stream> streams) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Stream stream : streams) {
            if (!first) {
                sb.append(",");
            }
            sb.append(stream.getIdentifier());
            first = false;
        }

        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("widget_all_streams", sb.toString());
        edit.commit();
    }

    /**
     * Holds the state of one refresh pass; the fields are shared between doUpdate, the handler
     * callbacks and the render methods.
     */
    public static class UpdateService extends Service {
        private final static int MESSAGE_GOT_STREAMITEMS = 1;
        private final static int MESSAGE_GOT_BITMAP = 2;
        private final static int MESSAGE_STOP = 3;

        StreamsApplication app = null;
        ServiceApi serviceApi = null;
        boolean running = false;
        /**
         * Newest item seen so far for each stream identifier.
         */
        Map<String, StreamItem> latestStreamItems = new HashMap<String, StreamItem>();
        /**
         * Number of item requests whose reply has not yet arrived; the stop check waits for it to
         * reach 0.
         */
        int latestStreamItemsMissing = 0;
        int widgetIds[] = null;
        /**
         * Ids, as strings, of widgets whose newest item has not yet been chosen; lookups use "" +
         * id to match.
         */
        List<String> missingWidgets = new LinkedList<String>();
        List<String> streamNeedUpdating = new LinkedList<String>();

        /**
         * An image or favicon URL is set to null once its bitmap arrives, so a non-null URL with a
         * null bitmap means that bitmap is still loading.
         */
        class WidgetData {
            StreamItem streamItem;
            String title = null;
            String summary = null;
            String streamtitle = null;
            String imageUrl = null;
            Bitmap imageBitmap = null;
            String faviconUrl = null;
            Bitmap faviconBitmap = null;
            long timestamp = 0;
        }

        /**
         * Widgets awaiting a final render, keyed by id string; an entry is removed once it is
         * rendered with all images settled.
         */
        HashMap<String, WidgetData> widgetData = new HashMap<String, WidgetData>();

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);

            // Set before any work so testForStop can act, and cleared there so the service stops
            // only once.
            running = true;

            app = (StreamsApplication) getApplication();
            serviceApi = app.getServiceApi();
            if (intent != null && intent.getExtras() != null) {
                // When the intent carries no extras, widgetIds keeps whatever an earlier start
                // left in it.
                widgetIds = string2widgetIds(intent.getExtras().getString("widget_ids"));
            }

            if (widgetIds != null && widgetIds.length > 0) {
                // With no widget ids nothing is requested, and only the delayed stop message ends
                // the service.
                doUpdate(this);
            }

            // just in case we got stuck
            widgetHandler.sendEmptyMessageDelayed(MESSAGE_STOP, 60000);
        }

        /**
         * Stops when forced, or when no item replies are pending and no widget data is left.
         * Clearing running before showAllWidgets matters because showAllWidgets calls testForStop
         * again, and that nested call must return at once.
         */
        public void testForStop(boolean force) {
            if (running && (force || (latestStreamItemsMissing == 0 && widgetData.size() == 0))) {
                running = false;
                showAllWidgets(force);

                stopSelf();
            }
        }

        public void doUpdate(Context context) {

            List<Stream> allNeededStreams = new LinkedList<Stream>();
            List<Stream> updateStreams = new LinkedList<Stream>();

            app.openDao();

            List<Stream> streams = app.getStreamList();
            for (int widgetId : widgetIds) {
                boolean shouldUpdateStream = false;
                int frequencySeconds = getWidgetUpdateFrequency(context, widgetId);
                if (frequencySeconds > 0) {
                    long lastUpdate = getLastWidgetDataUpdate(context, widgetId);
                    long now = System.currentTimeMillis();
                    // Refresh when the last one is older than the interval minus 300 s. Example:
                    // 3600 s gives 3,300,000 ms, about 55 minutes; an interval of 300 s or less
                    // gives a threshold of 0 or below, so any positive elapsed time qualifies.
                    if (now - lastUpdate > 1000l * (frequencySeconds - 300)) {
                        // The timestamp is stored here, before the stream refresh has run.
                        updateLastWidgetDataUpdate(context, widgetId);
                        shouldUpdateStream = true;
                    }
                }

                List<String> streamIds = getStreamIds(context, widgetId);
                if (streams != null) {
                    for (Stream stream : streams) {
                        // Bookmark streams are skipped, and the contains checks keep a stream
                        // shared by several widgets from being requested twice.
                        if (!stream.isBookmarks() && streamIds.contains(stream.getIdentifier())) {
                            if (!allNeededStreams.contains(stream))
                                allNeededStreams.add(stream);
                            if (shouldUpdateStream && !updateStreams.contains(stream))
                                updateStreams.add(stream);
                        }
                    }
                }

                synchronized (missingWidgets) {
                    // Every widget is marked missing, even when none of its streams matched.
                    missingWidgets.add("" + widgetId);
                }
            }

            saveAllStreamIds(context, allNeededStreams);

            // The counter is set before any request is issued. If no streams are needed, it stays
            // 0 and no replies arrive, so the service ends through the delayed stop message.
            latestStreamItemsMissing = allNeededStreams.size();
            for (Stream stream : allNeededStreams) {
                ServiceApiStreamItem.getItems(serviceApi,
                        widgetHandler.obtainMessage(MESSAGE_GOT_STREAMITEMS), stream, false);
            }

            // Streams whose widget interval elapsed are refreshed after the item requests are
            // queued.
            for (Stream stream : updateStreams) {
                ServiceApiStreams.updateStream(serviceApi, context, stream, false, false);
            }
        }

        /**
         * Created without a looper argument, this handler binds to the thread that builds the
         * service, so its messages are handled one at a time on that thread.
         */
        Handler widgetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_STOP:
                        // The timeout renders whatever data exists even if images are still
                        // loading, then stops.
                        testForStop(true);
                        break;
                    case MESSAGE_GOT_STREAMITEMS:
                        // Decremented for every reply, including null or empty lists, so the
                        // counter still reaches 0.
                        latestStreamItemsMissing--;
                        StreamItems streamItems = (StreamItems) msg.obj;
                        if (streamItems != null && streamItems.size() > 0) {
                            StreamItem latest = null;
                            for (StreamItem item : streamItems.getStreamItemList()) {
                                // Example: timestamps 100, 250 and 180 keep the item at 250; with
                                // equal timestamps the first one seen stays.
                                if (latest == null || item.timestamp > latest.timestamp) {
                                    latest = item;
                                }
                            }
                            if (latest != null) {
                                synchronized (latestStreamItems) {
                                    latestStreamItems.put(latest.getStreamIdentifier(), latest);
                                }
                            }
                        }
                        // Each reply retries every widget that is still missing.
                        updateAllWidgets();
                        break;

                    case MESSAGE_GOT_BITMAP:
                        BitmapWithUrl dr = (BitmapWithUrl) msg.obj;
                        if (dr != null) {
                            synchronized (widgetData) {
                                // Matched by URL across all widgets, so one bitmap fills every
                                // image or favicon slot that requested the same URL.
                                for (Map.Entry<String, WidgetData> e : widgetData.entrySet()) {
                                    WidgetData data = e.getValue();
                                    if (data != null) {
                                        if (data.imageUrl != null && data.imageUrl.equals(dr.url)) {
                                            data.imageUrl = null;
                                            data.imageBitmap = dr.bitmap;
                                        }

                                        if (data.faviconUrl != null
                                                && data.faviconUrl.equals(dr.url)) {
                                            data.faviconUrl = null;
                                            data.faviconBitmap = dr.bitmap;
                                        }
                                    }
                                }
                            }

                            // Re-renders every pending widget with the bitmaps received so far.
                            showAllWidgets(false);
                        }

                        break;
                }
            }

        };

        final void updateAllWidgets() {
            // Widgets already built have been removed from missingWidgets and are skipped.
            for (int widgetId : widgetIds) {
                if (missingWidgets.contains("" + widgetId)) {
                    updateWidget(widgetId);
                }
            }

            testForStop(false);
        }

        /**
         * Chooses the newest item across the widget's streams, giving up until a later reply if
         * any stream has no item yet. Example: streams a (time 120) and b (time 300) choose b's
         * item.
         */
        private void updateWidget(int widgetId) {

            List<String> streamIds = getStreamIds(this, widgetId);

            boolean ok = true;
            StreamItem latest = null;
            for (String streamId : streamIds) {
                if (!latestStreamItems.containsKey(streamId)) {
                    // hah, we still do not have all stream items.
                    // let's wait.
                    ok = false;
                    break;
                } else {
                    // The strict comparison keeps the earlier stream's item on a tie.
                    if (latest == null || latest.timestamp < latestStreamItems.get(streamId).timestamp) {
                        latest = latestStreamItems.get(streamId);
                    }
                }
            }

            if (!ok) {
                return;
            }

            synchronized (missingWidgets) {
                // Removed before images load, so later item replies do not rebuild this widget.
                missingWidgets.remove("" + widgetId);
            }

            // crap, next we also need images to load before we
            // show the widget...

            if (latest != null) {
                WidgetData data = new WidgetData();
                data.streamItem = latest;
                data.title = latest.getTitle();
                data.summary = latest.getShortSummary();
                data.timestamp = latest.timestamp;

                if (latest.getMainImageUrl() != null) {
                    data.imageUrl = latest.getMainImageUrl();
                    // The DataRequest is built only to get the group passed to getBitmap.
                    DataRequest dr = new DataRequest(data.imageUrl);
                    ServiceApiMisc.getBitmap(serviceApi, widgetHandler.obtainMessage(MESSAGE_GOT_BITMAP), data.imageUrl,
                            false, dr.getGroup());
                }

                if (latest.getFavImageUrl() != null) {
                    data.faviconUrl = latest.getFavImageUrl();
                    DataRequest dr = new DataRequest(data.faviconUrl);
                    ServiceApiMisc.getBitmap(serviceApi, widgetHandler.obtainMessage(MESSAGE_GOT_BITMAP), data.faviconUrl,
                            false, dr.getGroup());
                }

                Stream stream = app.getStream(latest.getStreamIdentifier());
                if (stream != null) {
                    data.streamtitle = stream.getVisibleTitle(this);
                }

                synchronized (widgetData) {
                    // Stored so bitmap replies can find it and showWidget can render it.
                    widgetData.put("" + widgetId, data);
                }

                // First render, usually before any bitmap has arrived.
                showWidget(widgetId, false);
            }
        }

        final void showAllWidgets(boolean force) {
            // The keys are copied under the lock because showWidget removes entries, and iterating
            // the map while removing from it would throw ConcurrentModificationException.
            List<String> widgetDataKeyList = new LinkedList<String>();

            synchronized (widgetData) {
                for (Map.Entry<String, WidgetData> entry : widgetData.entrySet()) {
                    widgetDataKeyList.add(entry.getKey());
                }
            }

            for (String key : widgetDataKeyList) {
                int widgetId = Integer.parseInt(key);
                showWidget(widgetId, force);
            }

            testForStop(false);
        }

        @SuppressWarnings("deprecation")
        private void showWidget(int widgetId, boolean force) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            WidgetData data;
            synchronized (widgetData) {
                data = widgetData.get("" + widgetId);
            }

            if (data != null) {

                // Keep the data around while images are still loading, but show what we have now.
                if (force || ((data.imageUrl == null || data.imageBitmap != null) && (data.faviconUrl == null || data.faviconBitmap != null))) {
                    // Removing the entry stops further re-renders and lets testForStop see an
                    // empty map.
                    synchronized (widgetData) {
                        widgetData.remove("" + widgetId);
                    }
                }

                // Every widget uses the 4x1 layout.
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.stream_widget_layout_4x1);

                Intent intent = new Intent(this, MainActivity.class);

                views.setTextViewText(R.id.widget_title, data.title);
                if (data.summary != null) {
                    // Newlines are flattened so the summary reads as one line.
                    views.setTextViewText(R.id.widget_text, data.summary.replaceAll("\n", " ").trim());
                }
                String source = "";
                // Item timestamps are in seconds and are scaled to milliseconds, so 1,000 becomes
                // 1,000,000.
                source += DateUtils.intervalToString(this, data.timestamp * 1000, System.currentTimeMillis());
                if (data.streamtitle != null) {
                    source += " in " + data.streamtitle;
                }
                views.setTextViewText(R.id.widget_source, source);
                // widget_new is always cleared.
                views.setTextViewText(R.id.widget_new, "");

                if (data.imageBitmap != null) {
                    views.setViewVisibility(R.id.widget_image_wrapper, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_image, View.VISIBLE);
                    views.setImageViewBitmap(R.id.widget_image, data.imageBitmap);
                } else {
                    views.setViewVisibility(R.id.widget_image, View.GONE);
                    views.setViewVisibility(R.id.widget_image_wrapper, View.GONE);
                }

                if (data.faviconBitmap != null) {
                    views.setViewVisibility(R.id.widget_source_icon, View.VISIBLE);
                    views.setImageViewBitmap(R.id.widget_source_icon, data.faviconBitmap);
                } else {
                    views.setViewVisibility(R.id.widget_source_icon, View.GONE);
                }

                intent.setAction("open_details");
                // The stream extras and the item stream extras receive the same values.
                intent.putExtra("streamId", data.streamItem.streamId);
                intent.putExtra("streamType", data.streamItem.streamType);
                intent.putExtra("itemStreamId", data.streamItem.streamId);
                intent.putExtra("itemStreamType", data.streamItem.streamType);
                intent.putExtra("itemId", data.streamItem.id);

                intent.putExtra("fromWidget", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"),
                        String.valueOf(widgetId) + "/" + data.streamItem.id));

                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

                views.setOnClickPendingIntent(R.id.widget_title, pIntent);
                views.setOnClickPendingIntent(R.id.widget_text, pIntent);
                views.setOnClickPendingIntent(R.id.widget_image, pIntent);
                views.setOnClickPendingIntent(R.id.widget_background, pIntent);

                // Pushes the views to the widget; this may run several times per widget as bitmaps
                // arrive.
                manager.updateAppWidget(widgetId, views);

                // Each render re-checks whether the service can stop now.
                testForStop(false);
            }
        }

    }
}
