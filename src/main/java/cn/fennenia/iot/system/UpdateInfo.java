/*
 * Parcelable holder for a release's version code, apk name, description and download URL;
 * UpdateInfoParser fills it from the update XML.
 */
package cn.fennenia.iot.system;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 软件更新信息（版本号、apk文件名、说明、下载地址）
 */
public class UpdateInfo implements Parcelable {
	private int versioncode;
	private String name;
	private String description;
	private String downloadurl;

	public UpdateInfo() {
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel layout is one int followed by three strings; createFromParcel must read them in
		// exactly this order.
		dest.writeInt(versioncode);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(downloadurl);
	}

	public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
		@Override
		public UpdateInfo createFromParcel(Parcel source) {
			// Reads follow writeToParcel by position; a string written as null reads back as null.
			UpdateInfo info = new UpdateInfo();
			info.versioncode = source.readInt();
			info.name = source.readString();
			info.description = source.readString();
			info.downloadurl = source.readString();
			return info;
		}

		@Override
		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};
}
