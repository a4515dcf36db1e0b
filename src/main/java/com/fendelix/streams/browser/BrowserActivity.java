/*
 * Shows a URL passed in the launching intent inside a WebView, with an editable address bar placed
 * in the custom action bar and a progress bar that follows page loading. onCreate wires three
 * pieces together. BrowserWebViewClient sends links carrying a force-external marker to other apps
 * and copies each started URL into the address field. VideoWebChromeClient moves fullscreen video
 * into a black holder on the window's decor view and drives the progress bar. The back key first
 * leaves fullscreen video, then steps back through WebView history, and only then closes the
 * activity.
 */
package com.fendelix.streams.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.InvisibleProxyActivity;
import com.fendelix.streams.dialogs.MenuQuickActions;
import com.fendelix.streams.dialogs.ShareDialog;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.ShareUtil;

/**
 * An embedded web browser.
 * 
 */
public class BrowserActivity extends AbstractBaseActivity {

    /**
     * These are set up only when the intent carries a URL; after the early finish() in onCreate,
     * all of these view fields stay null.
     */
    WebView webView;
    BrowserWebViewClient webViewClient;
    VideoWebChromeClient webChromeClient;
    /**
     * This is the EditText inside addressBar; BrowserWebViewClient reaches the same field through
     * its own lookup of R.id.browser_url.
     */
    EditText addressField;
    /**
     * Inflated without a parent so it can be handed to the action bar as its big view in
     * onPrepareActionBar.
     */
    RelativeLayout addressBar;
    ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_DEFAULT, false);
        setContentView(R.layout.activity_browser);
        connectService();
        // The key must match the one written by createIntent.
        String url = getIntent().getStringExtra("url");
        // Make sure we're getting an url
        if (url == null) {
            // Finishing here skips all view setup below for this instance.
            finish();
        } else {
            progressBar = (ProgressBar)findViewById(R.id.browser_progress);
            // Matches the 0 to 100 range that WebChromeClient reports, so onProgressChanged can
            // pass values straight through.
            progressBar.setMax(100);
            // Address entry bar
            addressBar =  (RelativeLayout) getLayoutInflater().inflate(R.layout.browser_addressbar, null, false);
            addressField = (EditText)addressBar.findViewById(R.id.browser_url);
            addressField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId==EditorInfo.IME_ACTION_GO) {
                        // The typed text is loaded as it stands, with no scheme added.
                        webView.loadUrl(addressField.getText().toString());
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
            // Init webView
            webView = (WebView)findViewById(R.id.browser_webview);
            // The address bar must be inflated before this point because the client writes each
            // started URL into it.
            webViewClient = new BrowserWebViewClient(this, addressBar);
            webView.setWebViewClient(webViewClient);
            
            // Support javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true); 
            webView.getSettings().setBuiltInZoomControls(true);
            // Older firmware lacks the plugin-state setting, so the boolean switch is used there
            // instead.
            if (Settings.firmwareVersion>=8) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            } else {
                webView.getSettings().setPluginsEnabled(true); // For pre-froyo
            }
            // Init our custom user-agent string so we can identify ourselves
            webView.getSettings().setUserAgentString(URLBuilder.getUserAgent(this, webView.getSettings().getUserAgentString()));
            // Prepared to get fullscreen video
            webChromeClient = new VideoWebChromeClient(this, webView, progressBar);
            // Kept in a field as well as installed, because onBackPressed reads its fullscreen
            // holder and callback.
            webView.setWebChromeClient(webChromeClient);
            
            // Create the action-bar
            initActionBar((LinearLayout)findViewById(R.id.browser_action_bar));
            actionBar.setBackButtonEnabled(true);
            actionBar.titleImage = R.drawable.taptut_white;
            // addressBar already exists here, which onPrepareActionBar needs when it installs it
            // as the big view.
            updateActionBars();
            webView.requestFocus();
            // Loading starts only after both clients are installed, so the first page start
            // already updates the address field and the progress bar.
            startBrowser(url);
        }
    }
    
    
    private void startBrowser(String url) {
        webView.loadUrl(url);
    }

    /**
     * For example, during fullscreen video the first back press removes the holder and notifies
     * the WebView. A later press goes back in history, and the activity closes only when no
     * history is left.
     */
    @Override
    public void onBackPressed() {
        // Leave fullscreen video first, then browser navigation
        if (webChromeClient != null && webChromeClient.currentFullScreenHolder != null) {
            webChromeClient.onHideCustomView();
            // onHideCustomView only takes the holder off the window and does not clear this
            // callback, so it is still set here to tell the WebView the custom view is gone.
            webChromeClient.currentCustomViewCallback.onCustomViewHidden();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Builds the share payload for the current page: the long text fills $1 with the title and $2
     * with the literal %url% token, and the short text caps long titles.
     */
    private ShareUtil getShareUtil(String title, String url) {
        // Create the share util
        ShareUtil shareUtil = new ShareUtil(this, ShareUtil.SHARE_TYPE_ARTICLE);
        shareUtil.setSocialStreams(StreamsApplication.getStreamList());
        shareUtil.setTextTitle(title);
        shareUtil.setSubject(title);
        shareUtil.setTextLong(getString(R.string.share_article_text).replace("$1", title).replace("$2", "%url%"));
        // Titles over 70 characters are cut to 65 plus "...". An 80-character title becomes 68
        // characters followed by " - %url%", while a 70-character title is kept whole.
        shareUtil.setTextShort(((title.length()>70) ? (title.substring(0, 65)+"...") : title) + " - %url%");
        shareUtil.setLongUrl(url);
        shareUtil.setShared(true);
        return shareUtil;
    }
    
    /**
     * Used when the share button is pressed.
     */
    private void shareButtonPressed() {
        String title = webView.getTitle();
        String url = webView.getUrl();
        // Either value can be null before a page has loaded; in that case the button does nothing.
        if (title!=null && url!=null) {
            ShareUtil shareUtil = getShareUtil(title, url);
            ShareDialog shareDialog = new ShareDialog(this, shareUtil);
            shareDialog.setTitle(getString(R.string.share_article_dialog_title));
            // showSelection returning false is taken to mean that no app can receive the share.
            if (!shareDialog.showSelection()) {
                Toast.makeText(this, R.string.share_article_error_no_apps, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Generates the correct intent for the browser to start.
     * @param fromContext Context the browser should be launched from.
     * @param url Location to load
     */
    public static Intent createIntent(Context fromContext, String url) {
        Intent intent = new Intent(fromContext, BrowserActivity.class);
        // onCreate finishes at once if this extra is null.
        intent.putExtra("url", url);
        return intent;
    }
    
    /**
     * Rebuilds all items from scratch on every call, which onActionItemPressed relies on before it
     * shows the menu.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPrepareActionBar() {
        if (actionBar!=null) {
            actionBar.clear();
            if (Settings.firmwareVersion < Build.VERSION_CODES.HONEYCOMB) {
                // Remove the bottom padding for pre-honeycomb
                LinearLayout inner = (LinearLayout)addressBar.findViewById(R.id.searchfragment_bar_background);
                // Top padding is 2 scaled by density, for example 3 px at density 1.5, and bottom
                // padding is zero.
                inner.setPadding(0, (int)(2*Settings.resDensity), 0, (int)(0*Settings.resDensity));
            }
            // Installing the address bar as the big view and clearing the title puts the URL field
            // where the title would be.
            actionBar.bigView = addressBar;
            actionBar.title = null;
            StreamsActionItem item;
            
            // Item ids 1, 2 and 8 are the ids matched in onActionItemPressed.
            item = new StreamsActionItem(1, getString(R.string.browser_external_browser),
                    R.drawable.ic_globe, true, false, false);
            actionBar.add(item);
            
            item = new StreamsActionItem(2, getString(R.string.details_menu_add_bookmark),
                    R.drawable.not_saved, true, false, false);
            actionBar.add(item);
            
            item = new StreamsActionItem(8, "",
                    R.drawable.ic_menu_bars2_slim, false, true, false);
            item.slim = true;
            actionBar.add(item);
        }
    }
    
    @Override
    public boolean onActionItemPressed(int id) {
        // Only the home id returns true; every other id returns false, whether or not it was
        // handled.
        boolean retVal = true;
        if (id == android.R.id.home) {
            end();
        } else {
            if (id == 1) {
                // Open in external browser
                Intent extIntent = InvisibleProxyActivity.createIntent(this, webView.getUrl(), true);
                try {
                    startActivityForResult(extIntent, 101);
                } catch (Exception e) {
                    // Ignored
                }
            }
            if (id == 2) {
                // Add as bookmark
                ServiceApiMisc.bookmarkUrl(getServiceApi(), null, webView.getUrl());
            }
            if (id == 3) {
                // Share
                shareButtonPressed();
            }
            if (id == 8) {
                // Menu
                View menuView = actionBar.getView(8);
                onPrepareActionBar();
                MenuQuickActions menuActions = new MenuQuickActions(this);
                menuActions.show(this, menuView, actionBar, null);
            }
            retVal = false;
        }
        return retVal;
    }

    
    
    /**
     * Holds the activity only to start external intents, and the address bar only to display URLs.
     */
    private static class BrowserWebViewClient extends WebViewClient {

        AbstractBaseActivity activity;
        RelativeLayout addressBar;
        
        public BrowserWebViewClient(AbstractBaseActivity activity, RelativeLayout addressBar) {
            super();
            this.activity = activity;
            this.addressBar = addressBar;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // If it's a link forced external, open it outside this browser
            boolean retVal = false;
            // A plain substring match on the whole URL, so the marker may appear anywhere, for
            // example in the query string.
            if (url.contains("fendelixForceExternal=")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // An optional mime-type query parameter is set on the intent together with the
                // data, so a receiving app can be chosen by content type.
                String mimeType = uri.getQueryParameter("fendelixMimeType");
                if (mimeType!=null) {
                    intent.setDataAndType(uri, mimeType);
                } else {
                    intent.setData(uri);
                }
                try {
                    activity.startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // No app can handle this link
                }
                // The link is reported as handled even when no app could take it, so the WebView
                // never loads marked URLs itself.
                retVal = true;
            }
            // false lets the WebView load every other link in place.
            return retVal;
        }
        
        /**
         * Runs on every page start, so after a followed link the field shows the URL being loaded
         * and overwrites whatever the user had typed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Update address bar
        	((TextView)addressBar.findViewById(R.id.browser_url)).setText(url);
        }
        
    }
    
    // Static inner class doesn't hold an implicit reference to the outer class
    public static class FullScreenHolder extends FrameLayout {
        public FullScreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(Color.BLACK);
        }
    }
    
    /**
     * Tracks a single fullscreen holder, so that both back handling and a second show request can
     * remove it.
     */
    public static class VideoWebChromeClient extends WebChromeClient{
        FullScreenHolder currentFullScreenHolder = null;
        CustomViewCallback currentCustomViewCallback = null;
        WebView webView;
        ProgressBar progressBar;
        AbstractBaseActivity activity;
        
        public VideoWebChromeClient(AbstractBaseActivity activity, WebView webView, ProgressBar progressBar) {
            this.webView = webView;
            this.activity = activity;
            this.progressBar = progressBar;
        }
        
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only FrameLayout custom views are shown; any other view is ignored and its callback
            // is not stored.
            if (view instanceof FrameLayout){
                if (currentFullScreenHolder != null) {
                    // Any holder still on screen is removed first, so at most one is ever
                    // attached.
                    onHideCustomView();
                }
                // This is our holder that can later contain a fullscreen panel
                FrameLayout frame = (FrameLayout)view;
                FullScreenHolder fullHolder = new FullScreenHolder(activity);
                fullHolder.addView(frame);
                // Adding the holder to the decor view covers the whole window, including the
                // action bar, not just the WebView area.
                FrameLayout decorView = (FrameLayout)activity.getWindow().getDecorView();
                decorView.addView(fullHolder);
                currentFullScreenHolder = fullHolder;
                currentCustomViewCallback = callback;
            }
        }
        
        @Override
        public void onHideCustomView() {
            // Does nothing when no holder is shown.
            if (currentFullScreenHolder!= null) {
                FrameLayout decorView = (FrameLayout)activity.getWindow().getDecorView();
                decorView.removeView(currentFullScreenHolder);
                currentFullScreenHolder = null;
            }
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	if (progressBar != null){
            	// Values 0 through 99 show the bar and set its progress, for example 45 shows it
            	// at 45; 100 means loading has finished and hides the bar.
            	if (newProgress <=99){
            		progressBar.setVisibility(View.VISIBLE);
            		progressBar.setProgress(newProgress);
            	} else{
            		progressBar.setVisibility(View.GONE);
            	}
        	}
        }
        
     }
    
}
