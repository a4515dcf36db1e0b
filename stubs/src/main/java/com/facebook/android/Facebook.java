// Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves as a
// plain jar. Only the members this app calls. The single-sign-on app and the SDK's login dialog
// are not available: authorize reports a FacebookError, on which OAuthActivity falls back to its
// own web login.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook
{
	/**
	 * Callbacks of {@link Facebook#authorize(Activity, String[], int, DialogListener)}.
	 */
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * Ignores appId and accepts null, whereas the SDK's constructor throws
	 * IllegalArgumentException when no application id is given.
	 */
	public Facebook(String appId)
	{
	}

	/**
	 * Starts nothing; tells the listener at once that Facebook login is not available here.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener)
	{
		listener.onFacebookError(new FacebookError("Facebook login is not available"));
	}

	/**
	 * authorize starts no activity, so no result belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Null, as authorize never completes.
	 */
	public String getAccessToken()
	{
		return null;
	}
}
