/*
 * Stores a device record through LitePal and parcels its scalar columns. The owning Controller is
 * loaded lazily from the controller_id column and cached once found. Units, pinyins and relations
 * are queried again by device_id on every get, and only units are sorted, by sortnum. checked and
 * isnew live only in memory, because LitePal ignores them and the parcel omits them, just as it
 * omits the controller and the lists.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Device extends DataSupport implements Parcelable {
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }

        @Override
        public Device createFromParcel(Parcel source) {
            // controller, checked and isnew keep their defaults (null, false, false) on the
            // rebuilt object, so getController will query again.
            Device device = new Device();
            // Reads follow the write order exactly: id, devid, name, type, readtype, enable,
            // Rs485_id, Sensor_useable, effective, sortNum, getunitinfo, lastctl, defaultDevice.
            device.id = source.readInt();
            device.devid = source.readInt();
            device.name = source.readString();
            device.type = source.readInt();
            device.readtype = source.readInt();
            device.enable = source.readInt();
            device.Rs485_id = source.readString();
            device.Sensor_useable = source.readInt();
            device.effective = source.readInt();
            device.sortNum = source.readInt();
            device.getunitinfo = source.readInt();
            device.lastctl = source.readInt();
            device.defaultDevice = source.readInt();
            return device;
        }
    };
    private int id;
    private int devid;
    private String name;
    private int type;//类型，普通开关，调光，新风系统，环境系统，窗帘，窗帘1， 空调 地热
    private int readtype;
    private int enable;
    private String Rs485_id;
    private int Sensor_useable;
    private int defaultDevice = 0;//设备状态标识，0：非原始设备；1：原始设备

    private int effective;
    private int sortNum;
    private int getunitinfo;
    private int lastctl;//最后一次控制的联动模式
    /**
     * Ignored by LitePal, so the flag is lost whenever the device is reloaded from the database.
     */
    @Column(ignore = true)
    private boolean checked;//是否被选择了
    @Column(ignore = true)
    private boolean isnew;//是否是通过recv的新对象
    /**
     * Not parceled, so on a received copy it is filled lazily by getController.
     */
    private Controller controller;
    private List<Unit> units = new ArrayList<>();
    private List<VoicePinyin> pinyins = new ArrayList<>();
    private List<RelatedDevice> relations = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDevid() {
        return devid;
    }

    public void setDevid(int devid) {
        this.devid = devid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReadtype() {
        return readtype;
    }

    public void setReadtype(int readtype) {
        this.readtype = readtype;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getRs485_id() {
        return Rs485_id;
    }

    public void setRs485_id(String rs485_id) {
        Rs485_id = rs485_id;
    }

    public int getSensor_useable() {
        return Sensor_useable;
    }

    public void setSensor_useable(int sensor_useable) {
        Sensor_useable = sensor_useable;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public int getGetunitinfo() {
        return getunitinfo;
    }

    public void setGetunitinfo(int getunitinfo) {
        this.getunitinfo = getunitinfo;
    }

    public int getLastctl() {
        return lastctl;
    }

    public void setLastctl(int lastctl) {
        this.lastctl = lastctl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isIsnew() {
        return isnew;
    }

    public void setIsnew(boolean isnew) {
        this.isnew = isnew;
    }

    public int getDefaultDevice() {
        return defaultDevice;
    }

    public void setDefaultDevice(int defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    /**
     * Same lookup as Controller.getUser, here on device.controller_id. A missing row or a 0 key
     * leaves controller null and not cached, so each such call queries again.
     */
    public Controller getController() {
        if (controller == null) {
            int controller_id = 0;
            Cursor cursor = DataSupport.findBySQL("select controller_id from device where id='" + id + "'");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("controller_id");
                // If several rows match, the last row's controller_id is kept.
                do {
                    controller_id = cursor.getInt(index);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (controller_id != 0) {
                controller = DataSupport.find(Controller.class, controller_id);
            }
        }
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Queried again on each call and ordered by sortnum ascending, so a unit with sortnum 1 comes
     * before one with sortnum 3.
     */
    public List<Unit> getUnits() {
        units = DataSupport.where("device_id = ?", String.valueOf(id)).order("sortnum asc").find(Unit.class);
        return units;
    }

    /**
     * Replaced by the next getUnits call.
     */
    public void setUnits(List<Unit> units) {
        this.units = units;
    }

    /**
     * Unlike units, pinyins and relations have no order clause and come back in query order.
     */
    public List<VoicePinyin> getPinyins() {
        pinyins = DataSupport.where("device_id = ?", String.valueOf(id)).find(VoicePinyin.class);
        return pinyins;
    }

    public void setPinyins(List<VoicePinyin> pinyins) {
        this.pinyins = pinyins;
    }

    public List<RelatedDevice> getRelations() {
        relations = DataSupport.where("device_id = ?", String.valueOf(id)).find(RelatedDevice.class);
        return relations;
    }

    public void setRelations(List<RelatedDevice> relations) {
        this.relations = relations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors createFromParcel field for field; defaultDevice is written last even though it
        // is declared earlier.
        dest.writeInt(id);
        dest.writeInt(devid);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(readtype);
        dest.writeInt(enable);
        dest.writeString(Rs485_id);
        dest.writeInt(Sensor_useable);
        dest.writeInt(effective);
        dest.writeInt(sortNum);
        dest.writeInt(getunitinfo);
        dest.writeInt(lastctl);
        dest.writeInt(defaultDevice);
    }

}
