/*
 * LitePal-persisted camera command holding a name, operation, type, an owning Scene and a list of
 * VoicePinyin entries. The Scene is loaded lazily by reading scene_id from the cameraCommand table
 * and is then cached. The pinyin list is re-queried from the database on every call. Only id,
 * name, operation and type travel through a Parcel. A copy rebuilt on the other side therefore
 * reloads its Scene and pinyins from the database by id when their getters run.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CameraCommand extends DataSupport implements Parcelable{
    /**
     *转头的命令
     */
    private  int id;
    private  String name;
    private  int operation;
    private Scene scene;
    private int type;
    private int effective;
    /**
     * This initial list is replaced by the result of each getPinyins call.
     */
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

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Scene getScene() {
        // Queries only while scene is null. A found Scene is cached, so later table changes are
        // not seen; when none is found, scene stays null and the next call queries again.
        if(scene==null){
            // Reads the foreign key column LitePal keeps for the Scene link. For an unsaved object
            // with id 0, no row matches.
            Cursor cursor = DataSupport.findBySQL("select scene_id from cameraCommand where id='"+this.id+"'");
                cursor.moveToFirst();
                int ID=0;
                // No rows leaves ID at 0. With several rows, the last row's value wins, though id
                // as primary key yields at most one.
                if(cursor.getCount()>0){
                    int sceneid= cursor.getColumnIndex("scene_id");
                    do {
                        ID= cursor.getInt(sceneid);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            // ID 0 is treated as no link, so no lookup runs and null is returned.
            if(ID!=0){
                scene= DataSupport.find(Scene.class,ID);
            }
        }
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public List<VoicePinyin> getPinyins() {
        // Runs a fresh query on every call, matching VoicePinyin rows whose CameraCommand_id
        // equals this id, and overwrites any list given to setPinyins.
        pinyins = DataSupport.where("CameraCommand_id = ?", String.valueOf(this.id)).find(VoicePinyin.class);
        return pinyins;
    }

    /**
     * The list stored here is replaced by the next getPinyins call.
     */
    public void setPinyins(List<VoicePinyin> pinyins) {
        this.pinyins = pinyins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.operation);
        dest.writeInt(this.type);
    }

    /**
     * Rebuilds only the four parcelled fields. Scene stays null and pinyins keeps its empty list
     * until the getters query the database by id.
     */
    public static final Creator<CameraCommand> CREATOR = new Creator<CameraCommand>() {
        @Override
        public CameraCommand createFromParcel(Parcel source) {
            CameraCommand cameracommand = new CameraCommand();
            cameracommand.id = source.readInt();
            cameracommand.name = source.readString();
            cameracommand.operation = source.readInt();
            cameracommand.type = source.readInt();
            return cameracommand;
        }

        @Override
        public CameraCommand[] newArray(int size) {
            return new CameraCommand[size];
        }
    };
}
