/*
 * Lists every stream except bookmarks, each with a checkbox, and collects the checked streams in
 * selectedStreams. getSelectedStreams returns that same list, which update() does not clear.
 * getView reuses rows through a ViewWrapper kept in the row tag, and setStream rebinds the title,
 * the checked state and a listener that adds or removes the stream.
 */
package com.fendelix.streams.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;

import java.util.ArrayList;
import java.util.List;

public class WidgetStreamSelectAdapter extends BaseAdapter {
	private AbstractBaseActivity activity;
	private List<Stream> streams = new ArrayList<Stream>();
	private List<Stream> selectedStreams = new ArrayList<Stream>();
	
	public WidgetStreamSelectAdapter(AbstractBaseActivity activity) {
		this.activity = activity;
		update();
	}

	/**
	 * Opens the DAO before reading the list, then replaces streams with a fresh filtered list;
	 * selections are kept.
	 */
	public void update() {
		activity.getStreamsApplication().openDao();
		List<Stream> tmpStreams = activity.getStreamsApplication().getStreamList();
		streams = new ArrayList<Stream>();
		for (Stream stream: tmpStreams) if (!stream.isBookmarks()) streams.add(stream);
		notifyDataSetChanged();
	}

	public List<Stream> getSelectedStreams() {
		return selectedStreams;
	}
	
	public Stream getStream(int position) {
		return streams.get(position);
	}

	@Override
	public int getCount() {
		return streams.size();
	}

	@Override
	public long getItemId(int position) {
		// Row ids are stream ids, not positions.
		return getStream(position).id;
	}

	@Override
	public Object getItem(int position) {
		return getStream(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Stream stream = getStream(position);
        View row = convertView;
        ViewWrapper wrapper = null;
        // A new row is inflated only when none is offered for reuse; otherwise the wrapper stored
        // in its tag is rebound.
        if(row == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.widget_stream_select_list_row, parent, false);
            wrapper = new ViewWrapper(row);
            row.setTag(wrapper);
        }
        else
        {
            wrapper = (ViewWrapper)row.getTag();
        }
        wrapper.setStream(stream);
        return row;	}
	
	class ViewWrapper 
	{
	    View view = null;
	    Stream stream = null;
	    TextView title = null;
	    CheckBox checkbox = null;
	    public ViewWrapper(View view)
	    {
	        this.view = view;
	    }
	    public void setStream(Stream stream) {
	    	this.stream = stream;
	    	
	    	getTitle();
	    	getCheckBox();
	    	
	    	String label = stream.getVisibleTitle(activity);
	    					
			// setChecked may fire the listener left from the previous bind, but the state set here
			// already matches selectedStreams, so the contains checks make that call change
			// nothing.
			if (selectedStreams.contains(stream)) {
				checkbox.setChecked(true);
			} else { 
				checkbox.setChecked(false);
			}
			this.title.setText(label);
			
			// A new listener is set on every bind; it acts on the wrapper's current stream field,
			// so after recycling it follows the stream now shown.
			checkbox.setOnCheckedChangeListener(new StreamSelectedListener());
	    }
	    public TextView getTitle()
	    {
	        if(title == null)
	        {
	            title = (TextView) view.findViewById(R.id.widget_stream_select_list_row_title);
	        }
	        return title;
	    }
	    public CheckBox getCheckBox()
	    {
	        if(checkbox == null)
	        {
	            checkbox = (CheckBox) view.findViewById(R.id.widget_stream_select_list_row_checkbox);
	        }
	        return checkbox;
	    }
	    
	    class StreamSelectedListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The contains checks keep each stream in selectedStreams at most once.
				if (isChecked && !selectedStreams.contains(stream)) selectedStreams.add(stream);
				if (!isChecked && selectedStreams.contains(stream)) selectedStreams.remove(stream);
			}
		}
	}
}
