/*
 * Builds the same feed-editing layout for a stream named by the fragment arguments, but fills its
 * feed list with a single placeholder entry. onCreateView reads streamId and streamType from the
 * arguments, looks the stream up in the application, hides the list when there are no feeds and
 * colours the two buttons. onResume refreshes the adapter when one is set.
 */
package com.fendelix.streams.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.adapters.StreamStudioFeedsAdapter;
import com.fendelix.streams.model.Stream;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists the LinkedIn sources of a stream
 */
public class StreamStudioLinkedInSourcesFragment extends AbstractBaseFragment
{
	StreamsApplication app;

	private StreamStudioFeedsAdapter adapter;
	private Button deleteButton;
	private Button unmergeButton;
	private Stream stream = null;
	private long streamId;
	private String streamType;
	private List<Stream> feeds;

	/**
	 * Request code of the change title popup
	 */
	public static final int REQUEST_POPUP_CHANGE_TITLE = 1;

	/**
	 * Animation with which the Fragment comes in
	 */
	public static int inAnimation = R.anim.push_left_in;

	public class SourcesCheckBoxCallback
	{
		public void checkBoxClicked()
		{
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		this.getBaseActivity().registerFragment(this);

		this.mainView = inflater.inflate(R.layout.fragment_streamstudio_feeds, container, false);

		app = getApplication();

		// The fragment must be created with arguments, since a null bundle makes the next line
		// throw. A missing streamId reads as -1 and a missing streamType as null.
		Bundle bundle = getArguments();

		// Extract the required arguments for the instance from the bundle
		streamId = bundle.getLong("streamId", -1);
		streamType = bundle.getString("streamType");

		stream = app.getStream(streamId, streamType);

		// Temporarily use a placeholder feed
		List<Stream> feeds = new LinkedList<Stream>();
		Stream t = new Stream(0, "nostream", "test1");
		t.setDescription("huhu");
		feeds.add(t);

		this.feeds = feeds;

		ListView list = (ListView) this.findViewById(R.id.merged_stream_edit_list);
		if ( feeds == null || feeds.size() == 0)
			list.setVisibility(View.GONE);

		deleteButton = (Button) mainView.findViewById(R.id.merged_stream_edit_delete);
		unmergeButton = (Button) mainView.findViewById(R.id.merged_stream_edit_unmerge);

		// Button text turns white only on firmware version 11 and above, as in the feeds editor.
		if (Settings.firmwareVersion >= 11)
		{
			deleteButton.setTextColor(Color.WHITE);
			unmergeButton.setTextColor(Color.WHITE);
		}
		
		list.setAdapter(adapter);
		return this.mainView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The refresh runs only when an adapter has been set.
		if (adapter != null)
			adapter.update();
	}
}
