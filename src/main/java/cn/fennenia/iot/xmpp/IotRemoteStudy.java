/*
 * Models one "remotestudy" XMPP packet extension that carries a single command and its parameters,
 * and converts it to XML and back. toXML writes the root tag with a cmd attribute, an optional
 * result, and one child element picked by cmd. It then appends any sync, data-item and
 * report_isexist children. Provider rebuilds an object by walking parser events until the closing
 * remotestudy tag. The Parcelable side stores only the toXML string and parses it back through a
 * new Provider, so both directions rely on the same default values as "absent" markers.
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

/**
 * 远程控制配置
 */
public class IotRemoteStudy implements PacketExtension, Parcelable {
	
	/**
	 * Used both as the root tag name in toXML and, through getElementName, as the end-tag name
	 * that stops the Provider loop.
	 */
	public final static String ELEMENT_NAME = "remotestudy";
	/**
	 * Picks the child element toXML writes; it must be non-null before toXML, which calls
	 * cmd.equals directly.
	 */
	private String cmd;

    //<result>text</result>
    private String result;

    //state's param
    private int mod;
    /**
     * Written in every init state element even at its default 0, unlike freq.
     */
    private int sigtype = 0;
    /**
     * -99 marks "no frequency": toXML leaves the freq attribute out, and the parser keeps -99 when
     * the attribute is missing or empty.
     */
    private int freq = -99;
    private int passisexist = 0;

    //<complete/>'s param
    private int itemid = -1;
    /**
     * dtp and did are written for complete, adddev, addchild and modifychild, even when they are
     * zero.
     */
    private int dtp;
    private int did;
    /**
     * atp and aid are always written for complete, but for addchild and modifychild only when
     * non-zero.
     */
    private int atp;
    private int aid;
    private String dnm;
    private String anm;
    //<test/>'s param, also uses itemid
    private int sc = 0;
    /**
     * -1 marks "no average"; toXML omits avg at -1, as it does itemid at -1 and sc at 0.
     */
    private int avg = -1;
    // <adddev>'s param
    private String addType;
    /**
     * A value of 0 is never written, so after a round trip 0 and an absent extype look the same.
     */
    private int extype = 0;
    // <addchild><modifychild>params
    private String sigfrom;
    /**
     * sigfrom and sigparam are written only for addchild and modifychild, and only when non-empty.
     */
    private String sigparam;
    
    //<report_isexist/>'s param
    private String isexistname;
    //<state/>'s state attribute
    private String state;

    //<report_dataitem>
    private IotReportDataitem dataitem;
    //<state/>'s count attribute
    private String count;

    //<sync><sync>
    private IotSync sync;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getMod() {
        return mod;
    }

    public void setMod(int mod) {
        this.mod = mod;
    }

    public int getSigtype() {
        return sigtype;
    }

    public void setSigtype(int sigtype) {
        this.sigtype = sigtype;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getPassisexist() {
        return passisexist;
    }

    public void setPassisexist(int passisexist) {
        this.passisexist = passisexist;
    }

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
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

    public String getDnm() {
        return dnm;
    }

    public void setDnm(String dnm) {
        this.dnm = dnm;
    }

    public String getAnm() {
        return anm;
    }

    public void setAnm(String anm) {
        this.anm = anm;
    }

    public int getSc() {
        return sc;
    }

    public void setSc(int sc) {
        this.sc = sc;
    }

    public int getAvg() {
        return avg;
    }

    public void setAvg(int avg) {
        this.avg = avg;
    }

    public String getIsexistname() {
        return isexistname;
    }

    public void setIsexistname(String isexistname) {
        this.isexistname = isexistname;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getExtype() {
		return extype;
	}

	public void setExtype(int extype) {
		this.extype = extype;
	}

	public String getAddType() {
		return addType;
	}

	public void setAddType(String addType) {
		this.addType = addType;
	}

	public String getSigfrom() {
		return sigfrom;
	}

	public void setSigfrom(String sigfrom) {
		this.sigfrom = sigfrom;
	}

	public String getSigparam() {
		return sigparam;
	}

	public void setSigparam(String sigparam) {
		this.sigparam = sigparam;
	}

	public IotReportDataitem getDataitem() {
        return dataitem;
    }

    public void setDataitem(IotReportDataitem dataitem) {
        this.dataitem = dataitem;
    }

    public IotSync getSync() {
        return sync;
    }

    public void setSync(IotSync sync) {
        this.sync = sync;
    }

    public IotRemoteStudy() {

    }

    @Override
    public String getElementName() {
        // Because getNamespace returns null, toXML writes no xmlns attribute on the root tag.
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String toXML() {
        // Worked example: cmd "test", itemid 3, sc 0, avg -1, and no result, sync, dataitem or
        // isexistname gives <remotestudy cmd="test"><test itemid="3"/></remotestudy>.
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" cmd=\"" + StringUtils.escapeForXML(cmd) + "\"");
        buf.append(">");
        // An empty result is dropped as well as a null one, so parsing the output gives null
        // rather than "".
        if (result != null && !result.equals("")) {
            buf.append("<result>");
            buf.append(StringUtils.escapeForXML(result));
            buf.append("</result>");
        }

        // This check stands apart from the else-if chain below, but cmd holds one value, so at
        // most one command element is written. For example, init with mod 1 and freq -99 yields
        // <state mod="1" sigtype="0" passisexist="0"/>.
        if (cmd.equals("init")) {
            buf.append("<state");
            buf.append(" mod=\"" + mod + "\"");
            buf.append(" sigtype=\"" + sigtype + "\"");
            buf.append(" passisexist=\"" + passisexist + "\"");
            if (freq != -99) {
                buf.append(" freq=\"" + freq + "\"");
            }
            buf.append("/>");
        }

        // A cmd that matches none of these branches still produces the root element and the
        // trailing optional children.
        if (cmd.equals("complete")) {
            buf.append("<complete");
            if (itemid != -1) {
                buf.append(" itemid=\"" + itemid + "\"");
            }
            buf.append(" dtp=\"" + dtp + "\"");
            buf.append(" did=\"" + did + "\"");
            buf.append(" atp=\"" + atp + "\"");
            buf.append(" aid=\"" + aid + "\"");
            if (dnm != null) {
                buf.append(" dnm=\"" + StringUtils.escapeForXML(dnm) + "\"");
            }
            if (anm != null) {
                buf.append(" anm=\"" + StringUtils.escapeForXML(anm) + "\"");
            }
            if (sc != 0) {
                buf.append(" sc=\"" + sc + "\"");
            }
            if (avg != -1) {
                buf.append(" avg=\"" + avg + "\"");
            }
            buf.append("/>");
        } else if (cmd.equals("test")) {
            buf.append("<test");
            if (itemid != -1) {
                buf.append(" itemid=\"" + itemid + "\"");
            }
            if (sc != 0) {
                buf.append(" sc=\"" + sc + "\"");
            }
            if (avg != -1) {
                buf.append(" avg=\"" + avg + "\"");
            }
            buf.append("/>");
        } else if (cmd.equals("adddev")) {
            buf.append("<adddev");
            if (addType!=null&&!addType.equals("")) {
				buf.append(" addtype=\"" + StringUtils.escapeForXML(addType) + "\"");
			}
            buf.append(" dtp=\"" + dtp + "\"");
            buf.append(" did=\"" + did + "\"");
            if (extype != 0) {
				buf.append(" extype=\"" + extype + "\"");
			}
            if (dnm != null) {
				buf.append(" dnm=\"" + StringUtils.escapeForXML(dnm) + "\"");
			}
			buf.append("/>");
		}else if (cmd.equals("addchild")||cmd.equals("modifychild")) {
            // The tag name is cmd itself, so addchild and modifychild share the same attribute
            // layout.
            buf.append("<"+cmd);
			if (addType!=null&&!addType.equals("")) {
				buf.append(" addtype=\"" + StringUtils.escapeForXML(addType) + "\"");
			}
			if (sigfrom != null && !sigfrom.equals("")) {
				buf.append(" sigfrom=\"" + StringUtils.escapeForXML(sigfrom) + "\"");
			}
			if (sigparam!=null&&!sigparam.equals("")) {
				buf.append(" sigparam=\"" + StringUtils.escapeForXML(sigparam) + "\"");
			}
			buf.append(" dtp=\"" + dtp + "\"");
			buf.append(" did=\"" + did + "\"");
			if (atp!=0) {
				buf.append(" atp=\"" + atp + "\"");
			}
			if (aid!=0) {
				buf.append(" aid=\"" + aid + "\"");
			}
			if (extype != 0) {
				buf.append(" extype=\"" + extype + "\"");
			}
			if (dnm != null) {
				buf.append(" dnm=\"" + StringUtils.escapeForXML(dnm) + "\"");
			}
			// dnm and anm are each written only when non-null.
			if (anm != null) {
				buf.append(" anm=\"" + StringUtils.escapeForXML(anm) + "\"");
			}
			buf.append("/>");
		}

        // The nested sync and data-item elements come from their own toXML and are appended
        // whatever the cmd is.
        if (sync != null) {
            buf.append(sync.toXML());
        }
        if (dataitem != null) {
            buf.append(dataitem.toXML());
        }
        // report_isexist is written only when isexistname is non-empty, and then as an empty
        // element.
        if (isexistname != null && !isexistname.equals("")) {
            buf.append("<report_isexist");
            buf.append(" isexistname=\"" + StringUtils.escapeForXML(isexistname) + "\"");
            buf.append("/>");
        }
        // The closing tag uses getElementName, which returns ELEMENT_NAME, so it always matches
        // the opening tag.
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored and the whole object travels as XML. Fields that toXML
        // does not write for the current cmd, such as state, count, or dtp on a test object, are
        // therefore lost on the far side.
        parcel.writeString(toXML());
    }

    public static final Creator<IotRemoteStudy> CREATOR = new Creator<IotRemoteStudy>() {
        @Override
        public IotRemoteStudy createFromParcel(Parcel source) {
            // A fresh Provider and pull parser are made for each call, so no parsing state is
            // shared between parcels.
            PacketExtensionProvider remoteStudyProvider = new Provider();
            String xml = source.readString();
            XmlPullParser parser = Xml.newPullParser();
            IotRemoteStudy remoteStudy = null;
            try {
                parser.setInput(new StringReader(xml));
                // The first next() moves from the start of the document to the first event. Only a
                // start tag is handed to the provider; the tag's name is not checked.
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    // The provider reads cmd from this current start tag, so the parser must stay
                    // on it when the call is made.
                    remoteStudy = (IotRemoteStudy) remoteStudyProvider.parseExtension(parser);
                }
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null when the first event is not a start tag, and also when parsing throws,
            // because the exception is only printed.
            return remoteStudy;
        }

        @Override
        public IotRemoteStudy[] newArray(int size) {
            // Required by the Creator contract; the new array's slots start null.
            return new IotRemoteStudy[size];
        }
    };

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The helper providers are created once per call and reused for every nested sync or
            // report_dataitem element found in this extension.
            PacketExtensionProvider dataItemProvide = new IotReportDataitem.Provider();
            PacketExtensionProvider syncProvide = new IotSync.Provider();
            IotRemoteStudy result = new IotRemoteStudy();
            // The parser must be on the remotestudy start tag, because cmd is read from the
            // current event's attributes before the loop moves on.
            String cmd = parser.getAttributeValue("", "cmd");
            result.setCmd(cmd);

            boolean done = false;
            while (!done) {
                // getName is read for every event, but it is only used in the START_TAG and
                // END_TAG branches, where the tag name is non-null.
                int eventType = parser.next();
                String elementName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (elementName.equals("result")) {
                        // nextText reads the text and moves to the result end tag. That end tag
                        // fails the name test below, so the loop goes on.
                        result.setResult(parser.nextText());
                    } else if (elementName.equals("report_dataitem")) {
                        // The parser is still on the report_dataitem start tag when it is handed
                        // to IotReportDataitem's provider, which reads the nested content.
                        IotReportDataitem reportDataitem = (IotReportDataitem) dataItemProvide.parseExtension(parser);
                        result.setDataitem(reportDataitem);
                    } else if (elementName.equals("sync")) {
                        IotSync sync = (IotSync) syncProvide.parseExtension(parser);
                        result.setSync(sync);
                    } else if (elementName.equals("state")) {
                        // state and count are read only here; toXML never writes them, so they
                        // come only from incoming XML.
                        String state = parser.getAttributeValue("", "state");
                        String count = parser.getAttributeValue("", "count");
                        String mod = parser.getAttributeValue("", "mod");

                        String sigtype = parser.getAttributeValue("", "sigtype");
                        String freq = parser.getAttributeValue("", "freq");
                        String passisexist = parser.getAttributeValue("", "passisexist");

                        result.setState(state);
                        result.setCount(count);
                        // Unlike the other state attributes, mod has no null check, so a state
                        // element without mod makes Integer.valueOf throw NumberFormatException.
                        result.setMod(Integer.valueOf(mod));
                        if (sigtype != null && !sigtype.equals("")) {
                            result.setSigtype(Integer.valueOf(sigtype));
                        }
                        if (freq != null && !freq.equals("")) {
                            result.setFreq(Integer.valueOf(freq));
                        }
                        if (passisexist != null && !passisexist.equals("")) {
                            result.setPassisexist(Integer.valueOf(passisexist));
                        }
                    } else if (elementName.equals("complete")) {
                        // Empty or missing itemid, sc and avg keep their defaults (-1, 0, -1),
                        // matching the markers toXML uses to omit them.
                        String itemid = parser.getAttributeValue("", "itemid");
                        String dtp = parser.getAttributeValue("", "dtp");
                        String did = parser.getAttributeValue("", "did");
                        String atp = parser.getAttributeValue("", "atp");
                        String aid = parser.getAttributeValue("", "aid");
                        String dnm = parser.getAttributeValue("", "dnm");
                        String anm = parser.getAttributeValue("", "anm");
                        String sc = parser.getAttributeValue("", "sc");
                        String avg = parser.getAttributeValue("", "avg");
                        if (itemid != null && !itemid.equals("")) {
                            result.setItemid(Integer.valueOf(itemid));
                        }
                        // dtp, atp, did and aid are required in complete: a missing one passes
                        // null to Integer.valueOf, which throws and ends parsing.
                        result.setDtp(Integer.valueOf(dtp));
                        result.setAtp(Integer.valueOf(atp));
                        result.setDid(Integer.valueOf(did));
                        result.setAid(Integer.valueOf(aid));
                        result.setDnm(dnm);
                        result.setAnm(anm);
                        if (sc!=null&&!sc.equals("")) {
							result.setSc(Integer.valueOf(sc));
						}
						if (avg!=null&&!avg.equals("")) {
							result.setAvg(Integer.valueOf(avg));
						}
                    } else if (elementName.equals("test")) {
                        // Test reuses the itemid, sc and avg fields and sentinels of complete, so
                        // a later test element in the same stream overwrites them.
                        String itemid = parser.getAttributeValue("", "itemid");
                        String sc = parser.getAttributeValue("", "sc");
                        String avg = parser.getAttributeValue("", "avg");
                        if (itemid != null && !itemid.equals("")) {
                            result.setItemid(Integer.valueOf(itemid));
                        }
                        if (sc != null && !sc.equals("")) {
                            result.setSc(Integer.valueOf(sc));
                        }
                        if (avg != null && !avg.equals("")) {
                            result.setAvg(Integer.valueOf(avg));
                        }
                    } else if (elementName.equals("report_isexist")) {
                        // A missing attribute stores null, which toXML treats the same as empty
                        // and skips.
                        String isexistname = parser.getAttributeValue("", "isexistname");
                        result.setIsexistname(isexistname);
                    } else if (elementName.equals("adddev")) {
                    	String addtype = parser.getAttributeValue("", "addtype");
                    	String dtp = parser.getAttributeValue("", "dtp");
                        String did = parser.getAttributeValue("", "did");
                        String dnm = parser.getAttributeValue("", "dnm");
                        String extype = parser.getAttributeValue("", "extype");

                        result.setAddType(addtype);
                        // dtp and did are required for adddev, as in complete.
                        result.setDtp(Integer.valueOf(dtp));
                        result.setDid(Integer.valueOf(did));
                        // extype is only null-checked, so an empty attribute makes Integer.valueOf
                        // throw NumberFormatException.
                        if (extype != null) {
                            result.setExtype(Integer.valueOf(extype));
                        }
                        result.setDnm(dnm);
					} else if (elementName.equals("addchild")||elementName.equals("modifychild")) {
						String addtype = parser.getAttributeValue("", "addtype");
	                    String dtp = parser.getAttributeValue("", "dtp");
	                    String did = parser.getAttributeValue("", "did");
	                    String dnm = parser.getAttributeValue("", "dnm");
	                    String atp = parser.getAttributeValue("", "atp");
	                    String aid = parser.getAttributeValue("", "aid");
	                    String anm = parser.getAttributeValue("", "anm");
	                    String extype = parser.getAttributeValue("", "extype");
	                    String sigfrom=parser.getAttributeValue("", "sigfrom");
	                    String sigparam=parser.getAttributeValue("", "sigparam");

	                    result.setAddType(addtype);
	                    result.setDtp(Integer.valueOf(dtp));
	                    result.setDid(Integer.valueOf(did));
	                    // aid and atp are optional here and keep 0 when missing; 0 is also the
	                    // value toXML skips for these commands.
	                    if (aid!=null) {
							result.setAid(Integer.valueOf(aid));
						}
	                    if (atp!=null) {
	                    	result.setAtp(Integer.valueOf(atp));
						}
	                    if (extype != null) {
	                        result.setExtype(Integer.valueOf(extype));
	                    }
	                    result.setDnm(dnm);
	                    result.setAnm(anm);
	                    // sigfrom and sigparam are stored as read, null included, and toXML writes
	                    // them only when non-empty.
	                    result.setSigfrom(sigfrom);
	                    result.setSigparam(sigparam);
					}
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the end tag named remotestudy stops the loop. End tags of nested
                    // elements such as state or complete fall through and parsing continues.
                    if (elementName.equals(result.getElementName())) {
                        done = true;
                    }
                }
            }
            // The returned object is left on the closing remotestudy tag, so a caller's parser
            // resumes after this extension.
            return result;
        }
    }
}
