/*
 * Models a scene row stored through LitePal's DataSupport: identity and sort fields, a block of
 * Camera_ settings, four int fields that start at 0, a cached Controller link and four child
 * lists. The controller getter resolves the controller_id column with raw SQL and caches what it
 * loads, while each list getter runs a fresh query on its child table filtered by scene_id every
 * time it is called. As a Parcelable it carries the 24 scalar and string fields plus the
 * controller but none of the lists; since the id travels, the list getters rebuild them after
 * unparceling.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Scene extends DataSupport implements Parcelable {
    private int id;
    private int mid;
    private String name;
    private int type;
    private int sortNum;
    private int enable;
    private float Camera_bufferme;
    private int Camera_focal;
    private int Camera_parkaction;
    private int Camera_ptz;
    private int Camera_ptzsel;
    private int Camera_record;
    private int Camera_sound;
    private String Camera_state;
    private int Camera_talk;
    private int Camera_track;
    private String Camera_url;
    private int Camera_useable;
    private int Camera_web;
    private int effective;

    /**
     * These four start at 0, the same as Java's default for int; all four are also written to and
     * read from the Parcel, so a value set here survives the trip.
     */
    private int getunitinfo = 0;
    private int getpresetpointinfo = 0;
    private int ptz_ang = 0;
    private int defaultDevice = 0;

    private Controller controller;
    /**
     * Each list field only holds the result of the latest getter query or setter call; it starts
     * empty so it is not null before either runs.
     */
    private List<PresetPoint> presets = new ArrayList<>();
    private List<VoicePinyin> pinyins = new ArrayList<>();
    private List<RelatedDevice> relations = new ArrayList<>();
    private List<CameraCommand> cameraCommands = new ArrayList<>();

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public float getCamera_bufferme() {
        return Camera_bufferme;
    }

    public void setCamera_bufferme(float camera_bufferme) {
        Camera_bufferme = camera_bufferme;
    }

    public int getCamera_focal() {
        return Camera_focal;
    }

    public void setCamera_focal(int camera_focal) {
        Camera_focal = camera_focal;
    }

    public int getCamera_parkaction() {
        return Camera_parkaction;
    }

    public void setCamera_parkaction(int camera_parkaction) {
        Camera_parkaction = camera_parkaction;
    }

    public int getCamera_ptz() {
        return Camera_ptz;
    }

    public void setCamera_ptz(int camera_ptz) {
        Camera_ptz = camera_ptz;
    }

    public int getCamera_ptzsel() {
        return Camera_ptzsel;
    }

    public void setCamera_ptzsel(int camera_ptzsel) {
        Camera_ptzsel = camera_ptzsel;
    }

    public int getCamera_record() {
        return Camera_record;
    }

    public void setCamera_record(int camera_record) {
        Camera_record = camera_record;
    }

    public int getCamera_sound() {
        return Camera_sound;
    }

    public void setCamera_sound(int camera_sound) {
        Camera_sound = camera_sound;
    }

    public String getCamera_state() {
        return Camera_state;
    }

    public void setCamera_state(String camera_state) {
        Camera_state = camera_state;
    }

    public int getCamera_talk() {
        return Camera_talk;
    }

    public void setCamera_talk(int camera_talk) {
        Camera_talk = camera_talk;
    }

    public int getCamera_track() {
        return Camera_track;
    }

    public void setCamera_track(int camera_track) {
        Camera_track = camera_track;
    }

    public String getCamera_url() {
        return Camera_url;
    }

    public void setCamera_url(String camera_url) {
        Camera_url = camera_url;
    }

    public int getCamera_useable() {
        return Camera_useable;
    }

    public void setCamera_useable(int camera_useable) {
        Camera_useable = camera_useable;
    }

    public int getCamera_web() {
        return Camera_web;
    }

    public void setCamera_web(int camera_web) {
        Camera_web = camera_web;
    }

    public int getEffective() {
        return effective;
    }

    public void setEffective(int effective) {
        this.effective = effective;
    }

    public int getGetunitinfo() {
        return getunitinfo;
    }

    public void setGetunitinfo(int getunitinfo) {
        this.getunitinfo = getunitinfo;
    }

    public int getGetpresetpointinfo() {
        return getpresetpointinfo;
    }

    public void setGetpresetpointinfo(int getpresetpointinfo) {
        this.getpresetpointinfo = getpresetpointinfo;
    }

    public int getPtz_ang() {
        return ptz_ang;
    }

    public void setPtz_ang(int ptz_ang) {
        this.ptz_ang = ptz_ang;
    }

    public int getDefaultDevice() {
        return defaultDevice;
    }

    public void setDefaultDevice(int defaultDevice) {
        this.defaultDevice = defaultDevice;
    }

    public Controller getController() {
        // Lazily resolve the associated controller through its foreign key column
        if (controller == null) {
            int ID=0;
            // For id 3 the query reads select controller_id from scene where id='3'; the loop
            // below keeps the last row's value.
            String sql = "select controller_id from scene where id='"+id+"'";
            Cursor cursor = DataSupport.findBySQL(sql);
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                final int controller_id_column = cursor.getColumnIndex("controller_id");
                do {
                    ID = cursor.getInt(controller_id_column);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // A controller_id of 0, from no row or no link, leaves controller null, so each call
            // repeats the query until a link exists or setController fills the cache.
            if(ID!=0){
                controller = DataSupport.find(Controller.class,ID);
            }
        }
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public List<PresetPoint> getPresets() {
        // Queries PresetPoint rows whose scene_id equals this id, sorted by sortNum ascending, and
        // overwrites the field, so a list passed to setPresets is dropped on the next call; of the
        // four list getters only this one sorts its result.
        this.presets = DataSupport.where("scene_id = ?", String.valueOf(this.id)).order("sortNum asc").find(PresetPoint.class);
        return presets;
    }

    public void setPresets(List<PresetPoint> presets) {
        this.presets = presets;
    }

    public List<VoicePinyin> getPinyins() {
        // Unsorted query on scene_id; each call hits the database again and replaces whatever
        // setPinyins stored.
        this.pinyins = DataSupport.where("scene_id = ?", String.valueOf(this.id)).find(VoicePinyin.class);
        return pinyins;
    }

    public void setPinyins(List<VoicePinyin> pinyins) {
        this.pinyins = pinyins;
    }

    public List<RelatedDevice> getRelations() {
        // Same pattern for RelatedDevice rows: no sort order, and the result replaces the stored
        // list each time.
        this.relations = DataSupport.where("scene_id = ?", String.valueOf(this.id)).find(RelatedDevice.class);
        return relations;
    }

    public void setRelations(List<RelatedDevice> relations) {
        this.relations = relations;
    }

    public List<CameraCommand> getCameraCommands() {
        // Camera commands are matched on scene_id as well and come back without a sort order.
        this.cameraCommands = DataSupport.where("scene_id = ?", String.valueOf(this.id)).find(CameraCommand.class);
        return cameraCommands;
    }

    public void setCameraCommands(List<CameraCommand> cameraCommands) {
        this.cameraCommands = cameraCommands;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is the wire format: createFromParcel reads the same 24 fields and the
        // controller in exactly this sequence, and any mismatch shifts every later value.
        parcel.writeInt(id);
        parcel.writeInt(mid);
        parcel.writeString(name);
        parcel.writeInt(type);
        parcel.writeInt(sortNum);
        parcel.writeInt(enable);
        // Camera_bufferme is the only float, so it must be read back with readFloat in this same
        // slot.
        parcel.writeFloat(Camera_bufferme);
        parcel.writeInt(Camera_focal);
        parcel.writeInt(Camera_parkaction);
        parcel.writeInt(Camera_ptz);
        parcel.writeInt(Camera_ptzsel);
        parcel.writeInt(Camera_record);
        parcel.writeInt(Camera_sound);
        parcel.writeString(Camera_state);
        parcel.writeInt(Camera_talk);
        parcel.writeInt(Camera_track);
        parcel.writeString(Camera_url);
        parcel.writeInt(Camera_useable);
        parcel.writeInt(Camera_web);
        parcel.writeInt(effective);
        parcel.writeInt(getunitinfo);
        parcel.writeInt(getpresetpointinfo);
        parcel.writeInt(ptz_ang);
        parcel.writeInt(defaultDevice);
        // Only the controller is nested; presets, pinyins, relations and camera commands are left
        // out, and the list getters reload them from the database by id.
        parcel.writeParcelable(controller, flags);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Scene objects from a Parcel and to
     * size arrays of them.
     */
    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel parcel) {
            // A plain new Scene gets its empty lists from the field initialisers before the fields
            // are filled from the Parcel.
            final Scene scene = new Scene();
            scene.id = parcel.readInt();
            scene.mid = parcel.readInt();
            scene.name = parcel.readString();
            scene.type = parcel.readInt();
            scene.sortNum = parcel.readInt();
            scene.enable = parcel.readInt();
            scene.Camera_bufferme = parcel.readFloat();
            scene.Camera_focal = parcel.readInt();
            scene.Camera_parkaction = parcel.readInt();
            scene.Camera_ptz = parcel.readInt();
            scene.Camera_ptzsel = parcel.readInt();
            scene.Camera_record = parcel.readInt();
            scene.Camera_sound = parcel.readInt();
            scene.Camera_state = parcel.readString();
            scene.Camera_talk = parcel.readInt();
            scene.Camera_track = parcel.readInt();
            scene.Camera_url = parcel.readString();
            scene.Camera_useable = parcel.readInt();
            scene.Camera_web = parcel.readInt();
            scene.effective = parcel.readInt();
            scene.getunitinfo = parcel.readInt();
            scene.getpresetpointinfo = parcel.readInt();
            scene.ptz_ang = parcel.readInt();
            scene.defaultDevice = parcel.readInt();
            // Controller's class loader lets the Parcel rebuild the nested object; a null
            // controller comes back as null, and getController then queries by the restored id.
            scene.controller = parcel.readParcelable(Controller.class.getClassLoader());
            return scene;
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };
}
