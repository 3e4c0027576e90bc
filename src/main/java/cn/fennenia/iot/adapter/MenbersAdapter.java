/*
 * Shows a list of strings, one per row, with a name label, an action1 view wired to the listener's
 * onEdit, an arrow and a background. Views are inflated once from wm_menber_item and cached in a
 * private holder tag. The flag set through setRefreshState decides, on each bind, whether rows
 * show the arrow over a selector background or hide it over a plain poptitle colour. A change to
 * the flag reaches visible rows only when the list rebinds them.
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
import cn.fennenia.iot.handler.OnSlideActionListioner;

import java.util.List;

public class MenbersAdapter extends BaseAdapter {
    private Context context;
    private List<String> datas;
    /**
     * Starts true, so rows hide the arrow until setRefreshState(false) is called.
     */
    private boolean auto_refresh=true;
    private OnSlideActionListioner mOnSlideActionListioner;

    public MenbersAdapter(Context context,List<String> datas) {
        this.context = context;
        this.datas = datas;
    }
    public void setOnSlideActionListioner(OnSlideActionListioner mOnSlideActionListioner) {
        this.mOnSlideActionListioner = mOnSlideActionListioner;
    }
    public void setRefreshState(boolean auto){
        this.auto_refresh=auto;
    }
    @Override
    public int getCount() {
        return datas.size();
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
        menberHolder holder;
        if(convertView == null){
            convertView= LayoutInflater.from(context).inflate(R.layout.wm_menber_item,null);
            holder=new menberHolder();
            holder.name = (TextView) convertView.findViewById(R.id.txt_menber_name);
            holder.delete = (TextView) convertView.findViewById(R.id.action1);
            holder.background = convertView.findViewById(R.id.background);
            holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        }else{
            holder=(menberHolder)convertView.getTag();
        }
        // Built on each bind so the click reports this row's current position even after the view
        // has been recycled.
        View.OnClickListener actionlistener= new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.action1:
                        if (mOnSlideActionListioner != null) {
                            mOnSlideActionListioner.onEdit(position);
                        }
                        break;
                }
            }
        };
        holder.name.setText(datas.get(position));
        holder.delete.setOnClickListener(actionlistener);
        // Both branches set the arrow and the background every time, so a recycled row never keeps
        // the look of the other state.
        if(auto_refresh){
            holder.arrow.setVisibility(View.GONE);
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.poptitle));
        }else{
            holder.arrow.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.drawable.selector);
        }
        return convertView;
    }

    private static class menberHolder{
        private TextView name;
        private TextView delete;
        private ImageView arrow;
        private View background;
    }
}
