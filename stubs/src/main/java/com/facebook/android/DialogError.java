// Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves as a
// plain jar. Only the members this app calls.
package com.facebook.android;

/**
 * An error of the Facebook login dialog.
 */
public class DialogError extends Throwable
{
	/**
	 * Takes only a message, whereas the SDK's DialogError also carries an error code and a failing
	 * URL.
	 */
	public DialogError(String message)
	{
		super(message);
	}
}
