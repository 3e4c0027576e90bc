/*
 * Shows one row per command map, with a title, an icon, an optional command-type bar and a nested
 * ListView of child entries. setchilddata must be called before the list is drawn: it builds
 * childlist, and the group at index i feeds the nested VoiceCommandChildAdapter of row i. The
 * constructor reads screen sizes from the stored AppInfo record. These give the last row a filler
 * view whose height is the available list height minus an estimate of the heights of the last
 * group's children.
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
import cn.fennenia.iot.util.GSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class NewVoiceCommandAdapter extends BaseAdapter {
    private List<HashMap<String, Object>> commands;
    private Context mcontext;
    private List<List<HashMap<String, Object>>> childlist;
    private ICommandVoiceListener mlistener;
    private OnVoiceCommandmenuListioner menuListioner;
    /**
     * Height available to the list: the stored phone height minus dip2px(130) and the status bar
     * height.
     */
    private int list_height;
    /**
     * Image height scaled from the stored landscape proportions to the phone width less
     * dip2px(20).
     */
    private int ImageHeight;

    public NewVoiceCommandAdapter(Context mcontext, List<HashMap<String, Object>> commands,
                                  ICommandVoiceListener l,OnVoiceCommandmenuListioner l1) {
        this.mcontext = mcontext;
        this.commands = commands;
        this.mlistener = l;
        this.menuListioner = l1;
        // Reads the first stored AppInfo row; every size below comes from it, so such a row must
        // exist and lan_phonew must not be 0.
        AppInfo info = DataSupport.findFirst(AppInfo.class);
        list_height = info.getPhoneh()-GSUtil.dip2px(mcontext,130)-info.getStatusBarHeight();
        // Multiplying before dividing keeps the integer ratio from truncating. With lan_phoneh
        // 1080, lan_phonew 1920, phonew 1080 and 60 for dip2px(20), ImageHeight is 1080*1020/1920
        // = 573.
        ImageHeight = info.getLan_phoneh()*(info.getPhonew()-GSUtil.dip2px(mcontext, 20))/info.getLan_phonew();
    }

    /**
     * Clears and refills in place, so the outer list keeps one group per command position. For
     * example, a group of three entries yields two children and a group of one yields an empty
     * list.
     */
    public void setchilddata(List<List<HashMap<String, Object>>> contents) {
        if (childlist != null) {
            childlist.clear();
        } else {
            childlist = new ArrayList<>();
        }
        for (int i = 0; i < contents.size(); i++) {
            List<HashMap<String, Object>> temp = new ArrayList<>();
            // the first entry of each group is skipped
            for (int j = 0; j < contents.get(i).size(); j++) {
                if (j != 0)
                    temp.add(contents.get(i).get(j));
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
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_voicecommand_title, null);
            holder = new VoiceCommandHolder((TextView) convertView.findViewById(R.id.cmd_tip_content),
                    (ImageView) convertView.findViewById(R.id.cmd_tip_img),
                    (RelativeLayout) convertView.findViewById(R.id.rl_commandtype),
                    (ListView) convertView.findViewById(R.id.list_childlist),
                    (TextView) convertView.findViewById(R.id.txt_fill_bottom));
            convertView.setTag(holder);
        }
        else {
            holder = (VoiceCommandHolder) convertView.getTag();
        }
        // Each command map needs "command", "icontype" and "show" entries; the last two are
        // compared with equals, so they must be present. icontype "hand" selects the warning icon
        // and anything else the microphone icon; show "false" hides the command-type bar.
        holder.title.setText((String) commands.get(position).get("command"));
        if (commands.get(position).get("icontype").equals("hand")) {
            holder.tip_img.setBackgroundResource(R.drawable.speak_t_warn_nobg);
        } else {
            holder.tip_img.setBackgroundResource(R.drawable.speak_t_micro_nobg);
        }
        if (commands.get(position).get("show").equals("false")) {
            holder.rl_commandtype.setVisibility(View.GONE);
        } else {
            holder.rl_commandtype.setVisibility(View.VISIBLE);
        }
        // A fresh child adapter is set on every bind, and the nested ListView is then resized
        // through GSUtil so it measures these children. childlist must hold a group at this
        // position.
        VoiceCommandChildAdapter adapter = new VoiceCommandChildAdapter(mcontext, childlist.get(position), mlistener, position);
        adapter.setOnVoiceCommandmenuListioner(menuListioner);
        holder.list_childlist.setAdapter(adapter);
        GSUtil.setListViewHeightBasedOnChildren(holder.list_childlist, mcontext);
        // Only the last row of a list with more than one row gets filler; a single-row list, and
        // every other row, get height 0.
        if (position != 0 && position == commands.size() - 1) {
            // fill the space below the last item, based on the heights of its children
            List<HashMap<String, Object>> childMaps=childlist.get(childlist.size()-1);
            int item_h=0,item_h1=0,item_h2=0,item_h3=0,item_h4=0;
            // Counting stops at the first type-0 child, so item_h is at most 1. Types 1, 2, 3 and
            // 5 are counted and other types are ignored. Each "type" value must be an Integer for
            // the cast.
            for(int i=0;i<childMaps.size();i++){
                if((Integer) childMaps.get(i).get("type")==0){
                    item_h++;
                    break;
                }else {
                    if((Integer) childMaps.get(i).get("type")==1){
                        item_h1++;
                    }else if((Integer) childMaps.get(i).get("type")==2){
                        item_h2++;
                    }else if((Integer) childMaps.get(i).get("type")==3){
                        item_h3++;
                    }else if((Integer) childMaps.get(i).get("type")==5){
                        item_h4++;
                    }
                }
            }
            LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
            // Subtracts a height per counted type, plus dip2px(5) per type-2 child and a fixed
            // dip2px(30). For children of types 1, 2 and 2, the dp amounts are 45 + 60*2 + (5*2 +
            // 30) = 205 before conversion.
            Params.height = list_height-GSUtil.dip2px(mcontext, 30)*item_h
                          -GSUtil.dip2px(mcontext, 45)*item_h1-GSUtil.dip2px(mcontext,60)*item_h2
                          -GSUtil.dip2px(mcontext,80)*item_h3
                          -(GSUtil.dip2px(mcontext,5)*item_h2+GSUtil.dip2px(mcontext, 30))
                          -ImageHeight*item_h4;
            // Clamped so that many or tall children never give a negative height.
            if(Params.height<0){
                Params.height=0;
            }
            holder.txt_fill.setLayoutParams(Params);
        } else {
            // Reset to 0 because this row may be a recycled last row that still carries the filler
            // height.
            LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
            Params.height = 0;
            holder.txt_fill.setLayoutParams(Params);
        }
        return convertView;
    }
}
