/*
 * Represents a system command row in LitePal's DataSupport storage, with a name, an effective
 * value, a cached Controller link and a list of VoicePinyin children. getController reads
 * controller_id with raw SQL and caches the found record, while getPinyins queries again by
 * systemcommand_id on every call. Its Parcel form holds only id, name and effective, so both links
 * are rebuilt from the database after unparceling.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SystemCommand extends DataSupport implements Parcelable {
    private int id;
    private String name;
    private int effective;

    private Controller controller;
    private List<VoicePinyin> pinyins = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public Controller getController() {
        // Lazily resolve the associated controller through its foreign key column
        if (controller == null) {
            int ID=0;
            // For id 2 the query is select controller_id from systemCommand where id='2'; a value
            // of 0 afterwards, meaning no row or no link, leaves controller null and uncached.
            String sql = "select controller_id from systemCommand where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int controller_id_column = cursor.getColumnIndex("controller_id");
                do {
                    ID = cursor.getInt(controller_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if(ID!=0){
                controller = DataSupport.find(Controller.class,ID);
            }
        }
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public List<VoicePinyin> getPinyins() {
        // Replaces the field with a fresh query each time, so a list from setPinyins lasts only
        // until the next call.
        this.pinyins = DataSupport.where("systemcommand_id = ?", String.valueOf(this.id)).find(VoicePinyin.class);
        return pinyins;
    }

    public void setPinyins(List<VoicePinyin> pinyins) {
        this.pinyins = pinyins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only these three fields are written; controller and pinyins are not, and
        // createFromParcel reads the same three in this order.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeInt(effective);
    }

    public static final Creator<SystemCommand> CREATOR = new Creator<SystemCommand>() {
        @Override
        public SystemCommand[] newArray(int size) {
            return new SystemCommand[size];
        }

        @Override
        public SystemCommand createFromParcel(Parcel parcel) {
            final SystemCommand systemcommand = new SystemCommand();
            systemcommand.id = parcel.readInt();
            systemcommand.name = parcel.readString();
            systemcommand.effective = parcel.readInt();
            return systemcommand;
        }
    };
}
