/*
 * Runs a popup that either sets up and starts a full refresh of all streams or shows the progress
 * of one already running. In settings mode it offers an articles-per-stream slider and a
 * load-images checkbox, both filled from UserPrefs. In loading mode it shows a progress bar, a
 * size text and, with advanced features on, a debug breakdown. onCreate picks the mode from the
 * "mode" extra or, when that is MODE_NONE, from whether StreamUpdater holds a full update.
 * StreamUpdater pushes progress through onProgressUpdated, and onResume and onDestroy tell the
 * updater when the screen appears or goes away.
 */
package com.fendelix.streams.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.WakeService;
import com.fendelix.streams.util.MiscUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// refresh options screen
public class RefreshOptionsActivity extends AbstractBaseActivity {
	
	/**
	 * MODE_NONE means the mode must be detected: onCreate treats it like a missing extra.
	 */
	public static final int MODE_NONE = 0;

	public static final int MODE_SETTINGS = 1;
	public static final int MODE_LOADING = 2;

	SeekBar articlesSeekBar;
	TextView articlesSeekHeader;
	
	CheckBox loadImagesCheckBox;
		
	ProgressBar progressBar;
	TextView progressPercent;
	TextView progressMB;
	TextView debugText;

	private int mode = MODE_NONE;
	
	/**
	 * Latest snapshot of the running update. It stays null until StreamUpdater.getFullUpdate
	 * returns one in onCreate or onProgressUpdated delivers one, and every reader checks for null.
	 */
	private StreamUpdater.FullUpdate fullUpdate = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, AbstractBaseActivity.ACTIVITY_LAYOUT_POPUP, true);		
		
		// Dims the activity behind the popup to half; the FLAG_DIM_BEHIND flag is what makes
		// dimAmount take effect.
		getWindow().getAttributes().dimAmount = (float) 0.5;  // dim background
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        setContentView(R.layout.activity_refresh_options);
        
        debugText = (TextView)findViewById(R.id.fullupdate_text);
        progressBar = (ProgressBar)findViewById(R.id.fullupdate_progress_progress);
        progressPercent = (TextView)findViewById(R.id.fullupdate_progress_percent);
        progressMB = (TextView)findViewById(R.id.fullupdate_progress_mb);
        articlesSeekBar = (SeekBar)findViewById(R.id.fullupdate_articles_per_stream_progress);
        articlesSeekHeader = (TextView)findViewById(R.id.fullupdate_articles_per_stream_header);
        loadImagesCheckBox = (CheckBox)findViewById(R.id.fullupdate_checkbox_load_images);


        // remove background on newer firmware, otherwise style the title divider
        if (Settings.firmwareVersion >= 11)
        {		
        	findViewById(R.id.fullupdate_background).setBackgroundDrawable(null);
			findViewById(R.id.fullupdate_background).setPadding(0, 0, 0, 0);
        }
        else
        {
			findViewById(R.id.titleDivider).setBackgroundColor(0xffaaaaaa);
			findViewById(R.id.title).setPadding(0, 0, 0, 0);
			findViewById(R.id.title).setMinimumHeight(0);
        }
        

        
        connectService();
        
        

        findViewById(R.id.fullupdate_button_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Start acts only in settings mode, so a click that lands while loading mode is
				// shown cannot start a second update from this screen.
				if (mode == MODE_SETTINGS)
				{
					// start update - set 'loading' mode
					setMode(MODE_LOADING);
					
					// start the update
					startFullUpdate();
				}
				
			}
		});
        
        findViewById(R.id.fullupdate_button_hide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// hide - close activity
				finish();
			}
		});   
        
        findViewById(R.id.fullupdate_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel the update and close activity
				StreamUpdater.stopFullUpdate(getApplicationContext(), true);
				finish();
			}
		});     
        
        
        // The slider runs from 0 to 50, the smaller of 50 and 100. The value 20 is only a starting
        // point that loadDefaults overwrites.
        articlesSeekBar.setMax(Math.min(50, 100));
        articlesSeekBar.setProgress(20);
        
        articlesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// minimum of 5
				if (progress < 5)
				{
					seekBar.setProgress(5);
				}
				updateView();
			}
		});
        
        // Tapping anywhere on the row toggles the checkbox, not only tapping the box itself.
        findViewById(R.id.fullupdate_load_images_wrapper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadImagesCheckBox.setChecked(!loadImagesCheckBox.isChecked());
			}
		});  
        
        // mode may be passed in through the intent
        if (getIntent() != null && getIntent().hasExtra("mode") && (getIntent().getExtras().getInt("mode") != MODE_NONE))
        {
        	// mode is passed in
    		loadDefaults();
        	setMode(getIntent().getExtras().getInt("mode"));
        }
        else
        {
        	// no mode is passed, self-detect for if there is a full update running        	
    		loadDefaults();
        	fullUpdate = StreamUpdater.getFullUpdate();
        	if (fullUpdate == null)
        	{
        		// nothing running
        		if (getIntent() != null && getIntent().hasExtra("fromNotification"))
        		{
        			// cancel
        			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        			notificationManager.cancel(1);
        			finish();
        		}
        		else
        		{
        			// have not been shown from notification so show settings
        			setMode(MODE_SETTINGS);
        		}
        	}
        	else
        	{
        		// mode is the currently running update loading screen
        		setMode(MODE_LOADING);
        	}        	
        }
	}
	
	
	@Override
    protected void onResume()
    {
        super.onResume();
        updateView();
        
        StreamUpdater.onFullUpdateActivityShown(this, this);  // let the updater know that the activity is showing
    }
	
	
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The flag is true only in loading mode with a known update whose totalProgress is still
        // below 1, that is, when the screen goes away while work remains.
        StreamUpdater.onFullUpdateActivityHidden((mode == MODE_LOADING) && (fullUpdate != null) && (fullUpdate.totalProgress < 1), getApplicationContext());  // let the updater know that the activity is hidden
    }
	
	
	/**
	 * Swaps the visible panels and buttons for the new mode, then lets updateView fill in its
	 * values.
	 */
	private void setMode(int newMode)
	{
		mode = newMode;
		if (mode == MODE_LOADING) setLoadingInterface();
		if (mode == MODE_SETTINGS) setSettingsInterface();
		updateView();
	}	
	
	private void updateView()
	{
		if (mode == MODE_SETTINGS)
		{
			articlesSeekHeader.setText(getString(R.string.fullupdate_settings_articles_count).replace("$1", "" + articlesSeekBar.getProgress()));
		}
		
		if (mode == MODE_LOADING)
		{

			// Once the update reports finished, Cancel is relabelled Close and Hide disappears;
			// the button's listener still calls stopFullUpdate before closing.
			if ((fullUpdate != null) && fullUpdate.finished)
			{
	        	// finish - show done
				((Button) findViewById(R.id.fullupdate_button_cancel)).setText(getString(R.string.button_close));
				findViewById(R.id.fullupdate_button_hide).setVisibility(View.GONE);
			}
			else
			{
				// currently updating
				((Button) findViewById(R.id.fullupdate_button_cancel)).setText(getString(R.string.button_cancel));
				findViewById(R.id.fullupdate_button_hide).setVisibility(View.VISIBLE);				
			}
			
			updateLoadingStatus();
		}
	}
	
	private void setLoadingInterface()
	{
        findViewById(R.id.fullupdate_loading_wrapper).setVisibility(View.VISIBLE);
        findViewById(R.id.fullupdate_settings_wrapper).setVisibility(View.GONE);
		
		findViewById(R.id.fullupdate_button_hide).setVisibility(View.VISIBLE);
		findViewById(R.id.fullupdate_button_start).setVisibility(View.GONE);
		findViewById(R.id.fullupdate_button_cancel).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.fullupdate_button_cancel)).setText(getString(R.string.button_cancel));
		
		// Debug text appears only in loading mode with advanced features on; setSettingsInterface
		// hides it again.
		if (Settings.isAdvancedFeatures()) {
		    debugText.setVisibility(View.VISIBLE);
		}
	}
	
	private void setSettingsInterface()
	{
        findViewById(R.id.fullupdate_loading_wrapper).setVisibility(View.GONE);
        findViewById(R.id.fullupdate_settings_wrapper).setVisibility(View.VISIBLE);
		
		findViewById(R.id.fullupdate_button_hide).setVisibility(View.GONE);
		findViewById(R.id.fullupdate_button_start).setVisibility(View.VISIBLE);
		findViewById(R.id.fullupdate_button_cancel).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.fullupdate_button_cancel)).setText(getString(R.string.button_cancel));
		
		debugText.setVisibility(View.GONE);
	}
	
	private void updateLoadingStatus()
	{
		// Reads the field once into a local, so the whole pass uses one FullUpdate even if
		// onProgressUpdated replaces the field meanwhile.
		StreamUpdater.FullUpdate fullUpdate = this.fullUpdate;
		if (fullUpdate == null) return;
		if (mode != MODE_LOADING) return;
		
		List<StreamUpdater.StreamUpdate> streamUpdates = StreamUpdater.getAllStreamUpdates();
		
		// count statuses for debug view
		Map<Integer, Integer> updateStateCount = new HashMap<Integer, Integer>();
		// Every state from 0 to STATE_DONE starts at 0, so the increment below adds 1 to an
		// existing count.
		for (int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++)
		{
			updateStateCount.put(i, 0);
		}

		int prefetchImagesWaiting = 0;
		int downloadedArticlesCount = 0;
		
		for (int i = 0; i < streamUpdates.size(); i++)
		{
			StreamUpdater.StreamUpdate streamUpdate = streamUpdates.get(i); 
			if (streamUpdate != null)
			{
				// Only streams taking part in a full update are counted; other entries in the
				// shared list are ignored.
				if (streamUpdate.fullUpdate)
				{
					int state = streamUpdate.state;
					prefetchImagesWaiting += streamUpdate.getPrefetchImagesSize();  // images still waiting to be prefetched
					
					// counts
					updateStateCount.put(state, updateStateCount.get(state) + 1);
					
					downloadedArticlesCount += streamUpdate.downloadedArticlesCount;
				}
			}
		}
		
		
		double progress = fullUpdate.totalProgress;
		// totalProgress is treated as a fraction, with 1 meaning complete. For example, 0.423 with
		// a bar maximum of 100 sets the bar to 42 by truncation, while the text rounds up to 43%.
		progressBar.setProgress((int)(progressBar.getMax() * progress));
		progressPercent.setText("" + ((int)Math.ceil(100*progress)) + "%"); 
		// An empty size string is shown as "0 KB".
		progressMB.setText(fullUpdate.totalBytesString.length() > 0 ? fullUpdate.totalBytesString : "0 KB");

		StringBuilder sb = new StringBuilder();  // debug text
		
		// States without a name here keep their number as the label.
		for (int i = 0; i <= StreamUpdater.StreamUpdate.STATE_DONE; i++)
		{
			String s = "" + i;
			
			if (i == StreamUpdater.StreamUpdate.STATE_WAIT_FOR_UPDATE) s = "waitForUpdate";
			if (i == StreamUpdater.StreamUpdate.STATE_DOWNLOAD_ARTICLES) s = "downloadArticles";
			if (i == StreamUpdater.StreamUpdate.STATE_PROCESS_ARTICLES) s = "processArticles";
			if (i == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES) s = "prefetchImages";
			if (i == StreamUpdater.StreamUpdate.STATE_DOWNLOAD_MEDIAFED_TILE_ADS) s = "tileAds";
			if (i == StreamUpdater.StreamUpdate.STATE_PREFETCH_IMAGES_WAIT_FINISHING) s = "prefetchImagesFinish";
			if (i == StreamUpdater.StreamUpdate.STATE_DONE) s = "done";
			
			sb.append("  " + s + ": ");
			
			if (updateStateCount.containsKey(i))
			{
				sb.append("" + updateStateCount.get(i));
			}					
			
			sb.append("\n");
		}
		
		sb.append("done list: " + StreamUpdater.getFinished().size() + "\n");
		sb.append("prefetch images: " + prefetchImagesWaiting + "\n");
		
		sb.append("action queues: " + getServiceApi().getActionQueuesSize() + "\n");
		
		sb.append("lengthArticles: " + fullUpdate.articlesBytes + "\n");
		sb.append("lengthImages: " + fullUpdate.imagesBytes + "\n");
		sb.append("lengthAdverts: " + fullUpdate.advertsBytes + "\n");
		
		sb.append("downloadedArticlesCount: " + downloadedArticlesCount + "\n");
		
		debugText.setText(sb.toString());
	}

	private void startFullUpdate()
	{
		StreamUpdater.FullUpdate fullUpdate = new StreamUpdater.FullUpdate();
		
		// The slider value is used as it stands; the listener keeps it at 5 or above.
		fullUpdate.maxArticles = articlesSeekBar.getProgress();
		
        boolean wifi = MiscUtil.isConnectedToWifi(this, true);
		
		// If the box is unchecked, images are off on both networks. If it is checked while on
		// wifi, images load on wifi only. If it is checked off wifi, images load on both networks,
		// so mobile data is used for this run.
		if (loadImagesCheckBox.isChecked() == false)
		{
			fullUpdate.loadImagesOnMobile = false;
			fullUpdate.loadImagesOnWifi = false;
		}
		else
		{
			if (wifi == true)
			{
				fullUpdate.loadImagesOnMobile = false;
				fullUpdate.loadImagesOnWifi = true;
			}
			else
			{
				fullUpdate.loadImagesOnMobile = true;
				fullUpdate.loadImagesOnWifi = true;
			}				
		}
		
		// The local FullUpdate goes to StreamUpdater without being stored in the field; the field
		// is filled later by onProgressUpdated.
		StreamUpdater.startFullUpdate(fullUpdate, StreamsApplication.getStreams(), getServiceApi(), getApplicationContext(), this, new WakeService.WakeToken(360, 20), true);
	}
	
	private void loadDefaults()
	{
		// Preferences are read per connection type, so the defaults follow whether the device is
		// on wifi right now.
		boolean wifi = MiscUtil.isConnectedToWifi(this);
		
		articlesSeekBar.setProgress(UserPrefs.getRefreshNumberArticles(wifi));
		
		loadImagesCheckBox.setChecked(UserPrefs.getRefreshLoadImages(wifi));
	}
	

    // ---------------------------------------------------------------------------------------------------
    // updater receiver
    // ---------------------------------------------------------------------------------------------------    
    
    public void onProgressUpdated(StreamUpdater.FullUpdate fullUpdate)
    {
    	// update the UI
    	this.fullUpdate = fullUpdate;

    	// The field is set at once, but the redraw is posted to the UI thread. The redraw is
    	// skipped when the activity is finishing or not in loading mode.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
            	if (!isFinishing())
            	{
            		if (mode == MODE_LOADING) updateView();
            	}
    		}
    	});

    }
	
	// ---------------------------------------------------------------------------------------------------
	// create intent
	// ---------------------------------------------------------------------------------------------------

	public static Intent createIntentRefresh(Context context)
	{
		Intent i = new Intent(context, RefreshOptionsActivity.class);
        if (Settings.firmwareVersion < 11)
        {
        	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
	    // MODE_NONE makes onCreate detect the mode itself.
	    i.putExtra("mode", MODE_NONE);
		return i;		
	}

}
