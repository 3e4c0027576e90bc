/*
 * Fills a list of Scene rows for an AdapterView. Each row shows the scene name, plus an icon and
 * type label chosen by the scene's numeric type, and two action views. Taps on the action views
 * pass an edit or delete request with the row's position to a listener set through the setter.
 * getView reuses an inflated row and its holder through the view tag, so each call binds the text,
 * icon and click listeners again on a row that may be recycled.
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
import cn.fennenia.iot.model.Scene;

import java.util.ArrayList;
import java.util.List;

public class VobjsAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference, so getCount and
     * getView read that same list object.
     */
    private List<Scene> vobjs = new ArrayList<Scene>();
    private Context mContext;
    /**
     * Optional; while it is null, taps on the two action views do nothing.
     */
    private OnSlideActionListioner mOnSlideActionListioner;


    public VobjsAdapter(Context context, List<Scene> vobjs) {
        this.mContext = context;
        this.vobjs = vobjs;
    }


    public void setOnSlideActionListioner(OnSlideActionListioner mOnSlideActionListioner) {
        this.mOnSlideActionListioner = mOnSlideActionListioner;
    }


    @Override
    public int getCount() {
        return this.vobjs.size();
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

        // The AdapterView only asks for positions below getCount, so the index stays inside vobjs.
        Scene scene = vobjs.get(position);
        SensorHolder holder;
        // On first use the row is inflated and its child views are looked up once and stored in a
        // holder on the tag; recycled rows read the holder back and skip the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_vobj, null);

            holder = new SensorHolder(
                    (TextView) convertView.findViewById(R.id.txt_obvj_name),
                    (ImageView) convertView.findViewById(R.id.img_icon),
                    (TextView) convertView.findViewById(R.id.type_name),
                    (TextView) convertView.findViewById(R.id.action1),
                    (TextView) convertView.findViewById(R.id.action2));
            convertView.setTag(holder);
        } else {
            holder = (SensorHolder) convertView.getTag();
        }

        holder.title.setText(scene.getName());

        // Type 7 rows get the camera background with the overlay image cleared; type 8001 rows get
        // the scenes background, and a disabled overlay only when enable is 0.
        if (scene.getType() == 7) {
            holder.icon.setBackground(mContext.getResources().getDrawable(
                    R.drawable.camera));
            holder.type.setText("摄像头");
            holder.icon.setImageDrawable(null);
        } else if (scene.getType() == 8001) {
            holder.icon.setBackground(mContext.getResources().getDrawable(
                    R.drawable.scenes));
            holder.type.setText("场景");
            if (scene.getEnable() == 0) {// 场景被禁用，置灰
                holder.icon.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.disable));
            } else if (scene.getEnable() == 1) {
                holder.icon.setImageDrawable(null);
            }
        }


        // A new listener is built on each call so that it captures this call's position, which is
        // why the parameter is final. Binding it to both action views every time stops a recycled
        // row from reporting the position it was last drawn for. The listener tells the two views
        // apart by id.
        View.OnClickListener actionlistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action1:
                        if (mOnSlideActionListioner != null) {
                            mOnSlideActionListioner.onEdit(position);
                        }
                        break;
                    case R.id.action2:
                        if (mOnSlideActionListioner != null) {
                            mOnSlideActionListioner.onDelete(position);
                        }
                        break;
                }
            }
        };
        holder.action1.setOnClickListener(actionlistener);
        holder.action2.setOnClickListener(actionlistener);
        return convertView;
    }


}
