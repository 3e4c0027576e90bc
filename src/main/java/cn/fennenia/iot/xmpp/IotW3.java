/*
 * Represents a w3 element holding an integer ad attribute and an ordered list of IotStateTime
 * children. toXML writes ad as an attribute and appends the XML of every child in list order. The
 * nested Provider reads that structure back from a pull parser. The Parcelable methods move the
 * object between Android components as the XML string, reparsed by CREATOR.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotW3 implements PacketExtension, Parcelable
{
public static final String ELEMENT_NAME = "w3";
	
	public static final Parcelable.Creator<IotW3> CREATOR	=	new Parcelable.Creator<IotW3>(){
		@Override
		public IotW3 createFromParcel(Parcel source)
		{
			// Is returned as null if the XML cannot be parsed or does not start with a start tag;
			// errors are only printed.
			IotW3 u=null;
			PacketExtensionProvider w3Provider = new IotW3.Provider();
			String xml=source.readString();
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				// The first next() lands on the w3 root element so the Provider can take ad from
				// its attributes.
				if(parser.next()==XmlPullParser.START_TAG){
					u = (IotW3) w3Provider.parseExtension(parser);
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return u;
		}

		@Override
		public IotW3[] newArray(int size)
		{
			return new IotW3[size];
		}
	};

    private int _ad;
    private List<IotStateTime> statetimeList;
    
    
    public IotW3()
    {
		statetimeList = new ArrayList<IotStateTime>();
	}

	public int get_ad()
    {
        return _ad;
    }
    public void set_ad(int _ad)
    {
        this._ad = _ad;
    }

    /**
     * The returned list is the live field, so adding to it affects later serialization.
     */
    public List<IotStateTime> statetimes()
    {
        return statetimeList;
    }
    public void addTime(IotStateTime statetime)
    {
        statetimeList.add(statetime);
    }
	
	/**
	 * 返回0, 并不需要
	 */
	@Override
	public int describeContents(){
		return 0;
	}

	/**
	 * 以XML字符串的形式写入Parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(toXML());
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
		StringBuilder buf=new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(" ad=\"");
		buf.append(_ad);
		// With ad 0 and no times the result is <w3 ad="0"></w3>; every added time follows in
		// insertion order before the closing tag.
		buf.append("\">");
		for (IotStateTime statetime : statetimeList)
		{
			buf.append(statetime.toXML());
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
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception
        {
        	PacketExtensionProvider statetimeProvider = new IotStateTime.Provider();
            IotW3 result = new IotW3();
            // A missing or non-numeric ad makes Integer.valueOf throw NumberFormatException, which
            // leaves parseExtension without a result.
            result.set_ad(Integer.valueOf(parser.getAttributeValue("", "ad")));
            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                String elementName = parser.getName();

                if (eventType == XmlPullParser.START_TAG)
                {
                    // t elements go to IotStateTime.Provider and other start tags are ignored; the
                    // loop stops at the end tag named w3.
                    if (elementName.equals("t"))
                    {
                    	IotStateTime statetime = (IotStateTime) statetimeProvider.parseExtension(parser);
                        result.addTime(statetime);
                    }
                }
                else if (eventType==XmlPullParser.END_TAG )
                {
                    if(parser.getName().equals(result.getElementName()))
                    {
                        done=true;
                    }
                }
            }                           
            return result;
        }

    }
}
