/*
 * Shows one tile advert from a stream item inside a WebView. init sets up the WebView, records the
 * item id, then reads the ad at once or first fetches the full item asynchronously. loadAdFromItem
 * takes advertTile.link_url, and loadUrlFromDownloader fetches that page through the app's
 * download service and shows it, or an error message. Both replies arrive as Handler messages and
 * are checked before use. Detaching from the window blanks and pauses the view.
 */
package com.fendelix.streams.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.browser.BrowserActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.util.MiscUtil;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class TileAdWebView extends WebView {
    /**
     * Set by init and used to start intents, build the user agent and reach the service API, so
     * init must run before any load.
     */
    AbstractBaseActivity activity;
    int maxHeight = 0;
    /**
     * Id of the item passed to the last init; loadAdFromItem ignores replies for any other item.
     */
    long itemId = 0;

    public TileAdWebView(Context context) {
        super(context);
    }

    public TileAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileAdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TileAdWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    public void init(AbstractBaseActivity newActivity, Stream stream, StreamItem item){

        this.activity = newActivity;
        getSettings().setJavaScriptEnabled(true);
        // The app's user agent is built from the WebView default, and loadUrlFromDownloader sends
        // the same string again as a request header.
        getSettings().setUserAgentString(URLBuilder.getUserAgent(activity, getSettings().getUserAgentString()));
        // The PluginState setter is used when firmwareVersion is 8 or higher, otherwise the older
        // boolean plugin switch.
        if (Settings.firmwareVersion >= 8) {
            getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            getSettings().setPluginsEnabled(true);
        }
        this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links carrying fendelixForceExternal= go to any app that handles ACTION_VIEW, typed
                // by fendelixMimeType when present; all other links open in BrowserActivity.
                if (url.contains("fendelixForceExternal=")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mimeType = uri.getQueryParameter("fendelixMimeType");
                    if (mimeType!=null) {
                        intent.setDataAndType(uri, mimeType);
                    } else {
                        intent.setData(uri);
                    }
                    try {
                        activity.startActivityForResult(intent,100);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.startActivityForResult(BrowserActivity.createIntent(activity, url),100);
                }
                // Returning true keeps the WebView from loading any clicked link itself; a missing
                // external app is only printed.
                return true;
            }
        });

        BrowserActivity.VideoWebChromeClient webChromeClient = new BrowserActivity.VideoWebChromeClient(activity, this, null);
        setWebChromeClient(webChromeClient);

        // Recorded before either load path so the full-item reply can be matched against it.
        itemId = item.id;

        if (item.isFullItem()) {
            loadAdFromItem(item);

        } else {
            // The Handler runs on the calling thread's looper; a reply whose obj is not a
            // StreamItem is dropped and nothing is loaded.
            Message returnMessage = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj!=null && msg.obj instanceof StreamItem) {
                        loadAdFromItem((StreamItem)msg.obj);
                    }
                }
            }.obtainMessage();
            ServiceApiStreamItem.getFullItem(activity.getServiceApi(), returnMessage, stream, item.id , true);

        }


    }

    public void unInitialize() {
        stopLoading();
        // Replacing the page with a throwaway document stops the running content; the timestamp
        // makes each blanking string differ.
        loadData("-" + System.currentTimeMillis(),"text/html",null);
        try {
            // onPause is looked up by reflection so a platform without it just skips the call;
            // every failure is swallowed.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this, (Object[]) null);
        } catch(ClassNotFoundException cnfe) {
        } catch(NoSuchMethodException nsme) {
        } catch(InvocationTargetException ite) {
        } catch(IllegalAccessException iae) {
        }

    }

    @Override
    public void onDetachedFromWindow() {
        // Every detach blanks the ad, and attaching does not reload it, so a reattached view stays
        // blank until init is called again.
        unInitialize();
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void loadAdFromItem(StreamItem item) {
        // A reply for an item other than the one from the last init is discarded, e.g. when the
        // view was reused for another item before the fetch returned.
        if (item!=null && item.id == itemId) {
            JSONObject jsonObject = item.getJSONObject("advertTile");
            try {
                // A missing link_url throws JSONException, which is printed and leaves the view
                // without content.
                String linkUrl = jsonObject.getString("link_url");
                loadUrlFromDownloader(activity.getServiceApi(), linkUrl, 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /**
     * Fetches url through ServiceApiMisc.getData with redirects followed, then shows the body, or
     * a themed error if no ResourceItem comes back.
     */
    public void loadUrlFromDownloader(ServiceApi serviceApi, String url, int loadMode){
        DataRequest request = new DataRequest(url);
        request.addHttpRequestHeader("User-Agent",URLBuilder.getUserAgent(activity, getSettings().getUserAgentString()));

        request.setLoadMode(loadMode);
        request.setFollowRedirects(true);
        Message returnMessage = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj!=null && msg.obj instanceof ResourceItem) {
                    ResourceItem resitem = (ResourceItem) msg.obj;
                    String mimetype = resitem.getContentType();
                    // Parameters after the type are cut off, e.g. "text/html; charset=utf-8"
                    // becomes "text/html".
                    if (mimetype.contains(";")) {
                        mimetype = mimetype.substring(0,mimetype.indexOf(";")).trim();
                    }
                    // Using the fetched URL without its fragment as base lets relative links and
                    // resources resolve against where the page came from.
                    loadDataWithBaseURL(resitem.getUrl().toStringWithoutRef(),resitem.getContentString(),mimetype,null,null);
                } else {
                    if (UserPrefs.getTheme()==UserPrefs.THEME_DARK) {
                        setBackgroundColor(0xff000000);
                    }
                    // loadData reads its data as URL-encoded, so the colour's # is written as %23;
                    // the text is white on the dark theme and black otherwise.
                    loadData("<br/><br/><br/><br/><div style=\"color:" + (UserPrefs.getTheme()==UserPrefs.THEME_DARK?"%23ffffff":"%23000000")+"\">"+MiscUtil.getErrorMessageByResultCode(getContext(),StreamsApplication.RESULT_ERROR_UNKNOWN,true) + "</div>", "text/html", null);

                }
            }
        }.obtainMessage();
        ServiceApiMisc.getData(serviceApi, returnMessage, request);
    }
}
