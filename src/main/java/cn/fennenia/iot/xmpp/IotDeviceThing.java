/*
 * Describes an action aimed at a device as a "devicething" element. The element carries id and
 * enable, the optional lv, force and interval from the base class, a set of ctl_ control
 * attributes, an optional nested device and a result text. toXML and the Provider share one set of
 * "unset" markers: -1 for most numbers, 0 for interval, and null or empty for ctl_devname and
 * ctl_addrname. toXML leaves such values out, and the Provider restores the same markers when an
 * attribute is absent, so a round trip keeps them. writeToParcel writes nothing, so the state of
 * this type travels only through toXML.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceThing extends IEventThing{
    
	public static final String ELEMENT_NAME = "devicething";	
	private IotDevice mdevice;
	private String result;	
	//控制相关
	private int ctl_devtype = -1; //设备大类
	private int ctl_devid = -1; //设备小类
	private String ctl_devname; //设备名称，命令设备用
	private int ctl_addr = -1; //控制地址 就是readtype
	private String ctl_addrname; //地址名称
	private String ctl_value; //控制值，设置时新值
	
	public IotDevice getDevice() {
		return mdevice;
	}

	public void setDevice(IotDevice device) {
		this.mdevice = device;
	}
	
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}	
		
	public int getCtl_devtype() {
		return ctl_devtype;
	}

	public void setCtl_devtype(int ctl_devtype) {
		this.ctl_devtype = ctl_devtype;
	}

	public int getCtl_devid() {
		return ctl_devid;
	}

	public void setCtl_devid(int ctl_devid) {
		this.ctl_devid = ctl_devid;
	}

	public String getCtl_devname() {
		return ctl_devname;
	}

	public void setCtl_devname(String ctl_devname) {
		this.ctl_devname = ctl_devname;
	}

	public int getCtl_addr() {
		return ctl_addr;
	}

	public void setCtl_addr(int ctl_addr) {
		this.ctl_addr = ctl_addr;
	}

	public String getCtl_addrname() {
		return ctl_addrname;
	}

	public void setCtl_addrname(String ctl_addrname) {
		this.ctl_addrname = ctl_addrname;
	}

	public String getCtl_value() {
		return ctl_value;
	}

	public void setCtl_value(String ctl_value) {
		this.ctl_value = ctl_value;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}	
		
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// id and enable are always written from the base class values. For example, id 5 with
		// enable 1 starts the output as <devicething id="5" enable="1".
		buf.append(String.format("<%1$s id=\"%2$s\" enable=\"%3$s\"",ELEMENT_NAME,this.getId(),this.getEnable()));
		if(this.getLv() != -1)
		  buf.append(" lv=\"" + this.getLv() + "\"");
		if(this.getForce() != -1)
		  buf.append(" force=\"" + this.getForce() + "\"");
		// interval uses 0 rather than -1 as its unset value, matching the default the Provider
		// gives it.
		if(this.getInterval() != 0)
		  buf.append(" interval=\"" + this.getInterval() + "\"");
		if(ctl_devtype != -1)
			buf.append(" ctl_devtype=\"" + ctl_devtype + "\"");
		if(ctl_devid != -1)
			buf.append(" ctl_devid=\"" + ctl_devid + "\"");
		if(ctl_devname != null && !ctl_devname.equals(""))
			buf.append(" ctl_devname=\"" + StringUtils.escapeForXML(ctl_devname) + "\"");
		if(ctl_addr != -1)
			buf.append(" ctl_addr=\"" + ctl_addr + "\"");
		if(ctl_addrname != null && !ctl_addrname.equals(""))
			buf.append(" ctl_addrname=\"" + StringUtils.escapeForXML(ctl_addrname) + "\"");
		// Unlike ctl_devname and ctl_addrname, an empty ctl_value is still written, and the
		// Provider stores it as an empty string. An explicit empty value therefore survives a
		// round trip.
		if(ctl_value != null)
			buf.append(" ctl_value=\"" + StringUtils.escapeForXML(ctl_value) + "\"");
		buf.append(">");
		// Children are written as device, then attribute XML, then result. The Provider finds
		// device and result by name, so their order does not matter when reading.
		if(mdevice!=null)
			buf.append(mdevice.toXML());
		if (hasAttr())
			 buf.append(getAttrXml());
		if(result != null)
			buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
		buf.append("</").append(ELEMENT_NAME).append(">");		
		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
		/**
		 * id is required: without a null check, a missing or non-numeric id makes parseInt throw
		 * and ends parsing. Every other number is parsed only when present and non-empty.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotDeviceThing result = new IotDeviceThing();
			String id = parser.getAttributeValue("", "id");
			String enable = parser.getAttributeValue("", "enable");
			String lv_str = parser.getAttributeValue("", "lv");
			String force_str = parser.getAttributeValue("", "force");
			String interval_str = parser.getAttributeValue("", "interval");
			
			String ctl_devtype_str = parser.getAttributeValue("", "ctl_devtype");
			String ctl_devid_str = parser.getAttributeValue("", "ctl_devid");
			String ctl_devname = parser.getAttributeValue("", "ctl_devname");
			String ctl_addr_str = parser.getAttributeValue("","ctl_addr");
			String ctl_addrname = parser.getAttributeValue("", "ctl_addrname");
			String ctl_value_str = parser.getAttributeValue("","ctl_value");
			
			result.setId(Integer.parseInt(id));
			if(enable != null && !enable.equals(""))
				result.setEnable(Integer.parseInt(enable));
			int lv = -1;
			if(lv_str != null && !lv_str.equals(""))
				lv = Integer.parseInt(lv_str);
			int force = -1;
			if(force_str != null && !force_str.equals(""))
				force = Integer.parseInt(force_str);
			int interval = 0;
			if(interval_str != null && !interval_str.equals(""))
				interval = Integer.parseInt(interval_str);
			int ctl_devtype = -1; //设备大类
			if(ctl_devtype_str != null && !ctl_devtype_str.equals(""))
				ctl_devtype = Integer.parseInt(ctl_devtype_str);
			int ctl_devid = -1; //设备小类
			if(ctl_devid_str != null && !ctl_devid_str.equals(""))
				ctl_devid = Integer.parseInt(ctl_devid_str);
			int ctl_addr = -1; //控制地址 就是readtype
			if(ctl_addr_str != null && !ctl_addr_str.equals(""))
				ctl_addr = Integer.parseInt(ctl_addr_str);
			
			// The Provider always sets lv, force, interval and the control fields, so an element
			// without lv leaves -1, matching the check in toXML.
			result.setLv(lv);
			result.setForce(force);
			result.setInterval(interval);		
			result.setCtl_devtype(ctl_devtype);
			result.setCtl_devid(ctl_devid);
			result.setCtl_devname(ctl_devname);
			result.setCtl_addr(ctl_addr);
			result.setCtl_addrname(ctl_addrname);
			result.setCtl_value(ctl_value_str);
			boolean done = false;
			PacketExtensionProvider deviceProvider = new IotDevice.Provider();			
			// Runs until the devicething end tag. A device child goes to IotDevice.Provider, a
			// result child's text is read with nextText, and any other child, including attribute
			// XML, is skipped.
			while (!done) {
	            int eventType = parser.next();
	            String elementName = parser.getName();	            
	            if (eventType == XmlPullParser.START_TAG) {
	            	if(elementName.equals("device"))
	            	{
	            		IotDevice device = (IotDevice)deviceProvider.parseExtension(parser);
	            		result.setDevice(device);
	            	}	            	
	            	else if(elementName.equals("result"))
	            	{	            		
	            		// nextText leaves the parser on the result end tag, which does not match
	            		// devicething, so the loop continues.
	            		String value = parser.nextText();
	            		result.setResult(value);
	            	}	            	
	            } else if (eventType == XmlPullParser.END_TAG) {
	                if (parser.getName().equals(result.getElementName())) {
	                    done = true;
	                }
                }
			}
			return result;
		}
	}
	
}
