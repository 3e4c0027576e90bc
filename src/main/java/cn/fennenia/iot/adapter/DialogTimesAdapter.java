/*
 * Shows a list of times, each with an enabled or disabled label and a selection tick, from maps of
 * strings keyed "time", "f" and "ischeck". Rows are reused through the ViewHolder kept in each
 * view's tag.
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

import java.util.HashMap;
import java.util.List;

public class DialogTimesAdapter extends BaseAdapter {
    private Context mcontext;   //上下文
    private List<HashMap<String, String>> mtimes;   //提供数据

    public DialogTimesAdapter(Context context, List<HashMap<String, String>> times) {
        mcontext = context;
        mtimes = times;
    }

    @Override
    public int getCount() {
        return mtimes.size();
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.dialogtimes_item, null);
            holder.mtimes = (TextView) convertView.findViewById(R.id.txt_times);
            holder.menable = (TextView) convertView.findViewById(R.id.txt_enable);
            holder.select = (ImageView) convertView.findViewById(R.id.select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mtimes.setText(mtimes.get(position).get("time"));
        // Only "f" equal to "1" counts as enabled and shows green; any other value shows the
        // disabled text in the plain colour, and a missing key throws NullPointerException.
        if (mtimes.get(position).get("f").equals("1")) {
            holder.menable.setTextColor(mcontext.getResources().getColor(R.color.enable_green));
            holder.menable.setText(R.string.hasenable);
        } else {
            holder.menable.setTextColor(mcontext.getResources().getColor(R.color.world_color));
            holder.menable.setText(R.string.unable);
        }
        // The tick shows only for "ischeck" equal to "true"; the GONE branch clears a tick left on
        // a reused row.
        if (mtimes.get(position).get("ischeck").equals("true")) {
            holder.select.setVisibility(View.VISIBLE);
        }else{
            holder.select.setVisibility(View.GONE);

        }

        return convertView;
    }

    /**
     * Keeps the three views found once per inflated row, so later binds skip findViewById.
     */
    private static class ViewHolder {
        private TextView mtimes;
        private TextView menable;
        private ImageView select;
    }
}
