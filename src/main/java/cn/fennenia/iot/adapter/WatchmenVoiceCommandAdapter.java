/*
 * Renders one row per voice-control heading, each with its own nested list of commands, and pads
 * the last row so the whole list fills the screen. Heights come from the stored screen metrics
 * read once in the constructor. setchilddata must be called before the list draws, because getView
 * indexes childlist by the same position as commands. Each row builds a fresh child adapter over
 * its group and sizes the nested ListView to its content. Only the last row's filler view gets a
 * non-zero height, computed from what is left of list_height.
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
import cn.fennenia.iot.handler.OnVoiceCommandmenuListioner;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.util.GSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class WatchmenVoiceCommandAdapter extends BaseAdapter {
    private Context mcontext;
    // 控制的title
    private List<HashMap<String, Object>> commands;
    // 控制的每个指令的控制列表
    private List<List<HashMap<String, Object>>> childlist;
    private ICommandVoiceListener mlistener;
    private AppInfo appInfo;
    /**
     * list_height is the screen height available to the list; ImageHeight is the pixel height of
     * one type-5 child item.
     */
    private int list_height, ImageHeight;
    private OnVoiceCommandmenuListioner menuListioner;

    public WatchmenVoiceCommandAdapter(Context context,
                                       List<HashMap<String, Object>> commands, ICommandVoiceListener listener, OnVoiceCommandmenuListioner menuListioner, Scene scene) {
        this.mcontext = context;
        this.commands = commands;
        this.mlistener = listener;
        this.menuListioner = menuListioner;
        // Screen sizes come from the first stored AppInfo record, so that record must exist before
        // this adapter is built.
        this.appInfo = DataSupport.findFirst(AppInfo.class);
        if (scene != null) {
            // With a scene, 210dp is reserved instead of 60dp, and the status bar height is
            // subtracted in both cases.
            this.list_height = appInfo.getPhoneh() - GSUtil.dip2px(context, 210) - appInfo.getStatusBarHeight();
        } else {
            this.list_height = appInfo.getPhoneh() - GSUtil.dip2px(context, 60) - appInfo.getStatusBarHeight();
        }
        // Scales the stored landscape height to the phone width minus 20dp, keeping the aspect
        // ratio. With a 1920x1080 landscape size, phonew 1080 and 20dp = 60px, the result is
        // 1080*1020/1920 = 573 after integer division.
        this.ImageHeight = (appInfo.getLan_phoneh() * (appInfo.getPhonew() - GSUtil.dip2px(context, 20))) / appInfo.getLan_phonew();
    }

    /**
     * 设置控制指令列表（每组去掉第一项）
     *
     * @param contents
     */
    public void setchilddata(List<List<HashMap<String, Object>>> contents) {
        // Clearing keeps one list instance while replacing its content, so childlist positions
        // stay matched to commands.
        if (this.childlist != null) {
            childlist.clear();
        } else {
            childlist = new ArrayList<List<HashMap<String, Object>>>();
        }
        for (int i = 0; i < contents.size(); i++) {
            List<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
            for (int j = 0; j < contents.get(i).size(); j++) {
                // The first entry of each group is dropped, so a group of n items yields n-1
                // children. An empty group still adds an empty list, which keeps positions
                // aligned.
                if (j != 0) {
                    temp.add(contents.get(i).get(j));
                }
            }
            childlist.add(temp);

        }
    }

    @Override
    public int getCount() {
        return commands.size();
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed; rows are built from position alone.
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
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.wm_item_voicecommand_title, null);
            holder = new VoiceCommandHolder(
                    (TextView) convertView.findViewById(R.id.cmd_tip_content),
                    (ImageView) convertView.findViewById(R.id.cmd_tip_img),
                    (RelativeLayout) convertView.findViewById(R.id.rl_commandtype),
                    (ListView) convertView.findViewById(R.id.list_childlist),
                    (TextView) convertView.findViewById(R.id.txt_fill_bottom));
            // The holder is stored on the recycled view so later calls skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (VoiceCommandHolder) convertView.getTag();
        }
        // 设置控制title的内容
        holder.title.setText((String) commands.get(position).get("command"));
        // 控制title前icon
        if (commands.get(position).get("icontype").equals("hand")) {
            holder.tip_img.setBackgroundResource(R.drawable.speak_t_warn_nobg);
        } else {
            holder.tip_img.setBackgroundResource(R.drawable.speak_t_micro_nobg);
        }
        // 当前控制标题是否隐藏
        if (commands.get(position).get("show").equals("false")) {
            holder.rl_commandtype.setVisibility(View.GONE);
        } else {
            holder.rl_commandtype.setVisibility(View.VISIBLE);
        }
        // 更新控制列表
        WatchmenVoiceCommandChildAdapter adapter = new WatchmenVoiceCommandChildAdapter(mcontext, childlist.get(position), mlistener, position);
        adapter.setOnVoiceCommandmenuListioner(this.menuListioner);
        // Each row gets a new child adapter that shares the command and menu listeners and knows
        // its parent position.
        holder.list_childlist.setAdapter(adapter);
        // 设置自动填充
        GSUtil.setListViewHeightBasedOnChildren(holder.list_childlist, mcontext);
        // The filler stays at zero height for every row except the last. With a single row,
        // position 0 is also the last, so it gets zero height too.
        if (position == 0 || position != commands.size() - 1) {// 不是列表最后一个，此项不显示
            LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
            Params.height = 0;
            holder.txt_fill.setLayoutParams(Params);
        } else {// 列表最后一行，自动计算、设置高度
            List<HashMap<String, Object>> childMaps = childlist.get(childlist.size() - 1);
            int item_h = 0;
            int item_h1 = 0;
            int item_h2 = 0;
            int item_h3 = 0;
            int item_h4 = 0;
            // Counting stops at the first type-0 child, so type 0 counts at most once, and later
            // children are ignored. Types other than 0, 1, 2, 3 and 5 add nothing.
            for (int i = 0; i < childMaps.size(); i++) {
                if (((int) childMaps.get(i).get("type")) == 0) {
                    item_h++;
                    break;
                } else {
                    if (((int) childMaps.get(i).get("type")) == 1) {
                        item_h1++;
                    } else if (((int) childMaps.get(i).get("type")) == 2) {
                        item_h2++;
                    } else if (((int) childMaps.get(i).get("type")) == 3) {
                        item_h3++;
                    } else if (((int) childMaps.get(i).get("type")) == 5) {
                        item_h4++;
                    }
                }
            }
            LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
            // The height starts from list_height and subtracts 30dp per type 0, 45dp per type 1,
            // 60dp plus 5dp per type 2, 80dp per type 3, ImageHeight per type 5, and a fixed 30dp.
            // At density 1 with list_height 1000 and children of types 1 and 2, this gives
            // 1000-45-60-5-30 = 860.
            int H = list_height - (GSUtil.dip2px(mcontext, 30) * item_h) - (GSUtil.dip2px(mcontext, 45) * item_h1) - (GSUtil.dip2px(mcontext, 60) * item_h2) - (GSUtil.dip2px(mcontext, 80) * item_h3) - ((GSUtil.dip2px(mcontext, 5) * item_h2) + GSUtil.dip2px(mcontext, 30)) - (ImageHeight * item_h4);
            Params.height = H;
            // When the children are taller than the space left, the filler collapses to zero
            // instead of taking a negative height.
            if (Params.height < 0) Params.height = 0;
            holder.txt_fill.setLayoutParams(Params);
        }
        return convertView;
    }


}
