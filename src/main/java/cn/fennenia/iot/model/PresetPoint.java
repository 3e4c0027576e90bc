/*
 * Stores a preset point through LitePal and parcels it together with its scene. getScene loads the
 * owning Scene from the scene_id column on first use and caches it once found. The command and
 * pinyin lists are queried again by presetpoint_id on every get and are never parceled. CREATOR
 * reads id, mid, name, sortNum, effective, defaultDevice and then scene, the same order
 * writeToParcel writes them.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PresetPoint extends DataSupport implements Parcelable {
    public static final Parcelable.Creator<PresetPoint> CREATOR = new Parcelable.Creator<PresetPoint>() {

        @Override
        public PresetPoint[] newArray(int size) {
            return new PresetPoint[size];
        }

        @Override
        public PresetPoint createFromParcel(Parcel source) {
            // Both lists stay empty on the rebuilt object; only the scene that was cached when it
            // was written comes across.
            PresetPoint pPoint = new PresetPoint();
            pPoint.id = source.readInt();
            pPoint.mid = source.readInt();
            pPoint.name = source.readString();
            pPoint.sortNum = source.readInt();
            pPoint.effective = source.readInt();
            pPoint.defaultDevice = source.readInt();
            // The nested Scene is rebuilt through its own class loader; a null written by
            // writeParcelable comes back as null.
            pPoint.scene = source.readParcelable(Scene.class.getClassLoader());
            return pPoint;
        }
    };
    private int id;
    private int mid;
    private String name;
    private int sortNum;
    private int effective;
    private int defaultDevice = 0;//是否是初始设备 0：不是初始设备；1：是初始设备
    private Scene scene;
    private List<PresetPoint_Command> preset_cmd = new ArrayList<>();
    private List<VoicePinyin> pinyins = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /**
     * Reads scene_id from this row of presetPoint; a missing row or a 0 key leaves scene null and
     * not cached, so the next call queries again.
     */
    public Scene getScene() {
        if (scene == null) {
            int scene_id = 0;
            Cursor cursor = DataSupport.findBySQL("select scene_id from presetPoint where id='" + id + "'");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("scene_id");
                do {
                    scene_id = cursor.getInt(index);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (scene_id != 0) {
                scene = DataSupport.find(Scene.class, scene_id);
            }
        }
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Queried on each call, replacing whatever setPPCommands stored.
     */
    public List<PresetPoint_Command> getPreset_cmd() {
        preset_cmd = DataSupport.where("presetpoint_id = ?", String.valueOf(id)).find(PresetPoint_Command.class);
        return preset_cmd;
    }

    /**
     * Setter for preset_cmd despite its name; the value lasts only until getPreset_cmd runs.
     */
    public void setPPCommands(List<PresetPoint_Command> commands) {
        this.preset_cmd = commands;
    }

    public List<VoicePinyin> getPinyins() {
        pinyins = DataSupport.where("presetpoint_id = ?", String.valueOf(id)).find(VoicePinyin.class);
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(mid);
        dest.writeString(name);
        dest.writeInt(sortNum);
        dest.writeInt(effective);
        dest.writeInt(defaultDevice);
        // Sends the cached field, not getScene(), so a scene that was never loaded arrives as
        // null.
        dest.writeParcelable(scene, flags);
    }
}
