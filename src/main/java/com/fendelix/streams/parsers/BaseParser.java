/*
 * Wraps an HtmlCleaner set up to tolerate messy markup and keeps the last parsed document as root.
 * It also offers XPath helpers that return matching nodes, so subclasses parse first and then
 * query root or any other node.
 */
package com.fendelix.streams.parsers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class BaseParser {
	protected HtmlCleaner cleaner;
	protected TagNode root;

	public BaseParser() {
		cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();

		// Lets attribute values hold HTML or several words, and drops comments from the cleaned
		// tree.
		props.setAllowHtmlInsideAttributes(true);
		props.setAllowMultiWordAttributes(true);
		props.setRecognizeUnicodeChars(true);
		props.setAdvancedXmlEscape(true);
		props.setOmitComments(true);
	}
	
	public TagNode parse(Reader in) throws Exception {
		root = cleaner.clean(in);
		return root;
	}
	
	public TagNode getRoot() {
		return this.root;
	}
	
	/**
	 * Each XPath result is cast to TagNode, so the expression must select elements; text or
	 * attribute results make the cast fail.
	 */
	public List<TagNode> evalXPath(TagNode nroot, String xpath) throws Exception {
		Object [] arr;
		List<TagNode> retVal = new ArrayList<TagNode>();
		arr = nroot.evaluateXPath(xpath);
		for (Object res:arr) {
			retVal.add((TagNode) res);
		}
		return retVal;
	}
	
	/**
	 * Returns the first match in document order, or null when nothing matches.
	 */
	public TagNode evalXPathForSingle(TagNode nroot, String xpath) throws Exception {
		List<TagNode> matches = evalXPath(nroot, xpath);
		return matches.size()>0?matches.get(0):null;
	}
}
