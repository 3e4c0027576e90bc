/*
 * Models an applyowner packet extension. It holds request attributes (method, devjid, requser,
 * reqsign, rv, ts) and optional result and weberror children, renders them to XML in toXML and
 * flattens them into a Parcel in writeToParcel. Its Provider does not return an IotApplyOwner. It
 * fills an IotActBind, storing devjid in sn, requser in binduser and reqsign in actsign, and stops
 * at the applyowner end tag. Code that receives the parsed extension must therefore read it
 * through IotActBind's getters.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IotApplyOwner implements Parcelable,PacketExtension{

	public final static String ELEMENT_NAME = "applyowner";
	
	private String method;
    private String devjid;
    private String requser;//请求用户
    private String reqsign;
    private String rv;
    private String ts;
	
	private String result;
	private String weberror;
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getDevjid() {
		return devjid;
	}
	public void setDevjid(String devjid) {
		this.devjid = devjid;
	}
	public String getRequser() {
		return requser;
	}
	public void setRequser(String requser) {
		this.requser = requser;
	}
	public String getReqsign() {
		return reqsign;
	}
	public void setReqsign(String reqsign) {
		this.reqsign = reqsign;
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
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these eight writes defines the Parcel layout, and any reader must consume
		// the strings in the same order.
		dest.writeString(method);
        dest.writeString(devjid);
        dest.writeString(requser);
        dest.writeString(reqsign);
        dest.writeString(rv);
        dest.writeString(ts);
        dest.writeString(result);
        dest.writeString(weberror);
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
        // As in the bind request, attributes appear only when method is non-empty. Once it is, the
        // other five attributes are appended with no null check.
        if(method!=null&&!method.equals("")){
	        buf.append(" method=\"" + StringUtils.escapeForXML(method) + "\"");
	        buf.append(" devjid=\"" + StringUtils.escapeForXML(devjid) + "\"");
	        buf.append(" requser=\"" + StringUtils.escapeForXML(requser) + "\"");
	        buf.append(" reqsign=\"" + StringUtils.escapeForXML(reqsign) + "\"");	           
	        buf.append(" rv=\"" + StringUtils.escapeForXML(rv) + "\"");
	        buf.append(" ts=\"" + StringUtils.escapeForXML(ts) + "\"");
        }
        buf.append(">");
        // An empty result or weberror produces no child element.
        if(result!=null&&!result.equals(""))
        	buf.append("<result>").append(StringUtils.escapeForXML(result)).append("</result>");
        if(weberror!=null&&!weberror.equals(""))
        	buf.append("<weberror>").append(StringUtils.escapeForXML(weberror)).append("</weberror>");		
        
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }
        
        /**
         * Reads the attributes on the applyowner start tag into an IotActBind, then scans the
         * children for result and weberror until the applyowner end tag.
         */
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        	IotActBind result = new IotActBind();
        	// 获取xml 属性值
    		String method = parser.getAttributeValue("", "method");	
    		// The local names follow IotActBind's setters. The devjid attribute lands in sn,
    		// requser in binduser and reqsign in actsign, so getDevjid on the returned object
    		// stays null.
    		String sn = parser.getAttributeValue("", "devjid");        	
    		String binduser = parser.getAttributeValue("", "requser");
    		String actsign = parser.getAttributeValue("", "reqsign");    		
    		String rv = parser.getAttributeValue("", "rv");
    		String ts = parser.getAttributeValue("", "ts");
    		
    		
    		result.setMethod(method);
            result.setSn(sn);
            result.setBinduser(binduser);
            result.setActsign(actsign);
            result.setRv(rv);
            result.setTs(ts);
            
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                String elementName = parser.getName();
                // nextText leaves the parser on the child's end tag, so that tag never reaches the
                // end-tag check below.
                if (eventType == XmlPullParser.START_TAG) {
                	if(elementName.equals("result")){
                		String temp = parser.nextText();
                		result.setResult(temp);
                	}else if(elementName.equals("weberror")){
                		String temp = parser.nextText();
                		result.setWeberror(temp);
                	}
                } else if (eventType == XmlPullParser.END_TAG) {
                    // 结果对象为 IotActBind，结束节点需按 applyowner 判断
                    if (parser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return result;
        }
	}
}
