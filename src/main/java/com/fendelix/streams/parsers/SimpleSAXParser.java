/*
 * SAX handler that collects data from named XML blocks, naming each element by its class attribute
 * or else its id. addRequest registers a block name and the item names wanted inside it. During
 * saxParse, startElement opens a block at the first requested name when none is open, and opens an
 * item inside it for each allowed name, copying the item's attributes. characters buffers the
 * item's text, and endElement files the item under "itemName:key" in the block map and calls
 * endOfBlock when the block element closes. Only one block is open at a time, so a requested block
 * nested in an open one is not reported separately.
 */
package com.fendelix.streams.parsers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleSAXParser extends DefaultHandler {
	protected StringBuffer chars = null;

	private String currentBlockName = null;
	private int currentBlockDepth = 0;
	private Map<String,String> currentBlockData = null;
	private String currentBlockTag = null;
	
	private String currentItemName = null;
	private HashMap<String,String> currentItemData = null;
	private String currentItemTag = null;

	// updated dynamically
	protected Attributes currentAttributes = null;
	protected String currentName = null;

	// input data
	private Map<String,ArrayList<String>> requests = new HashMap<String,ArrayList<String>>();

	/**
	 * Items accumulate per block without duplicates, so registering the same block twice merges
	 * the two item lists.
	 */
	protected void addRequest(String block, String item) {
		ArrayList<String> r = requests.get(block);
		if (r==null)
			r = new ArrayList<String>();
		if (!r.contains(item))
			r.add(item);
		requests.put(block, r);
	}

	public void saxParse(Reader in) throws Exception {
		// Get an instance of the parser factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		{
			SAXParser sp = spf.newSAXParser();

			// Parse the input
			sp.parse( new InputSource( in ), this );
		}
	}

	@Override
	public void startElement(final String uri,
			final String localName,
			final String qName,
			final Attributes attributes) throws SAXException {
		path.add(localName);
		currentAttributes = attributes;
		String name = attributes.getValue("class");
		if (name == null)
			name = attributes.getValue("id");
		pathNames.add(name);
		currentName = name;
		
		chars = null;

		if (name != null) {
			if (currentBlockName == null) {
				if (requests.containsKey(name)) {
					// start of block
					currentBlockName = name;
					// The depth includes the block element itself, so endElement can tell the
					// block has closed once path shrinks below it.
					currentBlockDepth = path.size();
					currentBlockData = new HashMap<String,String>();
					currentBlockTag = localName;
				}
			} else {
				ArrayList<String> allowedItems = requests.get(currentBlockName);
				String newItemName = null;
				
				if (allowedItems.contains(name))
					newItemName = name;
				
				// A new item start replaces any item still open in the block.
				if (newItemName != null) {
					// start of an item
					currentItemName = newItemName;
					currentItemTag = localName;
					currentItemData = new HashMap<String,String>();
					
					// place attributes
					for (int i=0; i<attributes.getLength(); i++) {
						if (!attributes.getLocalName(i).equals("class") && !attributes.getLocalName(i).equals("id"))
							currentItemData.put(attributes.getLocalName(i), attributes.getValue(i));
					}
				}
			}
		}

		startOfElement(localName, name, attributes);
	}

	/**
	 * Local names of open elements; pathNames runs parallel to it and holds null for unnamed
	 * elements.
	 */
	protected List<String> path = new ArrayList<String>();
	protected List<String> pathNames = new ArrayList<String>();
	
	@Override
	public void endElement(final String uri,
			final String localName,
			final String qName) throws SAXException {
		// Any end tag closes the open item, but its data is kept only if that tag has the item's
		// local name, so an item whose child element ends first is dropped.
		if (currentItemData != null) {
			if (localName.equals(currentItemTag)) {
				if (chars != null) {
					// ok, we have text
					currentItemData.put("_text", chars.toString().trim());
				}
				
				for (Map.Entry<String, String> entry : currentItemData.entrySet())
					currentBlockData.put(currentItemName + ":" + entry.getKey(), entry.getValue());
			}
			currentItemData = null;
		}
		
		path.remove(path.size()-1);
		pathNames.remove(pathNames.size()-1);
		// E.g. a block opened at depth 3 ends when popping leaves path at size 2; endOfBlock is
		// called only if the closing element's local name equals the block's tag.
		if (currentBlockName != null && path.size() < currentBlockDepth) {
			if (currentBlockTag.equals(localName)) {
				endOfBlock( currentBlockName, currentBlockData );
			}
			currentBlockName = null;
		}
		
		endOfElement(localName);
		chars = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// A buffer is started only while both a block and an item are open; once started, it keeps
		// appending until the next element start or end clears it.
		if ((currentBlockName == null || currentItemData == null) && chars == null)
			return;
		
		if (chars == null)
			chars = new StringBuffer();
		
		String partial = new String(ch, start, length);
		chars.append(partial);
	}

	protected void endOfBlock(String name, Map<String,String> blockData) throws SAXException {

	}
	
	protected void startOfElement(String localName, String name, Attributes attributes) {
		// ignore
	}

	protected void endOfElement(String localName) {
		// ignore
	}
}
