/*
 * Holds one account's login details and per-user settings as a LitePal row that can also be passed
 * between Android components as a Parcel. The scalar fields are plain getters and setters. The
 * controller list is reloaded from the database on every read, keyed on this row's id.
 * writeToParcel and CREATOR must write and read the same fields in the same order, and the
 * controller list goes through neither.
 */
package cn.fennenia.iot.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 
 * isvisitor： 是否是访客用户 0：否 1：是 effective：是否有效用户 0: 否 1：是
 * 
 */
public class User extends DataSupport implements Parcelable {

	private int id;
	private String username;
	private String password;
	private String gesturepwd;
	private String verifytime;
	/**
	 * A new object starts with 5 here; createFromParcel then replaces it with the value that was
	 * parcelled.
	 */
	private int verifynum = 5;
	private int isvisitor = 0;
	private int effective = 1;
	private int skintype = 1;
	private int reportstyle;
	private int sso;
	private int notification;
	/**
	 * getControllers replaces this list on every call, so a list passed to setControllers is lost
	 * at the next read.
	 */
	private List<Controller> controllers = new ArrayList<Controller>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGesturepwd() {
		return gesturepwd;
	}

	public void setGesturepwd(String gesturepwd) {
		this.gesturepwd = gesturepwd;
	}

	public String getVerifytime() {
		return verifytime;
	}

	public void setVerifytime(String verifytime) {
		this.verifytime = verifytime;
	}

	public int getVerifynum() {
		return verifynum;
	}

	public void setVerifynum(int verifynum) {
		this.verifynum = verifynum;
	}

	public int getIsvisitor() {
		return isvisitor;
	}

	public void setIsvisitor(int isvisitor) {
		this.isvisitor = isvisitor;
	}

	public int getEffective() {
		return effective;
	}

	public void setEffective(int effective) {
		this.effective = effective;
	}

	public int getSkintype() {
		return skintype;
	}

	public void setSkintype(int skintype) {
		this.skintype = skintype;
	}

	public int getReportstyle() {
		return reportstyle;
	}

	public void setReportstyle(int reportstyle) {
		this.reportstyle = reportstyle;
	}

	public int getSso() {
		return sso;
	}

	public void setSso(int sso) {
		this.sso = sso;
	}

	public int getNotification() {
		return notification;
	}

	public void setNotification(int notification) {
		this.notification = notification;
	}

	public List<Controller> getControllers() {
		// Looks up Controller rows whose user_id equals this id and whose ctl_type is "1", with
		// both values bound as strings. For id 7 the arguments are "7" and "1". An unsaved user
		// keeps id 0 and so matches rows with user_id 0.
		controllers = DataSupport
				.where("user_id = ? and ctl_type = ?", String.valueOf(id), "1")
				.find(Controller.class);
		return controllers;
	}

	public void setControllers(List<Controller> controllers) {
		this.controllers = controllers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel exactly. If a field is added or moved here
		// without the same change there, every later field reads the wrong value.
		dest.writeInt(id);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(gesturepwd);
		dest.writeString(verifytime);
		dest.writeInt(verifynum);
		dest.writeInt(isvisitor);
		dest.writeInt(effective);
		dest.writeInt(skintype);
		dest.writeInt(reportstyle);
		dest.writeInt(sso);
		dest.writeInt(notification);
	}

	// Creator
	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			// Fields are set directly, in write order. Each default from the field declarations is
			// overwritten by the parcelled value.
			User u = new User();
			u.id = source.readInt();
			u.username = source.readString();
			u.password = source.readString();
			u.gesturepwd = source.readString();
			u.verifytime = source.readString();
			u.verifynum = source.readInt();
			u.isvisitor = source.readInt();
			u.effective = source.readInt();
			u.skintype = source.readInt();
			u.reportstyle = source.readInt();
			u.sso = source.readInt();
			u.notification = source.readInt();
			return u;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
