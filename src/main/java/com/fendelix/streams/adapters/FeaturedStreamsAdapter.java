/*
 * Shows featured streams as a grid inside a list, where each list row is a horizontal LinearLayout
 * with up to `columns` tiles. update(featured, activeStreams) splits the streams into fixed-width
 * rows and records which ones are already active. getView reuses row layouts through ViewWrapper,
 * which rebinds, adds or removes tiles. Tapping a tile adds or deletes its stream through
 * ServiceApiStreams and highlights it, and a long press opens a preview.
 */
package com.fendelix.streams.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.parsers.FeaturedParser;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeaturedStreamsAdapter extends BaseAdapter
{
	/**
	 * Keyed by stream identifier; stays null until update receives a non-null list.
	 */
	private HashMap<String,Boolean> activeStreams = null;
	private int columns = 3;
	/**
	 * Every array has exactly `columns` slots, and the unused trailing slots of the last row are
	 * null.
	 */
	private ArrayList<Stream[]> streamRows = null;;
	public boolean justStarted = true;
	private int featuredStreamWidth = 100;
    private int featuredStreamHeight = 80;
    private int featuredStreamPadding = 0;
		
	/**
	 * Social streams added through tile taps, keyed by stream type rather than identifier, so a
	 * second tap on that type deletes the stored instance.
	 */
	private Map<String,Stream> addedStreams = new HashMap<String,Stream>();
	public Map<String,Boolean> checkedStreams = new HashMap<String,Boolean>();
	
    AbstractBaseActivity activity;
    	
	public FeaturedStreamsAdapter(AbstractBaseActivity activity, int columns) {
		super();
		
		this.activity = activity;
		this.columns = columns;
	}

	public int getColumnsCount() {
		return this.columns;
	}

	/**
	 * Only tiles inflated after this call use the new size; existing tiles keep their layout
	 * params.
	 */
	public void setFeaturedStreamSize(int width, int height, int padding) {
		featuredStreamWidth = width;
	    featuredStreamHeight = height;
	    featuredStreamPadding = padding;
	}
		
	/*
	 * redraws the featured streams
	 */
	public void update() {
		this.justStarted = true;
		notifyDataSetChanged();
	}
	
	
	public void update(FeaturedParser.FeaturedStreams featured, List<Stream> activeStreams)
	{
		// A null or empty list keeps the current rows and only triggers a redraw.
		if(featured == null || featured.size() == 0) {
			update();
			return;
		}

		// With zero columns, each row array would have no slots and writing streamRow[0] would
		// throw, so the rows are left unchanged.
		if(this.columns == 0) {
			return;
		}

		this.streamRows = new ArrayList<Stream[]>();
		Stream[] streamRow = null;
		int i = 0;
		// With 7 streams and 3 columns, this yields [a,b,c], [d,e,f] and [g,null,null].
		for (int j = 0; j < featured.size(); j++)
		{	
			Stream stream = featured.streams.get(j);
					
			if(streamRow == null) {
				streamRow = new Stream[this.columns];
				for (int o=0; o< this.columns; o++)
					streamRow[o] = null;
			}
			
			streamRow[i] = stream;
			
			i++;	
			if(i >= this.columns) {
				this.streamRows.add(streamRow);
				// start a new row
				i = 0;
				streamRow = null;
			}
		}

		// process the last row
		if(streamRow != null ) {
			this.streamRows.add(streamRow);
		}
		
		if(activeStreams != null)
		{
			// Holds the caller's list lock while copying identifiers into a new map. The map is
			// replaced rather than merged, so streams no longer in the list lose their active
			// mark.
			synchronized(activeStreams) {
				this.activeStreams = new HashMap<String,Boolean>();
				synchronized(activeStreams) {
					for (int j = 0; j < activeStreams.size(); j++)
					{
						Stream stream = activeStreams.get(j);
						if(stream!=null) {
							this.activeStreams.put(stream.getIdentifier(), new Boolean(true));
						}
					}
				}
			}
		}
		
		update();
	}

	@Override
	public int getCount()
	{
		// Stays 0 until an update succeeds with at least one featured stream.
		return streamRows==null ? 0 : streamRows.size();
	}

	public Stream[] getStreamRow(int position) {
		return streamRows.get(position);
		}

	@Override
	public long getItemId(int position)
		{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		return getStreamRow(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Stream[] streamRow = getStreamRow(position);
		View view = convertView;
		
		ViewWrapper wrapper = null;
		
		if (view == null)
		{
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			view = ll;
			wrapper = new ViewWrapper(ll);
			view.setTag(wrapper);
		}
		else {
			wrapper = (ViewWrapper)view.getTag();
		}
		
		wrapper.setStreamRow(streamRow);

		return view;
	}

	/**
	 * Child index i of the row layout always shows column i of the bound row.
	 */
	class ViewWrapper
	{
		LinearLayout linear = null;
		
		public ViewWrapper(LinearLayout view)
		{
			this.linear = view;
		}

		public void setStreamRow(final Stream[] streamRow)
		{
			for (int i=0; i<columns; i++) {
				// no more streams to show
				if(streamRow[i] == null) {
					// kill all views after this index
					for (int j=columns-1; j>=i; j--) {
						// Children are removed from the last column down to i, so the indexes
						// still to be removed stay valid. Later slots are also null because rows
						// fill from left to right.
						if(this.linear.getChildAt(j) != null) {
							this.linear.removeViewAt(j);
						}
					}
					break;
				}

				final Stream stream = streamRow[i];
				boolean newView = false;
				
				final View view;
				if(this.linear.getChildAt(i) != null) {
					view = this.linear.getChildAt(i);
				}
				else {
					view = activity.getLayoutInflater().inflate(R.layout.featured_stream, this.linear, false);
						
					view.setPadding(featuredStreamPadding, featuredStreamPadding, featuredStreamPadding, featuredStreamPadding);
					// The padding is added on both sides; for example, 100x80 with padding 5 gives
					// a 110x90 tile.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(featuredStreamWidth+featuredStreamPadding*2, featuredStreamHeight+featuredStreamPadding*2);
					view.setLayoutParams(lp);
					
					newView = true;
				}
					
				
				((TextView)view.findViewById(R.id.featured_stream_title)).setText(stream.getVisibleTitle(activity));
				UrlImageView image = (UrlImageView)view.findViewById(R.id.featured_stream_image);
				image.fixedSizeHack = true;
				if(stream.has("imageLarge"))
					image.setImageUrl(activity.getServiceApi(), stream.get("imageLarge"), true);

				// Shows the overlay only when the temporary contentMedia value is "video".
				if(stream.getTemporary("contentMedia") != null && stream.getTemporary("contentMedia").equals("video")) {
					view.findViewById(R.id.featured_stream_overlay).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.featured_stream_overlay).setVisibility(View.GONE);
				}
				
				final ImageView checkbox = (ImageView)view.findViewById(R.id.featured_stream_checkbox);
				// activeStreams may be null, so it cannot serve as the lock
				synchronized (FeaturedStreamsAdapter.this) {
					// The checkbox tag records the icon state, non-null meaning active, so the
					// image changes only when the state flips. A tile counts as active if its
					// identifier is in activeStreams or its type is in addedStreams.
					if((activeStreams!=null && activeStreams.containsKey(stream.getIdentifier())) || addedStreams.containsKey(stream.type)) {
						if(checkbox.getTag()==null) {
							checkbox.setImageResource(R.drawable.ic_add_active_transparent);
							checkbox.setTag(new Boolean(true));
						}
					}
					else {
						if(checkbox.getTag()!=null) {
							checkbox.setImageResource(R.drawable.ic_add_inactive_transparent);
							checkbox.setTag(null);
						}
					}

					checkbox.setScaleType(ImageView.ScaleType.CENTER);
				}				

				// Clears any highlight left on a reused tile by an earlier tap.
				view.setBackgroundColor(0x00000000);
				
				// add / remove stream
				final View view1 = view;
				// This copy of id, type and title is what the add, delete and preview calls use.
				final Stream addRemoveStream = new Stream(stream.id, stream.type, stream.getTitle());
				
				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View clickedView)
					{
						// There are three cases. A social type already in addedStreams deletes the
						// stored instance. A stream the application does not know is added,
						// tracked and, if social, remembered. Any other stream is deleted.
						if(addRemoveStream.isSocial() && addedStreams.containsKey(addRemoveStream.type)) {
							ServiceApiStreams.delStream(activity.getServiceApi(), addedStreams.get(addRemoveStream.type), true);
							addedStreams.remove(addRemoveStream.type);
						}
						else if(StreamsApplication.getStream(addRemoveStream.getIdentifier())==null)
						{ 
							ServiceApiStreams.addStream(activity.getServiceApi(), addRemoveStream, true);
							ServiceApiAnalytics.googleTrackEvent("add stream", "featured", addRemoveStream.getIdentifier(), 1);
							if(addRemoveStream.isSocial()) addedStreams.put(addRemoveStream.type, addRemoveStream);
						}
						else
						{ 
							ServiceApiStreams.delStream(activity.getServiceApi(), addRemoveStream, true);
							addedStreams.remove(addRemoveStream.type);
						}
						
						// Only the tile's background changes here; the checkbox is redrawn on a
						// later getView.
						view1.setBackgroundColor(0xCC519FBB);
					}

				};
				
				view.setOnClickListener(onClickListener);
				
				view.setOnLongClickListener(new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick(View v)
					{
						activity.startActivityForResult(StreamPreviewActivity.createIntent(activity, addRemoveStream), 100);
						return true;
					}
				});

				// Tiles that already existed are in place, so only newly inflated tiles are
				// inserted at column i.
				if(newView) {
					this.linear.addView(view, i);
				}
			}
		}
	}
}
