/*
 * Parses a stream's JSON content response into StreamItems and refreshes the Stream passed to the
 * constructor. parse turns each article into an item through parseArticle and attaches cluster
 * entries keyed by the article id. It then compares the response's name, domain, shortenedid and,
 * on request, its component feeds with the stream, recording each change as a setTemporary flag
 * such as update_title or update_properties. items and children are never cleared, so a reused
 * parser appends to them. A JSONException in the outer block is printed and ends parsing, keeping
 * the items added before it.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamParser {
	public List<StreamItem> items = new LinkedList<StreamItem>();
	/**
	 * Component feeds read by parse; created lazily, so it stays null until a component feed is
	 * parsed.
	 */
	public List<Stream> children = null;

	Stream stream;

	public JsonStreamParser(Stream stream) {
		this.stream = stream;
	}

	public void parse(String content, boolean parseComponentFeeds) {

		try {
			JSONObject json = new JSONObject(content);

			JSONObject clusters = null;
			if (json.has("clusters"))
				clusters = json.getJSONObject("clusters");

			if (json.has("articles")) {

				JSONArray articles = json.getJSONArray("articles");

				for (int i = 0; i < articles.length(); i++) {
					final StreamItem item = parseArticle(stream, articles.getJSONObject(i));
					
					// Cluster keys are article ids as strings, e.g. item 42 looks up "42"; an
					// empty cluster array is not attached.
					if (clusters != null && clusters.has("" + item.id)) {
						JSONArray clusterArticles = clusters.getJSONArray("" + item.id);
						if (clusterArticles.length() > 0)
							item.set("relatedItems2", clusterArticles);
					}
					
					items.add(item);
				}
			}

			if (json.has("name")) {
				String s;
				if (json.isNull("name"))
					s = null;
				else
					s = json.getString("name");
				if (s != null) {
					// && binds tighter than ||, so the title is replaced when unset, or when it
					// does not start with "!" and differs; a title like "!Custom" is kept whatever
					// the response says.
					if (stream.title == null || !(stream.title.startsWith("!")) && !stream.title.equals(s)) {
						stream.title = s;
						stream.setTemporary("update_title", "true");
					}
				}
			}

			if (json.has("domain")) {
				final String domain;
				if (json.isNull("domain"))
					domain = null;
				else
					domain = json.getString("domain");
				// Three cases count as a change: a new domain where none is stored, a null from
				// the response where one is stored, or a different value. The first test
				// short-circuits, so get("domain") is non-null whenever the third compares it.
				if (domain != null && stream.get("domain") == null ||
						domain == null && stream.has("domain") ||
						domain != null && !stream.get("domain").equals(domain)) {
					stream.set("domain", domain);
					stream.setTemporary("update_properties", "true");
				}
			}

			if (json.has("shortenedid")) {
				final String shortenedid = json.isNull("shortenedid") ? null : json.getString("shortenedid");
				// Only merged streams with a negative id adopt a shortenedid.
				if (stream.type.equals("merged") && stream.id < 0 && shortenedid != null) {
					if (stream.get("shortenedid") == null || !stream.get("shortenedid").equals(shortenedid)) {
						stream.set("shortenedid", shortenedid);
						stream.setTemporary("update_properties", "true");
					}
				}
			}

			// parse component feeds; they become children of a tag or merged stream
			if (parseComponentFeeds && json.has("componentFeeds")) {
				try {
					JSONArray componentFeeds = json.getJSONArray("componentFeeds");
					parseComponentFeeds(componentFeeds);
					
					// ok, got feeds - process them
					if (stream.type.equals("tag") || stream.type.equals("merged")) {
						String compressedChildren = null;
						// A merged stream that already has a non-empty feeds property keeps it as
						// is, and no update_properties flag is raised.
						if (stream.isMerged() && stream.get("feeds")!=null && !stream.get("feeds").equals("")) {
							compressedChildren = stream.get("feeds");
						} else {
							// Tags, and merged streams without an original-stream-expression,
							// compress their parsed children; isNull also reports a missing key as
							// null. Otherwise the expression is compressed instead.
							if (stream.isTag())
								compressedChildren = Stream.children2compressed(children);
							else if (!json.isNull("original-stream-expression"))
								compressedChildren = Stream.streamexpression2compressed(json.getString("original-stream-expression"));
							else
								compressedChildren = Stream.children2compressed(children);
							
							// check if feeds changed
							boolean recreate = false;
							if (stream.get("feeds")==null || !stream.get("feeds").equals(compressedChildren)) {
								stream.set("feeds", compressedChildren);
								recreate = true;
							}
							
							if (recreate)
								stream.setTemporary("update_properties", "true");
						}
						String newHash = Stream.calculateChildrenHash(compressedChildren);
						
						// Children replace stream.children and are announced, with their count as
						// a string and the new hash, only when at least one feed arrived.
						if (children.size() > 0) {
							stream.children = children;

							stream.setTemporary("update_children", "" + children.size());
							stream.setTemporary("update_children_new_hash", newHash);
						}
					}

					// use first feed's icon
					if (stream.type.equals("feed") && children != null && children.size() == 1 && children.get(0).id ==stream.id) {
						if (children.get(0).imageUrl!=null && !children.get(0).imageUrl.equals("") && (stream.imageUrl==null || !children.get(0).imageUrl.equals(stream.imageUrl))) {
							stream.imageUrl = children.get(0).imageUrl;
							stream.setTemporary("update_imageurl", "true");
						}
					}

				} catch (Exception e) {
					// ignore
				}
			}

		} catch (JSONException e) {
			// Parsing stops here, but items already added and stream changes already flagged
			// remain.
			e.printStackTrace();
		}
	}

	/**
	 * id, url, title and date are required, and a missing one throws to the caller; in parse, that
	 * aborts the remaining articles and the stream updates after them. In the title, the space
	 * after each newline is removed, so "A\n B" becomes "A\nB".
	 */
	public static StreamItem parseArticle(final Stream stream, final JSONObject article) throws JSONException {
		final StreamItem item = new StreamItem();
		item.streamId = stream.id;
		item.streamType = stream.type;

		item.id = article.getLong("id");
		item.set("url", article.getString("url"));
		item.title = article.getString("title").replace("\n ", "\n");
		item.timestamp = article.getLong("date");
		if (article.has("summary"))
			item.set("summary", article.getString("summary"));
		if (article.has("domain"))
			item.set("domain", article.getString("domain"));
		if (article.has("favicon"))
			item.favImageUrl = article.getString("favicon");

		// The full-size image is used only when both thumbnail dimensions are present.
		if (article.has("fullsizeImageURL") && article.has("thumbnailX") && article.has("thumbnailY"))
			item.setImage(new ImageInfo(4, article.getString("fullsizeImageURL"), article.getInt("thumbnailX"), article.getInt("thumbnailY")));

		if (article.has("sourceType")) {
			item.set("fendelixArticleType", article.getString("sourceType"));
		}
		
		// setImage may be called for the full-size image, the summary image and then a video
		// thumbnail, in that order.
		if (article.has("summaryImageURL"))
			item.setImage(new ImageInfo(3, article.getString("summaryImageURL")));

		if (article.has("imageURL"))
			item.setCardImage(new ImageInfo(5, article.getString("imageURL")));

		// videos!
		if (article.has("videos")) {
			// Any failure in the video section is swallowed, keeping whatever media fields were
			// set before it.
			try {
				JSONArray videosArray = article.getJSONArray("videos");
				
				// The first video entry that yields a URL wins. Within its content, the first
				// entry with an mp4 or 3gpp mime type and a URL is used; failing that, its
				// page_url is used as text/html. E.g. content [webm, mp4 with U] gives U and
				// "video_stream", while page_url alone gives "video_web".
				outerloop:
				for (int j=0; j<videosArray.length(); j++) {
					JSONObject videos= videosArray.getJSONObject(j);
					String videoUrl=null;
					String videoMime=null;
					
					if (videos.has("content")) {
						JSONArray content = videos.getJSONArray("content");
						for (int i = 0; i < content.length(); i++) {
							JSONObject video = content.getJSONObject(i);
							if (video.has("video_mime_type") && video.has("video_url")) {
								String mime = video.getString("video_mime_type");
								if (mime.equals("video/mp4") || mime.equals("video/3gpp")) {
									videoUrl = video.getString("video_url");
									videoMime = mime;
								}
							}
							if (videoUrl!=null)
								break;
						}
					}
					
					if (videoUrl == null) {
						if (videos.has("page_url")) {
							videoUrl = videos.getString("page_url");
							videoMime = "text/html";
						}
					}
	
					if (videoUrl!=null) {
						item.set("mediaUrl", videoUrl);
						if (videoMime.startsWith("text/"))
							item.set("mediaType", "video_web");
						else
							item.set("mediaType", "video_stream");
						
						if (videos.has("thumbnailurl")) {
						    if (videos.has("thumbnail_dimensions")) {
						        JSONObject dimensions = videos.getJSONObject("thumbnail_dimensions");
						        // A missing or non-integer width or height falls back to an image
						        // without dimensions.
						        try {
                                    int width = dimensions.getInt("width");
                                    int height = dimensions.getInt("height");
                                    item.setImage(new ImageInfo(1, videos.getString("thumbnailurl"), width, height));
						        } catch (Exception e) {
	                                item.setImage(new ImageInfo(1, videos.getString("thumbnailurl")));
	                            }
						    } else {
						        item.setImage(new ImageInfo(1, videos.getString("thumbnailurl")));
						    }
		                }
						
						break outerloop; // use first
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		
		/*
		 * "tags": [ "FendeLixLab" ],
		 */
		if (article.has("tags")) {
			JSONArray tags = article.getJSONArray("tags");
			item.set("parentTags", tags);
		}

		return item;
	}

	/**
	 * Each component feed needs an id and a name. A missing one throws into parse's component
	 * block, which swallows it, so children keeps only the feeds read so far.
	 */
	private void parseComponentFeeds(JSONArray componentFeeds) throws JSONException {
		for (int i = 0; i < componentFeeds.length(); i++) {
			JSONObject componentFeed = componentFeeds.getJSONObject(i);
			Stream cf = new Stream(componentFeed.getLong("id"), "feed", componentFeed.getString("name"));

			if (componentFeed.has("domain"))
				cf.set("domain", componentFeed.getString("domain"));
			if (componentFeed.has("favicon"))
				cf.imageUrl = componentFeed.getString("favicon");

			if (children == null)
				children = new LinkedList<Stream>();
			children.add(cf);
		}
	}
}
