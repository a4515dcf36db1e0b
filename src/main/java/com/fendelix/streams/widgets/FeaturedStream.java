/*
 * A fixed-size tile for one stream: its large image fills the background, a badge in the top-right
 * corner shows green when the stream is already subscribed and gray otherwise, and the title sits
 * on a blue strip at the bottom-left. The constructor only builds and lays out the views.
 * setStream binds a stream, wires a click that adds or removes the subscription through the
 * service API, and fills the background. The image comes from the image cache when it decodes, and
 * otherwise from an asynchronous download whose Handler sets it when the bitmap arrives.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;

public class FeaturedStream extends RelativeLayout {

	private RelativeLayout image;
	private ImageView plus;
	private TextView title;

	public FeaturedStream(Context context) {
		super(context);

		image = new RelativeLayout(context);
		plus = new ImageView(context);
		title = new TextView(context);
		
		title.setSingleLine(true);
		title.setBackgroundColor(Color.rgb(0, 128, 255));
		title.setTextColor(Color.BLACK);
		title.setPadding((int)MiscUtil.dipsToPixels(context,1),
				(int)MiscUtil.dipsToPixels(context,1),
				(int)MiscUtil.dipsToPixels(context,1),
				(int)MiscUtil.dipsToPixels(context,1));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		title.setEllipsize(TextUtils.TruncateAt.END);

		// These are LinearLayout parameters, so the tile expects a LinearLayout parent, where
		// weight 1 shares the spare width equally with sibling tiles; the 94x67 dp size matches
		// the inner image container.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				(int)MiscUtil.dipsToPixels(context,94),
				(int)MiscUtil.dipsToPixels(context,67));
		p.topMargin=(int)MiscUtil.dipsToPixels(context,5);
		p.bottomMargin=(int)MiscUtil.dipsToPixels(context,5);
		p.weight=1;
		setLayoutParams(p);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int)MiscUtil.dipsToPixels(context,94),
				(int)MiscUtil.dipsToPixels(context,67));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setLayoutParams(params);

		// The badge is 26x25 dp, pinned to the container's top-right corner.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				(int)MiscUtil.dipsToPixels(context,26),
				(int)MiscUtil.dipsToPixels(context,25));
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		plus.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		title.setLayoutParams(params2);

		// The badge and title sit inside the image container rather than in this tile directly, so
		// both are placed relative to the 94x67 dp image area.
		image.addView(plus);
		image.addView(title);
		addView(image);
	}

	public void setStream(
			final AbstractBaseActivity activity,
			final Stream stream,
			final int pos) {

		// The click handler reads the stream back from the tag instead of the captured parameter,
		// so a rebound tile toggles whichever stream was bound last.
		image.setTag(stream);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Stream s = (Stream)v.getTag();
				
				// toggle subscription to the tapped stream
				if (!activity.getStreamsApplication().streamExists(s)) {
					ServiceApiStreams.addStream(activity.getServiceApi(), s, true);
				} else {
					ServiceApiStreams.delStream(activity.getServiceApi(), s, true);
				}
			}
		});

		// The badge colour is set once per bind, from the subscription state at that moment.
		if (activity.getStreamsApplication().streamExists(stream)) {
			plus.setImageResource(R.drawable.cat_plus_green);
		} else {
			plus.setImageResource(R.drawable.cat_plus_gray);
		}
		title.setText(stream.getTitle());

		// The background is loaded only while the container has none, so once an image is set,
		// later binds keep it.
		if (image.getBackground()==null) {
			// let's check to see if we have the image in the image cache     
			Settings settings = activity.getStreamsApplication().getSettings();
			byte[] imageData = ImageCache.getImageFromCache(stream.get(Stream.IMAGE_LARGE));
			// A cache hit that decodes returns early and skips the download; if decoding yields
			// null, control falls through to the network path.
			if (imageData!=null) {
				// we have the image, let's use it!
				Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				if (b!=null) {
					BitmapDrawable d = new BitmapDrawable(b);
					image.setBackgroundDrawable(d);
					imageData = null;
					return;
				}
			}
		}

		if (image.getBackground()==null && stream.get(Stream.IMAGE_LARGE)!=null) {
			// The request object supplies the download group passed to getBitmap.
			DataRequest r = new DataRequest(stream.get(Stream.IMAGE_LARGE));
			r.setLoadMode(DataRequest.LOAD_NO_CACHE);
			r.setPriority(200);
			r.setMaxDownloadsInSameGroup(5);
			// load the thumbnail
			ServiceApiMisc.getBitmap(
					activity.getServiceApi(),
					new Handler() {
						@Override
						public void handleMessage(Message m) {
							// The result arrives as a BitmapWithUrl in m.obj. A null bitmap
							// leaves the background unchanged.
							BitmapWithUrl dr = (BitmapWithUrl) m.obj;
							Bitmap b = dr.bitmap;
							if (b != null) {
								BitmapDrawable d = new BitmapDrawable(b);
								image.setBackgroundDrawable(d);
							}
						}
					}.obtainMessage(),
					stream.get(Stream.IMAGE_LARGE),
					false,
					r.getGroup()
			);
		}
	}
}
