/*
 * Runs a search screen whose text field lives in the action bar's big view and whose results fill
 * a ListView through SearchResultsAdapter. Typing requests suggestions; enter, a picked suggestion
 * or the search button clears the list and starts a full search, a URL probe, or both. Each
 * request hands the service a Message bound to a Handler here, and the suggestion, full and
 * external handlers apply a reply only when its term still equals currentTerm. Twitter searches
 * first look up stored credentials, and with none the twitter section shows a login state instead.
 * onCreateView must run first, because every search method uses the views and adapters it creates.
 */
package com.fendelix.streams.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.activities.StreamPreviewActivity;
import com.fendelix.streams.activities.TPTPreferencesActivity;
import com.fendelix.streams.adapters.AbstractStreamListAdapter.AbstractListItem;
import com.fendelix.streams.adapters.SearchResultsAdapter;
import com.fendelix.streams.adapters.SearchResultsAdapter.SearchHeaderListItem;
import com.fendelix.streams.adapters.SearchResultsAdapter.SimpleStreamListItem;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.OAuthUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with the application as a stream event callback in onCreateView, so stream
 * adds, deletes and updates refresh the list and can restart a twitter search.
 */
public class SearchFragment extends AbstractBaseFragment implements StreamsApplication.StreamEventCallbackInterface {
	/** external rss search provider **/
	public static final int SEARCH_PROVIDER_RSS = 1;
	/** twitter as search provider **/
	public static final int SEARCH_PROVIDER_TWITTER = 2;

	// GUI
	/** the search adapter containing results **/
	private SearchResultsAdapter adapter;
	/**
	 * Found in the action bar's big view, not in this fragment's layout, and may be replaced by a
	 * newer view in the delayed focus runnable of onCreateView.
	 */
	AutoCompleteTextView searchField;
	ListView searchResults;
	/**  current autocomplete adapter **/
	SearchSuggestionAdapter suggestAdapter;

	/** the current term or url typed in the search field **/
	String currentTerm = null;
	/** the normalized url if the search field contains an url **/
	String manualRssUrl = null;

	/**
	 * true if the fragment only searches rss urls
	 */
	private boolean rssMode = false;
	/** true once the view was created **/
	private boolean initialized = false;

	/**
	 * Both values are read back in onCreate, so fragments should be built here; a null searchTerm
	 * leaves the field empty.
	 */
	public static SearchFragment newInstance(String searchTerm, boolean rssMode) {
		SearchFragment searchFragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("searchTerm", searchTerm);
		args.putBoolean("rssMode", rssMode);
		searchFragment.setArguments(args);
		return searchFragment;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so a fragment created without arguments fails
        // here.
        currentTerm = getArguments().getString("searchTerm");
        rssMode = getArguments().getBoolean("rssMode");
	}

    /**
	 * Initializes ui
	 */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,  container,  savedInstanceState);
        getBaseActivity().registerFragment(this);

		mainView = inflater.inflate(R.layout.fragment_search, container, false);

		adapter = new SearchResultsAdapter(getBaseActivity(), rssMode);
		// Lets adapter rows start an external search through the same credential lookup used by
		// header clicks.
		adapter.setAddRssCallback(new SearchResultsAdapter.AddRssCallback() {
			@Override
			public void searchExternal(int providerType) {
				searchExternalWithCredentials(providerType);
			}
		});

        StreamsActionBar actionBar = getBaseActivity().getStreamsActionBar();
        View searchBar = actionBar.bigView;
        searchField = (AutoCompleteTextView) searchBar.findViewById(R.id.search_text);
		searchResults = (ListView) findViewById(R.id.search_results);
		searchResults.setAdapter(adapter);

		// The field is filled before the text watcher is added, so the initial term does not
		// trigger it; suggestions for it are requested explicitly at the end of this method.
		searchField.setText(currentTerm);
		searchField.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);

		/**
		 * Textinput processing
		 */
		searchField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Clears shown suggestions by setting the new text with null results before asking for
			// fresh ones. suggestAdapter is only assigned further down, which works because no
			// edit can reach this during onCreateView.
			public void afterTextChanged(Editable s) {
				if (!rssMode) {
					suggestAdapter.setResults(s.toString(), null);
					if (s.length() > 0)
						searchFendelixSuggestions();
					else {
						currentTerm = "";
						searchFendelixSuggestions();
					}
				}
			}
		});
		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					showKeyboard(false);
					searchResults.requestFocus();
					searchButtonPressed();
				}
				// Returning false leaves the key event unconsumed, so the field still gets its
				// default key handling.
				return false;
			}
		});
		// When a suggestion is picked, AutoCompleteTextView has already put its text into the
		// field, and searchButtonPressed reads it from there.
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showKeyboard(false);
                searchButtonPressed();
            }
		});
		// On firmware below 11 the field gets an explicit background and black text.
		if (Settings.firmwareVersion < 11) {
			searchField.setBackgroundResource(R.drawable.editbox_shadowbackground);
			searchField.setTextColor(Color.BLACK);
		}
		suggestAdapter = new SearchSuggestionAdapter(getBaseActivity());
		searchField.setAdapter(suggestAdapter);

		// Waits 100 ms, then looks the field up again because the action bar may have swapped its
		// search view, and focuses it with a forced keyboard.
		searchField.postDelayed(new Runnable() {
			@Override
			public void run() {
                AutoCompleteTextView newSearchField = (AutoCompleteTextView)getBaseActivity().getStreamsActionBar().bigView.findViewById(R.id.search_text);
                // the action bar may hold a new search view by now
                if(newSearchField != null)
                    searchField = newSearchField;
                searchField.requestFocus();
				showKeyboard(true);
			}
		}, 100);

		/**
		 * search button
		 */
		final ImageButton searchButton = (ImageButton) searchBar.findViewById(R.id.searchactivity_searchbutton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button ignores an empty field, unlike the enter key.
				String text = searchField.getText().toString();
				if (text.length() > 0) {
					showKeyboard(false);
					searchResults.requestFocus();
					searchButtonPressed();
				}
			}
		});

		/**
		 * onClick for streams, headers, back and search button
		 */
		searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows either start an external search for a provider with no results yet,
				// or expand their category and jump to the top. Stream rows are added in one of
				// three ways below, and any row's own click listener runs last.
				Stream stream = null;
				AbstractListItem listItem;
				listItem = adapter.getItem(position);
				
				if (listItem instanceof SearchHeaderListItem) {
					if (((SearchHeaderListItem) listItem).expandExternalProvider > 0) {
						if (((SearchHeaderListItem) listItem).resultCount <= 0)
							searchExternalWithCredentials(((SearchHeaderListItem) listItem).expandExternalProvider);
					} else if (((SearchHeaderListItem) listItem).jumpToCategoryOnClick != null) {
						ServiceApiAnalytics.googleTrackEvent("search", "expand section", ((SearchHeaderListItem) listItem).jumpToCategoryOnClick, 1);
						adapter.expandStreams(((SearchHeaderListItem) listItem).jumpToCategoryOnClick);
						searchResults.setSelection(0);
					}
				}

				if (listItem instanceof SimpleStreamListItem) {
					stream = ((SimpleStreamListItem) listItem).stream;
					
					// Only streams flagged in filterAndSortFendelixResults carry this temporary
					// key. They become a real search stream for currentTerm with a fresh id, keep
					// the description shown in the list, replace their row, and are then added.
					if (stream.getTemporary("is_search_stream") != null) {
						stream = stream.toSearchStream(null, currentTerm, true);
						stream.id = activity.getStreamsApplication().getNewStreamId();
						stream.setDescription(((SimpleStreamListItem) listItem).stream.getDescription());
						adapter.replaceResultStream(((SimpleStreamListItem) listItem).stream, stream);

						ServiceApiStreams.addRemoveStream(activity, stream, true);
                        ServiceApiAnalytics.googleTrackEvent("add stream", "search", stream.getFendelixIdentifier(), 1);

					} else if (stream.id == 0 && !stream.isSocial())
                    {
                        addExternalFeed(stream);
                        ServiceApiAnalytics.googleTrackEvent("add stream", "search", stream.getFendelixIdentifier(), 1);
                    }
					else {
						ServiceApiStreams.addRemoveStream(activity, stream, true);
						if (!activity.getStreamsApplication().hasStream(stream.getIdentifier()))
                            ServiceApiAnalytics.googleTrackEvent("add stream", "search", stream.getFendelixIdentifier(), 1);
					}
				}
				if (listItem.onClickListener != null)
					listItem.onClickListener.onClick(view);
			}
		});
		searchResults.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AbstractListItem listItem = adapter.getItem(position);
                if (listItem instanceof SimpleStreamListItem) {

                    Stream stream = ((SimpleStreamListItem) listItem).stream;

                    // A long press opens a preview only for Fendelix streams that already have a
                    // positive id. Otherwise the long click is not consumed.
                    if (Stream.isFendelix(stream.type) && stream.id > 0) {
                        activity.startActivityForResult(StreamPreviewActivity.createIntent(activity, stream), 100);
                        return true;
                    }
                }
                return false;
			}
		});
		searchResults.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll hides the keyboard; flings and programmatic scrolls
				// leave it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					showKeyboard(false);
			}
		});

        // Requests suggestions for the initial term, which also refreshes the result adapter,
        // before marking the fragment initialized.
        activity.getStreamsApplication().registerStreamEventCallback(this, null);
		searchFendelixSuggestions();
		ServiceApiAnalytics.googleTrackPage("search");
		initialized = true;
        getBaseActivity().updateActionBars();
		return mainView;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void streamEvent(int what, String streamId, Object... params) {
        // Event 1 (stream updating) for a stream whose id starts with autoLoginToStream reruns the twitter
        // search once. The marker is cleared first, so later events do not repeat it.
        if (what == StreamsApplication.EVENT_STREAM_UPDATING && streamId != null && adapter != null && adapter.autoLoginToStream != null && streamId.startsWith(adapter.autoLoginToStream)) {
            adapter.autoLoginToStream = null;
            // The search touches views and adapters, so it is posted to the UI thread rather than
            // run on the thread that delivered the event.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchExternalWithCredentials(SEARCH_PROVIDER_TWITTER);
                }
            });
        }
    }


    /**
     * Returns true only when an expanded category was collapsed, meaning the back press was used
     * up here.
     */
    public boolean goBack() {
		if (adapter != null && adapter.isExpanded()) {
			adapter.expandStreams(null);
			searchResults.setSelection(0);
			return true;
		}
		return false;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * 
	 * @return true if the fragment was initialized in rss search mode
	 */
	public boolean isRssMode() {
        return rssMode;
	}

	private void clearSearchField() {

		searchField.setText("");
	}

	/**
	 * Returns the string in the search field.
	 */
	private String getTextFromSearchField() {
		// Trimming makes "news " and "news" produce the same request and the same currentTerm.
		return searchField.getText().toString().trim();
	}

	/**
	 * Searches for suggestions on the fendelix server
	 */
	public void searchFendelixSuggestions() {

		String term = getTextFromSearchField();

		// An empty field resets the term and the Fendelix state without sending a request.
		if ("".equals(term)) {

			currentTerm = "";
			adapter.setFendelixState(0);

		} else if ("qqq tpt".equals(term)) {

			clearSearchField();
			startActivity(TPTPreferencesActivity.createIntent(getBaseActivity(), false));

		} else if ("remove all ads pleaseXXXX".equals(term.toLowerCase())) {

			Toast.makeText(getActivity(), "as you wish", Toast.LENGTH_LONG).show();
			clearSearchField();
			Settings.setValue("adsDisableCode", true);

		} else {

			if (looksLikeRssUrl(term)) {
				try {
					URL urlObject = new URL(normalizeUrl(term));
					term = urlObject.getHost();
				} catch (MalformedURLException e) {
				}
				manualRssUrl = normalizeUrl(getTextFromSearchField());
			} else
				manualRssUrl = null;

			currentTerm = term;

			// new Handler() binds to the calling thread's looper, and obtainMessage gives a
			// Message targeting it for the service to send back. Here arg1 0 means success; a
			// reply for "ca" arriving after the user typed "cat" no longer matches currentTerm and
			// is dropped.
			Message returnMessage = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (isDetached())
						return;

					if (msg.arg1 == 0) {

						SearchResult response = (SearchResult) msg.obj;
						if (response.term.equals(currentTerm))
							suggestAdapter.setResults(response.term, new ArrayList<String>(response.autoCompletions));

					}
				}
			}.obtainMessage();
			ServiceApiStreamStore.searchFendelixSuggest(serviceApi, term, returnMessage);

		}
		// Runs after every branch, including the empty-field reset.
		adapter.update();
	}

	/**
	 * Always starts from a cleared result list. RSS mode only probes the text as a URL; otherwise
	 * URL-looking text is probed, and plain text runs the full search.
	 */
	private void searchButtonPressed() {
		adapter.clear();
		adapter.setFendelixState(1);
		adapter.update();

		if (rssMode) {

			String url = normalizeUrl(getTextFromSearchField());
			searchInURL(url);

		} else if (looksLikeRssUrl(getTextFromSearchField())) {	
			// start url search
			String url = normalizeUrl(getTextFromSearchField());
			if (url.length() > 12 && url.substring(9).contains("/"))	{ // more then just http:// and at least 2 / 
				searchInURL(url);
			} else {
				searchInURL(url);
				searchFendelixFull();
			}

		} else {
			searchFendelixFull();
		}
	}

	/**
	 * Runs a full search on the fendelix server
	 */
	private void searchFendelixFull() {

		String term = getTextFromSearchField();

		// An empty term returns before the twitter search as well.
		if (term.equals(""))
			return;

        // The twitter search runs alongside the Fendelix full search. Its credential lookup decides
        // whether it searches or shows the login.
        searchExternalWithCredentials(SEARCH_PROVIDER_TWITTER);

		// externalProviderType is stored on the adapter for searchExternal's RSS branch, and
		// setCurrentFullSearchTerm hides suggestions for the searched term. Results apply only
		// when the reply's term equals currentTerm, which searchFendelixSuggestions keeps updated
		// on every text change in non-RSS mode. A failed request merges state 5 into the adapter.
		Message returnMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isDetached() || getActivity() == null || suggestAdapter == null)
					return;
				if (msg.arg1 == 0) {
					SearchResult response = (SearchResult) msg.obj;
					if (response == null || response.term == null)
						return;
					if (response.externalProviderType != null)
						adapter.externalSearchProvider = response.externalProviderType;
					suggestAdapter.setCurrentFullSearchTerm(response.term);
					if (msg.arg1 == 0) {
						if (response.term.equals(currentTerm)) {
							setFendelixResults(response);
						}
					} else {
						adapter.setFendelixState(3);
						adapter.update();
					}
				} else {
					adapter.mergeFendelixState(5);
					adapter.update();
				}
			}
		}.obtainMessage();
		ServiceApiStreamStore.searchFendelix(serviceApi, term, returnMessage);
		ServiceApiAnalytics.googleTrackEvent("search", "full search", term, 1);

	}

	private String normalizeUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			 return "http://" + url;
		}
		 return url;
	}

	/**
	 * Simple check if term looks like a valid rss url
	 * 
	 * @param term
	 *            term to search
	 * @return true if likes valid rss url
	 */
	private boolean looksLikeRssUrl(String term) {
		String url = normalizeUrl(term);
		String regex = "\\b(https?)://[-A-Za-z0-9+/]+\\.[-A-Za-z0-9+/.]+.*";
		try {
			Pattern patt = Pattern.compile(regex);
			Matcher m = patt.matcher(url);
			return m.matches();
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Start an external search. Only twitter needs credentials -> if twitter
     * then check for credentials prior search else search directly
     * @param provider the external search provider
     */
	private void searchExternalWithCredentials(final int provider) {

		//currently supported providers: twitter
		String providerType = null;
		// Only twitter has a credential type; any other provider skips the lookup and searches
		// directly.
		if(provider == SEARCH_PROVIDER_TWITTER)
			providerType = "twitter";

		if (providerType != null) {
			// The provider travels in arg2 so the handler knows which search to start; arg1 0
			// means a credential was found, and any other result searches with null, which for
			// twitter shows the login state.
			Message returnMessage = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.arg1 == 0) {
						Credential credential = (Credential) msg.obj;
						searchExternal(msg.arg2, credential);
					} else {
						searchExternal(msg.arg2, null);
					}
				}
			}.obtainMessage();
			returnMessage.arg2 = provider;
			ServiceApiMisc.searchSocialCredentials(activity.getServiceApi(), returnMessage, providerType);
		} else
			searchExternal(provider, null);
	}

	/**
	 * Searches stream store for any external feeds associated with search term
	 * @param provider the external search provider
	 * @param credential credentials if any (may be null)
     */
	private void searchExternal(int provider, Credential credential) {

        /* get the type of stream eg: rss or twitter */
        String providerType = null;
        String searchResultType = null;
        if(provider == SEARCH_PROVIDER_RSS) {
            // The RSS provider name comes from the last full-search reply; while it is null no
            // external RSS search starts.
            providerType = adapter.externalSearchProvider;
            searchResultType = "rss";
        } else if (provider == SEARCH_PROVIDER_TWITTER){
		    providerType = "twitter";
            searchResultType = "twitter";
        }

		if (providerType != null) {

			//twitter needs credentials, if no credentials were set display the login button
			if (provider == SEARCH_PROVIDER_TWITTER && credential == null) {
				adapter.setSearchState(searchResultType, 4 /* twitter needs credentials */);
				adapter.update();
			} else { // else start search, show loading indicator

				// State 1 marks the section as loading until the reply arrives.
				adapter.setSearchState(searchResultType, 1);
				adapter.update();
				adapter.setSearchState(searchResultType, 1);

				final String capturedResultType = searchResultType;
				
				// A matching reply adds its "feed" results under this provider's section, or sets
				// state 2 when there are none; a failed request sets state 3. Replies for an older
				// term are ignored.
				Message returnMessage = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (isDetached() || getActivity() == null || suggestAdapter == null)
							return;
						if (msg.arg1 == 0) {
							SearchResult response = (SearchResult) msg.obj;							
							if (response != null && response.term != null) {
								if (response.term.equals(currentTerm)) {
									suggestAdapter.setCurrentFullSearchTerm(response.term);
									adapter.setSearchState(capturedResultType, 0);

									if (response.size("feed") > 0) {
										adapter.addResults(capturedResultType, response.getResults("feed"));
										adapter.setSearchState(capturedResultType, 0);
									} else {
										adapter.setSearchState(capturedResultType, 2);
									}

									adapter.update();
								}
							}
						} else {
							adapter.setSearchState(capturedResultType, 3);
							adapter.update();
						}
					}
				}.obtainMessage();
				
				// Queries with currentTerm rather than the field text, then scrolls the list so
				// the external section's header is visible.
				ServiceApiStreamStore.searchExternal(getServiceApi(), currentTerm, providerType, credential, returnMessage);
				scrollToExternalSearchHeader();
                ServiceApiAnalytics.googleTrackEvent("search", "search " + providerType, currentTerm, 1);
			}
		}
	}

	/**
	 * assumes that user typed a external url and hits "Search"
	 */
	private void searchInURL(String url) {
		// The reply is handled on the UI thread. arg1 0 means no feed was found: the section gets
		// state 2 and a toast appears outside RSS mode. A String in obj is a single feed URL that
		// is added at once; a SearchResult lists several feeds to choose from.
		adapter.setSearchState("rssUrl", 1);

		Message returnMessage = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				getBaseActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() == null)
							return;

						if (msg.arg1 == 0) {
                            adapter.mergeFendelixState(3);
                            adapter.setSearchState("rssUrl", 2);
                            if (!rssMode) {
                                // no rss on page
                                Toast.makeText(getActivity(), getText(R.string.error_no_rss), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else if (msg.obj != null) {
                            if (msg.obj instanceof String) { // url was valid, add it immediately

								adapter.setSearchState("rssUrl", 0);
							    getBaseActivity().showProgress(getString(R.string.dialog_stream_add_title), "", false);
                                adapter.clear();
                                adapter.mergeFendelixState(0);
                                Stream stream = new Stream(0, "feed", (String)msg.obj);
                                stream.setUrl((String)msg.obj);
                                addExternalFeed(stream);
                            } else if (msg.obj instanceof SearchResult) { // search results for the url

                                adapter.mergeFendelixState(3);
                                adapter.setSearchState("rssUrl", 0);
                                adapter.addResults((SearchResult) msg.obj);
							}
						}
						adapter.update();
					}
				});

			}
		}.obtainMessage();

		
		// the url
		try {
			URL testUrl = new URL(url);
			if (testUrl != null)
				ServiceApiStreams.testRssUrl(serviceApi, returnMessage, url);
		} catch (MalformedURLException e) {			
			// A malformed URL is answered locally with arg1 0, so it takes the same "no RSS" path
			// as a failed probe.
			returnMessage.arg1 = 0;
			returnMessage.sendToTarget();
		}		
	}

    /***
     * returns the search result type string to caller but only supports twitter and rss feeds
     * @param provider the external search provider
     * @return string only for supported provider types else null
     */
    public String searchProviderToSearchResultType(int provider) {
        // Uses the same provider-to-type mapping as searchExternal.
        if (provider == SEARCH_PROVIDER_TWITTER)
            return "twitter";
        else if(provider == SEARCH_PROVIDER_RSS)
            return "rss";
        return null;
    }

	private void scrollToExternalSearchHeader() {
		int position = adapter.getExternalSearchHeaderPosition();
		// Position 0 or below is not scrolled to. From firmware 11 the list animates the header to
		// 50 pixels below the top over 400 ms; older firmware jumps there.
		if (position > 0) {
			if (Settings.firmwareVersion >= 11) {
				searchResults.smoothScrollToPositionFromTop(position, 50, 400);
			}
			else
				searchResults.setSelectionFromTop(position, 50);
		}
	}

	private void addExternalFeed(final Stream stream) {
        // The progress dialog stays open on success until streamAdded hides it; it is closed here
        // only for a duplicate URL or when the add call returns false.
        getBaseActivity().showProgress(getString(R.string.dialog_stream_add_title), "", false);
		Stream already = null;
        if (stream.getUrl() != null)
            already = getApplication().getStreamByUrl(stream.getUrl());
		if (already == null) {
			if (!ServiceApiStreams.addExternalFeed(getBaseActivity(), stream))
                getBaseActivity().hideProgress("");
		} else {
            getBaseActivity().hideProgress("");
            // "$1" in the message is replaced with the title of the stream that already has this
            // URL.
            getBaseActivity().showErrorMessage(getString(R.string.error_stream_exist).replace("$1", already.getTitle()));
        }		
	}

	/**
	 * Applies the results to the search result adapter. If no feeds were
	 * found an external rss search is started.
	 * 
	 * @param results
	 */
	private void setFendelixResults(SearchResult results) {
		// Filtering runs before the count, so feeds moved to the twitter section no longer count:
		// a reply whose only two feeds both carry twitter handles leaves "feed" empty and starts
		// the external RSS search.
		if (results != null)
			filterAndSortFendelixResults(results);

		// If Fendelix found neither feeds nor "rssUrl" results, an external RSS search starts. That
		// search uses the provider name the server returned in externalProviderType.
		if (results.size("feed") <= 0 && results.size("rssUrl") <= 0) {
			adapter.setFendelixState(3);
            searchExternal(SEARCH_PROVIDER_RSS, null);
		} else {
			adapter.setFendelixState(3);
		}

		adapter.addResults(results);
		adapter.update();
	}

	/**
	 * Moves up to three twitter feeds into the twitter category and turns
	 * merged tags into search streams
	 * 
	 * @param searchResult
	 */
	private void filterAndSortFendelixResults(SearchResult searchResult) {

		// Computed before the loop, so feeds moved in this call do not count as earlier twitter
		// results.
		boolean previousTwitterResults = (searchResult.size("twitter") > 0 || adapter.getSizeOfResults("twitter") > 0);

		// add up to 3 "twitter" streams of user start with "@"-symbol to
		// twitter category
		if (searchResult.size("feed") > 0) {
			List<Stream> streams = searchResult.getResults("feed");
			// i counts list positions and k counts moved feeds. After a removal, i-- keeps the
			// index on the element that slid into place. With five handle feeds the first three
			// are removed and the loop stops, leaving two in "feed". When twitter results already
			// exist, moved feeds are removed without being added to twitter.
			for (int i = 0, k = 0; i < streams.size(); i++) {
				Stream stream = streams.get(i);
				if (stream.has("fendelixTwitterHandle")) {
					k++;
					if (stream.getDescription() != null && stream.getDescription().startsWith("Based on"))
						stream.setDescription("@" + stream.get("fendelixTwitterHandle"));
					if (!previousTwitterResults)
						searchResult.add("twitter", stream);
					streams.remove(i);
					i--;
					if (k >= 3)
						break;
				}
			}
		}

		// create search streams from all pure merged tags
		if (searchResult.size("tag") > 0) {
			List<Stream> streams = searchResult.getResults("tag");
			for (int i = 0; i < streams.size(); i++) {
				Stream stream = streams.get(i);
				// Candidates get id 0 and the temporary flag that the item click handler checks, a
				// description built from the title and term, and a title starting with "!", then
				// move from "tag" to "searchstream".
				if (stream.children != null && stream.children.size() > 0 && stream.has("search_stream_candidate")) {
					stream.id = 0;

                    stream.setTemporary("is_search_stream", "1");  // add flag that marks this stream as search stream
					stream.setDescription(getString(R.string.search_filtered).replace("$1", stream.getVisibleTitle(getActivity())).replace("$2", searchResult.term.trim()));
					stream.setTitle("!" + Stream.getSearchStreamTitle(stream.getTitle(), searchResult.term, getActivity()));
					searchResult.add("searchstream", stream);
					streams.remove(i);
					i--;
				}
			}
		}
	}

	private void showKeyboard(boolean show) {

		InputMethodManager inputManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the current searchField, which the delayed runnable in onCreateView may have
		// replaced.
		if (show)
			inputManager.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
		else
			inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	}
	
	/**
	 * Holds suggestions for one typed term and hides them once a full search ran for the same
	 * term, compared ignoring case, so the dropdown does not reopen for a term already searched.
	 */
	public class SearchSuggestionAdapter extends BaseAdapter implements Filterable {
		NoFilter filter = null;
		ArrayList<String> results = null;
		String term = null;
		String fullSearchTerm = null;
		AbstractBaseActivity activity;

		public SearchSuggestionAdapter(AbstractBaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public NoFilter getFilter() {
			if (filter == null) {
				filter = new NoFilter(this);
			}
			return filter;
		}

		public void setResults(String term, ArrayList<String> results) {
			this.results = results;
			this.term = term;
			notifyDataSetChanged();
		}

		public void setCurrentFullSearchTerm(String fullSearchTerm) {
			this.fullSearchTerm = fullSearchTerm;
			notifyDataSetChanged();
		}

		public void notifyDataSetChanged() {
			// Drops the suggestions whenever term equals the full-search term, so results for that
			// term are discarded on each change notification.
			if (term != null && fullSearchTerm != null && term.equalsIgnoreCase(fullSearchTerm))
				results = null;
			super.notifyDataSetChanged();
		}

		/**
		 * @return the results
		 */
		public ArrayList<String> getResults() {
			return results;
		}

		@Override
		public int getCount() {
			// Returns 0 under the same term match, so the dropdown stays empty even before results
			// are cleared.
			return (results != null && (fullSearchTerm == null || term == null || !term.equalsIgnoreCase(fullSearchTerm))) ? results.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (results != null && position < results.size()) ? results.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return (results != null && position < results.size()) ? results.get(position).hashCode() : 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = activity.getLayoutInflater().inflate(R.layout.search_suggest_item, null);
			TextView text = (TextView) view.findViewById(R.id.search_suggest_item_text);
			// Reads results directly, relying on the list asking only for positions below
			// getCount.
			text.setText(results.get(position));
			if (Settings.firmwareVersion < 11)
				text.setTextColor(Color.BLACK);
			return view;
		}

		/**
		 * To disable filtering
		 */
		private class NoFilter extends Filter {
			SearchSuggestionAdapter suggestAdapter = null;

			public NoFilter(SearchSuggestionAdapter adapter) {
				suggestAdapter = adapter;
			}

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				ArrayList<String> currentResults = suggestAdapter.getResults();
				if (currentResults != null) {
					// Filter runs performFiltering on a worker thread, so the list is locked while
					// its size is read.
					synchronized (currentResults) {
						if (term == null || prefix == null) {
							results.count = 0;
						} else {
							if (fullSearchTerm != null && fullSearchTerm.equalsIgnoreCase(term))
								results.count = 0;
							else
								results.count = (prefix.toString().equals(term)) ? currentResults.size() : 0;
						}
						// Only the count is used; publishResults does nothing, and the list is
						// refreshed through notifyDataSetChanged instead.
						results.values = new Object(); // dummy values
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			}
		}
	}

    @Override
    public void streamAdded(final AbstractBaseActivity activity, final Stream stream, int resultCode) {
        super.streamAdded(activity, stream, resultCode);
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog opened by addExternalFeed or the URL probe. When the
                // added stream's type equals autoLoginToStream, authorization starts; streamEvent
                // later sees that stream updating and reruns the twitter search.
                hideProgress("");
                if (adapter.autoLoginToStream != null && adapter.autoLoginToStream.equals(stream.type)) {
                    OAuthUtil.authorize(stream, activity);
                }
                adapter.update();
            }
        });
    }

    @Override
    public void streamDeleted(Stream stream, int resultCode) {
        super.streamDeleted(stream, resultCode);
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.update();
            }
        });
    }

    public static Intent createIntent(Context context) {
        // Delegates with an empty query.
        return createIntent(context, "");
    }

    public static Intent createIntent(Context context, String text) {
        // Builds an ACTION_SEARCH intent for StoreActivity with the text as the SearchManager
        // query extra.
        Intent i = new Intent(context, StoreActivity.class);
        i.setAction(Intent.ACTION_SEARCH);
        i.putExtra(SearchManager.QUERY, text);
        return i;
    }
}
