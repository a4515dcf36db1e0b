/*
 * Lets the user reorder, delete or unmerge the component feeds of one stream, and writes each
 * change back through the service APIs. setStream stores the stream and either calls update at
 * once or sets updateOnResume so that onResume does it. update builds the feed list from the
 * stored compressed feeds, the stream's children and the DAO, then hands it to the adapter. A
 * drag-and-drop calls streamModified, which sets reloadStreamOnClose so that onStop issues one
 * reloadStream. The delete and unmerge buttons pass the adapter's checked feeds to
 * deleteOrUnmergeFeeds. Service callbacks hide the matching progress dialog and refresh the
 * adapter on the UI thread.
 */
package com.fendelix.streams.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.StreamStudioFeedsAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;

import java.util.List;

/**
 * Lists the feeds of a stream for editing
 */
public class StreamStudioFeedsFragment extends AbstractBaseFragment
{
	public static final int REQUEST_POPUP_CHANGE_TITLE = 1;

	public static int inAnimation = R.anim.push_left_in;

	StreamsApplication app;
	private StreamStudioFeedsAdapter adapter;
	private Button deleteButton;
	private Button unmergeButton;
	private Stream stream = null;
	/**
	 * Set by update after its one corrective updateStream call, so that call runs at most once per
	 * stream. setStream clears it when a stream with a different identifier arrives.
	 */
	private boolean updatedStreamToCorrectErrors = false;

	// For triggering a delayed reload of the stream, after changes to the feeds in this fragment
	private boolean reloadStreamOnClose = false;

	// Set when the stream changed while the fragment was not resumed
	private boolean updateOnResume = false;

	TouchListView listView = null;

	public static StreamStudioFeedsFragment newInstance()
	{
		StreamStudioFeedsFragment f = new StreamStudioFeedsFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		this.getBaseActivity().registerFragment(this);

		this.mainView = inflater.inflate(R.layout.fragment_streamstudio_feeds, container, false);

		listView = (TouchListView) mainView.findViewById(R.id.merged_stream_edit_list);

		adapter = new StreamStudioFeedsAdapter(getBaseActivity(), listView);
		adapter.registerItemClickListeners(listView);


		deleteButton = (Button) mainView.findViewById(R.id.merged_stream_edit_delete);

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteButtonPressed(v);
			}
		});

		unmergeButton = (Button) mainView.findViewById(R.id.merged_stream_edit_unmerge);

		unmergeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				unmergeButtonPressed(v);
			}
		});

		if (Settings.firmwareVersion >= 11)
		{
			deleteButton.setTextColor(Color.WHITE);
			unmergeButton.setTextColor(Color.WHITE);
		}

		// After a drag reorders rows in the adapter, streamModified writes the new order into the
		// stream.
		listView.setDropListener(new TouchListView.DropListener()
		{
			@Override
			public void drop(int from, int to)
			{
				adapter.movedStream(from, to);
				streamModified();
			}
		});

		adapter.setFeedsCallback(new FeedsCallback());

		// update does nothing until setStream has supplied a stream.
		update();

		return mainView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A setStream call made while the fragment was not resumed takes effect here, once.
		if (updateOnResume)
		{
			updateOnResume = false;
			this.update();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Any drag in progress is ended before the fragment stops. The deferred reload then runs
		// once, and the flag is cleared so a later stop does not repeat it.
		if (listView != null)
			listView.stopDragging();

		if (reloadStreamOnClose)
		{
			reloadStreamOnClose = false;
			ServiceApiStreams.reloadStream(serviceApi, stream);
		}
	}

	/**
	 * Update the list with the feeds of the stream
	 */
	public void update()
	{
		if (stream != null)
		{
			List<Stream> feeds = null;

			// Feeds are built in three layers: the compressed "feeds" property, then the in-memory
			// children, then the children stored in the DAO, each merged in by
			// Stream.syncChildren.
			if (stream.shouldHaveComponentFeeds())
			{
				// Get stored feeds
				feeds = Stream.compressed2children(stream.get("feeds"));

				// Check if we have new children stored
				if (stream.children != null)
				{
					feeds = Stream.syncChildren(feeds, stream.children);
				}

				// Merge in the children stored in the DAO
				feeds = Stream.syncChildren(feeds, app.getDAO().streamDAO.loadChildren(stream));

				/**
				 * A feed without a visible title is incorrect.
				 * Check for it and if so, update the stream once to correct it.
				 */
				if (feeds != null)
				{
					for (Stream feed : feeds)
					{
						String title = feed.getVisibleTitle(activity);
						// The flag is tested inside the loop, so even with several untitled feeds
						// only one updateStream call is made. For merged streams, feedsHash is
						// cleared before that call.
						if (!updatedStreamToCorrectErrors && (title == null || title.equals("")))
						{
							if (stream.isMerged())
								stream.set("feedsHash", null);

							ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);
							updatedStreamToCorrectErrors = true;
						}
					}
				}
			}

			// The adapter is attached on the first update that has a stream, and the list is then
			// scrolled back to the top.
			if (listView.getAdapter() == null)
				listView.setAdapter(adapter);
			adapter.update(stream, feeds);
			listView.setSelection(0);
			listView.scrollTo(0, 0);

			updateDeleteAndMergeButtons();
		}
	}

	/**
	 * Set the stream to update to
	 * @param stream Stream
	 */
	public void setStream(Stream stream)
	{
		// Only a switch to a different identifier resets the one-time correction; setting the same
		// stream again keeps it.
		if (stream != null && this.stream != null)
		{
			if (!stream.getIdentifier().equals(this.stream.getIdentifier()))
				updatedStreamToCorrectErrors = false;
		}

		this.stream = stream;

		if (this.isResumed())
			this.update();
		else
		{
			updateOnResume = true;
		}
	}

	/**
	 * Get the stream
	 * @return The stream
	 */
	public Stream getStream()
	{
		return this.stream;
	}

	/**
	 * Delete or unmerge the selected feeds
	 */
	private void deleteOrUnmergeFeeds(boolean unmerge)
	{
		// For each checked feed, an unmerge first re-adds it as a stream of its own. Every checked
		// feed is then removed from the adapter, and the server gets an "unmerge" or "exclude"
		// edit.
		List<Stream> checkedFeeds = adapter.getCheckedFeeds();

		int delcount = 0;
		for (Stream feed : checkedFeeds)
		{
			delcount++;
							
			if (unmerge)
			{
				// A feed without a non-blank searchTerm is added back as it is. A feed with a
				// search term becomes a search stream whose title gets a leading "!" and which
				// gets a fresh id from the application.
				if (!feed.has("searchTerm") || feed.get("searchTerm").trim().equals(""))
				{
					showProgress(getString(R.string.dialog_feed_unmerge_title), feed.getIdentifier(), true);
					ServiceApiStreams.addStream(this.getServiceApi(), feed, false);
				}
				else
				{
					// A search term: Create a conventional search stream "!" stream
					Stream mergedFeed = feed.toSearchStream(null, feed.get("searchTerm"), true);
					
					mergedFeed.setTitle("!" + Stream.getSearchStreamTitle(mergedFeed.getTitle(), feed.get("searchTerm"), activity));
	
					mergedFeed.id = app.getNewStreamId();
					
					showProgress(getString(R.string.dialog_feed_unmerge_title), mergedFeed.getIdentifier(), true);
					
					ServiceApiStreams.addStream(this.getServiceApi(), mergedFeed, false);
				}
			}
			
			adapter.removeFeed(feed.getIdentifierWithSearchTerm());

			SpingServer.editStream(this.getServiceApi(), unmerge ? "unmerge" : "exclude", stream, feed);
		}
		
		// delcount equals the number of checked feeds, so this block runs only when at least one
		// feed was processed.
		if (delcount > 0)
		{
			List<Stream> feeds = adapter.getFeeds();
			
			// The remaining feeds are written back and children is cleared, so a later update
			// rebuilds the list from the compressed property and the DAO.
			stream.set("feeds", Stream.children2compressed(feeds));
			stream.children = null;

			// Modify the managed streams wrapped into this stream
			if (stream.isMerged())
			{
				ServiceApiStreams.setStreamProperties(this.getServiceApi(), stream);
				ServiceApiStreams.reloadStream(this.getServiceApi(), stream);
			}
			else if ((stream.isTag() || stream.isSearchFeed()) && (checkedFeeds.size() != 0))
			{
				// We have modified a regular tag or search-stream. We now should auto-convert this stream to a merged stream
				// with the same name
				Stream mergedStream = new Stream(stream, true);

				if (stream.has("uaUDID"))
					mergedStream.set("uaUDID", new String(stream.get("uaUDID")));

				// The copy gets id 0 and the remaining feeds, both as the compressed property and
				// as children. mergeStreams then replaces the original, and from here on the
				// fragment edits the new merged stream.
				mergedStream.id = 0;
				mergedStream.set("feeds", Stream.children2compressed(feeds));
				mergedStream.children = feeds;

				if (stream.isBiasingEnabled())
					mergedStream.setBiasingEnabled(true);

				showProgress(getString(R.string.dialog_stream_modify_title), stream.getIdentifier(), false);

				ServiceApiStreams.mergeStreams(this.getServiceApi(), null, mergedStream, stream, null);

				stream = mergedStream;
			}

			// Are we removing all feeds? Then we remove the stream
			if (feeds.size() == 0)
			{
				// If no feeds remain, the current stream (possibly the new merged one) is deleted,
				// and the fragment closes once that progress finishes.
				showProgress(getString(R.string.dialog_streams_delete_empty_title), stream.getIdentifier(), false);

				closeFragmentWhenProgressFinishes();

				ServiceApiStreams.delStream(this.getServiceApi(), stream, false);
			}
		}

		// uncheck
		adapter.checkedStreams.clear();
		// Clearing the checked set before update unchecks every row. The button handlers then call
		// callCheckBoxCallback.
		adapter.update();
	}

	public void deleteButtonPressed(View v)
	{
		// With nothing checked, only a toast is shown and no service call is made.
		if (adapter.checkedStreams.size() == 0)
			Toast.makeText(getBaseActivity(), getString(R.string.feededit_error_select_one), Toast.LENGTH_SHORT).show();
		else
		{
			deleteOrUnmergeFeeds(false);

			adapter.callCheckBoxCallback();
		}
	}

	public void unmergeButtonPressed(View v)
	{
		if (adapter.checkedStreams.size() == 0)
			Toast.makeText(getBaseActivity(), getString(R.string.feededit_error_select_one), Toast.LENGTH_SHORT).show();
		else
		{
			deleteOrUnmergeFeeds(true);

			adapter.callCheckBoxCallback();
		}
	}

	private void streamModified()
	{
		List<Stream> feeds = adapter.getFeeds();

		stream.set("feeds", Stream.children2compressed(feeds));
		// shortenedid is cleared together with the new feed order, and the stream's items are
		// cleared at once. The reload itself waits until onStop.
		stream.set("shortenedid", null);
		ServiceApiStreams.setStreamProperties(serviceApi, stream);
		
		ServiceApiStreams.clearStream(serviceApi, stream);
		
		reloadStreamOnClose = true;
	}

	@Override
	public void streamAdded(AbstractBaseActivity baseActivity, final Stream stream, int resultCode)
	{
		super.streamAdded(baseActivity, stream, resultCode);

		getBaseActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hideProgress(stream.getIdentifier());
				adapter.update();
			}
		});
	}

	@Override
	public void streamDeleted(final Stream stream, int resultCode)
	{
		super.streamDeleted(stream, resultCode);

		// A null stream gets no progress handling or refresh, because hiding the progress here
		// needs the stream's identifier.
		if (stream != null)
		{
			getBaseActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideProgress(stream.getIdentifier());
					adapter.update();
				}
			});
		}
	}

	@Override
	public void streamsSorted()
	{
		// This callback carries no stream, so the progress is hidden with null instead of an
		// identifier.
		getBaseActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hideProgress(null);
				adapter.update();
			}
		});
	}

	@Override
	public void streamsModified()
	{
		getBaseActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.update();
				hideProgress(null);
			}
		});
	}

	/**
	 * Update delete an merge button
	 */
	private void updateDeleteAndMergeButtons()
	{
		// Each label gets the count appended; with three feeds checked it reads as the label
		// followed by " (3)". The button row slides in over 50 density-scaled pixels in 100 ms
		// when the first feed is checked, and slides out when the count drops to zero.
		if (adapter != null)
		{
			// If any selections: show the buttonrow
			int s = adapter.checkedStreams.size();
			String deleteTitle = getString(R.string.feededit_button_delete);
			if (s > 0) deleteTitle += " (" + s + ")";
			deleteButton.setText(deleteTitle);
			String unmergeTitle = getString(R.string.feededit_button_unmerge);
			if (s > 0) unmergeTitle += " (" + s + ")";
			unmergeButton.setText(unmergeTitle);

			if (s > 0)
			{
				// Visibility is compared first so the animation plays only when the row actually
				// changes state, not on every checkbox click.
				if (findViewById(R.id.merged_stream_edit_buttonrow_wrapper).getVisibility() != View.VISIBLE)
				{
					findViewById(R.id.merged_stream_edit_buttonrow_wrapper).setVisibility(View.VISIBLE);
					TranslateAnimation trans = new TranslateAnimation(0, 0, (int) (50 * Settings.resDensity), 0);
					trans.setDuration(100);
					findViewById(R.id.merged_stream_edit_buttonrow_wrapper).startAnimation(trans);
				}
			}
			else
			{
				if (findViewById(R.id.merged_stream_edit_buttonrow_wrapper).getVisibility() != View.GONE)
				{
					findViewById(R.id.merged_stream_edit_buttonrow_wrapper).setVisibility(View.GONE);
					TranslateAnimation trans = new TranslateAnimation(0, 0, 0, (int) (50 * Settings.resDensity));
					trans.setDuration(100);
					findViewById(R.id.merged_stream_edit_buttonrow_wrapper).startAnimation(trans);
				}
			}
		}
	}

	/**
	 * Callback from {@link StreamStudioFeedsAdapter} - When the adapter wants to check/update the buttons
	 */
	public class FeedsCallback implements StreamStudioFeedsAdapter.FeedsCallbackInterface
	{
		@Override
		public void checkBoxClicked()
		{
			updateDeleteAndMergeButtons();
		}

		@Override
		public void streamModified()
		{
			// Changes made in the adapter only flag the deferred reload in onStop. Unlike the
			// fragment's own streamModified, nothing is written to the stream here.
			reloadStreamOnClose = true;
		}
	}
}
