/*
 * Shows an image URL in an embedded WebView with zoom controls and uses the source page URL as the
 * action-bar title. onCreate needs both extras that createIntent sets and finishes without them.
 * The chrome client drives a progress bar from load progress. The view client keeps navigation
 * inside the WebView and replaces a failed load with an inline error message.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fendelix.streams.R;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.util.MiscUtil;

public class FullImageViewerActivity
			extends AbstractBaseActivity
{
	ProgressBar		progressBar;
	WebView		webView;
	ImageViewerWebChromeClient	webChromeClient;
	ImageViewerWebViewClient	webViewClient;
	EditText addressField;
	String sourceUrl, imageUrl;
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_DEFAULT, false);
		
		setContentView(R.layout.activity_browser);
		connectService();
		Intent i = getIntent();
		sourceUrl = i.getStringExtra("sourceUrl");
		imageUrl = i.getStringExtra("imageUrl");
		// If either extra is missing the screen closes before any view is set up, so the view
		// fields stay null.
		if(sourceUrl == null || imageUrl == null)
			finish();
		else {
		
			progressBar = (ProgressBar)findViewById(R.id.browser_progress);
			progressBar.setMax(100);
	
			webView = (WebView)findViewById(R.id.browser_webview);
	
			webViewClient = new ImageViewerWebViewClient(this);
			webView.setWebViewClient(webViewClient);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			// FAR zoom and a wide viewport start the page zoomed out; the error handler later
			// turns the wide viewport off so its message renders at normal size.
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.getSettings().setUseWideViewPort(true);
			webChromeClient = new ImageViewerWebChromeClient(this, progressBar);
			webView.setWebChromeClient(webChromeClient);

			// With the dark theme, the WebView is painted black behind the image.
			if(UserPrefs.getTheme() == UserPrefs.THEME_DARK)
				webView.setBackgroundColor(0xff000000);
			
			initActionBar((LinearLayout)findViewById(R.id.browser_action_bar));
			actionBar.setBackButtonEnabled(true);
			actionBar.titleImage = R.drawable.taptut;
			
			updateActionBars();
	
			webView.requestFocus();
			
			webView.loadUrl(imageUrl);
		}
	}
		
	public static
	Intent createIntent(Context context, String sourceUrl, String imageUrl)
	{
		Intent	i = new Intent(context, FullImageViewerActivity.class);
		i.putExtra("sourceUrl", sourceUrl);
		i.putExtra("imageUrl", imageUrl);
		
		return(i);
	}
	
	@Override
	public
	void onPrepareActionBar() {
		// Does nothing until initActionBar has set actionBar; the title is the source page URL,
		// not the image URL.
		if(actionBar != null) {
			actionBar.clear();
			actionBar.title = sourceUrl;
		}
	}
	
	@Override public
	boolean onActionItemPressed(int id)
	{
        if(id == android.R.id.home) {
	        end();
	        return(true);
        }
		return(false);
	}
	
	private static
	class ImageViewerWebChromeClient
				extends WebChromeClient
	{
		AbstractBaseActivity	activity;
		ProgressBar				progressBar;
	
		public
		ImageViewerWebChromeClient(AbstractBaseActivity activity, ProgressBar progressBar)
		{
			super();
			
			this.activity = activity;
			this.progressBar = progressBar;
		}
	
		@Override
		public
		void onProgressChanged(WebView view, int newProgress)
		{
			// Values up to 99 show the bar at that percentage; 100 means the load has finished, so
			// the bar is hidden.
			if(newProgress <= 99) {
				progressBar.setVisibility(ProgressBar.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			else {
				progressBar.setVisibility(ProgressBar.GONE);
			}
		}
	}

	private static
	class ImageViewerWebViewClient
				extends WebViewClient
	{
		AbstractBaseActivity	activity;
	
		public
		ImageViewerWebViewClient(AbstractBaseActivity activity)
		{
			super();
			
			this.activity = activity;
		}
		
		/**
		 * Returning false lets the WebView load every URL it navigates to itself, instead of
		 * handing it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return(false);
		}
	
		@Override
		public
		void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		}
	
		
		@Override public
		void onReceivedError(WebView view, int err, String desc, String url)
		{			
			String	m = null;
			
			// The no-internet message is chosen when offline and a generic message otherwise, and
			// either one is shown in a small styled box in place of the page.
			if(!MiscUtil.isConnectedToInternet(view.getContext()))
				m = view.getContext().getString(R.string.error_no_internet);
			else
				m = view.getContext().getString(R.string.error_unknown);
			
			view.getSettings().setUseWideViewPort(false);
			
			// The # signs in the inline CSS are written as %23 because loadData treats the string
			// as URL-encoded data.
			view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body><div style=\"background:%23ffcccc; border: 1px solid %23ff0000; padding:4px;\">"+m+"</div></body></html>", "text/html; charset=utf-8", "utf-8");
		}
	}
}
