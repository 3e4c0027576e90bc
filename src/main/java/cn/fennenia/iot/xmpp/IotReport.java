/*
 * Models a report request or response carried as an XMPP packet extension, writing itself as a
 * report element and parsing one back through its nested Provider. toXML writes method, ret and
 * errinfo as attributes. It then adds obj, begin and end child elements built from the integer
 * fields, an interval element, the text elements and, when set, the result element produced by
 * IotReportResult. The Provider reverses this and hands any result child to
 * IotReportResult.Provider. For Android parceling, the whole object travels as its toXML string,
 * so CREATOR rebuilds it by parsing that string with the same Provider, and any field that toXML
 * leaves out comes back unset.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IotReport implements PacketExtension, Parcelable {
	/**
	 * Also the end tag the Provider waits for, through getElementName, before it stops reading.
	 */
	public static final String ELEMENT_NAME = "report";
	
	/**
	 * method, ret and errinfo become attributes of the report element; each is left out when null,
	 * and an absent attribute parses back as null.
	 */
	private String method;
	private String ret;
	private String errinfo;
	/**
	 * dtp, did, atp and aid become the attributes of the obj child; being ints they are always
	 * written, so an unset value goes out as 0.
	 */
	private int dtp;
	private int did;
	private int atp;
	private int aid;
	/**
	 * by through bn are written as the y, m, d, h and n attributes of the begin element, and ey
	 * through en as the same attributes of the end element; missing or empty attributes parse back
	 * as 0.
	 */
	private int by;
	private int bm;
	private int bd;
	private int bh;
	private int bn;
	private int ey;
	private int em;
	private int ed;
	private int eh;
	private int en;
	/**
	 * Always written as the text of an interval element and read with Integer.parseInt, so empty
	 * or non-numeric interval text makes parsing throw NumberFormatException.
	 */
	private int interval;
	/**
	 * Each of these strings maps to a child element of the same name holding its text;
	 * getstatminute and getdatalist are always written and escaped, while the other five are
	 * written without escaping and are skipped when null.
	 */
	private String getstatday;
	private String getstathour;
	private String getstatminute;
	private String getdatalist;
	private String spanrate;
	private String ratefortype;
	private String getfortype;
	/**
	 * Nested statistics, written after every other child and parsed by IotReportResult.Provider.
	 */
	private IotReportResult reportresult;
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getRet() {
		return ret;
	}
	public void setRet(String ret) {
		this.ret = ret;
	}
	public String getErrinfo() {
		return errinfo;
	}
	public void setErrinfo(String errinfo) {
		this.errinfo = errinfo;
	}
	public int getDtp() {
		return dtp;
	}
	public void setDtp(int dtp) {
		this.dtp = dtp;
	}
	public int getDid() {
		return did;
	}
	public void setDid(int did) {
		this.did = did;
	}
	public int getAtp() {
		return atp;
	}
	public void setAtp(int atp) {
		this.atp = atp;
	}
	public int getAid() {
		return aid;
	}
	public void setAid(int aid) {
		this.aid = aid;
	}
	public int getBy() {
		return by;
	}
	public void setBy(int by) {
		this.by = by;
	}
	public int getBm() {
		return bm;
	}
	public void setBm(int bm) {
		this.bm = bm;
	}
	public int getBd() {
		return bd;
	}
	public void setBd(int bd) {
		this.bd = bd;
	}
	public int getBh() {
		return bh;
	}
	public void setBh(int bh) {
		this.bh = bh;
	}
	public int getBn() {
		return bn;
	}
	public void setBn(int bn) {
		this.bn = bn;
	}
	public int getEy() {
		return ey;
	}
	public void setEy(int ey) {
		this.ey = ey;
	}
	public int getEm() {
		return em;
	}
	public void setEm(int em) {
		this.em = em;
	}
	public int getEd() {
		return ed;
	}
	public void setEd(int ed) {
		this.ed = ed;
	}
	public int getEh() {
		return eh;
	}
	public void setEh(int eh) {
		this.eh = eh;
	}
	public int getEn() {
		return en;
	}
	public void setEn(int en) {
		this.en = en;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public String getGetstatday() {
		return getstatday;
	}
	public void setGetstatday(String getstatday) {
		this.getstatday = getstatday;
	}
	public String getGetstathour() {
		return getstathour;
	}
	public void setGetstathour(String getstathour) {
		this.getstathour = getstathour;
	}
	public String getGetstatminute() {
		return getstatminute;
	}
	public void setGetstatminute(String getstatminute) {
		this.getstatminute = getstatminute;
	}
	public String getGetdatalist() {
		return getdatalist;
	}
	public void setGetdatalist(String getdatalist) {
		this.getdatalist = getdatalist;
	}
	public String getSpanrate() {
		return spanrate;
	}
	public void setSpanrate(String spanrate) {
		this.spanrate = spanrate;
	}
	public String getRatefortype() {
		return ratefortype;
	}
	public void setRatefortype(String ratefortype) {
		this.ratefortype = ratefortype;
	}
	public String getGetfortype() {
		return getfortype;
	}
	public void setGetfortype(String getfortype) {
		this.getfortype = getfortype;
	}
	public IotReportResult getReportresult() {
		return reportresult;
	}
	public void setReportresult(IotReportResult reportresult) {
		this.reportresult = reportresult;
	}
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/**
	 * With no namespace, toXML adds no xmlns attribute, so the report element falls under whatever
	 * default namespace its enclosing element declares.
	 */
	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<").append(ELEMENT_NAME);
		if(this.method != null)
		{
			buf.append(" method=\"");
			buf.append(StringUtils.escapeForXML(this.method)).append("\"");
		}
		if(this.ret != null)
		{
			buf.append(" ret=\"");
			buf.append(this.ret).append("\"");
		}

		if(this.errinfo != null)
		{
			buf.append(" errinfo=\"");
			buf.append(StringUtils.escapeForXML(this.errinfo)).append("\"");
		}
		// The element is never self-closing, because obj, begin, end and interval always follow
		// this point.
		buf.append(">");
		
		buf.append("<obj");
			buf.append(" dtp=\"").append(this.dtp).append("\"");
			buf.append(" did=\"").append(this.did).append("\"");
			buf.append(" atp=\"").append(this.atp).append("\"");
			buf.append(" aid=\"").append(this.aid).append("\"");
		buf.append("/>");
		
		buf.append("<begin");
		buf.append(" y=\"").append(this.by).append("\"");
		buf.append(" m=\"").append(this.bm).append("\"");
		buf.append(" d=\"").append(this.bd).append("\"");
		buf.append(" h=\"").append(this.bh).append("\"");
		buf.append(" n=\"").append(this.bn).append("\"");
		buf.append("/>");
		
		buf.append("<end");
		buf.append(" y=\"").append(this.ey).append("\"");
		buf.append(" m=\"").append(this.em).append("\"");
		buf.append(" d=\"").append(this.ed).append("\"");
		buf.append(" h=\"").append(this.eh).append("\"");
		buf.append(" n=\"").append(this.en).append("\"");
		buf.append("/>");
		
		buf.append("<").append("interval").append(">");
		buf.append(this.interval);
		buf.append("</").append("interval").append(">");
		
		if(this.getstatday != null && this.getstatday != "")
		{
			buf.append("<").append("getstatday").append(">");
			buf.append(this.getstatday);
			buf.append("</").append("getstatday").append(">");
		}
		
		if(this.getstathour != null && this.getstathour != "")
		{
			buf.append("<").append("getstathour").append(">");
			buf.append(this.getstathour);
			buf.append("</").append("getstathour").append(">");
		}
		
		// getstatminute and getdatalist have no presence check, so their elements appear in every
		// output.
		buf.append("<").append("getstatminute").append(">");
		buf.append(StringUtils.escapeForXML(this.getstatminute));
		buf.append("</").append("getstatminute").append(">");
		
		buf.append("<").append("getdatalist").append(">");
		buf.append(StringUtils.escapeForXML(this.getdatalist));
		buf.append("</").append("getdatalist").append(">");
		
		if(this.spanrate != null && this.spanrate != "")
		{
			buf.append("<").append("spanrate").append(">");
			buf.append(this.spanrate);
			buf.append("</").append("spanrate").append(">");
		}
		
		if(this.ratefortype != null && this.ratefortype != "")
		{
			buf.append("<").append("ratefortype").append(">");
			buf.append(this.ratefortype);
			buf.append("</").append("ratefortype").append(">");
		}
		
		if(this.getfortype != null && this.getfortype != "")
		{
			buf.append("<").append("getfortype").append(">");
			buf.append(this.getfortype);
			buf.append("</").append("getfortype").append(">");
		}
		
		// Delegating to IotReportResult keeps the nested element in the form that
		// IotReportResult.Provider reads back.
		if(this.reportresult != null)
		{
			buf.append(this.reportresult.toXML());
		}
		
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}
	
	/**
	 * Must be called with the parser on the report start tag, because the three attributes are
	 * read before the first next().
	 */
	public static class Provider implements PacketExtensionProvider
	{

		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			IotReport result = new IotReport();
			
			
			String method = parser.getAttributeValue("", "method");
			String ret = parser.getAttributeValue("", "ret");
			String errinfo = parser.getAttributeValue("", "errinfo");
			
			result.setMethod(method);
			result.setRet(ret);
			result.setErrinfo(errinfo);
			
			// Created once per call and reused for every result child.
			PacketExtensionProvider resultProvider = new IotReportResult.Provider();
			
			// Advances event by event until the end tag named report. Unrecognised start tags and
			// text are skipped, and a repeated child overwrites the value stored from the earlier
			// one.
			boolean done = false;
			while(!done)
			{
				int eventType = parser.next();
				// getName is only compared on start and end tags, where it is non-null.
				String elementName = parser.getName();
				
				if(eventType == XmlPullParser.START_TAG)
				{
					// Each obj attribute defaults to 0 when missing or empty, and a non-numeric
					// value throws NumberFormatException out of parseExtension. Example: <obj
					// dtp="3" did=""/> sets dtp to 3 and did, atp and aid to 0.
					if(elementName.equals("obj"))
					{
						String dtpvalue = parser.getAttributeValue("", "dtp");
						int dtp = 0;
						if(dtpvalue != null && !dtpvalue.isEmpty()){
							dtp = Integer.valueOf(dtpvalue);
						}
						
						String didvalue = parser.getAttributeValue("", "did");
						int did = 0;
						if(didvalue != null && !didvalue.isEmpty()){
							did = Integer.valueOf(didvalue);
						}
						
						String atpvalue = parser.getAttributeValue("", "atp");
						int atp = 0;
						if(atpvalue != null && !atpvalue.isEmpty()){
							atp = Integer.valueOf(atpvalue);
						}
						
						String aidvalue = parser.getAttributeValue("", "aid");
						int aid = 0;
						if(aidvalue != null && !aidvalue.isEmpty()){
							aid = Integer.valueOf(aidvalue);
						}
						
						result.setDtp(dtp);
						result.setDid(did);
						result.setAtp(atp);
						result.setAid(aid);
					}
					else if(elementName.equals("begin"))
					{
						String yvalue = parser.getAttributeValue("", "y");
						int y = 0;
						if(yvalue != null && !yvalue.isEmpty()){
							y = Integer.valueOf(yvalue);
						}
						
						String mvalue = parser.getAttributeValue("", "m");
						int m = 0;
						if(mvalue != null && !mvalue.isEmpty()){
							m = Integer.valueOf(mvalue);
						}
						
						String dvalue = parser.getAttributeValue("", "d");
						int d = 0;
						if(dvalue != null && !dvalue.isEmpty()){
							d = Integer.valueOf(dvalue);
						}
						
						String hvalue = parser.getAttributeValue("", "h");
						int h = 0;
						if(hvalue != null && !hvalue.isEmpty()){
							h = Integer.valueOf(hvalue);
						}
						
						String nvalue = parser.getAttributeValue("", "n");
						int n = 0;
						if(nvalue != null && !nvalue.isEmpty()){
							n = Integer.valueOf(nvalue);
						}
						
						result.setBy(y);
						result.setBm(m);
						result.setBd(d);
						result.setBh(h);
						result.setBn(n);
					}
					else if(elementName.equals("end"))
					{
						String yvalue = parser.getAttributeValue("", "y");
						int y = 0;
						if(yvalue != null && !yvalue.isEmpty()){
							y = Integer.valueOf(yvalue);
						}
						
						String mvalue = parser.getAttributeValue("", "m");
						int m = 0;
						if(mvalue != null && !mvalue.isEmpty()){
							m = Integer.valueOf(mvalue);
						}
						
						String dvalue = parser.getAttributeValue("", "d");
						int d = 0;
						if(dvalue != null && !dvalue.isEmpty()){
							d = Integer.valueOf(dvalue);
						}
						
						String hvalue = parser.getAttributeValue("", "h");
						int h = 0;
						if(hvalue != null && !hvalue.isEmpty()){
							h = Integer.valueOf(hvalue);
						}
						
						String nvalue = parser.getAttributeValue("", "n");
						int n = 0;
						if(nvalue != null && !nvalue.isEmpty()){
							n = Integer.valueOf(nvalue);
						}
						
						result.setEy(y);
						result.setEm(m);
						result.setEd(d);
						result.setEh(h);
						result.setEn(n);
					}
					else if(elementName.equals("interval"))
					{
						// nextText returns the element's text and leaves the parser on its end
						// tag, so these end tags never reach the END_TAG branch below.
						result.setInterval(Integer.parseInt(parser.nextText()));
					}
					else if(elementName.equals("getstatday"))
					{
						result.setGetstatday(parser.nextText());
					}
					else if(elementName.equals("getstathour"))
					{
						result.setGetstathour(parser.nextText());
					}
					else if(elementName.equals("getstatminute"))
					{
						result.setGetstatminute(parser.nextText());
					}
					else if(elementName.equals("getdatalist"))
					{
						result.setGetdatalist(parser.nextText());
					}
					else if(elementName.equals("spanrate"))
					{
						result.setSpanrate(parser.nextText());
					}
					else if(elementName.equals("ratefortype"))
					{
						result.setRatefortype(parser.nextText());
					}
					else if(elementName.equals("getfortype"))
					{
						result.setGetfortype(parser.nextText());
					}
					else if(elementName.equals("result"))
					{
						// IotReportResult.Provider reads until the result end tag, so the statbase
						// and trend elements inside it never reach this loop.
						IotReportResult reportresult = (IotReportResult)resultProvider.parseExtension(parser);
						result.setReportresult(reportresult);
					}
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					// Only the report end tag ends parsing; the end tags of obj, begin and end are
					// ignored here.
					if(elementName.equals(result.getElementName()))
					{
						done = true;
					}
				}
			}
			
			return result;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole extension is flattened to one XML string, and createFromParcel reads exactly
		// that one string back.
		dest.writeString(this.toXML());
	}
	public static final Parcelable.Creator<IotReport> CREATOR = new Parcelable.Creator<IotReport>() {
		@Override
		public IotReport createFromParcel(Parcel source) {
			// Stays null if the text does not open with a start tag or if parsing fails;
			// exceptions are printed, not rethrown, so the caller just receives null.
			IotReport result = null;
			PacketExtensionProvider reportProvider = new IotReport.Provider();
			
			String xml = source.readString();
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(xml));
				// After setInput the parser sits at the document start, so one next() reaches the
				// report start tag, which is where the Provider expects to begin.
				int eventType = parser.next();
				if(eventType == XmlPullParser.START_TAG)
				{
					result = (IotReport)reportProvider.parseExtension(parser);
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		public IotReport[] newArray(int size) {
			return new IotReport[size];
		}
	};

}
