/*
 * Runs stream refreshes as a state machine whose per-update state decides which of several queues
 * holds it. Updates are queued by updateStream or startFullUpdate, and the service then polls
 * getServiceAction, which walks the queues from the lowest state upward. Each poll moves misplaced
 * updates to the queue that matches their state, advances prefetch and done states, and returns at
 * most one ServiceAction: an article download or one image prefetch. Throttling depends on how
 * many updates are downloading and how many actions are already queued. A full update shares
 * static state (the FullUpdate, its activity, notification builder and wake token) and recomputes
 * averaged progress after changes, tearing itself down through stopFullUpdate once progress
 * exceeds 0.99.
 */
package com.fendelix.streams.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.RefreshOptionsActivity;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.util.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class StreamUpdater {
    
    /**
     * Every pending update, bucketed by state. Callers lock either through its synchronized
     * methods or by synchronizing on the object directly.
     */
    private static StreamUpdateQueue updates = new StreamUpdateQueue();
    /**
     * Updates removed in STATE_DONE while a full update was tracked. They are kept so progress
     * counts each as 1.0, and stopFullUpdate clears them.
     */
    private static List<StreamUpdate> finishedUpdates = new LinkedList<StreamUpdate>();
    
    /**
     * Non-null only while full-update progress is tracked. startFullUpdate sets it only when
     * updateProgress is true.
     */
    private static StreamUpdater.FullUpdate fullUpdate = null;
    /**
     * Receives progress callbacks and is null while the refresh screen is hidden.
     */
    private static RefreshOptionsActivity fullUpdateActivity = null;
    /**
     * Gates updateNotification and is set from onFullUpdateActivityHidden.
     */
    private static boolean showNotification = false;
    /**
     * Reused across refreshes so that only the first build counts as a new notification.
     * stopFullUpdate resets it to null.
     */
    private static NotificationCompat.Builder fullUpdateNotificationBuilder = null;
    /**
     * Kept alive by soft-wake extensions whenever progress moves. stopFullUpdate disables it.
     */
    private static WakeService.WakeToken fullUpdateWakeToken = null;
    
    /**
     * The state is forced to WAIT_FOR_UPDATE before add, because add picks the queue from
     * update.state. wakeup lets the service poll getServiceAction again. Always returns true.
     */
    public static boolean updateStream(StreamUpdater.StreamUpdate update, ServiceApi serviceApi) {
        update.state = StreamUpdater.StreamUpdate.STATE_WAIT_FOR_UPDATE;
        
        synchronized (updates) {
            updates.add(update);
        }
        
        if (serviceApi != null) {
            serviceApi.wakeup();
        }
        
        return true;
    }
    
    /**
     * maxArticles comes from preferences for the current connection type. The update is returned
     * so the caller can observe its state and statistics.
     */
    public static StreamUpdater.StreamUpdate updateStream(Stream stream, ServiceApi serviceApi, boolean fullUpdate, boolean onWifi) {
        StreamUpdater.StreamUpdate update = new StreamUpdater.StreamUpdate(stream, StreamUpdater.StreamUpdate.MODE_NEW_ARTICLES);
        
        update.fullUpdate = fullUpdate;
        update.maxArticles = UserPrefs.getRefreshNumberArticles(onWifi);
        updateStream(update, serviceApi);
        
        return update;
    }
    
    /**
     * Returns null without queueing anything when Settings.isBrokenAtrixPhone() is true.
     * maxArticles keeps its default of 10.
     */
    public static StreamUpdater.StreamUpdate getMoreFromStream(Stream stream, ServiceApi serviceApi) {
        StreamUpdater.StreamUpdate update = null;
        if (!Settings.isBrokenAtrixPhone()) {
            update = new StreamUpdater.StreamUpdate(stream, StreamUpdater.StreamUpdate.MODE_MORE_ARTICLES);
            updateStream(update, serviceApi);
        }
        return update;
    }

    /**
     * Polled by the service and returns null when nothing is queued or nothing may run yet. Only
     * the head of each state queue is inspected per call.
     */
    public static ServiceAction getServiceAction(ServiceApi serviceApi, Context applicationContext) {
        if (!updates.isEmpty()) {
            // Service actions already waiting, used below to limit how many image prefetches are
            // handed out.
            int articlesInWorkflow = serviceApi.getActionQueuesSize(); //articles workflow
            int downloadingArticlesInStreamUpdates = 0; //downloading stream updates workflow (STATE_DOWNLOAD_ARTICLES)
            boolean anyChange = false;
            boolean isConnectedToWifi = MiscUtil.isConnectedToWifi(applicationContext, true);
            ServiceAction serviceAction = null;
            
            // Workflow depth: updates currently downloading articles or tile ads. The limits below
            // are checked against this count.
            downloadingArticlesInStreamUpdates = updates.size(StreamUpdater.StreamUpdate.STATE_DOWNLOAD_ARTICLES) + updates.size(StreamUpdater.StreamUpdate.STATE_DOWNLOAD_MEDIAFED_TILE_ADS);
            
            // Lower states are visited first, so new article requests win over image prefetches
            // within one poll.
            for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {                
                StreamUpdater.StreamUpdate update = null;
                
                // If the head's state changed since it was queued, it is moved to its state's
                // queue and the next head is peeked. This repeats until the head belongs to queue
                // i or the queue is empty.
                do {// requeue anything which isn't in the correct queue
                    if (update != null && update.state != i) {
                        updates.requeue(i, update);
                        anyChange = true;
                    }
                    
                    synchronized (updates) {
                        update = updates.peek(i);
                    }
                } while (update != null && update.state != i);
                
                if (update != null) {
                    // A waiting update is about to start downloading, so it is counted before the
                    // limit check. Example: 5 already downloading plus this one gives 6, which
                    // then needs Wi-Fi and maxHeapSize of at least 30.
                    if (i == StreamUpdater.StreamUpdate.STATE_WAIT_FOR_UPDATE) {//requesting an article update
                        downloadingArticlesInStreamUpdates++;
                    }
                    // Heads of the article download and processing queues are never acted on here.
                    // The depth must stay at or below 10, and above 5 only on Wi-Fi with enough
                    // heap. When the limit is exceeded, even DONE updates stay queued until a
                    // later poll.
                    if (i != StreamUpdater.StreamUpdate.STATE_DOWNLOAD_ARTICLES &&
                        i != StreamUpdater.StreamUpdate.STATE_PROCESS_ARTICLES &&
                        downloadingArticlesInStreamUpdates <= 10 && //stream updates workflow depth
                        (downloadingArticlesInStreamUpdates <= 5 || (isConnectedToWifi && Settings.maxHeapSize>=30))) {

                        // Prefetches are handed out only while fewer than 20 actions are queued,
                        // or fewer than 5 once more than one update is downloading articles.
                        int prefetchImageDepth = 20;
                        if(downloadingArticlesInStreamUpdates > 1) {
                            prefetchImageDepth = 5;
                        }
                            
                        if (update.state == StreamUpdater.StreamUpdate.STATE_WAIT_FOR_UPDATE) {//requesting an article update                            
                            // Converting switches the state to DOWNLOAD_ARTICLES, so the requeue
                            // check below moves the update out of the waiting queue.
                            serviceAction = update.toStreamUpdateServiceAction();
                            
                        }
                        else if (update.state == StreamUpdater.StreamUpdate.STATE_DOWNLOAD_ARTICLES || update.state == StreamUpdater.StreamUpdate.STATE_DOWNLOAD_MEDIAFED_TILE_ADS) { //do nothing
                        }
                        else if ((update.state == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES || update.state == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES_WAIT_FINISHING) &&
                            ((isConnectedToWifi && !update.loadImagesOnWifi) ||
                             (!isConnectedToWifi && !update.loadImagesOnMobile))) {
                            // Image loading is off for the current connection, so the remaining
                            // URLs are dropped and the update finishes without images.
                            update.stopPrefetchingImages();
                            update.state = StreamUpdater.StreamUpdate.STATE_DONE;
                        }
                        else if (update.state == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES && articlesInWorkflow < prefetchImageDepth) {
                            // slowSpeed caps parallel downloads at 2 when more than two updates
                            // are downloading. A null result, such as for an already cached URL,
                            // lets the loop carry on to the next queue.
                            serviceAction = update.toPrefetchImageServiceAction(downloadingArticlesInStreamUpdates > 2);

                            // The URL list is drained, but earlier downloads may still be in
                            // flight, so the update waits instead of finishing.
                            if (update.getPrefetchImagesSize() == 0) {
                                update.state = StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES_WAIT_FINISHING;
                            }
                        }
                        else if (update.state == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES_WAIT_FINISHING) {
                            // Finishes when the downloaded count catches up with the number of
                            // images queued, for example 12 of 12.
                            if (update.downloadedImageCount >= update.prefetchImagesCount) {
                                update.state = StreamUpdater.StreamUpdate.STATE_DONE;
                            }
                        }
                        else if (update.state == StreamUpdater.StreamUpdate.STATE_DONE) {
                            // Removal also drops the update from the stream index. Its state stays
                            // DONE, so the requeue check below does nothing.
                            updates.remove(update);
                            
                            // Finished updates are kept only while a full update is tracked, so
                            // that its progress average still includes them.
                            if (fullUpdate != null) {
                                synchronized (finishedUpdates) {
                                    finishedUpdates.add(update);
                                }
                            }
                        }
                        
                        // The update is taken out of queue i and appended to the tail of the queue
                        // for its new state, where a later poll finds it.
                        if (i != update.state) {
                            updates.requeue(i, update);
                            anyChange = true;
                        }

                        if (serviceAction != null) {
                            // Only one action is returned per poll, and the remaining queues are
                            // visited on later calls.
                            break;
                        }
                    }
                }
            }
            
            //report the progress of the full update if a service action was scheduled or
            // if the state of the download queues changed.
            if (serviceAction != null || anyChange) {
                // Each scheduled action or queue change extends the full update's soft wake.
                if (fullUpdateWakeToken != null) {
                    fullUpdateWakeToken.updateSoftWake(15);
                }
                
                showFullUpdateProgress(applicationContext);
            }
            
            return serviceAction;
        }
        
        return null;
    }
    
    /**
     * Checks only the state queues; finishedUpdates is not counted.
     */
    public static boolean isEmpty() {
        return updates.isEmpty();
    }
    
    /**
     * True while a MODE_NEW_ARTICLES update for the stream is at or before PROCESS_ARTICLES. Image
     * prefetching does not count as updating.
     */
    public static boolean isStreamUpdating(String streamIdent) {
        return updates.isStreamUpdatingOrGettingMore(streamIdent, StreamUpdater.StreamUpdate.MODE_NEW_ARTICLES);
    }
    
    public static boolean isStreamGettingMore(String streamIdent) {
        return updates.isStreamUpdatingOrGettingMore(streamIdent, StreamUpdater.StreamUpdate.MODE_MORE_ARTICLES);
    }
    
    /**
     * A mode of -1 matches updates in any mode.
     */
    public static boolean isStreamUpdatingOrGettingMore(String streamIdent) {
        return updates.isStreamUpdatingOrGettingMore(streamIdent, -1);
    }
    
    /**
     * Every queued update is cancelled first, not only full ones. Then one update per updateable
     * stream is created, with maxArticles also used as both old-article limits. Without
     * updateProgress, fullUpdate stays null after stopFullUpdate, so no finished list, activity
     * progress or notification is kept.
     */
    public static void startFullUpdate(StreamUpdater.FullUpdate fullUpdate, Streams streams, ServiceApi serviceApi, Context applicationContext, RefreshOptionsActivity activity, WakeService.WakeToken wakeToken, boolean updateProgress) {
        stopFullUpdate(applicationContext, true); //reset potential leftovers
        updates.cancelUpdates(false); //cancel all updates
        
        StreamUpdater.fullUpdateActivity = activity;
        for(int i=0; i<streams.size(); i++) {
            Stream stream = streams.get(i);
            if(stream != null && stream.isUpdateable()) {
                StreamUpdater.StreamUpdate update = new StreamUpdater.StreamUpdate(stream, StreamUpdater.StreamUpdate.MODE_NEW_ARTICLES);
                update.maxArticles = fullUpdate.maxArticles;
                update.fullUpdate = true;
                update.loadOldArticlesThreshold = fullUpdate.maxArticles;
                update.loadOldArticlesMaxArticles = fullUpdate.maxArticles;
                update.loadImagesOnMobile = fullUpdate.loadImagesOnMobile;
                update.loadImagesOnWifi = fullUpdate.loadImagesOnWifi;

                updateStream(update, serviceApi);

                // Listeners learn that the stream is now refreshing.
                StreamsApplication.fireUpdatingStream(stream.getIdentifier());
            } 
        }
        
        // The token is registered with an initial soft wake of 10, which later progress extends.
        if (wakeToken != null) {
            fullUpdateWakeToken = wakeToken;
            wakeToken.updateSoftWake(10);
            WakeService.registerWake(fullUpdateWakeToken);
        }
        
        if (updateProgress) {    
            StreamUpdater.fullUpdate = fullUpdate;    
            showFullUpdateProgress(applicationContext);
        }
    }
    
    public static StreamUpdater.FullUpdate getFullUpdate() {
        return fullUpdate;
    }
    
    /**
     * maxArticles depends on onWifi, while both image flags are always read. getServiceAction then
     * decides per poll from the live connection.
     */
    public static StreamUpdater.FullUpdate createDefaultFullUpdate(boolean onWifi) {
        StreamUpdater.FullUpdate newFullUpdate = new StreamUpdater.FullUpdate();
        newFullUpdate.maxArticles = UserPrefs.getRefreshNumberArticles(onWifi);
        boolean loadImagesOnWifi = UserPrefs.getRefreshLoadImages(true);
        boolean loadImagesOnMobile = UserPrefs.getRefreshLoadImages(false);
        newFullUpdate.loadImagesOnWifi = loadImagesOnWifi;
        newFullUpdate.loadImagesOnMobile = loadImagesOnMobile;
        return newFullUpdate;
    }
    
    /**
     * Clears tracking state and cancels only updates flagged as full. Waiting ones are dropped,
     * while running ones keep their article phase but stop image prefetching. Passing false keeps
     * the notification with id 1 visible, such as the final done message.
     */
    public static void stopFullUpdate(Context applicationContext, boolean hideFullUpdateNotification) {
        if (StreamUpdater.fullUpdate != null) {
            // Synchronizing on the object being released waits for any updateFullUpdateProgress
            // call that still holds its lock.
            synchronized (StreamUpdater.fullUpdate) {
                StreamUpdater.fullUpdate = null;
            }
        }
        
        synchronized(finishedUpdates) {
            finishedUpdates.clear();
        }
        
        showNotification = false;
        if (hideFullUpdateNotification) {
            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        }
        fullUpdateNotificationBuilder = null;
        
        // cancelUpdates clears the fullUpdate flag on every matching update, so they no longer
        // count toward full-update progress.
        updates.cancelUpdates(true);
        
        if (fullUpdateWakeToken != null) {
            fullUpdateWakeToken.enabled = false;
        }
        fullUpdateWakeToken = null;
    }
    
    /**
     * Does nothing unless a full update is tracked. It then switches progress output from the
     * activity to the notification, if requested, and pushes one update at once.
     */
    public static void onFullUpdateActivityHidden(boolean showFullUpdateNotification, Context applicationContext) {
        if (fullUpdate != null) {
            StreamUpdater.showNotification = showFullUpdateNotification;
            StreamUpdater.fullUpdateActivity = null;
            onFullUpdateProgress(applicationContext.getApplicationContext());
        }
    }
    
    /**
     * The activity is attached even without a full update. onFullUpdateProgress then only reports
     * progress if one is tracked.
     */
    public static void onFullUpdateActivityShown(Context applicationContext, RefreshOptionsActivity activity) {
        StreamUpdater.fullUpdateActivity = activity;
        onFullUpdateProgress(applicationContext.getApplicationContext()); //progress update
    }

    /**
     * Builds a snapshot: finished updates first, only while a full update is tracked, then each
     * state queue in order. The local list shadows the static field, which is reached as
     * StreamUpdater.updates.
     */
    public static List<StreamUpdate> getAllStreamUpdates() {
        LinkedList<StreamUpdate> updates = new LinkedList<StreamUpdate>();
        
        if (fullUpdate != null) {
            synchronized(finishedUpdates) {
                updates.addAll(finishedUpdates);
            }
        }
        
        for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
            Queue<StreamUpdate> queue = StreamUpdater.updates.getQueue(i);
            synchronized (queue) {
                updates.addAll(queue);
            }
        }
        
        return updates;
    }

    /**
     * Returns the shared live list. Code in this class synchronizes on it whenever it reads or
     * changes it.
     */
    public static List<StreamUpdate> getFinished() {
        return finishedUpdates;
    }
    
    /**
     * Progress is recomputed, then the activity and the notification are updated, and teardown
     * happens last. This order lets the final done state reach both before stopFullUpdate clears
     * the builder.
     */
    private static void showFullUpdateProgress(Context applicationContext) {
        if (StreamUpdater.fullUpdate != null) {
            updateFullUpdateProgress();

            if (fullUpdateActivity != null) {
                fullUpdateActivity.onProgressUpdated(fullUpdate);
            }

            if (showNotification) {
                updateNotification(applicationContext);
            }

            // fullUpdate is re-read here because the callbacks above may already have stopped it.
            if (fullUpdate == null || fullUpdate.finished) { //cleanup once the notification has been updated one last time
                stopFullUpdate(applicationContext, false);
            }
        }
    }
    
    public static void onFullUpdateProgress(Context applicationContext) {
        if (StreamUpdater.fullUpdate != null) {            
            showFullUpdateProgress(applicationContext);
        }
    }
    
    /**
     * Averages getProgress over every full-update entry, with index -1 for finished updates, which
     * count 1.0. Example: one finished (1.0), one processing (0.16) and two prefetching at 3 of 6
     * images (0.6 each) give 2.36/4 = 0.59.
     */
    private static void updateFullUpdateProgress() {
        StreamUpdater.FullUpdate fu = StreamUpdater.fullUpdate;
        
        if (fu != null) {
            synchronized (fu) {
                List<StreamUpdater.StreamUpdate> queue = null;
                StreamUpdater.StreamUpdate update = null;
                boolean isUpdatingArticles = false;
                boolean hasPrefetchImages = false;
                double totalProgress = 0.0;
                double updateCount = 0.0;
                long imagesBytes = 0;
                long articlesBytes = 0;
                long advertsBytes = 0;
                
                for(int i = -1; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
                    queue = null;
                    if (i == -1) {
                        queue = finishedUpdates;
                    }
                    else {
                        queue = updates.getQueue(i);
                    }
                    
                    synchronized(queue) {
                        for(Iterator<StreamUpdater.StreamUpdate> itr = queue.iterator(); itr.hasNext();) {
                            update = itr.next();
                            if (update != null && update.fullUpdate) {
                                // Still in the article phase for any entry up to PROCESS_ARTICLES.
                                // The notification text uses this.
                                if (update.state <= StreamUpdate.STATE_PROCESS_ARTICLES) {
                                    isUpdatingArticles = true;
                                }
                                if (update.prefetchImagesCount > 0) {
                                    hasPrefetchImages = true;
                                }
                                articlesBytes += update.articleContentLength;
                                imagesBytes += update.imagesContentLength;
                                advertsBytes += update.advertsContentLength;
                                if (i == -1) { //finished stream update
                                    totalProgress += 1.0;
                                }
                                else {
                                    totalProgress += update.getProgress();
                                }
                                updateCount++;
                            }
                        }
                    }
                }
                
                // With no full-update entries left, progress becomes 1.0, which marks the full
                // update finished.
                totalProgress = updateCount > 0 ? totalProgress / updateCount : 1.0;
                
                // Once finished is set it is never cleared here, and showFullUpdateProgress then
                // tears the full update down.
                if (totalProgress > 0.99) {
                    fu.finished = true;
                }
                
                // Byte totals are turned into KB first. Below 1 KB the text is empty. Example:
                // 3,500,000 bytes is 3417.97 KB, then 3417.97/102.4 = 33.37, floored to 33, giving
                // "3.3 MB".
                double totalBytesProgress = (double)(articlesBytes + imagesBytes + advertsBytes) / 1024.0;
                if (totalBytesProgress < 1.0) {
                    fu.totalBytesString = "";
                }
                else if (totalBytesProgress < 1024.0) {
                    fu.totalBytesString = (int)totalBytesProgress + " KB";
                }
                else {
                    // MB rounded down to one decimal
                    totalBytesProgress = Math.floor(totalBytesProgress / 102.4) / 10.0;
                    fu.totalBytesString = totalBytesProgress + " MB";
                }
                                
                fu.isUpdatingArticles = isUpdatingArticles;
                fu.hasPrefetchImages = hasPrefetchImages;
                
                // The wake is extended only when progress has actually advanced since the last
                // computation.
                if (fu.totalProgress < totalProgress && !fu.finished && fullUpdateWakeToken != null) {
                    fullUpdateWakeToken.updateSoftWake(20);
                }
                
                // A finished update always reports exactly 1.0, even if the average was 0.995.
                fu.totalProgress = fu.finished ? 1.0 : totalProgress;
                fu.articlesBytes = articlesBytes;
                fu.imagesBytes = imagesBytes;
                fu.advertsBytes = advertsBytes;
            }
        }
    }
    
    /**
     * Reuses one builder and posts under id 1, the same id stopFullUpdate cancels. Tapping opens
     * RefreshOptionsActivity with the fromNotification extra. The icon depends on firmwareVersion.
     */
    private static void updateNotification(Context applicationContext) {
        FullUpdate fUpdate = StreamUpdater.fullUpdate;
        
        if (fUpdate != null) {
            NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(applicationContext, RefreshOptionsActivity.class);
            notificationIntent.putExtra("fromNotification", "1");
            //unique data URI for each call so the intent is not reused from cache
            notificationIntent.setData(Uri.withAppendedPath(Uri.parse("fullupdate://dontcache/"), "" + System.currentTimeMillis()));
            // Request code and flags are both 0. The unique data URI keeps intents from separate
            // calls distinct.
            PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);
            boolean newNotification = false;
            
            if (fullUpdateNotificationBuilder == null) {
                newNotification = true;
                fullUpdateNotificationBuilder = new NotificationCompat.Builder(applicationContext);
            }
            fullUpdateNotificationBuilder.setContentIntent(contentIntent);
            if (Settings.firmwareVersion < 11) {
                fullUpdateNotificationBuilder.setSmallIcon(R.drawable.taptut_oldnotification);
            }
            else {
                fullUpdateNotificationBuilder.setSmallIcon(R.drawable.taptut_newnotification); 
            }
            String status = "";
            // A finished notification can be swiped away and disappears when tapped. While running
            // it stays ongoing.
            if (fUpdate.finished) {
                fullUpdateNotificationBuilder.setOngoing(false);
                fullUpdateNotificationBuilder.setAutoCancel(true);
                status = applicationContext.getString(R.string.fullupdate_status_done);
            }
            else {
                fullUpdateNotificationBuilder.setOngoing(true);
                fullUpdateNotificationBuilder.setAutoCancel(false);
                // The images status shows only after every counted update has left the article
                // phase and at least one queued images.
                if (fUpdate.hasPrefetchImages && !fUpdate.isUpdatingArticles) {
                    status = applicationContext.getString(R.string.fullupdate_status_loading_images);                    
                }
                else {
                    status = applicationContext.getString(R.string.fullupdate_status_loading_articles);
                }
            }
            fullUpdateNotificationBuilder.setTicker(status);          
            // The first build leaves the content text out. Before firmware 14 the percentage is
            // prepended, for example 0.59 gives "59% ; 3.3 MB".
            if (!newNotification) {
                if (Settings.firmwareVersion >= 14) {
                    fullUpdateNotificationBuilder.setContentText(fUpdate.totalBytesString);
                }
                else {
                    fullUpdateNotificationBuilder.setContentText((!fUpdate.finished ? (int)(fUpdate.totalProgress*100) + "% ; " : "") + fUpdate.totalBytesString);
                }
            }
            fullUpdateNotificationBuilder.setContentTitle(status);
            // setOnlyAlertOnce keeps the repeated progress refreshes from alerting the user again.
            fullUpdateNotificationBuilder.setOnlyAlertOnce(true);
            fullUpdateNotificationBuilder.setProgress(100, (int)(fUpdate.totalProgress*100), false);
            Notification notification = fullUpdateNotificationBuilder.build();
            
            mNotificationManager.notify(1, notification);
        }
    }
    
    /**
     * Holds one FIFO list per state, 0 through STATE_DONE, plus a map from stream identifier to
     * that stream's updates. requeue leaves the map alone, while add, remove and cancelUpdates
     * keep it in sync. Locks are taken on this instance and on each list.
     */
    private static class StreamUpdateQueue {
        /**
         * The array index equals the state value, so getQueue(update.state) finds the list an
         * up-to-date update belongs in.
         */
        LinkedList<StreamUpdater.StreamUpdate>[] queues = new LinkedList[StreamUpdater.StreamUpdate.STATE_DONE + 1];
        /**
         * A list is used because one stream can have a new-articles and a more-articles update at
         * once. Entries are dropped once their list empties.
         */
        HashMap<String, List<StreamUpdate>> map = new HashMap<String, List<StreamUpdate>>(); //maps the streams with the StreamUpdate
        
        public StreamUpdateQueue() {
            for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
                queues[i] = new LinkedList<StreamUpdater.StreamUpdate>();
            }
        }

        /**
         * Returns the live list, so callers lock on that list while reading or changing it.
         */
        public synchronized LinkedList<StreamUpdater.StreamUpdate> getQueue(int queueIndex) {
            synchronized (queues) {
                return queues[queueIndex];
            }
        }
        
        /**
         * The queue is chosen from update.state at call time, so the state must be set before
         * calling.
         */
        public synchronized void add(StreamUpdater.StreamUpdate update) {
            LinkedList<StreamUpdate> queue = getQueue(update.state);
            synchronized (queue) {
                queue.add(update);
            }
            String identifier = update.stream.getIdentifier();
            if (!map.containsKey(identifier)) {
                map.put(identifier, new ArrayList<StreamUpdate>(1));
            }
            map.get(identifier).add(update);
        }
        
        public synchronized boolean isEmpty(int queueIndex) {
            LinkedList<StreamUpdater.StreamUpdate> queue = getQueue(queueIndex);
            synchronized (queue) {
                return queue.isEmpty();
            }
        }
        
        public synchronized boolean isEmpty() {
            for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
                if (!isEmpty(i)) {
                    return false;
                }
            }
            
            return true;
        }
        
        public synchronized int size(int queueIndex) {
            LinkedList<StreamUpdater.StreamUpdate> queue = getQueue(queueIndex);
            synchronized (queue) {
                return queue.size();
            }
        }
        
        public synchronized int size() {
            int size = 0;
            
            for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
                size += size(i);
            }
            
            return size;
        }
        
        /**
         * Only updates at or before PROCESS_ARTICLES count, and a mode of -1 accepts any mode.
         */
        public synchronized boolean isStreamUpdatingOrGettingMore(String streamIdent, int updateMode) {
            List<StreamUpdate> l = map.get(streamIdent);
            if (l != null) {
                for(int i=0; i<l.size(); i++) {
                    StreamUpdate update = l.get(i);
                    if (update != null && (updateMode == -1 || update.mode == updateMode) && update.state <= StreamUpdate.STATE_PROCESS_ARTICLES) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public synchronized StreamUpdater.StreamUpdate peek(int queueIndex) {
            LinkedList<StreamUpdater.StreamUpdate> queue = getQueue(queueIndex);
            synchronized (queue) {
                return queue.peek();
            }
        }
        
        /**
         * If the update is no longer in the given queue, for example because it was cancelled
         * meanwhile, nothing is re-added. Otherwise it goes to the tail of the queue for its
         * state.
         */
        public synchronized void requeue(int currentQueueIndex, StreamUpdater.StreamUpdate update) {
            boolean removed = false;
            LinkedList<StreamUpdater.StreamUpdate> queue = getQueue(currentQueueIndex);
            synchronized (queue) {
                removed = queue.remove(update);
            }
            if (removed) {
                queue = getQueue(update.state);
                synchronized (queue) {
                    queue.add(update);
                }
            }
        }

        /**
         * The list is picked from update.state, so this only removes the update when its state
         * still matches the queue holding it.
         */
        public synchronized void remove(StreamUpdater.StreamUpdate update) {
            LinkedList<StreamUpdater.StreamUpdate> queue = getQueue(update.state);
            synchronized (queue) {
                queue.remove(update);
            }
            removeFromMap(update);
        }
        
        private synchronized void removeFromMap(StreamUpdate update) {
            List<StreamUpdate> l = map.get(update.stream.getIdentifier());
            if (l != null) {
                l.remove(update);
                if (l.size() == 0) {
                    map.remove(update.stream.getIdentifier());
                }
            }
        }

        /**
         * With onlyFullUpdates false every update matches. Matching updates lose the fullUpdate
         * flag, and waiting ones are removed and reported to listeners. The rest have prefetching
         * stopped, which disables image loading, so the next poll that sees them in a prefetch
         * queue moves them to DONE.
         */
        public synchronized void cancelUpdates(boolean onlyFullUpdates) {
            StreamUpdater.StreamUpdate update = null;
            LinkedList<StreamUpdater.StreamUpdate> queue = null;
            
            for(int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++) {
                queue = getQueue(i);
                synchronized (queue) {
                    for(Iterator<StreamUpdater.StreamUpdate> itr = queue.iterator(); itr.hasNext(); ) {
                        update = itr.next();
                        if (update != null && (update.fullUpdate || !onlyFullUpdates)) {
                            update.fullUpdate = false;

                            if (update.state == StreamUpdater.StreamUpdate.STATE_WAIT_FOR_UPDATE) {
                                itr.remove();
                                removeFromMap(update);
                                // This fires after the map entry is removed, so listeners querying
                                // isStreamUpdating already get false.
                                StreamsApplication.fireUpdatingStream(update.stream.getIdentifier());
                            }

                            update.stopPrefetchingImages();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The state values are ordered, and code relies on it: at or below PROCESS_ARTICLES means
     * articles are still pending, above means only images remain.
     */
    public static class StreamUpdate 
    {
        public static final int STATE_NONE = 0;
        public static final int STATE_WAIT_FOR_UPDATE = 1;
        public static final int STATE_DOWNLOAD_ARTICLES = 2;
        public static final int STATE_DOWNLOAD_MEDIAFED_TILE_ADS = 3;
        public static final int STATE_PROCESS_ARTICLES = 4;
        public static final int STATE_PREFETCH_IMAGES = 5;    
        public static final int STATE_PREFETCH_IMAGES_WAIT_FINISHING = 6;
        public static final int STATE_DONE = 7;
        /**
         * Any mode other than MODE_NEW_ARTICLES is converted into a get-more action.
         */
        public static final int MODE_NONE = 0;
        public static final int MODE_NEW_ARTICLES = 1;
        public static final int MODE_MORE_ARTICLES = 2;
        
        //what to do
        public Stream stream = null;
        /**
         * Default used by getMoreFromStream, which does not set a limit.
         */
        public int maxArticles = 10;
        public boolean fullUpdate = false;
        /**
         * Both old-article limits are set to the full update's maxArticles in startFullUpdate.
         */
        public int loadOldArticlesThreshold = 0;
        public int loadOldArticlesMaxArticles = 0;
        public int mode = MODE_NONE; //new articles only or more articles
        /**
         * Read on every poll while prefetching, and stopPrefetchingImages turns both flags off.
         */
        public boolean loadImagesOnWifi = true;
        public boolean loadImagesOnMobile = false;        
        //state indicator        
        public int state = STATE_NONE;
        /**
         * Articles found by this update, released by cleanupArticles.
         */
        private List<StreamItem> newItems = null;
        public boolean hasGap = false;        
        /**
         * URLs still to fetch. prefetchImagesCount counts every URL ever added and is not lowered
         * as URLs are removed, so it serves as the progress denominator.
         */
        private List<String> prefetchImages = null;
        private List<StreamItem> incompleteMediafedTileAds = null;
        //options        
        public boolean saveProperties = false;
        public boolean saveTitle = false;
        public boolean saveChildren = false;
        //messages
        public String reasonForNotGettingTileAds = null;
        //statistics
        public long articleContentLength = -1; //total size of the articles in bytes
        /**
         * Images and adverts sizes start at -1 like the article size, and progress sums them as
         * they stand.
         */
        public long imagesContentLength = -1;
        public long advertsContentLength = -1;
        /**
         * Compared with prefetchImagesCount to decide when the wait-finishing phase ends.
         */
        public int downloadedImageCount = 0;
        public int downloadedArticlesCount = 0;
        public int prefetchImagesCount = 0;
        
        public StreamUpdate(Stream stream, int mode) 
        {
            this.stream = stream;
            this.mode = mode;
        }
        
        public List<StreamItem> getNewItems() {
            return this.newItems;
        }
        
        public boolean hasNewItems() {
            return this.newItems != null && this.newItems.size() > 0;
        }
        
        public void setNewItems(List<StreamItem> newItems) {
            this.newItems = newItems;
        }
        
        public void cleanupArticles() {
            this.newItems = null;
        }
        
        /**
         * Already cached URLs are skipped. Duplicates are not filtered, so the same URL can be
         * queued and counted twice.
         */
        public void addPrefetchImage(String imageUrl) 
        {
            if (!ImageCache.hasImageInCache(imageUrl)) {
                if (prefetchImages == null) {
                    prefetchImages = new LinkedList<String>();
                }
                prefetchImages.add(imageUrl);
                prefetchImagesCount++;
            }
        }
        
        public int getPrefetchImagesSize() {
            return prefetchImages == null ? 0 : prefetchImages.size();
        }
        
        /**
         * Resetting both counts makes getProgress report images as complete. Clearing both load
         * flags makes getServiceAction finish the update instead of prefetching.
         */
        public void stopPrefetchingImages() {
            if (prefetchImages != null) {
                prefetchImages.clear(); // make sure no more images are prefetched
            }
            prefetchImagesCount = 0;
            downloadedImageCount = 0;
            loadImagesOnMobile = false;
            loadImagesOnWifi = false;
        }
        
        public void setIncompleteMediafedTileAds(List<StreamItem> ads) {
            this.incompleteMediafedTileAds = ads;
        }
        
        public List<StreamItem> getIncompleteMediafedTileAds() {
            return this.incompleteMediafedTileAds;
        }
        
        public boolean hasIncompleteMediafedTileAds() {
            return this.incompleteMediafedTileAds != null && this.incompleteMediafedTileAds.size() > 0;
        }
        
        /**
         * The state changes to DOWNLOAD_ARTICLES as a side effect, so each call hands out the
         * request only once from the waiting queue.
         */
        public ServiceAction toStreamUpdateServiceAction() {
            ServiceAction serviceAction = new ServiceAction(mode == StreamUpdater.StreamUpdate.MODE_NEW_ARTICLES ? ServiceAction.ACTION_UPDATE_STREAM : ServiceAction.ACTION_GET_MORE_FROM_STREAM, null, new Object[] { this });
            
            state = StreamUpdater.StreamUpdate.STATE_DOWNLOAD_ARTICLES;
            
            return serviceAction;
        }
        
        /**
         * Pops one URL per call. An empty list throws IndexOutOfBoundsException, which is caught
         * and yields null. A URL cached meanwhile counts as downloaded and also yields null.
         */
        public ServiceAction toPrefetchImageServiceAction(boolean slowSpeed) {
            if (prefetchImages == null) {
                return null;
            }

            ServiceAction action = null;
                        
            try {
                String imageUrl = prefetchImages.remove(0);
                
                if (imageUrl != null && !ImageCache.hasImageInCache(imageUrl)) {
                    DataRequest request = new DataRequest(imageUrl);

                    // slowSpeed wins over full-update settings. Full updates allow 5 parallel
                    // downloads in group 2 with priority 100, and other updates use the Downloader
                    // prefetch constants.
                    if (slowSpeed) {
                        request.setMaxDownloadsInSameGroup(2);
                    }
                    else if (fullUpdate) {
                        request.setMaxDownloadsInSameGroup(5);
                    }
                    else {
                        request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_PREFETCH_IMAGE);
                    }
                    
                    if (fullUpdate) {
                        request.setGroup(2);
                        request.setPriority(100);
                    }
                    else {
                        request.setGroup(Downloader.CLASS_PREFETCH_IMAGE);
                        request.setPriority(Downloader.PRIORITY_PREFETCH_IMAGE);
                    }
                    
                    // LOAD_NO_CACHE is set on the request for every prefetched image.
                    request.setLoadMode(DataRequest.LOAD_NO_CACHE);               
                    action = new ServiceAction(ServiceAction.ACTION_PROCESS_PREFETCHED_IMAGE, null, new Object[] { this, imageUrl });
                    action.setDownloaderRequest(request);
                }
                else {
                    downloadedImageCount++;
                }
            }
            catch(IndexOutOfBoundsException e) {
            }
            
            return action;
        }
        
        /**
         * Articles weigh 20% and images 80%. Processing counts articles as 0.8, later states as
         * 1.0, and the waiting and download states as 0. Example: prefetching 3 of 6 images gives
         * 0.2 + 0.4 = 0.6.
         */
        public double getProgress() {
            double articleProgress = 0.0;
            
            if (state == STATE_PROCESS_ARTICLES) {
                articleProgress = 0.8;
            }
            else if (state > STATE_PROCESS_ARTICLES) {
                articleProgress = 1.0;
            }
            
            double imagesProgress = 0.0;
            
            if (state == STATE_DONE) {
                imagesProgress = 1.0;
            }
            else if (state == STATE_PREFETCH_IMAGES || state == STATE_PREFETCH_IMAGES_WAIT_FINISHING) {
                // Zero queued images counts as complete, which also avoids dividing by zero.
                imagesProgress = prefetchImagesCount == 0 ? 1.0 : (double)downloadedImageCount/(double)prefetchImagesCount;
            }
            
            return articleProgress*0.2 + imagesProgress*0.8;
        }
    }
    
    /**
     * Options come from createDefaultFullUpdate, and results are written by
     * updateFullUpdateProgress while holding this object's lock. The activity and the notification
     * read these result fields.
     */
    public static class FullUpdate {
        public int maxArticles = 0;
        public boolean loadImagesOnWifi = true;
        public boolean loadImagesOnMobile = false;
        public WakeService.WakeToken wakeToken = null;
        /**
         * Set once the averaged progress exceeds 0.99, after which showFullUpdateProgress calls
         * stopFullUpdate.
         */
        public boolean finished = false;
        public boolean isUpdatingArticles = false;
        public boolean hasPrefetchImages = false;
        public double totalProgress = 0.0;
        public long articlesBytes = 0;
        public long imagesBytes = 0;
        public long advertsBytes = 0;
        /**
         * Empty below 1 KB, otherwise whole KB or MB rounded down to one decimal.
         */
        public String totalBytesString = "";
    }
}
