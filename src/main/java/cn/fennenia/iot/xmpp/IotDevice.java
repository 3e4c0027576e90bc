/*
 * Represents one device with scalar attributes, optional share and result text, inherited
 * key/value attributes, an optional type list and at most one control object, and converts it to
 * and from a device element. toXML omits attributes left at their defaults and nests the child
 * XML. The nested Provider reads the attributes from the start tag, then walks the children up to
 * the matching device end tag and dispatches each known child to its provider. Parcelling goes
 * through the same XML string, and setControlXml lets a caller replace the control from a separate
 * XML fragment.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 具体设备信息
 *
 */
public class IotDevice extends IotAttribute implements PacketExtension,Parcelable {
    public static final String ELEMENT_NAME = "device";

    private int id;
    private String name;
    private int type;
    /**
     * -1 means unset: toXML omits readtype while it holds -1, and the parser restores -1 when the
     * attribute is absent.
     */
    private int readtype = -1;
    /**
     * Defaults to 1 and is written only when below 1, so values of 1 or more are left out of the
     * XML and parse back as 1.
     */
    private int useable = 1;
    /**
     * Uses the same -1 convention as readtype: it is omitted by toXML and restored by the parser
     * when absent.
     */
    private int lastctl = -1;
    private String ver;
    private String serialNo;
    private String factoryNo;
    private String share;
    /**
     * Read and written only through its accessors; toXML and the parser don't use it.
     */
    private boolean hasshare = false;
    private String result;

    /**
     * Filled by the parser from a typelist child and written after the attribute block.
     */
    private IotTypelist deviceTypelist;

    /**
     * Holds at most one control, which toXML writes last inside the element.
     */
    private IIotDeviceControl deviceControl;

    public static final Parcelable.Creator<IotDevice> CREATOR =
            new Parcelable.Creator<IotDevice>() {
                // Rebuilds the device from the XML string that writeToParcel stored. It returns
                // null if the first event is not a start tag or if any parse step throws, for
                // example on a non-numeric id.
                public IotDevice createFromParcel(Parcel source) {
                    PacketExtensionProvider deviceProvider=new Provider();
                    String xml=source.readString();
                    XmlPullParser parser= Xml.newPullParser();
                    IotDevice device=null;
                    try {
                        parser.setInput(new StringReader(xml));
                        int eventType=parser.next();
                        if(eventType==XmlPullParser.START_TAG)
                        {
                            device = (IotDevice)deviceProvider.parseExtension(parser);
                        }
                    }catch (XmlPullParserException e1) {
                        e1.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    return device;
                }

                public IotDevice[] newArray(int size) {
                    return new IotDevice[size];
                }
            };

    /**
     * 设备控制
     */
    public IIotDeviceControl getDeviceControl() {
        return deviceControl;
    }

    public void setDeviceControl(IIotDeviceControl deviceControl) {
        this.deviceControl = deviceControl;
    }

    /**
     * 设备ID
     * @return 设备ID
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * 设备名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设备模块类型
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 设备模块可读类型
     */
    public int getReadType() {
        return readtype;
    }

    public void setReadType(int type) {
        this.readtype = type;
    }

    /**
     * 版本号
     */
    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * 序列号
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * 出厂编号
     */
    public String getFactoryNo() {
        return factoryNo;
    }

    public void setFactoryNo(String factoryNo) {
        this.factoryNo = factoryNo;
    }

    /**
     * 共享
     */
    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public boolean isHasshare() {
        return hasshare;
    }

    public void setHasshare(boolean hasshare) {
        this.hasshare = hasshare;
    }

    /**
     * 设备返回结果
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * 该设备(模块)是否可用
     */
    public int getUseAble() {
        return useable;
    }

    public void setUseAble(int useable) {
        this.useable = useable;
    }

    public int getLastctl() {
        return lastctl;
    }

    public void setLastctl(int lastctl) {
        this.lastctl = lastctl;
    }

    public IotTypelist getDeviceTypelist() {
        return deviceTypelist;
    }

    public void setDeviceTypelist(IotTypelist deviceTypelist) {
        this.deviceTypelist = deviceTypelist;
    }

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
        StringBuilder buf = new StringBuilder();
        // Example: id=5, name="Lamp", type=2 and all other fields at their defaults gives <device
        // id="5" name="Lamp" type="2"></device>. id and type are always written; strings are
        // written only when non-empty, and they are escaped.
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" id=\"" + id + "\"");
        if(name != null && !name.equals(""))
        {
            buf.append(" name=\"" + StringUtils.escapeForXML(name) + "\"");
        }
        buf.append(" type=\"" +type + "\"");
        if(readtype != -1)
        {
            buf.append(" readtype=\"" +readtype + "\"");
        }
        if(useable<1)
        {
            buf.append(" useable=\"" +useable + "\"");
        }
        if(lastctl!=-1)
        {
            buf.append(" lastctl=\"" +lastctl + "\"");
        }
        if(ver != null && !ver.equals(""))
        {
            buf.append(" ver=\"" +StringUtils.escapeForXML(ver) + "\"");
        }
        if(serialNo != null && !serialNo.equals(""))
        {
            buf.append(" serialno=\"" +StringUtils.escapeForXML(serialNo) + "\"");
        }
        if(factoryNo != null && !factoryNo.equals(""))
        {
            buf.append(" factoryno=\"" +StringUtils.escapeForXML(factoryNo) + "\"");
        }
        // Children follow in a fixed order: share, result, attribute block, type list, then
        // control. The parser accepts them in any order.
        buf.append(">");
        if(share != null && !share.equals(""))
        {
            buf.append("<share>").append(StringUtils.escapeForXML(share)).append("</share>");
        }
        if(result != null && !result.equals(""))
        {
            buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
        }
        // The attribute block is written only when hasAttr reports entries.
        if(hasAttr())
        {
            buf.append(getAttrXml());
        }
        if(deviceTypelist != null)
        {
            buf.append(deviceTypelist.toXML());
        }
        if(deviceControl != null)
        {
            buf.append(deviceControl.toXML());
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * 解析控制xml并设置第一个识别到的设备控制
     */
    public void setControlXml(String xml)
    {
        // Null or empty input leaves the current control unchanged. Any other input replaces it,
        // and the control becomes null when no known control element is found or parsing fails.
        if(xml!=null && !xml.equals(""))
        {
            IIotDeviceControl ctl=null;
            // getBytes uses the platform default charset, and setInput with a null encoding lets
            // the parser detect the encoding from the bytes.
            ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
            XmlPullParser parser=Xml.newPullParser();
            try {
                // With namespace processing off, element names are matched exactly as written,
                // prefix included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                PacketExtensionProvider cameraProvider=new IotCameraControl.Provider();
                PacketExtensionProvider rfdProvider=new IotRFDeviceControl.Provider();
                PacketExtensionProvider cadProvider=new IotCANDeviceControl.Provider();
                PacketExtensionProvider rs485Provide=new IotRS485DeviceControl.Provider();
                PacketExtensionProvider rfRemoteProvide=new IotRFRemoteControl.Provider();
                // nextTag skips whitespace to the first tag and throws on other content such as
                // text, which the catch blocks turn into a null control.
                int eventType=parser.nextTag();
                while(eventType!=XmlPullParser.END_DOCUMENT)
                {
                    String elementName=parser.getName();
                    if(eventType==XmlPullParser.START_TAG)
                    {
                        if(elementName.equals("camera"))
                        {
                            IotCameraControl camera=(IotCameraControl)cameraProvider.parseExtension(parser);
                            ctl=camera;
                            // break stops at the first known control element, so any later ones in
                            // the same fragment are ignored; in.close still runs after the loop.
                            break;
                        }
                        else if(elementName.equals("rfdevice"))
                        {
                            IotRFDeviceControl rfd=(IotRFDeviceControl)rfdProvider.parseExtension(parser);
                            ctl=rfd;
                            break;
                        }
                        else if(elementName.equals("candevice"))
                        {
                            IotCANDeviceControl cad=(IotCANDeviceControl)cadProvider.parseExtension(parser);
                            ctl=cad;
                            break;
                        }
                        else if(elementName.equals("rs485device"))
                        {
                            IotRS485DeviceControl rs485Device=(IotRS485DeviceControl)rs485Provide.parseExtension(parser);
                            ctl=rs485Device;
                            break;
                        }
                        else if(elementName.equals("rfremote"))
                        {
                            IotRFRemoteControl rfremote=(IotRFRemoteControl)rfRemoteProvide.parseExtension(parser);
                            ctl=rfremote;
                            break;
                        }
                    }
                    // Unknown start tags and all other events are passed over until END_DOCUMENT.
                    eventType=parser.next();
                }
                in.close();
            }catch (XmlPullParserException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            setDeviceControl(ctl);
        }

    }
    public int describeContents() {
        return 0;
    }

    /**
     * 支持跨进程接口
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only what toXML writes, so any field that toXML leaves out is at its
        // default after CREATOR rebuilds the device.
        dest.writeString(this.toXML());
    }

    /**
     * Device提供者类、主要用于parse IotDevice类xml
     */
    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            IotDevice result=new IotDevice();
            // Attributes are read first, while the parser still sits on the device start tag; the
            // child loop below moves it away.
            String value=parser.getAttributeValue("", "id");
            int id = 0;
            if(value != null && !value.equals(""))
            {
                id = Integer.valueOf(value);
            }
            String name=parser.getAttributeValue("", "name");
            String typeStr=parser.getAttributeValue("", "type");
            // A missing or empty type parses as -1, not the field default of 0, and toXML always
            // writes type, so such a device serialises type="-1".
            int type = -1;
            if(typeStr != null && !typeStr.equals(""))
            {
                type = Integer.valueOf(typeStr);
            }
            String readTypeStr=parser.getAttributeValue("", "readtype");
            int readtype = -1;
            if(readTypeStr != null && !readTypeStr.equals(""))
            {
                readtype = Integer.valueOf(readTypeStr);
            }
            String useableStr=parser.getAttributeValue("", "useable");
            int useable = 1;
            if(useableStr != null && !useableStr.equals(""))
            {
                useable = Integer.valueOf(useableStr);
            }
            String lastctlStr=parser.getAttributeValue("", "lastctl");
            int lastctl = -1;
            if(lastctlStr != null && !lastctlStr.equals(""))
            {
                lastctl = Integer.valueOf(lastctlStr);
            }
            // ver, serialno and factoryno stay null when absent; toXML treats null and empty alike
            // and omits them.
            String ver=parser.getAttributeValue("", "ver");
            String serialNo=parser.getAttributeValue("", "serialno");
            String factoryNo=parser.getAttributeValue("", "factoryno");


            result.setId(id);
            result.setName(name);
            result.setType(type);
            result.setReadType(readtype);
            result.setUseAble(useable);
            result.setLastctl(lastctl);
            result.setVer(ver);
            result.setSerialNo(serialNo);
            result.setFactoryNo(factoryNo);

            boolean done=false;
            PacketExtensionProvider cameraProvider=new IotCameraControl.Provider();
            PacketExtensionProvider rfdProvider=new IotRFDeviceControl.Provider();
            PacketExtensionProvider cadProvider=new IotCANDeviceControl.Provider();
            PacketExtensionProvider rs485Provide=new IotRS485DeviceControl.Provider();
            PacketExtensionProvider rfRemoteProvide=new IotRFRemoteControl.Provider();
            PacketExtensionProvider devicetypelistProvide=new IotTypelist.Provider();
            // Runs until the end tag named device; end tags of nested elements have other names
            // and are passed over. Unknown children are skipped event by event.
            while(!done)
            {
                int eventType=parser.next();
                String elementName=parser.getName();
                if(eventType==XmlPullParser.START_TAG)
                {
                    if(elementName.equals("camera"))
                    {
                        IotCameraControl camera=(IotCameraControl)cameraProvider.parseExtension(parser);
                        // Each control child replaces any control set before it, so when there are
                        // several the last one wins, whereas setControlXml keeps the first.
                        result.setDeviceControl(camera);
                    }
                    else if(elementName.equals("rfdevice"))
                    {
                        IotRFDeviceControl rfd=(IotRFDeviceControl)rfdProvider.parseExtension(parser);
                        result.setDeviceControl(rfd);
                    }
                    else if(elementName.equals("candevice"))
                    {
                        IotCANDeviceControl cad=(IotCANDeviceControl)cadProvider.parseExtension(parser);
                        result.setDeviceControl(cad);
                    }
                    else if(elementName.equals("rs485device"))
                    {
                        IotRS485DeviceControl rs485Device=(IotRS485DeviceControl)rs485Provide.parseExtension(parser);
                        result.setDeviceControl(rs485Device);
                    }
                    else if(elementName.equals("rfremote"))
                    {
                        IotRFRemoteControl rfremote=(IotRFRemoteControl)rfRemoteProvide.parseExtension(parser);
                        result.setDeviceControl(rfremote);
                    }
                    else if(elementName.equals("share"))
                    {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, which the loop then passes over.
                        String shareVal=parser.nextText();
                        result.setShare(shareVal);
                    }
                    else if(elementName.equals("result"))
                    {
                        String resultVal=parser.nextText();
                        result.setResult(resultVal);
                    }
                    else if(elementName.equals("typelist"))
                    {
                        IotTypelist deviceTypelist=(IotTypelist)devicetypelistProvide.parseExtension(parser);
                        result.setDeviceTypelist(deviceTypelist);
                    }
                    else if(elementName.equals(IotAttribute.ELEMENT_NAME))
                    {
                        // Each child of attribute is one key, as getAttrXml writes them.
                        for(int ev=parser.next();!(ev==XmlPullParser.END_TAG&&parser.getName().equals(IotAttribute.ELEMENT_NAME));ev=parser.next())
                            if(ev==XmlPullParser.START_TAG)
                                result.addAttr(parser.getName(),parser.nextText());
                    }
                }
                else if(eventType==XmlPullParser.END_TAG)
                {
                    // Returns once the device end tag is reached, leaving the parser on that tag
                    // for the caller.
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
