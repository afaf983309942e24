package com.eldanex.base.util;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores the text of each element under the element's local name.
 *
 */
class NameValueHandler extends DefaultHandler {
	private Map<String, String> values;
	private String currentName;
	
	/**
	 * 
	 * @param results HashMap for name-value storage
	 */
	public NameValueHandler(Map<String, String> results) {
		this.values = results;
	}

	/**
	 * Save name
	 */
	public void startElement(
		String uri,
		String localName,
		String qname,
		Attributes attr) throws SAXException {
		currentName = localName;
	}

	/**
	 * Clear name
	 */
	public void endElement(
		String uri,
		String localName,
		String qname) throws SAXException {
		currentName = null;
	}
	
	/**
	 * The parser does not always return all characters for element
	 */
	public void characters(
			char[] ch,
			int start,
			int length) throws SAXException {
		// Text outside an element, or after a closing tag, is ignored.
		if (currentName != null) {
			String s = new String(ch, start, length);
			// put returns the earlier text, which is then joined with the new chunk, so split
			// callbacks for one element add up to its full text.
			String existing = values.put(currentName, s);
			if (existing != null) {
				values.put(currentName, existing + s); // append to the text already stored
			}
		}
	}
}
