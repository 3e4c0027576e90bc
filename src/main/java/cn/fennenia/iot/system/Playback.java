/*
 * Holds the parameters of a playback request: the scene's device, the start and end dates,
 * protocol, url, key and state. toString turns it into a playback XML element, and it implements
 * Parcelable so it can travel inside an Android Parcel.
 */
package cn.fennenia.iot.system;

import android.os.Parcel;
import android.os.Parcelable;

import cn.fennenia.iot.model.Scene;

public class Playback implements Parcelable {
	private Scene scene;
	private String _startdate;
	private String _enddate;
	private String _protocol;
	private String _url;
	private String _key;
	private String _state;
	
	
	public Scene getScene() {
		return scene;
	}


	public void setScene(Scene scene) {
		this.scene = scene;
	}


	public String getstate() {
		return _state;
	}


	public void setstate(String state) {
		this._state = state;
	}


	public String getstartdate() {
		return _startdate;
	}


	public void setstartdate(String startdate) {
		this._startdate = startdate;
	}


	public String getenddate() {
		return _enddate;
	}


	public void setenddate(String enddate) {
		this._enddate = enddate;
	}


	public String getprotocol() {
		return _protocol;
	}


	public void setprotocol(String protocol) {
		this._protocol = protocol;
	}


	public String geturl() {
		return _url;
	}


	public void seturl(String url) {
		this._url = url;
	}


	public String getkey() {
		return _key;
	}


	public void setkey(String key) {
		this._key = key;
	}
	

	public Playback(){	
		
	}

	@Override
	public int describeContents() {
		return 0;
	}	
	
	/**
	 * Writes only the non-null fields, in a fixed order. Example: a scene with mid 7 and type 3,
	 * plus a start date of x, gives <playback><device id="7"
	 * type="3"></device><startdate>x</startdate></playback>.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("<playback>");
		if(scene!=null){
			buf.append("<device id=\""+String.valueOf(scene.getMid())+"\" type=\""+String.valueOf(scene.getType())+"\"></device>");
		}
		if (_startdate != null) {
			buf.append("<startdate>");
			buf.append(_startdate);
			buf.append("</startdate>");
		}
		if (_enddate != null) {
			buf.append("<enddate>");
			buf.append(_enddate);
			buf.append("</enddate>");
		}
		if (_protocol != null) {
			buf.append("<protocol>");
			buf.append(_protocol);
			buf.append("</protocol>");
		}
		if (_url != null) {
			buf.append("<url>");
			buf.append(_url);
			buf.append("</url>");
		}
		if (_key != null) {
			buf.append("<key>");
			buf.append(_key);
			buf.append("</key>");
		}
		if (_state != null) {
			buf.append("<state>");
			buf.append(_state);
			buf.append("</state>");
		}
		buf.append("</playback>");
		return buf.toString();
	}


	/**
	 * The write order here must match the read order in CREATOR exactly: six strings, then the
	 * scene. Reordering either side would put values into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_startdate);
		dest.writeString(_enddate);
		dest.writeString(_protocol);
		dest.writeString(_url);
		dest.writeString(_key);
		dest.writeString(_state);
		dest.writeParcelable(scene, flags);
	}
	
	public static final Parcelable.Creator<Playback> CREATOR = new Creator<Playback>() {

		@Override
		public Playback createFromParcel(Parcel source) {
			Playback playback = new Playback();
			playback._startdate = source.readString();
			playback._enddate = source.readString();
			playback._protocol = source.readString();
			playback._url = source.readString();
			playback._key = source.readString();
			playback._state = source.readString();
			// The scene is read with Scene's class loader so that the parcel can build it; a null
			// scene written above reads back as null.
			playback.scene=source.readParcelable(Scene.class.getClassLoader());
			return playback;
		}

		@Override
		public Playback[] newArray(int size) {
			return new Playback[size];
		}		
	};
}
