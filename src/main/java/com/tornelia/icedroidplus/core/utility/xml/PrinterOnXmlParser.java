/*
 * Parses PrinterOn XML answers with a DOM parser. parse turns the text into a Document or null,
 * text reads the first matching descendant's trimmed text, and the two public methods build a
 * printer list or a success flag from those. Empty, blank or unparsable input never throws; parse
 * failures are logged, and the public methods return null or false.
 */
package com.tornelia.icedroidplus.core.utility.xml;

import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the PrinterOn service's XML answers: the printers of a directory search (each a
 * {@code <printer>} with printerID, displayName and address) and whether a document was taken
 * for printing (returnCode 0).
 */
public class PrinterOnXmlParser {

    public static final String TAG = "PrinterOnXmlParser";

    /** The printers found, or null when the answer is no search result. */
    public static List<PrinterOnInfo> parseDirSearchXmlResponse(String xml) {
        Document document = parse(xml);
        if (document == null) {
            return null;
        }
        List<PrinterOnInfo> printers = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName("printer");
        // Collects every printer element at any depth, in document order. A printer without a
        // printerID is skipped, so an answer with no usable printers gives an empty list, not
        // null.
        for (int i = 0; i < nodes.getLength(); i++) {
            Element printer = (Element) nodes.item(i);
            PrinterOnInfo info = new PrinterOnInfo();
            info.printerId = text(printer, "printerID");
            info.printerName = text(printer, "displayName");
            info.address = text(printer, "address");
            if (info.printerId != null) {
                printers.add(info);
            }
        }
        return printers;
    }

    public static boolean isDocProcessSuccessful(String xml) {
        Document document = parse(xml);
        // Success needs returnCode's trimmed text to be exactly "0": " 0 " passes, while "00" or a
        // missing returnCode fails.
        return document != null && "0".equals(text(document.getDocumentElement(), "returnCode"));
    }

    private static Document parse(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            IceLogger.e(TAG, "Not PrinterOn XML", e);
            return null;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Searches all descendants, not just direct children, so a nested element with the same
        // name can supply the value; an empty element gives an empty string rather than null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
