/*
 * Accumulates XML text in one StringBuilder. Each call appends and returns this so calls can be
 * chained, and toString returns everything written so far. Tag names are written exactly as given,
 * and the builder does not check that startTag and endTag calls pair up.
 */
package com.tornelia.icedroidplus.core.utility.xml;

/**
 * Builds the XML body of the property server's save calls, element by element:
 * {@code writeTag("GuestId", id)} gives {@code <GuestId>id</GuestId>}; startTag/endTag open and close
 * a nesting element. Values are escaped; a null value gives an empty element.
 */
public class XMLRequestBuilder {

    private final StringBuilder xml = new StringBuilder();

    public XMLRequestBuilder writeTag(String name, String value) {
        xml.append('<').append(name).append('>');
        if (value != null) {
            xml.append(escape(value));
        }
        xml.append("</").append(name).append('>');
        return this;
    }

    public XMLRequestBuilder startTag(String name) {
        xml.append('<').append(name).append('>');
        return this;
    }

    public XMLRequestBuilder endTag(String name) {
        xml.append("</").append(name).append('>');
        return this;
    }

    private static String escape(String value) {
        // & is replaced first because, done later, it would turn the &lt; made for a < into
        // &amp;lt;. For example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
