/*
 * Holds build-wide settings as static fields with no methods: the file-name prefix, version
 * strings, store and download links, feature switches and stream overrides. Every field except
 * defaultStreamColour is static final. The final booleans and the non-null String literals are
 * compile-time constants, so Java copies their values into the classes that read them, and those
 * classes must be recompiled after a change. defaultStreamColour is a plain static int, so it can
 * be changed at run time and every reader sees the latest value.
 */
package com.fendelix.streams;

public class Versions {	
	
	public final static String appNameFilePrefix="fendelix";

	
	public final static boolean chinese = false;
	
	/*
	 * App name, version number, etc
	 */
	public final static boolean isWhiteLabel = false;
	
	public static final boolean debugSlowStreamUpdates=false;
	
	public static final boolean showSplashScreen=true;
	
	public static final boolean linkToMarket=true;
	public static final String updateCheckURL=null; //null disables the built in updater
	public static final String appVersion="2.5.0";
	public static final String specialVersion=null; //shown as suffix on app version (if set)
	
	/**
	 * Holds the same text as appVersion but is a separate constant, so a version bump has to edit
	 * both.
	 */
	public static final String appVersionFendelix="2.5.0";
	

	
	/**
	 * The default download link and the default open-market link hold the same string, so changing
	 * one leaves the other as it was.
	 */
	public static final String androidDownloadLink_default = "http://market.android.com/details?id=com.fendelix.streams";
	public static final String androidOpenMarketLink_default = "http://market.android.com/details?id=com.fendelix.streams";
	public static final String androidOpenMarketLink_amazon = "http://www.amazon.com/gp/mas/dl/android?p=com.fendelix.streams";
	public static final String androidOpenMarketLink_nook = "_nook:2940043860118";
	public static final String androidOpenMarketLink_playstore = "market://details?id=com.fendelix.streams";
	/**
	 * This is the only download link here that is null, so a reader choosing a link by store gets
	 * null for this entry.
	 */
	public static final String androidDownloadLink_playstore = null;
	public static final String androidDownloadLink_amazon = "http://www.amazon.com/Fendelix/dp/B004XWEDKE";
	public static final String androidDownloadLink_nook = "http://www.barnesandnoble.com/w/fendelix-dj-your-news-fendelix/1105869753";
	
	public static final String itunesLink = "http://itunes.apple.com/app/my-fendelix/id392240746?mt=8";

	public static final String downloaderSvnVersion="62465";
	public static final String svnVersion="62805";
	
	
	/*
	 * Stream definitions
	 */
	public static int defaultStreamColour = 0xff404040;
	
	
	/*
	 *  Enabled or disable features
	 */
	
	public static final boolean enableUserAccounts=true; 
    
    public static final boolean enableBiasing=true;
    
    /** Show boarding screens on start */
    public static final boolean enableBoardingInfo=true;
    public static final boolean enableBoardingLogin=true;
    public static final boolean enableBoardingStreams=true;
    
    public static final boolean enableStreamStore=true;
    
    public static final boolean enableSearch=true;
    
    public static final boolean enableCategories=true;
    
    public static final boolean showAds=true;
    
    public static final boolean enableTabletUI=true;
    
    public static final boolean enableGoogleReader=true;
    
    /*
     * Stream options
     */
    
    public static final String[] unsupportedStreamTypes=null;
    
    /**
     * These stream arrays are final references, but final does not freeze an array's elements; at
     * present they are all null.
     */
    public static final String[] defaultStreams=null;
    
    public static final String[] overrideStreamColors=null;
    
    public static final String[] overrideStreamTitles=null;
    
    public static final String[] overrideFeaturedStreams=null;
    
    public static final boolean showFeaturedWithDescriptions=false; 
    
    
    public static final String feedbackMail = null; //null for default
    
}
