/*
 * Models one addressable point of a device as an "address" XML element and converts it between
 * three forms: the XML written by toXML, the attributes read by the nested Provider, and an
 * Android Parcel. toXML and the Provider use the same attribute names. The Provider also accepts
 * "defualtValue" when the underscore form is absent. writeToParcel and CREATOR must keep the same
 * field order, because a Parcel stores values by position and not by name. Nested attribute XML
 * held by IotAttribute is written by toXML, but it is not part of the Parcel form.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotDeviceAddress extends IotAttribute implements PacketExtension, Parcelable{

	public static final String ELEMENT_NAME = "address";
	
	private String name;
	private int data;	
	private int type; //读写属性
	private int readtype; //读写类型
	private int datatype; //数据类型 
	private String curValue; //当前值
	private String defualtValue; //默认值
	private String minValue; //最小值
	private String maxValue; //最大值
	private String unit; //单位

	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getReadtype() {
		return readtype;
	}

	public void setReadtype(int readtype) {
		this.readtype = readtype;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public String getCurValue() {
		return curValue;
	}

	public void setCurValue(String curValue) {
		this.curValue = curValue;
	}

	public String getDefualtValue() {
		return defualtValue;
	}

	public void setDefualtValue(String defualtValue) {
		this.defualtValue = defualtValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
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
	public void writeToParcel(Parcel desc, int flags) {
		// This order is the layout that CREATOR.createFromParcel reads back, so adding or moving a
		// field means changing both methods at the same position.
		desc.writeString(name);
		desc.writeInt(data);
		desc.writeInt(type);
		desc.writeInt(readtype);
		desc.writeInt(datatype);
		desc.writeString(curValue);
		desc.writeString(defualtValue);
		desc.writeString(minValue);
		desc.writeString(maxValue);
		desc.writeString(unit);
		
	}

	public static class Provider implements PacketExtensionProvider {

		/**
		 * Reads only the attributes of the current start tag and never calls next(), so the
		 * caller's loop is still the one that reaches this element's end tag. A missing numeric
		 * attribute stays 0, and a present but non-numeric one makes Integer.parseInt throw
		 * NumberFormatException out of this method.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotDeviceAddress result = new IotDeviceAddress();
			String name = parser.getAttributeValue("", "name");
			String str_data = parser.getAttributeValue("", "data");
			String str_type = parser.getAttributeValue("", "type");
			String str_readtype = parser.getAttributeValue("", "readtype");
			String str_datatype = parser.getAttributeValue("", "datatype");
			int data = 0;
			int type = 0;
			int readtype = 0;
			int datatype = 0;
			// For example, data="12" gives 12, while an absent data attribute leaves 0. toXML then
			// writes that back as data="0", because numeric attributes are always emitted.
			if (str_data != null)
				data = Integer.parseInt(str_data);
			if (str_type != null)
				type = Integer.parseInt(str_type);
			if (str_readtype != null)
				readtype = Integer.parseInt(str_readtype);
			if (str_datatype != null)
				datatype  = Integer.parseInt(str_datatype);
			String curValue = parser.getAttributeValue("", "cur_value");
			String defualtValue = parser.getAttributeValue("", "defualt_value");
			// Tries the camel-case name only when the underscore name is missing. If both are
			// missing, the value stays null and toXML leaves the attribute out.
			if (defualtValue == null)
				defualtValue = parser.getAttributeValue("", "defualtValue");
			String minValue = parser.getAttributeValue("", "min_value");
			String maxValue = parser.getAttributeValue("", "max_value");
			String unitValue = parser.getAttributeValue("", "unit");
			
			result.setName(name);
			result.setData(data);
			result.setType(type);
			result.setReadtype(readtype);
			result.setDatatype(datatype);
			result.setCurValue(curValue);
			result.setDefualtValue(defualtValue);
			result.setMinValue(minValue);
			result.setMaxValue(maxValue);
			result.setUnit(unitValue);
			
			return result;
		}
	}

	@Override
	public String getNamespace() {
		return "";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Numeric fields are written every time, while string fields are written only when
		// non-null and are XML-escaped. An element parsed without a string attribute therefore
		// serialises back without it.
		buf.append("<").append(getElementName());
		if(name!=null)
			buf.append(" name=\"" + StringUtils.escapeForXML(name) + "\"");
		buf.append(" data=\"" + data + 
				"\" type=\"" + type +
				"\" readtype=\"" + readtype +
				"\" datatype=\"" + datatype + "\"");
		if(curValue!=null)
			buf.append(" cur_value=\"" + StringUtils.escapeForXML(curValue) + "\"");
		if(defualtValue!=null)
			buf.append(" defualt_value=\"" + StringUtils.escapeForXML(defualtValue) + "\"");
		if(minValue!=null)
			buf.append(" min_value=\"" + StringUtils.escapeForXML(minValue) + "\"");
		if(maxValue!=null)
			buf.append(" max_value=\"" + StringUtils.escapeForXML(maxValue) + "\"");
		if(unit!=null)
			buf.append(" unit=\"" + StringUtils.escapeForXML(unit) + "\"");
		buf.append(">");
		// Nested attribute XML from IotAttribute goes between the tags. The element is never
		// self-closed, even when it has no content.
		if (hasAttr())
			buf.append(getAttrXml());
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}

	
	public static final Creator<IotDeviceAddress> CREATOR = new Creator<IotDeviceAddress>() {

		@Override
		public IotDeviceAddress createFromParcel(Parcel source) {
			// Reads in exactly the order writeToParcel used, and a null string written there comes
			// back as null from readString.
			IotDeviceAddress result = new IotDeviceAddress();
			result.setName(source.readString());
			result.setData(source.readInt());
			result.setType(source.readInt());
			result.setReadtype(source.readInt());
			result.setDatatype(source.readInt());
			result.setCurValue(source.readString());
			result.setDefualtValue(source.readString());
			result.setMinValue(source.readString());
			result.setMaxValue(source.readString());
			result.setUnit(source.readString());
			return result;
		}

		public IotDeviceAddress[] newArray(int size) {
			return new IotDeviceAddress[size];
		}
	};

}
