/*
 * Runs a bound Android service that answers DataRequest objects from a two-level cache (an
 * in-memory save buffer and a CacheDatabase) or by downloading over HTTP(S), and writes successful
 * downloads back into the cache in the background. requestData puts each request into one of four
 * queues. One service thread running loop() drains the cache-read queue, hands downloadable
 * requests to pooled DownloaderThread workers and flushes the save buffer to the database. Workers
 * report through the request's Message, retry failures by re-queuing and also serve other queued
 * requests for the same URL. init must supply a CacheConfig before the service thread can start,
 * and wakeup interrupts that thread's long sleep to make it run a pass.
 */
package com.fendelix.downloadlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.Selector;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Cache Service for Android.
 */
public class CacheService extends Service implements Runnable {


    private static final String LOG_TAG = "CacheService";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Hands the bound client the enclosing service instance itself.
         */
        CacheService getService() {
            return CacheService.this;
        }
    }

    /**
     * Wall-clock time in milliseconds before which the save buffer is not flushed unless it is
     * critical; only delayBackgroundSaving writes it, and it only ever raises the value.
     */
    private long noSavingBeforeThisTime = 0;

    /**
     * Every worker updates this on each chunk it reads; getNetworkIdleTime measures from it, so
     * while it is still 0 the idle time is huge and the group and priority limits in
     * getRequestForDownloading do not hold back requests.
     */
    private long lastNetworkRecieveTime = 0;

    Selector selector = null;

    /**
     * The thread running loop(), or null while none runs; startThread, wakeup, setStopFlag and the
     * end of loop touch it only while holding cacheServiceThreadSync, so they agree on one value.
     */
    Thread cacheServiceThread = null;
    Object cacheServiceThreadSync = new Object();

    /**
     * Set by stopThread and setStopFlag and cleared on bind and rebind; while it is true,
     * startThread and wakeup do nothing, and the loop ends once the save buffer is empty.
     */
    boolean stopFlag = false;
    /**
     * Makes loop end without first writing what is left in the save buffer.
     */
    boolean forceStopFlag = false;
    /**
     * Null until init; startThread will not create the service thread without it, and loop reads
     * the database directory from it.
     */
    private CacheConfig cacheConfig = null;

    /**
     * When false, the loop leaves waiting downloads queued, while cache lookups and saving go on;
     * downloads already running are not stopped.
     */
    boolean allowDownloading = true;

    /**
     * Opened lazily by the service thread from the configured directory and closed when loop ends;
     * it stays null when no directory is configured.
     */
    CacheDatabase cacheDb = null;

    /**
     * Per-request state carried through the queues: the request, the retries used so far, whether
     * the cache was checked, an expired cached copy kept while downloading again, and the earliest
     * time a retry may start.
     */
    private class RequestConnection {
        private DataRequest dataRequest = null;
        /**
         * Compared with DataRequest.getMaxRetries by the worker and raised by one on each failed
         * attempt that is retried.
         */
        private int errorCount = 0;
        private boolean triedToLoadFromCache = false;
        private ResourceItem expiredResourceItemFromCache = null;
        /**
         * 0 means the request may start at once; a retry sets it 2000 ms ahead, and
         * getRequestForDownloading skips the request until that time has passed.
         */
        private long startTimestamp = 0;

        public RequestConnection() {
            super();
        }

        public RequestConnection(DataRequest dataRequest) {
            super();
            this.dataRequest = dataRequest;
        }

        public DataRequest getDataRequest() {
            return dataRequest;
        }

        public void setDataRequest(DataRequest dataRequest) {
            this.dataRequest = dataRequest;
        }

        public int getErrorCount() {
            return errorCount;
        }

        public void setErrorCount(int errorCount) {
            this.errorCount = errorCount;
        }

        public boolean getTriedToLoadFromCache() {
            return triedToLoadFromCache;
        }

        public void setTriedToLoadFromCache(boolean triedToLoadFromCache) {
            this.triedToLoadFromCache = triedToLoadFromCache;
        }

        public ResourceItem getExpiredResourceItemFromCache() {
            return expiredResourceItemFromCache;
        }

        public void setExpiredResourceItemFromCache(ResourceItem expiredResourceItemFromCache) {
            this.expiredResourceItemFromCache = expiredResourceItemFromCache;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }
    }

    /**
     * A request sits in one of these at a time: waiting for a cache lookup, waiting for a download
     * slot (ordered by priority), being downloaded, or held until some download runs. The lists
     * are synchronized wrappers, which still need a lock on the list while iterating; the
     * PriorityQueue has no locking of its own, so every access to it locks on it.
     */
    private List<RequestConnection> waitingForCacheReadQueue = null;
    private PriorityQueue<RequestConnection> waitingForDownloadQueue = null;
    private List<RequestConnection> downloadingQueue = null;
    private List<RequestConnection> waitTillSomethingElseDownloadsQueue = null;

    /**
     * In-memory items waiting to be written to cacheDb; cache lookups check it before the database
     * so unsaved items are still found.
     */
    private CacheBuffer cacheBuffer = null;

    public CacheService() {
        super();
        // Orders by descending priority, so a request with priority 5 is removed before one with
        // priority 3; PriorityQueue gives no defined order among equal priorities.
        waitingForDownloadQueue = new PriorityQueue<RequestConnection>(20, new Comparator<RequestConnection>() {

            @Override
            public int compare(RequestConnection rc1, RequestConnection rc2) {
                if (rc1.getDataRequest().getPriority() > rc2.getDataRequest().getPriority()) {
                    return -1;
                } else if (rc1.getDataRequest().getPriority() < rc2.getDataRequest().getPriority()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // The synchronized wrappers let workers add and remove single entries from any thread.
        downloadingQueue = Collections.synchronizedList(new LinkedList<RequestConnection>());
        waitingForCacheReadQueue = Collections.synchronizedList(new LinkedList<RequestConnection>());
        waitTillSomethingElseDownloadsQueue = Collections.synchronizedList(new LinkedList<RequestConnection>());
    }

    /**
     * Builds the shared HTTP client with plain HTTP on port 80 and HTTPS on 443 through the socket
     * factory that uses the extra key store from the raw ssl resource; the pooled connection
     * manager lets all DownloaderThreads share this one client.
     */
    @Override
    public void onCreate() {
        cacheBuffer = new CacheBuffer();
        HttpParams params = getHttpClientParams();
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory sf = newSslSocketFactory(this, false);
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
        httpClient = new DefaultHttpClient(ccm, params);
    }

    /**
     * Settings shared by both clients: HTTP/1.1 with UTF-8, no Expect: 100-continue round trip
     * before a body is sent, at most 20 pooled connections in total (so the per-route value of 50
     * is never reached), 20 s to obtain a pooled connection, a 10 s read timeout and 2 KiB socket
     * buffers.
     */
    private HttpParams getHttpClientParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        params.setBooleanParameter("http.protocol.expect-continue", false);
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnPerRouteBean cpr = new ConnPerRouteBean(20);
        cpr.setDefaultMaxPerRoute(50);
        ConnManagerParams.setMaxConnectionsPerRoute(params, cpr);
        ConnManagerParams.setTimeout(params, 20000);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        params.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 2 * 1024);
        return params;
    }

    /**
     * Second client, created on the first request whose getEnforceUnsafeSSL is true and then
     * reused; it has its own connection pool, separate from httpClient.
     */
    private DefaultHttpClient horriblyUnsafeHttpClient = null;

    private DefaultHttpClient getHorriblyUnsafeHttpClient() {
        if (horriblyUnsafeHttpClient != null) {
            return horriblyUnsafeHttpClient;
        }
        HttpParams params = getHttpClientParams();
        SchemeRegistry registry = new SchemeRegistry();
        // the server's certificate is checked here as for every other request
        SSLSocketFactory sf = newSslSocketFactory(this, false);
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
        horriblyUnsafeHttpClient = new DefaultHttpClient(ccm, params);
        return horriblyUnsafeHttpClient;
    }


    /**
     * The raw ssl resource holds a key store with additional trusted
     * certificates.
     */
    private SSLSocketFactory newSslSocketFactory(Context context, boolean unsafe) {
        // Loads the BKS key store from R.raw.ssl and wraps it in
        // AdditionalKeyStoresSSLSocketFactory; any failure, such as a missing resource or a wrong
        // format, becomes an AssertionError, so onCreate fails instead of running without HTTPS.
        try {
            SSLSocketFactory factory = null;
            if (unsafe) {
                factory = new HorriblyUnsafeSSLSocketFactory();
            } else {
                KeyStore trusted = KeyStore.getInstance("BKS");
                InputStream in = context.getResources().openRawResource(R.raw.ssl);
                try {
                    trusted.load(in, "abc".toCharArray());
                } finally {
                    // Closed in finally so the resource stream is released even when load throws.
                    in.close();
                }
                factory = new AdditionalKeyStoresSSLSocketFactory(trusted);
            }
            return factory;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onDestroy() {
        // Only asks the loop to stop; the loop itself writes the remaining save buffer, closes the
        // database and stops the workers before the thread ends.
        stopThread();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clears a stop left by an earlier unbind so that a later init or wakeup can start the
        // thread again; binding alone does not start it.
        stopFlag = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopFlag = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopThread();
        // Returning false tells Android not to call onRebind for later binds; onBind is called
        // again instead.
        return false;
    }

    /**
     * Starts the service thread at most once: nothing happens while a stop is pending, before init
     * has supplied a CacheConfig, or while a thread already exists.
     */
    public synchronized void startThread() {
        if (stopFlag == true) {
            return;
        }
        synchronized (cacheServiceThreadSync) {
            if (cacheServiceThread == null && cacheConfig != null) {
                Thread ctt = new Thread(this);
                ctt.start();
                cacheServiceThread = ctt;
            }
        }
        stopFlag = false;
    }

    public void stopThread() {
        // wakeup returns at once here because the flag is already set; the interrupt that rouses
        // the loop comes from setStopFlag.
        setStopFlag();
        wakeup();
    }

    /**
     * The flag is set before the interrupt so that a signal arriving while the loop is between
     * sleeps still makes it skip its next sleep; with no thread yet, it tries to start one, which
     * needs init to have been called.
     */
    public void wakeup() {
        if (stopFlag) {
            return;
        }
        wakeup = true;
        synchronized (cacheServiceThreadSync) {
            if (cacheServiceThread != null) {
                cacheServiceThread.interrupt();
                return;
            }
        }
        startThread();
    }

    public void setStopFlag() {
        // The interrupt cuts short any sleep in loop so the flag is seen promptly; an interrupt
        // that arrives while the thread is awake makes its next Thread.sleep throw at once.
        stopFlag = true;
        synchronized (cacheServiceThreadSync) {
            if (cacheServiceThread != null) {
                cacheServiceThread.interrupt();
            }
        }
    }

    /**
     * Also makes loop drop whatever remains in the save buffer instead of writing it first.
     */
    public void setForceStopFlag() {
        forceStopFlag = true;
        setStopFlag();
    }

    public void allowDownloading(boolean allowDownloading) {
        this.allowDownloading = allowDownloading;
    }

    /**
     * Must be called before requests are processed, because startThread creates the service thread
     * only once a CacheConfig is present.
     */
    public synchronized void init(CacheConfig config) {
        cacheConfig = config;
        startThread();
    }

    /**
     * Queues the item for the background writer and wakes the loop; cache lookups find the item in
     * the save buffer before it reaches the database.
     */
    public void cacheResourceItem(ResourceItem resitem) {
        cacheBuffer.addToSaveBuffer(resitem);
        wakeup();
    }

    /**
     * Moves the earliest save time forward but never back: a call with 5000 at time T gives
     * T+5000, and a call with 1000 at T+1000 gives max(T+5000, T+2000), leaving T+5000.
     */
    public void delayBackgroundSaving(int miliseconds) {
        noSavingBeforeThisTime = Math.max(noSavingBeforeThisTime, System.currentTimeMillis() + miliseconds);
    }

    /**
     * Checks the four queues one after another, each under its own lock, and returns on the first
     * match; the answer can already be out of date once a lock is released.
     */
    public boolean hasRequestsForGroup(int group) {
        Iterator<RequestConnection> itr;
        synchronized (waitingForDownloadQueue) {
            itr = waitingForDownloadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getGroup() == group) {
                    return true;
                }
            }
        }
        synchronized (downloadingQueue) {
            itr = downloadingQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getGroup() == group) {
                    return true;
                }
            }
        }
        synchronized (waitingForCacheReadQueue) {
            itr = waitingForCacheReadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getGroup() == group) {
                    return true;
                }
            }
        }
        synchronized (waitTillSomethingElseDownloadsQueue) {
            itr = waitTillSomethingElseDownloadsQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getGroup() == group) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces cacheDb with a newly opened database at the given path; its callers check that
     * cacheDb is null first.
     */
    private synchronized void openDatabaseConnection(String databasePath) {
        cacheDb = new CacheDatabase(databasePath);
        cacheDb.open(false);
    }

    public boolean isWaitingForDownloadQueueEmpty() {
        synchronized (waitingForDownloadQueue) {
            return waitingForDownloadQueue.isEmpty();
        }
    }

    public boolean isDownloadingQueueEmpty() {
        synchronized (downloadingQueue) {
            return downloadingQueue.isEmpty();
        }
    }

    public int sizeOfDownloadingQueue() {
        synchronized (downloadingQueue) {
            return downloadingQueue.size();
        }
    }

    /**
     * Counts running downloads in one group; getRequestForDownloading compares this with
     * getMaxDownloadsInSameGroup.
     */
    public int sizeOfDownloadingQueue(int group) {
        int cnt = 0;
        synchronized (downloadingQueue) {
            Iterator<RequestConnection> itr = downloadingQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getGroup() == group) {
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public int highestPriorityInDownloadingQueue() {
        // Starts from 0, so with no running downloads, or only ones with negative priority, the
        // result is 0.
        int highestpriority = 0;
        synchronized (downloadingQueue) {
            Iterator<RequestConnection> itr = downloadingQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getPriority() > highestpriority) {
                    highestpriority = rc.getDataRequest().getPriority();
                }
            }
        }
        return highestpriority;
    }

    public int sizeOfWaitingForCacheReadQueue() {
        synchronized (waitingForCacheReadQueue) {
            return waitingForCacheReadQueue.size();
        }
    }

    public int sizeOfWaitingForDownloadQueue() {
        synchronized (waitingForDownloadQueue) {
            return waitingForDownloadQueue.size();
        }
    }

    /**
     * Matches URLs ignoring the fragment and counts only running requests without post data,
     * because only those can share a result; a null url never matches.
     */
    private boolean isUrlAlreadyDownloading(CacheURL url) {
        if (url == null) {
            return false;
        }
        synchronized (downloadingQueue) {
            Iterator<RequestConnection> itr = downloadingQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection rc = itr.next();
                if (rc.getDataRequest().getUrl().equalsWithoutRef(url) && rc.getDataRequest().getPostData() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Time since any worker last received a chunk; it is large when no data has flowed lately, and
     * getRequestForDownloading then relaxes its limits.
     */
    private long getNetworkIdleTime() {
        return (System.currentTimeMillis() - lastNetworkRecieveTime);
    }

    /**
     * Checks if requests should be started, depending on priority and the
     * number of requests running in a specific group.
     *
     * @return the request that should be downloaded next or {@code null}.
     */
    private RequestConnection getRequestForDownloading() {
        RequestConnection ret = null;

        synchronized (waitingForDownloadQueue) {


            if (waitingForDownloadQueue.isEmpty()) {
                return null;
            }

            // Computed before any candidate is removed, so each one is compared with what is
            // already running.
            int highestpriority = highestPriorityInDownloadingQueue();

            List<RequestConnection> notUsed = new LinkedList<RequestConnection>();

            // Removes at most as many entries as the queue held at the start; rejected requests go
            // back only after the loop, so none is examined twice in one call.
            int tries = 0;
            int queueSize = waitingForDownloadQueue.size();
            for (; tries < queueSize && ret == null; tries++) {

                RequestConnection rc = waitingForDownloadQueue.remove();
                if (rc == null) {
                    break;
                }


                // A second request for a URL that is already being fetched stays queued, so
                // finishMatchingWaitingRequests can serve it from the running download.
                if (isUrlAlreadyDownloading(rc.getDataRequest().getUrl())) {
                    notUsed.add(rc);
                    continue;
                }

                // A retry scheduled for later is skipped until its start time has passed.
                if (rc.getStartTimestamp() > 0) {
                    if (rc.getStartTimestamp() > System.currentTimeMillis()) {
                        notUsed.add(rc);
                        continue;
                    }
                }

                // The group limit holds only while data is flowing. Example: maximum 2 with two
                // running and 500 ms idle gives a rejection; the same case with 2500 ms idle
                // starts a third download.
                if (rc.getDataRequest().getMaxDownloadsInSameGroup() <= sizeOfDownloadingQueue(rc.getDataRequest().getGroup()) &&
                        getNetworkIdleTime() < 2000) {
                    notUsed.add(rc);
                    continue;
                }


                // Lower-priority requests wait only when more than two downloads run and data
                // arrived within 3000 ms. Example: running priorities 5, 5, 5 and a candidate of 3
                // with 1000 ms idle gives a rejection; with only two running, the candidate
                // starts.
                if (rc.getDataRequest().getPriority() < highestpriority && downloadingQueue.size() > 2
                        && getNetworkIdleTime() < 3000) {
                    notUsed.add(rc); // has lower priority than a running request
                    continue;
                }
                // Accepting one request ends the loop; the accepted request is not put back.
                ret = rc;

            }
            // Put back rejected requests
            for (RequestConnection rc : notUsed) {
                // Re-adding restores priority order, and these requests are considered again on
                // the next call.
                waitingForDownloadQueue.add(rc);
            }
        }
        return ret;
    }

    /**
     * Drops the group's queued requests from the three waiting queues without sending them any
     * message; downloads of the group that are already running go on and still report.
     */
    public void delRequestClassFromWaitingQueue(int group) {
        Iterator<RequestConnection> itr;
        synchronized (waitingForDownloadQueue) {
            itr = waitingForDownloadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection r = itr.next();
                if (r.getDataRequest().getGroup() == group) {
                    itr.remove();
                }
            }
        }
        synchronized (waitTillSomethingElseDownloadsQueue) {
            itr = waitTillSomethingElseDownloadsQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection r = itr.next();
                if (r.getDataRequest().getGroup() == group) {
                    itr.remove();
                }
            }
        }
        synchronized (waitingForCacheReadQueue) {
            itr = waitingForCacheReadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection r = itr.next();
                if (r.getDataRequest().getGroup() == group) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Empties the waiting queues without notifying the requesters; running downloads are left
     * alone.
     */
    public void delAllRequests() {
        synchronized (waitingForDownloadQueue) {
            waitingForDownloadQueue.clear();
        }
        synchronized (waitingForCacheReadQueue) {
            waitingForCacheReadQueue.clear();
        }
        synchronized (waitTillSomethingElseDownloadsQueue) {
            waitTillSomethingElseDownloadsQueue.clear();
        }
    }

    /**
     * Routes a new request: it is dropped without a URL, or when asked to be ignored while the
     * same URL downloads. It is held if it should wait for another download and none runs.
     * Otherwise it goes to the cache lookup when caching is allowed and there is no post data, or
     * straight to the download queue.
     */
    public void requestData(DataRequest request) {
        if (request == null || request.getUrl() == null || request.getUrl().getUrl() == null) {
            return;
        }
        RequestConnection requestConnection = new RequestConnection(request);
        if (request.isIgnoreIfAlreadyEnqueued() && isUrlAlreadyDownloading(request.getUrl())) {
            return;
        }

        // This branch does not call wakeup; these requests move to the cache-read queue when
        // processWaitingQueue next starts a download.
        if (request.isDelayTillSomethingIsDownloading() && isDownloadingQueueEmpty()) {
            synchronized (waitTillSomethingElseDownloadsQueue) {
                waitTillSomethingElseDownloadsQueue.add(requestConnection);
            }
        } else if (request.getLoadMode() != DataRequest.LOAD_NO_CACHE &&
                request.getPostData() == null) {
            synchronized (waitingForCacheReadQueue) {
                waitingForCacheReadQueue.add(requestConnection);
            }
            wakeup();
        } else {
            synchronized (waitingForDownloadQueue) {
                waitingForDownloadQueue.add(requestConnection);
            }
            wakeup();
        }
    }

    /**
     * Delivers the result by reusing the request's own Message with obj set to the item (null for
     * a cache-only miss); when there is no Message or it has no target handler, nothing is sent.
     */
    public void sendRequestResult(DataRequest request, ResourceItem resitem) {
        Message returnMessage = request.getReturnMessage();
        if (returnMessage != null) {
            returnMessage.obj = resitem;
            if (returnMessage.getTarget() != null) {
                returnMessage.getTarget().sendMessage(returnMessage);
            }
        }
    }

    /**
     * Handles the requests which are waiting to be looked up in the cache.
     */
    private void processCacheReadQueue() {
        // Without a configured database directory cacheDb stays null, and every waiting request is
        // then treated as a cache miss.
        if (cacheDb == null && cacheConfig.getDatabaseDirectory() != null) {
            openDatabaseConnection(cacheConfig.getDatabaseDirectory());
        }
        synchronized (waitingForCacheReadQueue) {
            // No database: each request gets its cache-miss message, if it has one, and moves to
            // the download queue.
            if (cacheDb == null) {
                Iterator<RequestConnection> itr = waitingForCacheReadQueue.iterator();
                while (itr.hasNext()) {
                    RequestConnection rc = itr.next();
                    if (rc.getDataRequest().getReturnCacheMissMessage() != null) {
                        rc.getDataRequest().getReturnCacheMissMessage().getTarget()
                                .sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
                    }
                    synchronized (waitingForDownloadQueue) {
                        waitingForDownloadQueue.add(rc);
                    }
                    itr.remove();
                }
            } else {
                // First pass: answers what it can without the database and collects the remaining
                // URLs for one batched lookup.
                LinkedList<CacheURL> urls = new LinkedList<CacheURL>();
                Iterator<RequestConnection> itr = waitingForCacheReadQueue.iterator();
                while (itr.hasNext()) {
                    RequestConnection rc = itr.next();
                    // Requests that must not use the cache skip the lookup, get their cache-miss
                    // message and go to download.
                    if (rc.getDataRequest().getLoadMode() == DataRequest.LOAD_NO_CACHE) {
                        if (rc.getDataRequest().getReturnCacheMissMessage() != null) {
                            rc.getDataRequest()
                                    .getReturnCacheMissMessage()
                                    .getTarget()
                                    .sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
                        }
                        synchronized (waitingForDownloadQueue) {
                            waitingForDownloadQueue.add(rc);
                        }
                        itr.remove();
                        continue;
                    }

                    // Items still in the save buffer are answered from memory; a copy is sent, so
                    // setting the requester's name leaves the buffered item unchanged.
                    ResourceItem resitem = cacheBuffer.getFromSaveBuffer(rc.getDataRequest().getUrl());
                    if (resitem != null) {
                        ResourceItem resitemCopy = new ResourceItem(resitem);
                        resitemCopy.setName(rc.getDataRequest().getName());
                        sendRequestResult(rc.getDataRequest(), resitemCopy);
                        itr.remove();
                        continue;
                    }

                    urls.add(rc.getDataRequest().getUrl());
                }
                // One query for all remaining URLs; the map is keyed by each URL's cache ident,
                // and a null map counts as a miss for every request.
                Map<String, ResourceItem> result = cacheDb.getBinaryItemsByUrl(urls);

                itr = waitingForCacheReadQueue.iterator();
                while (itr.hasNext()) {
                    RequestConnection rc = itr.next();
                    String cacheIdent = rc.getDataRequest().getUrl().getCacheIdent();
                    ResourceItem resitem = null;
                    if (result != null) {
                        resitem = result.get(cacheIdent);
                    }
                    // Miss: cache-only requests get a null result, while the others go to download
                    // and get the cache-miss message.
                    if (resitem == null) {
                        rc.setTriedToLoadFromCache(true);
                        if (rc.getDataRequest().getLoadMode() == DataRequest.LOAD_CACHE_ONLY) {
                            sendRequestResult(rc.getDataRequest(), null);
                        } else {
                            synchronized (waitingForDownloadQueue) {
                                waitingForDownloadQueue.add(rc);
                            }
                            if (rc.getDataRequest().getReturnCacheMissMessage() != null) {
                                rc.getDataRequest().getReturnCacheMissMessage().getTarget()
                                        .sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
                            }
                        }
                    } else {
                        // Items with SOURCE_UNKNOWN are changed in place; any other item is copied
                        // first, so the stored item keeps its source and name.
                        ResourceItem foundResitem;
                        if (resitem.getSource() == ResourceItem.SOURCE_UNKNOWN) {
                            foundResitem = resitem;
                        } else {
                            foundResitem = new ResourceItem(resitem);
                        }
                        foundResitem.setSource(2);
                        foundResitem.setName(rc.getDataRequest().getName());
                        // An expired item is returned as it is only for LOAD_CACHE_ELSE_NETWORK;
                        // otherwise the request downloads again, keeps the expired copy on its
                        // RequestConnection and gets the cache-miss message.
                        if (foundResitem.isCacheExpired() && rc.getDataRequest().getLoadMode() != DataRequest.LOAD_CACHE_ELSE_NETWORK) {
                            rc.setExpiredResourceItemFromCache(foundResitem);
                            synchronized (waitingForDownloadQueue) {
                                waitingForDownloadQueue.add(rc);
                            }
                            if (rc.getDataRequest().getReturnCacheMissMessage() != null) {
                                rc.getDataRequest()
                                        .getReturnCacheMissMessage()
                                        .getTarget()
                                        .sendMessage(rc.getDataRequest().getReturnCacheMissMessage());
                            }
                        } else {
                            sendRequestResult(rc.getDataRequest(), foundResitem);
                        }
                    }
                    // Every request left after the first pass is settled in this second pass, so
                    // the queue is empty afterwards.
                    itr.remove();
                }
            }
        }
    }

    /**
     * Starts at most one download per call: it takes the next eligible request, releases all
     * requests that were waiting for some download by moving them to the cache-read queue, picks
     * an idle worker or creates one, and records the request as downloading before telling the
     * worker.
     */
    private boolean processWaitingQueue() {
        RequestConnection rc = getRequestForDownloading();
        if (rc == null) {
            return false;
        }
        synchronized (waitTillSomethingElseDownloadsQueue) {
            if (waitTillSomethingElseDownloadsQueue.size() > 0) {
                for (RequestConnection rcMove : waitTillSomethingElseDownloadsQueue) {
                    waitingForCacheReadQueue.add(rcMove);
                }
                waitTillSomethingElseDownloadsQueue.clear();
            }
        }
        DownloaderThread dt = null;
        // There is no cap on workers here: whenever all existing ones are busy, a new one is
        // started and added to the pool.
        for (DownloaderThread testThread : downloaderThreads) {
            if (testThread.getDownloadState() == DownloaderThread.STATE_IDLE) {
                dt = testThread;
                break;
            }
        }
        if (dt == null) {
            dt = new DownloaderThread();
            dt.start();
            downloaderThreads.add(dt);
        }
        synchronized (downloadingQueue) {
            // Added before download() so isUrlAlreadyDownloading and the group counts see it at
            // once.
            downloadingQueue.add(rc);
        }
        dt.download(rc);
        return false;
    }

    /**
     * Passes the result of finishedRC to inRC if both request the same url.
     *
     * @return {@code true} if inRC was served by the result.
     */
    private boolean finishMatchingWaitingRequests(
            RequestConnection finishedRC,
            RequestConnection inRC,
            ResourceItem resitem) {

        // Requests with post data never match. A matching request that asked to be ignored when
        // already enqueued is removed without a result being sent to it.
        if (inRC != finishedRC &&
                inRC.getDataRequest().getUrl().equalsWithoutRef(finishedRC.getDataRequest().getUrl())
                && inRC.getDataRequest().getPostData() == null) {
            if (!inRC.getDataRequest().isIgnoreIfAlreadyEnqueued()) {
                // Each waiter gets its own copy carrying its own name.
                ResourceItem resitemNew = new ResourceItem(resitem);
                resitemNew.setName(inRC.getDataRequest().getName());
                sendRequestResult(inRC.getDataRequest(), resitemNew);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the result of a finished download to all waiting requests for
     * the same url and removes them from their queues.
     */
    private void finishMatchingWaitingRequests(RequestConnection finishedRC, ResourceItem resitem) {

        // A result for a request with post data is never shared with other requests.
        if (finishedRC.getDataRequest().getPostData() != null) {
            return;
        }

        Iterator<RequestConnection> itr;
        synchronized (waitingForDownloadQueue) {
            itr = waitingForDownloadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection compareRC = itr.next();
                if (finishMatchingWaitingRequests(finishedRC, compareRC, resitem)) {
                    itr.remove();
                }
            }
        }


        synchronized (waitingForCacheReadQueue) {
            itr = waitingForCacheReadQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection compareRC = itr.next();
                if (finishMatchingWaitingRequests(finishedRC, compareRC, resitem)) {
                    itr.remove();
                }
            }
        }

        synchronized (waitTillSomethingElseDownloadsQueue) {
            itr = waitTillSomethingElseDownloadsQueue.iterator();
            while (itr.hasNext()) {
                RequestConnection compareRC = itr.next();
                if (finishMatchingWaitingRequests(finishedRC, compareRC, resitem)) {
                    itr.remove();
                }
            }
        }

    }

    /**
     * Writes one item per call and reports whether more remain, so the loop can interleave saving
     * with other work; without write access the buffer is discarded. It uses cacheDb directly, so
     * the database must already be open.
     */
    public boolean saveFewItemsInWriteBuffer() {
        boolean moreToSave = false;
        if (!cacheDb.hasWriteAccess()) {
            cacheBuffer.clearSaveBuffer();
        } else {
            ResourceItem resitem = cacheBuffer.getAnythingFromSaveBufferAndRemove();
            if (resitem != null) {
                cacheDb.addAnyItem(resitem);
            }
            if (!cacheBuffer.isSaveBufferEmpty()) {
                moreToSave = true;
            }
        }
        return moreToSave;
    }


    /**
     * Returns true when the loop should come back soon: either items were written and more remain,
     * or saving is put off by delayBackgroundSaving while the buffer is not critical.
     */
    private boolean processWriteBuffer() {
        boolean busy = false;
        // Opens the database lazily, as processCacheReadQueue does.
        if (cacheDb == null && cacheConfig.getDatabaseDirectory() != null) {
            openDatabaseConnection(cacheConfig.getDatabaseDirectory());
        }

        if (cacheDb == null) {
            return false;
        }
        if (!cacheDb.hasWriteAccess()) {
            cacheBuffer.clearSaveBuffer();
            return false;
        }

        if (!cacheBuffer.isSaveBufferEmpty()) {
            if (System.currentTimeMillis() < noSavingBeforeThisTime && !cacheBuffer.isSaveBufferCritical()) {
                return true;
            }
            if (saveFewItemsInWriteBuffer()) {
                busy = true;
            }
        }
        return busy;
    }

    /**
     * Main loop of the service thread.
     */
    private void loop() {

        // Each pass looks up waiting cache reads, tries to start a download, writes a buffered
        // item, and then picks how long to sleep; wait stays true only when nothing needs
        // attention soon.
        boolean stop = false;

        while (stop == false) {

            boolean wait = true;
            int sleep = 30000;
            // The lookup runs while this lock is held, so requestData's adds wait until the lookup
            // pass is done.
            synchronized (waitingForCacheReadQueue) {
                if (waitingForCacheReadQueue.size() > 0) {
                    processCacheReadQueue();
                }
            }
            // After trying to start a download, the loop comes back within 100 or 1000 ms instead
            // of sleeping long, so requests held back by retry times or group limits are checked
            // again.
            if (stopFlag == false && isWaitingForDownloadQueueEmpty() == false && allowDownloading) {
                if (processWaitingQueue()) {
                    wait = false;
                    sleep = Math.min(sleep, 100);
                } else {
                    wait = false;
                    sleep = Math.min(sleep, 1000);
                }
            }

            // Try to write away from cache buffer to database
            if (cacheBuffer.isSaveBufferEmpty() || forceStopFlag) {
                if (stopFlag) {
                    stop = true;
                }
            } else {
                // Saving is put off: sleep until 100 ms past the delay. Example: a delay ending
                // 1500 ms from now gives sleep = min(30000, 1600) = 1600, and the sleep below
                // lasts 1610 ms.
                if (System.currentTimeMillis() < noSavingBeforeThisTime && !cacheBuffer.isSaveBufferCritical()
                        && !stopFlag) {
                    sleep = Math.min(sleep, ((int) (noSavingBeforeThisTime - System.currentTimeMillis())) + 100);
                    wait = false;
                } else {
                    if (stopFlag || wait || sleep > 0 || cacheBuffer.isSaveBufferCritical()) {
                        // Writes one item; while more remain, the loop returns after 50 ms when
                        // the buffer is critical or a stop is pending, and after 200 ms otherwise.
                        if (processWriteBuffer()) {
                            wait = false;
                            if (cacheBuffer.isSaveBufferCritical() || stopFlag) {
                                sleep = Math.min(sleep, 50);
                            } else {
                                sleep = Math.min(sleep, 200);
                            }
                        }
                    }
                }
            }

            // Adds 10 ms to the chosen delay; an interrupt from wakeup or a stop cuts the sleep
            // short and is swallowed.
            if (wait == false && wakeup == false && stop == false) {
                try {
                    Thread.sleep(sleep + 10);
                } catch (Exception e) {
                }
            }
            // Nothing pending: sleeps 10,000,000 ms, about 2.8 hours, unless wakeup, stopThread or
            // setStopFlag interrupts it.
            if (wait == true && wakeup == false && stop == false) {
                try {
                    Thread.sleep(10000000);
                } catch (Exception e) {
                }
            }
            // Cleared only at the end of the pass, so a wakeup that arrived during the pass skips
            // this pass's sleep and leads to one more full pass.
            wakeup = false;
        }

        // Shutdown: closes the database, stops every worker and clears cacheServiceThread so that
        // a later startThread can create a new thread.
        if (cacheDb != null) {
            cacheDb.close();
            cacheDb = null;
        }

        synchronized (downloaderThreads) {
            for (DownloaderThread dt : downloaderThreads) {
                dt.setStopFlag();
            }
        }
        synchronized (cacheServiceThreadSync) {
            cacheServiceThread = null;
        }
    }

    /**
     * Pool of download workers; each worker removes itself when it ends.
     */
    List<DownloaderThread> downloaderThreads = new LinkedList<DownloaderThread>();

    @Override
    public void run() {
        // Entry point of the service thread started by startThread.
        loop();
    }

    public void quit() {
        // Same as setStopFlag: the loop writes the save buffer before it ends.
        setStopFlag();
    }

    /**
     * A standard {@code SSLSocketFactory} with an additional key store,
     * for more details see {@code AdditionalKeyStoresTrustManager}.
     */
    public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
        /**
         * TLS context whose trust manager is built from the given key store; both createSocket
         * overrides take their sockets from it instead of from the base factory.
         */
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The base class gets no key or trust stores; sockets come only from sslContext
            // through the overrides below.
            super(null, null, null, null, null, null);
            sslContext.init(null, new TrustManager[]{new AdditionalKeyStoresTrustManager(keyStore)}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layered variant, which HttpClient calls to run TLS over an already connected socket,
            // for example a tunnel through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    public class HorriblyUnsafeSSLSocketFactory extends SSLSocketFactory {
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public HorriblyUnsafeSSLSocketFactory()
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(null, null, null, null, null, null);
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }


    /**
     * Worker that sleeps until download() hands it a request, performs the HTTP exchange, then
     * reports, retries or caches the result and goes idle again. processWaitingQueue reads its
     * state on the service thread to find an idle worker.
     */
    private class DownloaderThread extends Thread {
        public static final int STATE_IDLE = 1;
        public static final int STATE_BUSY = 2;

        private RequestConnection rc = null;
        private int state = STATE_IDLE;
        private boolean stop = false;

        private ResourceItem resitem = null;

        public DownloaderThread() {
        }

        /**
         * Sets up a fresh ResourceItem and marks the worker busy on the caller's thread before
         * interrupting its sleep, so processWaitingQueue cannot pick the same worker twice; an
         * interrupt that arrives while the worker is awake makes its next sleep end at once.
         */
        public synchronized void download(RequestConnection rc) {
            this.rc = rc;
            resitem = new ResourceItem();
            resitem.setOriginalUrl(rc.getDataRequest().getOriginalUrl());
            resitem.setName(rc.getDataRequest().getName());
            resitem.setSource(1);
            state = STATE_BUSY;
            interrupt();
        }

        public int getDownloadState() {
            return state;
        }

        /**
         * The run loop ends after its current pass, and the worker then removes itself from
         * downloaderThreads.
         */
        public void setStopFlag() {
            stop = true;
            interrupt();
        }

        @Override
        public void run() {
            ByteArrayOutputStream out = null;
            InputStream in = null;
            boolean hasContentError = false;

            // 1 KiB read buffer reused for every download by this worker.
            byte[] buffer = new byte[1024];
            while (stop == false) {
                if (state == STATE_BUSY) {
                    int httpStatusCode = -1;
                    // The error code is set before the attempt, so any path that ends early
                    // reports an error; only a fully read body sets it to 0.
                    resitem.setErrorCode(3);

                    HttpRequestBase httpRequest;
                    // Three kinds of request: an upload entity or raw post data is sent as POST
                    // without following redirects; otherwise a GET follows redirects only if the
                    // request asks for it.
                    if (rc.getDataRequest().getUploadEntity() != null) {
                        httpRequest = new HttpPost();
                        ((HttpPost) httpRequest).setEntity(rc.getDataRequest().getUploadEntity());
                        HttpParams params = httpRequest.getParams();
                        params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
                        httpRequest.setParams(params);
                    } else if (rc.getDataRequest().getPostData() == null) {
                        httpRequest = new HttpGet();
                        HttpParams params = httpRequest.getParams();
                        params.setParameter(ClientPNames.HANDLE_REDIRECTS,
                                rc.getDataRequest().getFollowRedirects() ? Boolean.TRUE : Boolean.FALSE);
                        httpRequest.setParams(params);
                    } else {
                        httpRequest = new HttpPost();
                        ((HttpPost) httpRequest).setEntity(new ByteArrayEntity(rc.getDataRequest().getPostData()));
                        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        HttpParams params = httpRequest.getParams();
                        params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
                        httpRequest.setParams(params);
                    }
                    // Per-request overrides: a 20 s read timeout instead of the client's 10 s.
                    httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
                    httpRequest.getParams().setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 2048);
                    HttpResponse response = null;

                    try {
                        // The fragment is dropped because it is never sent to a server; a
                        // malformed URL throws here and is reported through the generic catch.
                        httpRequest.setURI(new URI(rc.getDataRequest().getUrl().toStringWithoutRef()));
                        httpRequest.setHeader("Accept-Encoding", "gzip");
                        // Caller headers are set after the gzip header, so they can replace it;
                        // the configured User-Agent is added only when the caller set none.
                        if (rc.getDataRequest().getHttpRequestHeader() != null) {
                            for (Map.Entry<String, String> entry : rc.getDataRequest().getHttpRequestHeader().entrySet()) {
                                httpRequest.setHeader(entry.getKey(), entry.getValue());
                            }
                        }
                        if (httpRequest.getFirstHeader("User-Agent") == null) {
                            httpRequest.setHeader("User-Agent", cacheConfig.getUserAgent());
                        }

                        // A fresh context per request records the final request and host after
                        // redirects, which are read back below.
                        HttpContext httpContext = new BasicHttpContext();
                        if (rc.getDataRequest().getEnforceUnsafeSSL()) {
                            response = getHorriblyUnsafeHttpClient().execute(httpRequest, httpContext);
                        } else {
                            response = httpClient.execute(httpRequest, httpContext);
                        }

                        if (response.getEntity().getContentType() != null) {
                            resitem.setContentType(response.getEntity().getContentType().getValue());
                        }
                        httpStatusCode = response.getStatusLine().getStatusCode();

                        resitem.setHttpStatusCode(httpStatusCode);
                        // The declared length, which HttpClient gives as negative when unknown; it
                        // is corrected below from the bytes actually counted.
                        resitem.setContentLength(response.getEntity().getContentLength());

                        out = new ByteArrayOutputStream();
                        int len = 0;

                        CountingInputStream countingInputStream = new CountingInputStream(response.getEntity().getContent());
                        // The body is inflated only when the server reports gzip encoding;
                        // otherwise it is read as is.
                        if (response.getFirstHeader("Content-Encoding") != null
                                && response.getFirstHeader("Content-Encoding").getValue().equalsIgnoreCase("gzip")) {
                            in = new GZIPInputStream(countingInputStream, 2 * 1024);
                        } else {
                            in = countingInputStream;
                        }

                        // Reads until the stream reports no more data; each chunk refreshes
                        // lastNetworkRecieveTime, which drives the idle-time rules in
                        // getRequestForDownloading.
                        do {
                            len = in.read(buffer);
                            if (len > 0) {
                                out.write(buffer, 0, len);
                                lastNetworkRecieveTime = System.currentTimeMillis();
                            }
                        } while (len > 0);

                        resitem.setContent(out.toByteArray());
                        resitem.setOriginalUrl(rc.getDataRequest().getUrl());
                        resitem.setErrorCode(0);
                        // Consuming the entity returns the connection to the pool for reuse.
                        response.getEntity().consumeContent();

                        // Example: a chunked response declares -1; if the counting stream reports
                        // 5000 bytes, the length becomes 5000.
                        if (resitem.getContentLength() < countingInputStream.getCount()) {
                            resitem.setContentLength(countingInputStream.getCount());
                        }

                        // Check if the used URL has changed
                        HttpUriRequest currentReq = (HttpUriRequest) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
                        // After redirects the context holds the last request and target host; a
                        // relative request URI is prefixed with the host, so the item's URL is the
                        // address that actually answered.
                        HttpHost currentHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                        String currentUrl;
                        if (currentReq.getURI().isAbsolute()) {
                            currentUrl = currentReq.getURI().toString();
                        } else {
                            currentUrl = currentHost.toURI() + currentReq.getURI();
                        }
                        resitem.setUrl(new CacheURL(currentUrl));

                        // Copies the cookies of the main client into the Android CookieManager,
                        // locking the store while it is read.
                        CookieStore cookieStore = httpClient.getCookieStore();

                        if (cookieStore != null) {
                        	// synchronization is based on the CookieStore object
                        	synchronized (cookieStore) {

                                List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                                if (!cookies.isEmpty()) {
                                    // CookieSyncManager.createInstance must run before
                                    // getInstance, which fails without it.
                                    CookieSyncManager.createInstance(CacheService.this);
                                    CookieManager cookie = CookieManager.getInstance();
                                    for (Cookie c : cookies) {
                                        // Each cookie is set for its own domain, written as
                                        // name=value plus its domain.
                                        String coo = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
                                        cookie.setCookie(c.getDomain(), coo);
                                        CookieSyncManager.getInstance().sync();
                                    }
                                }
							}
                        }
                        
                    } catch (java.net.SocketTimeoutException e) {
                        e.printStackTrace();
                        // Timeouts and missing responses get code 2, other failures code 3; an
                        // HttpResponseException keeps the preset code.
                        resitem.setErrorCode(2);
                    } catch (UnknownHostException e) {
                        resitem.setErrorCode(3);
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                    } catch (SSLException e) {
                        e.printStackTrace();
                        resitem.setErrorCode(3);
                    } catch (NoHttpResponseException e) {
                        e.printStackTrace();
                        resitem.setErrorCode(2);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        resitem.setErrorCode(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resitem.setErrorCode(3);
                    }

                    // Failed with retries left: scheduled again 2000 ms from now on the waiting
                    // queue. Example: maxRetries 2 allows three attempts, at error counts 0, 1 and
                    // 2, and the last is reported instead of retried.
                    if (resitem.hasError() && rc.getErrorCount() < rc.getDataRequest().getMaxRetries()) {
                        rc.setStartTimestamp(System.currentTimeMillis() + 2000);
                        rc.setErrorCount(rc.getErrorCount() + 1);
                        synchronized (downloadingQueue) {
                            downloadingQueue.remove(rc);
                        }
                        synchronized (waitingForDownloadQueue) {
                            waitingForDownloadQueue.add(rc);
                        }
                        // The loop may be in its long sleep, so it is woken to pick up the retry.
                        wakeup();
                    } else {
                        // Success: waiters for the same URL are served first, then the requester,
                        // and only then is the request removed from downloadingQueue.
                        if (!resitem.hasError() && !hasContentError) {
                            finishMatchingWaitingRequests(rc, resitem);
                        }
                        sendRequestResult(rc.getDataRequest(), resitem);
                        synchronized (downloadingQueue) {
                            downloadingQueue.remove(rc);
                        }
                        if (!hasContentError) {
                            if (response != null) {
                                // Only a 200 response without a Location header and with data is
                                // cached, for the lifetime the request asked for; a value of 0 or
                                // less turns saving off.
                                if (resitem.getHttpStatusCode() == HttpStatus.SC_OK
                                        && response.getHeaders("Location").length == 0) { // only save if
                                    // it isn't a
                                    // redirect
                                    if (rc.getDataRequest().getSaveToCacheIfSuccessful() > 0 && resitem.hasData()) {
                                        resitem.setCacheLifetime(rc.getDataRequest().getSaveToCacheIfSuccessful());
                                        cacheResourceItem(resitem);
                                    }
                                }
                            }
                        }
                    }

                    // The item has already been handed to the requester, and possibly to the save
                    // buffer, before the worker drops it and goes idle.
                    rc = null;
                    resitem = null;
                    state = STATE_IDLE;
                }
                // Streams are closed after every pass, including after errors, and reset so the
                // next pass starts clean.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (java.io.IOException e) {
                }
                out = null;
                in = null;
                try {
                    // Sleeps 1,000,000,000 ms, about 11.6 days, between requests; download() and
                    // setStopFlag interrupt it.
                    sleep(1000*1000*1000);
                } catch (InterruptedException e) {
                }
            }
            // On stop, leaves the pool so processWaitingQueue no longer hands it work.
            synchronized (downloaderThreads) {
                downloaderThreads.remove(this);
            }
        }
    }

    /**
     * Shared client built in onCreate and used by all workers; its cookie store is copied into the
     * CookieManager after each successful download.
     */
    private DefaultHttpClient httpClient = null;
    /**
     * Set by wakeup() and cleared by loop at the end of each pass; while it is set, the loop skips
     * its sleep.
     */
    private boolean wakeup = false;
}
