/*
 * Shows a device's addresses as list rows and keeps them current as control messages arrive. Each
 * entry of the shared list holds its object under "address". getView reads that object as a Unit
 * and picks a switch row for type 3 and a sensor row for every other type, with fixed labels for
 * types 4, 5 and 13. updateControl reads the same objects as IotDeviceAddress, copies new current
 * values into matching ones and asks updateItem to redraw only the rows on screen. Holders are
 * rebound to the device, unit and listener on every getView call.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCANDeviceControl;
import cn.fennenia.iot.xmpp.IotDeviceAddress;
import cn.fennenia.iot.xmpp.IotRS485DeviceControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChildAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's list, so the adapter and the caller share one list, and
     * updateControl's setCurValue changes objects the caller also holds.
     */
    private List<HashMap<String, Object>> titles = new ArrayList<HashMap<String, Object>>();
    private Context context;
    /**
     * The listener and device are passed unchanged to each holder binding in getView.
     */
    private IDeviceEventListener mListener;
    private Device mDevice;

    public ChildAdapter(Context context,
                        List<HashMap<String, Object>> list,
                        IDeviceEventListener listener, Device device) {
        this.context = context;
        this.titles = list;
        this.mListener = listener;
        this.mDevice = device;
    }

    /**
     * Resolves a string resource through the adapter's context; used for the second and minute
     * labels and the wind suffix.
     */
    private String getText(int resid) {
        return context.getString(resid);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and every id is 0; rows are read from titles directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Unit unit = (Unit) titles.get(position).get("address");
        // Rows with no object under "address" skip all binding and return convertView as it was
        // passed in.
        if (unit != null) {
            Object holder = null;
            // A recycled view is reused only if its holder kind fits the row. Types 4, 5, 13 and
            // the rest all inflate the same sensor layout, so the test only compares "row is a
            // switch" with "tag is a SwitchHolder". For example, a recycled sensor row reaching a
            // type 3 position gives true != false, so a switch layout is inflated.
            if (convertView == null || (unit.getType() == 3) != (convertView.getTag() instanceof SwitchHolder)) {
                switch (unit.getType()) {
                    case 3:
                        convertView = inflater.inflate(R.layout.video_switch_item, null);
                        holder = new SwitchHolder((SwitchButton) convertView.findViewById(R.id.switch_item), (TextView) convertView.findViewById(R.id.switch_name));
                        convertView.setTag(holder);
                        break;
                    case 4:
                    case 5:
                    case 13:
                        convertView = inflater.inflate(R.layout.video_sensor_item, null);
                        // The second and minute unit strings are given to the holder once, at
                        // creation; a reused view keeps them.
                        holder = new SensorHolder(
                                (ImageView) convertView.findViewById(R.id.icon),
                                (TextView) convertView.findViewById(R.id.type),
                                (TextView) convertView.findViewById(R.id.content),
                                (TextView) convertView.findViewById(R.id.wind),
                                (ImageView) convertView.findViewById(R.id.arrow),
                                convertView.findViewById(R.id.sensor_info_bg_bg)
                        );
                        ((SensorHolder) holder).setTimerSecondUnitString(getText(R.string.string_second));
                        ((SensorHolder) holder).setTimerMinuteUnitString(getText(R.string.string_minute));
                        convertView.setTag(holder);
                        break;
                    default:
                        // Same layout and holder as the 4/5/13 case; only the binding below
                        // differs.
                        convertView = inflater.inflate(R.layout.video_sensor_item, null);
                        holder = new SensorHolder(
                                (ImageView) convertView.findViewById(R.id.icon),
                                (TextView) convertView.findViewById(R.id.type),
                                (TextView) convertView.findViewById(R.id.content),
                                (TextView) convertView.findViewById(R.id.wind),
                                (ImageView) convertView.findViewById(R.id.arrow),
                                convertView.findViewById(R.id.sensor_info_bg_bg)
                        );
                        ((SensorHolder) holder).setTimerSecondUnitString(getText(R.string.string_second));
                        ((SensorHolder) holder).setTimerMinuteUnitString(getText(R.string.string_minute));
                        convertView.setTag(holder);
                        break;
                }
            } else {
                holder = convertView.getTag();
            }
            // Binding runs for new and recycled views alike, so each case sets every field it
            // relies on again. The cases differ in icon, title and how the value is formatted.
            switch (unit.getType()) {
                case 3: {
                    Unit Switch = (Unit) titles.get(position).get("address");
                    SwitchHolder switchItem = (SwitchHolder) holder;
                    switchItem.switchName.setText(Switch.getName());
                    // Rebound on every call because the holder may have served another row before.
                    switchItem.setOnClickListener(mDevice, unit, mListener);
                    // The current value must parse as an integer, or Integer.valueOf throws. 0
                    // unchecks and 1 checks; any other value leaves the button's checked state as
                    // it was.
                    int currentValue = Integer.valueOf(unit.getCur_value());
                    switch (currentValue) {
                        case 0:
                            switchItem.switchbtn.setChecked(false);
                            break;
                        case 1:
                            switchItem.switchbtn.setChecked(true);
                            break;
                    }
                }
                break;
                case 4: {
                    SensorHolder tempItem = (SensorHolder) holder;
                    tempItem.icon.setImageResource(R.drawable.video_play_temperature);
                    tempItem.title.setText(R.string.temperature_seners);
                    tempItem.type.setTextColor(context.getResources().getColor(R.color.Green));
                    // Value and unit string are joined without a space, e.g. "23" and "C" read
                    // "23C".
                    tempItem.type.setText(unit.getCur_value() + unit.getUnitvalue());
                    // The second value text is hidden, and the arrow is kept invisible but still
                    // takes its place in the layout.
                    tempItem.currentValue.setVisibility(View.GONE);
                    tempItem.arrow.setVisibility(View.INVISIBLE);
                    // Arrow margins are zeroed for types 4, 5 and 13. The default case leaves
                    // whatever margins the view already has.
                    RelativeLayout.LayoutParams arr = (RelativeLayout.LayoutParams) tempItem.arrow.getLayoutParams();
                    arr.setMargins(0, 0, 0, 0);
                    tempItem.arrow.setLayoutParams(arr);
                    tempItem.setOnTimeListener(mDevice, unit, mListener);
                }
                break;
                case 5: {
                    SensorHolder humidityItem = (SensorHolder) holder;
                    humidityItem.icon.setImageResource(R.drawable.video_play_humidity);
                    humidityItem.title.setText(R.string.humidity_senres);
                    humidityItem.type.setTextColor(context.getResources().getColor(R.color.Green));
                    // For example, a value "60" with unit "%" reads "60%".
                    humidityItem.type.setText(unit.getCur_value() + unit.getUnitvalue());
                    humidityItem.currentValue.setVisibility(View.GONE);
                    humidityItem.arrow.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams arr = (RelativeLayout.LayoutParams) humidityItem.arrow.getLayoutParams();
                    arr.setMargins(0, 0, 0, 0);
                    humidityItem.arrow.setLayoutParams(arr);
                    humidityItem.setOnTimeListener(mDevice, unit, mListener);
                }
                break;
                case 13: {
                    SensorHolder windItem = (SensorHolder) holder;
                    windItem.icon.setImageResource(R.drawable.video_play_wind);
                    windItem.title.setText(R.string.wind_seners);
                    windItem.type.setTextColor(context.getResources().getColor(R.color.Green));
                    // The main text is a level label from getWindLevel. Unlike the other sensors,
                    // the raw value stays visible in the second text, in brackets with the
                    // windtext suffix.
                    windItem.type.setText(getWindLevel(unit.getCur_value()));
                    windItem.currentValue.setVisibility(View.VISIBLE);
                    windItem.arrow.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams windarr = (RelativeLayout.LayoutParams) windItem.arrow.getLayoutParams();
                    windarr.setMargins(0, 0, 0, 0);
                    windItem.arrow.setLayoutParams(windarr);
                    windItem.currentValue.setText("("+unit.getCur_value()+getText(R.string.windtext)+")");
                    windItem.setOnTimeListener(mDevice, unit, mListener);
                }
                break;
                default: {
                    // Other types use a generic icon and the unit's own name as title instead of a
                    // fixed label.
                    SensorHolder popularItem = (SensorHolder) holder;
                    popularItem.icon.setImageResource(R.drawable.video_sensor_sensor);
                    popularItem.title.setText(unit.getName());
                    popularItem.type.setTextColor(context.getResources().getColor(R.color.Green));
                    popularItem.type.setText(unit.getCur_value() + unit.getUnitvalue());
                    popularItem.currentValue.setVisibility(View.GONE);
                    popularItem.arrow.setVisibility(View.INVISIBLE);
                    popularItem.setOnTimeListener(mDevice, unit, mListener);
                }
                break;
            }
        }

        // The view's tag is the holder, which the recycle branch above reads back on later calls.
        return convertView;
    }

    /**
     * Maps a speed string to a string resource id by strict thresholds: above 32 hurricane, above
     * 20 typhoon, above 13 big, above 5 strong, above 0 slow, else none. For "13.0" the > 13.0
     * test fails, so the result is wind_strong; "0" and negative values give wind_none.
     * Double.valueOf throws on text that is not a number. The int is a resource id, which
     * TextView.setText(int) resolves to text.
     */
    private int getWindLevel(String currentValueStr) {
        double currentValue = Double.valueOf(currentValueStr);
        return currentValue > 32.0 ? R.string.wind_hurricane :
                currentValue > 20.0 ? R.string.wind_typhoon :
                        currentValue > 13.0 ? R.string.wind_big :
                                currentValue > 5.0 ? R.string.wind_strong :
                                        currentValue > 0.0 ? R.string.wind_slow : R.string.wind_none;
    }

    static final class ViewHolder {
        TextView name;
    }

    /**
     * Applies a control message's address values to the rows. Only the element names "rs485device"
     * and "candevice" select an address list, which is read from the matching control subtype.
     */
    public void updateControl(ListView view, IIotDeviceControl ctl) {
        List<IotDeviceAddress> addressesUpdates = null;
        String moduleName = ctl.getElementName();
        if (moduleName.equals("rs485device")) {
            IotRS485DeviceControl rs485Control = (IotRS485DeviceControl) ctl;
            addressesUpdates = rs485Control.getDeviceAddressesList();

        } else if (moduleName.equals("candevice")) {
            IotCANDeviceControl canControl = (IotCANDeviceControl) ctl;
            addressesUpdates = canControl.getDeviceAddressesList();
        }
        // 1,获取现有列表中的数据
        // 2，获取新传输过来的数据的列表
        // 3，将新列表中相同的数据的州太更新到已有列表
        // 4，更新ListView
        for (int i = 0; i < titles.size(); i++) {
            // The same entry that getView casts to Unit is cast to IotDeviceAddress here, so each
            // stored object must be both. Every update whose getData equals the row's is applied
            // in list order, so with duplicates the last one wins.
            IotDeviceAddress addr = (IotDeviceAddress) titles.get(i).get("address");
            for (IotDeviceAddress addressesUpdate : addressesUpdates) {
                if (addr.getData() == addressesUpdate.getData()) {
                    // The value is written into the shared row object first, so updateItem reads
                    // it back from the address it is given.
                    addr.setCurValue(addressesUpdate.getCurValue());
                    updateItem(view, i, addr);
                }
            }
        }

    }


    /**
     * Redraws one row in place without notifyDataSetChanged, touching only the views whose text
     * depends on the current value.
     */
    private void updateItem(ListView view, int index, IotDeviceAddress address) {
        int nPos = view.getFirstVisiblePosition();
        int lPos = view.getLastVisiblePosition();
        // Rows outside the visible range have no child view and are skipped. For example, with
        // positions 10 to 17 visible, index 12 passes and maps to child 2.
        if (index < nPos || index > lPos) {
            return;
        }
        // child views are indexed relative to the first visible position
        View item = view.getChildAt(index - nPos);
        Object holder = null;
        if (item != null) {
            holder = item.getTag();
            // The holder kind is expected to match the type that getView bound. Only types 3, 4, 5
            // and 13 are refreshed; other types are left as drawn.
            switch (address.getType()) {
                case 3:
                    SwitchHolder switchItem = (SwitchHolder) holder;
                    // Same parse rule as getView: the value must be an integer, and anything other
                    // than 0 or 1 leaves the switch as it is.
                    int currentValue = Integer.valueOf(address.getCurValue());
                    switch (currentValue) {
                        case 0:
                            switchItem.switchbtn.setChecked(false);
                            break;
                        case 1:
                            switchItem.switchbtn.setChecked(true);
                            break;
                    }
                    break;
                case 4:
                    SensorHolder tempItem = (SensorHolder) holder;
                    // The unit suffix comes from the row's entry read as Unit, while the value
                    // comes from the update just copied in.
                    tempItem.type.setText(address.getCurValue() + ((Unit) titles.get(index).get("address")).getUnitvalue());
                    break;
                case 5:
                    SensorHolder humidityItem = (SensorHolder) holder;
                    humidityItem.type.setText(address.getCurValue() + ((Unit) titles.get(index).get("address")).getUnitvalue());
                    break;
                case 13:
                    SensorHolder windItem = (SensorHolder) holder;
                    // A wind row recomputes both the level label and the bracketed raw value.
                    windItem.type.setText(getWindLevel(address.getCurValue()));
                    windItem.currentValue.setText("("+address.getCurValue()+getText(R.string.windtext)+")");
                    break;
                default:
                    break;
            }


        }
    }

}
