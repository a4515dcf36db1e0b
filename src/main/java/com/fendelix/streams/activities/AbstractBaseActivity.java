/*
 * Common base of the app's activities. onCreate sets the window up for one of the layout
 * constants. The activity then registers with StreamsApplication after onPostCreate and again on
 * every resume, and unregisters on pause or destroy. Static counters spanning all activities
 * detect the app coming to the foreground, and the first resume after that sends a startup or
 * wakeup sping. Stream events arrive on service threads, are moved to the UI thread and passed on
 * to the registered fragments. The class also owns one keyed progress dialog, error toasts, a sync
 * status strip and the Android Beam message format.
 */
package com.fendelix.streams.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.fragments.AbstractBaseFragment;
import com.fendelix.streams.model.NotificationBarStatus;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;
import com.fendelix.streams.util.MiscUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of every fendelix activity. It sets up the window for the requested layout, keeps the
 * activity registered with StreamsApplication so stream events reach it, forwards those events to
 * the registered fragments, and holds the shared action bar, progress and error handling.
 */
public abstract class AbstractBaseActivity extends FragmentActivity
{

	/** full screen activity with its own action bar */
	public static final int ACTIVITY_LAYOUT_DEFAULT = 0;
	/** small floating dialog */
	public static final int ACTIVITY_LAYOUT_POPUP = 1;
	/** big floating dialog on tablets, full screen on phones */
	public static final int ACTIVITY_LAYOUT_LARGE_POPUP = 2;
	/** full screen activity without any action bar */
	public static final int ACTIVITY_LAYOUT_NO_ACTIONBAR = 3;
	/** the window is left exactly as the manifest theme makes it */
	public static final int ACTIVITY_LAYOUT_NONE = 4;
	/** full screen activity whose action bar lies over the content */
	public static final int ACTIVITY_LAYOUT_ACTIONBAR_OVERLAY = 5;

	/** Subclasses may declare their own; -2 means "default animation". */
	protected static int inAnimation = -2;
	protected static int outAnimation = -2;

	/**
	 * A result for this request code does not count as a return to the foreground, so no wakeup
	 * sping is sent for it. Static because the activity that sets it (InvisibleProxyActivity) is
	 * not the one that receives the result.
	 */
	protected static int spingIgnoreRequestCode = -1;

	/** Number of started activities; 0 means the app is in the background. */
	private static int startedActivities = 0;
	/** The last stop was a recreation for a configuration change, not a trip to the background. */
	private static boolean changingConfigurations = false;
	/**
	 * Static, so the startup sping goes out once per process; every later return to the foreground
	 * sends a wakeup instead.
	 */
	private static boolean startupSpingSent = false;

	/**
	 * Stays null until initActionBar; updateActionBars does nothing until then.
	 */
	protected StreamsActionBar actionBar = null;
	protected int activityLayout = ACTIVITY_LAYOUT_DEFAULT;
	/** Set before onCreate to hide the action bar given to initActionBar. */
	protected boolean showActionBar = true;
	/** While set, the search key does nothing. */
	protected boolean searchDisabled = false;
	/** Set when the app comes to the foreground; the subclass decides whether to refresh. */
	protected boolean delayedAutoUpdate = false;
	/** Fragments currently registered with this activity; they get the stream events. */
	protected Map<AbstractBaseFragment, Boolean> fragments = new WeakHashMap<AbstractBaseFragment, Boolean>();

	/**
	 * Set in onStart and consumed in the following onResume.
	 */
	private boolean cameToForeground = false;
	/**
	 * onActivityResult runs before onResume, so this flag set there suppresses the wakeup of the
	 * resume that follows.
	 */
	private boolean skipWakeupSping = false;

	private ProgressDialog progressDialog = null;
	/**
	 * Keys of the callers that currently want the progress dialog; the dialog stays up while this
	 * set is not empty.
	 */
	private Set<String> progressKeys = new HashSet<String>();
	/** The strip updateNotificationBar shows; made on first use. */
	private TextView notificationBar = null;

	//******************************************************************************
	// lifecycle
	//******************************************************************************

	/**
	 * Sets theme and window decoration for the layout and registers with the application. The
	 * flag is passed by every subclass, false only by the web and article viewers; nothing here
	 * depends on it.
	 */
	protected void onCreate(Bundle savedInstanceState, int activityLayout, boolean flag)
	{
		// Stored before super.onCreate so the subclass and onPostCreate can read it.
		this.activityLayout = activityLayout;

		// Popups float; a large popup only does so on tablets and fills the screen on phones.
		boolean floating = activityLayout == ACTIVITY_LAYOUT_POPUP || (activityLayout == ACTIVITY_LAYOUT_LARGE_POPUP && Settings.tablet);
		// The theme and window features must be set before super.onCreate and before any content
		// view, or they do not apply.
		if (floating)
		{
			setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
		}
		// Every layout but NONE draws its own action bar, if any.
		if (activityLayout != ACTIVITY_LAYOUT_NONE)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);

		// Crashes are logged under the CRASH tag, then passed on to the handler installed before.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check stops every newly created activity from wrapping the handler a
		// second time.
		if (handler != null && !(handler instanceof ExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(handler));
		}
	}

	/**
	 * The activity registers for stream events once the subclass's onCreate has set it up; events
	 * come in on the service's thread and would otherwise find its fields unset.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getStreamsApplication().registerActivity(this);
		// A floating window wraps its content once the content is set, so the size goes here.
		if (activityLayout == ACTIVITY_LAYOUT_LARGE_POPUP && Settings.tablet)
		{
			// 80% of the screen in each direction, e.g. 1280 x 800 gives a 1024 x 640 window.
			getWindow().setLayout((int)(Settings.resX * 0.8), (int)(Settings.resY * 0.8));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// When A starts B, B's onStart runs before A's onStop, so the count goes 1, 2, 1 and never
		// hits 0; only a start from the background sees 0. After a rotation the count is 0 too,
		// but the flag left by the old instance's onStop holds the foreground event back.
		if (startedActivities == 0 && !changingConfigurations)
		{
			cameToForeground = true;
		}
		// The flag covers only the next start.
		changingConfigurations = false;
		startedActivities++;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Keeps the counter from going below zero.
		if (startedActivities > 0)
		{
			startedActivities--;
		}
		// Left for the next onStart, which may be the recreated instance of this activity.
		changingConfigurations = isChangingConfigurations();
	}

	@Override
	protected void onResume()
	{
		onResume(true);
	}

	/**
	 * With applyNotificationBar false the subclass handles the fullscreen flag itself.
	 */
	protected void onResume(boolean applyNotificationBar)
	{
		super.onResume();
		// Registered again on every resume because onPause may have unregistered it.
		getStreamsApplication().registerActivity(this);

		if (cameToForeground)
		{
			cameToForeground = false;
			// Only the first foreground of the process sends startup; later ones send wakeup
			// unless an ignored activity result came in.
			if (!startupSpingSent)
			{
				startupSpingSent = true;
				SpingServer.startup(getServiceApi());
				delayedAutoUpdate = true;
			}
			else if (!skipWakeupSping)
			{
				SpingServer.wakeup(getServiceApi());
				delayedAutoUpdate = true;
			}
		}
		// Cleared on every resume so the skip applies to one return only.
		skipWakeupSping = false;

		if (applyNotificationBar)
		{
			// The status bar setting can change while the activity is in the background, so it is
			// applied again here.
			applyNotificationBarSetting();
		}
		// Runs on every resume, so theme changes made elsewhere show when the user comes back.
		applyTheme();
	}

	@Override
	protected void onPause()
	{
		onPause(true);
	}

	/**
	 * With unregister false the activity only stops being the top one and keeps receiving stream
	 * events while in the background.
	 */
	protected void onPause(boolean unregister)
	{
		super.onPause();
		if (unregister)
		{
			getStreamsApplication().unregisterActivity(this);
		}
		else
		{
			getStreamsApplication().activityInvisible(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissed so the dialog does not outlive the activity's window.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Also unregisters an activity that onPause(false) left registered.
		getStreamsApplication().unregisterActivity(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		onConfigurationChanged(newConfig, true);
	}

	public void onConfigurationChanged(Configuration newConfig, boolean applyNotificationBar)
	{
		super.onConfigurationChanged(newConfig);
		if (applyNotificationBar)
		{
			applyNotificationBarSetting();
		}
	}

	/**
	 * Request 1005 returns from the status editor (SimpleTextEditActivity) opened by the social
	 * providers and ShareUtil; the text is posted through the stream's provider. Requests 1004
	 * (Instapaper) and 1006 (Read It Later) return from ReadLaterLoginActivity after a login, with
	 * the url and title ShareUtil passed in; the article is then sent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == spingIgnoreRequestCode)
		{
			// One-shot: the code is reset so a later result with the same code causes a wakeup
			// again.
			spingIgnoreRequestCode = -1;
			skipWakeupSping = true;
		}

		// The extras stream, newText, url, streamItem and type are read here; a missing type
		// arrives as -1.
		if (requestCode == 1005 && resultCode == RESULT_OK && data != null)
		{
			Stream stream = (Stream) data.getSerializableExtra("stream");
			if (stream != null)
			{
				SocialProvider provider = Providers.getSocialProvider(stream.type);
				if (provider != null)
				{
					provider.UIpostStatusUpdate(this, stream, data.getStringExtra("newText"), data.getStringExtra("url"),
							(StreamItem) data.getSerializableExtra("streamItem"), data.getIntExtra("type", -1));
				}
			}
		}
		// Without a url there is nothing to send, so the result is ignored.
		if ((requestCode == 1004 || requestCode == 1006) && resultCode == RESULT_OK && data != null && data.getStringExtra("url") != null)
		{
			if (requestCode == 1004)
			{
				Instapaper.UIsendUrl(this, data.getStringExtra("url"), data.getStringExtra("title"));
			}
			else
			{
				ReadItLater.UIsendUrl(this, data.getStringExtra("url"), data.getStringExtra("title"));
			}
		}
		// The base class still gets every result, so fragments can handle their own codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Going through end() applies the out animation that a plain finish would skip.
		end();
	}

	@Override
	public boolean onSearchRequested()
	{
		if (searchDisabled)
		{
			return false;
		}
		return super.onSearchRequested();
	}

	/**
	 * "hidealways" hides the status bar, "hidelandscape" hides it in landscape only.
	 */
	private void applyNotificationBarSetting()
	{
		String setting = UserPrefs.getHideNotificationBarSetting();
		// In landscape "hidelandscape" hides the bar; turning back to portrait shows it again
		// through onConfigurationChanged.
		if (setting.equals("hidealways") || (setting.equals("hidelandscape") && MiscUtil.isLandscape(this)))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	//******************************************************************************
	// access
	//******************************************************************************

	public AbstractBaseActivity getActivity()
	{
		return this;
	}

	public StreamsApplication getStreamsApplication()
	{
		return (StreamsApplication) getApplication();
	}

	public ServiceApi getServiceApi()
	{
		return getStreamsApplication().getServiceApi();
	}

	/**
	 * Starts the StreamsService if it is not running yet, otherwise wakes its main thread.
	 */
	public void connectService()
	{
		getServiceApi().wakeup();
	}

	//******************************************************************************
	// action bar
	//******************************************************************************

	public void initActionBar(LinearLayout bar)
	{
		// The bar view is always kept; showActionBar only decides whether it is visible.
		actionBar = new StreamsActionBar(this, bar, false);
		if (!showActionBar)
		{
			bar.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets the subclass refill the items, then redraws the bar.
	 */
	public void updateActionBars()
	{
		if (actionBar != null)
		{
			onPrepareActionBar();
			actionBar.renderActionBar(this);
		}
	}

	public StreamsActionBar getStreamsActionBar()
	{
		return actionBar;
	}

	/** Fills actionBar with the current items. */
	public void onPrepareActionBar()
	{
	}

	/**
	 * The back button of the bar reports android.R.id.home and ends the activity unless a
	 * subclass handles it.
	 */
	public boolean onActionItemPressed(int id)
	{
		if (id == android.R.id.home)
		{
			end();
			return true;
		}
		return false;
	}

	/**
	 * Called on every resume; subclasses recolour their views and call super, which passes the
	 * call on to the fragments.
	 */
	protected void applyTheme()
	{
		// A copy of the keys is iterated, so fragments that register or unregister from a callback
		// do not disturb the loop over the weak map.
		for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
		{
			f.applyTheme();
		}
	}

	//******************************************************************************
	// navigation
	//******************************************************************************

	public void end()
	{
		finish();
		// The transition must be set right after finish, so it applies to this activity's exit.
		setPendingOutAnimation(outAnimation);
	}

	/**
	 * Called by StreamsApplication.fireSuicide: every activity but the survivor finishes.
	 * 
	 * @return true if this activity finished
	 */
	public boolean suicide(AbstractBaseActivity survive)
	{
		// Finishes every activity except the one passed in; with null, all finish.
		if (this == survive)
		{
			return false;
		}
		finish();
		return true;
	}

	/** Animation for the activity just started; -2 keeps the default. */
	public void setPendingInAnimation(int animation)
	{
		if (animation != -2)
		{
			// R.anim.nothing keeps the activity underneath still while the new one animates.
			overridePendingTransition(animation, R.anim.nothing);
		}
	}

	/** Animation for the activity just finished; -2 keeps the default. */
	public void setPendingOutAnimation(int animation)
	{
		if (animation != -2)
		{
			overridePendingTransition(R.anim.nothing, animation);
		}
	}

	public void replaceFragment(Fragment fragment, int containerId)
	{
		// commit() is asynchronous; the fragment is attached later on the UI thread.
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	public void registerFragment(AbstractBaseFragment fragment)
	{
		fragments.put(fragment, true);
	}

	public void unregisterFragment(AbstractBaseFragment fragment)
	{
		fragments.remove(fragment);
	}

	//******************************************************************************
	// progress and errors
	//******************************************************************************

	/**
	 * One dialog serves every key; it stays up until all keys shown are hidden again. The text of
	 * the latest call is displayed.
	 */
	public void showProgress(String text, String key, boolean horizontal)
	{
		showProgress(text, key, horizontal, false);
	}

	public void showProgress(String text, String key, boolean horizontal, boolean cancelable)
	{
		// Style and cancelability are only applied when the dialog is created, so the first
		// caller's choices hold until every key is hidden; later calls only change the text.
		progressKeys.add(key);
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling drops every key, so the next showProgress builds a fresh dialog
					// and hideProgress returns false for the old keys.
					progressKeys.clear();
					progressDialog = null;
				}
			});
		}
		progressDialog.setMessage(text);
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	/**
	 * A null key hides every progress.
	 * 
	 * @return true if a progress for that key was showing
	 */
	public boolean hideProgress(String key)
	{
		boolean wasShown;
		if (key == null)
		{
			// True if any key was pending.
			wasShown = !progressKeys.isEmpty();
			progressKeys.clear();
		}
		else
		{
			// A key that was never shown returns false and changes nothing.
			wasShown = progressKeys.remove(key);
		}
		// The dialog goes away only when the last key is gone: shown for "a" and "b", hiding "a"
		// keeps it up and hiding "b" dismisses it.
		if (progressKeys.isEmpty() && progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		return wasShown;
	}

	public void showErrorMessage(int resultCode, boolean needsInternet)
	{
		showErrorMessage(MiscUtil.getErrorMessageByResultCode(this, resultCode, needsInternet));
	}

	public void showErrorMessage(final String message)
	{
		// Safe to call from any thread; the toast is always shown on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(AbstractBaseActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	//******************************************************************************
	// stream events from StreamsApplication (called on service threads)
	//******************************************************************************

	public void streamAdded(Stream stream, int resultCode)
	{
		streamAdded(stream, resultCode, true);
	}

	/**
	 * Passes the event to the fragments; with showMessage set, the top activity also reports a
	 * failure.
	 */
	public void streamAdded(final Stream stream, final int resultCode, final boolean showMessage)
	{
		// Events come from service threads, so fragments are called on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
				{
					f.streamAdded(AbstractBaseActivity.this, stream, resultCode);
				}
				// Runs after every fragment has handled the event.
				showResultMessage(resultCode, showMessage);
			}
		});
	}

	public void streamDeleted(Stream stream, int resultCode)
	{
		streamDeleted(stream, resultCode, true);
	}

	public void streamDeleted(final Stream stream, final int resultCode, final boolean showMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
				{
					f.streamDeleted(stream, resultCode);
				}
				showResultMessage(resultCode, showMessage);
			}
		});
	}

	private void showResultMessage(int resultCode, boolean showMessage)
	{
		// Only the top activity shows the message, so a failure reported to several activities
		// gives one toast.
		if (showMessage && resultCode != StreamsApplication.RESULT_OK && getStreamsApplication().isActivityOnTop(this))
		{
			showErrorMessage(resultCode, true);
		}
	}

	public void streamUpdated(final String streamIdent, final boolean reset, final int resultCode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
				{
					f.streamUpdated(streamIdent, reset, resultCode);
				}
			}
		});
	}

	public void gotMore(String streamIdent, int resultCode)
	{
	}

	public void streamsSorted()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
				{
					f.streamsSorted();
				}
			}
		});
	}

	public void streamsModified()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (AbstractBaseFragment f : new ArrayList<AbstractBaseFragment>(fragments.keySet()))
				{
					f.streamsModified();
				}
			}
		});
	}

	public void updatingStream(String streamIdent)
	{
	}

	/**
	 * Shows the progress of a sync the user asked for in a strip at the bottom of the window, and
	 * hides it once the status says so.
	 */
	public void updateNotificationBar(NotificationBarStatus notificationBarStatus)
	{
		// The status is read on the calling thread, before the runnable is posted.
		final boolean show = notificationBarStatus.show;
		final int percentage = notificationBarStatus.nicePercentage();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (notificationBar == null)
				{
					// A hide request never creates the strip.
					if (show == false) return;
					notificationBar = new TextView(AbstractBaseActivity.this);
					notificationBar.setBackgroundColor(Color.DKGRAY);
					notificationBar.setTextColor(Color.WHITE);
					notificationBar.setGravity(Gravity.CENTER);
					// The strip is added over the bottom of the content frame, so it lies on top
					// of the activity's views.
					notificationBar.setPadding(8, 8, 8, 8);
					((FrameLayout) findViewById(android.R.id.content)).addView(notificationBar,
							new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				}
				// The percentage is inserted into the notification_bar_sync string.
				notificationBar.setText(getString(R.string.notification_bar_sync, percentage));
				notificationBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void purchaseStateChanged(String productId, BillingConsts.PurchaseState purchaseState)
	{
	}

	//******************************************************************************
	// Android Beam
	//******************************************************************************

	/**
	 * Understands what getAndroidBeamMessageStreams and getAndroidBeamMessageArticle produce:
	 * beamed streams that are missing here are added, a beamed article is opened.
	 */
	public void processAndroidBeamMessage(String payload)
	{
		try
		{
			// Any JSONException ends processing silently; streams already handled before the error
			// stay added.
			JSONObject json = new JSONObject(payload);
			if (json.has("streams"))
			{
				JSONArray streams = json.getJSONArray("streams");
				for (int i = 0; i < streams.length(); i++)
				{
					Stream stream = Stream.importFromJson(streams.getJSONObject(i));
					if (stream != null)
					{
						// Merged streams carry ids of the sending device.
						if (stream.usesInternalIds())
						{
							// The stream gets a fresh id on this device before the duplicate check
							// and the add.
							stream.id = getStreamsApplication().getNewStreamId();
						}
						// A stream whose identifier already exists here is skipped, so beaming the
						// same list twice adds nothing.
						if (!getStreamsApplication().getStreamsAndOpenDao().contains(stream.getIdentifier()))
						{
							ServiceApiStreams.addStream(getServiceApi(), stream, true);
						}
					}
				}
			}
			if (json.has("article"))
			{
				// optString with a null fallback leaves a url-less article ignored.
				String url = json.getJSONObject("article").optString("url", null);
				if (url != null)
				{
					// The article is opened through InvisibleProxyActivity, whose createIntent
					// gets false as its last argument.
					startActivity(InvisibleProxyActivity.createIntent(this, url, false));
				}
			}
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * The stream list without the bookmarks and the personal social streams.
	 */
	public String getAndroidBeamMessageStreams(Streams streams)
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONArray list = new JSONArray();
			for (Stream stream : streams.getStreamList())
			{
				// Social and bookmark streams are left out, as the method comment says.
				if (!stream.isSocial() && !stream.isBookmarks())
				{
					// A stream that exports to null is left out of the list.
					JSONObject s = stream.exportToJson(true);
					if (s != null)
					{
						list.put(s);
					}
				}
			}
			// The key "streams" is the one processAndroidBeamMessage looks for.
			json.put("streams", list);
		}
		catch (JSONException e)
		{
		}
		return json.toString();
	}

	public String getAndroidBeamMessageArticle(StreamItem item)
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONObject article = new JSONObject();
			// items of a stream list carry no url; the article's page on the site stands in
			String url = item.getString(StreamItem.URL);
			// The title goes along, but the receiving side reads only the url.
			article.put("url", url != null ? url : URLBuilder.itemShareUrl(item));
			article.put("title", item.getTitle());
			json.put("article", article);
		}
		catch (JSONException e)
		{
		}
		return json.toString();
	}

	/**
	 * One MIME record of type "application/com.fendelix.streams", the type MainActivity's
	 * NDEF_DISCOVERED filter listens for.
	 */
	public NdefMessage createAndroidBeamNdefMessage(NfcEvent event, String message)
	{
		// The record id is empty; type and payload use String.getBytes(), the platform's default
		// charset.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/com.fendelix.streams".getBytes(), new byte[0], message.getBytes());
		return new NdefMessage(new NdefRecord[] { record });
	}
}
