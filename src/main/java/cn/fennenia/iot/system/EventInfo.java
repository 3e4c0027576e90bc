/*
 * Parcelable holder for one event action's settings. writeToParcel and CREATOR use the same order,
 * four ints and then three strings, and that order is the only thing tying the two sides together.
 */
package cn.fennenia.iot.system;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 编辑中的事件动作属性（启用、强制、间隔、级别、消息的接收者/标题/内容），
 * 经Intent extra "eventInfo" 交给IotService，由XmppClient写成&lt;attribute&gt;
 */
public class EventInfo implements Parcelable {
	private int enable;
	private int force;
	private int interval;
	private int lv;
	private String to;
	private String subject;
	private String content;

	public EventInfo() {
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setLv(int lv) {
		this.lv = lv;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout; createFromParcel reads by position, so reordering or
		// adding a field means changing both methods together.
		dest.writeInt(enable);
		dest.writeInt(force);
		dest.writeInt(interval);
		dest.writeInt(lv);
		dest.writeString(to);
		dest.writeString(subject);
		dest.writeString(content);
	}

	public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
		@Override
		public EventInfo createFromParcel(Parcel source) {
			// Fields are assigned directly instead of through setters; a string written as null
			// reads back as null.
			EventInfo info = new EventInfo();
			info.enable = source.readInt();
			info.force = source.readInt();
			info.interval = source.readInt();
			info.lv = source.readInt();
			info.to = source.readString();
			info.subject = source.readString();
			info.content = source.readString();
			return info;
		}

		@Override
		public EventInfo[] newArray(int size) {
			return new EventInfo[size];
		}
	};
}
