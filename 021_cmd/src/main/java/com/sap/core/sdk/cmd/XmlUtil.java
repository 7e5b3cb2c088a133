package com.sap.core.sdk.cmd;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML files and attribute values from them.
 */
class XmlUtil {

    /**
     * Uses default factory settings, so the parser is not namespace aware and malformed input
     * throws SAXException.
     */
    static Document readXmlFile(File file) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * Returns the value of the first node the expression selects, or null when it selects none.
     */
    static String getAttributeValue(Document document, String xpath) throws XPathExpressionException {
        // The value of an attribute node is its text. If the expression selects an element
        // instead, getNodeValue returns null as well.
        Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
        return node == null ? null : node.getNodeValue();
    }
}
