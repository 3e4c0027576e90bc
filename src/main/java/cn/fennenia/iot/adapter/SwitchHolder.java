/*
 * Caches the widgets of a switch row and turns user toggles into device events. A bind method
 * stores a target and the listener, then registers this holder on the switch; the target is a
 * Device with an address, a Device with a Unit, or an IotDev with an id. A touch-down arms the
 * click flag, so only the checked change that follows a touch is reported, and the flag is then
 * cleared. A separate timer can call the listener repeatedly until onDestroy or a new interval
 * cancels it.
 */
package cn.fennenia.iot.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.handler.IRecycleHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;

import java.util.Timer;
import java.util.TimerTask;

public class SwitchHolder implements IRecycleHandler,CompoundButton.OnCheckedChangeListener,View.OnTouchListener {

	int st,id;
	int startpro;
	ToggleButton toggle;
	SwitchButton switchbtn;
	TextView switchName;
	ProgressBar progress;
	private IotDev mdev;
	private Device device;
	private Unit unit;
	
	
	private IotDevice mDevice=null;
	private IotDeviceAddress mAddress=null;
	
	
	private Timer mTimer = null;
	private IDeviceEventListener mListener = null;

	public SwitchHolder(ToggleButton toggle, TextView name, ProgressBar pro) {
		this.toggle = toggle;
		this.switchName = name;
		this.progress = pro;
	}
	
	public SwitchHolder(SwitchButton toggle, TextView name) {
		this.switchbtn = toggle;
		this.switchName = name;
	}
	
	public SwitchHolder(SwitchButton toggle, TextView name, ProgressBar pro) {
		this.switchbtn = toggle;
		this.switchName = name;
		this.progress = pro;
	}
	
	/**
	 * Cancels any earlier timer before starting a new one, so at most one runs per holder. The
	 * first tick comes after 1000 ms, then one every interval ms on the timer's own thread, not
	 * the UI thread; interval must be positive or Timer.schedule throws.
	 */
	public void setTimerInterval(int interval) {
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.OnSensorTimer(mDevice, mAddress);
			}
		}, 1000, interval);
	}
	
	
	/**
	 * The bind methods use switchbtn, so they need a holder built with a SwitchButton; a null
	 * listener detaches this holder from the switch.
	 */
	public void setOnClickListener(Device device,IotDeviceAddress address,
			IDeviceEventListener listener) {

		this.device = device;
		mAddress=address;
		mListener = listener;
		if (listener != null) {
			switchbtn.setOnCheckedChangeListener(this);
			switchbtn.setOnTouchListener(this);
		} else {
			switchbtn.setOnCheckedChangeListener(null);
			switchbtn.setOnTouchListener(null);
		}
	}
	
	
	public void setOnClickListener(Device device, Unit unit,IDeviceEventListener listener) {
		this.device = device;
		this.unit = unit;
		mListener = listener;
		if (listener != null) {
			switchbtn.setOnCheckedChangeListener(this);
			switchbtn.setOnTouchListener(this);			
		} else {
			switchbtn.setOnCheckedChangeListener(null);
			switchbtn.setOnTouchListener(null);
		}
	}

	public void setOnClickListener(IotDev dev,IDeviceEventListener listener,int id) {
		mdev = dev;
		mListener = listener;
		this.id=id;
		if (listener != null) {
			switchbtn.setOnCheckedChangeListener(this);
			switchbtn.setOnTouchListener(this);
		} else {
			switchbtn.setOnCheckedChangeListener(null);
			switchbtn.setOnTouchListener(null);
		}
	}

	@Override
	public void onDestroy() {
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
	}
    private boolean click=false;
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// only react to changes started by a touch
		if(click){
			if (unit != null) {
				if (!isChecked) {
					mListener.OnSwitchOff(device, unit);
				} else {
					 mListener.OnSwitchOn(device, unit);
				}
			} else {
				if (!isChecked) {
					mListener.OnSwitchOff(mdev, id, 100);
				} else {
					mListener.OnSwitchOn(mdev, id, 0);
				}
			}
			click=false;
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			
			click=true;
		}
		
		// Returning false leaves the touch unconsumed, so the switch still toggles itself and
		// fires the checked change.
		return false;
	}

}
