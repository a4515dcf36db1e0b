/*
 * Shows a social user's profile page in a script-driven web view above a stream of that user's
 * posts, opened for a screen name taken from a given stream. onCreate checks connectivity and that
 * the application holds the stream. It then gives the web view the stream's credentials and theme,
 * hands it a load call with the escaped screen name, and starts the profile page load. The page
 * can call back through bridgeCallback to open a friends-list dialog. Each onResume rebuilds a
 * temporary user stream and refreshes it in the stream view, which is hidden on non-tablet devices
 * in landscape.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.dialogs.SocialListOfUsersDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.JavaScriptWebView;
import com.fendelix.streams.widgets.StreamView;

public class SocialUserInfoActivity extends AbstractBaseActivity {
    
    JavaScriptWebView webView;
    
    String screenName = null;
    Stream stream = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_DEFAULT, false);
        setContentView(R.layout.activity_social_user_info);

        connectService();
        
        // check for internet
        if (!MiscUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // read arguments
        Intent i = getIntent();
        screenName = i.getStringExtra("screenName");
        if (i.hasExtra("streamType") && i.hasExtra("streamId")) {
            // The stream is only looked up among the application's streams; missing extras or an
            // unknown stream end the activity.
            stream = StreamsApplication.getStream(Stream.getIdentifier(i.getStringExtra("streamType"), i.getLongExtra("streamId", 0)));
        }
        if (stream == null) {
            Toast.makeText(this, "Error: got no stream", Toast.LENGTH_SHORT).show();    
            finish();
            return;
        }
        
        webView = (JavaScriptWebView) findViewById(R.id.webview);
        webView.init(this);
        // The dark theme paints the web view black; otherwise both the web view and the layout
        // background are white.
        if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
            webView.setBackgroundColor(0xFF000000);
        } else {
            webView.setBackgroundColor(0xFFffffff);
            findViewById(R.id.background).setBackgroundColor(0xFFffffff);
        }
        webView.setBridgeCallback(bridgeCallback);
        
        initActionBar((LinearLayout) findViewById(R.id.action_bar));
        actionBar.setBackButtonEnabled(true);
        actionBar.titleImage = R.drawable.taptut_white;
        actionBar.title = screenName;
        
        updateActionBars();

        webView.requestFocus();
        webView.setCredentials(stream.getCredentials());
        webView.setTheme(UserPrefs.getTheme());
        // The screen name is escaped so quotes or backslashes in it stay inside the JavaScript
        // string literal; this call is handed to the web view before the page load is started.
        webView.loadUrlInJavaScriptProgram("javascript:load(\"" + escapeJavaScript(screenName) + "\");");
        webView.loadJavaScriptProgram("https://resources.app.example/embed/sinaweibo/profile.html");
        
        // Applies the current orientation once at startup; onConfigurationChanged repeats it on
        // rotation.
        handleOrientationChange();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume means returning to the activity refreshes the user's posts.
        showStreamView(screenName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleOrientationChange();
    }

    private void handleOrientationChange() {
        // On phones in landscape the stream view is removed so the web view gets the screen;
        // tablets always show it.
        if (!Settings.tablet && MiscUtil.isLandscape(this)) {
            findViewById(R.id.streamview).setVisibility(View.GONE);
        } else {
            findViewById(R.id.streamview).setVisibility(View.VISIBLE);
        }
    }

    JavaScriptWebView.BridgeCallbackInterface bridgeCallback = new JavaScriptWebView.BridgeCallbackInterface() {
        @Override
        public void processCommand(String command, Uri uri) {
            // Only "showFriendsList" is handled; any other command from the page is ignored.
            if (command.equals("showFriendsList")) {
                // show dialog with a list of friends
                SocialListOfUsersDialog dialog = new SocialListOfUsersDialog(SocialUserInfoActivity.this, stream, "infoList", screenName);
                dialog.show(SocialUserInfoActivity.this);
            }
        }
    };
    
    private void showStreamView(String screenName) {
        Stream userStream = new Stream(5, "sinaweibo", "");
        // The screen name is stored as a temporary value on a fresh stream, which also carries the
        // source stream's credentials.
        userStream.setTemporary("streamScreenName", screenName);
        // The card size is set only on devices that are neither tablets nor light tablets.
        if (!Settings.tablet && !Settings.lightTablet) {
            userStream.set("cardSize", "190");
        }
        userStream.putCredentials(null, stream.getCredentials());
        StreamView streamView = (StreamView) findViewById(R.id.streamview);
        UiUtil.setStreamBackground(streamView);
        // Cached items for this stream are dropped so the view starts empty before the update
        // fetches fresh posts.
        StreamItemCache.remove(userStream);
        streamView.init(this, userStream, new CardCache(), 0, 0, true, true);
        ServiceApiStreams.updateStream(getServiceApi(), getApplicationContext(), userStream, false, true);
    }

    private static String escapeJavaScript(String value) {
        // String.valueOf turns a null name into the text "null" instead of throwing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public static Intent createIntent(Context context, Stream stream, String screenName) {
        Intent intent = new Intent(context, SocialUserInfoActivity.class);
        intent.putExtra("screenName", screenName);
        intent.putExtra("streamType", stream.type);
        intent.putExtra("streamId", stream.id);
        return intent;
    }
    
    @Override
    public void onPrepareActionBar() {
        if (actionBar != null) {
            actionBar.clear();
        }
    }
    
    @Override
    public boolean onActionItemPressed(int id) {
        // Home ends the activity; item 3 opens a status editor prefilled with "@" and the screen
        // name; any other id returns false.
        if (id == android.R.id.home) {
            end();
        } else if (id == 3) {
            // start status update
            SocialProvider socialProvider = Providers.getSocialProvider(stream.type);
            if (socialProvider != null) {
                socialProvider.UIopenTextEditorForStatusUpdate(this, stream, "@" + screenName + " ", 6);
            }
        } else {
            return false;
        }
        return true;
    }

    
    /**
     * WebViewClient that, when a page finishes, calls the page's init with the theme name and load
     * with the escaped screen name, and on an error replaces the page with an inline message.
     */
    private static class UserInfoWebViewClient extends WebViewClient {
        
        AbstractBaseActivity activity = null;
        String screenName = null;
        
        public UserInfoWebViewClient(AbstractBaseActivity activity, String screenName) {
            this.activity = activity;
            this.screenName = screenName;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:init(\"" + (UserPrefs.getTheme() == UserPrefs.THEME_DARK ? "dark" : "bright") + "\");");
            view.loadUrl("javascript:load(\"YOUR_ACCESS_TOKEN\",\"" + escapeJavaScript(screenName) + "\");");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // customize error string: show connection error if we're not connected to the internet
            String error = null;
            // The message distinguishes a missing connection from any other failure.
            if (!MiscUtil.isConnectedToInternet(view.getContext())) {
                error = view.getContext().getString(R.string.error_no_internet);
            } else {
                error = view.getContext().getString(R.string.error_unknown);
            }
            // show error page with wide viewport turned off
            view.getSettings().setUseWideViewPort(false);
            // The '#' characters in the inline style are written as %23, as loadData requires for
            // its data string.
            view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><div style=\"background:%23ffcccc; border: 1px solid %23ff0000; padding:4px;\">" + 
                    error + "</div></body></html>", "text/html; charset=utf-8", "utf-8");
        }
    }


}
