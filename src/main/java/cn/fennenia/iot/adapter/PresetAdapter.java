/*
 * Lists presets; each row shows the name of the IotPreset stored under "preset" and a more button
 * that toggles a four-action menu. A row's menu state lives in its map as the string "showmenu",
 * so it survives recycling, and every map needs that key. Tapping more closes any other open menu,
 * flips this one and rebinds the list. The adapter itself listens to the sticky, relocate, rename
 * and delete views and forwards each tap to the handler given to setHandler, passing pos.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.xmpp.IotPreset;

import java.util.HashMap;
import java.util.List;

public class PresetAdapter extends BaseAdapter implements View.OnClickListener{

    private Context context;
    private List<HashMap<String, Object>> helps;
    /**
     * This field belongs to each instance, so setHandler replaces the handler for that adapter only.
     */
    private adapterdelhandler madapterdelete = null;

    /**
     * Builds bitmap2 as a copy of video_point_fun turned 180 degrees about its centre. The plain
     * image marks a closed menu and the turned image marks an open one.
     */
    public PresetAdapter(Context context, List<HashMap<String, Object>> helps) {
        this.context = context;
        this.helps = helps;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_point_fun);
        bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas mCanvas = new Canvas(bitmap2);
        Matrix mMatrix = new Matrix();
        mMatrix.setRotate(180, bitmap2.getWidth() / 2, bitmap2.getHeight() / 2);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mCanvas.drawBitmap(bitmap, mMatrix, mPaint);
    }

    @Override
    public int getCount() {
        return helps.size();
    }

    @Override
    public Object getItem(int position) {
        return helps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * Set in getView to the position of the last row bound with its menu open; onClick passes this
     * value to the handler for every menu action.
     */
    int pos;
    Bitmap bitmap;
    Bitmap bitmap2;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PresetHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.preset_item, null);
            holder = new PresetHolder(
                    (TextView) convertView.findViewById(R.id.title),
                    (ImageView) convertView.findViewById(R.id.more),
                    (TextView) convertView.findViewById(R.id.sticky),
                    (TextView) convertView.findViewById(R.id.relocate),
                    (TextView) convertView.findViewById(R.id.rename),
                    (TextView) convertView.findViewById(R.id.delete),
                    (LinearLayout) convertView.findViewById(R.id.menu_layout));
            convertView.setTag(holder);
        } else {
            holder = (PresetHolder) convertView.getTag();
        }
        holder.more.setImageBitmap(bitmap);
        IotPreset preset=(IotPreset)helps.get(position).get("preset");
        holder.title.setText(preset.getName());
        // The listener captures this bind's position. After the loop and the toggle, at most one
        // map holds "true", and notifyDataSetChanged redraws every row from those flags.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭其他位置的菜单
                for(int i=0;i<helps.size();i++){
                    if(helps.get(i).get("showmenu").equals("true")){
                        if(i!=position)
                            helps.get(i).put("showmenu", "false");
                    }
                }
                // 判断如果此位置是打开点点点菜单则关闭
                if (helps.get(position).get("showmenu").equals("true")) {
                    helps.get(position).put("showmenu", "false");
                } else {
                    helps.get(position).put("showmenu", "true");
                }
                notifyDataSetChanged();
            }
        });
        // Menu visibility and icon are set from the map on every bind, so recycled rows follow
        // their own item's state.
        if (helps.get(position).get("showmenu").equals("true")) {
            holder.menu.setVisibility(View.VISIBLE);
            holder.more.setImageBitmap(bitmap2);
            pos=position;
        } else {
            holder.menu.setVisibility(View.GONE);
            holder.more.setImageBitmap(bitmap);
        }
        holder.reset.setOnClickListener(this);
        holder.delete.setOnClickListener(this);
        holder.rename.setOnClickListener(this);
        holder.top.setOnClickListener(this);
        return convertView;
    }
    /**
     * Dispatches by view id: sticky goes to onTop, relocate to onReset, rename to onRename and
     * delete to onDelete. setHandler must be called before any menu action is tapped, because the
     * handler is used directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sticky:
                madapterdelete.onTop(pos);
                break;
            case R.id.relocate:
                madapterdelete.onReset(pos);
                break;
            case R.id.rename:
                madapterdelete.onRename(pos);
                break;
            case R.id.delete:
                madapterdelete.onDelete(pos);
                break;
        }
    }

    /**
     * Callback for the row menu; each method receives a list position.
     */
    public interface adapterdelhandler {
        void onshow(int position);

        void onTop(int position);

        void onReset(int position);

        void onRename(int position);

        void onDelete(int position);
    }

    public void setHandler(adapterdelhandler listener) {
        madapterdelete = listener;
    }

}
