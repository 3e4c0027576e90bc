/*
 * Shows a camera direction and zoom pad for one scene, used while adding a preset or resetting
 * one. Pressing a pad sends a start command to IotService, and releasing it sends 0, through the
 * "cn.fennenia.iot.controlinfo" action. The "tag" argument picks the mode: "add" shows a tip text,
 * and a tag starting with "reset" shows a jump button. A reset tag carries a preset index after
 * "<=>", and the jump button uses it to send a goto request on the preset action.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;

import java.util.List;

/**
 * @功能描述 : 添加预置点fragment
 */

public class WatchmenPresetAddFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {
	private ImageView img_left;
	private ImageView img_up;
	private ImageView img_down;
	private ImageView img_right;
	private ImageView img_enlarge;
	private ImageView img_reduce;
	private Button btn_topreset;
	private TextView txt_preset_tip;
	private LinearLayout ll_speak;
	private Scene scene;
	/**
	 * Read from the arguments again in onHiddenChanged, so a changed argument takes effect the
	 * next time the fragment is shown or hidden.
	 */
	private String tag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_control, container, false);
		tag = getArguments().getString("tag");
		scene = (Scene) getArguments().getParcelable("scene");

		initViews(view);
		// The speak button row is hidden in both modes.
		ll_speak.setVisibility(View.GONE);
		// For any tag other than "add" or one starting with "reset", both views keep their layout
		// visibility.
		if ("add".equals(tag))
			txt_preset_tip.setVisibility(View.VISIBLE);
		else if (tag.startsWith("reset"))
			btn_topreset.setVisibility(View.VISIBLE);
		return view;
	}

	private void initViews(View view) {
		img_left = (ImageView) view.findViewById(R.id.img_video_left);
		img_up = (ImageView) view.findViewById(R.id.img_video_up);
		img_down = (ImageView) view.findViewById(R.id.img_video_down);
		img_right = (ImageView) view.findViewById(R.id.img_video_right);
		img_enlarge = (ImageView) view.findViewById(R.id.img_video_enlarge);
		img_reduce = (ImageView) view.findViewById(R.id.img_video_reduce);
		txt_preset_tip = (TextView) view.findViewById(R.id.txt_presetaddtip);
		btn_topreset = (Button) view.findViewById(R.id.btn_jumptopreset);
		ll_speak = (LinearLayout) view.findViewById(R.id.ll_speak_btn);

		// Every pad starts with the gray background. onTouch swaps to the hover background while a
		// pad is pressed and back on release.
		img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
		img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
		img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
		img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
		img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
		img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);

		img_left.setImageResource(R.drawable.wm_preset_reset_left);
		img_up.setImageResource(R.drawable.wm_preset_reset_up);
		img_down.setImageResource(R.drawable.wm_preset_reset_down);
		img_right.setImageResource(R.drawable.wm_preset_reset_right);
		img_enlarge.setImageResource(R.drawable.wm_preset_reset_enlarge);
		img_reduce.setImageResource(R.drawable.wm_preset_reset_reduce);

		img_left.setOnTouchListener(this);
		img_up.setOnTouchListener(this);
		img_down.setOnTouchListener(this);
		img_right.setOnTouchListener(this);
		img_enlarge.setOnTouchListener(this);
		img_reduce.setOnTouchListener(this);

		btn_topreset.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true below keeps this view receiving the rest of the gesture, so the release
		// event that sends 0 is delivered. Other actions are ignored.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.img_video_left:
				img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				sendCommand(0);// stop
				break;
			case R.id.img_video_up:
				img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				sendCommand(0);// stop
				break;
			case R.id.img_video_down:
				img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				sendCommand(0);// stop
				break;
			case R.id.img_video_right:
				img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				sendCommand(0);// stop
				break;
			case R.id.img_video_enlarge:
				img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				// Zoom release sends 0 with type "focal", while direction release sends 0 with
				// type "ptz".
				sendZoom(0);
				break;
			case R.id.img_video_reduce:
				img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow_gray);
				sendZoom(0);
				break;

			default:
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.img_video_left:
				img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(6);// left
				break;
			case R.id.img_video_up:
				img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(1);// up
				break;
			case R.id.img_video_down:
				img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(2);// down
				break;
			case R.id.img_video_right:
				img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(3);// right
				break;
			case R.id.img_video_enlarge:// 放大
				img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendZoom(11);
				break;
			case R.id.img_video_reduce:// 缩小
				img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendZoom(12);
				break;

			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Sends a pan or tilt command with type "ptz" and auto set to false.
	 */
	private void sendCommand(int command) {
		String type = "ptz";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", false);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "cameraControl");
		getActivity().startService(iotService);
	}

	/**
	 * Same intent as sendCommand except that the type is "focal".
	 */
	private void sendZoom(int zoom) {
		String type = "focal";
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", false);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "cameraControl");
		getActivity().startService(iotService);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_jumptopreset:// 跳转到某预置点
			// For example, the tag "reset<=>2" splits into ["reset", "2"], and index 2 is looked
			// up in scene.getPresets(). A tag without "<=>" makes the button do nothing, and the
			// index must be inside the list.
			String[] splits = tag.split("<=>");
			if (splits.length > 1) {
				int preset_pos = Integer.valueOf(splits[1]);
				List<PresetPoint> presets = scene.getPresets();// 从前台获取sql数据
				PresetPoint presetPoint = presets.get(preset_pos);
				IotPreset iotPreset = new IotPreset();
				iotPreset.setId(presetPoint.getMid());
				iotPreset.setName(presetPoint.getName());

				IotPresetMain gotopreset = new IotPresetMain();
				gotopreset.setMethod("goto");
				IotPresetlist presetlist = new IotPresetlist();
				presetlist.addPreset(iotPreset);
				gotopreset.setPresetlist(presetlist);
				// This command id differs from "goto_preset", which the list fragment's reply
				// handling checks for.
				String cmdid = "watchmen_goto_preset";
				sendpreset(gotopreset, cmdid);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on both hide and show. Each mode shows its own view and hides the other, unlike
	 * onCreateView, which only turns views on.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		tag = getArguments().getString("tag");
		if ("add".equals(tag)) {
			btn_topreset.setVisibility(View.GONE);
			txt_preset_tip.setVisibility(View.VISIBLE);
		} else if (tag != null && tag.startsWith("reset")) {
			txt_preset_tip.setVisibility(View.GONE);
			btn_topreset.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the same intent shape as the list fragment's sendpreset, sending the scene with the
	 * command.
	 */
	private void sendpreset(IotPresetMain preset, String cmdid) {
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.preset");
		iotService.putExtra("type", "set");
		iotService.putExtra("iotpreset", preset);
		iotService.putExtra("commandid", cmdid);
		iotService.putExtra("scene", scene);
		getActivity().startService(iotService);
	}
}
