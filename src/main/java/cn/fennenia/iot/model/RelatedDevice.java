/*
 * Stores a record that ties one scene to one device through LitePal, and parcels it with both ends
 * attached. getScene and getDevice each read their own foreign key from the relatedDevice row and
 * fetch the object on first use, caching it only when found. Both ends are written as nested
 * Parcelables, so Scene and Device must keep parcel formats that can be read back here.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

//关联设备
public class RelatedDevice extends DataSupport implements Parcelable {
    public static final Parcelable.Creator<RelatedDevice> CREATOR = new Parcelable.Creator<RelatedDevice>() {

        @Override
        public RelatedDevice[] newArray(int size) {
            return new RelatedDevice[size];
        }

        @Override
        public RelatedDevice createFromParcel(Parcel source) {
            // Reads id, sortNum, effective and defaultDevice, then scene and device, the same
            // order writeToParcel uses.
            RelatedDevice relatedDevice = new RelatedDevice();
            relatedDevice.id = source.readInt();
            relatedDevice.sortNum = source.readInt();
            relatedDevice.effective = source.readInt();
            relatedDevice.defaultDevice = source.readInt();
            relatedDevice.scene = source.readParcelable(Scene.class.getClassLoader());
            // The nested Device arrives without its controller, because Device does not parcel it.
            relatedDevice.device = source.readParcelable(Device.class.getClassLoader());
            return relatedDevice;
        }

    };
    private int id;
    private int sortNum;
    private int effective;
    private int defaultDevice = 0;//是否是初始设备 0：不是初始设备；1：是初始设备
    private Scene scene;
    private Device device;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
     * Looks up scene_id for this row; a 0 key or no matching row leaves scene null, so the query
     * repeats on the next call.
     */
    public Scene getScene() {
        if (scene == null) {
            int scene_id = 0;
            Cursor cursor = DataSupport.findBySQL("select scene_id from relatedDevice where id='" + id + "'");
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

    public Device getDevice() {
        if (device == null) {
            int device_id = 0;
            // Same lookup on device_id; the two getters query the same row separately, one column
            // each.
            Cursor cursor = DataSupport.findBySQL("select device_id from relatedDevice where id='" + id + "'");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int index = cursor.getColumnIndex("device_id");
                do {
                    device_id = cursor.getInt(index);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (device_id != 0) {
                device = DataSupport.find(Device.class, device_id);
            }
        }
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sortNum);
        dest.writeInt(effective);
        dest.writeInt(defaultDevice);
        // If getScene or getDevice has not run yet, the field written here may be null.
        dest.writeParcelable(scene, flags);
        dest.writeParcelable(device, flags);
    }
}
