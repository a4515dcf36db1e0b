/*
 * Turns XML read from a Reader into nested JSONObjects by acting as its own SAX handler. parse
 * starts the SAX run, and the startElement, characters and endElement callbacks build the tree
 * through shared state: path is the stack of open elements and chars holds the text seen since the
 * last tag. Attributes become "@name" keys and repeated child tags become arrays. An element with
 * no attributes or children collapses to its text, and any other element keeps its text under
 * "@text".
 */
package com.fendelix.streams.parsers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XML2JSONParser extends DefaultHandler {

    /**
     * startElement replaces this with the document element's object, and parse returns it. It
     * stays empty if the document element has neither attributes nor children, because bare text
     * is only stored through a parent.
     */
    public JSONObject root;
    private StringBuffer chars = new StringBuffer();

    private List<JSONObject> path = new ArrayList<JSONObject>();

    public JSONObject parse(Reader in) throws Exception {
        root = new JSONObject();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        // Don't resolve external entities
        try {
            XMLReader reader = sp.getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // feature not supported by this parser
        }
        sp.parse(new InputSource(in), this);

        return root;
    }

    /**
     * Returns the top of the open-element stack, or null while the document element itself is
     * being opened or closed.
     */
    private JSONObject getParent() {
        return ((path.size() > 0) ? path.get(path.size() - 1) : null);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            JSONObject current = new JSONObject();
            chars = new StringBuffer();

            for (int x = 0; x < attributes.getLength(); x++) {
                String attrName = attributes.getQName(x);
                String attrValue = attributes.getValue(x);

                current.put("@" + attrName, attrValue);
            }

            JSONObject parent = getParent();
            if (parent != null) {
                // The first child with a tag name is stored as an object, a second turns the entry
                // into an array in document order, and later ones are appended. For example,
                // <a><b>1</b><b>2</b></a> gives a = {"b":["1","2"],"@text":""}.
                if (!parent.has(qName)) {
                    parent.put(qName, current);
                } else {
                    Object obj = parent.get(qName);
                    if (obj instanceof JSONArray) {
                        ((JSONArray) obj).put(current);
                    } else {
                        parent.remove(qName);
                        JSONArray arr = new JSONArray();
                        arr.put(obj);
                        arr.put(current);
                        parent.put(qName, arr);
                    }

                }
            } else {
                root = current;
            }

            path.add(current);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            // Pops the element being closed, so getParent now returns the element that encloses
            // it.
            JSONObject current = path.remove(path.size() - 1);
            // A non-empty object means the element got attributes or children. Because chars is
            // reset at every tag, @text holds only the text after its last child.
            if (current.length() > 0) {
                current.put("@text", chars.toString());
            } else {
                JSONObject parent = getParent();
                if (parent != null) {
                    Object existing = parent.opt(qName);
                    if (existing instanceof JSONArray) {
                        JSONArray arr = (JSONArray) existing;
                        // The array's last slot holds this element's object, appended in
                        // startElement, so that slot is overwritten with the text.
                        arr.put(arr.length() - 1, chars.toString());
                    } else {
                        parent.remove(qName);
                        parent.put(qName, chars.toString());
                    }
                }
            }
            // Text is collected across characters() calls, because SAX may split one text node,
            // and is cleared when an element starts or ends.
            chars = new StringBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        chars.append(new String(ch, start, length));
    }
}
