/*
 * Routes each request by host: requests for the configured server host, for hosts starting with
 * "10." or for hosts under four listed domain suffixes go through requestDataFromFendelix. That
 * method adds a device ID header and may move a long query string into the post body before
 * handing the request to the inherited Cache.requestData. All other requests pass straight to
 * Cache.requestData unchanged.
 */
package com.fendelix.streams;

import android.content.Context;

import com.fendelix.downloadlib.Cache;
import com.fendelix.downloadlib.CacheConfig;
import com.fendelix.downloadlib.CacheURL;
import com.fendelix.downloadlib.DataRequest;

/**
 * Cache that sends requests for the app's own servers through requestDataFromFendelix. All other
 * hosts use the plain Cache path.
 */
public class Downloader extends Cache {

    /**
     * Priority, parallel-count and class values per kind of request; none of them is read within
     * this class itself.
     */
    public final static int PRIORITY_VISIBLE_IMAGE = 100;
    public final static int PRIORITY_UNKNOWN_IMAGE = 50;
    public final static int PRIORITY_PREFETCH_IMAGE = -10;
    public final static int PRIORITY_DETAILS_IMAGE = 300;
    public final static int PRIORITY_STREAMSTORE_IMAGE = 200;
    public final static int PRIORITY_GET_MORE_FROM_STREAM = 400;
    public final static int PRIORITY_UPDATE_STREAM = 100;
    public final static int PRIORITY_UPLOAD_QUEUE = 5;
    public final static int PRIORITY_USERACCOUNTS = 10;
    public final static int PRIORITY_LINKED_CONTENT = 400;
    public final static int PRIORITY_SEARCH = 800;
    public final static int PRIORITY_USERACCOUNTS_QUICK = 20000;
    public final static int PRIORITY_GET_MEDIAFED_TILE_AD = 101;
    
    public final static int PARALLEL_VISIBLE_IMAGE = 6;
    public final static int PARALLEL_UNKNOWN_IMAGE = 2;
    public final static int PARALLEL_PREFETCH_IMAGE = 4;
    public final static int PARALLEL_DETAILS_IMAGE = 3;
    public final static int PARALLEL_STREAMSTORE_IMAGE = 4;
    public final static int PARALLEL_GET_MORE_FROM_STREAM = 4;
    public final static int PARALLEL_UPDATE_STREAM = 10;
    public final static int PARALLEL_UPLOAD_QUEUE = 3;
    public final static int PARALLEL_LINKED_CONTENT = 3;
    public final static int PARALLEL_SEARCH = 10;
    public final static int PARALLEL_USERACCOUNTS = 1;
    public final static int PARALLEL_USERACCOUNTS_QUICK = 10;
    public final static int PARALLEL_GET_MEDIAFED_TILE_AD = 3;
    
    public static final int CLASS_UNKNOWN = 0;
    public static final int CLASS_VISIBLE_IMAGE = 1;
    public static final int CLASS_UPDATE_STREAM = 2;
    public static final int CLASS_UPLOAD_QUEUE = 3;
    public static final int CLASS_LINKED_CONTENT = 4;
    public static final int CLASS_GET_MORE_FROM_STREAM = 5;   
    public static final int CLASS_UNKNOWN_IMAGE = 6;
    public static final int CLASS_STREAMSTORE_IMAGE = 7;
    public static final int CLASS_PREFETCH_IMAGE = 8;
    public static final int CLASS_SEARCH = 11;
    public static final int CLASS_USERACCOUNTS = 12;
    public static final int CLASS_USERACCOUNTS_QUICK = 13;
    public static final int CLASS_GET_MEDIAFED_TILE_AD = 14;
    

    public Downloader(Context context, CacheConfig config) {
        super(context, config);
    }

    public void requestDataFromFendelix(DataRequest request) {
        //Add UDID to the headers
        request.addHttpRequestHeader("X-Udid", Settings.getUDID());
        
        //Move the query string of very long URLs into post data
        String fullUrl = request.getUrl().toStringWithRef();
        // The length test uses the full URL text, and the move happens only when there is no
        // existing post data and the file part contains a question mark. The split is at the first
        // '?': a file of /api/s?q=a&n=2 becomes the URL base plus /api/s, and q=a&n=2 becomes the
        // post body as platform-default bytes.
        if (fullUrl.length() > 1800){
            if (request.getPostData() == null){
                String base = request.getUrl().getBase();
                String fileRef = request.getUrl().getFile();
                if (fileRef.contains("?")) {
                    String file = fileRef.substring(0, fileRef.indexOf("?"));
                    String query = fileRef.substring(fileRef.indexOf("?") + 1);
                    request.setUrl(new CacheURL(base + file));
                    request.setPostData(query.getBytes());
                }
            }
        }
                
        // Calls the parent implementation directly; calling this class's requestData here would
        // send the request back to this method again without end.
        super.requestData(request);
    }

    @Override
    public void requestData(DataRequest request) {
        // Host tests are plain string matches, so any host text beginning with "10." counts as
        // internal, not only a numeric address; an exact match with the configured server host is
        // checked first.
        String host_incoming = request.getUrl().getUrl().getHost();
        String host_fendelix = Settings.getServerHost();
        String host_Internal = "10.";
        boolean is_fendelix_internal = false;
        
        if (host_incoming.equals(host_fendelix)){
            is_fendelix_internal = true;
        }else{
            if (
                    host_incoming.startsWith(host_Internal) 
                    ||
                    host_incoming.endsWith(".service-one.example")
                    ||
                    host_incoming.endsWith(".service-two.example")
                    ||
                    host_incoming.endsWith(".service-three.example")
                    ||
                    host_incoming.endsWith(".service-four.example")
            )is_fendelix_internal = true;
        }
        
        if (is_fendelix_internal){
            requestDataFromFendelix(request);
        }else{
            super.requestData(request);
        }
        
    }


}
