/*
 * Models a conv element carrying an integer f attribute and, optionally, one cmp condition and one
 * obj child, and converts it to and from XML. toXML nests the children's own XML inside <conv
 * f=...>...</conv>. The nested Provider walks the parser from the conv start tag to its matching
 * end tag and hands cmp and obj children to their providers. Parcelling reuses this text:
 * writeToParcel stores toXML as one string and CREATOR parses that string back, so the parcel
 * holds exactly what the XML form holds.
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
 * 智能家居协议扩展类入口
 *
 */
public class IotConv implements PacketExtension,Parcelable {
    public static final String ELEMENT_NAME="conv";
    /**
     * Rebuilds the object from the string that writeToParcel stored. It returns null when the
     * first event is not a start tag or when parsing throws, which includes a non-numeric f.
     */
    public static final Parcelable.Creator<IotConv> CREATOR =
            new Parcelable.Creator<IotConv>() {
                public IotConv createFromParcel(Parcel source) {
                    PacketExtensionProvider convProvider=new Provider();
                    String xml=source.readString();
                    XmlPullParser parser= Xml.newPullParser();
                    IotConv conv=null;
                    try {
                        parser.setInput(new StringReader(xml));
                        // toXML output starts directly with <conv, so the first event is that
                        // start tag and the provider can read f from it.
                        int eventType=parser.next();
                        if(eventType==XmlPullParser.START_TAG)
                        {
                            conv = (IotConv)convProvider.parseExtension(parser);
                        }
                    }catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    return conv;
                }

                public IotConv[] newArray(int size) {
                    return new IotConv[size];
                }
            };

    private int f;
    private IotCmp cmp;
    private IotLinkObj obj;


    public int getF() {
        return f;
    }

    public void setF(int f) {
        this.f = f;
    }

    public IotCmp getCmp() {
        return cmp;
    }

    public void setCmp(IotCmp cmp) {
        this.cmp = cmp;
    }

    public IotLinkObj getObj() {
        return obj;
    }

    public void setObj(IotLinkObj obj) {
        this.obj = obj;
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
        // f is always written, so a default instance with no children gives <conv f="0"></conv>.
        buf.append(" f=\"" + f + "\">");
        if(cmp!=null)
        {
            buf.append(cmp.toXML());
        }
        if(obj!=null)
        {
            buf.append(obj.toXML());
        }
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * 支持跨进程接口
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.toXML());
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            IotConv result=new IotConv();
            String f=parser.getAttributeValue("", "f");
            // A missing or empty f falls back to 0. Any other non-integer text makes
            // Integer.valueOf throw, which aborts the whole parse.
            if(f!=null && !f.equals(""))
            {
                result.setF(Integer.valueOf(f));
            }
            else
            {
                result.setF(0);
            }
            PacketExtensionProvider objProvider=new IotLinkObj.Provider();
            PacketExtensionProvider cmpProvider=new IotCmp.Provider();
            boolean done=false;
            // Loops until the end tag named conv. End tags of children, such as the one that
            // follows a self-closing cmp, don't match and are passed over. A repeated obj or cmp
            // replaces the earlier one, and unknown elements are skipped.
            while(!done)
            {
                int eventType=parser.next();
                String elementName=parser.getName();
                if(eventType==XmlPullParser.START_TAG)
                {
                    if(elementName.equals("obj"))
                    {
                        IotLinkObj obj=(IotLinkObj)objProvider.parseExtension(parser);
                        result.setObj(obj);
                    }
                    else if(elementName.equals(IotCmp.ELEMENT_NAME))
                    {
                        IotCmp cmp=(IotCmp)cmpProvider.parseExtension(parser);
                        result.setCmp(cmp);
                    }
                }
                else if(eventType==XmlPullParser.END_TAG)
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
