/*
 * LitePal-persisted record of a user name, jid, display name, two server host names, screen sizes,
 * status bar height and the last message jid. Extending DataSupport gives it save and query
 * methods. Each field is plain state behind a getter and setter with no checks or side effects.
 * Values change only when a setter runs, and reach the database only when the record is saved.
 */
package cn.fennenia.iot.model;

import org.litepal.crud.DataSupport;

public class AppInfo extends DataSupport {
    /**
     * LitePal treats a field named id as the primary key and fills it on save; it is 0 before
     * that.
     */
    private  int id;
    /**
     * String fields start empty rather than null on a new object, though a setter can still store
     * null.
     */
    private  String username="";
    private  String jid="";
    /**
     * Host names keep these fixed defaults until setServer or setTalkserver replaces them.
     */
    private  String server="media.example";
    private  String talkserver="talk.example";//服务器地址
    private  String displayname="";//用户昵称
    /**
     * All size fields default to 0, and nothing in this class measures them.
     */
    private  int phonew=0;
    private  int lan_phoneh=0;
    private  int lan_phonew=0;
    private  int phoneh=0;
    private  int statusBarHeight=0;
    private String lastMsgJid ="";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getTalkserver() {
        return talkserver;
    }

    public void setTalkserver(String talkserver) {
        this.talkserver = talkserver;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getPhonew() {
        return phonew;
    }

    public void setPhonew(int phonew) {
        this.phonew = phonew;
    }

    public int getLan_phoneh() {
        return lan_phoneh;
    }

    public void setLan_phoneh(int lan_phoneh) {
        this.lan_phoneh = lan_phoneh;
    }

    public int getLan_phonew() {
        return lan_phonew;
    }

    public void setLan_phonew(int lan_phonew) {
        this.lan_phonew = lan_phonew;
    }

    public int getPhoneh() {
        return phoneh;
    }

    public void setPhoneh(int phoneh) {
        this.phoneh = phoneh;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public String getLastMsgJid() {
        return lastMsgJid;
    }

    public void setLastMsgJid(String lastMsgJid) {
        this.lastMsgJid = lastMsgJid;
    }
}
