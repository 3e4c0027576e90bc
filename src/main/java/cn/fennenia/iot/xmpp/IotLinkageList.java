/*
 * Keeps an ordered list of IotRule entries and maps it to and from a linkagelist element. toXML
 * puts each rule's own XML, in list order, inside the wrapper tags. Provider reads the rule
 * children through IotRule.Provider and adds them in document order until the closing linkagelist
 * tag. An empty list gives an empty wrapper element.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotLinkageList implements PacketExtension {

	public static final String ELEMENT_NAME="linkagelist";
	
	private List<IotRule> linkagelist=new ArrayList<IotRule>();

	/**
	 * Returns the live list, so changes made by callers appear in later toXML output.
	 */
	public List<IotRule> rules(){
		return linkagelist;
	}
	
	public void addRule(IotRule rule){
		linkagelist.add(rule);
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
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		
		for(IotRule rule:linkagelist){
			buf.append(rule.toXML());
		}

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	
	public static class Provider implements PacketExtensionProvider{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotLinkageList result=new IotLinkageList();
			PacketExtensionProvider ruleProvider=new IotRule.Provider();
			
			boolean done=false;
			while(!done){
				int eventType=parser.next();
				String elementName=parser.getName();
				
				if(eventType==XmlPullParser.START_TAG){
					// Children with any other name are skipped, because their events fall through
					// the loop without effect.
					if(elementName.equals("rule")){
						IotRule rule=(IotRule) ruleProvider.parseExtension(parser);
						result.addRule(rule);
						
					}
					
				}else if(eventType==XmlPullParser.END_TAG){
					// The name captured before this branch is compared, so the loop stops at the
					// closing linkagelist tag and the parser is left on it for the caller.
					if(elementName.equals(result.getElementName())){
						done=true;
					}
					
				}
				
			}
			return result;
		}
		
	}
	
	
}
