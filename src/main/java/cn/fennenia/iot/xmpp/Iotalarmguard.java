/*
 * Models the `alarmguard` extension, a container for up to seven optional child extensions, w1
 * through w7. The Provider walks the children of `<alarmguard>`, hands each recognised start tag
 * to that child type's own Provider, and stores the result through the matching setter. toXML
 * writes the non-null children back in w1-to-w7 order. The Parcelable pair writes and reads the
 * seven children as nested parcelables in that same fixed order.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/*
 * 布撤防设置
 */
public class Iotalarmguard implements PacketExtension,Parcelable{
	public static final String ELEMENT_NAME = "alarmguard";
	private IotTList tList;
	/**
	 * Each child may be null; a null child is left out of toXML but still occupies its slot in the
	 * parcel.
	 */
	private IotW1 w1;
	private IotW2 w2;
	private IotW3 w3;
	private IotW4 w4;
	private IotW5 w5;
	private IotW6 w6;
	private IotW7 w7;
	
	public IotTList gettList() {
		return tList;
	}
	public void settList(IotTList tList) {
		this.tList = tList;
	}
	public IotW1 getW1() {
		return w1;
	}
	public void setW1(IotW1 w1) {
		this.w1 = w1;
	}
	public IotW2 getW2() {
		return w2;
	}
	public void setW2(IotW2 w2) {
		this.w2 = w2;
	}
	public IotW3 getW3() {
		return w3;
	}
	public void setW3(IotW3 w3) {
		this.w3 = w3;
	}
	public IotW4 getW4() {
		return w4;
	}
	public void setW4(IotW4 w4) {
		this.w4 = w4;
	}
	public IotW5 getW5() {
		return w5;
	}
	public void setW5(IotW5 w5) {
		this.w5 = w5;
	}
	public IotW6 getW6() {
		return w6;
	}
	public void setW6(IotW6 w6) {
		this.w6 = w6;
	}
	public IotW7 getW7() {
		return w7;
	}
	public void setW7(IotW7 w7) {
		this.w7 = w7;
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
		// The root tag carries no attributes, so an instance with every child null produces
		// `<alarmguard></alarmguard>`.
		buf.append("<").append(ELEMENT_NAME).append(">");
        
        // Children are appended in fixed w1-to-w7 order, whatever order they appeared in when
        // parsed.
        if (this.w1 != null) {
        	buf.append(this.w1.toXML());
        }
        
        if (this.w2 != null) {
        	buf.append(this.w2.toXML());
        }
        
        if (this.w3 != null) {
        	buf.append(this.w3.toXML());
        }
        
        if (this.w4 != null) {
        	buf.append(this.w4.toXML());
        }
        
        if (this.w5 != null) {
        	buf.append(this.w5.toXML());
        }
        
        if (this.w6 != null) {
        	buf.append(this.w6.toXML());
        }
        
        if (this.w7 != null) {
        	buf.append(this.w7.toXML());
        }
        
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	// Nothing is read from the current event; the loop starts by advancing the parser, so
        	// it begins with the first event inside the element.
        	Iotalarmguard result = new Iotalarmguard();
            // One provider per child type is created for each call and reused for every matching
            // tag in the loop.
            PacketExtensionProvider w1Provider = new IotW1.Provider();
            PacketExtensionProvider w2Provider = new IotW2.Provider();
            PacketExtensionProvider w3Provider = new IotW3.Provider();
            PacketExtensionProvider w4Provider = new IotW4.Provider();
            PacketExtensionProvider w5Provider = new IotW5.Provider();
            PacketExtensionProvider w6Provider = new IotW6.Provider();
            PacketExtensionProvider w7Provider = new IotW7.Provider();
            boolean done = false;
            while (done == false) {
                int eventType = parser.next();
                // getName returns null for text events, so it is only compared inside the tag
                // branches.
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                	
                	// If a child name appears twice, the later element replaces the earlier one
                	// through its setter, and any unrecognised start tag is ignored.
                	if (elementName.equals("w1")) {
	                	IotW1 w1 = (IotW1)w1Provider.parseExtension(parser);
	                	result.setW1(w1);
	                }
                	else if (elementName.equals("w2")) {
	                	IotW2 w2 = (IotW2)w2Provider.parseExtension(parser);
	                	result.setW2(w2);
	                }
                	else if (elementName.equals("w3")) {
	                	IotW3 w3 = (IotW3)w3Provider.parseExtension(parser);
	                	result.setW3(w3);
	                }
                	else if (elementName.equals("w4")) {
	                	IotW4 w4 = (IotW4)w4Provider.parseExtension(parser);
	                	result.setW4(w4);
	                }
                	else if (elementName.equals("w5")) {
	                	IotW5 w5 = (IotW5)w5Provider.parseExtension(parser);
	                	result.setW5(w5);
	                }
                	else if (elementName.equals(IotW6.ELEMENT_NAME)) {
	                	IotW6 w6 = (IotW6)w6Provider.parseExtension(parser);
	                	result.setW6(w6);
	                }
                	else if (elementName.equals(IotW7.ELEMENT_NAME)) {
	                	IotW7 w7 = (IotW7)w7Provider.parseExtension(parser);
	                	result.setW7(w7);
	                }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                	// The loop ends only at an end tag named `alarmguard`; child end tags such as
                	// `</w1>` do not match and are passed over.
                	if (parser.getName().equals(result.getElementName())) {
                		done = true;
                	}
                }
            }
            return result;
        }
    }
	
    public static final Parcelable.Creator<Iotalarmguard> CREATOR = new Creator<Iotalarmguard>() {
            public Iotalarmguard createFromParcel(Parcel source) {
                    // Children are read back in the same w1-to-w7 order that writeToParcel writes
                    // them; changing one order without the other would hand data to the wrong
                    // child.
                    Iotalarmguard result = new Iotalarmguard();

                    // Each read uses the child class's loader so the stored class name can be
                    // resolved; a child written as null comes back as null.
                    result.setW1((IotW1) source.readParcelable(IotW1.class
                                    .getClassLoader()));
                    result.setW2((IotW2) source.readParcelable(IotW2.class
                                    .getClassLoader()));
                    result.setW3((IotW3) source.readParcelable(IotW3.class.getClassLoader()));
                    result.setW4((IotW4) source.readParcelable(IotW4.class.getClassLoader()));
                    result.setW5((IotW5) source.readParcelable(IotW5.class.getClassLoader()));
                    result.setW6((IotW6) source.readParcelable(IotW6.class.getClassLoader()));
                    result.setW7((IotW7) source.readParcelable(IotW7.class.getClassLoader()));

                    return result;
            }

            public Iotalarmguard[] newArray(int size) {
                    return new Iotalarmguard[size];
            }
    };

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable stores the class name ahead of each child's data and writes a null
		// marker for absent children, which is what lets createFromParcel restore missing children
		// as null.
		dest.writeParcelable(this.w1, flags);
		dest.writeParcelable(this.w2, flags);
		dest.writeParcelable(this.w3, flags);
		dest.writeParcelable(this.w4, flags);
		dest.writeParcelable(this.w5, flags);
		dest.writeParcelable(this.w6, flags);
		dest.writeParcelable(this.w7, flags);
	}
}
