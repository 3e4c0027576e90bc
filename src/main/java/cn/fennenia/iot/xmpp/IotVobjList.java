/*
 * Holds an ordered list of IotVobj entries and maps it to and from a vobjlist element. toXML wraps
 * the XML of each entry, in list order, between the opening and closing tags. The Provider walks
 * the parser's events and hands every vobj start tag to IotVobj.Provider, stopping at the closing
 * vobjlist tag.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotVobjList implements PacketExtension
{
	public static final String ELEMENT_NAME = "vobjlist";
	
	private List<IotVobj> vobjs;		// 实体列表
	
	public IotVobjList(){
		vobjs = new ArrayList<IotVobj>();
	}

	public List<IotVobj> getVobjs()
	{
		return vobjs;
	}

	public void setVobjs(List<IotVobj> vobjs)
	{
		// Replaces the list outright, so addVobj then appends to the list passed in here; passing
		// null makes later addVobj and toXML calls throw NullPointerException.
		this.vobjs = vobjs;
	}
	
	/**
	 * 添加实体
	 * @param vobj IotVobj对象
	 */
	public void addVobj(IotVobj vobj){
		this.vobjs.add(vobj);
	}
	
	@Override
	public String getElementName(){
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace(){
		return null;
	}

	/**
	 * 组装Xml
	 */
	@Override
	public String toXML(){
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		// An empty list still yields an opening and closing pair, <vobjlist></vobjlist>.
		for (IotVobj vobj : vobjs)
		{
			buf.append(vobj.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
	/**
     * PacketExtensionProvider的实现，用于解析服务器发过来的Packet。
     * 
     */
    public static class Provider implements PacketExtensionProvider
    {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
						throws Exception
		{
			IotVobjList result = new IotVobjList();
			PacketExtensionProvider presetProvider = new IotVobj.Provider();
			
			boolean done = false;
			while (!done)
			{
				int eventType = parser.next();
				String elementName = parser.getName();

				// Start tags other than vobj are ignored and not descended into. The loop ends
				// only when an end tag named vobjlist is read, which leaves the parser on that tag
				// for the caller.
				if (eventType == XmlPullParser.START_TAG)
				{
					// 解析实体列表
					if (elementName.equals("vobj"))
					{
						// 实体解析
						IotVobj vobj = (IotVobj) presetProvider.parseExtension(parser);
						result.addVobj(vobj);
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (elementName.equals(result.getElementName()))
					{
						done = true;
					}
				}
			}
			return result;
		}
    }

}
