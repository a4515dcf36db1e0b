/*
 * Shows a splash screen, then a swipeable gallery of tutorial images once the first image arrives.
 * onCreate queues a download for every image in the adapter but attaches a message handler only to
 * the first. Handling that message flips from the splash to the gallery and calls showTutorial,
 * which sizes the adapter to the main view and attaches it. The selected gallery index is kept in
 * position, saved across recreation, and used both to skip the splash on restore and to decide
 * whether the 30-second exit fires.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.adapters.TutorialAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.BugFreeViewFlipper;
import com.fendelix.streams.widgets.FlingView;
import com.fendelix.streams.widgets.Spinner;

public class TutorialActivity extends AbstractBaseActivity {
	
	// Tutorial images
	private TutorialAdapter adapter;
	private FlingView gallery;
	
	// Main layout
	private BugFreeViewFlipper mainFlipper;
	/**
	 * Cleared once the flipper moves past the splash, so a later first-image message does not flip
	 * a second time.
	 */
	private boolean showingSplashscreen = true;
	private LinearLayout splashScreen = null;
	private View main = null;
	/**
	 * Index of the selected tutorial page, or -1 while nothing has been selected; -1 keeps the
	 * 30-second timeout armed.
	 */
	private int position = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_NONE, true);
		setContentView(R.layout.activity_tutorial);
		
		// Hide notification bar
		removeNotificationBar();
		
		// Listener for buttons
		TutorialAdapter.ClickListener listener = new TutorialAdapter.ClickListener() {

			@Override
			public void onClick(int item) {
				// Buttons 1 and 2 fling the gallery by the same amount in opposite directions,
				// buttons 0 and 3 both close the tutorial, and any other value does nothing.
				if (item == 1) gallery.triggerFling(-100);
				if (item == 2) gallery.triggerFling(100);
				if (item == 0) end();
				if (item == 3) end();
			}
		};
		
		// Main layout views
		main = findViewById(R.id.activity_tutorial_main);
		mainFlipper = (BugFreeViewFlipper) findViewById(R.id.activity_tutorial_mainflipper);
		splashScreen = (LinearLayout) findViewById(R.id.activity_tutorial_splashscreen);
		
		// Set up tutorial gallery (0 phone, 1 tablet portrait, 2 tablet landscape)
		int layout = 0;
		if (Settings.tablet) layout = (MiscUtil.isLandscape(getActivity())) ? 2 : 1;
		adapter = new TutorialAdapter(this, listener, layout);
		gallery = (FlingView) findViewById(R.id.activity_tutorial_gallery);
		gallery.setNoVerticalScroll(true);
		gallery.setBackgroundColor(0x44000000);
		if (savedInstanceState != null) position = savedInstanceState.getInt("position", -1);
		// A restored position means the tutorial was already showing, so the flipper advances past
		// the splash at once and the flag is cleared.
		if (position > -1) {
			showingSplashscreen = false;
			mainFlipper.showNext();
		}
		
		// Load tutorial images
		for (int i = 0; i < adapter.images.length; i++) {
			String url = adapter.images[i];
			DataRequest req = new DataRequest(url);
			if (i == 0) {
				// Quick for first
				req.setGroup(9);
				req.setMaxDownloadsInSameGroup(3);
				req.setPriority(10010);
			}
			else {
				// Low for rest
				req.setGroup(10);
				req.setMaxDownloadsInSameGroup(2);
				req.setPriority(10000);
			}
			// Only i == 0 gets a Handler message; later images pass null, so their loads carry no
			// callback here and only the first drives leaving the splash and calling showTutorial.
			ServiceApiMisc.getBitmap(getServiceApi(), (i > 0) ? null : new Handler() { // Only do for first
				public void handleMessage(Message msg) {
					// Remove status bar
					removeNotificationBar();
					// Leave splash screen
					if (showingSplashscreen) {
						mainFlipper.setOutAnimation(getActivity(), R.anim.push_left_out);
						mainFlipper.setInAnimation(getActivity(), R.anim.push_left_in);						
						mainFlipper.showNext();
						showingSplashscreen = false;
					}
					showTutorial();
				}
			}.obtainMessage(), url, false, req.getGroup());
		}
		
		// Initialize showing spinner
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Spinner spinner = (Spinner) findViewById(R.id.activity_tutorial_splashspinner);				
				findViewById(R.id.activity_tutorial_splashloading).setVisibility(View.VISIBLE);
				spinner.setImageResource(R.drawable.spinner_white);
				spinner.setSpinning(true);
			}
		}, 2000);

		// Back button functionality if stuck
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Any gallery selection sets position, so the activity ends only if no page was
				// selected within 30000 ms.
				if (position == -1) end(); // Hasn't used input after 30s
			}
		}, 30000);
		
		// Monitor tutorial position
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long duration) {
				position = pos;				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored under the same key onCreate reads, with -1 when nothing was selected.
		savedInstanceState.putInt("position", position);
	}
	
	private void showTutorial() {
		// Set size
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Double-check main view has a size
				if ((main.getWidth() == 0) || (main.getHeight() == 0)) {
					// Something went crazy, exit
					end();
				}				
				// Set resolution
				adapter.setResolution(main.getWidth(), main.getHeight());
				gallery.setAdapter(adapter);
				// The saved page is applied after the adapter is attached, since the selection
				// refers to the adapter's items.
				if (position > -1) gallery.setSelection(position);
				adapter.notifyDataSetChanged();
			}
		}, 0);
	}
		
	private void removeNotificationBar() {
		// Landscape goes fullscreen and portrait clears the flag, so rotating the device toggles
		// the status bar.
		if (MiscUtil.isLandscape(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onResume() {
		super.onResume(false);
		removeNotificationBar();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig, false);
		removeNotificationBar();
	}
	
	@Override
	public void streamAdded(Stream stream, int index) {
		super.streamAdded(stream, index, false);
	}	
	
	/**
	 * Create an intent that will launch this activity
	 */
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, TutorialActivity.class);
		return i;
	}	
}
