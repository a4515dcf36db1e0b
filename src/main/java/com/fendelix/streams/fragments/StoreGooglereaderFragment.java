/*
 * Lets the user sign in with a stored OAuth credential, fetch the feeds of their remote reader
 * account grouped by category, and add or remove each feed as one of their own streams.
 * onCreateView reads the credential from preferences and may first start an asynchronous refresh.
 * All service replies arrive as messages on googleImportHandler, which then either calls load() or
 * shows the result. The inner adapter rebuilds the list from the category map and the
 * expandedCategories state. A click on a feed starts an add or delete and records the item in
 * waitingListItem; the streamAdded and streamDeleted callbacks then dismiss the progress dialog
 * and flip the item's tick.
 */
package com.fendelix.streams.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.StoreActivity;
import com.fendelix.streams.adapters.AbstractStreamListAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Stream.InvalidStreamException;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.OAuthUtil;
import com.fendelix.streams.widgets.Spinner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreGooglereaderFragment extends AbstractBaseFragment {

	
	/**
	 * Values of msg.what that googleImportHandler dispatches on; each service request is given a
	 * message built from one of them.
	 */
	private static final int MESSAGE_GOT_GOOGLE_READER_RESULTS = 1;
	private static final int MESSAGE_GOT_FEED_FOR_MERGED_STREAM = 2;
	private static final int MESSAGE_GOT_REFRESHED_CREDENTIALS = 3;
	Context context;
	private ProgressDialog progress;
	private GoogleReaderStreamListAdapter adapter = null;
	Credential credential = null;
	/**
	 * True while a credential refresh request is outstanding; in that state load() shows the
	 * spinner even though credential is null.
	 */
	boolean updatingCredential = false;
	/**
	 * Kept on the fragment instance rather than the view, so a recreated view does not start a
	 * second refresh.
	 */
	boolean triedToUpdateCredential = false;
	/**
	 * Item whose add or delete is in flight; the stream callbacks use it to update the tick and
	 * then clear it.
	 */
	private GoogleReaderStreamListAdapter.StreamListItem waitingListItem = null;
	/**
	 * Category name mapped to expanded state; a missing key counts as collapsed, and the empty key
	 * stands for feeds without a category.
	 */
	public Map<String,Boolean> expandedCategories = new HashMap<String,Boolean>();
	Stream mergedStreamFromManyFeeds = null;
	/**
	 * Counts outstanding per-feed replies; the merged stream is submitted when this reaches zero.
	 */
	int remainingFeedsForMergedStream = 0;
	/**
	 * Created without an explicit looper, so it delivers on the thread that constructed the
	 * fragment, and its handler touches views directly.
	 */
	Handler googleImportHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// A detached fragment has no activity or views to update, so late replies are
				// dropped.
				if ( getActivity() == null )
					return;
				switch ( msg.what ) {
				case MESSAGE_GOT_GOOGLE_READER_RESULTS:
					// arg1 is the service result code; msg.obj holds the category map only when it
					// is 0, so it is not cast on failure.
					if (msg.arg1 == 0 )
						showGoogleReaderResult((HashMap<String, List<Stream>>) msg.obj, msg.arg1);
					else
						showGoogleReaderResult(null, msg.arg1);
					break;
				case MESSAGE_GOT_FEED_FOR_MERGED_STREAM:
					// Decremented before the result check, so a failed feed still counts towards
					// completion; arg2 tags which progress entry to hide.
					remainingFeedsForMergedStream--;
					hideProgress("mergedForGoogle:"+msg.arg2);
						if ( msg.arg1 == 0 ) {
							JSONObject json = (JSONObject) msg.obj;
							if ( mergedStreamFromManyFeeds != null ) {
								// optInt yields 0 when "id" is absent, and such a reply adds no
								// child.
								int fid = json.optInt("id", 0);
								if ( fid != 0 ) {
									Stream feed = new Stream(fid, "feed", "-");
									mergedStreamFromManyFeeds.addChild(feed);
								}
							}
							// The last reply compresses the collected child feeds into the "feeds"
							// field, submits the merged stream once and clears it.
							if ( remainingFeedsForMergedStream == 0 ) {
								mergedStreamFromManyFeeds.set("feeds", Stream.children2compressed(mergedStreamFromManyFeeds.children));
								ServiceApiStreams.addStream(getServiceApi(),mergedStreamFromManyFeeds,true);
								mergedStreamFromManyFeeds = null;
							}
						}
					
					break;
				case MESSAGE_GOT_REFRESHED_CREDENTIALS:
					// Cleared first, so load() and the try-again button no longer treat a refresh
					// as pending.
					updatingCredential = false;
					if ( msg.arg1 == 0 ) {
						// On success the refreshed credential replaces the nulled one and the feed
						// fetch starts at once.
						credential = (Credential) msg.obj;
						load();
					} else {
						// The stored credential is restored so that try again can fetch the feeds.
						try {
							// A JSONException while parsing leaves credential null, so try again
							// only shows the spinner without fetching.
							String stored = Settings.prefs.getString("googlereader3_oauth", null);
							if ( stored != null )
								credential = new Credential(stored);
						} catch (JSONException e) {
						}
						showGoogleReaderResult(null,msg.arg1);
					}
					break;
				}
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mainView = inflater.inflate(R.layout.fragment_store_googlereader, container, false);

			// The credential is stored as a JSON string under this key, which logout removes.
			String googlereaderCredentials = com.fendelix.streams.Settings.prefs.getString("googlereader3_oauth",null);
			if (googlereaderCredentials != null) {
				try {
					credential = new Credential(googlereaderCredentials);

					// if we have network and have not tried yet to refresh the credentials, do it
					if ( !triedToUpdateCredential && MiscUtil.isConnectedToInternet(getActivity()) ) {
						// The call returns whether a refresh request was started; if it was, the
						// credential is nulled so that load() below waits for
						// MESSAGE_GOT_REFRESHED_CREDENTIALS instead of fetching with the old
						// token.
						updatingCredential = ServiceApiMisc.refreshGoogleReaderCredentials(serviceApi, googleImportHandler.obtainMessage(MESSAGE_GOT_REFRESHED_CREDENTIALS), credential);
						if ( updatingCredential ) {
							credential = null;
							triedToUpdateCredential = true;
						}
					}
				} catch (JSONException e) {
				}
			}
			
			Button addRssButton = (Button) findViewById(R.id.greader_add_rss_button);
			// Opens the store search with an empty query to add an RSS feed by hand.
			addRssButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((StoreActivity)activity).startSearch("", true);
				}
			});
			Button tryAgain = (Button) findViewById(R.id.greadersync_try_again);
			tryAgain.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					load();
				}
			});
			Button login = (Button) findViewById(R.id.storefragment_googlereader_loginbutton);
			login.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Starts OAuth authorization; the resulting credential reaches this fragment
					// through setCredentials.
					OAuthUtil.authorizeGoogleReader(getBaseActivity());
					
				}
			});

			// Shared by both logout buttons; it clears the stored and in-memory credential and
			// returns to the login panel.
			OnClickListener logoutOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					com.fendelix.streams.Settings.removeValue("googlereader3_oauth");
					credential = null;
					Toast.makeText(getBaseActivity(), getString(R.string.greader_toast_logged_out), Toast.LENGTH_SHORT).show();
					showLogin();
				}
			};

			findViewById(R.id.storefragment_googlereader_logoutbutton).setOnClickListener(logoutOnClickListener);
			findViewById(R.id.storefragment_googlereader_logoutbutton2).setOnClickListener(logoutOnClickListener);

			// With no stored credential the login panel shows; with a refresh in flight load()
			// only shows the spinner; when offline with a stored credential the feeds are fetched
			// straight away.
			if ( credential == null && !updatingCredential ) {
				showLogin();
			} else {
				load();
			}
			
			// On tablets the three description texts are enlarged to size 20.
			if ( Settings.tablet || Settings.lightTablet ) {
				((TextView)mainView.findViewById(R.id.greader_open_description1)).setTextSize(20);
				((TextView)mainView.findViewById(R.id.greader_open_description2)).setTextSize(20);
				((TextView)mainView.findViewById(R.id.greader_rss_description)).setTextSize(20);
			}
			updateViewOnOrientation();
			return mainView;
		}
		
		/**
		 * We don't use separate landscape view, we adapt the portrait one
		 * Some elements are hidden in landscape to save space
		 */
		private void updateViewOnOrientation() {
			// resY divided by resDensity gives the screen height in density units; for example 600
			// / 2 = 300, which is under 350 and counts as a small screen.
			boolean inLandscapeOnIos = MiscUtil.isLandscape(getBaseActivity());
			boolean smallScreenOnIos = Settings.resY/Settings.resDensity < 350 ? true : false;

			// The second description is hidden in landscape except on tablets; the RSS description
			// is hidden only when landscape and small screen coincide.
			findViewById(R.id.greader_open_description2).setVisibility(inLandscapeOnIos && !Settings.tablet ? View.GONE : View.VISIBLE);
			findViewById(R.id.greader_rss_description).setVisibility(inLandscapeOnIos && smallScreenOnIos ? View.GONE : View.VISIBLE);

			((LinearLayout.LayoutParams)((LinearLayout) findViewById(R.id.greader_rss_wrapper)).getLayoutParams()).weight = inLandscapeOnIos ? 1.3f : 2f;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// The layout is re-evaluated 50 ms later on a new Handler, so the orientation is read
			// after this callback has returned.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					updateViewOnOrientation();					
				}
			}, 50);
		};
		
		/**
		 * Entry point for other components, such as completed authorization, to supply a
		 * credential and reload.
		 */
		public void setCredentials(Credential newCredential) {
			credential = newCredential;
			load();
		}

		/**
		 * The four panels (list, error, wait, login) are switched so that only one is visible at a
		 * time; the helpers below do the same for the other states.
		 */
		private void showLogin() {
			findViewById(R.id.greadersync_select_list_wrapper).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_error).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_wait).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_login).setVisibility(View.VISIBLE);
		}
		
		private void showLoading() {
			findViewById(R.id.greadersync_select_list_wrapper).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_error).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_login).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_wait).setVisibility(View.VISIBLE);
			((Spinner)findViewById(R.id.greadersync_spinner)).setSpinning(true);
		}

		public void showError(String errorMessage) {
	    	findViewById(R.id.greadersync_select_list_wrapper).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_wait).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_login).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_error).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.greadersync_error_message)).setText(errorMessage);
		}

		/**
		 * Find user's feeds from Google Reader, that are valid to be imported.
		 * 
		 * At startup we use credential stored to settings, but other components can set an explicit credential.
		 */
		public void load() {
			// The spinner shows when a credential exists or a refresh is pending, but a fetch is
			// only sent with a credential.
			if ( credential != null || updatingCredential )
				showLoading();
			if ( credential != null )
				ServiceApiMisc.getGoogleReaderFeeds(getServiceApi(), googleImportHandler.obtainMessage(MESSAGE_GOT_GOOGLE_READER_RESULTS), credential);
		}

		/**
		 * A new adapter is built on each result, while expandedCategories lives on the fragment,
		 * so expanded groups survive a reload.
		 */
		private void showGoogleReaderFeeds(HashMap<String,List<Stream>> sortedStreams) {
			findViewById(R.id.greadersync_wait).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_error).setVisibility(View.INVISIBLE);
			findViewById(R.id.greadersync_select_list_wrapper).setVisibility(View.VISIBLE);

	    	ListView list = (ListView) findViewById(R.id.greadersync_select_list);
	    	adapter = new GoogleReaderStreamListAdapter(getBaseActivity());
			adapter.setStreams(sortedStreams);
			adapter.registerItemClickListeners(list);
			list.setAdapter(adapter);
			list.setFocusable(false);
			refresh();	
		}

		public void showGoogleReaderResult(HashMap<String,List<Stream>> sortedStreams, int errorReason) {
			// Result code 0 shows the list, 3 shows the no-results text, and any other code is
			// turned into a message by MiscUtil.
			if ( errorReason == 0 ) {
				showGoogleReaderFeeds(sortedStreams);
			}
			else if ( errorReason == 3 )
				showError(getString(R.string.greader_error_no_results));
			else
				showError(MiscUtil.getErrorMessageByResultCode(activity, errorReason, true));
		}

	    private void refresh() {
	    	// Callbacks can arrive before any list is shown or after the activity is gone, so
	    	// refresh does nothing then.
	    	if ( getBaseActivity() == null || adapter == null )
	    		return;
	    	adapter.update();
		}	    
	    
	    // ------------------------------------------------------------------
	    // Data handling for StreamService callbacks
		// ------------------------------------------------------------------

		public boolean handleIntent(Intent intent) {
			// Always reports the intent as handled without reading it.
			return true;
		}
	    
	    @Override
	    public void streamAdded(AbstractBaseActivity activity, final Stream stream, int resultCode) {
	    	// Service callbacks may run off the UI thread, so the item and dialog are updated
	    	// through runOnUiThread.
	    	if ( waitingListItem != null ) {
	    		getBaseActivity().runOnUiThread(new Runnable() {
					public void run() {
						if ( progress != null )
							progress.dismiss();
						// An identity comparison: the item is ticked only when the callback
						// carries the same Stream object that was submitted, but it is cleared
						// either way.
						if ( waitingListItem.stream == stream )
							waitingListItem.selected = true;
						waitingListItem = null;
						refresh();
					}
				});
	    	}
	    }

	    @Override
	    public void streamDeleted(final Stream stream, int resultCode) {
	    	super.streamDeleted(stream, resultCode);
	    	getBaseActivity().runOnUiThread(new Runnable() {
				public void run() {
					if ( progress != null )
						progress.dismiss();
					// The list is refreshed only when an item was waiting; the tick is cleared
					// only if the deleted stream is that item's object.
					if ( waitingListItem != null ) {
						if ( waitingListItem.stream == stream ) {
							waitingListItem.selected = false;
							waitingListItem = null;
						}
						refresh();
					}
				}
			});
	    }

		@Override
		public void streamUpdated(String streamIdent,boolean stop,int resultCode) {
			getBaseActivity().runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}

	    
	    // ------------------------------------------------------------------


	    private class GoogleReaderStreamListAdapter extends AbstractStreamListAdapter {
		    /**
		     * Category name to feeds; update() reads the entry under the empty key without a null
		     * check, so the map must contain it.
		     */
		    HashMap<String,List<Stream>> sortedStreams = null;

			public GoogleReaderStreamListAdapter(AbstractBaseActivity activity) {
				super(activity);
			}

			public void setStreams(HashMap<String,List<Stream>> sortedStreams) {
				this.sortedStreams = sortedStreams;
				// On the first load only the uncategorised group starts expanded; later loads keep
				// the user's choices.
				if ( expandedCategories.size() == 0 )
					expandedCategories.put("", true);
				update();
			}

			// ------------------------------------------------------------------
			// These are used to update visible table (after content has been loaded)
			// ------------------------------------------------------------------

			/**
			 * Rebuilds the list: the manual RSS item first, then a header per category
			 * with its streams when expanded, and the streams without a category last.
			 */
			public void update() {
				// For categories {"News", ""} with only News expanded, the result is the RSS item,
				// the News header and its feeds, then the "-" header with no feeds under it; named
				// categories follow HashMap iteration order.
				List<AbstractListItem> listItems = new LinkedList<AbstractListItem>();
				
				AddRSSManuallyListItem rssListItem = new AddRSSManuallyListItem(this);
				listItems.add(rssListItem);
				
				// The actual Google streams, sorted by category
				for (Entry<String, List<Stream>> e : sortedStreams.entrySet()) {
					// The empty key is skipped here so the uncategorised group always comes last.
					if ( ! e.getKey().equals("") ) {
						CategoryHeaderItem headerItem = new CategoryHeaderItem(this,e.getKey());
						listItems.add(headerItem);
						if ( expandedCategories.containsKey(e.getKey()) && expandedCategories.get(e.getKey()) == true )
							addStreamsToList(listItems, e.getValue());							
					}
				}

				// Then those that are OK, but do not have any categories - just add as if they had
				if ( sortedStreams.get("").size() > 0 ) {
					CategoryHeaderItem headerItem = new CategoryHeaderItem(this,"");
					listItems.add(headerItem);
					if ( expandedCategories.containsKey("") && expandedCategories.get("") == true )
						addStreamsToList(listItems, sortedStreams.get(""));							
				}
				
				// The adapter's item list is replaced as a whole before the base class update
				// runs.
				this.listItems = listItems;
				super.update();
			}
			
			private void addStreamsToList(List<AbstractListItem> listItems, List<Stream> streams) {
				for (Stream stream : streams) {
					// A feed whose URL matches one of the user's streams is shown as that stream
					// and ticked.
					Stream existing = getApplication().getStreamByUrl(stream.getUrl()); 
					StreamListItem listItem = null;
					if ( existing != null ) {
						listItem = new StreamListItem(this, existing);
						listItem.selected = true;
					}

					// see if we have a mapped feed ident in settings and show that instead
					if ( existing == null && com.fendelix.streams.Settings.isAdvancedFeatures() ) {
						String feedIdent = com.fendelix.streams.Settings.prefs.getString("url2feedident-"+stream.getUrl(), null);
						if ( feedIdent != null ) {
							try {
								existing = new Stream(feedIdent, stream.getTitle());
								existing.setUrl(stream.getUrl());
							} catch (InvalidStreamException e) {
							}
						}
						// If the stream is not supported from external sources, drop the mapping
						if ( ! Stream.isSupportedFromExternal(stream.id, stream.type) )
							existing = null;
						if ( existing != null ) {
							listItem = new StreamListItem(this, existing);
							listItem.selected = false;
						}
					}

					// Otherwise the fetched feed itself is shown unticked.
					if ( existing == null ) {
						listItem = new StreamListItem(this, stream);
						listItem.selected = false;
					}
					if ( listItem != null )
						listItems.add(listItem);
				}
				
			}
			
			// ------------------------------------------------------------------

			public class AddRSSManuallyListItem extends AbstractSimpleStreamListItem {
	
				public AddRSSManuallyListItem(GoogleReaderStreamListAdapter adapter) {
					// This item carries no stream; its wrapper only shows fixed texts.
					super(adapter, null);
				}
				
				@Override
				public AbstractListViewWrapper getViewWrapper() {
					return new AddRSSManuallyListItemViewWrapper(adapter);
				}			
				
				/**
				 * Same action as the add-RSS button: a manual search with an empty query.
				 */
				@Override
				public void onClick(View view) {
					((StoreActivity)activity).startSearch("", true);
				}
	
			}

			public class AddRSSManuallyListItemViewWrapper extends AbstractSimpleStreamViewWrapper {
				public int position = 0;
				Stream stream = null;

				public AddRSSManuallyListItemViewWrapper(AbstractStreamListAdapter adapter) {
					super(adapter);
				}
				
				/**
				 * Called when we create from prototype (uninflated) or update (inflated)
				 */
				@Override
				public void setListItem(AbstractListItem newListItem,int newPosition) {
					super.setListItem(newListItem, position);
					position = newPosition;

					// Fixed texts are set on every bind because wrappers can be reused for other
					// rows.
					titleTextView.setText(activity.getString(R.string.rss_info_button_open));
					showDiveButton(true);
					descriptionTextView.setVisibility(View.VISIBLE);
					descriptionTextView.setText(R.string.rss_info_description);
				}

				/**
				 * Called when we create from prototype (uninflated)
				 */
				@Override
				public View inflate() {
					view = super.inflate();
					setContentHeight(true);
					return view;
				}
			}


			/**
			 * Header row for one category; its name is the key into expandedCategories.
			 */
			public class CategoryHeaderItem extends AbstractListItem {
				AbstractStreamListAdapter adapter;
				public String name;
				public CategoryHeaderItem(AbstractStreamListAdapter adapter,String name) {
					this.adapter = adapter;
					this.name = name;
				}
					
				@Override
				public AbstractListViewWrapper getViewWrapper() {
					return new AbstractListViewWrapper(adapter) {
						
						@Override
						public View inflate() {
							view = activity.getLayoutInflater().inflate(R.layout.listitem_expandable_header_with_button, null, false);
							return view;
						}
						
						@Override
						public void setListItem(AbstractListItem newListItem) {
							super.setListItem(newListItem);
							String name = ((CategoryHeaderItem)listItem).name;
				    		((TextView) view.findViewById(R.id.listitem_expandable_header_text)).setText(name.equals("") ? "-" : name);
							ImageView expandButton = (ImageView) view.findViewById(R.id.listitem_expandable_header_button);

				    		// A null lookup counts as collapsed, choosing the right-pointing
				    		// arrow.
				    		boolean categoryState = expandedCategories.get(name)!=null && expandedCategories.get(name)==true ? true : false;
				    		if ( categoryState )
				    			expandButton.setImageResource(R.drawable.cat_arrow_down);
				    		else
				    			expandButton.setImageResource(R.drawable.cat_arrow_right);

				    		view.findViewById(R.id.listitem_expandable_header_row).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String name = ((CategoryHeaderItem)listItem).name;
									// Toggles the state, with a missing key treated as collapsed
									// so the first click expands, then rebuilds the list so the
									// category's feeds appear or disappear.
									if ( expandedCategories.containsKey(name) && expandedCategories.get(name) == true)
										expandedCategories.put(name, false);
									else
										expandedCategories.put(name, true);
									GoogleReaderStreamListAdapter.this.update();
								}
							});

				    		// The second header button is shown only with test features on;
				    		// otherwise it is removed from the layout.
				    		if ( com.fendelix.streams.Settings.isTestFeatures() ) {
					    		View button = view.findViewById(R.id.listitem_expandable_header_button2);
					    		button.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										String name = ((CategoryHeaderItem)listItem).name;
									}
								});
				    		} else {
				    			view.findViewById(R.id.listitem_expandable_header_button2).setVisibility(View.GONE);
				    		}
						}	
					};
				}			
			}				
	
			public class StreamListItem extends AbstractSimpleStreamListItem {
				/**
				 * True when the feed is already one of the user's streams; it decides between add
				 * and delete on click.
				 */
				public boolean selected = false;

				public StreamListItem(GoogleReaderStreamListAdapter adapter, Stream stream) {
					super(adapter, stream);
				}
				
				@Override
				public AbstractListViewWrapper getViewWrapper() {
					return new StreamListItemViewWrapper(adapter);
				}			
				
				@Override
				public void onClick(View view) {
					// An unticked item is added and a ticked one is deleted; the item is ticked or
					// unticked later by the service callback, not here.
					if ( !selected ) {
						if ( progress != null )
							progress.dismiss();
						// Any earlier dialog is dismissed first so that only one is ever shown.
						progress = ProgressDialog.show(getBaseActivity(), getString(R.string.dialog_stream_add_title), getString(R.string.dialog_please_wait), true);
						waitingListItem = this;
						// A positive id means the stream is known to the service and is added by
						// id; otherwise it is added as an external feed.
						stream.set("source", "greader");
						if ( stream.id > 0 )
							ServiceApiStreams.addStream(getServiceApi(),stream,false);
						else
							ServiceApiStreams.addExternalFeed(getBaseActivity(),stream);
					} else {
						// The delete path replaces the progress dialog without dismissing an
						// earlier one.
						progress = ProgressDialog.show(getBaseActivity(), getString(R.string.dialog_stream_delete_title), getString(R.string.dialog_please_wait), true);
						waitingListItem = this;
						ServiceApiStreams.delStream(getServiceApi(),stream,true);
					}
				}
			}


			public class StreamListItemViewWrapper extends AbstractSimpleStreamViewWrapper {
				public int position = 0;
				Stream stream = null;

				public StreamListItemViewWrapper(AbstractStreamListAdapter adapter) {
					super(adapter);
				}
				
				/**
				 * Called when we create from prototype (uninflated) or update (inflated)
				 */
				@Override
				public void setListItem(AbstractListItem newListItem,int newPosition) {
					super.setListItem(newListItem, position);
					position = newPosition;
					
					// The stream is cached on the wrapper; the title shows its visible name and
					// the description its URL.
					stream = ((StreamListItem) listItem).stream;
					showColorCode(stream);

					titleTextView.setText(stream.getVisibleTitle(activity));
					
					descriptionTextView.setVisibility(View.VISIBLE);
					descriptionTextView.setText(stream.getUrl());
					tickIconView.setVisibility(View.VISIBLE);
					// The tick icon shows the selected state; otherwise it shows an add icon.
					if ( ((StreamListItem) newListItem).selected ) {
						tickIconView.setImageResource(R.drawable.boarding_selected);
					} else {
						tickIconView.setImageResource(R.drawable.ic_add);
					}
				}

				/**
				 * Called when we create from prototype (uninflated)
				 */
				@Override
				public View inflate() {
					// Rows use the base stream layout with content height enabled, the same as the
					// manual RSS row.
					view = super.inflate();
					setContentHeight(true);
					return view;
				}
			}
		}



}
