/*
 * Turns a list of item objects into Android list rows, where each item supplies a view wrapper
 * that inflates its row and later binds data to it. Each item class gets a view type in
 * calculateTypeCount, which update() runs before notifying the list. getView reuses a recycled row
 * only when its tagged wrapper holds an item of the same type. The expanded-stream fields are
 * shared by all wrappers: the expand button toggles the identifier and notifies, and
 * layoutExpandedStream then embeds one live stream view under the matching row while rows are
 * bound.
 */
package com.fendelix.streams.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.ActionBarSpacer;
import com.fendelix.streams.widgets.Spinner;
import com.fendelix.streams.widgets.StreamLoadingSpinner;
import com.fendelix.streams.widgets.StreamView;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base Adapter for all lists of streams
 */
public abstract class AbstractStreamListAdapter extends BaseAdapter {

	protected AbstractBaseActivity activity;

	/**
	 * Rows in display order. Subclasses fill this, and update() must run after any change so that
	 * new item classes get a view type before getItemViewType looks them up.
	 */
	protected List<AbstractStreamListAdapter.AbstractListItem> listItems = new ArrayList<AbstractStreamListAdapter.AbstractListItem>();

	/**
	 * Number of registered item classes plus one, with a minimum of two. Starts at 1 until the
	 * first calculateTypeCount.
	 */
	private int typeCount = 1;

	/**
	 * Created on the first expansion and then shared by every expanded stream view this adapter
	 * builds.
	 */
	private CardCache cardCache = null;

	/**
	 * Identifier-with-search-term of the one stream currently expanded, or null when none is. The
	 * same stream under another search term counts as a different row.
	 */
	String expandedStreamIdent = null;

	/**
	 * The single embedded stream view for the expanded row. Setting it to null makes the next bind
	 * build a fresh one.
	 */
	StreamView expandedStreamView = null;

	/**
	 * Optional hook that swaps in a different stream when a row is expanded. When null, a plain
	 * copy built from id, type and title is used.
	 */
	private StreamReplaceInterface streamReplacer = null;

	/**
	 * Maps an item class's hashCode to a view type index, assigned in first-seen order. Entries
	 * are never removed, so an index stays the same across later updates.
	 */
	Map<Integer, Integer> viewTypes = new HashMap<Integer, Integer>();

	public AbstractStreamListAdapter(AbstractBaseActivity activity) {
		this.activity = activity;
	}

	public void setStreamReplacer(StreamReplaceInterface streamReplacer) {
		this.streamReplacer = streamReplacer;
	}

	public void update() {
		calculateTypeCount();
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return typeCount;
	}

	/**
	 * Example: items Text, Header, Text on an empty map register Text→0 and Header→1, giving
	 * typeCount max(1,2)+1 = 3. An empty list with an empty map gives max(1,0)+1 = 2.
	 */
	protected void calculateTypeCount() {
		for (AbstractListItem item : listItems) {
			if (!viewTypes.containsKey(item.getClass().hashCode())) {
				viewTypes.put(item.getClass().hashCode(), viewTypes.size());
			}
		}
		typeCount = Math.max(1, viewTypes.size()) + 1;
	}

	public AbstractListItem getListItem(int index) {
		return listItems.get(index);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public AbstractListItem getItem(int position) {
		return getListItem(position);
	}

	@Override
	public int getItemViewType(int position) {
		// The index comes from the class-hash map. It is only present for item classes that were
		// in listItems at the last calculateTypeCount.
		int retVal = viewTypes.get(getItem(position).getClass().hashCode());

		return retVal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AbstractListItem listItem = getListItem(position);
		View view = convertView;

		AbstractListViewWrapper wrapper;

		// A new wrapper is built when there is no recycled view, no registered types, the recycled
		// wrapper has no item, or that item's class maps to a different type than this position.
		// This cast assumes every row the adapter handed out carries an AbstractListViewWrapper
		// tag.
		if (view == null || viewTypes.size() == 0 || ((AbstractListViewWrapper) view.getTag()).getListItem() == null
				|| viewTypes.get(((AbstractListViewWrapper) view.getTag()).getListItem().getClass().hashCode()) != getItemViewType(position)) {
			wrapper = listItem.getViewWrapper();
			view = wrapper.inflate();
			view.setTag(wrapper);
		} else {
			wrapper = (AbstractListViewWrapper) view.getTag();
		}

		// Binding runs for both new and reused wrappers, so setListItem must fully reset any view
		// state a previous item may have left behind.
		wrapper.setListItem(listItem, position);

		return view;
	}

	/**
	 * Only the identifier is cleared and the view object is kept. On the rebind triggered by
	 * update(), no row matches any more, so layoutExpandedStream takes its collapsed branch.
	 */
	public void hideExpandedStream() {
		if (expandedStreamView != null) {
			expandedStreamIdent = null;
			update();
		}
	}

	/**
	 * Returns false only when there is no item. Otherwise the item's assigned listener runs first,
	 * then its own onClick override, and the click counts as handled.
	 */
	public boolean onItemClicked(int position, View view) {
		AbstractListItem listItem = getItem(position);
		if (listItem == null) {
			return false;
		}

		if (listItem.onClickListener != null) {
			listItem.onClickListener.onClick(view);
		}

		getItem(position).onClick(view);
		return true;
	}

	/**
	 * The item's onLongClick result decides whether the long press is consumed; the base item
	 * never consumes it.
	 */
	public boolean onItemLongClicked(int position, View view) {
		AbstractListItem listItem = getItem(position);
		if (listItem == null) {
			return false;
		}

		if (listItem.onLongClick(view)) {
			return true;
		}

		return false;
	}

	/**
	 * Both listeners fetch the adapter from the ListView on each event and cast it to this class,
	 * so the ListView must hold an AbstractStreamListAdapter when events fire.
	 */
	public void registerItemClickListeners(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				((AbstractStreamListAdapter) listView.getAdapter()).onItemClicked(position, view);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
				return ((AbstractStreamListAdapter) listView.getAdapter()).onItemLongClicked(position, view);
			}
		});
	}

	/**
	 * Maps a row's stream to the stream that is shown when that row is expanded.
	 */
	public interface StreamReplaceInterface {
		public Stream replaceStream(Stream c);
	}

	/**
	 * Model for one row. The padding values are in dp and are applied through applyPadding.
	 * onClickListener and isClickable decide whether a TextListItem row gets a button background.
	 */
	public abstract class AbstractListItem {
		public int paddingLeftRight = 0;
		public int paddingTopBottom = 0;
		public boolean centerHorizontal = false;
		public View.OnClickListener onClickListener = null;
		public boolean isClickable = false;

		/**
		 * Returns null by default. Any item placed in the list must override this, because getView
		 * calls inflate() on the result.
		 */
		public AbstractListViewWrapper getViewWrapper() {
			return null;
		}

		public boolean onLongClick(View view) {
			return false;
		}

		public void onClick(View view) {
		}

	}

	/**
	 * Owns one inflated row view and the item currently bound to it. It is stored as the view's
	 * tag so that getView can recycle it.
	 */
	public abstract class AbstractListViewWrapper {

		protected View view;
		protected AbstractListItem listItem;
		AbstractStreamListAdapter adapter;

		public AbstractListViewWrapper(AbstractStreamListAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Overrides must assign the view field as well as return it, because the setListItem
		 * overrides work through the field.
		 */
		public View inflate() {
			return null;
		}

		public void setListItem(AbstractListItem li) {
			listItem = li;
		}

		/**
		 * getView always calls this overload. The base version ignores the position and delegates
		 * to the one-argument version that subclasses override.
		 */
		public void setListItem(AbstractListItem li, int position) {
			setListItem(li);
		}

		public AbstractListItem getListItem() {
			return listItem;
		}

		/**
		 * Converts both dp values to pixels. The same horizontal value goes to the left and right
		 * sides, and the same vertical value to the top and bottom.
		 */
		protected void applyPadding(View streamView_, int uiPaddingTopBottom, int uiPaddingLeftRight) {
			int uiPaddingStreamTopBottom = (int) MiscUtil.dipsToPixels(streamView_.getContext(), uiPaddingTopBottom);
			int uiPaddingStreamLeftRight = (int) MiscUtil.dipsToPixels(streamView_.getContext(), uiPaddingLeftRight);
			streamView_.setPadding(uiPaddingStreamLeftRight, uiPaddingStreamTopBottom, uiPaddingStreamLeftRight,
					uiPaddingStreamTopBottom);
		}
	}

	/**
	 * Helpers for rows built from the listitem_stream layout: title bar styling, outer padding,
	 * content padding and inline expansion.
	 */
	public abstract class AbstractComplexStreamViewWrapper extends AbstractStreamListAdapter.AbstractListViewWrapper {

		ImageView checkBoxImage;

		public AbstractComplexStreamViewWrapper(AbstractStreamListAdapter adapter) {
			super(adapter);
			this.adapter = adapter;
		}

		protected View inflateStreamListRow() {
			View streamView = activity.getLayoutInflater().inflate(R.layout.listitem_stream, null, false);
			return streamView;
		}

		/**
		 * Colours the title background, triangle and text from the stream's title colour. Each
		 * optional button is shown or set to GONE according to its flag.
		 */
		protected void layoutStreamListRowTitle(View streamView, Stream stream, boolean showExpandButton, boolean showAddButton, boolean showCheckBox, boolean showArrowButton) {
			View streamListTitleRow = streamView.findViewById(R.id.streamlist_title_row);

			View streamTitleBackground = streamView.findViewById(R.id.streamlist_title_background);

			int color = stream.getPrefsTitleColor();
			streamTitleBackground.setBackgroundDrawable(UiUtil.createStreamHeaderDrawable(color, stream));

			UiUtil.colorizeStreamTitleImage(streamListTitleRow, color, R.id.streamlist_triangle);
			TextView streamListTitle = (TextView) streamView.findViewById(R.id.streamlist_title);
			streamListTitle.setTextColor(UiUtil.getColorForStreamTitleText(color));

			// On tablets the title frame is fixed at 32 dp; for example, a density of 2 gives 64
			// px.
			if (Settings.tablet) {
				((RelativeLayout) streamView.findViewById(R.id.streamlist_title_frame)).getLayoutParams().height = (int) (32.0 * Settings.resDensity);
			}

			if (showExpandButton) {
				streamListTitleRow.findViewById(R.id.streamlist_expand_button).setVisibility(View.VISIBLE);
				UiUtil.colorizeStreamTitleImage(streamListTitleRow, color, R.id.streamlist_expand_button);
			} else {
				streamListTitleRow.findViewById(R.id.streamlist_expand_button).setVisibility(View.GONE);
			}

			if (showAddButton) {
				streamListTitleRow.findViewById(R.id.streamlist_add_button).setVisibility(View.VISIBLE);
			} else {
				streamListTitleRow.findViewById(R.id.streamlist_add_button).setVisibility(View.GONE);
			}

			streamListTitleRow.findViewById(R.id.streamlist_checkbox).setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
			// The checkbox wrapper stays visible whenever either the checkbox or the add button is
			// shown.
			streamListTitleRow.findViewById(R.id.streamlist_checkbox_wrapper).setVisibility((showCheckBox || showAddButton) ? View.VISIBLE : View.GONE);

			streamListTitleRow.findViewById(R.id.streamlist_edit).setVisibility(showArrowButton ? View.VISIBLE : View.GONE);
		}

		/**
		 * Converts the three dp paddings to pixels. The add-button variant moves the right inset
		 * off the main container and onto the inner parts instead.
		 */
		protected void layoutStreamList(View streamListView, int uiPaddingStreamLeftRightDp, int uiPaddingStreamTopDp, int uiPaddingStreamBottomDp, boolean layoutAddButtonListHack) {
			int uiPaddingStreamTop = (int) MiscUtil.dipsToPixels(streamListView.getContext(), uiPaddingStreamTopDp);
			int uiPaddingStreamBottom = (int) MiscUtil.dipsToPixels(streamListView.getContext(), uiPaddingStreamBottomDp);
			int uiPaddingStreamLeftRight = (int) MiscUtil.dipsToPixels(streamListView.getContext(), uiPaddingStreamLeftRightDp);

			if (layoutAddButtonListHack) {
				// Right padding is zero here. The same right inset is reapplied below as right
				// margins on the holder, content row and title background, and as extra right
				// padding on the add button (that inset plus 2 dp).
				streamListView.findViewById(R.id.streamlist_main).setPadding(uiPaddingStreamLeftRight, uiPaddingStreamTop, 0, uiPaddingStreamBottom);
				((LinearLayout.LayoutParams) ((LinearLayout) streamListView.findViewById(R.id.streamlist_streamview_holder)).getLayoutParams()).rightMargin = uiPaddingStreamLeftRight;
				((LinearLayout.LayoutParams) ((LinearLayout) streamListView.findViewById(R.id.streamlist_content_row)).getLayoutParams()).rightMargin = uiPaddingStreamLeftRight;
				((RelativeLayout.LayoutParams) streamListView.findViewById(R.id.streamlist_title_background).getLayoutParams()).rightMargin = uiPaddingStreamLeftRight;
				streamListView.findViewById(R.id.streamlist_add_button).setPadding(0, 0, (int) MiscUtil.dipsToPixels(streamListView.getContext(), 2) + uiPaddingStreamLeftRight, 0);
				((ImageView) streamListView.findViewById(R.id.streamlist_add_button)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {

				streamListView.findViewById(R.id.streamlist_main).setPadding(uiPaddingStreamLeftRight, uiPaddingStreamTop, uiPaddingStreamLeftRight, uiPaddingStreamBottom);
			}

		}

		protected void layoutStreamListContent(View streamView, int uiPaddingStreamDp, boolean showGrabber) {
			int uiPaddingStream = (int) MiscUtil.dipsToPixels(streamView.getContext(), uiPaddingStreamDp);
			// The same pixel padding is applied on all four sides of the description box.
			streamView.findViewById(R.id.streamlist_description_box).setPadding(uiPaddingStream, uiPaddingStream, uiPaddingStream, uiPaddingStream);
			streamView.findViewById(R.id.streamlist_move_anchor).setVisibility(showGrabber ? View.VISIBLE : View.GONE);
		}

		/**
		 * With a null stream the listener is removed. Otherwise the button toggles the shared
		 * expansion state and asks the adapter to rebind.
		 */
		protected void setExpandButtonClickable(View streamView, Stream stream) {
			ImageView expandButton = (ImageView) streamView.findViewById(R.id.streamlist_expand_button);
			View.OnClickListener expandOnClickListener = null;
			if (stream != null) {
				expandOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both branches clear expandedStreamView. Without that, a row would reuse
						// the view built for the previously expanded stream.
						if (expandedStreamIdent != null && expandedStreamIdent.equals(stream.getIdentifierWithSearchTerm())) {
							// collapse
							expandedStreamView = null;
							expandedStreamIdent = null;
							AbstractComplexStreamViewWrapper.this.adapter.notifyDataSetChanged();
						} else {
							// expand
							expandedStreamView = null;
							expandedStreamIdent = stream.getIdentifierWithSearchTerm();
							AbstractComplexStreamViewWrapper.this.adapter.notifyDataSetChanged();
						}
					}
				};
			}
			expandButton.setOnClickListener(expandOnClickListener);
		}

		/**
		 * Returns true when this row's stream is the expanded one. In that case it fills the
		 * holder with the shared stream view; otherwise it empties and hides the holder.
		 */
		protected boolean layoutExpandedStream(View streamView, Stream stream) {
			ImageView expandButton = (ImageView) streamView.findViewById(R.id.streamlist_expand_button);
			LinearLayout streamViewHolder = (LinearLayout) streamView.findViewById(R.id.streamlist_streamview_holder);
			StreamLoadingSpinner streamLoadingSpinner = (StreamLoadingSpinner) streamView.findViewById(R.id.streamlist_loading_spinner);

			boolean expanded = false;
			if (expandedStreamIdent != null && expandedStreamIdent.equals(stream.getIdentifierWithSearchTerm())) {
				expanded = true;

				// With a replacer, a copy of the replaced stream is shown. Without one, a minimal
				// stream is built. In both cases the feeds come from replacedStream, which is the
				// original stream when there is no replacer.
				Stream replacedStream = stream;
				Stream fileStream;
				if (streamReplacer != null) {
					replacedStream = streamReplacer.replaceStream(stream);
					fileStream = new Stream(replacedStream);
				} else {
					fileStream = new Stream(stream.id, stream.type, stream.getTitle());
				}

				if (Settings.tablet) {
					// On tablets the copy's card size is overridden to 100 before its card height
					// is measured below.
					fileStream.setPrefsCardSize(100);
				}

				fileStream.set("feeds", replacedStream.get("feeds"));

				streamLoadingSpinner.setVisibility(View.GONE);
				// The spinner is bound to the displayed copy's identifier but starts hidden.
				streamLoadingSpinner.init(activity, fileStream.getIdentifier());

				// The provider builds the view only once per expansion; later binds of the same
				// expanded row reuse it.
				if (expandedStreamView == null) {
					// root stream view does not exist => create it
					if (cardCache == null) {
						cardCache = new CardCache();
					}
					expandedStreamView = Providers.getProvider(fileStream.type).getStreamView(activity, fileStream, cardCache, streamViewHolder, streamViewHolder, 0, true);

					// if stream is not downloaded/cached yet: kick off download
					if (!activity.getStreamsApplication().hasStream(fileStream.getIdentifier())) {
						ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), fileStream, false, true);
					}
				}

				streamViewHolder.setVisibility(View.VISIBLE);
				UiUtil.setStreamBackground(streamViewHolder);

				// Holder height is card height plus 3 dp plus the top and bottom card margins. For
				// example, at density 2 the fixed part adds 6 px.
				streamViewHolder.getLayoutParams().height = fileStream.getCardHeight(true) + (int) (3.0 * Settings.resDensity) + fileStream.getCardMarginTop(true) + fileStream.getCardMarginBottom(true);

				streamViewHolder.removeAllViews();
				// A view can have only one parent in Android, so it is detached from whichever row
				// held it before; otherwise addView would throw.
				if (expandedStreamView.getParent() != null) {
					((ViewGroup) expandedStreamView.getParent()).removeAllViews();
				}
				streamViewHolder.addView(expandedStreamView);
				expandButton.setImageResource(R.drawable.ic_up);
				// The content row is hidden while the embedded stream takes its place.
				streamView.findViewById(R.id.streamlist_content_row).setVisibility(View.GONE);

			} else {
				expandButton.setImageResource(R.drawable.ic_down);
				streamViewHolder.setVisibility(View.GONE);
				streamViewHolder.removeAllViews();
				// The spinner is unbound with a null identifier, so a collapsed row no longer
				// tracks any stream.
				streamLoadingSpinner.init(activity, null);
				streamLoadingSpinner.setVisibility(View.GONE);
			}
			return expanded;
		}
	}

	/**
	 * Binds rows built from the listitem_simple_stream layout. inflate() caches the child views in
	 * fields for the show helpers to use.
	 */
	public class AbstractSimpleStreamViewWrapper extends AbstractStreamListAdapter.AbstractListViewWrapper {

		protected TextView titleTextView;
		protected TextView descriptionTextView;
		UrlImageView imageView;
		protected UrlImageView tickIconView;
		protected View colorCodeView;
		LinearLayout content;
		protected CheckBox checkBoxView;

		public AbstractSimpleStreamViewWrapper(AbstractStreamListAdapter adapter) {
			super(adapter);
		}

		@Override
		public View inflate() {
			view = activity.getLayoutInflater().inflate(R.layout.listitem_simple_stream, null, false);

			titleTextView = (TextView) view.findViewById(R.id.listitem_simple_stream_title);
			descriptionTextView = (TextView) view.findViewById(R.id.listitem_simple_stream_description);
			tickIconView = (UrlImageView) view.findViewById(R.id.listitem_simple_stream_tick);
			tickIconView.fixedSizeHack = true;

			imageView = (UrlImageView) view.findViewById(R.id.listitem_simple_stream_image);
			colorCodeView = view.findViewById(R.id.listitem_simple_stream_colorcode);
			content = (LinearLayout) view.findViewById(R.id.listitem_simple_stream_content);
			checkBoxView = (CheckBox) view.findViewById(R.id.listitem_simple_stream_checkbox);

			// Tablets, light tablets and low-density screens (below 0.9) get larger text and a 50
			// dp image.
			if (Settings.lightTablet || Settings.tablet || Settings.resDensity < 0.9) {
				titleTextView.setTextSize(17);
				descriptionTextView.setTextSize(15);
				imageView.getLayoutParams().height = (int) (50.0 * Settings.resDensity);
				imageView.getLayoutParams().width = (int) (50.0 * Settings.resDensity);
			}

			setContentHeight(false);

			return view;
		}

		/**
		 * Four height cases: large with image 72 dp, normal with image 58 dp, large without image
		 * 58 dp, normal without image 48 dp. For example, a normal screen at density 1.5 without
		 * an image gives 72 px.
		 */
		protected void setContentHeight(boolean withImage) {
			if (withImage) {
				if (Settings.lightTablet || Settings.tablet || Settings.resDensity < 0.9) {
					content.getLayoutParams().height = (int) (72.0 * Settings.resDensity);
				} else {
					content.getLayoutParams().height = (int) (58.0 * Settings.resDensity);
				}
			} else {
				if (Settings.lightTablet || Settings.tablet || Settings.resDensity < 0.9) {
					content.getLayoutParams().height = (int) (58.0 * Settings.resDensity);
				} else {
					content.getLayoutParams().height = (int) (48.0 * Settings.resDensity);
				}
			}
		}

		/**
		 * A non-empty description is shown translated. A tag with children instead shows their
		 * titles joined by commas, for example "A, B, C". An empty children list leaves the text
		 * visible but empty, and any other case hides it.
		 */
		protected void showDescription(Stream stream) {
			if (stream.getDescription() != null && !stream.getDescription().equals("")) {
				descriptionTextView.setVisibility(View.VISIBLE);
				descriptionTextView.setText(stream.getTranslatedDescription(activity));
			} else if (stream.isTag() && stream.children != null) {
				descriptionTextView.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < stream.children.size(); i++) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(stream.children.get(i).getTitle());
				}
				descriptionTextView.setText(sb.toString());
			} else {
				descriptionTextView.setVisibility(View.GONE);
			}
		}

		/**
		 * A null stream hides the colour strip. Otherwise the strip is drawn as a header drawable
		 * with the width argument 2.
		 */
		protected void showColorCode(Stream stream) {
			if (stream == null) {
				colorCodeView.setVisibility(View.GONE);
			} else {
				colorCodeView.setVisibility(View.VISIBLE);
				colorCodeView.setBackgroundDrawable(
						UiUtil.createStreamHeaderDrawable(stream.getPrefsTitleColor(), 2, stream));
			}
		}

		protected void showMoveHandler(boolean show) {
			view.findViewById(R.id.listitem_simple_stream_move_anchor).setVisibility(show ? View.VISIBLE : View.GONE);
		}

		protected void showDiveButton(boolean show) {
			view.findViewById(R.id.listitem_simple_stream_dive).setVisibility(show ? View.VISIBLE : View.GONE);
		}

		protected void showCheckBox(boolean show) {
			checkBoxView.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		@Override
		public void setListItem(AbstractListItem li) {
			super.setListItem(li);
		}

	}

	/**
	 * Holds the row's stream. getViewWrapper returns null here, so subclasses must supply a
	 * wrapper before such items are listed.
	 */
	public class AbstractSimpleStreamListItem extends AbstractListItem {
		public Stream stream;
		AbstractStreamListAdapter adapter;

		public AbstractSimpleStreamListItem(AbstractStreamListAdapter adapter, Stream stream) {
			super();
			this.adapter = adapter;
			this.stream = stream;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return null;
		}
	}

	/**
	 * Plain text row. textSize is passed to TextView.setTextSize, so it is in sp, and the default
	 * colour is opaque white.
	 */
	public class TextListItem extends AbstractListItem {
		public String text;
		public float textSize = 10;
		public int textColor = 0xffffffff;
		public boolean bold = false;
		AbstractStreamListAdapter adapter;

		public TextListItem(AbstractStreamListAdapter adapter, String text) {
			super();
			this.adapter = adapter;
			this.text = text;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {

				@Override
				public View inflate() {
					view = new TextView(adapter.activity);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem li) {
					super.setListItem(li);
					// The instanceof guard leaves the view unchanged when an item of another class
					// is bound.
					if (li instanceof TextListItem) {
						TextView v = (TextView) view;
						v.setText(((TextListItem) li).text);
						v.setTextColor(((TextListItem) li).textColor);
						v.setTextSize(((TextListItem) li).textSize);
						v.setTypeface(((TextListItem) li).bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
						applyPadding(view, li.paddingTopBottom, li.paddingLeftRight);

						// The button background is shown only when a listener or isClickable is
						// set. Clearing it otherwise removes a background left on a recycled view.
						if (li.onClickListener == null && !li.isClickable) {
							view.setBackgroundDrawable(null);
						} else {
							view.setBackgroundResource(R.drawable.bar_button);
						}
					}
				}
			};
		}
	}

	/**
	 * Header wrapper that takes a SearchResultsAdapter. It pads 10 dp on the left and top, while
	 * HeaderListItem's own wrapper pads 5 dp on the left.
	 */
	public class HeaderViewWrapper extends AbstractListViewWrapper {

		public HeaderViewWrapper(SearchResultsAdapter searchResultsAdapter) {
			super(searchResultsAdapter);
		}

		@Override
		public View inflate() {
			view = new TextView(adapter.activity);
			return view;
		}

		@Override
		public void setListItem(AbstractListItem li) {
			super.setListItem(li);
			// The cast assumes the bound item is a HeaderListItem; any other item type throws
			// here.
			String text = ((HeaderListItem) li).text;
			TextView v = (TextView) view;
			v.setText(text);
			v.setTextColor(0xffffffff);
			v.setTextSize(18);
			int padding = (int) MiscUtil.dipsToPixels(view.getContext(), 10);
			v.setPadding(padding, padding, 0, 0);
		}
	}

	public class HeaderListItem extends AbstractListItem {
		AbstractStreamListAdapter adapter;
		String text;

		public HeaderListItem(AbstractStreamListAdapter adapter, String text) {
			super();
			this.adapter = adapter;
			this.text = text;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				@Override
				public View inflate() {
					view = new TextView(adapter.activity);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem li) {
					super.setListItem(li);
					String text = ((HeaderListItem) li).text;
					TextView v = (TextView) view;
					v.setText(text);
					v.setTextColor(0xffffffff);
					v.setTextSize(18);
					int padding = (int) MiscUtil.dipsToPixels(view.getContext(), 5);
					v.setPadding(padding, (int) MiscUtil.dipsToPixels(view.getContext(), 10), 0, 0);
				}
			};
		}
	}

	/**
	 * Row holding an ActionBarSpacer; binding only records the item.
	 */
	public class ActionBarSpacerListItem extends AbstractListItem {
		AbstractStreamListAdapter adapter;

		public ActionBarSpacerListItem(AbstractStreamListAdapter adapter) {
			super();
			this.adapter = adapter;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				@Override
				public View inflate() {
					view = new ActionBarSpacer(adapter.activity);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem li) {
					super.setListItem(li);
				}
			};
		}
	}

	/**
	 * Waiting row that switches its spinner on and sets the light-grey label on every bind.
	 */
	public class SpinnerListItem extends AbstractListItem {
		String text;
		AbstractStreamListAdapter adapter;

		public SpinnerListItem(AbstractStreamListAdapter adapter, String text) {
			super();
			this.adapter = adapter;
			this.text = text;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				@Override
				public View inflate() {
					view = activity.getLayoutInflater().inflate(R.layout.waiting_spinner, null, false);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem li) {
					super.setListItem(li);
					if (li instanceof SpinnerListItem) {
						Spinner spinner = (Spinner) view.findViewById(R.id.waiting_spinner);
                        spinner.setSpinning(true);
                        TextView waitingSpinnerText = (TextView) view.findViewById(R.id.waiting_spinner_text);
                        waitingSpinnerText.setText(((SpinnerListItem) li).text);
						waitingSpinnerText.setTextColor(0xffeeeeee);
					}
				}
			};
		}
	}

	/**
	 * Blank row whose height is given in dp.
	 */
	public class SpacerListItem extends AbstractListItem {

		protected int height = 0;
		AbstractStreamListAdapter adapter;

		public SpacerListItem(AbstractStreamListAdapter adapter, int height) {
			super();
			this.height = height;
			this.adapter = adapter;
		}

		@Override
		public AbstractStreamListAdapter.AbstractListViewWrapper getViewWrapper() {
			return new AbstractStreamListAdapter.AbstractListViewWrapper(adapter) {
				@Override
				public View inflate() {
					view = new View(adapter.activity);
					return view;
				}

				@Override
				public void setListItem(AbstractListItem li) {
					super.setListItem(li);
					// The dp height is scaled by resDensity and truncated, for example 20 at
					// density 1.5 gives 30 px. It sets only a minimum height.
					int height = (int) (((SpacerListItem) li).height * Settings.resDensity);
					view.setMinimumHeight(height);
				}
			};
		}
	}

}
