/*
 * Builds one list row for each event thing held by an IotEventDo. Each row shows the thing's kind,
 * its target and whether it is enabled, plus two action buttons that pass taps to an edit/delete
 * listener. The constructor reads the controller's device list from SqlManager once, and getView
 * uses it only to name the target of an event-type thing. getCount and getItem read eventdo's
 * thing list on every call, so that list must stay unchanged between counting and binding. Rows
 * are recycled through an EventHolder stored as the view tag.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IEventThing;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceThing;
import cn.fennenia.iot.xmpp.IotEventDo;
import cn.fennenia.iot.xmpp.IotEventThing;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;
import cn.fennenia.iot.xmpp.IotSMSThing;

import java.util.List;

public class EventsAdapter extends BaseAdapter {

	/**
	 * Source of the rows: the count and each item are read from its thing list on every call, not
	 * from a copy.
	 */
	private IotEventDo eventdo;
	private Context context;
	/**
	 * Optional; while it is unset, taps on either action button do nothing.
	 */
	private OnSlideActionListioner mOnSlideActionListioner;
	public void setOnSlideActionListioner(
			OnSlideActionListioner mOnSlideActionListioner) {
		this.mOnSlideActionListioner = mOnSlideActionListioner;
	}

	public EventsAdapter(Context context, IotEventDo eventdo) {

		this.context = context;
		this.eventdo = eventdo;
		// The device list is loaded only here, so a device added later gets no name until a new
		// adapter is built.
		gettriggers();
	}

	/**
	 * Stays null when SqlManager returns no controller; the eventthing branch checks for null
	 * before it loops.
	 */
	private List<Device> mdevices = null;
	private void gettriggers() {
		Controller controller = SqlManager.getcontroller();
		if (controller != null) {
			mdevices = controller.getDevices();
		}
	}

	@Override
	public int getCount() {
		// Read live, so the list may grow or shrink between binds as long as the view is told to
		// refresh.
		return eventdo.getThings().size();
	}

	@Override
	public Object getItem(int position) {
		return eventdo.getThings().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		IEventThing thing = (IEventThing) getItem(position);

		EventHolder holder;
		// Inflating and finding the child views happen only for a new row; a recycled row reuses
		// the holder stored in its tag, so that tag must always be an EventHolder.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.event_item, null);
			holder = new EventHolder((ImageView) convertView
					.findViewById(R.id.icon), (TextView) convertView
					.findViewById(R.id.title), (ImageView) convertView
					.findViewById(R.id.title_icon), (TextView) convertView
					.findViewById(R.id.s_title), (TextView) convertView
					.findViewById(R.id.type), (TextView) convertView
					.findViewById(R.id.event_state), (TextView) convertView
					.findViewById(R.id.action1), (TextView) convertView
					.findViewById(R.id.action2));
			convertView.setTag(holder);
		} else {
			holder = (EventHolder) convertView.getTag();
		}

		// A new listener is made on each bind and captures this row's position. Because the
		// buttons are rebound at the end, a recycled row reports the position it was last bound
		// to. action1 maps to onEdit and action2 to onDelete; any other id is ignored.
		View.OnClickListener actionlistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.action1:
					if (mOnSlideActionListioner != null) {
						mOnSlideActionListioner.onEdit(position);
					}
					break;
				case R.id.action2:
					if (mOnSlideActionListioner != null) {
						mOnSlideActionListioner.onDelete(position);
					}
					break;
				}
			}
		};
		

		// Default subtitle. The sms, message, device and event branches overwrite it, while
		// emailthing and unmatched kinds keep it.
		holder.s_title.setText(R.string.event_do_state);
		// An enable value of 1 shows the state label as enable in green and offers disable on
		// action1 in red; any other value, such as 0 or -1, gives the reverse.
		if (thing.getEnable() == 1) {
			holder.action1.setBackgroundColor(context.getResources().getColor(
					R.color.sensor_red));
			holder.action1.setText(R.string.disable);
			holder.action1.setTextColor(context.getResources().getColor(
					R.color.White));
			holder.evttype.setTextColor(context.getResources().getColor(
					R.color.enable_green));
			holder.evttype.setText(R.string.enable);
		} else {
			holder.action1.setBackgroundColor(context.getResources().getColor(
					R.color.enable_green));
			holder.action1.setText(R.string.enable);
			holder.action1.setTextColor(context.getResources().getColor(
					R.color.White));
			holder.evttype.setTextColor(context.getResources().getColor(
					R.color.sensor_red));
			holder.evttype.setText(R.string.disable);
		}

		// The element name picks the branch, and each branch casts the item to its concrete class,
		// so a thing's name must agree with its class or the cast throws.
		if (thing.getElementName() == "smsthing") {
			IotSMSThing _smsthing = (IotSMSThing) eventdo.getThings()
					.get(position);
			holder.title.setText(R.string.smsthing);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_sms);
			holder.s_title.setText(R.string.mobile);
			// A null recipient, an empty one and the literal text "null" all show the default
			// phone number text.
			if (_smsthing.getTo() == null || _smsthing.getTo().equals("")
					|| _smsthing.getTo().equals("null")) {
				holder.type.setText(R.string.defalut_phone_number);
			} else {
				holder.type.setText(_smsthing.getTo());
			}
		} else if (thing.getElementName() == "messagething") {
			IotMessageThing _msgthing = (IotMessageThing) eventdo.getThings()
					.get(position);
			holder.title.setText(R.string.messagething);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_message);
			holder.s_title.setText(context.getText(R.string.event_user) + ":");
			if (_msgthing.getTo() == null || _msgthing.getTo().equals("")
					|| _msgthing.getTo().equals("null")) {
				holder.type.setText(R.string.defalut_account);
			} else {
				// An account ending with the domain suffix shows only the part before it, so
				// "user1" plus the suffix displays as "user1".
				if (_msgthing.getTo().endsWith("@fennenia.cn")) {
					holder.type.setText(_msgthing.getTo().replace("@fennenia.cn",
							""));
				} else {
					holder.type.setText(_msgthing.getTo());
				}
			}
		} else if (thing.getElementName() == "emailthing") {
			holder.title.setText(R.string.emailthing);
			// A resource id of 0 clears the title icon's background.
			holder.title_icon.setBackgroundResource(0);
			holder.type.setText("");
		} else if (thing.getElementName() == "devicething") {
			// control stays null when the thing has no device. That leads to the blank-text branch
			// below, unless the control device type is 7.
			IIotDeviceControl control = null;
			IotDeviceThing _devthing = (IotDeviceThing) eventdo.getThings()
					.get(position);
			IotDevice device = _devthing.getDevice();
			if (device != null) {
				control = device.getDeviceControl();
			}
			holder.title.setText(R.string.device_ctl);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_switch);
			holder.s_title.setText(R.string.detail);
			// For control device type 7 the text comes from the thing's own ctl fields, not from a
			// device control. A value of exactly "m=pic" adds a fixed suffix after the arrow; any
			// other value, including null, adds the address name.
			if (_devthing.getCtl_devtype() == 7) {

				if (_devthing.getCtl_value()!=null&& _devthing.getCtl_value().equals("m=pic")) {
					holder.type.setText(context
							.getText(R.string.event_switch_click)+"→抓图");
				} else {
					holder.type.setText(context
							.getText(R.string.event_switch_click)
							+ "→"
							+ _devthing.getCtl_addrname());
				}

			} else if (control == null) {
				holder.type.setText("");
			} else if (control.getElementName() == "rfremote") {
				// Only the first button's name is shown; an empty button list makes get(0) throw.
				IotRFRemoteControl Remote = (IotRFRemoteControl) _devthing
						.getDevice().getDeviceControl();
				holder.type.setText(context
						.getText(R.string.event_switch_click)
						+ "→"
						+ Remote.getButtonList().get(0).getName());
			} else if (control.getElementName() == "rs485device") {
				IotRS485DeviceControl RS485 = (IotRS485DeviceControl) _devthing
						.getDevice().getDeviceControl();
				// Only the first address is read. A current value other than "1" or "0" clears the
				// text.
				if (RS485.getDeviceAddressesList().get(0).getCurValue()
						.equals("1")) {
					holder.type.setText(context
							.getText(R.string.event_switch_on)
							+ "→"
							+ RS485.getDeviceAddressesList().get(0).getName());
				} else if (RS485.getDeviceAddressesList().get(0).getCurValue()
						.equals("0")) {
					holder.type.setText(context
							.getText(R.string.event_switch_off)
							+ "→"
							+ RS485.getDeviceAddressesList().get(0).getName());
				} else {
					holder.type.setText("");
				}
			}
		} else if (thing.getElementName() == "eventthing") {
			// Stays null unless the loop below sets it.
			String name = null;
			IotEventThing _eventthing = (IotEventThing) eventdo.getThings()
					.get(position);

			holder.title.setText(R.string.eventthing);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_trigger);
			holder.s_title.setText(R.string.detail);
			// look up the name of the target device among the controller's devices
			for (int i = 0; mdevices != null && i < mdevices.size(); i++) {
				// With no device, the loop only chooses between the all-devices text and no name.
				// A match needs both id and type to agree. When mdevices is null or empty the loop
				// never runs and the name stays blank.
				if (_eventthing.getDevice() == null) {
					if (_eventthing.getAll()) {
						name = context.getString(R.string.all_device);
					}
					continue;
				} else if (_eventthing.getDevice().getId() == mdevices.get(i)
						.getDevid()
						&& _eventthing.getDevice().getType() == mdevices.get(i)
								.getType()) {
					name = mdevices.get(i).getName();
					break;
				}
			}
			// A null, empty or literal "null" name becomes empty, so for example a state of 1 with
			// no matching device shows the enable text followed by the arrow alone.
			if (name == null || name.equals("") || name.equals("null")) {
				name = "";
			}

			// The wording comes from the event thing's own state, not from getEnable, which drives
			// the label above.
			if (_eventthing.getState() == 1) {
				holder.type.setText(context.getText(R.string.enable)+ "→" + name);
			} else {
				holder.type.setText(context.getText(R.string.disable)+ "→" + name);
			}

		}
		// Reattached on every bind so that a recycled row's buttons carry this bind's position.
		holder.action1.setOnClickListener(actionlistener);
		holder.action2.setOnClickListener(actionlistener);
		return convertView;
	}

}
