/*
 * Shows a search box for the current stream, either as an animated popup window laid over a dimmed
 * screen or as a plain AlertDialog, and previews results in an embedded StreamView. Both paths
 * build the view through getMainView and then wire it up in doSearchStuff, which must run after
 * mainView is set because it looks up the edit box, buttons and StreamView inside it. Typing
 * clears the preview and updates the OK button, Enter runs a search into the preview, and OK
 * either rewrites the current search stream or adds a new one. The fields stream, mainView, edit,
 * streamView and oldSearchTerm are shared state that every later step reads.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.StreamLoadingSpinner;
import com.fendelix.streams.widgets.StreamView;

import java.util.LinkedList;
import java.util.List;

/**
 * One instance drives one showing of the dialog, since show overwrites stream, mainView and edit
 * each time it runs.
 */
public class AnimatedSearchInStreamDialog {

	/**
	 * Compared against mode, which nothing shown here assigns, so mode keeps its default of 0.
	 */
	public static int MODE_SEARCH_IN_STREAM = 1;
	public static int MODE_STREAMSTUDIO = 2;
	
	private AbstractBaseActivity activity;
	/**
	 * Cache handed to every StreamView.init call, so the preview and the results of each search
	 * share card state.
	 */
	private CardCache cardCache = new CardCache();
	/**
	 * Empty stream used to blank the preview whenever the text changes and before any search has
	 * run.
	 */
	private Stream nullStream = new Stream (0L, "nostream", "");
	private WindowManager windowManager;
	private PopupWindow window;
	private PopupWindow backgroundWindow;
	DialogInterface.OnDismissListener onDismissListener = null;
	
	String title = null;
	Stream stream = null;
	/**
	 * True when the shown stream is already a search, so OK edits that stream in place instead of
	 * adding a new one.
	 */
	boolean updateCurrentStream = false;
	
	View mainView;
	StreamView streamView;
	/**
	 * Search term the dialog opened with; updateSearchField compares the current text with it to
	 * decide whether OK is enabled.
	 */
	private String oldSearchTerm = null;
	private int mode;
	EditText edit = null;
	
	public AnimatedSearchInStreamDialog (AbstractBaseActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * stream must be set before either path runs, because getMainView and doSearchStuff both read
	 * it.
	 */
	public void show (Context context, View anchor, Stream stream, int pos, boolean animate) {
		this.stream = stream;
		
		if (animate) {
			showAnimated (anchor, context, pos);
		} else {
			showAsPopup (context);
		}
		
	}

	/**
	 * The popup fills the screen width at a vertical offset of pos from the anchor's window, with
	 * a separate dim window drawn underneath it.
	 */
	private void showAnimated (View anchor, Context context, int pos) {
		windowManager = (WindowManager)context.getSystemService (Context.WINDOW_SERVICE);
		
		Context contextWrapper = new ContextThemeWrapper (activity, Settings.firmwareVersion >= 11 ? R.style.HoloStreamsTheme_Popup_Dark : android.R.style.Theme_Dialog);
		window = new PopupWindow (contextWrapper);
		
		window.setWidth (WindowManager.LayoutParams.FILL_PARENT);
		window.setHeight (WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable (true);
		window.setFocusable (true);
		window.setOutsideTouchable(true);
		// Gives the popup a non-null background so that outside touches can dismiss it.
		window.setBackgroundDrawable (new BitmapDrawable ());
		mainView = getMainView (true);
		// Shown before the popup itself, so the dim layer sits below the dialog and not over it.
		dimBackground (activity, anchor);
		
		int x =0;
		window.setContentView (mainView);
		// However the popup closes, this hides the keyboard and removes the dim window, then
		// passes null as the dialog to the caller's listener.
		window.setOnDismissListener (new PopupWindow.OnDismissListener () {
			@Override
			public void onDismiss () {
				showKeyboard (false, edit);
				edit.setRawInputType (InputType.TYPE_CLASS_TEXT);
				if (backgroundWindow != null) {
					backgroundWindow.dismiss ();
				}
				if (onDismissListener != null) {
					onDismissListener.onDismiss (null);
				}
			}
		});
		window.showAtLocation (anchor, Gravity.NO_GRAVITY, x, pos);
		// Runs after showAtLocation so that the entry animation plays on a view that is already
		// attached.
		doSearchStuff (true);
	}
	
	/**
	 * In the non-animated path window stays null; the AlertDialog supplies the buttons and the
	 * caller's dismiss listener is attached to it directly.
	 */
	private void showAsPopup (Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder (activity);
		
		mainView = getMainView (false);
		builder.setView (mainView);
		// The positive label reads Save when editing an existing search stream and Add stream
		// otherwise, matching the label doSearchStuff sets on the layout's own OK button.
		builder.setPositiveButton (context.getString (stream.isSearch () ? R.string.button_save : R.string.button_add_stream), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				okButtonClicked ();
				dialog.dismiss ();
			}
		});

		builder.setNegativeButton (context.getString (R.string.button_close), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss ();
			}
		});
		
		AlertDialog dialog = builder.show ();
		dialog.setOnDismissListener (onDismissListener);
		// Resizes the dialog when the soft keyboard opens, so the edit box and preview stay
		// visible above it.
		dialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.getWindow ().setGravity (Gravity.TOP);
		
		doSearchStuff (false);
	}
	
	/**
	 * Inflates the shared layout, then hides the parts the chosen mode doesn't use: the dialog
	 * mode drops the custom background, the arrow and the in-layout button bar, because
	 * AlertDialog draws its own frame and buttons.
	 */
	private View getMainView (boolean animate) {
		Context contextWrapper;
		
		if (animate) {
			contextWrapper = new ContextThemeWrapper (activity, Settings.firmwareVersion >= 11 ? R.style.HoloStreamsTheme_Popup_Dark : android.R.style.Theme_Dialog);
		} else {
			contextWrapper = activity;
		}
		
		LayoutInflater inflater = (LayoutInflater)contextWrapper.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View mainView = inflater.inflate (R.layout.dialog_searchinstream, null);
		
		if (!animate) {
			mainView.findViewById (R.id.searchinstream_dialog_background).setBackgroundDrawable (null);
			mainView.findViewById (R.id.quickpopupdialog_arrow_up).setVisibility (View.GONE);
			mainView.findViewById (R.id.searchinstream_button_bar).setVisibility (View.GONE);
		} else {
			// From firmware 11 on, the animated popup uses the holo dialog background, and the
			// pointer arrow is hidden.
			if (Settings.firmwareVersion >= 11) {
				mainView.findViewById (R.id.searchinstream_dialog_background).setBackgroundResource (R.drawable.dialog_full_holo_dark);
				mainView.findViewById (R.id.quickpopupdialog_arrow_up).setVisibility (View.GONE);
			}
		}
		
		// The animated popup shows a stream header styled with the stream's title and colour and
		// uses the edit box inside it; the dialog shows a standalone edit box instead.
		if (animate) {
			mainView.findViewById (R.id.stream_list_row_heading).setVisibility (View.VISIBLE);
			mainView.findViewById (R.id.searchinstream_normal_editbox).setVisibility (View.GONE);
			mainView.findViewById (R.id.stream_list_row_heading).setBackgroundDrawable (UiUtil.createStreamHeaderDrawable (stream.getPrefsTitleColor (), stream));
			TextView title = (TextView)mainView.findViewById (R.id.stream_list_row_title);
			title.setText (stream.getVisibleTitle (activity));
			UiUtil.colorizeStreamTitleText (title, stream.getPrefsTitleColor ());
			UiUtil.layoutFullStreamHeader (mainView.findViewById (R.id.stream_list_row_heading), false);
		} else {
			mainView.findViewById (R.id.stream_list_row_heading).setVisibility (View.GONE);
			mainView.findViewById (R.id.searchinstream_normal_editbox).setVisibility (View.VISIBLE);
		}
		
		return mainView;
	}
	
	/**
	 * window is null in the dialog path, so there close only resets the keyboard and the dialog is
	 * closed by its own buttons.
	 */
	private void close () {
		edit.setRawInputType (InputType.TYPE_CLASS_TEXT);
		showKeyboard (false, edit);
		
		if (window != null) {
			window.dismiss ();
		}
		
	}
	
	/**
	 * Full-screen, non-touchable and non-focusable popup filled with semi-transparent black, so it
	 * darkens the activity without taking input.
	 */
	private void dimBackground (Context context, View anchor) {
		backgroundWindow = new PopupWindow (context);
		backgroundWindow.setWidth (WindowManager.LayoutParams.FILL_PARENT);
		backgroundWindow.setHeight (WindowManager.LayoutParams.FILL_PARENT);
		backgroundWindow.setTouchable (false);
		backgroundWindow.setFocusable (false);
		backgroundWindow.setOutsideTouchable(true);
		final ColorDrawable dimColor = new ColorDrawable (0x99000000);
		backgroundWindow.setBackgroundDrawable (dimColor);
		View view = new View (context);
		backgroundWindow.setContentView (view);
		backgroundWindow.showAtLocation (anchor, Gravity.NO_GRAVITY, 0, 0);
	}
	
	/**
	 * Before firmware 11 the edit box gets a light background with dark text, so it stays readable
	 * on the older dialog theme.
	 */
	private void doAnimations () {
		if (Settings.firmwareVersion < 11) {
			edit.setBackgroundResource (R.drawable.editbox_simple);
			edit.setTextColor (Color.BLACK);
			edit.setHintTextColor (Color.DKGRAY);
		}
		
		// Grows the edit box horizontally from zero width, pivoting on its right edge and top.
		ScaleAnimation editScaleAnimation = new ScaleAnimation (0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		editScaleAnimation.setDuration (200);
		edit.startAnimation (editScaleAnimation);
		AnimationSet boxSetAnimation = new AnimationSet (true);
		View boxBackground = mainView.findViewById (R.id.searchinstream_background);
		// The box is 20 dip narrower than the screen's shorter side; for example 360 dip at
		// density 2.0 gives 2.0 × 340 = 680 px.
		boxBackground.getLayoutParams ().width = (int)(Settings.resDensity * (Settings.getLowestResolutionInDip () - 20));
		// The box scales in on both axes from a pivot at 90% of its width along the top edge,
		// while fading in over the same 200 ms.
		ScaleAnimation boxScaleAnimation= new ScaleAnimation (0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.9f, Animation.RELATIVE_TO_SELF, 0.0f);
		boxSetAnimation.addAnimation (boxScaleAnimation);
		AlphaAnimation boxAlphaAnimation = new AlphaAnimation (0, 1);
		boxSetAnimation.addAnimation (boxAlphaAnimation);
		boxSetAnimation.setDuration (200);
		// The keyboard is requested and focus given only when the box animation ends, once the
		// edit box has reached its full size.
		boxSetAnimation.setAnimationListener (new Animation.AnimationListener () {
			@Override
			public void onAnimationEnd (Animation animation) {
				showKeyboard (true, edit);
				edit.requestFocus ();
			}

			@Override
			public void onAnimationRepeat (Animation animation) {}

			@Override
			public void onAnimationStart (Animation animation) {}
		});
		boxBackground.startAnimation (boxSetAnimation);
	}
	
	/**
	 * Wires up the edit box, the preview and the buttons. The same ids exist in both modes, so
	 * only the edit box id depends on animate.
	 */
	private void doSearchStuff (boolean animate) {
		edit = (EditText)mainView.findViewById (animate ? R.id.searchinstream_edit : R.id.searchinstream_normal_editbox);
		edit.setHint (activity.getString (R.string.searchdialog_hint));
		
		if (animate) {
			doAnimations ();
		} else {
			showKeyboard (true, edit);
			// In dialog mode the keyboard is requested right away and once more 200 ms later
			// through a Handler on the calling thread.
			Handler keyboardHandler = new Handler ();
			keyboardHandler.postDelayed (new Runnable () {
				@Override
				public void run () {
					showKeyboard (true, edit);
				}
			}, 200);
		}
		
		streamView = (StreamView)mainView.findViewById (R.id.searchinstream_streamview);
		// Sets the card size before init, so the empty preview is laid out at 190.
		nullStream.setPrefsCardSize (190);
		streamView.init (activity, nullStream, cardCache, 0, 0L, true, false);
		// The preview's refresh button, relabelled below as Search, runs a fresh search built from
		// the current text instead of reloading the shown stream.
		streamView.setOnRefreshButtonPressListener (new StreamView.OnRefreshButtonPressListener () {
			@Override
			public Stream replaceStream (Stream stream) {
				return createSearchStream ();
			}
		});
		
		// Relabels the preview's generic refresh, error and loading texts as the search button, a
		// help hint and a searching message.
		streamView.setStringReplacement (R.string.main_menu_refresh, activity.getString (R.string.searchdialog_button_search));
		streamView.setStringReplacement (R.string.error_refresh, activity.getString (R.string.searchdialog_help));
		streamView.setStringReplacement (R.string.loading, activity.getString (R.string.searchdialog_searching));
		
		UiUtil.setStreamBackground (mainView.findViewById (R.id.searchinstream_streamview));
		
		if (mode == MODE_SEARCH_IN_STREAM) {
			edit.setHint (activity.getString (R.string.searchdialog_hint));
		}
		
		// A term already loaded is kept; otherwise it is taken from the stream only when the
		// stream is a search or a search feed.
		if (oldSearchTerm == null && (stream.isSearch () || stream.isSearchFeed ())) {
			oldSearchTerm = stream.getSearchTermOfFeeds ();
		}
		
		// The text is set before the TextWatcher is added below, so prefilling does not trigger
		// updateSearchField.
		if (oldSearchTerm != null) {
			edit.setText (oldSearchTerm);
		}
		
		// Editing an existing search stream: OK saves into that stream rather than adding a new
		// one.
		if (stream.isSearch ()) {
			updateCurrentStream = true;
			((Button)mainView.findViewById (R.id.searchinstream_button_ok)).setText (activity.getString (R.string.button_save));
		} else {
			((Button)mainView.findViewById (R.id.searchinstream_button_ok)).setText (activity.getString (R.string.button_add_stream));
		}
		
		mainView.findViewById (R.id.searchinstream_button_cancel).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				close ();
			}
		});
		
		mainView.findViewById (R.id.searchinstream_button_ok).setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				okButtonClicked ();
			}
		});
		
		edit.addTextChangedListener (new TextWatcher () {
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			
			
			@Override
			public void afterTextChanged (Editable s) {
				updateSearchField ();
			}
		});
		
		// Only the key-up of Enter is consumed; the key-down and all other keys return false, so
		// normal typing goes through.
		edit.setOnKeyListener (new View.OnKeyListener () {
			@Override
			public boolean onKey (View v, int keyCode, KeyEvent event) {
				boolean consumed = true;
				// Builds a new search stream, shows it in the preview and asks the service to
				// fetch it, without adding it to the user's streams.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction () == KeyEvent.ACTION_UP) {
					Stream searchStream = createSearchStream ();
					streamView.init (activity, searchStream, cardCache, 0, 0L, true, false);
					ServiceApiStreams.updateStream (activity.getServiceApi (), activity.getApplicationContext (), searchStream, false, true);
				} else {
					consumed = false;
				}
				
				return consumed;
			}
		});
		
		// Called once by hand so that the OK button state matches the prefilled text.
		updateSearchField ();
	}
	
	/**
	 * createSearchStream returns null when the stream cannot become a search; then nothing is
	 * saved or added, but the dialog still closes.
	 */
	private void okButtonClicked () {
		Stream searchStream = createSearchStream ();
		if (searchStream != null) {
			Intent intent = new Intent ();
			String term = edit.getText ().toString ().trim ();
			// The saved title is the search title built from the stream's title and the term, with
			// "!" in front.
			String title = "!" + Stream.getSearchStreamTitle (stream.getTitle (), term, activity);
			searchStream.setTitle (title);
			
			// Updating in place copies the new title and feeds onto the existing stream, then
			// reloads it and stores the title through the service.
			if (updateCurrentStream) {
				stream.setTitle (searchStream.getTitle ());
				stream.set ("feeds", searchStream.get ("feeds"));
				ServiceApiStreams.reloadStream (activity.getServiceApi (), stream);
				ServiceApiStreams.setStreamTitle (activity.getServiceApi (), stream);
				intent.putExtra ("streamIdent", stream.getIdentifier ());
			} else {
				// For a plain feed, the search's children are synced with that single feed. For a
				// tag, merged or search-feed stream, the stream's stored children are loaded from
				// the DAO and synced instead.
				if (stream != null && !stream.isTag () && !stream.isMerged () && !stream.isSearchFeed ()) {
					if (stream.isFeed ()) {
						List<Stream> streamList = new LinkedList<Stream> ();
						streamList.add (stream);
						searchStream.children = Stream.syncChildren (Stream.compressed2children (searchStream.get ("feeds")), streamList);
					}
				} else if (stream != null) {
					searchStream.children = Stream.syncChildren (Stream.compressed2children (searchStream.get ("feeds")), activity.getStreamsApplication ().getDAO ().streamDAO.loadChildren (stream));
				}
				
				// New streams get card size 200, replacing the 190 that createSearchStream set for
				// the preview.
				searchStream.setPrefsCardSize (200);
				
				// The new stream goes right after the current one: for example, if the current
				// stream is at position 3, pos is 4. pos stays -1 only when stream is null.
				int pos = -1;
				if (stream != null) {
					pos = activity.getStreamsApplication ().getStreams ().getPositionByIdentifier (stream.getIdentifier ()) + 1;
				}
				
				ServiceApiStreams.addStream (activity.getServiceApi (), searchStream, pos, true);
				intent.putExtra ("streamIdent", searchStream.getIdentifier ());
			}
		}
		
		close ();
	}

	/**
	 * Showing uses SHOW_IMPLICIT on the given view; hiding uses that view's window token, so the
	 * view must be attached for the hide to apply.
	 */
	private void showKeyboard (boolean show, View editBox) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService (Context.INPUT_METHOD_SERVICE);
		
		if (show) {
			imm.showSoftInput (editBox, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow (editBox.getWindowToken (), 0);
		}
	}
	
	/**
	 * Runs after every text change: it blanks the preview and updates the OK button.
	 */
	private void updateSearchField () {
		// GET SEARCH TEXT
		String term = edit.getText ().toString ().trim ();
		// Every edit resets the preview to the empty stream, so results from an earlier term never
		// stay next to new text.
		streamView.init (activity, nullStream, cardCache, 0, 0L, true, true);
		// SHOW BUTTON ?
		if (term.length () > 0) {
			((Button)mainView.findViewById (R.id.searchinstream_button_ok)).setVisibility (View.VISIBLE);
		}

		// OK is enabled only when the trimmed term differs from the starting term. For example,
		// with oldSearchTerm "cats", typing "cats " trims to "cats" and leaves OK disabled, while
		// "dogs" enables it; with no starting term, an empty box keeps OK disabled. Once shown,
		// the button is never hidden again.
		if ((oldSearchTerm == null && term.length () > 0) || (oldSearchTerm != null && !oldSearchTerm.equals (term))) {
			((Button)mainView.findViewById (R.id.searchinstream_button_ok)).setEnabled (true);
		} else {
			((Button)mainView.findViewById (R.id.searchinstream_button_ok)).setEnabled (false);
		}
	}
		
	/**
	 * Each call gives the search a new stream id, clears that id's stored data through the service
	 * and points the header spinner at it, so repeated searches never share data.
	 */
	private Stream createSearchStream () {
		// GET SEARCH TEXT
		String term = edit.getText ().toString ().trim ();
		
		// Converting uses both the old and the new term; a null result from toSearchStream is
		// passed straight back to the caller.
		Stream searchStream = stream.toSearchStream (oldSearchTerm, term, true);
		
		if (searchStream == null) {
			searchStream = null;
		} else {
			searchStream.set ("cardSize", "190");
			searchStream.id = activity.getStreamsApplication ().getNewStreamId ();
			ServiceApiStreams.clearStream (activity.getServiceApi (), searchStream);
			((StreamLoadingSpinner)mainView.findViewById (R.id.stream_list_row_spinner)).init (activity, searchStream.getIdentifier ());
		}
		
		return searchStream;
	}
	
	/**
	 * Has to be set before show, because both paths read the field when the dialog is built.
	 */
	public void setOnDismissListener (DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}
	
	/**
	 * True only when the shorter screen side is over 330 dip, the longer over 540 dip and the
	 * firmware is at least 8; for example 360×640 dip on firmware 10 qualifies, while 320×480 does
	 * not.
	 */
	public static boolean shouldShowInline () {
		return Settings.getLowestResolutionInDip () > 330 && Settings.firmwareVersion >= 8 && Settings.getLargestResolutionInDip () > 540;
	}
	
}
