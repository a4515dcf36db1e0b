/*
 * Backs a list widget with rows for streams. Callers add ListItem entries with addListItem and
 * then call update to redraw. getView reuses or inflates a row and gives it a top, middle or
 * bottom background by position. It then binds the item through a ViewWrapper kept in the row's
 * tag. For selectable items the row shows a green or gray plus image, and a click on it hands the
 * row's current item to the registered ListItemSelectedListener.
 */
package com.fendelix.streams.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for the list view widget that displays search results in a simple manner
 *
 */
public class SimpleStreamListAdapter extends BaseAdapter {
    /**
     * Used only to get the layout inflater for new rows.
     */
    private AbstractBaseActivity activity = null;
    /**
     * Positions in this list are the adapter positions; getItemId and getItem read from it
     * directly.
     */
    private List<ListItem> listItems = new ArrayList<ListItem>();
    private ListItemSelectedListener listItemSelectedListener = null;

    public SimpleStreamListAdapter(AbstractBaseActivity activity) {
        this.activity = activity;
    }

    public void update() {
        // Just tell the list to update
        notifyDataSetChanged();
    }

    public ListItem getListItem(int position) {
        return listItems.get(position);
    }

    public int getCount() {
        return listItems.size();
    }

    public long getItemId(int position) {
        return getListItem(position).id;
    }

    public ListItem getItem(int position) {
        return getListItem(position);
    }

    public void setListItemSelectedListener(ListItemSelectedListener listItemSelectedListener) {
        this.listItemSelectedListener = listItemSelectedListener;
    }

    public void addListItem(ListItem listItem) {
        // An id of 0 counts as unset and is replaced by the list size before the item is appended.
        // For example, the third unset item added gets id 2.
        if (listItem.id == 0) {
            listItem.id = listItems.size();
        }
        this.listItems.add(listItem);
    }

    /**
     * View for a single search result row.
     */
    public View getView(int position, View convertView, ViewGroup parentView) {
        ListItem listItem = getListItem(position);

        View rowView = convertView;
        ViewWrapper viewWrapper;
        // A null convertView means no recycled row is available. Otherwise the tag holds the
        // wrapper created when that row was first inflated.
        if (rowView == null) {
            // Inflate UI
            rowView = activity.getLayoutInflater().inflate(R.layout.search_feed_row, parentView, false);
            viewWrapper = new ViewWrapper(rowView);
            rowView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) rowView.getTag();
        }

        // Look for first or last item background
        int position_resource;
        // Position 0 is tested first, so a list with a single item gets the top background. With
        // five items, row 0 is top, row 4 is bottom and rows 1 to 3 are middle.
        if (position == 0) {
            position_resource = R.drawable.search_bg_top;
        } else if (position == (listItems.size() - 1)) {
            position_resource = R.drawable.search_bg_bottom;
        } else {
            position_resource = R.drawable.search_bg_middle;
        }

        // Set the background for the row's position
        rowView.setBackgroundResource(position_resource);

        // Update UI
        viewWrapper.setListItem(listItem);

        return rowView;
    }

    /**
     * UI elements to show for a search results
     *
     */
    class ViewWrapper {
        ListItem listItem;
        View view = null;

        /* UI elements */
        ImageView checkBoxImage = null;
        TextView title = null;
        TextView subTitle = null;
        TextView domain = null;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public void setListItem(ListItem listItem) {
            // Update internal state
            this.listItem = listItem;

            // Getters look up the references if not yet cached
            getTitle();
            getSubTitle();
            getCheckBox();
            getDomain();

            // When an item has no stream, the row's text and image views are left as they were.
            if (listItem.stream != null) {
                // Set UI
                title.setText(listItem.stream.getTitle());
                subTitle.setText(listItem.stream.getDescription());
                subTitle.setMaxLines(2);
                domain.setVisibility(View.GONE);
                if (listItem.selectable) {
                    checkBoxImage.setVisibility(View.VISIBLE);
                    if (listItem.selected) {
                        checkBoxImage.setImageResource(R.drawable.cat_plus_green);
                    } else {
                        checkBoxImage.setImageResource(R.drawable.cat_plus_gray);
                    }
                    // The listener reads the item from the wrapper when the click happens, so
                    // after the row is recycled it reports the newly bound item.
                    checkBoxImage.setOnClickListener(new ListItemClickListener());
                } else {
                    checkBoxImage.setVisibility(View.GONE);
                }
            }
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView) view.findViewById(R.id.search_row_title);
            }
            return title;
        }

        public TextView getDomain() {
            if (domain == null) {
                domain = (TextView) view.findViewById(R.id.search_row_domain);
            }
            return domain;
        }

        public TextView getSubTitle() {
            if (subTitle == null) {
                subTitle = (TextView) view.findViewById(R.id.search_row_sub_title);
            }
            return subTitle;
        }

        public ImageView getCheckBox() {
            if (checkBoxImage == null) {
                checkBoxImage = (ImageView) view.findViewById(R.id.search_add_button);
            }
            return checkBoxImage;
        }

        /**
         * Custom listener for a click on a list item's check box
         *
         */
        class ListItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The row's tag is this wrapper, set in getView.
                ViewWrapper viewWrapper = (ViewWrapper) view.getTag();
                ListItem listItem = viewWrapper.listItem;

                // Pass event to event listeners
                if (listItemSelectedListener != null) {
                    listItemSelectedListener.onListItemSelected(listItem);
                }
            }
        }
    }

    /**
     * Internal class for different types of list items (Streams)
     *
     */
    public class ListItem {
        /**
         * A value of 0 tells addListItem to assign the item's position as its id.
         */
        public long id = 0;
        public int type = TYPE_NONE;
        public Stream stream = null;
        public boolean selectable = false;
        public boolean selected = false;

        // List item types
        public static final int TYPE_NONE = 0;
        public static final int TYPE_STREAM = 1;

        public ListItem() {
            this.stream = null;
            this.selectable = false;
        }

        /**
         * Only the type and stream are set here. The caller must set selectable, and selected if
         * wanted, before the row can show the plus image.
         */
        public ListItem(Stream stream) {
            this.type = TYPE_STREAM;
            this.stream = stream;
            this.selectable = false;
        }
    }

    /**
     * Callback for General List items
     *
     */
    public interface ListItemSelectedListener {
        /**
         * Called with the row's item each time its plus image is clicked.
         */
        public void onListItemSelected(ListItem searchItem);
    }
}
