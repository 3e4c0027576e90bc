/*
 * Models a preset-configuration exchange as an XMPP packet extension that is also an Android
 * Parcelable. toXML writes a precfg element with optional cmd and count attributes. Inside it come
 * an optional empty begin element carrying did, dtp and aid, an optional result element holding
 * the code, and an optional objlist produced by IotPreCfgObjectList. The Provider reads the same
 * shape and hands objlist to that class's provider. The parcel holds only the six scalar fields,
 * so an object list set on the sender is not present after createFromParcel.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotPreCfg implements PacketExtension,Parcelable {

    public static final String ELEMENT_NAME = "precfg";
    
    public static final Parcelable.Creator<IotPreCfg> CREATOR = new Parcelable.Creator<IotPreCfg>() {
        public IotPreCfg createFromParcel(Parcel source) {
              IotPreCfg ret = new IotPreCfg();
              ret.setCmd(source.readString());
              ret.setCount(source.readInt());
              ret.setDid(source.readString());
              ret.setDtp(source.readString());
              ret.setAid(source.readString());
              ret.setCode(source.readString());
              return ret;
        }

        public IotPreCfg[] newArray(int size) {
            return new IotPreCfg[size];
        }
    };
    
	
	private String cmd;
	/**
	 * -1 stands for "no count". toXML leaves the count attribute out, and the parser replaces the
	 * value only when the attribute is present and not empty.
	 */
	private int count = -1;
	private String dtp; 
	private String did ;
	private String aid ;
	private String code;

	private IotPreCfgObjectList objectList;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}


	public String getDtp() {
		return dtp;
	}

	public void setDtp(String dtp) {
		this.dtp = dtp;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public IotPreCfgObjectList getObjectList() {
		return objectList;
	}

	public void setObjectList(IotPreCfgObjectList objectList) {
		this.objectList = objectList;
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
		if (cmd!=null){
			buf.append(" cmd=\"");
			buf.append(cmd).append("\"");
		}
		if (count!=-1) {
			buf.append(" count=\"");
			buf.append(count).append("\"");
		}
		buf.append(">");
		// The begin element appears when at least one of its three values is set, and it carries
		// only the ones that are. For example, did "7" alone gives <begin did ="7"/>.
		if (did!=null || dtp!=null || aid!=null){		
			buf.append("<begin");
			if (did!=null) buf.append(" did =\"").append(did).append("\"");
			if (dtp!=null) buf.append(" dtp =\"").append(dtp).append("\"");
			if (aid!=null) buf.append(" aid =\"").append(aid).append("\"");
			buf.append("/>");
		}	
		// An empty code is treated like a missing one, so no empty result element is written.
		if (code!=null && !code.equals("")){
			buf.append("<result>");
			buf.append(code);
			buf.append("</result>");
		}
		if (objectList!=null){
			buf.append(objectList.toXML());
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
	
    public static class Provider implements PacketExtensionProvider {
        public Provider() {
            super();
        }

        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
        	
        	PacketExtensionProvider iotPreCfgObjectListProvider = new IotPreCfgObjectList.Provider();
        	IotPreCfg result = new IotPreCfg();
        	// Attributes are read before the first next() call, so the parser must be on the
        	// precfg start tag when this runs. A count that is not a number makes parseInt throw
        	// out of this method.
        	String cmd = parser.getAttributeValue("","cmd");
        	String count = parser.getAttributeValue("","count");
        	if(count!=null && !count.equals("")) {
        		result.setCount(Integer.parseInt(count));
        	}
        	result.setCmd(cmd);
        	boolean done = false; 
            while (!done) {
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {   
              		// begin is self-closing, so only its attributes are read, and the loop later
              		// passes over its end tag. Missing attributes set the matching fields to null.
              		if (tag.equals("begin")){
              			String did = parser.getAttributeValue("","did");
              			result.setDid(did);
              			String dtp = parser.getAttributeValue("","dtp");
              			result.setDtp(dtp);
              			String aid = parser.getAttributeValue("","aid");
              			result.setAid(aid);	
              		}			
					else if (tag.equals("result")){
						String retcode = parser.nextText();	
						result.setCode(retcode);
					}
					else if (tag.equals("objlist")){
						IotPreCfgObjectList objectList = (IotPreCfgObjectList)iotPreCfgObjectListProvider.parseExtension(parser);
						result.setObjectList(objectList);
					}		
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (tag.equals(result.getElementName())) {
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
		// The order must match createFromParcel: cmd, count, did, dtp, aid, code.
		dest.writeString(cmd);
		dest.writeInt(count);
		dest.writeString(did);
		dest.writeString(dtp);
		dest.writeString(aid);
		dest.writeString(code);
	}
}
