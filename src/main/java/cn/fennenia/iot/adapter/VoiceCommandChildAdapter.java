/*
 * Renders a mixed list of voice-command rows, where each entry is a map whose "type" integer picks
 * the layout: 1 is a text title, 2 is a voice matching result or the help row, 3 is a four-item
 * menu and 5 is a scaled picture. One inflated layout holds the views for every kind of row. For
 * each type, getView hides or shows groups of those views, then fills them from the map's "title",
 * "VoicePinyinMatchingResult" and "bitmap" values. Row taps are wired through the holder, which
 * receives the matched objects, the command listener, the row position and the constructor's
 * location. Menu taps go instead to the listener set through setOnVoiceCommandmenuListioner.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.handler.OnVoiceCommandmenuListioner;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class VoiceCommandChildAdapter extends BaseAdapter {
    /**
     * Passed unchanged to the holder on every bind, together with the row position.
     */
    private int location;
    private List<HashMap<String, Object>> commands;
    private Context mcontext;
    private OnVoiceCommandmenuListioner menuListioner;
    /**
     * Handed to the holder for rows that can act on a match; type 1 rows, type 3 rows and ignored
     * picture rows pass null instead.
     */
    private ICommandVoiceListener mlistener;

    private int list_height;
    /**
     * Pixel height given to the picture of every type 5 row; it is fixed at construction.
     */
    private int ImageHeight;

    public VoiceCommandChildAdapter(Context context,
                                    List<HashMap<String, Object>> commands, ICommandVoiceListener listener,
                                    int location) {
        mcontext = context;
        this.commands = commands;
        mlistener = listener;
        this.location = location;

        // Requires a stored AppInfo record, since every size below is read from it. The picture
        // height scales lan_phoneh by the ratio of the usable width (phonew minus 20dp in pixels)
        // to lan_phonew. Multiplying before dividing keeps integer division from losing more than
        // one pixel. For example, phonew 1080, 20dp as 60px, lan_phonew 1920 and lan_phoneh 1080
        // give 1080*1020/1920 = 573. A lan_phonew of 0 throws ArithmeticException.
        AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
        list_height = appInfo.getPhoneh() - GSUtil.dip2px(context, 130) - 72;

        // 设置图片高度
        ImageHeight = (appInfo.getLan_phoneh() * (appInfo.getPhonew() - GSUtil.dip2px(
                context, 20))) / appInfo.getLan_phonew();
    }

    /**
     * Optional; menu taps are ignored while it is null.
     */
    public void setOnVoiceCommandmenuListioner(
            OnVoiceCommandmenuListioner menuListioner) {
        this.menuListioner = menuListioner;
    }

    @Override
    public int getCount() {
        return this.commands.size();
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

        VoiceCommandHolder holder;


        // Every entry must carry an Integer under "type". A missing key unboxes null and throws
        // NullPointerException, and a value of another class throws ClassCastException.
        int type = (Integer) commands.get(position).get("type");

        // Every view used by any row type is looked up once per inflated row, so a recycled row
        // can be switched to any type without another lookup.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mcontext);
            convertView = inflater.inflate(R.layout.item_voicecommand, null);
            holder = new VoiceCommandHolder(
                    (TextView) convertView.findViewById(R.id.cmd_title),

                    (ImageView) convertView.findViewById(R.id.img_cmd_item_icon),
                    (TextView) convertView.findViewById(R.id.txt_cmd_item_title),
                    (TextView) convertView.findViewById(R.id.txt_cmd_item_second_title),
                    (SwitchButton) convertView.findViewById(R.id.switch_item),
                    (ImageView) convertView.findViewById(R.id.img_cmd_item_arrow),

                    (LinearLayout) convertView.findViewById(R.id.ll_content_cur),
                    (TextView) convertView.findViewById(R.id.txt_cur_value),
                    (TextView) convertView.findViewById(R.id.txt_cmd_windcur),


                    (LinearLayout) convertView.findViewById(R.id.ll_cmd_devmanage),
                    (LinearLayout) convertView.findViewById(R.id.ll_cmd_custom),
                    (LinearLayout) convertView.findViewById(R.id.ll_cmd_sceneslist),
                    (LinearLayout) convertView.findViewById(R.id.ll_cmd_preset),

                    (RelativeLayout) convertView.findViewById(R.id.rl_commandtype),
                    (RelativeLayout) convertView.findViewById(R.id.rl_cmd_item),
                    (LinearLayout) convertView.findViewById(R.id.ll_cmd_menu),
                    (TextView) convertView.findViewById(R.id.txt_btn_count),
                    (ImageView) convertView.findViewById(R.id.voice_screen),
                    (TextView) convertView.findViewById(R.id.txt_fill),
                    convertView.findViewById(R.id.ll_voicecmd_item_bg));

            convertView.setTag(holder);

        } else {
            holder = (VoiceCommandHolder) convertView.getTag();
        }

        // Each branch sets the visibility of the title, item, menu and picture groups itself,
        // because a recycled row may arrive showing the views of a different type.
        if (type == 1) {
            holder.rl_commandtype.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
            holder.rl_cmd_item.setVisibility(View.GONE);
            holder.ll_cmd_menu.setVisibility(View.GONE);
            holder.mScreen.setVisibility(View.GONE);

            holder.title.setText((String) commands.get(position).get("title"));
            // A title row hands the holder no matched objects and no listener, only the position
            // and location.
            holder.txt_fill.setVisibility(View.GONE);(holder).setOnClickListener(null, null, null, null, null,null,position,location);
        } else if (type == 2) {

            holder.rl_commandtype.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.rl_cmd_item.setVisibility(View.VISIBLE);
            holder.ll_cmd_menu.setVisibility(View.GONE);
            holder.mScreen.setVisibility(View.GONE);
            holder.txt_fill.setVisibility(View.GONE);



            // The value under this key must be a VoicePinyinMatchingResult or null; null marks the
            // help entry rather than a failed match.
            GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands
                    .get(position).get("VoicePinyinMatchingResult");

            if (matchingresult == null) {// 使用帮助
                holder.item_icon.setBackgroundResource(R.drawable.speak_help);
                holder.item_title.setText(getText(R.string.usinghelp));
                holder.item_second_title.setText(getText(R.string.systemprompt));

                holder.switchbutton.setVisibility(View.GONE);
                // The help row uses the global_arrow drawable on the arrow view, while
                // multi-choice rows put global_list on the same view.
                holder.arrow.setVisibility(View.VISIBLE);
                holder.arrow
                        .setBackgroundResource(R.drawable.global_arrow);

                holder.ll_content_cur.setVisibility(View.GONE);

                // The help row gets the command listener but no matched objects.
                holder.setOnClickListener(null, null, null, null, null,mlistener,position,location);

            } else {
                (holder).setOnClickListener(matchingresult.getmScene(),
                        matchingresult.getmDevice(),
                        matchingresult.getmUnit(),
                        matchingresult.getmCameraCommand(),
                        matchingresult.getmPresetPoint(),
                        mlistener,position,location);

                // Before these display branches run, the holder has just been bound with all of
                // the result's matched objects and the listener, so ignored, single and
                // multi-choice rows are all wired the same way.
                if (matchingresult.isIgnored()) {// 重复操作项，忽略
                    holder.item_icon.setBackgroundResource(R.drawable.speak_warn);
                    holder.item_title.setText(getText(R.string.repetitioncontrolitem));
                    holder.item_second_title.setText(getText(R.string.systemprompt));

                    holder.switchbutton.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.GONE);
                    holder.ll_content_cur.setVisibility(View.GONE);

                } else if (matchingresult.isSingleItem()) {
                    // Single matches are tried in a fixed order: device, scene, preset point,
                    // unit, command, then camera command. Only the first non-null one is shown, so
                    // a result carrying both a device and a scene displays as a device.
                    if (matchingresult.getmDevice() != null) {// 设备搜索
                        holder.item_title.setText(matchingresult.getmDevice()
                                .getName());
                        holder.item_icon.setBackgroundResource(R.drawable.speak_t_device);
                        String dispalyname = matchingresult.getmDevice()
                                .getController().getDisplayname();
                        // A null or empty controller display name falls back to the controller's
                        // jid. The null test comes first so that equals is never called on null.
                        if (dispalyname == null || dispalyname.equals("")) {
                            dispalyname = matchingresult.getmDevice()
                                    .getController().getJid();
                        }
                        holder.item_second_title.setText(dispalyname);

                        holder.arrow.setVisibility(View.GONE);
                        holder.switchbutton.setVisibility(View.GONE);
                        holder.ll_content_cur.setVisibility(View.GONE);
                        holder.txt_button_count.setVisibility(View.GONE);
                    } else if (matchingresult.getmScene() != null) {// 场景搜索
                        holder.item_title.setText(matchingresult.getmScene()
                                .getName());
                        holder.item_icon.setBackgroundResource(R.drawable.speak_t_environment);
                        String dispalyname = matchingresult.getmScene()
                                .getController().getDisplayname();
                        if (dispalyname == null || dispalyname.equals("")) {
                            dispalyname = matchingresult.getmScene()
                                    .getController().getJid();
                        }
                        holder.item_second_title.setText(dispalyname);
                        holder.arrow.setVisibility(View.GONE);
                        holder.switchbutton.setVisibility(View.GONE);
                        holder.ll_content_cur.setVisibility(View.GONE);
                        holder.txt_button_count.setVisibility(View.GONE);
                    } else if (matchingresult.getmPresetPoint() != null) {// 预置点
                        holder.item_icon.setBackgroundResource(R.drawable.speak_t_preset);
                        holder.item_title.setText(matchingresult.getmPresetPoint().getName());
                        // The subtitle comes from the preset point's scene, so that scene must be
                        // set.
                        holder.item_second_title.setText(matchingresult.getmPresetPoint().getScene().getName());

                        holder.txt_cmd_windcur.setVisibility(View.GONE);
                        holder.ll_content_cur.setVisibility(View.VISIBLE);
                        holder.switchbutton.setVisibility(View.GONE);
                        holder.arrow.setVisibility(View.GONE);
                        holder.cur_value.setText("");
                        // Preset, remote and camera rows show the count view with an empty value
                        // text instead of a reading.
                        holder.txt_button_count.setVisibility(View.VISIBLE);
                    } else if (matchingresult.getmUnit() != null) {// 传感器搜索
                        holder.item_title.setText(matchingresult.getmUnit()
                                .getName());
                        if (matchingresult.getmUnit().getType() == 3) {// 开关
                            holder.item_icon.setBackgroundResource(R.drawable.trigger_switch);
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());
                            holder.item_title.setText(matchingresult.getmUnit()
                                    .getName());

                            holder.ll_content_cur.setVisibility(View.GONE);
                            // The call below binds the holder a second time, after the general
                            // bind, passing only the unit, the listener and the location.
                            int currentValue;
                            (holder).setOnClickListener(null,matchingresult.getmUnit(),mlistener,location);
                            // An operation other than -1 from the spoken command wins over the
                            // stored reading. For example, an operation of 0 shows the switch
                            // unchecked even when cur_value is "1".
                            if (matchingresult.getOperation() != -1) {
                                // 优先使用语音指令中的操作值
                                currentValue = Integer.valueOf(matchingresult
                                        .getOperation());
                            } else {
                                // cur_value is a String parsed as an integer, so a reading such as
                                // "1.0" throws NumberFormatException here.
                                currentValue = Integer.valueOf(matchingresult
                                        .getmUnit().getCur_value());
                            }

                            // Only 0 and 1 change the switch; any other value leaves its checked
                            // state untouched.
                            switch (currentValue) {
                                case 0:
                                    holder.switchbutton.setChecked(false);
                                    break;

                                case 1:
                                    holder.switchbutton.setChecked(true);
                                    break;
                            }
                            holder.switchbutton.setVisibility(View.VISIBLE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.txt_button_count.setVisibility(View.GONE);
                        } else if (matchingresult.getmUnit().getType() == 4) {// 温度
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_temperature);
                            holder.item_title.setText(matchingresult
                                    .getmUnit().getName());
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());

                            holder.ll_content_cur.setVisibility(View.VISIBLE);
                            holder.txt_cmd_windcur.setVisibility(View.GONE);
                            // The reading and the unit text are joined with no separator; for
                            // example, "26" and "C" give "26C".
                            holder.cur_value.setText(matchingresult.getmUnit()
                                    .getCur_value()
                                    + matchingresult.getmUnit().getUnitvalue());
                            holder.switchbutton.setVisibility(View.GONE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.txt_button_count.setVisibility(View.GONE);
                        } else if (matchingresult.getmUnit().getType() == 5) {// 湿度
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_humidity);
                            holder.item_title.setText(matchingresult
                                    .getmUnit().getName());
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());

                            holder.ll_content_cur.setVisibility(View.VISIBLE);
                            holder.txt_cmd_windcur.setVisibility(View.GONE);
                            holder.cur_value.setText(matchingresult.getmUnit()
                                    .getCur_value()
                                    + matchingresult.getmUnit().getUnitvalue());
                            holder.switchbutton.setVisibility(View.GONE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.txt_button_count.setVisibility(View.GONE);
                        } else if (matchingresult.getmUnit().getType() == 8
                                || matchingresult.getmUnit().getType() == 504) {// 遥控器
                            // Types 8 and 504 share this row layout, with the count view shown and
                            // an empty value text.
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_remote);
                            holder.item_title.setText(matchingresult
                                    .getmUnit().getName());
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());
                            holder.txt_cmd_windcur.setVisibility(View.GONE);

                            holder.ll_content_cur.setVisibility(View.VISIBLE);
                            holder.switchbutton.setVisibility(View.GONE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.cur_value.setText("");
                            holder.txt_button_count.setVisibility(View.VISIBLE);
                        } else if (matchingresult.getmUnit().getType() == 13) { //风速
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_wind);
                            holder.item_title.setText(matchingresult.getmUnit()
                                    .getName());
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());

                            holder.ll_content_cur.setVisibility(View.VISIBLE);
                            holder.txt_cmd_windcur.setVisibility(View.VISIBLE);
                            // The bracketed text shows the raw reading with the wind text resource
                            // appended, while cur_value shows a level name. For example, a reading
                            // of "15" gives "[15" + windtext + "]", and getWindLevel maps it to
                            // wind_big.
                            holder.txt_cmd_windcur.setText("["
                                    + matchingresult.getmUnit().getCur_value()
                                    + getText(R.string.windtext) + "]");
                            // This is Context.getText, which returns a CharSequence, not the
                            // private String helper below.
                            holder.cur_value.setText(mcontext.getText(getWindLevel(matchingresult
                                    .getmUnit().getCur_value())));

                            holder.switchbutton.setVisibility(View.GONE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.txt_button_count.setVisibility(View.GONE);
                        } else {
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_sensor);
                            holder.item_title.setText(matchingresult
                                    .getmUnit().getName());
                            holder.item_second_title.setText(matchingresult
                                    .getmUnit().getDevice().getName());

                            holder.ll_content_cur.setVisibility(View.VISIBLE);
                            holder.txt_cmd_windcur.setVisibility(View.GONE);
                            holder.cur_value.setText(matchingresult.getmUnit()
                                    .getCur_value()
                                    + matchingresult.getmUnit().getUnitvalue());
                            holder.switchbutton.setVisibility(View.GONE);
                            holder.arrow.setVisibility(View.GONE);
                            holder.txt_button_count.setVisibility(View.GONE);
                        }

                    } else if (matchingresult.getmCommand() != null) {// 命令搜索
                        Command command = matchingresult.getmCommand();
                        // An arrdev that is null, empty or the literal "[]" counts as having no
                        // controllable items and gets the no-control subtitle; any other value
                        // asks the user to pick. The null test runs first so the equals calls are
                        // safe from null.
                        if (command.getArrdev() == null
                                || command.getArrdev().equals("")
                                || command.getArrdev().equals("[]")) {
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_command);
                            holder.item_title.setText(command.getOrdername());
                            holder.item_second_title
                                    .setText(getText(R.string.nocontrolitem));

                            holder.arrow.setVisibility(View.VISIBLE);
                            holder.txt_button_count.setVisibility(View.GONE);
                            holder.ll_content_cur.setVisibility(View.GONE);
                            holder.switchbutton.setVisibility(View.GONE);
                        } else {
                            holder.item_icon.setBackgroundResource(R.drawable.speak_t_command);
                            holder.item_title.setText(command.getOrdername());
                            holder.item_second_title.setText(getText(R.string.clicktoselect));
                            holder.arrow.setVisibility(View.VISIBLE);
                            holder.txt_button_count.setVisibility(View.GONE);
                            holder.ll_content_cur.setVisibility(View.GONE);
                            holder.switchbutton.setVisibility(View.GONE);
                        }

                    } else if (matchingresult.getmCameraCommand() != null) {// 摄像头指令
                        holder.item_icon.setBackgroundResource(R.drawable.speak_t_control);
                        holder.item_title.setText(matchingresult
                                .getmCameraCommand().getName());
                        holder.item_second_title.setText(matchingresult
                                .getmCameraCommand().getScene().getName());

                        holder.txt_cmd_windcur.setVisibility(View.GONE);
                        holder.ll_content_cur.setVisibility(View.VISIBLE);
                        holder.switchbutton.setVisibility(View.GONE);
                        holder.arrow.setVisibility(View.GONE);
                        holder.cur_value.setText("");
                        holder.txt_button_count.setVisibility(View.VISIBLE);
                    }


                } else {// 多项列表选择
                    // Multi-choice rows show the spoken command string as the title, and the
                    // global_list arrow marks them as opening a list.
                    holder.item_title.setText(matchingresult.getCommandString());
                    holder.item_icon.setBackgroundResource(R.drawable.speak_help);
                    holder.item_second_title.setText(getText(R.string.clicktoselect));

                    holder.switchbutton.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.arrow
                            .setBackgroundResource(R.drawable.global_list);
                    holder.ll_content_cur.setVisibility(View.GONE);

                }
            }

        } else if (type == 3) {
            holder.rl_commandtype.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.rl_cmd_item.setVisibility(View.GONE);

            holder.ll_cmd_menu.setVisibility(View.VISIBLE);
            // All four entries share menuClickListener, which routes taps by view id.
            holder.ll_devmanage.setOnClickListener(menuClickListener);
            holder.ll_custom.setOnClickListener(menuClickListener);
            holder.ll_scenelist.setOnClickListener(menuClickListener);
            holder.ll_preset.setOnClickListener(menuClickListener);

            holder.txt_fill.setVisibility(View.GONE);
            holder.mScreen.setVisibility(View.GONE);

            (holder).setOnClickListener(null, null, null, null, null,null,position,location);
        } else if (type == 5) {//显示轮播图片
            holder.rl_commandtype.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
            holder.ll_cmd_menu.setVisibility(View.GONE);
            holder.mScreen.setVisibility(View.VISIBLE);

            holder.txt_fill.setVisibility(View.GONE);

            // Type 5 entries must carry a non-null result, because isIgnored is called on it
            // without a null check.
            GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands
                    .get(position).get("VoicePinyinMatchingResult");

            if (matchingresult.isIgnored()) {// 重复操作项，忽略
                holder.item_icon.setBackgroundResource(R.drawable.speak_warn);
                holder.item_title.setText(getText(R.string.repetitioncontrolitem));
                holder.item_second_title.setText(getText(R.string.systemprompt));
                // An ignored picture row reuses the item row to show the warning, and hides the
                // picture that was made visible above.
                holder.rl_cmd_item.setVisibility(View.VISIBLE);


                holder.switchbutton.setVisibility(View.GONE);
                holder.arrow.setVisibility(View.GONE);
                holder.mScreen.setVisibility(View.GONE);
                holder.ll_content_cur.setVisibility(View.GONE);

                (holder).setOnClickListener(null, null, null, null, null,null,position,location);

            } else {
                (holder).setOnClickListener(null, null, null, null, null,mlistener,position,location);

                // 获取图片并按屏幕宽度设置高度
                Bitmap mBitmap = (Bitmap) commands.get(position).get("bitmap");
                // The cast requires the picture view's parent to be a LinearLayout. Only the
                // height is rewritten on each bind.
                LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.mScreen.getLayoutParams();
                Params.height = ImageHeight;
                holder.mScreen.setLayoutParams(Params);

                // A missing bitmap clears the image, so the row does not keep a picture from an
                // earlier bind.
                if (mBitmap != null) {
                    holder.mScreen.setImageBitmap(mBitmap);
                } else {
                    holder.mScreen.setImageDrawable(null);
                }

                holder.rl_cmd_item.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * 返回风级名称
     *
     * @param str_value 风速值
     * @return 风级名称的字符串资源id
     */
    private int getWindLevel(String str_value) {
        int wv;

        // Double parsing accepts decimal readings; a null or non-numeric string throws. Each
        // threshold is exclusive on its lower side: 32 itself is typhoon, 5 is slow, and 0 or any
        // negative value is wind_none.
        double value = Double.valueOf(str_value);

        if (value > 32) { // 风速大于32m/s
            wv = R.string.wind_hurricane;
        } else if (value > 20) { // 风速大于20小于等于32m/s
            wv = R.string.wind_typhoon;
        } else if (value > 13) {// 风速大于13小于等于20m/s
            wv = R.string.wind_big;
        } else if (value > 5) {// 风速大于5小于等于13m/s
            wv = R.string.wind_strong;
        } else if (value > 0) {
            wv = R.string.wind_slow;
        } else {
            wv = R.string.wind_none;
        }
        return wv;
    }

    /**
     * The field initializer runs before the constructor body, so this listener exists before any
     * row is bound. It reads menuListioner at click time, so a listener set after binding still
     * receives taps.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_cmd_devmanage:
                    if (menuListioner != null) {
                        menuListioner.onManage();
                    }
                    break;
                case R.id.ll_cmd_custom:
                    if (menuListioner != null) {
                        menuListioner.onCustom();
                    }
                    break;
                case R.id.ll_cmd_sceneslist:
                    if (menuListioner != null) {
                        menuListioner.onScenes();
                    }
                    break;
                case R.id.ll_cmd_preset:
                    if (menuListioner != null) {
                        menuListioner.onPreset();
                    }
                    break;
            }
        }
    };

    /**
     * Returns the plain String form of a resource, used for all the fixed subtitles and titles.
     */
    private String getText(int id) {
        return mcontext.getString(id);
    }

}
