/*
 * Builds the flat row list behind a ListView that shows a catalogue of streams grouped by
 * category. Each category becomes a spacer, a header, its stream rows and sometimes a load-more
 * row. The categoryFilter field switches between an overview of all categories and a view of a
 * single category. In the overview, large categories are cut short and their header jumps into
 * that category when tapped. The overview scroll position is saved when entering a category and
 * restored on leaving it, and load-more appends fetched streams to the shared categories list
 * before rebuilding the rows.
 */
package com.fendelix.streams.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamCategory;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.service.ServiceApiStreams;

import java.util.ArrayList;
import java.util.List;

public class TopicsListAdapter extends AbstractStreamListAdapter{
	
	/**
	 * Swaps a catalogue stream for the application's own instance when one exists, so rows reflect
	 * the app's subscription state. A feed with id 0 and a URL is looked up by URL, and any other
	 * stream by identifier. A found instance takes the catalogue description; otherwise s is
	 * returned unchanged.
	 */
	private Stream replaceWithExistingStream(Stream s) {
		Stream existingStream = s;
		if (s.type.equals("feed") && s.id == 0 && s.getUrl() != null) {
			existingStream = activity.getStreamsApplication().getStreamByUrl(s.getUrl());
		}
		else{
			existingStream = StreamsApplication.getStream(s.getIdentifier());
		}
		
		// TODO copy over other properties?
		
		if (existingStream != null) {
			existingStream.setDescription(s.getDescription());
			s = existingStream;
		}
		return s;
	}

	
	public TopicsListAdapter(AbstractBaseActivity activity, ListView listView) {
		super(activity);
		this.listView = listView;
	}
	

	String categoryFilter = null;
	int scrollPosInOverView = 0;
	ListView listView;
	
	public void setCategoryFilter(String category){
		
		// The scroll position is saved only when going from the overview to a category, so moving
		// between categories keeps the overview position.
		if(categoryFilter == null && category!=null){
			scrollPosInOverView = listView.getFirstVisiblePosition();
		}
		
		categoryFilter = category;
		update();
		
		if(listView!=null){
			// Returning to the overview (null) restores the saved position, while entering a
			// category starts at the top.
			listView.setSelectionFromTop(category == null ? scrollPosInOverView : 0, 0);
		}
	}
	public String getCategoryFilter(){
		return categoryFilter;
	}

	List<StreamCategory> categories = null;;
	
	public void update(List<StreamCategory> categories){
		// A null argument becomes an empty list, so update() takes the categories branch and
		// produces no rows.
		this.categories =  categories == null ? new ArrayList<StreamCategory>() : categories;
		update();
	}
	
	
	@Override
	public void update(){

		List<AbstractListItem> listItems = new ArrayList<AbstractListItem>(5);

		if(categories!=null){
			int categoryCount = 0;
			
			for(StreamCategory cat : categories){
				
				// With a filter set, every category except the one with the matching name is
				// skipped.
				if(categoryFilter!=null && ! cat.name.equals(categoryFilter)) continue;
				
				final SpacerListItem lSpacerListItem = new SpacerListItem(this, 5);
				listItems.add(lSpacerListItem);
				
				// if we're in full list mode and this category has results..
				boolean limitCategory = 
						(categories.size() > 3 ? 
							(categoryFilter == null && cat.streams.size() > 3) 
								: 
							(categoryFilter == null && cat.streams.size() > 10 && categoryCount < (categories.size()-1) ));
				
				
				// limitCategory applies only in the overview. With more than 3 categories, any
				// category over 3 streams is cut. With 3 or fewer, only categories over 10 streams
				// that are not the last are cut. For example, two categories of 12 streams each:
				// the first is cut and the second is shown in full.
				final CategoryHeaderListItem lHeaderListItem = new CategoryHeaderListItem(this, cat.name, cat.streams.size());
				if (limitCategory) {
					lHeaderListItem.jumpToCategoryOnClick = cat.name;
					
					// At 25 or more streams the header count gets a "+" suffix.
					if (cat.streams.size() >= 25) {
						lHeaderListItem.hasEvenMore = true;
					}
				}
				
				listItems.add(lHeaderListItem);

				int i = 0;
				for(Stream s : cat.streams){
					
					Stream existingStream = replaceWithExistingStream(s);
					final StreamListItem lStreamListItem = new StreamListItem(this, existingStream);
					listItems.add(lStreamListItem);
					
					++i;
					// i counts rows already added, so a cut category shows exactly two streams.
					if (limitCategory && i > 1) break;
				}

				// Load-more appears only for a category shown in full with at least 25 streams and
				// a positive id. Its offset is the current stream count, so 25 streams request
				// from offset 25.
				if (!limitCategory && i >= 25 && cat.id > 0) {
					LoadMoreListItem lLoadMoreListItem = new LoadMoreListItem(this, cat.id, cat.streams.size(), cat.language, cat.country);
					listItems.add(lLoadMoreListItem);
				}
				
				++categoryCount;
			}


			// The base adapter receives the new rows in both branches; without categories the list
			// is simply emptied.
			this.listItems = listItems;
			super.update();
			
		}else{
			this.listItems = listItems;
			super.update();
		}
	}
	
	/**
	 * Header row for a category. Tapping it narrows the list to that category when
	 * jumpToCategoryOnClick is set. headerIcon is 0 unless assigned elsewhere, which hides the
	 * image.
	 */
	public class CategoryHeaderListItem extends AbstractListItem {
		TopicsListAdapter adapter;
		public int headerIcon = 0;
		public int resultCount = 0;
		public boolean additionalResults = false;
		public int maxVisibleItems = 0;
		public String jumpToCategoryOnClick = null;
		public boolean hasEvenMore = false;
		String text;

		public CategoryHeaderListItem(TopicsListAdapter adapter, String text, int count){
			this.adapter = adapter;
			this.text = text;
			this.resultCount = count;
		}
		
		@Override
		public AbstractListViewWrapper getViewWrapper() {
			return new AbstractListViewWrapper(adapter) {
				@Override
				public View inflate() {
					view = activity.getLayoutInflater().inflate(R.layout.listitem_search_header, null, false);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem newListItem) {
					super.setListItem(newListItem);
					
					// Values are read from listItem after super.setListItem, since the wrapper's
					// view can be bound to different items.
					String text = ((CategoryHeaderListItem) listItem).text;
					String jumpToCategoryOnClick = ((CategoryHeaderListItem) listItem).jumpToCategoryOnClick;
					int headerIcon = ((CategoryHeaderListItem) listItem).headerIcon;
					boolean hasEvenMore = ((CategoryHeaderListItem) listItem).hasEvenMore;
					int resultCount = ((CategoryHeaderListItem) listItem).resultCount;

					TextView headerText = (TextView) view.findViewById(R.id.listitem_expandable_header_text);
					ImageView headerTextArrow = (ImageView) view.findViewById(R.id.listitem_expandable_header_arrow);
					ImageView headerImage = (ImageView) view.findViewById(R.id.listitem_expandable_header_image);
					View seperator = view.findViewById(R.id.listitem_search_header_seperator);

					seperator.setBackgroundColor(activity.getResources().getColor(R.color.seperator_line));
					headerText.setText(text.toUpperCase());
					headerText.setTextColor(Color.WHITE);
					
					if (Settings.lightTablet) {
						headerText.setTextSize(21);
					}else {
						headerText.setTextSize(18);
					}
					
					
					TextView button = (TextView) view.findViewById(R.id.listitem_expandable_header_button);
					
					if (jumpToCategoryOnClick == null) {
						button.setText("");
						headerTextArrow.setVisibility(View.GONE);
					}else{
						// A jump target with a count of 0 shows neither the count nor the arrow.
						if (resultCount == 0) {
							headerTextArrow.setVisibility(View.GONE);
							button.setText("");
						}
						else {
							headerTextArrow.setVisibility(View.VISIBLE);
							// Shows the count plus an optional "+", e.g. 30 with hasEvenMore gives
							// "30+".
							button.setText(new StringBuilder("$1".replace("$1",resultCount + (hasEvenMore ? "+": "")))+"");
						}
					}
					
					if (headerIcon == 0) {
						headerImage.setVisibility(View.GONE);
					}else{
						headerImage.setVisibility(View.VISIBLE);
						headerImage.setImageResource(headerIcon);
					}
					
					
				}
			};
		}
		
		@Override
		public void onClick(View v) {
			if (jumpToCategoryOnClick != null) {
				setCategoryFilter(jumpToCategoryOnClick);
			}
		}
	}

	
	
	// Shows a button that,when pressed, loads all additional items from a category.
	public class LoadMoreListItem extends TextListItem {
		
		
		long categoryId;
		int offset;
		String country;
		String language;

		public LoadMoreListItem(AbstractStreamListAdapter adapter, long categoryId, int offset, String language, String country) {
			super(adapter, activity.getString(R.string.search_load_more));
			this.categoryId = categoryId;
			this.offset = offset;
			this.country = country;
			this.language = language;
			textSize = 18.0f;
			bold = true;
			paddingTopBottom = 15;
			paddingLeftRight = 10;
			isClickable = true;
		}

		@Override
		public void onClick(View v) {
			// A category without a server id (0) cannot be fetched, so the click is ignored.
			if(categoryId==0) return;

			// The label switches to "loading" until the response arrives; the notifyDataSetChanged
			// at the end redraws it.
			text = activity.getString(R.string.loading);


			ServiceApiStreamStore.getMoreFromCategory(activity.getServiceApi(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A response succeeds when arg1 is 0 and obj holds categories. The streams for
					// this categoryId are appended to the matching entry in categories, and
					// update() rebuilds all rows, which can produce a new load-more row with a
					// larger offset. If nothing matched, the row is only redrawn.
					boolean done = false;

					if (msg.arg1 == 0 && msg.obj != null) {

						text = activity.getString(R.string.search_load_more);

						List<StreamCategory> newCategories = (ArrayList<StreamCategory>) msg.obj;
						List<Stream> streams = null;

						for (int i = 0; i < newCategories.size(); i++) {
							if (newCategories.get(i).id == categoryId) streams = newCategories.get(i).streams;
						}

						if (categories != null && streams != null) {

							for (int i = 0; i < categories.size(); i++) {
								if (categories.get(i).id == categoryId) {
									categories.get(i).streams.addAll(streams);

									update();

									done = true;
								}
							}
						}
					}

					if (!done) adapter.notifyDataSetChanged();
				}
			}.obtainMessage(), categoryId, offset, language, country);

			// refresh so the "loading" text is shown
			adapter.notifyDataSetChanged();
		}
	}
	
	public class StreamListItem extends AbstractSimpleStreamListItem {
		
		public StreamListItem(AbstractStreamListAdapter adapter, Stream stream){
			super(adapter, stream);
		}
		
		@Override
		public AbstractListViewWrapper getViewWrapper(){
			return new StreamListItemViewWrapper(adapter);
		}
		
		
		@Override
		public void onClick(View v) {
			// The analytics event is sent only when the app already holds the stream at the time
			// of the click, before addRemoveStream runs.
			if (activity.getStreamsApplication().hasStream(stream.getIdentifier())) {
				ServiceApiAnalytics.googleTrackEvent("add stream", "categories", stream.getIdentifier(), 1);
			}
			
			ServiceApiStreams.addRemoveStream(activity, stream, true);
		}

		@Override
		public boolean onLongClick(View v) {
			// A long click opens the preview screen with request code 100.
			final Intent i = StreamPreviewActivity.createIntent(activity, stream);
			activity.startActivityForResult(i, 100);
			return true;
		}
	}
	
	 
	
	public class StreamListItemViewWrapper extends AbstractSimpleStreamViewWrapper {
		int position = 0;
		Stream stream = null;

		public StreamListItemViewWrapper(AbstractStreamListAdapter adapter) {
			super(adapter);
		}
		
		@Override
		public View inflate() {
			View newView = super.inflate();
			view = newView;
			
			setContentHeight(true);
			
			return newView;
		}
		
		@Override
		public void setListItem(AbstractListItem newListItem, int newPosition) {
			super.setListItem(newListItem, position);

			// position is updated only after the base class has been bound.
			position = newPosition;
			
			stream = ((StreamListItem)listItem).stream;
		
			
			showColorCode(stream);

			titleTextView.setText(stream.getVisibleTitle(activity));
			
			showDescription(stream);
			
			// The tick icon is always shown: the selected drawable when the app holds the stream,
			// otherwise the add drawable.
			tickIconView.setVisibility(View.VISIBLE);
			if (activity.getStreamsApplication().hasStream(stream.getIdentifier())) {
				tickIconView.setImageResource(R.drawable.boarding_selected);
			}else {
				tickIconView.setImageResource(R.drawable.ic_add);
			}
			
		}

	}
	
}
