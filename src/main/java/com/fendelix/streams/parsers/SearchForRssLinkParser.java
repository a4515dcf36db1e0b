/*
 * Scans an HTML page for feed addresses and collects each one as a feed stream in searchResult.
 * saxParse hands the text to a lenient HTML reader, which calls startElement for every element.
 * startElement recognizes two sources: link elements that declare an RSS or Atom alternate, and
 * elements that carry qriusfeed hints or are anchors whose subscribe target wraps a feed address.
 * The host passed to saxParse is kept in a field so that relative link paths can be resolved
 * during the callbacks, and results build up across all callbacks of one parse.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;

import java.io.StringReader;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class SearchForRssLinkParser extends DefaultHandler {
    String host;
    /**
     * Stays null until the first feed is found, so callers see null rather than an empty result
     * for a page without feeds.
     */
    public SearchResult searchResult = null;

    /**
     * Resets the result before parsing, so each call reports only the feeds of its own document.
     * Because host and the result are instance fields, two parses running at once on one instance
     * would mix their state.
     */
    public void saxParse(String host, String document) throws Exception {
        this.host = host;
        searchResult = null;
        // The TagSoup parser is chosen by class name because it accepts unbalanced real-world
        // HTML. It must be on the classpath, or createXMLReader throws out of saxParse.
        XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
        xmlReader.setContentHandler(this);
        xmlReader.parse(new InputSource(new StringReader(document)));
    }


    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attrs) throws SAXException {
        String feedUrl = null;
        // Tag, rel and type are compared lower-cased, so LINK or Alternate also match. Both
        // rss+xml and atom+xml types are accepted, and a missing href rules the element out.
        if (qName.toLowerCase().equals("link")
                && attrs != null
                && attrs.getValue("rel") != null
                && attrs.getValue("rel").toLowerCase().equals("alternate")
                && attrs.getValue("type") != null

                && (attrs.getValue("type").toLowerCase().equals("application/rss+xml") ||
                        attrs.getValue("type").toLowerCase().equals("application/atom+xml"))
                        && attrs.getValue("href") != null) {
            String feedUrl2 = attrs.getValue("href");
            if (feedUrl2.startsWith("http://") || feedUrl2.startsWith("https://")) {
                feedUrl = feedUrl2;
            } else if (feedUrl2.startsWith("/")) {
                feedUrl = "http://" + host + feedUrl2;
            }
            if (feedUrl != null) {
                String title = null;
                // A link without a title gets the placeholder "RSS", which a later hinted element
                // may replace.
                if (attrs.getValue("title") != null){
                    title = attrs.getValue("title").trim();
                } else {
                    title = "RSS";
                }
                Stream stream = new Stream(0, "feed", title);
                stream.setUrl(feedUrl);
                stream.setDescription(feedUrl);
                if (searchResult == null) {
                    searchResult = new SearchResult();
                }
                searchResult.add("rssUrl", stream);
            }
        }
        // The empty branch skips the element unless attributes exist and either it carries a
        // qriusfeed attribute (on any tag) or it is an anchor with an href. Because && binds
        // tighter than ||, the negated anchor test and the qriusfeed test are grouped together.
        if (attrs == null
                || (!qName.toLowerCase().equals("a") ||
                        attrs.getValue("href") == null) &&
                        attrs.getValue("qriusfeed") == null) {
        } else {
            feedUrl = null;
            String href = null;
            String title = "RSS";
            if (attrs.getValue("qriustitle") != null) {
                title = attrs.getValue("qriustitle");
            }
            // qriusfeed takes precedence over href. When qriustitle is present, it replaces the
            // "RSS" title in both cases.
            if (attrs.getValue("qriusfeed") != null) {
                feedUrl = attrs.getValue("qriusfeed");
            } else if (attrs.getValue("href") != null) {
                href = attrs.getValue("href");
            } else {
                return;
            }

            if (href != null) {
                // Each known subscribe prefix is cut off by its exact length (37 characters here),
                // and the rest is URL-decoded as UTF-8 to get the wrapped feed address. A
                // malformed escape makes decode throw IllegalArgumentException, which is
                // swallowed, so feedUrl stays null and the anchor adds nothing.
                if (href.startsWith("http://fusion.google.com/add?feedurl=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(37),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://add.my.yahoo.com/rss?url=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(32),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://www.google.com/ig/add?feedurl=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(37),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://www.netvibes.com/subscribe.php?url=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(42),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://www.xianguo.com/subscribe.php?url=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(41),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://www.zhuaxia.com/add_channel.php?url=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(43),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://www.newsgator.com/ngs/subscriber/subfext.aspx?url=")) {
                    try {
                        feedUrl = URLDecoder.decode(href.substring(57),"utf-8");
                    } catch (java.io.UnsupportedEncodingException e) {
                    } catch (IllegalArgumentException e) {
                    }
                } else if (href.startsWith("http://feeds.feedburner.com/")) {
                    // Addresses on this feed host are already feed URLs, so the href is used
                    // directly. An anchor that matches none of the prefixes yields no feed.
                    feedUrl = href;
                }
            }
            if (feedUrl != null) {
                Stream stream = new Stream(0, "feed", title);
                stream.setUrl(feedUrl);
                stream.setDescription(feedUrl);
                if (searchResult == null) {
                    searchResult = new SearchResult();
                }
                // Looking up under the same "rssUrl" key used by the link branch lets a feed that
                // an earlier element already added be updated instead of added again.
                Stream s = searchResult.findResult("rssUrl", stream);
                if (s != null) {
                    // already found (e.g. from a link element): only replace a placeholder title
                    if (s.getTitle().equals("RSS")) {
                        s.setTitle(title);
                    }
                } else {
                    searchResult.add("rssUrl", stream);
                }
            }
        }
    }
}
