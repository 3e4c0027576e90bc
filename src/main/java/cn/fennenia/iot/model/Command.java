/*
 * LitePal-persisted command record linked to a Controller and a Unit, and owning related units,
 * preset-point links and VoicePinyin entries. Controller and unit are fetched lazily from this
 * row's foreign key columns and cached after the first hit. The three list getters re-query by
 * command_id on every call. SortLetters has no database column and lives only in memory. A Parcel
 * carries the scalar fields and the controller field. After crossing, the unit and lists reload by
 * id through their getters, and SortLetters comes back null.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Command extends DataSupport implements Parcelable {

    private int id;
    private String ordername;
    private String subpy;
    /**
     * LitePal creates no column for this field, so it is never saved or loaded and is null on any
     * record read back from the database.
     */
    @Column(ignore = true)
    private String SortLetters;  //显示数据拼音的首字母
    private String section;
    private String arrdev;
    private int effective;
    /**
     * Null until getController finds a link or setController sets one; writeToParcel sends this
     * field as it stands.
     */
    private Controller controller;



    /**
     * Each list initializer is replaced by its getter's query result, so values passed to the
     * setters do not survive a getter call.
     */
    private List<RelatedUnit> relatedunits = new ArrayList<>();

    private List<PresetPoint_Command> pp_cmds= new ArrayList<>();
    private List<VoicePinyin> voicePinyins= new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrdername() {
        return ordername;
    }

    public void setOrdername(String ordername) {
        this.ordername = ordername;
    }

    public String getSubpy() {
        return subpy;
    }

    public void setSubpy(String subpy) {
        this.subpy = subpy;
    }


    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getArrdev() {
        return arrdev;
    }

    public void setArrdev(String arrdev) {
        this.arrdev = arrdev;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public Controller getController() {

        // Queries only while controller is null. A found Controller is cached, so later table
        // changes are not seen; when none is found, controller stays null and the next call
        // queries again.
        if(controller==null){
            // Reads the foreign key column LitePal keeps for the Controller link. For an unsaved
            // record with id 0, no row matches.
            Cursor cursor = DataSupport.findBySQL("select controller_id from command where id='"+this.id+"'");
            cursor.moveToFirst();
            int ID=0;
            // No rows leaves ID at 0. With several rows, the last row's value wins, though id as
            // primary key yields at most one.
            if(cursor.getCount()>0){
                int controllerid= cursor.getColumnIndex("controller_id");
                do {
                    ID= cursor.getInt(controllerid);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // ID 0 is treated as no link, so no lookup runs and null is returned.
            if(ID!=0){
                controller= DataSupport.find(Controller.class,ID);
            }
        }
        return controller;
    }
    public void setController(Controller controller) {
        this.controller = controller;
    }

    public List<RelatedUnit> getRelatedunits() {
        // Fresh query on every call for RelatedUnit rows whose command_id equals this id; it
        // overwrites whatever setRelatedunits stored.
        relatedunits = DataSupport.where("command_id = ?", String.valueOf(this.id)).find(RelatedUnit.class);
        return relatedunits;
    }

    public void setRelatedunits(List<RelatedUnit> relatedunits) {
        this.relatedunits = relatedunits;
    }

    public List<PresetPoint_Command> getPp_cmds() {
        // Same per-call query as getRelatedunits, against the PresetPoint_Command rows.
        pp_cmds = DataSupport.where("command_id = ?", String.valueOf(this.id)).find(PresetPoint_Command.class);
        return pp_cmds;
    }

    public void setPp_cmds(List<PresetPoint_Command> pp_cmds) {
        this.pp_cmds = pp_cmds;
    }



    /**
     * Cached link to the owning Unit. It is not parcelled, so a rebuilt copy reloads it through
     * getUnit.
     */
    private Unit unit;

    public Unit getUnit() {
        // Same lazy lookup as getController, reading unit_id. A found Unit is cached; a missing
        // one leaves null, and each later call queries again.
        if(unit==null){
            Cursor cursor = DataSupport.findBySQL("select unit_id from command where id='"+this.id+"'");
            cursor.moveToFirst();
            int ID=0;
            if(cursor.getCount()>0){
                int unitid= cursor.getColumnIndex("unit_id");
                do {
                    ID= cursor.getInt(unitid);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // ID 0 is treated as no link, so unit stays null.
            if(ID!=0){
                unit= DataSupport.find(Unit.class,ID);
            }
        }
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public List<VoicePinyin> getVoicePinyins() {
        // Re-queries VoicePinyin rows by command_id on every call, discarding any list set through
        // setVoicePinyins.
        voicePinyins = DataSupport.where("command_id = ?", String.valueOf(this.id)).find(VoicePinyin.class);
        return voicePinyins;
    }

    public void setVoicePinyins(List<VoicePinyin> voicePinyins) {
        this.voicePinyins = voicePinyins;
    }

    public String getSortLetters() {
        return SortLetters;
    }

    public void setSortLetters(String sortLetters) {
        // Changes only the in-memory value, because the field has no column.
        SortLetters = sortLetters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.ordername);
        dest.writeString(this.subpy);
        dest.writeString(this.section);
        dest.writeString(this.arrdev);
        dest.writeInt(this.effective);
        // Sends the controller field as it stands, without calling getController, so a link that
        // was never loaded goes across as null.
        dest.writeParcelable(this.controller, flags);
    }

    public static final Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel source) {
            // Reads fields back in the order writeToParcel wrote them. Unit, the lists and
            // SortLetters stay at their defaults.
            Command command = new Command();
            command.id = source.readInt();
            command.ordername = source.readString();
            command.subpy = source.readString();
            command.section = source.readString();
            command.arrdev = source.readString();
            command.effective = source.readInt();
            // Supplies Controller's class loader so the nested parcelable can be rebuilt. A null
            // written on the other side comes back as null.
            command.controller = source.readParcelable(Controller.class.getClassLoader());
            return command;
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
}
