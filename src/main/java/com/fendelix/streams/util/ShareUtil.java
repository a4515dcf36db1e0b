/*
 * Builds the list of places a stream, merged stream or article can be shared to, and performs the
 * share once one is picked. getShareTargets gathers social streams with credentials, installed
 * ACTION_SEND activities and fixed read-later and store-link entries, then sorts them.
 * shortenUrlAndThenShare resolves the URL to send, asynchronously when a shortening call is
 * needed, and then share dispatches on the target's type. Each ShareTargetConfig is an inner
 * instance that reads this object's subject, texts and URLs when it is called, so the setters must
 * run before sharing. Usage counts written by share decide the order of later lists.
 */
package com.fendelix.streams.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.ReadLaterLoginActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.social.Instapaper;
import com.fendelix.streams.social.ReadItLater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the state for one share. url is filled in lazily and then reused by every later share made
 * from the same instance.
 */
public class ShareUtil {
	/**
	 * Selects which sendSping call runs and the analytics label: ARTICLE gives "article", STREAM
	 * gives "stream", and every other value gives "unknown".
	 */
	public static final int SHARE_TYPE_NONE = 0;
	public static final int SHARE_TYPE_APP = 1;
	public static final int SHARE_TYPE_STREAM = 2;
	public static final int SHARE_TYPE_MERGED_STREAM = 3;
	public static final int SHARE_TYPE_ARTICLE = 4;

	/**
	 * Used when shortening a SHARE_TYPE_MERGED_STREAM and for stream sping reports; when it is
	 * null those sping calls are skipped.
	 */
	private Stream stream = null;
	/**
	 * Read only for article sping reports and passed to the linkedin editor; when it is null
	 * neither of these happens.
	 */
	private StreamItem streamItem = null;
	int shareType = 0;
	/**
	 * subject, textLong and textShort may contain the placeholder "%url%", which
	 * ShareTargetConfig.replaceText swaps for url once that is known.
	 */
	String subject = null;
	String textLong = null;
	String textShort = null;
	String textTitle = null;
	/**
	 * longUrl is the full link. url is the link actually sent; it is null until setShortUrl or
	 * shortenUrlAndThenShare fills it, and after that no shortening is attempted.
	 */
	String longUrl = null;
	String url = null;
	/**
	 * When true, getText appends the config's shared-from suffix to short-text, title-only and
	 * short-URL-fallback texts.
	 */
	boolean shared = false;

	/**
	 * When false, getShareTargets does not query the installed ACTION_SEND activities.
	 */
	public boolean listApps = true;
	/**
	 * Only entries that are social, have credentials and are one of the five handled types become
	 * share targets.
	 */
	List<Stream> socialStreams = null;

	AbstractBaseActivity activity;

	/**
	 * Matched against installed packages by exact name in list order, and the first match wins, so
	 * each client app needs its own entry even when it shares a sping name.
	 */
	List<ShareTargetConfig> shareTargetConfigs = new LinkedList<ShareTargetConfig>();
	/**
	 * Fallback for any installed app not in the list: text subject, bare URL text and the normal
	 * shared-from suffix. It has no spingTarget, so sendSping reports its packageName "default".
	 */
	ShareTargetConfig defaultTargetConfig = null;

	/**
	 * Configs for social-stream and read-later targets. Their packageName is empty, so sendSping
	 * always reports their spingTarget.
	 */
	ShareTargetConfig facebookTargetConfig = null;
	ShareTargetConfig twitterTargetConfig = null;
	ShareTargetConfig instapaperTargetConfig = null;
	ShareTargetConfig readitlaterTargetConfig = null;
	ShareTargetConfig linkedinTargetConfig = null;
	ShareTargetConfig sinaWeiboTargetConfig = null;
	ShareTargetConfig renRenTargetConfig = null;

	/**
	 * The configs are built here because ShareTargetConfig is an inner class, and each instance is
	 * bound to this object's fields.
	 */
	public ShareUtil(AbstractBaseActivity activity, int shareType) {
		super();
		this.activity = activity;
		this.shareType = shareType;

		shareTargetConfigs.add(new ShareTargetConfig("com.android.mms", ShareTargetConfig.SUBJECT_STYLE_NONE,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "sms"));
		shareTargetConfigs.add(new ShareTargetConfig("com.whatsapp", ShareTargetConfig.SUBJECT_STYLE_NONE,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "whatsapp"));
		shareTargetConfigs.add(new ShareTargetConfig("com.facebook.katana", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL, "facebook").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE));
		shareTargetConfigs.add(new ShareTargetConfig("com.twitter.android", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER));
		shareTargetConfigs.add(new ShareTargetConfig("com.handmark.tweetcaster", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER));
		shareTargetConfigs.add(new ShareTargetConfig("jp.r246.twicca", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER));
		shareTargetConfigs.add(new ShareTargetConfig("com.twidroid", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER));
		shareTargetConfigs.add(new ShareTargetConfig("com.jv.falcon.pro", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER));
		shareTargetConfigs.add(new ShareTargetConfig("com.google.android.gm", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_LONG_TEXT, "mail"));
		shareTargetConfigs.add(new ShareTargetConfig("com.orange.pushmail.Z7", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_LONG_TEXT, "mail"));
		shareTargetConfigs.add(new ShareTargetConfig("com.android.email", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_LONG_TEXT, "mail"));
		shareTargetConfigs.add(new ShareTargetConfig("com.homelinux.hilo.everpaper", ShareTargetConfig.SUBJECT_STYLE_NONE,
				ShareTargetConfig.TEXT_STYLE_ORIGINAL_URL, "instapaper"));
		shareTargetConfigs.add(new ShareTargetConfig("com.google.android.apps.plus", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "googleplus"));
		shareTargetConfigs.add(new ShareTargetConfig("com.linkedin.android", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "linkedin"));
		shareTargetConfigs.add(new ShareTargetConfig("bostone.android.droidin", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "linkedin"));
		shareTargetConfigs.add(new ShareTargetConfig("com.ideashower.readitlater.pro", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_ORIGINAL_URL, "readitlater"));

		defaultTargetConfig = new ShareTargetConfig("default", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_URL, null)
				.setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NORMAL);

		facebookTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_ONLY_TITLE,
				"facebook").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
		twitterTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT,
				ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT, "twitter").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_TWITTER);
		linkedinTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_NONE,
				"linkedin").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
		instapaperTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_ORIGINAL_URL,
				"instapaper").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
		sinaWeiboTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_URL_PLUS_SHORT_TEXT,
				"sinaweibo").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
		renRenTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_ONLY_TITLE, "renren")
				.setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
		readitlaterTargetConfig = new ShareTargetConfig("", ShareTargetConfig.SUBJECT_STYLE_TEXT, ShareTargetConfig.TEXT_STYLE_ORIGINAL_URL,
				"readitlater").setSharedFromStyle(ShareTargetConfig.SHARED_FROM_STYLE_NONE);
	}

	/**
	 * Builds an article share for a link that came from outside. Because listApps is false, only
	 * social streams and the read-later and store entries are listed. Title and subject keep the
	 * full title, and only the short text is cut: a 100-character title becomes its first 65
	 * characters plus "...", 68 in all, followed by " - %url%". With no streamItem set, sendSping
	 * reports nothing for this share.
	 */
	public static ShareUtil getFromExternalUrl(AbstractBaseActivity activity, String title, String url) {
		ShareUtil shareUtil = new ShareUtil(activity, SHARE_TYPE_ARTICLE);
		shareUtil.listApps = false;
		shareUtil.setSocialStreams(StreamsApplication.getStreamList());
		shareUtil.setStreamItem(null);
		shareUtil.setTextTitle(title);
		shareUtil.setSubject(title);
		// "$1" and "$2" in the resource become the title and the "%url%" placeholder, which is
		// resolved only when the final url is known.
		shareUtil.setTextLong(activity.getString(R.string.share_article_text).replace("$1", title == null ? "" : title).replace("$2", "%url%"));
		if (title != null && title.length() > 70) {
			title = title.substring(0, 65) + "...";
		}
		shareUtil.setTextShort((title != null ? title + " - " : "") + "%url%");

		shareUtil.setLongUrl(url);
		// Marks the text as shared, so getText adds the shared-from suffix.
		shareUtil.setShared(true);

		return shareUtil;
	}

	public void setSocialStreams(List<Stream> socialStreams) {
		this.socialStreams = socialStreams;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTextTitle(String textTitle) {
		this.textTitle = textTitle;
	}


	public void setTextLong(String textLong) {
		this.textLong = textLong;
	}

	public void setTextShort(String textShort) {
		this.textShort = textShort;
	}

	public void setLongUrl(String longUrl) {
		this.longUrl = longUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.url = shortUrl;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setStream(Stream stream) {
		this.stream = stream;
	}

	public void setStreamItem(StreamItem streamItem) {
		this.streamItem = streamItem;
	}

	/**
	 * Must be called on a thread with a Looper, because both Handlers bind to the current thread's
	 * looper and the result arrives there. TYPE_INSTAPAPER targets skip shortening. Offline, or
	 * with no longUrl, url simply becomes longUrl, which may be null.
	 */
	public void shortenUrlAndThenShare(final ShareTarget shareTarget) {
		if (url != null) {
			share(shareTarget);
		} else {
			if (longUrl != null && MiscUtil.isConnectedToInternet(activity) && shareTarget.type != ShareTarget.TYPE_INSTAPAPER) {
				Message returnMessage = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// An arg1 of 0 means success, with the short URL in obj. Any other value
						// falls back to the long URL, so the share still goes ahead.
						if (msg.arg1 == 0) {
							url = (String) msg.obj;
						} else {
							url = longUrl;
						}
						// The "bitly" tag matches the progress dialog that cacheMissMessage shows.
						activity.hideProgress("bitly");
						share(shareTarget);
					}
				}.obtainMessage();

				// Shows the progress dialog tagged "bitly" when the service sends this message;
				// the return handler hides it again.
				Message cacheMissMessage = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						activity.showProgress(activity.getString(R.string.dialog_short_url), "bitly", false);
					}
				}.obtainMessage();

				// Merged streams are shortened from the stream object rather than from longUrl.
				if (shareType == ShareUtil.SHARE_TYPE_MERGED_STREAM) {
					ServiceApiMisc.shortenMergedStream(activity.getServiceApi(), returnMessage, cacheMissMessage, stream);
				} else {
					ServiceApiMisc.shortenUrlIfNecessary(activity.getServiceApi(), returnMessage, cacheMissMessage, longUrl);
				}
			} else {
				url = longUrl;
				share(shareTarget);
			}
		}
	}

	/**
	 * Dispatches on shareTarget.type. Only the app branch and the logged-in read-later branches
	 * bump the "shareusage-" counter read by getShareCount. Social targets are not counted because
	 * they sort by type alone.
	 */
	protected void share(ShareTarget shareTarget) {
		if (shareTarget.type == ShareTarget.TYPE_APP) {
			Intent sendIntent;
			// With no url the intent carries no data URI; subject and text still come from the
			// config.
			if (url != null) {
				sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
			} else {
				sendIntent = new Intent(Intent.ACTION_SEND);
			}
			sendIntent.setType("text/plain");
			// Naming the class sends the intent straight to the chosen activity instead of through
			// a system chooser.
			sendIntent.setClassName(shareTarget.packageName, shareTarget.className);

			// These read url at this point, so url must already be resolved; otherwise "%url%"
			// stays in the text and the subject can be null.
			String subject = shareTarget.shareTargetConfig.getSubject();
			String text = shareTarget.shareTargetConfig.getText();

			if (subject != null) {
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (text != null) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			Settings.incValue("shareusage-" + shareTarget.packageName);
			activity.startActivityForResult(sendIntent, 100);
			shareTarget.shareTargetConfig.sendSping();
			ServiceApiAnalytics.googleTrackEvent("share", shareType == SHARE_TYPE_ARTICLE ? "article" : shareType == SHARE_TYPE_STREAM ? "stream"
					: "unknown", shareTarget.packageName, 1);
		} else if (shareTarget.type == ShareTarget.TYPE_SOCIAL) {
			// Each social type opens the text editor prefilled with its config's text. The number
			// passed after the text is 140 for twitter and sinaweibo, 120 for renren and 0 for the
			// others, and every one uses request code 1005.
			if (shareTarget.stream != null && shareTarget.stream.type.equals("facebook")) {
				String text = facebookTargetConfig.getText();
				Intent i = SimpleTextEditActivity.createIntent(activity, "fbwallpost", activity
						.getString(R.string.social_popup_share_link_title), text, 0);
				i.putExtra("lines", 5);
				i.putExtra("stream", shareTarget.stream);
				i.putExtra("url", url);
				i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
				activity.startActivityForResult(i, 1005);
				shareTarget.shareTargetConfig.sendSping();
			}
			if (shareTarget.stream != null && shareTarget.stream.type.equals("twitter")) {
				String text = twitterTargetConfig.getText();
				Intent i = SimpleTextEditActivity.createIntent(activity, "twitterstatus", activity
						.getString(R.string.twitter_popup_share_title), text, 140);
				i.putExtra("lines", 5);
				i.putExtra("stream", shareTarget.stream);
				i.putExtra("url", url);
				i.putExtra("type", SocialProvider.POST_TYPE_SHARE_LINK);
				i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
				activity.startActivityForResult(i, 1005);
				shareTarget.shareTargetConfig.sendSping();
			}
			if (shareTarget.stream != null && shareTarget.stream.type.equals("linkedin")) {
				String text = linkedinTargetConfig.getText();
				Intent i = SimpleTextEditActivity.createIntent(activity, "linkedinstatus", activity
						.getString(R.string.social_popup_share_link_title), text, 0);
				i.putExtra("lines", 5);
				i.putExtra("stream", shareTarget.stream);
				i.putExtra("url", url);
				i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
				// Only the linkedin editor also receives the stream item, and only when one is
				// set.
				if (streamItem != null) {
					i.putExtra("streamItem", streamItem);
				}
				activity.startActivityForResult(i, 1005);
				shareTarget.shareTargetConfig.sendSping();
			}
			if (shareTarget.stream != null && shareTarget.stream.type.equals("sinaweibo")) {
				String text = sinaWeiboTargetConfig.getText();
				Intent i = SimpleTextEditActivity.createIntent(activity, "", activity
						.getString(R.string.social_popup_share_link_title), text, 140);
				i.putExtra("lines", 5);
				i.putExtra("stream", shareTarget.stream);
				i.putExtra("url", url);
				i.putExtra("type", SocialProvider.POST_TYPE_SHARE_LINK);
				i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
				activity.startActivityForResult(i, 1005);
				shareTarget.shareTargetConfig.sendSping();
			}
			if (shareTarget.stream != null && shareTarget.stream.type.equals("renren")) {
				String text = renRenTargetConfig.getText();
				Intent i = SimpleTextEditActivity.createIntent(activity, "", activity
						.getString(R.string.social_popup_share_link_title), text, 120);
				i.putExtra("lines", 5);
				i.putExtra("stream", shareTarget.stream);
				// renren is given the long URL rather than the shortened one.
				i.putExtra("url", longUrl);
				i.putExtra("type", SocialProvider.POST_TYPE_SHARE_LINK);
				i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
				activity.startActivityForResult(i, 1005);
				shareTarget.shareTargetConfig.sendSping();
			}
			// Labelled with the stream type, for example "stream: twitter".
			ServiceApiAnalytics.googleTrackEvent("share", shareType == SHARE_TYPE_ARTICLE ? "article" : shareType == SHARE_TYPE_STREAM ? "stream"
					: "unknown", "stream: " + shareTarget.stream.type, 1);
		} else if (shareTarget.type == ShareTarget.TYPE_INSTAPAPER) {
			// When logged in, the URL and title are sent directly and the share is counted.
			// Otherwise the login screen receives them in a bundle under request code 1004, and no
			// usage count or sping is recorded for this attempt.
			if (Instapaper.isLoggedIn()) {
				Instapaper.UIsendUrl(activity, longUrl, textTitle);
				Settings.incValue("shareusage-" + shareTarget.packageName);
				shareTarget.shareTargetConfig.sendSping();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("url", longUrl);
				bundle.putString("title", textTitle);
				Intent i = ReadLaterLoginActivity.createIntent(activity, bundle, "instapaper");
				activity.startActivityForResult(i, 1004);
			}
			ServiceApiAnalytics.googleTrackEvent("share", shareType == SHARE_TYPE_ARTICLE ? "article" : shareType == SHARE_TYPE_STREAM ? "stream"
					: "unknown", "instapaper", 1);
		} else if (shareTarget.type == ShareTarget.TYPE_POCKET) {
			// Same flow as the TYPE_INSTAPAPER branch, with login type "readitlater" and request
			// code 1006.
			if (ReadItLater.isLoggedIn()) {
				ReadItLater.UIsendUrl(activity, longUrl, textTitle);
				Settings.incValue("shareusage-" + shareTarget.packageName);
				shareTarget.shareTargetConfig.sendSping();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("url", longUrl);
				bundle.putString("title", textTitle);
				Intent i = ReadLaterLoginActivity.createIntent(activity, bundle, "readitlater");
				activity.startActivityForResult(i, 1006);
			}
			ServiceApiAnalytics.googleTrackEvent("share", shareType == SHARE_TYPE_ARTICLE ? "article" : shareType == SHARE_TYPE_STREAM ? "stream"
					: "unknown", "pocket", 1);
		} else if (shareTarget.type == ShareTarget.TYPE_OPEN_URL) {
			// For TYPE_OPEN_URL, packageName holds the web address to open. Any exception from
			// starting the view activity is caught and ignored, so the tap then does nothing.
			Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(shareTarget.packageName));
			try {
				activity.startActivityForResult(ii, 101);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Builds the list in four steps: social streams, installed apps, read-later entries and the
	 * store link; the final sort then reorders them. For an article with listApps false and no
	 * social streams, the result holds the two read-later entries plus the store link when its
	 * conditions hold.
	 */
	public List<ShareTarget> getShareTargets() {
		List<ShareTarget> result = new ArrayList<ShareTarget>(5);
		if (socialStreams != null) {
			for (Stream stream : socialStreams) {
				if (stream.isSocial() && stream.hasCredentials()) {
					ShareTarget shareItem = new ShareTarget(stream);
					if (stream.type.equals("facebook")) {
						shareItem.shareTargetConfig = facebookTargetConfig;
					} else if (stream.type.equals("twitter")) {
						shareItem.shareTargetConfig = twitterTargetConfig;
					} else if (stream.type.equals("linkedin")) {
						shareItem.shareTargetConfig = linkedinTargetConfig;
					} else if (stream.type.equals("sinaweibo")) {
						shareItem.shareTargetConfig = sinaWeiboTargetConfig;
					} else if (stream.type.equals("renren")) {
						shareItem.shareTargetConfig = renRenTargetConfig;
					} else {
						continue;
					}
					// With global credentials, a second stream of a type already listed as
					// TYPE_SOCIAL is dropped, so one shared account appears once. Streams with
					// their own credentials each get an entry.
					if (stream.usesGlobalCredentials()) {
						for (ShareTarget testTarget : result) {
							if (testTarget.type == ShareTarget.TYPE_SOCIAL && testTarget.stream != null
									&& testTarget.stream.type.equals(stream.type)) {
								shareItem = null;
							}
						}
					}
					// The ShareTarget(Stream) constructor leaves title null when the stream cannot
					// be shared to, so such streams are dropped here.
					if (shareItem != null && shareItem.title != null) {
						result.add(shareItem);
					}
				}
			}
		}

		boolean foundBufferApp = false;
		if (listApps) {
			PackageManager pm = activity.getPackageManager();
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			List<ResolveInfo> infos = pm.queryIntentActivities(sendIntent, 0);

			for (ResolveInfo ri : infos) {
				// Skips this app's own send activities so it is never offered as a target of
				// itself.
				if (!ri.activityInfo.packageName.equals(activity.getApplicationInfo().packageName)) {
					ShareTarget shareItem = new ShareTarget(ri.loadLabel(pm).toString(), ri.loadIcon(pm));
					shareItem.packageName = ri.activityInfo.packageName;
					shareItem.className = ri.activityInfo.name;
					// Never null: packages without an entry get the shared defaultTargetConfig.
					shareItem.shareTargetConfig = getMatchingShareTargetConfigForPackageName(shareItem.packageName);
					result.add(shareItem);
					// Records that the package is installed, so the store link below is offered
					// only when it is missing.
					if (ri.activityInfo.packageName.equals("org.buffer.android")) {
						foundBufferApp = true;
					}
				}
			}
		}

		// Read-later targets are added only for articles. Their "local:" package names get a usage
		// count of at least 1 in getShareCount.
		if (shareType == SHARE_TYPE_ARTICLE) {
			ShareTarget instapaper = new ShareTarget(activity.getString(R.string.instapaper_title), null);
			instapaper.subTitle = activity.getString(R.string.instapaper_subtitle);
			instapaper.type = ShareTarget.TYPE_INSTAPAPER;
			instapaper.imageUrl = "http://www.instapaper.com/images/press-kit/instapaper-128-stroked.png";
			instapaper.packageName = "local:instapaper";
			instapaper.shareTargetConfig = instapaperTargetConfig;
			result.add(instapaper);
		}

		if (shareType == SHARE_TYPE_ARTICLE) {
			ShareTarget readitlater = new ShareTarget(activity.getString(R.string.readitlater_title), null);
			readitlater.subTitle = activity.getString(R.string.readitlater_subtitle);
			readitlater.type = ShareTarget.TYPE_POCKET;
			readitlater.image = activity.getResources().getDrawable(R.drawable.readitlater);
			readitlater.packageName = "local:readitlater";
			readitlater.shareTargetConfig = readitlaterTargetConfig;
			result.add(readitlater);
		}

		// The store link needs all three conditions. Its config stays null because the
		// TYPE_OPEN_URL branch of share never reads it.
		if (!foundBufferApp && Settings.specialDevice == Settings.DEVICE_NORMAL && shareType == SHARE_TYPE_ARTICLE) {
			ShareTarget bufferOpenLink = new ShareTarget("Buffer", null);
			bufferOpenLink.type = ShareTarget.TYPE_OPEN_URL;
			bufferOpenLink.image = activity.getResources().getDrawable(R.drawable.ic_buffer_app);
			bufferOpenLink.packageName = "http://play.google.com/store/apps/details?id=org.buffer.android";
			bufferOpenLink.shareTargetConfig = null;
			result.add(bufferOpenLink);
		}

		// Collections.sort is stable, so targets that compare equal, such as all social ones or
		// apps with equal counts, keep the order they were added in.
		Collections.sort(result);

		return result;
	}

	/**
	 * Linear scan that returns the first config whose packageName equals the argument, else
	 * defaultTargetConfig.
	 */
	private ShareTargetConfig getMatchingShareTargetConfigForPackageName(String packageName) {
		for (ShareTargetConfig testTarget : shareTargetConfigs) {
			if (testTarget.packageName.equals(packageName)) {
				return testTarget;
			}
		}
		return defaultTargetConfig;
	}

	/**
	 * One entry in the share list. packageName also serves as the key for its usage count.
	 */
	public class ShareTarget implements Comparable<ShareTarget> {
		public static final int TYPE_APP = 1;
		public static final int TYPE_SOCIAL = 2;
		public static final int TYPE_INSTAPAPER = 3;
		public static final int TYPE_POCKET = 4;
		public static final int TYPE_OPEN_URL = 5;

		public String title;
		public String subTitle = null;
		/**
		 * An installed package name, a "local:" name for read-later entries, or a web address for
		 * TYPE_OPEN_URL.
		 */
		public String packageName;
		public String className;
		public Drawable image = null;
		public String imageUrl = null;
		public Stream stream = null;
		/**
		 * Stays 0 for a stream target whose stream cannot be shared to.
		 */
		public int type;
		public ShareTargetConfig shareTargetConfig = null;

		/**
		 * Used for installed apps, read-later entries and the store link; callers change type
		 * after construction for the latter two.
		 */
		public ShareTarget(String title, Drawable image) {
			this.title = title;
			this.image = image;
			type = TYPE_APP;
		}

		/**
		 * The title comes from Stream.getDefaultTitle. Subtitle and image come from the account
		 * profile only when it has content.
		 */
		public ShareTarget(Stream stream) {
			if (stream.isSocial() && stream.supportsSharingTo()) {
				title = Stream.getDefaultTitle(activity, stream.type, stream.id);
				this.stream = stream;
				type = TYPE_SOCIAL;
				SocialMe me = stream.getSocialMe();
				if (me != null && me.hasContent()) {
					subTitle = me.getName();
					imageUrl = me.getProfileImage();
				}
			}
		}

		private int getShareCount(String packageName) {
			int ret = Settings.prefs.getInt("shareusage-" + packageName, 0);
			if (packageName.startsWith("local:") && ret == 0) {
				ret = 1;
			}
			if (packageName.startsWith("http://") && ret == 0) {
				ret = 1;
			}
			return ret;
		}

		/**
		 * Social targets come first and all compare equal to each other; the rest are ordered by
		 * usage count, descending. Trace: social against an app gives -1, an app against social
		 * gives 1, and an app used 3 times against one used once gives -1.
		 */
		@Override
		public int compareTo(ShareTarget another) {
			int ret = -1;

			// False only when this is social and another is not, which leaves ret at -1.
			if (type != TYPE_SOCIAL || another.type == TYPE_SOCIAL) {
				if (type != TYPE_SOCIAL && another.type == TYPE_SOCIAL) {
					ret = 1;
				} else if (type == TYPE_SOCIAL && another.type == TYPE_SOCIAL) {
					ret = 0;
				} else {
					int u1 = getShareCount(this.packageName);
					int u2 = getShareCount(another.packageName);
					if (u1 > u2) {
						ret = -1;
					} else if (u1 == u2) {
						ret = 0;
					} else {
						ret = 1;
					}
				}
			}

			return ret;
		}
	}

	/**
	 * Decides the subject and text sent to one target and the name that sendSping reports. As an
	 * inner class it reads the enclosing share state each time it is called.
	 */
	public class ShareTargetConfig {
		public static final int TEXT_STYLE_NONE = 1;
		public static final int TEXT_STYLE_URL = 2;
		public static final int TEXT_STYLE_URL_PLUS_SHORT_TEXT = 3;
		public static final int TEXT_STYLE_URL_PLUS_LONG_TEXT = 4;
		public static final int TEXT_STYLE_ONLY_TITLE = 5;
		public static final int TEXT_STYLE_ORIGINAL_URL = 6;

		public static final int SUBJECT_STYLE_NONE = 1;
		public static final int SUBJECT_STYLE_TEXT = 2;

		public static final int SHARED_FROM_STYLE_NONE = 1;
		public static final int SHARED_FROM_STYLE_NORMAL = 2;
		public static final int SHARED_FROM_STYLE_TWITTER = 3;

		/**
		 * Empty for the social and read-later configs, and "default" for the fallback config.
		 */
		public String packageName;
		public int textStyle = TEXT_STYLE_URL;
		public int subjectStyle = SUBJECT_STYLE_TEXT;
		public int sharedStyle = SHARED_FROM_STYLE_NORMAL;
		/**
		 * Name reported by sendSping; when it is null or empty, packageName is reported instead.
		 */
		public String spingTarget = null;

		/**
		 * sharedStyle stays NORMAL unless setSharedFromStyle is chained on.
		 */
		public ShareTargetConfig(String packageName, int subjectStyle, int textStyle) {
			this.packageName = packageName;
			this.subjectStyle = subjectStyle;
			this.textStyle = textStyle;
		}

		public ShareTargetConfig(String packageName, int subjectStyle, int textStyle, String spingTarget) {
			this(packageName, subjectStyle, textStyle);
			this.spingTarget = spingTarget;
		}

		/**
		 * Returns this so it can be chained directly onto the constructor.
		 */
		public ShareTargetConfig setSharedFromStyle(int sharedStyle) {
			this.sharedStyle = sharedStyle;
			return this;
		}

		/**
		 * Without a url the "%url%" placeholder is left as it is. Example: "Title - %url%" with
		 * url "U" gives "Title - U".
		 */
		private String replaceText(String text) {
			if (url != null) {
				return text.replace("%url%", url);
			} else {
				return text;
			}
		}

		/**
		 * For SUBJECT_STYLE_TEXT it returns the subject with the placeholder replaced, else the
		 * url itself, else null. SUBJECT_STYLE_NONE and unknown styles return null, so share
		 * leaves out EXTRA_SUBJECT.
		 */
		public String getSubject() {
			String s = null;
			switch (subjectStyle) {
			case SUBJECT_STYLE_TEXT:
				if (subject != null) {
					s = replaceText(subject);
				} else if (url != null) {
					s = url;
				}
				break;
			case SUBJECT_STYLE_NONE:
				break;
			}
			return s;
		}

		/**
		 * NONE and unknown styles give "", and then getText adds no " - " separator.
		 */
		private String getSharedFromText() {
			return sharedStyle == SHARED_FROM_STYLE_NONE ? "" : sharedStyle == SHARED_FROM_STYLE_NORMAL ? activity
					.getString(R.string.share_suffix_from_normal) : sharedStyle == SHARED_FROM_STYLE_TWITTER ? activity
					.getString(R.string.share_suffix_from_twitter) : "";

		}

		/**
		 * Example: URL_PLUS_SHORT_TEXT with textShort null, url "U", shared true and the twitter
		 * style gives "U - " followed by the twitter suffix. With no text and no URL set, the
		 * result is null.
		 */
		public String getText() {
			String s = null;
			String sharedText = "";
			if (shared) {
				sharedText = getSharedFromText();
			}
			// each style falls back to the next simpler one when its text is missing
			switch (textStyle) {
			// Long text is returned without any shared-from suffix.
			case TEXT_STYLE_URL_PLUS_LONG_TEXT:
				if (textLong != null) {
					s = replaceText(textLong);
					break;
				}
				// fall through
			case TEXT_STYLE_URL_PLUS_SHORT_TEXT:
				if (textShort != null) {
					s = replaceText(textShort) + (sharedText.equals("") ? "" : (" - " + sharedText));
					break;
				}
				if (url != null) {
					s = url + (sharedText.equals("") ? "" : (" - " + sharedText));
					break;
				}
				// fall through
			case TEXT_STYLE_ONLY_TITLE:
				if (textTitle != null) {
					s = textTitle + (sharedText.equals("") ? "" : (" - " + sharedText));
					break;
				}
				// fall through
			case TEXT_STYLE_URL:
				// TEXT_STYLE_URL prefers the short url, while TEXT_STYLE_ORIGINAL_URL below
				// prefers longUrl.
				if (url != null) {
					s = url;
					break;
				}
				if (longUrl != null) {
					s = longUrl;
					break;
				}
				// fall through
			case TEXT_STYLE_ORIGINAL_URL:
				if (longUrl != null) {
					s = longUrl;
				} else if (url != null) {
					s = url;
				}
				break;
			// Returns null; the linkedin social config uses this style.
			case TEXT_STYLE_NONE:
				break;
			}
			return s;
		}

		/**
		 * Reports the share by shareType. SHARE_TYPE_NONE and unknown types report nothing; stream
		 * types need stream, and articles need streamItem. Example: an app using the fallback
		 * config under SHARE_TYPE_APP is reported as "default".
		 */
		public void sendSping() {
			String spingTargetName;
			if (spingTarget == null || spingTarget.equals("")) {
				spingTargetName = packageName;
			} else {
				spingTargetName = spingTarget;
			}
			switch (shareType) {
			case SHARE_TYPE_APP:
				SpingServer.appShare(activity.getServiceApi(), spingTargetName);
				break;
			case SHARE_TYPE_MERGED_STREAM:
			case SHARE_TYPE_STREAM:
				if (stream != null) {
					SpingServer.streamShare(activity.getServiceApi(), stream, spingTargetName);
				}
				break;
			case SHARE_TYPE_ARTICLE:
				if (streamItem != null) {
					SpingServer.articleShare(activity.getServiceApi(), streamItem, spingTargetName);
				}
				break;
			}
		}

	}
}
