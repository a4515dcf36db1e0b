/*
 * Assembles every back-end request URL as a string. genericURL builds the host, the API path, the
 * locale and the shared client parameters from commonParameters, and each request method appends
 * its own "&key=value" pairs to that base. Host, device facts and the UDID are read from static
 * Settings state, and the locale from UserPrefs, each time a URL is built. Free text from callers
 * goes through encode or URLEncoder, while ids, numbers and additionalParameters strings are
 * appended exactly as given. The class also builds share links, a URL-shortener request, the HTTP
 * user agent, and rewrites of the size parameters in image URLs.
 */
package com.fendelix.streams;

import android.content.Context;

import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.Streams;
import com.fendelix.streams.util.MiscUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 *
 * Centralization of back-end url creation. Any request to the server should be created using methods from this class, to facilitate
 * back-end api changes.
 * 
 * 
 * TODO: replace stringbuffer with stringbuilder for speedup
 * 
 * 
 */
public class URLBuilder {

	public static Settings settings;

	/**
	 * Builds "<host>/api/<requestType>?language=..&region=..&<common>", so every caller appends
	 * further parameters starting with "&". The https flag only applies when the configured host
	 * has no scheme of its own. Language and country go in unencoded.
	 */
	public static String genericURL(final String requestType, final boolean https, final String language, final String country) {
		String hostPath = "";
		if (!Settings.getServerHost().startsWith("http")) {
			hostPath = https ? "https" : "http";
			hostPath += "://";
		}
		hostPath += Settings.getServerHost() + "/api/";
		String url = hostPath + requestType + "?language=" + language + "&region=" + country + "&" + commonParameters();
		return url;
	}

	/**
	 * Language and region come from the stored locale, which falls back to the system default, so
	 * both values are filled in.
	 */
	public static String genericURL(final String requestType, final boolean https) {
		return genericURL(requestType, https, UserPrefs.getLanguageCode(), UserPrefs.getContryCode());
	}

	/**
	 * Requests built through this overload always use plain http unless the configured host
	 * carries its own scheme.
	 */
	public static String genericURL(final String requestType) {
		return genericURL(requestType, false);
	}

	public static String appShareURL() {
		return "http://about.newsreader.example/";
	}

	public static String termsURL() {
		return "http://about.newsreader.example/about/terms-of-service/";
	}

	public static String privacyURL() {
		return "http://about.newsreader.example/about/privacy-policy/";
	}

	public static String faqURL() {
		return "http://about.newsreader.example/faq-android/";
	}

	/**
	 * Query string to be sent to the back-end to request the default streams
	 * 
	 * 
	 * @param ctx
	 *            not used
	 * @return request of default boarding streams
	 */
	public static String defaultStreamsUrl(final Context ctx) {

		String retVal = null;

		retVal = genericURL("defaultStreams.json");

		return retVal;
	}

	public static String boardingStreamsUrl() {
		String retVal;
		retVal = genericURL("bootstrap");
		return retVal;
	}

	public static String streamURL(final long streamId, final String type, final Long after, final Long before, final double density, final String additionalParameters,
		int maxArticles) {

		// Type and id become path segments unencoded, e.g. type "tag" and id 42 give
		// "stream/tag/42.json".
		StringBuilder sb = new StringBuilder(genericURL("stream/" + type + "/" + streamId + ".json"));

		if (after != null) {
			sb.append("&after=" + after);
		}
		if (before != null) {
			sb.append("&before=" + before);
		}

		// The density is appended as a double, so 2 yields "displayScale=2.0".
		sb.append("&displayScale=" + density);

		sb.append("&limit=" + maxArticles);

		sb.append("&clusterEnabled=true&fullClusters=false");

		// Optimise output: mask article and feed scores
		sb.append("&responseMask=/articles[*]/score&responseMask=/componentFeeds[*]/feedScore");

		// Appended raw after the fixed parameters, so the caller must start it with "&" and encode
		// its values.
		if (additionalParameters != null) {
			sb.append(additionalParameters);
		}

		final String retVal = sb.toString();
		if (Settings.isAdvancedFeatures()) {
			System.out.println("Newsreader: stream url: " + retVal);
		}
		return retVal;
	}

	public static String mergedStreamURL(final String shortenedid, String compressedFeeds, final Long after, final Long before, final double density,
		String streamName, boolean preview, final String additionalParameters, final int maxArticles) {

		final StringBuilder sb = new StringBuilder(genericURL("stream/merged.json"));

		if (after != null) {
			sb.append("&after=" + after);
		}
		if (before != null) {
			sb.append("&before=" + before);
		}

		sb.append("&clusterEnabled=true&fullClusters=false");
		// Optimise output: mask article and feed scores
		sb.append("&responseMask=/articles[*]/score&responseMask=/componentFeeds[*]/feedScore");

		// mask the expression tree
		sb.append("&responseMask=/expression-tree");

		sb.append("&displayScale=" + density);
		sb.append("&limit=" + maxArticles);

		// A shortened id takes precedence. The compressed feed list is only used without one, and
		// it is converted to an expression wrapped in "(or ...)" and encoded.
		if (shortenedid != null) {
			sb.append("&shortenedid=" + shortenedid);
		} else if (compressedFeeds != null && compressedFeeds.length() > 0) {
			String streamexpr = Stream.compressed2FendelixSearchExpr(compressedFeeds);
			sb.append("&streamexpr=" + encode("(or " + streamexpr + ")"));
		}

		// Only names marked with a leading "!" are sent, and the marker is stripped, so "!Tech"
		// becomes streamName=Tech.
		if (streamName != null && streamName.startsWith("!")) {
			sb.append("&streamName=" + encode(streamName.substring(1)));
		}
		if (preview) {
			sb.append("&isPreview=true");
		}

		if (additionalParameters != null) {
			sb.append(additionalParameters);
		}

		final String retVal = sb.toString();
		if (Settings.isAdvancedFeatures()) {
			System.out.println("Newsreader: merged stream url: " + retVal);
		}
		return retVal;
	}

	public static String downloadArticles(final List<Long> ids) {
		// http://{server}/api/article.json?[common parameters]&idList=212,223,334,423

		final StringBuilder sb = new StringBuilder(genericURL("article.json"));

		sb.append("&idList=");

		// Joins the ids with commas and no trailing comma, e.g. [212, 223] gives "212,223". An
		// empty list leaves "&idList=" with no value.
		boolean first = true;
		for (final long id : ids) {
			if (!first) {
				sb.append(",");
			}
			sb.append(id);
			first = false;
		}

		sb.append("&onlycomplete=true");
		// Optimise: clusters not needed
        sb.append("&responseMask=/clusters");

		final String url = sb.toString();
		return url;

	}

	public static String addExternalFeedRSS(final String url, String name) {

		String ret = genericURL("feedcrawl.json");
		// On an encoding failure the parameter is left out rather than sent unencoded. A null name
		// is simply omitted.
		if (name != null) {
			try {
				ret += "&name=" + URLEncoder.encode(name, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		try {
			ret += "&rssurl=" + URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;

	}

	public static String addExternalFeedTwitter(String handle, String username) {

		// &handle=thehandle&username=thelogin
		String ret = genericURL("submit/twitter.json");
		try {
			ret += "&handle=" + URLEncoder.encode(handle, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			ret += "&username=" + URLEncoder.encode(username, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;

	}

	/**
	 * share stream link according to stream type
	 * @param stream
	 * @return stream's shared link
	 */
	public static String streamShareUrl(final Stream stream) {
		// The shape depends on the type: "feed" and "tag" use a short path with the numeric id,
		// "merged" uses the stream's shortenedid, and any other type gets the full stream link.
		// The type must be non-null, because equals is called on it.
		return stream.type.equals("feed") ? "http://short.newsreader.example/f" + stream.id : stream.type.equals("tag") ? "http://short.newsreader.example/t" + stream.id
			: stream.type.equals("merged") ? "http://short.newsreader.example/s" + stream.get("shortenedid") : "http://newsreader.example/stream?id=" + stream.getFendelixIdentifier();
	}

	public static String itemShareUrl (final StreamItem item)
	{
		return "http://newsreader.example/stream?id=" + item.id;
	}

	public static String featuredURL(double density, Streams preexisting, String language, String country) {
		// Both buffers start with "0", so length greater than 1 means at least one id was added.
		// With tag ids 5 and 7 the result is "0,5,7".
		StringBuffer excludeTagIds = new StringBuffer("0");
		StringBuffer excludeFeedIds = new StringBuffer("0");
		if (preexisting != null) {
			for (Stream stream : preexisting.getStreamList()) {
				if ("tag".equals(stream.type)) {
					excludeTagIds.append("," + stream.id);
				} else if ("feed".equals(stream.type)) {
					excludeFeedIds.append("," + stream.id);
				}
			}
		}

		String url;
		if (country != null && language != null) {
            url = genericURL("featuredStreams.json", false, language, country);
        } else {
            url = genericURL("featuredStreams.json");
        }

		// The density is rounded up and appended as a double, e.g. 1.5 becomes "displayScale=2.0".
		url += "&displayScale=" + Math.ceil(density);
		url += "&limit=60";
		if (excludeTagIds.length() > 1) {
			url += "&excludeTagIds=" + excludeTagIds;
		}
		if (excludeFeedIds.length() > 1) {
			url += "&excludeFeedIds=" + excludeFeedIds;
		}

		return url;
	}

	public static String categoriesURL(Streams alreadyAtCategories, String language, String region, double lat, double lon) {
		StringBuffer sb = new StringBuffer();
		if (alreadyAtCategories != null) {
			sb.append("&streamList=");
			// Remembers where the list values begin, so a comma is written only between
			// identifiers and null entries leave no empty slot.
			final int listStart = sb.length();
			Stream stream;
			for (int i = 0; i < alreadyAtCategories.size(); i++) {
				stream = alreadyAtCategories.get(i);
				if (stream != null) {
					if (sb.length() > listStart) {
						sb.append(",");
					}
					sb.append(stream.getFendelixIdentifier());
				}
			}
		}

		// Values at or below -1000 for either coordinate keep the location out. The current time
		// is added so each request differs.
		if (Settings.isTestFeatures() && lon > -1000 && lat > -1000) {
			sb.append("&latitude=" + lat + "&longitude=" + lon + "&invalidateCache=" + System.currentTimeMillis());
		}

		String retVal = null;
		if (region != null && language != null) {
			retVal = genericURL("categorisedStreams.json", false, language, region);
		} else {
			retVal = genericURL("categorisedStreams.json");
		}

		retVal += sb.toString();

		return retVal;
	}

	public static String getMoreFromCategoryURL(Streams alreadyAtCategories, long catid, int offset, String language, String region) {
		StringBuffer sb = new StringBuffer();

		// An offset of 0 or less is not sent.
		if (offset > 0) {
			sb.append("&offset=" + offset);
		}
		sb.append("&id=" + catid);

		String retVal = null;
		if (region != null && language != null) {
			retVal = genericURL("categorisedStreams.json", false, language, region);
		} else {
			retVal = genericURL("categorisedStreams.json");
		}

		retVal += sb.toString();

		return retVal;

	}

	public static String searchURL(final String word) {
		// http://{server}/api/autosuggest.json?[common parameters]&t=texttitle&n=100
		String retVal = genericURL("autosuggest.json");
		retVal += "&t=" + encode(word) + "&n=100";
		return retVal;
	}

	public static String searchSuggestURL(final String word) {
		// http://{server}/api/autosuggest.json?[common parameters]&ao=true&t=wordlist
		final String retVal = genericURL("autosuggest.json") + "&ao=true&t=" + encode(word);
		return retVal;
	}

	public static String externalSearchURL(final String word, final String providerType, final Credential credential) {
		// http://{server}/api/externalsuggest.json?[common parameters]&t=texttitle&provider=twitter&limit=100

		String retVal = genericURL("externalsuggest.json");
		retVal += "&t=" + encode(word);
		retVal += "&provider=" + providerType;
		retVal += "&limit=100";
		return retVal;
	}

	public static String tagInfoURL(final long id) {
		final String retVal = genericURL("taginfo/" + id);
		return retVal;
	}

	public static String adURL(final int appStarts) {
		final String retVal = genericURL("ads.json") + "&appStarts=" + appStarts;
		return retVal;
	}

	public static String linkedContentURL(final String remoteURL) {
		final String retVal = genericURL("remoteURL.json") + "&url=" + encode(remoteURL);
		return retVal;
	}

	public static String spingURL(String action) {
		String url = "http://" + Settings.getServerHost() + "/api/sping/" + action;
		return url;
	}

	public static String biasingURL() {
		String url = genericURL("streamhistory/push");
		return url;
	}

	public static String bitlyShortenUrl(String longUrl) {
		// The long URL is encoded, with URLEncoder's single-argument form choosing the platform
		// default charset.
		return "http://api.bit.ly/v3/shorten?login=BITLY_LOGIN&apiKey=BITLY_API_KEY&longUrl=" + URLEncoder.encode(longUrl);
	}

	public static String tptShortenUrl() {
		return "http://short.newsreader.example/";
	}

	public static String commonParameters() {
		// The mobile flag is the inverse of Settings.tablet: tablets send mobile=false.
		String url = "mobile=" + (Settings.tablet ? "false" : "true") + "&clientType=android&clientVersion=" + "2.5.0" + "&udid=" + Settings.getUDID();
		if (Versions.specialVersion != null) {
			url += "&appType=" + Versions.specialVersion;
		}
		return url;
	}

	public static String getUserAgent(final Context context, final String defaultUserAgent) {
		// If the agent already carries the app marker it is returned unchanged, so calling this
		// again does not append the details twice.
		if (defaultUserAgent.contains("newsreader")) {
			return defaultUserAgent;
		} else {
			// extend user agent with information about the app context
			final String add = "; newsreader " + "2.5.0" + "; androidapi" + Settings.firmwareVersion + "; res" + Settings.resX + "x" + Settings.resY + "x"
				+ (int) (Settings.resDensity * 100.0) + "; " + (MiscUtil.isConnectedToWifi(context, false) ? "unmetered" : "metered");
			// The details go in before the first ")", e.g. "Mozilla/5.0 (Linux)" becomes
			// "Mozilla/5.0 (Linux; newsreader 2.5.0; androidapi..)". A density of 1.5 is written
			// as 150. If the agent has no ")", it is returned unchanged.
			return defaultUserAgent.replaceFirst("\\)", add + ")");
		}
	}

	public static String encode(String param) {
		// If encoding throws, the unencoded value is returned, so the caller still gets a string.
		try {
			param = URLEncoder.encode(param, "UTF-8");
		} catch (final Exception e) {
		}
		return param;
	}

	public static String changeResolutionOfFendelixImageUrl(String imageUrl, int width, int height) {
		// Assumes the form "...&dw=W&dh=H&..." with dh after dw. For "a?x=1&dw=100&dh=50&q=2" with
		// size 200x80, the slices give "a?x=1&dw=200&dh=80&q=2".
		int posw1 = imageUrl.indexOf("&dw=");
		int posw2 = imageUrl.indexOf("&", posw1 + 1);
		int posh1 = imageUrl.indexOf("&dh=");
		int posh2 = imageUrl.indexOf("&", posh1 + 1);
		String newUrl;
		// The fast slice is only used when both parameters exist past index 0, each is followed by
		// another "&", and dh comes after dw. Otherwise, for example when dh is the last
		// parameter, the regex replacements rewrite any "dw=" and "dh=" digits in place, and a URL
		// without them comes back unchanged.
		if (posw1 > 0 && posw2 > 0 && posh1 > 0 && posh2 > 0 && posh1 >= posw2) {
			newUrl = imageUrl.substring(0, posw1 + 4) + width + imageUrl.substring(posw2, posh1 + 4) + height + imageUrl.substring(posh2);
		} else {
			newUrl = imageUrl;
			newUrl = newUrl.replaceAll("dw=[0-9]+", "dw=" + width);
			newUrl = newUrl.replaceAll("dh=[0-9]+", "dh=" + height);
		}
		return newUrl;
	}

	public static String removeResolutionOfFendelixImageUrl(String imageUrl) {
		String newUrl = new String(imageUrl);
		// Each removal takes "dw=NNN&" including its trailing "&". So "x=1&dw=100&dh=50&q=2"
		// becomes "x=1&q=2", while a size parameter at the very end has no trailing "&" and stays.
		newUrl = newUrl.replaceAll("dw=[0-9]+\\&", "");
		newUrl = newUrl.replaceAll("dh=[0-9]+\\&", "");
		return newUrl;
	}

	// convenience helper methods
	public static String changeResolutionOfAnyImage(ImageInfo image, int width, int height) {
		// Only images marked SCALE_FENDELIX are rewritten. Any other image keeps its URL as is.
		return image.scaleType == ImageInfo.SCALE_FENDELIX ? changeResolutionOfFendelixImageUrl(image.url, width, height) : image.url;
	}

}
