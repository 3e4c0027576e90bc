/*
 * Wraps an ordered list of IotObj in an objlist element. toXML puts each object's self-closing tag
 * inside the wrapper tags. Provider collects the obj children through IotObj.Provider until the
 * closing objlist tag.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotObjectList implements PacketExtension {

	public static final String ELEMENT_NAME="objlist";
	
	private List<IotObj> objs=new ArrayList<IotObj>();
	
	/**
	 * Returns the live list, so changes made by callers show up in toXML.
	 */
	public List<IotObj> getObjs() {
		return objs;
	}

	/**
	 * Replaces the list instance itself, so later addObj calls add to the list the caller passed
	 * in.
	 */
	public void setObjs(List<IotObj> objs) {
		this.objs = objs;
	}

	public void addObj(IotObj obj){
		objs.add(obj);
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		StringBuilder buf=new StringBuilder();
		
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		
		for (IotObj obj : objs) {
			buf.append(obj.toXML());
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");
		
		return buf.toString();
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotObjectList result=new IotObjectList();
			
			PacketExtensionProvider objectProvider=new IotObj.Provider();
			
			boolean done=false;
			while(!done){
				int eventType=parser.next();
				String elementName=parser.getName();
				
				if(eventType==XmlPullParser.START_TAG){
					// IotObj.Provider leaves the parser on this start tag. The next event is the
					// obj end tag, which does not match objlist and so does not end the loop.
					if(elementName.equals("obj")){
						IotObj obj=(IotObj) objectProvider.parseExtension(parser);
						result.addObj(obj);
					}
					
					
				}else if(eventType==XmlPullParser.END_TAG){
					// The loop stops at the closing objlist tag and leaves the parser on it for
					// the caller.
					if(elementName.equals(result.getElementName())){
						done=true;
					}
					
				}
				
			}
			return result;
		}
		
	}
	
}
