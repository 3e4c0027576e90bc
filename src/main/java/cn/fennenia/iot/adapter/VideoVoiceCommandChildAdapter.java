/*
 * Builds the rows of an inner voice-command list from a list of maps, each holding an Integer
 * under "type" that picks which parts of one shared row layout are shown. getView inflates
 * item_videovoicecommand once for each recycled view and keeps its sub-views in a
 * VoiceCommandHolder. It then shows, by type, a title (1), a pinyin match result from
 * GSVoiceRecgnizer (2), a no-match notice (3), a filler that pads the list (4) or a screenshot
 * (5). Clicks are wired through the holder's setOnClickListener overloads, which get the shared
 * ICommandVoiceListener, the row position and the constructor's location. Screen sizes are read
 * once, from the first stored AppInfo, when the adapter is built.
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
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.SwitchButton;

import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 视频直播-语音操作； 内层列表展示 （2级列表）
 */
public class VideoVoiceCommandChildAdapter extends BaseAdapter {

	private Context mcontext;
	/**
	 * Each map must hold an Integer under "type"; depending on the type, getView also reads
	 * "show", "title", "VoicePinyinMatchingResult" and "bitmap".
	 */
	private List<HashMap<String, Object>> commands;
	private ICommandVoiceListener mlistener;
	/**
	 * Passed unchanged to every holder.setOnClickListener call and not read anywhere else.
	 */
	private int location;
	/**
	 * Height in pixels that the type 4 filler row pads up to.
	 */
	private int list_height;// 列表高度
	/**
	 * Height in pixels given to the screenshot view of type 5 rows.
	 */
	private int ImageHeight;

	public VideoVoiceCommandChildAdapter(Context context, List<HashMap<String, Object>> commands, ICommandVoiceListener listener, int location) {
		mcontext = context;
		this.commands = commands;
		mlistener = listener;
		this.location = location;

		// A stored AppInfo row must exist, because its getters are called straight away.
		AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
		// Phone height minus 130dp and 72 px. For example, a 1920 px phone where dip2px(130) gives
		// 390 leaves 1458 px.
		list_height = appInfo.getPhoneh() - GSUtil.dip2px(context, 130) - 72;
		// Integer math, with the multiplication done before the division: a third of the phone
		// height less 10dp, scaled by lan_phoneh/lan_phonew. With phoneh 1920, dip2px(10) 30,
		// lan_phoneh 1080 and lan_phonew 1920: 640-30=610, 1080*610=658800, and 658800/1920=343. A
		// lan_phonew of 0 throws ArithmeticException.
		ImageHeight = appInfo.getLan_phoneh() * (appInfo.getPhoneh() / 3 - GSUtil.dip2px(context, 10)) / appInfo.getLan_phonew();
	}

	@Override
	public int getCount() {
		// Every map is one row, including filler and screenshot rows.
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed, so callers work from the position and the commands
		// list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unboxing throws NullPointerException if the map has no "type", and the cast throws
		// ClassCastException if the value is not an Integer.
		int type = (Integer) commands.get(position).get("type");
		final VoiceCommandHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mcontext);
			// The view is inflated with no parent. Each view holds every sub-view of the layout
			// whatever its type, so each branch below must set the visibility of the parts it
			// relies on.
			convertView = inflater.inflate(R.layout.item_videovoicecommand, null);
			holder = new VoiceCommandHolder((TextView) convertView.findViewById(R.id.cmd_title), // 模糊匹配标题
					(ImageView) convertView.findViewById(R.id.img_cmd_item_icon), // 模糊匹配结果 图标
					(TextView) convertView.findViewById(R.id.txt_cmd_item_title),// 模糊匹配结果 标题
					(TextView) convertView.findViewById(R.id.txt_cmd_item_second_title), // 模糊匹配结果 副标题
					(SwitchButton) convertView.findViewById(R.id.switch_item), // 模糊匹配结果 开关
					(ImageView) convertView.findViewById(R.id.img_cmd_item_arrow), // 模糊匹配结果 ">"
					(LinearLayout) convertView.findViewById(R.id.ll_content_cur), // 模糊匹配结果 右边可点的布局
					(TextView) convertView.findViewById(R.id.txt_cur_value), // 模糊匹配结果 右边可点 数值
					(TextView) convertView.findViewById(R.id.txt_cmd_windcur), // 模糊匹配结果 风机挡位 数值
					(TextView) convertView.findViewById(R.id.mismate), // 模糊匹配结果 未找到相应的控制条目
					convertView.findViewById(R.id.nomate_endline),// 模糊匹配结果 未找到相应的控制条目的底线
					(RelativeLayout) convertView.findViewById(R.id.rl_commandtype), // 模糊匹配结果 匹配列表
					(RelativeLayout) convertView.findViewById(R.id.rl_cmd_item),// 模糊匹配成功 布局容器
					(TextView) convertView.findViewById(R.id.txt_btn_count), (ImageView) convertView.findViewById(R.id.voice_screen),
					(TextView) convertView.findViewById(R.id.txt_fill), convertView.findViewById(R.id.ll_voicecmd_item_bg));
			// The tag lets later calls reuse the holder without repeating the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (VoiceCommandHolder) convertView.getTag();
		}
		// 指令语音结果列表-----------------------------
		if (type == 1) {
			// Only the exact string "false" hides the title; a missing key or any other value
			// shows it.
			if (commands.get(position).get("show") != null && commands.get(position).get("show").equals("false"))
				holder.title.setVisibility(View.GONE);
			else
				holder.title.setVisibility(View.VISIBLE);

			// Hides every match-result part, so a recycled type 2, 3 or 5 view shows only the
			// title.
			holder.rl_commandtype.setVisibility(View.GONE);
			holder.rl_cmd_item.setVisibility(View.GONE);
			holder.endline.setVisibility(View.GONE);
			holder.mismate.setVisibility(View.GONE);
			holder.mScreen.setVisibility(View.GONE);
			// "title" must be a String or null, or the cast throws.
			holder.title.setText((String) commands.get(position).get("title"));
			holder.txt_fill.setVisibility(View.GONE);
			// 图标响应事件
			holder.setOnClickListener(null, null, null, null, null, null, position, location);
		} else if (type == 2) {

			holder.rl_commandtype.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.rl_cmd_item.setVisibility(View.VISIBLE);
			holder.endline.setVisibility(View.GONE);
			holder.mismate.setVisibility(View.GONE);
			holder.mScreen.setVisibility(View.GONE);
			holder.txt_fill.setVisibility(View.GONE);
			// The result may be null here. A null result is drawn as the usage-help item with an
			// arrow.
			GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands.get(position).get("VoicePinyinMatchingResult");
			if (matchingresult == null) {
				holder.item_icon.setBackgroundResource(R.drawable.speak_help);
				holder.item_title.setText(getText(R.string.usinghelp));
				holder.item_second_title.setText(getText(R.string.systemprompt));
				holder.switchbutton.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.arrow.setBackgroundResource(R.drawable.global_arrow);
				holder.ll_content_cur.setVisibility(View.GONE);
				// 图标响应事件
				holder.setOnClickListener(null, null, null, null, null, mlistener, position, location);
			} else {
				// 图标响应事件
				holder.setOnClickListener(matchingresult.getmScene(), matchingresult.getmDevice(), matchingresult.getmUnit(), matchingresult.getmCameraCommand(), matchingresult.getmPresetPoint(), mlistener, position, location);
				// This is checked before isSingleItem, so an ignored result shows the
				// duplicate-name warning even when it has a single target. The click handlers
				// above are still wired with its targets.
				if (matchingresult.isIgnored()) {
					// 撞名指令
					holder.item_icon.setBackgroundResource(R.drawable.speak_warn);
					holder.item_title.setText(getText(R.string.repetitioncontrolitem));
					holder.item_second_title.setText(getText(R.string.systemprompt));
					holder.switchbutton.setVisibility(View.GONE);
					holder.arrow.setVisibility(View.GONE);
					holder.ll_content_cur.setVisibility(View.GONE);
				} else if (matchingresult.isSingleItem()) {
					// Targets are tried in the order device, scene, preset point, unit, command,
					// camera command, and only the first non-null one is drawn.
					if (matchingresult.getmDevice() != null) {
						// 设备 ----------------
						holder.item_title.setText(matchingresult.getmDevice().getName());
						holder.item_icon.setBackgroundResource(R.drawable.speak_t_device);
						// Uses the controller's display name, falling back to its jid when the
						// name is null or "".
						String dispalyname = matchingresult.getmDevice().getController().getDisplayname();
						if (dispalyname == null || dispalyname.equals("")) {
							dispalyname = matchingresult.getmDevice().getController().getJid();
						}
						holder.item_second_title.setText(dispalyname);
						holder.arrow.setVisibility(View.GONE);
						holder.switchbutton.setVisibility(View.GONE);
						holder.ll_content_cur.setVisibility(View.GONE);
						holder.txt_button_count.setVisibility(View.GONE);
					} else if (matchingresult.getmScene() != null) {
						// 场景 ----------------
						holder.item_title.setText(matchingresult.getmScene().getName());
						holder.item_icon.setBackgroundResource(R.drawable.speak_t_environment);
						String dispalyname = matchingresult.getmScene().getController().getDisplayname();
						if (dispalyname == null || dispalyname.equals("")) {
							dispalyname = matchingresult.getmScene().getController().getJid();
						}
						holder.item_second_title.setText(dispalyname);
						holder.arrow.setVisibility(View.GONE);
						holder.switchbutton.setVisibility(View.GONE);
						holder.ll_content_cur.setVisibility(View.GONE);
						holder.txt_button_count.setVisibility(View.GONE);
					} else if (matchingresult.getmPresetPoint() != null) {
						// 场景下预置点 ----------------
						holder.item_icon.setBackgroundResource(R.drawable.speak_t_preset);
						holder.item_title.setText(matchingresult.getmPresetPoint().getName());
						// The subtitle is the name of the scene that the preset point belongs to.
						holder.item_second_title.setText(matchingresult.getmPresetPoint().getScene().getName());

						holder.txt_cmd_windcur.setVisibility(View.GONE);

						holder.ll_content_cur.setVisibility(View.VISIBLE);
						holder.switchbutton.setVisibility(View.GONE);
						holder.arrow.setVisibility(View.GONE);
						// The value box is shown empty. The count view is made visible, but its
						// text is not set here.
						holder.cur_value.setText("");
						holder.txt_button_count.setVisibility(View.VISIBLE);
					} else if (matchingresult.getmUnit() != null) {
						holder.item_title.setText(matchingresult.getmUnit().getName());
						// Unit type codes branch as labelled below; any code that is not listed
						// falls through to the sensor layout.
						if (matchingresult.getmUnit().getType() == 3) {
							// 开关
							holder.item_icon.setBackgroundResource(R.drawable.trigger_switch);
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());
							holder.item_title.setText(matchingresult.getmUnit().getName());

							holder.ll_content_cur.setVisibility(View.GONE);
							// 开关设置
							holder.setOnClickListener(null, matchingresult.getmUnit(), mlistener, location);
							int currentValue;
							// An operation other than -1 takes priority over the unit's cur_value
							// string. For example, operation 1 with cur_value "0" gives 1 and a
							// checked switch. A non-numeric cur_value throws
							// NumberFormatException.
							if (matchingresult.getOperation() != -1)
								currentValue = Integer.valueOf(matchingresult.getOperation());
							else
								currentValue = Integer.valueOf(matchingresult.getmUnit().getCur_value());
							switch (currentValue) {
							case 0:
								holder.switchbutton.setChecked(false);
								break;
							case 1:
								holder.switchbutton.setChecked(true);
								break;
							// Any value other than 0 or 1 leaves the switch's checked state
							// unchanged.
							default:
								break;
							}
							holder.switchbutton.setVisibility(View.VISIBLE);
							holder.arrow.setVisibility(View.GONE);
							holder.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 4) {
							// 温度
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_temperature);
							holder.item_title.setText(matchingresult.getmUnit().getName());
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());

							holder.ll_content_cur.setVisibility(View.VISIBLE);
							holder.txt_cmd_windcur.setVisibility(View.GONE);
							// The value text is the raw cur_value string followed by unitvalue.
							// For example, "26" and "°C" show "26°C".
							holder.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							holder.switchbutton.setVisibility(View.GONE);
							holder.arrow.setVisibility(View.GONE);
							holder.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 5) {
							// 湿度
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_humidity);
							holder.item_title.setText(matchingresult.getmUnit().getName());
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());

							holder.ll_content_cur.setVisibility(View.VISIBLE);
							holder.txt_cmd_windcur.setVisibility(View.GONE);
							holder.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							holder.switchbutton.setVisibility(View.GONE);
							holder.arrow.setVisibility(View.GONE);
							holder.txt_button_count.setVisibility(View.GONE);
						} else if (matchingresult.getmUnit().getType() == 8 || matchingresult.getmUnit().getType() == 504) {
							// 遥控
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_remote);
							holder.item_title.setText(matchingresult.getmUnit().getName());
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());
							holder.txt_cmd_windcur.setVisibility(View.GONE);
							holder.ll_content_cur.setVisibility(View.VISIBLE);
							holder.switchbutton.setVisibility(View.GONE);
							holder.arrow.setVisibility(View.GONE);
							holder.cur_value.setText("");
							holder.txt_button_count.setVisibility(View.VISIBLE);
						} else if (matchingresult.getmUnit().getType() == 13) {
							// 风机
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_wind);
							holder.item_title.setText(matchingresult.getmUnit().getName());
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());

							holder.ll_content_cur.setVisibility(View.VISIBLE);
							holder.txt_cmd_windcur.setVisibility(View.VISIBLE);
							// The raw speed goes in brackets with the wind text. For example,
							// cur_value "15" shows "[15" + windtext + "]", and getWindLevel("15")
							// returns wind_big because 15 > 13.
							holder.txt_cmd_windcur.setText("[" + matchingresult.getmUnit().getCur_value() + getText(R.string.windtext) + "]");
							// getWindLevel parses cur_value as a double, so a non-numeric value
							// throws at this point.
							holder.cur_value.setText(mcontext.getText(getWindLevel(matchingresult.getmUnit().getCur_value())));
							holder.switchbutton.setVisibility(View.GONE);
							holder.arrow.setVisibility(View.GONE);
							holder.txt_button_count.setVisibility(View.GONE);
						} else {
							// 传感器
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_sensor);
							holder.item_title.setText(matchingresult.getmUnit().getName());
							holder.item_second_title.setText(matchingresult.getmUnit().getDevice().getName());

							holder.ll_content_cur.setVisibility(View.VISIBLE);
							holder.txt_cmd_windcur.setVisibility(View.GONE);
							holder.cur_value.setText(matchingresult.getmUnit().getCur_value() + matchingresult.getmUnit().getUnitvalue());
							holder.switchbutton.setVisibility(View.GONE);
							holder.arrow.setVisibility(View.GONE);
							holder.txt_button_count.setVisibility(View.GONE);
						}
					} else if (matchingresult.getmCommand() != null) {
						// 指令
						Command command = matchingresult.getmCommand();
						// A null, empty or "[]" getArrdev() counts as a command with no control
						// items. Other commands are shown as a command to click and select.
						if (command.getArrdev() == null || command.getArrdev().equals("") || command.getArrdev().equals("[]")) {
							// 没有控制条目的指令
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_command);
							// Commands with no control items show the no-control-item subtitle.
							holder.item_title.setText(command.getOrdername());
							holder.item_second_title.setText(getText(R.string.nocontrolitem));

							holder.arrow.setVisibility(View.VISIBLE);
							holder.txt_button_count.setVisibility(View.GONE);
							holder.ll_content_cur.setVisibility(View.GONE);
							holder.switchbutton.setVisibility(View.GONE);
						} else {
							// Same as the branch above except for the click-to-select subtitle.
							holder.item_icon.setBackgroundResource(R.drawable.speak_t_command);
							holder.item_title.setText(command.getOrdername());
							holder.item_second_title.setText(getText(R.string.clicktoselect));
							holder.arrow.setVisibility(View.VISIBLE);
							holder.txt_button_count.setVisibility(View.GONE);
							holder.ll_content_cur.setVisibility(View.GONE);
							holder.switchbutton.setVisibility(View.GONE);
						}
					} else if (matchingresult.getmCameraCommand() != null) {
						// 摄像头 预置点命令 ----------------
						holder.item_icon.setBackgroundResource(R.drawable.speak_t_control);
						holder.item_title.setText(matchingresult.getmCameraCommand().getName());
						holder.item_second_title.setText(matchingresult.getmCameraCommand().getScene().getName());

						holder.txt_cmd_windcur.setVisibility(View.GONE);

						holder.ll_content_cur.setVisibility(View.VISIBLE);
						holder.switchbutton.setVisibility(View.GONE);
						holder.arrow.setVisibility(View.GONE);
						holder.cur_value.setText("");
						holder.txt_button_count.setVisibility(View.VISIBLE);
					}
				} else {

					// Several targets matched, so the row shows the spoken command string with the
					// click-to-select prompt.
					holder.title.setVisibility(View.GONE);
					holder.item_title.setText(matchingresult.getCommandString());
					holder.item_icon.setBackgroundResource(R.drawable.speak_help);
					holder.item_second_title.setText(getText(R.string.clicktoselect));
					holder.switchbutton.setVisibility(View.GONE);
					holder.arrow.setVisibility(View.VISIBLE);
					// Uses global_list here, while the help row uses global_arrow.
					holder.arrow.setBackgroundResource(R.drawable.global_list);
					holder.ll_content_cur.setVisibility(View.GONE);
				}
			}
		} else if (type == 3) {
			// 一直未找到相应的控制条目
			holder.endline.setVisibility(View.VISIBLE);
			holder.rl_commandtype.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.rl_cmd_item.setVisibility(View.GONE);
			holder.mismate.setVisibility(View.VISIBLE);
			holder.mScreen.setVisibility(View.GONE);
			holder.txt_fill.setVisibility(View.GONE);

			holder.setOnClickListener(null, null, null, null, null, null, position, location);
		} else if (type == 4) {
			// 填充项
			holder.setOnClickListener(null, null, null, null, null, null, position, location);

			holder.rl_commandtype.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.rl_cmd_item.setVisibility(View.GONE);
			holder.mismate.setVisibility(View.GONE);
			holder.txt_fill.setVisibility(View.VISIBLE);
			holder.mScreen.setVisibility(View.GONE);
			holder.endline.setVisibility(View.GONE);

			// Padding is skipped when the list has exactly 3 rows; txt_fill then keeps the height
			// its layout params already hold.
			if (commands.size() != 3) {
				int item_h = 0;// 截屏图片的高度
				int item_h1 = 0;// 一级标题高度
				int item_h2 = 0;// 二级标题+语音匹配结果项高度
				int item_h3 = 0;// 语音匹配结果项高度
				// Walks back from the last row and counts rows of types 1, 2 and 3. The first type
				// 0 row met from the end adds one and stops the walk. Rows of types 4 and 5 add
				// nothing, and with no type 0 row the whole list is counted.
				for (int i = commands.size() - 1; i >= 0; i--) {
					if ((Integer) commands.get(i).get("type") == 0) {
						// 截屏图片项
						item_h++;
						break;
					} else if ((Integer) commands.get(i).get("type") == 1) {
						// 一级标题项
						item_h1++;
					} else if ((Integer) commands.get(i).get("type") == 2) {
						// 二级标题+语音匹配结果项
						item_h2++;
					} else if ((Integer) commands.get(i).get("type") == 3) {
						// 语音匹配结果项
						item_h3++;
					}
				}
				// The cast requires txt_fill's parent in item_videovoicecommand to be a
				// LinearLayout.
				LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.txt_fill.getLayoutParams();
				// Subtracts from list_height 30dp per type 0 row, 45dp per type 1, 65dp (60 + 5)
				// per type 2 and 80dp per type 3. For example, if dip2px scales by 3, list_height
				// 1458 with one type 0, one type 1 and two type 2 rows gives 1458 - 90 - 135 - 390
				// = 843 px.
				Params.height = list_height - GSUtil.dip2px(mcontext, 30) * item_h - GSUtil.dip2px(mcontext, 45) * item_h1 - GSUtil.dip2px(mcontext, 60) * item_h2 - GSUtil.dip2px(mcontext, 80) * item_h3 - GSUtil.dip2px(mcontext, 5) * item_h2;
				// Rows taller than list_height would give a negative height, so it is clamped to
				// 0.
				if (Params.height < 0)
					Params.height = 0;
				holder.txt_fill.setLayoutParams(Params);
			}
		} else if (type == 5) {
			// 截屏页面
			holder.rl_commandtype.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.mScreen.setVisibility(View.VISIBLE);
			holder.txt_fill.setVisibility(View.GONE);
			holder.endline.setVisibility(View.GONE);
			holder.mismate.setVisibility(View.GONE);

			GSVoiceRecgnizer.VoicePinyinMatchingResult matchingresult = (GSVoiceRecgnizer.VoicePinyinMatchingResult) commands.get(position).get("VoicePinyinMatchingResult");
			// Type 5 rows must hold a non-null match result, because isIgnored is called without a
			// null check. An ignored result shows the duplicate-name warning instead of the
			// screenshot.
			if (matchingresult.isIgnored()) {
				// 撞名指令
				holder.item_icon.setBackgroundResource(R.drawable.speak_warn);
				holder.item_title.setText(getText(R.string.repetitioncontrolitem));
				holder.item_second_title.setText(getText(R.string.systemprompt));

				holder.rl_cmd_item.setVisibility(View.VISIBLE);
				holder.switchbutton.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
				holder.mScreen.setVisibility(View.GONE);
				holder.ll_content_cur.setVisibility(View.GONE);
				// 图标响应事件
				holder.setOnClickListener(null, null, null, null, null, null, position, location);
			} else {

				// Screenshot rows wire only the listener, position and location, with no target.
				holder.setOnClickListener(null, null, null, null, null, mlistener, position, location);

				Bitmap mBitmap = (Bitmap) commands.get(position).get("bitmap");

				// The screen image height is set to ImageHeight before any bitmap is shown. A null
				// "bitmap" clears the image from the recycled view.
				LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) holder.mScreen.getLayoutParams();
				Params.height = ImageHeight;
				holder.mScreen.setLayoutParams(Params);
				if (mBitmap != null)
					holder.mScreen.setImageBitmap(mBitmap);
				else
					holder.mScreen.setImageDrawable(null);
				// The match row is hidden so that only the screenshot shows.
				holder.rl_cmd_item.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 根据风速返回风力等级文字
	 */
	private int getWindLevel(String currentValueStr) {

		// A non-numeric string throws NumberFormatException, and null throws NullPointerException.
		double currentValue = Double.valueOf(currentValueStr);

		// Thresholds are checked from the highest down, and each is strict. For example, "13" is
		// not > 13 but is > 5, so it gives wind_strong; "0" or any negative value gives wind_none.
		if (currentValue > 32.0)
			return R.string.wind_hurricane;
		if (currentValue > 20.0)
			return R.string.wind_typhoon;
		if (currentValue > 13.0)
			return R.string.wind_big;
		if (currentValue > 5.0)
			return R.string.wind_strong;
		if (currentValue > 0.0)
			return R.string.wind_slow;

		return R.string.wind_none;
	}

	/**
	 * 获取字符
	 */
	private String getText(int id) {
		// Resolves a string resource against the adapter's context.
		return mcontext.getString(id);
	}

}
