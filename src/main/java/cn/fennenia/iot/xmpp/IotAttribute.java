/*
 * Base class that holds either a key-value map or a prebuilt XML string, and renders whichever it
 * has as one attribute element.
 */
package cn.fennenia.iot.xmpp;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

// 属性集合，输出为 <attribute> XML；HashMap 没有排序
public abstract class IotAttribute {
	//-----------------------public attributes--------------------
	public static final String ELEMENT_NAME = "attribute";
	
	private Map<String,String> _attr=new HashMap<String,String>();	//Map<Key,Value>
	private String _xml=null;
	
	/**
	 * Adding a key that is already present replaces its earlier value.
	 */
	public void addAttr(String key,String value){
		_attr.put(key, value);
	}	
	public boolean hasAttr(){
		return !_attr.isEmpty() || _xml!=null;
	}	
	public void setAttrXml(String json){
		_xml = json;
	}	
	/**
	 * A raw string set through setAttrXml wins over the map. Otherwise each entry becomes a child
	 * named by its unescaped key, with its value escaped: key t and value 1 give
	 * <attribute><t>1</t></attribute>.
	 */
	public String getAttrXml(){
		if(_xml!=null)
			return _xml;
		else if(_attr.size()>0){			
			StringBuilder buf = new StringBuilder();
	        buf.append("<").append(ELEMENT_NAME);
			buf.append(">");
	        for (String key : _attr.keySet()) {
	        	buf.append("<").append(key).append(">");
		        buf.append(StringUtils.escapeForXML(_attr.get(key)));
		        buf.append("</").append(key).append(">");
	        } 
	        buf.append("</").append(ELEMENT_NAME).append(">");
	        return buf.toString();
		}else
			return "";
	}	
}
