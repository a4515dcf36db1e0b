/*
 * Adapts a list of Stream objects into list rows that show each stream's title, an add/remove
 * button and, unless the stream is expanded, its description and large image. The constructor
 * stores the image size and the streams, then calls update. Update wraps each stream in a ListItem
 * and hands the result to the superclass. Each ListItem supplies a ListViewWrapper: inflate builds
 * the row view, and setListItem rebinds that view to a stream, so one row view can serve different
 * streams in turn. HeaderListItem and HeaderViewWrapper describe a plain white text row.
 */
package com.fendelix.streams.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedStreamsDescriptionsAdapter extends AbstractStreamListAdapter {
	/**
	 * Passed unchanged to LayoutParams for the large image, so these are pixel sizes.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	public FeaturedStreamsDescriptionsAdapter(AbstractBaseActivity activity, List<Stream> streams, int imageWidth, int imageHeight) {
		super(activity);
		
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		// Must be set before update, which reads this field to build the items.
		this.streams = streams;
		update();
	}
	
	private class ListItem extends AbstractListItem {
		FeaturedStreamsDescriptionsAdapter adapter = null;
		Stream stream = null;
		
		public ListItem(FeaturedStreamsDescriptionsAdapter adapter, Stream stream) {
			super();
			
			this.adapter = adapter;
			this.stream = stream;
		}
		@Override
		public ListViewWrapper getViewWrapper() {
			return new ListViewWrapper(adapter);
		}
	}
	
	public class ListViewWrapper extends AbstractComplexStreamViewWrapper {
		public ListViewWrapper(FeaturedStreamsDescriptionsAdapter adapter) {
			super(adapter);
		}

		public View inflate() {
			view = inflateStreamListRow();
			
			// Placeholder listener until a stream is bound in setListItem
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			
			layoutStreamListContent(view, 10, false);
			if (Settings.lightTablet)
				layoutStreamList(view, 0, 12, 12, true);
			else
				layoutStreamList(view, 0, 5, 5, true);
				
			return view;
		}
		
		public void setListItem(AbstractListItem newListItem) {
			super.setListItem(newListItem);
			
			// listItem is the field set by super.setListItem, so this cast assumes the wrapper is
			// only given ListItem instances.
			final Stream stream = ((ListItem) listItem).stream;
			TextView titleView = (TextView) view.findViewById(R.id.streamlist_title);
			TextView descriptionview = (TextView) view.findViewById(R.id.streamlist_description_title);
			ImageView addButton = (ImageView) view.findViewById(R.id.streamlist_add_button);
			UrlImageView largeImageView = (UrlImageView) view.findViewById(R.id.streamlist_move_anchor);
			
			String title = stream.getVisibleTitle(activity);
			// Only feed and tag streams get the expandable title layout and an expand button bound
			// to the stream; other types pass null instead.
			if (stream.type.equals("feed") || stream.type.equals("tag")) {
				layoutStreamListRowTitle(view, stream, true, true, false, false);
				setExpandButtonClickable(view, stream);
			} else {
				layoutStreamListRowTitle(view, stream, false, true, false, false);
				setExpandButtonClickable(view, null);
			}
			
			// A blank title such as "  " becomes "  -", so the row never shows an empty title.
			if (title.trim().equals(""))
				title += "-";
			titleView.setText(title);
			
			// The icon shows whether the application already holds a stream with this identifier.
			if (adapter.activity.getStreamsApplication().hasStream(stream.getIdentifier()))
				addButton.setImageResource(R.drawable.ic_add_active);
			else
				addButton.setImageResource(R.drawable.ic_add_inactive);
			
			addButton.setScaleType(ScaleType.CENTER);
			addButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ServiceApiStreams.addRemoveStream(adapter.activity, stream, true);
				}
			});
			
			// Replaces the placeholder listener set in inflate, so a tap anywhere on the row acts
			// like the add button.
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ServiceApiStreams.addRemoveStream(adapter.activity, stream, true);
				}
			});
			
			// The description and image are filled in only when layoutExpandedStream returns
			// false; otherwise the content row is left as that method set it.
			if (! layoutExpandedStream(view, stream)) {
				view.findViewById(R.id.streamlist_content_row).setVisibility(View.VISIBLE);
				String description = stream.getTranslatedDescription(activity);
				// A null or empty description hides the view with GONE so it takes no space.
				if (description != null && ! description.equals("")) {
					descriptionview.setVisibility(View.VISIBLE);
					descriptionview.setText(description);
				} else {
					descriptionview.setVisibility(View.GONE);
				}
				
				if (stream.has("imageLarge")) {
					largeImageView.setVisibility(View.VISIBLE);
					// Clearing the bitmap first stops a reused row from showing the previous
					// stream's image before the new one is set.
					largeImageView.setImageBitmap(null);
					largeImageView.setImageUrl(activity.getServiceApi(), stream.get("imageLarge"));
					LayoutParams lp = new LayoutParams(imageWidth, imageHeight);
					// A 5 dip margin is converted to pixels and applied to the top, bottom and
					// left sides only.
					int margin = (int) MiscUtil.dipsToPixels(activity, 5);
					lp.bottomMargin = margin;
					lp.topMargin = margin;
					lp.leftMargin = margin;
					largeImageView.setLayoutParams(lp);
				} else {
					largeImageView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private class HeaderListItem extends AbstractListItem {
		FeaturedStreamsDescriptionsAdapter adapter = null;
		String text = null;
		
		public HeaderListItem(FeaturedStreamsDescriptionsAdapter adapter, String text) {
			super();
			
			this.adapter = adapter;
			this.text = text;
		}
		@Override
		public HeaderViewWrapper getViewWrapper() {
			return new HeaderViewWrapper(adapter);
		}
	}
	
	public class HeaderViewWrapper extends AbstractListViewWrapper {
		public HeaderViewWrapper(FeaturedStreamsDescriptionsAdapter adapter) {
			super(adapter);
		}

		public View inflate() {
			// The header is a bare TextView; all its styling happens in setListItem.
			view = new TextView(adapter.activity);
			
			return view;
		}
		
		public void setListItem(AbstractListItem newListItem) {
			super.setListItem(newListItem);
			
			String text = ((HeaderListItem)listItem).text;
			TextView textView = (TextView) view;
			textView.setText(text);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(18f);
			// Adds 10 dip of left and top padding, converted to pixels, and none on the right or
			// bottom.
			textView.setPadding((int) MiscUtil.dipsToPixels(view.getContext(), 10), (int) MiscUtil.dipsToPixels(view.getContext(), 10), 0, 0);
		}

	}
	
	
	
	private List<Stream> streams = null; 
	
	public void update() {
		// Clears the expanded stream so no row stays expanded after the items are rebuilt.
		expandedStreamIdent = null;
		
		// A null list is treated as empty, which yields zero items.
		if (streams == null) streams = new ArrayList<Stream>();
		
		// Each stream gets one item, in list order; a stream listed twice gets two rows.
		List<AbstractStreamListAdapter.AbstractListItem> listItems = new ArrayList<AbstractListItem>(streams.size());
		for (Stream stream : streams) {
			ListItem listItem = new ListItem(this, stream);
			listItems.add(listItem);
		}
		
		this.listItems = listItems;
		
		// The superclass update runs only after listItems has been replaced, so it sees the new
		// items.
		super.update();
	}
}
