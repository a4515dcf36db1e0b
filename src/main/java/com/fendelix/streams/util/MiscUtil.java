/*
 * Static helpers for an Android app that cover several unrelated jobs: screen size and
 * orientation, cache storage checks, user-facing error text, network probing, MD5 hex hashing,
 * image bounds fitting, grouping and ordering of streams and store lists, version comparison and a
 * text dump of app state. Most methods read shared static fields of Settings, such as density,
 * cache paths, firmware level, tablet flag and prefs, rather than taking them as arguments.
 * getSDCardStatus is the one that chains others: it asks getFreeSpaceOnSDCard for space, calls
 * createCacheDir, and only then probes writing.
 */
package com.fendelix.streams.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingDatabase;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// various miscellaneous stuff
public class MiscUtil
{
	/**
	 * The context is unused and the scale comes from Settings.resDensity. The added 0.5 makes a
	 * later int cast round to the nearest pixel: density 2.25 and 3 dips give 6.75 + 0.5 = 7.25,
	 * which casts to 7.
	 */
	public static double dipsToPixels(Context context, int dips)
	{
		return (0.5 + Settings.resDensity * dips);
	}

	public static int getResolutionX(Context context)
	{
		return 	context.getResources().getDisplayMetrics().widthPixels; 
	}

	public static int getResolutionY(Context context)
	{
		return 	context.getResources().getDisplayMetrics().heightPixels; 
	}

	/**
	 * Takes the larger display dimension in landscape and the smaller in portrait, so the result
	 * follows newConfig whichever way the current metrics are oriented. For example, 800x1280
	 * metrics with a landscape config give 1280.
	 */
	public static int getResolutionX(Context context, Configuration newConfig) {
		int w = context.getResources().getDisplayMetrics().widthPixels; 
		int h = context.getResources().getDisplayMetrics().heightPixels;

		if (MiscUtil.isLandscape(newConfig))
			w = Math.max(w, h);
		else
			w = Math.min(w, h);

		return 	w; 
	}

	/**
	 * Mirror of the width variant: the smaller dimension in landscape, the larger in portrait.
	 */
	public static int getResolutionY(Context context, Configuration newConfig) {
		int w = context.getResources().getDisplayMetrics().widthPixels; 
		int h = context.getResources().getDisplayMetrics().heightPixels;

		if (MiscUtil.isLandscape(newConfig))
			h = Math.min(w, h);
		else
			h = Math.max(w, h);

		return h; 
	}
	
	/**
	 * The comparison is strict, so a square display counts as portrait.
	 */
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels; 		
	}

	public static boolean isLandscape(Configuration newConfig)
	{
		return (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * The result of mkdirs and any exception are ignored, so the directory may still be missing
	 * afterwards; getSDCardStatus finds that out when it creates its test file.
	 */
	public static void createCacheDir()
	{
		File f = new File(Settings.cachePath);
		
		if (!f.exists())
		{
			try
			{
				f.mkdirs();
			}
			catch (Exception e)
			{			
			}
		}
	}

	/**
	 * Returns free space in whole megabytes at Settings.cachePathRoot. It returns -1 when that
	 * root lies on unmounted external storage or does not exist.
	 */
	public static long getFreeSpaceOnSDCard()
	{
		long freeSpace = -1;
		
		// A root outside external storage skips the mount check entirely.
		if (!Settings.cachePathRoot.startsWith(Environment.getExternalStorageDirectory().getPath()) 
			|| Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			// return -1 if directory does not exist
			File f = new File(Settings.cachePathRoot);
			
			if (f.exists())
			{
				StatFs statFs = new StatFs(Settings.cachePathRoot);
				// Both factors are widened to long before multiplying so large volumes don't
				// overflow int. For example, 4096-byte blocks times 1,000,000 available blocks is
				// 4,096,000,000 bytes, which divides down to 3906 MB.
				freeSpace = ( ( (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks()) / (1024 * 1024) );
			}
		}
		
		return freeSpace; 
	}

	// returns 1 = missing, 2 = read-only, 3 = low space, 4 = ok
	public static int getSDCardStatus()
	{
		int     res         = 2; // read-only
		
		// A null root, or an external cache dir whose storage isn't mounted, yields 1 (missing).
		if (Settings.cachePathRoot != null && ( !Settings.cacheIsExternalCacheDir || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) ) //sdcard properly mounted?
		{
			// A -1 from getFreeSpaceOnSDCard is also below 3, so a root directory that doesn't
			// exist reports low space rather than missing.
			if (MiscUtil.getFreeSpaceOnSDCard() < 3) 
			{
				res = 3; // less than 3MB -> not usable - prevent low space craziness
			}
			else 
			{
				// check for writing access
				createCacheDir();
				
				// Writability is probed by creating a file under cachePath. The file is left in
				// place and reused by later calls.
				File f = new File(Settings.cachePath + "/testfile");
				try 
				{
					if (!f.exists())
						f.createNewFile();
					
					// If the file still doesn't exist after createNewFile, res keeps its initial
					// value 2.
					if (f.exists() )
					{
						if (!f.canWrite())
							res = 2; // read-only
						else
							res = 4; // ok
					}
				} 
				catch (IOException e) 
				{
					res = 2; // read-only
				}
			}
		}
		else
			res = 1; // missing
		
		return res;
	}
	
	// returns user ready error messages for displays
	public static String getErrorMessageByResultCode(Context context, int resultCode, boolean needsInternet)
	{
		String errMsg = null;

		// Without a context no string resources can be loaded, so fixed English text is returned.
		if (context == null)
			return "An error happened. Please try again later.";
		
		// When the caller needs internet and no network is connected, every result code maps to
		// the no-internet message.
		if (!needsInternet || isConnectedToInternet(context))
		{
			switch (resultCode)
			{
				case 4:
					errMsg = context.getString(R.string.error_timeout);
					
					break;
					
				case 6:
					errMsg = context.getString(R.string.error_no_internet);
					
					break;
					
				case 2:
					errMsg = context.getString(R.string.error_streams_limit);
					
					// The pattern matches the literal "$1" placeholder in the resource text and
					// replaces it with the current stream limit.
					errMsg = errMsg.replaceAll("\\$1", "" + Settings.getMaximumStreams());
					
					break;
					
				case 7:
				{
					errMsg = context.getString(R.string.error_no_articles);
					
					break;
				}
				
				case 10:
				{
					errMsg = context.getString(R.string.error_message_stream_not_existing);
					
					break;
				}
					
				case 5:
					
					errMsg = context.getString(R.string.error_server);
					
					break;
					
				// Every code not listed above, including 6's neighbours such as 1, 3, 8 and 9,
				// falls back to the generic unknown-error text.
				default:
					
					errMsg = context.getString(R.string.error_unknown);
					
					break;
			}
		}
		else
			errMsg = context.getString(R.string.error_no_internet);
		
		return errMsg;
	}

	/**
	 * Returns true as soon as any network of any type reports CONNECTED, and false when the array
	 * is null or empty.
	 */
	public static boolean isConnectedToInternet(Context context)
	{
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = conMan.getAllNetworkInfo();
		
		// Read state of all connections for indicators
		if (netInfo != null)
		{
			for (int i = 0; i < netInfo.length; i++)
			{			
				if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Only checks whether a mobile network type exists on the device, not whether it is connected.
	 */
	public static boolean hasMobileNetworkAdapter(Context context)
	{
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	                 
	    NetworkInfo mNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	 
	    if (mNetwork != null)
	        return true;
	       
	    return false;	
	}
	
	public static boolean isConnectedToWifi(Context context) {
		return isConnectedToWifi(context, false);
	}
	
	/**
	 * On firmware at JELLY_BEAN or later without allowTethering, "wifi" means the active network
	 * is unmetered, so a metered Wi-Fi hotspot counts as false. Otherwise the active network must
	 * be of Wi-Fi or Ethernet type. It returns false without a ConnectivityManager or an active
	 * network.
	 */
	public static boolean isConnectedToWifi(Context context, boolean allowTethering)
	{
		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
		if (conMan != null) {
			
			if (Settings.firmwareVersion >= Build.VERSION_CODES.JELLY_BEAN && !allowTethering) {
				
				result = !conMan.isActiveNetworkMetered();
				
			} else {
			
				NetworkInfo netInfo = conMan.getActiveNetworkInfo();
				
				if (netInfo != null)
					result = (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
			}
		} 
 
		return result;
	}
	
	/**
	 * Returns 32 lowercase hex characters of the MD5 of the string's default-charset bytes, or an
	 * empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s)
	{
		try
		{
			MessageDigest 	digest 			= java.security.MessageDigest.getInstance("MD5");
			
			digest.update(s.getBytes());
			
			byte messageDigest[] 			= digest.digest();
			
			StringBuffer hexString 			= new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) 
			{
				// Masking with 0xFF turns a negative byte into 0–255 before formatting, so -1
				// becomes "ff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				
				// Pads single-digit values so each byte takes two characters: 0x0A gives "a" and
				// becomes "0a".
				while (h.length() < 2)
					h = "0" + h;
				
				hexString.append(h);
			}
			return hexString.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns {width, height}. Width is fitted first, optionally enlarging small images, and then
	 * height is clamped; each step keeps the aspect ratio, give or take truncation.
	 */
	public static int[] resizeImageNicely(int width, int height, int maxWidth, int maxHeight, boolean stretchSmallImage)
	{
		if (width > maxWidth)
		{
			// perform downsize
			height	= (int)Math.floor(height*((double)maxWidth/width));
			
			width	= maxWidth;
		}
		else
		{
			if (stretchSmallImage)
			{
				// scale image to fit the screen width, but be careful with resolution
				double scale = Math.min((double)maxWidth / width, (Settings.resDensity > 1.8 ? 2.2 : (Settings.resDensity > 1.1  ? 1.8 : 1.5) )*(Settings.tablet ? 1.5 : 1));
				
				height = (int)(height*scale);
				width  = (int)(width *scale);
			}
		}
				
		if (height > maxHeight)
		{
			// Example: 440x880 with maxHeight 600 gives width 440 / (880/600) = 300 and height
			// 600.
			width	= (int)(width/((double)height/maxHeight));
			height	= maxHeight;
		}
		
		return new int[] {width, height};
	}
	
	/**
	 * Returns the input object untouched when its dimensions aren't positive or the fitted size
	 * collapses to zero. Otherwise it returns a new ImageInfo with the fitted size and a URL
	 * rebuilt for that size, leaving the original object's fields unchanged.
	 */
	public static ImageInfo resizeImageNicely(ImageInfo imgInfo, int maxWidth, int maxHeight, boolean stretchSmallImage)
	{
		if (imgInfo.width > 0 && imgInfo.height > 0)
		{
			int[] newSize 	= resizeImageNicely(imgInfo.width, imgInfo.height, maxWidth, maxHeight, stretchSmallImage);
		
			// Truncation can yield zero: 1000x1 fitted to width 500 gives floor(0.5) = 0, so the
			// image is left as is.
			if (newSize[0] > 0 && newSize[1] > 0)
			{
				imgInfo			= new ImageInfo(imgInfo);
				
				imgInfo.width	= newSize[0];
				imgInfo.height	= newSize[1];
				
				imgInfo.url		= URLBuilder.changeResolutionOfAnyImage(imgInfo, newSize[0], newSize[1]);
			}
		}
		
		return imgInfo;
	}

	// sort streams by their search term
	public static LinkedHashMap<String, List<Stream>> sortStreamsBySearchTerms(List<Stream> streams)
	{
		LinkedHashMap<String, List<Stream>> sorted = new LinkedHashMap<String, List<Stream>>();
		
		// add all generic person/organization streams (= those w/o a certain search term / topic)
		sorted.put("", new LinkedList<Stream>());
		
		for (Stream curStream : streams)
		{
			String searchTerm = curStream.get("searchTerm");
			
			if (searchTerm == null)
				searchTerm = "";
			
			if (!sorted.containsKey(searchTerm))
				sorted.put(searchTerm, new LinkedList<Stream>());
			
			sorted.get(searchTerm).add(curStream);
		}
		
		return sorted;
	}
	
	// sort the streams stores list provided in a JSONObject by the system locale's country and language, then English / GB, then by name
	public static List<JSONObject> sortStreamStoresList(JSONObject storesListContainer)
	{
		List<JSONObject> result = null;
		
		try
		{
			if (storesListContainer != null && storesListContainer.has("stores"))
			{
				JSONArray storesList = storesListContainer.getJSONArray("stores");
				result = new ArrayList<JSONObject>(storesList.length());	// sortable list
				
				// add all array elements to an immediately sortable list
				for (int i = 0; i < storesList.length(); i ++) {
					result.add(storesList.getJSONObject(i));
				}
				
				Collections.sort(result, new Comparator<JSONObject>() {
					public int compare(JSONObject o1, JSONObject o2) {
						int sortValue = 0;
						
						// The system locale is read again on every comparison.
						Locale curLocale = UserPrefs.getSystemLocale();
						
						try
						{
							String o1L = o1.getString("examplelocale");
							String o1C = "";
							String o1Lang = "";
							String o1N = o1.getString("displayname");
							// Only a locale of exactly two parts is split: "de_AT" gives language
							// de and country AT, while "en" or a three-part locale leaves both
							// empty.
							if (o1L.contains("_"))
							{
								String[] o1l = o1L.split("_");
								if (o1l.length == 2)
								{
									o1C = o1l[1];
									o1Lang = o1l[0];
								}						
							}
	
							String o2L = o2.getString("examplelocale");
							String o2C = "";
							String o2Lang = "";
							String o2N = o2.getString("displayname");
							if (o2L.contains("_"))
							{
								String[] o2l = o2L.split("_");
								
								if (o2l.length == 2)
								{
									o2C = o2l[1];
									o2Lang = o2l[0];
								}
							}
							
							// check country
							if (!o1C.equals(o2C))
							{
								if (o1C.equalsIgnoreCase(curLocale.getCountry()))
									return -1;
								else if (o2C.equalsIgnoreCase(curLocale.getCountry()))
									return 1;
							}
								
							// check language
							if (!o1Lang.equals(o2Lang))
							{
								if (o1Lang.equalsIgnoreCase(curLocale.getLanguage()))
									return -1;
								else if (o2Lang.equalsIgnoreCase(curLocale.getLanguage()))
									return 1;
							}
							
							// prefer English, then GB
							if (!o1Lang.equals(o2Lang))
							{
								if (o1Lang.equalsIgnoreCase("en"))
									return -1;
								else if (o2Lang.equalsIgnoreCase("en"))
									return 1;
							}
							
							if (!o1C.equals(o2C))
							{
								if (o1C.equalsIgnoreCase("gb"))
									return -1;
								else if (o2C.equalsIgnoreCase("gb"))
									return 1;
							}
							
							sortValue = o1N.compareToIgnoreCase(o2N);
						}
						catch (JSONException e)
						{
							// A store missing examplelocale or displayname makes the comparator
							// return 0, treating the pair as equal.
							;
						}
						
						return sortValue;
					};
				});
			}
		}
		catch (JSONException e)
		{
			// parsing error, set result to null
			result = null;
			
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns -1, 0 or 1 by comparing dot-separated parts as integers. "1.10" is greater than
	 * "1.9", and missing or non-numeric parts count as 0, so "1.2", "1.2.0" and "1.2.x" are all
	 * equal.
	 */
	public static int compareAppVersions(String s1, String s2) 
	{
		int result 		= 0;
		String[] v1 	= s1.split("\\.");
		String[] v2 	= s2.split("\\.");

		for (int i = 0; i < Math.max(v1.length, v2.length); i++) 
		{
			int vPart1 		= 0;
			int vPart2 		= 0;

			try {
				vPart1 		= v1.length <= i ? 0 : Integer.parseInt(v1[i]);
			} catch (NumberFormatException e) {
				vPart1 		= 0;
			}
			try {
				vPart2 		= v2.length <= i ? 0 : Integer.parseInt(v2[i]);
			} catch (NumberFormatException e) {
				vPart2 		= 0;
			}

			if (vPart1 < vPart2) {
				result 		= -1;
				break;
			} else if (vPart1 > vPart2) {
				result 		= 1;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Builds a plain-text report of every stored preference, selected Settings fields and the
	 * "adfree" purchase state.
	 */
	public static String dumpAppState()
	{
		StringBuilder logText = new StringBuilder();
		
		logText.append("========= XML SETTINGS ============" + "\n");

		Map<String, ?> prefMap = Settings.prefs.getAll();

		Set<? extends Map.Entry<String, ?>> entrySet = prefMap.entrySet();

		Iterator<? extends Map.Entry<String, ?>> it = entrySet.iterator();
		while (it.hasNext())
		{
		  Entry<String, ?> pair = it.next();

		  logText.append(pair.getKey() + " = " + pair.getValue().toString() + "\n");
		}

		logText.append("\n\n");
		logText.append("========= MEMORY STATE ============" + "\n");		
		logText.append("device type = " + Settings.specialDevice + "\n");
		logText.append("udid = " + Settings.getUDID() + "\n");
		logText.append("cachePath = " + Settings.cachePath + "\n");
		logText.append("cachePathRoot = " + Settings.cachePathRoot + "\n");
		logText.append("Versions.showAds = true" + "\n");
		logText.append("\n\n");
		logText.append("========== PURCHASE STATE ===========" + "\n");
		BillingConsts.PurchaseState purchaseState = BillingDatabase.getPurchaseStatus("adfree");
		// A missing record or any state other than PURCHASED is reported as not purchased.
		if (purchaseState != null && purchaseState == BillingConsts.PurchaseState.PURCHASED)
			logText.append("adfree = purchased" + "\n");
		else
			logText.append("adfree = not purchased" + "\n");
			
		
		return logText.toString();
	}
}
