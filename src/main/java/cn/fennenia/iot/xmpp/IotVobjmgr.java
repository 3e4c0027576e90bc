/*
 * Represents a vobjmgr element that bundles a method attribute, a return code and optional
 * typelist and vobjlist children. toXML writes only the parts that are set. The Provider reads
 * them back by delegating each child element to that child's own provider. The Parcelable side
 * passes the object between Android components as the same XML string and rebuilds it through the
 * Provider.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 实体管理节点类
 * 
 */
public class IotVobjmgr implements PacketExtension, Parcelable
{
	public static final String ELEMENT_NAME = "vobjmgr";
	public static final Parcelable.Creator<IotVobjmgr> CREATOR	=	new Parcelable.Creator<IotVobjmgr>(){
		@Override
		public IotVobjmgr createFromParcel(Parcel source)
		{
			// Stays null when the string cannot be parsed or its first event is not a start tag;
			// exceptions are only printed, never rethrown.
			IotVobjmgr u=null;
			PacketExtensionProvider presetmainProvider = new IotVobjmgr.Provider();
			String xml=source.readString();
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				// The first next() moves from the document start onto the root element, so the
				// Provider can read the method attribute from it.
				if(parser.next()==XmlPullParser.START_TAG){
					u = (IotVobjmgr) presetmainProvider.parseExtension(parser);
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return u;
		}

		@Override
		public IotVobjmgr[] newArray(int size)
		{
			return new IotVobjmgr[size];
		}
	};
	private String method;					// 方法
	private IotTypelist typelist;			// 实体类别列表
	/**
	 * Zero doubles as "not set": toXML omits it, and parsing leaves it at zero when no retcode
	 * element is present.
	 */
	private int retcode = 0;				// 返回码
	private IotVobjList vobjlist;			// 设备列表

	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IotTypelist getTypelist()
	{
		return typelist;
	}

	public void setTypelist(IotTypelist typelist)
	{
		this.typelist = typelist;
	}

	public int getRetcode()
	{
		return retcode;
	}

	public void setRetcode(int retcode)
	{
		this.retcode = retcode;
	}

	public IotVobjList getVobjlist()
	{
		return vobjlist;
	}

	public void setVobjlist(IotVobjList vobjlist)
	{
		this.vobjlist = vobjlist;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		    // The flags are ignored; the whole object travels as the text from toXML and is
		    // reparsed by CREATOR.
		    dest.writeString(toXML());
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
		if (method != null)
		{
			buf.append(" method=\""+method+"\"");
		}
		buf.append(">");
		// With method "list", retcode 3 and no lists, the output is <vobjmgr
		// method="list"><retcode>3</retcode></vobjmgr>. A null method drops the attribute
		// entirely.
		if (retcode != 0)
		{
			buf.append("<retcode>");
			buf.append(retcode);
			buf.append("</retcode>");
		}
		if (typelist != null)
		{
			buf.append(typelist.toXML());
		}
		
		if (vobjlist != null)
		{
			buf.append(vobjlist.toXML());
		}
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
	/**
     * PacketExtensionProvider的实现，用于解析服务器发过来的Packet。
     * 
     */
    public static class Provider implements PacketExtensionProvider
    {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception
		{
			PacketExtensionProvider vobjProvider = new IotVobjList.Provider();
			PacketExtensionProvider vobjtypelistProvide = new IotTypelist.Provider();
			IotVobjmgr result = new IotVobjmgr();
			// Read before the loop, while the parser still sits on the vobjmgr start tag that
			// carries this attribute.
			String method = parser.getAttributeValue("", "method");
			result.setMethod(method);
			boolean done = false;
			while (!done)
			{
				int eventType = parser.next();
				String elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG)
				{
					// 解析返回码
					if (elementName.equals("retcode"))
					{
						// nextText reads the element's text and advances to its end tag; text that
						// is not numeric makes parseInt throw NumberFormatException.
						result.setRetcode(Integer.parseInt(parser.nextText()));
					}
					// 解析设备列表
					else if (elementName.equals("vobjlist"))
					{
						IotVobjList vobjlist = (IotVobjList) vobjProvider.parseExtension(parser);
						result.setVobjlist(vobjlist);
					}
					// 解析类名列表
					else if (elementName.equals("typelist"))
					{
						IotTypelist vobjTypelist = (IotTypelist) vobjtypelistProvide.parseExtension(parser);
						result.setTypelist(vobjTypelist);
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					// Only the closing vobjmgr tag ends the loop; end tags of children, such as
					// retcode, fall through.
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
