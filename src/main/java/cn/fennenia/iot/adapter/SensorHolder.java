/*
 * Holds the views of one list row for many row layouts. For sensor rows it also drives a repeating
 * java.util.Timer that calls an IDeviceEventListener. Each constructor fills only the views its
 * layout has and leaves the rest null, so callers may use only the methods whose views were set:
 * the listener setters need the background view, setTimerInterval needs the setting-time view, and
 * the set-button branch of onClick needs the set button. A listener setter goes first;
 * setTimerInterval then starts the timer, and a null listener or onDestroy stops it.
 */
package cn.fennenia.iot.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IDeviceTimerListener;
import cn.fennenia.iot.handler.IRecycleHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.widgets.DashedLineView;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;

import java.util.Timer;
import java.util.TimerTask;

public class SensorHolder implements View.OnClickListener, IRecycleHandler, IDeviceTimerListener {
	ImageView icon;
	TextView cameraName;
	ImageView arrow;
	TextView help;
	TextView s_title;
	TextView action1;
	TextView action2;
	ImageView maxpost;
	ImageView minpost;
	DashedLineView dashed;
	DashedLineView dividerdashed;
	TextView state;
	TextView title;
	TextView type;
	TextView currentValue;
	private View mBackground;
	TextView currentTitle;
	TextView settingTime;
	TextView windLevel;
	private View mSetButton;
	RelativeLayout function;
	RelativeLayout rl_time;
	ListView list;
	LinearLayout ll_title;
	ProgressBar progress;
	View line;
	TextView detail;
	
	/**
	 * Unit suffixes appended to the interval shown in settingTime. If they are not set before
	 * setTimerInterval, the suffix reads null.
	 */
	private String mTimeSecondUnit;
	private String mTimeMinuteUnit;
	
	/**
	 * Last interval in milliseconds passed to setTimerInterval; it is kept even when no timer
	 * starts.
	 */
	private int mInterval;
	/**
	 * Each start or stop cancels the previous timer, so a holder runs at most one. Its task runs
	 * on the timer's own thread, not the UI thread.
	 */
	private Timer mTimer = null;
	private IDeviceEventListener mListener = null;
	/**
	 * Only setOnListener sets mDevice, and only setOnTimeListener sets device and unit. The timer
	 * callback and getName read mDevice and mAddress, while clicks report device and unit.
	 */
	private IotDevice mDevice;
	private IotDeviceAddress mAddress;
	private Device device;
	private Unit unit;
	
	public SensorHolder(ImageView icon, TextView cameraName) {
		this.icon = icon;
		this.cameraName = cameraName;
	}
	
	public SensorHolder(ImageView icon, TextView cameraName, ImageView arrow) {
		this.icon = icon;
		this.cameraName = cameraName;
		this.arrow = arrow;
	}
	
	public SensorHolder(ImageView iv, TextView name, ImageView imageView,
			TextView type) {
		this.icon = iv;
		this.cameraName = name;
		this.arrow = imageView;
		this.help = type;
	}
	
	public SensorHolder(ImageView iv, TextView name, ImageView imageView,
			TextView t_action1,TextView t_action2,ImageView maxpost,ImageView minpost,DashedLineView dashed,DashedLineView dividerdashed) {
		this.icon = iv;
		this.s_title = name;
		this.arrow = imageView;
		this.action1=t_action1;
		this.action2=t_action2;
		this.maxpost=maxpost;
		this.minpost=minpost;
		this.dashed=dashed;
		this.dividerdashed=dividerdashed;
	}

	public SensorHolder(ImageView iv, TextView state, TextView type) {
		this.icon=iv;
		this.state=state;
		this.help=type;
	}

	public SensorHolder(ImageView iv, TextView title, TextView type,
			TextView value) {
		this.icon = iv;
		this.title = title;
		this.type = type;
		this.currentValue = value;
	}
	
	/**
	 * Fills title, type and currentValue from the three text views, and makes bg the click target
	 * for the listener setters.
	 */
	public SensorHolder(ImageView iv, TextView currentTitle, TextView type,
			TextView value, ImageView arrow, View bg) {
		this.icon = iv;
		this.title = currentTitle;
		this.currentValue = value;
		this.type = type;
		this.arrow = arrow;
		this.mBackground = bg;
	}
	
	/**
	 * The only constructor that sets settingTime and mSetButton, which setTimerInterval and the
	 * set-button branch of onClick need.
	 */
	public SensorHolder(ImageView iv, TextView currentTitle,
			TextView currentValue, TextView settingTime, TextView windLevel,
			View set, View bg) {
		this.icon = iv;
		this.currentTitle = currentTitle;
		this.currentValue = currentValue;
		this.settingTime = settingTime;
		this.windLevel = windLevel;
		this.mSetButton = set;
		this.mBackground = bg;
	}
	
	public SensorHolder(RelativeLayout function,RelativeLayout rl_time,ImageView img_icon,TextView type) {
		this.function=function;
		this.rl_time=rl_time;
		this.icon=img_icon;
		this.type=type;
	}

	public  SensorHolder(TextView title) {
		this.title = title;
	}
	
	public SensorHolder(TextView jid_title,ImageView img_icon,TextView name,TextView kind,ImageView img_ring) {
		this.title=jid_title;
		this.icon=img_icon;
		this.type=name;
		this.action1=kind;
		this.arrow=img_ring;
	}
	
	public SensorHolder(TextView name,ImageView img_icon,TextView title,TextView log_title,TextView log) {
		this.title=name;
		this.icon=img_icon;
		this.type=title;
		this.action1=log_title;
		this.action2=log;
	}
	
	public SensorHolder(TextView help,TextView state) {
		this.help=help;
		this.state=state;
	}
	
	public SensorHolder(TextView title,TextView type,ImageView img_arrow) {
		this.title=title;
		this.type=type;
		this.arrow=img_arrow;
	}
	
	public SensorHolder(TextView help,TextView state,TextView title,TextView type) {
		this.help=help;
		this.state=state;
		this.title=title;
		this.type=type;
	}
	
	public SensorHolder(TextView title,TextView type,ListView list,TextView state,TextView help,RelativeLayout function,
			LinearLayout ll_title,ProgressBar progress,View line){
		this.title=title;
		this.type=type;
		this.list=list;
		this.state=state;
		this.help=help;
		this.function=function;
		this.ll_title=ll_title;
		this.progress=progress;
		this.line=line;
	}
	
	public SensorHolder(TextView title,TextView type,ListView list,TextView state,TextView help,RelativeLayout function,
			RelativeLayout rl_title,ProgressBar progress,View line,ImageView img_arrow){
		this.title=title;
		this.type=type;
		this.list=list;
		this.state=state;
		this.help=help;
		this.function=function;
		this.rl_time=rl_title;
		this.progress=progress;
		this.line=line;
		this.arrow=img_arrow;
	}
	
	public SensorHolder(TextView help,TextView state,TextView detail,ImageView im) {
		this.help=help;
		this.state=state;
		this.detail=detail;
		icon=im;
	}
	
	public SensorHolder(TextView title,TextView s_title,TextView name,TextView t_action1,TextView t_action2) {
		this.title=title;
		this.s_title=s_title;
		this.type=name;
		this.action1=t_action1;
		this.action2=t_action2;
	}
	
	public SensorHolder(TextView t_title,TextView s_title,TextView name,TextView t_action,TextView t_action1,TextView t_action2) {
		this.title=t_title;
		this.s_title=s_title;
		this.type=name;
		this.help=t_action;
		this.action1=t_action1;
		this.action2=t_action2;
	}

	public  SensorHolder(TextView title,DashedLineView dashed) {
		this.title=title;
		this.dashed=dashed;
	}

	public void setTimerSecondUnitString(String second) {
		mTimeSecondUnit = second;
	}
	
	public void setTimerMinuteUnitString(String minute) {
		mTimeMinuteUnit = minute;
	}
	
	@Override
	public void setTimerInterval(int millisecond) {
		mInterval = millisecond;
		// Below 1000 ms, or without a listener, only the interval is stored and any running timer
		// keeps going.
		if (mListener != null && mInterval >= 1000) {
			// Shows whole seconds under a minute and truncated minutes otherwise. For example,
			// 45000 ms shows 45 with the second unit, and 90000 ms shows 1 with the minute unit.
			int second = mInterval / 1000;
			if (second < 60) {
				settingTime.setText(second + mTimeSecondUnit);
			} else {
				settingTime.setText((second/60) + mTimeMinuteUnit);
			}
			// Cancelling first keeps a single timer per holder when the interval is set again.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			mTimer = new Timer();
			// The first tick comes after one second, then once per given interval.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The listener is read once into a local, so a setter clearing it between the
					// check and the call cannot lead to a call on null.
					IDeviceEventListener listener = mListener;
					if (listener != null) {
						listener.OnSensorTimer(mDevice, mAddress);
					}
				}
			}, 1000, millisecond);
		}
	}

	public void setOnTimeListener(Device device, IotDeviceAddress address, IDeviceEventListener l) {
		this.device = device;
		mAddress = address;
		mListener = l;
		// A null listener also removes the click handler and stops the timer. Because the
		// background gets this handler only while a listener is set, a background click never
		// meets a null listener.
		if (mListener != null) {
			mBackground.setOnClickListener(this);
		} else {
			mBackground.setOnClickListener(null);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
	
	
	public void setOnTimeListener(Device device, Unit unit, IDeviceEventListener l) {
		this.device = device;
		this.unit=unit;
		mListener = l;
		// Same stop rule as the address variant. This one records the unit that clicks report and
		// leaves mAddress unchanged.
		if (mListener != null) {
			mBackground.setOnClickListener(this);
		} else {
			mBackground.setOnClickListener(null);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
	
	/**
	 * Sets the device and address that the timer callback and getName use; the device and unit
	 * reported on clicks stay as they were.
	 */
	public void setOnListener(IotDevice device, IotDeviceAddress address, IDeviceEventListener l) {
		mDevice = device;
		mAddress = address;
		mListener = l;
		if (mListener != null) {
			mBackground.setOnClickListener(this);
		} else {
			mBackground.setOnClickListener(null);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// 闹钟设置点击事监听
		if (mSetButton != null) {
			// Views are told apart by id, so the set button and the background need distinct ids.
			if (v.getId() == mSetButton.getId()) {
				mListener.OnSensorTimeSetClick(this);
			} else if (v.getId() == mBackground.getId()) {
				mListener.OnSensorItemClick(device,unit);
			}
		} else {
			if (v.getId() == mBackground.getId()) {
				mListener.OnSensorItemClick(device,unit);
			}
		}
	}

	/**
	 * Stops the timer. Otherwise timers stop only when a setter receives a null listener or
	 * setTimerInterval replaces them.
	 */
	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public int getTimerInterval() {
		// May return an interval that never started a timer, since values under 1000 ms, or set
		// without a listener, are stored too.
		return mInterval;
	}

	@Override
	public String getName() {
		// Needs setOnListener first, because mDevice and mAddress are set only there.
		return mDevice.getName() + "_" + mAddress.getName();
	}

}
