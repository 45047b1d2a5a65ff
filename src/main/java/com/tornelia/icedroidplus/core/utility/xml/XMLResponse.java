/*
 * A SAX handler that buffers each element's text and keeps the value of the last element whose
 * trimmed text is true or false, ignoring case; getResult stays false when no such element
 * appears.
 */
package com.tornelia.icedroidplus.core.utility.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the property server's XML answer to a save call: an element holding "true" or "false"
 * (for example {@code <boolean>true</boolean>}); the last such element gives the result.
 */
public class XMLResponse extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();
    private boolean result;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start keeps only the innermost element's text, so a parent's closing
        // tag sees an empty buffer and leaves the result unchanged.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            result = Boolean.parseBoolean(value);
        }
        text.setLength(0);
    }

    public boolean getResult() {
        return result;
    }
}
