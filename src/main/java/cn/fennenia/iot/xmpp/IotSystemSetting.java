/*
 * Models a "setting" element with method, devver and prover attributes plus optional result and
 * funlist children, usable as a Smack extension and as an Android parcel. The Provider reads the
 * attributes from the tag the parser is on, then scans the children and passes funlist to
 * IotFunList.Provider. Parcels hold the toXML output. CREATOR advances to the root tag before
 * calling the Provider, because the attributes must be read from that tag.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotSystemSetting implements PacketExtension, Parcelable {
	public static final String ELEMENT_NAME = "setting";
	
	private String method;
	/**
	 * -1 marks prover as unset, and toXML writes the attribute only for other values.
	 */
	private int prover = -1;
	private String devver;
	/**
	 * -999 marks result as unset, so toXML leaves out the result child. A parsed value of -999 is
	 * therefore omitted too.
	 */
	private int result = -999;

	private IotFunList funlist;
	
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getProver() {
		return prover;
	}

	public void setProver(int prover) {
		this.prover = prover;
	}
	
	public String getDevver() {
		return devver;
	}

	public void setDevver(String devver) {
		this.devver = devver;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public IotFunList getFunlist() {
		return funlist;
	}

	public void setFunlist(IotFunList funlist) {
		this.funlist = funlist;
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			boolean done = false;
			PacketExtensionProvider funListProvider = new IotFunList.Provider();
			IotSystemSetting result = new IotSystemSetting();
			// Read before any next() call, so the parser must already sit on the setting start
			// tag.
			String method = parser.getAttributeValue("", "method");   
			String proverstr = parser.getAttributeValue("", "prover");
			String devrverstr = parser.getAttributeValue("", "devver");
			if(proverstr != null){
				// A non-numeric prover makes parseInt throw, which leaves this method; CREATOR
				// catches the exception and returns null.
				result.setProver(Integer.parseInt(proverstr));
			}
			result.setDevver(devrverstr);
			result.setMethod(method);
			// stop after several consecutive events without a name (e.g. end of document)
			int nullCount = 1;
			// The count starts at 1, so four nameless events in a row right after the opening tag
			// (1 to 5) end the loop. Any named event resets it to 0, after which five nameless
			// events are needed.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if(elementName == null){
					nullCount++;
				}
				else {
					nullCount = 0;
				}
				if(nullCount == 5){
					done = true;
				}
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("result")) {
						// nextText moves the parser to the closing result tag. Its text must be a
						// decimal integer for parseInt.
						String myResult = parser.nextText();
						result.setResult(Integer.parseInt(myResult));
					} else if (elementName.equals("funlist")) {
						IotFunList funlist = (IotFunList) funListProvider.parseExtension(parser);
						result.setFunlist(funlist);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (elementName.equals("setting")) {
						done = true;
					}
				}
			}
			return result;
		}
	}
	
    public static final Parcelable.Creator<IotSystemSetting> CREATOR = new Parcelable.Creator<IotSystemSetting>() {
        public IotSystemSetting createFromParcel(Parcel in) {
    		PacketExtensionProvider systemSettingProvider = new Provider();
        	String xmlString = in.readString();
    		XmlPullParser parser = Xml.newPullParser();
    		IotSystemSetting systemSetting = null;
			try {
				parser.setInput(new StringReader(xmlString));
	            // Moves to the root tag so the Provider can read its attributes. If the first
	            // event is not a start tag, or parsing throws, null is returned.
	            int eventType = parser.next();
	            if (eventType == XmlPullParser.START_TAG) {
		            systemSetting = (IotSystemSetting) systemSettingProvider.parseExtension(parser);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
            return systemSetting;
        }

		public IotSystemSetting[] newArray(int size) {
            return new IotSystemSetting[size];
        }
    };
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toXML());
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
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<").append(ELEMENT_NAME);
		if(method != null){
			stringBuilder.append(" method=\"" + method+"\"");
		}
		// An empty devver is treated like a null one and left out.
		if(devver != null && !devver.equals("")){
			stringBuilder.append(" devver=\"" + devver+"\"");
		}
		if(prover != -1){
			stringBuilder.append(" prover=\"" + prover+"\"");
		}
		stringBuilder.append(">");
		if(result != -999)
		{
			stringBuilder.append("<result>");
			stringBuilder.append(result);
			stringBuilder.append("</result>");
		}
		if(funlist != null)
		{
			stringBuilder.append(funlist.toXML());
		}
		stringBuilder.append("</").append(ELEMENT_NAME).append(">");
		return stringBuilder.toString();
	}

}
