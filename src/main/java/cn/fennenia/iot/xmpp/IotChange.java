/*
 * Packet extension for the <change> element and its cfg attribute, also Parcelable so it can be
 * passed through a Parcel. The Provider reads only cfg and leaves the parser on the start tag.
 * toXML writes a self-closing element, and the parcel holds just the cfg string.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 主控配置变更标记：<change cfg="..."/>。cfg 与本地保存的值不同即表示设备配置已变，需要重新加载。
 */
public class IotChange implements PacketExtension, Parcelable {
	public static final String ELEMENT_NAME = "change";

	/**
	 * Reads back the single string that writeToParcel writes. Any field added later must be
	 * written and read in the same order.
	 */
	public static final Parcelable.Creator<IotChange> CREATOR = new Parcelable.Creator<IotChange>() {
		@Override
		public IotChange createFromParcel(Parcel source) {
			IotChange change = new IotChange();
			change.cfg = source.readString();
			return change;
		}

		@Override
		public IotChange[] newArray(int size) {
			return new IotChange[size];
		}
	};

	/**
	 * Null when the attribute is absent.
	 */
	private String cfg;

	public String getCfg() {
		return cfg;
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
		// With cfg null the output is just <change/>. Otherwise the value is XML-escaped, so a
		// quote in cfg cannot end the attribute.
		if (cfg != null)
			buf.append(" cfg=\"" + StringUtils.escapeForXML(cfg) + "\"");
		buf.append("/>");
		return buf.toString();
	}

	@Override
	public int describeContents() {
		// The parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cfg);
	}

	/**
	 * 只读 cfg 属性，停在 change 开始标签上，由 IotChangeProvider 的循环越过结束标签。
	 */
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			IotChange result = new IotChange();
			result.cfg = parser.getAttributeValue("", "cfg");
			return result;
		}
	}
}
