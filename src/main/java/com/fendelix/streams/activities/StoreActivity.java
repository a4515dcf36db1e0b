/*
 * Hosts the stream store screen: a three-page pager of store fragments under a tab strip, plus a
 * single-fragment container that takes their place for search and drill-down screens. Whether
 * singleFragmentContainer is visible is the shared switch that startSearch, end and
 * onPrepareActionBar all branch on, and end brings the pager back once the single stack is empty.
 * The launch intent picks the starting mode. Stores loaded as JSON fill the action bar with locale
 * items, and picking one sets language and country overrides and reloads the pages.
 */
package com.fendelix.streams.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.dialogs.MenuQuickActions;
import com.fendelix.streams.fragments.SearchFragment;
import com.fendelix.streams.fragments.StoreFeaturedFragment;
import com.fendelix.streams.fragments.StoreGooglereaderFragment;
import com.fendelix.streams.fragments.StoreTabsFragment;
import com.fendelix.streams.fragments.StoreTagInfoFragment;
import com.fendelix.streams.fragments.StoreTopicsFragment;
import com.fendelix.streams.location.GetLocationActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.MiscUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends AbstractBaseActivity {
    
    /**
     * Request code for GetLocationActivity; onActivityResult passes the returned coordinates on to
     * the topics page.
     */
    public static final int REQUEST_CODE_LOCATION = 506;
    
    protected static int inAnimation = -2;
    protected static int outAnimation = -2;
    
    StreamsApplication app;
	
	StoreTabsFragment tabsFragment = null;
	View tabsFragmentContainer = null;
	
	/**
	 * Index of the pager page now shown, kept in step by onPageSelected and setTab; end uses it to
	 * find the page that may consume a back press.
	 */
	public int tab = 0;
	
	private ViewPager fragmentPager = null;
	private StoreFragmentAdapter fragmentAdapter = null;
	private LinearLayout singleFragmentContainer = null;
	
	/**
	 * When set, getLanguage and getCountryCode return these instead of the user locale;
	 * onActionItemPressed sets both together from a store's examplelocale.
	 */
	public String countryOverride = null;
	public String languageOverride = null;
	
	/**
	 * Compared with each store's name field in onPrepareActionBar to choose the flag icon for the
	 * selector item.
	 */
	private String currentlyVisibleStoreId = null;

	private SearchFragment searchFragment = null;
	
	/**
	 * Sorted by MiscUtil; null until the download in loadAvailableStores succeeds, and while it is
	 * null no locale items are added.
	 */
	private List<JSONObject> availableStores = null;
	
	public Map<String, SearchResult> subSearchCache = new HashMap<String, SearchResult>();
	
	public Map<String, SearchResult> searchCache = new HashMap<String, SearchResult>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_LARGE_POPUP, true);
		
		setContentView(R.layout.activity_store);
		
		app = (StreamsApplication) getApplication();
		
		connectService();
		
		singleFragmentContainer = (LinearLayout) findViewById(R.id.fragment_store_single_fragment);
		tabsFragmentContainer = findViewById(R.id.fragment_store_tabs_container);
		
		fragmentPager = (ViewPager) findViewById(R.id.fragment_store_fragment_pager);
		// Keeps two pages on each side alive, so with three pages all of them stay created while
		// swiping.
		fragmentPager.setOffscreenPageLimit(2);
		
		initActionBar((LinearLayout) findViewById(R.id.store_action_bar));
		actionBar.setBackButtonEnabled(true);
		actionBar.titleImage = R.drawable.taptut_white;
		updateActionBars();
		
		if (activityLayout==ACTIVITY_LAYOUT_DEFAULT) {
			View actionBar = findViewById(R.id.store_action_bar);
			actionBar.setVisibility(View.GONE);
		}
		
		  
		// Order of precedence: the search mode extra, then a system ACTION_SEARCH with its query,
		// then a fendelix-scheme link that is handed to MainActivity before this activity
		// finishes; any other intent shows the tabs and the pager.
		Intent intent = getIntent();
		if (intent!=null && intent.getStringExtra("mode")!=null && intent.getStringExtra("mode").equals("search")) {
			// Both search branches skip creating the pager adapter, so fragmentAdapter stays null
			// and end closes the activity when the search stack runs out.
			startSearch("", false);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			startSearch(intent.getStringExtra(SearchManager.QUERY), false);
		} else if (intent!=null && intent.getScheme()!=null && intent.getScheme().equals("fendelix")) {
			//this is a streams app link
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			
			showTabsFragment();
			
			if (savedInstanceState!=null) savedInstanceState.getInt("tab", 0);
			
			fragmentAdapter = new StoreFragmentAdapter(getSupportFragmentManager());
			fragmentPager.setAdapter(fragmentAdapter);
			
			fragmentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// Passes page index and offset so the tab strip can follow a swipe; halfway
					// from page 0 to page 1 gives (0, 0.5).
					if (tabsFragment!=null) tabsFragment.setTabTransition(arg0, arg1);
				}
				
				@Override
				public void onPageSelected(int arg0) {
					tab = arg0;	
				}
	
			});
			
		}
	
		ServiceApiAnalytics.googleTrackPage("streamstore");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("tab", tab);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A fresh tab fragment is put in only while the tabs are showing; a search or single
		// screen leaves them hidden.
		if (tabsFragmentContainer!=null && tabsFragmentContainer.getVisibility()==View.VISIBLE)
			showTabsFragment();
	}
	
	private void showTabsFragment() {
		// No transaction is committed once the activity is finishing.
		if (!isFinishing()) {
			tabsFragment = new StoreTabsFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_store_tabs_container, tabsFragment);
			transaction.commit();
		}
	}
	
	/**
	 * Moves the pager; when the page changes, onPageSelected records the same index in tab.
	 */
	public void setTab(int tab, boolean disableAnimation) {
		
		this.tab = tab;

		if (fragmentPager!=null) 
			fragmentPager.setCurrentItem(tab);
		
	}

	public void startSearch(String queryHint, boolean isRssModeOnly) {
	    
		// Does nothing until onCreate has found all three views.
		if (fragmentPager==null || tabsFragmentContainer==null || singleFragmentContainer==null) return;
		
		// A search already showing is left alone, so repeated calls don't stack another search
		// fragment.
		if (singleFragmentContainer.getVisibility()!=View.VISIBLE) {

			// end clears searchDisabled again when the single container closes.
			searchDisabled = true;
			singleFragmentContainer.setVisibility(View.VISIBLE);
			updateActionBars();
			
			searchFragment = SearchFragment.newInstance(queryHint, isRssModeOnly);
			// With ignoreTopIsCopy true no back stack entry is added, so backing out of search
			// goes through searchFragment.goBack and then the empty-stack path in end.
			addToSingleFragmentStack(searchFragment, true);
			
		}

	}
	
	public void addToSingleFragmentStack(Fragment f, boolean ignoreTopIsCopy) {
		
		if (fragmentPager==null || tabsFragmentContainer==null || singleFragmentContainer==null) return;
		
		// The pager is made INVISIBLE rather than GONE, so it keeps its place in the layout while
		// hidden.
		tabsFragmentContainer.setVisibility(View.GONE);
		singleFragmentContainer.setVisibility(View.VISIBLE);
		fragmentPager.setVisibility(View.INVISIBLE);
		
		FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_store_single_fragment, f);
		
		// An entry is added only when the container already holds a fragment, so the first one
		// placed there has none and end sees a stack size of zero for it.
		if (!ignoreTopIsCopy && getSupportFragmentManager().findFragmentById(R.id.fragment_store_single_fragment) != null) {
			transaction.addToBackStack(null);
		}
		
		transaction.commit();
		
	}
	
	public void addToTabFragmentStack(Fragment f) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * With the single container showing, searchFragment gets the first chance to consume the
	 * press; after that, an empty back stack either closes the activity (no pager, as after a
	 * search launch) or returns to the tabs, and a non-empty one pops a single fragment. With the
	 * tabs showing, the topics page may consume the press before the base end runs.
	 */
	@Override
	public void end() {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		if (singleFragmentContainer.getVisibility()==View.VISIBLE) {
			int stackSize = fragmentManager.getBackStackEntryCount();
			
			if (searchFragment!=null) {
				if (searchFragment.goBack()) return;
				// Once the search fragment declines to go back it is dropped, so later presses go
				// straight to the stack handling.
				searchFragment = null;
			}
			
			
			if (stackSize==0) {
				if (fragmentAdapter==null) {
					super.end();
					return;
				} else {
					singleFragmentContainer.setVisibility(View.GONE);
					tabsFragmentContainer.setVisibility(View.VISIBLE);
					fragmentPager.setVisibility(View.VISIBLE);
					searchDisabled = false;
				}
			} else	
				fragmentManager.popBackStack();
			
			updateActionBars();
			
		} else {
			if (fragmentAdapter!=null) {
				// getItem returns the adapter's kept instance for the current tab, creating it if
				// needed; only the topics page is asked to go back.
				Fragment f = fragmentAdapter.getItem(tab);
				if (f!=null && f instanceof StoreTopicsFragment) 
					if (((StoreTopicsFragment)f).goBack()) return;

			}
			
			super.end();	
		}
	}
	
	/**
	 * Pops while the top of the single container is a StoreTagInfoFragment. popBackStackImmediate
	 * makes the next findFragmentById see the result, so the loop stops at the first other
	 * fragment, an empty container, or when there is no back stack entry left to pop.
	 */
	public void closeAllTagInfoFragments() {
		
		boolean done = false;

		FragmentManager fragmentManager = getSupportFragmentManager();
		
		while (!done) {
			done = true;
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_store_single_fragment);
			if (f!=null && f instanceof StoreTagInfoFragment) {
				done = !fragmentManager.popBackStackImmediate();
			}
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    // A 1009 result carries credentialJson in its extras when it is RESULT_OK.
	    if (requestCode==1009) {
	      if (resultCode==RESULT_OK) {
		    		  String credentialJson = data.getStringExtra("credentialJson");  
		    		  Credential c;
		    		try {
		    			// A malformed credential ends handling and leaves the stored setting
		    			// unchanged.
		    			c = new Credential(credentialJson);
		    		} catch (JSONException e) {
		    			//ignore
		    			return;
		    		}
		    		// Only a credential with a token is stored, and the delayed task reads that
		    		// stored string back.
		    		if (c.token!=null) {
		    			
		    			Settings.setValue("googlereader3_oauth", c.toString());
		    			
		    			//hand the stored credentials to the Google Reader fragments after a short delay
		    			new Handler().postDelayed(new Runnable() {
				            public void run() {
				            	
				            	// Each StoreGooglereaderFragment in the inherited fragments map
				            	// gets the credential parsed again from the setting, or null when
				            	// the setting is missing or malformed.
				            	for (Fragment f : fragments.keySet()) {
				            		if (f instanceof StoreGooglereaderFragment) {
				            			Credential c = null;
				            			String credentialJson = Settings.prefs.getString("googlereader3_oauth", null);
				            			if (credentialJson!=null) {
					            			try {
											c = new Credential(credentialJson);
					            			} catch (JSONException e) {
					            			}
				            			}
				            			StoreGooglereaderFragment f1 = (StoreGooglereaderFragment) f;              
				    		            f1.setCredentials(c);
				            			}
				            	}
				            	
				            }
				         }, 500); 
		    		}
	      } else {
	    	  //login cancelled or failed
	    	  for (Fragment f : fragments.keySet()) {
	      		// Any result other than RESULT_OK shows the OAuth error on every
	      		// StoreGooglereaderFragment present.
	      		if (f instanceof StoreGooglereaderFragment) {
	      			StoreGooglereaderFragment f1 = (StoreGooglereaderFragment) f;              
	      			f1.showError(getString(R.string.greader_error_oauth));
	      		}
	      	  }
	      }
	    }
	        
	    if (requestCode==REQUEST_CODE_LOCATION && resultCode==RESULT_OK) {
	      // Both coordinates default to -1 when an extra is absent.
	      double latitude = data.getDoubleExtra("latitude", -1);
	      double longitude = data.getDoubleExtra("longitude", -1);
	      if (fragmentAdapter!=null) {
	    	  fragmentAdapter.getTopicsFragment().setPosition(latitude, longitude);
	      }
	    }
	        
	}
	
	private void getLocation() {
	        startActivityForResult(GetLocationActivity.createIntent(this), REQUEST_CODE_LOCATION);
	}
	
	/**
	 * The override wins; otherwise the language of the user's stored locale.
	 */
	public String getLanguage() {
		
		if (languageOverride!=null) return languageOverride;
		
	  return UserPrefs.getLocale().getLanguage();	
		
	}
	
	public String getCountryCode() {
		
		if (countryOverride!=null) return countryOverride;
		
		return UserPrefs.getLocale().getCountry();	

	}
	
	private String getCurrentlyVisibleStoreId() {
		return currentlyVisibleStoreId;
	}
	
	/**
	 * Fetches the store list only while it is null. On arg1 of 0 the reply is sorted and the
	 * action bar rebuilt, which calls back into onPrepareActionBar; because the list is set by
	 * then, that call does not fetch again. Any other arg1 leaves the list null, so the next
	 * action bar refresh tries again.
	 */
	private void loadAvailableStores() {
		
		if (availableStores==null) {
		
	        ServiceApiMisc.getJsonData(getServiceApi(), new Handler() {
		            @Override
		            public void handleMessage(Message message) {
		            	if (message.arg1==0) {
		            		availableStores = MiscUtil.sortStreamStoresList((JSONObject) message.obj);
		            		updateActionBars();	
		            	}
		            }
		        }.obtainMessage(), "http://resources.storedata.example/stores/stores.json", 86400);
	
		}
		
	}
	
	public void setCurrentlyVisibleStoreId(String storeId) {
		
		// The action bar is rebuilt only when the id actually changes.
		if (currentlyVisibleStoreId==null || !storeId.equals(currentlyVisibleStoreId)) {
			currentlyVisibleStoreId = storeId;
			updateActionBars();
		}
		
	}
	
	/**
	 * Clears and rebuilds the action bar on every call. With the tabs showing it adds a title, one
	 * _locales item per complete store and, if the visible store matches one, a flag item with id
	 * 2. With the single container showing it drops the title and shows a search bar that is
	 * inflated once and then reused.
	 */
	@Override
	public void onPrepareActionBar() {
		
		loadAvailableStores();
		
		if (actionBar!=null) {
			actionBar.clear();
			
			if (singleFragmentContainer.getVisibility()!=View.VISIBLE) {
				
				actionBar.title = getString(R.string.streamstore);
				actionBar.bigView = null;
					
				if (availableStores!=null) {
					
					int i=0;
					String currentFlag = null;
					try {
						// Item ids are 1000 plus the store's index, which onActionItemPressed
						// reverses; the third store gets 1002. A store missing displayname, icon
						// or examplelocale is skipped but still uses up its index.
						for (i=0; i<availableStores.size(); i++) {
							JSONObject store = availableStores.get(i);
							if (store!=null && !store.isNull("displayname") && !store.isNull("icon") && !store.isNull("examplelocale")) {
					
								StreamsActionItem localeAction = new StreamsActionItem(1000+i, store.getString("displayname"), 0, false, false, false).setSection("_locales");
							
								localeAction.imageUrl = store.getString("icon");
					
								actionBar.add(localeAction);
								
								if ((getCurrentlyVisibleStoreId()!=null && getCurrentlyVisibleStoreId().equals(store.getString("name")))) 
									currentFlag = store.getString("icon");				
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (currentFlag!=null) {
						StreamsActionItem selectLocaleAction = new StreamsActionItem(2, "", 0, false, true, false);
						selectLocaleAction.imageUrl = currentFlag;
						selectLocaleAction.tint = false;
						selectLocaleAction.hasArrow = true;
						actionBar.add(selectLocaleAction);
					}	
				
				}
				
			} else {
				
				actionBar.title = null;
				
				if (actionBar.bigView==null) {
						RelativeLayout searchBar = (RelativeLayout) getLayoutInflater().inflate(R.layout.actionbar_search2, null, false);
						// Below API 11 the search bar background gets a top padding of 2 scaled by
						// screen density.
						if (Settings.firmwareVersion<11) {
							LinearLayout inner = (LinearLayout)searchBar.findViewById(R.id.searchfragment_bar_background);
							inner.setPadding(0, (int)(2.0*Settings.resDensity), 0, (int)(0.0*Settings.resDensity));
						}
						actionBar.bigView = searchBar;
				}
				
				// Until the search fragment is initialized the hint stays blank.
				if (searchFragment!=null && searchFragment.isInitialized()) {
					((TextView) actionBar.bigView.findViewById(R.id.search_text)).setHint(searchFragment.isRssMode() ? R.string.rss_search_hint : R.string.search_hint);
				} else {
					((TextView) actionBar.bigView.findViewById(R.id.search_text)).setHint("");
				}
				
			}
		}
	}  
	
	
	@Override
	public boolean onActionItemPressed(int position) {
		// The home item finishes at once rather than going through end.
		if (position==android.R.id.home) {
				finish();
				return true;
		} else if (position==2) {
			
			// Id 2 is the flag selector; the bar is rebuilt first so the popup lists the current
			// _locales items.
			View view = actionBar.getView(2);
			
	        onPrepareActionBar();
	        
	        final MenuQuickActions menuActions = new MenuQuickActions(this);
	        
	        menuActions.show(this, view, actionBar, "_locales");
		}

		// Subtracting 1000 gives the store index: id 1002 selects availableStores.get(2).
		if (position>=1000 && availableStores!=null) {
			try {
				JSONObject store = availableStores.get(position-1000);
				String locale = store.getString("examplelocale");
				// An examplelocale such as de_DE splits into language de and country DE, and a
				// value with no underscore is ignored. The pages reload for the new locale before
				// the choice is saved to UserPrefs.
				if (locale.contains("_")) {
					String[] l = locale.split("_");
					languageOverride = l[0];
					countryOverride = l[1];
					fragmentAdapter.localeChanged();
					updateActionBars();
					UserPrefs.setLocale(locale, store.getString("displayname"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Returns false for every id, the handled ones included.
		return false;
	}
	
	/**
	 * Creates each page on first request and keeps it: 0 featured, 1 topics, 2
	 * StoreGooglereaderFragment. Holding the instances lets the activity reach them later through
	 * getTopicsFragment and localeChanged.
	 */
	public static class StoreFragmentAdapter extends FragmentPagerAdapter {
		
		Fragment featuredFragment = null;
		
		Fragment topicsFragment = null;
		
		Fragment googleReaderFragment = null;
		
		public StoreFragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public StoreTopicsFragment getTopicsFragment() {
			if (topicsFragment!=null && topicsFragment instanceof StoreTopicsFragment) return (StoreTopicsFragment) topicsFragment;
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		/**
		 * Reloads only pages already created; the third page is not reloaded.
		 */
		public void localeChanged() {
			if (featuredFragment!=null && featuredFragment instanceof StoreFeaturedFragment)
				((StoreFeaturedFragment)featuredFragment).reload();
			if (topicsFragment!=null && topicsFragment instanceof StoreTopicsFragment)
				((StoreTopicsFragment)topicsFragment).reload();
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 return null.
			Fragment f = null;
			if (position==0) {
				if (this.featuredFragment==null) this.featuredFragment = new StoreFeaturedFragment();
				f = featuredFragment;
			} else if (position==1) {
				if (this.topicsFragment==null) this.topicsFragment = new StoreTopicsFragment();
				f = topicsFragment;
			} else if (position==2) {
				if (this.googleReaderFragment==null) this.googleReaderFragment = new StoreGooglereaderFragment();
				f = googleReaderFragment;
			}
			return f;
		}
		
	}

	/**
	 * The store mode matches no launch check in onCreate, so the activity opens on the tabs.
	 */
	public static Intent createIntent(Context launchActivityDerivedFromContext) {
		Intent i = new Intent(launchActivityDerivedFromContext, StoreActivity.class);
		i.putExtra("mode", "store");
		return i;
	}
	
	/**
	 * Opens straight into an empty search.
	 */
	public static Intent createIntentForSearch(Context launchActivityDerivedFromContext) {
		Intent i = new Intent(launchActivityDerivedFromContext, StoreActivity.class);
		i.putExtra("mode", "search");
		return i;
	}
	
}
