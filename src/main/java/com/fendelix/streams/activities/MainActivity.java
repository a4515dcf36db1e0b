/*
 * Runs the app's main screen, which shows the stream list under an overlaying action bar and
 * routes the user to stores, details, settings and help. onCreate counts app starts, may show a
 * storage warning or tutorial, routes the launch intent, builds the action bar, adds a footer and
 * registers Android Beam, then runs delayedOnCreate, which wires list listeners, adds the header
 * spacer and attaches the adapter. onResume applies theme and ad state, then delayedOnResume
 * restores a pending scroll, may start an automatic update and shows start popups. The
 * showedSomePopupOnStart flag is shared across these steps so that most start dialogs do not stack
 * on top of one another. Stream callbacks from the service arrive off the UI thread and are handed
 * to runOnUiThread before touching the adapter.
 */
package com.fendelix.streams.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.Versions;
import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.adapters.MainStreamAdapter;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingService;
import com.fendelix.streams.dialogs.AnimatedSearchInStreamDialog;
import com.fendelix.streams.dialogs.AppRateDialog;
import com.fendelix.streams.dialogs.BrokenDatabaseWarningDialog;
import com.fendelix.streams.dialogs.LessAdsDialog;
import com.fendelix.streams.dialogs.MenuQuickActions;
import com.fendelix.streams.dialogs.ShareDialog;
import com.fendelix.streams.dialogs.UpdateAppDialog;
import com.fendelix.streams.dialogs.UserAccountsLogoutDialog;
import com.fendelix.streams.dialogs.UserAccountsProviderErrorDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreamStore;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.AdUtil;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.ShareUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.util.UserAccountsUtil;
import com.fendelix.streams.widgets.ActionBarSpacer;
import com.fendelix.streams.widgets.MagicActionbarListView;

/**
 * The fendelix main activity.
 */
public class MainActivity extends AbstractBaseActivity {
	/**
	 * Request codes that onActivityResult tells apart; other launches use 100 and get no special
	 * handling there.
	 */
	public static final int ACTIVITY_DETAILS_REQUEST_CODE							= 5;
	public static final int ACTIVITY_PREFERENCES_REQUEST_CODE					= 6;
	public static final int ACTIVITY_SORT_ACTIVITY_REQUEST_CODE		= 7;
	public static final int ACTIVITY_TUTORIAL_ACTIVITY_REQUEST_CODE= 8;
	/**
	 * Message codes the handler below maps to delayedOnCreate and delayedOnResume.
	 */
	public static final int MESSAGE_DELAYED_ONCREATE= 1;
	public static final int MESSAGE_DELAYED_ONRESUME= 2;

	/**
	 * List footer; openCoolSearchInStreamDialog stretches it so the list can scroll a row to the
	 * top, and resets it on dialog dismiss.
	 */
	private LinearLayout bottomView	= null;

	public MainStreamAdapter adapter;
	private MagicActionbarListView streamList;
	/**
	 * Set once any start popup or tutorial is shown; the later popup checks in delayedOnCreate and
	 * delayedOnResume test it so those dialogs do not pile up.
	 */
	private boolean showedSomePopupOnStart= false;
	/**
	 * List position to re-apply once on the next delayedOnResume; set after returning from a
	 * details screen, cleared after use.
	 */
	private Integer scrollTo;
	/**
	 * True only when the activity was created fresh rather than carried over a configuration
	 * change, so the start counter and first-start work run once per real start.
	 */
	private boolean isRestart;
	/**
	 * Theme applied last; -1 makes the first applyTheme refresh the adapter and background unless
	 * getTheme itself returns -1.
	 */
	private int currentTheme= -1;
	private ActionBarSpacer actionBarSpacer= null;
	/**
	 * Counts hidden long presses on the preferences item; reset on every resume.
	 */
	private int settingsLongPressCounter= 0;

	//	runs the delayed parts of onCreate/onResume on request
	Handler handler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches by message code; unknown codes are ignored.
			switch (msg.what) {
				case MESSAGE_DELAYED_ONCREATE:
					delayedOnCreate();
					break;
				case MESSAGE_DELAYED_ONRESUME:
					delayedOnResume();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_ACTIONBAR_OVERLAY, true);
		setContentView(R.layout.activity_main);
		this.connectService();

		// A retained non-configuration instance means the activity is being recreated after a
		// configuration change, which must not count as a new app start.
		if (getLastNonConfigurationInstance() == null) {
			this.isRestart= true;
			getStreamsApplication().getSettings().incrementAppStarts();
		}

		adapter= new MainStreamAdapter(this);

		//	on first start
		if (Settings.getAppStarts() == 1 && isRestart) {
			ServiceApiMisc.firstAppStart(this.getServiceApi());
			//	restore previous purchases
			BillingService billingService= new BillingService();
			billingService.setContext(this);
			billingService.restoreTransactions();
			//	Check for referrer url
			ServiceApiMisc.parseReferrerData(getServiceApi());
		}
		
		// testForFreeMemory returns true when it has shown a storage warning; in that case no
		// tutorial is started and the flag blocks the other start popups.
		if (!this.testForFreeMemory()) {	
			// Fresh installs (tutorial version 0, fewer than 2 starts) get the full boarding flow;
			// older installs with a tutorial version below 4 get the web sync intro instead. Both
			// store 4 so neither shows again.
			if (Settings.getLastTutorialVersion() == 0 && Settings.getAppStarts() < 2) {	//	show tutorial on first start
				this.showedSomePopupOnStart= true;
				startActivityForResult(BoardingActivity.createIntentForBoarding(this), ACTIVITY_TUTORIAL_ACTIVITY_REQUEST_CODE);
				Settings.setLastTutorialVersion(4);
			} else if (Settings.getLastTutorialVersion() < 4) {							//	show tutorial on first start after update WEB SYNC
				this.showedSomePopupOnStart= true;
				startActivityForResult(BoardingActivity.createIntentForUpdateWebSync(this), ACTIVITY_TUTORIAL_ACTIVITY_REQUEST_CODE);
				Settings.setLastTutorialVersion(4);
			}
		} else {
			this.showedSomePopupOnStart= true;
		}

		streamList= (MagicActionbarListView)findViewById(R.id.main_streams_list);

		// The launch intent is handled before the action bar is built, so an open_details intent
		// starts DetailsActivity right away.
		this.handleIntent(getIntent());
		initActionBar((LinearLayout)findViewById(R.id.main_action_bar));
		actionBar.titleImage= R.drawable.fendelix_logo;
		updateActionBars();

		//	views
		bottomView= new LinearLayout(this);
		bottomView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		streamList.addFooterView(bottomView);
		actionBar.registerMagicActionbarListView(streamList);

		//	Android Beam needs API level 14
		if (Settings.firmwareVersion >= 14) {
			initAndroidBeam();
		}
		
		this.delayedOnCreate();
	}
	private void delayedOnCreate() {
		streamList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Last reported scroll state, remembered so onScroll knows whether the list is moving.
			int state= 0;
			@Override
			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the list is scrolling, the service is asked to hold back its work for 500
				// ms on each scroll event, which keeps postponing it until scrolling stops.
				if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					getServiceApi().delayStuff(500);
				}
				if (adapter != null) {
					adapter.onScroll(firstVisibleItem, visibleItemCount);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				adapter.setScrollState(scrollState);
				this.state= scrollState;
			}
		});
		// Only notifies the adapter; returning false leaves the event to the list so scrolling and
		// clicks still work.
		streamList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				adapter.onTouch();
				return false;
			}
		});

		// Header spacer added before setAdapter, which older list views require; it reserves room
		// under the overlaying action bar and shifts every row index by one.
		actionBarSpacer= new ActionBarSpacer(this);
		actionBarSpacer.setLayoutParams(new android.widget.AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		streamList.addHeaderView(actionBarSpacer);
	
		streamList.setAdapter(adapter);

		// The broken database warning gets first claim on the popup slot, then the less-ads offer;
		// each is skipped if an earlier popup already showed.
		if (!this.showedSomePopupOnStart)
			if (BrokenDatabaseWarningDialog.showIfNecessary(this)) {
				this.showedSomePopupOnStart= true;
			}

		if (!this.showedSomePopupOnStart)
			if (LessAdsDialog.shouldShow(this)) {
				this.showedSomePopupOnStart= true;
				(new LessAdsDialog()).show(this, getServiceApi());
			}

		ServiceApiStreamStore.getFeaturedStreams(getActivity(), null, null, null, null, true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new visit starts the hidden three-press count from zero.
		settingsLongPressCounter= 0;
		//	see if the need to commit suicide
		if (!this.isFinishing()) {
			getStreamsApplication().fireSuicide(getActivity());
		}

		this.applyTheme();
		this.getAd();

		this.delayedOnResume();
	}
	private void delayedOnResume() {
		// Nothing runs if the activity is finishing, so no dialog or update is started for a
		// closing screen.
		if (!this.isFinishing()) {
			if (adapter != null) {
				adapter.onResume();
			}

			// Re-applies the position saved in onActivityResult; the offset is 100 density-scaled
			// pixels from the top, so at density 1.5 the row sits 150 px down. Cleared so it only
			// happens once.
			if (scrollTo != null) {
				streamList.setSelectionFromTop(scrollTo, (int)(100.0d * Settings.resDensity));
				scrollTo= null;
			}

			// The flag is cleared first so the auto update is considered at most once per time it
			// is set.
			if (delayedAutoUpdate) {
				delayedAutoUpdate= false;

				long timeSinceLastUpdate= System.currentTimeMillis() - getStreamsApplication().getSettings().getLastStreamsUpdate();
	
				// 960000 ms is 16 minutes. Refresh runs only if the user wants refresh on start
				// for the current connection type and either 16 minutes passed since the last
				// update or this application run has not updated yet; it is posted 300 ms later
				// rather than run inline.
				if (UserPrefs.getRefreshOnStart(MiscUtil.isConnectedToWifi(this)) && (timeSinceLastUpdate > 960000 || !getStreamsApplication().hasUpdated())) {	//	(16 minutes between updates)
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							updateAllStreamsOrShowWarning(true);
						}
					}, 300);
				}
			}

			// App rating, update and provider error dialogs follow; the provider error case logs
			// out and shows its dialog even if another popup already showed, because a failed
			// provider login cannot be left in place.
			if (!this.showedSomePopupOnStart && getStreamsApplication().getSettings().shouldWeShowAppRateDialog()) {
				AppRateDialog appRateDialog= new AppRateDialog(this);
				appRateDialog.show(this);
				this.showedSomePopupOnStart= true;
			}

			if (UserAccountsUtil.isLoggedIn() && UserAccountsUtil.hasProviderError()) {
				// The provider name is read before logout, since logout may clear it.
				String providerName= UserAccountsUtil.getProvider();
				UserAccountsUtil.logout();
				UserAccountsProviderErrorDialog.newInstance(providerName).show(getSupportFragmentManager(), "dialog");
				this.showedSomePopupOnStart= true;
			}

			if (!this.showedSomePopupOnStart && StreamsApplication.newAppVersionAvailable != null) {
				UpdateAppDialog dialog= new UpdateAppDialog(this);
				dialog.show();
				this.showedSomePopupOnStart= true;
			}
				
			ServiceApiAnalytics.googleTrackPage("main");
		}
	}

	@Override
	protected void onPause() {
		// Adapter is released on both pause and stop, and destroyed in onDestroy before the base
		// class tears down.
		if (adapter != null) {
			adapter.onPause();
		}

		super.onPause(false);
	}
  
	@Override
	protected void onStop() {
		if (adapter != null) {
			adapter.onPause();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			adapter.onDestroy();
		}

		super.onDestroy();
	}


	@Override
	protected void applyTheme() {
		// Phones only: the hide preference picks PIN_TOP or NONE for each of the two flag values
		// of setHideMethod, "showalways" disabling the first and only "hidealways" enabling the
		// second.
		if ((!Settings.tablet)) {
			if (!UserPrefs.getHideActionBarSetting().equals("showalways")) {	//	for now, allow overlay only if actionbar is not forced to show always
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_PIN_TOP, false);
			} else {
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_NONE, false);
			}
			if (UserPrefs.getHideActionBarSetting().equals("hidealways")) {
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_PIN_TOP, true);
			} else {
				actionBar.setHideMethod(StreamsActionBar.HIDE_METHOD_NONE, true);
			}
		}
		
		// Adapter and list background are refreshed only when the theme value actually changed,
		// avoiding a full redraw on every resume.
		if (this.currentTheme != UserPrefs.getTheme()) {
			this.currentTheme= UserPrefs.getTheme();
			adapter.onPreferencesChanged();
			UiUtil.setStreamBackground(streamList);
		}
		
		super.applyTheme();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_DETAILS_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A missing streamId falls back to -100000, which getStream is then asked to
				// resolve; a null result skips all scrolling.
				Stream stream= getStreamsApplication().getStream(data.getLongExtra("streamId", -100000), data.getStringExtra("streamType"));

				if (stream != null) {
					// The list only needs repositioning when coming from a widget or when the
					// stream's row is not cached in the adapter.
					if (data.getBooleanExtra("fromWidget", false) || !adapter.hasStreamViewInCache(stream.getIdentifier())) {
						int pos= adapter.getStreamPosInItemList(stream);

						// A negative adapter position means the stream is not in the adapter's
						// items, so its index in the global stream list is used instead.
						if (pos < 0) {
							pos= StreamsApplication.getStreams().getPositionByIdentifier(stream.getIdentifier());
						}
						pos++;	//	account for the header spacer
						streamList.setSelectionFromTop(pos, (int)(100.0d * Settings.resDensity));
						// Kept so delayedOnResume re-applies the same position after the list has
						// been refreshed on resume.
						this.scrollTo= pos;
					}
					
					adapter.scrollToArticle(stream, data.getLongExtra("itemId", -1));
				}
			}
		} else if (requestCode == ACTIVITY_PREFERENCES_REQUEST_CODE) {
			// After preferences, caches are cleared and the adapter and theme re-read so changed
			// settings take effect immediately.
			getStreamsApplication().clearCaches();
			adapter.onPreferencesChanged();
			this.applyTheme();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * On new {@link Intent}
	 * @param intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		this.handleIntent(intent);
	}

	
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
		
		updateActionBars();

  }

  @Override
  public void onLowMemory() {
  }
	
	/**
	 * Routes an incoming intent by action or scheme; returns true only when an open_details intent
	 * found its stream and started DetailsActivity, false in every other case.
	 */
	public boolean handleIntent(Intent intent) {
		if (intent == null) {
			return false;
		}

		// Intents without an action are ignored; every branch below reads the action.
		if (intent.getAction() == null) {
			return false;
		}
		
		String payload;
		
		//	AndroidBeam- Processing intent received from our application...
		if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			// Only the first record of the first NDEF message is read, and its raw bytes are
			// turned into a string for processAndroidBeamMessage.
			NdefMessage msg= (NdefMessage)intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
			payload= new String(msg.getRecords()[0].getPayload());
			if (payload != null) {
				this.processAndroidBeamMessage(payload);
			}
		}
		
		if ("open_details".equals(intent.getAction())) {
			// An unknown stream id or type ends handling with false and nothing opened.
			Stream stream= getStreamsApplication().getStream(intent.getLongExtra("streamId", -1), intent.getStringExtra("streamType"));
			if (stream == null) {
				return false;
			}

			// Unread-only mode is passed to details when read articles are hidden, except for the
			// bookmarks stream.
			this.startActivityForResult(DetailsActivity.createIntent(this, stream, intent.getLongExtra("itemId", -1), intent.getBooleanExtra("fromWidget", false), Settings.hideReadArticles() && !stream.isBookmarks())
							, MainActivity.ACTIVITY_DETAILS_REQUEST_CODE);
			
			return true;
		}
		
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
			String sendMsg= intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
			String sendUrl= intent.getStringExtra(android.content.Intent.EXTRA_TEXT);

			// Some apps put the URL in the subject and text elsewhere; if the text does not start
			// with "http" but the subject does, the subject becomes the URL and the message is
			// dropped.
			if ((sendUrl == null || !sendUrl.startsWith("http")) && sendMsg != null && sendMsg.startsWith("http")) {
				sendUrl= sendMsg;
				sendMsg= null;
			}
			
			// A share dialog opens only when a value starting with "http" was found; otherwise the
			// send intent is silently ignored.
			if (sendUrl != null && sendUrl.startsWith("http")) {
				ShareUtil shareUtil= ShareUtil.getFromExternalUrl(this, sendMsg, sendUrl);
				ShareDialog shareDialog= new ShareDialog(this, shareUtil);
				shareDialog.setTitle(getString(R.string.share_article_dialog_title));
				shareDialog.showSelection();
			}
		}
		
		//	stream addition over "fendelix://streamstore/add?type=stream&id=2131191" URL
		if (intent.getScheme() != null && intent.getScheme().equals("fendelix")) {
			Uri intentUri= intent.getData();
			if (intentUri.getHost().equals("streamstore") && intentUri.getPath().startsWith("/add")) {
				String streamType= intentUri.getQueryParameter("type");
				int streamId= -1;
				String streamName= null;
				// A missing or non-numeric id leaves streamId at -1, which the check below
				// rejects.
				try {
					streamId= Integer.parseInt(intentUri.getQueryParameter("id"));
				} catch (NumberFormatException e) { }
				streamName= intentUri.getQueryParameter("title");
				if (streamName != null) {
					// Titles arrive with "+" for spaces, which are turned back into spaces here.
					streamName= streamName.replace("+", " ");
				}


				if (streamType != null && streamId >= 0) {
					Stream stream;
					// Merged streams get a fresh local id, a title prefixed with "!" (or "-"
					// without a title), and keep the link's id as "shortenedid"; other types use
					// the link's id directly.
					if (streamType.equals("merged")) {
						stream= new Stream(
								getStreamsApplication().getNewStreamId(),
								"merged",
								(streamName!=null ? ("!" + streamName) : "-"));
						stream.set("shortenedid", "" + streamId);
					} else {
						stream= new Stream(
								streamId,
								streamType,
								(streamName!=null ? streamName : "-"));
					}
					
					// Only streams supported for external addition open the preview; others are
					// dropped.
					if (Stream.isSupportedFromExternal(stream.id, stream.type)) {
						this.startActivityForResult(StreamPreviewActivity.createIntent(this, stream), 100);
					}
				}
			}
		}

		if (intent.getAction().startsWith("com.facebook.application.")) {
			String url = intent.getDataString();
			// The reply Message is obtained from a handler created here, so bookmarkUrl's result
			// is handled on this thread: a StreamItem opens in the "saved" stream's details, a
			// String goes to InvisibleProxyActivity.
			Message returnMessage= (new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof StreamItem) {
						Stream stream= StreamsApplication.getStreams().getByType("saved");
						startActivityForResult(DetailsActivity.createIntent(getActivity(), stream, ((StreamItem)msg.obj), false, Settings.hideReadArticles())
										, ACTIVITY_DETAILS_REQUEST_CODE);
					}
					if (msg.obj instanceof String) {
						startActivityForResult(InvisibleProxyActivity.createIntent(MainActivity.this, (String)msg.obj, false), 100);
					}
				}
			}).obtainMessage();

			ServiceApiMisc.bookmarkUrl(getServiceApi(), returnMessage, url);
		}
      
		return false;
	}
	
	/**
	 * Starts a full update when enough free space is reported, returning true only when the update
	 * was actually started.
	 */
	private boolean updateAllStreamsOrShowWarning(boolean first) {
		if (MiscUtil.getFreeSpaceOnSDCard() >= 30) {	//	update all streams
			// Marked as updated before the connectivity check, so hasUpdated no longer triggers a
			// start refresh even when offline.
			getStreamsApplication().setHasUpdated(true);
						
			if (!MiscUtil.isConnectedToInternet(this)) {
				// Offline on the first try: one retry after 1000 ms on the UI thread. Offline
				// again: only the last update time is stored, so the next automatic attempt waits
				// the 16 minutes.
				if (!first) {
					getStreamsApplication().getSettings().setLastStreamsUpdate();
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateAllStreamsOrShowWarning(false);
								}
							});
						}
					}, 1000);
				}

			} else {
				ServiceApiStreams.fullUpdateAllStreams(this.getServiceApi(), StreamUpdater.createDefaultFullUpdate(MiscUtil.isConnectedToWifi(this)), false, null, "app_start");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true after showing a warning for a full, missing or nearly full card (under 35
	 * free), false when storage is fine.
	 */
	private boolean testForFreeMemory() {
		String errorMessage= null;
		getStreamsApplication().updateCardStatus();
		
		if (getStreamsApplication().cardStatus == StreamsApplication.CARD_STATUS_FULL) {
			// The "$1" placeholder in the message is replaced with the cache root path.
			errorMessage= this.getString(R.string.error_sdcard_full).replace("$1", Settings.cachePathRoot);
		} else if (getStreamsApplication().cardStatus != StreamsApplication.CARD_STATUS_OKAY) {
			errorMessage= this.getString(R.string.error_sdcard_missing);
		} else if (getStreamsApplication().cardMbFree < 35) {
			errorMessage= this.getString(R.string.error_sdcard_nearly_full).replace("$1", Settings.cachePathRoot);
		}
			
		if (errorMessage != null) {
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			// The dialog is only cancelable when the card is still usable; if it is not, closing
			// finishes the activity.
			builder.setMessage(errorMessage)
				.setCancelable(getStreamsApplication().isSdCardUseable())
				.setTitle(R.string.error_title_warning)
				.setPositiveButton(R.string.error_button_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (!getStreamsApplication().isSdCardUseable()) {
							MainActivity.this.finish();
						} else {
							dialog.cancel();
						}
					}
				});
			AlertDialog alert= builder.create();
			alert.show();
			// Every shown storage warning also sends a report with the card status and message.
			StreamsApplication.sendCrashReportToFendelix("card issue", "card status: " + getStreamsApplication().cardStatus + "\n\nError message: " + errorMessage, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Shows, hides or collapses the ad area inside main_adbar_wrapper; the ad view, when present,
	 * is always child index 2 of that wrapper.
	 */
	private void getAd() {
		RelativeLayout adWrapper= (RelativeLayout)this.findViewById(R.id.main_adbar_wrapper);
		
		boolean useAd= false;
		if (useAd) {
			boolean isStatic= System.currentTimeMillis() - Settings.getFirstAppStartTimestamp() < 432000000 && System.currentTimeMillis() % 5 == 0 || System.currentTimeMillis() % 40 == 0;
			
			//	Get reference to ads (if there)
			AdView adView= null;
			ImageView staticBanner= (ImageView)this.findViewById(R.id.main_adview_fallback);

			if (adWrapper.getChildCount() < 3 && !isStatic) {
				adWrapper.getLayoutParams().height= RelativeLayout.LayoutParams.WRAP_CONTENT;
				adView= AdUtil.createAdView(this, (ImageView)this.findViewById(R.id.main_adview_fallback));
				if (adView != null) {
					adWrapper.addView(adView, 2);
					AdUtil.requestAd(adView);
				}
			}
				
			boolean needsRequest= false;
			if (adView == null && adWrapper.getChildCount() == 3) {
				adView= (AdView)adWrapper.getChildAt(2);
			}

			if (isStatic && staticBanner != null) {
				if (adView != null) {
					adView.setVisibility(View.GONE);
				}
				staticBanner.setVisibility(View.VISIBLE);
				AdUtil.showStaticBanner(this, staticBanner);
			} else {
				if (adView.getVisibility() != View.VISIBLE) {
					needsRequest= true;
				}
				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
				}
				if (staticBanner != null) {
					staticBanner.setVisibility(View.GONE);
				}
				if (needsRequest) {
					AdUtil.requestAd(adView);
				}
			}

			TextView text= (TextView)findViewById(R.id.main_adview_text);
			text.setText(this.getString(R.string.loading_ad) + "\n" + this.getString(R.string.loading_ad_remove));
		}

		// Without ads, any ad view at index 2 is removed and the wrapper is collapsed to zero
		// height.
		if (!useAd) {
			if (adWrapper.getChildCount() > 2) {
				adWrapper.removeViewAt(2);
			}
			adWrapper.getLayoutParams().height= 0;
		}
	}
	
	
	
	//******************************************************************************
	// callbacks
	//******************************************************************************
	
	/**
	 * Called when a new stream was added.
	 */
	@Override
	public void streamAdded(final Stream stream, int responseCode) {
		// Callbacks may arrive on a service thread; UI work is posted with runOnUiThread.
		super.streamAdded(stream, responseCode, true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both the global progress indicator (null key) and the one for this stream are
				// hidden.
				hideProgress(null);
				hideProgress(stream.getIdentifier());
				// The list is refreshed only on tablets or when this activity is on top; otherwise
				// it is left for the next resume.
				if (Settings.tablet || getStreamsApplication().isActivityOnTop(getActivity())) {
					adapter.update();
				}
			}
		});
	}
	
	@Override
	public void streamDeleted(final Stream stream, int responseCode) {
		super.streamDeleted(stream, responseCode);
		
		// A null stream skips UI work, since the stream's identifier is needed to clear its
		// progress.
		if (stream != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgress(stream.getIdentifier());
					if (Settings.tablet || getStreamsApplication().isActivityOnTop(getActivity())) {
						adapter.onStreamDeleted(stream);
					}
				}
			});
		}
	}
	
	@Override
	public void streamsSorted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress(null);
				// Sorting and other modifications both force a full adapter update with the true
				// flag.
				adapter.update(true);
			}
		});
	}
	
	@Override
	public void streamsModified() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress(null);
				adapter.update(true);
			}
		});
	}

	
	@Override
	public void purchaseStateChanged(String productId, BillingConsts.PurchaseState purchaseState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A purchase may change ad state, so the ad area is re-evaluated on the UI thread.
				getAd();
			}
		});
	}
	
	/**
	 * Scrolls the tapped row up under the action bar, then shows the animated search dialog over
	 * it once scrolling ends.
	 */
	public void openCoolSearchInStreamDialog(final Stream stream, final View view) {
		//	scroll the list down by exactly the height of the actionbar + the preference row which shows the coolVerticalTextbox
		//	this resides at "pos" + actionbarheight + prefheight ("smoothScroll" ends here...)
		//	then show the dialog

		bottomView.getLayoutParams().height= Math.max(Settings.resX, Settings.resY);
		adapter.notifyDataSetChanged();

		int[] elementPos= new int[2];
		view.getLocationInWindow(elementPos);

		int[] listPos= new int[2];
		streamList.getLocationInWindow(listPos);

		//	CHECK FOR HEADER SPACER
		int spacerHeight= 0;
		if (actionBarSpacer != null) {
			spacerHeight= StreamsActionBar.getBarHeight();
		}

		//	final "pos"
		final int pos= listPos[1] + spacerHeight;
		final int offset= elementPos[1] - listPos[1] - spacerHeight;
		
		// Scroll duration grows with distance: 300 px at density 2.0 gives 300 * 1.5 / 2.0 = 225
		// ms.
		final int delay= (int)((double)offset * 1.5 / Settings.resDensity);

		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// smoothScrollBy needs API level 8; older systems jump straight to the row
				// instead.
				if (Settings.firmwareVersion >= 8) {
					streamList.smoothScrollBy(offset, delay);
				} else {
					streamList.setSelection(streamList.getPositionForView(view));
				}
			}
		}, 10);

		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				//	show dialog
	      AnimatedSearchInStreamDialog searchInStreamDialog= new AnimatedSearchInStreamDialog(MainActivity.this.getActivity());
				// On dismiss the footer goes back to wrap_content, undoing the stretch.
				searchInStreamDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.bottomView.getLayoutParams().height= LinearLayout.LayoutParams.WRAP_CONTENT;
				}
			});
			// Posted at delay + 10 ms so the dialog appears after the 10 ms scroll start plus its
			// duration.
			searchInStreamDialog.show(MainActivity.this.getActivity(), view, stream, pos-1, true);
			}
		}, delay + 10);
	}


	@Override
	public void onPrepareActionBar() {
		// The bar is rebuilt from scratch each time, so labels that depend on state, such as
		// hide/show read and login/logout, stay current.
		actionBar.clear();

		boolean showTitle= false;
		// Titles show on tablets, or when the width in density units exceeds 390 and also exceeds
		// the two short labels' length times 10 plus 300; labels of 4 and 3 chars need more than
		// 370.
		if (Settings.tablet || Settings.lightTablet || (MiscUtil.getResolutionX(this) / Settings.resDensity > 390 && ((this.getString(R.string.main_menu_edit_short).length() + this.getString(R.string.main_menu_add_stream_short).length()) * 10 + 300) < MiscUtil.getResolutionX(this) / Settings.resDensity)) {
			showTitle= true;
		}
		
		//	streamstore
		StreamsActionItem addStreamAction= new StreamsActionItem(4, this.getString(R.string.main_menu_add_stream), R.drawable.ic_add, true, true, showTitle)
		.setSection(this.getString(R.string.main_menu_section_manage));
		addStreamAction.resize= 1.0;
		addStreamAction.barTitle= this.getString(R.string.main_menu_add_stream_short);
		actionBar.add(addStreamAction);
		
		//	mix/edit streams
		StreamsActionItem mixAction= new StreamsActionItem(5, this.getString(R.string.main_menu_edit), R.drawable.ic_mix, true, true, showTitle)
		.setSection(this.getString(R.string.main_menu_section_manage));
		mixAction.barTitle= this.getString(R.string.main_menu_edit_short);
		actionBar.add(mixAction);
		
		//	search
		StreamsActionItem searchAction= new StreamsActionItem(1, this.getString(R.string.main_menu_search), R.drawable.ic_search_white, (!Settings.tablet), (Settings.tablet), false)
		.setSection(this.getString(R.string.main_menu_section_manage));			
		searchAction.resize= 0.80;
		searchAction.barTitle= this.getString(R.string.main_menu_search);
		if (Settings.tablet) {
			searchAction.actionView= getLayoutInflater().inflate(R.layout.actionbar_search, null, false);
		}
		actionBar.add(searchAction);
		
		//	preferences
		StreamsActionItem preferencesAction= new StreamsActionItem(2, this.getString(R.string.main_menu_settings), R.drawable.ic_preferences, true, false, false)
		.setSection(this.getString(R.string.main_menu_section_settings));			
		preferencesAction.resize= 0.85;
		// Long press on preferences reports id 34, which onActionItemPressed counts towards the
		// hidden settings screen.
		preferencesAction.longPressId= 34;
		preferencesAction.invisibleLongPress= true;
		actionBar.add(preferencesAction);
		
		if (UserAccountsUtil.isLoggedIn()) {
			//	logout
			StreamsActionItem logoutAction= new StreamsActionItem(31, this.getString(R.string.main_menu_logout), R.drawable.ic_login, true, false, false)
			.setSection(this.getString(R.string.main_menu_section_more));			
			actionBar.add(logoutAction);
		} else {
			//	login
			StreamsActionItem loginAction= new StreamsActionItem(30, this.getString(R.string.main_menu_login), R.drawable.ic_login, true, false, false)
			.setSection(this.getString(R.string.main_menu_section_more));
			actionBar.add(loginAction);
		}

		//	refresh
		StreamsActionItem refreshAction= new StreamsActionItem(6, this.getString(R.string.main_menu_refresh), R.drawable.ic_refresh, false, true, false);
		// Long press on refresh reports id 32, which opens the refresh options.
		refreshAction.longPressId= 32;
		actionBar.add(refreshAction);

		//	unread only
		StreamsActionItem unreadAction= new StreamsActionItem(7
				, Settings.hideReadArticles() ? this.getString(R.string.main_menu_show_all) : this.getString(R.string.main_menu_hide_read)
				, R.drawable.ic_menu_view, true, false, false)
		.setSection(this.getString(R.string.main_menu_section_settings));
		actionBar.add(unreadAction);
		
		//	hot items
		StreamsActionItem tellAction= new StreamsActionItem(23, this.getString(R.string.heart_tell_friends), R.drawable.ic_share, true, false, false)
		.setSection(this.getString(R.string.main_menu_section_more));
		actionBar.add(tellAction);
		
		//	"rate us" is only shown where linking to the market is allowed
		if (Settings.allowLinkToMarket()) {
			StreamsActionItem rateAction= new StreamsActionItem(22, this.getString(R.string.heart_rate_app), R.drawable.ic_star, true, false, false)
			.setSection(this.getString(R.string.main_menu_section_more));
			actionBar.add(rateAction);
		}
		
		StreamsActionItem feedbackAction= new StreamsActionItem(24, this.getString(R.string.heart_feedback), R.drawable.ic_mail, false, false, false)
		.setSection(this.getString(R.string.main_menu_help));
		actionBar.add(feedbackAction);

		StreamsActionItem tutorialAction= new StreamsActionItem(20, this.getString(R.string.heart_show_tutorial), R.drawable.info, false, false, false)
		.setSection(this.getString(R.string.main_menu_help));
		actionBar.add(tutorialAction);

		StreamsActionItem faqAction= new StreamsActionItem(21, this.getString(R.string.heart_faq), R.drawable.info, false, false, false)
		.setSection(this.getString(R.string.main_menu_help));
		actionBar.add(faqAction);

		StreamsActionItem helpAction= new StreamsActionItem(25, this.getString(R.string.main_menu_help), R.drawable.info, true, false, false)
		.setSection(this.getString(R.string.main_menu_section_more));
		actionBar.add(helpAction);

		//	menu
		StreamsActionItem hiddenMenuButton= new StreamsActionItem(8, "", R.drawable.ic_menu_bars2_slim, false, true, false);
		hiddenMenuButton.slim= true;
		actionBar.add(hiddenMenuButton);

		// Item 40 opens NewStoreActivity and is added only when test features are on.
		if (Settings.isTestFeatures()) {
			//	streamstore
			StreamsActionItem addStreamActionTest= new StreamsActionItem(40, "new StreamStore", R.drawable.ic_add, true, false, showTitle)
			.setSection(this.getString(R.string.main_menu_section_manage));
			addStreamActionTest.resize= 1.0;
			addStreamActionTest.barTitle= this.getString(R.string.main_menu_add_stream_short);
			actionBar.add(addStreamActionTest);
		}
	}

	/**
	 * Returns true for home and ids 1-7, 20-24 and 40; ids 8, 25, 30, 31, 34 and unknown ids end
	 * in the last branch and return false.
	 */
	@Override
	public boolean onActionItemPressed(int itemId) {
		if (itemId == android.R.id.home) {
			if (Settings.firmwareVersion >= 8) {
				streamList.smoothScrollToPosition(0);
			} else {
				streamList.setSelection(0);
			}
		} else if (itemId == 4) {	//	add stream
	  	SpingServer.streamStoreOpen(getServiceApi(), "menu");
			startActivityForResult(StoreActivity.createIntent(this), 100);
			setPendingInAnimation(StoreActivity.inAnimation);
		} else if (itemId == 40) {	//	add stream (new store)
	  	SpingServer.streamStoreOpen(getServiceApi(), "menu");
			startActivityForResult(NewStoreActivity.createIntent(this), 100);
			setPendingInAnimation(StoreActivity.inAnimation);
		} else if (itemId == 1) {	//	search
			startActivityForResult(StoreActivity.createIntentForSearch(this), 100);
		} else if (itemId == 2) {	//	preferences
			ServiceApiAnalytics.googleTrackPage("preferences");
			startActivityForResult(PreferencesActivity.createIntent(this), ACTIVITY_PREFERENCES_REQUEST_CODE);
		} else if (itemId == 6) {	//	refresh
			ServiceApiStreams.fullUpdateAllStreams(this.getServiceApi(), StreamUpdater.createDefaultFullUpdate(MiscUtil.isConnectedToWifi(this)), false, null, "refresh_button");
			UserAccountsUtil.eventPleaseSyncWithServer(true);
		} else if (itemId == 32) {	//	refresh long press
			startActivityForResult(RefreshOptionsActivity.createIntentRefresh(this), 100);
		} else if (itemId == 5) {	//	mix/edit streams
			startActivityForResult(StreamStudioActivity.createIntentSort(this, null), ACTIVITY_SORT_ACTIVITY_REQUEST_CODE);
			setPendingInAnimation(StreamStudioActivity.inAnimation);
		} else if (itemId == 7) {	//	hide/show read articles
			Settings.setHideReadArticles(!Settings.hideReadArticles());
			ServiceApiAnalytics.googleTrackEvent("Main", "menu", "hide/unhide read articles", 1);
			getStreamsApplication().fireStreamCallbacks(StreamsApplication.EVENT_STREAM_CONFIG_CHANGE);
		} else {
			if (itemId == 8) {	//	menu
				View menuView= actionBar.getView(8);
				// The bar is rebuilt before the menu opens so the quick actions list current
				// labels.
				this.onPrepareActionBar();
				MenuQuickActions menuActions= new MenuQuickActions(this);
				menuActions.show(this, menuView, actionBar, null);
			}
			if (itemId == 20) {	//	tutorial
				startActivityForResult(BoardingActivity.createIntentForTutorial(this), 100);
			} else if (itemId == 21) {	//	faq
				ServiceApiAnalytics.googleTrackPage("faq");
				Intent faqIntent= new Intent(Intent.ACTION_VIEW, Uri.parse(URLBuilder.faqURL()));
				startActivity(faqIntent);
			} else if (itemId == 22) {	//	rate
				// Marked as rated before opening the store; a failed launch is swallowed and the
				// mark stays.
				Settings.setValue("userRatedForApp", true);
				Intent intent= Settings.getOpenMarketIntent();
				try {
					this.startActivityForResult(intent, 100);
				} catch (Exception e) { }
			} else if (itemId == 23) {	//	share app
				ShareUtil shareUtil= new ShareUtil(MainActivity.this, ShareUtil.SHARE_TYPE_APP);
				shareUtil.setTextTitle(this.getString(R.string.share_app_title));
				shareUtil.setSubject(this.getString(R.string.share_app_title));
				shareUtil.setLongUrl(URLBuilder.appShareURL());
				shareUtil.setSocialStreams(StreamsApplication.getStreamList());	//	for now, share everything
				ShareDialog shareDialog= new ShareDialog(this, shareUtil);
				shareDialog.setTitle(this.getString(R.string.share_app_dialog_title));
				shareDialog.showSelection();
			} else if (itemId == 24) {	//	feedback
				Intent intent= new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("plain/text");
				String address= "android-feedback@mail.example";
				// The build's feedbackMail wins; otherwise the special device type picks the
				// address, falling back to the default one.
				if (Versions.feedbackMail != null) {
					address= Versions.feedbackMail;
				} else if (Settings.specialDevice == Settings.DEVICE_NOOK) {
					address= "nook-feedback@mail.example";
				} else if (Settings.specialDevice == Settings.DEVICE_AMAZON) {
					address= "kindle-feedback@mail.example";
				} else if (Settings.specialDevice == Settings.DEVICE_BLACKBERRY) {
					address= "playbook-feedback@mail.example";
				}
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I've got some feedback");

				try {
					startActivityForResult(intent, 100);
				} catch (Exception e) { }
			} else {
				if (itemId == 25) {	//	help
					View menuView= actionBar.getView(8);
					this.onPrepareActionBar();
					MenuQuickActions menuActions= new MenuQuickActions(this);
					menuActions.show(this, menuView, actionBar, this.getString(R.string.main_menu_help));
				}
				if (itemId == 30) {	//	login
					this.startActivityForResult(BoardingActivity.createIntentForLogin(this), 100);
				}
				if (itemId == 31) {	//	logout
					UserAccountsLogoutDialog.newInstance().show(getSupportFragmentManager(), "dialog");
				}
				if (itemId == 34) {	//	preferences long press
					settingsLongPressCounter++;
					// The third long press since the last resume opens TPTPreferencesActivity and
					// restarts the count.
					if (settingsLongPressCounter > 2) {
						settingsLongPressCounter= 0;
						this.startActivityForResult(TPTPreferencesActivity.createIntent(this, true), 100);
					}
				}
				return false;
			}
		}

		return true;
	}

	
	

	//----------------------------
	//	Android Beam
	//----------------------------
	@TargetApi(14)
	private void initAndroidBeam() {
		// The Beam message is built when a push happens, from the streams as they are then.
		NfcAdapter.CreateNdefMessageCallback ndefMessageCallback= new NfcAdapter.CreateNdefMessageCallback() {
			@Override
			public NdefMessage createNdefMessage(NfcEvent event) {
				return createAndroidBeamNdefMessage(event, getAndroidBeamMessageStreams(StreamsApplication.getStreams()));
			}
		};
		// Register NDEF message callback
		final NfcAdapter nfcAdapter= NfcAdapter.getDefaultAdapter(this);
		// Devices without NFC have no default adapter, so the callback is not registered there.
		if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessageCallback(ndefMessageCallback, this);
		}
	}
}
