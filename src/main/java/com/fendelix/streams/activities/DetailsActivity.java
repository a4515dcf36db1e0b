/*
 * Shows the articles of one stream as swipeable pages in a ViewPager and manages the share, save
 * and write buttons, the action bar and the reading statistics for the page in view. onCreate
 * resolves the stream from saved state or the launching Intent and asks the service for the
 * stream's items. Only when those items arrive does it bind the views and build the
 * DetailsPagesAdapter, so most view fields stay null until then. Every page change runs through
 * itemSelected, which reports the view, flushes reading stats, requests more items near the end,
 * and refreshes buttons and ads. Stream events registered in onCreate reload the items into the
 * handler, which keeps the pager on a valid page when the current item disappears.
 */
package com.fendelix.streams.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.adapters.DetailsPagesAdapter;
import com.fendelix.streams.browser.BrowserActivity;
import com.fendelix.streams.dialogs.MenuQuickActions;
import com.fendelix.streams.dialogs.ReportArticleDialog;
import com.fendelix.streams.dialogs.SelectFontSizeDialog;
import com.fendelix.streams.dialogs.ShareDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiBiasing;
import com.fendelix.streams.service.ServiceApiStreamItem;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.social.AbstractSocial;
import com.fendelix.streams.util.AdUtil;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.ShareUtil;
import com.fendelix.streams.util.TinyURL;
import com.fendelix.streams.widgets.ProgressView;
import com.fendelix.streams.widgets.StreamLoadingSpinner;

/**
 * Runs the card view: the swipeable article reader of a stream.
 */
public class DetailsActivity extends AbstractBaseActivity implements StreamsApplication.StreamEventCallbackInterface {
	/**
	 * What value of the reload messages that streamUpdated and gotMore send to handler.
	 */
	private static final int MESSAGE_GOT_ITEMS = 1;

	private StreamsApplication application;
	private Stream stream;
	/**
	 * Index of the page in view. initViewPager and itemSelected set it, and every getter for the
	 * current item, the button updates and the action bar read it, so it must be updated before
	 * they run.
	 */
	private int position;
	
	/**
	 * Read only from the launching Intent, so a restore from saved state leaves it false. It picks
	 * the "widget" or "card" label of the first view report and is passed back in end().
	 */
	private boolean fromWidget;
	/**
	 * Passed to the adapter so it can leave out articles already read. It is kept across restores
	 * through the saved state.
	 */
	private boolean hideReadArticles = false;
	
	/**
	 * Item count at the last request for more items. A new request is sent only once the count has
	 * grown past it, so each approach to the end of the list triggers one fetch.
	 */
	private int lastGetMorePosition;
	
	private DetailsPagesAdapter adapter = null;
	private ViewPager viewpager;
	private ProgressView progress;
	private View nextButton;
	private View prevButton;
	private PrevNextButtonAnimationListener prevNextButtonAnimationListener;
	private AlphaAnimation prevNextButtonFadeInAnimation;
	private AlphaAnimation prevNextButtonFadeOutAnimation;
	
	/**
	 * Set by updateButtons and read by onPrepareActionBar to decide which action items to add.
	 */
	private boolean showShareButton = false;
	private boolean showSaveButton = false;
	private boolean showWriteButton = false;
	
	private StreamLoadingSpinner spinner = null;
    AdView adView = null;
    /**
     * Time in milliseconds of the last ad request, which itemSelected compares against a 20 second
     * window.
     */
    long adRequestTimestamp = 0;
	
    private StreamItems delayedNewData = null;

    /**
     * Id of the item last reported as viewed, or -1 for none. It keeps the same item from being
     * reported twice, for example once from onCreate and again from the first itemSelected.
     */
    private long lastSpingItemId = -1;
    /**
     * The article whose reading time is being measured, with its start time and its open method
     * ("click" or "fling"). updateReadItemStats flushes and replaces these together.
     */
    private StreamItem articleStatsItem = null;
	private long articleStatsReadStart = 0;
    private boolean articleStatsScrolled = false;
    private String articleStatsOpenMethod = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showActionBar = true;
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_ACTIONBAR_OVERLAY, false);

		// The tablet and phone layouts contain different views, so many lookups here and later
		// check findViewById for null.
		if (Settings.tablet) {
			setContentView(R.layout.activity_details_tablet);
		} else {
			setContentView(R.layout.activity_details_phone);			
		}
		connectService();
		this.application = getStreamsApplication();
        
		long itemId;
		long streamId;
		String streamType;
		String initialVisibleItemIds = null;
		// A restore reads the ids written by onSaveInstanceState. If none were written, Bundle
		// gives 0 for the ids and null for the strings. The DAO is opened before the stream lookup
		// on this path.
		if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong("itemId");
            streamId = savedInstanceState.getLong("streamId");
            streamType = savedInstanceState.getString("streamType");
            hideReadArticles = savedInstanceState.getBoolean("hideReadArticles", false);
            initialVisibleItemIds = savedInstanceState.getString("initialVisibleItemIds");
            application.openDao();
            stream = application.getStream(streamId, streamType);
		} else {
			Intent i = this.getIntent();
			streamId = i.getLongExtra("streamId", -1);
			streamType = i.getStringExtra("streamType");
			this.hideReadArticles = i.getBooleanExtra("hideReadArticles", false);
			this.fromWidget = i.getBooleanExtra("fromWidget", false);
	        // When the application does not know the stream, one is built from the Intent extras,
	        // including the title stored by createIntent, so this path never leaves stream null.
	        this.stream = this.application.getStream(streamId, streamType);
	        if (this.stream == null) {
	        	this.stream = new Stream(
	        			streamId,
	        			streamType,
	        			i.getStringExtra("streamTitle")
	        			);
	        }
	        itemId = i.getLongExtra("itemId", -1);
		}
		// Only the restore path can reach this with a null stream. The activity then returns
		// RESULT_CANCELED without building any UI.
		if (this.stream == null) {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }

		// Registers for this stream's events so that streamUpdated, gotMore, streamEvent and
		// streamDeleted get called. updateButtons runs before the adapter exists, so it finds no
		// item and hides the share, save and write buttons.
		getStreamsApplication().registerStreamEventCallback(this, stream.getIdentifier());
        this.updateButtons();

        /*
		 * init actionbar
		 */
		initActionBar((LinearLayout)findViewById(R.id.details_action_bar));

		// On phones the hide method depends on the user setting. On tablets the bottom bar is
		// removed.
		updateBarBehavior();
        actionBar.title = this.stream.getVisibleTitle(this);
        actionBar.titleImage = R.drawable.taptut_white;
        actionBar.setBackButtonEnabled(true);
        actionBar.stream = stream;
        updateActionBars();

        // Final copies so the anonymous Handler below can read them.
        final long l = itemId;
        final String s = initialVisibleItemIds;
        // A one-shot reply: the message comes from a Handler created on the UI thread and is
        // handed to getItems, which delivers the loaded StreamItems in msg.obj.
        Message returnMessage = new Handler() {
			public void handleMessage(final Message msg) {
				final StreamItems streamItems = (StreamItems)msg.obj;
				DetailsActivity.this.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
						// If the requested item id is not among the loaded items, the activity
						// closes with RESULT_CANCELED.
						StreamItem item = streamItems.get(l);
				        if (item == null) {
				        	DetailsActivity.this.setResult(RESULT_CANCELED);
				        	DetailsActivity.this.finish();
				        } else {
				        	// The id is recorded first so that the itemSelected call below does
				        	// not report this view again as "fling". hookUI must run before
				        	// initViewPager, which uses viewpager and progress, and initViewPager
				        	// sets position before itemSelected reads it.
				        	lastSpingItemId = item.id;
				        	SpingServer.viewArticle(getServiceApi(), stream, item, fromWidget ? "widget" : "card");
				        	
				            hookUI();
				    		initViewPager(streamItems, item.id, s);
				    		itemSelected(position);
				        }
		            }
				});
			}
		}.obtainMessage();
		ServiceApiStreamItem.getItems(getServiceApi(), returnMessage, this.stream, true);

		/*
		 * Set OnClickListeners
		 */
		ImageView shareToFacebook = (ImageView)findViewById(R.id.details_share_facebook);
		// Each inline share button exists only in some layouts. Each one passes a filter name that
		// narrows the share dialog to a single target.
		if (shareToFacebook != null) shareToFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("facebook");
			}
		});
		View shareToTwitter = findViewById(R.id.details_share_twitter);
		if (shareToTwitter != null) shareToTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("twitter");
			}
		});
		View shareToLinkedin = findViewById(R.id.details_share_linkedin);
		if (shareToLinkedin != null) shareToLinkedin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("linkedin");
			}
		});
		View shareToGoogleplus = findViewById(R.id.details_share_googleplus);
		if (shareToGoogleplus != null) shareToGoogleplus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("googleplus");
			}
		});
		View shareToEmail = findViewById(R.id.details_share_email);
		if (shareToEmail != null) shareToEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("mail");
			}
		});
		View shareToInstapaper = findViewById(R.id.details_share_instapaper);
		if (shareToInstapaper != null) shareToInstapaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("instapaper");
			}
		});
		View shareToReadItLater = findViewById(R.id.details_share_readitlater);
		if (shareToReadItLater != null) shareToReadItLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareButtonPressed("readitlater");
			}
		});
		
		// Android Beam needs API level 14, which matches the TargetApi on initAndroidBeam. Social
		// streams get no beam callback.
		if (Settings.firmwareVersion >= 14 && !this.stream.isSocial()) {
			this.initAndroidBeam();
		}
		ServiceApiAnalytics.googleTrackPage("details");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Flushes the stats of the article in view and clears the tracked item, so time spent
		// while stopped is not counted. The next article tracked is then recorded as opened by
		// "click".
		updateReadItemStats(null);
	}
	
	@Override
	public void onBackPressed() {
		// remove fullscreen HTML view
		FrameLayout decor = (FrameLayout)getWindow().getDecorView();
	    for(int i = 0; i < decor.getChildCount(); i++) {
	        View child = decor.getChildAt(i);
	        if (child != null && child instanceof BrowserActivity.FullScreenHolder) {
	            decor.removeView(child);
	            return;
	        }
	    }

	    // else act normal
	    super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		updateBarBehavior();
	}
	
	protected void updateBarBehavior() {
		// Both calls set a hide method, one with false and one with true as the second argument.
		// "showalways" gives NONE to both, "hidealways" gives SCROLL_DOWN to both, and any other
		// value gives SCROLL_DOWN to the first and NONE to the second.
		if (!Settings.tablet) {
			if (!UserPrefs.getHideActionBarSetting().equals("showalways")) {
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_SCROLL_DOWN, false);
			} else {
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_NONE, false);			
			}
			if (UserPrefs.getHideActionBarSetting().equals("hidealways")) {
			    actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_SCROLL_DOWN, true);
			} else {
			    actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_NONE, true);			
			}
		} else {
			// Tablets never show the bottom bar.
			View v = findViewById(R.id.details_bottom_bar);
			if (v != null) v.setVisibility(View.GONE);			
		}
	}

	@Override
	protected void applyTheme() {
		// The dark theme paints the main view black. On tablets it also colors the button strip
		// and the progress wrapper; the strip is checked for null because not every tablet layout
		// has it.
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			findViewById(R.id.details_main).setBackgroundColor(Color.BLACK);
			findViewById(R.id.details_progress_wrapper);
			if (Settings.tablet) {
				if (findViewById(R.id.details_buttons) != null) {
					findViewById(R.id.details_buttons).setBackgroundColor(-13684945);
					findViewById(R.id.details_separator).setBackgroundColor(android.graphics.Color.TRANSPARENT);
				}
				findViewById(R.id.details_progress_wrapper).setBackgroundColor(-13684945);
			}
			// Each share button that exists gets the dark inset background and a color filter over
			// its icon. Some also get padding scaled by screen density: 4.0 at a resDensity of 1.5
			// gives 6 pixels.
			ImageButton b;
			b = (ImageButton)findViewById(R.id.details_share_facebook);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
			}
			b = (ImageButton)findViewById(R.id.details_share_twitter);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
			}
			b = (ImageButton)findViewById(R.id.details_share_email);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
			}
			b = (ImageButton)findViewById(R.id.details_share_instapaper);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
			}
			b = (ImageButton)findViewById(R.id.details_share_readitlater);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
			}
			b = (ImageButton)findViewById(R.id.details_share_linkedin);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
				b.setPadding((int)(4.0*Settings.resDensity), 0, (int)(4.0*Settings.resDensity), (int)(4.0*Settings.resDensity));
			}
			b = (ImageButton)findViewById(R.id.details_share_googleplus);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
				b.setPadding((int)(5.0*Settings.resDensity), (int)(4.0*Settings.resDensity), (int)(5.0*Settings.resDensity), (int)(4.0*Settings.resDensity));
			}
			b = (ImageButton)findViewById(R.id.details_share_readitlater);
			if (b != null) {
				b.setBackgroundResource(R.drawable.options_button_dark_inset);
				b.setColorFilter(-5592406, PorterDuff.Mode.SRC_ATOP);
				b.setPadding((int)(5.0*Settings.resDensity), (int)(4.0*Settings.resDensity), (int)(5.0*Settings.resDensity), (int)(4.0*Settings.resDensity));
			}
		} else {
			findViewById(R.id.details_main).setBackgroundColor(-1052689);
		}
		super.applyTheme();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved unless a current item exists, and that needs the adapter, so state
		// saved before items load carries no ids. The visible item ids are handed back to the
		// adapter through initViewPager on restore.
		StreamItem item = getCurrentMainItem();
		if (this.stream != null && item != null) {
	        outState.putString("streamType", stream.type);
	        outState.putLong("streamId", stream.id);
	        outState.putLong("itemId", item.id);
	        if (adapter != null) {
	        	String visibleItemIds = adapter.getVisibleItemIdsAsString();
	        	if (visibleItemIds != null) {
		            outState.putString("initialVisibleItemIds", visibleItemIds);	        		
	        	}
	        }
	        outState.putBoolean("hideReadArticles", hideReadArticles);
		}
	}

	@Override
	public void end() {
		// Returns the stream, the current item's own stream and id, the page index and fromWidget
		// to the caller, then closes.
		Intent i = new Intent();
    	i.putExtra("streamId", stream.id);
    	i.putExtra("streamType", stream.type);
    	StreamItem item = getCurrentMainItem();
    	if (item != null) {
        	i.putExtra("itemStreamId", item.streamId);
        	i.putExtra("itemStreamType", item.streamType);
        	i.putExtra("itemId", item.id);
    	}
    	i.putExtra("position", position);
    	i.putExtra("fromWidget", fromWidget);
    	setResult(RESULT_OK, i);
       	finish();

       	// On firmware below 11, createIntent suppresses the opening animation and a custom out
       	// animation is set here instead.
       	if (Settings.firmwareVersion < 11) {
			setPendingOutAnimation(outAnimation);    		
    	}

    	// fire stream event with the current item
    	if (getStreamsApplication() != null && item != null) StreamsApplication.fireStreamCallbacks(
    			StreamsApplication.EVENT_STREAM_RETURN_FROM_DETAILS,
    			stream.getIdentifier(),
    			new Object[] { item.id }
    	);
	}
    
	private void hookUI() {
    	// Runs once, from the item reply in onCreate. It binds progress, viewpager, the prev/next
    	// buttons and their animations, all of which itemSelected and the animation listener use.
    	progress = (ProgressView)findViewById(R.id.details_progress);
    	progress.init(this, stream);

    	// Opens the page in view by its "url" through InvisibleProxyActivity with request code
    	// 1007, which onActivityResult here leaves to the base class. It also reports the visit to
    	// the view and biasing services.
    	Button browserButton = (Button)findViewById(R.id.details_browser);
    	if (browserButton!=null) browserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	StreamItem item = getCurrentMainItem();
            	if (item != null) {
            		StreamItem fullItem = getVisibleFullItem(position);
            		if (fullItem != null) {
            			SpingServer.viewOnWebsite(getServiceApi(), stream, fullItem);
                    	startActivityForResult(InvisibleProxyActivity.createIntent(getActivity(), fullItem.getString("url"), false), 1007);

                    	ServiceApiBiasing.articleOpenedInBrowser(getServiceApi(), stream, fullItem);
            		}
            	}
            }
    	});
    	
    	viewpager = (ViewPager)findViewById(R.id.details_viewpager);
        // Each page selection goes through itemSelected. Scroll callbacks push back the service
        // work and control the action bar's smooth show.
        viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	public void onPageSelected(int newPosition) {
        		itemSelected(newPosition);
        	}
            public void onPageScrollStateChanged(int state) {
            	// When scrolling stops, the service delay shrinks to 10 and forced smooth showing
            	// ends; dragging and settling force it on.
            	if (state == ViewPager.SCROLL_STATE_IDLE) {
                	getServiceApi().delayStuff(10);
                	actionBar.forceSmoothShowAnimation(false);
            	} else {
            		actionBar.forceSmoothShowAnimation(true);
            	}
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	// postpone service work while the pager scrolls
            	getServiceApi().delayStuff(300);
            }
        });
        
        // next/prev
        prevButton = findViewById(R.id.details_prev_button);
        nextButton = findViewById(R.id.details_next_button);
        prevNextButtonAnimationListener = new PrevNextButtonAnimationListener();
        // The fade-in starts after 1000 ms and lasts 500 ms, and its end starts the fade-out,
        // which waits 500 ms and lasts 500 ms, so one hint lasts about 2500 ms. fillAfter keeps
        // the final alpha of each step. Both animations share one listener, which chains them.
        prevNextButtonFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        prevNextButtonFadeInAnimation.setStartOffset(1000);
        prevNextButtonFadeInAnimation.setDuration(500);
        prevNextButtonFadeInAnimation.setFillAfter(true);
        prevNextButtonFadeInAnimation.setAnimationListener(prevNextButtonAnimationListener); 
        prevNextButtonFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        prevNextButtonFadeOutAnimation.setDuration(500);
        prevNextButtonFadeOutAnimation.setStartOffset(500);
        prevNextButtonFadeOutAnimation.setFillAfter(true);
        prevNextButtonFadeOutAnimation.setAnimationListener(prevNextButtonAnimationListener); 
	
		// set spinner
		spinner = (StreamLoadingSpinner)findViewById(R.id.details_refresh_spinner);
		// On phones the dark theme swaps in a white spinner image.
		if (spinner != null && stream != null) {
			spinner.init(this, stream.getIdentifier());
			if (!Settings.tablet) {
				if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
					spinner.setImageResource(R.drawable.spinner_white);
				}
			}
		}
	}
    
    /**
     * Builds the adapter around showItem. Its callbacks refresh the buttons when a full article
     * loads, and for social streams also when a dummy page loads.
     */
    private void initViewPager(StreamItems streamItems, long showItem, String initialVisibleItemIds) {
        adapter = new DetailsPagesAdapter(getActivity(), stream, streamItems, showItem, hideReadArticles, initialVisibleItemIds, new DetailsPagesAdapter.FullArticleLoadedCallbackInterface() {
			@Override public void fullArticleLoaded(StreamItem mainItem, StreamItem visibleItem) {
				updateButtons();
            }
        	@Override public void otherArticleDisplaying(StreamItem visibleItem) {
        	}
        	@Override public void dummyLoaded() {
        		if (stream != null && stream.isSocial()) {
        			updateButtons();
        		}
        	}
        });
        // position is the adapter's index of the requested item. removeAllViews clears the pages
        // of any earlier adapter before the new one is set, and setCurrentItem jumps to the page
        // without a scroll animation.
        this.position = adapter.getItemPosition(showItem);
        this.viewpager.removeAllViews();
        this.viewpager.setAdapter(adapter);
        this.viewpager.setCurrentItem(position, false);
        progress.setSize(adapter.getCount());
    }
    
    /**
     * Central handler for a page change. It stores the index, updates progress, reports and tracks
     * the article, fetches more items, refreshes buttons, and requests ads.
     */
    private void itemSelected(int position) {
		this.position = position;
    	StreamItem item = adapter.getMainItem(position);
		// Progress is set before the null check so it follows even a page with no main item.
		progress.setSize(adapter.getCount());
		progress.setPos(position);
        if (item != null) {
        	progress.setSize(adapter.getCount());
            progress.setPos(position);

			// Only a change of item id counts as a new view. Swiping back and forth still reports
			// each change.
			if (lastSpingItemId != item.id) {
	        	SpingServer.viewArticle(getServiceApi(), stream, item, "fling");
				lastSpingItemId = item.id;
			}
			updateReadItemStats(item);
            
            // fetch more items when getting close to the end of the stream
        	if (stream.isUpdateable() && !StreamUpdater.isStreamGettingMore(stream.getIdentifier()) && position >= adapter.getCount()-5) {
        		if (!adapter.isDeletedItemHack(item)) {
                	if (lastGetMorePosition < adapter.getCount()) {
                		lastGetMorePosition = adapter.getCount();
                		ServiceApiStreams.getMoreFromStream(getServiceApi(), stream);
                	}
        		}
        	}
            
            updateButtons();
            // The prev/next hint appears only if it has never run in this activity. The prev
            // button appears only when there is a page to the left.
            startPrevNextButtonAnimation(true, position>0, true);
            
            // A fresh ad is requested only when more than 20 seconds have passed since the last
            // request. Otherwise the view is only filled if it is empty. Either branch resets the
            // timestamp, so swipes at 0, 15 and 30 seconds never force a fresh ad.
            if (adView != null) {
            	if (System.currentTimeMillis() > adRequestTimestamp + 20000) {
            		AdUtil.requestAd(adView);
            		adRequestTimestamp = System.currentTimeMillis();
            	} else {
            		AdUtil.requestAdIfEmpty(adView);
            		adRequestTimestamp = System.currentTimeMillis();
            	}
            }
        }
	}
    
    /**
     * Does nothing while the same item stays tracked. Passing null, or a different item, flushes
     * the tracked article's stats; a new item then starts tracking. For example, if A is opened
     * and the user swipes to B, A is flushed with its reading time and B is tracked as "fling".
     */
    private void updateReadItemStats(StreamItem item) {
		// store that we read or started to read an item
        if (
        		item == null ||
        		articleStatsItem == null ||
        		item.id != articleStatsItem.id
        ) {
			if (articleStatsItem != null) {
				if (!articleStatsItem.read) {
					// Only unread items are marked read. The scrolled flag is true when the
					// adapter's scroll position for the item is above 1.
					ServiceApiStreamItem.markItemRead(this, stream, articleStatsItem, 100, System.currentTimeMillis()-articleStatsReadStart, adapter.getScrollPos(articleStatsItem.id) > 1, articleStatsOpenMethod);
				}
				// Biasing gets the reading time on every flush. Its last flag is true when the
				// article was opened by click or widget rather than by fling.
				ServiceApiBiasing.articleRead(getServiceApi(), stream, articleStatsItem, System.currentTimeMillis()-articleStatsReadStart, adapter.getScrollPos(articleStatsItem.id) > 1, articleStatsOpenMethod.equals("click") || articleStatsOpenMethod.equals("widget"));
				ServiceApiAnalytics.googleTrackEvent("read article", articleStatsOpenMethod, stream.getFendelixIdentifier(), 1);
			}
			if (item != null) {
				// The first article tracked since start or since the last null flush counts as
				// "click"; later ones count as "fling".
				articleStatsOpenMethod = (articleStatsItem == null) ? "click" : "fling";
				articleStatsReadStart = System.currentTimeMillis();
				articleStatsItem = item;
				articleStatsScrolled = false;
			} else {
				articleStatsItem = null;				
			}
        }
    }
    
    // return the item currently displayed on screen
	private StreamItem getVisibleFullItem(int position) {
        return (adapter == null) ? null : adapter.getFullVisibleItem(position);
	}

	// returns the bookmark, aka the item in the source stream, which exists for bookmarking
	private StreamItem getBookmarkFullItem(int position) {
        // In a bookmarks stream the visible item is itself the bookmark, so the adapter's bookmark
        // lookup is skipped.
        return stream.isBookmarks() ? getVisibleFullItem(position) : ((adapter == null) ? null : adapter.getFullBookmarkItem(position));
    }

	// returns the main item, aka the item around which the viewpager is built
    private StreamItem getCurrentMainItem() {
        return (adapter == null) ? null : adapter.getMainItem(position);
    }
	
	/**
	 * A null item or a tile ad hides the share, save and write buttons, and on tablets a tile ad
	 * also hides the button strip. A full item shows buttons according to its kind. An item that
	 * is not full leaves the previous state as it is.
	 */
	private void updateButtons(StreamItem item, int position) {
		if (item == null) {
			showShareButtons(false);
			showSaveButton = false;
			showWriteButton = false;
			updateActionBars();
    	} else if (item.isTileAd()) {
			showShareButtons(false);
			showSaveButton = false;
			showWriteButton = false;
			updateActionBars();
			if (Settings.tablet) {
				findViewById(R.id.details_buttons).setVisibility(View.GONE);			
			}
    	} else {
			if (Settings.tablet) {
				findViewById(R.id.details_buttons).setVisibility(View.VISIBLE);			
			}
            if (item.isFullItem() || (item != null && item.isFullItem())) {
            	// The placeholder for a deleted item gets no buttons, and the action bar is
            	// rebuilt for it directly.
            	if (adapter.isDeletedItemHack(item)) {
	   				showShareButtons(false);
	   				showSaveButton = false;
	   				showWriteButton = false;
	   				onPrepareActionBar();
	   				updateActionBars();
            	} else {
	        		showSaveButton = true;
	        		boolean itemIsSocial = Stream.isSocial(item.streamType);
	                if (itemIsSocial) {
	                	StreamItem bookmarkItem = getBookmarkFullItem(position);
	                	// Social items can be shared only when the bookmark copy exists and has
	                	// either a nonzero id or a "url".
	                	showShareButtons(bookmarkItem != null && (bookmarkItem.id != 0 || bookmarkItem.has("url")));
	                	// Writing is offered only when the item's stream type supports status
	                	// updates and the application still holds this stream.
	                	if (Stream.supportsUpdateSocialStatus(item.streamType) && StreamsApplication.getStream(stream.getIdentifier()) != null) {
	                		showWriteButton = true;
	                	} else {
	                		showWriteButton = false;
	                	}
	                } else {
	                	showShareButtons(true);
	                	showWriteButton = false;
	                }
			        // The browser button label depends on the type of the stream, not of the item.
			        if (findViewById(R.id.details_browser) != null) {
				        if (stream.type.equals("facebook")) {
							((TextView)findViewById(R.id.details_browser)).setText(R.string.details_button_view_facebook);    				    
				        } else {
							((TextView)findViewById(R.id.details_browser)).setText(R.string.details_button_view_browser);
				        }
			        }
		    		updateActionBars();
            	}
            }
        }
	}
	// shortcut for fetching current item +cached position
	private void updateButtons() {
		// Reads the item of the page at the cached position, then hands the action bar that page's
		// ListView. Both need the adapter, so before items load only the buttons are hidden.
		StreamItem item = getVisibleFullItem(position);
		updateButtons(item, position);
		if (actionBar != null && adapter != null) {
			actionBar.registerMagicActionbarListView(adapter.getListView(position));
		}
	}
	
	private void showShareButtons(boolean show) {
		// The flag drives the share action in onPrepareActionBar. The inline buttons switch
		// between VISIBLE and GONE wherever the layout has them.
		showShareButton = show;
		if (findViewById(R.id.details_share_facebook) != null) {
			findViewById(R.id.details_share_facebook).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_twitter) != null) {
			findViewById(R.id.details_share_twitter).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_email) != null) {
			findViewById(R.id.details_share_email).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_instapaper) != null) {
			findViewById(R.id.details_share_instapaper).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_readitlater) != null) {
			findViewById(R.id.details_share_readitlater).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_linkedin) != null) {
			findViewById(R.id.details_share_linkedin).setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.details_share_googleplus) != null) {
			findViewById(R.id.details_share_googleplus).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * Builds the share texts and URLs from the bookmark copy. It returns null for a social item
	 * that has no "url".
	 */
	private ShareUtil getShareUtilForStreamItem(StreamItem bookmarkItem) {
		ShareUtil shareUtil = new ShareUtil(this, ShareUtil.SHARE_TYPE_ARTICLE);
		shareUtil.setSocialStreams(StreamsApplication.getStreamList());
		shareUtil.setStreamItem(bookmarkItem);
		shareUtil.setTextTitle(bookmarkItem.getTitle());
		shareUtil.setSubject(bookmarkItem.getTitle());
		// The long text fills $1 with the title and keeps the literal %url% token for $2; the
		// short text uses the same token.
		shareUtil.setTextLong(getString(R.string.share_article_text).replace("$1", bookmarkItem.getTitle()).replace("$2", "%url%"));
		String title = bookmarkItem.getTitle();
		// Titles longer than 70 characters are cut to 65 plus "...": an 80 character title becomes
		// 68 characters.
		if (title.length() > 70) title = title.substring(0, 65)+"...";
		shareUtil.setTextShort(title+" - %url%");
		String shortUrl = null;
		if (Stream.isSocial(bookmarkItem.streamType)) {
			if (bookmarkItem.getString("url") == null) return null;
			shareUtil.setLongUrl(bookmarkItem.getString("url"));
		} else {
			// Non-social items with a positive id get a short URL from TinyURL. If that yields
			// null, or the id is not positive, the item's own "url" is used as the short URL.
			if (bookmarkItem.id > 0) shortUrl = TinyURL.shortenFendelixStreamItem(bookmarkItem.id);
			shareUtil.setShortUrl(shortUrl != null ? shortUrl : bookmarkItem.getString("url"));			
			shareUtil.setLongUrl(bookmarkItem.getString("url"));
		}
		shareUtil.setShared(true);		
		return shareUtil;
	}

	/**
	 * A null filter, from the action bar share item, offers every target. An inline button passes
	 * its own target name.
	 */
	private void shareButtonPressed(String filter) {
        StreamItem fullItem = getBookmarkFullItem(position);
        if (fullItem != null) {
	        ShareUtil shareUtil = getShareUtilForStreamItem(fullItem);
	        ShareDialog shareDialog = new ShareDialog(this, shareUtil);
	        shareDialog.setTitle(getString(R.string.share_article_dialog_title));
	        if (filter != null) shareDialog.setFilter(filter);
	        // When the dialog finds nothing to show, "twitter" and "facebook" get a message about
	        // a missing social stream, with $1 replaced by the filter name; any other filter gets
	        // the no-apps message.
	        if (!shareDialog.showSelection()) {
	        	if (filter != null && (filter.equals("twitter") || filter.equals("facebook"))) {
	        		// The $ is escaped because replaceAll treats its pattern as a regular
	        		// expression.
	        		Toast.makeText(this, getString(R.string.share_article_error_no_social_stream).replaceAll("\\$1", filter), Toast.LENGTH_LONG).show();
	        	} else {
	        		Toast.makeText(this, R.string.share_article_error_no_apps, Toast.LENGTH_LONG).show();
	        	}
	        }
        }
	}
		
	/**
	 * Toggles the bookmark of the bookmark copy. In a bookmarks stream adding is skipped and only
	 * removal is sent.
	 */
	private void bookmarkButtonPressed() {
        StreamItem item = getBookmarkFullItem(position);
        if (item != null) {
	        if (!item.bookmarked) {
	        	if (!stream.isBookmarks()) {
	        		ServiceApiStreamItem.bookmarkItem(getServiceApi(), item);
	        	}
	        } else {
	        	ServiceApiStreamItem.unBookmarkItem(getServiceApi(), item);
	        }
	        
	        // view is updated through StreamEvent callbacks
        }
	}
	
	/**
	 * Needs a current item, but opens an empty status editor for the stream's provider rather than
	 * anything tied to that item.
	 */
	private void writeButtonPressed() {
        StreamItem item = getCurrentMainItem();
        if (item != null) {
            SocialProvider provider = Providers.getSocialProvider(stream.type);
            if (provider != null) provider.UIopenTextEditorForStatusUpdate(this, stream, "", SocialProvider.POST_TYPE_STATUS);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1001 carries the text typed for a comment in "newText". Any other request is
		// left to the base class.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				String comment = data.getStringExtra("newText");
				sendSocialComment(comment);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts the comment on the full item of the page in view.
	 */
	public void sendSocialComment(String comment) {
        StreamItem fullItem = getVisibleFullItem(position);
		AbstractSocial.UIpostComment(this, stream, fullItem, comment);
	}

	@Override
	public void streamDeleted(Stream deletedStream, int resultCode) {
		// Closes when this stream is deleted; the base class is still notified either way.
		if (this.stream.matches(deletedStream)) {
			this.finish();
		}
		super.streamDeleted(deletedStream, resultCode);
	}

	@Override
	public void streamUpdated(String streamIdent, boolean reset, int resultCode) {
		// Any update of this stream reloads its items into handler. The reset flag and result code
		// are not used.
		if (this.stream.getIdentifier().equals(streamIdent)) {
			ServiceApiStreamItem.getItems(getServiceApi(), handler.obtainMessage(MESSAGE_GOT_ITEMS), this.stream, true);
		}
	}

	@Override
	public void gotMore(String streamIdent, int resultCode) {
		// Loading more items reloads the full item list the same way, and handler then extends the
		// adapter.
		if (this.stream.getIdentifier().equals(streamIdent)) {
			ServiceApiStreamItem.getItems(getServiceApi(), handler.obtainMessage(MESSAGE_GOT_ITEMS), this.stream, true);
		}
	}
	
	@Override
	public void streamEvent(int what, String streamIdent, Object... params) {
		// Only bookmark changes are handled here, and bookmarks streams ignore them. params[0] is
		// the item id as a Long and params[1] is the new state as a Boolean.
		if (what == StreamsApplication.EVENT_ITEM_BOOKMARKED && !stream.isBookmarks()) {
	        final StreamItem item = getVisibleFullItem(position);
	        StreamItem bookmarkItem = getBookmarkFullItem(position);
	        // The id is matched against both the visible copy and the bookmark copy, and each copy
	        // that exists gets the new flag so the button label agrees.
	        if ((bookmarkItem != null && bookmarkItem.id == (Long)params[0]) || (item != null && item.id == (Long)params[0])) {
	        	if (item != null) item.bookmarked = (Boolean)params[1];
	        	if (bookmarkItem != null) bookmarkItem.bookmarked = (Boolean)params[1];
	        	// The refresh goes through runOnUiThread so that views are changed on the UI
	        	// thread.
	        	runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	        			updateButtons(item, position);
	                }
	        	});
	        }
		}
	}

	/**
	 * Starts nothing while a hint animation runs. With onlyShowIfNeverRun set, it also does
	 * nothing once a hint has ever started.
	 */
	private void startPrevNextButtonAnimation(boolean onlyShowIfNeverRun, boolean showPrev, boolean showNext) {
		if (
				!prevNextButtonAnimationListener.isRunning()
					&&
				(
					!onlyShowIfNeverRun
						||
					prevNextButtonAnimationListener.isNeverRun()
				)
		) {
			// Each shown button is placed at half the screen height minus 100, so a screen height
			// of 1280 gives a top margin of 540. A hidden next button stays INVISIBLE and keeps
			// its space; a hidden prev button becomes GONE.
			if (showNext) {
			    ((RelativeLayout.LayoutParams)nextButton.getLayoutParams()).topMargin = MiscUtil.getResolutionY(this) / 2 - 100;
			    nextButton.offsetTopAndBottom(0);
	    		nextButton.setVisibility(View.VISIBLE);
	    		nextButton.startAnimation(prevNextButtonFadeInAnimation);
			}
			else {
				nextButton.setVisibility(View.INVISIBLE);
			}
			if (showPrev) {
			    ((RelativeLayout.LayoutParams)prevButton.getLayoutParams()).topMargin = MiscUtil.getResolutionY(this) / 2 - 100;
			    prevButton.offsetTopAndBottom(0);
				prevButton.setVisibility(View.VISIBLE);
				prevButton.startAnimation(prevNextButtonFadeInAnimation);
			} else {
				prevButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void onPrepareActionBar(StreamItem item, int position) {
		// Keeps the current actions when the item is not yet full. A null item clears the bar and
		// adds nothing.
		if (actionBar == null || item != null && !item.isFullItem()) {
    		return;
    	}
		actionBar.clear();
        if (item != null) {
    		StreamsActionItem action;
    		// Action ids 1 (bookmark), 2 (share), 3 (write), 4 (font size), 12 (report) and 8
    		// (menu) are the ids that onActionItemPressed dispatches on.
    		if (this.showSaveButton) {
            	StreamItem bookmarkItem = getBookmarkFullItem(position);
                if (bookmarkItem != null) {
	                // The label offers removal if either the visible copy or the bookmark copy is
	                // bookmarked.
	                if (!bookmarkItem.bookmarked && !item.bookmarked) {
	                	action = new StreamsActionItem(1,
	                				getString(R.string.details_menu_add_bookmark), R.drawable.not_saved, true, true, false);	    				
	                } else {
	                	action = new StreamsActionItem(1,
	                				getString(R.string.details_menu_remove_bookmark), R.drawable.saved, true, true, false);
	                }
    				if (action != null) {
    					action.resize = 1.0;
    					actionBar.add(action);
    				}
                }
		    }
	    	if (showShareButton) {
				action = new StreamsActionItem(2,
							getString(R.string.details_menu_share), R.drawable.ic_share, true, !stream.isSocial() || Settings.tablet || Settings.lightTablet, false);
				actionBar.add(action);
		    }
	    	if (showWriteButton) {
				// Twitter items, and a sinaweibo stream on a zh_CN system locale, get their own
				// labels; all others get the generic post label.
				if (item.streamType.equals("twitter")) {
					action = new StreamsActionItem(3, getString(R.string.details_menu_post_twitter), R.drawable.ic_pen_in_box, true, true, false);
				} else if (stream.type.equals("sinaweibo") && UserPrefs.getSystemLocale().toString().equals("zh_CN")) {
					action = new StreamsActionItem(3, "发表新微博", R.drawable.ic_pen_in_box, true, true, false);						
				} else {
					action = new StreamsActionItem(3, getString(R.string.details_menu_post_other), R.drawable.ic_pen_in_box, true, true, false);
				}
				if (action != null) {
					actionBar.add(action);
				}
			}
			StreamsActionItem action2 = new StreamsActionItem(4, getString(R.string.prefs_article_text_size_title), R.drawable.ic_font_style_bar, true, false, false);
	    	actionBar.add(action2);

			// Shown only for Fendelix items, on firmware 8 or later, with an English system language,
			// because the label is hard-coded English.
			if (Stream.isFendelix(item.streamType) && Settings.firmwareVersion >= 8 && UserPrefs.getSystemLanguageCode().equals("en")) {
				StreamsActionItem action3 = new StreamsActionItem(12, "Report article", R.drawable.ic_smiley_sad, true, false, false);
				action3.resize = 0.5;
				actionBar.add(action3);			
			}

			// slim menu button
			StreamsActionItem action4 = new StreamsActionItem(8, "", R.drawable.ic_menu_bars2_slim, false, true, false);
			// The menu button is added last, after all other actions.
			action4.slim = true;
	    	actionBar.add(action4);
        }
    }
	// shortcut
	@Override
	public void onPrepareActionBar() {
		StreamItem item = getVisibleFullItem(position);
		onPrepareActionBar(item, position);
	}
	
	@Override
	public boolean onActionItemPressed(int id) {
		// Returns true for home and ids 1 to 4. Every other id returns false after its action
		// runs.
		boolean selectionComplete = true;
		if (id == android.R.id.home) {
			end();
		} else if (id == 2) {
			shareButtonPressed(null);
		} else if (id == 1) { 
			bookmarkButtonPressed();
		} else if (id == 3) { 
			writeButtonPressed();
		} else if (id == 4) { 
        	SelectFontSizeDialog dialog = new SelectFontSizeDialog(this);
        	dialog.show(this, SelectFontSizeDialog.MODE_DETAILS);
		} else {
			// Id 5 scrolls the page's list to its related-articles row, but only when that row
			// index is above 0.
			if (id == 5) {
	            ListView listView = adapter.getListView(position);
	            if (listView != null) {
	            	DetailsArticleAdapter a = (DetailsArticleAdapter)listView.getAdapter();
	            	if (a != null) {
	            		int pos = a.getRelatedArticlesPos();
	            		if (pos > 0) listView.setSelection(pos);
	            	}
	            }
			}
			if (id == 12) { 
	            ReportArticleDialog reportDialog = new ReportArticleDialog(this, stream, getCurrentMainItem());
	            reportDialog.show(this);
			}
			// The action bar is rebuilt before the quick-action menu opens, anchored at the menu
			// item's view.
			if (id == 8) { 
		    	View menuView = actionBar.getView(8);
				onPrepareActionBar();
	            MenuQuickActions menuActions = new MenuQuickActions(this);
	            menuActions.show(this, menuView, actionBar, null);
			}
			selectionComplete = false;
		}
		return selectionComplete;
	}
	
	/**
	 * Tracks whether a hint animation has ever started or is running, and chains fade-in into
	 * fade-out.
	 */
	private class PrevNextButtonAnimationListener implements Animation.AnimationListener {
		private boolean running = false;
		private boolean neverRun = true;
		public boolean isRunning() { return running; }
		public boolean isNeverRun() { return neverRun; }
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// When the fade-out ends, both buttons become GONE and are moved 1000 pixels up, and
			// running goes back to false.
			if (animation == prevNextButtonFadeOutAnimation) {
				running = false;
				nextButton.setVisibility(View.GONE);
			    prevButton.setVisibility(View.GONE);
    			nextButton.offsetTopAndBottom(-1000);
    			prevButton.offsetTopAndBottom(-1000);
			} else {
				// When the fade-in ends, each button still visible starts the fade-out.
				if (nextButton.getVisibility() == View.VISIBLE) {
					nextButton.startAnimation(prevNextButtonFadeOutAnimation);
				}
				if (prevButton.getVisibility() == View.VISIBLE) {
					prevButton.startAnimation(prevNextButtonFadeOutAnimation);
				}
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			// A repeat also counts as running.
			running = true;
		}
		@Override
		public void onAnimationStart(Animation animation) {
			running = true;
			neverRun = false;
		}
	}
	
	/**
	 * Stores the extras that onCreate reads from the Intent. On firmware below 11 the opening
	 * animation is turned off, which end() pairs with its own out animation.
	 */
	public static Intent createIntent(Context context, Stream stream, long itemId, boolean fromWidget, boolean hideReadArticles) {
		Intent i = new Intent(context, DetailsActivity.class);
		i.putExtra("streamId", stream.id);
		i.putExtra("streamType", stream.type);
    	i.putExtra("streamTitle", stream.getTitle());
        i.putExtra("itemId", itemId);
        i.putExtra("fromWidget", fromWidget);
        i.putExtra("hideReadArticles", hideReadArticles);
		if (Settings.firmwareVersion < 11) {
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
        return i;
	}
	
	/**
	 * Uses the id of the given item.
	 */
	public static Intent createIntent(Context context, Stream stream, StreamItem item, boolean fromWidget, boolean hideReadArticles) {
        return createIntent(context, stream, item.id, fromWidget, hideReadArticles);
	}
	/**
	 * Widens an int id to the long form.
	 */
	public static Intent createIntent(Context context, Stream stream, int itemId, boolean fromWidget, boolean hideReadArticles) {
        return createIntent(context, stream, (long) itemId, fromWidget, hideReadArticles);
	}
	
	
	@TargetApi(14)
	private void initAndroidBeam() {
		// The callback runs when a push happens, so it reads the page in view at that moment;
		// non-matching items push nothing.
		NfcAdapter.CreateNdefMessageCallback ndefMessageCallback = new NfcAdapter.CreateNdefMessageCallback() {
			@Override
			public NdefMessage createNdefMessage(NfcEvent event) {
				StreamItem item = getCurrentMainItem();
				// Returns null for anything but a Fendelix item, so nothing is pushed.
				return (item != null && Stream.isFendelix(item.streamType)) ? createAndroidBeamNdefMessage(event, getAndroidBeamMessageArticle(item)) : null;
			}
		};
		// Devices without NFC have no default adapter and get no callback.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null)	{
			// Register callback to set NDEF message
			nfcAdapter.setNdefPushMessageCallback(ndefMessageCallback, this);
		}
	}
	
	/**
	 * Receives the item reloads that streamUpdated and gotMore request, and brings the pager in
	 * line with the new list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GOT_ITEMS:
				// Reloads are ignored until the first adapter exists and holds items, and also
				// when no list arrives.
				if (adapter == null || adapter.getCount() <= 0) {
					break;
				}
				final StreamItems streamItems = (StreamItems)msg.obj;
				final StreamItem item = getCurrentMainItem();
				if (streamItems == null) {
					break;
				}
				if (item != null) {
					if (!streamItems.contains(item.id)) {
						// show the same index or some index before that
						if (stream.isBookmarks()) {
							// If the current bookmark is gone, the same index is kept if it still
							// exists, otherwise the first page is used. For example, position 5
							// with 3 items goes to 0, and an empty list closes the activity
							// through end().
							if (streamItems.size() > position) {
								itemSelected(position);
							} else if (streamItems.size() > 0) {
								itemSelected(0);
							} else {
								end();
							}
						} else {
							// Outside bookmarks streams, the vanished item stays as a deleted
							// placeholder and the pager moves to the last page.
							adapter.setDeletedItemHack(item);
							itemSelected(adapter.getCount()-1);
						}
					}
					// itemSelected above still sees the old list; the new items are set and shown
					// afterwards, and progress is resized to the new count.
					adapter.setItems(streamItems);
					adapter.update(false, -1);
					progress.setSize(adapter.getCount());
				}
				break;
			}
		}
	};
}
