/*
 * Carries an actbind packet extension both as XML for XMPP and as an Android Parcel. Outgoing
 * packets are filled through the setters and rendered by toXML: the request attributes appear only
 * when method is non-empty, and result and weberror become child elements. Incoming XML goes
 * through Provider, which fills the same fields from attributes and child text. CREATOR reads the
 * ten strings in exactly the order writeToParcel writes them, so the two must change together.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotActBind implements PacketExtension,Parcelable{
	public final static String ELEMENT_NAME = "actbind";
	
	/**
	 * The read order here must match writeToParcel; reading one field out of place shifts every
	 * later string into the wrong field.
	 */
	public static final Parcelable.Creator<IotActBind> CREATOR = new Parcelable.Creator<IotActBind>() {
		@Override
		public IotActBind createFromParcel(Parcel source) {
			IotActBind actbind = new IotActBind();
			actbind.method = source.readString();
			actbind.sn = source.readString();
			actbind.binduser = source.readString();
			actbind.actsign = source.readString();
			actbind.captcha = source.readString();
			actbind.rv = source.readString();
			actbind.ts = source.readString();
			actbind.result = source.readString();
			actbind.weberror = source.readString();
			actbind.devjid = source.readString();
			return actbind;
		}

		@Override
		public IotActBind[] newArray(int size) {
			return new IotActBind[size];
		}
	};
	
	private String method;
    private String sn;
    private String binduser;
    private String actsign;
    private String captcha;
    private String rv;
    private String ts;
    
    /**
     * These response fields are never written as attributes. They appear only as child elements,
     * and the provider fills them from the text of <result> and <weberror>.
     */
    private String result;
    private String weberror;
	
    private String devjid;
    
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getBinduser() {
		return binduser;
	}
	public void setBinduser(String binduser) {
		this.binduser = binduser;
	}
	public String getActsign() {
		return actsign;
	}
	public void setActsign(String actsign) {
		this.actsign = actsign;
	}
	public String getCaptcha() {
		return captcha;
	}
	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}
	public String getRv() {
		return rv;
	}
	public void setRv(String rv) {
		this.rv = rv;
	}
	public String getTs() {
		return ts;
	}
	public void setTs(String ts) {
		this.ts = ts;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getWeberror() {
		return weberror;
	}
	public void setWeberror(String weberror) {
		this.weberror = weberror;
	}
	public String getDevjid() {
		return devjid;
	}
	public void setDevjid(String devjid) {
		this.devjid = devjid;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(method);
        dest.writeString(sn);
        dest.writeString(binduser);
        dest.writeString(actsign);
        dest.writeString(captcha);
        dest.writeString(rv);
        dest.writeString(ts);
        dest.writeString(result);
        dest.writeString(weberror);
        dest.writeString(devjid);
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
        buf.append("<").append(getElementName());
        // Without a non-empty method the tag gets no attributes at all. For example, with only
        // result "ok" set the output is <actbind><result>ok</result></actbind>.
        if(method!=null&&!method.equals("")){
	        buf.append(" method=\"" + StringUtils.escapeForXML(method) + "\"");
	        // Once method is set, sn, captcha and devjid are skipped when null, while binduser,
	        // actsign, rv and ts are always appended with no null check.
	        if(sn!=null)
	        	buf.append(" sn=\"" + StringUtils.escapeForXML(sn) + "\"");
	        buf.append(" binduser=\"" + StringUtils.escapeForXML(binduser) + "\"");
	        buf.append(" actsign=\"" + StringUtils.escapeForXML(actsign) + "\"");
	        if(captcha!=null)
	        	buf.append(" captcha=\"" + StringUtils.escapeForXML(captcha) + "\"");	        
	        buf.append(" rv=\"" + StringUtils.escapeForXML(rv) + "\"");
	        buf.append(" ts=\"" + StringUtils.escapeForXML(ts) + "\"");
	        if(devjid!=null)
	        	buf.append(" devjid=\"" + StringUtils.escapeForXML(devjid) + "\"");
        }
        buf.append(">");
        // An empty string is treated like null here, so a result of "" produces no child element.
        if(result!=null&&!result.equals(""))
        	buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
        if(weberror!=null&&!weberror.equals(""))
        	buf.append("<weberror>").append(StringUtils.escapeForXML(weberror)).append("</weberror>");		
        
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	
	/**
	 * Holds no state; each parseExtension call builds a fresh IotActBind.
	 */
	public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }
        
        /**
         * Reads all attributes first, while the parser is still on the actbind start tag, then
         * steps forward until the matching end tag.
         */
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	IotActBind result = new IotActBind();
        	// 获取xml 属性值
    		String method = parser.getAttributeValue("", "method");	
    		// An absent attribute comes back null and is stored as null; toXML later treats a null
    		// sn, captcha or devjid as missing, and a null method as no attributes.
    		String sn = parser.getAttributeValue("", "sn");        	
    		String binduser = parser.getAttributeValue("", "binduser");
    		String actsign = parser.getAttributeValue("", "actsign");
    		String captcha = parser.getAttributeValue("", "captcha");
    		String rv = parser.getAttributeValue("", "rv");
    		String ts = parser.getAttributeValue("", "ts");
    		String devjid = parser.getAttributeValue("", "devjid");
    		
    		result.setMethod(method);
            result.setSn(sn);
            result.setBinduser(binduser);
            result.setActsign(actsign);
            result.setCaptcha(captcha);
            result.setRv(rv);
            result.setTs(ts);
            result.setDevjid(devjid);
            
            boolean done = false;
            while (!done) {
                // Child elements other than result and weberror are passed over. nextText moves
                // the parser onto the child's own end tag, so that tag is never mistaken for the
                // end of actbind.
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                	if(elementName.equals("result")){
                		String temp = parser.nextText();
                		result.setResult(temp);
                	}else if(elementName.equals("weberror")){
                		String temp = parser.nextText();
                		result.setWeberror(temp);
                	}
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Matching is by name only, so the first </actbind> the parser meets ends the
                    // loop.
                    if (parser.getName().equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }

}
