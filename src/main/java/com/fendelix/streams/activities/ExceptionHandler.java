/*
 * Logs each uncaught exception under the CRASH tag with its stack trace, then passes it on to the
 * wrapped handler, which must not be null.
 */
package com.fendelix.streams.activities;

import android.util.Log;

class ExceptionHandler
implements Thread.UncaughtExceptionHandler
{
	Thread.UncaughtExceptionHandler	defaultHandler;

	public
	ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler)
	{
		super();
		
		this.defaultHandler = defaultHandler;
	}

	@Override
	public
	void uncaughtException(Thread t, Throwable e)
	{
		Log.e("CRASH", e.getMessage(), e);
		defaultHandler.uncaughtException(t, e);
	}
}
