/*
 * Abstract base for event extensions. It keeps id, enable, level, force, interval and a checked
 * flag, and inherits the key-value attribute map from IotAttribute. The element name, XML output
 * and parcelling are left for subclasses to implement.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * EventThing 事件抽象
 */
public abstract class IEventThing extends IotAttribute implements PacketExtension,Parcelable{
	
	private int id;
	private int enable;
	/**
	 * lv and force start at -1 instead of the int default 0, so 0 stays a distinct value; id,
	 * enable and interval start at 0.
	 */
	private int lv=-1;
	private int force=-1;
	private int interval;
	private boolean isChecked;
	
	public void setId(int id){
		this.id = id;
	}
	public void setEnable(int enable){
		this.enable = enable;
	}
	public int getId(){
		return id;
	}
	public int getEnable(){
		return enable;
	}	
	
	//	getElementName(),toXML(),parceble 由继承者实现
	public int getLv() {
		return lv;
	}
	public void setLv(int lv) {
		this.lv = lv;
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
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	@Override
	public String getNamespace() {
		return "";
	}
	
}
