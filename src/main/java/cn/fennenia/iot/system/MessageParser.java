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

public class MessageParser {

	public static List<HashMap<String, String>> parseXml(InputStream inStream)
			throws Exception {
		List<HashMap<String, String>> hashMaps = new ArrayList<HashMap<String, String>>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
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
		for (int j = 0; j < childNodes.getLength(); j++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			Node childNode = childNodes.item(j);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) childNode;
				if ("message".equals(childElement.getNodeName())) {
					hashMap.put("datetime", childElement.getAttribute("datetime"));
					hashMap.put("flag", childElement.getAttribute("flag"));
					hashMap.put("from", childElement.getAttribute("from"));
					hashMap.put("subject", childElement.getAttribute("subject"));
					hashMap.put("id", childElement.getAttribute("id"));
					hashMap.put("message", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				}else if ("code".equals(childElement.getNodeName())) {
					hashMap.put("code", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				} else if ("unread".equals(childElement.getNodeName())) {
					hashMap.put("unread", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				} else if ("count".equals(childElement.getNodeName())) {
					hashMap.put("count", childElement.getFirstChild().getNodeValue());
					hashMaps.add(hashMap);
				}
			}
		}
		return hashMaps;
	}
}
