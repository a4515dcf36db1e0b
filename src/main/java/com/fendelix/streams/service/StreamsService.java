package com.fendelix.streams.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.Versions;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingDatabase;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.dao.DAO;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ItemDataForDetails;
import com.fendelix.streams.model.NotificationBarStatus;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.parsers.BoardingStreamsParser;
import com.fendelix.streams.parsers.CategoriesParser;
import com.fendelix.streams.parsers.FeaturedParser;
import com.fendelix.streams.parsers.HtmlParser;
import com.fendelix.streams.parsers.LinkedContentParser;
import com.fendelix.streams.parsers.SearchForRssLinkParser;
import com.fendelix.streams.parsers.SearchParser;
import com.fendelix.streams.parsers.StreamParser;
import com.fendelix.streams.providers.Provider;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.StreamUpdater.FullUpdate;
import com.fendelix.streams.service.StreamUpdater.StreamUpdate;
import com.fendelix.streams.service.WakeService.WakeToken;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;
import com.fendelix.streams.util.AppStreamMatcher;
import com.fendelix.streams.util.BackupUtil;
import com.fendelix.streams.util.FileUtil;
import com.fendelix.streams.util.KeyValueStore;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.util.ReferrerParser;
import com.fendelix.streams.util.UserAccountsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsService extends Service {
	/**
	 * Set in onCreate from getApplication(). It is the entry point for opening the DAO, looking up
	 * streams and firing UI events.
	 */
	public StreamsApplication app;
	/**
	 * Stays null until the main loop gets one from app.openDao(). Every action that reads or
	 * writes the databases relies on the loop having passed that step, because actions are only
	 * taken once the databases are usable.
	 */
	private DAO dao;
	/**
	 * Received in init. onDestroy uses it to unregister this instance, so init has to have run
	 * before the service is destroyed.
	 */
	private ServiceApi serviceApi;
	
	/**
	 * Message "what" codes understood by StreamsServiceHandler. Downloader replies and
	 * upload-queue completions come back tagged with one of these.
	 */
	public static final int MESSAGE_PROCESS_ACTION=2;
	public static final int MESSAGE_RETURN_MESSAGE=3;
	public static final int MESSAGE_DELETE_FROM_UPLOAD_QUEUE=4;
    
	/**
	 * Returned from onBind, so in-process clients get this exact instance through
	 * LocalBinder.getService() and can call its public methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
 
    public class LocalBinder extends Binder {
        public StreamsService getService() {
            return StreamsService.this;
        }
    }
    
	/**
	 * Points to the current main loop thread. A loop pass ends its thread as soon as this field
	 * names another thread or null. That is how wakeupMainThread retires a thread it considers
	 * stuck and how startMainThread knows whether to start a new one.
	 */
	Thread serviceThread = null;
	/**
	 * Refreshed at the end of each loop pass. wakeupMainThread treats a value more than 50 seconds
	 * older than the latest activity as a dead thread.
	 */
	long serviceThreadWatchdog = 0;
	
	/**
	 * Set once by init. Before that, wakeupMainThread does not start a main thread and addAction
	 * does not use light threads.
	 */
	private boolean initialized = false;
	/**
	 * True while the loop has working databases. addAction routes work to LightServiceThreads only
	 * while this holds, because those threads call processAction, which needs the DAO.
	 */
	private volatile boolean mainThreadRunningAndActive = false;
    
    /**
     * Counts actionSendSping calls. It only feeds the debug toast shown when ping display is
     * enabled.
     */
    private int spingCounter = 0;
	
	/**
	 * Holds the actions for the main thread. It is filled by addAction and by the StreamUpdater
	 * pull in the loop, and it is emptied one action per pass.
	 */
	private ActionPriorityQueue actionQueue = new ActionPriorityQueue();
	/**
	 * Goes up in actionUpdateStream and down when an update is processed or fails. The loop only
	 * starts an auto-refresh while this is zero or below.
	 */
	private int updatingStreamsCount = 0;
	/**
	 * Counters behind the in-app notification bar, kept up to date by helperUpdateNotificationBar
	 * on every loop pass.
	 */
	private NotificationBarStatus notificationBarStatus = new NotificationBarStatus();
	private long lastTimeStreamUpdateSent = 0;

	/**
	 * Time of the latest sign of work: an action added or processed, a handler message, a wake-up,
	 * or an activity change. The loop's six-minute idle shutdown is measured from here.
	 */
	private long lastTimeSomethingHappened = 0;
	/**
	 * Set by wakeupMainThread so the loop skips its next sleep. The loop clears it at the start of
	 * each pass.
	 */
	private boolean wakeup = false;
	/**
	 * Set by delayStuff. Until this time the main loop takes no queued action (unless 100 or more
	 * are waiting), and light threads hold back non-UI work.
	 */
	private long delayStuffTill = 0;
	
	/**
	 * Set by setActivityCount. While it is true, the loop's idle stop does not apply; only a
	 * restart request stops it.
	 */
	private boolean activityVisible = false;
	/**
	 * Set by actionRestartApp. It makes the loop stop, ignoring delayed actions, and makes run()
	 * relaunch MainActivity and end the process.
	 */
	private boolean restartApp = false;
	
	/**
	 * Created once in init. addAction, the upload queue and the cache helpers all assume it
	 * exists.
	 */
	private Downloader downloader = null;
	/**
	 * Pool for work that would block the loop. Every call here uses index 1.
	 */
	ServiceExecutors executors = new ServiceExecutors();
	
	/**
	 * Created in onCreate. It is written through this instance and also read through static
	 * StreamItemCache methods.
	 */
	private StreamItemCache streamItemCache = null;
	
	/**
	 * The body of the main service thread: run() sets things up, loop() does the work until it
	 * decides to stop, and run() then does the shutdown.
	 */
	private class MainServiceRunnable implements Runnable {
		public MainServiceRunnable() {
			
		}
		
		/**
		 * One pass per iteration: make sure the databases are usable, pull stream updates, take at
		 * most one due action, refresh accounts, the notification bar and auto-refreshes, drain
		 * the upload queue, decide whether to stop, then sleep for the shortest interval any step
		 * asked for.
		 */
		private void loop() {
			boolean stop = false;
			// Holds at most one action taken from the queue in this pass. It is processed further
			// down in the same pass and then cleared, so each pass starts with null.
			ServiceAction action = null;
			// Zero until the idle-stop condition first holds. It then holds a deadline after which
			// the loop stops even if work remains.
			long waitingForFinalStop = 0;
			// Consecutive passes that found the databases unusable. It drives the back-off and the
			// give-up after 20 tries.
			int databaseOpenCount = 0;
			boolean userAccountsInitialized = false;
			while (! stop) {
				// Another thread has become the main thread, or wakeupMainThread cleared the
				// field, so this thread leaves without doing the shutdown work in run().
				if( serviceThread != Thread.currentThread() ) break;
				long now = System.currentTimeMillis();
				// Set again by wakeupMainThread(); one that comes during this pass skips the sleep below.
				wakeup = false;

				// Holds queued actions back during delayStuff, unless 100 or more actions are
				// already waiting, so a long delay cannot let the queue grow without bound.
				boolean delayed = now<delayStuffTill && actionQueue.size() < 100;
				
				// Taken when the DAO is missing, storage is not usable, or a database is closed.
				// Each branch below either gives up or tries to recover and restarts the pass with
				// continue, so no action runs without databases.
				if( dao == null || app.isSdCardUseable()==false || dao.areAllDatabasesAvailable()==false ) {
					// Refreshes the storage state before anything is decided, so the checks below
					// see the current mount status.
					app.updateCardStatus();
					if( stop || restartApp ) break;
					
					// Back-off from the second failure on: 100 sleeps of 10 × count ms each. After
					// 3 failures that is 100 × 30 ms = 3 s. An interrupt from wakeupMainThread
					// ends the wait early.
					if( databaseOpenCount > 0 ) {
						for( int i=0; i<100; i++ ) {
							long pause = 10*(databaseOpenCount);
							try {
								Thread.sleep(pause);
							} catch (InterruptedException e) {
								break;
							}
						}
					}
					
					databaseOpenCount++;
					
					// After the 21st consecutive failure the loop shows the reason as a toast,
					// logs it and breaks. run() then takes the normal shutdown path.
					if( databaseOpenCount > 20 ) {
						String errorMessage;
						if( app.isSdCardUseable()==false ) {
							errorMessage = "Error: SD card is not usable (Status: " + app.cardStatus + "; free: " + app.cardMbFree + ")" ;
						} else {
							errorMessage = "Error: unable to open databases (DAO "+(dao==null?"is":"is not")+" null)";
						}
						
						StreamsApplication.fireShowToast(errorMessage);
						Log.e("Fendelix service", errorMessage);
						break;
					}
					
					// card not mounted
					if( app.isSdCardUseable()==false ) {
						// Storage is not usable. The status is refreshed again and the pass
						// restarts; the count above grows each time, so this eventually ends in
						// the error exit.
						Log.v("Fendelix service", "SD card not usable");
						app.updateCardStatus();
						continue;
					}
					
					// DAO is not opened
					if( dao == null ) {
						Log.v("Fendelix service", "Try to open dao");
						// Asks the application to open the DAO and takes whatever it now holds.
						// Listeners are told the streams changed only when a DAO was obtained.
						app.openDao();
						dao = app.getDAO();
						if (dao != null) {
							StreamsApplication.fireStreamsModified();
						}
						continue;
					} else {
						Log.v("Fendelix service", "Try to open databases");
						// A DAO exists but not all databases are available; ask it to open them
						// and check again on the next pass.
						dao.openDatabasesIfNecessary();
						continue;
					}
				} else {
					// From here on addAction may hand actions to light threads, and the failure
					// counter starts over.
					mainThreadRunningAndActive = true;
					databaseOpenCount = 0;
					
					// Account handling is initialised once per run of the loop, and only after the
					// databases first become usable, because it is given the DAO.
					if( userAccountsInitialized == false ) {
						UserAccountsUtil.init(dao, app, serviceApi);
						userAccountsInitialized = true;
					}
				}
				
				// Default sleep of 10 s. Each step below can only shorten it, through Math.min.
				int sleep = 1000 * 10;			// 10 seconds
				// Stays true only if no step asks for an early wake-up. The thread then sleeps
				// 3,800,000 ms (about 63 minutes) and depends on interrupts from wakeupMainThread
				// or setActivityCount to wake sooner.
				boolean wait = true;

				// look for updates
				if( actionQueue.size() < 20 ) {
					// Runs only while fewer than 20 actions are queued. It pulls pending stream
					// updates until StreamUpdater has none or the queue reaches 20, so a large
					// full update is fed in batches instead of flooding the queue.
					while( true ) {
						ServiceAction updaterAction = StreamUpdater.getServiceAction(serviceApi, getApplicationContext());
						if( updaterAction != null ) addAction(updaterAction);
						if( updaterAction == null || actionQueue.size() >= 20 ) break;
					}
				}
				
				// A new action is taken only when the queue is not empty. Whether it is due is
				// decided inside getAction.
				if( action == null && actionQueue.isEmpty()==false) {
					wait = false;
					
					// During delayStuff no action is taken; the queue is checked again within 100
					// ms.
					if( delayed ) {
						sleep = Math.min(sleep, 100);
					} else {
						// The same monitor that addAction holds while adding, so taking the head
						// cannot overlap an insertion.
						synchronized(actionQueue) {
							action = actionQueue.getAction(delayed);
							if( action != null ) {
								// Low-priority actions leave a 5 ms pause before the next pass;
								// anything higher runs the next pass immediately.
								if( action.priority <= ServiceAction.PRIORITY_LOW ) {
									sleep = 5;
								} else {
									sleep = 0;
								}
							} else {
								// The head is not due yet, so the loop sleeps until it is, plus
								// 100 ms. For example, a head due in 4,900 ms gives a 5,000 ms
								// sleep.
								sleep = (int)(actionQueue.getDelayOfNextItem() + 100);
							}
						}
					}
				}
				
				// Updates are still running in StreamUpdater, so the loop comes back within 300 ms
				// to feed their follow-up work.
				if( StreamUpdater.isEmpty() == false ) {
					wait = false;
					sleep = Math.min(sleep, 300);
				}
				
				// When logged in, and only in a pass that took no action, lets account handling
				// queue its sync actions. If it reports a next timestamp, the loop sleeps until
				// 500 ms after it. A timestamp already far past gives a negative sleep, which
				// skips sleeping altogether, since only sleep > 0 sleeps.
				if( action == null && UserAccountsUtil.isLoggedIn() ) {
					UserAccountsUtil.createServiceActions(serviceApi, app, dao, activityVisible);
					long timestamp = UserAccountsUtil.getTimestampOfNextAction(dao, app, activityVisible);
					if( timestamp > 0 ) {
						wait = false;
						sleep = Math.min(sleep, (int)(timestamp-now)+500);
					}
				}
				
				// While the bar is shown, it is refreshed at least every 500 ms so its progress
				// and 2-second hide delay stay current.
				if( helperUpdateNotificationBar(now) ) {
					wait = false;
					sleep = Math.min(sleep, 500);
				}
				
				boolean processedAction = false;
				// An action flagged invalid is dropped without running, but the pass still counts
				// as activity and the slot is freed.
				if( action != null ) {
					if( action.invalid==false ) processAction(action);
					action = null;
					processedAction = true;
					lastTimeSomethingHappened = now;
				}
				
				// Streams get a countdown of automatic refreshes when added or merged (10 each).
				// One refresh is scheduled at a time, and only in a pass that processed nothing
				// while no update is running.
				if( autoRefreshStreamCounts.isEmpty()==false && stop==false && restartApp==false ) {
					// only autorefresh if nothing is about to happen
					if( processedAction==false && updatingStreamsCount <= 0 ) {
						// Spacing between refreshes is 10 s divided by the number of counting
						// streams, capped at 3: every 10,000 ms for one stream, 5,000 ms for two,
						// 3,333 ms for three or more.
						if( now-autoRefreshTimestamp > 10000/Math.min(autoRefreshStreamCounts.size(), 3) ) {
							// find the stream with the highest remaining refresh count
							int autoRefreshStreamCount = 0;
							String autoRefreshStreamId = null;
							Iterator<Entry<String,Integer>> itr = autoRefreshStreamCounts.entrySet().iterator();
							while( itr.hasNext() ) {
								Entry<String,Integer> e = itr.next();
								// Only non-negative counts qualify. A stream whose count has
								// dropped below zero is never picked again, and once no entry
								// qualifies the whole map is cleared below.
								if( (autoRefreshStreamId == null || autoRefreshStreamCount < e.getValue()) && e.getValue() >= 0 ) {
									autoRefreshStreamId = e.getKey();
									autoRefreshStreamCount = e.getValue();
								}
							}
							
							// The count is reduced before the update is tried, so a stream that
							// cannot be refreshed now still uses up a turn and cannot block the
							// others.
							if( autoRefreshStreamId != null ) {
								// update autoRefreshStreamCount
								autoRefreshStreamCounts.put(autoRefreshStreamId, autoRefreshStreamCount-1);
								autoRefreshTimestamp = now;
								
								// schedule update
								Stream stream = StreamsApplication.getStream(autoRefreshStreamId);
								// The stream no longer exists, so its entry is dropped.
								if( stream == null ) {
									autoRefreshStreamCounts.remove(autoRefreshStreamId);
								} else if( (stream.isMerged()==false || (stream.getTitle() != null && stream.getTitle().equals("")==false)) && StreamUpdater.isStreamUpdating(stream.getIdentifier())==false ) {
									autoRefreshStreamCounts.put(autoRefreshStreamId, autoRefreshStreamCount-1);
									ServiceApiStreams.updateStream(serviceApi, getApplicationContext(), stream, false, false);
									StreamsApplication.fireUpdatingStream(stream.getIdentifier());
								}
							} else {
								autoRefreshStreamCounts.clear();
							}
							
							// A refresh was handled, so the loop comes back within 500 ms to
							// consider the next stream.
							sleep = Math.min(sleep, 500);
							wait = false;
						} else {
							// Refreshes are pending but not due yet; the loop checks again within
							// 2 s.
							sleep = Math.min(sleep, 2000);
							wait = false;
						}
					} else {
						// Busy with an action or a running update; the loop looks at auto-refresh
						// again within 10 s.
						sleep = Math.min(sleep, 10000);
						wait = false;
					}
				}
				
				// The flag is raised by pleaseUploadDataFromUploadQueue and actionSendSping, and
				// cleared by uploadDataFromUploadQueue once the queue is found empty.
				if( stop==false && restartApp==false && needToUploadDataFromUploadQueue == true ) {
					boolean d = uploadDataFromUploadQueue();
					// When more upload work remains behind a hold-off, the loop sleeps only until
					// the hold-off ends. The pass counts as activity only if rows were actually
					// handed to the Downloader.
					if( needToUploadDataFromUploadQueue == true && dontProcessUploadDataFromUploadQueueBefore > now ) {
						sleep = Math.min(sleep, (int)(dontProcessUploadDataFromUploadQueueBefore-now));
						wait = false;
						if( d ) lastTimeSomethingHappened = now;
					}
				}
				
				// determine whether the service should be stopped
				long nothingHappened = now-lastTimeSomethingHappened;
				// && binds tighter than ||, so this reads: (no activity visible and idle for more
				// than 6 minutes) or a restart was requested.
				if( activityVisible==false && nothingHappened > 1000 * 60 * 6 || restartApp==true ) {
					// stop the thread after 6 minutes
					if( restartApp==true && actionQueue.hasOnlyDelayedEntries() ) {	// restart app --> ignore delayed actions
						// For a restart, delayed actions are abandoned. hasOnlyDelayedEntries is
						// also true for an empty queue.
						stop = true;
					} else if( actionQueue.isEmpty() && lastWidgetStreamUpdate == 0 ) {	// everything is done
						stop = true;
					} else if( waitingForFinalStop>0 && waitingForFinalStop<System.currentTimeMillis() ) {	// waited for the queues to empty
						stop = true;	
					} else if( waitingForFinalStop==0 ) {	// time to finish running actions and background tasks
						// Starts a grace period for running work: 60 s when an activity is visible
						// (possible only with restartApp), 20 s otherwise. Once it expires, the
						// branch above stops the loop.
						waitingForFinalStop = System.currentTimeMillis()+(activityVisible?60000:20000);
					}
					wait = false;
					sleep = Math.min(sleep, 1000*10);	// longest sleep duration is 10 seconds
				
				} else {
					// Hidden but not yet idle long enough: the loop wakes at least every 2 minutes
					// so the idle check can fire on time.
					if( activityVisible==false ) {
						wait = false;
						sleep = Math.min(sleep, 1000*60*2);	// wakeup every 2 min
					} 
					
					// Activity resumed, so any final-stop deadline that had started is cancelled.
					waitingForFinalStop = 0;
				}

				// A pending sort-order save is attempted after 1 s of quiet. helperSaveSortOrder
				// itself writes only once the request is more than 10 s old.
				if( nothingHappened > 1000 && saveStreamSortOrder > 0 ) {
					helperSaveSortOrder();
				}
				
				// save all the stuff KeyValueStore
				KeyValueStore.saveDataToDisk(false);
				
				// A wakeupMainThread call made during this pass cancels the sleep, so the new work
				// is seen at once.
				if( wakeup ) {
					wait = false;
					sleep = 0;
				}
				// A stopping loop does not sleep; it goes straight to the exit below.
				if (!stop) {
					if (wait) {
						try {
							Thread.sleep(3800000L);
						} catch (InterruptedException e) {
						}
					} else if (sleep > 0) {
						long sleepMillis = sleep;
						try {
							Thread.sleep(sleepMillis);
						} catch (InterruptedException e) {
						}
					}
				}
				
				// Proof of life for wakeupMainThread. A pass stuck in processAction stops
				// refreshing it, and after 50 s the thread is replaced.
				serviceThreadWatchdog = System.currentTimeMillis();
			}
			
			mainThreadRunningAndActive = false;
		}
		
		/**
		 * Gives the thread a Looper, sets the alarms once per process, runs the loop, and then
		 * does the shutdown work, but only if this thread is still the current main thread.
		 */
		public void run() {
			// Android requires a Looper on a thread before a Handler can be created there. This
			// thread never calls Looper.loop(), so it only provides one for code that needs it.
			Looper.prepare();
			
		    // A static flag, so the alarms are created once per process even when the main thread
		    // is started several times.
		    if( StreamsApplication.alarmsSet == false ) {
		    	StreamsApplication.alarmsSet = true;
		    	StreamsAlarmManager.createAlarms( StreamsService.this );
		    }
		    
			// run until the loop decides to stop
			loop();
			
			// only the current service thread does the shutdown work
			if( serviceThread == Thread.currentThread() ) {
				// Clearing the field first lets startMainThread start a new thread right away if
				// work arrives during the shutdown steps below.
				serviceThread = null;
				
				// save stuff again
				helperSaveSortOrder();
				
				// Final flush of the key-value store, called with true, unlike the per-pass call
				// with false.
				KeyValueStore.saveDataToDisk(true);
				
				// expire old binaries
				if( downloader != null && downloader.getCacheDb() != null ) {
					// Runs only when the Downloader and its cache database exist.
					downloader.getCacheDb().expireOldBinaries();
				}
				
				// back up the stuff
				if( backupNeeded ) {
					// The bookmarks stream has the identifier "saved--1". Its items go into the
					// same autobackup file as the stream list.
					Stream bookmarksStream = StreamsApplication.getStream("saved--1");
					if( BackupUtil.dumpStreamsToFile(StreamsApplication.getStreamList(), (bookmarksStream == null ? null : getStreamItems(bookmarksStream)), Settings.cachePath+"fendelix.autobackup") ) {
						// Android's BackupManager exists from API level 8. It is told about new
						// data only when the dump succeeded.
						if( Settings.firmwareVersion >= 8 ) {
							BackupManager bm = new BackupManager(StreamsService.this);
							bm.dataChanged();
						}
					}
				}
				
				// clear static caches
				app.clearMemoryCaches();
				
				// Restart: closes the DAO, asks AlarmManager to open MainActivity 1 s from now,
				// and ends the process, so the app comes back in a fresh process.
				if( restartApp == true ) {
					if( dao != null ) dao.close();
					
					Intent i = new Intent(StreamsService.this, MainActivity.class);
			        PendingIntent pintent = PendingIntent.getActivity(getApplication().getApplicationContext(), 0, i, 0);
			        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pintent);
			        System.exit(2);
			        
				} else {
					// When more than 70% of the maximum heap is allocated, the process is ended as
					// well, instead of only stopping the service.
					if( Runtime.getRuntime().totalMemory() > Runtime.getRuntime().maxMemory()*0.7 ) {
						if( dao != null ) dao.close();
						System.exit(2);	// prevent constant death/respawn
					}
					
					// Normal end: the service stops, and this thread returns after it.
					StreamsService.this.stopSelf();
				}
			}
		}
	}
	
	/**
	 * Wraps a Runnable for executors.execute; run() simply delegates to the wrapped command.
	 */
	class ServiceWorkerThread implements Runnable {
		private long id;
		private Runnable command;

		public ServiceWorkerThread(Runnable command) {
			this.command = command;
		}

		public void run() {
			command.run();
		}
	}
	
	/**
	 * Implemented by LightServiceThread: addAction reports false when its queue is full, and
	 * pleaseStop lets it finish what is queued before returning.
	 */
	interface ServiceThreadInterface {
		public boolean addAction(ServiceAction action);
		public void pleaseStop();
	}
	
	/**
	 * Runs on the thread started by startHandlerThread, so Downloader replies and upload
	 * completions are handled away from the main loop thread. Each message counts as activity.
	 */
	class StreamsServiceHandler extends Handler {
		public void handleMessage(Message msg) {
			lastTimeSomethingHappened = System.currentTimeMillis();
			
			switch(msg.what) {
			case MESSAGE_PROCESS_ACTION:
				// downloader has returned an action's result. process it
				ResourceItem actionResource = (ResourceItem)msg.obj;
				// The ResourceItem's name is the download id under which addAction stored the
				// action. Removing it hands the action over exactly once.
				if( actionResource != null ) {
					ServiceAction action = downloaderActions.remove(actionResource.getName());
					if( action != null ) {
						// Clearing the request makes addAction queue the action for processing
						// instead of starting another download. The downloaded result travels with
						// it to the action* method.
						action.setDownloaderRequest(null);
						action.setDownloaderResult(actionResource);
						if( action != null ) addAction(action);
					}
				}
				break;
			case MESSAGE_RETURN_MESSAGE:
				// downloader has returned a msg to be returned 
				ResourceItem dataResource = (ResourceItem)msg.obj;
				// The caller's own message is looked up by this handler message and removed, so
				// each reply is forwarded at most once.
				Message dataReturnMessage = downloaderReturnMessages.remove(msg);
				if( dataReturnMessage != null ) {
					dataReturnMessage.obj = dataResource;
					dataReturnMessage.getTarget().sendMessage(dataReturnMessage);
				}
				break;
			case MESSAGE_DELETE_FROM_UPLOAD_QUEUE:
				// an upload queue request has finished
				ResourceItem resitem = (ResourceItem)msg.obj;
				// Upload-queue rows use their database id as the request name. The row is deleted
				// whether or not the upload succeeded; a failure only pushes the next queue pass
				// two minutes out.
				if( resitem != null ) {
					if( resitem.hasError() || resitem.getHttpStatusCode() != 200 ) {
						// failed for some reason --> try again in 2 minutes
						dontProcessUploadDataFromUploadQueueBefore = System.currentTimeMillis()+2*60*1000;
					} 
					
					// A name that is not a number matches no row, and nothing is deleted.
					if( resitem.getName() != null ) {
						try {
							long id = Long.parseLong(resitem.getName());
							dao.uploadQueueDAO.deleteEntryFromDB(id);
						} catch (NumberFormatException e) {
							// nothing
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Hands pending upload-queue rows to the Downloader, throttled through
	 * dontProcessUploadDataFromUploadQueueBefore. Returns true only when rows were actually passed
	 * on.
	 */
	private boolean uploadDataFromUploadQueue() {
		// check if ready
		if( needToUploadDataFromUploadQueue == false ) return false;
		
		// wait a bit before starting the upload again
		if( dontProcessUploadDataFromUploadQueueBefore > System.currentTimeMillis() ) return false;
		
		// no internet
		if( MiscUtil.isConnectedToInternet(this) == false ) {
			// Offline: no attempt for 2 minutes.
			dontProcessUploadDataFromUploadQueueBefore = System.currentTimeMillis()+120000;			// 2 min
			return false;
		}
		
		// query queue elements and send to server
		final boolean onWifi = MiscUtil.isConnectedToWifi(this);
		// Requests in group 3 are still in the Downloader, so the previous batch has not finished.
		// The next check comes after 5 s on Wi-Fi or 30 s otherwise.
		if( downloader.hasRequestsForGroup(3) ) {
			// already uploading stuff... check status again in 5 or 30 seconds
			dontProcessUploadDataFromUploadQueueBefore = (onWifi ? 5000 : 1000*30) + System.currentTimeMillis();
			return false;
		}
		
		// next fetch is in 5 seconds
		dontProcessUploadDataFromUploadQueueBefore = System.currentTimeMillis()+5000;
		
		//get upload biasing stuff from ram queue and re-add
		final DataRequest requestFromMemory = ServiceHelperBiasing.getDataRequest(onWifi, false);
		
		// read entries from upload-queue database, create requests, send requests to downloader
		int count = dao.uploadQueueDAO.uploadData(downloader, serviceHandler, requestFromMemory != null, onWifi);
		
		// A request held in memory gets the same group, priority and parallel limit as the stored
		// rows. It is written to the database first, so its row id can serve as its name and
		// MESSAGE_DELETE_FROM_UPLOAD_QUEUE can remove the row when it finishes.
		if( requestFromMemory != null ) {
			requestFromMemory.setGroup(Downloader.CLASS_UPLOAD_QUEUE);
			requestFromMemory.setPriority(Downloader.PRIORITY_UPLOAD_QUEUE);
			requestFromMemory.setMaxDownloadsInSameGroup(Downloader.PARALLEL_UPLOAD_QUEUE);
			requestFromMemory.setReturnMessage(serviceHandler.obtainMessage(MESSAGE_DELETE_FROM_UPLOAD_QUEUE));
			// On a metered connection it waits until something else is downloading, so it does not
			// wake the radio on its own.
			if( onWifi == false ) {
				requestFromMemory.setDelayTillSomethingIsDownloading(true);
			}
			
			// add entry to database and wait for a return message to delete this entry
			long dbId = dao.uploadQueueDAO.addDataRequestEntry("uploadAndDelete", "biasing", requestFromMemory);
			// A failed insert (negative id) means the request is not sent at all.
			if( dbId >= 0 ) {
				requestFromMemory.setName(""+dbId);
				downloader.requestDataFromFendelix(requestFromMemory);
			}
		}
		
		if( count == 0 ) {
			// no elements in queue found. check again in 6 (wifi) or 12 seconds (mobile)
			needToUploadDataFromUploadQueue = false;
			// 10 × 600 = 6,000 ms on Wi-Fi and 20 × 600 = 12,000 ms otherwise, as the comment
			// above says. The flag is cleared, so only a new request raises it again.
			dontProcessUploadDataFromUploadQueueBefore = (onWifi ? 10*600 : 20*600) + System.currentTimeMillis();
			return false;
		}
		
		// Rows were sent, so the analytics tracker is told to dispatch its queued hits as well.
		StreamsApplication.getGoogleAnalyticsTracker(getApplicationContext()).dispatch();		
		return true;
	}
	
	private void processAction(ServiceAction action) {
		// Dispatches on the action id and casts params by position. Whoever builds an action must
		// put its params in the order and with the types used here. An unknown id does nothing.
		switch( action.id ) {
		case ServiceAction.ACTION_SEND_SPING:
			actionSendSping(action.returnMessage, (String)action.params[0], (Map<String,String>)action.params[1]);
			break;
		case ServiceAction.ACTION_GET_STREAM_ITEMS:
			actionGetStreamItems(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_DOWNLOAD_ITEMS:
			// params: stream identifier (may be null), list of item ids, and whether to fire a
			// stream-updated event afterwards.
			actionDownloadItems(action.returnMessage, action.downloaderResult, (String)action.params[0], (List<Long>)action.params[1], (Boolean)action.params[2]);
			break;
		case ServiceAction.ACTION_GET_FULL_STREAM_ITEM:
			actionGetFullStreamItem(action.returnMessage, (Stream)action.params[0], (Long)action.params[1]);
			break;
		case ServiceAction.ACTION_SET_ITEM_PROPERTIES:
			actionSetItemProperties(action.returnMessage, (StreamItem)action.params[0]);
			break;
			
		case ServiceAction.ACTION_GET_BITMAP:
			actionGetBitmap(action.returnMessage, (String)action.params[0], (Boolean)action.params[1], (Integer)action.params[2]);
			break;
		case ServiceAction.ACTION_GENERATE_BITMAP_FROM_IMAGE:
			// params[1] is the image bytes; actionGetBitmap passes null, so the bytes come from
			// the downloaded ResourceItem.
			actionGenerateBitmapFromImage(action.returnMessage, (String)action.params[0], (byte[])action.params[1], action.downloaderResult);
			break;
		case ServiceAction.ACTION_GET_MORE_FROM_STREAM:
			actionGetMoreFromStream(action.returnMessage, (StreamUpdate)action.params[0]);
			break;
		case ServiceAction.ACTION_TEST_RSS_URL:
			actionTestRssUrl(action.returnMessage, action.downloaderResult, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_MOVE_STREAM:
			actionMoveStream(action.returnMessage, (Stream)action.params[0], (Integer)action.params[1], (Integer)action.params[2]);
			break;
		case ServiceAction.ACTION_OAUTH_REFRESH_TOKEN:
			actionOAuthRefreshToken(action.returnMessage, action.downloaderResult, (Stream)action.params[0], (Credential)action.params[1], (String)action.params[2]);
			break;
		case ServiceAction.ACTION_SET_STREAM_PROPERTIES:
			actionSetStreamProperties(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_SET_STREAM_TITLE:
			actionSetStreamTitle(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_RELOAD_STREAM:
			actionReloadStream(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_CLEAR_STREAM:
			actionClearStream(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_STREAM_MARK_AS_READ:
			actionStreamMarkAsRead(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_MARK_ITEM_READ:
			actionMarkItemRead(action.returnMessage, (Stream)action.params[0], (StreamItem)action.params[1], (Long)action.params[2], (Boolean)action.params[3], (String)action.params[4]);
			break;
		case ServiceAction.ACTION_SAVE_ITEM:
			actionBookmarkItem(action.returnMessage, (StreamItem)action.params[0]);
			break;
		case ServiceAction.ACTION_DELETE_SAVED_ITEM:
			actionDeleteBookmark(action.returnMessage, (StreamItem)action.params[0]);
			break;
		case ServiceAction.ACTION_GET_LINKED_CONTENT:
			actionGetLinkedContent(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_BOOKMARK_URL:
			actionBookmarkUrl(action.returnMessage, action.downloaderResult, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_SHORTEN_URL:
			actionTptShortenUrl(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_RESTART_APP:
			actionRestartApp(action.returnMessage);
			break;
		case ServiceAction.ACTION_GET_DATA_FOR_DETAILS_ACTIVITY:
			actionGetDataForDetailsActivity(action.returnMessage, (StreamItem)action.params[0], (Stream)action.params[1]);
			break;
		case ServiceAction.ACTION_ADD_STREAM:
			actionAddStream(action.returnMessage, (Stream)action.params[0], (Integer)action.params[1], null);
			break;
		case ServiceAction.ACTION_ADD_EXTERNAL_FEED:
			actionAddExternalFeed(action.returnMessage, action.downloaderResult, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_UPDATE_STREAM:
			actionUpdateStream(action.returnMessage, (StreamUpdate)action.params[0]);
			break;
		case ServiceAction.ACTION_UPDATE_STREAM_PROCESS:
			actionUpdateStreamProcess(action.returnMessage, action.downloaderResult, ( StreamUpdate)action.params[0]);
			break;
		case ServiceAction.ACTION_PROCESS_PREFETCHED_IMAGE:
			actionProcessPrefetchedImage((StreamUpdate)action.params[0], (String)action.params[1], action.downloaderResult);
			break;
		case ServiceAction.ACTION_DEL_STREAM:
			actionDelStream(action.returnMessage, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_MERGE_STREAMS:
			actionMergeStreams(action.returnMessage, (Stream)action.params[0], (Stream)action.params[1], (List<Stream>)action.params[2]);
			break;
		case ServiceAction.ACTION_GET_FEATURED_STREAMS:
			actionGetFeaturedStreams(action.returnMessage, action.downloaderResult, (Boolean)action.params[0]);
			break;
		case ServiceAction.ACTION_SEARCH_EXTERNAL:
			actionSearchExternal(action.returnMessage, action.downloaderResult, (String)action.params[0], (String)action.params[1], (String)action.params[2]);
			break;
		case ServiceAction.ACTION_GET_CATEGORIES:
			actionGetCategories(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_GET_BOARDING_STREAMS:
			actionGetBoardingStreams(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_CLEANUP_CACHE:
			actionCleanupCache(action.returnMessage);
			break;
		case ServiceAction.ACTION_ADD_DEFAULT_STREAMS:
			actionAddDefaultStreams(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_FIRST_APP_START:
			actionFirstAppStart(action.returnMessage);
			break;
		case ServiceAction.ACTION_INSTAPAPER_VALIDATE_LOGIN:
			actionInstapaperValidateLogin(action.returnMessage, (String)action.params[0], (String)action.params[1]);
			break;
		case ServiceAction.ACTION_INSTAPAPER_SEND:
			actionInstapaperSendUrl(action.returnMessage, (String)action.params[0], (String)action.params[1], (String)action.params[2], (String)action.params[3]);
			break;
		case ServiceAction.ACTION_READITLATER_VALIDATE_LOGIN:
			actionReadItLaterValidateLogin(action.returnMessage, (String)action.params[0], (String)action.params[1]);
			break;
		case ServiceAction.ACTION_READITLATER_SEND:
			actionReadItLaterSendUrl(action.returnMessage, (String)action.params[0], (String)action.params[1], (String)action.params[2], (String)action.params[3]);
			break;	
		case ServiceAction.ACTION_GET_JSON_DATA:
			actionGetJsonData(action.returnMessage, action.downloaderResult, (Integer)action.params[0]);
			break;
		case ServiceAction.ACTION_UPDATE_FROM_OLD_VERSION:
			actionUpdateFromOldVersion(action.returnMessage);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_REQUEST_LAST_MOD_DATE:
			actionUseraccountsRequestLastModDate(action.returnMessage, action.downloaderResult, (Boolean)action.params[0]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPDATE_DETAILS:
			actionUseraccountsUpdateDetails(action.returnMessage, action.downloaderResult, (JSONObject)action.params[0], (Long)action.params[1], (Boolean)action.params[2]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_DELETE_ACCOUNT:
			actionUseraccountsDeleteAccount(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES:
			actionUseraccountsUploadReadArticles(action.returnMessage);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_READ_ARTICLES_PROCESS:
			actionUseraccountsUploadReadArticlesProcess(action.returnMessage, action.downloaderResult, (Long)action.params[0], (Boolean)action.params[1]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_LIST_PROCESS:
			actionUseraccountsUploadStreamListProcess(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_STREAM_SETTINGS_CHANGED:
			actionUseraccountsStreamSettingsChanged(action.returnMessage, (Stream)action.params[0]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_SETTINGS:
			actionUseraccountsUploadStreamSettings(action.returnMessage, action.downloaderResult, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_STREAM_ID:
			actionUseraccountsUploadStreamId(action.returnMessage, action.downloaderResult, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_ADD_BOOKMARKS:
			actionUseraccountsUploadAddBookmarks(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_UPLOAD_DEL_BOOKMARK:
			actionUseraccountsUploadDelBookmark(action.returnMessage, action.downloaderResult, (Long)action.params[0]);
			break;
			
		case ServiceAction.ACTION_SEARCH_FENDELIX:
			actionSearchFendelix(action.returnMessage, action.downloaderResult, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_USERACCOUNTS_PROCESS_READ_ARTICLES:
			actionUseraccountsProcessReadArticles(action.returnMessage, (JSONArray)action.params[0], (Integer)action.params[1]);	
			break;
		case ServiceAction.ACTION_GET_GOOGLE_READER_FEEDS:
			actionGetGoogleReaderFeeds(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_SEARCH_SOCIAL_CREDENTIALS:
			actionSearchSocialCredentials(action.returnMessage, (String)action.params[0]);
			break;
		case ServiceAction.ACTION_GOOGLE_ANALYTICS_PAGE:
			// Both analytics actions go straight to the tracker without a dedicated action method.
			StreamsApplication.getGoogleAnalyticsTracker(getApplicationContext()).trackPageView((String)action.params[0]);
			break;
		case ServiceAction.ACTION_GOOGLE_ANALYTICS_EVENT:
			StreamsApplication.getGoogleAnalyticsTracker(getApplicationContext()).trackEvent((String)action.params[0], (String)action.params[1], (String)action.params[2], (Integer)action.params[3]);
			break;
		case ServiceAction.ACTION_FULL_UPDATE_ALL_STREAMS:
			// params[2] is the WakeToken from the caller, passed on to
			// StreamUpdater.startFullUpdate.
			actionFullUpdateAllStreams(action.returnMessage, (FullUpdate)action.params[0], (Boolean)action.params[1], (WakeToken)action.params[2]);
			break;
		case ServiceAction.ACTION_DELETE_CACHES:
			actionDeleteCaches();
			break;
		case ServiceAction.ACTION_CHECK_FOR_APP_UPDATE:
			actionCheckForAppUpdate(action.returnMessage, action.downloaderResult);
			break;
		case ServiceAction.ACTION_REQUEST_MEDIAFED_TILE_AD:
			actionProcessMediafedTileAd(action.downloaderResult,(StreamUpdate)action.params[0],(StreamItem)action.params[1], (Boolean)action.params[2]);
			break;
		case ServiceAction.ACTION_PARSE_REFERRER_DATA:
			actionParseReferrerData();
			break;
		case ServiceAction.ACTION_DOWNLOAD_GLOBAL_CONFIG:
			actionDownloadGlobalConfig(action.downloaderResult);
			break;
		default:
			break;
		}
	}

	/**
	 * Stamped by widgetStreamUpdated when a widget's stream changes. While it is non-zero, the
	 * idle stop never counts the queue as finished and waits for the final-stop deadline instead.
	 */
	long lastWidgetStreamUpdate = 0;
	/**
	 * Keys are messages handled by StreamsServiceHandler; values are the callers' messages to
	 * forward results to.
	 */
	private Map<Message,Message> downloaderReturnMessages = new HashMap<Message,Message>();
	/**
	 * Counter behind getDownloadId. It is incremented before use, so the first id is "2".
	 */
	private int downloaderId = 1;
	/**
	 * Actions waiting for a Downloader reply, keyed by download id. Written by addAction on the
	 * caller's thread and removed on the handler thread, hence a concurrent map.
	 */
	private Map<String,ServiceAction> downloaderActions = new ConcurrentHashMap<String,ServiceAction>();
	
	/**
	 * Orders actions by startTimestamp first (0 means immediate, so those come before any
	 * scheduled action), then by higher priority, then by insertion order. It also tracks how much
	 * downloaded data is waiting inside, to throttle the Downloader.
	 */
	private class ActionPriorityQueue extends PriorityQueue<ServiceAction>{
		static final long serialVersionUID = 22L;
		private long counter = 0;
		private int actionsWithData = 0;
		private int delayedActions = 0;
		private long actionsDataSize = 0;
		boolean downloadAllowed = true;
		
		public ActionPriorityQueue() {
			super(5, new Comparator<ServiceAction>() {
				public int compare(ServiceAction a, ServiceAction b) {
					if( a.startTimestamp < b.startTimestamp ) return -1;
					if( a.startTimestamp > b.startTimestamp ) return 1;
					
					if( a.priority > b.priority ) return -1;	// yes, sort the other way round
					if( a.priority < b.priority ) return 1;
	
					// Same time and priority: the earlier add comes first, because add stamps
					// count from a rising counter.
					if( a.count < b.count ) return -1;
					if( a.count > b.count ) return 1;
					
					return 0;
				}
			});
		}

		@Override
		public synchronized boolean add(ServiceAction action) {
			action.count = ++counter;	// important for sorting
			super.add(action);
			
			// Actions returning from the Downloader carry their content. Counting it lets
			// testDownloader pause downloading while too much unprocessed data is queued.
			if( action.downloaderResult != null ) {
				actionsWithData++;
				actionsDataSize += action.downloaderResult.getContentSize();
				testDownloader();
			}
			
			// Any non-zero start time counts as delayed, even one already in the past.
			// hasOnlyDelayedEntries compares against this count.
			if( action.startTimestamp != 0 ) delayedActions++;
			
			return true;
		}

		/**
		 * Returns the head only when it may run now. A head scheduled in the future gives null,
		 * except during a restart, when scheduled actions run at once.
		 */
		public synchronized ServiceAction getAction(boolean noLowPriority) {
			ServiceAction action = super.peek();
			if( action == null ) {
				return null;
			} else if( action.startTimestamp > 0 && action.startTimestamp > System.currentTimeMillis() && restartApp==false ) {		// schedule in the future
				return null;
			} else if( noLowPriority && action.priority <= ServiceAction.PRIORITY_LOW ) {				// only low-priority stuff is in the queue
				return null;
			} else if( noLowPriority ) {
				return null;
			}
			
			// Removes the head that was just inspected. Both steps happen under this queue's lock,
			// so they refer to the same element.
			super.poll();
			if( action.downloaderResult != null ) {
				actionsWithData--;
				actionsDataSize -= action.downloaderResult.getContentSize();
				testDownloader();
			}
			
			if( action.startTimestamp != 0 ) delayedActions--;
			
			return action;
		}
		
		/**
		 * Downloading is allowed while queued content totals under 200000 (100000 when
		 * Settings.maxHeapSize is 33 or less) and fewer than 10 actions with data are waiting. For
		 * example, 9 waiting actions of 25000 each give 225000, which pauses it on a large heap.
		 * The Downloader is only called when the answer changes.
		 */
		private synchronized void testDownloader() {
			boolean allowed = actionsDataSize < (Settings.maxHeapSize>33?200000:100000) && actionsWithData < 10;
			if( allowed != downloadAllowed ) {
				downloader.allowDownloading(allowed);
				downloadAllowed = allowed;
			}
		}

		/**
		 * Also true for an empty queue, since 0 equals 0.
		 */
		public synchronized boolean hasOnlyDelayedEntries() {
			return size() == delayedActions;
		}

		/**
		 * -1 for an empty queue, 0 when the head may run now, otherwise the milliseconds until it
		 * is due.
		 */
		public synchronized long getDelayOfNextItem() {
			ServiceAction action = super.peek();
			if( action == null ) {
				return -1;
			} else if( action.startTimestamp > 0 ) {
				return Math.max(0, action.startTimestamp - System.currentTimeMillis());
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Time the last auto-refresh was scheduled; the loop spaces refreshes from it.
	 */
	private long autoRefreshTimestamp = 0;
	/**
	 * Stream identifier to remaining auto-refresh count. Filled with 10 when a stream is added or
	 * merged, reduced by the loop, and removed once an update brings new items.
	 */
	private Map<String,Integer> autoRefreshStreamCounts = new HashMap<String,Integer>();
	/**
	 * Limits the stream-list report in actionAddStream to once every 5 minutes.
	 */
	private long lastSpingStreamListTimestamp = 0;
	
	/**
	 * Set by changes to the stream list. Only the shutdown in run() reads it, to decide whether to
	 * write the autobackup.
	 */
	private boolean backupNeeded = false;
	
	/**
	 * Sets item.bookmarked from whether the bookmarks stream (id -1, type "saved") holds an item
	 * with the same id. Reading that stream goes through getStreamItems, so the first call may
	 * load it from the database.
	 */
	private void addBookmarkedInfoToStreamItem(StreamItem item) {
		item.bookmarked = false;
		Stream bookmarksStream = app.getStream(-1, "saved");
		if (bookmarksStream != null) {
			StreamItems bookmarksItems = getStreamItems(bookmarksStream);
			if (bookmarksItems != null) {
				StreamItem bookmark = bookmarksItems.get(item.id);
				if (bookmark != null) item.bookmarked = true;
			}
		}
	}
	
	/**
	 * Widget streams are stored as a comma-separated list of identifiers in the "widgets"
	 * preferences. A match stamps lastWidgetStreamUpdate. The main thread is woken either way.
	 */
	private void widgetStreamUpdated(Stream stream) {
		// find stream ids of widgets
		SharedPreferences prefs = getSharedPreferences("widgets", MODE_PRIVATE);
		String streamIds = prefs.getString("widget_all_streams", "");
		String[] streamIdSplit = streamIds.split(",");
		for(String id : streamIdSplit) {
			if( id.equals(stream.getIdentifier()) ) {
				// this stream has been updated
				lastWidgetStreamUpdate = System.currentTimeMillis();
			}
		}
		
		wakeupMainThread();
	}
	
	/**
	 * Runs before any bind or start command, so app and the item cache exist before handleCommand
	 * uses them.
	 */
	@Override
    public void onCreate() {
		super.onCreate();
		app = ((StreamsApplication) getApplication());
		streamItemCache = new StreamItemCache(app);
		
		// Starts the idle clock now, so a fresh main thread does not count the time before
		// creation as inactivity.
		lastTimeSomethingHappened = System.currentTimeMillis();
        WakeService.initialize(getApplicationContext());
    }
   
	/**
	 * Unregisters this instance from the ServiceApi. serviceApi is only set in init, so init must
	 * have run before this.
	 */
	@Override
	public void onDestroy() {
		serviceApi.setStreamsService(null);
	    super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
	    return mBinder;
	}	
		
    @Override
    public void onStart(Intent intent, int startId) {
    	handleCommand(intent);
    }
  
    /**
     * START_NOT_STICKY: if Android kills the process, it does not recreate the service until
     * someone starts it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleCommand(intent);
        return Service.START_NOT_STICKY;
    }   
    
    @Override
    public void onLowMemory() {
    	
    }
	
	/**
	 * Each start command registers this instance with the application's ServiceApi again.
	 */
	private void handleCommand(Intent intent) {
		app.getServiceApi().setStreamsService(this);
	}
	
	/**
	 * synchronized, so concurrent callers start at most one thread. The watchdog is reset so
	 * wakeupMainThread does not judge the new thread stale right away.
	 */
	public synchronized void startMainThread() {
		if( serviceThread == null ) {
			Thread thread = new Thread(new MainServiceRunnable());
			thread.setPriority(Thread.MIN_PRIORITY);
			serviceThread = thread;
			serviceThreadWatchdog = System.currentTimeMillis();
	        thread.start();
		}
	}
	
	/**
	 * Created on the handler thread and set before startHandlerThread returns. Before that,
	 * showToast drops its message and addAction must not send Downloader requests.
	 */
	Handler serviceHandler = null;
	
	/**
	 * The two-party barrier makes the caller wait until the new thread has created serviceHandler
	 * on its own Looper, so init continues with a usable handler. Barrier failures are ignored.
	 */
	private void startHandlerThread() {
		final CyclicBarrier barrier = new CyclicBarrier(2);
		Thread thread = new Thread() {
			public void run() {
				Looper.prepare();
				serviceHandler = new StreamsServiceHandler();
				try {
					barrier.await();
				} catch (Exception e) {
					
				}
				// Processes handler messages for the rest of the process's life; nothing here ever
				// quits this Looper.
				Looper.loop();
			}
		};
		
		thread.start();
		
		try {
			barrier.await();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Records activity, asks the loop to skip its sleep, and interrupts the thread if it is
	 * sleeping. If no main thread is known and init has run, one is started.
	 */
	public void wakeupMainThread() {
		lastTimeSomethingHappened = System.currentTimeMillis();
		wakeup = true;
	
		// Treats the main thread as dead when its last completed pass is more than 50 s older than
		// now. This also catches a thread in the long wait; it is not interrupted, and it leaves
		// at the top of its next pass because serviceThread no longer names it.
		if( serviceThread!=null && lastTimeSomethingHappened > serviceThreadWatchdog + 50000 ) {
			// service thread is not running
			serviceThread = null;
		}
		
		if( serviceThread != null ) {
			synchronized( serviceThread ) {
				if( serviceThread != null ) serviceThread.interrupt();
			}
		} else if( initialized ) {
			startMainThread();
		}
	}
	
	/**
	 * Runs once. The order matters: the Downloader comes first because the handler, addAction and
	 * the upload queue use it, then the handler thread so serviceHandler exists, then the main
	 * thread.
	 */
	public synchronized void init(ServiceApi serviceApi) {
		if( initialized == false ) {
			initialized = true;
			
			this.serviceApi = serviceApi;
			
			if( downloader == null ) {
				CacheConfig downloaderConfig = new CacheConfig();
				// The user agent carries the API level, device class, screen size and density (×
				// 100) and whether Wi-Fi was connected at this moment. It is built once, so later
				// network changes do not update it.
				downloaderConfig.setUserAgent("Fendelix/2.5.0 (Android; androidapi" + Settings.firmwareVersion + "; " + (Settings.tablet?"tablet":"phone") + "; res" + Settings.resX + "x" + Settings.resY + "x" + ((int)(Settings.resDensity*100.0)) + "; " + (MiscUtil.isConnectedToWifi(this,false)?"unmetered":"metered") + "; " + Settings.getClientModel() + ")");
				downloaderConfig.setDatabaseDirectory(Settings.cachePath + "cachedb/");
				downloader = new Downloader(this, downloaderConfig);
			}
			
			// run a service thread
			startHandlerThread();
			// The main thread starts only after serviceHandler exists, since addAction inside its
			// passes can send Downloader requests.
			startMainThread();
			
			// internet access required
			if( MiscUtil.isConnectedToInternet(this) ) {
				// clean up the cache in 30 seconds
				ServiceAction action = new ServiceAction(ServiceAction.ACTION_CLEANUP_CACHE, null);
				// Cache cleanup runs 30 s after start, at low priority, and only when a connection
				// existed at init.
				action.startTimestamp = System.currentTimeMillis() + 1000*30 ;
				action.priority = ServiceAction.PRIORITY_LOW;
				this.addAction(action);
				
				if( Versions.updateCheckURL != null ) {
					// The update check only runs when an update URL is configured.
					ServiceApiMisc.checkForUpdatedApp(getServiceApi(), null);
				}
			}
			
			ServiceAction updateAction = new ServiceAction(ServiceAction.ACTION_UPDATE_FROM_OLD_VERSION, null);
			// The old-version update step runs 10 s after start at low priority, whether or not
			// the device is online.
			updateAction.startTimestamp = System.currentTimeMillis() + 1000*10;
			updateAction.priority = ServiceAction.PRIORITY_LOW;
			this.addAction(updateAction);
		}
	}
	
	
	/**
	 * Toasts must be shown from a thread with a running Looper, so the message is posted to the
	 * handler thread. Before that thread exists, the toast is dropped.
	 */
	private void showToast(final String message) {
		if( serviceHandler != null ) {
			serviceHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
    }
	
	/**
	 * saveStreamSortOrder holds the time a save was requested, 0 meaning none. The order is
	 * written once the request is more than 10 s old; a request stamped 2 s ahead, as after a
	 * sync, waits 12 s. With 0 the condition also holds, so the call in run() writes the order
	 * even when nothing was requested.
	 */
	private void helperSaveSortOrder() {
		if (saveStreamSortOrder + 1000 * 10 < System.currentTimeMillis()) {
			app.openDao();
			if (app.getDAO() != null) app.getDAO().streamDAO.updateSortOrder(StreamsApplication.getStreams());
			saveStreamSortOrder = 0;
		}
	}
	private long saveStreamSortOrder = 0;
	
	public ServiceApi getServiceApi() {
		return serviceApi;
	}

	/**
	 * Counts actions waiting in the main queue plus those waiting for a Downloader reply.
	 * Light-thread queues are not included.
	 */
	public int getQueuesSize() {
		int size = 0;
		if( actionQueue != null ) size += actionQueue.size();
		if( downloaderActions != null ) size += downloaderActions.size();
		return size;
	}
	
	private void actionGetStreamItems(Message returnMessage, Stream stream) {
		returnMessage.obj = getStreamItems(stream);
		returnMessage.sendToTarget();
	}
	/**
	 * Returns the cached item list for a stream. On a miss it loads from the bookmark table for
	 * the bookmarks stream or from the item table otherwise, and caches non-null results. Returns
	 * null for a null stream.
	 */
	public StreamItems getStreamItems(Stream stream) {
		if (stream == null) {
			return null;
		} else {
			stream.getIdentifier();
			StreamItems streamItems = StreamItemCache.get(stream.type, stream.id);
			if (streamItems == null) {
				if (stream.isBookmarks()) {
					streamItems = dao.bookmarkDAO.getStreamItems(
							stream, false
					);
				} else {
					streamItems = dao.getItemDAO().getStreamItems(stream);
				}
				if (streamItems != null) {
					streamItemCache.put(stream.type, stream.id, streamItems);
				}
			}
			
			return streamItems;
		}
	}
	
	private void actionGetFullStreamItem(Message returnMessage, Stream stream, long itemId) {
		StreamItem item = this.getStreamItem(stream.id, stream.type, itemId, true, true);
		returnMessage.obj = item;
		if (returnMessage != null) returnMessage.sendToTarget();
	}
	/**
	 * Prefers the cache. It goes to the database when nothing is cached, or when properties are
	 * asked for but the cached item is not a full item. Items from the bookmark table are marked
	 * bookmarked; for other streams, updateBookmarked looks the item up in the bookmarks stream.
	 */
	public StreamItem getStreamItem(long streamId, final String streamType, final long itemId, final boolean loadProperties, boolean updateBookmarked) {
		if (streamType == null) return null;
		
		StreamItem item = StreamItemCache.getStreamItem(streamType, streamId, itemId, loadProperties); 
		if (item == null || (!item.isFullItem()	&& loadProperties)) {
			if (streamType.equals("saved")) {
				// Bookmarks are looked up by item id alone, so the stream arguments are not passed
				// on.
				item = dao.bookmarkDAO.getItem(null, 0, itemId, loadProperties);
				if (item != null) item.bookmarked = true;
			} else {
				item = dao.getItemDAO().getItem(streamType, streamId, itemId, loadProperties);
			}
		}
		
		if (updateBookmarked && !Stream.isBookmarks(streamType) && item != null) {
			addBookmarkedInfoToStreamItem(item);
		}
		
		return item;
	}
	
	/**
	 * Builds everything the details screen needs: the full item and its summary split into
	 * spannables, with the summary's display type. The result is always sent back, even when no
	 * full item was found.
	 */
	private void actionGetDataForDetailsActivity(Message returnMessage, final StreamItem item, final Stream stream) {
		ItemDataForDetails itemData = new ItemDataForDetails();
		
		// fetch item
		StreamItem fullItem;
		// Social items are always reloaded, even if they are already full.
		if( item.isFullItem() && Stream.isSocial(item.streamType)==false ) {
			// no need to fetch it
			fullItem = item;
		} else {
			fullItem = getStreamItem(stream.id, stream.type, item.id, true, true);
		}
		// If reloading failed, a full item passed in is used as it is.
		if( fullItem == null && item.isFullItem() ) fullItem = item;
		
		itemData.fullItem = fullItem;
		
		if( fullItem!=null ) {
			// make spannables from the title and the body
			String summaryText = fullItem.getString("summary");
			
			if( summaryText == null ) {
				// no summary
				itemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_NONE;
				summaryText = "";
			} else {
				// summary_type defaults to "plaintext" for social streams and "html" otherwise.
				if( fullItem.getString("summary_type", 
				        Stream.isSocial(fullItem.streamType) ? "plaintext" : "html")
				        .equals("plaintext") ) {
					// plaintext string
					summaryText = summaryText.replace("&nbsp;"," ");
					// Plain text is shown as-is, with only &nbsp; entities turned into spaces.
					itemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_TEXT;
					
				} else if( (fullItem.has("fendelix_twitter") || item.id == -1) && summaryText.contains("<")==false ) {
					// from twitter and plaintext means really plain text
					itemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_TEXT;
					
				} else {
					// display html
					itemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_HTML;
				}
			}
			
			if( itemData.summaryType == ItemDataForDetails.SUMMARY_TYPE_HTML ) {
				// parse html content
				HtmlParser parser = new HtmlParser();
				try {
					// A parse failure downgrades the item to showing no summary, instead of
					// failing the whole request.
					parser.parse(summaryText);
					itemData.summarySpannables = new ArrayList<Spannable>(parser.getSpannables());
				} catch (Exception e2) {
					itemData.summarySpannables = null;
					itemData.summaryType = ItemDataForDetails.SUMMARY_TYPE_NONE;
				}
			} else {		// plaintext + no text
				// Plain-text and empty summaries become one spannable per paragraph, split at
				// blank lines. An empty summary gives a single empty spannable.
				String[] texts = summaryText.trim().split("\n\n");
				itemData.summarySpannables = new ArrayList<Spannable>(texts.length);
				for( int i=0; i<texts.length; i++ ) {
					Spannable spannable = new SpannableString(texts[i]);
					itemData.summarySpannables.add(spannable);
				}
			}
			
			// add stream id for test fendelix clients
			if(Settings.isAdvancedFeatures()) {
				// Appends the item id and its stream's type-id pair as an extra paragraph when
				// advanced features are on.
				Spannable spannable = new SpannableString("Article ID: " + fullItem.id + " (" + fullItem.streamType + "-" + fullItem.streamId + ")");
				itemData.summarySpannables.add(spannable);
			}
		} else {
			// No full item could be found, so the screen gets the item it was given.
			itemData.fullItem = item;
		}
		
		// return the data
		returnMessage.obj = itemData;
		returnMessage.sendToTarget();
	}
	
	/**
	 * synchronized because addAction runs on callers' threads, and two requests must never share
	 * an id.
	 */
	private synchronized String getDownloadId() {
		downloaderId++;
		return "" + downloaderId;
	}
	
	/**
	 * Adds a stream to the in-memory list and the database, writes an empty item list for it and
	 * starts its first update. A non-social stream that already exists is reported with code 0 and
	 * not added again; a full list is reported with code 2.
	 */
	private void actionAddStream(Message returnMessage, Stream stream, int pos, Stream oldStream) {
		UserAccountsUtil.eventStreamsChanged(dao);
		
		final Streams streams = StreamsApplication.getStreams();
		// The existence check, the size check and the insert happen under the list's lock, so two
		// concurrent adds cannot both pass the checks.
		synchronized (streams) {
			if (stream.isSocial() == false) {
				if (app.getStream(stream.id, stream.type) != null) {
					app.fireStreamAdded(stream, 0);
					return;
				}
			}
			if (streams.size() >= Settings.getMaximumStreams()) {
				app.fireStreamAdded(stream, 2);
				return;
			}
			
			// Streams that use internal ids get a new local id when they arrive with 0.
			if( stream.id==0 && stream.usesInternalIds() ) {
				stream.id = app.getNewStreamId();
			}
			
			if( Versions.overrideStreamTitles != null ) {
				for( int i=0; i<Versions.overrideStreamTitles.length; i++ ) {
					// Entries have the form "<fendelix identifier>:<text>". The text after the colon
					// becomes the title, with the leading "!" this class uses for explicit titles.
					if( Versions.overrideStreamTitles[i].startsWith(stream.getFendelixIdentifier() + ":") ) {
						stream.setTitle("!" + Versions.overrideStreamTitles[i].substring(stream.getFendelixIdentifier().length()+1));
					}
				}
			}
			// Same "<identifier>:<value>" format. The value goes through Color.parseColor, which
			// accepts #RRGGBB, #AARRGGBB or a color name and throws IllegalArgumentException for
			// anything else.
			if( Versions.overrideStreamColors != null ) {
				for( int i=0; i<Versions.overrideStreamColors.length; i++ ) {
					if( Versions.overrideStreamColors[i].startsWith(stream.getFendelixIdentifier() + ":") ) {
						String colorString = Versions.overrideStreamColors[i].substring(stream.getFendelixIdentifier().length()+1);
						int color = Color.parseColor(colorString);
						stream.set("titleColor", ""+color);
					}
				}
			}
			
			// pos > -1 inserts at that index; -1 puts the stream at the top.
			if (pos > -1) {
				streams.add(pos, stream);
			} else {
				streams.addTop(stream);
			}
			
		}
		// The marker stays until the first update brings items; helperUpdateStreamProcess clears
		// it then, or reports error 7 when none arrive.
		if( stream.isBookmarks() == false ) stream.set("streamIsEmpty", "1");
		streamItemCache.writeNewItemsToDisk(stream.type, stream.id, null, null, dao);
		
		app.fireStreamAdded(stream, 0);
		
		// Bit 1 of needSync marks settings still to be uploaded;
		// actionUseraccountsUploadStreamSettings clears it after a successful upload.
		stream.needSync |= 1;
		// A new social stream without credentials borrows them from another stream in the list.
		if( stream.isSocial() && stream.hasCredentials() == false ) stream.copyCredentialsFromOtherStream(streams);
		
		dao.streamDAO.addStreamOnTop(stream);
		if( stream.children != null ) dao.streamDAO.saveChildren(stream, stream.children);
		
		if( stream.isUpdateable() ) {
			// set autoRefresh rate
			if (stream.isSocial() == false) {
				// Non-social streams get 10 automatic refreshes from the main loop.
				autoRefreshStreamCounts.put(stream.getIdentifier(), 10);
			}
			
			// Social streams without credentials cannot be fetched, so they are not updated now.
			if( stream.isSocial()==false || stream.hasCredentials()==true ) {
				// update immediately
				ServiceApiStreams.updateStream(serviceApi, getApplicationContext(), stream, false, false);
			}
		}
		
		// Sends the stream-list report on roughly one add in ten (when the clock's millisecond
		// count ends in 5), and never more than once every 5 minutes.
		if( System.currentTimeMillis()%10 == 5 && System.currentTimeMillis()-lastSpingStreamListTimestamp > 5*60*1000 ){
			lastSpingStreamListTimestamp = System.currentTimeMillis();
			SpingServer.streamsList(getServiceApi(), StreamsApplication.getStreams(), AppStreamMatcher.getAppIds(this));
		}
		
		// Asks for the sort order to be saved; the loop writes it once the request is more than 10
		// s old.
		saveStreamSortOrder = System.currentTimeMillis();
		
		UserAccountsUtil.eventStreamsChanged(dao);
	}
	
	private void actionFullUpdateAllStreams(Message returnMessage, FullUpdate update, boolean showNotification, final WakeToken wakeToken) {
		Streams streams = StreamsApplication.getStreams();
		StreamUpdater.startFullUpdate(update, streams, serviceApi, app.getApplicationContext(), null, wakeToken, showNotification);
		
		if( showNotification ) StreamUpdater.onFullUpdateActivityHidden(true, app.getApplicationContext());
	}
	
	/**
	 * Creates or edits a merged stream. Without oldStream, the new stream goes to the top. If
	 * oldStream is already merged, its feeds and children are replaced and its stored items
	 * dropped. Otherwise oldStream is replaced in place by the new stream, which keeps its title
	 * and color. Then the listed streams are deleted, except the new stream and oldStream.
	 */
	private void actionMergeStreams(Message returnMessage, Stream stream, Stream oldStream, List<Stream> deleteStreams) {
		UserAccountsUtil.eventStreamsChanged(dao);
		final Streams streams = StreamsApplication.getStreams();
		stream.type = "merged";
		if( stream.id == 0 ) stream.id = app.getNewStreamId();
		
		Stream mergedStream;
		if( oldStream == null ) {
			// add stream
			streams.add(0, stream);
			// Bits 1 and 2 of needSync each mark something to upload; bit 2 is set only for
			// streams with a uaUDID, and actionUseraccountsUploadStreamId clears it.
			stream.needSync |= 1;
			dao.streamDAO.addStreamOnTop(stream);
			mergedStream = stream;

		} else if( oldStream.isMerged() ) {
			// edit stream
			oldStream.set("feeds", stream.get("feeds"));
			// The stored items belong to the old feed set, so they are deleted from disk and the
			// next update refills them.
			oldStream.children = stream.children;
			
			oldStream.needSync |= 1;
			stream.needSync |= 1;
			if( stream.has("uaUDID") ) stream.needSync |= 2;
			if( oldStream.has("uaUDID") ) oldStream.needSync |= 2;
			
			// carry over biasing settings from parent to combined
			if( stream.isBiasingEnabled() ) {
				oldStream.setBiasingEnabled(true);
			}
			
			dao.streamDAO.setNeedSync(oldStream);
			streamItemCache.deleteAllItemsFromDisk(oldStream.type, oldStream.id, dao);
			mergedStream = oldStream;
			
		} else {
			// replace parent stream with merged stream
			stream.setTitle("!"+oldStream.getVisibleTitleWithoutTranslation());
			// The "!" prefix is the explicit-title marker also used in actionAddStream. The
			// visible title of the stream being replaced is kept.
			if( oldStream.has("titleColor") ) {		// keep old color
				stream.set("titleColor", oldStream.get("titleColor"));
			}
			
			// The position is read before helperDelStream removes oldStream from the list, so the
			// merged stream takes its place.
			int oldPosition = streams.getPositionByIdentifier(oldStream.getIdentifier());
			helperDelStream(oldStream, true);
			streams.add(oldPosition, stream);
			stream.needSync |= 1;
			stream.needSync |= 2;
			dao.streamDAO.addStreamOnTop(stream);
			
			saveStreamSortOrder = System.currentTimeMillis();
			mergedStream = stream;
		}
		
		mergedStream.updateDataChangeCounter();
		
		// The shortened id no longer matches the new feed set, so it is cleared before the
		// properties are saved.
		mergedStream.set("shortenedid", null);
		dao.streamDAO.saveChildren(mergedStream, mergedStream.children);
		dao.streamDAO.updateProperties(mergedStream);
	
		if( deleteStreams != null && deleteStreams.size() > 0 ) {
			for( Stream delStream : deleteStreams ) {
				String identifier = delStream.getIdentifier();
				// Skips the new stream and oldStream, so a caller listing either of them does not
				// delete the stream just created or edited.
				if( stream.getIdentifier().equals(identifier)==false ) {
					if( oldStream==null || oldStream.getIdentifier().equals(identifier)==false ) {
						helperDelStream(delStream, true);
					}
				}
			}
		}
		autoRefreshStreamCounts.put(stream.getIdentifier(), 10);
		
		StreamsApplication.fireStreamsModified(streams);
		backupNeeded = true;
		
		UserAccountsUtil.eventStreamsChanged(dao);

		if( returnMessage != null ) {
			// Replies with the identifier of the stream passed in; in the edit case that is not
			// oldStream's identifier.
			returnMessage.obj = stream.getIdentifier();
			returnMessage.sendToTarget();
		}
	}
	
	/**
	 * Expects a JSON reply with an "id" field, which becomes the stream's id. A missing body, a
	 * download error or bad JSON is reported with code 1; an existing stream with the same id and
	 * type with code 9.
	 */
	private void actionAddExternalFeed(Message returnMessage, ResourceItem resitem, Stream stream) {
		if( resitem.hasData()==false || resitem.hasError() ) {
			app.fireStreamAdded(stream, 1);
			return;
		}
		
		JSONObject jsonObj;
		try {
			String dataString = resitem.getContentString();
			jsonObj = new JSONObject(dataString);
			long serverId = jsonObj.getLong("id");
			stream.id = serverId;
		} catch (JSONException e) {
			app.fireStreamAdded(stream, 1);
			return;
		}
		
		if (Settings.isAdvancedFeatures()) {
			// With advanced features on, the feed URL is mapped to its stream identifier in the
			// settings.
			Settings.setValue("url2feedident-"+stream.getUrl(), stream.getIdentifier());
		}
		
		// check if stream already exists
		Stream existingStream = app.getStream(stream.id, stream.type);
		// New streams go through ServiceApiStreams.addStream, which queues an add action, instead
		// of calling actionAddStream directly.
		if( existingStream == null ) {
			// add stream
			ServiceApiStreams.addStream(serviceApi, stream, true);
		} else {
			// send duplicate stream message
			app.fireStreamAdded(stream, 9);
		}
	}
	
	
	private void actionSetStreamTitle(Message returnMessage, Stream stream) {
		// The title is written first; the sync flags follow, so the next account upload carries
		// the new name.
		dao.streamDAO.updateTitle(stream);
		stream.needSync |= 1;
		
		if( stream.isMerged() ) {
			// Renaming a merged stream with feeds drops its shortened id and marks bit 2 of
			// needSync, along with bit 1.
			if( stream.has("feeds") ) {
				stream.set("shortenedid", null);
			}
			stream.needSync |= 2;
			dao.streamDAO.updateProperties(stream);
		}
		
		dao.streamDAO.setNeedSync(stream);
		UserAccountsUtil.eventStreamsChanged(dao);
		
		backupNeeded = true;
	}
	
	private void actionSetStreamProperties(Message returnMessage, Stream stream) {
		dao.streamDAO.updateProperties(stream);
	}
	
	private void actionSetItemProperties(Message returnMessage, StreamItem item) {
		dao.getItemDAO().updateProperties(item);
	}
	
	/**
	 * Listeners are told about the deletion even when no stream has this identifier; they then
	 * receive null.
	 */
	private void actionDelStream(Message returnMessage, String streamIdent) {
		Streams streams = StreamsApplication.getStreams();
		final Stream stream = streams.get(streamIdent);
		
		app.fireStreamDeleted(stream, 0);
		
		if( stream != null ) {
			helperDelStream(stream, true);
		}
	}
	/**
	 * Removes the stream from the in-memory list first, then from storage. For the bookmarks
	 * stream, each bookmark is deleted, reported to the account and unflagged on its original item
	 * in the cache. For other streams, deleteItems decides whether the stored items go too.
	 */
	private void helperDelStream(Stream stream, boolean deleteItems) {
		StreamsApplication.getStreams().remove(stream.getIdentifier());
		
		if( stream.isBookmarks() ) {
			StreamItems bookmarks = getStreamItems(stream);
			for (StreamItem item : bookmarks.getStreamItemList()) {
				dao.bookmarkDAO.deleteBookmark(item);
				UserAccountsUtil.eventDelBookmark(serviceApi, dao, item);
				
				StreamItems items = StreamItemCache.get(item.streamType, item.streamId);
				if (items != null) {
					StreamItem origItem = items.get(item.id);
					if (origItem != null) {
						origItem.bookmarked = false;
					}
				}
			}
		} else if( deleteItems ){
			streamItemCache.deleteAllItemsFromDisk(stream.type, stream.id, dao);
		}
		dao.streamDAO.deleteStream(stream);
		UserAccountsUtil.eventStreamsChanged(dao);
		
		backupNeeded = true;
	}
	
	/**
	 * Reorders nothing itself; it only asks for a backup, a delayed sort-order save and an account
	 * sync. The from and to arguments are not read.
	 */
	private void actionMoveStream(Message returnMessage, Stream stream, int from, int to) {
		backupNeeded = true;
		saveStreamSortOrder = System.currentTimeMillis();
		UserAccountsUtil.eventStreamsChanged(dao);
	}

	
	/**
	 * True with more than 10 actions in the main queue; light-thread queues and Downloader
	 * requests are not counted.
	 */
	public boolean isBusy() {
		return actionQueue.size() > 10;
	}
	
	/**
	 * Three tiers: the in-memory bitmap cache, then a file in the disk cache, then a download
	 * whose result comes back as ACTION_GENERATE_BITMAP_FROM_IMAGE on the "cpu" light thread.
	 * Without a return message, a disk hit does nothing and a miss still downloads, which is how
	 * prefetching works.
	 */
	private void actionGetBitmap(Message returnMessage, String url, boolean prefetch, int downloadGroup) {
		Bitmap bitmap = ImageCache.getBitmapFromCache(url);
		if( bitmap != null ) {
			if( returnMessage != null ) {
				BitmapWithUrl dr = new BitmapWithUrl();
				dr.bitmap = bitmap;
				dr.url = url;
				returnMessage.obj = dr;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
			return;
		}
		
		String cacheIdent = ImageCache.urlToImageCacheIdent(url);
		File cacheFile = ImageCache.findImageInCache(url, cacheIdent);
		// Files of 10 bytes or less count as missing, so the zero-length entries written after a
		// 404 lead to a new request instead of a decode.
		if( cacheFile != null && cacheFile.length() > 10) {
			if( returnMessage != null ) {
		        final BitmapFactory.Options opts = new BitmapFactory.Options();
		        // Purgeable, shareable decoding lets the system drop the pixel memory under
		        // pressure and decode again when needed; these options only affect older Android
		        // versions.
		        opts.inPurgeable = true;
		        opts.inInputShareable = true;
		        
				try {
					FileInputStream fis = new FileInputStream(cacheFile);
					if( fis!=null ) bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
					fis.close();
				} catch (FileNotFoundException e1) {
					bitmap = null;
				} catch (IOException e) {
					bitmap = null;
				}
				
				BitmapWithUrl dr = new BitmapWithUrl();
				dr.bitmap = bitmap;
				dr.url = url;
				returnMessage.obj = dr;
				if( returnMessage.getTarget()!=null ) returnMessage.getTarget().sendMessage(returnMessage);
				// Only a successful decode enters the memory cache.
				if( bitmap != null ) ImageCache.cacheBitmap(url, bitmap);
			}
			return;
		}
		
		// image wasn't found in cache, send download request
		DataRequest request = new DataRequest(url);
		ServiceAction action = new ServiceAction(ServiceAction.ACTION_GENERATE_BITMAP_FROM_IMAGE, returnMessage, new Object[]{url, null});
		// Decoding runs on the light thread named "cpu", away from the main loop.
		action.serviceThread = "cpu";
		// URLs starting with "__" are cache identifiers, such as the tile-ad images saved under
		// "__mediafedtilead:<id>", and are only looked up in the cache, never on the network.
		if( url.startsWith("__") ) {
			request.getUrl().setCacheIdent(url);
			request.setLoadMode(DataRequest.LOAD_CACHE_ONLY);
		} else {
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		}
		request.setFollowRedirects(true);
		
		// Picks the Downloader group, parallel limit and priority for the given class; any other
		// value leaves the request's defaults.
		if (downloadGroup == Downloader.CLASS_VISIBLE_IMAGE) {
			request.setGroup(Downloader.CLASS_VISIBLE_IMAGE);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_VISIBLE_IMAGE);
			request.setPriority(Downloader.PRIORITY_VISIBLE_IMAGE);
		} else if (downloadGroup == Downloader.CLASS_PREFETCH_IMAGE) {
			request.setGroup(Downloader.CLASS_PREFETCH_IMAGE);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_PREFETCH_IMAGE);
			request.setPriority(Downloader.PRIORITY_PREFETCH_IMAGE);
		} else if( downloadGroup == Downloader.CLASS_STREAMSTORE_IMAGE) {
			request.setGroup(Downloader.CLASS_STREAMSTORE_IMAGE);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_STREAMSTORE_IMAGE);
			request.setPriority(Downloader.PRIORITY_STREAMSTORE_IMAGE);
		}
		
		// A prefetch is skipped if the same request is already queued. Off Wi-Fi it waits until
		// something else is downloading.
		if( prefetch ) {
			request.setIgnoreIfAlreadyEnqueued(true);
			if( MiscUtil.isConnectedToWifi(this) == false ) {
				request.setDelayTillSomethingIsDownloading(true);
			}
		}
		
		action.setDownloaderRequest(request);
		addAction(action);
	}
	
	/**
	 * Stores a fresh image download in the disk cache, writing an empty entry for a 404. If a
	 * caller waits, it decodes the bytes and always replies, with a null bitmap when nothing could
	 * be decoded.
	 */
	private void actionGenerateBitmapFromImage(Message returnMessage, String url, byte[] imageData, ResourceItem resitem) {
		Bitmap bitmap = ImageCache.getBitmapFromCache(url);
		
		if( resitem != null ) {
			// Accepts only image content that came from the network with status 200 or from the
			// cache, and only when no bitmap or bytes are already at hand.
			if( bitmap == null && imageData == null && resitem.hasError()==false && resitem.hasData()
					&& resitem.getContentType() != null
					&& (resitem.getHttpStatusCode()==200 || resitem.getSource()==ResourceItem.SOURCE_CACHE) 
					&& resitem.getContentType().startsWith("image/") ) {
				imageData = resitem.getContentBytes();
				ImageCache.saveImageToCache(Settings.cachePath, url, imageData);
			} else if( resitem.getHttpStatusCode() == 404 ) {
				ImageCache.saveImageToCache(Settings.cachePath, url, new byte[0]);
			}
		}
		
		if( returnMessage != null ) {
			// Decodes only when neither the memory cache nor the download produced a bitmap, and
			// the bytes are not empty.
			if( bitmap == null && imageData != null && imageData.length > 0) {
	            BitmapFactory.Options opts = new BitmapFactory.Options();
	            opts.inInputShareable = false;
	            
				bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			}
			
			BitmapWithUrl dr = new BitmapWithUrl();
			dr.bitmap = bitmap;
			dr.url = url;
			returnMessage.obj = dr;
			if( returnMessage.getTarget()!=null ) returnMessage.getTarget().sendMessage(returnMessage);
			if( url != null ) ImageCache.cacheBitmap(url, bitmap);
		}
	}
	
	/**
	 * Counts a prefetched image toward the update's totals and progress, whether or not it
	 * succeeded, and stores valid images in the disk cache.
	 */
	private void actionProcessPrefetchedImage(StreamUpdate streamUpdate, String url, ResourceItem resitem) {
		if( resitem != null && resitem.getContentLength()>0 ) streamUpdate.imagesContentLength += resitem.getContentLength();
		streamUpdate.downloadedImageCount++;
		
		if( resitem != null && resitem.hasError()==false && resitem.hasData() && resitem.getContentType() != null
				&& resitem.getHttpStatusCode()==200 && resitem.getContentType().startsWith("image/") ) {
			// cache image
			byte[] imageData = resitem.getContentBytes();
			ImageCache.saveImageToCache(Settings.cachePath, url, imageData);
			
		} else if( resitem.getHttpStatusCode() == 404 ) {
			ImageCache.saveImageToCache(Settings.cachePath, url, new byte[0]);
		}
		
		// Progress is reported after every image, so a full update's notification advances even
		// when downloads fail.
		StreamUpdater.onFullUpdateProgress(getApplicationContext());
	}
	
	/**
	 * Loads items older than the oldest item held. The provider is asked for items up to
	 * oldestItem.timestamp - 1, so the oldest one is not fetched again. The Downloader path
	 * returns through ACTION_UPDATE_STREAM_PROCESS at high priority; the thread path runs the
	 * provider on the executor.
	 */
	private void actionGetMoreFromStream(Message returnMessage, final StreamUpdate streamUpdate) {
		Stream stream = streamUpdate.stream;
		
		final StreamItems existingItems = getStreamItems(stream);
		if( existingItems == null || existingItems.size() == 0 ) {
			// ignore. do nothing
			streamUpdate.state = StreamUpdate.STATE_DONE;
			return;
		}
		
		// find oldest item
		final StreamItem oldestItem = existingItems.getOldestItem();
		
		// A stream type without a provider is reported to the UI with code 1 and its update is
		// marked done.
		final Provider p = Providers.getProvider(stream.type);
		if( p == null ) {
			app.fireGotMore(stream.getIdentifier(), 1);
			streamUpdate.state = StreamUpdate.STATE_DONE;
		} else if( p.getDownloadMethod() == Provider.DOWNLOAD_METHOD_DOWNLOADER ) {
			// A null request means the provider has nothing to fetch, and the update is finished
			// at once.
			DataRequest request = p.updateInDownloaderGetRequest(this, streamUpdate, existingItems, null, oldestItem.timestamp-1, null);
			if( request == null ) {
				streamUpdate.state = StreamUpdate.STATE_DONE;
				return;
			}
			
			ServiceAction action = new ServiceAction(ServiceAction.ACTION_UPDATE_STREAM_PROCESS, returnMessage, new Object[]{streamUpdate});
			action.priority = ServiceAction.PRIORITY_HIGH;
			request.setGroup(Downloader.CLASS_GET_MORE_FROM_STREAM);
			request.setPriority(Downloader.PRIORITY_GET_MORE_FROM_STREAM);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_GET_MORE_FROM_STREAM);
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			action.setDownloaderRequest(request);
			addAction(action);
		} else if( p.getDownloadMethod() == Provider.DOWNLOAD_METHOD_THREAD ) {
			final Runnable r = new Runnable() {
				public void run() {
					try {
						// Pool threads may have no Looper, and providers may create Handlers, so
						// one is prepared here.
						if( Looper.myLooper() == null ) Looper.prepare();
						
						p.updateInThread(StreamsService.this, streamUpdate, existingItems, null, oldestItem.timestamp - 1);
						helperUpdateStreamProcess(streamUpdate,existingItems);
					} catch (Exception e) {
						// set error flag
						streamUpdate.state = StreamUpdate.STATE_DONE;
					}
				}
			};
			// Any exception in the provider ends the update instead of leaving it hanging in a
			// running state.
			executors.execute(1, new ServiceWorkerThread(r));
		}
	}

	
	/**
	 * Parses a fetched article page into a StreamItem. Errors and non-200 network replies give
	 * arg1 = 1. Pages with a title are cached for 60 × 60 × 24 × 7 = 604,800 seconds, one week.
	 * actionBookmarkUrl calls this directly with a null message.
	 */
	private StreamItem actionGetLinkedContent(Message returnMessage, ResourceItem resitem) {
		if( resitem == null ||  resitem.hasData()==false || resitem.hasError()
				|| (resitem.getSource()!=ResourceItem.SOURCE_CACHE && resitem.getHttpStatusCode() != 200) ) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
			return null;
		}
		
		final LinkedContentParser parser = new LinkedContentParser();
		
		StreamItem item = null;
		try {
			item = parser.parse(resitem.getContentString());
			
			if (item.hasTitle()) {
				List<StreamItem> items = new LinkedList<StreamItem>();
				items.add(item);
				helperUpdateStreamCreateShortSummaries(null, items, false);
				if (item.id > 0){
					addBookmarkedInfoToStreamItem(item);
				}
				
				cacheResourceItem(resitem, 60 * 60 * 24 * 7);
			}
			
			if (returnMessage != null) {
				returnMessage.arg1 = 0;
				returnMessage.obj = item;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
		} catch (Exception e){
			e.printStackTrace();
			// obj is set just before the success reply goes out, so a non-null obj means the
			// message was already sent and must not be sent again.
			if (returnMessage != null && (returnMessage.obj == null)) {
				returnMessage.arg1 = 1;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
		}
		return item;
	}

	
	private void actionSearchExternal(Message returnMessage, ResourceItem resitem, String searchTerm, String providerType, String searchResultType) {
	}
	
	/**
	 * Parses and replies first. Network results that contain streams are then cached for three
	 * days, and their fetch time (per country) and URL are stored in the preferences. With
	 * prefetch, the large image of every featured stream is requested too.
	 */
	private void actionGetFeaturedStreams(Message returnMessage, ResourceItem resitem, boolean prefetch) {
		if( resitem==null || resitem.hasData()==false || resitem.hasError() ) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = null;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
			return;
		}
		
		FeaturedParser parser = new FeaturedParser();
		
		try {
			FeaturedParser.FeaturedStreams featuredStreams = parser.parse(resitem.getContentString());
			if( returnMessage != null ) {
				returnMessage.arg1 = 0;
				returnMessage.obj = featuredStreams;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
			
			// Cache hits are not cached again, so the three-day lifetime counts from the real
			// download.
			if( featuredStreams.size() > 0  && resitem.getSource()!=ResourceItem.SOURCE_CACHE ) {
				downloader.cacheResourceItem(resitem, 3 * 24 * 3600);
				
				if( Settings.prefs != null ) {
					SharedPreferences.Editor editor = Settings.prefs.edit();
					editor.putLong("prefetch_featured_streams_"+UserPrefs.getContryCode(), System.currentTimeMillis());
					editor.putString("prefetch_featured_streams_url", resitem.getOriginalUrl().toStringWithoutRef());
					editor.commit();
				}
			}
			
			// also prefetch all the front images
			if( prefetch ) {
				// Images are requested through ServiceApiMisc with no return message, so they only
				// end up in the disk cache.
				Iterator<Stream> itr = featuredStreams.streams.iterator();
				while( itr.hasNext() ) {
					final Stream s = itr.next();
					if( s.has("imageLarge") ) {
						ServiceApiMisc.getBitmap(serviceApi, null, s.get("imageLarge"), true, Downloader.CLASS_PREFETCH_IMAGE);
					}
				}
			}
			
		} catch (Exception e2) {			
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = null;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
		}
	}
	
	/**
	 * Replies with arg1 = 0 and the parsed categories, or arg1 = 1 when the download failed,
	 * parsing threw, or no category was found. Network results are cached for one day.
	 */
	private void actionGetCategories(Message returnMessage, ResourceItem resitem) {
		if( resitem==null || resitem.hasData()==false || resitem.hasError() ) {
			returnMessage.arg1 = 1;
			returnMessage.obj = null;
			returnMessage.getTarget().sendMessage(returnMessage);
			return;
		}	

		CategoriesParser parser = new CategoriesParser();
		
		try {
			parser.parse(resitem.getContentString(), this);
			int size = parser.getCategories().size();
			if( size > 0 ) {
				List<StreamCategory> categories = parser.getCategories(); 
				returnMessage.arg1 = 0;
				returnMessage.obj = categories;
				returnMessage.getTarget().sendMessage(returnMessage);
				
				if( categories.size() > 0 && resitem.getSource()!=ResourceItem.SOURCE_CACHE ) {
					downloader.cacheResourceItem(resitem, 24*3600);
				}
				return;
			}
		} catch (Exception e) {
		}

		returnMessage.arg1 = 1;
		returnMessage.obj = null;
		returnMessage.getTarget().sendMessage(returnMessage);
	}
	
	/**
	 * Adds device and app fields to the caller's params, form-encodes them as a POST body and
	 * stores the request in the upload-queue database instead of sending it; the loop's upload
	 * pass sends it later. params must be mutable. A null value makes URLEncoder.encode throw, and
	 * the catch then drops the whole request.
	 */
	private void actionSendSping(Message returnMessage, String spingAction, Map<String,String> params) {
		spingCounter++;
		
		if (Settings.isDebugShowPings()) {
			StreamsApplication.fireShowToast("sping: " + spingAction + " ("+spingCounter+")");
		}
		
		params.put("clientType", app.getSettings().getClientType());
		params.put("udid", Settings.getUDID());
		params.put("clientDevice", app.getSettings().getClientDevice());
		params.put("clientVersion", "2.5.0");
		if( Versions.specialVersion != null ) params.put("appType", Versions.specialVersion);
		
		params.put("clientDeviceSystemVersion", app.getSettings().getClientDeviceSystemVersion());
		params.put("clientDeviceBuild", app.getSettings().getClientDeviceBuild());
		params.put("clientBuildNumber", "62805");
		params.put("installTime", "" + app.getSettings().getInstallTime());
		params.put("localTimestamp", "" + System.currentTimeMillis()/1000);
		params.put("streamCount", "" + StreamsApplication.getStreams().size());
		params.put("region", UserPrefs.getContryCode());
		params.put("mobile", (Settings.tablet?"false":"true"));
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			String operatorName = telephonyManager.getNetworkOperatorName();    
			// An operator name that is missing or empty is sent as "unknown". A failure reading it
			// leaves the field out.
			if (operatorName == null || operatorName.equals(""))
			{
				params.put("network", "unknown");
			} else {
				params.put("network", operatorName);
			}
		} catch (Exception e) { }
		
		try {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String key : params.keySet()) {
				if (first == false) {
					sb.append("&");
				}
				sb.append( URLEncoder.encode(key, "utf-8") );
				sb.append("=");
				sb.append( URLEncoder.encode(params.get(key), "utf-8") );
				first = false;
			}
			
			DataRequest request = new DataRequest(URLBuilder.spingURL(spingAction));
			request.setPostData(sb.toString().getBytes());
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			// No retries on the request itself: a failed upload is only retried through the
			// upload-queue hold-off.
			request.setTimeout(20);
			request.setMaxRetries(0);
			
			// add request to upload queue db
			dao.uploadQueueDAO.addDataRequestEntry("uploadAndDelete", "sping", request);		
			// Raising the flag makes the main loop's next pass drain the upload queue.
			needToUploadDataFromUploadQueue = true;
		} catch (Exception e) { }		 
	}

	/**
	 * Sets the DAO's temporary flag to -1 once the post-update step has run.
	 */
	private void actionUpdateFromOldVersion(Message returnMessage) {
		// update stuff after an app update is done
		dao.tmpUpdatedFromOldVersion = -1;
	}
	
	/**
	 * Turns a subscription list in JSON into feed streams grouped by category label. Only ids of
	 * the form "feed/<url>" are used, and the part after "feed/" becomes the URL. A stream in
	 * several categories is put into each list, uncategorised streams go under the empty key, and
	 * arg1 = 3 when nothing was usable.
	 */
	private void actionGetGoogleReaderFeeds(Message returnMessage, ResourceItem resitem) {
		if( resitem.hasData()==false || resitem.hasError() || (resitem.getHttpStatusCode() != 200 && resitem.getSource()!=ResourceItem.SOURCE_CACHE) ) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = resitem;
				returnMessage.sendToTarget();
			}
			return;
		}	
		
		JSONObject json;
		try {
			json = new JSONObject(resitem.getContentString());
			
			HashMap<String,List<Stream>> sortedStreams = new HashMap<String,List<Stream>>();
			sortedStreams.put("", new LinkedList<Stream>());
			
			int streamsCount = 0;
			
			JSONArray subs = json.getJSONArray("subscriptions");
			for (int x = 0; x < subs.length(); x++) {
				JSONObject jobj = subs.getJSONObject(x);
				if (jobj.has("title") && jobj.has("id")) {
					String title = jobj.getString("title").trim();
					String id = jobj.getString("id").trim();
					
					if( id.startsWith("feed/") ) {
						// fix feed url
						Stream stream = new Stream();
						// Each stream starts marked empty until its first update brings items.
						stream.set("streamIsEmpty", "1");
						stream.type = "feed";
						stream.setTitle(title);
						stream.setUrl(new String(id.substring(5).trim()));
						stream.setDescription(new String(stream.getUrl()));
						
						boolean inCategory = false;
						if( jobj.has("categories") ) {
							JSONArray categories = jobj.getJSONArray("categories");
							for( int j=0; j < categories.length(); j++ ) {
								if( categories.getJSONObject(j).has("label") ) {
									String categoryName = categories.getJSONObject(j).getString("label");
									if( sortedStreams.containsKey(categoryName)==false ) {
										sortedStreams.put(categoryName, new LinkedList<Stream>());
									}
									sortedStreams.get(categoryName).add(stream);
									inCategory = true;
								}
							}
						}
						if( inCategory==false ) {
							sortedStreams.get("").add(stream);
						}
						
						streamsCount++;
					}
				}
			}
			
			// The map is sent even when nothing was found, so the caller always gets the empty
			// key's list.
			returnMessage.obj = sortedStreams;
			if( streamsCount > 0 ) {
				returnMessage.arg1 = 0;
			} else {
				returnMessage.arg1 = 3;	// no streams found
			}
			returnMessage.getTarget().sendMessage(returnMessage);
			
		} catch (JSONException e) {
			e.printStackTrace();
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = resitem;
				returnMessage.sendToTarget();
			}
			return;
		}
	}
	
	
	/**
	 * Copies the item into the bookmarks stream, loading the full version first when its
	 * properties are missing and it is not a dummy. The bookmarks stream is created on first use.
	 * The copy is then stored and listeners, the server report and the account are told. An item
	 * already flagged as bookmarked returns at once.
	 */
	private void actionBookmarkItem(Message returnMessage, StreamItem item) {
		if( item == null || item.bookmarked ) return;
		
		StreamItem itemToBookmark;
		if (item.properties == null && !item.isDummy()) {
			StreamItem fullItem = getStreamItem(item.streamId, item.streamType, item.id, true, false);
			if (fullItem != null) {
				itemToBookmark = new StreamItem(fullItem, true, false);
			} else {
				return;
			}
		} else {
			itemToBookmark = new StreamItem(item, true, false);
		}
		
		if( item.bookmarked==false ) {
			// The copy starts unread in the bookmarks stream, whatever its state was in the
			// original stream.
			itemToBookmark.read = false;
			itemToBookmark.bookmarked = true;
			item.bookmarked = true;
		} else {
			return;
		} 
		
		Stream bookmarksStream = app.getStream(-1, "saved");
		if( bookmarksStream == null ) {
			// The bookmarks stream always has id -1 and type "saved". It is added through
			// actionAddStream, so the code below can rely on it existing.
			bookmarksStream = new Stream(-1, "saved", getString(R.string.stream_name_bookmarks));
			actionAddStream(null, bookmarksStream, -1, null);
		}
		Stream stream = app.getStream(item.streamId, item.streamType);
		
		StreamItems bookmarksItems = getStreamItems(bookmarksStream);
		// An item already in the list is not added twice, but storage and events still follow.
		if (bookmarksItems.contains(itemToBookmark.id) == false) {
			bookmarksItems.addNewItem(itemToBookmark);
		}
		bookmarksStream.updateDataChangeCounter();
		
		StreamsApplication.fireStreamUpdated(bookmarksStream.getIdentifier(), true, StreamsApplication.RESULT_OK);
		StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_ITEM_BOOKMARKED, Stream.getIdentifier(item.streamType, item.streamId), item.id, item.bookmarked);
		
		if( stream!=null ) { 
			StreamItems nativeItems = getStreamItems(stream);
			// The server report carries the size of the item's own stream, and it is only sent
			// when that stream still exists.
			if( nativeItems!=null ) SpingServer.bookmark(serviceApi, item, nativeItems.size());
		}
		UserAccountsUtil.eventAddBookmark(serviceApi, dao, item);
		
		// The database write comes last, after the in-memory list and listeners already show the
		// bookmark.
		dao.bookmarkDAO.bookmarkItem(itemToBookmark);
		
		if( returnMessage != null ) {
			returnMessage.obj = itemToBookmark;
			returnMessage.sendToTarget();
		}
		return;
	}

	/**
	 * Removes the bookmark from the list and the bookmark table and clears the flag on the
	 * original item. If the bookmarks stream is left empty, the whole stream is deleted.
	 */
	private void actionDeleteBookmark(Message returnMessage, StreamItem item) {
		Stream bookmarksStream = app.getStream(-1, "saved");
		StreamItems bookmarksItems = getStreamItems(bookmarksStream);
	
		Stream originalStream = null;
		
		StreamItem origItem = getStreamItem(item.streamId, item.streamType, item.id, false, false);
		if( origItem != null ) {
			origItem.bookmarked = false;
			originalStream = app.getStream(origItem.streamId, origItem.streamType);
		}
		
		if( bookmarksItems != null ) bookmarksItems.remove(item.id);
		dao.bookmarkDAO.deleteBookmark(item);
		
		// The bookmarks stream does not stay around empty; actionDelStream removes it and its
		// rows.
		if (bookmarksItems == null || bookmarksItems.size() == 0){
			// delete stream and return
			if( bookmarksStream != null ) {
				actionDelStream(null, bookmarksStream.getIdentifier());
			}
		}
		else if (bookmarksStream != null) {
			bookmarksStream.updateDataChangeCounter();
			StreamsApplication.fireStreamUpdated(bookmarksStream.getIdentifier(), true, StreamsApplication.RESULT_OK);
		}
		
		// The removal report is only sent when the original item's stream could be found.
		if( originalStream!=null && bookmarksItems != null) {
			SpingServer.bookmarkRemove(serviceApi, item, bookmarksItems.size());
		}
		
		item.bookmarked = false;
		StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_ITEM_BOOKMARKED, Stream.getIdentifier(item.streamType, item.streamId), item.id, item.bookmarked);
		UserAccountsUtil.eventDelBookmark(serviceApi, dao, item);
		return;
	}
	
	/**
	 * Fetches and parses the page through actionGetLinkedContent, then bookmarks the item if it
	 * has a positive id and is not already bookmarked. Reply: arg1 0 with the item, or 1 with the
	 * URL when parsing failed.
	 */
	private void actionBookmarkUrl(Message returnMessage, ResourceItem resitem, String url) {
		StreamItem item = actionGetLinkedContent(null, resitem);
		if (item != null && item.id > 0) {

			//if bookmarked already, don't bookmark
			StreamItem alreadyBookmarkedItem = getStreamItem(-1, "saved", item.id, false, false);
			// A bookmark with the same item id already exists, so the user is only told about it.
			if (alreadyBookmarkedItem != null) {
				showToast("This article is already in your bookmarks stream");
			} else {

				// The item is moved to the "feed" type with stream id 0 before bookmarking.
				item.streamId = 0;
				item.streamType = "feed";
				List<StreamItem> items = new ArrayList<StreamItem>(1);
				items.add(item);
				
				helperUpdateStreamCreateShortSummaries(null, items, true);
	
				actionBookmarkItem(null, item);	// at once, so the "saved" stream exists when the reply arrives
				
				showToast("Saved to your Fendelix bookmarks");
				
				//analytics
				ServiceApiAnalytics.googleTrackEvent("shareURL", "success", url, 1);
			}

		} else {
			
			if (MiscUtil.isConnectedToInternet(this) == true) {
				showToast("Failed to save in Fendelix");
			} else {
				showToast(getString(R.string.error_no_internet));
			}
			
			// A page that parsed but had id 0 is tracked as its own failure case.
			if (item != null && item.id == 0) {
				ServiceApiAnalytics.googleTrackEvent("shareURL", "fail: no id", url, 1);
			}		
		}
		
		if( returnMessage != null ) {
			if( item != null ) {
				returnMessage.arg1 = 0;
				returnMessage.obj = item;
			} else {
				returnMessage.arg1 = 1;
				returnMessage.obj = url;
			}
			returnMessage.sendToTarget();
		}
	}

	/**
	 * Bookmarks are only marked in the bookmark table. Other items are marked in the item table
	 * and in the read-items table; when that call returns true and the user is logged in, account
	 * handling is told about the read article.
	 */
	private void actionMarkItemRead(Message returnMessage, Stream stream, StreamItem item, long readTime, boolean scrolled, String openMethod) {
		
		if (stream != null && stream.isBookmarks()) {
			dao.bookmarkDAO.markRead(null, item.id, true);
		} else {			
			dao.getItemDAO().markRead(null, item.id, true);

			if( dao.readItemsDAO.setItemRead(item.getLongItemId(), true, readTime, scrolled, openMethod) ) {
				if( UserAccountsUtil.isLoggedIn() ) {
					UserAccountsUtil.eventReadArticle();
				}
			}
		}
	}
	
	/**
	 * Checks whether a fetched URL is a feed. obj first holds the requested URL, then the final
	 * URL after redirects, or the feed link found inside an HTML page. arg1 = 1 means a feed was
	 * found, 0 means none.
	 */
	private void actionTestRssUrl(Message returnMessage, ResourceItem resitem, String requestedUrl) {
		returnMessage.obj = requestedUrl;
		
		if( resitem==null || resitem.hasData()==false || resitem.hasError() ) {
			returnMessage.arg1 = 0;
			returnMessage.sendToTarget();
			return;
		}
		
		returnMessage.obj = resitem.getUrl().toStringWithoutRef();
		
		// Only the first 800 characters are scanned for the Atom namespace or a <channel tag,
		// which keeps the check cheap on large pages.
		String startText = resitem.getContentString().substring(0, Math.min(800, resitem.getContentString().length()));
		
		boolean isRss = false;
		if( resitem.getContentType() != null && resitem.getContentType().startsWith("application/atom+xml") ) {
			isRss = true;
		} else if( resitem.getContentType() != null && resitem.getContentType().startsWith("application/rss+xml") ) {
			isRss = true;
		} else if( startText.contains("http://www.w3.org/2005/Atom") ) {
			isRss = true;
		} else if( startText.contains("<channel") ) {
			isRss = true;
		}
		
		if( isRss ) {
			returnMessage.arg1 = 1;
			returnMessage.sendToTarget();
		} else {
			// Not a feed itself, so the page is searched for a feed link, with the page's host for
			// resolving relative links. Parse errors are ignored and treated as no match.
			SearchForRssLinkParser rssSearchParser = new SearchForRssLinkParser();
			try {
				rssSearchParser.saxParse(resitem.getUrl().getUrl().getHost(), resitem.getContentString());
			} catch (Exception e) {
				
			}
			
			if( rssSearchParser.searchResult != null ) {
				returnMessage.obj = rssSearchParser.searchResult;
				returnMessage.arg1 = 1;
				returnMessage.sendToTarget();
			} else {
				returnMessage.arg1 = 0;
				returnMessage.sendToTarget();
			}
		}
	}
	
	/**
	 * Parses downloaded items and replies with them, then merges them into the stream. Items the
	 * stream already holds replace the cached copy but keep their read state, bookmark flag and
	 * sort order. Parsed items that are not in the stream are removed from the list. Requested ids
	 * that the response left out, and that are still dummies, become missing-item placeholders.
	 */
	private void actionDownloadItems(Message returnMessage, ResourceItem resitem, String streamIdent, List<Long> itemIds, boolean fireUpdateStream) {
		Stream stream = null;
		if (streamIdent != null) stream = StreamsApplication.getStream(streamIdent);
		
		// Precedence makes this (an identifier was given but no such stream exists) or (no data,
		// or an error).
		if (streamIdent != null && stream == null || (resitem.hasData()==false || resitem.hasError())) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.sendToTarget();
			}
			return;
		}
		
		StreamParser parser = new StreamParser(stream);
		parser.parse(resitem.getContentString(), null, false, false);
		
		if( parser.items != null ) {
			helperUpdateStreamCreateShortSummaries(stream, parser.items, true);
			
			for( int i=0; i<parser.items.size(); i++ ) {
				// Bookmark flags are filled in before the reply, so the caller sees them.
				addBookmarkedInfoToStreamItem(parser.items.get(i));
			}
		}
		
		if( returnMessage != null ) {
			returnMessage.obj = parser.items;
			returnMessage.arg1 = 0;
			returnMessage.sendToTarget();
		}
		
		if (stream != null) {
			StreamItems items = getStreamItems(stream);
			
			if (parser.items != null && items != null) {
				boolean modified = false;
				Iterator<StreamItem> itr = parser.items.iterator();
				while (itr.hasNext()) {
					StreamItem item = itr.next();
					StreamItem oldItem = items.get(item.id);
					if (oldItem != null) {
						item.bookmarked = oldItem.bookmarked;
						item.read = oldItem.read;
						item.sortOrder = oldItem.sortOrder;
						items.replace(item);
						modified = true;
						// forceWrite makes writeNewItemsToDisk store the item although it already
						// exists.
						item.forceWrite = true;
					} else {
						itr.remove();
					}
				}
				
				for (long itemId : itemIds) {
					if (items.contains(itemId) == false) continue;
					
					boolean found = false;
					for (StreamItem item : parser.items) {
						if (item.id == itemId) found = true;
					}
					
					// Placeholders are only created when parsing reported no error, so a broken
					// response does not turn real items into missing ones.
					if (!found && !parser.error) {
						StreamItem oldItem = items.get(itemId);
						if (oldItem != null && oldItem.isDummy()) {
							StreamItem item = StreamItem.createMissingItem(this, itemId);
							item.forceWrite = true;
							item.sortOrder = oldItem.sortOrder;
							items.replace(item);
							modified = true;
						}
					}
				}
				
				if (modified) {
					streamItemCache.writeNewItemsToDisk(stream.type, stream.id, items, parser.items, dao);
				}
			}
			
			if (fireUpdateStream) {
				StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, 0);
			}
		}
	}
	

	/**
	 * Before a stream update is processed, requests the card image of every tile-ad item that is
	 * still incomplete; the results come back as ACTION_REQUEST_MEDIAFED_TILE_AD. With no such
	 * items, or with ads disabled, processing goes on at once.
	 */
	private void helperUpdateStreamRequestMediafedTileAds(StreamUpdate streamUpdate) {
		streamUpdate.state = StreamUpdate.STATE_DOWNLOAD_MEDIAFED_TILE_ADS;
		
		final List<StreamItem> tileAdItems = streamUpdate.getIncompleteMediafedTileAds();
		
		if( tileAdItems == null || tileAdItems.size() == 0 ) {
			helperUpdateStreamProcess(streamUpdate, null);
			return;
		}

		// Ads disabled: tile-ad items are removed from both the new items and the incomplete list,
		// and the update carries on without them.
		if (Settings.isMediafedTileAdsDisabled(true) == true) {
			Iterator<StreamItem> itr = tileAdItems.iterator();
			while (itr.hasNext()) {
				StreamItem i = itr.next();
				streamUpdate.getNewItems().remove(i);
				itr.remove();
			}
			helperUpdateStreamProcess(streamUpdate, null);
			return;
		}
		
		for (final StreamItem item : tileAdItems) {
			ServiceApiStreamItem.requestMediafedTileAdCardImage(serviceApi, streamUpdate, item);
		}
		
		//still mark this as an error if in ad debug
		if (Settings.isMediafedTileAdsDisabled(false) == true) {
			// Ads are disabled by the check with false but not by the earlier check with true. A
			// reason is stored, so actionProcessMediafedTileAd treats every card as failed and
			// takes its debug path.
			streamUpdate.reasonForNotGettingTileAds = "I decided to not get tile ads because Settings.isMediafedTileAdsDisabled()==true. I am only fetching them because ad debug mode is enabled.";
		}
		return;
	}
	
	/**
	 * Holds back queued actions for delay ms in both the main loop and the light threads, delays
	 * the Downloader's background saving for the same time, and counts as activity.
	 */
	public void delayStuff(int delay) {
		delayStuffTill = System.currentTimeMillis()+delay;
		downloader.delayBackgroundSaving(delay);
		lastTimeSomethingHappened = System.currentTimeMillis();
	}
	
	/**
	 * Records whether an activity is visible. When none is, the main thread is interrupted so it
	 * recomputes its sleep under the hidden rules: wake-ups every 2 minutes and a stop after 6
	 * idle minutes. activityCount is not read.
	 */
	public void setActivityCount(boolean activityActive, int activityCount) {
		lastTimeSomethingHappened = System.currentTimeMillis();
		
		activityVisible = activityActive;
		
		// interrupt service thread
		if( activityVisible==false && serviceThread != null ) {
			serviceThread.interrupt();
		}
	}
	
	/**
	 * Expects JSON with a "url" field holding the short link. Network results are cached for 3
	 * days, so the same URL is not shortened again. Failures give arg1 = 1.
	 */
	private void actionTptShortenUrl(Message returnMessage, ResourceItem resitem) {
		if( resitem.hasError()==false && resitem.hasData() ) {
			JSONObject json;
			try {
				json = new JSONObject(resitem.getContentString());
				String res = json.getString("url");
				
				if( returnMessage != null ) {
					returnMessage.arg1 = 0;
					returnMessage.obj = res;
					returnMessage.getTarget().sendMessage(returnMessage);
				}
				
				if(resitem.getSource()!=ResourceItem.SOURCE_CACHE) downloader.cacheResourceItem(resitem, 24*3600*3);
				
			} catch (JSONException e) {
				if( returnMessage != null ) {
					returnMessage.arg1 = 1;
					returnMessage.getTarget().sendMessage(returnMessage);
				}
			}
		} else {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.getTarget().sendMessage(returnMessage);
			}
		}
	}
	

	/**
	 * The loop sees the flag on its next pass: it drops delayed actions, stops, and run()
	 * relaunches the app.
	 */
	private void actionRestartApp(Message returnMessage) {
		restartApp = true;
		wakeupMainThread();
	}
	
	/**
	 * One thread per serviceThread name, created on demand by addAction. It holds up to 20
	 * actions; when offer fails, addAction falls back to the main queue. A UI-priority action
	 * interrupts the thread and lets it ignore delayStuff until its queue is empty.
	 */
	class LightServiceThread extends Thread implements Runnable, ServiceThreadInterface {
		private ArrayBlockingQueue<ServiceAction> actionQueue = new ArrayBlockingQueue<ServiceAction>(20, false);
		private boolean hasUiPriority = false;
		private boolean stopFlag = false;
		
		public boolean addAction(ServiceAction action) {
			if( action.priority == ServiceAction.PRIORITY_UI ) hasUiPriority = true;
			boolean ret = actionQueue.offer(action);
			if( ret == true && action.priority == ServiceAction.PRIORITY_UI ) interrupt();
			return ret;
		}
		
		public void pleaseStop() {
			stopFlag = true;
		}
		
		public void run() {
			ServiceAction action;
			// After pleaseStop, the loop keeps going until the queue is empty, so queued actions
			// are not lost.
			while(stopFlag == false || actionQueue.isEmpty()==false ) {
				try {
					action = actionQueue.take();
					final long now = System.currentTimeMillis();
					// During delayStuff, non-UI work is put back at the tail and retried after at
					// most 50 ms, so the order among waiting actions may change. put blocks if the
					// queue filled up in the meantime.
					if( action != null && delayStuffTill > now && stopFlag==false && hasUiPriority==false ) {
						actionQueue.put(action);
						Thread.sleep(Math.min(50, delayStuffTill-now));
					} else if( action != null ) {
						actionQueue.remove(action);
						if( action.invalid == false ) processAction(action);
						lastTimeSomethingHappened = now;
						// The UI exemption from delayStuff ends once the queue has drained.
						if (actionQueue.isEmpty()) {
							hasUiPriority = false;
						}
					}
				} catch (InterruptedException e) {
					// wakeup. go back in queue
				}
			}
		}
	}
	
	
	/**
	 * Replies with the SearchParser result and arg1 = 0, or arg1 = 1 when the download failed or
	 * parsing threw.
	 */
	private void actionSearchFendelix(Message returnMessage, ResourceItem resitem, String searchTerm) {
		if( returnMessage != null ) returnMessage.obj = null;
		
		if (resitem == null || resitem.hasData()==false || resitem.hasError()) {
			returnMessage.arg1 = 1;
			returnMessage.getTarget().sendMessage(returnMessage);
			return;
		}
		
		final SearchParser parser = new SearchParser(this, searchTerm);
		
		try {
			parser.parse(resitem.getContentString());
			
			if (parser.result != null) {
				returnMessage.obj = parser.result;
				returnMessage.arg1 = 0;
			}
		} catch (Exception e) {
			returnMessage.arg1 = 1;
			
		}
		returnMessage.getTarget().sendMessage(returnMessage);
		
	}
	
	/**
	 * The login check blocks on the network, so it runs on the executor. Its status code comes
	 * back in arg2.
	 */
	private void actionInstapaperValidateLogin(final Message returnMessage, final String username, final String password) {
		Runnable r = new Runnable() {
			public void run() {
				int status = Instapaper.validateLogin(username, password);
				returnMessage.arg2 = status;
				returnMessage.sendToTarget();
			}
		};
		executors.execute(1, new ServiceWorkerThread(r));
	}
	
	/**
	 * Sending the URL blocks as well; the status goes back in arg2 the same way.
	 */
	private void actionInstapaperSendUrl(final Message returnMessage, final String username, final String password, final String url, final String title) {
		Runnable r = new Runnable() {
			public void run() {
				int status = Instapaper.sendUrl(username, password, url, title);
				returnMessage.arg2 = status;
				returnMessage.sendToTarget();
			}
		};
		executors.execute(1, new ServiceWorkerThread(r));
	}
	
	/**
	 * Same pattern as the login check above, for the other read-later service.
	 */
	private void actionReadItLaterValidateLogin(final Message returnMessage, final String username, final String password) {
		Runnable r = new Runnable() {
			public void run() {
				int status = ReadItLater.validateLogin(username, password);
				returnMessage.arg2 = status;
				returnMessage.sendToTarget();
			}
		};
		executors.execute(1, new ServiceWorkerThread(r));
	}
	
	/**
	 * Same pattern as the send above, for the other read-later service.
	 */
	private void actionReadItLaterSendUrl(final Message returnMessage, final String username, final String password, final String url, final String title) {
		Runnable r = new Runnable() {
			public void run() {
				int status = ReadItLater.sendUrl(username, password, url, title);
				returnMessage.arg2 = status;
				returnMessage.sendToTarget();
			}
		};
		executors.execute(1, new ServiceWorkerThread(r));
	}
	
	/**
	 * Replies with the parsed JSON object and arg1 = 0. Errors, non-200 network replies and bad
	 * JSON give arg1 = 1 with the raw ResourceItem. Only network results are cached, and only when
	 * cacheTTL is positive.
	 */
	private void actionGetJsonData(Message returnMessage, ResourceItem resitem, int cacheTTL) {
		JSONObject json;
		if( resitem.hasData()==false || resitem.hasError() || (resitem.getHttpStatusCode() != 200 && resitem.getSource()!=ResourceItem.SOURCE_CACHE) ) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = resitem;
				returnMessage.sendToTarget();
			}
			return;
		}
		
		try {
			json = new JSONObject(resitem.getContentString());
			
			if (returnMessage != null) {
				returnMessage.arg1 = 0;
				returnMessage.obj = json;
				returnMessage.sendToTarget();
			}
			
			if (cacheTTL > 0 && resitem.getSource()==ResourceItem.SOURCE_NETWORK) cacheResourceItem(resitem, cacheTTL);
		} catch (JSONException e) {
			if( returnMessage != null ) {
				returnMessage.arg1 = 1;
				returnMessage.obj = resitem;
				returnMessage.sendToTarget();
			}
		}
	}

	/**
	 * Processes the account details reply: sets the user id, detects the first sync after login,
	 * queues read articles, replaces local streams from the server if the caller's timestamp still
	 * matches, and syncs bookmarks one way. On the first sync, local bookmarks are uploaded;
	 * later, server bookmarks are applied. arg1 is 0 on success, 8 for an error reply with status
	 * 401 and 1 otherwise; arg2 = 1 on the very first login.
	 */
	private void actionUseraccountsUpdateDetails(Message returnMessage, ResourceItem resitem, JSONObject lastModDates, long downloadStreamsIfLocalStreamsTimestampMatches, boolean downloadBookmarks) {
		int resultCode = 1;
		boolean veryFirstLogin = false;
		
		// Logged out in the meantime: only the transfer flag and sync state are cleared, and no
		// reply is sent.
		if( UserAccountsUtil.isLoggedIn()==false ) {
			ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("update_details");
			UserAccountsUtil.eventFinishedSyncing(app);
			return;
		}
		
		JSONObject user=null;
		
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		boolean firstSyncAfterLogin = false;
		if (resitem.hasData() && !resitem.hasError()) {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());

				if (json.has("error") &&
						(resitem.getHttpStatusCode() == 401)) {
					resultCode = 8;
				} else {
					if (json.has("user")) {
						user = json.getJSONObject("user");

						// The server's user id replaces the stored one whenever they differ,
						// including when none was stored yet.
						if (UserAccountsUtil.getUserId() == 0){
							if (user.has("id")){
								UserAccountsUtil.setUserId(user.getInt("id"));
							}
						} else if (UserAccountsUtil.getUserId() > 0 && user.has("id")){
							if (UserAccountsUtil.getUserId() != user.getInt("id")){
								UserAccountsUtil.setUserId(user.getInt("id"));
							}
						}	
						
						//user has synced correctly
						if (UserAccountsUtil.hasDownloadedDetails() == false) {
							firstSyncAfterLogin = true;
							
							// A server account with an empty streams array counts as the very
							// first login: local streams are kept and a read-article upload is
							// triggered. Otherwise the upload timestamp is set to now, so
							// actionUseraccountsUploadReadArticles only sends reads made from here
							// on.
							if( user.has("streams") && user.getJSONArray("streams").length() == 0 ) {
								// very first login --> ignore local streams
								veryFirstLogin = true;
							
								UserAccountsUtil.eventReadArticle();
							} else {
								UserAccountsUtil.setReadArticleUploadTimestamp(System.currentTimeMillis());
							}
						}	
						
						
						if (user.has("readArticles")) {
							JSONArray readArticlesJson = user.getJSONArray("readArticles");
							
							if (readArticlesJson.length() > 0) {
								// The newest createDate becomes the download timestamp if it is
								// later than the stored one. actionUseraccountsRequestLastModDate
								// compares that value to decide whether to download reads again.
								long mostRecentTimestamp = 0;
								for (int i = 0; i < readArticlesJson.length(); i++) {
									long createDate = readArticlesJson.getJSONObject(i).getLong("createDate");
									if (createDate > mostRecentTimestamp) {
										mostRecentTimestamp = createDate;
									}
								}
								if (mostRecentTimestamp > UserAccountsUtil.getReadArticlesDownloadTimestamp()) {
									UserAccountsUtil.setReadArticleDownloadTimestamp(mostRecentTimestamp);
								}
								
								// The articles are processed in later actions starting at index 0,
								// so a long list does not block this one.
								ServiceApiUserAccounts.processReadArticles(serviceApi, readArticlesJson, 0);
							}
						}
						
						// The timestamp argument: -1 skips streams, 0 always applies them, any
						// other value applies them only if it still equals the local modification
						// date, that is, if nothing changed locally since the check.
						if( downloadStreamsIfLocalStreamsTimestampMatches >= 0 && user.has("streams") ) {
							if (downloadStreamsIfLocalStreamsTimestampMatches == 0 || downloadStreamsIfLocalStreamsTimestampMatches == UserAccountsUtil.getLocalStreamsModDate()) {
								if( UserAccountsUtil.isUploadingBookmarks() == false ) {
									UserAccountsUtil.eventUpdatingLocalData(app);
									final JSONArray jsonStreams = user.getJSONArray("streams");
									helperUseraccountsUpdateStreams( jsonStreams, veryFirstLogin );
									
									if( lastModDates != null && lastModDates.has("lastModDate") ) {
										// The server sends seconds; the stored date is in
										// milliseconds.
										final long serverStreamsModDate = lastModDates.getLong("lastModDate")*1000; 
										UserAccountsUtil.setServerStreamsModDate(serverStreamsModDate);
									}
								}
							}
						}
						
						// sync bookmarks if necessary
						Stream bookmarksStream = StreamsApplication.getStream(Stream.getIdentifier("saved", -1L));
						if( firstSyncAfterLogin == true && bookmarksStream != null ) {
							StreamItems bookmarksItems = getStreamItems(bookmarksStream);
							if( bookmarksItems !=  null && bookmarksItems.size() > 0 ){
								//upload all fendelix bookmarks
								for( int i=bookmarksItems.size()-1; i>=0; i-- ) {
									StreamItem item = bookmarksItems.getAt(i);
									if( Stream.isFendelix(item.streamType) ) {
										UserAccountsUtil.eventAddBookmark(serviceApi, dao, item);
									}
								}
								UserAccountsUtil.eventPleaseSyncWithServer(false);
							}
						} else if( downloadBookmarks==true && UserAccountsUtil.isUploadingBookmarks()==false ) {
							if( user.has("bookmarks") ) {
								if( bookmarksStream != null ) {
									JSONArray bookmarksJson = user.getJSONArray("bookmarks");
									boolean changed = helperUseraccountsReadBookmarks(bookmarksJson);
									if( changed ) UserAccountsUtil.eventUpdatingLocalData(app);
								}
								
								if( lastModDates != null && lastModDates.has("mostRecentBookmark") ) {
									long serverMostRecentBookmark = lastModDates.getLong("mostRecentBookmark");
									UserAccountsUtil.setServerMostRecentBookmark(serverMostRecentBookmark);
								}
							}
						}

						// Success requires a "user" object; a reply without one leaves resultCode
						// at 1.
						resultCode = 0;
					}
				}
			} catch (JSONException e) {
				UserAccountsUtil.eventApiError();
				
			}

		} else {
			UserAccountsUtil.eventApiError();
			
		}
		
		if( returnMessage!=null ) {
			returnMessage.arg1 = resultCode;
			
			if (veryFirstLogin) {
				returnMessage.arg2 = 1;
			} else {
				returnMessage.arg2 = 0;
			}
			
			returnMessage.sendToTarget();
		}
		
		// Runs on every path that got this far, so the transfer flag never stays set after a
		// reply.
		ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("update_details");
		UserAccountsUtil.eventFinishedSyncing(app);
	}
	
	/**
	 * Walks the server list and the local list side by side. Each server stream is matched to a
	 * local one or created, moved to position pl so the local order follows the server's, and
	 * given the server's settings. Synced local streams missing from the server are deleted,
	 * except on the first download after login, when they are kept and marked for upload. Returns
	 * whether the local list changed.
	 */
	private boolean helperUseraccountsUpdateStreams(JSONArray serverStreams, boolean veryFirstLogin) {
		boolean localStreamsTouched = false;
		boolean keepLocalStreams = false;
		boolean uploadLocalStreams = false;
		
		if( UserAccountsUtil.hasDownloadedDetails() == false ) {
			UserAccountsUtil.setDownloadedDetails(true);
			if( veryFirstLogin ) {
				keepLocalStreams = true;
				// Very first login: the pre-login backup from an earlier session is deleted and
				// the read-upload timestamp reset to 0, so all local reads get uploaded.
				File delFile = new File(getFilesDir().getAbsolutePath() + "/streamsBeforeLogin.backup");
				if( delFile.exists() ) delFile.delete();
				UserAccountsUtil.setReadArticleUploadTimestamp(0);
			} else {
				keepLocalStreams = true;
				// keep a copy of the local streams from before the login
				Stream bookmarksStream = StreamsApplication.getStream("saved--1");
				// Any other first download: local streams are copied to streamsBeforeLogin.backup
				// before server streams change them.
				BackupUtil.dumpStreamsToFile(StreamsApplication.getStreamList(), (bookmarksStream != null ? getStreamItems(bookmarksStream) : null), getFilesDir().getAbsolutePath() + "/streamsBeforeLogin.backup");
			}
		}
		
		try {
			Streams streams = StreamsApplication.getStreams();
			List<String> availableStreams = streams.getStreamIds();
			boolean foundBookmarks = false;
			Set<String> foundSocial = new HashSet<String>();
			int pl = 0;		// position in local stream list
			int ps = 0;		// position in server stream list
			while( ps < serverStreams.length() ) {
				// skip server streams that are not synced
				while( ps < serverStreams.length() ) {
					// Server entries that are not synced here are skipped. Handled entries are
					// Stream.isFendelix types, the first of a social type that uses internal ids,
					// the first bookmark entry, and unsupported types.
					String type = serverStreams.getJSONObject(ps).getString("type");
					if( Stream.isFendelix(type) ) break;
					// A server entry is handled if it is fendelix, the first of a social type using
					// internal ids, the first bookmark entry, or a type that Stream.isSupported(0,
					// type) rejects. Everything else is stepped over.
					if( Stream.isSocial(type) && (Stream.usesInternalIds(type) && foundSocial.contains(type))==false ) break;
					if( type.equals("bookmark") && foundBookmarks==false ) break;
					if( Stream.isSupported(0, type)==false ) break;
					ps++;
				}
				
				// skip local streams that are not synced
				while( pl < streams.size() ) {
					// Local streams that are not synced here are skipped and removed from
					// availableStreams, so the cleanup below never deletes them.
					Stream localStream = streams.get(pl);
					if( localStream.isFendelix() || localStream.isBookmarks() || Stream.isSupported(0, localStream.type)==false ) break;
					if( localStream.isSocial() && (localStream.usesInternalIds() && foundSocial.contains(localStream.type))==false ) break;
					availableStreams.remove(localStream.getIdentifier());
					pl++;
				}
				
				if( ps >= serverStreams.length() ) break;
				
				JSONObject serverStream = serverStreams.getJSONObject(ps);
				String streamType = serverStream.getString("type");
				long streamId = serverStream.getLong("streamId");
				// All bookmark spellings map to the one local bookmarks stream.
				if( streamType.equals("bookmark") || streamType.equals("saved") || streamType.equals("bookmarks") ) {
					streamType = "saved";
					streamId = 0;
					foundBookmarks = true;
				}
				String streamUdid = serverStream.optString("udid", null);
				String streamIdent = Stream.getIdentifier(streamType, streamId);
				
				// find the matching local stream
				Stream stream = null;
				// A non-merged local stream that carries the merged entry's udid is not reused. It
				// only serves as a template for the new merged stream created below.
				Stream copySettingsFromStream = null;
				if( streamType.equals("merged") ) {
					if( streamUdid != null ) {
						stream = streams.getByUserAccountsUDID(streamUdid);
						if( stream != null && stream.isMerged()==false ) {
							copySettingsFromStream = stream;
							stream = null;
						}
					}
					// Next, a merged stream is looked up by the shortened id the server sends as
					// its streamId.
					if( stream == null && streamId > 0 ) {
						stream = streams.getByShortenedId(streamId);
					}
				}
				if( streamType.equals("saved") ) {
					stream = streams.get(Stream.getIdentifier("saved", -1L));
				}
				// Types that keep server ids are looked up by identifier. Internal-id types only
				// are when the server id is not supported as a local id.
				if( stream == null && (Stream.usesInternalIds(streamType)==false || Stream.isSupported(streamId, streamType)==false) ) {
					stream = streams.get(streamIdent);
				}
				// Social types with internal ids are found by udid first, otherwise by the first
				// still-unmatched local stream of the same type.
				if( stream == null && Stream.isSocial(streamType) && Stream.usesInternalIds(streamType) ) {
					stream = streams.getByUserAccountsUDID(streamUdid);
					if( stream == null ) {
						for( String test : availableStreams ) {
							if( test.startsWith(streamType + "-") ) {
								stream = streams.get(test);
								break;
							}
						}
					}
				}
				
				// read stream settings
				String newStreamTitle = null;
				// 0 means no color was sent. optInt also gives 0 for a value that is not a number,
				// which is then ignored.
				int newStreamColor = 0;
				String newMarkStreamAsRead = null;
				String newBiasingKey = null;
				String newBiasingEnabled = null;
				if( serverStream.has("settings") ) {
					JSONObject streamSettings = serverStream.getJSONObject("settings");
					if( streamSettings.has("name") && Stream.isFendelix(streamType) ) {
						newStreamTitle = streamSettings.getString("name");
					}
					if( streamSettings.has("android:colour") ) {
						newStreamColor = streamSettings.optInt("android:colour");
					}
					if( streamSettings.has("android:markread") ) {
						newMarkStreamAsRead = streamSettings.getString("android:markread");
					}
					if( streamSettings.has("biasing_key") ) {
						newBiasingKey = streamSettings.getString("biasing_key");
					}
					if( streamSettings.has("biasing_enabled") ) {
						// Only "true" or "1" enable biasing; any other value disables it.
						if( streamSettings.getString("biasing_enabled").equals("true")==false && streamSettings.getString("biasing_enabled").equals("1")==false ) {
							newBiasingEnabled = "0";
						} else {
							newBiasingEnabled = "1";
						}
					}
				}
				
				if( stream != null ) {
					// update existing stream
					availableStreams.remove(stream.getIdentifier());
					// The matched stream is moved to position pl if it is not there yet, which
					// makes the local order follow the server's.
					if( pl >= streams.size() || streams.get(pl).equals(stream)==false ) {
						streams.add(pl, streams.remove(stream.getIdentifier()));
						localStreamsTouched = true;
					}
					if( newStreamTitle != null && stream.getVisibleTitleWithoutTranslation().equals(newStreamTitle)==false ) {
						// Uses the same "!" explicit-title prefix as actionAddStream, and compares
						// against the visible title without translation.
						stream.setTitle("!" + newStreamTitle);
						dao.streamDAO.updateTitle(stream);
						StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_STREAM_TITLE_CHANGE, streamIdent);
					}
					boolean propertiesChanged = false;
					if( newStreamColor != 0 && newStreamColor != stream.getPrefsTitleColor() ) {
						stream.set("titleColor", "" + newStreamColor);
						propertiesChanged = true;
					}
					if( newMarkStreamAsRead != null && (stream.has("markReadTimestamp")==false || newMarkStreamAsRead.equals(stream.get("markReadTimestamp"))==false) ) {
						stream.set("markReadTimestamp", newMarkStreamAsRead);
						propertiesChanged = true;
						StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, 0);
					}
					if( newBiasingKey != null && (stream.has("biasingKey")==false || newBiasingKey.equals(stream.get("biasingKey"))==false) ) {
						stream.set("biasingKey", newBiasingKey);
						propertiesChanged = true;
					}
					// The biasing switch only applies to tag and merged streams.
					if( newBiasingEnabled != null && (stream.isTag() || stream.isMerged()) && stream.isBiasingEnabled() != newBiasingEnabled.equals("1") ) {
						stream.setBiasingEnabled(newBiasingEnabled.equals("1"));
					}
					if( streamUdid != null && (stream.has("uaUDID")==false || stream.get("uaUDID").equals(streamUdid)==false) ) {
						stream.set("uaUDID", streamUdid);
						propertiesChanged = true;
					} else if( streamUdid == null && stream.has("uaUDID") ) {
						stream.set("uaUDID", null);
						propertiesChanged = true;
					}
					// A merged stream whose shortened id changed drops its feed list and items and
					// is updated again, so its content follows the server's definition.
					if( stream.isMerged() && (stream.has("shortenedid")==false || stream.get("shortenedid").equals("" + streamId)==false) ) {
						stream.set("shortenedid", "" + streamId);
						stream.set("feeds", null);
						ServiceApiStreams.clearStream(serviceApi, stream);
						ServiceApiStreams.updateStream(serviceApi, getApplicationContext(), stream, false, false);
						propertiesChanged = true;
					}
					if( propertiesChanged ) {
						dao.streamDAO.updateProperties(stream);
					}
				} else {
					// create new local stream
					Stream newStream;
					// Built from the template stream when there is one, carrying over its udid.
					if( copySettingsFromStream != null ) {
						newStream = new Stream(copySettingsFromStream, true);
						if( copySettingsFromStream.has("uaUDID") ) {
							newStream.set("uaUDID", new String(copySettingsFromStream.get("uaUDID")));
						}
					} else {
						newStream = new Stream();
					}
					newStream.type = streamType;
					// Supported types other than feed and tag get a local id: -1 for bookmarks, a
					// fresh internal id when the type uses internal ids, otherwise the server id.
					// Feeds, tags and unsupported types keep the server id.
					if( streamType.equals("feed")==false && streamType.equals("tag")==false && Stream.isSupported(streamId, streamType) ) {
						if( streamType.equals("saved") ) {
							newStream.id = -1;
							newStream.type = "saved";
						} else if( Stream.usesInternalIds(streamType) ) {
							newStream.id = app.getNewStreamId();
						} else {
							newStream.id = streamId;
						}
					} else {
						newStream.id = streamId;
					}
					// Social streams are titled with their type name; others get the server name
					// as an explicit title, or "-".
					if( newStream.isSocial() ) {
						newStream.setTitle(newStream.type);
					} else {
						newStream.setTitle(newStreamTitle != null ? "!" + newStreamTitle : "-");
					}
					if( streamType.equals("merged") && streamId > 0 ) {
						newStream.set("shortenedid", "" + streamId);
					}
					if( newStreamColor != 0 ) {
						newStream.set("titleColor", "" + newStreamColor);
					}
					if( streamUdid != null ) {
						newStream.set("uaUDID", streamUdid);
					}
					actionAddStream(null, newStream, -1, null);
					// actionAddStream puts the stream at the top, so it is moved to position pl
					// right after.
					streams.add(pl, streams.remove(newStream.getIdentifier()));
					localStreamsTouched = true;
				}
				
				if( Stream.isSocial(streamType) && Stream.usesInternalIds(streamType) ) {
					foundSocial.add(streamType);
				}
				ps++;
				// pl only advances while inside the local list, so streams created past its end
				// keep getting appended.
				if( pl < streams.size() ) pl++;
			}
			
			// handle local streams that are not on the server
			for( String delId : availableStreams ) {
				Stream testStream = StreamsApplication.getStream(delId);
				// Non-synced local types (not isFendelix, not bookmarks, not social, but
				// supported) are left alone.
				if( testStream.isFendelix()==false && testStream.isBookmarks()==false && testStream.isSocial()==false && testStream.isSupported() ) {
					continue;
				}
				
				// First download after login: nothing is deleted, and the local list is marked for
				// upload instead.
				if( keepLocalStreams ) {
					uploadLocalStreams = true;
				} else if( testStream.isBookmarks() ) {
					actionDelStream(null, delId);
					localStreamsTouched = true;
				} else if( testStream.isSocial() && testStream.usesInternalIds() ) {
					// An internal-id social stream survives if the server had any stream of its
					// type.
					if( foundSocial.contains(testStream.type)==false ) {
						actionDelStream(null, delId);
						localStreamsTouched = true;
					}
				} else {
					actionDelStream(null, delId);
					localStreamsTouched = true;
				}
			}
			
			if( localStreamsTouched ) {
				// Stamped 2 s ahead, so helperSaveSortOrder writes it only after about 12 s.
				saveStreamSortOrder = System.currentTimeMillis() + 2000;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Changes to keep are reported as local edits to upload; otherwise the import event fires
		// and listeners reload.
		if( uploadLocalStreams ) {
			UserAccountsUtil.eventStreamsChanged(dao);
		} else if( localStreamsTouched ) {
			UserAccountsUtil.eventStreamsImported(dao);
			StreamsApplication.fireStreamsModified(StreamsApplication.getStreams());
		}
		helperSaveSortOrder();
		
		return localStreamsTouched;
	}
	
	/**
	 * Creates the bookmarks stream when the server has bookmarks and none exists locally, lets
	 * syncWithItemIdList reconcile the ids, then marks every item bookmarked and numbers sortOrder
	 * from the list size down to 1, so the first item sorts highest; with 3 items the values are
	 * 3, 2 and 1. Items still marked as dummies are downloaded. Returns whether anything changed.
	 */
	private boolean helperUseraccountsReadBookmarks(JSONArray bookmarksJson) {
		boolean changed = false;
		
		List<Long> dummyItems = null;
		
		Stream bookmarksStream = StreamsApplication.getStream("saved--1");
		if( bookmarksStream == null && bookmarksJson != null && bookmarksJson.length() > 0 ) {
			// create new stream
			bookmarksStream = new Stream(-1, "saved", "-");
			actionAddStream(null, bookmarksStream, -1, null);
			
			changed = true;
		}	
		if( bookmarksStream != null ) {
			StreamItems bookmarkItems = getStreamItems(bookmarksStream);
			if( bookmarkItems != null ) {
				if( bookmarkItems.syncWithItemIdList(bookmarksJson) ) {
					changed = true;
					
					// mark items as bookmarked and fix their sort order
					List<StreamItem> write = new LinkedList<StreamItem>();
					// An item can be added to the write list twice, once for its flag and once for
					// its order; both changes are on the same object.
					for( int i=0; i<bookmarkItems.size(); i++ ) {
						StreamItem item = bookmarkItems.getAt(i);
						if( item == null ) continue;
						
						if( item.bookmarked == false ) {
							item.bookmarked = true;
							item.forceWrite = true;
							write.add(item);
						}
						
						long newSortOrder = bookmarkItems.size()-i;
						if( item.sortOrder != newSortOrder ) {
							item.sortOrder = newSortOrder;
							item.forceWrite = true;
							write.add(item);
						}
					}
					if( write.size() > 0 ) streamItemCache.writeNewItemsToDisk(bookmarksStream.type, bookmarksStream.id, bookmarkItems, write, dao);
					
					StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_STREAM_UPDATED, bookmarksStream.getIdentifier());
				}
				
				for( int i=0; i<bookmarkItems.size(); i++ ) {
					StreamItem item = bookmarkItems.getAt(i);
					if( item == null ) continue;
					
					if( item.isDummy() ) {
						if( dummyItems == null ) dummyItems = new LinkedList<Long>();
						dummyItems.add(item.id);
					}
				}
				
				// download missing bookmarks for this stream
				if( dummyItems!=null && dummyItems.size() > 0 ) {
					// Missing bookmarks are fetched in one request; the reply updates the
					// bookmarks stream and fires an update event.
					ServiceApiStreamItem.downloadManyItems(serviceApi, bookmarksStream.getIdentifier(), dummyItems, true);
				}
			}
		}
		
		return changed;
	}
	
	
	/**
	 * Logs out only when the server confirms with "deleted": true. arg1 is 0 on success, 1
	 * otherwise.
	 */
	private void actionUseraccountsDeleteAccount(Message returnMessage, final ResourceItem resitem) {
		boolean success = false;
		
		if( resitem.hasData() && resitem.hasError() == false ) {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				boolean deleted = json.getBoolean("deleted");
				if( deleted == true ) {
					success = true;
					UserAccountsUtil.logout();
				}
			} catch (JSONException e) {
				
			}
		}
		
		if( returnMessage != null ) {
			returnMessage.arg1 = success ? 0 : 1;
			returnMessage.sendToTarget();
		}
	}
	
	/**
	 * Compares server and local modification times to decide whether to download streams, read
	 * articles and bookmarks, all in one updateDetails request, and whether to upload the local
	 * stream list. Skipped entirely while stream settings are uploading.
	 */
	private void actionUseraccountsRequestLastModDate(Message returnMessage, ResourceItem resitem, boolean force) {
		if( ServiceApiUserAccounts.isUploadingStreamSettings() ) {
			// do not carry out this command while stream settings are uploading
			ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("request_mod_date");
			UserAccountsUtil.eventFinishedSyncing(app);
			return;
		}
		
		boolean requestedStuff = false;
		
		if( resitem.hasData() && resitem.hasError()==false && resitem.getHttpStatusCode()==200 ) {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				
				final long now = System.currentTimeMillis();
				final long serverTime = json.getLong("date") * 1000;
				
				// last modification time of the stream list on the server
				final long serverStreamsModDate = json.getLong("lastModDate") * 1000;
				// Ages are measured against each side's own clock, so a skew between server and
				// device time does not matter.
				final long serverStreamsAge = serverTime - serverStreamsModDate; 
				
				// timestamp of the most recently saved bookmark
				final long serverMostRecentBookmark = json.optLong("mostRecentBookmark", -1);
				
				final long oldServerStreamsModDate = UserAccountsUtil.getServerStreamsModDate();
				
				long localTime = System.currentTimeMillis();
				final long localStreamsModDate = UserAccountsUtil.getLocalStreamsModDate();
				// 0 means no local change is pending.
				long localStreamsAge = (localStreamsModDate == 0 ? 0 : localTime - localStreamsModDate);
				
				if( json.has("doNotAskAgainBefore") ) {
					final long laterServerTime = json.getLong("doNotAskAgainBefore") * 1000;
					// The server's deadline is moved to the local clock by its distance from the
					// server's "date"; 600 s after that date becomes now + 600,000 ms locally.
					UserAccountsUtil.setDoNotAskAgainBefore(laterServerTime - serverTime + now);
				}

				// local changes exist --> upload local stream list
				boolean uploadStreams = false;
				// A pending local change would normally be uploaded.
				if( localStreamsModDate > 0 ) {
					uploadStreams = true;
				}
				
				// server list changed and is newer than the local changes --> download it instead
				boolean downloadStreams = false;
				// A newer server list wins unless local changes are more than 40 s newer than it.
				// For example, local age 100,000 and server age 30,000: 100,000 - 40,000 = 60,000
				// > 30,000, so the local change is older and the server list is downloaded
				// instead.
				if( oldServerStreamsModDate < serverStreamsModDate && (uploadStreams == false || localStreamsAge - 40000 > serverStreamsAge) ) {
					uploadStreams = false;
					if( UserAccountsUtil.isUploadingBookmarks() == false ) {
						downloadStreams = true;
					}
				}
				
				boolean downloadReadArticles = false;
				if (json.optLong("mostRecentReadArticle", 0) != UserAccountsUtil.getReadArticlesDownloadTimestamp()) {
					downloadReadArticles = true;
				}

				boolean downloadBookmarks = false;
				// Bookmarks are downloaded when forced or when the server's newest bookmark
				// differs from the stored one, but never while local bookmarks are uploading.
				if( UserAccountsUtil.isUploadingBookmarks() == false && (force == true || serverMostRecentBookmark != UserAccountsUtil.getServerMostRecentBookmark() ) ) {
					downloadBookmarks = true;
				}

				if (downloadStreams || downloadReadArticles || downloadBookmarks) {
					requestedStuff = true;
					if( downloadStreams ) UserAccountsUtil.eventUpdatingLocalData(app);
					
					// The local modification date goes along as a match token, so updateDetails
					// skips the stream replacement if the user changed something meanwhile; -1
					// means no streams.
					ServiceApiUserAccounts.updateDetails(serviceApi, returnMessage, json, (downloadStreams ? localStreamsModDate : -1), downloadReadArticles, downloadBookmarks);
				} 

				// only upload if the local changes are at least 5 seconds old
				if (uploadStreams && localStreamsAge > 5000 && UserAccountsUtil.isUploadingBookmarks() == false) {
					// Local changes under 5 s old are left for a later check, so quick successive
					// edits go up in one upload.
					ServiceApiUserAccounts.uploadStreamList( serviceApi, StreamsApplication.getStreams());
				}
				
			} catch (Exception e) {
				e.printStackTrace();	
				UserAccountsUtil.eventApiError();
			}
		} else {
			if( resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400 ){
				UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
			} else {
				UserAccountsUtil.eventApiError();
			}
		}
		
		ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("request_mod_date");
		// When a follow-up request was sent, its handler ends the sync; otherwise it ends here.
		if( requestedStuff == false ) UserAccountsUtil.eventFinishedSyncing(app);
	}
	
	/**
	 * Reply to a stream-list upload. A "set" reply clears the local modification date. An "error"
	 * reply clears the account udid of every stream, and counts as an API error only if no stream
	 * had one. A 4xx other than 401 also clears the date, so the same list is not sent again.
	 */
	private void actionUseraccountsUploadStreamListProcess(Message returnMessage, final ResourceItem resitem) {
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem.hasData()==false || resitem.hasError() || resitem.getHttpStatusCode()!=200 ) {
			UserAccountsUtil.eventApiError();
			if( resitem.getHttpStatusCode() >= 400 && resitem.getHttpStatusCode() < 500 ) {
				if( resitem.getHttpStatusCode() != 401 ) {
					UserAccountsUtil.setLocalStreamsModDate(0);
				}
			}
		} else {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				if( json.has("set") ) {
					UserAccountsUtil.setLocalStreamsModDate(0);
				} else if( json.has("error") ) {
					// clear the user account ids of all streams
					boolean found = false;
					final Streams streams = StreamsApplication.getStreams();
					for( int i=0; i<streams.size(); i++ ) {
						Stream stream = streams.get(i);
						if( stream != null && stream.has("uaUDID")==true ) {
							found = true;
							stream.set("uaUDID", null);
						}
					}
					if( found == false ) UserAccountsUtil.eventApiError();
				}
			} catch (JSONException e) {
				UserAccountsUtil.eventApiError();
			}
		}

		ServiceApiUserAccounts.unSetCurrentlyTransferingImportantStuff("upload_streams");
	}
	
	private void actionUseraccountsStreamSettingsChanged(Message returnMessage, Stream stream) {
		// Marks bit 1 for upload and stores the flag, so it survives a restart before the upload
		// happens.
		stream.needSync |= 1;
		dao.streamDAO.setNeedSync(stream);
		
		UserAccountsUtil.eventStreamsChanged(dao);
	}
	
	/**
	 * Bit 1 of needSync is cleared after a "put" reply, when no request was sent (null resitem),
	 * or after a 402–499 status, because repeating such a request would fail again. Other failures
	 * keep the bit, so the settings are retried.
	 */
	private void actionUseraccountsUploadStreamSettings(Message returnMessage, ResourceItem resitem, String streamIdent) {
		boolean okay = false;
		
		Stream stream = StreamsApplication.getStream(streamIdent);
		// The stream was deleted meanwhile; the upload is only marked finished.
		if (stream == null) {
			ServiceApiUserAccounts.finishedUploadingStreamSettings();
			return;
		}
		
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem!=null && (resitem.hasData()==false || resitem.hasError() || resitem.getHttpStatusCode()!=200) ) {
			UserAccountsUtil.eventApiError();
		} else {
			if( resitem == null ) {
				// wasn't sent
				okay = true;
			} else {
				try {
					JSONObject json = new JSONObject(resitem.getContentString());
					if( json.has("put") ) {
						okay = true;
					}
				} catch (JSONException e) {
					UserAccountsUtil.eventApiError();
				}
			}
		}
		
		if( okay == false ) {
			if( resitem.getHttpStatusCode() > 400 && resitem.getHttpStatusCode() < 500 ) {
				if( resitem.getHttpStatusCode() != 401 ) {
					okay = true;	// client errors won't succeed on retry
				}
			}
		}
		
		if( okay ) {
			stream.needSync &= ~1;
			dao.streamDAO.setNeedSync(stream);
		}
		
		ServiceApiUserAccounts.finishedUploadingStreamSettings();
	}
	
	/**
	 * A "date" or an "error" reply both end the id upload: bit 2 is cleared if the stream has a
	 * udid, and the flags are stored.
	 */
	private void actionUseraccountsUploadStreamId(Message returnMessage, ResourceItem resitem, String streamIdent) {
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem.hasData()==false || resitem.hasError() || resitem.getHttpStatusCode() == 401 ) {
			UserAccountsUtil.eventApiError();
		} else {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				if( json.has("date") || json.has("error") ) {
					final Stream stream = StreamsApplication.getStream(streamIdent);
					if( stream != null ) {
						if( stream.has("uaUDID") ) {
							stream.needSync &= ~2;	// unset flag
						}
						dao.streamDAO.setNeedSync(stream);
					}
				} else {
					UserAccountsUtil.eventApiError();
				}
			} catch (JSONException e) {
				UserAccountsUtil.eventApiError();
			}
		}
		
		ServiceApiUserAccounts.finishedUploadingStreamSettings();
	}
	
	/**
	 * Each id in "added" is reported as uploaded. Other replies leave the pending bookmarks as
	 * they are.
	 */
	private void actionUseraccountsUploadAddBookmarks(Message returnMessage, ResourceItem resitem) {
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem.hasData()==false || resitem.hasError() ) {
			UserAccountsUtil.eventApiError();
		} else {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				if( json.has("added") ) {
					JSONArray added = json.getJSONArray("added");
					for( int i=0; i<added.length(); i++ ) {
						UserAccountsUtil.eventAddedBookmark(added.getLong(i));
					}		
				}
			} catch (JSONException e) {
				UserAccountsUtil.eventApiError();
			}
		}
	}
	
	/**
	 * "removed" and "error" both count as done, so a bookmark the server no longer has is not sent
	 * again.
	 */
	private void actionUseraccountsUploadDelBookmark(Message returnMessage, ResourceItem resitem, long itemId) {
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem.hasData()==false || resitem.hasError() ) {
			UserAccountsUtil.eventApiError();
		} else {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				if( json.has("removed") || json.has("error") ) {
					UserAccountsUtil.eventDeletedBookmark(itemId);
				}
			} catch (JSONException e) {
				UserAccountsUtil.eventApiError();
			}
		}
	}

	/**
	 * Uploads reads made since the stored timestamp, but never looks back more than 96 hours. The
	 * DAO returns the encoded list in ret[0], the newest timestamp in ret[1] and "1" in ret[2]
	 * when more remain. An empty list only advances the timestamp.
	 */
	private void actionUseraccountsUploadReadArticles(Message returnMessage) {
		long timestamp = UserAccountsUtil.getReadArticlesUploadTimestamp();
		
		// prevent request having a timestamp older than 96 hours
		timestamp = Math.max(timestamp, System.currentTimeMillis()-1000L*3600*24*4);
		
		// The cutoff is at most four days back even if the stored timestamp is older or 0.
		String[] ret = dao.readItemsDAO.getUnsyncedItemListForUserAccounts(timestamp);
		long maxTimestamp = 0;
		if( ret != null && ret[0] != null ) {
			maxTimestamp = Long.parseLong(ret[1]);
			if( ret[0].length() == 0 ) {
				// nothing to upload
				if( maxTimestamp > 0 && maxTimestamp > timestamp ) {
					UserAccountsUtil.setReadArticleUploadTimestamp(maxTimestamp);
				}
			} else {
				ServiceApiUserAccounts.uploadReadArticlesProcess(serviceApi, ret[0], maxTimestamp, ret[2].equals("1"));
			}
		}
	}
	/**
	 * After a successful upload, the stored timestamp moves to the batch's newest read. getMore
	 * starts another round through eventReadArticle.
	 */
	private void actionUseraccountsUploadReadArticlesProcess(Message returnMessage, final ResourceItem resitem, final long timestamp, final boolean getMore) {
		if( resitem != null && (resitem.getHttpStatusCode() == 401 || resitem.getHttpStatusCode() == 400) ) {
			UserAccountsUtil.eventApiProviderError(resitem.getContentString(), resitem.getHttpStatusCode());
		}
		
		if( resitem.hasData()==false || resitem.hasError() || resitem.getHttpStatusCode()!=200 ) {
			UserAccountsUtil.eventApiError();
			// Only 4xx statuses other than 401 move the timestamp; other failures keep it, so the
			// same batch is retried.
			if( resitem.getHttpStatusCode() >= 400 && resitem.getHttpStatusCode() < 500 && resitem.getHttpStatusCode()!=401 ) {
				// don't block future uploads of read articles
				UserAccountsUtil.setReadArticleUploadTimestamp(timestamp <= 0 ? System.currentTimeMillis() : timestamp);
			}
			return;
		}

		try {
			// The body only has to be valid JSON; its contents are not read.
			new JSONObject(resitem.getContentString());
			
			// processing was successful, increase timestamp of readArticlesUploadTimestamp
			if( timestamp > 0 ) {
				UserAccountsUtil.setReadArticleUploadTimestamp(timestamp);
			}
			
			// get more readarticles if necessary
			if( getMore ) {
				UserAccountsUtil.eventReadArticle();
			}
		} catch (JSONException e) {		
			UserAccountsUtil.eventApiError();
		}
	}
	/**
	 * Marks read articles from the server locally, starting at index start, and stops after about
	 * one second. The rest is queued again from the next index, so a list of 5,000 entries may
	 * take several actions, each continuing where the last stopped.
	 */
	private void actionUseraccountsProcessReadArticles(Message returnMessage, JSONArray readArticles, int start) {
		try {
			int i = start;
			long startTime = System.currentTimeMillis();
			while (i < readArticles.length()) {
				if (readArticles.getJSONObject(i).has("articleId")) {
					// The read-items key is the article id with a fixed prefix. The item and
					// listeners are only updated when setItemRead reports a change.
					if( dao.readItemsDAO.setItemRead("fendelix-" + readArticles.getJSONObject(i).getString("articleId"), true, 0, false, "") ) {
						dao.getItemDAO().markRead(null, readArticles.getJSONObject(i).getLong("articleId"), true);
						StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_ITEM_READ, null, readArticles.getJSONObject(i).getLong("articleId") );
					}
				}
				i++;
				
				if( System.currentTimeMillis()-startTime > 1000 ) {
					// too much time spent. continue work later
					break;
				}
			}
			
			if (i < readArticles.length()) {
				ServiceApiUserAccounts.processReadArticles(serviceApi, readArticles, i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On an access_token reply, updates the credential and stores it where "what" says:
	 * "useraccount" for the account, "stream" for the given stream, "googlereader" for a settings
	 * value. arg1 = 1 when the reply carried error fields or could not be parsed; obj is always
	 * the credential.
	 */
	private void actionOAuthRefreshToken(Message returnMessage, ResourceItem resitem, Stream stream, Credential credential, String what) {
		String error = null;
		if( resitem != null && resitem.hasData() && resitem.hasError()==false ) {
			try {
				JSONObject json = new JSONObject(resitem.getContentString());
				if (json.has("access_token")) {
					OAuthUtil.updateCredentialFromJson(credential, json);
					
					if (what.equals("useraccount")) UserAccountsUtil.updateCredentials(credential);
					if( stream != null ) {
						if (what.equals("stream")) { 
							stream.putCredentials(serviceApi, credential);
						}
					}
					if (what.equals("googlereader")){
						Settings.setValue("googlereader3_oauth", credential.toString());
					}
					
				} else if( json.has("error") || json.has("error_code") || json.has("error_description") ) {
					// The error text joins whichever of the three error fields are present, each
					// followed by "; ".
					error = "" + 
						(json.has("error")?json.getString("error")+"; ":"")
						+ (json.has("error_code")?json.getString("error_code")+"; ":"")
						+ (json.has("error_description")?json.getString("error_description")+"; ":"");
				}
			} catch (JSONException e) {
				error = "Exception: " + e;
			}
		}
		
		if( returnMessage != null ) {
			returnMessage.obj = credential;
			if( error == null ) {
				returnMessage.arg1 = 0;
			} else {
				returnMessage.arg1 = 1;
			}
			returnMessage.sendToTarget();
		}
	}

	
	/**
	 * One light thread per name; filled by addAction and never emptied here.
	 */
	private Map<String,LightServiceThread> lightServiceThreads = new ConcurrentHashMap<String,LightServiceThread>();
	
	
	/**
	 * Replies with the credentials of the first stream of the given type that has any, then with
	 * the account's own credentials if its provider has the same name, otherwise arg1 = 3.
	 */
	private void actionSearchSocialCredentials(Message returnMessage, String provider) {
		final Streams streams = StreamsApplication.getStreams();
		for( int i=0; i<streams.size(); i++ ) {
			Stream stream = streams.get(i);
			if( stream == null || stream.type.equals(provider)==false ) continue;
			
			Credential credential = stream.getCredentials(getServiceApi());	
			if( credential != null ) {
				returnMessage.arg1 = 0;
				returnMessage.obj = credential;
				returnMessage.sendToTarget();
				return;
			}
		}
		
		// no stream with a matching credential was found.
		// check if UserAccounts has a matching provider credential
		if (UserAccountsUtil.isLoggedIn() && UserAccountsUtil.getProvider() != null && UserAccountsUtil.getProvider().equals(provider)) {
			Credential credential = UserAccountsUtil.getCredentials();
			if( credential != null ) {
				returnMessage.arg1 = 0;
				returnMessage.obj = credential;
				returnMessage.sendToTarget();
				return;
			}
		}
		
		returnMessage.arg1 = 3;
		returnMessage.sendToTarget();
		return;
	}
	
	/**
	 * For bookmarks, each unread item is marked read. For other streams, the newest item's
	 * timestamp is stored as markReadTimestamp and sent as a stream setting; when logged in, each
	 * item is also marked read so the reads reach the account.
	 */
	private void actionStreamMarkAsRead(Message returnMessage, Stream stream) {
		StreamItems items = getStreamItems(stream);
		if (stream.type.equals("saved")) {	
			
			// mark each individual item as read
			List<StreamItem> itemList = items.getStreamItemList();
			// item.read is set here because actionMarkItemRead only writes to storage.
			for (StreamItem item : itemList) {
				if (item.read == false) {
					item.read = true;
					actionMarkItemRead(null, stream, item, 0, false, "");
				}
			}
			
			StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, 0);
			
		} else {
			// remember the newest item as read marker
			StreamItem item = items.getNewestItem();
			// Items up to this timestamp count as read; an empty stream stores nothing.
			if (item != null) {
				stream.set("markReadTimestamp", "" + item.timestamp);
				StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, 0);
				
				actionSetStreamProperties(null, stream);
				
				ServiceApiUserAccounts.streamSettingsChanged(getServiceApi(), stream);
			}
			
			if( UserAccountsUtil.isLoggedIn() ) {
				// mark each item as read
				for( int i=0; i<items.size(); i++ ) {
					// Runs actionMarkItemRead for every item, read or not, so each one is also
					// recorded in the read-items table.
					final StreamItem item2 = items.getAt(i);
					if( item2 != null ) {
						actionMarkItemRead(null, stream, item2, 0, false, "");
					}
				}
			}
		}	
	}
	
	/**
	 * Deletes stored items and marks the stream empty with "true". Any non-null value counts as
	 * the marker in helperUpdateStreamProcess.
	 */
	private void actionClearStream(Message returnMessage, Stream stream) {
		streamItemCache.deleteAllItemsFromDisk(stream.type, stream.id, dao);
		stream.set("streamIsEmpty", "true");
		dao.streamDAO.updateProperties(stream);
		
		StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, 0);
	}
	
	/**
	 * Drops the cached items, writes an empty list and updates the stream at once in new-articles
	 * mode. Merged streams with feeds lose their shortened id, and merged streams are marked for
	 * sync.
	 */
	private void actionReloadStream(Message returnMessage, Stream stream) { 
		StreamItemCache.remove(stream);
		if (stream.isMerged() && stream.has("feeds")) {
			UserAccountsUtil.eventStreamsChanged(dao);
			stream.set("shortenedid", null);
		}
		
		streamItemCache.writeNewItemsToDisk(stream.type, stream.id, null, null, dao);
 
		if (stream.isMerged()) {
			if( stream.has("uaUDID") ) stream.needSync |= 2;
			dao.streamDAO.setNeedSync(stream);
			UserAccountsUtil.eventStreamsChanged(dao);
		}
		dao.streamDAO.updateProperties(stream);
		stream.updateDataChangeCounter();
		
		final StreamUpdate update = new StreamUpdate(stream, StreamUpdate.MODE_NEW_ARTICLES);
		actionUpdateStream(returnMessage, update);
	}
	
	/**
	 * Raised by actionSendSping and pleaseUploadDataFromUploadQueue; cleared by
	 * uploadDataFromUploadQueue when the queue is found empty.
	 */
	private boolean needToUploadDataFromUploadQueue = false;
	/**
	 * Earliest time for the next upload pass. Set after failures (2 min), while a batch is running
	 * (5 s or 30 s) and after an empty pass (6 s or 12 s).
	 */
	private long dontProcessUploadDataFromUploadQueueBefore = 0;
	
	private void actionCleanupCache(Message returnMessage) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					// clean up old image cache files
					ImageCache.cleanupImageCache();
					
					// add .nomedia file, to disable gallery
					File nomedia = new File(Settings.cachePath+"/", ".nomedia");
					// An empty ".nomedia" file makes Android's media scanner skip the cache
					// folder, so cached images do not show up in the gallery. createNewFile does
					// nothing if the file already exists.
					nomedia.createNewFile();
					
				} catch (Exception e) {}
			}
		};
		
		// File work runs on the executor; any exception is swallowed, so a failed cleanup has no
		// other effect.
		executors.execute(1, new ServiceWorkerThread(r));
	}
	
	/**
	 * Replies with the parsed boarding entries and arg1 = 0, but only when the download produced
	 * entries and the parser did not flag onlyStatic; otherwise arg1 = 1.
	 */
	private void actionGetBoardingStreams(Message returnMessage, ResourceItem resitem) {
		if( resitem==null || resitem.hasData()==false || resitem.hasError() ) {
			returnMessage.arg1 = 1;
			returnMessage.obj = null;
			returnMessage.getTarget().sendMessage(returnMessage);
			return;
		}
		
		BoardingStreamsParser parser = new BoardingStreamsParser();
		
		try {
			parser.parse(resitem.getContentString());
			parser.addStaticStuff(UserPrefs.getLanguageCode(), UserPrefs.getContryCode());
			if( parser.entries.size() > 0 && parser.onlyStatic == false ) {
				returnMessage.arg1 = 0;
				returnMessage.obj = parser.entries;
				returnMessage.getTarget().sendMessage(returnMessage);
				
				if( parser.entries.size() > 0 ) {
					resitem.getSource();
				}
				return;	// valid data entries. just, return.
			}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}

		returnMessage.arg1 = 1;
		returnMessage.obj = null;
		returnMessage.getTarget().sendMessage(returnMessage);
	}
	
	/**
	 * From the downloaded list, adds the streams of preselected categories, or of every category
	 * when the parser flags onlyStatic, walking the categories from last to first. If nothing was
	 * added, the built-in list is used and every category's streams are added.
	 */
	private void actionAddDefaultStreams(Message returnMessage, ResourceItem resitem) {
		boolean added = false;
		
		if( resitem != null && resitem.hasData() && resitem.hasError()==false ) {
			try {
				BoardingStreamsParser parser = new BoardingStreamsParser();
				parser.parse(resitem.getContentString());
				parser.addStaticStuff(UserPrefs.getLanguageCode(), UserPrefs.getContryCode());
				
				Stream stream = null;
				if( parser.entries.size() > 0 ) {
					for( int i=parser.entries.size()-1; i>=0; i-- ) {
						final StreamCategory category = parser.entries.get(i);
						if( category.preselected || parser.onlyStatic ) {
							Iterator<Stream> itr = category.streams.iterator();
							while( itr.hasNext() ) {
								stream = itr.next();
								// Only streams supported for external adding are passed on;
								// ServiceApiStreams.addStream queues each one.
								if( Stream.isSupportedFromExternal(stream.id, stream.type) ) {
									ServiceApiStreams.addStream(serviceApi, stream, true);
									added = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// if there was trouble loading boarding streams, use internal boarding stream list
		if( added == false ) {
			BoardingStreamsParser parser = new BoardingStreamsParser();
			parser.addStaticStuff(UserPrefs.getLanguageCode(), UserPrefs.getContryCode());
			
			Stream stream = null;
			if( parser.entries.size() > 0 ) {
				for( int i=parser.entries.size()-1; i>=0; i-- ) {
					final StreamCategory category = parser.entries.get(i);
					Iterator<Stream> itr = category.streams.iterator();
					while( itr.hasNext() ) {
						stream = itr.next();
						if( Stream.isSupportedFromExternal(stream.id, stream.type) ) {
							ServiceApiStreams.addStream(serviceApi, stream, true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies a cloud backup file once and deletes it, so a later first-start action does not
	 * restore it again. If there are still no streams, the default streams from Versions are added
	 * from last to first; entries that do not parse are skipped.
	 */
	private void actionFirstAppStart(Message returnMessage) {
		// a cloud backup that StreamsBackupAgent restored with the install is added once
		JSONObject cloudBackup = BackupUtil.readBackupFromFile(Settings.cachePath + "backup.cloudrestore");
		if( cloudBackup != null ) {
			// The current stream identifiers are passed so the restore can tell which backed-up
			// streams already exist.
			BackupUtil.restoreBackup(cloudBackup, StreamsApplication.getStreams().getStreamIds(), serviceApi, app);
			new File(Settings.cachePath + "backup.cloudrestore").delete();
		}
		
		if( StreamsApplication.getStreams() != null && StreamsApplication.getStreams().size() == 0 ) {
			// add hardcoded list of default streams, skip the boarding streams
			if( Versions.defaultStreams != null ) {
				Stream s;
				for( int i=Versions.defaultStreams.length-1; i>=0; i-- ) {
					try {
						s = new Stream(Versions.defaultStreams[i], "");
						if( Stream.isSupported(s.id, s.type) ) {
							ServiceApiStreams.addStream(serviceApi, s, true);
						}
					} catch (Stream.InvalidStreamException e) {}
				}
			}
		}
	}
	
	/**
	 * Forwards to the Downloader's cache; lifetimes elsewhere in this class are given in seconds.
	 */
	public void cacheResourceItem(ResourceItem resitem, int lifetime) {
		downloader.cacheResourceItem(resitem, lifetime);
	}
	
	/**
	 * Three routes. An action with a Downloader request goes to the Downloader: ACTION_GET_DATA
	 * replies straight to the caller's message, any other action is stored under a new download id
	 * and returns through MESSAGE_PROCESS_ACTION. An action that names a serviceThread runs on
	 * that light thread once the main loop is active. Everything else joins actionQueue.
	 */
	public void addAction(ServiceAction action) {
		lastTimeSomethingHappened = System.currentTimeMillis();

		if( action.downloaderRequest != null ) {
			if (action.id == ServiceAction.ACTION_GET_DATA) {
				downloader.requestData(action.downloaderRequest, action.returnMessage);
			} else {
				String downloadId = getDownloadId();
				downloaderActions.put(downloadId, action);
				action.downloaderRequest.setName(downloadId);
				// The handler message carries the download id in the request name, which is how
				// StreamsServiceHandler finds the action again.
				downloader.requestData(action.downloaderRequest, serviceHandler.obtainMessage(MESSAGE_PROCESS_ACTION));
				wakeupMainThread();
			}
		} else {
			if( action.serviceThread != null && 
					initialized && 
					mainThreadRunningAndActive && 
					serviceThread != null ) {
				// Light threads are only used while the main loop has working databases, since
				// they run processAction directly.
				LightServiceThread thread = lightServiceThreads.get(action.serviceThread);
				if( thread == null ) {
					thread = new LightServiceThread();
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					lightServiceThreads.put(action.serviceThread, thread);
				}
				if( thread.addAction(action) == false ) {
					// queue is full, fall back to the main service thread
					synchronized(actionQueue) {
						// The fallback takes the same lock as the main loop, and the main thread
						// is woken to pick the action up.
						actionQueue.add(action);
						wakeupMainThread();
					}
				}
			} else {
				synchronized(actionQueue) {
					actionQueue.add(action);
					wakeupMainThread();
				}
			}
		}
	}

	/**
	 * The in-app notification bar of a sync the user asked for: it counts the streams still
	 * updating and the account transfers, stays 2 s at 100% once all are done, then hides.
	 * Returns whether the bar is shown.
	 */
	private boolean helperUpdateNotificationBar(long now) {
		// Does nothing while no sync is running and the bar is hidden.
		boolean sync = UserAccountsUtil.getNotificationStatus();
		if( sync==false && notificationBarStatus.show==false ) return false;
		
		int updating = 0;
		for( StreamUpdate update : StreamUpdater.getAllStreamUpdates() ) {
			// An update counts as running until it has passed STATE_PROCESS_ARTICLES.
			if( update.state <= StreamUpdate.STATE_PROCESS_ARTICLES ) updating++;
		}
		notificationBarStatus.updatingStreams = updating;
		// While a sync is running, account work counts as 1 plus the number of transfers in
		// flight, so the bar shows at least one pending step.
		notificationBarStatus.userAccountsStuff = sync ? 1+ServiceApiUserAccounts.getTransferCount() : 0;
		
		// Nothing left: the first such pass sets the hide time 2 s ahead, and the first pass after
		// it resets the bar. New work in between cancels the hide.
		if( notificationBarStatus.remaining() > 0 ) {
			notificationBarStatus.show = true;
			notificationBarStatus.hideTimestamp = 0;
			notificationBarStatus.updateInitialTotal();
		} else if( notificationBarStatus.hideTimestamp == 0 ) {
			notificationBarStatus.hideTimestamp = now+2000;
		} else if( notificationBarStatus.hideTimestamp < now ) {
			notificationBarStatus.reset();
		}
		app.fireUpdateNotificationBar(notificationBarStatus);
		return notificationBarStatus.show;
	}
	
	public void pleaseUploadDataFromUploadQueue() {
		needToUploadDataFromUploadQueue = true;
	}
	
	/**
	 * Starts an update for new items. The lower bound is the newest cached timestamp + 1, or the
	 * newest stored timestamp when nothing is cached. Providers either run on the executor or
	 * return a Downloader request that comes back as ACTION_UPDATE_STREAM_PROCESS. An unknown
	 * download method ends the update at once.
	 */
	private void actionUpdateStream(Message returnMessage, final StreamUpdate streamUpdate) {
		if( streamUpdate == null || streamUpdate.stream == null ) return;
		final Stream stream = streamUpdate.stream;
		
		// Reduced again in helperUpdateStreamProcess or on failure in actionUpdateStreamProcess;
		// the main loop runs auto-refresh only while it is zero or below.
		updatingStreamsCount++;
		final StreamItems cachedItems = StreamItemCache.get(stream.type, stream.id);
		
		Long timestamp = null; 
		if( cachedItems != null ) {
			final StreamItem newestItem = cachedItems.getNewestItem();
			if( newestItem != null ) {
				timestamp = newestItem.timestamp + 1;	// look for items newer than this timestamp
			}

			if( cachedItems.size() > 0 ) {
				if( stream.isSocial() && stream.hasCredentials() == false ) {
					// logged out stream
					streamUpdate.state = StreamUpdate.STATE_DONE;
					// A social stream without credentials that still holds items is marked done
					// and cleared.
					StreamsApplication.fireUpdatingStream(stream.getIdentifier()); 
					ServiceApiStreams.clearStream(serviceApi, stream);
				}
			}
			
		} else {
			timestamp = dao.getItemDAO().getNewestTimestamp(stream.type, stream.id);
		}
		
		final Provider p = Providers.getProvider(stream.type);
		int downloadMethod = p.getDownloadMethod();
	
		if( downloadMethod == Provider.DOWNLOAD_METHOD_THREAD ) {
			final Long afterTimestamp = timestamp;
			
			executors.execute(1, new ServiceWorkerThread(new ServiceExecutors.StreamsRunnable() {
				public void run() {
					try {
						prepare();

						StreamItems existingItems = getStreamItems(streamUpdate.stream);
						if( existingItems != null ) {
							// No items could be loaded, so the thread update does not run.
							helperUpdateStreamInThread(streamUpdate, existingItems, afterTimestamp);
						}
					} catch (Exception e) {
						// set error flag
						streamUpdate.state = StreamUpdate.STATE_DONE;
					}
				}
			}));
			
		} else if( downloadMethod == Provider.DOWNLOAD_METHOD_DOWNLOADER ) {
			StreamItems existingItems = null;
			// Only providers that say they need the current items get them, which saves a load for
			// the others.
			if( Providers.getProvider(stream.type).needsItemsBeforeLoading() ) {
				existingItems = getStreamItems(streamUpdate.stream);
			}
			
			final DataRequest request = Providers.getProvider(stream.type).updateInDownloaderGetRequest(this, streamUpdate, existingItems, timestamp, null, null);
			
			if( request == null ) {
				streamUpdate.state = StreamUpdate.STATE_DONE;
				StreamsApplication.fireUpdatingStream(stream.getIdentifier());
				return;
			}
			
			final ServiceAction action = new ServiceAction(ServiceAction.ACTION_UPDATE_STREAM_PROCESS, returnMessage, new Object[]{streamUpdate});			
			request.setGroup(Downloader.CLASS_UPDATE_STREAM);
			request.setPriority(Downloader.PRIORITY_UPDATE_STREAM);
			request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_UPDATE_STREAM);
			request.setLoadMode(DataRequest.LOAD_NO_CACHE);
			// Streams in auto-refresh ask caches on the way to revalidate. Counts start at 10, so
			// every tracked stream qualifies.
			if (autoRefreshStreamCounts.containsKey(stream.getIdentifier()) && autoRefreshStreamCounts.get(stream.getIdentifier()) < 15) {
				request.addHttpRequestHeader("Cache-Control", "no-cache");
			}
			action.setDownloaderRequest(request);
			addAction(action);
			
		} else {
			// set error flag
			streamUpdate.state = StreamUpdate.STATE_DONE;
		}
		
		// Social providers also refresh the user's own profile, using the handler thread's Looper
		// for callbacks.
		if( p instanceof SocialProvider ) ((SocialProvider)p).updateSocialMe(serviceApi, serviceHandler.getLooper(), stream);
	}
	/**
	 * Runs the provider's thread update, stores the properties of existing items it changed, flags
	 * a gap when the limit was reached, then finishes the update.
	 */
	private void helperUpdateStreamInThread(StreamUpdate streamUpdate, StreamItems existingItems, Long afterTimestamp) {
		Stream stream = streamUpdate.stream;
		Providers.getProvider(stream.type).updateInThread(this, streamUpdate, existingItems, afterTimestamp, null);
		
		List<StreamItem> updatedItems = Providers.getProvider(stream.type).updateExistingItemsInThread(this, streamUpdate, existingItems);
		if( updatedItems != null && updatedItems.size() > 0 ) {
			Iterator<StreamItem> itr = updatedItems.iterator();
			while( itr.hasNext() ) {
				StreamItem item = itr.next();
				dao.getItemDAO().updateProperties(item);
			}
		}
		
		// When an update returns as many items as allowed, more may exist between them and the old
		// ones, so the list is marked as having a gap.
		if( streamUpdate.mode == StreamUpdate.MODE_NEW_ARTICLES ) {
			if( streamUpdate.hasNewItems() && streamUpdate.getNewItems().size() >= streamUpdate.maxArticles ) {
				streamUpdate.hasGap = true;
			}
		}
		
		helperUpdateStreamProcess(streamUpdate, existingItems);
	}
	
	/**
	 * Handles a Downloader reply for an update. On failure, the stream gets error 6 when offline
	 * or keeps its error (default 1), the update ends, and listeners are told. On success, tile
	 * ads are completed first if needed, then the update is processed.
	 */
	private void actionUpdateStreamProcess(Message returnMessage, ResourceItem resitem, StreamUpdate streamUpdate) {
		streamUpdate.state = StreamUpdate.STATE_PROCESS_ARTICLES;
		StreamUpdater.onFullUpdateProgress(getApplicationContext());
		
		Stream stream = streamUpdate.stream;
		
		if( resitem.getContentLength() > 0 ) streamUpdate.articleContentLength = resitem.getContentLength();
		
		stream.set("updateError2", null);
		stream.set("updateErrorExtra", null);
		
		final Provider p = Providers.getProvider(stream.type);
		boolean success = p.updateInDownLoaderProcess(StreamsService.this, resitem, streamUpdate);
		
		// A failed update reduces updatingStreamsCount here, because helperUpdateStreamProcess,
		// which would otherwise do it, is not reached.
		if( success == false ) {
			// failed 
			if( MiscUtil.isConnectedToInternet(StreamsService.this) == false ) {
				// update failed because of missing internet access
				stream.set("updateError2", "6");
				stream.set("updateErrorExtra",null);
			} else {
				if( stream.has("updateError2")==false ) {
					stream.set("updateError2", "1");
				}
			}
			updatingStreamsCount--;
			streamUpdate.state = StreamUpdate.STATE_DONE;
			StreamsApplication.fireStreamUpdated(stream.getIdentifier(), false, stream.getInt("updateError2", 1));
			StreamUpdater.onFullUpdateProgress(getApplicationContext());
			
			// A stream still marked empty has its error stored, so it survives a restart.
			if( stream.get("streamIsEmpty") != null ) {
				dao.streamDAO.updateProperties(stream);
			}
			return;
		}

		if( stream.has("updateError2") ) {
			stream.set("updateError2", null);
			streamUpdate.saveProperties = true;
		}
		stream.set("updateErrorExtra", null);
		
		if( streamUpdate.mode == StreamUpdate.MODE_NEW_ARTICLES ) {
			if (streamUpdate.hasNewItems() && streamUpdate.getNewItems().size() >= streamUpdate.maxArticles) {
				streamUpdate.hasGap = true;
			}
		}
		
		// request images for mediafed ads, otherwise continue on to processing
		if (streamUpdate.hasIncompleteMediafedTileAds() == true) {
			// Processing is postponed until every tile ad has its card image;
			// actionProcessMediafedTileAd finishes it when the last one arrives.
			helperUpdateStreamRequestMediafedTileAds(streamUpdate);
		} else {
			helperUpdateStreamProcess(streamUpdate, null);
		}
	}
	
	/**
	 * Final step of every update path: saves child feeds and properties, merges new items into the
	 * stored list, writes them, prefetches images, fires events, and may start loading older
	 * items.
	 */
	private void helperUpdateStreamProcess(StreamUpdate streamUpdate, StreamItems existingItems) {
		Stream stream = streamUpdate.stream;
		streamUpdate.state = StreamUpdate.STATE_PROCESS_ARTICLES;
		updatingStreamsCount--;
		
		// Children are saved only when their count equals the "update_children" value recorded
		// during the update, so a partial child list is not stored.
		if( stream.shouldHaveComponentFeeds() && streamUpdate.saveChildren && stream.children != null && stream.children != null
				&& stream.getTemporary("update_children") != null && stream.children.size() == Integer.parseInt(stream.getTemporary("update_children")) 
				) {
			
			dao.streamDAO.saveChildren(stream, stream.children);
			
			if (stream.getTemporary("update_children_new_hash") != null) {
				stream.set("feedsHash", stream.getTemporary("update_children_new_hash"));
				stream.setTemporary("update_children_new_hash", null);
				streamUpdate.saveProperties = true;
			}
			
			stream.setTemporary("update_children", null);
		}
		
		int resultCode = 0;
		if( stream.get("streamIsEmpty") != null ) {
			if( streamUpdate.hasNewItems() ) {
				stream.set("streamIsEmpty", null);
				stream.set("updateError2", null);
			} else {
				// The first update of an empty stream brought nothing, so error 7 is stored and
				// reported.
				stream.set("updateError2", "7");	// empty stream
				resultCode = 7;
			}
			streamUpdate.saveProperties = true;
		} else if( stream.has("updateError2") ) {
			stream.set("updateError2", null);
			streamUpdate.saveProperties = true;
		}
		if( streamUpdate.saveProperties ) {
			dao.streamDAO.updateProperties(stream);
		}
		if( streamUpdate.saveTitle ) {
			dao.streamDAO.updateTitle(stream);
			backupNeeded = true;
			StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_STREAM_TITLE_CHANGE, stream.getIdentifier());
		}
		
		
		// New items get short summaries, reach the read-items table, are merged by mode and are
		// written to disk. The stream then drops out of auto-refresh.
		if( streamUpdate.hasNewItems() ) {
			if( existingItems == null ) existingItems = getStreamItems(stream);
			
			// add short summaries and write stream items
			helperUpdateStreamCreateShortSummaries(stream, streamUpdate.getNewItems(), false);
			dao.readItemsDAO.updateStreamItems(streamUpdate.getNewItems());
			
			if( existingItems == null ) {
				existingItems = new StreamItems(stream.type, stream.id, streamUpdate.getNewItems());
			} else {
				// sort items
				if( streamUpdate.mode == StreamUpdate.MODE_NEW_ARTICLES ) {
					// One social type uses a special merge; other streams merge with the gap flag
					// and their social flag.
					if( stream.type.equals("linkedin") ) {
						existingItems.addAndDeleteNewItemsForSpecialSocialStreams(streamUpdate.getNewItems(),true);
					} else {
						existingItems.addAndDeleteNewItems(streamUpdate.getNewItems(), streamUpdate.hasGap, stream.isSocial());
					}
				} else if( streamUpdate.mode == StreamUpdate.MODE_MORE_ARTICLES ) {
					existingItems.addOldItems(streamUpdate.getNewItems(), stream.isSocial());
				}
			}
			
			// write stream to disk
			streamItemCache.writeNewItemsToDisk(stream.type, stream.id, existingItems, streamUpdate.getNewItems(), dao);
			// The data-change counter lets views notice the new items.
			stream.updateDataChangeCounter();
			autoRefreshStreamCounts.remove(stream.getIdentifier());
			
			streamUpdate.state = StreamUpdate.STATE_PREFETCH_IMAGES;
			helperUpdateStreamPrefetchImages(streamUpdate, existingItems, streamUpdate.fullUpdate);
			
			streamUpdate.downloadedArticlesCount = streamUpdate.getNewItems().size();
			StreamsApplication.fireStreamUpdated(stream.getIdentifier(), true, resultCode);
		} else {
			// A full update prefetches images for every stored item, even when no new ones
			// arrived.
			if( streamUpdate.fullUpdate ) {
				if( existingItems == null ) existingItems = getStreamItems(stream);
				
				helperUpdateStreamPrefetchImages(streamUpdate, existingItems, true);
				streamUpdate.state = StreamUpdate.STATE_PREFETCH_IMAGES;
			} else {
				streamUpdate.state = StreamUpdate.STATE_DONE;
			}
			
			StreamsApplication.fireStreamUpdated(stream.getIdentifier(), false, resultCode);
		}
		
		widgetStreamUpdated(stream);
		streamUpdate.cleanupArticles();
		
		// possibly download "more"
		if( streamUpdate.mode == StreamUpdate.MODE_NEW_ARTICLES && streamUpdate.loadOldArticlesThreshold > 0 ) {
			if( existingItems == null ) existingItems = getStreamItems(stream);
			if( streamUpdate.loadOldArticlesThreshold > existingItems.size() && existingItems.size() > 0 && Settings.isBrokenAtrixPhone() == false ) {
				final StreamUpdate getMore = new StreamUpdate(stream, StreamUpdate.MODE_MORE_ARTICLES);
				if( streamUpdate.loadOldArticlesMaxArticles > 0 ) {
					int maxArticles = streamUpdate.loadOldArticlesMaxArticles - existingItems.size();
					getMore.maxArticles = maxArticles;
				}

				if( getMore.maxArticles > 0 ) {
					StreamUpdater.updateStream(getMore, serviceApi);
				}					
			}
		}
		
		StreamUpdater.onFullUpdateProgress(getApplicationContext());
	}

	/**
	 * Prefetches images unless the current connection type is excluded, card images are off for
	 * the stream or globally, or (outside a full update) the storage has under 200 MB free or the
	 * heap limit is under 18. A full update goes through all stored items; otherwise only the new
	 * ones.
	 */
	private void helperUpdateStreamPrefetchImages(StreamUpdate streamUpdate, StreamItems allItems, boolean checkAllItemsFromCache) {
		if( streamUpdate.loadImagesOnMobile == false && streamUpdate.loadImagesOnWifi == false ) return;
		
		if( streamUpdate.loadImagesOnMobile == false || streamUpdate.loadImagesOnWifi == false ) {
			// The connection is only checked when exactly one connection type is allowed.
			boolean isOnWifi = MiscUtil.isConnectedToWifi(this, streamUpdate.fullUpdate);
			if( (isOnWifi && streamUpdate.loadImagesOnWifi==false) || (isOnWifi==false && streamUpdate.loadImagesOnMobile==false) ) return;
		}
		
		if (streamUpdate.stream.getPrefsShowCardImages() == false ||
			UserPrefs.getImageSize().equals("off")
				) {
			return;
		}

		// need at least 200 MB free on the card
		if( app.cardMbFree<200 && streamUpdate.fullUpdate==false ) return;	
		
		// if available heap is lower than this, don't perform background prefetch
		if (Settings.maxHeapSize < 18 && streamUpdate.fullUpdate==false) return;
		
		// Also used for full updates without new items, so images of older items get fetched.
		if( checkAllItemsFromCache && allItems != null ) {
			for( int i=0; i<allItems.size(); i++ ) {
				StreamItem item = allItems.getAt(i);
				if( item == null ) continue;
				
				helperPrefetchImagesInItem(streamUpdate, item, item.id);
			}
		} else {
			// check all new items
			final List<StreamItem> newItems = streamUpdate.getNewItems();
			for( final StreamItem item : newItems ) {
				helperPrefetchImagesInItem(streamUpdate, item, item.id);
			}
		}
	}
	
	/**
	 * A null item is reloaded with its properties by id; if that fails, nothing is prefetched.
	 */
	private void helperPrefetchImagesInItem(StreamUpdate streamUpdate, StreamItem item, long itemId) {
		final Stream stream = streamUpdate.stream;
		if( item == null ) {
			item = getStreamItem(stream.id, stream.type, itemId, true, false);
		}
		if( item == null ) return;
		
		Providers.getProvider(stream.type).addPrefetchImages(streamUpdate, stream, item);
	}
	
	/**
	 * Adds a short summary to items that have a summary but no short one. Items with a
	 * summary_type other than "plaintext" are converted from HTML, and summaries over 1000
	 * characters are cut to 500 first to limit parsing. Items without summary_type are left as
	 * text. The result keeps 420 characters on tablets and 270 on phones, with runs of newlines
	 * and spaces collapsed; a 600-character text summary becomes its first 270 characters on a
	 * phone.
	 */
	private void helperUpdateStreamCreateShortSummaries(Stream stream, List<StreamItem> newItems, boolean forceHtml) {
		if( newItems == null ) return;
		
		Iterator<StreamItem> itr = newItems.iterator();
		
		while( itr.hasNext() ) {
			final StreamItem item = itr.next();
			
			if( item.getShortSummary() == null && item.getString("summary") != null ) {
				String summary = item.getString("summary");
				
				if( item.has("summary_type") && item.getString("summary_type").equals("plaintext") == false ) {
					// don't parse long articles 
					if( summary.length() > 1000 ) summary = summary.substring(0,500);
					// convert HTML summaries to plain text
					summary = Html.fromHtml(summary).toString();
				}
				
				// The cut happens before collapsing spaces, so the final text may be shorter than
				// the limit.
				item.setShortSummary(new String(
						summary
						.substring(0, Math.min(Settings.tablet ? 420 : 270, summary.length())) // sane max length
						.replaceAll("\\n+", "\n")	// limit new lines
						.replaceAll(" +", " ")		// limit spaces
						.replace("&quot;", "\"")	// fix escaped quotes
						));
			}
		}
	}
	
	/**
	 * Handles a tile-ad download. For a card image, a valid image of at least 1000 bytes is stored
	 * under "__mediafedtilead:<id>", cached for 14 days, and the ad's article is requested.
	 * Otherwise the ad is dropped, or in ad debug mode replaced with a diagnostic page. Tracking
	 * pixels are requested either way, and the stream update finishes once no ad is incomplete.
	 * For an article, the page is cached for 14 days.
	 */
	private void actionProcessMediafedTileAd(ResourceItem resitem, final StreamUpdate streamUpdate, final StreamItem item, boolean cardImage) {
		if(resitem != null){
			streamUpdate.advertsContentLength += resitem.getContentSize();
		}
		
		if( cardImage ) {
			JSONObject advert = item.getJSONObject("advertTile");
			String fakedUrl = "__mediafedtilead:"+item.id;
			
			if (resitem.hasError() == false &&
					resitem.hasData() == true &&
					resitem.getContentSize() >= 1000 &&
					streamUpdate.reasonForNotGettingTileAds == null
					) {
				
				// Leaving the incomplete list is what lets the last arriving ad finish the update
				// below.
				streamUpdate.getIncompleteMediafedTileAds().remove(item);
				item.setMainImageUrl(fakedUrl);
				ImageCache.saveImageToCache(Settings.cachePath, fakedUrl, resitem.getContentBytes());
				if (resitem.getSource() == ResourceItem.SOURCE_NETWORK) {
					resitem.getOriginalUrl().setCacheIdent(fakedUrl);
					cacheResourceItem(resitem, 3600*24*14);
				}

				// request article content
				ServiceApiStreamItem.requestMediafedTileAdArticle(serviceApi, streamUpdate, item);
			} else {
				// only fetch debug stuff if ad debug mode is enabled
				if (Settings.prefs.getBoolean("adDebugMode", false) == false) {
					// Outside debug mode, a failed ad is removed from the new items, so the stream
					// gets no broken card.
					streamUpdate.getNewItems().remove(item);
					streamUpdate.getIncompleteMediafedTileAds().remove(item);
				} else {
					try {
						String text = "<p style='color:white; background: black'>";
	
						if (streamUpdate.reasonForNotGettingTileAds != null) {
							text += "<b>"+streamUpdate.reasonForNotGettingTileAds + "</b><br><br>\n";
						}
	
						text += "has error: " + (resitem.hasError() == true ? "true; " + resitem.getErrorCode() : "false") + "<br>\n";
						text += "has data: " + (resitem.hasData() == true ? "true" : "false") + "<br>\n";
						text += "content size: " + resitem.getContentSize() + "<br>\n";
						text += "content type: " + resitem.getContentType() + "<br>\n";
						text += "image size: " + UserPrefs.getImageSize() + "<br>\n";
						text += "device type: " + Settings.specialDevice + "<br>\n";
						text += "Versions.showAds: true<br>\n";
						text += "adsDisableCode: " + Settings.prefs.getBoolean("adsDisableCode", false) + "<br>\n";
	
						BillingConsts.PurchaseState ps = BillingDatabase.getPurchaseStatus("adfree");
						if (ps != null && ps == BillingConsts.PurchaseState.PURCHASED) {
							text += "adfree purchased: yes<br>\n";
						} else {
							text += "adfree purchased: no<br>\n";
						}
	
						text += "</p>";
	
						// The diagnostic HTML is cached under the ad's link URL for 3600 seconds,
						// so opening the card shows it instead of the real article.
						ResourceItem content = new ResourceItem();
						streamUpdate.getIncompleteMediafedTileAds().remove(item);
						item.setMainImageUrl(fakedUrl);
						ImageCache.saveImageToCache(Settings.cachePath, fakedUrl, resitem.getContentBytes());
						content.setOriginalUrl(new CacheURL(advert.getString("link_url")));
						content.setUrl(new CacheURL(advert.getString("link_url")));
						content.setContent(text);
						cacheResourceItem(content, 3600);
					} catch (JSONException e) {}
				}
			}		

			try {
				// The pixels are requested with no retries and no cache, and no reply is waited
				// for.
				if( advert.isNull("tracking_pixel_url") == false ){
					DataRequest pixelRequest = new DataRequest(advert.getString("tracking_pixel_url"));
					pixelRequest.setMaxRetries(0);
					pixelRequest.setLoadMode(DataRequest.LOAD_NO_CACHE);
					downloader.requestData(pixelRequest);
				}
				if( advert.isNull("mf_gif") == false ){
					DataRequest pixelRequest = new DataRequest(advert.getString("mf_gif"));
					pixelRequest.setMaxRetries(0);
					pixelRequest.setLoadMode(DataRequest.LOAD_NO_CACHE);
					downloader.requestData(pixelRequest);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			if( streamUpdate.hasIncompleteMediafedTileAds() == false ){
				// all of this stream's ads have been downloaded. update the stream.
				helperUpdateStreamProcess(streamUpdate, null);
			}
		} else {
			// this is the tile ad article
			if (resitem.hasError() == false &&
				resitem.hasData() == true) {
				cacheResourceItem(resitem, 3600*24*14);
			}
		}
	}
	
	private void actionParseReferrerData() {
		String txt = Settings.prefs.getString("referrer_raw", null);
		if( txt != null ) {
			Settings.removeValue("referrer_raw");
			ReferrerParser referrerParser = new ReferrerParser(getServiceApi());
			referrerParser.parse(txt); 
			StreamsApplication.referrerParser = referrerParser;
		}
	}
	
	/**
	 * Replaces the global config with the downloaded JSON only on a 200 reply that parses, then
	 * starts the splash-ad prefetch, which may use the new config. Failures keep the previous
	 * config.
	 */
	private void actionDownloadGlobalConfig(ResourceItem resitem) {
		if( resitem==null || resitem.hasData()==false || resitem.hasError() || resitem.getHttpStatusCode()!=200 ) return;
		
		try {
			StreamsApplication.globalConfig = new JSONObject(resitem.getContentString());
			
			ServiceApiAds.prefetchSplashAd(serviceApi);
		} catch (JSONException e) {
			//
		}
	}
	
	/**
	 * Marks a newer version as available when the reply names a version and URL, no update dialog
	 * was shown in the last 24 hours, and the version is newer than 2.5.0. With update_probability
	 * p, the chance is about p: nextInt(100) < 100 × p, so 0.25 passes for 25 of the 100 values.
	 */
	private void actionCheckForAppUpdate(Message returnMessage, ResourceItem resItem) {
		if (resItem == null || resItem.hasData() == false || resItem.hasError() == true || resItem.getHttpStatusCode() != 200) {
			return;
		}
		
		try {
			JSONObject json = new JSONObject(resItem.getContentString());
			if (json.isNull("latest_version") == false && json.isNull("latest_url") == false
					&& KeyValueStore.getLong("showed_update_dialog", 0) <= System.currentTimeMillis() - 1000*60*60*24) {
				// fields are present
				String version = json.getString("latest_version");
				if (MiscUtil.compareAppVersions("2.5.0", version) < 0) {
					// new app exists

					// check probability of update if available
					if (json.isNull("update_probability") == false) {
						double p = json.getDouble("update_probability"); 
						if (new Random().nextInt(100) < 100*p) {
							StreamsApplication.newAppVersionAvailable = json;
						}
					} else {
						StreamsApplication.newAppVersionAvailable = json;
					}
				}
			}
		} catch (JSONException e) {
			//
		}
	}
	
	/**
	 * Empties the Downloader's cache database at once, deletes the image cache folder on the
	 * executor, and clears every stream except bookmarks.
	 */
	private void actionDeleteCaches() {
		if( downloader != null ) {
			if( downloader.getCacheDb() != null ) downloader.getCacheDb().deleteEverything();
			StreamsApplication.fireShowToast("cleared downloader cache");
		}
		
		Runnable r = new Runnable() {
			public void run() {
				try {
					// The folder deletion runs on the executor because it may retry over a period
					// of time.
					FileUtil.deleteDirForSomeTime(new File(Settings.cachePath+"cache/images/"), false, 1000*30, 5);
					StreamsApplication.fireShowToast("cleared image cache");
				} catch (Exception e) {}
			}
		};
		executors.execute(1, new ServiceWorkerThread(r));
		
		final Streams streams = StreamsApplication.getStreams();
		for( int i=0; i<streams.size(); i++ ) {
			Stream stream = streams.get(i);
			if( stream != null && stream.isBookmarks()==false ) ServiceApiStreams.clearStream(serviceApi, stream);
		}
	}
}
