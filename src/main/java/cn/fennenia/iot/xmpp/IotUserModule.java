/*
 * Models a module element that carries a type and an integer authority as a Smack packet
 * extension. toXML writes both values as attributes of a self-closing element. The nested Provider
 * builds an instance back from the attributes of the element the parser is positioned on.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 用户权限的节点类
 * 
 */
public class IotUserModule implements PacketExtension
{
	public static final String ELEMENT_NAME = "module";

    private String _type;
    private int _authority;

    public String type()
    {
        return _type;
    }
    public void setType(String value)
    {
        _type = value;
    }

    public int authority()
    {
        return _authority;
    }
    public void setAuthority(int value)
    {
        _authority = value;
    }
	
	@Override
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace()
	{
		return null;
	}

	@Override
	public String toXML()
	{
		// With type "light" and authority 2 the result is <module type="light" authority="2" />,
		// and a null type is printed as the text null.
		StringBuilder buf=new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" type=\"");
			buf.append(_type);
			buf.append("\"");
		buf.append(" authority=\"");
			buf.append(_authority);
			buf.append("\"");
		buf.append(" />");
		
		return buf.toString();
	}

    /**
     * PacketExtensionProvider的实现，用于解析服务器发过来的Packet。
     * 
     */
    public static class Provider implements PacketExtensionProvider
    {

        /**
         * 解析流程：
         * 1. 读取type属性
         * 2. 读取authority属性并转换为整数
         */
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception
        {
        	IotUserModule result = new IotUserModule();

            result.setType(parser.getAttributeValue("", "type"));
            // A missing or non-numeric authority attribute makes parseInt throw
            // NumberFormatException, which propagates out of parseExtension to the caller.
            result.setAuthority(Integer.parseInt(parser.getAttributeValue("", "authority")));
            
            return result;
        }

    }
}
