/*
 * Stand-in for the XML library's parser, which cannot be had: written for UploadHelper's calls, on the
 * JDK's DOM and XPath.
 */
package com.garlevel.srvr.XML;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses one XML document and reads it by XPath or by tag name. Paths are absolute or relative to
 * the document.
 */
public class NGXMLParser {
	private Document document;
	private XPath xPath = XPathFactory.newInstance().newXPath();

	/**
	 * Parses the XML held in a string.
	 * 
	 * @param strXML
	 *            String - XML text.
	 * @exception NGXMLException
	 *                Thrown when the text does not parse.
	 */
	public NGXMLParser(String strXML) throws NGXMLException {
		this(new InputSource(new StringReader(strXML)));
	}

	/**
	 * Parses the XML held in a file.
	 * 
	 * @param file
	 *            File - XML file.
	 * @exception NGXMLException
	 *                Thrown when the file cannot be read or does not parse.
	 */
	public NGXMLParser(File file) throws NGXMLException {
		this(new InputSource(file.toURI().toString()));
	}

	private NGXMLParser(InputSource inputSource) throws NGXMLException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
		} catch (Exception e) {
			throw new NGXMLException(1, "Unable to parse XML: " + e.getMessage());
		}
	}

	/**
	 * @param strPath
	 *            String - XPath of an element.
	 * @return String - Text of the first match, "" where none.
	 */
	public String getTextOf(String strPath) throws Exception {
		return xPath.evaluate(strPath, document);
	}

	/**
	 * @param strPath
	 *            String - XPath of an attribute, such as "/a/b/@name".
	 * @return String - Value of the first match, "" where none.
	 */
	public String getValueOf(String strPath) throws Exception {
		return getTextOf(strPath);
	}

	/**
	 * @param strPath
	 *            String - XPath of elements, such as "/a/b/*".
	 * @return Hashtable - Each matched element's name mapped to its text.
	 */
	public Hashtable getAllTextContentsOf(String strPath) throws Exception {
		Hashtable<String, String> htValues = new Hashtable<String, String>();
		NodeList nodeList = (NodeList) xPath.evaluate(strPath, document, XPathConstants.NODESET);
		for (int i = 0; i < nodeList.getLength(); i++)
			htValues.put(nodeList.item(i).getNodeName(), nodeList.item(i).getTextContent());
		return htValues;
	}

	/**
	 * @param strPath
	 *            String - XPath of a node.
	 * @return Node - The first match, null where none.
	 */
	public Node getNodeOf(String strPath) throws Exception {
		return (Node) xPath.evaluate(strPath, document, XPathConstants.NODE);
	}

	/**
	 * @param strTagName
	 *            String - Element name.
	 * @return boolean - true if an element of that name stands anywhere in the document.
	 */
	public boolean tagNameExists(String strTagName) {
		return document.getElementsByTagName(strTagName).getLength() > 0;
	}

	/**
	 * @param strTagName
	 *            String - Element name.
	 * @return String - Text of the first element of that name, null where none.
	 */
	public String getTextByTagName(String strTagName) {
		Node node = document.getElementsByTagName(strTagName).item(0);
		return node == null ? null : node.getTextContent();
	}
}
