/*
 * Lists names from one of two lists, scenes or devices. The constructor caller passes null for the
 * list that is not shown, and getCount and getView both read whichever list the other is null for.
 * Each row's name goes into the holder's cameraName text; the check image is only looked up.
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

public class VoiceCommandDeviceAdapter extends BaseAdapter {

	private Context mcontext;
	private List<Device> devices;
	private List<Scene> scenes;

	public VoiceCommandDeviceAdapter(Context context, List<Scene> scenes,
			List<Device> devices) {
		this.mcontext = context;
		this.devices = devices;
		this.scenes = scenes;

	}

	@Override
	public int getCount() {
		// Reports rows only when exactly one list is null. If both lists are non-null it reports
		// none. If both are null, the first branch calls size on a null list.
		int i = 0;

		if (scenes == null) {
			i = devices.size();
		} else if (devices == null) {
			i = scenes.size();
		}

		return i;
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
		// The empty default stays in place only when neither list is null, a case in which
		// getCount reports no rows anyway.
		String name = "";
		if (scenes == null) {
			name = devices.get(position).getName();
		} else if (devices == null) {
			name = scenes.get(position).getName();
		}

		SensorHolder holder;
		// The row and its holder are created once and then reused through the view tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mcontext);
			convertView = inflater.inflate(
					R.layout.item_voicecommand_device, null);

			holder = new SensorHolder(
					(ImageView) convertView.findViewById(R.id.check),
					(TextView) convertView.findViewById(R.id.name));

			convertView.setTag(holder);

		} else {
			holder = (SensorHolder) convertView.getTag();
		}

		holder.cameraName.setText(name);

		return convertView;
	}

}
