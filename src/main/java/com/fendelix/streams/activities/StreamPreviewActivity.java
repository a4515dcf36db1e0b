/*
 * Shows one stream in a dimmed popup where the user can add it or close it. handleIntent builds
 * the stream from the intent extras: a stream the application already holds is rebuilt from that
 * stream with a 200 card size, and any other stream is made from its id, type and title and is
 * then fetched through the service. The accept button adds the stream and closes; for a held
 * stream it is hidden. streamUpdated sets the title again when the service reports this stream.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.StreamLoadingSpinner;
import com.fendelix.streams.widgets.StreamView;

/**
 *  Shows a preview of a stream in a popup that dims the screen behind it.
 */
public class StreamPreviewActivity extends AbstractBaseActivity {

	StreamView streamView;
	
	String title = null;
	Stream stream = null;
	
	CardCache cardCache = new CardCache();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);
		
		// Dims the screen behind the popup at half strength.
		getWindow().getAttributes().dimAmount = 0.50f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		setContentView(R.layout.activity_streampreview);
		
		// From API 11 the background drawable is removed; older firmware pads it by amounts scaled
		// by density instead.
		if (Settings.firmwareVersion >= 11) {
			findViewById(R.id.streampreview_background).setBackgroundDrawable(null);
		} else {
			findViewById(R.id.streampreview_background).setPadding((int)(Settings.resDensity*1.5),(int)(Settings.resDensity*1.5), (int)(4.0*Settings.resDensity), 0);
		}
		
		connectService();
		
		// Must run before anything below, since every later step reads stream.
		if (!handleIntent(getIntent())) {
			finish();
			return;
		}
		
		streamView = (StreamView) findViewById(R.id.streampreview_streamview);

		streamView.init(this, stream, cardCache, 0, 0, true, true);

		// Only a stream the application doesn't hold is fetched; for a held one accept is hidden
		// and cancel becomes a close button.
		if (!getStreamsApplication().hasStream(stream.getIdentifier())) {
			ServiceApiStreams.updateStream(getServiceApi(), getApplicationContext(), stream, false, true);
		} else {
			//hide accept button
			((Button)findViewById(R.id.streampreview_button_ok)).setVisibility(View.GONE);
			((Button)findViewById(R.id.streampreview_button_cancel)).setText(getText(R.string.button_close));
		}
		
		UiUtil.setStreamBackground(findViewById(R.id.streampreview_streamview));
		UiUtil.setStreamBackground(findViewById(R.id.streampreview_spacer));
		
		Drawable titleBackgroundDrawable = UiUtil.createStreamHeaderDrawable(stream.getPrefsTitleColor(), stream);
		findViewById(R.id.streampreview_title_row).setBackgroundDrawable(titleBackgroundDrawable);

		// Collapses the triangle view to zero width.
		findViewById(R.id.streampreview_triangle).getLayoutParams().width = 0;
		
		((TextView)findViewById(R.id.streampreview_title)).setText(stream.getVisibleTitle(this));
		((TextView)findViewById(R.id.streampreview_title)).setTextColor(UiUtil.getColorForStreamTitleText(stream.getPrefsTitleColor()));

		StreamLoadingSpinner spinner = ((StreamLoadingSpinner)findViewById(R.id.streampreview_spinner));
		spinner.init(this, stream.getIdentifier());
		
		findViewById(R.id.streampreview_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.streampreview_button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ServiceApiStreams.addStream(getServiceApi(), stream, true);
				ServiceApiAnalytics.googleTrackEvent("add stream", "preview", stream.getIdentifier(), 1);
				finish();
			}
		});
	
	}
	
	@Override
	public void streamUpdated(String streamIdent, boolean incremental, int errorCode) {
		super.streamUpdated(streamIdent, incremental, errorCode);
		// Only reports for this stream's identifier change the title, and the change runs on the
		// UI thread. With advanced features on, the fendelix identifier is added after a dash.
		if (streamIdent.equals(stream.getIdentifier())) {
			runOnUiThread(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.streampreview_title)).setText(stream.getVisibleTitle(getActivity())+(Settings.isAdvancedFeatures() ? " - "+stream.getFendelixIdentifier() : ""));
				}
			});
		}
	}
	
	public boolean handleIntent(Intent intent) {
		
		// All three extras are required; if any is missing this returns false and onCreate
		// finishes.
		if (intent.hasExtra("streamId") && intent.hasExtra("streamType") && intent.hasExtra("streamTitle")) {

			// Builds the identifier from type and id, with the id defaulting to 0.
			String streamIdent = Stream.getIdentifier(intent.getStringExtra("streamType"), intent.getLongExtra("streamId", 0));
			
			if (getStreamsApplication().hasStream(streamIdent)) {
				Stream originalStream = StreamsApplication.getStream(streamIdent);
				if (originalStream!=null) {
					// The preview uses a new Stream built from the held one, with cardSize set to
					// 200 and its feeds carried across when present.
					stream = new Stream(originalStream, true);
					stream.set("cardSize", "200");
					if (originalStream.has("feeds"))
						stream.set("feeds", originalStream.get("feeds"));
				}
			} else {
				stream = new Stream(intent.getLongExtra("streamId", 0), intent.getStringExtra("streamType"), intent.getStringExtra("streamTitle"));
				if (intent.hasExtra("shortenedId")) stream.set("shortenedid", intent.getStringExtra("shortenedId"));
			}
			
		} else {
			return false;
		}
		
		// False only when looking up the held stream returned null.
		return stream != null;
		
	}
		
	/**
	 * Writes the extras that handleIntent reads; the stream's shortenedid is passed as
	 * shortenedId.
	 */
	public static Intent createIntent(Context launchActivityDerivedFromContext, Stream stream) {
		Intent i = new Intent(launchActivityDerivedFromContext, StreamPreviewActivity.class);
		i.putExtra("streamType", stream.type);
		i.putExtra("streamId", stream.id);
		i.putExtra("streamTitle", stream.getTitle());
		if (stream.has("shortenedid")) 
			i.putExtra("shortenedId", stream.get("shortenedid"));
		return i;
	}

}
