/*
 * Keeps the app's home-screen widgets showing the articles of their chosen stream and reacts to
 * the buttons drawn on them. Every request arrives as a started-service intent and handleIntent
 * dispatches it by action string. Content flows from updateWidgetContent(id, null) to
 * requestStreamItems, which reads StreamItemCache or asks ServiceApiStreamItem and gets the answer
 * back through widgetHandler. Then updateWidgetContent(id, items) either builds article rows whose
 * bitmaps load asynchronously and are drawn by drawWidget, or hands the items to a
 * RemoteListViewsFactory for list and stack types. The cached widget configs, the waiting lists
 * and the per-stream item summaries are shared by all these paths and by streamEvent, which
 * invalidates and redraws widgets when their stream changes.
 */
package com.fendelix.streams.widgetproviders;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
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
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.dao.WidgetDAO;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registered per stream through addWidgetIfMissing, so StreamsApplication calls streamEvent for
 * the streams that widgets show.
 */
public class WidgetService extends Service implements StreamsApplication.StreamEventCallbackInterface {
	
	/**
	 * Values of msg.what in widgetHandler; MESSAGE_STOP is accepted there but does nothing.
	 */
	private static final int MESSAGE_GOT_STREAMITEMS = 1;
	private static final int MESSAGE_GOT_BITMAP = 2;
	private static final int MESSAGE_STOP = 3;
	
	/**
	 * These four are reassigned at the start of every onStart, except widgetDAO, which is fetched
	 * only while still null.
	 */
	StreamsApplication app = null;
	ServiceApi serviceApi = null;
	WidgetDAO widgetDAO = null;
	AppWidgetManager manager;
	
	/**
	 * Returning null means clients cannot bind; the service is only ever driven through
	 * startService intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The order matters: app and widgetDAO must exist before the config cache is built from
	 * widgetDAO, and all of them before handleIntent runs. A null intent does no intent work.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		app = (StreamsApplication) getApplication();
		serviceApi = app.getServiceApi();
		// openDao is called before getDAO so the DAO holder is available when widgetDAO is read.
		if (widgetDAO == null) {
			app.openDao();
			widgetDAO = app.getDAO().widgetDAO;
		}
		manager = AppWidgetManager.getInstance(this);
		
		// Built once per service instance, so configs and offsets held in it survive between
		// intents.
		if (widgets == null)
			widgets = new WidgetUtil.WidgetConfigs(widgetDAO);
		
		if (intent != null && widgetDAO != null) {
			handleIntent(intent);
		}
	}
	
	/**
	 * In-memory config per widget id, including paging state (articleOffset, firstItemId) that the
	 * button handlers change in place.
	 */
	private WidgetUtil.WidgetConfigs widgets = null;
	/**
	 * Ids of widgets waiting for an asynchronous item load; synchronized because widgetHandler
	 * iterates it inside a synchronized block and removes matched ids.
	 */
	private List<Integer> widgetsWaitingForStreamItems = Collections.synchronizedList(new LinkedList<Integer>());
	/**
	 * The rows currently built for each widget, keyed by widget id; requestArticleData replaces a
	 * widget's entry each time, and widgetHandler fills in bitmaps on these same objects.
	 */
	private Map<Integer, List<WidgetUtil.ArticleData>> widgetsWaitingForArticleData = new HashMap<Integer, List<WidgetUtil.ArticleData>>();
	/**
	 * Item summary per stream identifier; its unreadItemCount caps how far "next" may page.
	 * Entries are dropped on stream events and refilled whenever items are delivered.
	 */
	private Map<String, WidgetUtil.StreamItemsInfo> streamItemsInfos = new HashMap<String, WidgetUtil.StreamItemsInfo>();

	/**
	 * Returns true only when the id was not cached yet. The callback is registered on every call
	 * for the widget's current stream, so after a stream switch the new stream is registered as
	 * well.
	 */
	private boolean addWidgetIfMissing(int widgetId) {
		boolean ret = false;
		if (!widgets.contains(widgetId)) {
			widgets.add(widgetId);
			ret = true;
		}
		
		WidgetConfig widgetConfig = widgets.get(widgetId);
		if (widgetConfig != null)
			app.registerStreamEventCallback(this, Stream.getIdentifier(widgetConfig.streamType, widgetConfig.streamId));
		
		return ret;
	}
	
	/**
	 * Copies layout, stream and update frequency from the stored row into the cached config under
	 * the config's lock. The offset survives unless the stream differs: cached feed 5 at offset 8
	 * with stored feed 5 keeps 8, stored feed 6 resets it to 0.
	 */
	private void updateWidgetConfig(int widgetId) {
		WidgetConfig dbWidget = widgetDAO.getWidgetConfig(widgetId);
		WidgetConfig widget = widgets.get(widgetId);
		if (widget != null && dbWidget != null) {
			synchronized (widget) {
				// reset article offset if the stream changed
				widget.setLayoutJson(dbWidget.getLayoutJson());
				if (widget.streamId != dbWidget.streamId || !widget.streamType.equals(dbWidget.streamType)) {
					widget.articleOffset = 0;
				}
				widget.streamId = dbWidget.streamId;
				widget.streamType = dbWidget.streamType;
				widget.updateFrequency = dbWidget.updateFrequency;
			}
		}
	}

	/**
	 * Each action has its own branch; only the branch matching the action string runs. The
	 * "widget_ids" extra is a string decoded by WidgetUtil.string2widgetIds.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			app.openDao();

			if (intent.getAction() != null && intent.getAction().equals("update_widgets") 
					&& intent.getExtras() != null && intent.hasExtra("widget_ids")) {
				int[] widgetIds = WidgetUtil.string2widgetIds(intent.getExtras().getString("widget_ids"));
				// For each id, a new widget is initialised and an existing one reloads its stored
				// config; then the layout is fully rebuilt, items are requested (null content) and
				// a periodic stream update may start.
				for (int i = 0; i < widgetIds.length; i++) {
					if (addWidgetIfMissing(widgetIds[i]))
						initWidget(widgetIds[i]);
					else
						updateWidgetConfig(widgetIds[i]);
					updateWidgetLayout(widgetIds[i], true);
					updateWidgetContent(widgetIds[i], null);
					updateStreamIfNecessary(widgetIds[i]);
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("delete_widgets") 
					&& intent.getExtras() != null && intent.hasExtra("widget_ids")) {
				int[] widgetIds = WidgetUtil.string2widgetIds(intent.getExtras().getString("widget_ids"));
				for (int i = 0; i < widgetIds.length; i++) {
					// Only the stored config is deleted here; the cached entry in widgets is left
					// as it is.
					widgetDAO.deleteWidgetConfig(widgetIds[i]);
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("button_next")) {
				// Zero is the "no widget id" marker used by all button actions.
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					addWidgetIfMissing(widgetId);
					if (widgets.contains(widgetId)) {
						String streamIdent = Stream.getIdentifier(widgets.get(widgetId).streamType, widgets.get(widgetId).streamId);
						
						// don't scroll out of the available rows
						int maxOffset = 0;
						WidgetUtil.StreamItemsInfo itemsInfo = streamItemsInfos.get(streamIdent);
						if (itemsInfo != null && itemsInfo.unreadItemCount > 0) {
							maxOffset = itemsInfo.unreadItemCount - widgets.get(widgetId).getNumberOfRows(false);
						}
						
						widgets.get(widgetId).articleOffset = Math.min(
								maxOffset, 
								widgets.get(widgetId).articleOffset + widgets.get(widgetId).getNumberOfRows(false));

						// Reaching the last page asks the stream for more items; the resulting
						// stream event redraws the widget through streamEvent.
						if (widgets.get(widgetId).articleOffset == maxOffset) {
							Stream stream = StreamsApplication.getStream(Stream.getIdentifier(widgets.get(widgetId).streamType, widgets.get(widgetId).streamId));
							if (stream != null)
								ServiceApiStreams.getMoreFromStream(serviceApi, stream);
						}
						
						// Passing null re-requests items, which redraws the rows at the new
						// offset.
						updateWidgetContent(widgetId, null);
					}
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("button_prev")) {
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					addWidgetIfMissing(widgetId);
					// "Prev" only acts when not on the first page and floors at 0: offset 6 with 4
					// rows goes to 2, then to 0.
					if (widgets.contains(widgetId) &&
							widgets.get(widgetId).articleOffset > 0) {
						widgets.get(widgetId).articleOffset = Math.max(0,
								widgets.get(widgetId).articleOffset - widgets.get(widgetId).getNumberOfRows(false));
						
						updateWidgetContent(widgetId, null);
					}
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("button_next_stream")) {
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					addWidgetIfMissing(widgetId);
					
					// Moves to the stream after the current one in the app's stream list; a null
					// result leaves the widget on its stream. Only the cached config is changed,
					// and the layout is rebuilt fully because the header depends on the stream.
					Streams streams = app.getStreamsAndOpenDao();;
					if (streams != null) {
						int pos = streams.getPositionByIdentifier(Stream.getIdentifier(widgets.get(widgetId).streamType, widgets.get(widgetId).streamId));
						pos++;
						Stream newStream = StreamsApplication.getStreams().get(pos);
						if (newStream != null) {
							widgets.get(widgetId).streamType = newStream.type;
							widgets.get(widgetId).streamId = newStream.id;
							
							updateWidgetLayout(widgetId, true);
							updateWidgetContent(widgetId, null);
						}
					}
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("button_prev_stream")) {
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					addWidgetIfMissing(widgetId);
					
					// Same as the next-stream branch but one position back.
					int pos = StreamsApplication.getStreams().getPositionByIdentifier(Stream.getIdentifier(widgets.get(widgetId).streamType, widgets.get(widgetId).streamId));
					pos--;
					Stream newStream = StreamsApplication.getStreams().get(pos);
					if (newStream != null) {
						widgets.get(widgetId).streamType = newStream.type;
						widgets.get(widgetId).streamId = newStream.id;
						
						updateWidgetLayout(widgetId, true);
						updateWidgetContent(widgetId, null);
					}
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("button_refresh_stream")) {
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					addWidgetIfMissing(widgetId);
					
					// A refresh is only started when the stream is not already updating; the
					// following non-full layout pass redraws the header so the refresh button's
					// alpha reflects the running update.
					WidgetConfig widgetConfig = widgets.get(widgetId);
					if (widgetConfig != null) {
						Stream stream = StreamsApplication.getStream(Stream.getIdentifier(widgetConfig.streamType, widgetConfig.streamId));
						if (stream != null && !StreamUpdater.isStreamUpdating(stream.getIdentifier())) {
							ServiceApiStreams.updateStream(serviceApi, getApplicationContext(), stream, true, true);
							updateWidgetLayout(widgetId, false);
						}
					}
					else {
						// Shown when the widget id has no config even after addWidgetIfMissing.
						Toast.makeText(WidgetService.this, "Widget Error: Widget Config not found", Toast.LENGTH_LONG).show();
					}
				}
			}
			
			if (intent.getAction() != null && intent.getAction().equals("update_widget_content")) {
				int widgetId = intent.getExtras().getInt("widget_id", 0);
				if (widgetId != 0) {
					// A widget first seen here needs its layout before any content can be shown.
					if (addWidgetIfMissing(widgetId))
						updateWidgetLayout(widgetId, true);
					if (widgets.contains(widgetId)) {
						updateWidgetContent(widgetId, null);
					}
				}
			}
			
			// Arrives through the template PendingIntent set in drawHeader, filled in per row by
			// the list or stack factory; "redirect_action" picks between opening an article and
			// loading more items.
			if (intent.getAction() != null && intent.getAction().equals("from_template_intent")) {
				String action = intent.getStringExtra("redirect_action");
				if (action != null) {
					if (action.equals("open_article")) {
						Intent i = new Intent(WidgetService.this, MainActivity.class);
						i.setAction("open_details");
						i.putExtra("streamId", intent.getLongExtra("streamId", -1));
						i.putExtra("streamType", intent.getStringExtra("streamType"));
						i.putExtra("itemStreamId", intent.getLongExtra("itemStreamId", -1));
						i.putExtra("itemStreamType", intent.getStringExtra("itemStreamType"));
						i.putExtra("itemId", intent.getLongExtra("itemId", -1));
						i.putExtra("fromWidget", true);
						// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
						// Service context; CLEAR_TASK replaces whatever task MainActivity already
						// had.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					}
					else if (action.equals("load_more")) {
						int widgetId = intent.getExtras().getInt("widget_id", 0);
						if (widgetId != 0) {
							addWidgetIfMissing(widgetId);
							Stream stream = StreamsApplication.getStream(Stream.getIdentifier(widgets.get(widgetId).streamType, widgets.get(widgetId).streamId));
							if (stream != null)
								ServiceApiStreams.getMoreFromStream(serviceApi, stream);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Config change, update and "got more" events drop the stream's cached summary and refresh
	 * every widget showing that stream; only a completed update also rebuilds the layout, which
	 * resets the refresh button's alpha in the header.
	 */
	@Override
	public void streamEvent(final int event, final String streamIdent, Object... params) {
		if (event == StreamsApplication.EVENT_STREAM_CONFIG_CHANGE ||
				event == StreamsApplication.EVENT_STREAM_UPDATED ||
				event == StreamsApplication.EVENT_STREAM_GOT_MORE) {

			streamItemsInfos.remove(streamIdent);
			
			List<Integer> w = widgets.searchByStream(streamIdent);
			for (Integer widgetId : w) {
				WidgetConfig widgetConfig = widgets.get(widgetId);
				if (widgetConfig != null) {
					if (event == StreamsApplication.EVENT_STREAM_UPDATED)
						updateWidgetLayout(widgetId, true);
					updateWidgetContent(widgetId, null);
				}
			}
		}
	}

	/**
	 * updateFrequency is in minutes and 0 disables automatic updates. The last-update time is
	 * stored per stream identifier, so widgets on the same stream share one period: with 30 the
	 * threshold is 1,800,000 ms, and an update at 10:00 blocks another until 10:30. The time is
	 * written before updateStream is called.
	 */
	private void updateStreamIfNecessary(int widgetId) {
		// only update once per update frequency period
		WidgetConfig widget = widgets.get(widgetId);
		if (widget != null && widget.streamType != null) {
			Stream stream = StreamsApplication.getStream(Stream.getIdentifier(widget.streamType, widget.streamId));
			if (stream != null) {
				long updateFrequency = widget.updateFrequency;
				if (updateFrequency != 0) { // disabled
					long lastUpdate = getSharedPreferences("widgetupdates", MODE_PRIVATE).getLong("stream_"+stream.getIdentifier()+"_last_update", 0);
					if (lastUpdate < System.currentTimeMillis() - 1000*updateFrequency*60) {
						SharedPreferences.Editor edit = getSharedPreferences("widgetupdates", MODE_PRIVATE).edit();
						edit.putLong("stream_"+stream.getIdentifier()+"_last_update", System.currentTimeMillis());
						edit.commit();
						
						ServiceApiStreams.updateStream(serviceApi, getApplicationContext(), stream, false, false);
					}
				}
			}
		}
	}
	
	/**
	 * The no-argument Handler uses the Looper of the thread that creates the service, so all
	 * replies run there; synchronized serialises the two message kinds against each other.
	 */
	Handler widgetHandler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Every waiting widget whose stream matches the delivered items is removed from the
			// list and redrawn; widgets on other streams keep waiting. updateWidgetContent with
			// non-null items does not touch this list, so the iterator stays valid.
			case MESSAGE_GOT_STREAMITEMS:
				StreamItems items = (StreamItems) msg.obj;
				if (items != null) {
					synchronized (widgetsWaitingForStreamItems) {
						Iterator<Integer> itr = widgetsWaitingForStreamItems.iterator();
						while (itr.hasNext()) {
							int widgetId = itr.next();
							WidgetConfig widgetConfig = widgets.get(widgetId);
							if (widgetConfig != null && widgetConfig.streamId == items.streamId && widgetConfig.streamType.equals(items.streamType)) {
								itr.remove();
								Stream stream = app.getStream(widgetConfig.streamId, widgetConfig.streamType);
								streamItemsInfos.put(Stream.getIdentifier(items.streamType, items.streamId), new WidgetUtil.StreamItemsInfo(items, stream));
								updateWidgetContent(widgetId, items);
							}
						}
					}
				}
				break;
				
			// One bitmap may satisfy both the image and the favicon of several rows in several
			// widgets, since it is matched by URL against every waiting entry.
			case MESSAGE_GOT_BITMAP:
				BitmapWithUrl r = (BitmapWithUrl) msg.obj;
				if (r != null) {
					synchronized (widgetsWaitingForArticleData) {
						Iterator<Map.Entry<Integer, List<WidgetUtil.ArticleData>>> itr = widgetsWaitingForArticleData.entrySet().iterator();
						while (itr.hasNext()) {
							Map.Entry<Integer, List<WidgetUtil.ArticleData>> widgetEntry = itr.next();
							boolean modified = false;
							for (WidgetUtil.ArticleData data : widgetEntry.getValue()) {
								if (data != null) {
									if (data.imageUrl != null && data.imageUrl.equals(r.url)) {
										data.imageBitmap = r.bitmap;
										data.waitingForImage = false;
										modified = true;
									}
									if (data.faviconUrl != null && data.faviconUrl.equals(r.url)) {
										data.faviconBitmap = r.bitmap;
										data.waitingForFavicon = false;
										modified = true;
									}
								}
							}
							// A widget is redrawn only once none of its rows wait for a bitmap any
							// more.
							if (modified) {
								drawWidgetIfComplete(widgetEntry.getKey());
							}
						}
					}
				}
				break;
			
			case MESSAGE_STOP:
				break;
			}
		}
	};
	
	/**
	 * Marks the widget as waiting, without duplicates, then resolves its stream. A cache hit draws
	 * at once; a miss asks ServiceApiStreamItem to deliver MESSAGE_GOT_STREAMITEMS to
	 * widgetHandler later.
	 */
	private void requestStreamItems(int widgetId) {
		WidgetConfig widgetConfig = widgets.get(widgetId);
		if (widgetConfig != null) {
			if (!widgetsWaitingForStreamItems.contains(widgetId))
				widgetsWaitingForStreamItems.add(widgetId);
			Stream stream = app.getStream(widgetConfig.streamId, widgetConfig.streamType);
			// The stored id may be stale, so a stream with the stored name is tried; if one is
			// found, the config is pointed at it and saved.
			if (stream == null) {
				// stream might no longer exist, check if stream with same name exists
				stream = StreamsApplication.getStreams().getByName(widgetConfig.getStreamName());
				if (stream == null) {
					// no matching stream, show an empty list
					StreamItems items = new StreamItems("feed", 0, new LinkedList<StreamItem>());
					streamItemsInfos.put(Stream.getIdentifier(items.streamType, items.streamId), new WidgetUtil.StreamItemsInfo(items, null));
					updateWidgetContent(widgetId, items);
					return;
				}
				// correct streamId/streamType
				widgetConfig.streamId = stream.id;
				widgetConfig.streamType = stream.type;
				widgetDAO.putWidgetConfig(widgetConfig);
			}
			
			// Keeps the stored stream name current so the name lookup above still works after a
			// rename.
			if (!stream.getVisibleTitleWithoutTranslation().equals(widgetConfig.getStreamName())) {
				// stream name has been changed, store the new one
				widgetConfig.setStreamName(stream.getVisibleTitleWithoutTranslation()); 
				widgetDAO.putWidgetConfig(widgetConfig);
			}
			
			StreamItems items = StreamItemCache.get(stream);
			if (items != null) {
				streamItemsInfos.put(Stream.getIdentifier(items.streamType, items.streamId), new WidgetUtil.StreamItemsInfo(items, stream));
				updateWidgetContent(widgetId, items);
			}
			else {
				if (stream != null) {
					ServiceApiStreamItem.getItems(serviceApi, widgetHandler.obtainMessage(MESSAGE_GOT_STREAMITEMS), stream, false);
				}
			}
		}
	}
	
	/**
	 * Chooses the init path by widget type; list and stack types take one path, all other types
	 * the other.
	 */
	private void initWidget(int widgetId) {
		WidgetConfig widget = widgets.get(widgetId);
		if (widget != null) {
			if (widget.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST ||
					widget.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK)
				initHoneycombWidget(widgetId);
			else
				initEclairWidget(widgetId);
		}
	}
	
	/**
	 * The full flag only matters for list and stack types; other types redraw through drawWidget
	 * with no rows.
	 */
	private void updateWidgetLayout(int widgetId, boolean full) {
		WidgetConfig widget = widgets.get(widgetId);
		if (widget != null) {
			if (widget.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST ||
					widget.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK)
				updateHoneycombWidgetLayout(widgetId, full);
			else
				updateEclairWidgetLayout(widgetId);
		}
	}
	
	/**
	 * With null items this only starts a request, and the method is called again with the items.
	 * With items, read articles are filtered by the setting; when the first filtered item id
	 * changes the widget jumps back to offset 0.
	 */
	private void updateWidgetContent(int widgetId, StreamItems streamItems) {
		WidgetConfig widget = widgets.get(widgetId);
		if (widget != null) {
			Stream stream = app.getStream(widget.streamId, widget.streamType);
			if (streamItems == null) {
				requestStreamItems(widgetId);
			}
			else {
				streamItems = streamItems.getFilteredItems(stream, Settings.hideReadArticles(), true);
				if (streamItems != null && streamItems.size() > 0 && streamItems.getAt(0).id != widget.firstItemId) {
					widget.firstItemId = streamItems.getAt(0).id;
					widget.articleOffset = 0; // reset article offset on new articles
					
					// if there are too few items, call get more
					if (stream != null && 
							(widget.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST || widget.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) &&
							streamItems.size() < 20)
						ServiceApiStreams.getMoreFromStream(serviceApi, stream);
				}
				
				// Row-based types build their rows here and stack and list types feed their
				// factory below.
				if (widget.getType() == WidgetConfig.TYPE_LIST_4x1 || 
						widget.getType() == WidgetConfig.TYPE_LIST_4x2 || 
						widget.getType() == WidgetConfig.TYPE_LIST_4x3 || 
						widget.getType() == WidgetConfig.TYPE_LIST_4x4 || 
						widget.getType() == WidgetConfig.TYPE_LIST_2x2 || 
						widget.getType() == WidgetConfig.TYPE_SINGLE_CARD) {
					requestArticleData(widgetId, streamItems);
				}
				
				if (widget.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST || 
						widget.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) {
					updateHoneycombWidgetContent(widgetId, streamItems);
				}
			}
		}
	}
	
	
	
	
	private void initHoneycombWidget(int widgetId) {
		
	}
	
	/**
	 * Collection views in RemoteViews need firmware 11 or later; below that nothing is drawn.
	 */
	private void updateHoneycombWidgetLayout(int widgetId, boolean full) {
		if (Settings.firmwareVersion >= 11) {
			WidgetConfig widget = widgets.get(widgetId);
			if (widget != null) {
				Stream stream = app.getStream(widget.streamId, widget.streamType);
				if (stream != null) {
					Intent intent = new Intent(WidgetService.this, RemoteListViewService.class); 
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					intent.putExtra("text_color", widget.getTextColor());
					intent.putExtra("text_resize", widget.getFontSizeScale());
					intent.putExtra("widget_type", widget.getType());
					// Intents that differ only in extras compare as equal, so the URI form of the
					// intent plus a timestamp is used as data to give each widget and each pass
					// its own adapter intent.
					intent.setData(Uri.withAppendedPath(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)), "" + System.currentTimeMillis()));
					
					RemoteViews views;
					if (widget.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST) {
						views = new RemoteViews(getPackageName(), R.layout.stream_widget_layout_hc_list);
						// For the list type the adapter is attached only on a full pass; the stack
						// type always attaches it.
						if (full)
							views.setRemoteAdapter(widgetId, R.id.widget_listview, intent);
						views.setEmptyView(R.id.widget_listview, R.id.widget_empty_item);
					}
					else if (widget.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) {
						views = new RemoteViews(getPackageName(), R.layout.stream_widget_layout_hc_stack);
						views.setRemoteAdapter(widgetId, R.id.widget_stackview, intent);
						views.setEmptyView(R.id.widget_stackview, R.id.widget_empty_item);
					}
					else
						return;
					
					drawBackground(widgetId, widget, views);
					drawHeader(widgetId, widget, stream, views);

					manager.updateAppWidget(widgetId, views);
				}
			}
		}
	}
	
	/**
	 * totalCardCount is taken before filtering, and the factory is told whether that unfiltered
	 * count is under 100. The notify call makes the host ask the factory for its data again.
	 */
	private void updateHoneycombWidgetContent(int widgetId, StreamItems streamItems) {
		if (Settings.firmwareVersion >= 11) {
			WidgetConfig widgetConfig = widgets.get(widgetId);
			if (widgetConfig != null) {
				int totalCardCount = streamItems.size();
				Stream stream = app.getStream(widgetConfig.streamId, widgetConfig.streamType);
				streamItems = streamItems.getFilteredItems(stream, Settings.hideReadArticles(), true);
				RemoteListViewsFactory factory = WidgetUtilHoneycomb.getViewsFactory(widgetId);
				if (factory != null) {
					factory.setStreamItems(stream, streamItems, totalCardCount < 100);
					if (widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST) {
						manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_listview);
					}
					else if (widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) {
						manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_stackview);
					}
				}
			}
		}
	}
	
	
	
	
	private void initEclairWidget(int widgetId) {
		
	}
	
	private void updateEclairWidgetLayout(int widgetId) {
		drawWidget(widgetId, null);
	}
	
	
	
	
	

	/**
	 * Starts bitmap loads for every row, each with its own pair of fresh messages, and returns
	 * true if any row reported that it waits for data.
	 */
	private boolean requestArticleData(List<WidgetUtil.ArticleData> articlesData) {
		boolean waitForData = false;
		for (WidgetUtil.ArticleData articleData : articlesData) {
			if (articleData.loadImages(serviceApi, widgetHandler.obtainMessage(MESSAGE_GOT_BITMAP), widgetHandler.obtainMessage(MESSAGE_GOT_BITMAP)))
				waitForData = true;
		}
		
		return waitForData;
	}
	/**
	 * Skips the first articleOffset non-null items and keeps up to limit rows. Example: offset 4,
	 * limit 4 and twelve items: positions 0 to 3 are skipped, 4 to 7 are kept, and the loop stops
	 * at the ninth shown candidate.
	 */
	private void requestArticleData(int widgetId, StreamItems streamItems) {
		WidgetConfig widgetConfig = widgets.get(widgetId);
		
		// An empty list still redraws so old rows disappear.
		if (streamItems.size() == 0) {
			drawWidget(widgetId, null); // draw empty
			return;
		}
		
		Stream stream = app.getStream(widgetConfig.streamId, widgetConfig.streamType);

		List<WidgetUtil.ArticleData> articlesData = new LinkedList<WidgetUtil.ArticleData>();
		// Landscape on a phone may give a different row count than portrait or tablet.
		final int limit = widgetConfig.getNumberOfRows(MiscUtil.isLandscape(WidgetService.this) && !Settings.tablet);
		int itemPos = -1;
		int showCount = 0;
		for (int i = 0; i < streamItems.size(); i++) {
			StreamItem item = streamItems.getAt(i);
			if (item != null) {
				itemPos++;
				if (itemPos < widgetConfig.articleOffset) {
					// don't show first n stream items depending on offset
					continue;
				}
				showCount++;
				if (showCount > limit)
					break;

				WidgetUtil.ArticleData articleData = WidgetUtil.ArticleData.fromStreamItem(item, stream, widgetConfig.getType());
				// The 2x2 type shows no article image, so no image is loaded for it.
				if (widgets.get(widgetId).getType() == WidgetConfig.TYPE_LIST_2x2)
					articleData.imageUrl = null;
				articlesData.add(articleData);
			}
		}
		
		// The entry is stored before loads start so widgetHandler can find it; either way the
		// widget is drawn now, and drawn again when all bitmaps have arrived.
		if (articlesData.size() > 0) {
			widgetsWaitingForArticleData.put(widgetId, articlesData);
			if (requestArticleData(articlesData))
				drawWidget(widgetId, articlesData);
			else
				drawWidget(widgetId, articlesData);
		}
	}
	
	/**
	 * Redraws from the stored rows only when no row waits for an image or a favicon.
	 */
	private void drawWidgetIfComplete(int widgetId) {
		List<WidgetUtil.ArticleData> articlesData = widgetsWaitingForArticleData.get(widgetId);
		if (articlesData != null) {
			boolean complete = true;
			for (WidgetUtil.ArticleData data : articlesData) {
				if (data.waitingForImage || data.waitingForFavicon)
					complete = false;
			}
			
			if (complete)
				drawWidget(widgetId, articlesData);
		}
	}
	
	/**
	 * Builds the whole widget view for row-based types: background, header, rows, then article and
	 * stream navigation, and pushes it in one updateAppWidget call. A missing stream is replaced
	 * by an empty placeholder so the header can still be drawn.
	 */
	private void drawWidget(int widgetId, List<WidgetUtil.ArticleData> articlesData) {
		WidgetConfig widgetConfig = widgets.get(widgetId);
		if (widgetConfig != null) {
			Stream stream = app.getStream(widgetConfig.streamId, widgetConfig.streamType);
			if (stream == null)
				stream = new Stream(0, "feed", "");
			
			RemoteViews views;
			if (widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD)
				views = new RemoteViews(getPackageName(), R.layout.stream_widget_layout_single_card);
			else
				views = new RemoteViews(getPackageName(), R.layout.stream_widget_layout_4xn);
			
			drawBackground(widgetId, widgetConfig, views);
			drawHeader(widgetId, widgetConfig, stream, views);

			// Black text pairs with a faint white tint for the arrow icons; "white" text pairs
			// with light grey icons.
			int textColor = 0xff000000;
			int bitmapColor = 0x33ffffff;
			if (widgetConfig.getTextColor().equals("white")) {
				textColor = 0xffffffff;
				bitmapColor = 0xffcccccc;
			}
			
			// content
			views.removeAllViews(R.id.widget_rows);
			
			if (articlesData != null) {
				for (WidgetUtil.ArticleData articleData : articlesData) {
					RemoteViews rowViews;
					if (widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD)
						rowViews = WidgetUtil.drawRow(WidgetService.this, widgetId, articleData, R.layout.stream_widget_card_eclair, textColor, widgetConfig.getFontSizeScale());
					else
						rowViews = WidgetUtil.drawRow(WidgetService.this, widgetId, articleData, R.layout.stream_widget_row, textColor, widgetConfig.getFontSizeScale());
					
					// content
					Intent i = new Intent(WidgetService.this, MainActivity.class);
					i.setAction("open_details");
					i.putExtra("streamId", articleData.streamItem.streamId);
					i.putExtra("streamType", articleData.streamItem.streamType);
					i.putExtra("itemStreamId", articleData.streamItem.streamId);
					i.putExtra("itemStreamType", articleData.streamItem.streamType);
					i.putExtra("itemId", articleData.streamItem.id);
					i.putExtra("fromWidget", true);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// PendingIntents that differ only in extras are treated as one, so the data
					// URI carries widget id and item id to keep each row's click target distinct.
					i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), "" + widgetId + "/" + articleData.streamItem.id));
					PendingIntent p = PendingIntent.getActivity(WidgetService.this, 0, i, 0);

					rowViews.setOnClickPendingIntent(R.id.widget_title, p);
					if (widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD) {
						rowViews.setOnClickPendingIntent(R.id.widget_text_top, p);
						rowViews.setOnClickPendingIntent(R.id.widget_text_bottom, p);
					}
					else
						rowViews.setOnClickPendingIntent(R.id.widget_text, p);
					rowViews.setOnClickPendingIntent(R.id.widget_image, p);
					views.addView(R.id.widget_rows, rowViews);
				}
			}
			
			// The page limit is computed as in the "next" handler. At the last page the next
			// button is hidden on the single card or drawn at alpha 100 instead of 255; at offset
			// 0 the previous button is treated the same way.
			if (widgetConfig.hasArticleNavigation()) {
				// don't scroll out of the available rows
				int maxOffset = 0;
				WidgetUtil.StreamItemsInfo itemsInfo = streamItemsInfos.get(stream.getIdentifier());
				if (itemsInfo != null && itemsInfo.unreadItemCount > 0) {
					maxOffset = itemsInfo.unreadItemCount - widgets.get(widgetId).getNumberOfRows(false);
				}
				
				if (widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD) {
					views.setViewVisibility(R.id.widget_button_next, widgetConfig.articleOffset >= maxOffset ? View.GONE : View.VISIBLE);
				}
				else
					views.setImageViewBitmap(R.id.widget_button_next, WidgetUtil.changeBitmapColor(WidgetService.this, R.drawable.down, bitmapColor, widgetConfig.articleOffset >= maxOffset ? 100 : 255));
				Intent i = new Intent(WidgetService.this, WidgetService.class);
				i.setAction("button_next");
				i.putExtra("widget_id", widgetId);
				// The timestamp makes each button PendingIntent distinct across redraws.
				i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/next_button/"+System.currentTimeMillis()));
				views.setOnClickPendingIntent(R.id.widget_button_next, PendingIntent.getService(WidgetService.this, 0, i, 0));
				
				if (widgetConfig.getType() == WidgetConfig.TYPE_SINGLE_CARD) {
					views.setViewVisibility(R.id.widget_button_prev, widgetConfig.articleOffset == 0 ? View.GONE : View.VISIBLE);
				}
				else
					views.setImageViewBitmap(R.id.widget_button_prev, WidgetUtil.changeBitmapColor(WidgetService.this, R.drawable.up, bitmapColor, widgetConfig.articleOffset == 0 ? 100 : 255));
				// The previous button only gets a click target when there is an earlier page.
				if (widgetConfig.articleOffset > 0) {
					i = new Intent(WidgetService.this, WidgetService.class);
					i.setAction("button_prev");
					i.putExtra("widget_id", widgetId);
					i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/prev_button/"+System.currentTimeMillis()));
					views.setOnClickPendingIntent(R.id.widget_button_prev, PendingIntent.getService(WidgetService.this, 0, i, 0));
				}
			}


			// The stream arrows are dimmed at the ends of the app's stream list, using a tint
			// derived from the stream's title colour.
			if (widgetConfig.hasStreamNavigation()) {
				int streamPos = StreamsApplication.getStreams().getPositionByIdentifier(stream.getIdentifier());
				views.setImageViewBitmap(R.id.widget_button_next_stream, WidgetUtil.changeBitmapColor(WidgetService.this, R.drawable.down, 
						UiUtil.getColorForAssetsOnStreamTitles(stream.getPrefsTitleColor(), 1), streamPos + 1 >= StreamsApplication.getStreams().size() ? 100 : 255));
				Intent i = new Intent(WidgetService.this, WidgetService.class);
				i.setAction("button_next_stream");
				i.putExtra("widget_id", widgetId);
				i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/next_stream_button/"+System.currentTimeMillis()));
				views.setOnClickPendingIntent(R.id.widget_button_next_stream, PendingIntent.getService(WidgetService.this, 0, i, 0));
				
				views.setImageViewBitmap(R.id.widget_button_prev_stream, WidgetUtil.changeBitmapColor(WidgetService.this, R.drawable.up, 
						UiUtil.getColorForAssetsOnStreamTitles(stream.getPrefsTitleColor(), 1), streamPos == 0 ? 100 : 255));
				i = new Intent(WidgetService.this, WidgetService.class);
				i.setAction("button_prev_stream");
				i.putExtra("widget_id", widgetId);
				i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/prev_stream_button/"+System.currentTimeMillis()));
				views.setOnClickPendingIntent(R.id.widget_button_prev_stream, PendingIntent.getService(WidgetService.this, 0, i, 0));
			}


			manager.updateAppWidget(widgetId, views);
		}
	}
	
	/**
	 * "none" puts a blank 1x1 bitmap in the background view; the other values pick a drawable.
	 * Transparency runs as a percentage: 40 gives alpha 255 - 102 = 153.
	 */
	private void drawBackground(int widgetId, WidgetConfig widgetConfig, RemoteViews views) {
		// background
		if (widgetConfig.getBackgroundColor().equals("none")) {
			Bitmap backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
			views.setImageViewBitmap(R.id.widget_background, backgroundBitmap);
		}
		else {
			if (widgetConfig.getBackgroundColor().equals("white"))
				views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_white);
			else if (widgetConfig.getBackgroundColor().equals("plainwhite"))
				views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_plainwhite);
			else if (widgetConfig.getBackgroundColor().equals("plainblack"))
				views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_plainblack);
			else
				views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_black);

			// setAlpha through setInt is only applied on firmware 8 or later.
			if (Settings.firmwareVersion >= 8) {
				views.setInt(R.id.widget_background, "setAlpha",
						255 - (int)(widgetConfig.getBackgroundTransparency() * 2.55));
			}
		}
	}
	
	/**
	 * For list and stack types the row click template is set first: on the lock screen (detectable
	 * from firmware 16) it opens MainActivity directly, otherwise it returns to this service as
	 * "from_template_intent". Then the title area is drawn by title layout.
	 */
	private void drawHeader(int widgetId, WidgetConfig widgetConfig, Stream stream, RemoteViews views) {
		if (widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST || 
				widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) {

			boolean isKeyguard = false;
			if (Settings.firmwareVersion >= 16)
				isKeyguard = manager.getAppWidgetOptions(widgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;

			// Prints to standard output on every header draw.
			System.out.println("widgettest: is lockscreen widget: " + isKeyguard);
			Intent i = new Intent(WidgetService.this, isKeyguard ? MainActivity.class : WidgetService.class);
			i.setAction(isKeyguard ? "open_details" : "from_template_intent");
			i.putExtra("fromWidget", true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId + "/"));
			PendingIntent p;
			if (isKeyguard)
				p = PendingIntent.getActivity(WidgetService.this, 0, i, 0);
			else
				p = PendingIntent.getService(WidgetService.this, 0, i, 0);
			if (widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_LIST)
				views.setPendingIntentTemplate(R.id.widget_listview, p);
			else if (widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK)
				views.setPendingIntentTemplate(R.id.widget_stackview, p);
		}

		// title section
		if (widgetConfig.getTitleLayout().equals("invisible")) {
			views.setViewVisibility(R.id.widget_title_wrapper, View.GONE);
		}
		else {
			views.setViewVisibility(R.id.widget_title_wrapper, View.VISIBLE);
			if (Settings.firmwareVersion >= 8) {
				// Colour filters are cleared first so the branches below only set them where a
				// tint is wanted.
				views.setInt(R.id.widget_button_refresh, "setColorFilter", 0);
				views.setInt(R.id.widget_button_prefs, "setColorFilter", 0);
				views.setInt(R.id.widget_fendelix_logo, "setColorFilter", 0);
			}
			
			// "nobackground" and "simple" drop the title bar and its bottom line; with black text
			// the refresh and prefs icons are tinted dark grey.
			if (widgetConfig.getTitleLayout().equals("nobackground") || widgetConfig.getTitleLayout().equals("simple")) {
				views.setViewVisibility(R.id.widget_title_background, View.GONE);
				views.setViewVisibility(R.id.widget_header_bottom_line, View.GONE);
				if (widgetConfig.getTextColor().equals("black") && Settings.firmwareVersion >= 8) {
					views.setInt(R.id.widget_button_refresh, "setColorFilter", 0xff333333);
					views.setInt(R.id.widget_button_prefs, "setColorFilter", 0xff333333);
				}
			}
			else {
				views.setViewVisibility(R.id.widget_title_background, View.VISIBLE);

				// A two-pixel vertical gradient for the title bar. Transparency 40 gives
				// (int)(102.4) = 102, alpha 153, so the top pixel is 0x99494949 and the bottom
				// 0x99161616.
				Bitmap background = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_4444);
				background.setPixel(0, 0, 0x01000000 * (255 - Math.min(255, (int) (widgetConfig.getBackgroundTransparency() * 2.56))) + 0x00494949);
				background.setPixel(0, 1, 0x01000000 * (255 - Math.min(255, (int) (widgetConfig.getBackgroundTransparency() * 2.56))) + 0x00161616);
				views.setImageViewBitmap(R.id.widget_title_background, background);
				views.setViewVisibility(R.id.widget_header_bottom_line, View.VISIBLE);
				
				Bitmap lineBackground = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
				// The bottom line uses a slightly stronger reduction: transparency 40 gives
				// (int)(103.0) = 103, alpha 152, so 0x98454545; the max and min keep the alpha
				// within 0 to 255.
				lineBackground.setPixel(0, 0, 0x01000000 * Math.max(0, 255 - Math.min(255, (int) ((widgetConfig.getBackgroundTransparency() * 2.55) + 1.0))) + 0x00454545);
				views.setImageViewBitmap(R.id.widget_header_bottom_line, lineBackground);
			}

			// "simple" shows the stream title as text instead of the logo; white text is forced
			// for the stack type.
			if (widgetConfig.getTitleLayout().equals("simple")) {
				views.setViewVisibility(R.id.widget_fendelix_logo, View.GONE);
				views.setViewVisibility(R.id.widget_title, View.VISIBLE);
				views.setTextViewText(R.id.widget_title, stream.getVisibleTitle(this));
				views.setTextColor(R.id.widget_title, (widgetConfig.getTextColor().equals("white") || widgetConfig.getType() == WidgetConfig.TYPE_HONEYCOMB_STACK) ? 0xffffffff : 0xff000000);
			}
			else {
				views.setViewVisibility(R.id.widget_fendelix_logo, View.VISIBLE);
				views.setViewVisibility(R.id.widget_title, View.GONE);
				if (Settings.firmwareVersion >= 8) {
					// The "background" layout leaves the logo untinted; black text gets a dark
					// tint except in "monochrome", which gets light grey like white text.
					if (!widgetConfig.getTitleLayout().equals("background")) {
						if (widgetConfig.getTextColor().equals("black") && !widgetConfig.getTitleLayout().equals("monochrome")) {
							views.setInt(R.id.widget_fendelix_logo, "setColorFilter", 0xff333333);
						}
						else {
							views.setInt(R.id.widget_fendelix_logo, "setColorFilter", 0xffeeeeee);
						}
					}
				}
			}
			
			// The refresh button is faded while its stream is updating, which is why a refresh
			// redraws the layout right after starting.
			if (Settings.firmwareVersion >= 8 && stream != null) { 
				if (StreamUpdater.isStreamUpdating(stream.getIdentifier()))
					views.setInt(R.id.widget_button_refresh, "setAlpha", 90);
				else
					views.setInt(R.id.widget_button_refresh, "setAlpha", 255);
			}

			// prefs button
			Intent i = WidgetConfigActivity.createIntent(WidgetService.this, widgetId);
			i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/prefs_button/"));
			views.setOnClickPendingIntent(R.id.widget_button_prefs, PendingIntent.getActivity(WidgetService.this, 0, i, 0));

			// refresh button
			i = new Intent(WidgetService.this, WidgetService.class);
			i.setAction("button_refresh_stream");
			i.putExtra("widget_id", widgetId);
			i.setData(Uri.withAppendedPath(Uri.parse("streamwidget://widget/id/"), widgetId+"/refresh_stream_button/"+System.currentTimeMillis()));
			views.setOnClickPendingIntent(R.id.widget_button_refresh, PendingIntent.getService(WidgetService.this, 0, i, 0));

			// logo button
			i = new Intent(WidgetService.this, MainActivity.class);
			// The logo and the title text both open MainActivity.
			views.setOnClickPendingIntent(R.id.widget_fendelix_logo, PendingIntent.getActivity(WidgetService.this, 0, i, 0));
			views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(WidgetService.this, 0, i, 0));
		}
	}
	
	/**
	 * Builds the intent that the "update_widget_content" branch of handleIntent handles, for
	 * callers outside this service.
	 */
	public static Intent createIntentUpdateWidgetContent(Context context, int widgetId) {
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("update_widget_content");
		i.putExtra("widget_id", widgetId);
		return i;
	}
	
}
