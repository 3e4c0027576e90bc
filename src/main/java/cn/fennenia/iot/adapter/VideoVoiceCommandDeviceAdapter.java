/*
 * Shows names in a grid from either a scene list or a device list, whichever is passed while the
 * other is null. getCount and getView pick the source the same way: devices when scenes is null,
 * otherwise scenes when devices is null. If both lists are given the grid has no rows, and if both
 * are null getCount throws NullPointerException.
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
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;

import java.util.List;

/**
 * 视频直播-语音操作； GridView 列表展示（视频直播列表、设备列表）
 */
public class VideoVoiceCommandDeviceAdapter extends BaseAdapter {
	private Context mcontext;
	private List<Device> devices;
	private List<Scene> scenes;

	public VideoVoiceCommandDeviceAdapter(Context context, List<Scene> scenes, List<Device> devices) {
		mcontext = context;
		this.devices = devices;
		this.scenes = scenes;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (scenes == null) {
			size = devices.size();
		} else if (devices == null) {
			size = scenes.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Stays empty only when both lists are non-null, but getCount then returns 0, so no row is
		// bound.
		String name = "";
		if (scenes == null) {
			name = devices.get(position).getName();
		} else if (devices == null) {
			name = scenes.get(position).getName();
		}
		
		SensorHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_videovoicecommand_device, null);
			// The check image is kept in the holder but not changed here; only cameraName receives
			// the name.
			holder = new SensorHolder((ImageView) convertView.findViewById(R.id.check), (TextView) convertView.findViewById(R.id.name));
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}
		holder.cameraName.setText(name);
		return convertView;
	}

}
