/*
 * Turns an XML string into a list of string maps, one for each node that an XPath selects. Each
 * map key is filled from its own XPath, evaluated under that node.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLWrapper {
	private static final String TAG = XMLWrapper.class.getName();

	/**
	 * Runs the full overload without a record count.
	 */
	public static ArrayList<Map> parseXml(String xml, String elementXPath,
			Map<String, String> elements) {
		return XMLWrapper.parseXml(xml, elementXPath, elements, null, null);

	}

	public static ArrayList<Map> parseXml(String xml, String elementXPath,
			Map<String, String> elements, String totalRecordsXPath,
			int[] total_records) {

		ArrayList<Map> result = new ArrayList<Map>();

		try {

			byte[] xmlArr = xml.getBytes("UTF-8");
			InputStream xmlStream = new ByteArrayInputStream(xmlArr);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xmlStream);

			XPathFactory factoryXP = XPathFactory.newInstance();
			XPath xpath = factoryXP.newXPath();

			XPathExpression expr = xpath.compile(elementXPath);

			// The count is read only when both its XPath and a holder array are given; the holder
			// gets -1 first, and that value stays if no node matches.
			if (totalRecordsXPath != null && total_records != null) {
				total_records[0] = -1;
				XPathExpression expr2 = xpath.compile(totalRecordsXPath);
				Element totalRecords_node = ((Element) expr2.evaluate(doc,
						XPathConstants.NODE));
				if (totalRecords_node != null)
					total_records[0] = Integer.parseInt(totalRecords_node
							.getTextContent());
			}

			NodeList nodeList = (NodeList) expr.evaluate(doc,
					XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) {
				Iterator<Map.Entry<String, String>> it = elements.entrySet()
						.iterator();
				Map<String, String> mp = new HashMap<String, String>();
				while (it.hasNext()) {
					Map.Entry<String, String> m = it.next();
					String key = m.getKey();
					String value = m.getValue();

					// Each mapped value is an XPath relative to the i-th matched element
					XPathExpression expressionNew = xpath.compile("("
							+ elementXPath + ")" + "[" + (i + 1) + "]" + "/"
							+ value);
					Element node_E = ((Element) expressionNew.evaluate(doc,
							XPathConstants.NODE));
					// A missing child yields an empty string, so every map gets every key.
					if (node_E != null)
						mp.put(key, node_E.getTextContent());
					else
						mp.put(key, "");
				}
				result.add(mp);
			}

		} catch (Exception e) {
			// Any failure, such as bad XML, a bad XPath or a non-numeric count, is logged, and the
			// list built so far is returned, which may be empty or partial.
			Log.e(TAG, "XML parse error", e);
		}

		return result;
	}

}
