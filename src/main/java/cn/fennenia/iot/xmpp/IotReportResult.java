/*
 * Carries the statistics part of a report as a result element. It holds a statbase child with max,
 * min and average values as attributes, followed by optional per-month, per-day and per-minute
 * trend elements whose XML comes from IotStatmonth, IotStatday and IotStatminute. The Provider
 * reads the statbase attributes directly and hands each trend element to the matching class's
 * Provider, stopping at the closing result tag. IotReport embeds this class and delegates to both
 * its toXML and its Provider.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotReportResult implements PacketExtension {
	public static final String ELEMENT_NAME = "result";
	
	/**
	 * All six statbase values are kept as raw strings, so parsing checks no number or time format.
	 */
	private String max_t;//最大值发生时间
	private String max;//最大值
	private String min_t;//最小值发生时间
	private String min;//最小值
	private String avg;//平均值
	private String avg_n;//平均点数
	
	private IotStatminute statminute;//按每分钟趋势
	private IotStatday statday;//按每日趋势
	private IotStatmonth statmonth;//按每月趋势
	
	public String getMax_t() {
		return max_t;
	}
	public void setMax_t(String max_t) {
		this.max_t = max_t;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getMin_t() {
		return min_t;
	}
	public void setMin_t(String min_t) {
		this.min_t = min_t;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	public String getAvg() {
		return avg;
	}
	public void setAvg(String avg) {
		this.avg = avg;
	}
	public String getAvg_n() {
		return avg_n;
	}
	public void setAvg_n(String avg_n) {
		this.avg_n = avg_n;
	}
	public IotStatday getStatday() {
		return statday;
	}
	public void setStatday(IotStatday statday) {
		this.statday = statday;
	}
	public IotStatminute getStatminute() {
		return statminute;
	}
	public void setStatminute(IotStatminute statminute) {
		this.statminute = statminute;
	}
	public IotStatmonth getStatmonth() {
		return statmonth;
	}
	public void setStatmonth(IotStatmonth statmonth) {
		this.statmonth = statmonth;
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}
	
	@Override
	public String getNamespace() {
		// Unlike the other extensions in this package, the namespace here is the empty string
		// rather than null.
		return "";
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<").append(ELEMENT_NAME);
		
		buf.append(">");
		
		// statbase is written even when no value is set, and its attribute values are appended as
		// they are, without XML escaping.
		buf.append("<statbase");
		buf.append(" max_t=\"").append(this.max_t).append("\"");
		buf.append(" max=\"").append(this.max).append("\"");
		buf.append(" min_t=\"").append(this.min_t).append("\"");
		buf.append(" min=\"").append(this.min).append("\"");
		buf.append(" avg=\"").append(this.avg).append("\"");
		buf.append(" avg_n=\"").append(this.avg_n).append("\"");
		buf.append("/>");
		
		// Trend elements are written in month, day, minute order, but the Provider accepts them in
		// any order.
		if(this.statmonth != null)
		{
			buf.append(this.statmonth.toXML());
		}
		if(this.statday != null)
		{
			buf.append(this.statday.toXML());
		}
		if(this.statminute != null)
		{
			buf.append(this.statminute.toXML());
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider
	{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotReportResult result = new IotReportResult();
			
			PacketExtensionProvider statdayprovider = new IotStatday.Provider();
			PacketExtensionProvider minuteprovider = new IotStatminute.Provider();
			PacketExtensionProvider monthprovider = new IotStatmonth.Provider();
			
			boolean done = false;
			// Each trend element is handed to its own provider with the parser on its start tag;
			// other start tags are skipped, and a repeated element replaces the earlier one.
			while(!done)
			{
				int eventType = parser.next();
				String elementName = parser.getName();
				
				if(eventType == XmlPullParser.START_TAG)
				{
					// A missing statbase attribute is stored as null.
					if(elementName.equals("statbase"))
					{
						String max_t = parser.getAttributeValue("", "max_t");
						String max = parser.getAttributeValue("", "max");
						String min_t = parser.getAttributeValue("", "min_t");
						String min = parser.getAttributeValue("", "min");
						String avg = parser.getAttributeValue("", "avg");
						String avg_n = parser.getAttributeValue("", "avg_n");
						
						result.setMax_t(max_t);
						result.setMax(max);
						result.setMin_t(min_t);
						result.setMin(min);
						result.setAvg(avg);
						result.setAvg_n(avg_n);
					}
					else if(elementName.equals("statminute"))
					{
						IotStatminute statminute = (IotStatminute)minuteprovider.parseExtension(parser);
						result.setStatminute(statminute);
					}
					else if(elementName.equals("statday"))
					{
						IotStatday statday = (IotStatday)statdayprovider.parseExtension(parser);
						result.setStatday(statday);
					}
					else if(elementName.equals("statmonth"))
					{
						IotStatmonth statmonth = (IotStatmonth)monthprovider.parseExtension(parser);
						result.setStatmonth(statmonth);
					}
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					String name = parser.getName();
					// Parsing stops at the first end tag named result that this loop sees.
					if(name.equals("result"))
					{
						done = true;
					}
				}
			}
			
			return result;
		}
	}
}
