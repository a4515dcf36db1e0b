/*
 * Supplies the default behaviour for a stream type: it inflates the list row for a stream, builds
 * the login row shown before a stream has credentials, reports how updates are downloaded, and
 * queues the images to prefetch for a new item. The update hooks either do nothing or return null
 * or true, so a subclass overrides the hooks that match the method it reports from
 * getDownloadMethod. RenRenProvider, for example, reports the downloader method and overrides both
 * the request builder and the response processor. getLoginStreamView calls the static
 * applyCredentialsTheme, and for unrecognised types it calls getProviderName.
 */
package com.fendelix.streams.providers;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.widgets.StreamView;

import java.util.List;

public class Provider
{
	/**
	 * Return values of getDownloadMethod: the base class reports DOWNLOAD_METHOD_THREAD, and
	 * RenRenProvider reports DOWNLOAD_METHOD_DOWNLOADER.
	 */
	public static final int DOWNLOAD_METHOD_NONE = 0;
	public static final int DOWNLOAD_METHOD_THREAD = 1;
	public static final int DOWNLOAD_METHOD_DOWNLOADER = 2;
	
	/**
	 * Inflates a new default row on every call and never reuses convertView; the last two init
	 * arguments are always 0L and true.
	 */
	public StreamView getStreamView(AbstractBaseActivity activity, Stream stream, CardCache cache, ViewGroup parent, View convertView, int position, boolean
			isPreviewToLoadMore)
	{
		StreamView layout = (StreamView) activity.getLayoutInflater().inflate(R.layout.stream_list_row_default, parent, false);
		layout.init(activity, stream, cache, position, 0L, isPreviewToLoadMore, true);
		return layout;
	}

	public View getLoginStreamView(AbstractBaseActivity activity, final Stream stream, ViewGroup parent) {
		// The parent is null-checked here, but stream is dereferenced below without a check, so a
		// null stream throws.
		if (parent != null) {
			parent.setBackgroundColor(0x00efefe7);
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.stream_list_row_credentials, parent, false);
		Display display = ((WindowManager)layout.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Sizes the row to the full display width, and to the stream's card height plus its top
		// margin (both called with true), so it lines up with the card rows around it.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(display.getWidth(), stream.getCardHeight(true) + stream.getCardMarginTop(true));
		layout.setLayoutParams(lp);
		applyCredentialsTheme(layout);

		Button b = (Button) layout.findViewById(R.id.stream_list_row_button);
		// Prefixes the label with a space, which separates it from any left drawable set in the
		// type branches below.
		b.setText(" " + activity.getString(R.string.streamlogin_button_login));
		final AbstractBaseActivity activityFinal = activity;
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts OAuth only when a connection is available; otherwise it shows the
				// no-internet error and does not start authorization.
				if (MiscUtil.isConnectedToInternet(activityFinal)) {
					OAuthUtil.authorize(stream, activityFinal);
				} else {
					activityFinal.showErrorMessage(activityFinal.getString(R.string.error_no_internet));
				}
			}
		});
		TextView text = (TextView) layout.findViewById(R.id.stream_list_row_text);
		
		// Picks the icon and prompt by stream type; "gplus" gets its own prompt but no icon, and
		// every other type uses the generic prompt.
		if (stream.type.equals("facebook"))
		{
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.facebook_f, 0, 0, 0);
			text.setText(R.string.streamlogin_login_facebook);
		}
		else if (stream.type.equals("twitter"))
		{
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_t, 0, 0, 0);
			text.setText(R.string.streamlogin_login_twitter);
		}
		else if (stream.type.equals("linkedin"))
		{
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.linkedin_l, 0, 0, 0);
			text.setText(R.string.streamlogin_login_linkedin);
		}
		else if (stream.type.equals("gplus"))
		{
			text.setText(R.string.streamlogin_login_gplus);
		}
		else
		{
			// Fills "$1" in the generic prompt with the provider name, which is an empty string
			// when no default title exists.
			text.setText(activity.getString(R.string.streamlogin_login_other).replace("$1", getProviderName(activity, stream)));
		}
		return layout;
	}	
	/**
	 * Returns the stream's default title for its type and id, or "" when the stream is null or has
	 * no default title, so callers never receive null.
	 */
	public String getProviderName(Context context, Stream stream)
	{
		if (stream != null)
		{
			String title = Stream.getDefaultTitle(context, stream.type, stream.id);
			if (title != null)
			{
				return title;
			}
		}
		return "";
	}	
		
	/**
	 * Defaults to false; RenRenProvider overrides this to return true.
	 */
	public boolean needsItemsBeforeLoading()
	{
		return false;
	}
	public int getDownloadMethod()
	{
		return DOWNLOAD_METHOD_THREAD;
	}
	public void updateInThread(StreamsService service, StreamUpdater.StreamUpdate streamUpdate, StreamItems items, Long after, Long before)
	{
	}
	public DataRequest updateInDownloaderGetRequest(StreamsService service, StreamUpdater.StreamUpdate streamUpdate, StreamItems items, Long after, Long before, String loadingDirection)
	{
		return null;
	}
	public boolean updateInDownLoaderProcess(StreamsService service, ResourceItem resItem, StreamUpdater.StreamUpdate streamUpdate)
	{
		return true;
	}
	public List<StreamItem> updateExistingItemsInThread(StreamsService service, StreamUpdater.StreamUpdate streamUpdate, StreamItems items)
	{
		return null;
	}
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream)
	{
		return new DetailsFactory(activity, adapter, stream);
	}
	public void applyLayout(AbstractBaseActivity activity, View layout, View streamView)
	{
	}
	
	/**
	 * Static so it can theme any layout that has the credentials button and text ids. On
	 * firmwareVersion below 11 it gives the button a custom background, 10dp of horizontal padding
	 * and a text colour matching the theme. In the light theme, firmware above 11 also gets black
	 * button text.
	 */
	public static void applyCredentialsTheme(View layout) {
		Button b = (Button) layout.findViewById(R.id.stream_list_row_button);
		if (Settings.firmwareVersion < 11) {
			b.setBackgroundResource(R.drawable.stream_login_button);
			b.setPadding((int) MiscUtil.dipsToPixels(layout.getContext(), 10), 0, (int) MiscUtil.dipsToPixels(layout.getContext(), 10), 0);
			if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
				b.setTextColor(0xffeeeeee);
			} else {
				b.setTextColor(0xff000000);
			}
		}
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			((TextView) layout.findViewById(R.id.stream_list_row_text)).setTextColor(0xffbbbbbb);
		} else {
			((TextView) layout.findViewById(R.id.stream_list_row_text)).setTextColor(0xff000000);
			if (Settings.firmwareVersion > 11) {
				b.setTextColor(0xff000000);
			}
		}
	}
	
	/**
	 * Queues the image URLs for the item on streamUpdate, following the user's image size
	 * preference, and reports whether anything was queued.
	 */
	public boolean addPrefetchImages(StreamUpdater.StreamUpdate streamUpdate, Stream stream, StreamItem item) {
		boolean atLeastOne = false;
		
		if (UserPrefs.getImageSize().equals("large")) {
			ImageInfo large = item.getScaledLargeDetailsImage();
			if (large!=null) {
				streamUpdate.addPrefetchImage(large.url);
			}
			// This sets the flag whenever the size is "large", including when no large image
			// exists.
			atLeastOne = true;
		}
		// Every setting except "off" also queues the card-sized preview, so "large" queues both
		// sizes.
		if (!UserPrefs.getImageSize().equals("off")) {
			String previewUrl = item.getScaledCardImageUrl(stream);
			if (previewUrl != null) {
				streamUpdate.addPrefetchImage(previewUrl);
				atLeastOne = true;
			}
		}
		// Media images are queued for social stream types whatever the image size setting is.
		if (Stream.isSocial(item.streamType)) {
			ImageInfo medium = item.getScaledMediaImage();
			if (medium != null) {
				streamUpdate.addPrefetchImage(medium.url);
				atLeastOne = true;
			}
		}
		if (item.has("linkedImageURL")) {
			streamUpdate.addPrefetchImage( item.getString("linkedImageURL") );
			atLeastOne = true;
		}
		
		return atLeastOne;
	}
	
}
