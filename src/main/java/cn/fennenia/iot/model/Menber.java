/*
 * Stores a name and jid pair tied to one controller through LitePal. getController reads the
 * controller_id column of this row and fetches that Controller, caching it only when it is found.
 * The class is not Parcelable.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;

import org.litepal.crud.DataSupport;

public class Menber extends DataSupport {
    private int id;
    private String name;
    private String jid;
    private Controller controller;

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

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * A missing row or a zero key returns null without caching it, so the query repeats on each
     * such call; if several rows match, the last value is kept.
     */
    public Controller getController() {
        int controller_id = 0;
        if (controller == null) {
            Cursor cursor = DataSupport.findBySQL("select controller_id from menber where id='" + id + "'");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("controller_id");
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
}
