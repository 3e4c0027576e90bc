/*
 * A LitePal row for one alarm message that can also travel in a Parcel. writeToParcel and the
 * CREATOR move the same ten fields in the same order. getController fills in the controller link
 * from the database when it is absent, using the row id that is carried across the Parcel.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * 安全（报警）消息，属于一个主控。作为 Intent 额外数据 "msg" 传给图片浏览页。
 */
public class SecurityMessages extends DataSupport implements Parcelable {
	public static final Parcelable.Creator<SecurityMessages> CREATOR = new Parcelable.Creator<SecurityMessages>() {

		@Override
		public SecurityMessages createFromParcel(Parcel source) {
			// 读取顺序与 writeToParcel 一致
			SecurityMessages m = new SecurityMessages();
			m.id = source.readInt();
			m.mid = source.readInt();
			m.evtid = source.readString();
			m.subject = source.readString();
			m.msg = source.readString();
			m.datetime = source.readString();
			m.ps = source.readString();
			m.webUrl = source.readString();
			m.size = source.readInt();
			// Controller's class loader lets the Parcel find Controller's CREATOR when it rebuilds
			// the nested object; the result is null when null was written.
			m.controller = source.readParcelable(Controller.class.getClassLoader());
			return m;
		}

		@Override
		public SecurityMessages[] newArray(int size) {
			return new SecurityMessages[size];
		}
	};

	private int id;
	private int mid;// 服务器上的消息 id
	private String evtid;// 事件 id，图片文件以它命名
	private String subject;
	private String msg;
	private String datetime;
	private String ps;// 图片名列表，以 ; 分隔
	private String webUrl;
	private int size;// 图片数
	private Controller controller;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public String getEvtid() {
		return evtid;
	}

	public void setEvtid(String evtid) {
		this.evtid = evtid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getPs() {
		return ps;
	}

	public void setPs(String ps) {
		this.ps = ps;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * 字段为空时按本行的 controller_id 列查出主控并缓存；为 0 时返回 null。
	 */
	public Controller getController() {
		if (controller == null) {
			int controller_id = 0;
			// The foreign key column is read with plain SQL because the object only holds its own
			// id. For an unsaved message, whose id is 0, no row matches.
			Cursor cursor = DataSupport.findBySQL("select controller_id from securitymessages where id = ?",
					String.valueOf(id));
			if (cursor.moveToFirst()) {
				controller_id = cursor.getInt(cursor.getColumnIndex("controller_id"));
			}
			cursor.close();
			// A zero means no row or no link. The field then stays null, so the next call runs the
			// query again. A found controller is kept, and later database changes are not seen.
			if (controller_id != 0) {
				controller = DataSupport.find(Controller.class, controller_id);
			}
		}
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A field added to the class must be written here and read at the same place in
		// createFromParcel; otherwise every later field is read shifted.
		dest.writeInt(id);
		dest.writeInt(mid);
		dest.writeString(evtid);
		dest.writeString(subject);
		dest.writeString(msg);
		dest.writeString(datetime);
		dest.writeString(ps);
		dest.writeString(webUrl);
		dest.writeInt(size);
		// 写字段本身：未加载的主控为 null，接收方用 getController 按 id 再查
		dest.writeParcelable(controller, flags);
	}
}
