/*
 * Shows a device's remote buttons as rows, each entry holding a Unit under "button". The type
 * string fixes the layout and the styling. "watchmen" uses its own layout and no count flag, and
 * it shows a count marker only on the last controlled button. Any other type marks the last
 * controlled button with a different background selector. Each getView call rebinds click handling
 * to the device, the button and the listener.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChildremoteAdapter extends BaseAdapter {

    private List<HashMap<String, Object>> titles = new ArrayList<HashMap<String, Object>>();
    private Context context;
    private IDeviceEventListener mListener;
    private Device mDevice;
    /**
     * False only for "watchmen"; the value is passed to every RemoteHolder this adapter creates.
     */
    private boolean hasCount = false;
    private String type;

    public ChildremoteAdapter(Context context,
                              List<HashMap<String, Object>> list,
                              IDeviceEventListener listener, Device device, String type) {
        this.context = context;
        this.titles = list;
        this.mListener = listener;
        this.mDevice = device;
        this.type = type;
        if (type.equals("watchmen")) {
            hasCount = false;
        } else {
            hasCount = true;
        }
    }

    @Override
    public int getCount() {
        return titles.size();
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
        LayoutInflater inflater = LayoutInflater.from(context);
        Unit button = (Unit) titles.get(position).get("button");
        // Entries without a "button" return convertView untouched.
        if (button != null) {
            RemoteHolder holder;
            if (convertView == null) {
                // The layout is chosen only when inflating. Because type is fixed for the
                // adapter's life, recycled views always have the matching layout.
                if (type.equals("watchmen"))
                    convertView = inflater.inflate(R.layout.wm_remote_item, null);
                else
                    convertView = inflater.inflate(R.layout.video_remote_item, null);
                holder = new RemoteHolder(
                        (TextView) convertView.findViewById(R.id.remote_title),
                        (TextView) convertView.findViewById(R.id.remote_count)
                        , convertView.findViewById(R.id.remote_backgrund), hasCount);
                // Keeps the layout's original background on the view itself, keyed by the id, so a
                // reused row can get it back after showing the end-of-list background.
                holder.mBackground.setTag(R.id.remote_backgrund, holder.mBackground.getBackground());
                convertView.setTag(holder);
            } else {
                holder = (RemoteHolder) convertView.getTag();
            }
            holder.setOnClickListener(mDevice, button, mListener);
            if (type.equals("watchmen")) {
                // The last controlled button is found by comparing the device's getLastctl with
                // the button's getMid.
                if (mDevice.getLastctl() == button.getMid()) {
                    holder._countView.setVisibility(View.VISIBLE);
                } else {
                    holder._countView.setVisibility(View.GONE);
                }
                // Only the final row gets the end-of-list selector. Every other row restores the
                // saved drawable, so a recycled former last row does not keep the end style.
                if (position == (titles.size() - 1)) {
                    holder.mBackground.setBackgroundResource(R.drawable.selector_wm_remote_end);
                } else {
                    holder.mBackground.setBackgroundDrawable(
                            (Drawable) holder.mBackground.getTag(R.id.remote_backgrund));
                }

            } else {

                // Rows of other types switch between two selectors and never use the saved
                // background.
                if (mDevice.getLastctl() == button.getMid()) {
                    holder.mBackground.setBackgroundResource(R.drawable.selector_vremote_lastctl);
                } else {
                    holder.mBackground.setBackgroundResource(R.drawable.selector_vremote);
                }
            }
            holder._buttonView.setText(button.getName());
        }
        return convertView;
    }

}
