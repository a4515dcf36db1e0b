/*
 * Backs the drag-sortable list of the user's streams. update rebuilds the items from the
 * application's stream collection, putting a spacer item first and then one row per non-null
 * stream. In normal mode a row click opens the stream's feeds and preferences, and each row shows
 * a dive button and a move handle. In merge mode a row click toggles its checkbox, the checked
 * identifiers collect in checkedStreams, and the registered callback is told about each change.
 * Rows are dragged through the TouchListView, either by a long click or by touching the move
 * anchor. The count methods read the checked identifiers to report the selection.
 */
package com.fendelix.streams.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.commonsware.cwac.tlv.TouchListView;
import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StreamStudioActivity;
import com.fendelix.streams.fragments.StreamStudioStreamsFragment;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StreamStudioStreamsAdapter extends AbstractStreamListAdapter {
    /**
     * Identifiers of checked streams. update and setMergeMode do not clear it, so selections
     * survive a rebuild.
     */
    public Set<String> checkedStreams = new HashSet<String>();
    TouchListView listView = null;

    private HashMap<String, List<Stream> > children = new HashMap<String, List<Stream> >();
    private StreamStudioStreamsFragment.CheckBoxCallback checkBoxCallback = null;

    private boolean mergeMode = false;

    public StreamStudioStreamsAdapter(AbstractBaseActivity activity, TouchListView listView) {
        super(activity);
        this.listView = listView;
    }

    @Override
    public void update() {
        // With no stream collection loaded, the previous items stay in place.
        Streams streams = StreamsApplication.getStreams();

        if(streams == null) {
            return;
        }

        // The capacity is the stream count plus one for the spacer.
        List<AbstractListItem> listItems = new ArrayList<AbstractListItem>(streams.size()+1);
        // The spacer takes position 0, so stream rows start at position 1.
        ActionBarSpacerListItem actionBarSpacer = new ActionBarSpacerListItem(this);
        listItems.add(actionBarSpacer);

        for(int i=0;i<streams.size();i++) {
            Stream stream = streams.get(i);

            if(stream == null) {
                continue;
            }

            StreamListItem listItem = new StreamListItem(this, streams.get(i));
            listItems.add(listItem);
        }

        this.listItems = listItems;
        super.update();
    }

    /**
     * Rebuilds the rows so that each one rebinds and shows the controls for the new mode.
     */
    public void setMergeMode(boolean mergeMode) {
        this.mergeMode = mergeMode;
        update();
    }

    public boolean getMergeMode() {
        return this.mergeMode;
    }

    /**
     * Empties the whole cache. The overload below removes only one stream's entry.
     */
    public void clearCache() {
        this.children.clear();
    }

    public void clearCache(String streamIdent) {
        this.children.remove(streamIdent);
    }

    /**
     * The callback runs once right away, so the listener can match the current selection before
     * any checkbox changes.
     */
    public void setCheckBoxCallback(StreamStudioStreamsFragment.CheckBoxCallback callback) {
        this.checkBoxCallback = callback;

        if(callback != null)
            callback.checkBoxClicked();
    }

    public void callCheckBoxCallback() {
        if(this.checkBoxCallback != null)
            this.checkBoxCallback.checkBoxClicked();
    }

    public Stream getStream(int position) {
        AbstractListItem listItem = this.listItems.get(position);

        return (listItem != null ? ((StreamListItem)listItem).stream : null);
    }

    public class StreamListItem extends AbstractSimpleStreamListItem {
        public StreamListItem(StreamStudioStreamsAdapter adapter, Stream stream) {
            super(adapter, stream);
        }

        @Override
        public AbstractListViewWrapper getViewWrapper() {
            return new StreamListItemViewWrapper(this.adapter);
        }

        @Override
        public void onClick(View view) {
            // Unsupported streams ignore clicks in both modes.
            if(this.stream.isSupported() == false) {
                return;
            }

            // In merge mode the checkbox is flipped in code. That fires the listener set in
            // inflate, which updates checkedStreams and notifies the callback.
            if(mergeMode == false) {
                ((StreamStudioActivity)activity).openFeedsAndPreferences(this.stream);
            }
            else {
                ((CheckBox) view.findViewById(R.id.listitem_simple_stream_checkbox)).setChecked(!((CheckBox) view.findViewById(R.id.listitem_simple_stream_checkbox)).isChecked());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(this.stream.isSupported() == false) {
                return false;
            }

            //Start dragging
            StreamListItemViewWrapper wrapper = (StreamListItemViewWrapper)view.getTag();
            // The drag starts at the row's vertical centre on screen. A row whose top is at 300
            // and that is 100 high starts at y 350, with x fixed at 0.
            int location[] = new int[2];
            view.getLocationOnScreen(location);

            return listView.dragOrDropView(view, wrapper.position, 0, location[1] + view.getHeight() / 2, null);
        }
    }

    public class StreamListItemViewWrapper extends AbstractSimpleStreamViewWrapper {
        public int position = 0;
        /**
         * Set on each bind. The checkbox listener tests it for null, because the box can change
         * before the first bind.
         */
        Stream stream = null;

        public StreamListItemViewWrapper(AbstractStreamListAdapter adapter) {
            super(adapter);
        }

        @Override
        public View inflate() {
            //Inflate the simple stream list row layout
            View view = super.inflate();
            // Keeps checkedStreams in line with the box, by identifier, for whichever stream the
            // recycled view holds at that moment.
            this.checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(stream != null) {
                        if(isChecked)
                            checkedStreams.add(stream.getIdentifier());
                        else
                            checkedStreams.remove(stream.getIdentifier());

                        if(checkBoxCallback != null){
                            checkBoxCallback.checkBoxClicked();
                        }
                    }
                }
            });

            view.findViewById(R.id.listitem_simple_stream_move_anchor).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Forwards touches on the anchor with this wrapper's row view and its current
                    // position, so dragging follows recycled rows.
                    return listView.dragOrDropView(StreamStudioStreamsAdapter.StreamListItemViewWrapper.this.view, StreamStudioStreamsAdapter.StreamListItemViewWrapper.this.position, motionEvent);
                }
            });

            // Stored so the touch handler above can pass the whole row view to the list.
            this.view = view;
            return view;
        }

        @Override
        public void setListItem(AbstractListItem listItem, int position) {
            //Let the base class handle the set up of the list item
            super.setListItem(listItem, this.position);

            // Updated on every bind because recycled views move between positions, and both drag
            // paths read this field.
            this.position = position;
            this.stream = ((StreamListItem)this.listItem).stream;

            //Show the color code
            showColorCode(this.stream);

            // Normal mode offers diving into supported streams and reordering. Merge mode hides
            // both and offers a checkbox only for supported streams.
            if(mergeMode == false) {
                showDiveButton(this.stream.isSupported());
                showMoveHandler(true);
                showCheckBox(false);
            }
            else {
                showDiveButton(false);
                showMoveHandler(false);

                showCheckBox(this.stream.isSupported());
            }

            //Set title text
            this.titleTextView.setText(this.stream.getVisibleTitle(activity));

            //Set the checked state of the check box to corresponds to the selected stream list
            this.checkBoxView.setChecked(checkedStreams.contains(this.stream.getIdentifier()));

            //Set the description text
            String descriptionText = null;
            if(descriptionText == null) {
                this.descriptionTextView.setVisibility(View.GONE);
            }
            else {
                this.descriptionTextView.setVisibility(View.VISIBLE);
                this.descriptionTextView.setText(descriptionText);
            }
        }
    }

    /**
     * An identifier the application does not know counts as not mergeable.
     */
    public boolean streamMergeable(String identifier) {
        Stream stream = StreamsApplication.getStream(identifier);
        return (stream != null && stream.isMergeable());
    }

    /**
     * Counts only the checked identifiers that pass streamMergeable. With three checked, one of
     * them unknown to the application and two mergeable, it returns 2.
     */
    public int getSelectedAndMergeableStreamsCount() {
        int c = 0;
        Iterator<String> itr = this.checkedStreams.iterator();
        while(itr.hasNext()) {
            if(streamMergeable(itr.next())) {
                c++;
            }
        }
        return c;
    }

    /**
     * Every checked stream counts as deletable, so this returns the same number as
     * getAllSelectedStreamsCount.
     */
    public int getSelectedAndDeletableStreamsCount() {
        return this.checkedStreams.size();
    }

    public int getAllSelectedStreamsCount() {
        return this.checkedStreams.size();
    }
}
