/*
 * Turns a JSON response into stream items and, when asked, brings the owning stream's stored
 * properties up to date. A caller builds a parser around a stream (or null) and then calls parse
 * with the raw text. parse builds each article through the static parseArticle, attaches related
 * clusters by article id and collects ad tiles. It then compares name, domain, shortened id,
 * subtype, term and component feeds with the stream and overwrites only what differs. Each change
 * raises the matching save flag on the given StreamUpdate, and results are left in the public
 * fields.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.Settings;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.StreamUpdater;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamParser {

	/*** variables ***/
	
	public List<StreamItem> items = new LinkedList<StreamItem>();
	/**
	 * Created lazily by parseComponentFeeds; stays null when the response has no component feeds
	 * or they are not parsed.
	 */
	public List<Stream> children = null;
	/**
	 * Set only when the JSON cannot be read; items added before the failure stay in items.
	 */
	public boolean error = false;
	/**
	 * Items whose title is the "__ad" marker; null until the first such item is found.
	 */
	public List<StreamItem> incompleteTileAds = null;
	/**
	 * May be null, in which case articles get stream id 0 and type "nostream" and stream info is
	 * skipped.
	 */
	Stream stream;

	/*** construction ***/
	
	public StreamParser(Stream stream) {
		this.stream = stream;
	}

	/*** parser methods ***/
	
	public void parse(String data, StreamUpdater.StreamUpdate streamUpdate, boolean parseComponentFeeds, boolean parseStreamInfo) {
		try {
			JSONObject o = new JSONObject(data);
			JSONObject clusters = null;
			if (o.has("clusters"))
				clusters = o.getJSONObject("clusters");
			if (o.has("articles")) {
				JSONArray a = o.getJSONArray("articles");
				for (int i=0; i<a.length(); i++) {
					StreamItem item = parseArticle(stream, a.getJSONObject(i));
					if (item != null) {
						// Clusters are keyed by the article id as a string, e.g. id 42 looks up
						// "42"; an empty cluster array does not mark the item as having related
						// items.
						if (clusters != null && clusters.has("" + item.id)) {
							JSONArray cluster = clusters.getJSONArray("" + item.id);
							if (cluster.length() > 0) {
								item.set("relatedItems2", cluster);
								item.hasRelated = true;
							}
						}
						items.add(item);
						if (item.getTitle() != null && item.getTitle().equals("__ad")) {
							if (incompleteTileAds == null) incompleteTileAds = new LinkedList<StreamItem>();
							incompleteTileAds.add(item);
						}
					}
				}
			}
			//
			// We only check for the stream info if parse stream info is enabled and if the stream is not null
			//
			if (stream != null && parseStreamInfo) {
				// update title
				if (o.has("name")) {
					String title;
					if (o.isNull("name"))
						title = null;
					else
						title = o.getString("name");
					// Overwrite when the stream has no title or a different one, but never when
					// the current title starts with '!'; an incoming null name leaves the title
					// untouched.
					if (title != null && (stream.getTitle() == null || ((stream.getTitle().startsWith("!") || stream.getTitle().equals(title))==false)) ) {
						stream.setTitle(title);
						if (streamUpdate != null)
							streamUpdate.saveTitle = true;
					}
					else if (title != null && stream.isMerged()==false && stream.getTitle() != null && stream.getTitle().startsWith("!") && title.equals(stream.getTitle().substring(1).trim())) {
						// A '!' title is replaced only on non-merged streams when the incoming
						// name equals the rest after '!' trimmed, e.g. stored "!News " and
						// incoming "News" gives "News".
						stream.setTitle(title);
						if (streamUpdate != null)
							streamUpdate.saveTitle = true;
					}
				}
	
				// update domain
				if (o.has("domain")) {
					String domain;
					if (o.isNull("domain"))
						domain = null;
					else
						domain = o.getString("domain");
					// && binds tighter than ||: save when a domain arrives and none is stored,
					// when null arrives and one is stored, or when the two differ.
					if (domain != null && stream.get("domain")==null || domain == null && stream.has("domain") || (domain != null && stream.get("domain").equals(domain)==false) ) {
						stream.set("domain", domain);
						if (streamUpdate != null)
							streamUpdate.saveProperties = true;
					}
				}
	
				// update shortened id
				if (o.has("shortenedid")) {
					String shortenedid;
					if (o.isNull("shortenedid"))
						shortenedid = null;
					else
						shortenedid = o.getString("shortenedid");
					// Shortened ids are taken only for merged streams with a negative id, and a
					// null value never clears one already stored.
					if (stream.type.equals("merged") && stream.id < 0 && shortenedid != null && (stream.get("shortenedid")==null || stream.get("shortenedid").equals(shortenedid)==false) ) {
						stream.set("shortenedid", shortenedid);
						if (streamUpdate != null)
							streamUpdate.saveProperties = true;
					}
				}
	
				// update sub type
				if (o.has("subtype") && (stream.has("subtype")==false || stream.get("subtype").equals(o.getString("subtype"))==false) ) {
					stream.set("subtype", o.getString("subtype"));
					if (streamUpdate != null)
						streamUpdate.saveProperties = true;
				}
				
				// update feed search term
				if (o.has("term") && (stream.has("feedSearchTerm")==false || stream.get("feedSearchTerm").equals(o.getString("term"))==false) ) {
					stream.set("feedSearchTerm", o.getString("term"));
					if (streamUpdate != null)
						streamUpdate.saveProperties = true;
				}
						
				// update children
				if (parseComponentFeeds && o.has("componentFeeds")) {
					// Exceptions inside this block are discarded, so a failure here does not set
					// error and leaves properties already changed above in place.
					try {
						// Appends to children, so calling parse again on the same parser adds to
						// the earlier list.
						parseComponentFeeds(o.getJSONArray("componentFeeds"));
						if (stream.shouldHaveComponentFeeds()) {
							String cs;
							// A merged stream with a non-empty stored feeds string keeps it as is
							// and skips the comparison below.
							if (stream.isMerged() && stream.get("feeds") != null && !stream.get("feeds").equals("")) {
								cs = stream.get("feeds");
							} else {
								if ((stream.isTag())==true) {
									cs = Stream.children2compressed(children); 
								} else {
									// isNull is also true when the key is absent, so a missing or
									// null expression both fall back to the compressed children.
									if (o.isNull("original-stream-expression")==false) {
										cs = Stream.streamexpression2compressed(o.getString("original-stream-expression"));
									} else {
										cs = Stream.children2compressed(children);	
									}
								}
								if (stream.get("feeds") == null || (stream.get("feeds").equals(cs)==false)) {
									stream.set("feeds", cs);
									if (streamUpdate != null)
										streamUpdate.saveProperties = true;
								}	
							}
							// The hash is taken from whichever compressed string was chosen above.
							String new_hash = Stream.calculateChildrenHash(cs);
							// Children and the update temporaries are set only when at least one
							// component feed was read.
							if (children.size() > 0) {
								stream.children = children;
								streamUpdate.saveChildren = true;
								// prepare temporaries for update..
								stream.setTemporary("update_children", "" + children.size());
								stream.setTemporary("update_children_new_hash", new_hash);
							}
						}
						// check for feeds' image favicon
						if (stream.type.equals("feed") && children != null && children.size()==1 && children.get(0).id==stream.id && children.get(0).has("imageFavicon") && children.get(0).get("imageFavicon").equals("")==false && (stream.has("imageFavicon")==false || children.get(0).get("imageFavicon").equals(stream.get("imageFavicon"))==false)) {
							stream.set("imageFavicon", children.get(0).get("imageFavicon"));
							if (streamUpdate != null)
								streamUpdate.saveProperties = true;
						}
					} catch (Exception exc) {}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			error = true;
		}
	}

	/**
	 * Builds one item from an article, or returns null for an ad without a usable image, so
	 * callers must check for null; a missing date or id throws JSONException.
	 */
	public static StreamItem parseArticle(Stream stream, JSONObject o) throws JSONException {
		StreamItem item = new StreamItem();
		if (stream != null) {
			item.streamId = stream.id;
			item.streamType = new String(stream.type);
		} else {
			item.streamId = 0;
			item.streamType = "nostream";
		}
		item.timestamp = o.getLong("date");
		item.id = o.getLong("id");
		// isNull also covers a missing type, so articles without one take the normal path.
		if ((o.isNull("type")==false) && o.getString("type").equals("ad")) {
			if (o.isNull("advert")) {
				item = null;
			} else {
				JSONObject advert = o.getJSONObject("advert");
				if (advert.isNull("image_url")==false) {
					// This title is the marker parse uses to collect incomplete tile ads.
					item.setTitle("__ad");
					item.setMainImageUrl(advert.getString("image_url"));
					item.set("advertTile", advert);
				} else {
					item = null;
				}
			}
		} else {
			if (o.isNull("url")==false)
				item.set("url", o.getString("url"));
			// A line break followed by one space becomes just the line break.
			item.setTitle(o.getString("title").replace("\n ", "\n"));
			// An empty or null summary falls back to the tweet text for Twitter sources, left
			// unset if the tweet has no text; any other article gets an empty summary.
			if (o.isNull("summary")==false && !o.getString("summary").equals("")) {
				item.set("summary", o.getString("summary"));
			} else if (o.has("sourceType") && o.getString("sourceType").equals("TWITTER") && o.has("twitterdata")) {
				if (o.getJSONObject("twitterdata").has("text")) {
					item.set("summary", o.getJSONObject("twitterdata").getString("text")); 
				}
			} else {
				item.set("summary", "");
			}
			if (o.isNull("summarytype")==false)
				item.set("summary_type", o.getString("summarytype"));
			if (o.isNull("domain")==false)
				item.setDomain(o.getString("domain"));
			else if (o.isNull("url")==false)
				item.setDomain(item.getDomain());
			if (o.has("attribution"))
				item.set("attribution", o.getString("attribution"));
			if (o.has("favicon"))
				item.setFavImageUrl(o.getString("favicon"));
			// An explicit full-size image with thumbnail size wins; otherwise only the first entry
			// of images is used, and only when it has both width and height.
			if (o.has("fullsizeImageURL") && o.has("thumbnailX") && o.has("thumbnailY")) {
				ImageInfo image = new ImageInfo(4, o.getString("fullsizeImageURL"), o.getInt("thumbnailX"), o.getInt("thumbnailY"));
				item.setMainImage(image);
			} else if (o.has("images")) {
				JSONArray jimages = o.getJSONArray("images");
				if (jimages.length() > 0) {
					JSONObject obj = jimages.getJSONObject(0);
					if (obj.has("dimensions") && obj.has("fullsize_image_url")) {
						JSONObject dim = obj.getJSONObject("dimensions");
						if (dim.has("width") && dim.has("height")) {
							ImageInfo image = new ImageInfo(4, obj.getString("fullsize_image_url"), dim.getInt("width"), dim.getInt("height"));
							item.setMainImage(image);
						}
					}
				}
			}
			if (o.has("sourceType")) 
				item.set("fendelixArticleType", o.getString("sourceType"));
			if (o.has("videos")) {
				// Any failure while reading videos is ignored, keeping whatever media fields were
				// already set.
				try {
					JSONArray jvideos = o.getJSONArray("videos");
					String video_url = null, mime_type = null;
					// Stops at the first video that yields a URL: a direct mp4 or 3gpp content
					// entry, else its page URL treated as text/html.
					for (int j=0; j<jvideos.length(); j++) {
						JSONObject jvideo = jvideos.getJSONObject(j);
						if (jvideo.has("content")) {
							JSONArray jcontents = jvideo.getJSONArray("content");
							for (int i=0; i<jcontents.length(); i++) {
								JSONObject jcontent = jcontents.getJSONObject(i);
								if (jcontent.has("video_mime_type") && jcontent.has("video_url")) {
									String mime = jcontent.getString("video_mime_type");
									if (mime.equals("video/mp4") || mime.equals("video/3gpp")) {
										video_url = jcontent.getString("video_url");
										mime_type = mime;
									}
								}
								if (video_url != null)
									break;
							}
						}
						if (video_url == null && jvideo.has("page_url") ) {
							video_url = jvideo.getString("page_url");
							mime_type = "text/html";
						}
						if (video_url != null) {
							item.set("mediaUrl", video_url);
							// Page URLs are marked video_web, direct files video_stream.
							if (mime_type.startsWith("text/")) {
								item.set("mediaType", "video_web");
							} else {
								item.set("mediaType", "video_stream");
							}
							if (jvideo.has("thumbnailurl")) {
								if (jvideo.has("thumbnail_dimensions")) {
									JSONObject jimgdim = jvideo.getJSONObject("thumbnail_dimensions");
									// Unreadable thumbnail dimensions fall back to an image
									// without size.
									try {
										int width = jimgdim.getInt("width");
										int height = jimgdim.getInt("height");
										item.setImage(new ImageInfo(1, jvideo.getString("thumbnailurl"), width, height));
									} catch (Exception exc) {
										item.setImage(new ImageInfo(1, jvideo.getString("thumbnailurl")));
									}
								} else {
									item.setImage(new ImageInfo(1, jvideo.getString("thumbnailurl")));								
								}
							}
							break;
						}
					}					
				} catch (Exception exc) {}
			}
			if (o.has("adverts")) {
				JSONArray jadverts = o.getJSONArray("adverts");
				// Only the first advert is kept.
				if (jadverts != null && jadverts.length()>0)
					item.set("advert", jadverts.getJSONObject(0));
			}
			if (o.has("tags")) {
				JSONArray jtags = o.getJSONArray("tags");
				item.set("parentTags", jtags);
			}
			// Parent feeds are kept only with advanced features on, and then only the first one,
			// wrapped in a new array.
			if (o.has("feeds") && Settings.isAdvancedFeatures()) {
				JSONArray jf = o.getJSONArray("feeds");
				if (jf.length()>0) {
					JSONArray f = new JSONArray();
					f.put(jf.getJSONObject(0));
					item.set("parentFeeds", f);
				}
			} 
			if (o.has("twitterdata")) {
				JSONObject twitterdata = o.getJSONObject("twitterdata");
				item.set("fendelix_twitter", twitterdata);
				if (twitterdata.has("user") && twitterdata.getJSONObject("user").has("screen_name")) {
					// The Twitter screen name replaces any domain set earlier in this method.
					item.setDomain(twitterdata.getJSONObject("user").getString("screen_name"));
				}
			}
		}
		return item;
	}

	/**
	 * Creates one feed-type stream per entry from its id and name, with optional domain and
	 * favicon, and appends them to children in order; a missing id or name throws.
	 */
	private void parseComponentFeeds(JSONArray componentFeeds) throws JSONException {
		for (int i=0; i<componentFeeds.length(); i++) {
			JSONObject c = componentFeeds.getJSONObject(i);
			Stream cf = new Stream(c.getLong("id"), "feed", c.getString("name"));
			if (c.has("domain"))
				cf.set("domain", c.getString("domain"));
			if ((c.has("favicon"))==true) {
				cf.set("imageFavicon", c.getString("favicon"));
			}
			if (children == null)
				children = new LinkedList<Stream>();
			children.add(cf);
		}
	}
	
}
