/*
 * Lists the search results for one tag, identified by the tagId and term that newInstance() stores
 * in the arguments and onCreate() reads back. After the view is built, a runnable posted 100 ms
 * later either shows a result from the activity's subSearchCache or requests the tag info from
 * ServiceApiStreamStore. The reply comes to subSearchHandler, which shows it and caches it. The
 * Done button closes all tag info fragments through StoreActivity, and stream add or delete
 * callbacks refresh the adapter on the UI thread.
 */
package com.fendelix.streams.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.adapters.AbstractStreamListAdapter;
import com.fendelix.streams.adapters.SearchResultsAdapter;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreamStore;

public class StoreTagInfoFragment extends AbstractBaseFragment {
	public final static int REQUEST_CODE = 7;
	public final static int RESULT_CLOSE = 7;

	private SearchResultsAdapter adapter;
	private ProgressDialog progress;
	private long tagId;
	private String term;
	public static int inAnimation = R.anim.push_left_in;

	ListView listView;

	/**
	 * The arguments go into a Bundle so that tagId and term are available again when the system
	 * recreates the fragment.
	 */
	public static StoreTagInfoFragment newInstance( String term, long tagId ) {
		StoreTagInfoFragment f = new StoreTagInfoFragment();
		Bundle args = new Bundle();
		args.putLong("tagId", tagId);
		args.putString("term", term);
		f.setArguments( args );
		return f;
	}

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
		tagId = getArguments().getLong("tagId");
		term = getArguments().getString("term");
    }

	@Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );

		mainView = inflater.inflate( R.layout.fragment_store_taginfo, container, false );

        adapter = new SearchResultsAdapter(getBaseActivity(),false);
		listView = (ListView) findViewById( R.id.taginfo_list );
		listView.setAdapter( adapter );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
				AbstractStreamListAdapter.AbstractListItem item = adapter.getItem(pos);
				boolean isHeader = item instanceof SearchResultsAdapter.SearchHeaderListItem;
			}
		});

		TextView title = (TextView) findViewById(R.id.tb_title);
		title.setText(term);

		// the done button closes all tag info fragments
		Button doneButton = (Button) findViewById(R.id.subsearch_done);
		doneButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                ((StoreActivity) getBaseActivity()).closeAllTagInfoFragments();
			}
		});

		new Handler().postDelayed(new Runnable(){
			public void run() {
				// The runnable runs after a delay, so the activity may be null by then, and in
				// that case nothing is done.
				if ( getBaseActivity() != null  ) {
					// use the cached result if there is one, otherwise request it
                    SearchResult searchResult = ((StoreActivity) getBaseActivity()).subSearchCache.get("" + tagId);
					if ( searchResult != null ) {
						setSearchResult( searchResult );
					}
					else {
						ServiceApiStreamStore.getTagInfo(getServiceApi(),tagId,subSearchHandler.obtainMessage(MESSAGE_GOT_TAG_INFO));
						// The adapter is put into state 1 until the reply arrives, after which
						// subSearchHandler sets 3 or 5.
						adapter.setFendelixState(1);
						adapter.update();
					}
				}
			}
		}, 100);

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private static final int MESSAGE_GOT_TAG_INFO = 1;
	/**
	 * Created with the fragment, so the Handler is bound to the thread that constructs the
	 * fragment, and replies are handled there.
	 */
	Handler subSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GOT_TAG_INFO:
                    if ( getBaseActivity() != null ) {
                        // On failure the adapter leaves its loading state and shows an error.
                        if (msg.arg1 != 0) {
                            setSearchResult(null);
                            adapter.setFendelixState(5);
                            adapter.update();
                        } else {
                            SearchResult searchResult = (SearchResult) msg.obj;
                            // The cache key is the result's own tagId as a string, the same form
                            // the lookup in onCreateView builds from this fragment's tagId.
                            setSearchResult( searchResult );
                            ((StoreActivity) getBaseActivity()).subSearchCache.put(""+searchResult.tagId,searchResult);
                        }
                    }
                    break;
            }
        }
	};

	/**
	 * Ignores null, which the failure path passes; otherwise the results go to the adapter and the
	 * list is redrawn in state 3.
	 */
	private void setSearchResult( SearchResult searchResult ) {
		if ( searchResult != null ) {
			adapter.addResults(searchResult);
			adapter.setFendelixState(3);
			adapter.update();
		}
	}

	// listen for stream changes and update adapter
	@Override
	public void streamAdded(AbstractBaseActivity activity, Stream stream, int status) {
		super.streamAdded(activity, stream, status);
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Dismisses a progress dialog if one exists, then refreshes the list.
				if ( progress != null ) {
					progress.dismiss();
				}
				adapter.update();
			}
		});
	}

	@Override
	public void streamDeleted(Stream stream, int status) {
		super.streamDeleted(stream, status);
		getBaseActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				adapter.update();
			}
		});
	}

}
