/*
 * Stores, through LitePal's DataSupport, a report form's name, device name, form type and unit
 * type, linked to one Controller and one Unit. Both link getters read this row's foreign key
 * column with raw SQL, then load and cache the target record; the setters overwrite that cache.
 * Unit.getReportFormInfos finds these rows by the same unit_id column.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;

import org.litepal.crud.DataSupport;

public class ReportFormInfo extends DataSupport {
    private int id;
    private String formName;
    private String deviceName;
    private String formType;
    private int unitType;
    private Controller controller;
    private Unit unit;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public Controller getController() {
        // Lazily resolve the associated controller through its foreign key column
        if (controller == null) {
            int ID=0;
            // For id 7 this builds select controller_id from reportforminfo where id='7'; the
            // do-while keeps the last row's controller_id.
            String sql = "select controller_id from reportforminfo where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int controller_id_column = cursor.getColumnIndex("controller_id");
                do {
                    ID = cursor.getInt(controller_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // 0 stands for no row or no link; controller then stays null and the query reruns on
            // the next call.
            if(ID!=0){
                controller = DataSupport.find(Controller.class,ID);
            }
        }
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Unit getUnit() {
        // Lazily resolve the associated unit through its foreign key column
        if (unit == null) {
            int ID=0;
            String sql = "select unit_id from reportforminfo where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int unit_id_column = cursor.getColumnIndex("unit_id");
                do {
                    ID = cursor.getInt(unit_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Same rule as the controller link: a unit_id of 0 leaves unit null and uncached,
            // while a found Unit is kept for later calls until setUnit replaces it.
            if(ID!=0){
                unit = DataSupport.find(Unit.class,ID);
            }
        }
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }
}
