/*
 * Represents a state element holding board, mobile, events, start time and current time values,
 * plus an optional Iotalarmguard and an optional IotStateEventlist. toXML builds the element from
 * the fields, omitting values set to their absence markers. The Provider fills an instance by
 * walking child tags and delegating the two nested elements to their own providers. Parcelling
 * copies every field in a fixed order, with the nested objects written as parcelables.
 */
package cn.fennenia.iot.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class IotState implements PacketExtension, Parcelable {

	public final static String ELEMENT_NAME = "state";
	/**
	 * The four type fields are carried only through the parcel. Neither toXML nor the Provider
	 * reads or sets them.
	 */
	private int _boardtype;
	private int _mobiletype;
	private int _eventstype;
	private int _starttimetype;
	private int _board;
	private int _mobile;
	private int _events;
	private long _starttime;
	private int curstate;
	private long curtime;
	private Iotalarmguard alarmguard;
	
	private IotStateEventlist eventList;

	public int board() {
		return _board;
	}

	public void setBoard(int val) {
		_board = val;
	}

	public void setBoardType(int val) {
		_boardtype = val;
	}

	public int mobile() {
		return _mobile;
	}

	public void setMobile(int val) {
		_mobile = val;
	}

	public void setMobileType(int val) {
		_mobiletype = val;
	}

	public int events() {
		return _events;
	}

	public void setEvents(int val) {
		_events = val;
	}

	public void setEventsType(int val) {
		_eventstype = val;
	}

	public long startTime() {
		return _starttime;
	}

	public void setStartTime(long val) {
		_starttime = val;
	}

	public void setStartTimeType(int val) {
		_starttimetype = val;
	}

	public int getCurstate() {
		return curstate;
	}

	public void setCurstate(int curstate) {
		this.curstate = curstate;
	}

	public long getCurtime() {
		return curtime;
	}

	public void setCurtime(long curtime) {
		this.curtime = curtime;
	}

	public Iotalarmguard getAlarmguard() {
		return alarmguard;
	}

	public void setAlarmguard(Iotalarmguard alarmguard) {
		this.alarmguard = alarmguard;
	}
	
	public IotStateEventlist getEventList() {
		return eventList;
	}

	public void setEventList(IotStateEventlist eventlist) {
		this.eventList = eventlist;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		buf.append(">");
		// -999 marks board, mobile, events and starttime as absent, while 0 marks curtime as
		// absent. A new instance holds 0 in all four of the first fields, so they are written
		// unless set to -999. For example, with board -999, mobile 2, events 1, curstate 4,
		// starttime -999 and curtime 0, the output is <state><mobile>2</mobile><events
		// curstate="4">1</events></state>.
		if (_board != -999){
			buf.append("<board>");
			buf.append(_board);
			buf.append("</board>");
		}
		if (_mobile != -999){
			buf.append("<mobile>");
			buf.append(_mobile);
			buf.append("</mobile>");
		}
		if (_events != -999){
			// curstate travels as an attribute of events, so it is written only when events is
			// present.
			buf.append("<events curstate=\"");
			buf.append(curstate);
			buf.append("\">");
			buf.append(_events);
			buf.append("</events>");
		}
		if (_starttime != -999){
			buf.append("<starttime>");
			buf.append(_starttime);
			buf.append("</starttime>");
		}
		
		if (curtime != 0){
			buf.append("<curtime>");
			buf.append(curtime);
			buf.append("</curtime>");
		}
		
		if(alarmguard != null){
			buf.append(alarmguard.toXML());
		}
		
		if(eventList !=  null)
			buf.append(eventList.toXML());
		buf.append("</").append(ELEMENT_NAME).append(">");

		return buf.toString();
	}
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			PacketExtensionProvider  evevtlistProvider = new IotStateEventlist.Provider();
			PacketExtensionProvider alarmguardProvider = new Iotalarmguard.Provider();
			IotState result = new IotState();

			boolean done = false;

			// The loop ends only at the closing state tag. Start tags it does not recognise are
			// stepped over one event at a time.
			while (!done) {
				int eventType = parser.next();
				String elementName = parser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (elementName.equals("board")) {
						String borad = parser.nextText();
						int board = Integer.parseInt(borad);
						result.setBoard(board);
					} else if (elementName.equals("mobile")) {
						int mobile = Integer.parseInt(parser.nextText());
						result.setMobile(mobile);
					} else if (elementName.equals("events")) {
						// The attribute is read before nextText because nextText moves the parser
						// past the start tag. A missing curstate makes Integer.valueOf throw,
						// which aborts the whole parse.
						int curstate = Integer.valueOf(parser.getAttributeValue("", "curstate"));
						result.setCurstate(curstate);
						int events = Integer.parseInt(parser.nextText());
						result.setEvents(events);
					} else if (elementName.equals("starttime")) {
						long starttime = Long.parseLong(parser.nextText());
						result.setStartTime(starttime);
					} else if (elementName.equals("curtime")) {
						String curtime= parser.nextText();	
						result.setCurtime(Long.parseLong(curtime));
					}else if(elementName.equals("alarmguard")){
						Iotalarmguard alarmguard = (Iotalarmguard) alarmguardProvider.parseExtension(parser);
						result.setAlarmguard(alarmguard);
					}else if (elementName.equals("eventlist")) {
						// IotStateEventlist's provider consumes events up to its own closing
						// eventlist tag. This loop then resumes after that subtree.
						IotStateEventlist evt = (IotStateEventlist)evevtlistProvider.parseExtension(parser);
						result.setEventList(evt);
						

					} 
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(result.getElementName())) {
						done = true;
					}
				}
			}
			return result;
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// The write order must match createFromParcel exactly. It is four type ints, board,
		// mobile, events, starttime as a long, curstate, curtime as a long, then the two nested
		// parcelables, either of which may be null.
		dest.writeInt(_boardtype);
		dest.writeInt(_mobiletype);
		dest.writeInt(_eventstype);
		dest.writeInt(_starttimetype);
		dest.writeInt(_board);
		dest.writeInt(_mobile);
		dest.writeInt(_events);
		dest.writeLong(_starttime);
		dest.writeInt(curstate);
		dest.writeLong(curtime);
		
		dest.writeParcelable(alarmguard, flags);
		dest.writeParcelable(eventList, flags);
	}
	
	public static final Parcelable.Creator<IotState> CREATOR = new
			Parcelable.Creator<IotState>(){

				@Override
				public IotState createFromParcel(Parcel source) {
					IotState state = new IotState();
					
					// These reads mirror writeToParcel step for step. Reordering either side would
					// shift every later value into the wrong field.
					state.setBoardType(source.readInt());
					state.setMobileType(source.readInt());
					state.setEventsType(source.readInt());
					state.setStartTimeType(source.readInt());
					state.setBoard(source.readInt());
					state.setMobile(source.readInt());
					state.setEvents(source.readInt());
					state.setStartTime(source.readLong());
					state.setCurstate(source.readInt());
					state.setCurtime(source.readLong());
					state.setAlarmguard((Iotalarmguard)source.readParcelable(Iotalarmguard.class.getClassLoader()));
					state.setEventList((IotStateEventlist)source.readParcelable(IotEventDo.class.getClassLoader()));
					return state;
				}

				@Override
				public IotState[] newArray(int size) {
					return new IotState[size];
				}
		
			};
	


}
