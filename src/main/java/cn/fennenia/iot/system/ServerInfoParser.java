/*
 * Parses the server-address XML with DOM. It returns one single-entry map for each code or server
 * child of the root, in document order, and skips other elements and text nodes.
 */
package cn.fennenia.iot.system;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析 cloud.ashx 的服务器地址应答，如
 * &lt;cloud&gt;&lt;code&gt;0&lt;/code&gt;&lt;server&gt;media.example&lt;/server&gt;&lt;/cloud&gt;
 * 每个子元素一行：code行的键"code"，server行的键"server"（按出现顺序）。
 */
public class ServerInfoParser {

	public static List<HashMap<String, String>> parseXml(InputStream inStream)
			throws Exception {
		List<HashMap<String, String>> hashMaps = new ArrayList<HashMap<String, String>>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity expansion and external entities are turned off. A parser that rejects these
		// feature names throws ParserConfigurationException, which is ignored so parsing goes on
		// with its defaults.
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(inStream);
		Element root = document.getDocumentElement();
		NodeList childNodes = root.getChildNodes();
		// The root's children include whitespace text nodes between the elements, which is why
		// each child's node type is checked.
		for (int j = 0; j < childNodes.getLength(); j++) {
			// A new map is made for each node but added only for a matching element, so every list
			// entry holds exactly one key.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			Node childNode = childNodes.item(j);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) childNode;
				if ("code".equals(childElement.getNodeName())) {
					// The value is the text of the first child, e.g. <code>0</code> → {code=0}.
					hashMap.put("code", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				} else if ("server".equals(childElement.getNodeName())) {
					hashMap.put("server", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				}
			}
		}
		return hashMaps;
	}
}
