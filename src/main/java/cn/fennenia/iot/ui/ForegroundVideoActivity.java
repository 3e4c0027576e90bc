/*
 * Shows a camera's live video and keeps the stream's gateway alive while the screen is in use.
 * onCreate builds a Scene from the "device" extra and calls getinfo, which asks IotService for the
 * camera's control info. The "controlinfo" broadcast reaches onMessage, which parses the control
 * XML and calls play. play sets up the menus from the camera's capabilities, starts the repeating
 * heartbeat, then runs setDataSource, openVideo and startVideo in that order. The surface callback
 * supplies the holder that openVideo needs, and stop, called on stop, destroy and errors, cancels
 * the heartbeat timer.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.GSIOTLoader;
import cn.fennenia.iot.MediaPlayer;
import cn.fennenia.iot.R;
import cn.fennenia.iot.RtmpPublish;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.WakeupManager;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCameraControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * 播放视频
 * 
 */
public class ForegroundVideoActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, IBroadcastHandler {
	private final static String TAG = "PlayVideoActivity";
	private TextView fix, track, parkaction, name, tip, record, sound,menutop_L,menutop_R,control;
	private RelativeLayout right, down, left, top, up, amplify, rl_talk, shrink,set;
	private LinearLayout ll_title, mode,left_menu,right_menu,bottom,video_state;
	private IotCameraControl camera;
	private String jid,server;
	MessageReceiver receiver;
	private Button  replay;
	private IotDevice iotdevice;// 设备基本信息，iotservice发过来
	private GSIOTLoader gsiotloader;
	private WakeupManager mLock;
	private CustomProgressDialog progress;
	/**
	 * Volatile because VoiceSendThread's loop reads it on its own thread; setting it false, as
	 * onDestroy does, ends that loop, which then stops and releases the recorder and the
	 * publisher.
	 */
	private volatile boolean talking = false;
	/**
	 * While true, play only refreshes the menus: it skips dismissing the dialog, the heartbeat and
	 * starting the player.
	 */
	private boolean changemode=false;
	private AudioRecord audioCap;
	private RtmpPublish mPublish;
	private IotDevice mDevice;
	private SurfaceView sfView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mPlayer;
	/**
	 * Makes release suspend the player at most once; replay and onRestart reset it to false before
	 * asking for control info again.
	 */
	private boolean released = false;
	/**
	 * Carries the device id, name and type; getinfo sends it to IotService and the heartbeat task
	 * reads id, type and camera url from it.
	 */
	private Scene scene=new Scene();
	/**
	 * Menu text colours loaded in onCreate; blue marks the active mode among track, parkaction and
	 * fix, white the others.
	 */
	private int white,blue;
	/**
	 * Created lazily by startDeviceHeartbeat and cancelled and nulled by stop, so the next
	 * heartbeat gets a new Timer, since a cancelled Timer cannot schedule again.
	 */
	private Timer rtmpStreamTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playvideo);
        Intent intent = getIntent();
        iotdevice = intent.getParcelableExtra("device");
        // The launching intent must carry a "device" parcelable; its id, name and type fill the
        // scene before anything is sent to the service.
        scene.setMid(iotdevice.getId());
        scene.setName(iotdevice.getName());
        scene.setType(iotdevice.getType());
        jid = intent.getStringExtra("jid");
        // Uses the first stored AppInfo row; a null or empty server falls back to a fixed default
        // host, which getinfo puts into the stream URL.
        AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
		server = appInfo.getServer();
		if(server==null||server.equals("")){
			server="www.iotserver.example";
		}
        // Must run before name.setText below, because the views are only looked up there.
        initViews();
        white = getResources().getColor(R.color.video_menu_text);
        blue = getResources().getColor(R.color.menu_blue);
        name.setText(iotdevice.getName());
        gsiotloader = new GSIOTLoader();
        mPublish = new RtmpPublish();
        // Receives the four actions below and hands each intent to onMessage; onDestroy
        // unregisters it.
        receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.relation");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Asks IotService for the camera's control info; the reply comes back as a
		// "cn.fennenia.iot.controlinfo" broadcast and ends in play().
		getinfo();
		// startUI here is paired with stopUI in onDestroy.
		mLock=new WakeupManager(this);
		mLock.startUI();
	}

	private void initViews() {
		set=(RelativeLayout)findViewById(R.id.video_set);
		left=(RelativeLayout)findViewById(R.id.video_left);
		up=(RelativeLayout)findViewById(R.id.video_up);
		down=(RelativeLayout)findViewById(R.id.video_down);
		right=(RelativeLayout)findViewById(R.id.video_right);
		amplify=(RelativeLayout)findViewById(R.id.video_amplify);
		shrink=(RelativeLayout)findViewById(R.id.video_shrink);
		top=(RelativeLayout)findViewById(R.id.v_top);
		bottom=(LinearLayout)findViewById(R.id.v_bottom);
		left_menu=(LinearLayout)findViewById(R.id.left_menu);
		right_menu=(LinearLayout)findViewById(R.id.right_menu);
		control=(TextView) findViewById(R.id.control);
		sfView = (SurfaceView) findViewById(R.id.video_sf);
		menutop_L = (TextView) findViewById(R.id.top_left);
		menutop_R = (TextView) findViewById(R.id.top_right);
		name = (TextView) findViewById(R.id.camera_name);
		record = (TextView) findViewById(R.id.record);
		parkaction = (TextView) findViewById(R.id.parkaction);
		fix = (TextView) findViewById(R.id.fix);
		track = (TextView) findViewById(R.id.track);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		mode = (LinearLayout) findViewById(R.id.mode);
		tip = (TextView) findViewById(R.id.tip);
		replay = (Button) findViewById(R.id.replay);
		sound = (TextView) findViewById(R.id.sound);
		rl_talk = (RelativeLayout) findViewById(R.id.rl_talk);
		video_state=(LinearLayout)findViewById(R.id.video_state);
	
		// onTouch acts only for video_sf; the other views are registered so their touches are
		// consumed without any action.
		up.setOnTouchListener(this);
		down.setOnTouchListener(this);
		left.setOnTouchListener(this);
		right.setOnTouchListener(this);
		amplify.setOnTouchListener(this);
		shrink.setOnTouchListener(this);
		sfView.setOnTouchListener(this);
		// onClick handles only ll_title, replay and video_set; taps on the other views fall to the
		// default case.
		set.setOnClickListener(this);
		control.setOnClickListener(this);
		menutop_L.setOnClickListener(this);
		menutop_R.setOnClickListener(this);
		ll_title.setOnClickListener(this);
		track.setOnClickListener(this);
		parkaction.setOnClickListener(this);
		fix.setOnClickListener(this);
		replay.setOnClickListener(this);
		sfView.getHolder().addCallback(mSHCallback);

		rl_talk.setVisibility(View.GONE);
		control.setVisibility(View.GONE);
		video_state.setVisibility(View.GONE);
		up.setVisibility(View.GONE);
		down.setVisibility(View.GONE);
		left.setVisibility(View.GONE);
		right.setVisibility(View.GONE);
		amplify.setVisibility(View.GONE);
		shrink.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_title:
			finish();
			break;
		// Clears released so the next surface destruction suspends the player again, then requests
		// control info anew, which ends in play.
		case R.id.replay:
			released = false;
			getinfo();
			replay.setVisibility(View.GONE);
			break;
		// Slides the left menu in and hides both bars; a later tap on the video slides it out
		// again.
		case R.id.video_set:
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.infromleft);
    		left_menu.setVisibility(View.VISIBLE);
    		left_menu.setAnimation(animation);
    		top.setVisibility(View.GONE);
    		bottom.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only ACTION_DOWN is acted on; returning true for every event keeps the rest of each
		// gesture coming to this listener.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			switch (view.getId()) {
			case R.id.video_sf:
				// A tap toggles the bars: visible bars are hidden; otherwise an open left menu is
				// animated out, hidden by menulistener when the animation ends, and both bars are
				// shown.
				if(top.getVisibility()==View.VISIBLE){
					top.setVisibility(View.GONE);
					bottom.setVisibility(View.GONE);
				}else{
					if(left_menu.getVisibility()==View.VISIBLE){
						Animation animation = AnimationUtils.loadAnimation(this,R.anim.outfromright);
						left_menu.setAnimation(animation);
						animation.setAnimationListener(menulistener);
						top.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);
					}else{
						top.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public void onMessage(Intent msg) {
		String action = msg.getAction();
		// The control XML is set on the device from the broadcast and its control is cast to
		// IotCameraControl, so the device must be a camera; nothing happens if IotDeviceManager
		// has no instance.
		if (action.equals("cn.fennenia.iot.controlinfo")) {
			IotDeviceManager iot = IotDeviceManager.getInstance();
			if (iot != null) {
				IotDevice device = msg.getParcelableExtra("device");
				String control = msg.getStringExtra("control");
				device.setControlXml(control);
				IIotDeviceControl ctl = device.getDeviceControl();
				IotCameraControl cameraCtl = (IotCameraControl) ctl;
				play(device, cameraCtl.getUrl(),cameraCtl.getBuffertime());
			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			// The dialog is dismissed first; then only "fail" with code -5 (no permission) or -11
			// (camera offline) shows a tip and cancels the heartbeat, and other codes leave the
			// screen as it is.
			IotResult message = msg.getParcelableExtra("result");
			if (progress != null) {
				progress.cancel();
				progress.dismiss();
				progress = null;
			}
			if (message.message().equals("fail")) {
				if (message.code() != -1) {
					if (message.code() == -5) {// 无权限
						tip.setText(R.string.tip_nopermission);
						tip.setVisibility(View.VISIBLE);
						stop();
					} else if (message.code() == -11) {// 设备掉线
						tip.setText(R.string.connectcamerafail);
						tip.setVisibility(View.VISIBLE);
						stop();
					} else if (message.code() == -7) {
						
					} else if (message.code() == -6) {
						
					} else if (message.code() == -1) {
						tip.setText("视频播放失败");
						tip.setVisibility(View.VISIBLE);
						stop();
					}
				}
			}
		}else if (action.equals("cn.fennenia.iot.error")) {
			// A missing code reads as -1. Code 503 shows the connect-fail tip, any other code the
			// generic failure text; both hide the settings button, and only while the loading
			// dialog is still up.
			int code = msg.getIntExtra("code", -1);
			if(code == 503) {
				if(progress != null) {
					progress.cancel();
					progress.dismiss();
					progress = null;
					tip.setText(R.string.connectcamerafail);
					tip.setVisibility(View.VISIBLE);
					set.setVisibility(View.GONE);
				}
			} else {
				if(progress != null) {
					progress.cancel();
					progress.dismiss();
					progress = null;
					tip.setText("视频播放失败");
					tip.setVisibility(View.VISIBLE);					
					set.setVisibility(View.GONE);					
				}
			}
		}
	}

	/**
	 * Sends a heartbeat for the scene's camera, addressed to jid's gateway, to IotService at once
	 * and then every 20000 ms (20 s) on the Timer thread. Only mode 1 schedules anything, and each
	 * call adds another repeating task to the same timer.
	 */
	private void startDeviceHeartbeat(int mode) {
		// Timer is created lazily here; stop nulls it, so a later call after stop builds a new
		// one.
		if (rtmpStreamTimer == null)
			rtmpStreamTimer = new Timer();
		switch (mode) {
		case 1: 
			rtmpStreamTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Intent iotService = new Intent(ForegroundVideoActivity.this,IotService.class);
					iotService.setAction("cn.fennenia.iot.heartbeat");
					iotService.putExtra("jid", jid);
					iotService.putExtra("id", scene.getMid());
					iotService.putExtra("type", scene.getType());
					iotService.putExtra("var", scene.getCamera_url());
					startService(iotService);
				}
			},0, 20000);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if(gsiotloader!=null){
			gsiotloader=null;
		}
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		// Ends any running VoiceSendThread loop before the heartbeat is cancelled.
		talking = false;
		stop();
		mLock.stopUI();
		mLock=null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The heartbeat stops while the screen is hidden; onRestart requests control info again,
		// and play restarts it.
		super.onStop();
		stop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		released = false;
		getinfo();
	}

	/**
	 * Shows a cancelable loading dialog that onMessage dismisses, then asks IotService for control
	 * info, passing jid, scene, state "play", ordername "webCamera" and a publish URL.
	 */
	private void getinfo() {
		progress = CustomProgressDialog.createDialog(this);
        progress.setMessage(R.string.load_info);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.show();
		Intent iotService = new Intent(this,IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("jid", jid);
		iotService.putExtra("scene", scene);
		iotService.putExtra("url", "rtmp://"+server+"/gslive/"+SystemManager.GUID());
		iotService.putExtra("state", "play");
		iotService.putExtra("ordername", "webCamera");
		startService(iotService);
	}

	/**
	 * Only cancels the heartbeat timer; it does not touch the player.
	 */
	private void stop() {
		if (rtmpStreamTimer != null) {
			rtmpStreamTimer.cancel();
			rtmpStreamTimer = null;
		}
	}

	private void showPlayFail() {
		stop();
		tip.setText("视频播放失败");
		tip.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps device and camera control in fields, then shows or hides each menu from the camera's
	 * capabilities before starting playback.
	 */
	private void play(IotDevice device, String meurl, int bufferTime) {
		mDevice = device;
		camera = (IotCameraControl) device.getDeviceControl();
		sfView.setBackgroundColor(getResources().getColor(R.color.transparent));
			// A track that is enabled turns track blue; a parkaction with enable 1 checked next
			// turns parkaction blue and track white; a null one is hidden.
			if (camera.getTrack() != null && camera.getTrack().getEnable() ) {
				track.setTextColor(blue);
				parkaction.setTextColor(white);
				fix.setTextColor(white);
			}else if(camera.getTrack()==null){
				track.setVisibility(View.GONE);
			}
			if (camera.getParkaction() != null && camera.getParkaction().getEnable()==1) {
				track.setTextColor(white);
				parkaction.setTextColor(blue);
				fix.setTextColor(white);
			}else if(camera.getParkaction()==null){
				parkaction.setVisibility(View.GONE);
			}
			//正常模式要前面两项判断都为空，或者是0
			if ((camera.getTrack() == null && camera.getParkaction() != null && camera.getParkaction().getEnable() == 0)||(camera.getParkaction()==null&&camera.getTrack() != null && !camera.getTrack().getEnable())||(camera.getTrack() != null && !camera.getTrack().getEnable() && camera.getParkaction() != null && camera.getParkaction().getEnable() == 0)) {
				track.setTextColor(white);
				parkaction.setTextColor(white);
				fix.setTextColor(blue);
			}
			if (camera.getParkaction() == null && camera.getTrack() == null) {
				mode.setVisibility(View.GONE);
			}
			if (camera.getRecord()) {
				record.setText(R.string.hasenable);
			} else {
				record.setText(R.string.unable);
			}
			// Sound value 1 or 2 shows environment sound, 3 shows tapes, and any other value shows
			// not supported.
			if (camera.getSoundval() == 1 || camera.getSoundval() == 2) {
				sound.setText(R.string.environment_sound);
			} else if (camera.getSoundval() == 3) {
				sound.setText(R.string.tapes);
			} else {
				sound.setText(R.string.nosupport);
			}
			if (camera.getPtz()!= null) {
				up.setEnabled(true);
				down.setEnabled(true);
				left.setEnabled(true);
				right.setEnabled(true);
			} else {
				up.setVisibility(View.GONE);
				down.setVisibility(View.GONE);
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
			}
			if (camera.getFocal() != null) {
				shrink.setEnabled(true);
				amplify.setEnabled(true);
			} else {
				shrink.setVisibility(View.GONE);
				amplify.setVisibility(View.GONE);
			}
			// On a failed setDataSource, showPlayFail cancels the heartbeat just started and
			// returns before openVideo, so the player is only prepared with a source set.
			if(!changemode){
				if (progress != null) {
					progress.cancel();
					progress.dismiss();
					progress = null;
				}
				startDeviceHeartbeat(1);
				mPlayer = GSIOTLoader.getPlayerInstance();
				try {
					mPlayer.setDataSource(meurl);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					showPlayFail();
					return;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					showPlayFail();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					showPlayFail();
					return;
				}
				openVideo();
				startVideo();
			}
	}

	/**
	 * surfaceCreated keeps the holder that openVideo passes to setDisplay; surfaceDestroyed
	 * suspends the player through release before dropping the holder.
	 */
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			ForegroundVideoActivity.this.release();
			mSurfaceHolder = null;
		}
	};  

	/**
	 * 菜单退出动画结束后隐藏菜单
	 */
	private Animation.AnimationListener menulistener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}
		@Override
		public void onAnimationRepeat(Animation animation) {

		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Hides whichever menu is showing, checking the left menu first.
			if(left_menu.getVisibility() == View.VISIBLE){
				left_menu.setVisibility(View.GONE);
			}else if(right_menu.getVisibility() == View.VISIBLE){
				right_menu.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Sets the display, then prepares; each failure is only logged, and play calls startVideo
	 * afterwards either way.
	 */
	private void openVideo() {
		try {
			mPlayer.setDisplay(mSurfaceHolder);
		} catch (IllegalStateException e) {
			Log.e(TAG, "mPlayer.setDisplay IllegalStateException Couldn't prepare player: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "mPlayer.setDisplay IOException Couldn't prepare player: " + e.getMessage());
		}
		try {
			mPlayer.prepare();
		} catch (IllegalStateException e) {
			Log.e(TAG, "mPlayer.prepare() IllegalStateException Couldn't prepare player: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "mPlayer.prepare() IOException Couldn't prepare player: " + e.getMessage());
		}
	}

	private void startVideo() {
		mPlayer.start();
	}

	/**
	 * Suspends the player only while released is false, then sets it true, so repeated surface
	 * destruction suspends once until replay or onRestart resets the flag.
	 */
	private void release() {
		Log.d(TAG, "releasing player");
		if (!released) {
			if (mPlayer != null) {
				mPlayer.suspend();
			}
		}
		Log.d(TAG, "released");
		released = true;
	}
	
	/*
	 * 采集音频并推流
	 */
	class VoiceSendThread extends Thread {
		/**
		 * Reads the recorder in 1024-byte chunks while talking is true and pushes each read that
		 * returned data; after the loop it stops and releases the recorder and the publisher and
		 * clears audioCap.
		 */
		public void run() {
			byte[] audiodata = new byte[1024];
			while (talking) {
				if (audioCap.read(audiodata, 0, 1024) > 0) {
					mPublish.pushData(0, audiodata);
				}
			}
			audioCap.stop();
			audioCap.release();
			mPublish.stop();
			audioCap = null;
		}
	}
}
