/*
 * Stores a spoken name with several pinyin spellings and an owner, plus optional links to a scene,
 * device, unit, command, preset point, camera command, system command or talk word. Each link
 * getter loads lazily. When its field is null, it reads the matching foreign-key column of this
 * row from the voicepinyin table with raw SQL, loads the target with DataSupport.find and caches
 * it. The Parcelable methods write and read every field, the eight linked objects included, in one
 * fixed order, so each linked class must itself be Parcelable.
 */
package cn.fennenia.iot.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * 语音拼音实体类
 */
public class VoicePinyin extends DataSupport implements Parcelable {


	private int id;
	private String name;
	private String pinyin;
	private String pinyin_underline;
	private String pinyin_logogram;
	private String owner;
	/**
	 * These eight fields cache linked objects. Null means either not loaded yet or no link stored.
	 */
	private Scene scene;
	private Device device;
	private Unit unit;
	private Command command;
	private PresetPoint preset;
	private CameraCommand cameraCommand;
	private SystemCommand systemCommand;
	private TalkWord talkWord;

	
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

	public String getPinyin_underline() {
		return pinyin_underline;
	}

	public void setPinyin_underline(String pinyin_underline) {
		this.pinyin_underline = pinyin_underline;
	}

	public String getPinyin_logogram() {
		return pinyin_logogram;
	}

	public void setPinyin_logogram(String pinyin_logogram) {
		this.pinyin_logogram = pinyin_logogram;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	/**
	 * Runs only while the cache is empty. It selects scene_id for this id and walks every returned
	 * row, so with several rows the last one wins; normally the single row gives its key. A key of
	 * 0 is taken as no link, so the method returns null and queries again on the next call.
	 */
	public Scene getScene() {
		if (scene == null) {
			// Stays 0 when no row matches, which skips the find below.
			int ID = 0;
			String sql = "select scene_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			// Reading is guarded by the row count because with an empty result moveToFirst leaves
			// no row to read.
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("scene_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			// The cursor is closed before find runs, whether or not a row matched.
			cursor.close();
			if (ID != 0) {
				scene = DataSupport.find(Scene.class, ID);
			}
		}
		return scene;
	}

	/**
	 * Only the cached field changes. Later getScene calls return this object without querying.
	 */
	public void setScene(Scene scene) {
		this.scene = scene;
	}

	/**
	 * Uses the same lookup as getScene, reading device_id.
	 */
	public Device getDevice() {
		if (device == null) {
			int ID = 0;
			String sql = "select device_id from voicepinyin where id='" + this.id
					+ "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("device_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				device = DataSupport.find(Device.class, ID);
			}
		}
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Uses the same lookup as getScene, reading unit_id.
	 */
	public Unit getUnit() {
		if (unit == null) {
			int ID = 0;
			String sql = "select unit_id from voicepinyin where id='" + this.id
					+ "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("unit_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				unit = DataSupport.find(Unit.class, ID);
			}
		}
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	/**
	 * Uses the same lookup as getScene, reading command_id.
	 */
	public Command getCommand() {
		if (command == null) {
			int ID = 0;
			String sql = "select command_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("command_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				command = DataSupport.find(Command.class, ID);
			}
		}
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	/**
	 * Uses the same lookup as getScene. The column is presetpoint_id, not preset_id: it is named
	 * after the PresetPoint class, not this field.
	 */
	public PresetPoint getPreset() {
		if (preset == null) {
			int ID = 0;
			String sql = "select presetpoint_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("presetpoint_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				preset = DataSupport.find(PresetPoint.class, ID);
			}
		}
		return preset;
	}

	public void setPreset(PresetPoint preset) {
		this.preset = preset;
	}

	/**
	 * Uses the same lookup as getScene, reading cameracommand_id.
	 */
	public CameraCommand getCameraCommand() {
		if (cameraCommand == null) {
			int ID = 0;
			String sql = "select cameracommand_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("cameracommand_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				cameraCommand = DataSupport.find(CameraCommand.class, ID);
			}
		}
		return cameraCommand;
	}

	public void setCameraCommand(CameraCommand cameraCommand) {
		this.cameraCommand = cameraCommand;
	}

	/**
	 * Uses the same lookup as getScene, reading systemcommand_id.
	 */
	public SystemCommand getSystemCommand() {
		if (systemCommand == null) {
			int ID = 0;
			String sql = "select systemcommand_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("systemcommand_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				systemCommand = DataSupport.find(SystemCommand.class, ID);
			}
		}
		return systemCommand;
	}

	public void setSystemCommand(SystemCommand systemCommand) {
		this.systemCommand = systemCommand;
	}

	/**
	 * Uses the same lookup as getScene, reading talkword_id.
	 */
	public TalkWord getTalkWord() {
		if (talkWord == null) {
			int ID = 0;
			String sql = "select talkword_id from voicepinyin where id='"
					+ this.id + "'";
			Cursor cursor = DataSupport.findBySQL(sql);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int index = cursor.getColumnIndex("talkword_id");
				do {
					ID = cursor.getInt(index);
				} while (cursor.moveToNext());
			}
			cursor.close();
			if (ID != 0) {
				talkWord = DataSupport.find(TalkWord.class, ID);
			}
		}
		return talkWord;
	}

	public void setTalkWord(TalkWord talkWord) {
		this.talkWord = talkWord;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are read directly rather than through the getters, so links not yet loaded are
		// written as null and nothing is queried here. Because id is written, the copy can still
		// load those links later on its own. The order must match createFromParcel.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(pinyin);
		dest.writeString(pinyin_underline);
		dest.writeString(pinyin_logogram);
		dest.writeString(owner);
		// writeParcelable records a null marker for an empty link, and readParcelable turns it
		// back into null.
		dest.writeParcelable(scene, flags);
		dest.writeParcelable(device, flags);
		dest.writeParcelable(unit, flags);
		dest.writeParcelable(command, flags);
		dest.writeParcelable(preset, flags);
		dest.writeParcelable(cameraCommand, flags);
		dest.writeParcelable(systemCommand, flags);
		dest.writeParcelable(talkWord, flags);
	}

	// Creator
	public static final Parcelable.Creator<VoicePinyin> CREATOR = new Creator<VoicePinyin>() {
		@Override
		public VoicePinyin createFromParcel(Parcel source) {
			VoicePinyin p = new VoicePinyin();
			p.id = source.readInt();
			p.name = source.readString();
			p.pinyin = source.readString();
			p.pinyin_underline = source.readString();
			p.pinyin_logogram = source.readString();
			p.owner = source.readString();
			// Each target class's own class loader is passed so the parcel can rebuild that class.
			// The eight reads must follow the same order as the writes.
			p.scene = source.readParcelable(Scene.class.getClassLoader());
			p.device = source.readParcelable(Device.class.getClassLoader());
			p.unit = source.readParcelable(Unit.class.getClassLoader());
			p.command = source.readParcelable(Command.class.getClassLoader());
			p.preset = source.readParcelable(PresetPoint.class.getClassLoader());
			p.cameraCommand = source.readParcelable(CameraCommand.class
					.getClassLoader());
			p.systemCommand = source.readParcelable(SystemCommand.class
					.getClassLoader());
			p.talkWord = source.readParcelable(TalkWord.class
					.getClassLoader());
			return p;
		}

		@Override
		public VoicePinyin[] newArray(int size) {
			// Needed by the Parcelable contract for building typed arrays; the slots start null.
			return new VoicePinyin[size];
		}
	};


}
