/*
 * Represents a unit row in LitePal's DataSupport storage: value strings, type fields and sort
 * data, a cached link to its Device, and four child lists found by unit_id. getDevice resolves
 * device_id with raw SQL and caches the loaded Device, while each list getter queries its child
 * table again on every call and overwrites the field. The same unit_id column is what
 * RelatedUnit.getUnit and ReportFormInfo.getUnit read to find their way back here. Parcelling
 * carries the scalar fields and the device but no lists.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Unit extends DataSupport implements Parcelable {
    private int id;
    private String cur_value;
    private int mid;
    private String name;
    private int readtype;
    private int sortNum;
    private int effective;
    private int type;
    private int extype;
    private String unitvalue;

    private int defaultDevice = 0;

    private Device device;
    /**
     * The list fields start empty and only hold the result of the latest getter or setter; the
     * getters never read them before querying.
     */
    private List<VoicePinyin> voicePinyins = new ArrayList<>();
    private List<RelatedUnit> relatedunits = new ArrayList<>();
    private List<Command> commands = new ArrayList<>();
    private List<ReportFormInfo> reportFormInfos = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCur_value() {
        return cur_value;
    }

    public void setCur_value(String cur_value) {
        this.cur_value = cur_value;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getReadtype() {
        return readtype;
    }

    public void setReadtype(int readtype) {
        this.readtype = readtype;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getDefaultDevice() {
        return defaultDevice;
    }

    public void setDefaultDevice(int defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    public Device getDevice() {
        // Lazily resolve the associated device through its foreign key column
        if (device == null) {
            int ID=0;
            // For id 4 this builds select device_id from unit where id='4'; the loop keeps the
            // last row's device_id.
            String sql = "select device_id from unit where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int device_id_column = cursor.getColumnIndex("device_id");
                do {
                    ID = cursor.getInt(device_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // 0 means no row or no stored device, so device stays null and the query reruns next
            // call; a found Device is kept until setDevice replaces it.
            if(ID!=0){
                device = DataSupport.find(Device.class,ID);
            }
        }
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getExtype() {
        return extype;
    }

    public void setExtype(int extype) {
        this.extype = extype;
    }

    public String getUnitvalue() {
        return unitvalue;
    }

    public void setUnitvalue(String unitvalue) {
        this.unitvalue = unitvalue;
    }

    public List<VoicePinyin> getVoicePinyins() {
        // Each list getter filters its child table on unit_id equal to this id with no sort order,
        // and any list given to the matching setter is replaced.
        this.voicePinyins = DataSupport.where("unit_id = ?", String.valueOf(this.id)).find(VoicePinyin.class);
        return voicePinyins;
    }

    public void setVoicePinyins(List<VoicePinyin> voicePinyins) {
        this.voicePinyins = voicePinyins;
    }

    public List<RelatedUnit> getRelatedunits() {
        // These are the RelatedUnit rows whose own getUnit resolves back to this Unit.
        this.relatedunits = DataSupport.where("unit_id = ?", String.valueOf(this.id)).find(RelatedUnit.class);
        return relatedunits;
    }

    public void setRelatedunits(List<RelatedUnit> relatedunits) {
        this.relatedunits = relatedunits;
    }

    public List<Command> getCommands() {
        this.commands = DataSupport.where("unit_id = ?", String.valueOf(this.id)).find(Command.class);
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public List<ReportFormInfo> getReportFormInfos() {
        // Matches ReportFormInfo rows by the unit_id that ReportFormInfo.getUnit also reads.
        this.reportFormInfos = DataSupport.where("unit_id = ?", String.valueOf(this.id)).find(ReportFormInfo.class);
        return reportFormInfos;
    }

    public void setReportFormInfos(List<ReportFormInfo> reportFormInfos) {
        this.reportFormInfos = reportFormInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order defines the wire format read by createFromParcel; the three strings may be
        // null.
        parcel.writeInt(id);
        parcel.writeString(cur_value);
        parcel.writeInt(mid);
        parcel.writeString(name);
        parcel.writeInt(readtype);
        parcel.writeInt(sortNum);
        parcel.writeInt(effective);
        parcel.writeInt(type);
        parcel.writeInt(extype);
        parcel.writeString(unitvalue);
        parcel.writeInt(defaultDevice);
        // The device is nested with its own Parcelable code; the four lists are not written and
        // come back through the getters using the restored id.
        parcel.writeParcelable(device, flags);
    }

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }

        @Override
        public Unit createFromParcel(Parcel parcel) {
            final Unit unit = new Unit();
            unit.id = parcel.readInt();
            unit.cur_value = parcel.readString();
            unit.mid = parcel.readInt();
            unit.name = parcel.readString();
            unit.readtype = parcel.readInt();
            unit.sortNum = parcel.readInt();
            unit.effective = parcel.readInt();
            unit.type = parcel.readInt();
            unit.extype = parcel.readInt();
            unit.unitvalue = parcel.readString();
            unit.defaultDevice = parcel.readInt();
            // Device's class loader is needed to rebuild the nested device; when a Unit sits
            // inside a RelatedUnit parcel, this read runs inside RelatedUnit's own readParcelable.
            unit.device = parcel.readParcelable(Device.class.getClassLoader());
            return unit;
        }
    };
}
