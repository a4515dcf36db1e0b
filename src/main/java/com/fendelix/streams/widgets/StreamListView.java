/*
 * A LinearLayout that holds one inflated row per Stream, with each row tagged with its Stream.
 * setStreams rebuilds every row. addStreams appends the streams whose id is not yet listed and
 * then rebuilds. Tapping an expandable row opens a live preview built by the stream type's
 * provider. Any row already open is collapsed first, so at most one preview is shown. The add
 * button passes the row's Stream to the selection listener, and tag rows give a dive action.
 * setUpView, called per row and again by updateStreams, shows the add button as active when the
 * application's saved streams contain the stream's identifier.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.UiUtil;

import java.util.List;

public class StreamListView extends LinearLayout {

	private TextView moreText;
	private List<Stream> streams;
	private StreamSelectionListener streamSelectionListener;
	private StreamDiveListener streamDiveListener;
	/**
	 * The row whose preview is open, or null; collapseStream clears it.
	 */
	private View expandedView = null;
	/**
	 * Created on the first expansion and then reused for every later preview.
	 */
	private CardCache cardCache;

	public StreamListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView getMoreText() {
		return moreText;
	}

	public void setStreams(AbstractBaseActivity activity, List<Stream> streams) {
		// Every row is rebuilt from the list. The list itself is stored, not copied, so addStreams
		// adds to the caller's list.
		this.removeAllViews();
		this.streams = streams;

		if (streams != null) {
			for (int x = 0; x < streams.size(); x++) {
				Stream stream = streams.get(x);
				addView(getView(activity, stream, x, x == (streams.size() - 1)));
			}
		}
	}

	/**
	 * Needs an earlier setStreams call with a non-null list, since the new streams are added to
	 * the stored list. Duplicates are checked by id alone, so two streams in tags with the same id
	 * are added only once.
	 */
	public void addStreams(AbstractBaseActivity activity, List<Stream> tags) {
		for (Stream tag : tags) {
			if (!containsStream(tag.id))
				streams.add(tag);
		}
		setStreams(activity, streams);
	}

	private boolean containsStream(long streamId) {
		boolean val = false;
		for (Stream tag : streams)
			if (tag.id == streamId) {
				val = true;
				break;
			}

		return val;
	}

	protected View getView(final AbstractBaseActivity activity, final Stream stream, int position, boolean lastStream) {
		// Inflated without attaching, so that setStreams can add it in order.
		final View view = activity.getLayoutInflater().inflate(R.layout.search_feed_row_new, this, false);

		if (Settings.tablet) {
			// On tablets the header is 35 dp tall and the title uses 18sp text.
			view.findViewById(R.id.search_stream_title).getLayoutParams().height = (int) (35.0 * Settings.resDensity);
			((TextView)view.findViewById(R.id.search_row_title)).setTextSize(18.0f);
		}

		UiUtil.setStreamBackground(view.findViewById(R.id.search_streamview_holder));

		view.setTag(stream);
		view.findViewById(R.id.search_stream_title).setBackgroundDrawable(UiUtil.createStreamHeaderDrawable(stream.getPrefsTitleColor(), stream));

		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			((TextView)view.findViewById(R.id.search_stream_title)).setTextColor(Color.WHITE);
		}

		view.findViewById(R.id.search_add_button).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (streamSelectionListener != null){
					Stream stream = (Stream) v.getTag();
					streamSelectionListener.streamSelected(stream);
				}
			}
		});

		// Social streams and streams with id 0 lose the expand arrow and get no row click, so they
		// can never be previewed.
		if (stream.isSocial() || stream.id == 0)
			view.findViewById(R.id.search_expand_button).setVisibility(View.GONE);
		else {
			view.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					LinearLayout holder = (LinearLayout)view.findViewById(R.id.search_streamview_holder);

					// The holder's visibility is the row's expanded state.
					if (holder.getVisibility() == View.VISIBLE) {
						collapseStream(activity, view);
					}
					else {
						expandStream(activity, view, stream);
					}
				}
			});
		}

		if (stream.getTemporary("contentMedia") != null && stream.getTemporary("contentMedia").equals("video"))
			view.findViewById(R.id.search_row_icon).setVisibility(View.VISIBLE);

		TextView title = (TextView) view.findViewById(R.id.search_row_title);
		title.setText(stream.getTitle());
		TextView subTitle = (TextView) view.findViewById(R.id.search_row_sub_title);
		TextView domain = (TextView) view.findViewById(R.id.search_row_domain);

		// Tag rows hide the domain and show the description. Without one they list the child
		// titles, and with neither they hide the description box. Their dive button goes to the
		// dive listener.
		if ("tag".equals(stream.type)) {
			domain.setVisibility(View.GONE);
			subTitle.setMaxLines(3);

			if (stream.getDescription() != null && !stream.getDescription().equals("")) {
				subTitle.setVisibility(VISIBLE);
				subTitle.setText(stream.getDescription());
			} else if (stream.children != null && stream.children.size() > 0) {
				subTitle.setVisibility(VISIBLE);
				subTitle.setText(childListString(stream));
			}
			else {
				subTitle.setVisibility(GONE);
				view.findViewById(R.id.search_description_box).setVisibility(GONE);
			}

			view.findViewById(R.id.search_dive_feeds).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (streamDiveListener != null)
						streamDiveListener.dive(stream);
				}
			});
		}
		else {

			// Other rows show the description or else an "http" URL ellipsized on one line. Their
			// domain shows only when the "domain" value is non-empty.
			view.findViewById(R.id.search_dive_feeds).setVisibility(GONE);

			if (stream.getDescription() != null && !stream.getDescription().equals("")) {
				subTitle.setVisibility(VISIBLE);
				subTitle.setText(stream.getDescription());
			}
			else if (stream.getUrl() != null && stream.getUrl().startsWith("http")) {
				subTitle.setVisibility(VISIBLE);
				subTitle.setLines(1);
				subTitle.setEllipsize(TextUtils.TruncateAt.END);
				subTitle.setText(stream.getUrl());
			}
			else
				subTitle.setVisibility(GONE);

			if (stream.get("domain") != null && !stream.get("domain").equals("")) {
				domain.setVisibility(VISIBLE);
				domain.setText(stream.get("domain"));
			}
			else
				domain.setVisibility(GONE);
		}

		final ImageView addButton = (ImageView) view.findViewById(R.id.search_add_button);
		// The click handler reads the Stream back from this tag.
		addButton.setTag(stream);
		addButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (streamSelectionListener != null){
					Stream stream = (Stream) v.getTag();
					streamSelectionListener.streamSelected(stream);
				}
			}
		});

		// Sets the add button's state from the application's saved streams.
		setUpView(view, activity.getStreamsApplication().getStreams());

		return view;
	}

	private void expandStream(final AbstractBaseActivity activity, View view, Stream originalStream) {

		if (expandedView != null) {
			collapseStream(activity, expandedView);
		}

		// The preview uses a new Stream holding only id, type and title, so the card size set
		// below goes on the copy.
		Stream stream = new Stream(originalStream.id, originalStream.type, originalStream.getTitle());

		if(Settings.tablet){
			stream.setPrefsCardSize(100);
		}
		
		LinearLayout holder = (LinearLayout)view.findViewById(R.id.search_streamview_holder);
		// Card height plus 5 dp; a 200 px card at density 2 gives a 210 px holder.
		holder.getLayoutParams().height = stream.getCardHeight(true) + (int)(5.0 * Settings.resDensity);
		View description = view.findViewById(R.id.search_description_and_buttons);

		// Initial stream.
		if (cardCache == null)
			cardCache = new CardCache();

		// The provider for the stream's type builds the preview, with holder used as both parent
		// and container, at position 0.
		StreamView streamView = Providers.getProvider(stream.type).getStreamView(activity, stream, cardCache, holder, holder, 0, true);

		holder.setVisibility(VISIBLE);

		holder.addView(streamView);
		description.setVisibility(View.GONE);
		ImageView expand = (ImageView)view.findViewById(R.id.search_expand_button);
		expand.setImageResource(R.drawable.cat_arrow_down);

		expandedView = view;

		// Call update
		StreamLoadingSpinner spinner = (StreamLoadingSpinner)view.findViewById(R.id.search_loading_spinner);
		// The row's spinner follows the preview stream's identifier before the update is
		// requested, so it can see the load start.
		spinner.init(activity, stream.getIdentifier());
		ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);

	}

	private void collapseStream(AbstractBaseActivity activity, View view) {
		LinearLayout holder = (LinearLayout)view.findViewById(R.id.search_streamview_holder);
		View description = view.findViewById(R.id.search_description_and_buttons);

		// Removing the views discards the preview; the arrow returns to pointing right.
		holder.removeAllViews();
		holder.setVisibility(GONE);
		description.setVisibility(View.VISIBLE);
		ImageView expand = (ImageView)view.findViewById(R.id.search_expand_button);
		expand.setImageResource(R.drawable.cat_arrow_right);

		expandedView = null;
	}
	
	public void updateStreams(AbstractBaseActivity activity) {
		Streams streams = activity.getStreamsApplication().getStreams();
		
		for (int x = 0; x < this.getChildCount(); x++) {
			View view = this.getChildAt(x);
			setUpView(view, streams);
		}
		
	}

	private void setUpView(View view, Streams streams) {
		
		Stream stream = (Stream) view.getTag();
		if (stream != null) {
			final ImageView addButton = (ImageView)view.findViewById(R.id.search_add_button);
			
			// Matched by identifier, not by object.
			if (streams.contains(stream.getIdentifier())) 
				addButton.setImageResource(R.drawable.ic_add_active);
			else
				addButton.setImageResource(R.drawable.ic_add_inactive);
			
			addButton.setScaleType(ImageView.ScaleType.CENTER);
		
		}
	}

	/**
	 * Returns true at the first saved stream of the same type whose id matches or whose URL equals
	 * this stream's non-null URL; it returns false for an empty list or when no stream matches.
	 */
	private boolean isSaved(Stream stream, List<Stream> savedStreams) {

		boolean saved = true;
		
		for (Stream savedStream : savedStreams) {
			// TODO make this more speedy.
			if ( (savedStream.type.equals(stream.type) && savedStream.id == stream.id ) ||
					(stream.getUrl() != null && savedStream.type.equals(stream.type) && 
					stream.getUrl().equals(savedStream.getUrl()))) {
				return saved;
			}
			
		}
		
		return !saved;
	}

	private String childListString(Stream stream) {
		// Joins the child titles with ", ", so children A, B and C give "A, B, C"; no children
		// gives "".
		StringBuffer retVal = new StringBuffer();
		boolean first = true;

		if (stream.children != null){
			for (Stream child : stream.children) {
				if (!first){
					retVal.append(", ");
				}
				retVal.append(child.getTitle());
				first = false;
			}
		}

		return retVal.toString();
	}

	public void setStreamSelectionListener(StreamSelectionListener listener) {
		this.streamSelectionListener = listener;
	}

	public interface StreamSelectionListener {
		void streamSelected(Stream stream);
	}

	public void setStreamDiveListener(StreamDiveListener listener) {
		this.streamDiveListener = listener;
	}

	public interface StreamDiveListener {
		void dive(Stream stream);
	}

}
