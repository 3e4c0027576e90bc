/*
 * A LitePal row for a common speech word, with a Parcelable form that carries only the id and
 * name. Its pinyin rows are looked up by this word's id.
 */
package cn.fennenia.iot.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 语音识别的通用词（如“灯”“窗”），其拼音行 VoicePinyin 以 talkword_id 指向它。
 */
public class TalkWord extends DataSupport implements Parcelable {
	public static final Parcelable.Creator<TalkWord> CREATOR = new Parcelable.Creator<TalkWord>() {

		@Override
		public TalkWord createFromParcel(Parcel source) {
			TalkWord t = new TalkWord();
			t.id = source.readInt();
			t.name = source.readString();
			return t;
		}

		@Override
		public TalkWord[] newArray(int size) {
			return new TalkWord[size];
		}
	};

	private int id;
	private String name;
	/**
	 * Starts empty and is replaced on each getVoicePinyins call. An unparcelled word keeps this
	 * empty list until the getter runs.
	 */
	private List<VoicePinyin> voicePinyins = new ArrayList<>();

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 每次按 talkword_id 重新查询。
	 */
	public List<VoicePinyin> getVoicePinyins() {
		// For an unsaved word the id is 0, so the query asks for rows whose talkword_id is 0.
		voicePinyins = DataSupport.where("talkword_id = ?", String.valueOf(id)).find(VoicePinyin.class);
		return voicePinyins;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 拼音列表不写入，接收方由 getVoicePinyins 按 id 查询
		dest.writeInt(id);
		dest.writeString(name);
	}
}
