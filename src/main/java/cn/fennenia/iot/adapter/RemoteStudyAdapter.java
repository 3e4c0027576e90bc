/*
 * Lists IotSd entries as rows, each showing the entry id, a percentage figure and a check mark.
 * Every row is a map with the keys "sd", "mate" and "checked". Taps on the check mark and on the
 * percentage are passed back by position to the onItemListener. A type of 2 shows the percentage
 * as plain text that ignores taps.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.xmpp.IotSd;

import java.util.HashMap;
import java.util.List;

public class RemoteStudyAdapter extends BaseAdapter {
	private onItemListener mOnItemListener;
	private Context context;
	private List<HashMap<String, Object>> sds;
	private int type;
	public RemoteStudyAdapter(Context context,
			List<HashMap<String, Object>> sds,int type) {
		super();
		this.context = context;
		this.sds = sds;
		this.type=type;
	}
	 
	/**
	 * Callbacks by row position; they must be set through setOnItemDeleteClickListener before the
	 * list can be tapped, because neither click handler checks for null.
	 */
	public interface onItemListener{
		void onCkeckClick(int pos);
		void onTestClick(int pos);
	}
	
	@Override
	public int getCount() {
		return sds.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_remote_study, null);
			holder.number = (TextView)convertView.findViewById(R.id.num);
			holder.mateNumber = (TextView) convertView.findViewById(R.id.mate);
			holder.check = (ImageView) convertView.findViewById(R.id.checked);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// "sd" must hold an IotSd and "checked" a non-null Boolean, otherwise the cast or the
		// unboxing throws.
		IotSd sd = (IotSd)sds.get(position).get("sd");
		holder.number.setText(sd.getId()+"");
		// Set on every bind in both branches, so a recycled row never keeps the other mode's
		// background.
		if(type==2)
		holder.mateNumber.setBackground(null);
		else
		holder.mateNumber.setBackgroundResource(R.drawable.selector_remote_test);
		// Any value is turned into text by concatenation: a "mate" of 85 shows as "85%", and a
		// missing one shows as "null%".
		holder.mateNumber.setText(sds.get(position).get("mate")+"%");
		if((Boolean)sds.get(position).get("checked"))
			holder.check.setImageResource(R.drawable.global_check_green_on);
		else holder.check.setImageResource(R.drawable.global_check_off);
		holder.mateNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!(type==2))
				mOnItemListener.onTestClick(position);
			}
		});
		holder.check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnItemListener.onCkeckClick(position);
			}
		});
		return convertView;
	}
	
	private static class ViewHolder {
		private TextView mateNumber;
		private TextView number;
		private ImageView check;
	}
	
	public void setOnItemDeleteClickListener(onItemListener mOnItemListener){
		this.mOnItemListener=mOnItemListener;
	}
}
