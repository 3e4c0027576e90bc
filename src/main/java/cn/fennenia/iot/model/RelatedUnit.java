/*
 * Persists, through LitePal's DataSupport base, a row that ties a Unit and a Command together with
 * an operation, sort number and effective value, and lets the row travel between Android
 * components as a Parcelable. The two link getters read the raw unit_id and command_id columns
 * with SQL, then load and cache the linked record, and the setters replace that cache directly.
 * Unit.getRelatedunits finds these rows by the same unit_id column.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class RelatedUnit extends DataSupport implements Parcelable {
    private int id;
    private int operation;
    private int sortNum;
    private int effective;
    private Unit unit;
    private Command command;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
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

    public Unit getUnit() {
        // Lazily resolve the associated unit through its foreign key column
        if (unit == null) {
            int ID=0;
            // For id 5 this builds select unit_id from relatedUnit where id='5'; the do-while
            // below keeps the value of the last row returned.
            String sql = "select unit_id from relatedUnit where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            // moveToFirst must run before the first getInt; on an empty result the count check
            // skips the read and ID stays 0.
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int unit_id_column = cursor.getColumnIndex("unit_id");
                do {
                    ID = cursor.getInt(unit_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // A unit_id of 0, from no row or no stored link, leaves unit null, so the next call
            // runs the query again; a found Unit stays cached until setUnit replaces it.
            if(ID!=0){
                unit = DataSupport.find(Unit.class,ID);
            }
        }
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Command getCommand() {
        // Lazily resolve the associated command through its foreign key column
        if (command == null) {
            int ID=0;
            String sql = "select command_id from relatedUnit where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int command_id_column = cursor.getColumnIndex("command_id");
                do {
                    ID = cursor.getInt(command_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Same rule for the command link: 0 leaves command null and uncached.
            if(ID!=0){
                command = DataSupport.find(Command.class,ID);
            }
        }
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back one for one, so
        // adding or moving a field means changing both; a null unit or command is written as null
        // and read back as null.
        parcel.writeInt(id);
        parcel.writeInt(operation);
        parcel.writeInt(sortNum);
        parcel.writeInt(effective);
        parcel.writeParcelable(unit, flags);
        parcel.writeParcelable(command, flags);
    }

    public static final Creator<RelatedUnit> CREATOR = new Creator<RelatedUnit>() {
        @Override
        public RelatedUnit[] newArray(int size) {
            return new RelatedUnit[size];
        }

        @Override
        public RelatedUnit createFromParcel(Parcel parcel) {
            final RelatedUnit relatedUnit = new RelatedUnit();
            relatedUnit.id = parcel.readInt();
            relatedUnit.operation = parcel.readInt();
            relatedUnit.sortNum = parcel.readInt();
            relatedUnit.effective = parcel.readInt();
            // Each nested read passes its class's loader so the Parcel can rebuild the right type.
            relatedUnit.unit = parcel.readParcelable(Unit.class.getClassLoader());
            relatedUnit.command = parcel.readParcelable(Command.class.getClassLoader());
            return relatedUnit;
        }
    };
}
