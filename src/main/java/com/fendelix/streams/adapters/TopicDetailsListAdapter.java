/*
 * Lists a topic's streams in up to three sections: streams of type "tag" under the curated header,
 * social streams, and streams of type "feed". Each section makes its own pass over the input and
 * adds its header only when the first matching stream is found, so empty sections get no header. A
 * stream that matches more than one test appears in each of those sections. Headers are drawn as
 * plain TextViews, and stream rows use the complex stream row, with a title, an expand button, an
 * add toggle and either an expanded layout or a description.
 */
package com.fendelix.streams.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailsListAdapter extends AbstractStreamListAdapter {
	
	public TopicDetailsListAdapter(AbstractBaseActivity activity) {
		super(activity);
	}
	
	/**
	 * A null list is treated as empty, so the adapter ends up with no items rather than failing.
	 */
	public void update(List<Stream> streams) {		
		List<AbstractListItem> listItems;
        if(streams != null) {
        	listItems = new ArrayList<AbstractListItem>(streams.size());
        }
        else {
        	streams = new ArrayList<Stream>();
        	listItems = new ArrayList<AbstractListItem>();
        }
        
        // Reset before each pass so each header is added at most once, just before its first
        // stream. For [feed A, tag B, feed C] with no social streams, the result is: curated
        // header, B, feed header, A, C.
        boolean streamsFound = false;
        
        //Add all curated streams
        for(Stream stream : streams) {
            if(!stream.type.equals("tag")) {
                continue;
            }
            
            if(streamsFound == false) {
            	streamsFound = true;
            	HeaderListItem header = new HeaderListItem(this, activity.getString(R.string.stream_name_curated_fendelix));
            	listItems.add(header);
            }
        	
            ListItem listItem = new ListItem(this, stream);
            listItems.add(listItem);
        }
        
        streamsFound = false;
        
        //Add all social streams
        for(Stream stream : streams) {
            if(!stream.isSocial()) {
                continue;
            }
            
            if(streamsFound == false) {
            	streamsFound = true;
            	HeaderListItem header = new HeaderListItem(this, "Social streams");
            	listItems.add(header);
            }
        	
            ListItem listItem = new ListItem(this, stream);
            listItems.add(listItem);
        }

        streamsFound = false;
        
        //Add all feed streams
        for(Stream stream : streams) {
            if(!stream.type.equals("feed")) {
                continue;
            }
            
            
            if(streamsFound == false) {
            	streamsFound = true;
            	HeaderListItem header = new HeaderListItem(this, activity.getString(R.string.feededit_title));
            	listItems.add(header);
            }
        	
            ListItem listItem = new ListItem(this, stream);
            listItems.add(listItem);
        }
        
        this.listItems = listItems;
        super.update();
	}
	
	/**
	 * Holds only the section title. Its wrapper draws the title as text.
	 */
	private class HeaderListItem extends AbstractListItem {
		TopicDetailsListAdapter adapter;
		String text;
		
		public HeaderListItem(TopicDetailsListAdapter adapter, String text) {
			this.adapter = adapter;
			this.text = text;
		}

		@Override
		public HeaderViewWrapper getViewWrapper() {
			return new HeaderViewWrapper(this.adapter);
		}
	}
	
	public class HeaderViewWrapper extends AbstractListViewWrapper {
		public HeaderViewWrapper(TopicDetailsListAdapter adapter) {
			super(adapter);
		}

		@Override
		public View inflate() {
			// A bare TextView; the look is applied on each bind in setListItem.
			this.view = new TextView(this.adapter.activity);
			return this.view;
		}
		
		@Override
		public void setListItem(AbstractListItem listItem) {
			super.setListItem(listItem);
			
			String text = ((HeaderListItem)this.listItem).text;
			
			TextView textView = (TextView)this.view;
			textView.setText(text);
			// Opaque white text at size 18 in the default sp unit.
			textView.setTextColor(0xFFFFFFFF);
			textView.setTextSize(18);

			// 10 dip is converted to pixels for the current screen and used as left and top
			// padding only.
			int pad = (int)MiscUtil.dipsToPixels(this.view.getContext(), 10);
			textView.setPadding(pad, pad, 0, 0);
		}
	}

	private class ListItem extends AbstractListItem {
		TopicDetailsListAdapter adapter;
		Stream stream;
		
		public ListItem(TopicDetailsListAdapter adapter, Stream stream) {
			this.adapter = adapter;
			this.stream = stream;
		}

		@Override
		public ListViewWrapper getViewWrapper() {
			return new ListViewWrapper(this.adapter);
		}
	}
	
	public class ListViewWrapper extends AbstractComplexStreamViewWrapper {
		public ListViewWrapper(TopicDetailsListAdapter adapter) {
			super(adapter);
		}
		
		@Override
		public View inflate() {
			this.view = this.inflateStreamListRow();
			
			this.layoutStreamListContent(this.view, 10, false);
			// Settings.lightTablet chooses a different set of values for layoutStreamList.
			if(Settings.lightTablet) {
				this.layoutStreamList(this.view, 0, 12, 12, true);
			}
			else {
				this.layoutStreamList(this.view, 0, 5, 10, true);
			}
			
			return this.view;
		}
		
		@Override
		public void setListItem(AbstractListItem listItem) {
			super.setListItem(listItem);
			
			final com.fendelix.streams.model.Stream stream = ((ListItem)this.listItem).stream;
			
			TextView titleTextView = (TextView)this.view.findViewById(R.id.streamlist_title);
            ImageButton actionButton = (ImageButton)this.view.findViewById(R.id.streamlist_edit);
            TextView descriptionTextView = (TextView)this.view.findViewById(R.id.streamlist_description_title);
            ImageView addStreamButton = (ImageView)this.view.findViewById(R.id.streamlist_add_button);
            
            //Set title text
            String titleText = stream.getVisibleTitle(TopicDetailsListAdapter.this.activity);
            String rightSide = titleText;
            
            // Only feed and tag streams get an expand button wired to the stream. Other types get
            // a title laid out without it and a null expand target.
            if(!(stream.type.equals("feed") || stream.type.equals("tag"))) {
            	this.layoutStreamListRowTitle(this.view, stream, false, true, false, false);
            	this.setExpandButtonClickable(this.view, null);
            }
            else {
            	this.layoutStreamListRowTitle(this.view, stream, true, true, false, false);
            	this.setExpandButtonClickable(this.view, stream);
            }
            
   		 	// A blank title still shows something: "  " becomes "  -".
   		 	if(rightSide.trim().equals("")) {
   			 	rightSide += "-";
   		 	}
            titleTextView.setText(rightSide);
   		 	// The icon shows whether the application held the stream when the row was bound, and
   		 	// it changes only on a later rebind.
   		 	if(this.adapter.activity.getStreamsApplication().hasStream(stream.getIdentifier())) {
   		 		addStreamButton.setImageResource(R.drawable.ic_add_active);
   		 	}
   		 	else {
   		 		addStreamButton.setImageResource(R.drawable.ic_add_inactive);
   		 	}
   		 	addStreamButton.setScaleType(ImageView.ScaleType.CENTER);
   		 	addStreamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The click passes the stream and true to addRemoveStream, with the activity
					// as context.
					ServiceApiStreams.addRemoveStream(ListViewWrapper.this.adapter.activity, stream, true);
				}
			});
   		 	
            //Unless the stream has an expanded layout, show the plain content row with its description
   		 	if(!this.layoutExpandedStream(this.view, stream)) {
   		 		this.view.findViewById(R.id.streamlist_content_row).setVisibility(View.VISIBLE);
   		 		// A null or empty description hides its view, so recycled rows do not keep the
   		 		// previous stream's text.
   		 		if(stream.getDescription() == null || stream.getDescription().equals("")) {
   		 			descriptionTextView.setVisibility(View.GONE);
   		 		}
   		 		else {
   		 			descriptionTextView.setVisibility(View.VISIBLE);
   		 			descriptionTextView.setText(stream.getDescription());
   		 		}
   		 	}
		}
	}
}
