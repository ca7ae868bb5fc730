/*
 * Parses one whole XML string per call and returns a Flight built from the attributes of its
 * Flight element, or null when there is none or parsing fails. feedInXML clears the previous
 * result, hands the text to Xml.parse with this handler, and startElement creates the Flight;
 * other elements are ignored, and with several Flight elements the last one is returned.
 */
package com.nordedor.common;

import android.util.Xml;

import com.nordedor.f3k.Flight;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSingleObjectHandler extends DefaultHandler {
	private static final String TAG = "XMLSingleObjectHandler";

	private static boolean debug = false;

	private StringBuilder builder = new StringBuilder();
	private StringBuilder elementValue = new StringBuilder();
	boolean elementOn = false;
	/**
	 * Written by startElement during parsing and read by feedInXML once Xml.parse returns.
	 */
	private Object newObject = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		elementOn = true;
		if ("Flight".equals(localName)) {
			//we are receiving one
			newObject = new Flight(attributes, false);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (debug)Utils.Logw(TAG, "endElement uri=" + uri + " localName=" + localName+ " qName=" + qName);

		elementOn = false;
		if (localName.equalsIgnoreCase("Flight")) {
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(elementOn) {
			elementValue.append(new String(ch, start, length));
		} else {
			//reset Characters
			elementValue.setLength(0);
		}
	}

	public Object feedInXML(String text) {
		// Cleared first so a document without a Flight returns null rather than the previous
		// call's object.
		newObject = null;
		try {
			// Each call expects a complete document; the builder is emptied after every call.
			builder.append(text);

			Utils.Logi(TAG, "Processing XML size " + builder.length());
			Xml.parse(builder.toString(), this);
			builder.setLength(0);

			return newObject;
		} catch (Exception e) {
			Utils.Loge(TAG, "---------------------------> " + e.toString());
			if (debug)Utils.Loge(TAG, "*" + builder.toString() + "*");
			//reset the XML holder
			builder.setLength(0);
			return null;
		}
	}
}
