/*
 * Provides on-screen camera control: pan and zoom buttons send camera requests to IotService, and
 * a microphone button drives push-to-talk through the guard fragment. On attach it hands its
 * childHandler to the fragment tagged "guardfrag" and adopts that fragment as its wmTalkListener.
 * Talk start and stop go out through that listener, and talk status comes back as handler messages
 * that update the tip text and unmute audio. Touches for talk arrive from the host activity
 * through a registered listener, while pan and zoom use ordinary view touch listeners. Each
 * onResume picks the controller's first scene, which every camera request depends on, and errors
 * for those requests come back as local broadcasts.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;

import java.util.List;

public class WatchmenVideoControlFragment extends Fragment implements View.OnTouchListener, IBroadcastHandler {
	private WatchmenIndexActivity mActivity;
	private LinearLayout talk_btn;
	private ImageView img_left, img_up, img_down, img_right, talk_micro, img_enlarge, img_reduce;
	private Controller controller;
	private List<Scene> scenes;
	/**
	 * Scene sent with every camera request; null when the controller has no scenes, in which case
	 * sendCommand and sendZoom only show a toast.
	 */
	private Scene scene;
	/** 对讲提示文字显示和连接 */
	private TextView txt_talk_tip;
	private wmTalkListener wmTalkListener;
	/**
	 * Set by a DOWN inside the microphone bounds and cleared by the next UP or CANCEL wherever it
	 * lands, so dragging off the button still ends the talk.
	 */
	private boolean talking;
	private AudioManager audiomanage;
	private MessageReceiver receiver;

	/**
	 * Receives talk status from the guard fragment, which gets this handler in onAttach: 8 and 9
	 * only change the tip text, while 10, 11 and 12 also unmute the music stream that a talk start
	 * muted.
	 */
	public Handler childHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				txt_talk_tip.setText("连接中...");
				break;
			case 9:
				txt_talk_tip.setText("对讲中...");
				break;
			case 10:
				txt_talk_tip.setText(R.string.connection_break);
				audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
				break;
			case 11:
				txt_talk_tip.setText(R.string.speak_break);
				audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
				break;
			case 12:
				txt_talk_tip.setText("按住讲话");
				audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Fed with touch events by the host activity after registration in onCreateView, rather than
	 * set on the microphone view, so the press is tracked by hit-testing against the view's window
	 * position.
	 */
	WatchmenIndexActivity.FragmentTouchListener fragmentTouchListener = new WatchmenIndexActivity.FragmentTouchListener() {

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int[] location = new int[2];
			talk_micro.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标

			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];

			// A press that started talk is ended by up or cancel wherever the finger is lifted.
			if (talking && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
				talking = false;
				talk_micro.setBackgroundResource(R.drawable.shape_talk_bg);
				wmTalkListener.StopToTalk();
				audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
				return true;
			}

			// The hit test excludes the edges: with the microphone at window location (100, 800)
			// and size 200x150, only y strictly between 800 and 950 and x strictly between 100 and
			// 300 count.
			if ((event.getY() > btn_rc_Y) && (event.getY() < (btn_rc_Y + talk_micro.getHeight()))) {
				if ((event.getX() > btn_rc_X) && (event.getX() < (btn_rc_X + talk_micro.getWidth()))) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						talk_micro.setBackgroundResource(R.drawable.shape_talk_bg);
						wmTalkListener.StopToTalk();
						audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						talking = true;
						wmTalkListener.StartToTalk();
						audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);
						talk_micro.setBackgroundResource(R.drawable.shape_talk_bg_hover);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						talk_micro.setBackgroundResource(R.drawable.shape_talk_bg);
						audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
						wmTalkListener.StopToTalk();
					}
				}
			}
			// Every event is consumed, whether or not it falls on the microphone.
			return true;
		}

	};

	@Override
	public void onAttach(Activity activity) {
		// Requires the activity to be a WatchmenIndexActivity and the fragment tagged "guardfrag"
		// to already be in its fragment manager and to implement wmTalkListener; otherwise the
		// casts or the setHandler call throw.
		mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(childHandler);
		wmTalkListener = (cn.fennenia.iot.ui.WatchmenVideoControlFragment.wmTalkListener) guardFragment;

		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_control, container, false);
		// Must be set before any touch or handler message arrives, since both mute and unmute
		// through it.
		audiomanage = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		initViews(view);
		((WatchmenIndexActivity) getActivity()).registerFragmentTouchListener(fragmentTouchListener);

		// Only the error action is registered, so onMessage receives nothing else through this
		// receiver.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(receiver, filter);

		return view;
	}

	private void initViews(View view) {
		img_left = (ImageView) view.findViewById(R.id.img_video_left);
		img_up = (ImageView) view.findViewById(R.id.img_video_up);
		img_down = (ImageView) view.findViewById(R.id.img_video_down);
		img_right = (ImageView) view.findViewById(R.id.img_video_right);
		img_enlarge = (ImageView) view.findViewById(R.id.img_video_enlarge);
		img_reduce = (ImageView) view.findViewById(R.id.img_video_reduce);
		txt_talk_tip = (TextView) view.findViewById(R.id.txt_talk_state);
		talk_micro = (ImageView) view.findViewById(R.id.img_talk_micro);
		talk_btn = (LinearLayout) view.findViewById(R.id.ll_speak_btn);
		talk_micro.setTag("startTalk");
		img_left.setOnTouchListener(this);
		img_up.setOnTouchListener(this);
		img_down.setOnTouchListener(this);
		img_right.setOnTouchListener(this);
		img_enlarge.setOnTouchListener(this);
		img_reduce.setOnTouchListener(this);
		// Returns false so touches on the talk button area are not consumed here.
		talk_btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
	}

	public interface wmTalkListener {
		public void StartToTalk();

		public void StopToTalk();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.img_video_left:
				img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_up:
				img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_down:
				img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_right:
				img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_enlarge:
				img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendZoom(0);
				break;
			case R.id.img_video_reduce:
				img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendZoom(0);
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.img_video_left:
				img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(6);
				break;
			case R.id.img_video_up:
				img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(1);
				break;
			case R.id.img_video_down:
				img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(2);
				break;
			case R.id.img_video_right:
				img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendCommand(3);
				break;
			case R.id.img_video_enlarge:
				img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendZoom(11);
				break;
			case R.id.img_video_reduce:
				img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow_hover);
				sendZoom(12);
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			switch (v.getId()) {
			case R.id.img_video_left:
				img_left.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_up:
				img_up.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_down:
				img_down.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_right:
				img_right.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendCommand(0);
				break;
			case R.id.img_video_enlarge:
				img_enlarge.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendZoom(0);
				break;
			case R.id.img_video_reduce:
				img_reduce.setBackgroundResource(R.drawable.watchmen_circle_hollow);
				sendZoom(0);
				break;
			}
		}

		return true;
	}

	/**
	 * Pan request: starts IotService with the control action, the current scene, type "ptz", auto
	 * false and ordername "cameraControl", which onMessage matches against the msgid of error
	 * replies.
	 */
	private void sendCommand(int command) {
		if (scene == null) {
			GSUtil.showToast(this.getActivity(), null, R.string.noEnableVideo, 1, 0);
		} else {
			String type = "ptz";
			Intent iotService = new Intent(this.getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.controlinfo");
			iotService.putExtra("scene", scene);
			iotService.putExtra("type", type);
			iotService.putExtra("auto", false);
			iotService.putExtra("command", command);
			iotService.putExtra("ordername", "cameraControl");

			this.getActivity().startService(iotService);
		}

	}

	/**
	 * Builds the same request as sendCommand except for type "focal", so zoom and pan differ only
	 * in type and command value.
	 */
	private void sendZoom(int zoom) {
		if (scene == null) {
			GSUtil.showToast(this.getActivity(), null, R.string.noEnableVideo, 1, 0);
		} else {
			String type = "focal";// 焦距类型
			Intent iotService = new Intent(this.getActivity(), IotService.class);
			iotService.setAction("cn.fennenia.iot.controlinfo");
			iotService.putExtra("scene", scene);
			iotService.putExtra("type", type);
			iotService.putExtra("auto", false);
			iotService.putExtra("command", zoom);
			iotService.putExtra("ordername", "cameraControl");

			this.getActivity().startService(iotService);
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");

		// msgid ties the error to the "cameraControl" ordername used by both senders; errors
		// carrying any other msgid are ignored.
		if (msgid != null && "cameraControl".equals(msgid)) {
			if ("cn.fennenia.iot.error".equals(action)) {
				// A missing code reads as -1; only 503 shows the controller-offline toast.
				int code = intent.getIntExtra("code", -1);
				if (code == 503) {
					GSUtil.showToast(this.getActivity(), "控制器不在线", 0, 2, 1);
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Re-read on every resume so a change to the controller's scenes is picked up; only the
		// first scene is used.
		controller = SqlManager.getcontroller();
		scenes = controller.getScenes();
		if (scenes.size() > 0) {
			scene = scenes.get(0);
		} else {
			scene = null;
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver added in onCreateView and nulls it so a repeated call skips
		// this; the activity touch listener is removed only after super.onDestroy.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
		((WatchmenIndexActivity) getActivity()).unRegisterFragmentTouchListener(fragmentTouchListener);
	}

}
