/*
 * A plain record of seventeen string fields with getters and setters, made Parcelable so instances
 * can be passed between Android components. writeToParcel writes every field as a string in
 * declaration order, and CREATOR reads them back in that same order into a new instance. The two
 * sequences must stay in step, because a Parcel carries no field names and a mismatch would shift
 * every later value into the wrong field. The setters store values as given, with no checks, and
 * null fields survive the round trip since Parcel writes and reads null strings.
 */
package cn.fennenia.iot.system;

import android.os.Parcel;
import android.os.Parcelable;

public class SortModel implements Parcelable {

    private String name;
    private String sortLetters;
    private String unit;
    private String operation;
    private String id;
    private String address_data;
    private String address_CV;
    private String type;
    private String control_id;
    private String control_cmd;
    private String address_name;
    private String button_code;
    private String button_name;
    private String address_type;
    private String control_prt;
    private String address_datatype;
    private String dev_type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress_data() {
        return address_data;
    }

    public void setAddress_data(String address_data) {
        this.address_data = address_data;
    }

    public String getAddress_CV() {
        return address_CV;
    }

    public void setAddress_CV(String address_CV) {
        this.address_CV = address_CV;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getControl_id() {
        return control_id;
    }

    public void setControl_id(String control_id) {
        this.control_id = control_id;
    }

    public String getControl_cmd() {
        return control_cmd;
    }

    public void setControl_cmd(String control_cmd) {
        this.control_cmd = control_cmd;
    }

    public String getAddress_name() {
        return address_name;
    }

    public void setAddress_name(String address_name) {
        this.address_name = address_name;
    }

    public String getButton_code() {
        return button_code;
    }

    public void setButton_code(String button_code) {
        this.button_code = button_code;
    }

    public String getButton_name() {
        return button_name;
    }

    public void setButton_name(String button_name) {
        this.button_name = button_name;
    }

    public String getAddress_type() {
        return address_type;
    }

    public void setAddress_type(String address_type) {
        this.address_type = address_type;
    }

    public String getControl_prt() {
        return control_prt;
    }

    public void setControl_prt(String control_prt) {
        this.control_prt = control_prt;
    }

    public String getAddress_datatype() {
        return address_datatype;
    }

    public void setAddress_datatype(String address_datatype) {
        this.address_datatype = address_datatype;
    }

    public String getDev_type() {
        return dev_type;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; every field is written the same way whatever the context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: adding a field means appending a write here and a
        // matching read at the same position in createFromParcel.
        dest.writeString(name);
        dest.writeString(sortLetters);
        dest.writeString(unit);
        dest.writeString(operation);
        dest.writeString(id);
        dest.writeString(address_data);
        dest.writeString(address_CV);
        dest.writeString(type);
        dest.writeString(control_id);
        dest.writeString(control_cmd);
        dest.writeString(address_name);
        dest.writeString(button_code);
        dest.writeString(button_name);
        dest.writeString(address_type);
        dest.writeString(control_prt);
        dest.writeString(address_datatype);
        dest.writeString(dev_type);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<SortModel> CREATOR = new Parcelable.Creator<SortModel>() {

        @Override
        public SortModel createFromParcel(Parcel in) {
            // The no-arg constructor plus direct field assignment fills the instance without going
            // through the setters.
            SortModel sortModel = new SortModel();
            // Reads mirror writeToParcel one for one, starting with name and ending with dev_type.
            sortModel.name = in.readString();
            sortModel.sortLetters = in.readString();
            sortModel.unit = in.readString();
            sortModel.operation = in.readString();
            sortModel.id = in.readString();
            sortModel.address_data = in.readString();
            sortModel.address_CV = in.readString();
            sortModel.type = in.readString();
            sortModel.control_id = in.readString();
            sortModel.control_cmd = in.readString();
            sortModel.address_name = in.readString();
            sortModel.button_code = in.readString();
            sortModel.button_name = in.readString();
            sortModel.address_type = in.readString();
            sortModel.control_prt = in.readString();
            sortModel.address_datatype = in.readString();
            sortModel.dev_type = in.readString();
            return sortModel;
        }

        @Override
        public SortModel[] newArray(int size) {
            // Returns an array of nulls of the requested size, used by Parcel when reading typed
            // arrays of this class.
            return new SortModel[size];
        }
    };
}
