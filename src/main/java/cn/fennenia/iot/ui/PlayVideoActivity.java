package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.fennenia.iot.GSIOTLoader;
import cn.fennenia.iot.MediaPlayer;
import cn.fennenia.iot.R;
import cn.fennenia.iot.RtmpPublish;
import cn.fennenia.iot.adapter.FragAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.WakeupManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.CustomViewPager;
import cn.fennenia.iot.widgets.LazyViewPager;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCameraControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTalk;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * The lint suppression covers changtxthandler, an anonymous Handler subclass bound to the main
 * looper.
 */
@SuppressLint("HandlerLeak")
public class PlayVideoActivity extends FragmentActivity implements
		View.OnClickListener, View.OnTouchListener, IBroadcastHandler,
		RtmpPublish.IRtmpPublishHandler, VideoVoiceFragment.VideoVoiceListener,
		MediaPlayer.IAudioHandler, PresetFragment.presetOperationListener,
		CompoundButton.OnCheckedChangeListener, Animation.AnimationListener,
		CustomDialog.LeaveDialogListener, LazyViewPager.OnPageChangeListener,
		GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,
		GestureDetector.OnDoubleTapListener {

	private static final String TAG = "PlayVideoActivity";
	private ImageView set, amplify, shrink, down, left, right, up, img_anim,
			img_alpha;
	private TextView name, sound, speak_txt, record, parkaction, fix, track,
			tip, control, video_control, video_sensor, video_preset, video_voice,
			add, vp_title,gesture_tip;
	private SurfaceView sfView;
	/**
	 * RTMP address of the current outgoing talk stream; it is rebuilt on each accept and reused by
	 * the keepalive task and the quit message.
	 */
	private String username, url = "";
	private LinearLayout left_menu, bottom,ll_title,mode,ll_reset,ll_addpreset;
	private RelativeLayout right_menu,rl_anim,vp_top;
	private LayoutParams laParams;
	/**
	 * menuwidth is two fifths of the screen width, set in onCreate; blue and white are the
	 * selected and normal colours of the mode labels; sf_w/sf_h and location_img_h/location_img_w
	 * are sizes read at tap time and in play().
	 */
	private int menuwidth, blue, white,sf_w,sf_h,location_img_h,location_img_w;
	/**
	 * Handler handed over through setBackHandler; this activity posts what 7 when leaving or
	 * closing the pager and what 8 when the right menu opens or listening stops, and skips posting
	 * while it is null.
	 */
	private Handler vvHandler;
	private Button replay,goto_preset,reset,add_back,add_next,add_sure;
	private LinearLayout table_menu,rename,ll_dots;
	private RelativeLayout top;
	private EditText  rename_name,add_name;
	private Button rename_sure;
	private ImageView exit;
	private CustomProgressDialog progress;
	private MessageReceiver receiver;
	/**
	 * Read in VoiceSendThread's loop on that thread and cleared on the UI thread; volatile makes
	 * the cleared value visible to the loop so it ends.
	 */
	private volatile boolean talking = false;
	/**
	 * released is true whenever the player is not running, and gestures and double taps are
	 * ignored while it is. preset is true during a rename, add or reset preset step, which changes
	 * what taps on the video do. nosup_preset keeps the add button hidden once nosup() has been
	 * called.
	 */
	private boolean released = true, preset = false,nosup_preset = false;
	/**
	 * Handler handed over through setHandler; onClick posts what 1 (rename, obj is the name), 2
	 * (go to preset), 3 (reset) and 4 (add, obj is the name), so it must be set before those
	 * buttons are used.
	 */
	private Handler mHandler;
	private GSIOTLoader gsiotloader;
	private MediaPlayer mPlayer;
	private ImageView tip_img_micr, tip_img_mode;
	private RtmpPublish mPublish;
	/**
	 * Shared by both heartbeat kinds in startDeviceHeartbeat; stop() cancels it and clears the
	 * field so the next heartbeat creates a new Timer.
	 */
	private Timer rtmpStreamTimer;
	private AudioTrack mAudioTrack;
	private CustomViewPager vp;
	private SurfaceHolder mSurfaceHolder;
	private SwitchButton micr_switch;
	private String jid;
	private AudioRecord audioCap;
	private VoiceSendThread sendThread;
	/**
	 * touch_talk turns true on the first finger-down on the talk switch, so onCheckedChanged only
	 * acts once the user has touched it; switch_state holds the switch position last set through
	 * that path.
	 */
	private boolean touch_talk = false, switch_state = false;
	/**
	 * Talk state: -1 idle or session confirmed (keepalive allowed), 0 request pending, -2 request
	 * timed out, -3 talk ended by the user.
	 */
	private int session_times = -1;
	private AppInfo appInfo;
	private String video_server, talk_server,preset_action;
	private WakeupManager mLock;
	/**
	 * Press times in milliseconds used by onTouch to treat two presses on the video less than 300
	 * ms apart as a double press.
	 */
	private long nowClick = 0, lastClick = 0;
	private ScaleAnimation animation;
	private CustomDialog customdialog;
	private AlphaAnimation alphaAnimation;
	private SharedPreferences gssetting;
	/**
	 * islisten, set through onListen, makes onKeyDown swallow volume keys. updated decides whether
	 * the pager may be swiped away from page 0. isonScale is cleared at every finger-down and set
	 * by a pinch, so a pinch is not taken as a tap. isScroll marks a drag so that lifting the
	 * finger sends a stop command.
	 */
	private boolean islisten = false, updated = false,isonScale,isScroll;
	private AudioManager audiomanage;
	private Controller controller;
	private GestureDetector detector;
	private ScaleGestureDetector mScaleGestureDetector;
	// 小圆点
	private ImageView[] dots;
	/**
	 * Index of the dot shown as selected (disabled); setCurDot keeps it in step with the pager
	 * page.
	 */
	private int currentIndex;

	private Scene scene;
	/**
	 * Main-thread Handler used to delay the overlay toggle (runnable) and to time out a talk
	 * request (run).
	 */
	Handler handler = new Handler();
	/**
	 * Toggles the overlays after a single tap: if the top bar is showing, top and bottom are
	 * hidden; otherwise any open side menu slides out (menulistener hides it when the animation
	 * ends) and both bars come back.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (top.getVisibility() == View.VISIBLE) {
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			} else {
				if (left_menu.getVisibility() == View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(
							PlayVideoActivity.this, R.anim.outfromright);
					left_menu.setAnimation(animation);
					animation.setAnimationListener(menulistener);
					top.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.VISIBLE);
				} else if (right_menu.getVisibility() == View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(
							PlayVideoActivity.this, R.anim.outfromleft);
					right_menu.setAnimation(animation);
					animation.setAnimationListener(menulistener);
					top.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.VISIBLE);
				} else {
					top.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.VISIBLE);
				}

			}
		}
	};
	/**
	 * Only the end callback does work: it hides the left menu if visible, else the right one, so
	 * the view goes GONE only after its slide-out animation has played.
	 */
	private Animation.AnimationListener menulistener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (left_menu.getVisibility() == View.VISIBLE) {
				left_menu.setVisibility(View.GONE);
			} else if (right_menu.getVisibility() == View.VISIBLE) {
				right_menu.setVisibility(View.GONE);
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playvideo_preset);

		// Same preferences file whose four update flags onDestroy resets to false.
		gssetting = getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		// 手势监听
		detector = new GestureDetector(this, this);
		mScaleGestureDetector = new ScaleGestureDetector(this, this);
		// 从上个页面获取设备信息
		Intent intent = getIntent();
		// The device record passed in; it must be present, since onCreate and most later commands
		// read its name, id, mid, type and camera fields.
		scene = intent.getParcelableExtra("device");
		IotDeviceManager iot = IotDeviceManager.getInstance();
		this.jid = iot.getIotJid();

		// The first stored AppInfo row supplies server names, the username and the landscape
		// screen size used when placing the tap marker; onCreate expects such a row to exist.
		this.appInfo = DataSupport.findFirst(AppInfo.class);
		this.video_server = this.appInfo.getServer();
		// A null or empty server name falls back to the built-in host; the talk server below
		// follows the same rule.
		if (this.video_server == null || this.video_server.equals("")) {
			// 音视频服务器
			this.video_server = "media.iot.example";
		}
		// 语音服务器
		this.talk_server = this.appInfo.getTalkserver();
		if (this.talk_server == null || this.talk_server.equals("")) {
			// 默认Talk服务器
			this.talk_server = "talk.iot.example";
		}
		// 获取用户名、控制端设备ID
		username = appInfo.getUsername();
		// Its id is passed to all four fragments in the shared bundle.
		controller = SqlManager.getcontroller();
		// Fills the view fields, so it has to run before name.setText below and before laParams is
		// used for the menu width.
		initViews();
		name.setText(scene.getName());
		// 获取系统音频管理
		audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Shrinks the tap marker from full size to nothing around its centre over 500 ms and keeps
		// the end state; onAnimationEnd tells it apart from the 300 ms fade by duration.
		animation = new ScaleAnimation(1f, 0.0f, 1f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(500);
		animation.setFillAfter(true);

		// Fade-in from 0.1 to full opacity in 300 ms, started on img_alpha once the shrink ends.
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(300);

		gsiotloader = new GSIOTLoader();
		mPublish = new RtmpPublish();
		// Registers this activity so the publisher calls onPublishStart and onPublishStop.
		mPublish.setHandler(this);
		// The receiver passes each matching local broadcast to onMessage; onDestroy unregisters
		// it.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.getdeviceinfo");
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.talk");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(receiver, filter);
		// getinfo shows the loading dialog and asks the service to start the stream, and its
		// controlinfo reply triggers play(); getCameraInfo asks for the device description that
		// colours the mode labels.
		getinfo();
		getCameraInfo();

		// startUI here is paired with stopUI in onDestroy.
		mLock = new WakeupManager(this);
		mLock.startUI();
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The menu width uses integer division: a 1080-pixel-wide screen gives 1080 * 2 / 5 = 432
		// pixels, and a 1079-pixel screen gives 431 after the fraction is dropped.
		int phonewidth = dm.widthPixels;
		// 按照比例定义左侧菜单宽度
		menuwidth = phonewidth * 2 / 5;
		laParams.width = menuwidth;
		laParams.height = LayoutParams.MATCH_PARENT;
		left_menu.setLayoutParams(laParams);

		blue = getResources().getColor(R.color.menu_blue);
		white = getResources().getColor(R.color.video_menu_text);
		// 加入fragment到viewpager
		Fragment presetft = new PresetFragment();
		Fragment SeeControlt = new SeeControlFragment();
		Fragment SeeInduceft = new SeeInduceFragment();
		Fragment videovoice = new VideoVoiceFragment();
		// 传参
		Bundle bundle = new Bundle();
		// One bundle instance is given to every fragment, so all of them see the same scene,
		// username, jid and controller id.
		bundle.putParcelable("iotdevice", scene);
		bundle.putString("username", username);
		bundle.putString("jid", jid);
		bundle.putInt("controller_id", controller.getId());
		presetft.setArguments(bundle);
		SeeControlt.setArguments(bundle);
		SeeInduceft.setArguments(bundle);
		videovoice.setArguments(bundle);
		// List order fixes the page index: 0 voice, 1 preset, 2 sensor, 3 control, which onClick
		// and onPageSelected both rely on.
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(videovoice);
		fragments.add(presetft);
		fragments.add(SeeInduceft);
		fragments.add(SeeControlt);

		FragAdapter adapter = new FragAdapter(getSupportFragmentManager(),
				fragments);
		vp = (CustomViewPager) findViewById(R.id.menu_pager);
		vp.setOffscreenPageLimit(0);
		vp.setOnPageChangeListener(this);
		vp.setAdapter(adapter);
		// 初始化页面小圆点
		initDots();
	}

	// 初始化各个界面控件
	private void initViews() {
		set = (ImageView) findViewById(R.id.img_set);
		left = (ImageView) findViewById(R.id.img_left);
		up = (ImageView) findViewById(R.id.img_up);
		down = (ImageView) findViewById(R.id.img_down);
		right = (ImageView) findViewById(R.id.img_right);
		amplify = (ImageView) findViewById(R.id.img_bigger);
		shrink = (ImageView) findViewById(R.id.img_smaller);
		top = (RelativeLayout) findViewById(R.id.v_top);
		bottom = (LinearLayout) findViewById(R.id.v_bottom);
		left_menu = (LinearLayout) findViewById(R.id.left_menu);
		right_menu = (RelativeLayout) findViewById(R.id.right_menu);
		control = (TextView) findViewById(R.id.control);
		sfView = (SurfaceView) findViewById(R.id.video_sf);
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
		tip_img_micr = (ImageView) findViewById(R.id.tip_img_micr);
		tip_img_mode = (ImageView) findViewById(R.id.tip_img_mode);
		speak_txt = (TextView) findViewById(R.id.speak_txt);
		// 4个pager对应的menu
		video_sensor = (TextView) findViewById(R.id.video_sensor);
		video_preset = (TextView) findViewById(R.id.video_preset);
		video_control = (TextView) findViewById(R.id.video_control);
		video_voice = (TextView) findViewById(R.id.video_voice);
		table_menu = (LinearLayout) findViewById(R.id.video_menu);
		// preset界面重命名
		rename = (LinearLayout) findViewById(R.id.preset_rename);
		rename_name = (EditText) findViewById(R.id.rename_name);
		//添加预置位界面
		add_name= (EditText) findViewById(R.id.add_name);
		rename_sure = (Button) findViewById(R.id.rename_sure);
		exit = (ImageView) findViewById(R.id.preset_close);
		goto_preset = (Button) findViewById(R.id.goto_preset);
		reset = (Button) findViewById(R.id.reset_preset);
		add_back = (Button) findViewById(R.id.add_back);
		add_next = (Button) findViewById(R.id.preset_next);
		add_sure= (Button) findViewById(R.id.add_sure);
		ll_reset = (LinearLayout) findViewById(R.id.ll_reset);
		ll_addpreset= (LinearLayout) findViewById(R.id.preset_add);
		vp_top = (RelativeLayout) findViewById(R.id.vp_top);
		// vp顶部
		add = (TextView) findViewById(R.id.add);
		vp_title = (TextView) findViewById(R.id.vp_title);
		//对话切换按钮
		micr_switch = (SwitchButton) findViewById(R.id.micr_switch);
		
		// Tap marker parts: rl_anim is moved to the touch point, img_anim runs the shrink and
		// img_alpha the fade.
		img_anim = (ImageView) findViewById(R.id.scaleimg);
		rl_anim = (RelativeLayout) findViewById(R.id.rl_animation);
		img_alpha = (ImageView) findViewById(R.id.alphaimg);
		gesture_tip = (TextView) findViewById(R.id.gesture_tip);

		control.setOnClickListener(this);
		video_sensor.setOnClickListener(this);
		video_preset.setOnClickListener(this);
		video_control.setOnClickListener(this);
		video_voice.setOnClickListener(this);
		rename_sure.setOnClickListener(this);
		exit.setOnClickListener(this);
		goto_preset.setOnClickListener(this);
		add_next.setOnClickListener(this);
		add_back.setOnClickListener(this);
		add_sure.setOnClickListener(this);
		reset.setOnClickListener(this);

		up.setOnTouchListener(this);
		down.setOnTouchListener(this);
		left.setOnTouchListener(this);
		right.setOnTouchListener(this);
		amplify.setOnTouchListener(this);
		shrink.setOnTouchListener(this);
		// The video surface uses suftouch, which feeds the gesture and scale detectors, rather
		// than this activity's onTouch.
		sfView.setOnTouchListener(suftouch);
		set.setOnClickListener(this);
		control.setOnClickListener(this);

		ll_title.setOnClickListener(this);
		// 摄像头模式：跟踪、离开、定点
		this.track.setOnClickListener(this);
		parkaction.setOnClickListener(this);
		fix.setOnClickListener(this);
		// 重新加载info的按钮
		replay.setOnClickListener(this);
		add.setOnClickListener(this);

		// Cached so onCreate can set the left menu's width; the cast assumes left_menu sits inside
		// a RelativeLayout.
		laParams = (LayoutParams) left_menu.getLayoutParams();
		// 监听播放窗口生命周期
		sfView.getHolder().addCallback(mSHCallback);
		// The switch gets both a change listener and a touch listener; the touch listener sets
		// touch_talk before the change fires, so checks changed by code before any touch are
		// ignored.
		micr_switch.setOnCheckedChangeListener(this);
		micr_switch.setOnTouchListener(ontouch);
	}

	// 点击的反应
	@Override
	public void onClick(View v) {
		// Buttons of the overlays, side menus and preset steps all arrive here and are told apart
		// by view id.
		switch (v.getId()) {
		// Starts the add-preset step: preset mode on and remembered as add_preset, right menu
		// hidden, Next and the close icon shown over the video.
		case R.id.add:
			preset = true;
			preset_action="add_preset";
			right_menu.setVisibility(View.GONE);
			bottom.setVisibility(View.VISIBLE);
			exit.setVisibility(View.VISIBLE);
			add_next.setVisibility(View.VISIBLE);
			break;
		// Uses customdialog, so it assumes onMessage has built it; the kicked-out message also
		// removes the stored login, then every activity is cleared and LoginActivity is opened.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				// 顶号操作
				GSUtil.moveLoginInfo(username);
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		// Posts what 7 to vvHandler before closing, the same as the back key does.
		case R.id.ll_title:
			if (vvHandler != null) {
				Message msgback = new Message();
				msgback.what = 7;
				vvHandler.sendMessage(msgback);
			}
			finish();
			break;
		// 重新加载
		case R.id.replay:
			getinfo();
			replay.setVisibility(View.GONE);
			break;
		// 手机右边滑出的控制界面
		case R.id.control:
			// Slides the right menu in, hides both bars and posts what 8 to vvHandler.
			Animation ranimation = AnimationUtils.loadAnimation(this,
					R.anim.infromright);
			right_menu.setVisibility(View.VISIBLE);
			right_menu.setAnimation(ranimation);
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			if (vvHandler != null) {
				Message msgreload = new Message();
				msgreload.what = 8;
				vvHandler.sendMessage(msgreload);
			}
			break;
		// 手机左边滑出的播放器界面
		case R.id.img_set:
			// In preset mode the top bar stays and every preset-step control is hidden while the
			// left menu is open; a later tap on the video restores them from preset_action.
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.infromleft);
			left_menu.setVisibility(View.VISIBLE);
			left_menu.setAnimation(animation);
			bottom.setVisibility(View.GONE);
			if(!preset){
				top.setVisibility(View.GONE);
			}else{
				ll_reset.setVisibility(View.GONE);
				exit.setVisibility(View.GONE);
				add.setVisibility(View.GONE);
				add_next.setVisibility(View.GONE);
				ll_addpreset.setVisibility(View.GONE);
			}
			break;
		// 切换到跟踪模式
		case R.id.track:
			ChangeMode(R.id.track);
			break;
		// 切换到离开模式
		case R.id.parkaction:
			ChangeMode(R.id.parkaction);
			break;
		// 切换到定点模式
		case R.id.fix:
			ChangeMode(R.id.fix);
			break;
		//点击转到预置位
		case R.id.goto_preset:
			// what 2 asks the preset Handler to move the camera to the selected preset.
			Message gotomsg = new Message();
			gotomsg.what = 2;
			mHandler.sendMessage(gotomsg);
			break;
		//点击重置预置位按钮
		case R.id.reset_preset:
			Message resetmsg = new Message();
			resetmsg.what = 3;
			mHandler.sendMessage(resetmsg);
			// Reset ends preset mode at once; ll_reset and the bottom bar are hidden later through
			// resetresult.
			preset=false;
			break;
		//添加预置点第一步——点击下一步按钮
		case R.id.preset_next:
			// Second add step: hides Next and the bottom bar and shows the name panel.
			add_next.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			ll_addpreset.setVisibility(View.VISIBLE);
			break;
		// An empty name keeps the rename panel open and shows a toast; otherwise the name goes out
		// as what 1 and the right menu returns.
		case R.id.rename_sure:
			String str_rename = rename_name.getText().toString();
			if(str_rename!=null && !str_rename.equals("")){
				Message msg= new Message();
				msg.obj=str_rename;
				msg.what=1;
				mHandler.sendMessage(msg);
				preset=false;
				exit.setVisibility(View.GONE);
				rename.setVisibility(View.GONE);
				right_menu.setVisibility(View.VISIBLE);
			}else{
				GSUtil.showToast(this, null, R.string.name_notnull, 2, 0);
			}	
			break;
		// Back from the name panel to the first add step.
		case R.id.add_back:
			add_next.setVisibility(View.VISIBLE);
			ll_addpreset.setVisibility(View.GONE);
			bottom.setVisibility(View.VISIBLE);
			break;
		// Sends the name as what 4, ends preset mode and clears the field so the next add starts
		// empty; an empty name only shows a toast.
		case R.id.add_sure:
			String addname = add_name.getText().toString();
			if(addname!=null && !addname.equals("")){
				Message addmsg= new Message();
				addmsg.what=4;
				addmsg.obj=addname;
				mHandler.sendMessage(addmsg);
				preset=false;
				ll_addpreset.setVisibility(View.GONE);
				right_menu.setVisibility(View.VISIBLE);
				exit.setVisibility(View.GONE);
				add_name.setText("");
			}else{
				GSUtil.showToast(this, null, R.string.name_notnull, 2, 0);
			}		
			break;
		// Tapping the dots row closes the pager and shows the menu table again, posting what 7 to
		// vvHandler first.
		case R.id.ll:
			if (vvHandler != null) {
				Message msgback = new Message();
				msgback.what = 7;
				vvHandler.sendMessage(msgback);
			}
			vp.setVisibility(View.GONE);
			vp_top.setVisibility(View.GONE);
			table_menu.setVisibility(View.VISIBLE);
			break;
		// Page 0 opens with swiping turned off; vp_top is not made visible here.
		case R.id.video_voice:
			vp.setNoScroll(true);
			vp.setCurrentItem(0);
			vp.setVisibility(View.VISIBLE);
			add.setVisibility(View.GONE);
			table_menu.setVisibility(View.GONE);
			vp_title.setText(R.string.menu8);
			break;
		case R.id.video_sensor:
			vp.setCurrentItem(2);
			vp.setVisibility(View.VISIBLE);
			vp_top.setVisibility(View.VISIBLE);
			add.setVisibility(View.GONE);
			table_menu.setVisibility(View.GONE);
			vp_title.setText(R.string.video_sense);
			break;
		// The other three menu entries show their page with vp_top; only the preset page shows the
		// add button.
		case R.id.video_preset:
			vp.setCurrentItem(1);
			vp.setVisibility(View.VISIBLE);
			vp_top.setVisibility(View.VISIBLE);
			add.setVisibility(View.VISIBLE);
			table_menu.setVisibility(View.GONE);
			vp_title.setText(R.string.preset);
			break;
		case R.id.video_control:
			vp.setCurrentItem(3);
			vp.setVisibility(View.VISIBLE);
			vp_top.setVisibility(View.VISIBLE);
			add.setVisibility(View.GONE);
			table_menu.setVisibility(View.GONE);
			vp_title.setText(R.string.video_control);
			break;
		//预置位操作退出
		case R.id.preset_close:
			// Leaves any preset step and hides every preset-step control.
			preset=false;
			exit.setVisibility(View.GONE);
			rename.setVisibility(View.GONE);
			right_menu.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.GONE);
			ll_reset.setVisibility(View.GONE);
			add_next.setVisibility(View.GONE);
			ll_addpreset.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Direction and zoom buttons move the camera only while held: a press highlights the button
	 * and sends a code (left 6, up 1, down 2, right 3, zoom in 11, zoom out 12) and a release
	 * clears the highlight and sends 0. Returning true consumes the whole gesture, which is what
	 * lets the ACTION_UP arrive here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 如果松开
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			// 流模式：左键
			case R.id.img_left:
				left.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendCommand(0);
				break;
			// 流模式：上键
			case R.id.img_up:
				up.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendCommand(0);
				break;
			// 流模式：下键
			case R.id.img_down:
				down.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendCommand(0);
				break;
			// 流模式：右键
			case R.id.img_right:
				right.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendCommand(0);
				break;
			// 流模式：放大
			case R.id.img_bigger:
				amplify.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendZoom(0);
				break;
			// 流模式：缩小
			case R.id.img_smaller:
				shrink.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				sendZoom(0);
				break;
			default:
				break;
			}
			// 松开结束
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
			switch (v.getId()) {
			// 播放窗口
			case R.id.video_sf:
				if (!preset) {
					nowClick = System.currentTimeMillis();
					if ((nowClick - lastClick) < 300) {
						float X = event.getX(), Y = event.getY();
						Scene mscene = DataSupport.find(Scene.class,
								scene.getId());
						String method = null, mode = null;
						handler.removeCallbacks(runnable);
						sf_w = sfView.getWidth();
						sf_h = sfView.getHeight();
						// Touch point scaled to 0..10000 of the surface: X = 540 on a
						// 1080-pixel-wide surface gives 10000 * 540 / 1080 = 5000.
						int fx = (int) (10000*X/sf_w);
						int fy = (int) (10000*Y/sf_h);
						if (mscene.getCamera_track() == 1) {
							method = "manual";
							mode = "track";
						} else if (mscene.getCamera_ptzsel() == 1) {
							mode = "ptzsel";
						}
						// Only cameras with track or ptzsel on get the marker and command; when
						// both are on, track mode with the manual method wins.
						if (mscene.getCamera_ptzsel() == 1|| mscene.getCamera_track() == 1) {
							int h = rl_anim.getHeight(), w = rl_anim
									.getWidth();
							LayoutParams Params = (LayoutParams) rl_anim
									.getLayoutParams();

							// Centres the marker on the touch point; where the marker would run
							// past the bottom or right edge of the stored landscape size, that
							// margin is set to size minus touch point minus marker size, which is
							// negative by the overhang, e.g. height 1080, Y 1050 and marker 60
							// give 1080 - 1050 - 60 = -30.
							if ((appInfo.getLan_phoneh() - Y < location_img_h)
									&& (appInfo.getLan_phonew() - X >= location_img_w)) {
								Params.setMargins((int) X- w / 2, (int) Y- h / 2, 0,
										appInfo.getLan_phoneh()
										- (int) Y
										- location_img_h);
							} else if ((appInfo.getLan_phonew() - X < location_img_w)
									&& (appInfo.getLan_phoneh()
											- Y >= location_img_h)) {
								Params.setMargins((int) X- w / 2, (int) Y
										- h / 2, appInfo.getLan_phonew()
										- (int) X - location_img_w, 0);
							} else if ((appInfo.getLan_phoneh() - Y < location_img_h)
									&& (appInfo.getLan_phonew() - X < location_img_w)) {
								Params.setMargins((int) X- w / 2,(int) Y- h / 2,appInfo.getLan_phonew()
										- (int) X - location_img_w,appInfo.getLan_phoneh()
												- (int) Y - location_img_h);
							} else {
								Params.setMargins((int) X- w / 2, (int) Y- h / 2, 0, 0);
							}
							rl_anim.setLayoutParams(Params);
							rl_anim.setVisibility(View.VISIBLE);
							img_anim.setAnimation(animation);
							animation.setAnimationListener(this);
							animation.startNow();
							// The enable field is empty for a point command; x and y go out as the
							// scaled numbers in string form.
							sendControlCommand(mode, method, "",
									fx+"", fy+"");
						}			
					} else {
						lastClick = nowClick;
						stopListen();
						handler.postDelayed(runnable, 500);
					}
					
				}else{
					if (left_menu.getVisibility() == View.VISIBLE) {
						Animation animation = AnimationUtils.loadAnimation(
								PlayVideoActivity.this, R.anim.outfromright);
						left_menu.setAnimation(animation);
						animation.setAnimationListener(menulistener);
						if("add_preset".equals(preset_action)){
							exit.setVisibility(View.VISIBLE);
							bottom.setVisibility(View.VISIBLE);
							add_next.setVisibility(View.VISIBLE);
						}else if("reset_preset".equals(preset_action)){
							exit.setVisibility(View.VISIBLE);
							bottom.setVisibility(View.VISIBLE);
							ll_reset.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			// 流模式：左键
			case R.id.img_left:
				left.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendCommand(6);
				break;
			// 流模式：上键
			case R.id.img_up:
				up.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendCommand(1);
				break;
			// 流模式：下键
			case R.id.img_down:
				down.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendCommand(2);
				break;
			// 流模式：右键
			case R.id.img_right:
				right.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendCommand(3);
				break;
			// 流模式：放大
			case R.id.img_bigger:
				amplify.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendZoom(11);
				break;
			// 流模式：缩小
			case R.id.img_smaller:
				shrink.setBackgroundColor(getResources().getColor(
						R.color.video_btn_hover));
				sendZoom(12);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * sso is handled first and always shows the dialog; after that any message whose msgid is null
	 * or starts with si_, sc_ or vv_ stops here, and the remaining actions are handled by type.
	 */
	@Override
	public void onMessage(Intent intent) {
		// 检查msgid
		String msgid;
		String action = intent.getAction();
		msgid = intent.getStringExtra("msgid");
		// 其他终端登录提示和退出操作
		if (action.equals("cn.fennenia.iot.sso")) {
			// Zero resource ids fall back to the hint title and the logged-in-elsewhere message.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			// The dialog is built once and reused, so later sso broadcasts show it again with the
			// first title and message.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}

		// Because a null msgid returns here, the msgid.equals and startsWith calls further down
		// always get a string.
		if (msgid == null || msgid.startsWith("si_") || msgid.startsWith("sc_")
				|| msgid.startsWith("vv_")) {
			return;
		}
		if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
			// 获取设备控件信息
			IotDeviceManager iot = IotDeviceManager.getInstance();
			if (iot != null) {
				// The device and its control XML go to IotDeviceManager first; the labels below
				// are then coloured from the device's camera control.
				IotDevice device = (IotDevice) intent
						.getParcelableExtra("device");
				String controlXml = intent.getStringExtra("control");
				iot.OnDeviceInfo(device, controlXml);
				// 判断摄像头工作模式
                if(device!=null){
					IIotDeviceControl ctl=device.getDeviceControl();
					if(ctl!=null){
						String ctlName=ctl.getElementName();
						if(ctlName.equals("camera")){
							IotCameraControl camera = (IotCameraControl) device.getDeviceControl();
							// An enabled track or parkaction turns its label blue and shows the
							// mode icon, and a missing one is hidden; track's enable is a boolean
							// while parkaction's is an int compared with 1 and 0.
							if (camera.getTrack() != null
									&& camera.getTrack().getEnable()) {
								track.setTextColor(blue);
								parkaction.setTextColor(white);
								fix.setTextColor(white);
								tip_img_mode.setVisibility(View.VISIBLE);
							} else if (camera.getTrack() == null) {
								track.setVisibility(View.GONE);
							}
							if (camera.getParkaction() != null
									&& camera.getParkaction().getEnable() == 1) {
								track.setTextColor(white);
								parkaction.setTextColor(blue);
								fix.setTextColor(white);
								tip_img_mode.setVisibility(View.VISIBLE);
							} else if (camera.getParkaction() == null) {
								parkaction.setVisibility(View.GONE);
							}
							// Fix turns blue when at least one mode exists and every mode that
							// exists is disabled; with neither mode present the whole mode row is
							// hidden below.
							if ((camera.getTrack() == null
									&& camera.getParkaction() != null && camera
									.getParkaction().getEnable() == 0)
									|| (camera.getParkaction() == null
											&& camera.getTrack() != null && !camera
											.getTrack().getEnable())
									|| (camera.getParkaction() != null
											&& camera.getParkaction().getEnable() == 0
											&& camera.getTrack() != null && !camera
											.getTrack().getEnable())) {
								track.setTextColor(white);
								parkaction.setTextColor(white);
								fix.setTextColor(blue);
							}
							if(camera.getParkaction()==null && camera.getTrack()==null){
								mode.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} else if (action.equals("cn.fennenia.iot.controlinfo")) {
			// The reply to getinfo's start request; play() reads the stored Scene and opens the
			// stream.
			play();
		} else if (action.equals("cn.fennenia.iot.talk")) {
			// Talk replies: accept starts the outgoing stream; session, reject and quit each
			// cancel the 15-second timeout before handling.
			IotTalk message = intent.getParcelableExtra("talk");
			String command = message.command();
			if (command.equals("accept")) {// 接受说话请求
				// A new GUID on each accept gives each talk its own stream path on the talk
				// server.
				url = "rtmp://" + this.talk_server + "/gslivechat/"
						+ SystemManager.GUID();
				// Capture is 8000 Hz mono 16-bit PCM; if the minimum buffer query returns
				// ERROR_BAD_VALUE nothing is started and talking stays as it was.
				int minAudioBufferSize = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				if (minAudioBufferSize != AudioRecord.ERROR_BAD_VALUE) {
					mPublish.initAudio(1, 8000, 32000);
					audioCap = new AudioRecord(MediaRecorder.AudioSource.MIC,
							8000, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minAudioBufferSize);
					// talking is set before publishing starts, so the send loop started in
					// onPublishStart runs.
					talking = true;
					mPublish.start(url);
				}
			} else if (command.equals("session")) {// 设备准备好
				// Resetting the counter to -1 lets the keepalive task send;
				// startDeviceHeartbeat(2) schedules it every 20 seconds on the shared timer.
				session_times = -1;
				speak_txt.setTextColor(blue);
				startDeviceHeartbeat(2);
				handler.removeCallbacks(run);
			} else if (command.equals("reject")) {// 拒绝
				handler.removeCallbacks(run);
				busydialog();
			} else if (command.equals("quit")) {// 结束说话
				handler.removeCallbacks(run);
				// The broken-talk text appears only if the switch is still on; talking is cleared
				// only in that case.
				if (switch_state) {
					speak_txt.setText(R.string.speak_break);
					speak_txt
							.setTextColor(getResources().getColor(R.color.sensor_red));
					talking = false;
				}
			}
		} else if (action.equals("cn.fennenia.iot.result")) {
			// Any result closes the loading dialog. For fail, -1 and -11 show a tip and stop the
			// heartbeat; -5 shows no-permission as a tip for startCamera, otherwise as a toast,
			// and for talk commands it also turns the switch off, which after a user touch sends
			// quit through onCheckedChanged.
			IotResult message = intent.getParcelableExtra("result");
			if (progress != null) {
				progress.cancel();
				progress.dismiss();
				progress = null;
			}
			if (message.message().equals("fail")) {
				if (message.code() == -1) {
					tip.setText(R.string.tip_check_camera);
					tip.setVisibility(View.VISIBLE);
					stop();
				} else if (message.code() == -5) {
					if (msgid.equals("startCamera")) {
						tip.setText(R.string.tip_nopermission);
						tip.setVisibility(View.VISIBLE);
						stop();
					} else {
						if (msgid.startsWith("talk")) {
							micr_switch.setChecked(false);
						}
						GSUtil.showToast(this, null, R.string.tip_nopermission,
								1, 0);
					}
				} else if (message.code() == -11) {
					tip.setText(R.string.connectcamerafail);
					tip.setVisibility(View.VISIBLE);
					stop();
				}
			}
		}
	}

	/**
	 * Schedules a task on the shared timer that runs at once and then every 20000 ms: type 1 asks
	 * IotService to keep the camera stream going with the scene's mid, type and camera URL; type 2
	 * sends a talk keepalive with the current url while session_times is -1. Other types schedule
	 * nothing, and the tasks run on the timer thread and only build Intents.
	 */
	private void startDeviceHeartbeat(int type) {

		// One timer holds every task, so a single cancel in stop() ends them all; a new Timer is
		// created afterwards because a cancelled Timer cannot take new tasks.
		if (rtmpStreamTimer == null) {
			rtmpStreamTimer = new Timer();
		}
		switch (type) {
		case 1:
			rtmpStreamTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Intent iotService = new Intent(PlayVideoActivity.this,
							IotService.class);
					iotService.setAction("cn.fennenia.iot.heartbeat");
					iotService.putExtra("id", scene.getMid());
					iotService.putExtra("type", scene.getType());
					iotService.putExtra("var", scene.getCamera_url());
					startService(iotService);
				}
			}, 0, 20000);
			break;
		case 2:
			rtmpStreamTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (session_times == -1) {

						IotTalk talk = new IotTalk();
						talk.setType("voice");
						talk.setCommand("keepalive");
						talk.setProtocol("rtmp");
						talk.setUrl(url);
						Intent iotService = new Intent(PlayVideoActivity.this,
								IotService.class);
						iotService.setAction("cn.fennenia.iot.talk");
						iotService.putExtra("jid", jid);
						iotService.putExtra("talk", talk);
						iotService.putExtra("commandid", "talk_keeplive");
						startService(iotService);
					}
				}
			}, 0, 20000);

			break;
		default:
			break;
		}
	}

	/**
	 * Unregisters the receiver, clears talking, releases the wake manager and resets the four
	 * fragment update flags to false.
	 */
	@Override
	protected void onDestroy() {

		if (gsiotloader != null) {
			gsiotloader = null;
		}
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(receiver);
			receiver = null;
		}
		// Clearing talking lets a running VoiceSendThread leave its loop and release the recorder.
		talking = false;
		mLock.stopUI();
		mLock = null;
		gssetting.edit().putBoolean("videovoice_updated", false).commit();
		gssetting.edit().putBoolean("preset_update", false).commit();
		gssetting.edit().putBoolean("induce_update", false).commit();
		gssetting.edit().putBoolean("control_update", false).commit();
		super.onDestroy();
	}

	/**
	 * Cancels the heartbeat timer whenever the screen stops; play() schedules it again when the
	 * next controlinfo broadcast arrives.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stop();
	}

	// 开始推送rtmp流
	@Override
	public void onPublishStart() {
		// Called once the RTMP publish has connected; without a recorder, for example after a
		// failed accept or a finished talk, it does nothing.
		if (audioCap == null) {
			return;
		}

		IotTalk session = new IotTalk();
		session.setType("voice");
		session.setCommand("session");
		session.setProtocol("rtmp");
		session.setUrl(url);
		IotDevice dev = new IotDevice();
		// A camera that supports talk is named as the target device; otherwise id and type 0 are
		// sent.
		if (scene.getCamera_talk() == 1) {
			dev.setId(scene.getMid());
			dev.setType(scene.getType());
		} else {
			dev.setId(0);
			dev.setType(0);
		}
		session.AddDevice(dev);
		Intent iotservice = new Intent(this, IotService.class);
		iotservice.setAction("cn.fennenia.iot.talk");
		iotservice.putExtra("jid", jid);
		iotservice.putExtra("talk", session);
		iotservice.putExtra("commandid", "talk_session");
		startService(iotservice);

		// Recording starts before the sender thread so its first read finds an active recorder.
		sendThread = new VoiceSendThread();
		audioCap.startRecording();
		sendThread.start();
	}

	/**
	 * Stops the send loop and waits for the thread to end, so the recorder is stopped and released
	 * before sendThread is cleared; the code is only logged.
	 */
	@Override
	public void onPublishStop(final int code) {
		Log.e(TAG, "code:" + code);
		if (audioCap != null) {
			talking = false;
			if (sendThread != null && sendThread.isAlive()) {
				try {
					sendThread.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		sendThread = null;
	}

	// 接收音频流进行播放
	@Override
	public int onAudioInit(int sampleRate, boolean is16Bit, boolean isStereo,
			int desiredFrames) {
		// Builds the playback track only once; later calls keep the first track until onAudioQuit
		// clears it. The buffer is four times the minimum, e.g. a 1280-byte minimum gives 5120
		// bytes. Returns -1 with no track if initialisation fails, else 0.
		int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO
				: AudioFormat.CHANNEL_OUT_MONO;
		// is16Bit is used as the sample width: true selects 16-bit PCM and false
		// 8-bit.
		int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT
				: AudioFormat.ENCODING_PCM_8BIT;
		if (mAudioTrack == null) {
			int miniBuffer = AudioTrack.getMinBufferSize(sampleRate,
					channelConfig, audioFormat) * 4;
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channelConfig, audioFormat, miniBuffer, AudioTrack.MODE_STREAM);
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "Failed during initialization of Audio Track");
				mAudioTrack = null;
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Short-sample buffers are ignored; only byte buffers reach the track.
	 */
	@Override
	public void onAudioWriteShortBuffer(short[] buffer) {}

	/**
	 * Writes in a loop because write may take only part of the buffer: a positive result advances
	 * the offset, 0 sleeps 1 ms and retries, and a negative code drops the rest; it expects
	 * onAudioInit to have built mAudioTrack.
	 */
	@Override
	public void onAudioWriteByteBuffer(byte[] buffer) {
		int offset = 0;
		while (offset < buffer.length) {
			int result = mAudioTrack.write(buffer, offset, buffer.length
					- offset);
			if (result > 0) {
				offset += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			} else {
				Log.w(TAG, "audio: error return from write(byte)");
				return;
			}
		}
	}

	/**
	 * Playback starts only if onAudioInit produced a track.
	 */
	@Override
	public void onAudioStart() {
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	/**
	 * Stop and quit both stop and release the track, so the next onAudioInit builds a new one.
	 */
	@Override
	public void onAudioStop() {
		onAudioQuit();
	}

	@Override
	public void onAudioQuit() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	// 获取摄像头信息
	private void getCameraInfo() {
		// The reply arrives as the getdeviceinfo broadcast; this runs at start-up and after every
		// mode change.
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.getdeviceinfo");
		iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		iotService.putExtra("type", scene.getType());
		iotService.putExtra("id", scene.getMid());
		iotService.putExtra("commandid", "getdeviceinfo");
		startService(iotService);
	}

	// 启动摄像头
	private void getinfo() {
		// The dialog is cancelable and is closed in play() or by any result broadcast; each call,
		// including from the replay button, requests a new stream URL on the video server built
		// from a fresh GUID.
		progress = CustomProgressDialog.createDialog(this);
		progress.setMessage(R.string.load_info);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.show();
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		iotService.putExtra("scene", scene);
		iotService.putExtra("url", "rtmp://" + this.video_server + "/gslive/"
				+ SystemManager.GUID());
		iotService.putExtra("state", "play");
		iotService.putExtra("ordername", "startCamera");
		startService(iotService);
	}

	/**
	 * Pan command of type ptz for the scene's camera; 0 stops movement, and the other codes come
	 * from the direction buttons and onScroll.
	 */
	private void sendCommand(int command) {
		String type = "ptz";
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", false);
		iotService.putExtra("command", command);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/**
	 * Zoom uses the same service action with type focal: 11 while zooming in, 12 while zooming
	 * out, 0 to stop.
	 */
	private void sendZoom(int zoom) {
		String type = "focal";
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("scene", scene);
		iotService.putExtra("type", type);
		iotService.putExtra("auto", false);
		iotService.putExtra("command", zoom);
		iotService.putExtra("ordername", "cameraControl");
		startService(iotService);
	}

	/**
	 * Carries either a mode change (empty x and y) or a point command (empty enable); every value
	 * is sent as a string.
	 */
	private void sendControlCommand(String mode, String method, String enable,
			String xvalue, String yvalue) {
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("jid", jid);
		iotService.putExtra("scene", scene);
		iotService.putExtra("method", method);
		iotService.putExtra("mode", mode);
		iotService.putExtra("enable", enable);
		iotService.putExtra("y_value", yvalue);
		iotService.putExtra("x_value", xvalue);
		iotService.putExtra("ordername", "playvideoInteligent");
		startService(iotService);
	}

	/**
	 * Only cancels the heartbeat timer; the player is suspended separately by release().
	 */
	private void stop() {
		if (rtmpStreamTimer != null) {
			rtmpStreamTimer.cancel();
			rtmpStreamTimer = null;
		}
	}

	// 播放从服务获取的控制信息
	private void play() {
	
		// Marker size read here for the edge adjustment in the tap handlers; it is 0 if the view
		// has not been laid out yet.
		location_img_h = img_anim.getHeight();
		location_img_w = img_anim.getWidth();
		// Capabilities come from the stored Scene row rather than the passed-in copy, so values
		// saved after this screen opened are used.
		Scene mscene = DataSupport.find(Scene.class, scene.getId());
		Message statemsg = new Message();
		// what 6 makes the surface background transparent so video frames show through.
		statemsg.what = 6;
		changtxthandler.sendMessage(statemsg);
		// 判断是否有声音反馈
		if (mscene.getCamera_sound() == 1 || mscene.getCamera_sound() == 2) {
			sound.setText(R.string.environment_sound);
		} else if (mscene.getCamera_sound() == 3) {
			sound.setText(R.string.tapes);
		} else {
			sound.setText(R.string.nosupport);
		}

		// 判断是否能够移动
		if (mscene.getCamera_ptz() == 1) {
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
		// 判断摄像头是否能缩放
		if (mscene.getCamera_focal() == 1) {
			shrink.setEnabled(true);
			amplify.setEnabled(true);
		} else {
			shrink.setVisibility(View.GONE);
			amplify.setVisibility(View.GONE);
		}
		// 判断是否录像
		if (mscene.getCamera_record() == 1) {
			record.setText(R.string.hasenable);
		} else {
			record.setText(R.string.unable);
		}
		// 判断是否音频反馈
		if (mscene.getCamera_sound() == 1 || mscene.getCamera_sound() == 2) {
			sound.setText(R.string.environment_sound);
		} else if (mscene.getCamera_sound() == 3) {
			sound.setText(R.string.tapes);
		} else {
			sound.setText(R.string.nosupport);
		}
		// 判断是否音频发送
		if (mscene.getCamera_talk() == 1) {
			speak_txt.setText(R.string.camera_talk);
		} else {
			speak_txt.setText(R.string.speak_device);
		}
		// 判断当前是跟踪,定点,离开中的哪个模式
		if ((mscene.getCamera_track() == -1 && mscene.getCamera_parkaction() == 0)
				|| (mscene.getCamera_track() == 0 && mscene.getCamera_parkaction() == 0)
				|| (mscene.getCamera_parkaction() == -1 && mscene
						.getCamera_track() == 0)
				|| (mscene.getCamera_parkaction() == 1 && mscene
						.getCamera_track() == 0)) {
			// Values: -1 mode unsupported, 0 off, 1 on. For the listed off or unsupported pairs
			// fix is pre-selected in blue.
			track.setTextColor(white);
			parkaction.setTextColor(white);
			fix.setTextColor(blue);
		}
		// These checks run after the fix block and override it: parkaction 1 selects parkaction,
		// then track 1 selects track, so track wins when both are on; an unsupported mode hides
		// its label, and both unsupported hide the whole row.
		if (mscene.getCamera_parkaction() == 1) {
			track.setTextColor(white);
			parkaction.setTextColor(blue);
			fix.setTextColor(white);
			tip_img_mode.setVisibility(View.VISIBLE);
		} else if (mscene.getCamera_parkaction() == -1) {
			parkaction.setVisibility(View.GONE);
		}
		if (mscene.getCamera_track() == 1) {
			track.setTextColor(blue);
			parkaction.setTextColor(white);
			fix.setTextColor(white);
			tip_img_mode.setVisibility(View.VISIBLE);
		} else if (mscene.getCamera_track() == -1) {
			track.setVisibility(View.GONE);
		}
		if (mscene.getCamera_talk() == 1) {
			speak_txt.setText(R.string.camera_talk);
		} else {
			speak_txt.setText(R.string.speak_device);
		}
		if (mscene.getCamera_parkaction() == -1
				&& mscene.getCamera_track() == -1) {
			mode.setVisibility(View.GONE);
		}
		if (progress != null) {
			progress.cancel();
			progress.dismiss();
			progress = null;
		}
		startDeviceHeartbeat(1);
		// A setDataSource failure returns before released is cleared, so gestures stay off and the
		// player is not opened.
		mPlayer = GSIOTLoader.getPlayerInstance();
		mPlayer.setAudioHandler(this);
		try {
			mPlayer.setDataSource(mscene.getCamera_url());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		released = false;
		openVideo();
		startVideo();
	}

	/**
	 * Binds the surface and prepares the player; a failed prepare sets released back to true and
	 * shows replay, which keeps startVideo from starting. mSurfaceHolder comes from surfaceCreated
	 * and is still null if the surface has not been created yet.
	 */
	private void openVideo() {
		try {
			mPlayer.setDisplay(mSurfaceHolder);
		} catch (IllegalStateException e) {
			Log.e(TAG,
					"mPlayer.setDisplay IllegalStateException Couldn't prepare player: "
							+ e.getMessage());
		} catch (IOException e) {
			Log.e(TAG,
					"mPlayer.setDisplay IOException Couldn't prepare player: "
							+ e.getMessage());
		}

		try {
			mPlayer.prepare();
		} catch (IllegalStateException e) {
			Log.e(TAG,
					"mPlayer.prepare() IllegalStateException Couldn't prepare player: "
							+ e.getMessage());
			released = true;
			replay.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			Log.e(TAG, "mPlayer.prepare() IOException Couldn't prepare player: "
					+ e.getMessage());
			released = true;
			replay.setVisibility(View.VISIBLE);
		}
	}

	private void startVideo() {
		if (!released) {
			mPlayer.start();
		}
	}

	/**
	 * Suspends the player only while it is running, then always marks it released.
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

	/**
	 * surfaceCreated stores the holder for openVideo; surfaceDestroyed suspends playback and shows
	 * replay, so the stream is restarted only when the user asks.
	 */
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			release();
			replay.setVisibility(View.VISIBLE);
		}
	};

	// 请求说话超时处理
	Runnable run = new Runnable() {
		public void run() {
			// Only a still-pending request (0) times out: it becomes -2, talking is cleared and
			// what 5 shows the broken-connection text in red.
			if (session_times >= 0) {
				session_times = -2;

				talking = false;
				Message statemsg = new Message();
				statemsg.what = 5;
				changtxthandler.sendMessage(statemsg);
			}
		}
	};
	/**
	 * Main-thread text updates keyed by what: 2 speaking text, 5 connection broken in red, 6
	 * transparent surface background.
	 */
	Handler changtxthandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				speak_txt.setText(R.string.speaking);
				break;
			case 5:
				speak_txt.setText(R.string.connection_break);
				speak_txt.setTextColor(getResources()
						.getColor(R.color.sensor_red));
				break;
			case 6:
				sfView.setBackgroundColor(getResources().getColor(
						R.color.transparent));
				break;
			default:
				break;
			}
		}
	};

	// 音频发送线程——通过rtmp推流的方式
	class VoiceSendThread extends Thread {
		/**
		 * Reads 1024-byte chunks (512 samples, 64 ms at 8000 Hz 16-bit mono) and pushes each
		 * non-empty one until talking is cleared, then stops the recorder and the publisher and
		 * releases the recorder on this thread.
		 */
		public void run() {
			int audioSize = 1024;
			byte audiodata[] = new byte[audioSize];
			while (talking) {
				int audiosize = audioCap.read(audiodata, 0, audioSize);
				if (audiosize > 0) {
					mPublish.pushData(0, audiodata);
				}
			}
			audioCap.stop();
			mPublish.stop();
			audioCap.release();
			audioCap = null;
		}
	}

	// 切换摄像头工作模式
	private void ChangeMode(int id) {
		
		// Track and parkaction send enable true and 1; fix turns off whichever mode the stored
		// Scene shows on, track first, and with neither on, mode and enable stay null. A
		// getdeviceinfo request follows so the labels are repainted from the device reply.
		Scene mscene = DataSupport.find(Scene.class, scene.getId());
		String mode = null, method = null, enable = null;
		IotCameraControl camera = new IotCameraControl();
		IotDevice dev = new IotDevice();
		camera.setProtocol("rtmp");
		if (id == R.id.track) {
			method = "motion";
			mode = "track";
			enable = "true";

		} else if (id == R.id.parkaction) {
			mode = "parkaction";
			enable = "1";

		} else if (id == R.id.fix) {
			if (mscene.getCamera_track() == 1) {
				method = "motion";
				mode = "track";
				enable = "false";
			} else if (mscene.getCamera_parkaction() == 1) {
				mode = "parkaction";
				enable = "0";

			}
		}
		dev.setDeviceControl(camera);
		dev.setId(scene.getMid());
		dev.setType(scene.getType());

		sendControlCommand(mode, method, enable, "", "");
		getCameraInfo();
	}

	// 记录当前验证时间
	@Override
	protected void onPause() {
		// If the time cannot be parsed, 0 is stored; every User row with this username is updated.
		long unixtime = 0;
		try {
			unixtime = GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("verifytime", unixtime);
		DataSupport.updateAll(User.class, values, "username=?", username);

		super.onPause();
	}

	/**
	 * Shown when the device rejects a talk request: OK sends forcequit and turns the switch off,
	 * which after a user touch also sends quit through onCheckedChanged; Cancel only closes the
	 * dialog.
	 */
	protected void busydialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title)
				.setMessage(getString(R.string.speak_linebusy))
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								IotTalk iottalk = new IotTalk();
								iottalk.setType("voice");
								iottalk.setCommand("forcequit");

								Intent iotservice = new Intent(
										PlayVideoActivity.this,
										IotService.class);
								iotservice.setAction("cn.fennenia.iot.talk");
								iotservice
										.putExtra(
												"jid",
												IotDeviceManager.getInstance()
														.getIotJid());
								iotservice.putExtra("talk", iottalk);
								iotservice.putExtra("commandid", "talk_quit");
								startService(iotservice);
								micr_switch.setChecked(false);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel
								dialog.cancel();
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	// 初始化页面小圆点
	private void initDots() {
		// Expects the dots layout to hold at least four ImageView children; a disabled dot is
		// drawn as the selected one.
		dots = new ImageView[4];

		// 循环取得小点图片
		ll_dots = (LinearLayout) findViewById(R.id.ll);
		ll_dots.setOnClickListener(this);
		for (int i = 0; i < 4; i++) {
			dots[i] = (ImageView) ll_dots.getChildAt(i);
			dots[i].setEnabled(true);// 都设为灰色
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
		}

		currentIndex = 0;
		dots[currentIndex].setEnabled(false);// 设置为白色，即选中状态
	}

	/**
	 * 设置当前选中的小圆点
	 */
	private void setCurDot(int positon) {
		// Ignores positions outside 0..3 and the page already selected, then swaps the enabled
		// states of the new and old dot.
		if (positon < 0 || positon > 3 || currentIndex == positon) {
			return;
		}
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Page 0 allows swiping away only once onUpdated has reported true; page 1 shows the add
	 * button unless nosup() was called.
	 */
	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
		if (position == 0) {
			if(!updated){
				// 禁止滑动
				vp.setNoScroll(true);
				vp_top.setVisibility(View.GONE);
			}else{
				vp.setNoScroll(false);
				vp_top.setVisibility(View.VISIBLE);
			}

			add.setVisibility(View.GONE);
			vp_title.setText(R.string.menu8);
		} else if (position == 1) {
			if(!nosup_preset){
				add.setVisibility(View.VISIBLE);
			}
			vp_title.setText(R.string.preset);
		} else if (position == 2) {
			add.setVisibility(View.GONE);
			vp_title.setText(R.string.video_sense);
		} else if (position == 3) {
			add.setVisibility(View.GONE);
			vp_title.setText(R.string.video_control);
		}
	}

	/**
	 * Preset listener callback: opens the rename panel filled with the current name and enters
	 * preset mode; rename_sure or the close icon leaves it.
	 */
	@Override
	public void rename(String name) {
		preset = true;
		rename_name.setText(name);
		exit.setVisibility(View.VISIBLE);
		rename.setVisibility(View.VISIBLE);
		// 把整个右边菜单栏隐藏
		right_menu.setVisibility(View.GONE);
	}

	/**
	 * Stores the Handler that onClick posts preset commands to.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Stores the Handler that receives what 7 and what 8.
	 */
	public void setBackHandler(Handler handler) {
		vvHandler = handler;
	}

	/**
	 * Enters the reset step; preset_action is remembered so a tap after closing the left menu
	 * brings ll_reset back.
	 */
	@Override
	public void reset() {
		preset_action="reset_preset";
		preset = true;
		bottom.setVisibility(View.VISIBLE);
		exit.setVisibility(View.VISIBLE);
		ll_reset.setVisibility(View.VISIBLE);
		right_menu.setVisibility(View.GONE);
	}

	/**
	 * Hides the add button and keeps onPageSelected from showing it again.
	 */
	@Override
	public void nosup() {
		add.setVisibility(View.GONE);
		nosup_preset=true;
	}

	// 切换监听
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Ignored until the user has touched the switch. On: sends request, marks it pending (0)
		// and arms the 15-second timeout. Off: cancels the timeout, ends the send loop, marks -3
		// and sends quit with the current url.
		if (touch_talk) {
			if (isChecked) {
				switch_state = true;
				tip_img_micr.setVisibility(View.VISIBLE);
				IotTalk talk = new IotTalk();
				talk.setType("voice");
				talk.setCommand("request");

				Intent iotservice = new Intent(PlayVideoActivity.this,
						IotService.class);
				iotservice.setAction("cn.fennenia.iot.talk");
				iotservice.putExtra("jid", jid);
				iotservice.putExtra("talk", talk);
				iotservice.putExtra("commandid", "talk_request");
				startService(iotservice);
				session_times = 0;
				handler.postDelayed(run, 15000);
			} else {
				switch_state = false;
				handler.removeCallbacks(run);
				tip_img_micr.setVisibility(View.GONE);
				talking = false;
				session_times = -3;

				speak_txt.setText(R.string.video_device);
				speak_txt.setTextColor(getResources().getColor(
						R.color.video_menu_text));
				IotTalk talk = new IotTalk();
				talk.setType("voice");
				talk.setCommand("quit");
				talk.setUrl(url);
				talk.setProtocol("rtmp");

				Intent iotservice = new Intent(PlayVideoActivity.this,
						IotService.class);
				iotservice.setAction("cn.fennenia.iot.talk");
				iotservice.putExtra("jid", jid);
				iotservice.putExtra("talk", talk);
				iotservice.putExtra("commandid", "talk_quit");
				startService(iotservice);

			}
		}
	}

	/**
	 * Leaves the reset step and brings the right menu back.
	 */
	@Override
	public void resetresult() {
		bottom.setVisibility(View.GONE);
		exit.setVisibility(View.GONE);
		ll_reset.setVisibility(View.GONE);
		right_menu.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns false so the switch still handles the touch and toggles after touch_talk is set;
	 * touch_talk is not reset afterwards.
	 */
	private View.OnTouchListener ontouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (v.getId()) {
				case R.id.micr_switch:
					touch_talk = true;
					break;
				default:
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Two-finger events go only to the scale detector and one-finger events to the gesture
	 * detector; when the gesture detector does not consume a finger-up that ends a drag, a stop
	 * (0) is sent and the tip hidden. Events with three or more pointers reach neither detector
	 * but are still reported as handled.
	 */
	private View.OnTouchListener suftouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean flag = true;
			if (event.getPointerCount() == 2) {
				flag = mScaleGestureDetector.onTouchEvent(event);
			} else if (event.getPointerCount() == 1) {
				boolean isup = false;
				if (event.getAction() == MotionEvent.ACTION_UP){
					isup = true;
				}
				if (!detector.onTouchEvent(event)) {
					// 松开操作
					if (isup&&isScroll) {
						sendCommand(0);
						gesture_tip.setVisibility(View.GONE);
						isScroll=false;
					}
				}
			}

			return flag;
		}

	};

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Both animations share this listener: the end of the 300 ms fade hides the marker, while the
	 * end of the 500 ms shrink starts the fade.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.getDuration() == 300) {
			img_anim.clearAnimation();
			rl_anim.clearAnimation();
			rl_anim.setVisibility(View.GONE);
		} else {
			img_alpha.setAnimation(alphaAnimation);
			alphaAnimation.startNow();
			alphaAnimation.setAnimationListener(this);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * While listening, volume keys are swallowed by returning true. Back stops listening, posts
	 * what 7 and finishes before the default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		if (islisten
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			flag = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				stopListen();
				if (vvHandler != null) {
					Message msgback = new Message();
					msgback.what = 7;
					vvHandler.sendMessage(msgback);
				}
				finish();
			}
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onListen(boolean isListen) {
		islisten = isListen;
	}

	/**
	 * Unmutes the music stream and posts what 8 to vvHandler.
	 */
	private void stopListen() {
		if (vvHandler != null) {
			Message msgreload = new Message();
			msgreload.what = 8;
			vvHandler.sendMessage(msgreload);
		}
		audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
		islisten = false;
	}

	/**
	 * Enables swiping and shows vp_top once updated; otherwise swiping is turned off.
	 */
	@Override
	public void onUpdated(boolean isupdate) {
		updated=isupdate;
		if(updated){
			vp.setNoScroll(false);
			vp_top.setVisibility(View.VISIBLE);
		}else{
			vp.setNoScroll(true);
		}
		
	}

	/**
	 * Ignored while the player is not running. A factor below 1 sends zoom-out 12 and above 1
	 * zoom-in 11, on every scale event; returning false leaves the detector measuring later
	 * factors against the earlier span.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (!released) {
			isonScale = true;
			gesture_tip.setVisibility(View.VISIBLE);
			float scaleFactor = detector.getScaleFactor();
			int command = 0;
			if (scaleFactor < 1) {
				if (command != 12) {
					sendZoom(12);
					gesture_tip.setText("正在缩小");
				}
			} else if (scaleFactor > 1) {
				if (command != 11) {
					sendZoom(11);
					gesture_tip.setText("正在放大");
				}
			}
		
		}
		return false;
	}

	/**
	 * Returning true lets the detector deliver the onScale events.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	/**
	 * Ends any zoom started during the pinch and hides the tip.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// 停止放大缩小
		sendZoom(0);
		gesture_tip.setVisibility(View.GONE);
	}

	/**
	 * Returning true at every finger-down is what makes the gesture detector report the later
	 * scroll and tap events.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		isonScale=false;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Distances are the previous minus the current position, so a positive distanceX means the
	 * finger moved left and a positive distanceY means it moved up; a pan code is sent on every
	 * scroll step.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// 转动云台
		if (!released) {
			isScroll=true;
			gesture_tip.setVisibility(View.VISIBLE);
			// 滑动距离过小时忽略
			float d = distanceX * distanceX + distanceY * distanceY;
			// Steps of 3 pixels or less are ignored: distances 2 and 2 give √8 ≈ 2.83.
			d = (float) Math.sqrt(d);
			if (d <= 3) {
				return false;
			}
			float T;
			// With ptz_ang 1, T = 1 - √(6 - 4√2) ≈ 0.4142, the tangent of 22.5°, giving eight 45°
			// sectors with diagonals; with T = 1 the tests become |x| <= |y| and |x| >= |y|, so
			// only up, down, left and right are sent.
			if (scene.getPtz_ang() == 1) {
				T = (float) (1 - Math.sqrt(6 - 4 * Math.sqrt(2)));
			} else {
				T = 1;
			}
			int command = 0;
			// Example with T ≈ 0.4142, distanceX 10 and distanceY 3: 10 <= 1.24 fails, 10 >= 7.24
			// holds, so left (6) is sent since distanceX is positive.
			if (Math.abs(distanceX) <= Math.abs(distanceY) * T) {
				if (distanceY > 0) {
					if (command != 1) {
						command = 1;
						sendCommand(command);
						gesture_tip.setText("正在往上");
					}
				} else {
					if (command != 2) {
						command = 2;
						sendCommand(command);
						gesture_tip.setText("正在往下");
					}
				}
			} else if (Math.abs(distanceX) >= Math.abs(distanceY) / T) {
				if (distanceX > 0) {
					if (command != 6) {
						command = 6;
						sendCommand(command);
						gesture_tip.setText("正在往左");
					}
				} else {
					if (command != 3) {
						command = 3;
						sendCommand(command);
						gesture_tip.setText("正在往右");
					}
				}
			} else {
				// Diagonal codes follow the signs: 7 up-left, 8 down-left, 4 up-right, 5
				// down-right.
				if (distanceX > 0 && distanceY > 0) {
					if (command != 7) {
						command = 7;
						sendCommand(command);
						gesture_tip.setText("正在往左上");
					}
				} else if (distanceX > 0 && distanceY < 0) {
					if (command != 8) {
						command = 8;
						sendCommand(command);
						gesture_tip.setText("正在往左下");
					}
				} else if (distanceX < 0 && distanceY > 0) {
					if (command != 4) {
						command = 4;
						sendCommand(command);
						gesture_tip.setText("正在往右上");
					}
				} else if (distanceX < 0 && distanceY < 0) {
					if (command != 5) {
						command = 5;
						sendCommand(command);
						gesture_tip.setText("正在往右下");
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Fires only after the double-tap window has passed, and is ignored right after a pinch. In
	 * preset mode it closes the left menu and restores the current step's controls; otherwise it
	 * toggles the overlays 500 ms later and stops listening.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(!isonScale){
			if (preset) {
				if (left_menu.getVisibility() == View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(
							PlayVideoActivity.this, R.anim.outfromright);
					left_menu.setAnimation(animation);
					animation.setAnimationListener(menulistener);
					if ("add_preset".equals(preset_action)) {
						exit.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);
						add_next.setVisibility(View.VISIBLE);
					} else if ("reset_preset".equals(preset_action)) {
						exit.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);
						ll_reset.setVisibility(View.VISIBLE);
					}
				}
			} else {
				handler.postDelayed(runnable, 500);
				stopListen();
			}
		}
		
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// 双击画面：按点击位置控制摄像头
		if (!released) {
			// Same point command as the surface press handler in onTouch, but gated on the player
			// running instead of on preset mode; it also cancels any pending overlay toggle.
			float X = e.getX(), Y = e.getY();
			Scene mscene = DataSupport.find(Scene.class,
					scene.getId());
			String method = null, mode = null;
			handler.removeCallbacks(runnable);
			sf_w = sfView.getWidth();
			sf_h = sfView.getHeight();
			int fx = (int) (10000*X/sf_w);
			int fy = (int) (10000*Y/sf_h);
			
			if (mscene.getCamera_track() == 1) {
				method = "manual";
				mode = "track";
			} else if (mscene.getCamera_ptzsel() == 1) {
				mode = "ptzsel";
			}
			if (mscene.getCamera_ptzsel() == 1
					|| mscene.getCamera_track() == 1) {
				int h = rl_anim.getHeight(), w = rl_anim
						.getWidth();
				LayoutParams Params = (LayoutParams) rl_anim
						.getLayoutParams();

				if ((appInfo.getLan_phoneh() - Y < location_img_h)
						&& (appInfo.getLan_phonew() - X >= location_img_w)) {
					Params.setMargins((int) X- w / 2, (int) Y- h / 2, 0,
							appInfo.getLan_phoneh()
							- (int) Y
							- location_img_h);
				} else if ((appInfo.getLan_phonew() - X < location_img_w)
						&& (appInfo.getLan_phoneh()
								- Y >= location_img_h)) {
					Params.setMargins((int) X- w / 2, (int) Y
							- h / 2, appInfo.getLan_phonew()
							- (int) X - location_img_w, 0);
				} else if ((appInfo.getLan_phoneh() - Y < location_img_h)
						&& (appInfo.getLan_phonew() - X < location_img_w)) {
					Params.setMargins((int) X- w / 2,(int) Y- h / 2,appInfo.getLan_phonew()
							- (int) X - location_img_w,appInfo.getLan_phoneh()
									- (int) Y - location_img_h);
				} else {
					Params.setMargins((int) X- w / 2, (int) Y- h / 2, 0, 0);
				}
				rl_anim.setLayoutParams(Params);
				rl_anim.setVisibility(View.VISIBLE);
				img_anim.setAnimation(animation);
				animation.setAnimationListener(this);
				animation.startNow();
				sendControlCommand(mode, method, "",
						fx+"", fy+"");
			}			
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Marks the player released on every resume, so gestures stay off until a later play()
	 * succeeds.
	 */
	@Override
	protected void onResume() {
		released = true;
		super.onResume();
	}
}
