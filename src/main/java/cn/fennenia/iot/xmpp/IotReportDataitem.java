/*
 * Holds an ordered list of IotSd entries and maps it to and from a report_dataitem element. toXML
 * concatenates each entry's own XML inside the wrapper, while the Provider collects every sd child
 * through IotSd.Provider until the closing report_dataitem tag.
 */
package cn.fennenia.iot.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotReportDataitem  implements PacketExtension {
	public static final String ELEMENT_NAME = "report_dataitem";

	private List<IotSd> sds = new ArrayList<IotSd>();

	public List<IotSd> getSds() {
		return sds;
	}

	/**
	 * Stores the given list itself, so later addSd calls append to the caller's list; passing null
	 * makes addSd and toXML throw NullPointerException.
	 */
	public void setSds(List<IotSd> sds) {
		this.sds = sds;
	}
	
	public void addSd(IotSd sd)
	{
		this.sds.add(sd);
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
		buf.append(">");
		
		for (IotSd cell : sds) {
			buf.append(cell.toXML());
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider
	{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotReportDataitem result = new IotReportDataitem();
			
			PacketExtensionProvider presetProvider = new IotSd.Provider();
			
			boolean done = false;
			// Start tags other than sd are skipped, and the loop ends at the first report_dataitem
			// end tag.
			while(!done)
			{
				int eventType = parser.next();
				String elementName = parser.getName();
				
				if(eventType == XmlPullParser.START_TAG)
				{
					if(elementName.equals("sd"))
					{
						IotSd sd = (IotSd)presetProvider.parseExtension(parser);
						result.addSd(sd);
					}
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					if(elementName.equals(result.getElementName()))
					{
						done = true;
					}
				}
			}
			
			return result;
		}
	}
}
