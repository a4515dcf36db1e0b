/*
 * Hosts a JavaScript program page. The page is fetched through the app's download service with
 * caching, loaded against a base URL, and kept invisible until it finishes loading. Until then,
 * javascript: commands for credentials, theme and background are queued, and they are replayed in
 * order when onPageFinished sees the program's URL. The page calls back through the object named
 * fendelixBridge, whose open(url) posts the parsed URI to a main-thread handler; the handler
 * passes the host to the BridgeCallbackInterface as a command. init must run first, because it
 * creates the client and stores the activity that the other methods use.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.browser.BrowserActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.MiscUtil;

import java.util.LinkedList;
import java.util.List;

public class JavaScriptWebView extends WebView {

	JavaScriptWebViewClient webViewClient;
    AbstractBaseActivity activity;

    /**
     * Created lazily and locked while being filled or drained; it keeps javascript: URLs in
     * arrival order.
     */
    private List<String> waitingJavaScriptCommands = null;

    public static interface BridgeCallbackInterface {
        public void processCommand(String command, Uri uri);
    }

    BridgeCallbackInterface bridgeCallback = null;

    /**
     * Used as the base URL of the loaded program and, when it is not null, as the URL that
     * onPageFinished waits for.
     */
    String baseUrl = "https://api.weibo.com/";

	public JavaScriptWebView(Context context) {
		super(context);
	}
	public JavaScriptWebView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	public JavaScriptWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public JavaScriptWebView(Context context, AttributeSet attrs, int defStyle,boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public void init(AbstractBaseActivity newActivity) {
        activity = newActivity;

		getSettings().setJavaScriptEnabled(true);
        getSettings().setUserAgentString(URLBuilder.getUserAgent(activity, getSettings().getUserAgentString()));
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		getSettings().setBuiltInZoomControls(false);
        addJavascriptInterface(new JavaScriptBridge(), "fendelixBridge");
		webViewClient = new JavaScriptWebViewClient(activity);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		setWebViewClient(webViewClient);
        
        // Stays hidden until the program page has finished, so a half-loaded page is never shown.
        setVisibility(View.INVISIBLE);
        
	}

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Always reports no horizontal scrolling, so containers that ask whether this child can
        // scroll sideways get false.
        return false;
    }

	/**
	 * Fetches through ServiceApiMisc rather than letting the WebView load, so the app's cache can
	 * serve the program; the disableJavascriptCache preference forces a network load.
	 */
	private void loadUrlFromDownloader(String url) {
        DataRequest request = new DataRequest(url);
        if (Settings.prefs.getBoolean("disableJavascriptCache", false)) {
            request.setLoadMode(DataRequest.LOAD_NO_CACHE);
        } else {
            request.setLoadMode(DataRequest.LOAD_CACHE_ELSE_NETWORK);
        }

        request.setFollowRedirects(true);

        Handler returnHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // A missing or unexpected reply shows a generic error line: white on black in the
                // dark theme, black otherwise.
                if (msg.obj == null || !(msg.obj instanceof ResourceItem)) {
                    if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
                        setBackgroundColor(0xff000000);
                    }
                    loadData("<br/><br/><br/><br/><div style=\"color:" + (UserPrefs.getTheme() == UserPrefs.THEME_DARK ? "%23ffffff" : "%23000000") + "\">" + MiscUtil.getErrorMessageByResultCode(getContext(), StreamsApplication.RESULT_ERROR_UNKNOWN, true) + "</div>","text/html",null);
                } else {
                    ResourceItem resitem = (ResourceItem)msg.obj;
                    String mimeType = resitem.getContentType();
                    // Strips the parameters, so 'text/html; charset=utf-8' becomes 'text/html'.
                    if (mimeType.contains(";"))
                        mimeType = mimeType.substring(0, mimeType.indexOf(";")).trim();
                    loadDataWithBaseURL(baseUrl != null ? baseUrl : resitem.getUrl().toStringWithoutRef(), resitem.getContentString(), mimeType, null, null);

                    if (resitem.getSource() == ResourceItem.SOURCE_NETWORK) {
                        activity.getServiceApi().cacheResourceItem(resitem, 86400);
                    }

                    // An expired cached copy is still shown now, while a background request with
                    // no reply message refreshes the cache for the next load.
                    if (resitem.isCacheExpired()) {
                        //start reloading in background
                        DataRequest reloadRequest = new DataRequest(resitem.getUrl().toStringWithoutRef());
                        reloadRequest.setLoadMode(DataRequest.LOAD_NORMAL);
                        reloadRequest.setSaveToCacheIfSuccessful(86400);
                        ServiceApiMisc.getData(activity.getServiceApi(), null, reloadRequest);
                    }
                }
            }
        };
        ServiceApiMisc.getData(activity.getServiceApi(), returnHandler.obtainMessage(), request);
	}

	public void loadJavaScriptProgram(String url) {
        // Stores the URL that onPageFinished compares against, preferring baseUrl as the reply
        // handler does for its base URL.
        webViewClient.waitingForJavaScriptProgramLoaded = (baseUrl == null ? url : baseUrl);
		loadUrlFromDownloader(url);
	}

	public void loadUrlInJavaScriptProgram(String url) {
		// The field starts as an empty string rather than null, so commands are queued even before
		// loadJavaScriptProgram runs; only a finished program load sets it to null, and after that
		// calls go straight to loadUrl.
		if (webViewClient.waitingForJavaScriptProgramLoaded == null) {
			loadUrl(url);
		} else {
            if (waitingJavaScriptCommands == null) {
                waitingJavaScriptCommands = new LinkedList();
            }
            synchronized (waitingJavaScriptCommands) {
                waitingJavaScriptCommands.add(url);
            }
		}
	}

    /**
     * Called from onPageFinished once the program is ready; it replays the queue in order and then
     * empties it.
     */
    public void loadWaitingJavaScriptCommands() {
        if (waitingJavaScriptCommands != null && waitingJavaScriptCommands.size() > 0) {
            synchronized (waitingJavaScriptCommands) {
                for (String url: waitingJavaScriptCommands) {
                    loadUrl(url);
                }
                waitingJavaScriptCommands.clear();
            }
        }
    }

	public void setCredentials(Credential c) {
        loadUrlInJavaScriptProgram("javascript:setCredentials(\"" + c.token + "\",\"" + c.secret + "\");");
	}

    public void setTheme(int theme) {
        loadUrlInJavaScriptProgram("javascript:setTheme(\"" + (theme == UserPrefs.THEME_DARK ? "dark" : "bright") + "\");");
    }

    public void setBackgroundColor(String color) {
        loadUrlInJavaScriptProgram("javascript:setBackgroundColor(\"" + color + "\");");
    }

    @SuppressWarnings("deprecation")
    public void setDialogTheme() {
        // Each branch sets the page's background through JavaScript and the view's own background
        // to the same colour. Versions 9 to 11 get black, all others #282828. setTheme sends dark
        // only if 2 equals UserPrefs.THEME_DARK.
        if (Settings.firmwareVersion >= 12) {
            setTheme(2);
            setBackgroundColor("#282828");
            setBackgroundColor(0xff282828);
        }
        else if (Settings.firmwareVersion >= 9) {
            setTheme(2);
            setBackgroundColor("#000000");
            setBackgroundColor(0xff000000);
        } else {
            setTheme(2);
            setBackgroundColor("#282828");
            setBackgroundColor(0xff282828);
        }
    }

    public void setBridgeCallback(BridgeCallbackInterface bridgeCallback) {
        this.bridgeCallback = bridgeCallback;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_BRIDGE_COMMAND:
                    Uri uri = (Uri)msg.obj;
                    String command = uri.getHost();
                    if (bridgeCallback != null) {
                        bridgeCallback.processCommand(command, uri);
                    }
                    break;
            }
        }
    };

    private static final int MESSAGE_BRIDGE_COMMAND = 1;
    class JavaScriptBridge {
        public JavaScriptBridge() {
        }

        /**
         * Methods of an object added with addJavascriptInterface are not called on the main
         * thread, so the work is handed to the handler.
         */
        @JavascriptInterface
        public void open(String url) {
            //load command into main thread
            Uri uri = Uri.parse(url);

            Message msg = new Message();
            msg.obj = uri;
            msg.what = MESSAGE_BRIDGE_COMMAND;
            handler.sendMessage(msg);
        }
    }

	private class JavaScriptWebViewClient extends WebViewClient {
        AbstractBaseActivity activity;

        /**
         * Empty until loadJavaScriptProgram sets the expected URL, and null once that page has
         * finished, which ends the queueing.
         */
        public String waitingForJavaScriptProgramLoaded = "";

        public JavaScriptWebViewClient(AbstractBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links open in BrowserActivity with request code 100; other schemes,
            // such as javascript:, are handled inside this view.
            if (url.startsWith("http")) {
                Intent i = BrowserActivity.createIntent(activity, url);
                activity.startActivityForResult(i, 100);
                return true;
            } else {
                return false;
            }
        }

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {		
            // Replaces the failed page with a red error box, using the no-internet text when the
            // device has no connection.
            String m;
            if (!MiscUtil.isConnectedToInternet(view.getContext())) {
                m = view.getContext().getString(R.string.error_no_internet);
            } else {
                m = view.getContext().getString(R.string.error_unknown);
            }
            view.getSettings().setUseWideViewPort(false);
            view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><div style=\"background:%23ffcccc; border: 1px solid %23ff0000; padding:4px;\">" + m + "</div></body></html>", "text/html; charset=utf-8", "utf-8");
        }

        @Override
		public void onPageFinished(WebView view, String url) {
			// Only the program page ends the waiting state; other finished loads are ignored.
			if (waitingForJavaScriptProgramLoaded != null && waitingForJavaScriptProgramLoaded.equals(url)) {
				view.setVisibility(View.VISIBLE);
                waitingForJavaScriptProgramLoaded = null;
                loadWaitingJavaScriptCommands();
			}
		}
	}
}
