/*
 * Holds the app's global configuration and device profile in static fields, backed by the default
 * SharedPreferences. Constructing a Settings once fills that state in a fixed order: it loads the
 * preferences, reads the API level and heap size, measures the display, detects the device type
 * from installed packages, derives tablet flags, and picks a cache directory. The static getters
 * and setters read and write both those fields and the preferences, so they assume the constructor
 * has already run and `prefs` is not null. The instance fields track app-start timing, which feeds
 * the rating-dialog decision.
 */
package com.fendelix.streams;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fendelix.streams.billing.BillingConsts;
import com.fendelix.streams.billing.BillingDatabase;
import com.fendelix.streams.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
	
    public final static int DEVICE_UNKNOWN = 0;
    public final static int DEVICE_NORMAL = 1;
    public final static int DEVICE_NOOK = 2;
    public final static int DEVICE_AMAZON = 3;
    public final static int DEVICE_BLACKBERRY = 4;

    /**
     * Public limits that are read directly by other code; maximumStreams is kept private and
     * exposed only through getMaximumStreams().
     */
    public final static int maximumFeedsInStream = 100;
    public final static int maximumArticlesInStream = 100;
    private final static int maximumStreams = 1000;

    /**
     * Assigned by the constructor; every static accessor dereferences it, so calling them before a
     * Settings instance exists throws a NullPointerException.
     */
    public static SharedPreferences prefs = null;
    /**
     * In-memory copy of the device id, filled lazily by getUDID() so the preferences are read only
     * once per process.
     */
    private static String udid = null;

    public static int resX;
    public static int resY;
    public static double resDensity;
    public static int firmwareVersion = 0;
    public static boolean tablet = false;
    public static boolean lightTablet = false;
    public static int defaultArticlesPerUpdate = 10;
    private static boolean hideReadArticles = false;
    public static int maxHeapSize = 16;
    public static boolean allowForegroundImageDecoding = true;
    public static int contentViewCacheSize = 10;
    public static int contentViewPrerender = 2;
    public static boolean cardsRecycling = true;
    /**
     * Both cache defaults are replaced by detectCachePath(), which ends with cachePath and
     * cachePathRoot carrying a trailing slash except on its early return.
     */
    public static String cachePathRoot = Environment.getExternalStorageDirectory() + "/";
    public static String cachePath = Environment.getExternalStorageDirectory() + "/MyFendelix/";
    /**
     * Keeps the value detectCachePath() chose before resolution, so it may be one of the
     * placeholder tokens "__externalcache" or "__internaldata" rather than a real path.
     */
    public static String originalCachePath = "";
    public static boolean cacheFound = false;
    public static boolean cacheIsExternalCacheDir = false;
    private static String[] externalAdProviders = null;

    /**
     * Per-instance copies of the app-start statistics, loaded in the constructor and updated by
     * incrementAppStarts().
     */
    public float averageTimeBetweenAppStarts = 0.0f;
    public long lastAppStart = 0;

    public static int specialDevice = DEVICE_UNKNOWN;

	public Settings(Context context) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        try {
            // Build.VERSION.SDK is a string; if it fails to parse, the level stays 0 and every
            // later ">= 8" or ">= 11" check takes its older-platform branch.
            firmwareVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
        } catch(Exception e) {
            firmwareVersion = 0;
        }
        // Max heap in MiB, truncated; for example 33,554,432 bytes divided by 1,048,576 gives 32.
        maxHeapSize = (int)(Runtime.getRuntime().maxMemory()/1048576L);
        // The order matters: detectTablet() needs the resolution and the device type, and
        // detectCachePath() needs the device type, the API level and prefs.
        detectResolution(context);
        detectSpecialDeviceType(context);
        detectTablet(context);
        detectCachePath(context);

        if (tablet && Settings.firmwareVersion >= 11) {
            // Tablet.
            Settings.contentViewCacheSize = 25;
            Settings.defaultArticlesPerUpdate = 20;
        } else if (Settings.firmwareVersion < 8) {
            Settings.allowForegroundImageDecoding = false;
        }
        // Tiers by heap size in MiB: below 18 gives 6/2, above 38 gives 20/8, 26 to 38 gives 15/5,
        // and 18 to 25 gives 10/3; a 32 MiB heap lands in the 15/5 tier.
        if (Settings.maxHeapSize < 18) {
            Settings.contentViewCacheSize = 6;
            Settings.contentViewPrerender = 2;
        } else if (Settings.maxHeapSize > 38) {
            Settings.contentViewCacheSize = 20;
            Settings.contentViewPrerender = 8;
        } else if (Settings.maxHeapSize > 25) {
            Settings.contentViewCacheSize = 15;
            Settings.contentViewPrerender = 5;
        } else {
            Settings.contentViewCacheSize = 10;
            Settings.contentViewPrerender = 3;
        }
        lastAppStart = prefs.getLong("appstats_last_start", 0);
        // When no value is stored, the average starts at seven days in milliseconds (604,800,000).
        averageTimeBetweenAppStarts = prefs.getFloat("appstats_time_between_starts", 7f * 60f * 60f * 24f * 1000f);
        hideReadArticles = prefs.getBoolean("hideReadArticles", false);
	}

    /**
     * Resolves the stored "cachePath" preference, or probes candidate directories when it is
     * absent, and stores the choice as a token or an absolute path; it then turns that value into
     * a usable cachePath and cachePathRoot.
     */
    public static void detectCachePath(Context context) {
        // We detect all possible cache path locations and choose the one with the most space. We then save this
        // as a setting called "cachePath" for later usage.
        //
        // On Blackberry a stored external cache dir is checked for writability first; if that fails, the
        // path is detected again.

        Settings.cachePath = Settings.prefs.getString("cachePath", null);
        // Rewrites a stored absolute path that equals the current external cache dir into the
        // "__externalcache" token, so the resolution step below looks the directory up again on
        // each start.
        if (Settings.firmwareVersion >= 8 && Settings.cachePath != null && context.getExternalCacheDir() != null && Settings.cachePath.equals(context.getExternalCacheDir().getAbsolutePath() + "/")) {
            // External cache dir.
            Settings.cachePath = "__externalcache";
            Settings.setValue("cachePath", Settings.cachePath);
        }
        if (Settings.cachePath != null && Settings.cachePath.equals("__externalcache") && Settings.specialDevice == DEVICE_BLACKBERRY) {
            // Probes writability by creating and then deleting a file; any failure clears
            // cachePath so the full detection below runs again.
            final File testFile = new File(context.getExternalCacheDir().getAbsolutePath() + "/test");
            try {
                testFile.createNewFile();
            } catch (IOException ignored) { }
            if (testFile.exists() && testFile.canWrite()) {
                testFile.delete();
            } else {
                Settings.cachePath = null;
            }
        }
        if (Settings.cachePath == null) {
            String externalCacheDir = null;
            String internalDataDir = null;
            // On DEVICE_BLACKBERRY only the internal files dir is added as a candidate, and the
            // external cache dir is left null.
            if (Settings.specialDevice == DEVICE_BLACKBERRY) {
                // Blackberry: use the internal data dir.
                internalDataDir = context.getFilesDir().getAbsolutePath();
            } else if (Settings.firmwareVersion >= 8) {
                // Try to get external cache dir (Level 8+).
                if (context.getExternalCacheDir() != null) {
                    externalCacheDir = context.getExternalCacheDir().getAbsolutePath();
                }
            } else {
                // No system provided external cache dir below Level 8.
                // If possible, we try to manually assemble the path.
                if (Environment.getExternalStorageDirectory() != null) {
                    externalCacheDir = Environment.getExternalStorageDirectory() + "/android/data/" + context.getPackageName() + "/cache";
                }
            }

            String[] locations;

            // Define a set of possible scratch paths for caching to traverse.
            final String s1 = "/mnt/sdcard";
            final String s3 = "/mnt/media";
            final String s4 = "/emmc";
            final String s5 = "/mnt/sdcard-ext";
            final String s6 = "/storage/extSdCard";
            final String s6b = "/mnt/extSdCard";
            final String s7 = "/storage/sdcard0/external_sd";
            final String s8 = "/mnt/sdcard/external_sd";

            // Candidates are tried in this order; null entries (the dirs not set above) are
            // skipped.
            locations = new String[]{internalDataDir, externalCacheDir, s5, s1, s3, s4, s6, s6b, s7, s8};
            long maxFreespace = -1;
            String maxCachePath = null;
            String firstCachePath = null;
            for (String possibleLocation : locations) {
                if (possibleLocation == null) {
                    continue;
                }
                // Once the best location found has more than 1,000,000,000 bytes free, the
                // remaining candidates are not examined.
                if (maxFreespace > 1000*1000*1000) {
                    continue;
                }
                if (!(new File(possibleLocation).exists())) {
                    continue;
                }
                if (firstCachePath == null) {
                    firstCachePath = possibleLocation;
                }
                StatFs statfs = new StatFs(possibleLocation);
                // Free bytes are block size times available blocks, cast to long first so the
                // product cannot overflow int.
                long availableSpace = (long)statfs.getBlockSize() * (long)statfs.getAvailableBlocks();
                // A candidate is tested only if it beats the current best by at least 1,000,000
                // bytes, or if there is no best yet; with a best of 500,000,000, a candidate with
                // 500,500,000 free is skipped because 499,500,000 is less than 500,000,000.
                if (availableSpace-1*1000*1000 >= maxFreespace || maxFreespace < 0) {
                    // We have found a suitable location, let's see if it actually works.
                    final File testFile = new File(possibleLocation + "/testfile-" + context.getPackageName());
                    // Only a location where a test file can be created and is writable is kept;
                    // the test file is removed in both branches, and an IOException just drops the
                    // candidate.
                    try {
                        if (!testFile.exists()) {
                            testFile.createNewFile();
                        }
                        if (testFile.exists()) {
                            if (!testFile.canWrite()) {
                                testFile.delete();
                            } else {
                                testFile.delete();
                                if (maxCachePath == null || availableSpace > maxFreespace) {
                                    maxFreespace = availableSpace;
                                    maxCachePath = possibleLocation;
                                }
                            }
                        }
                    } catch (IOException ignored) { }
                }
            }
            // If no candidate passed the write test, the external cache dir is used without
            // testing (it may still be null).
            if (maxCachePath == null) {
                maxCachePath = externalCacheDir;
            }
            // Known system dirs are stored as tokens; any other directory gets the package name
            // appended, so "/mnt/sdcard" becomes "/mnt/sdcard/" followed by the package name.
            if (maxCachePath != null) {
                if (externalCacheDir != null && maxCachePath.equals(externalCacheDir)) {
                    Settings.cachePath = "__externalcache";
                } else if (internalDataDir != null && maxCachePath.equals(internalDataDir)) {
                    Settings.cachePath = "__internaldata";
                } else {
                    Settings.cachePath = maxCachePath + (maxCachePath.endsWith("/") ? "" : "/") + context.getPackageName();
                }
                Settings.cacheFound = true;
                Settings.setValue("cachePath", Settings.cachePath);
            } else {
                // Nope, we did not get a valid storage path. We will use the built-in cache paths.
                Settings.cachePath = "__externalcache";
                Settings.cacheFound = false;
            }
        } else {
            Settings.cacheFound = true;
        }

        Settings.originalCachePath = Settings.cachePath;
        // Replaces the tokens with real paths: "__internaldata" maps to the app's files dir, and
        // "__externalcache" maps to the external cache dir.
        if (Settings.cachePath != null && Settings.cachePath.equals("__internaldata")) {
            Settings.cacheIsExternalCacheDir = true;
            Settings.cachePath = context.getFilesDir().getAbsolutePath();
        }
        if (Settings.cachePath != null && Settings.cachePath.equals("__externalcache")) {
            Settings.cacheIsExternalCacheDir = true;
            // Below API level 8 there is no getExternalCacheDir(), so the same path as in the
            // probe step is assembled by hand.
            if (Settings.firmwareVersion <= 7) {
                // Below Level 8 the path is assembled manually.
                Settings.cachePath = Environment.getExternalStorageDirectory() + "/android/data/" + context.getPackageName() + "/cache";
            } else {
                // Without an external cache dir, the method returns early, leaving cachePathRoot
                // unchanged and cachePath without its trailing slash.
                if (context.getExternalCacheDir() == null) {
                    Settings.cacheFound = false;
                    return;
                }
                Settings.cachePath = context.getExternalCacheDir().getAbsolutePath();
            }
        }
        // A path under external storage uses the storage root as its root; any other path uses
        // itself with a trailing package-name segment stripped, so "/mnt/sdcard-ext/" plus the
        // package name gives a root of "/mnt/sdcard-ext/".
        if (Settings.cachePath != null && Environment.getExternalStorageDirectory() != null && Settings.cachePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            Settings.cachePathRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            Settings.cachePathRoot = Settings.cachePath;
            if (Settings.cachePathRoot.endsWith(context.getPackageName())) {
                Settings.cachePathRoot = Settings.cachePathRoot.substring(0, Settings.cachePathRoot.length()-context.getPackageName().length());
            }
        }
        // Appends trailing slashes so callers such as getExternalDatabasePath() can join names by
        // plain concatenation.
        if (Settings.cachePathRoot != null && !Settings.cachePathRoot.endsWith("/")) {
            Settings.cachePathRoot = Settings.cachePathRoot + "/";
        }
        if (Settings.cachePathRoot != null && !Settings.cachePath.endsWith("/")) {
            Settings.cachePath = Settings.cachePath + "/";
        }
    }

	/**
	 * Stores the raw pixel size and the density factor that the dip helpers divide by.
	 */
	private void detectResolution(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		Settings.resX = dm.widthPixels;
		Settings.resY = dm.heightPixels;
        Settings.resDensity = context.getResources().getDisplayMetrics().density;
	}

    /**
     * Worked cases: 800x1280 at density 1.0 gives a shorter side of 800 dip, which makes a tablet
     * on API 11+; 600x1024 at 1.0 gives 600 dip, a light tablet; 480x800 at 1.5 gives 320 dip,
     * neither.
     */
    private void detectTablet(Context context) {
        // Detect if we run on a tablet device.
        if (Settings.firmwareVersion >= 11) {
            if (getLowestResolutionInDip() >= 720) {
                Settings.tablet = true;
            }
        }
        // Below API 11 a large screen can only become lightTablet, because the tablet flag is
        // never set there.
        if (!Settings.tablet && getLowestResolutionInDip() >= 500) {
            Settings.lightTablet = true;
        }
        // DEVICE_NOOK devices are downgraded from tablet to lightTablet.
        if (Settings.tablet && Settings.specialDevice == DEVICE_NOOK) {
            // Nook devices are treated as light tablets.
            Settings.tablet = false;
            Settings.lightTablet = true;
        }
    }

    /**
     * Checks package names in a fixed order, and the first one installed decides the type; because
     * every check first tests for DEVICE_UNKNOWN, a type set earlier is never overwritten by a
     * later call.
     */
    public static void detectSpecialDeviceType(Context context) {
        // Detect the device type by the installed store apps.
        PackageManager pm = context.getPackageManager();
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent; that
                // exception is swallowed and the next probe runs.
                ApplicationInfo ai = pm.getApplicationInfo("com.android.vending", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_NORMAL;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.amazon.cloud9", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_AMAZON;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.amazon.email", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_AMAZON;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.bn.nook.shop", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_NOOK;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.nook.connectivity.service", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_NOOK;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.qnx.android.app.launcher", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_BLACKBERRY;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (Settings.specialDevice == DEVICE_UNKNOWN) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo("com.rim.messaging", 0);
                if (ai != null) {
                    Settings.specialDevice = DEVICE_BLACKBERRY;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

	/**
	 * Returns the same id for the life of the install: first the static cache, then the
	 * preference, and otherwise a new random UUID.
	 */
	public static String getUDID() {
        String udid;
        if (Settings.udid != null) {
            udid = Settings.udid;
        } else {
            udid = prefs.getString("udid", null);
            if (udid == null) {
                SharedPreferences.Editor editor = prefs.edit();
                // A newly generated id is committed together with installTime in epoch seconds,
                // which getInstallTime() and the rating check read later.
                udid = UUID.randomUUID().toString();
                editor.putString("udid", udid);
                editor.putLong("installTime", System.currentTimeMillis()/1000);
                editor.commit();
            }
            Settings.udid = udid;
        }
		return udid;
	}

    /**
     * DEVICE_NORMAL, DEVICE_AMAZON and DEVICE_NOOK each get their own store address, and any other
     * type falls back to a generic market web URL.
     */
    public static Intent getOpenMarketIntent() {
        // Turns into the right Intent depending what Android (AppStore) is running on.
        String url = null;
        if (Settings.specialDevice == Settings.DEVICE_NOOK) {
            url = "_nook:2940043860118";
        } else if (Settings.specialDevice == Settings.DEVICE_AMAZON) {
            url = "http://www.amazon.com/gp/mas/dl/android?p=com.fendelix.streams";
        } else if (Settings.specialDevice == Settings.DEVICE_NORMAL) {
            url = "market://details?id=com.fendelix.streams";
        }
        if (url == null) {
            url = "http://market.android.com/details?id=com.fendelix.streams";
        }
        Intent intent;
        // URLs with the "_nook" prefix become a store-specific details action; substring(6) drops
        // the six-character "_nook:" prefix and passes the remaining code as the extra.
        if (url == null) {
            intent = null;
        } else if (url.startsWith("_nook")) {
            // Open the product details in the Nook store app.
            intent = new Intent();
            intent.setAction("com.bn.sdk.shop.details");
            intent.putExtra("product_details_ean", url.substring(6));
        } else {
            // Any other URL opens through a standard ACTION_VIEW intent.
            intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        }
        return intent;
    }


    /**
     * Follows the same device mapping as getOpenMarketIntent() but returns a shareable web link;
     * DEVICE_NORMAL takes its link from Versions.
     */
    public static String getDownloadAppLink() {
        // Turns into the right download link depending what Android (AppStore) is running on.
        String url = null;
        if (Settings.specialDevice == Settings.DEVICE_NOOK) {
            url = "http://www.barnesandnoble.com/w/fendelix-dj-your-news-fendelix/1105869753";
        } else if (Settings.specialDevice == Settings.DEVICE_AMAZON) {
            url = "http://www.amazon.com/Fendelix/dp/B004XWEDKE";
        } else if (Settings.specialDevice == Settings.DEVICE_NORMAL) {
            url = Versions.androidDownloadLink_playstore;
        }
        if (url == null) {
            url = "http://market.android.com/details?id=com.fendelix.streams";
        }
        return url;
    }

	public static int getLowestResolutionInDip() {
        // The result is truncated to int; for example 1080 px at density 3.0 gives 360 dip.
        int resInDip = (int)((double)Settings.getLowestResolution() / Settings.resDensity);
		return resInDip;
	}

	public static int getLowestResolution() {
		int resolution = resX < resY ? resX : resY;
		return resolution;
	}

    public static int getLargestResolutionInDip() {
        int resInDip = (int)((double)Settings.getLargestResolution() / Settings.resDensity);
        return resInDip;
    }

    public static int getLargestResolution() {
        int resolution = resY > resX ? resY : resX;
        return resolution;
    }

    public static boolean isLowHeightDevice() {
        // For example, 480x800 px at density 1.5 gives a longest side of about 533 dip, which is
        // not a low-height device.
        return (getLargestResolutionInDip() < 470);
    }

    /**
     * Returns epoch seconds, or -1 if getUDID() has never stored a value; callers must multiply by
     * 1000 to compare with milliseconds.
     */
    public Long getInstallTime() {
        Long installTime;
        try {
            installTime = prefs.getLong("installTime", -1);
        } catch (Exception e) {
            installTime = 0L;
        }
        return installTime;
    }
	
	public String getClientDevice() {
		// Returns the device name.
		return Build.MODEL + " - " + Build.PRODUCT;
	}

    public static String getClientModel() {
        return Build.MODEL;
    }

    public String getClientDeviceSystemVersion() {
		return Build.VERSION.SDK;
	}

    public String getClientDeviceBuild() {
        return Build.FINGERPRINT;
    }

	public String getClientType() {
		return "android";
	}
	
	public static int getAppStarts() {
		return prefs.getInt("appStarts", 0);
	}

    /**
     * Records the current time on the first call, so later calls return that first value.
     */
    public static long getFirstAppStartTimestamp() {
        long time = prefs.getLong("firstAppStartTimestamp", 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            Settings.setValue("firstAppStartTimestamp", time);
        }
        return time;
    }
	
	/**
	 * Counts every start, but updates the average interval only when the last recorded start is
	 * more than an hour old; the very first start only records the timestamp.
	 */
	public void incrementAppStarts() {
		SharedPreferences.Editor editor = prefs.edit();
        if (lastAppStart == 0) {
            lastAppStart = System.currentTimeMillis();
            editor.putLong("appstats_last_start", lastAppStart);
        } else if (lastAppStart <= System.currentTimeMillis()-1000*60*60) {
            float newTimeBetween = System.currentTimeMillis() - lastAppStart;
            // Exponential moving average with a 5% weight: an average of 604,800,000 ms and a new
            // gap of 86,400,000 ms give 574,560,000 + 4,320,000 = 578,880,000 ms.
            averageTimeBetweenAppStarts = averageTimeBetweenAppStarts * 0.95f + newTimeBetween * 0.05f;
            editor.putFloat("appstats_time_between_starts", averageTimeBetweenAppStarts);
            lastAppStart = System.currentTimeMillis();
            editor.putLong("appstats_last_start", lastAppStart);
        }
        // getAppStarts() still reads the committed count here, because the editor's changes take
        // effect only at commit().
        editor.putInt("appStarts", getAppStarts()+1);
        editor.commit();
	}
	
	/**
	 * All conditions must hold; lastAppStart is the value loaded at construction or updated by
	 * incrementAppStarts(), so calling this after that method in the same session measures from
	 * the current start.
	 */
	public boolean shouldWeShowAppRateDialog() {
		if (!allowLinkToMarket()) {
			return false;
		}
		long curTime = System.currentTimeMillis();
		boolean appStartNotTooLongAgo = (curTime - this.lastAppStart < 1000*60*60*36); // had a start any time in the last 36 hours
		boolean appStartNotTooShortAgo = (curTime - this.lastAppStart > 1000*60*10); // and that start was more than 10 minutes ago
		boolean lastRateDialogShownLongAgo = (curTime - prefs.getLong("lastAppRateDialogShown", 0) > (1000l*60l*60l*24l*4l)); // last rate dialog older than 4 days
		boolean userDidntRejectTheDialog = !prefs.getBoolean("userRejectedAppRateDialog", false); // user didn't yet reject rating dialog
		boolean userNotAlreadyRated = !prefs.getBoolean("userRatedForApp", false); // user hasn't rated for app yet
		boolean userUsesAppOften = averageTimeBetweenAppStarts < (1000f*60f*60f*56f); // user starts the app at least every 56 hours on average
		// installTime is in seconds, hence the *1000; the -1 stored when no id exists fails the >
		// 0 test and blocks the dialog.
		boolean userHasAppSinceLongTime = getInstallTime() > 0 && (curTime-getInstallTime()*1000 > 1000*60*60*24*10); // user has app for minimum 10 days
		return (appStartNotTooLongAgo && appStartNotTooShortAgo && lastRateDialogShownLongAgo && userDidntRejectTheDialog && userNotAlreadyRated && userUsesAppOften && userHasAppSinceLongTime);
	}
	
	public long getLastStreamsUpdate() {
		return prefs.getLong("lastStreamsUpdate", 0);
	}
	
	public void setLastStreamsUpdate() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastStreamsUpdate", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Relative names resolve against cachePath, so this is only meaningful after detectCachePath()
	 * has run.
	 */
	public File cacheFile(String filename) {
		File file = new File(cachePath, filename);
		return file;
	}
	
	public static String getExternalDatabasePath() {
		// Relies on the trailing slash detectCachePath() puts on cachePath; without it the name
		// would be glued onto the last directory name.
		return cachePath + "databases";
	}
	
	public static long getLastTutorialVersion() {
		return prefs.getLong("lastTutorialVersion", 0);
	}
	
	public static void setLastTutorialVersion(int version) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastTutorialVersion", version);
		editor.commit();
	}
	
	public static int getMaximumStreams() {
        // Return amount of streams user could add.
		return Settings.maximumStreams;
	}

    /**
     * Updates both the stored comma-joined preference and the static array, so
     * hasExternalAdProvider() does not reload stale data; passing null removes the key.
     */
    public static void setExternalAdProviders(String[] providers) {
        if (providers == null) {
            Settings.removeValue("externalAdProviders");
        } else {
            String providersString = TextUtil.arrayToString(providers, ",");
            Settings.setValue("externalAdProviders", providersString);
        }
        Settings.externalAdProviders = providers;
    }

    /**
     * Loads the array lazily from preferences on the first call: a missing or empty string becomes
     * an empty array, and otherwise the string is split on commas; matching is an exact,
     * case-sensitive comparison.
     */
    public static boolean hasExternalAdProvider(String provider) {
        if (Settings.externalAdProviders == null) {
            String externalAdProvidersString = Settings.prefs.getString("externalAdProviders", null);
            if (externalAdProvidersString == null || externalAdProvidersString.equals("")) {
                Settings.externalAdProviders = new String[0];
            } else {
                Settings.externalAdProviders = externalAdProvidersString.split("\\,");
            }
        }
        boolean hasIt = false;
        for (int i=0; i<Settings.externalAdProviders.length; i++) {
            if (Settings.externalAdProviders[i].equals(provider)) {
                hasIt = true;
                break;
            }
        }
        return hasIt;
    }

    public static boolean supportsWidgets() {
        return Settings.specialDevice == Settings.DEVICE_NORMAL;
    }

    public boolean isSoundEffects() {
    	return prefs.getBoolean("soundEffects", true);
    }

    /**
     * Ads are off for DEVICE_NOOK, DEVICE_AMAZON and DEVICE_BLACKBERRY, when the "adsDisableCode"
     * flag is set, or when the "adfree" purchase state is PURCHASED; a null state counts as not
     * purchased.
     */
    public static boolean isAdsOnMainScreenDisabled() {
        // Ads are disabled on special devices, by the disable code, or after the ad-free purchase.
        if (Settings.specialDevice == Settings.DEVICE_NOOK || Settings.specialDevice == Settings.DEVICE_AMAZON || Settings.specialDevice == Settings.DEVICE_BLACKBERRY) {
            return true;
        }
        if (!Settings.prefs.getBoolean("adsDisableCode", false)) {
            BillingConsts.PurchaseState purchase = BillingDatabase.getPurchaseStatus("adfree");
            if (purchase == null || purchase != BillingConsts.PurchaseState.PURCHASED) {
                // Ads will be shown. Just keep evaluating.
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * With enforceAdsInDebugMode and the "adDebugMode" preference both set, the method returns
     * false before any other rule is checked.
     */
    public static boolean isMediafedTileAdsDisabled(boolean enforceAdsInDebugMode) {
        // Are the mediafed tile ads disabled?
        if (enforceAdsInDebugMode && Settings.prefs.getBoolean("adDebugMode", false)) {
            return false;
        }
        if (isAdsOnMainScreenDisabled()) {
            return true;
        } else if (UserPrefs.getImageSize().equals("off")) {
            return true;
        }
        return false;
    }

    public static boolean supportsAdPurchase() {
        if (Settings.specialDevice == Settings.DEVICE_NORMAL) {
            return false;
        }
        return false;
    }

    public static boolean allowLinkToMarket() {
        return Settings.specialDevice != Settings.DEVICE_BLACKBERRY;
    }
    
    public static boolean isBrokenAtrixPhone() {
    	return Build.DEVICE.equalsIgnoreCase("olympus") || Build.DEVICE.equalsIgnoreCase("sunfire");
    }

    public boolean isExtrasEnabled() {
    	return prefs.getBoolean("extras", false);
    }

    public boolean isScrollLock() {
        return prefs.getBoolean("scrollLock", false);
    }
    
    public static boolean isSpingServerDisabled() {
    	return prefs.getBoolean("disable_sping", false);
    }

    public static boolean isAdvancedFeatures() {
        return prefs.getBoolean("advanced_features", false);
    }

    public static boolean isTestFeatures() {
        return prefs.getBoolean("test_features", false);
    }
    
    /**
     * Resolution order: a non-empty "serverOverride", then the "server" preference, then the
     * built-in default host.
     */
    public static String getServerHost() {
        String retVal = prefs.getString("serverOverride", "");
    	if ("".equals(retVal)) {
            retVal = prefs.getString("server", null);
            if (retVal == null) {
                retVal = "api.server.example";
            }
    	}
    	return retVal;
    }

    public static Double getOverrideLatitude() {
        // contains() is checked first so an unset value yields null rather than 0.0; the stored
        // float is widened to double.
        return Settings.prefs.contains("overrideLatitude") ? (double)Settings.prefs.getFloat("overrideLatitude", 0f) : null;
    }

    public static Double getOverrideLongitude() {
        return Settings.prefs.contains("overrideLongitude") ? (double)Settings.prefs.getFloat("overrideLongitude", 0f) : null;
    }
    
    public static int getDetailsLargeImageWidth() {
        // 95% of the shorter side, capped at 1490; for example 1080 px gives 1026.
        return Math.min(1490, (int)((Math.min(Settings.resX, Settings.resY)) * 0.95));
    }

    public static int getDetailsLargeImageMaxHeight() {
        // 1.5 times the longer side, capped at 1490; for example 800 px gives 1200, and 1920 px
        // gives 2880, which is capped to 1490.
        return  Math.min(1490, (int)((Math.max(Settings.resX, Settings.resY)) * 1.5));
    }
    
    public String getBingLanguage() {
    	return prefs.getString("bing_language", "en");
    }

    public static boolean hideReadArticles() {
        return Settings.hideReadArticles;
    }

    /**
     * Updates the in-memory flag read by hideReadArticles() and persists it, so the next
     * construction loads the same value.
     */
    public static void setHideReadArticles(boolean value) {
        Settings.hideReadArticles = value;
        Settings.setValue("hideReadArticles", value);
    }

    public static boolean isNicerApp() {
        return Settings.prefs.getBoolean("make_app_nicer", false);
    }

    public static boolean isDebugShowPings() {
        return Settings.prefs.getBoolean("show_sping_wakeup", false);
    }

    public static boolean setValue(final String key, final int value) {
    	// Saves a setting.
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	editor.putInt(key, value);
    	// Returns whether the commit succeeded; the other setValue overloads also commit
    	// synchronously but discard that result.
    	return editor.commit();
    }
    
    public static void setValue(String key, long value) {
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	editor.putLong(key, value);
    	editor.commit();
    }
    
    public static void setValue(String key, float value) {
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	editor.putFloat(key, value);
    	editor.commit();
    }
    
    public static void incValue(final String key) {
    	// Sets a value with the value + 1 on the current regular value.
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	// Reads the current int (0 if absent), then writes it back plus one in a separate commit.
    	editor.putInt(key, Settings.prefs.getInt(key, 0)+1);
    	editor.commit();
    }

    public static void setValue(final String key, final String value) {
    	// Saves a setting.
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	editor.putString(key, value);
    	editor.commit();
    }

    public static void setValue(final String key, final boolean value) {
    	// Saves a setting.
    	SharedPreferences.Editor editor = Settings.prefs.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }
    
    public static void removeValue(String key) {
        SharedPreferences.Editor editor = Settings.prefs.edit();
        editor.remove(key);
        editor.commit();
    }
    
    /**
     * Every key is written through the String overload, so each value is stored as a string
     * whatever its JSON type; a key whose getString fails is logged and skipped while the rest
     * continue.
     */
    public static void setValues(JSONObject json) {
    	// Applies a JSONObject as Settings.
    	Iterator<String> itr = json.keys();
    	while(itr.hasNext()) {
    	   String key = itr.next();
    	   try {
			Settings.setValue(key, json.getString(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	}
    }
}
