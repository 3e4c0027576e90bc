/*
 * Stores a controller record through LitePal and passes it between Android components as a
 * Parcelable. Scalar fields become columns, and the User reference and the ten lists are
 * associations keyed by user_id or controller_id columns. getUser loads the owning user on first
 * call and caches it. Every list getter runs its query again on each call and replaces its field,
 * so a value set through a setter lasts only until the next get. The parcel carries the scalar
 * fields, cfg and the cached user but none of the lists, and CREATOR must read in exactly the
 * order writeToParcel writes.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Controller extends DataSupport implements Parcelable {
    /**
     * Rebuilds a Controller from a Parcel. It is nested in the class, so it can assign the private
     * fields directly.
     */
    public static final Parcelable.Creator<Controller> CREATOR = new Parcelable.Creator<Controller>() {

        @Override
        public Controller[] newArray(int size) {
            return new Controller[size];
        }

        @Override
        public Controller createFromParcel(Parcel source) {
            // The lists are not in the parcel, so they stay the empty ArrayLists from the field
            // initializers; every other field is overwritten by the reads below.
            Controller controller = new Controller();
            // The layout is one int, four strings, twelve ints, cfg, then user; swapping any two
            // reads shifts every later value into the wrong field.
            controller.id = source.readInt();
            controller.jid = source.readString();
            controller.displayname = source.readString();
            controller.srcName = source.readString();
            controller.serialNumber = source.readString();
            controller.sortNum = source.readInt();
            controller.enable = source.readInt();
            controller.newmessage = source.readInt();
            controller.version = source.readInt();
            controller.effective = source.readInt();
            controller.lastcontroller = source.readInt();
            controller.append = source.readInt();
            controller.wm_updated = source.readInt();
            controller.wm_family = source.readInt();
            controller.wm_disclaimer = source.readInt();
            controller.ctl_type = source.readInt();
            controller.blacklist = source.readInt();
            controller.cfg = source.readString();

            // The User class loader lets the parcel recreate the nested User; a null written by
            // writeParcelable comes back as null.
            controller.user = source.readParcelable(User.class.getClassLoader());
            return controller;
        }
    };
    /**
     * Row id; every association query below filters on this value, so before the object is saved
     * those lookups run with 0.
     */
    private int id;
    private String jid;
    private String displayname;
    private String srcName;
    private String serialNumber;
    private int sortNum;
    private int enable;
    private int newmessage;
    private int version;
    /**
     * Defaults to 1 on a new object, while sortNum, enable, newmessage and version start at 0.
     */
    private int effective = 1;
    /**
     * Filled lazily by getUser from the user_id column while it is null.
     */
    private User user;

    private int lastcontroller = 0;
    /**
     * Starts at -1, which is neither listed state, so a controller whose state was never set can
     * be told apart.
     */
    private int append = -1;// 0：不展开；1：展开
    private int wm_updated = 0;// 防盗保护更新标志 1，更新；0，未更新
    private int wm_family = 1;// 防盗保护成员标志
    private int wm_disclaimer = 0;// 防盗保护 0 未读；1 已读
    private int ctl_type = 1;// 控制类型 GSM 0 WIFI 1 3G 2 TCP 3
    private int blacklist = 0;
    /**
     * Defaults to an empty string rather than null.
     */
    private String cfg = "";
    /**
     * These lists are filled only by their getters and are never written to a parcel.
     */
    private List<Device> devices = new ArrayList<>();
    private List<Command> commands = new ArrayList<>();
    private List<Scene> scenes = new ArrayList<>();
    private List<SecurityMessages> messages = new ArrayList<>();
    private List<Address> addresses = new ArrayList<>();
    private List<Menber> menbers = new ArrayList<>();
    private List<CameraCommand> cameraCommands = new ArrayList<>();
    private List<SystemCommand> systemCommands = new ArrayList<>();
    private List<ControllerFun> funs = new ArrayList<>();
    private List<ReportFormInfo> reportFormInfos = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setSrcName(String srcName) {
        this.srcName = srcName;
    }

    public String getSrcName() {
        return this.srcName;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getNewmessage() {
        return newmessage;
    }

    public void setNewmessage(int newmessage) {
        this.newmessage = newmessage;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getLastcontroller() {
        return lastcontroller;
    }

    public void setLastcontroller(int lastcontroller) {
        this.lastcontroller = lastcontroller;
    }

    public int getAppend() {
        return append;
    }

    public void setAppend(int append) {
        this.append = append;
    }

    public int getWm_updated() {
        return wm_updated;
    }

    public void setWm_updated(int wm_updated) {
        this.wm_updated = wm_updated;
    }

    public int getWm_family() {
        return wm_family;
    }

    public void setWm_family(int wm_family) {
        this.wm_family = wm_family;
    }

    public int getWm_disclaimer() {
        return wm_disclaimer;
    }

    public void setWm_disclaimer(int wm_disclaimer) {
        this.wm_disclaimer = wm_disclaimer;
    }

    public int getCtl_type() {
        return ctl_type;
    }

    public void setCtl_type(int ctl_type) {
        this.ctl_type = ctl_type;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public String getCfg() {
        return cfg;
    }

    public void setCfg(String cfg) {
        this.cfg = cfg;
    }

    /**
     * Reads user_id from this controller's row, then fetches that User. If no row matches or the
     * key is 0, user stays null and is not cached, so the next call queries again.
     */
    public User getUser() {
        if (user == null) {
            int user_id = 0;
            // Raw SQL is used because the foreign key column is kept by LitePal in the table, not
            // in any field of this object.
            Cursor cursor = DataSupport.findBySQL("select user_id from controller where id='" + id + "'");
            // On an empty result moveToFirst returns false and the count check skips the read,
            // leaving user_id at 0.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("user_id");
                // Walks every matching row; if several matched, the last row's user_id is kept.
                do {
                    user_id = cursor.getInt(index);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (user_id != 0) {
                user = DataSupport.find(User.class, user_id);
            }
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Queries again on each call and replaces the field, discarding anything passed to setDevices;
     * with id 12 the filter is controller_id = '12'.
     */
    public List<Device> getDevices() {
        devices = DataSupport.where("controller_id = ?", String.valueOf(id)).find(Device.class);
        return devices;
    }

    /**
     * Changes only the in-memory list; the next getDevices call overwrites it from the database.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Same fresh query on each call as getDevices, here for commands; the other list getters below
     * follow the same pattern.
     */
    public List<Command> getCommands() {
        commands = DataSupport.where("controller_id = ?", String.valueOf(id)).find(Command.class);
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public List<Scene> getScenes() {
        scenes = DataSupport.where("controller_id = ?", String.valueOf(id)).find(Scene.class);
        return scenes;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public List<SecurityMessages> getMessages() {
        messages = DataSupport.where("controller_id = ?", String.valueOf(id)).find(SecurityMessages.class);
        return messages;
    }

    public void setMessages(List<SecurityMessages> messages) {
        this.messages = messages;
    }

    public List<Address> getAddresses() {
        addresses = DataSupport.where("controller_id = ?", String.valueOf(id)).find(Address.class);
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Menber> getMenbers() {
        menbers = DataSupport.where("controller_id = ?", String.valueOf(id)).find(Menber.class);
        return menbers;
    }

    public void setMenbers(List<Menber> menbers) {
        this.menbers = menbers;
    }

    public List<CameraCommand> getCameraCommands() {
        cameraCommands = DataSupport.where("controller_id = ?", String.valueOf(id)).find(CameraCommand.class);
        return cameraCommands;
    }

    public void setCameraCommands(List<CameraCommand> cameraCommands) {
        this.cameraCommands = cameraCommands;
    }

    public List<SystemCommand> getSystemCommands() {
        systemCommands = DataSupport.where("controller_id = ?", String.valueOf(id)).find(SystemCommand.class);
        return systemCommands;
    }

    public void setSystemCommands(List<SystemCommand> systemCommands) {
        this.systemCommands = systemCommands;
    }

    public List<ControllerFun> getFuns() {
        funs = DataSupport.where("controller_id = ?", String.valueOf(id)).find(ControllerFun.class);
        return funs;
    }

    public void setFuns(List<ControllerFun> funs) {
        this.funs = funs;
    }

    /**
     * Also requeried on each call, so a list set through setReportFormInfos is replaced here.
     */
    public List<ReportFormInfo> getReportFormInfos() {
        reportFormInfos = DataSupport.where("controller_id = ?", String.valueOf(id)).find(ReportFormInfo.class);
        return reportFormInfos;
    }

    public void setReportFormInfos(List<ReportFormInfo> reportFormInfos) {
        this.reportFormInfos = reportFormInfos;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means adding a write here and a read at the same position in CREATOR.
        dest.writeInt(id);
        dest.writeString(jid);
        dest.writeString(displayname);
        dest.writeString(srcName);
        dest.writeString(serialNumber);
        dest.writeInt(sortNum);
        dest.writeInt(enable);
        dest.writeInt(newmessage);
        dest.writeInt(version);
        dest.writeInt(effective);
        dest.writeInt(lastcontroller);
        dest.writeInt(append);
        dest.writeInt(wm_updated);
        dest.writeInt(wm_family);
        dest.writeInt(wm_disclaimer);
        dest.writeInt(ctl_type);
        dest.writeInt(blacklist);
        dest.writeString(cfg);
        // Writes the cached field, not getUser(), so an owner that was never loaded is sent as
        // null.
        dest.writeParcelable(user, flags);
    }
}
