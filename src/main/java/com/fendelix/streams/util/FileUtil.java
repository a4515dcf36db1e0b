/*
 * Recursive deletion helpers, one unbounded and one limited by a deadline and slowed by pauses,
 * plus a whole-file text reader that hands decoding to IOUtil.
 */
package com.fendelix.streams.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and directory helpers.
 */
public class FileUtil
{
	/**
	 * Deletes a directory with everything below it.
	 * 
	 * @return true if the directory is gone
	 */
	public static boolean deleteDir(File dir)
	{
		// listFiles returns null for a plain file or an unreadable directory, and then only the
		// final delete is tried.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					deleteDir(f);
				else
					f.delete();
			}
		}
		// Failures of children are not reported separately; they show up as false here because a
		// non-empty directory cannot be deleted.
		return dir.delete();
	}

	/**
	 * Deletes the contents of a directory recursively, but gives up once maxMillis have passed,
	 * so a huge cache cannot keep a worker busy for long. After each deleted file the thread
	 * sleeps pauseMillis, leaving the disk to the foreground work.
	 * 
	 * @param alsoDeleteDir
	 *            also delete the (then empty) directory itself
	 * @return true if everything was deleted in time
	 */
	public static boolean deleteDirForSomeTime(File dir, boolean alsoDeleteDir, int maxMillis, int pauseMillis)
	{
		// Example: maxMillis 2000 with pauseMillis 10 deletes at most about 200 files before
		// giving up.
		return deleteUntil(dir, alsoDeleteDir, System.currentTimeMillis() + maxMillis, pauseMillis);
	}

	private static boolean deleteUntil(File dir, boolean alsoDeleteDir, long endTime, int pauseMillis)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// The deadline is checked only between entries, so one slow delete or pause can
				// overrun it slightly.
				if (System.currentTimeMillis() > endTime)
					return false;
				if (f.isDirectory())
				{
					// A subdirectory that ran out of time stops the whole walk and leaves the
					// remaining files in place.
					if (!deleteUntil(f, true, endTime, pauseMillis))
						return false;
				}
				else
				{
					f.delete();
					if (pauseMillis > 0)
					{
						try
						{
							Thread.sleep(pauseMillis);
						}
						catch (InterruptedException e)
						{
							// The interrupt flag is restored so the caller's thread still sees the
							// interruption.
							Thread.currentThread().interrupt();
							return false;
						}
					}
				}
			}
		}
		// The top level uses alsoDeleteDir as given; nested levels always pass true.
		return alsoDeleteDir ? dir.delete() : true;
	}

	/**
	 * Reads a whole file as UTF-8 text.
	 */
	public static String readFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return IOUtil.toString(in);
		}
		finally
		{
			in.close();
		}
	}
}
