/*
 * Shows a dialog holding a JavaScriptWebView that loads a friends-list page with the stream's
 * credentials, in one of two modes. The "selectList" mode has Cancel and Done buttons; the
 * "infoList" mode has only Close. The page calls back through bridgeCallback, which opens a user
 * profile activity, keeps checkedUsers in step with selection toggles, or opens the
 * private-message editor. Callers construct the dialog with a mode and a screen name, call show,
 * and can read checkedUsers afterwards. The negative button resets checkedUsers to null, so null
 * means either nothing was chosen or the choice was cancelled.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SocialUserInfoActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Provider;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.JavaScriptWebView;

import java.util.HashSet;
import java.util.Set;

public class SocialListOfUsersDialog {

	String mode;
	AbstractBaseActivity activity;
	Stream stream;

	View editWrapper;
	AlertDialog dialog;
	/**
	 * Holds the profile strings of the currently checked users. It is created lazily on the first
	 * selection event and set back to null by the negative button.
	 */
	public Set<String> checkedUsers = null;

	String screenName;

	/*
	 * Handle commands sent from the friends list page: show a profile, track
	 * selected users and open the private message editor.
	 */
	JavaScriptWebView.BridgeCallbackInterface bridgeCallback = new JavaScriptWebView.BridgeCallbackInterface() {
		/** {@inheritDoc} */
		@Override
		public void processCommand(String command, Uri data) {
			// Each command is tested with its own if, so an unknown command simply falls through
			// and is ignored.
			if (command.equals("showUserProfile")) {
				String userprofile = data.getQueryParameter("profile");

				Intent i = SocialUserInfoActivity.createIntent(activity,
						stream, userprofile);
				activity.startActivityForResult(i, 100);
			}
			if (command.equals("userSelected")) {
				String userprofile = data.getQueryParameter("profile");
				String ch = data.getQueryParameter("checked");
				// Only the exact value "true" counts as checked; any other value removes the
				// profile.
				boolean checked = ch.equals("true") ? true : false;

				if (checkedUsers == null) {
					checkedUsers = new HashSet<String>();
				}

				// Because this is a set, selecting the same profile twice stores it once, and
				// removing a profile that was never added changes nothing.
				if (checked)
					checkedUsers.add(userprofile);
				else
					checkedUsers.remove(userprofile);
			}
			if (command.equals("sendPM")) {
				Provider p = Providers.getProvider(stream.type);
				// The private-message editor opens only when the stream type's provider is a
				// SocialProvider, and it is given no stream.
				if (p instanceof SocialProvider) {
					((SocialProvider) p).UIopenTextEditorForStatusUpdate(
							activity,null, "", SocialProvider.POST_TYPE_PM);
				}
			}

		}
	};

	public SocialListOfUsersDialog(AbstractBaseActivity activity, Stream stream,
			String mode, String screenName) {
		this.activity = activity;
		this.screenName = screenName;
		this.mode = mode;
		this.stream = stream;
	}

	/** Escapes a value for use inside a double-quoted JavaScript string literal. */
	private static String escapeJs(String value) {
		// A null value is passed through unchanged, and string concatenation then places the text
		// null inside the quotes of the JavaScript call.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added later for quotes and line
		// breaks are not doubled again. For example, a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	public Dialog show(final Context context) {
		// Without a connection the method shows a toast and returns null without building a
		// dialog, so callers receive null.
		if (!MiscUtil.isConnectedToInternet(activity)) {
			Toast.makeText(activity, R.string.error_no_internet,
					Toast.LENGTH_SHORT).show();
			return null;
		}

		// -- Build dialog builder --------------------------------------
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(
				mode.equals("selectList") ? R.string.button_cancel
						: R.string.button_close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clearing here makes Cancel or Close throw away any selection, while Done
						// keeps checkedUsers as it is.
						checkedUsers = null;
						dialog.cancel();
					}
				});
		if (mode.equals("selectList")) {
			builder.setPositiveButton(R.string.button_done,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}

		

		builder.setTitle("全部关注");

		JavaScriptWebView mWebView;
		mWebView = new JavaScriptWebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.init(activity);
		mWebView.setBridgeCallback(bridgeCallback);

		RelativeLayout relative = new RelativeLayout(activity);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(p);
		relative.addView(mWebView);

		builder.setView(relative);
		dialog = builder.create();

		// The credentials are set on the web view before the mode call and the page load below.
		mWebView.setCredentials(stream.getCredentials());

		mWebView.setDialogTheme();

		// Only the modes "selectList" and "infoList" issue a load call; any other mode loads the
		// page without either.
		if (mode.equals("selectList"))
			mWebView.loadUrlInJavaScriptProgram("javascript:loadAsSelectList(\""
					+ escapeJs(screenName) + "\");");
		if (mode.equals("infoList"))
			mWebView.loadUrlInJavaScriptProgram("javascript:loadAsInfoList(\""
					+ escapeJs(screenName) + "\");");

		mWebView.loadJavaScriptProgram("https://resources.webapp.example/embed/sinaweibo/friendslist.html");

		dialog.show();

		return dialog;
	}

}
