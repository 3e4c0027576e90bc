/*
 * Lists voice command groups, each row showing a command text, an icon chosen by "icontype" and a
 * nested list that VideoVoiceCommandChildAdapter builds from the group's children. setchilddata
 * must be called before the first getView, since childlist starts null and rows index it by
 * position. The constructor reads screen sizes from the first stored AppInfo to precompute an
 * available list height and a preview image height. The last row uses those values to add a blank
 * filler that takes up the remaining screen height.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.util.GSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 类: VideoVoiceCommandAdapter <br/>
 * 描述: 视频设备语音控制列表adapter<br/>
 */
public class VideoVoiceCommandAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> commands;
	private Context mcontext;
	private List<List<HashMap<String, Object>>> childlist;
	private ICommandVoiceListener mlistener;
	AppInfo appInfo;
	private int ImageHeight;
	private int list_height;

	public VideoVoiceCommandAdapter(Context context,
			List<HashMap<String, Object>> commands,
			ICommandVoiceListener listener) {
		super();
		mcontext = context;
		this.commands = commands;
		this.mlistener = listener;
		// Requires a stored AppInfo row and a non-zero lan_phonew.
		appInfo = DataSupport.findFirst(AppInfo.class);
		list_height = appInfo.getPhoneh()
				- GSUtil.dip2px(context, 200) - 72;
		int gridrow_num = 3;
		// Width of one of three columns across phoneh, less a 10dp margin; the image height keeps
		// the lan_phoneh:lan_phonew ratio. E.g. phoneh 1920 and dip2px(10)=30 give 610, and lan
		// sizes 1080 by 1920 give 1080*610/1920 = 343, multiplying first to keep integer
		// precision.
		int ImageViewwidth = appInfo.getPhoneh() / gridrow_num
				- GSUtil.dip2px(context, 10);
		ImageHeight = appInfo.getLan_phoneh() * ImageViewwidth
				/ appInfo.getLan_phonew();
	}

	/**
	 * Creates the list on first use, then drops the first element of each group, e.g. [a, b, c]
	 * becomes [b, c].
	 */
	public void setchilddata(List<List<HashMap<String, Object>>> childlist) {
		if (this.childlist != null) {
			this.childlist.clear();
		} else {
			this.childlist = new ArrayList<List<HashMap<String, Object>>>();
		}

		for (int i = 0; i < childlist.size(); i++) {
			List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
			for (int j = 0; j < childlist.get(i).size(); j++) {
				if (j != 0) {
					temp.add(childlist.get(i).get(j));
				}
			}
			this.childlist.add(temp);
		}
	}

	@Override
	public int getCount() {
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so command maps cannot be read through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VoiceCommandHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mcontext);
			convertView = inflater.inflate(R.layout.item_videovoicecommand_title, null);
			holder = new VoiceCommandHolder(
					(TextView) convertView.findViewById(R.id.cmd_tip_content),
					(ImageView) convertView.findViewById(R.id.cmd_tip_img),
					(RelativeLayout) convertView
							.findViewById(R.id.rl_commandtype),
					(ListView) convertView.findViewById(R.id.list_childlist),
					(TextView) convertView.findViewById(R.id.txt_fill_bottom));
			convertView.setTag(holder);
		} else {
			holder = (VoiceCommandHolder) convertView.getTag();
		}

		holder.title.setText((String) commands.get(position).get("command"));
		if (commands.get(position).get("icontype").equals("hand")
				) 
		{
			holder.tip_img.setBackgroundResource(
					R.drawable.speak_t_warn_nobg);
		} else {
			holder.tip_img.setBackgroundResource(
					R.drawable.speak_t_micro_nobg);
		}

		// Only the header area follows "show"; the nested list is still bound below.
		if (commands.get(position).get("show").equals("false")) {
			holder.rl_commandtype.setVisibility(View.GONE);
		} else {
			holder.rl_commandtype.setVisibility(View.VISIBLE);
		}

		// A new child adapter is built on each bind, and the list height is recomputed after it is
		// set.
		VideoVoiceCommandChildAdapter adapter = new VideoVoiceCommandChildAdapter(
				mcontext, childlist.get(position), mlistener, position);
		holder.list_childlist.setAdapter(adapter);
		GSUtil.setListViewHeightBasedOnChildren(holder.list_childlist,
				mcontext);

		//最后一项用空白填充列表剩余高度
		if (position != 0 && position == commands.size() - 1) {
			// Applies only when there are at least two rows; it reads the last child group, which
			// is this row's group when childlist and commands have the same size.
			List<HashMap<String, Object>> childMaps = childlist.get(childlist
					.size() - 1);
			int item_h = 0;
			int item_h1 = 0;
			int item_h2 = 0;
			int item_h3 = 0;
			int item_h4 = 0;
			// A type 0 child is counted once and ends the loop, so children after it add no
			// height; types other than 0, 1, 2, 3 and 5 add none.
			for (int i = 0; i < childMaps.size(); i++) {
				if (((Integer)childMaps.get(i).get("type")) == 0) {
					item_h++;
					break;
				}
				if (((Integer)childMaps.get(i).get("type")) == 1) {
					item_h1++;
				}else if(((Integer)childMaps.get(i).get("type")) == 2) {
					item_h2++;
				}
				else if(((Integer)childMaps.get(i).get("type")) == 3) {
					item_h3++;
				}
				else if(((Integer)childMaps.get(i).get("type")) == 5) {
					item_h4++;
				}
			}

			LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder
					.txt_fill.getLayoutParams();

			// Each child is subtracted at a fixed height by type: 30, 45, 60 or 80dp. The bracket
			// also removes 5dp per type 2 child plus 30dp, and ImageHeight per type 5 child.
			int H = list_height - GSUtil.dip2px(mcontext, 30) * item_h
					- GSUtil.dip2px(mcontext, 45) * item_h1
					- GSUtil.dip2px(mcontext, 60) * item_h2
					- GSUtil.dip2px(mcontext, 80) * item_h3
					- (GSUtil.dip2px(mcontext, 5)*item_h2+GSUtil.dip2px(mcontext, 30)+ImageHeight*item_h4);
			
			// Rescales by phonew/phoneh. Example: list_height 1248, dip2px(n)=3n and children of
			// types 1, 1, 2 give 1248-270-180-(15+90)=693, then 1080*693/1920=389.
			H = appInfo.getPhonew() * H / appInfo.getPhoneh();
			
			Params.height = H;
			// Clamped at zero when the children need more than the available height.
			if (Params.height < 0) {
				Params.height = 0;
			}
			holder.txt_fill.setLayoutParams(Params);
		}
		else
		{
			// Every other row gets a zero-height filler, which resets a recycled view last bound
			// as the final row.
			LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
			Params.height = 0;
			holder.txt_fill.setLayoutParams(Params);
		}

		return convertView;
	}

}
