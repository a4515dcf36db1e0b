/*
 * Runs a paged onboarding flow whose page list depends on a mode string taken from the launching
 * intent or from restored state. onCreate builds an ordered array of page ids and hands it to the
 * nested adapter. The pager, progress view and Next button share one tab index, and
 * onSaveInstanceState writes the tab, mode and page list back so a recreated activity rebuilds the
 * same pages. On a fresh boarding launch a splash fragment covers the pager until stopSplash hides
 * it or finishes the activity. A login result arriving in onActivityResult starts an account sync,
 * and the sync's reply decides which page to show next.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.fragments.BoardingInfoFragment;
import com.fendelix.streams.fragments.BoardingInfoWebFragment;
import com.fendelix.streams.fragments.BoardingLoginFragment;
import com.fendelix.streams.fragments.BoardingSplashFragment;
import com.fendelix.streams.fragments.BoardingStreamsFragment;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.ServiceApiUserAccounts;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UserAccountsUtil;
import com.fendelix.streams.widgets.ProgressView;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;

public class BoardingActivity
			extends AbstractBaseActivity
{
	/**
	 * Page ids stored in the fragments array; the adapter maps each id to a fragment class, and
	 * the order of the array, not these values, sets the page order.
	 */
	protected final static int FRAGMENT_SPLASH		= 1;
	protected final static int FRAGMENT_LOGIN		= 2;
	protected final static int FRAGMENT_STREAMS		= 3;
	protected final static int FRAGMENT_INFO		= 4;
	protected final static int FRAGMENT_INFO_WEB	= 5;
	
	protected static int	inAnimation		= -2;
	protected static int	outAnimation	= -2;
	StreamsApplication		app;
	
	private ViewPager			fragmentPager	= null;
	private BoardingFragmentAdapter	fragmentAdapter	= null;
	/**
	 * Index into fragments of the page on screen; onPageSelected and setTab keep it in step with
	 * the pager, and it is saved across recreation.
	 */
	private int					tab						= 0;
	/**
	 * An unrecognised mode selects no pages, so onCreate finishes the activity because the splash
	 * is only shown in boarding mode.
	 */
	private String				mode					= "boarding";
	/**
	 * Provider that onActivityResult uses to store the returned credential; if it is still null
	 * when the result arrives, the login is ignored.
	 */
	public String				selectedProvider		= null;
	private ProgressView		progress				= null;
	LinearLayout splashHolder = null;
	
	/**
	 * Ordered page ids; null until onCreate restores them from state or builds them from the mode.
	 */
	protected int[] fragments = null;
	
	@Override
	protected
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_NO_ACTIONBAR, true);
		
		setContentView(R.layout.activity_boarding);
		
		progress = (ProgressView)findViewById(R.id.activity_boarding_progress);
		
		app = (StreamsApplication)getApplication();
		
		connectService();
		if(savedInstanceState != null) {
			tab = savedInstanceState.getInt("tab", 0);
			mode = savedInstanceState.getString("mode");
			// The saved list is a comma-separated string of ids, so "2,4,5" parses back to {2, 4,
			// 5} and the same pages return without recomputing them from the mode.
			String f = savedInstanceState.getString("fragments");
			if(f != null) {
				StringTokenizer st = new StringTokenizer(f, ",");
				fragments = new int[st.countTokens()];
				int i = 0;
				while(st.hasMoreTokens()) {
					fragments[i] = Integer.parseInt(st.nextToken());
					i++;
				}
			}
		}
		else {
			Intent intent = getIntent();
			if(intent != null && intent.getStringExtra("mode") != null)
				mode = intent.getStringExtra("mode");
		}
		
		// Every creation, including after recreation, reports a page view for the mode; only
		// boarding mode also reports the login step to the server.
		ServiceApiAnalytics.googleTrackPage("boarding/mode_"+mode);
		
		if(mode.equals("boarding"))
			SpingServer.onBoarding(getServiceApi(), "login");
		
		// Pages per mode: boarding uses login, interests, info and web info; login uses only
		// login; updatelogin drops interests; updatewebsync uses only web info; tutorial uses both
		// info pages.
		if(fragments == null) {
			boolean useLogin = false;
			boolean useStream = false;
			boolean useInfo = false;
			boolean useInfoWeb = false;
			if(mode.equals("boarding")) {
				useLogin = true;
				useStream = true;
				useInfo = true;
				useInfoWeb = true;
			}
			else if(mode.equals("login")) {
				useLogin = true;
			}
			else if(mode.equals("updatelogin")) {
				useLogin = true;
				useInfo = true;
				useInfoWeb = true;
			}
			else if(mode.equals("updatewebsync")) {
				useInfoWeb = true;
			}
			else if(mode.equals("tutorial")) {
				useInfo = true;
				useInfoWeb = true;
			}
			// The selected pages are counted first so the array has the exact length; updatelogin,
			// for example, gives r = 3.
			int r = 0; if(useLogin) r++; if(useStream) r++; if(useInfo) r++; if(useInfoWeb) r++;
			fragments = new int[r];
	
			int f = 0;
			// The loop fixes the order login, streams, info, web info; for updatelogin it fills
			// {LOGIN, INFO, INFO_WEB}.
			for(int i=0;i<4;i++) {
				if(useLogin && i==0) fragments[f++] = FRAGMENT_LOGIN;
				if(useStream && i==1) fragments[f++] = FRAGMENT_STREAMS;
				if(useInfo && i==2) fragments[f++] = FRAGMENT_INFO;
				if(useInfoWeb && i==3) fragments[f++] = FRAGMENT_INFO_WEB;
			}
		}
		
		// With no pages, no pager or adapter is created and both stay null, which onResume and
		// setTab check for.
		if(fragments.length > 0) {
			progress.setSize(fragments.length);
			progress.setPos(tab);
			
			// Instantiate a ViewPager and a PagerAdapter.
			fragmentPager = (ViewPager)findViewById(R.id.activity_boarding_fragment_pager);
			// A limit of three neighbours keeps every page of the four-page boarding flow alive
			// while swiping.
			fragmentPager.setOffscreenPageLimit(3);
			fragmentAdapter = new BoardingFragmentAdapter(getSupportFragmentManager(), mode, fragments);
			fragmentPager.setAdapter(fragmentAdapter);
			// Jumping to the restored tab without animation avoids replaying a swipe after
			// recreation.
			fragmentPager.setCurrentItem(tab, false);
			fragmentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override public void onPageScrollStateChanged(int state) { }
				
				@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
		        	// The progress indicator follows the scroll position, so it updates during a
		        	// drag and not only once a page settles.
		        	progress.setPos(position);
		        	if(position > 0) {
						int prevF = fragments[position - 1];
		        	}
				}
				
				@Override public void onPageSelected(int fragment)
				{
					tab = fragment;
					updateButton();
					
					// Only in boarding mode is each page reached reported, both as a server event
					// and as an analytics page named after the page.
					if(mode.equals("boarding")) {
						String eventName;
						if(fragments[fragment] == FRAGMENT_LOGIN) eventName = "login";
						else if(fragments[fragment] == FRAGMENT_STREAMS) eventName = "interests";
						else if(fragments[fragment] == FRAGMENT_INFO) eventName = "info";
						else if(fragments[fragment] == FRAGMENT_INFO_WEB) eventName = "info_web";
						else eventName = "unknown";
						SpingServer.onBoarding(getServiceApi(), eventName);
						ServiceApiAnalytics.googleTrackPage("boarding/mode_"+mode+"/"+eventName);
					}
				}
			});
			
			{
				findViewById(R.id.activity_boarding_next).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the last page Next ends the flow, and elsewhere it advances one page;
						// with three pages, pressing it on tab 2 ends the flow.
						if(tab == fragmentAdapter.getCount() - 1)
							end();
						else
							setTab(tab + 1);
					}
				});
		
		        // Sets the label for the starting tab; onPageSelected refreshes it after that.
		        updateButton();
			}
		}
		
		splashHolder = (LinearLayout)findViewById(R.id.activity_boarding_splash);
		// The splash is added only on a fresh boarding launch, so after recreation the pager shows
		// at once.
		if(mode.equals("boarding") && savedInstanceState == null) {
			splashHolder.setVisibility(LinearLayout.VISIBLE);
			
			Fragment f = new BoardingSplashFragment();
			FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.activity_boarding_splash, f);
			transaction.commit();
		}
		else {
			// Outside a fresh boarding launch, an empty page list closes the activity immediately;
			// otherwise the splash area is hidden.
			if(fragments.length == 0)
				finish();
			else
			splashHolder.setVisibility(LinearLayout.GONE);
		}
	}
		
	@Override
	protected
	void onResume()
	{
		super.onResume();
		
		// Makes the pager recheck each page through getItemPosition on every resume; it is skipped
		// when no pages were set up.
		if(fragmentAdapter != null)
			fragmentAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("tab", tab); outState.putString("mode", mode);
		// Ids are joined with commas in the format onCreate parses; an empty list saves an empty
		// string, which tokenizes to zero pages.
		StringBuilder b = new StringBuilder();
		for(int i=0;i<fragments.length;i++) {
			if(b.length() > 0) b.append(",");
			b.append(fragments[i]);
		}
		outState.putString("fragments", b.toString());
	}

	/**
	 * Sets the footer's visibility and the Next label for the current tab. On the login page the
	 * label is Close in login mode, Continue when already logged in and Skip otherwise, and every
	 * other page shows Continue.
	 */
	private void updateButton() {
		if(fragments[tab] == FRAGMENT_SPLASH)
			findViewById(R.id.activity_boarding_footer).setVisibility(LinearLayout.GONE);
		else
			findViewById(R.id.activity_boarding_footer).setVisibility(LinearLayout.VISIBLE);
		
		if(fragments[tab] == FRAGMENT_LOGIN) {
			if(mode.equals("login")) ((Button)findViewById(R.id.activity_boarding_next)).setText(getActivity().getString(R.string.button_close));
			else if(UserAccountsUtil.isLoggedIn()) ((Button)findViewById(R.id.activity_boarding_next)).setText(getActivity().getString(R.string.button_continue));
			else ((Button)findViewById(R.id.activity_boarding_next)).setText(getActivity().getString(R.string.button_skip));
		}
		else
			((Button)findViewById(R.id.activity_boarding_next)).setText(getActivity().getString(R.string.button_continue));
	}
	/**
	 * Runs on the UI thread so callers on other threads can use it. An index at or past the page
	 * count leaves tab unchanged, and the pager is then moved to the current tab again.
	 */
	public void setTab(final int newTab)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(fragmentPager != null) {
					if(newTab < fragmentAdapter.getCount())
						tab = newTab;
					fragmentPager.setCurrentItem(tab, true);
				}
			}
		});
	}
	
	/**
	 * Called when the splash is done. The flow closes when there is no connectivity, when there
	 * are no pages or when the referrer parser sets noBoarding; otherwise the splash is hidden to
	 * reveal the pager.
	 */
	public void stopSplash()
	{
		if(!MiscUtil.isConnectedToInternet(this))
			finish();
		else if(fragments.length == 0)
			finish();
		else if(StreamsApplication.referrerParser != null && StreamsApplication.referrerParser.noBoarding) {
			finish();
		}
		else
			splashHolder.setVisibility(LinearLayout.GONE);
	}
	
	/**
	 * In boarding mode, index 1 is the interests page, so this skips past login.
	 */
	public void loginFragmentFailedToLoadProviders() {
		if(mode.equals("boarding"))
			setTab(1);
	}
	
	@Override protected
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful result with request code 512 is handled; a credential that fails to
		// parse as JSON ends the method without any message.
		if(requestCode == 512 && resultCode == android.app.Activity.RESULT_OK) {
			Credential c = null;
			try {
				c = new Credential(data.getStringExtra("credentialJson"));
			} catch (JSONException e) {
				return;
			}
			// The login needs a provider chosen earlier and a token in the parsed credential.
			if(selectedProvider != null && c != null && c.token != null) {
				UserAccountsUtil.login(getStreamsApplication().getDAO(true), getStreamsApplication(), c, selectedProvider);
				
				// Setting the same adapter again makes the pager recreate its pages now that the
				// login state has changed.
				fragmentPager.setAdapter(fragmentAdapter);
				
				final Credential credential = c;
				// The reply's arg1 is an error code: a non-zero value shows the error, logs the
				// user out again and rebuilds the pages. On success, arg2 picks the next step.
				Message returnMessage = new Handler() {
					@Override public void handleMessage(Message msg) {
						hideProgress("sync");
						if(msg.arg1 != 0) {
							showErrorMessage(msg.arg1, true);
							UserAccountsUtil.logout();
							fragmentPager.setAdapter(fragmentAdapter);
						}
						if(msg.arg1 == 0) {
							// For social providers, a stream of that type is created if missing
							// and given the credential, and it is updated once the application
							// holds it.
							if(Stream.isSocial(selectedProvider)) {
								Stream stream = StreamsApplication.getStreams().getByType(selectedProvider);
								if(stream == null) {
									stream = new Stream((Stream.usesInternalIds(selectedProvider) ? getStreamsApplication().getNewStreamId() : 0), selectedProvider, "");
									stream.deleteCredentials(getServiceApi());
									ServiceApiStreams.addStream(getServiceApi(), stream, true);
								}
								if(!stream.hasCredentials()) {
									stream.putCredentials(getServiceApi(), credential);
								}
								if(getStreamsApplication().hasStream(stream.getIdentifier())) // It should have now been added
									ServiceApiStreams.updateStream(getServiceApi(), getApplicationContext(), stream, false, false);
							}
							// When arg2 is 1 the flow advances one page; any other value jumps to
							// the second-to-last page, index 2 of the four boarding pages. Login
							// mode stays on its single page.
							if(msg.arg2 == 1) {
								// Go on to the next fragment
								if(!mode.equals("login"))
									setTab(tab + 1);
							}
							else {
								// Jump to the second to last fragment
								if(!mode.equals("login"))
									setTab(fragments.length - 2);
							}
						}
					}
				}.obtainMessage();
				// The progress dialog is keyed "sync" so the reply handler can hide the same
				// dialog.
				showProgress(getString(R.string.useraccounts_sync_title), "sync", false);
				ServiceApiUserAccounts.updateDetails(getServiceApi(), returnMessage, null, 0, true, false);
			}
		}
	}
	
	@Override public
	boolean onActionItemPressed(int id)
	{
		// The home action ends the flow, the same way Next does on the last page.
		if(id == android.R.id.home) {
			end();
			return(true);
		}
		return(false);
	}
	
	/**
	 * Builds the intent for the full boarding flow; the other factories differ only in the mode
	 * extra they set.
	 */
	public static
	Intent createIntentForBoarding(Context context)
	{
		Intent	i;
		
		i = new Intent(context, BoardingActivity.class);
		i.putExtra("mode", "boarding");
		return i;
	}

	public static
	Intent createIntentForLogin(Context context)
	{
		Intent	i;
		
		i = new Intent(context, BoardingActivity.class);
		i.putExtra("mode", "login");
		return i;
	}

	public static
	Intent createIntentForUpdateLogin(Context context)
	{
		Intent	i;
		
		i = new Intent(context, BoardingActivity.class);
		i.putExtra("mode", "updatelogin");
		return i;
	}

	public static
	Intent createIntentForUpdateWebSync(Context context)
	{
		Intent	i;
		
		i = new Intent(context, BoardingActivity.class);
		i.putExtra("mode", "updatewebsync");
		return i;
	}

	public static
	Intent createIntentForTutorial(Context context)
	{
		Intent	i;
		
		i = new Intent(context, BoardingActivity.class);
		i.putExtra("mode", "tutorial");
		return i;
	}
	
	/**
	 * Forwards to the three-argument overload with false as the last argument.
	 */
	@Override
	public
	void streamAdded(Stream stream, int resultCode)
	{
		streamAdded(stream, resultCode, false);
	}
	
	
	@Override
	public
	void streamDeleted(Stream stream, int resultCode)
	{
		streamDeleted(stream, resultCode, false);
	}

	

	/**
	 * Maps pager positions to page ids and keeps one fragment per id in fragmentCache, so getItem
	 * returns the same instance whenever the pager asks for that page again.
	 */
	public static
	class BoardingFragmentAdapter
	extends FragmentPagerAdapter
	{
		HashMap<Integer, Fragment>	fragmentCache	= new HashMap<Integer, Fragment>();
		String						mode			= null;
		HashMap<Integer, View>		viewPositions	= new HashMap<Integer, View>();
		FragmentManager fm;
		
		int[] fragments;
		
		public
		BoardingFragmentAdapter(FragmentManager fm, String mode, int[] fragments)
		{
			super(fm);
			this.mode = mode;
			this.fm = fm;
			this.fragments = fragments;
		}
		
		public void setFragments(ViewGroup vg, int[] fragments) {
			this.fragments = fragments;
			notifyDataSetChanged();
		}
		
		@Override public
		int getCount()
		{
			return(fragments.length);
		}
		
		/**
		 * Returns the index of the first page with this id, or POSITION_NONE so the pager removes
		 * a fragment whose id is no longer listed.
		 */
		public int findFragment(int f) {
			for(int i=0;i<fragments.length;i++)
				if(fragments[i] == f)
					return(i);
			return(POSITION_NONE);
		}
		
		/**
		 * Each known page class is located by its id in the current array, so after a list change
		 * each fragment moves to its new index; any other object keeps its place.
		 */
		@Override
		public int getItemPosition(Object object) {
			if(object instanceof BoardingSplashFragment)
				return(findFragment(FRAGMENT_SPLASH));
			if(object instanceof BoardingLoginFragment)
				return(findFragment(FRAGMENT_LOGIN));
			if(object instanceof BoardingStreamsFragment)
				return(findFragment(FRAGMENT_STREAMS));
			if(object instanceof BoardingInfoFragment)
				return(findFragment(FRAGMENT_INFO));
			if(object instanceof BoardingInfoWebFragment)
				return(findFragment(FRAGMENT_INFO_WEB));
	    return POSITION_UNCHANGED;
	}
		
		@Override public
		Fragment getItem(int position)
		{
			// An id with no matching class yields null, and that null is not cached.
			int		fId = fragments[position];
			Fragment	fragment;
			
			if(fragmentCache.containsKey(fId)) {
				fragment = fragmentCache.get(fId);
			}
			else {
				fragment = null;
				if(fId == FRAGMENT_SPLASH) {
					fragment = new BoardingSplashFragment();
				}
				else if(fId == FRAGMENT_LOGIN) {
					fragment = new BoardingLoginFragment();
				}
				else if(fId == FRAGMENT_STREAMS) {
					fragment = new BoardingStreamsFragment();
				}
				else if(fId == FRAGMENT_INFO) {
					fragment = new BoardingInfoFragment();
				}
				else if(fId == FRAGMENT_INFO_WEB) {
					fragment = new BoardingInfoWebFragment();
				}
				if(fragment != null) {
					fragmentCache.put(fId, fragment);
				}
			}
			return(fragment);
		}
	}
}
