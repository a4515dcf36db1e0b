// Stand-in for the old Facebook Android SDK (com.facebook.android), which no registry serves as a
// plain jar. Only the members this app calls.
package com.facebook.android;

/**
 * An error reported by Facebook; toString() carries the message.
 */
public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
