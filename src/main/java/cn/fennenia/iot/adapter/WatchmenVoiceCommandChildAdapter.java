/*
 * Builds the rows of a voice-command result list from a list of maps, where each map's Integer
 * "type" picks one of five row layouts: a section title (1), a recognized control item read from a
 * VoicePinyinMatchingResult (2), a menu of four shortcuts (3), a blank filler row (4) and a camera
 * snapshot (5). getView inflates one shared layout and keeps its subviews in a VoiceCommandHolder.
 * On every bind it shows or hides whole sections, so a recycled view can serve any type. Row taps
 * are bound through the holder's setOnClickListener with the shared ICommandVoiceListener, the row
 * index and the location given at construction. Menu taps go to an OnVoiceCommandmenuListioner
 * that can be set after construction.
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

public class WatchmenVoiceCommandChildAdapter extends BaseAdapter {
	private Context mcontext;
	private List<HashMap<String, Object>> commands;
	private ICommandVoiceListener mlistener;
	private OnVoiceCommandmenuListioner menuListioner;
	/**
	 * Pixel height given to camera snapshots in type 5 rows; it is computed once in the
	 * constructor and reapplied on every bind.
	 */
	private int ImageHeight;
	/**
	 * Passed unchanged to every holder click binding, together with the row index.
	 */
	private int location;

	public WatchmenVoiceCommandChildAdapter(Context context, List<HashMap<String, Object>> commands, ICommandVoiceListener listener, int location) {
		mcontext = context;
		this.commands = commands;
		this.mlistener = listener;
		this.location = location;
		// Expects at least one stored AppInfo row, because its screen sizes are read on the next
		// line without a check.
		AppInfo ai = DataSupport.findFirst(AppInfo.class);
		// Scales the landscape height by the ratio of the usable phone width (phone width minus
		// 20dp) to the landscape width, keeping the landscape aspect ratio. Multiplication comes
		// before division, so integer math truncates only once. Example: lan_phonew 1920,
		// lan_phoneh 1080, phonew 1080 and a 60px margin give 1080 * 1020 / 1920 = 573.
		int w = ai.getLan_phoneh() * (ai.getPhonew() - GSUtil.dip2px(context, 20)) / ai.getLan_phonew();
		ImageHeight = w;
	}

	/**
	 * Optional; the menu click handler checks for null, so menu taps made before this call do
	 * nothing.
	 */
	public void setOnVoiceCommandmenuListioner(OnVoiceCommandmenuListioner menuListioner) {
		this.menuListioner = menuListioner;
	}

	@Override
	public int getCount() {
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed here; the adapter reads its maps directly and passes the index to
		// the holder's click bindings instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		VoiceCommandHolder handler = null;
		// Every row map must hold an Integer under "type", or the cast and unboxing fail. A type
		// outside 1 to 5 matches no branch, and the view is returned as inflated or as last bound.
		int type = (Integer) commands.get(index).get("type");
		// Holder pattern: all subviews are looked up once per new view and reused later through
		// the tag.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mcontext);
			view = inflater.inflate(R.layout.wm_item_voicecommand, null);
			handler = new VoiceCommandHolder((TextView) view.findViewById(R.id.cmd_title), (ImageView) view.findViewById(R.id.img_cmd_item_icon), (TextView) view.findViewById(R.id.txt_cmd_item_title), (TextView) view.findViewById(R.id.txt_cmd_item_second_title), (SwitchButton) view.findViewById(R.id.switch_item), (ImageView) view.findViewById(R.id.img_cmd_item_arrow), (LinearLayout) view.findViewById(R.id.ll_content_cur), (TextView) view.findViewById(R.id.txt_cur_value), (TextView) view.findViewById(R.id.txt_cmd_windcur), (LinearLayout) view.findViewById(R.id.ll_cmd_devmanage), (LinearLayout) view.findViewById(R.id.ll_cmd_custom), (LinearLayout) view.findViewById(R.id.ll_cmd_sceneslist), (LinearLayout) view.findViewById(R.id.ll_cmd_preset), (RelativeLayout) view.findViewById(R.id.rl_commandtype), (RelativeLayout) view.findViewById(R.id.rl_cmd_item), (LinearLayout) view.findViewById(R.id.ll_cmd_menu), (TextView) view.findViewById(R.id.txt_btn_count), (ImageView) view.findViewById(R.id.voice_screen), (TextView) view.findViewById(R.id.txt_fill), view.findViewById(R.id.ll_voicecmd_item_bg));
			view.setTag(handler);
		} else {
			handler = (VoiceCommandHolder) view.getTag();
		}
		// Every branch sets the visibility of the title, item, menu, filler and screen sections,
		// because a recycled view may last have shown a different row type.
		if (type == 1) { // 环境栏
			handler.rl_commandtype.setVisibility(View.GONE);
			handler.title.setVisibility(View.VISIBLE);
			handler.rl_cmd_item.setVisibility(View.GONE);
			handler.ll_cmd_menu.setVisibility(View.GONE);
			handler.title.setText((String) commands.get(index).get("title"));
			handler.txt_fill.setVisibility(View.GONE);
			handler.mScreen.setVisibility(View.GONE);
			// Title rows act on nothing, so every target and the listener are passed as null.
			handler.setOnClickListener(null, null, null, null, null, null, index, location);
		} else if (type == 2) {// 可以做的控制项
			handler.rl_commandtype.setVisibility(View.GONE);
			handler.title.setVisibility(View.GONE);
			handler.rl_cmd_item.setVisibility(View.VISIBLE);
			handler.ll_cmd_menu.setVisibility(View.GONE);
			handler.txt_fill.setVisibility(View.GONE);
			handler.mScreen.setVisibility(View.GONE);
			// Read from the same map as "type"; the value under this key must be this exact class,
			// or the cast fails.
			GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands.get(index).get("VoicePinyinMatchingResult");

			// 检查是否存在没有加载出来的节点，如果是的话，就提示使用帮助
			if (matchingresult == null) {
				handler.item_icon.setBackgroundResource(R.drawable.speak_help);
				handler.item_title.setText(getText(R.string.usinghelp));
				handler.item_second_title.setText(getText(R.string.systemprompt));
				handler.switchbutton.setVisibility(View.GONE);
				handler.arrow.setVisibility(View.VISIBLE);
				handler.arrow.setBackgroundResource(R.drawable.global_arrow);
				handler.ll_content_cur.setVisibility(View.GONE);
				// Only the listener is passed, so the help row's tap binding carries no recognized
				// target.
				handler.setOnClickListener(null, null, null, null, null, mlistener, index, location);
			} else {
				// 初始化已识别结果
				handler.setOnClickListener(matchingresult.getmScene(), matchingresult.getmDevice(), matchingresult.getmUnit(), matchingresult.getmCameraCommand(), matchingresult.getmPresetPoint(), mlistener, index, location);

				// A result flagged as ignored keeps the click binding made just above but shows
				// only a repeated-item warning.
				if (matchingresult.isIgnored()) {
					handler.item_icon.setBackgroundResource(R.drawable.speak_warn);
					handler.item_title.setText(getText(R.string.repetitioncontrolitem));
					handler.item_second_title.setText(getText(R.string.systemprompt));
					handler.switchbutton.setVisibility(View.GONE);
					handler.arrow.setVisibility(View.GONE);
					handler.ll_content_cur.setVisibility(View.GONE);
				} else if (matchingresult.isSingleItem()) {
					// Within a single result the first non-null target wins, checked in this
					// order: device, scene, preset point, unit, command, camera command.
					if (matchingresult.getmDevice() != null) {
						// 设备
						handler.item_title.setText(matchingresult.getmDevice().getName());
						handler.item_icon.setBackgroundResource(R.drawable.speak_t_device);
						String dispalyname = matchingresult.getmDevice().getController().getDisplayname();
						// An empty or missing controller display name falls back to the
						// controller's jid; scenes use the same fallback below.
						if (dispalyname == null || dispalyname.equals("")) {
							dispalyname = matchingresult.getmDevice().getController().getJid();
						}
						handler.item_second_title.setText(dispalyname);
						handler.arrow.setVisibility(View.GONE);
						handler.switchbutton.setVisibility(View.GONE);
						handler.ll_content_cur.setVisibility(View.GONE);
						handler.txt_button_count.setVisibility(View.GONE);
					} else if (matchingresult.getmScene() != null) {
						// 场景
						handler.item_title.setText(matchingresult.getmScene().getName());
						handler.item_icon.setBackgroundResource(R.drawable.speak_t_environment);
						String dispalyname = matchingresult.getmScene().getController().getDisplayname();
						if (dispalyname == null || dispalyname.equals("")) {
							dispalyname = matchingresult.getmScene().getController().getJid();
						}
						handler.item_second_title.setText(dispalyname);
						handler.arrow.setVisibility(View.GONE);
						handler.switchbutton.setVisibility(View.GONE);
						handler.ll_content_cur.setVisibility(View.GONE);
						handler.txt_button_count.setVisibility(View.GONE);
					} else if (matchingresult.getmPresetPoint() != null) {
						// 预置点
						handler.item_icon.setBackgroundResource(R.drawable.speak_t_preset);
						handler.item_title.setText(matchingresult.getmPresetPoint().getName());
						handler.item_second_title.setText(matchingresult.getmPresetPoint().getScene().getName());
						handler.txt_cmd_windcur.setVisibility(View.GONE);
						handler.ll_content_cur.setVisibility(View.VISIBLE);
						handler.switchbutton.setVisibility(View.GONE);
						handler.arrow.setVisibility(View.GONE);
						// Preset, remote and camera command rows all show the value area with
						// empty text and make the button count visible.
						handler.cur_value.setText("");
						handler.txt_button_count.setVisibility(View.VISIBLE);

					} else if (matchingresult.getmUnit() != null) {
						// 设备状态节点
						handler.item_title.setText(matchingresult.getmUnit().getName());
						handler.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());
						handler.arrow.setVisibility(View.GONE);

						// The unit's type code picks the icon and the value layout; any code not
						// listed here falls through to the generic sensor row at the end.
						if (matchingresult.getmUnit().getType() == 3) {
							// 可控状态节点
							handler.item_icon.setBackgroundResource(R.drawable.trigger_switch);
							handler.ll_content_cur.setVisibility(View.GONE);
							// A second, four-argument binding with the unit follows the
							// eight-argument one already made for the whole result.
							handler.setOnClickListener(null, matchingresult.getmUnit(), mlistener, location);
							int currentValue;

							// An operation other than -1 from the recognized phrase takes
							// precedence over the stored value. For example, operation 1 shows the
							// switch on even if cur_value is "0".
							if (matchingresult.getOperation() != -1) {
								currentValue = matchingresult.getOperation();
							} else {
								// Integer.valueOf throws NumberFormatException if cur_value is not
								// an integer string.
								currentValue = Integer.valueOf(matchingresult.getmUnit().getCur_value());
							}
							// Only 0 and 1 change the switch; any other value leaves the checked
							// state from the previous bind.
							switch (currentValue) {
							case 0:
								handler.switchbutton.setChecked(false);
								break;
							case 1:
								handler.switchbutton.setChecked(true);
								break;
							}
							handler.switchbutton.setVisibility(View.VISIBLE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 4) {
							// 温度
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_temperature);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							// Value and unit are joined as strings, the same way as for the other
							// sensor rows. For example, cur_value "26" with unitvalue "%" shows
							// "26%".
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 5) {
							// 湿度
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_humidity);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 8 || matchingresult.getmUnit().getType() == 504) {
							// 遥控器
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_remote);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.switchbutton.setVisibility(View.GONE);
							handler.arrow.setVisibility(View.GONE);
							handler.cur_value.setText("");
							handler.txt_button_count.setVisibility(View.VISIBLE);

						} else if (matchingresult.getmUnit().getType() == 13) { // 风向
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_wind);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.VISIBLE);
							// Shows the raw value in brackets followed by the windtext string,
							// while cur_value below shows the level that getWindLevel derives from
							// the same string.
							handler.txt_cmd_windcur.setText("[" + matchingresult.getmUnit().getCur_value() + getText(R.string.windtext) + "]");
							handler.cur_value.setText(mcontext.getText(getWindLevel(matchingresult.getmUnit().getCur_value())));
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 19) { // 甲醛传感器
							handler.item_icon.setBackgroundResource(R.drawable.wm_env_formaldehyde);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 15) { // CO2传感器
							handler.item_icon.setBackgroundResource(R.drawable.wm_env_co2);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 16) { // PM2.5传感器
							handler.item_icon.setBackgroundResource(R.drawable.wm_env_pm25);
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						} else {
							// 其他传感器
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_sensor);
							handler.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());
							handler.ll_content_cur.setVisibility(View.VISIBLE);
							handler.txt_cmd_windcur.setVisibility(View.GONE);
							handler.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							handler.switchbutton.setVisibility(View.GONE);
							handler.txt_button_count.setVisibility(View.GONE);
						}
					} else if (matchingresult.getmCommand() != null) {
						// An arrdev of null, empty or "[]" means the command has no selectable
						// sub-items and is shown as directly executable; any other value asks the
						// user to pick one. Both variants show the arrow.
						Command command = matchingresult.getmCommand();
						// 区分当前的命令项是否带有可操作子项
						if (command.getArrdev() == null || command.getArrdev().equals("") || command.getArrdev().equals("[]")) {
							// 没有子项，设置为点击执行
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_command);
							handler.item_title.setText(command.getOrdername());
							handler.item_second_title.setText(getText(R.string.nocontrolitem));
							handler.arrow.setVisibility(View.VISIBLE);
							handler.txt_button_count.setVisibility(View.GONE);
							handler.ll_content_cur.setVisibility(View.GONE);
							handler.switchbutton.setVisibility(View.GONE);
						} else {
							handler.item_icon.setBackgroundResource(R.drawable.speak_t_command);
							handler.item_title.setText(command.getOrdername());
							handler.item_second_title.setText(getText(R.string.clicktoselect));
							handler.arrow.setVisibility(View.VISIBLE);
							handler.txt_button_count.setVisibility(View.GONE);
							handler.ll_content_cur.setVisibility(View.GONE);
							handler.switchbutton.setVisibility(View.GONE);
						}
					} else if (matchingresult.getmCameraCommand() != null) {
						// 摄像头控制命令
						handler.item_icon.setBackgroundResource(R.drawable.speak_t_control);
						handler.item_title.setText(matchingresult.getmCameraCommand().getName());
						handler.item_second_title.setText(matchingresult.getmCameraCommand().getScene().getName());
						handler.txt_cmd_windcur.setVisibility(View.GONE);
						handler.ll_content_cur.setVisibility(View.VISIBLE);
						handler.switchbutton.setVisibility(View.GONE);
						handler.arrow.setVisibility(View.GONE);
						handler.cur_value.setText("");
						handler.txt_button_count.setVisibility(View.VISIBLE);

					}
				} else { // 多条结果，调整为List
					// More than one match: the title shows the recognized command string, and the
					// arrow switches to the list icon.
					handler.item_title.setText(matchingresult.getCommandString());
					handler.item_icon.setBackgroundResource(R.drawable.speak_help);
					handler.item_second_title.setText(getText(R.string.clicktoselect));
					handler.switchbutton.setVisibility(View.GONE);
					handler.arrow.setVisibility(View.VISIBLE);
					handler.arrow.setBackgroundResource(R.drawable.global_list);
					handler.ll_content_cur.setVisibility(View.GONE);
				}

			}

		} else if (type == 3) {// 可以做的菜单
			handler.rl_commandtype.setVisibility(View.GONE);
			handler.title.setVisibility(View.GONE);
			handler.rl_cmd_item.setVisibility(View.GONE);
			handler.ll_cmd_menu.setVisibility(View.VISIBLE);
			handler.mScreen.setVisibility(View.GONE);
			// All four menu entries share one listener, which dispatches on the clicked view's id.
			handler.ll_devmanage.setOnClickListener(menuClickListener);
			handler.ll_custom.setOnClickListener(menuClickListener);
			handler.ll_scenelist.setOnClickListener(menuClickListener);
			handler.ll_preset.setOnClickListener(menuClickListener);
			handler.txt_fill.setVisibility(View.GONE);
			handler.setOnClickListener(null, null, null, null, null, null, index, location);

		} else if (type == 4) {// 预留项,放空行，用来放置隐藏的输入工具栏
			// This row only shows txt_fill. The screen image is hidden.
			handler.setOnClickListener(null, null, null, null, null, null, index, location);
			handler.mScreen.setVisibility(View.GONE);
			handler.rl_commandtype.setVisibility(View.GONE);
			handler.title.setVisibility(View.GONE);
			handler.rl_cmd_item.setVisibility(View.GONE);
			handler.ll_cmd_menu.setVisibility(View.GONE);
			handler.txt_fill.setVisibility(View.VISIBLE);
		} else if (type == 5) {
			// 摄像头节点
			handler.rl_commandtype.setVisibility(View.GONE);
			handler.title.setVisibility(View.GONE);
			handler.ll_cmd_menu.setVisibility(View.GONE);
			handler.mScreen.setVisibility(View.VISIBLE);
			handler.txt_fill.setVisibility(View.GONE);

			// Unlike type 2, this branch reads matchingresult without a null check, so camera rows
			// must always carry a result.
			GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands.get(index).get("VoicePinyinMatchingResult");
			if (matchingresult.isIgnored()) {
				handler.item_icon.setBackgroundResource(R.drawable.speak_warn);
				handler.item_title.setText(getText(R.string.repetitioncontrolitem));
				handler.item_second_title.setText(getText(R.string.systemprompt));
				handler.rl_cmd_item.setVisibility(View.VISIBLE);
				handler.switchbutton.setVisibility(View.GONE);
				handler.arrow.setVisibility(View.GONE);
				handler.mScreen.setVisibility(View.GONE);
				handler.ll_content_cur.setVisibility(View.GONE);
				// Ignored camera rows reuse the item section for the warning text and hide the
				// snapshot.
				handler.setOnClickListener(null, null, null, null, null, null, index, location);
			} else {
				handler.setOnClickListener(null, null, null, null, null, mlistener, index, location);
				Bitmap mBitmap = (Bitmap) commands.get(index).get("bitmap");

				// The cast requires the snapshot view's parent in wm_item_voicecommand to be a
				// LinearLayout. The height is reapplied on every bind, so every camera row gets
				// the height computed in the constructor.
				LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) handler.mScreen.getLayoutParams();
				Params.height = ImageHeight;
				handler.mScreen.setLayoutParams(Params);
				// A null bitmap clears the image already on the recycled view.
				if (mBitmap != null) {
					handler.mScreen.setImageBitmap(mBitmap);
				} else {
					handler.mScreen.setImageDrawable(null);
				}
				// The item section stays hidden, so the row shows only the snapshot.
				handler.rl_cmd_item.setVisibility(View.GONE);
			}
		}
		return view;
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each case checks menuListioner because it is only set through
			// setOnVoiceCommandmenuListioner, which may never be called. Ids other than the four
			// menu layouts do nothing.
			switch (v.getId()) {
			case R.id.ll_cmd_devmanage: // 设备管理
				if (menuListioner != null) {
					menuListioner.onManage();
				}
				break;
			case R.id.ll_cmd_custom: // 自定义命令
				if (menuListioner != null) {
					menuListioner.onCustom();
				}
				break;
			case R.id.ll_cmd_sceneslist: // 情景列表
				if (menuListioner != null) {
					menuListioner.onScenes();
				}
				break;
			case R.id.ll_cmd_preset: // 预置点
				if (menuListioner != null) {
					menuListioner.onPreset();
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Resolves a string resource through the context passed to the constructor.
	 */
	private String getText(int id) {
		return mcontext.getString(id);
	}

	/**
	 * Parses the value as a double and maps it to a wind string resource using strict greater-than
	 * thresholds, checked from the top: above 32, 20, 13, 5 and 0. Example: "15" gives wind_big;
	 * "5" gives wind_slow because 5 is not above 5; "0" or any negative value gives wind_none. A
	 * null or non-numeric string makes Double.valueOf throw.
	 */
	private int getWindLevel(String CurValueStr) {
		double CurValue = Double.valueOf(CurValueStr);
		return CurValue > 32 ? R.string.wind_hurricane : CurValue > 20 ? R.string.wind_typhoon : CurValue > 13 ? R.string.wind_big : CurValue > 5 ? R.string.wind_strong : CurValue > 0 ? R.string.wind_slow : R.string.wind_none;
	}
}
