/*
 * Converts an HTML fragment into a list of styled Spannable blocks through a SAX parse.
 * startElement records where bold, italic, heading and link spans begin, characters appends
 * cleaned text and pending line breaks, and endElement applies the spans. The builder sb is moved
 * into spannables and replaced whenever no span is open: at headings, at breaks and after about
 * 2000 characters, so long text is split into chunks. The fields starts, nl and url are shared by
 * these callbacks during one parse.
 */
package com.fendelix.streams.parsers;

import android.content.Intent;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.fendelix.streams.activities.InvisibleProxyActivity;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class HtmlParser extends DefaultHandler {
	/**
	 * Indexes into starts, one slot per tracked tag.
	 */
	private static int START_B = 0;
	private static int START_H3 = 1;
	private static int START_H2 = 2;
	private static int START_H1 = 3;
	private static int START_A = 4;
	private static int START_I = 5;

	protected StringBuffer chars = null;
	SpannableStringBuilder sb = null;
	List<Spannable> spannables = new LinkedList<Spannable>();
	/**
	 * The offset in sb where each tracked tag opened, or -1 when that tag is not open.
	 */
	int starts[] = new int[6];
	String url = null;
	/**
	 * Pending line breaks to write before the next text. At most two are written, however large
	 * the count grows.
	 */
	int nl=0; 

	public HtmlParser() {
	}

	/**
	 * spannables is not cleared here, so each call adds to the blocks from earlier calls. sb and
	 * starts are reset, but nl is not.
	 */
	public void parse(String string) throws Exception {
		sb = new SpannableStringBuilder();
		for (int x = 0;x<starts.length;x++) starts[x] = -1;

		// TagSoup is loaded by class name, so malformed HTML still produces SAX events.
		XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
		xmlReader.setContentHandler(this);
		xmlReader.parse(new InputSource(new StringReader(string)));

		if (sb.length()>0) spannables.add(sb);
	}
	
	public List<Spannable> getSpannables() {
		return spannables;
	}
	
	/**
	 * Splitting is skipped while any span is open, because its start offset points into the
	 * current builder and would be wrong in a new one.
	 */
	private void saveIfPossible() {
		boolean somethingOpen = false;
		for (int y=0;y<starts.length;y++) if (starts[y] != -1) somethingOpen = true;
		
		if (!somethingOpen) {
			if (sb.length() > 0) spannables.add(sb);
			sb = new SpannableStringBuilder();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("b")) {
			starts[START_B] = sb.length();
		} else if (localName.equals("i")) {
			starts[START_I] = sb.length();
		} else if (localName.equals("h3")) {
			// A heading starts a new block when possible and requests two line breaks before its
			// text.
			saveIfPossible();
			starts[START_H3] = sb.length();
			nl+=2;
		} else if (localName.equals("h2")) {
			saveIfPossible();
			starts[START_H2] = sb.length();
			nl+=2;
		} else if (localName.equals("h1")) {
			saveIfPossible();
			starts[START_H1] = sb.length();
			nl+=2;
		} else if (localName.equals("br")) {
			// The newlines are only written if more text follows, so a trailing break adds nothing
			// to the output.
			nl+=2;
			saveIfPossible();
		} else if (localName.equals("a")) {
			// Only one link can be open at a time; a nested a overwrites both the start offset and
			// url.
			starts[START_A] = sb.length();
			url = attributes.getValue("href");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("b")) {
			// Spans run from the recorded start to the current end of sb, and an end tag with no
			// matching start is ignored.
			if (starts[START_B] > -1) {
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), starts[START_B], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_B] = -1;
			}
		} else if (localName.equals("i")) {
			if (starts[START_I] > -1) {
				sb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), starts[START_I], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_I] = -1;
			}
		} else if (localName.equals("h3")) {
			if (starts[START_H3] > -1) {
				// Headings get a size boost, from 1.05 for h3 up to 1.1 for h1, plus bold, and
				// then queue two line breaks after them.
				sb.setSpan(new RelativeSizeSpan(1.05f), starts[START_H3], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), starts[START_H3], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_H3] = -1;
				
				nl+=2;
				saveIfPossible();
			}
		} else if (localName.equals("h2")) {
			if (starts[START_H2] > -1) {
				sb.setSpan(new RelativeSizeSpan(1.08f), starts[START_H2], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), starts[START_H2], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_H2] = -1;
				
				nl+=2;
				saveIfPossible();
			}
		} else if (localName.equals("h1")) {
			if (starts[START_H1] > -1) {
				sb.setSpan(new RelativeSizeSpan(1.1f), starts[START_H1], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), starts[START_H1], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_H1] = -1;
				
				nl+=2;
				saveIfPossible();
			}
		} else if (localName.equals("a")) {
			// A link without an href gets no span.
			if (starts[START_A] > -1 && url != null) {
				sb.setSpan(new StreamsURLSpan(url), starts[START_A], sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				starts[START_A] = -1;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Newlines become spaces, and double spaces are collapsed in a single pass, so three
		// spaces become two.
		String s = new String(ch,start,length).replace("\n", " ").replace("  "," ");
		// Leading whitespace is dropped at the start of a block or after a line break, so breaks
		// are not followed by stray spaces.
		if (this.nl > 0 || sb.length() == 0) s = lTrim(s);
		
		// Whitespace-only text is ignored and does not use up the pending breaks.
		if (rTrim(s).length() == 0) return;

		// Breaks pending at the start of a fresh block are discarded, so no block begins with
		// newlines.
		if (sb.length() == 0) this.nl = 0;
		
		int lenBefore = sb.length();
		if (this.nl > 0) {
			int zz;
			// For example, an nl of 4 after a heading end followed by a br still writes just two
			// newlines.
			for (zz = 0;zz<nl && zz < 2;zz++) {
				sb.append(new String("\n"));
			}
			// spans opened right before the line breaks start after them
			for (zz=0;zz<starts.length;zz++) {
				if (starts[zz] == lenBefore) starts[zz] = sb.length();
				
			}
		}
		
		s=StringEscapeUtils.unescapeHtml(s);
		sb.append(s);
		this.nl = 0;
		
		// Splits only at a trailing space, so a block over 2000 characters ends between words, and
		// only when no span is open.
		if (sb.length() > 2000 && sb.charAt(sb.length()-1) == ' ') {
			//too big, start a new spannable
			saveIfPossible();
		}
	}
	
	/**
	 * Returns the input itself when it has no leading whitespace.
	 */
	public static String lTrim(String in) {
		int z = 0;
	
		while (z<in.length() && Character.isWhitespace(in.charAt(z))) z++;
		if (z>0) {
			return in.substring(z);
		} else {
			return in;
		}
	}
	
	/**
	 * Example: "ab  " stops at index 1 and returns "ab". An all-whitespace string reaches index 0
	 * and returns an empty string, and an empty string is returned as it is.
	 */
	public static String rTrim(String in) {
		int z = in.length()-1;
	
		while (z>0 && Character.isWhitespace(in.charAt(z))) z--;
		if (z<in.length()-1) {
			return in.substring(0, Character.isWhitespace(in.charAt(z)) ? z : z + 1);
		} else {
			return in;
		}
	}
	
	/**
	 * A link span whose click opens the URL through InvisibleProxyActivity instead of the usual
	 * view intent.
	 */
	private static class StreamsURLSpan extends URLSpan {
		public StreamsURLSpan(Parcel src) {
			super(src);
		}

		public StreamsURLSpan(String url) {
			super(url);
		}
		
		@Override
		public void onClick(View widget) {
			Intent i = InvisibleProxyActivity.createIntent(widget.getContext(), getURL(), false);
			widget.getContext().startActivity(i);
		}
	}
}
