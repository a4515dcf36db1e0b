/*
 * Reads and writes the app's user settings in the SharedPreferences held by Settings.prefs, and
 * supplies defaults that depend on the device when a key is absent. Many string values carry a
 * one-letter prefix, such as "s13" or "t2". The getters strip it with substring(1) and the setters
 * add it back. Writes made through getEditor are staged on one shared editor and reach storage
 * only when commit() runs. The theme is cached in a static field until onPreferencesChanged clears
 * it.
 */
package com.fendelix.streams;

import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Access to the user's preference values.
 */
public class UserPrefs {
	public static final int THEME_LIGHT = 1;
	public static final int THEME_DARK = 2;

	public static final int FONT_TYPE_SERIF = 1;
	public static final int FONT_TYPE_SANS_SERIF = 2;
	public static final int FONT_TYPE_SANS_SERIF_LIGHT = 3;

	/**
	 * Zero means not yet read, and getTheme loads and caches the stored value on first use.
	 */
	private static int theme = 0;
	/**
	 * One editor is shared by all staged writes, from its creation until commit().
	 */
	private static SharedPreferences.Editor editor = null;
	public static final String REFRESH_WIFI = "wifi";
	public static final String REFRESH_ALL_NETS = "allnets";

	public static void commit() {
		// After committing, the editor is dropped, so the next getEditor starts a fresh one.
		// Committing when nothing was staged does nothing.
		if (editor != null) {
			editor.commit();
		}
		editor = null;
	}

	public static SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = Settings.prefs.edit();
		}
		return editor;
	}

	public static void onPreferencesChanged() {
		theme = 0;
	}

	public static int getTheme() {
		if (theme != 0) {
			return theme;
		} else {
			final String value = Settings.prefs.getString("theme", "bright");
			// Only the exact value "dark" selects the dark theme. Any other stored value, and the
			// default "bright", give THEME_LIGHT.
			if (value.equals("dark")) {
				theme = THEME_DARK;
			} else {
				theme = THEME_LIGHT;
			}
			return theme;
		}
	}

	public static String getImageSize() {
		return Settings.prefs.getString("articleImageSize", "large");
	}

	public static String getHideActionBarSetting() {
		// A tablet always shows the bar and a low-height device always hides it. Only the other
		// devices consult the stored choice.
		if (Settings.tablet) {
			return "showalways";
		} else if (Settings.isLowHeightDevice()) {
			return "hidealways";
		} else {
			return Settings.prefs.getString("show_action_bar", Settings.lightTablet ? "showalways" : "hidelandscape");
		}
	}

	public static String getHideNotificationBarSetting() {
		return Settings.prefs.getString("show_notification_bar", "showalways");
	}

	// Old preference with named sizes
	public static int getCardTextSizeOldAndReallyDeprecated() {
		final String tSize = Settings.prefs.getString("cardTextSize", "large");
		// "larger" maps to 14, "large" (the default) to 13 and "small" to 10. Any other value
		// gives 11.
		int ret = 11;
		if (tSize.equals("larger")) {
			ret = 14;
		}
		if (tSize.equals("large")) {
			ret = 13;
		}
		if (tSize.equals("small")) {
			ret = 10;
		}
		return ret;

	}

	public static float getCardTextSize(float size) {
		float s = size;
		// For density 1.0, both steps apply: 13 becomes 14.5, and on a tablet this is then scaled
		// to 18.125. For density 1.5, only the first step applies, giving 13.5.
		if (Settings.resDensity < 1.6) {
			s = s + 0.5f;
		}
		if (Settings.resDensity < 1.4) {
			s = s + 1.0f;
		} else if (Settings.resDensity < 0.9) {
			s = s + 2.0f;
		}
		if (Settings.tablet) {
			s = s * 1.25f;
		} else if (Settings.lightTablet) {
			s = s * 1.2f;
		}
		return s;
	}

	// Stored values carry a one-character prefix, e.g. "s13"
	public static float getCardTextSize(boolean rawSize) {
		float size;
		try {
			// The leading character is dropped before parsing, so "s13" reads as 13. If parsing
			// fails, the fallback of 13 is returned without any device scaling, even when rawSize
			// is false.
			size = Float.parseFloat(Settings.prefs.getString("cardTextSize2", "s13").substring(1));
			if (!rawSize) {
				size = getCardTextSize(size);
			}
		} catch (final NumberFormatException e) {
			size = 13.0f;
		}
		return size;
	}

	public static int getCardTextFontType() {
		String tSize = null;
		try {
			tSize = Settings.prefs.getString("cardTextFontType", null);
			if (tSize != null) {
				// A stored "t3" yields 3. A missing or unparseable value falls through to the
				// device default below.
				return Integer.parseInt(tSize.substring(1));
			}
		} catch (final NumberFormatException e1) {
		}

		// The light sans-serif face is only the default on API level 16 or higher, with a density
		// above 1.9 or a tablet.
		if (Settings.firmwareVersion >= 16 && (Settings.resDensity > 1.9 || Settings.tablet || Settings.lightTablet)) {
			return FONT_TYPE_SANS_SERIF_LIGHT;
		} else {
			return FONT_TYPE_SANS_SERIF;
		}
	}

	public static void setCardTextFontType(int fontType) {
		// The "t" prefix matches the one character that getCardTextFontType strips when reading.
		Settings.setValue("cardTextFontType", "t" + fontType);
	}

	public static float getTextSize(float size) {
		// The size is always raised by 10% first, e.g. the default 19 becomes 20.9, and on a
		// tablet 26.125.
		float s = size * 1.1f;
		if (Settings.tablet) {
			s = (float) (s * 1.25);
		} else if (Settings.lightTablet) {
			s = (float) (s * 1.15);
		}
		if (Settings.resDensity < 0.8) {
			s = (float) (s * 1.05);
		}
		return s;
	}

	// Stored values carry a one-character prefix, e.g. "s19"
	public static float getTextSize(boolean rawSize) {
		float size;
		try {
			// "s19" parses to 19. On a parse failure the result is 18, not the 19 of the default
			// string, and it is left unscaled.
			size = Float.parseFloat(Settings.prefs.getString("textSize", "s19").substring(1));
			if (!rawSize) {
				size = getTextSize(size);
			}
		} catch (final NumberFormatException e) {
			size = 18.0f;
		}
		return size;
	}

	public static float getTextLineSpacing() {
		String tSize = null;
		try {
			tSize = Settings.prefs.getString("textLineSpacing", null);
			if (tSize != null) {
				return Float.parseFloat(tSize.substring(1));
			}
		} catch (final NumberFormatException e1) {
		}

		if (Settings.tablet || Settings.lightTablet) {
			return 1.5f;
		} else {
			return 1.1f;
		}
	}

	public static void setTextLineSpacing(float spacing) {
		// Written with an "s" prefix, e.g. 1.5 is stored as "s1.5", matching the read in
		// getTextLineSpacing.
		Settings.setValue("textLineSpacing", "s" + spacing);
	}

	public static int getTextFontTypeOldAndReallyDeprecated() {
		String tSize = null;
		try {
			tSize = Settings.prefs.getString("textFontType", null);
			if (tSize != null) {
				return Integer.parseInt(tSize.substring(1));
			}
		} catch (final NumberFormatException e1) {
		}

		if (Settings.tablet || Settings.lightTablet) {
			return FONT_TYPE_SERIF;
		} else {
			return FONT_TYPE_SANS_SERIF;
		}
	}

	public static int getTextFontType() {
		String tSize = null;
		try {
			tSize = Settings.prefs.getString("textFontType", null);
			if (tSize != null) {
				return Integer.parseInt(tSize.substring(1));
			}
		} catch (final NumberFormatException e1) {
		}

		// The checks run in order, so a tablet with API level 16 or higher and density above 1.4
		// gets the light face rather than serif.
		if (Settings.firmwareVersion >= 16 && Settings.resDensity > 1.4) {
			return FONT_TYPE_SANS_SERIF_LIGHT;
		} else if (Settings.tablet || Settings.lightTablet) {
			return FONT_TYPE_SERIF;
		} else {
			return FONT_TYPE_SANS_SERIF;
		}
	}

	public static void setTextFontType(int fontType) {
		Settings.setValue("textFontType", "t" + fontType);
	}

	public static int[] getAvailableFontTypes() {
		// The light sans-serif face is only offered from API level 16.
		if (Settings.firmwareVersion >= 16) {
			return new int[] { FONT_TYPE_SERIF, FONT_TYPE_SANS_SERIF, FONT_TYPE_SANS_SERIF_LIGHT };
		} else {
			return new int[] { FONT_TYPE_SERIF, FONT_TYPE_SANS_SERIF };
		}
	}

	// Refresh load settings
	public static boolean getRefreshLoadImages(boolean forWifi) {
		// The default equals the flag, so image loading is on by default for Wi-Fi and off for
		// other networks. The key is e.g. "userprefs_refresh_wifi_images".
		final boolean defaultSetting = forWifi;

		final SharedPreferences prefs = Settings.prefs;
		return prefs.getBoolean("userprefs_refresh_" + (forWifi ? REFRESH_WIFI : REFRESH_ALL_NETS) + "_images", defaultSetting);
	}

	public static int getRefreshNumberArticles(String netType) {
		// The default is 20 articles on tablets and 10 otherwise, and 40 whenever
		// Settings.isBrokenAtrixPhone() is true.
		int defaultNum = Settings.tablet ? 20 : 10;
		if (Settings.isBrokenAtrixPhone()) {
			defaultNum = 40;
		}
		return Settings.prefs.getInt("userprefs_refresh_" + netType + "_articles_per_stream", defaultNum);
	}

	public static int getRefreshNumberArticles(boolean forWifi) {
		return getRefreshNumberArticles(forWifi ? REFRESH_WIFI : REFRESH_ALL_NETS);
	}

	public static void setRefreshNumberArticles(String netType, int num) {
		// The value is only staged on the shared editor and is not saved until commit() is called.
		UserPrefs.getEditor().putInt("userprefs_refresh_" + netType + "_articles_per_stream", num);
	}

	public static boolean getRefreshOnStart(boolean forWifi) {
		final boolean defaultSetting = forWifi;

		final SharedPreferences prefs = Settings.prefs;
		return prefs.getBoolean("userprefs_refresh_" + (forWifi ? REFRESH_WIFI : REFRESH_ALL_NETS) + "_refresh_on_app_start", defaultSetting);
	}

	// Automatic refresh settings
	public static boolean getAutomaticRefreshEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("userprefs_automatic_refresh_enabled", false);
	}

	public static boolean getAutomaticRefreshAllNetworks(SharedPreferences prefs) {
		return prefs.getBoolean("userprefs_automatic_refresh_any_network", true);
	}

	public static void setAutomaticRefreshHour(int hour) {
		getEditor().putInt("userprefs_automatic_refresh_time_hour", hour);
	}

	public static void setAutomaticRefreshMinute(int minute) {
		getEditor().putInt("userprefs_automatic_refresh_time_minute", minute);
	}

	public static int getAutomaticRefreshHour(SharedPreferences prefs) {
		return prefs.getInt("userprefs_automatic_refresh_time_hour", 6);
	}

	public static int getAutomaticRefreshMinute(SharedPreferences prefs) {
		return prefs.getInt("userprefs_automatic_refresh_time_minute", 0);
	}

	public static Locale getLocale(boolean getSystemLocale) {
		Locale retLocale = null;
		final String localeCode = Settings.prefs.getString("locale", null);

		if (localeCode != null) {
			// "US" and "GB" map straight to the built-in locales. Otherwise a "lang_COUNTRY" code
			// such as "de_AT" is split into language and country. Any other form, or no stored
			// value, falls back to the system locale, or to null when getSystemLocale is false.
			if (localeCode.equals("US")) {
				return Locale.US;
			} else if (localeCode.equals("GB")) {
				return Locale.UK;
			}

			final String[] localeParts = localeCode.split("_");
			if (localeParts.length == 2) {
				return new Locale(localeParts[0], localeParts[1]);
			}
		}

		if (getSystemLocale) {
			retLocale = getSystemLocale();
		}

		return retLocale;
	}

	public static Locale getLocale() {
		return getLocale(true);
	}

	public static String getLanguageCode() {
		// getLocale() always asks for the system fallback, so the language and country getters get
		// a locale to read from.
		return getLocale().getLanguage();
	}

	public static String getSystemLanguageCode() {
		return getSystemLocale().getLanguage();
	}

	public static Locale getSystemLocale() {
		return Locale.getDefault();
	}

	public static String getContryCode() {
		return getLocale().getCountry();
	}

	public static void setLocale(String newplaceName, String placeName) {
		Settings.setValue("locale", newplaceName);
		Settings.setValue("locale_name", placeName);
	}

	public static boolean useEmbeddedBrowser() {
		// The embedded browser is on by default for the three special device kinds and off for all
		// others, unless the user has stored a choice.
		boolean defaultVal = Settings.specialDevice == Settings.DEVICE_AMAZON || Settings.specialDevice == Settings.DEVICE_NOOK || Settings.specialDevice == Settings.DEVICE_BLACKBERRY;
		return Settings.prefs.getBoolean("useEmbeddedBrowser", defaultVal);
	}
}
