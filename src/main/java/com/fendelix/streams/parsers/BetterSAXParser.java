/*
 * SAX handler that reports named blocks of an XML document, where an element's name is its class
 * attribute or, failing that, its id. Callers register requests with addRequest before saxParse:
 * each request holds a block id, the path of names leading to the block, and the item names to
 * capture. Subclasses override endOfBlock to receive each block's captured data. startElement
 * pushes names onto two stacks and opens text and attribute capture when an item name matches a
 * request. endElement files that capture into the request's results, calls endOfBlock on an exact
 * path match and pops the stacks, while characters buffers text only while a capture is open.
 */
package com.fendelix.streams.parsers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BetterSAXParser extends DefaultHandler {
	/**
	 * One entry per open element, null when the element has neither class nor id; it restores
	 * currentName and inNamedTag after a child element ends.
	 */
	protected ArrayList<String> pathNamesOrNull = new ArrayList<String>();
	/**
	 * Only the non-null names of open elements, so its size counts named ancestors only and is
	 * what blockPath is compared against.
	 */
	protected ArrayList<String> pathNames = new ArrayList<String>();
	protected boolean inNamedTag = false;
	protected Attributes currentAttributes = null;
	protected String currentName = null;
	protected StringBuffer chars = null;
	protected HashMap<String,String> currentItemData = null;

	private class Request {
		public String blockId;
		public String[] blockPath;
		public String[] itemIds;
		
		/**
		 * Captured values keyed "itemName:attribute" or "itemName:_text"; created on the first
		 * stored item and reset to null once endOfBlock has received it.
		 */
		public HashMap<String,String> results;
	}
	
	private ArrayList<Request> requests = new ArrayList<Request>(5);
	
	protected void addRequest(Request request) {
		requests.add(request);
	}

	protected void addRequest(String blockId, String[] blockPath, String[] itemIds) {
		Request request = new Request();
		request.blockId = blockId;
		request.blockPath = blockPath;
		request.itemIds = itemIds;
		addRequest(request);
	}

	
	public void saxParse(Reader in) throws Exception {
		// Get an instance of the parser factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser sp = spf.newSAXParser();

		// Parse the input
		sp.parse(new InputSource(in), this);
	}

	// prune requests that use different tags
	private ArrayList<Request> XfilterLiveRequests(ArrayList<Request> requests, int level) {
		String name = pathNames.get(level);
		ArrayList<Request> newRequests = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.blockPath.length > level) {
				if (!request.blockPath[level].equals(name))
					continue;
			}
			newRequests.add(request);
		}
		return newRequests;
	}

	/**
	 * With strict set, this succeeds only when every open name equals blockPath at the same index,
	 * so the name path is a prefix of blockPath. Without strict, no names are compared at all: it
	 * fails only when some index exceeds blockPath.length, so it is true for a depth up to
	 * blockPath.length + 1 (blockPath length 2: depth 3 passes, depth 4 fails).
	 */
	private boolean matchRequest(Request request, boolean strict) {
		for (int i=0; i<pathNames.size(); i++) {
			if (strict || request.blockPath.length < i) {
				if (request.blockPath.length <= i || !request.blockPath[i].equals(pathNames.get(i)))
					return false;
			}
		}
		return true;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentAttributes = attributes;

		String name = attributes.getValue("class");
		if (name == null)
			name = attributes.getValue("id");
		currentName = name;
		pathNamesOrNull.add(name);

		// Any new element start discards gathered text, so an item element that contains a child
		// element has chars null at its end and is not recorded.
		chars = null;

		if (name==null) {
			inNamedTag = false;
		} else {
			pathNames.add(name);
			inNamedTag = true;
			// check if any requests begin here
			for (Request request : requests) {
				// Together with the loose match, capture starts only at a named depth equal to
				// blockPath.length or one deeper.
				if (request.blockPath.length <= pathNames.size()) {
					if (matchRequest(request, false)) {
						for (String testId : request.itemIds) {
							if (testId.equals(name)) {
								chars = new StringBuffer();
								currentItemData = new HashMap<String,String>();
								// All other attributes become item data; class and id already
								// serve as the item's name.
								for (int i=0; i<attributes.getLength(); i++) {
									if (!attributes.getLocalName(i).equals("class") && !attributes.getLocalName(i).equals("id"))
										currentItemData.put(attributes.getLocalName(i), attributes.getValue(i));
								}
							}
						}
					}
				}
			}
		}
		startOfElement(localName, name, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// inNamedTag describes the element now closing, because every endElement resets it from
		// the top of pathNamesOrNull.
		if (inNamedTag) {
			if (chars != null) {
				// ok, we have text - make sure
				if (chars != null)
					currentItemData.put("_text", chars.toString().trim());
	
				// store the item data in every matching request
				for (Request request : requests) {
					if (request.blockPath.length <= pathNames.size()) {
						if (matchRequest(request, false)) {
							if (request.results == null)
								request.results = new HashMap<String,String>();
							
							for (Map.Entry<String,String> entry : currentItemData.entrySet()) {
								// Keys carry the item name as prefix, so two items with the same
								// name in one block overwrite each other's values.
								request.results.put(currentName + ":" + entry.getKey(), entry.getValue());
							}
						}
					}
				}
	
				currentItemData = null;
			}
			// check whether block ends!
			for (Request request : requests) {
				// A block ends when the named depth equals blockPath.length and every name matches
				// exactly; results may be null if no item was stored.
				if (request.blockPath.length == pathNames.size()) {
					if (matchRequest(request, true)) {
						endOfBlock(request.blockId, request.results);
						request.results = null;
					}
				}
			}
			
			// then remove from lists
			pathNames.remove(pathNames.size()-1);
		}

		// The unnamed stack is popped for every element, named or not, so it stays aligned with
		// the document nesting.
		pathNamesOrNull.remove(pathNamesOrNull.size()-1);
		if (pathNamesOrNull.size()>0) {
			String newName = pathNamesOrNull.get(pathNamesOrNull.size()-1);
			if (newName != null) {
				currentName = newName;
				inNamedTag = true;
			} else
				inNamedTag = false;
		}

		endOfElement(localName);


		// reset collected text
		chars = null;
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (chars != null) {
			String partial = new String(ch, start, length);
			chars.append(partial);
		}
	}

	protected void endOfBlock(String name, Map<String,String> blockData) throws SAXException {}
	protected void startOfElement(String localName, String name, Attributes attributes) {}
	protected void endOfElement(String localName) {}
}
