/*
 * Holds the result of an IoT account query: separate growing lists of JIDs, display names, integer
 * append values, source names and serial numbers, plus one error code and one JID. Each add method
 * appends to its own list, and the matching list method returns that same live list, so callers
 * see later additions and can change the list themselves.
 */
package cn.fennenia.iot.system;

import java.util.ArrayList;
import java.util.List;

public class GSIOTAPI {
    /**
     * Starts empty and is never replaced, so a reference taken from jidlist stays valid for the
     * object's lifetime.
     */
    private List<String> jids = new ArrayList<String>();
    private List<String> displaynames = new ArrayList<String>();
    private List<Integer> appends = new ArrayList<Integer>();
    private List<String> srcNames = new ArrayList<String>();
    private List<String> snList = new ArrayList<>();
    private int mError;
    private String mJid;

    public GSIOTAPI() {
    }

    public List<String> jidlist() {
        return jids;
    }

    public void addJid(String jid) {
        jids.add(jid);
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public String getJid() {
        return mJid;
    }

    public void setError(int error) { mError = error; }

    public int getError() { return mError; }

    /**
     * Codes 1 and 2 map to fixed messages; zero and every other code give an empty string, so an
     * empty result means no known error.
     */
    public String getErrorString() {
        String errString = "";
        switch (mError) {
            case 1:
                errString = "参数错误";
                break;
            case 2:
                errString = "用户名密码错误";
                break;
            default:
                break;
        }

        return errString;
    }

    public List<String> displaynamelist() {
        return displaynames;
    }

    public void adddisplayname(String displayname) {
        displaynames.add(displayname);
    }

    public List<Integer> appendlist() {
        return appends;
    }

    public void addappend(Integer append) {
        appends.add(append);
    }

    public List<String> srcNamelist() {
        return srcNames;
    }

    public void addsrcName(String srcName) {
        srcNames.add(srcName);
    }

    public List<String> getSnlist() {
        return snList;
    }

    public void addSn(String sn) {
        snList.add(sn);
    }
}
