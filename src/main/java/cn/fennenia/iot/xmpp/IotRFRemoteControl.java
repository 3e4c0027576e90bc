/*
 * Carries an RF remote as an rfremote element with no attributes, whose children are
 * IotRemoteButton elements. toXML writes each button's XML in list order. The Provider reads
 * button start tags through IotRemoteButton.Provider until the closing rfremote tag. The button
 * list is locked on itself for adds, copies and serialization.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotRFRemoteControl extends IIotDeviceControl {
	public static final String ELEMENT_NAME = "rfremote";
	private ArrayList<IotRemoteButton> buttonList = new ArrayList<IotRemoteButton>();
	
	public void addButton(IotRemoteButton button)
	{
		synchronized (buttonList) {
			buttonList.add(button);
		}
	}
	
	public void addButtonList(List<IotRemoteButton> Buttons)
	{
		synchronized (buttonList) {
			for(IotRemoteButton b : Buttons){
				buttonList.add(b);
			}
		}
	}
	
	/**
	 * The copy is made under the lock, so the caller's list does not change when buttons are added
	 * later.
	 */
	public List<IotRemoteButton> getButtonList()
	{
		synchronized (buttonList) {
			return  new ArrayList<IotRemoteButton>(buttonList);
		}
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
		buf.append("<" +getElementName() + ">");
		
		synchronized (buttonList) {
			if(buttonList.size() > 0)
			{
				for(IotRemoteButton btn : buttonList)
					buf.append(btn.toXML());
			}
		}
		
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotRFRemoteControl result = new IotRFRemoteControl();
			
			// Writes straight into the new object's list without locking; no other thread holds
			// the object until it is returned.
			ArrayList<IotRemoteButton> buttons = result.buttonList;
			boolean done = false;
			String elementName = null;
			int eventType = 0;
			
			IotRemoteButton button = null;
			IotRemoteButton.Provider deviceAddressProvider
						= new IotRemoteButton.Provider();
			
			// Stops at the first end tag named rfremote; start tags other than button are ignored.
			while (!done) {
				eventType = parser.next();
				elementName = parser.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("button")) {
						button = (IotRemoteButton) deviceAddressProvider.parseExtension(parser);
						buttons.add(button);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			return result;
		}
	}
}
