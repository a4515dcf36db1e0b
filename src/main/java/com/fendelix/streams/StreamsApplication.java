/*
 * Holds process-wide app state and passes events out to screens and to per-stream listeners.
 * onCreate sets up Settings, checks storage, runs first-start or upgrade steps and sizes the
 * bitmap cache from the device memory class. Activities register themselves into a weak map with a
 * flag, and a weak reference tracks the top one, so broadcasts reach only screens flagged true
 * while toasts go to the top screen. Stream data loads lazily from the DAO into one static Streams
 * object that static and instance lookups share. Listeners are keyed by stream identifier, or by
 * null for all streams, and receive events through fireStreamCallbacks.
 */
package com.fendelix.streams;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.dao.DAO;
import com.fendelix.streams.model.NotificationBarStatus;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.util.FileUtil;
import com.fendelix.streams.util.KeyValueStore;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.ReferrerParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class StreamsApplication extends Application
{
	/**
	 * Result codes passed as resultCode to the activity hooks and as the first callback parameter
	 * of stream-updated events.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_ERROR_UNKNOWN = 1;
	public final static int RESULT_ERROR_STREAM_LIMIT_REACHED = 2;
    public final static int RESULT_ERROR_NO_RESULTS = 3;
    public final static int RESULT_ERROR_TIMEOUT = 4;
	public final static int RESULT_ERROR_SERVER = 5;
	public final static int RESULT_ERROR_NOINTERNET = 6;
    public final static int RESULT_ERROR_NOARTICLES = 7;
    public final static int RESULT_ERROR_USERACCOUNTS_INVALID_LOGIN = 8;
    public final static int RESULT_ERROR_STREAM_ALREADY_EXITS = 9;
    public final static int RESULT_ERROR_STREAM_DOESNT_EXITS = 10;
	
	/**
	 * Event codes passed as the what argument of StreamEventCallbackInterface.streamEvent; no
	 * constant here uses 4.
	 */
	public final static int EVENT_STREAM_UPDATING = 1;
	public final static int EVENT_STREAM_UPDATED = 2;
	public final static int EVENT_STREAM_GOT_MORE = 3;
	public final static int EVENT_STREAM_CONFIG_CHANGE = 5;
    public final static int EVENT_STREAM_ADDED = 6;
	public final static int EVENT_STREAM_DELETED = 7;
	public final static int EVENT_STREAM_RETURN_FROM_DETAILS = 8;
	public final static int EVENT_ITEM_READ = 9;
	public final static int EVENT_STREAM_TITLE_CHANGE = 10;
	public final static int EVENT_ITEM_BOOKMARKED = 11;
	public final static int EVENT_DETAILS_CONFIG_CHANGE = 12;
    public final static int EVENT_THEME_CHANGE = 13;

    /**
     * Values set from MiscUtil.getSDCardStatus in updateCardStatus; isSdCardUseable accepts only
     * CARD_STATUS_OKAY.
     */
    public final static int CARD_STATUS_UNKNOWN = 0;
    public final static int CARD_STATUS_MISSING = 1;
    public final static int CARD_STATUS_READONLY = 2;
    public final static int CARD_STATUS_FULL = 3;
    public final static int CARD_STATUS_OKAY = 4;

    /**
     * Static, so every caller shares one DAO: openDao creates it, onTerminate closes it, and the
     * lazy stream list cannot load until it exists.
     */
    private static DAO dao;

    /**
     * Keys are weak, so a screen that is gone can be collected without unregistering; the value is
     * true while registered and false after unregisterActivity, and only true entries get
     * broadcasts.
     */
    private static WeakHashMap<AbstractBaseActivity, Boolean> activities = new WeakHashMap<AbstractBaseActivity, Boolean>();
    /**
     * Weak as well, so holding the top screen does not keep it alive; getTopActivity returns null
     * once it is collected or cleared.
     */
    private static WeakReference<AbstractBaseActivity> topActivity = null;

    private static ServiceApi serviceApi = null;
    private static GoogleAnalyticsTracker googleTracker = null;

    public static boolean alarmsSet = false;
    public static JSONObject newAppVersionAvailable = null;
    public static ReferrerParser referrerParser = null;
    public static JSONObject globalConfig = null;

    private Settings settings;

    private boolean hasUpdated = false;
    public long lastScrollTimestamp = 0;
    public long socialStreamsIdCounter = -10000;
    /**
     * Zero means the lowest id has not yet been read from the DAO; see getNewStreamId.
     */
    private long lowestStreamId = 0;

    public int cardStatus = CARD_STATUS_UNKNOWN;
    public long cardMbFree = 0;

    private static Streams streams = null;

    /**
     * Maps a stream identifier to a weak set of listeners; the null key holds listeners that want
     * events for every stream.
     */
    private static Map<String, WeakHashMap<StreamEventCallbackInterface, Boolean>> streamEventCallbacks = new HashMap<String, WeakHashMap<StreamEventCallbackInterface, Boolean>>(20);

    @Override
    public void onCreate()
    {
        super.onCreate();
        settings = new Settings(getApplicationContext());
        // URLBuilder reads this shared Settings instance, so it must be set before any URL is
        // built.
        URLBuilder.settings = settings;

        if (cardStatus == CARD_STATUS_UNKNOWN)
            updateCardStatus();

        // Zero recorded starts is treated as a first launch: stale databases under the cache path
        // are removed and widget providers are trimmed by API level.
        if (Settings.getAppStarts() == 0)
        {
            FileUtil.deleteDir(new File(Settings.cachePath + "databases/"));

            // At API 13 and above the four sized widget providers are disabled; below 11 the stack
            // provider is disabled; 11 and 12 keep all enabled. The flag 1 is
            // PackageManager.DONT_KILL_APP, so the running process survives the change.
            if (Settings.firmwareVersion >= 13)
            {
                getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".widgetproviders.WidgetProvider4x1"), android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".widgetproviders.WidgetProvider2x2"), android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".widgetproviders.WidgetProvider4x3"), android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".widgetproviders.WidgetProvider4x4"), android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
            }
            else if (Settings.firmwareVersion < 11)
            {
                getApplicationContext().getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".widgetproviders.WidgetProviderStack"), android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
            }

            ServiceApiAnalytics.googleTrackEvent("firstappstart", "started", UserPrefs.getSystemLocale().toString(), 1); // for the stats
            // Storing the current version here makes the upgrade branch below skip on the next
            // start.
            Settings.setValue("app_version", "2.5.0");
        }
        else
        {
            // A missing key reads as "1.0.0", so an install that never stored a version is treated
            // as older and migrated.
            String lastAppVersion = Settings.prefs.getString("app_version", "1.0.0");
            if (!lastAppVersion.equals("2.5.0"))
            {
                    // A result of -1 means the stored version is older; the old font settings are
                    // then copied into the new keys, with the card text size saved as "s" plus the
                    // old value, e.g. 14 becomes "s14".
                    if (MiscUtil.compareAppVersions(lastAppVersion, "2.5.0") == -1)
                    {
                        if (MiscUtil.compareAppVersions(lastAppVersion, "2.5.0") == -1)
                        {
                            UserPrefs.setTextFontType(UserPrefs.getTextFontTypeOldAndReallyDeprecated());
                            UserPrefs.setCardTextFontType(2);
                            Settings.setValue("cardTextSize2", "s" + UserPrefs.getCardTextSizeOldAndReallyDeprecated());
                        }
                        // The version is written only on this older path, so a stored version that
                        // is not older stays as it is.
                        Settings.setValue("app_version", "2.5.0");
                    }
            }
        }

        KeyValueStore.setApp(this);

        // Memory class is in megabytes and the bitmap cache gets one sixteenth of it, e.g. 32
        // gives 32*1024*1024/16 = 2,097,152 bytes.
        int memClass = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        ImageCache.initBitmapCache((1024*1024 * memClass) / 16);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // The DAO exists only if something opened it, so the null check keeps shutdown from
        // failing when none did.
        if (dao != null)
        {
            dao.close();
        }
    }

    public void openDao()
    {
        if (dao == null)
        {
            dao = new DAO(getApplicationContext());
        }
    }

    /**
     * Created once on first call with IP anonymizing and a session bound to the given context;
     * later calls return the same tracker and ignore their context.
     */
    public static GoogleAnalyticsTracker getGoogleAnalyticsTracker(Context appContext)
    {
        if (googleTracker == null)
        {
            googleTracker = GoogleAnalyticsTracker.getInstance();
            googleTracker.setAnonymizeIp(true);
            googleTracker.startNewSession("UA-XXXXXXXX-X", appContext);
        }
        return googleTracker;
    }

    /**
     * Marks the screen registered and on top, trims the bitmap cache and reports the screen count
     * to the service; the count includes entries flagged false.
     */
    public void registerActivity(AbstractBaseActivity activity)
    {
        synchronized(activities)
        {
            activities.put(activity, true);
        }
        topActivity = new WeakReference<AbstractBaseActivity>(activity);
        ImageCache.cleanupBitmapCache();
        // topActivity was just set, so the first argument is true here.
        getServiceApi().setActivityCount(topActivity != null, activities.size());
    }

    public static AbstractBaseActivity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }

    /**
     * Keeps the entry but flags it false, so broadcasts skip it while the count still includes it
     * until the key is collected or fireSuicide removes it; a screen never registered is not
     * added.
     */
    public void unregisterActivity(AbstractBaseActivity activity)
    {
        synchronized(activities)
        {
            if (activities.containsKey(activity))
                activities.put(activity, false);
            if (getTopActivity() == activity)
                topActivity = null;
            getServiceApi().setActivityCount(topActivity != null, activities.size());
        }
    }

    /**
     * Clears the top reference only if this screen holds it; the registration flag stays true, so
     * the screen still receives broadcasts.
     */
    public void activityInvisible(AbstractBaseActivity activity)
    {
        if (getTopActivity() == activity)
            topActivity = null;
        getServiceApi().setActivityCount(topActivity != null, activities.size());
    }

    public boolean isActivityOnTop(AbstractBaseActivity activity)
    {
        return (activity == getTopActivity());
    }

    public Settings getSettings()
    {
        return settings;
    }

    /**
     * Every call opens the DAO on first use, so callers always get a non-null DAO whatever flag
     * they pass.
     */
    public DAO getDAO(boolean open)
    {
        if (dao == null) openDao();
        return dao;
    }


    public DAO getDAO()
    {
        return getDAO(false);
    }

    /**
     * Created lazily with this Application; being static, the same ServiceApi serves all later
     * calls.
     */
    public ServiceApi getServiceApi()
    {
        if (serviceApi == null)
        {
            serviceApi = new ServiceApi(this);
        }
        return serviceApi;
    }

    public boolean hasUpdated()
    {
        return hasUpdated;
    }

    public void setHasUpdated(boolean hasUpdated)
    {
        this.hasUpdated = hasUpdated;
    }

    public boolean isSdCardUseable()
    {
        return cardStatus == CARD_STATUS_OKAY;
    }

    /**
     * Detects the cache path first if it has not been found, then refreshes status and free
     * megabytes and logs them.
     */
    public void updateCardStatus()
    {
        if (!Settings.cacheFound) Settings.detectCachePath(this);
        cardStatus = MiscUtil.getSDCardStatus();
        cardMbFree = MiscUtil.getFreeSpaceOnSDCard();
        System.out.println("Mercator: SD card path: " + Settings.cachePath + "; status: " + cardStatus + "; mb free: " + cardMbFree);
    }

    /**
     * Only the in-memory item and bitmap caches are cleared; files on disk are left alone.
     */
    public void clearCaches()
    {
        clearMemoryCaches();
    }

    public void clearMemoryCaches()
    {
        StreamItemCache.cleanup();
        ImageCache.cleanupBitmapCache();
    }

    /**
     * The stream list loads lazily and only once a DAO exists. Static callers never open the DAO,
     * so before openDao they get null. One thread loads the list; another one waiting here gets
     * that same list, so a stream the service adds to it is not lost under a second copy read
     * before the add.
     */
    private static synchronized void loadStreamsIfNecessary()
    {
        if (streams == null && dao != null)
            streams = new Streams(dao.streamDAO.getStreams());
    }

    /**
     * Returns null until a DAO exists, because loading needs one.
     */
    public static List<Stream> getStreamList()
    {
        loadStreamsIfNecessary();
        return streams == null ? null : streams.getStreamList();
    }

    public static Streams getStreams()
    {
        loadStreamsIfNecessary();
        return streams;
    }

    /**
     * Opens the DAO first so the stream list can load; this instance method is the way static
     * callers' data first becomes available.
     */
    public Streams getStreamsAndOpenDao()
    {
        openDao();
        return (dao == null ? null : getStreams());
    }

    /**
     * The lookup key is built by Stream.getIdentifier from the type and id, the same form used as
     * callback keys.
     */
    public Stream getStream(long streamId, String streamType)
    {
        loadStreamsIfNecessary();
        return streams == null ? null : streams.get(Stream.getIdentifier(streamType, streamId));
    }

    public static Stream getStream(String identifier)
    {
        loadStreamsIfNecessary();
        return streams == null ? null : streams.get(identifier);
    }

    /**
     * Precondition: a DAO must already exist, since this and the lookups below use the list
     * without the null check that getStream has.
     */
    public boolean hasStream(String identifier)
    {
        loadStreamsIfNecessary();
        return streams.contains(identifier);
    }

    public Stream getStreamByUrl(String url)
    {
        loadStreamsIfNecessary();
        return streams.getByUrl(url);
    }

    public Stream getStreamByTwitterHandle(String twitterHandle)
    {
        loadStreamsIfNecessary();
        return streams.getByTwitterHandle(twitterHandle);
    }

    public boolean streamExists(Stream stream)
    {
        loadStreamsIfNecessary();
        return streams.contains(stream.getIdentifier());
    }

    /**
     * Locally created streams get negative, falling ids: the first call reads the lowest id from
     * the DAO, e.g. -3, and returns -4, then -5 and so on; a stored lowest of 0 gives -1.
     */
    public long getNewStreamId()
    {
        if (lowestStreamId == 0)
        {
            openDao();
            lowestStreamId = dao.streamDAO.getLowestStreamId();
        }
        lowestStreamId -= 1;
        return lowestStreamId;
    }

    /**
     * Each registered screen decides through suicide whether it closes, given the one to keep;
     * those that return true are dropped through the iterator, which avoids a
     * ConcurrentModificationException from removing during the loop.
     */
    public void fireSuicide(AbstractBaseActivity survive)
    {
        synchronized(activities)
        {
            Iterator<AbstractBaseActivity> itr = activities.keySet().iterator();
            while(itr.hasNext())
            {
                if (itr.next().suicide(survive))
                    itr.remove();
            }
        }
    }

    /**
     * The top screen is read twice because it can change or be cleared before the UI thread runs
     * the toast; the toast shows on whichever screen is on top then, or not at all.
     */
    public static void fireShowToast(final String message)
    {
        AbstractBaseActivity activity = getTopActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AbstractBaseActivity activity = getTopActivity();
                    if (activity != null)
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs under the activities lock, so registrations wait until every screen flagged true has
     * been told.
     */
    public static void fireProductPurchaseStateChange(String product, BillingConsts.PurchaseState purchaseState)
    {
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().purchaseStateChanged(product, purchaseState);
            }
        }
    }

    /**
     * Stream listeners hear first, then screens flagged true.
     */
    public void fireStreamAdded(Stream stream, int resultCode)
    {
        fireStreamCallbacks(EVENT_STREAM_ADDED, stream.getIdentifier());
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().streamAdded(stream, resultCode);
            }
        }
    }

    public void fireStreamDeleted(Stream stream, int resultCode)
    {
        // A null stream skips the listeners but is still passed to each screen.
        if (stream != null) fireStreamCallbacks(EVENT_STREAM_DELETED, stream.getIdentifier());
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().streamDeleted(stream, resultCode);
            }
        }
    }

    /**
     * Only stream listeners are told; screens get no hook for this event.
     */
    public void fireStreamResized(Stream stream)
    {
        fireStreamCallbacks(EVENT_STREAM_CONFIG_CHANGE, stream.getIdentifier());
    }

    public void fireStreamsSorted()
    {
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().streamsSorted();
            }
        }
    }

    /**
     * Static so it can be called without an Application reference.
     */
    public static void fireUpdatingStream(String streamIdent)
    {
        fireStreamCallbacks(EVENT_STREAM_UPDATING, streamIdent);
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().updatingStream(streamIdent);
            }
        }
    }

    public void fireUpdateNotificationBar(NotificationBarStatus notificationBarStatus)
    {
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().updateNotificationBar(notificationBarStatus);
            }
        }
    }

    public static void fireStreamUpdated(String streamIdent, boolean reset, int resultCode)
    {
        // Listeners receive the result code as params[0] and the reset flag as params[1], the
        // reverse of this method's argument order.
        fireStreamCallbacks(EVENT_STREAM_UPDATED, streamIdent, resultCode, reset);
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().streamUpdated(streamIdent, reset, resultCode);
            }
        }
    }

    public void fireGotMore(String streamIdent, int resultCode)
    {
        fireStreamCallbacks(EVENT_STREAM_GOT_MORE, streamIdent);
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().gotMore(streamIdent, resultCode);
            }
        }
    }

    public static void fireStreamsModified()
    {
        synchronized(activities)
        {
            for (Map.Entry<AbstractBaseActivity, Boolean> e : activities.entrySet())
            {
                if (e.getValue()) e.getKey().streamsModified();
            }
        }
    }

    /**
     * Replaces the shared list, so later lookups use the new object, then notifies screens.
     */
    public static void fireStreamsModified(Streams streams)
    {
        StreamsApplication.streams = streams;
        fireStreamsModified();
    }

    /**
     * With a null identifier every listener under every key fires; otherwise listeners for that
     * identifier fire, then those under the null key. A listener may not register or unregister
     * from inside streamEvent on this thread, since the lock is reentrant and the set being
     * iterated would change.
     */
    public static void fireStreamCallbacks(int what, String streamIdent, Object... params)
    {
        synchronized(streamEventCallbacks)
        {
            Iterator<StreamEventCallbackInterface> itr;

            if (streamIdent == null && !streamEventCallbacks.isEmpty())
            {
                Iterator<WeakHashMap<StreamEventCallbackInterface, Boolean>> itrOuter = streamEventCallbacks.values().iterator();
                while (itrOuter.hasNext())
                {
                    itr = itrOuter.next().keySet().iterator();
                    while(itr.hasNext())
                    {
                        StreamEventCallbackInterface callback = itr.next();
                        if (callback != null)
                            fireStreamCallback(callback, what, streamIdent, params);
                        else
                            itr.remove();
                    }
                }
            }

            if (streamIdent != null && streamEventCallbacks.containsKey(streamIdent))
            {
                itr = streamEventCallbacks.get(streamIdent).keySet().iterator();
                while(itr.hasNext())
                {
                    StreamEventCallbackInterface callback = itr.next();
                    if (callback != null)
                        fireStreamCallback(callback, what, streamIdent, params);
                    else
                        itr.remove();
                }
            }

            if (streamIdent != null && streamEventCallbacks.containsKey(null))
            {
                itr = streamEventCallbacks.get(null).keySet().iterator();
                while(itr.hasNext())
                {
                    StreamEventCallbackInterface callback = itr.next();
                    if (callback != null)
                        fireStreamCallback(callback, what, streamIdent, params);
                    else
                        itr.remove();
                }
            }
        }
    }

    /**
     * Dispatches once per registered key; if a null key is registered, that pass fires every
     * listener again.
     */
    public void fireStreamCallbacks(int what, Object... params)
    {
        Iterator<String> itr = streamEventCallbacks.keySet().iterator();
        while(itr.hasNext())
        {
            fireStreamCallbacks(what, itr.next(), params);
        }
    }

    /**
     * Always returns true.
     */
    private static boolean fireStreamCallback(StreamEventCallbackInterface callback, int what, String streamIdent, Object... params)
    {
        callback.streamEvent(what, streamIdent, params);
        return true;
    }

    /**
     * Creates the per-key set on first use; adding a listener already present changes nothing, and
     * a null identifier subscribes to all streams.
     */
    public void registerStreamEventCallback(StreamEventCallbackInterface callback, String streamIdent)
    {
        synchronized(streamEventCallbacks)
        {
            if (!streamEventCallbacks.containsKey(streamIdent))
                streamEventCallbacks.put(streamIdent, new WeakHashMap<StreamEventCallbackInterface, Boolean>(1));
            if (!streamEventCallbacks.get(streamIdent).containsKey(callback))
                streamEventCallbacks.get(streamIdent).put(callback, true);
        }
    }

    /**
     * An emptied set is removed, so dispatch's containsKey checks skip that key.
     */
    public void unregisterStreamEventCallback(StreamEventCallbackInterface callback, String streamIdent)
    {
        synchronized(streamEventCallbacks)
        {
            if (streamEventCallbacks.containsKey(streamIdent))
            {
                streamEventCallbacks.get(streamIdent).remove(callback);
                if (streamEventCallbacks.get(streamIdent).size() == 0)
                    streamEventCallbacks.remove(streamIdent);
            }
        }
    }

    /**
     * Anything using Context.getCacheDir writes under the detected cache path instead of the
     * default app cache.
     */
    @Override
    public File getCacheDir()
    {
        return new File(Settings.cachePath);
    }

    /**
     * Sends a crash report in an AsyncTask; the exception is turned into text on the calling
     * thread, and a failed send is only printed, with no retry.
     */
    public static void sendCrashReportToFendelix(String subject, String message, Exception ee)
    {
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String subject = params[0];
                String message = params[1];
                String ee = params[2];

                String m = "Android\n\n" + message;
                m += "\n\nVersion: 2.5.0 / 62805 / mercator\n";

                // The body adds the device id, cache path, model, API level and external storage
                // state when a directory is reported.
                m += "sid: " + Settings.getUDID() + "\n";
                m += "cache: " + Settings.cachePath + "\n";
                m += "device: " + Settings.getClientModel() + " / " + Settings.firmwareVersion + "\n";
                if (Environment.getExternalStorageDirectory() != null)
                    m += "external dir: " +
                            Environment.getExternalStorageState() + " ; " +
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "\n";
                if (ee != null) m += ee;

                try
                {
                    // The subject goes URL-encoded in the query; the full text is sent
                    // form-encoded as the info field.
                    final URL url = new URL("http://reports.example/api/exceptionReport?device=android&subject=" + URLEncoder.encode("Android: " + subject, "utf-8") );
                    final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    final OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write("info=" + URLEncoder.encode(m, "utf-8"));
                    wr.flush();
                    // Opening the response completes the request; one byte is read and the rest is
                    // discarded.
                    final InputStream is = conn.getInputStream();
                    wr.close();
                    is.read();
                    is.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }

        };
        // The three strings arrive as params[0..2]; a null exception becomes a null third entry,
        // which doInBackground skips.
        asyncTask.execute(subject, message, ee == null ? null : ee.toString());
    }

    /**
     * Receives stream events registered through registerStreamEventCallback; params vary by event
     * code.
     */
    public interface StreamEventCallbackInterface
    {
        public void streamEvent(int what, String streamIdent, Object... params);
    }

}
