/*
 * Describes a device entry by three integers, type, id and st, and exchanges them as the
 * attributes of a self-closing dev element. toXML always writes all three, and the nested Provider
 * reads them back from the parser's current tag. Parcelling carries the same three ints directly
 * rather than as XML.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 系统描述亦属性类
 *
 */
public class IotDev extends IotAttribute implements PacketExtension,Parcelable {
    /**
     * Tag name written by toXML; the Provider does not check it when parsing.
     */
    public static final String ELEMENT_NAME="dev";
    //id属性
    private int id;
    //st属性
    private int st;
    //type属性
    private  int type;

    /**
     * Reads id, st, then type, the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<IotDev> CREATOR =
            new Parcelable.Creator<IotDev>() {
                public IotDev createFromParcel(Parcel source) {
                    IotDev dev=new IotDev();
                    dev.setId(source.readInt());
                    dev.setSt(source.readInt());
                    dev.setType(source.readInt());
                    return dev;
                }

                public IotDev[] newArray(int size) {
                    return new IotDev[size];
                }
            };
    /***
     * @return 描述属性类型
     */
    public int getType() {
        return this.type;
    }    public void setType(int type) {
        this.type = type;
    }

    /***
     * @return 系统设备描述id
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /***
     *
     * @return 状态描述属性
     */
    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    /***
     * @return 该类描述属性
     */
    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public String toXML() {
        // Writes type, id and st in that order; an instance left at its defaults gives <dev
        // type="0" id="0" st="0"/>.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" type=\"" + type + "\"");
        buf.append(" id=\"" +id + "\"");
        buf.append(" st=\"" +st + "\"");
        buf.append("/>");
        return buf.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The values carry no names in the parcel, so any change to this order needs the same
        // change in CREATOR.
        dest.writeInt(this.getId());
        dest.writeInt(this.getSt());
        dest.writeInt(this.getType());
    }

    /**
     * Device提供者类、主要用于parse IotDev类xml
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            // Reads only the attributes of the current tag and does not advance the parser. Each
            // missing or empty attribute becomes 0, matching the field defaults, so a bare <dev/>
            // gives the same values as new IotDev(). A non-numeric value makes Integer.valueOf
            // throw.
            IotDev result=new IotDev();
            String typevalue=parser.getAttributeValue("", "type");
            int type = 0;
            if(typevalue != null && !typevalue.equals(""))
            {
                type = Integer.valueOf(typevalue);
            }
            String value=parser.getAttributeValue("", "id");
            int id = 0;
            if(value != null && !value.equals(""))
            {
                id = Integer.valueOf(value);
            }
            String ststr=parser.getAttributeValue("", "st");
            int st = 0;
            if(ststr != null && !ststr.equals(""))
            {
                st = Integer.valueOf(ststr);
            }
            result.setType(type);
            result.setId(id);
            result.setSt(st);
            return result;
        }
    }

}
