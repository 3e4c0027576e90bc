/*
 * Renders event things from a list the caller supplies, in the same row style as the plain events
 * list, and lets them be reordered through remove and insert. An edit flag switches between
 * showing a check mark and drag handle and showing a navigation arrow. Each row also appends the
 * thing's interval divided by 1000 whenever that interval is set and nonzero. Device names for
 * event-type things come from the controller's device list, read once in the constructor. The list
 * is held by reference, so the caller and the adapter see each other's changes.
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
import cn.fennenia.iot.xmpp.IotEventThing;
import cn.fennenia.iot.xmpp.IotMessageThing;
import cn.fennenia.iot.xmpp.IotRFRemoteControl;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;
import cn.fennenia.iot.xmpp.IotSMSThing;

import java.util.List;

public class EventsDragAdapter extends BaseAdapter {

	/**
	 * Held by reference, so remove and insert change the caller's list as well. Neither method
	 * calls notifyDataSetChanged, so the caller has to do that before the list redraws.
	 */
	private List<IEventThing> things;
	private Context context;
	private OnSlideActionListioner mOnSlideActionListioner;

	public void setOnSlideActionListioner(
			OnSlideActionListioner mOnSlideActionListioner) {
		this.mOnSlideActionListioner = mOnSlideActionListioner;
	}

	/**
	 * Public and read on every bind, so changing it takes effect the next time rows are redrawn.
	 */
	public boolean isedit;

	public EventsDragAdapter(Context context, List<IEventThing> things,
			boolean isedit) {

		this.context = context;
		this.things = things;
		this.isedit = isedit;
		gettriggers();
	}

	/**
	 * Stays null when SqlManager has no controller; the eventthing loop then never runs.
	 */
	private List<Device> mdevices = null;

	private void gettriggers() {

		Controller controller = SqlManager.getcontroller();
		if (controller != null) {
			mdevices = controller.getDevices();
		}
	}

	/**
	 * Moving a row takes remove followed by insert: moving index 3 to index 1 is remove(3) and
	 * then insert(thing, 1) with the removed thing. An index out of range throws, following List
	 * rules.
	 */
	public void remove(int pos) {
		things.remove(pos);
	}

	public void insert(IEventThing thing, int pos) {
		things.add(pos, thing);
	}

	@Override
	public int getCount() {
		return things.size();
	}

	@Override
	public Object getItem(int position) {
		return things.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		IEventThing thing = (IEventThing) getItem(position);

		EventHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The drag layout uses R.id.mark as the holder's icon and adds a handle and an arrow,
			// so this EventHolder takes ten views instead of eight.
			convertView = inflater.inflate(R.layout.event_drag_item, null);
			holder = new EventHolder((ImageView) convertView
					.findViewById(R.id.mark), (TextView) convertView
					.findViewById(R.id.title), (ImageView) convertView
					.findViewById(R.id.title_icon), (TextView) convertView
					.findViewById(R.id.s_title), (TextView) convertView
					.findViewById(R.id.type), (TextView) convertView
					.findViewById(R.id.event_state), (ImageView) convertView
					.findViewById(R.id.handle),(ImageView) convertView
					.findViewById(R.id.arrow), (TextView) convertView
					.findViewById(R.id.action1), (TextView) convertView
					.findViewById(R.id.action2));
			convertView.setTag(holder);
		} else {
			holder = (EventHolder) convertView.getTag();
		}

		// A new listener is made on each bind and captures this position. action1 maps to onEdit
		// and action2 to onDelete; any other id is ignored.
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

		holder.s_title.setText(R.string.event_do_state);

		// Edit mode shows the check mark and the drag handle and hides the arrow; normal mode does
		// the reverse. Both branches set all three views, because a recycled row may carry the
		// other mode.
		if (this.isedit) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.handle.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.handle.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
		}
		// An enable value of 1 shows enable in green and offers disable on action1 in red; any
		// other value reverses both.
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

		// The check drawable follows the thing's checked flag, which is only visible in edit mode.
		if (thing.isChecked()) {
			holder.icon.setBackgroundResource(R.drawable.global_check_red_on);
		} else {
			holder.icon.setBackgroundResource(R.drawable.global_check_off);
		}

		if (thing.getElementName() == "smsthing") {
			IotSMSThing _smsthing = (IotSMSThing) things.get(position);
			holder.title.setText(R.string.smsthing);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_sms);
			holder.s_title.setText(R.string.mobile);
			String durString = "";
			// An interval of -1 means none is set. Otherwise the value is divided by 1000 as a
			// double: 2500 gives 2.5 and 1000 gives 1.0, each shown in parentheses with a unit
			// suffix. An interval of 0 adds nothing.
			if (_smsthing.getInterval() != -1) {
				double dur = (double) _smsthing.getInterval() / 1000;
				if (dur != 0) {
					durString = "(" + dur + "秒)";
				}
			}

			// A null, empty or literal "null" number shows the default phone number text, with the
			// interval suffix still appended.
			if (_smsthing.getTo() == null || _smsthing.getTo().equals("")
					|| _smsthing.getTo().equals("null")) {
				holder.type.setText(context
						.getString(R.string.defalut_phone_number) + durString);
			} else {
				holder.type.setText(_smsthing.getTo() + durString);
			}
		} else if (thing.getElementName() == "messagething") {
			IotMessageThing _msgthing = (IotMessageThing) things.get(position);
			holder.title.setText(R.string.messagething);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_message);
			holder.s_title.setText(context.getText(R.string.event_user) + ":");
			String durString = "";
			if (_msgthing.getInterval() != -1) {
				double dur = (double) _msgthing.getInterval() / 1000;
				if (dur != 0) {
					durString = "(" + dur + "秒)";
				}
			}
			// Only null and empty count as no recipient here, so a literal "null" falls through
			// and is shown as text.
			if (_msgthing.getTo() == null || _msgthing.getTo().equals("")) {
				holder.type.setText(context
						.getString(R.string.defalut_account) + durString);
			} else {
				// Once the domain suffix is dropped, an empty name shows the default account, and
				// a name of exactly "all" shows the all-users text. Without the suffix, too, only an
				// exact "all" shows it.
				if (_msgthing.getTo().endsWith("@fennenia.cn")) {
					String msgTo = _msgthing.getTo().replace("@fennenia.cn", "");
					if (!msgTo.equals("")) {
						if (msgTo.equals("all")) {
							holder.type.setText("所有用户" + durString);
						} else {
							holder.type.setText(_msgthing.getTo().replace(
									"@fennenia.cn", "")
									+ durString);
						}
					} else {
						holder.type.setText(context
								.getString(R.string.defalut_account)
								+ durString);
					}
				} else if (_msgthing.getTo().equals("all")) {
					holder.type.setText("所有用户" + durString);
				} else {
					holder.type.setText(_msgthing.getTo() + durString);
				}
			}
		} else if (thing.getElementName() == "emailthing") {
			holder.title.setText(R.string.emailthing);
			holder.title_icon.setBackgroundResource(0);
			holder.type.setText("");
		} else if (thing.getElementName() == "devicething") {
			IIotDeviceControl control = null;
			IotDeviceThing _devthing = (IotDeviceThing) things.get(position);
			IotDevice device = _devthing.getDevice();
			if (device != null) {
				control = device.getDeviceControl();
			}
			holder.title.setText(R.string.device_ctl);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_switch);
			holder.s_title.setText(R.string.detail);
			String durString = "";
			if (_devthing.getInterval() != -1) {
				double dur = (double) _devthing.getInterval() / 1000;
				if (dur != 0) {
					durString = "(" + dur + "秒)";
				}
			}
			// For control device type 7 the text is the control device name, then an arrow, then
			// either the fixed suffix when the value is exactly "m=pic" or the address name.
			if (_devthing.getCtl_devtype() == 7) {

				if (_devthing.getCtl_value() != null
						&& _devthing.getCtl_value().equals("m=pic")) {
					holder.type.setText(_devthing.getCtl_devname() + "→抓图"
							+ durString);
				} else {
					holder.type.setText(_devthing.getCtl_devname() + "→"
							+ _devthing.getCtl_addrname() + durString);
				}

			} else if (control == null) {
				// Without a device control the type text is cleared, and the interval suffix is
				// dropped as well.
				holder.type.setText("");
			} else if (control.getElementName() == "rfremote") {
				IotRFRemoteControl Remote = (IotRFRemoteControl) _devthing
						.getDevice().getDeviceControl();
				// Shows the control device name and the first button's name; an empty button list
				// makes get(0) throw.
				holder.type.setText(_devthing.getCtl_devname() + "→"
						+ Remote.getButtonList().get(0).getName() + durString);
			} else if (control.getElementName() == "rs485device") {
				IotRS485DeviceControl RS485 = (IotRS485DeviceControl) _devthing
						.getDevice().getDeviceControl();
				// Only the first address is read. A current value other than "1" or "0" clears the
				// text.
				if (RS485.getDeviceAddressesList().get(0).getCurValue()
						.equals("1")) {
					holder.type.setText(_devthing.getCtl_devname()
							+ "→"
							+ context.getText(R.string.event_switch_on)
							+ RS485.getDeviceAddressesList().get(0).getName()
							+ durString);
				} else if (RS485.getDeviceAddressesList().get(0).getCurValue()
						.equals("0")) {
					holder.type.setText(_devthing.getCtl_devname()
							+ "→"
							+ context.getText(R.string.event_switch_off)
							+ RS485.getDeviceAddressesList().get(0).getName()
							+ durString);
				} else {
					holder.type.setText("");
				}
			}
		} else if (thing.getElementName() == "eventthing") {
			String name = null;

			// The cast relies on the element name matching the thing's class.
			IotEventThing _eventthing = (IotEventThing) things.get(position);

			holder.title.setText(R.string.eventthing);
			holder.title_icon.setBackgroundResource(R.drawable.trigger_trigger);
			holder.s_title.setText(R.string.detail);
			String durString = "";
			if (_eventthing.getInterval() != -1) {
				double dur = (double) _eventthing.getInterval() / 1000;
				if (dur != 0) {
					durString = "(" + dur + "秒)";
				}
			}
			// look up the name of the target device among the controller's devices
			for (int i = 0; mdevices != null && i < mdevices.size(); i++) {
				// A thing with no device never matches a row. It gets the all-devices text only
				// when getAll is true and mdevices has at least one entry, since the loop sets it
				// at most once per pass.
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
			// Only null and empty become empty here; a literal "null" name is shown as it is.
			if (name == null || name.equals("")) {
				name = "";
			}
			// The event thing's own state picks the wording; the interval suffix follows the name.
			if (_eventthing.getState() == 1) {
				holder.type.setText(context.getText(R.string.enable) + "→"
						+ name + durString);
			} else {
				holder.type.setText(context.getText(R.string.disable) + "→"
						+ name + durString);
			}

		}
		// Reattached on every bind so that recycled buttons report this row's position.
		holder.action1.setOnClickListener(actionlistener);
		holder.action2.setOnClickListener(actionlistener);

		return convertView;
	}
}
