/*
 * Shows one banner ad as a small HTML page inside a WebView that is created on the first setAd
 * call and reused afterwards. Each setAd call builds the page from the image URLs, loads it as
 * data and stores the link URL. A tap opens that link in BrowserActivity, and any navigation the
 * page attempts goes there as well. onMeasure reveals a header view once the ad is tall enough.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.browser.BrowserActivity;

public class HtmlAdView extends LinearLayout {
    private HtmlAdWebViewClient webViewClient = null;
    private String clickUrl = null;
    private AbstractBaseActivity activity = null;
    private WebView webView = null;
    private RelativeLayout contentWrapper = null;

    public HtmlAdView(Context context) {
        super(context);
    }

    public HtmlAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAd(final AbstractBaseActivity act, String link_url, String image_url, String tracking_pixel_url, String mf_gif) {
        activity = act;

        // The web view, wrapper and client are built only once; later calls only replace the page
        // and the click target.
        if (contentWrapper == null) {
            setOrientation(LinearLayout.VERTICAL);
            contentWrapper = new RelativeLayout(act);
            webView = new WebView(act);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setUserAgentString(URLBuilder.getUserAgent(activity, webView.getSettings().getUserAgentString()));
            webView.clearCache(false);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setBlockNetworkLoads(false);
            contentWrapper.addView(webView);
            addView(contentWrapper);
            if (webViewClient == null) {
                webViewClient = new HtmlAdWebViewClient(activity);
                webView.setWebViewClient(webViewClient);
            }
        }

        StringBuilder sb = new StringBuilder();

        // %23 is the percent-encoded '#', because loadData treats the content as a data URL in
        // which a raw '#' starts a fragment. The background follows the current theme.
        sb.append("<html><body style=\"padding:0px;margin:0px" + ( UserPrefs.getTheme() == UserPrefs.THEME_DARK ? "; background:black" : "; background: %23efefef" ) + "\">");

        // Tracking images are limited to 1 pixel wide, so only the ad image shows.
        if (tracking_pixel_url != null) {
            sb.append("<img src=\""+tracking_pixel_url+"\" style=\"max-width:1px\"/>");
        }
        if (mf_gif != null) {
            sb.append("<img src=\""+mf_gif+"\" alt=\"\" style=\"max-width:1px\"/>");
        }
        sb.append("<img src=\""+image_url+"\" style=\"max-width:300px\"/>");

        sb.append("</body></html>");
        webView.loadData(sb.toString(), "text/html", "utf-8");
        clickUrl = link_url;
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches pass through while there is no activity or link, or while the wrapper is
                // under 3 pixels tall and the ad has no visible size.
                if (activity == null || clickUrl == null || contentWrapper == null || contentWrapper.getMeasuredHeight() < 3) {
                    return false; //don't consume event
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = BrowserActivity.createIntent(activity, clickUrl);
                    activity.startActivityForResult(i, 100);
                }
                // Every other touch is consumed, so the web view never scrolls or follows links on
                // its own; only ACTION_UP opens the browser.
                return true;
            }
        });
    }

    public boolean hasAd() {
        // True only after setAd has created the web view and its reported URL starts with data:.
        return webView != null && webView.getUrl() != null && webView.getUrl().startsWith("data:");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Divides the measured pixel height by Settings.resDensity. With 2.0, a 250-pixel web view
        // gives 125, which is above 100, so a hidden htmlad_header descendant becomes visible.
        // Nothing here hides it again.
        int h = webView == null ? 0 : (int) (webView.getMeasuredHeight() / Settings.resDensity);
        if (h > 100) {
            View v = findViewById(R.id.htmlad_header);
            if (v != null && v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends every URL the ad page navigates to into BrowserActivity and returns true, so the ad
     * view never leaves its page. Load errors are ignored without showing a replacement page.
     */
    private static class HtmlAdWebViewClient extends WebViewClient {

        AbstractBaseActivity activity;

        public HtmlAdWebViewClient(AbstractBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i = BrowserActivity.createIntent(activity, url);
            activity.startActivityForResult(i, 100);
            return true;
        }
        
         @Override
         public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
         }
    }
}
