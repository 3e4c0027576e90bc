/*
 * Shows a list of video scenes, each with its name, a state label and two action views for edit
 * and delete. getView binds the Scene at each position and gives both action views a fresh click
 * listener that reports that position to the OnSlideActionListioner set through
 * setOnSlideActionListioner. The listener field is read at click time, so it may be set after the
 * rows are bound; if none is set, clicks do nothing.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Scene;

import java.util.List;

/****
 * 视频直播管理列表
 */
public class VideosAdapter extends BaseAdapter {
	
	private List<Scene> videos;
	
	private Context context;
	//删除模式状态
	private boolean delete = false;
	
	private OnSlideActionListioner mOnSlideActionListioner;
	
	public VideosAdapter(Context context, List<Scene> devices) {
		this.videos = devices;
		this.context = context;
	}
	
	public void setOnSlideActionListioner(OnSlideActionListioner mOnSlideActionListioner) {
		this.mOnSlideActionListioner = mOnSlideActionListioner;
	}
	
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	public boolean isDelete() {
		return delete;
	}

	@Override
	public int getCount() {
		return videos.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Scene video=videos.get(position);

		VideoHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.video_item, null);
			holder = new VideoHolder((TextView) convertView.findViewById(R.id.title), (TextView) convertView.findViewById(R.id.state), (TextView) convertView.findViewById(R.id.action1), (TextView) convertView.findViewById(R.id.action2));
			convertView.setTag(holder);
		} else {
			holder = (VideoHolder) convertView.getTag();
		}
		//事件处理
		OnClickListener actionlistener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dispatches by view id: action1 calls onEdit and action2 calls onDelete, each
				// with the position captured for this bind.
				switch (v.getId()) {
				case R.id.action1://修改
					if (mOnSlideActionListioner!=null) {
						mOnSlideActionListioner.onEdit(position);
					}
					break;
				case R.id.action2://删除
					if (mOnSlideActionListioner!=null) {
						mOnSlideActionListioner.onDelete(position);
					}
					break;
				default:
					break;
				}
			}
		};
		//1、显示名称
		holder.title.setText(video.getName());
		// Enable values of 1 and up show normal in green. A value of -4 shows misconfiguration,
		// and any other value below 1 shows abnormal; both are red. For example, 0 gives abnormal
		// and 2 gives normal.
		int state=video.getEnable();
		if(state>=1){
			holder.state.setText(R.string.normal);
		    holder.state.setTextColor(context.getResources().getColor(R.color.sensor_green));
		}else {
			if(state==-4){
				holder.state.setText(R.string.misconfiguration);
			}else {
				holder.state.setText(R.string.abnormal);
			}
		    holder.state.setTextColor(context.getResources().getColor(R.color.sensor_red));
		}
		// Listeners are set on every bind, so a recycled view reports its current position rather
		// than the one it was first built for.
		holder.action1.setOnClickListener(actionlistener);
		holder.action2.setOnClickListener(actionlistener);
		return convertView;
	}

}
