/*
 * Drives the security home screen: it shows an overall safety state and three flip cards for
 * board, mobile and event status, and links to video, sensor, voice and playback screens. Commands
 * go to IotService as intents, and replies come back as local broadcasts that onMessage routes
 * into loadcontent, the device table or the signed-in-elsewhere dialog. A ring view spins without
 * stopping through rotate and its end listener, faster while a state request is pending. Resume
 * checks the stored verification time for the gesture lock and starts a background poll for new
 * messages, which reports back through a static handler sharing the static jid, username and
 * preferences fields.
 */
package cn.fennenia.iot.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.MsgMark;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.CRotateAnimation;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.MessageParser;
import cn.fennenia.iot.system.UpdateManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.CustomToastUtil;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotState;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 
 * @ClassName: SecurityActivity
 * @Description: 安防系统首页
 */
public class SecurityActivity extends SlidingFragmentActivity implements
		View.OnClickListener, IBroadcastHandler, CustomDialog.LeaveDialogListener, WebListener {
	private RelativeLayout rl_anim, rl_video, rl_sensor, rl_voice, rl_playback,
			rl_top;
	/**
	 * activeview, mobileview and eventsview are the faces of the three flip cards; the
	 * interpolated-time listeners swap their text between a label and the current status.
	 */
	private TextView security, setting, txt_state,activeview,mobileview,eventsview;
	private ImageView img_state, img_round,imgactive,imgmobile,imgsecurity;
	private LinearLayout menu,ll_active,ll_mobile,ll_security,ll_center;
	private IotDeviceManager iot;
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	/**
	 * Static so the static getMessageThread and msghandler can read them; onCreate and onResume
	 * reload both from the stored AppInfo row.
	 */
	private static String jid, username;
	/**
	 * One flag per card: true while the card shows its label side, false while it shows status;
	 * each is toggled only by its interpolated-time listener.
	 */
	private boolean avtiveFlip=false,mobileFlip=false,securityFlip=false;
	/**
	 * One-shot guards, one per card (enableRefresh for the active card), set before a flip starts
	 * and cleared once the listener has swapped the content, so the swap runs once per animation
	 * even though interpolatedTime is reported on every frame.
	 */
	private boolean mRefresh=false,sRefresh=false,enableRefresh;
	private boolean hasGesture;
	private RotateAnimation animation;
	private LinearInterpolator lir;
	/**
	 * Static because msghandler, a static field, writes to it; assigned in onCreate, so msghandler
	 * must not run before that.
	 */
	private static SharedPreferences gsSetting;
	/**
	 * Sent as the "type" extra with every state request.
	 */
	private String type = "get";
	private SlidingMenu sm = null;
	/**
	 * Last overall state chosen by loadcontent, one of green, red or yellow; setflipbg reads it to
	 * colour a card's label side.
	 */
	private String state_tag = "green";
	/**
	 * Ring spin state for rotate(): degress is the start angle of the next segment, to is the
	 * degrees per 250 ms segment (27 while a state request is pending, 9 otherwise), and chazhi is
	 * a one-shot correction applied at the next segment start.
	 */
	private float degress = 0, to = 27, chazhi = 0;
	/**
	 * Time of the last back press that showed the exit hint, used by exit() for the double-press
	 * check.
	 */
	private long exitTime = 0;
	/**
	 * Latest state from a state broadcast; null until the first one arrives, and in that case the
	 * cards show nocontent.
	 */
	private IotState State;
	/**
	 * Loaded from preferences in onResume: toCheckMessage decides whether the message poll runs,
	 * and hasReadMsg whether the toast is suppressed.
	 */
	private boolean toCheckMessage = true,hasReadMsg = false;
	/**
	 * Created as a static field, so it is bound to the looper of the thread that initializes the
	 * class; getMessageThread posts what 1 here so the preference writes, database update and
	 * toast happen on that thread instead of the network thread.
	 */
	static Handler msghandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Clearing checkMessageInRange stops further polls on later resumes, and
					// clearing hasRead makes onResume show the toast again each time.
					gsSetting.edit().putBoolean("checkMessageInRange", false).commit();
					gsSetting.edit().putBoolean("hasRead", false).commit();
					ContentValues values = new ContentValues();
					values.put("lastmsgjid", jid);
					// Updates the AppInfo row with id 1, recording the jid the new message was
					// found for.
					DataSupport.update(AppInfo.class, values, 1);
					mToastUtil.popToast("");
					break;
			}
		}
	};
	private static CustomToastUtil mToastUtil;
	private AppInfo appInfo;
	private WebService wservice;

	Handler mhandler = new Handler();
	/**
	 * Run once, 1000 ms after onCreate, to start the update check.
	 */
	Runnable mrunnable = new Runnable() {
		public void run() {
			UpdateManager updateManager = new UpdateManager(
					SecurityActivity.this);
			updateManager.checkupdate();
		}
	};
	
	/*	分组展开、展关闭监听器	*/
	private View.OnClickListener Clistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CRotateAnimation rotateAnim;
			// Each branch works the same way for its card: if the card shows its label, flip back
			// at once and cancel the pending automatic flip-back; otherwise flip to the label and
			// attach a listener that schedules the flip-back 1500 ms after the animation ends.
			if(v.getId() == R.id.ll_active){
				// Arms the one-shot swap in activept for this animation.
				enableRefresh = true;
				// The rotation pivot is the card centre; for example, a 300 by 120 card pivots at
				// (150, 60).
				final float cX = ll_active.getWidth() / 2.0f;
				final float cY = ll_active.getHeight() / 2.0f;
				if(avtiveFlip){
					rotateAnim = new CRotateAnimation(cX, cY, false);
					if(animahandler!=null){
						animahandler.removeCallbacks(activerunnable);
					}
				}else{
					rotateAnim = new CRotateAnimation(cX, cY, true);
					rotateAnim.setAnimationListener(activelistener);
				}
				ll_active.startAnimation(rotateAnim);
				// The listener swaps the content past the halfway point, when the card is edge-on,
				// so the text change is hidden by the rotation.
				rotateAnim.setInterpolatedTimeListener(activept);
			}else if(v.getId() == R.id.ll_mobile){
				mRefresh = true;
				final float cX = ll_mobile.getWidth() / 2.0f;
				final float cY = ll_mobile.getHeight() / 2.0f;
				if(mobileFlip){
					rotateAnim = new CRotateAnimation(cX, cY, false);
					if(animahandler!=null){
						animahandler.removeCallbacks(mobilerunnable);
					}
				}else{
					rotateAnim = new CRotateAnimation(cX, cY, true);
					rotateAnim.setAnimationListener(mobilelistener);
				}
				ll_mobile.startAnimation(rotateAnim);
				rotateAnim.setInterpolatedTimeListener(mobilept);
			}else if(v.getId() == R.id.ll_security){
				sRefresh = true;
				final float cX = ll_security.getWidth() / 2.0f;
				final float cY = ll_security.getHeight() / 2.0f;
				if(securityFlip){
					rotateAnim = new CRotateAnimation(cX, cY, false);
					if(animahandler!=null){
						animahandler.removeCallbacks(securityrunnable);
					}
				}else{
					rotateAnim = new CRotateAnimation(cX, cY, true);
					rotateAnim.setAnimationListener(securitylistener);
				}
				ll_security.startAnimation(rotateAnim);
				rotateAnim.setInterpolatedTimeListener(eventspt);
			}
		}
	};
	private CRotateAnimation.InterpolatedTimeListener activept = new CRotateAnimation.InterpolatedTimeListener() {
		
		@Override
		public void interpolatedTime(float interpolatedTime) {
			// Past the midpoint the swap runs once, guarded by enableRefresh; avtiveFlip tells
			// which side is being revealed.
			if(enableRefresh&&interpolatedTime>.5f){
				if(avtiveFlip){
					if(State != null){
						// A board value of 1 shows normal and any other value shows abnormal.
						if(State.board() == 1){
							activeview.setText(R.string.normal);
						}else{
							activeview.setText(R.string.abnormal);
						}
					}else{
						activeview.setText(R.string.nocontent);
					}
					activeview.setBackground(null);
					imgactive.setVisibility(View.VISIBLE);
					avtiveFlip=false;
				}else{
					imgactive.setVisibility(View.GONE);
					activeview.setText(R.string.active_communication);
					// The label side takes the colour of the current overall state through
					// setflipbg.
					setflipbg(activeview);
					avtiveFlip=true;
				}
				enableRefresh = false;
			}
		}
	};
	private CRotateAnimation.InterpolatedTimeListener mobilept = new CRotateAnimation.InterpolatedTimeListener() {
		
		@Override
		public void interpolatedTime(float interpolatedTime) {
			if(mRefresh&&interpolatedTime>.5f){
				if(mobileFlip){
					if(State != null){
						// A mobile value of 1 shows normal, -1 shows not installed, and any other
						// value shows abnormal.
						if(State.mobile() == 1){
							mobileview.setText(R.string.normal);
						}else if(State.mobile() == -1){
							mobileview.setText(R.string.not_install);
						}else{
							mobileview.setText(R.string.abnormal);
						}
					}else{
						mobileview.setText(R.string.nocontent);
					}
					mobileview.setBackground(null);
					imgmobile.setVisibility(View.VISIBLE);
					mobileFlip=false;
				}else{
					imgmobile.setVisibility(View.GONE);
					mobileview.setText(R.string.mobile_communication);
					setflipbg(mobileview);
					mobileFlip=true;
				}
				mRefresh = false;
			}
		}
	};
	private CRotateAnimation.InterpolatedTimeListener eventspt = new CRotateAnimation.InterpolatedTimeListener() {
		
		@Override
		public void interpolatedTime(float interpolatedTime) {
			if(sRefresh&&interpolatedTime>.5f){
				if(securityFlip){
					if(State != null){
						// An events value of 1 shows enabled; any other value shows disabled.
						if(State.events() == 1){
							eventsview.setText(R.string.enable);
						}else{
							eventsview.setText(R.string.disable);
						}
					}else{
						eventsview.setText(R.string.nocontent);
					}
					eventsview.setBackground(null);
					imgsecurity.setVisibility(View.VISIBLE);
					securityFlip=false;
				}else{
					imgsecurity.setVisibility(View.GONE);
					eventsview.setText(R.string.security_state);
					setflipbg(eventsview);
					securityFlip=true;
				}
				sRefresh = false;
			}
		}
	};
	
	/*	动画监听*/
	Animation.AnimationListener upganlistener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Advances the start angle by the current step and starts the next segment, so the
			// ring spins for as long as the activity runs; the step read here may have changed
			// during the segment, which chazhi corrects in rotate().
			degress += to;
			rotate();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	Animation.AnimationListener activelistener = new Animation.AnimationListener(){
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Schedules activerunnable to flip the card back to status after 1500 ms; a click in
			// between cancels it.
			animahandler.postDelayed(activerunnable, 1500);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
	
	Animation.AnimationListener mobilelistener = new Animation.AnimationListener(){
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			animahandler.postDelayed(mobilerunnable, 1500);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
	
	Animation.AnimationListener securitylistener = new Animation.AnimationListener(){
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			animahandler.postDelayed(securityrunnable, 1500);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
	
	Handler animahandler = new Handler();
	/**
	 * Flips the active card back automatically; avtiveFlip is still true here, so activept
	 * restores the status side.
	 */
	Runnable activerunnable = new Runnable(){
		public void run() {
			final float cX = ll_active.getWidth() / 2.0f;
			final float cY = ll_active.getHeight() / 2.0f;
			enableRefresh = true;
			CRotateAnimation rotateAnim = new CRotateAnimation(cX, cY, false);
			rotateAnim.setInterpolatedTimeListener(activept);
			ll_active.startAnimation(rotateAnim);
		}
	};
	
	/**
	 * Same as activerunnable, for the mobile card and mobilept.
	 */
	Runnable mobilerunnable = new Runnable(){
		public void run() {
			final float cX = ll_mobile.getWidth() / 2.0f;
			final float cY = ll_mobile.getHeight() / 2.0f;
			mRefresh = true;
			CRotateAnimation rotateAnim = new CRotateAnimation(cX, cY, false);
			rotateAnim.setInterpolatedTimeListener(mobilept);
			ll_mobile.startAnimation(rotateAnim);
		}
	};
	
	/**
	 * Same as activerunnable, for the security card and eventspt.
	 */
	Runnable securityrunnable = new Runnable(){
		public void run() {
			final float cX = ll_security.getWidth() / 2.0f;
			final float cY = ll_security.getHeight() / 2.0f;
			sRefresh = true;
			CRotateAnimation rotateAnim = new CRotateAnimation(cX, cY, false);
			rotateAnim.setInterpolatedTimeListener(eventspt);
			ll_security.startAnimation(rotateAnim);
		}
	};
	
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题
		setContentView(R.layout.layout_securityindex);
		// Assigned before anything that reads the static gsSetting, including msghandler.
		gsSetting =  getSharedPreferences("gsiot_setting", MODE_PRIVATE);
		// safetoexit becomes true only when the user confirms the sign-out dialog;
		// checkMessageInRange set true lets the first onResume run the message poll.
		gsSetting.edit().putBoolean("safetoexit", false).commit();
		gsSetting.edit().putBoolean("checkMessageInRange", true).commit();
		initSlidingMenu(savedInstanceState);
		hasGesture = getIntent().getBooleanExtra("hasGesture", false);
		wservice = new WebService();
		wservice.setweb(this);
		initViews();
		// Assumes a stored AppInfo row exists, since its getters are called without a null check;
		// onResume and getJidList read it as well.
		appInfo = DataSupport.findFirst(AppInfo.class);
		username = appInfo.getUsername();
		jid = appInfo.getJid();
		GSUtil.getVideoServer();
		GSUtil.getTalkServer();
		// 更新验证时间
		ContentValues values = new ContentValues();
		// Writes 1 into verifytime for this user; onResume measures the time since verification
		// against this column, and updateVT overwrites it with the current time in onDestroy.
		values.put("verifytime", 1);
		DataSupport.updateAll(User.class, values, "username=?", username);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		// Each action added here has a branch in onMessage, except connection, which has none
		// there.
		filter.addAction("cn.fennenia.iot.state");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.change");
		filter.addAction("cn.fennenia.iot.getdevices");
		filter.addAction("cn.fennenia.iot.connection");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);// 注册接收广播监听
		iot = IotDeviceManager.getInstance();
		lir = new LinearInterpolator();
		// Starts the endless ring spin; lir must be set first because rotate() uses it.
		rotate();
		ActivitysManager.addActivity(this);
		GSVoiceRecgnizer.setTalkWords();
		mhandler.postDelayed(mrunnable, 1000);//启动检查更新线程
		Intent intent = new Intent(SecurityActivity.this, IotService.class);
		intent.setAction("cn.fennenia.iot.change");
		intent.putExtra("ordername", "security_equipmentChange");
		startService(intent);
		// Starts a chain of web requests: the GetFromList reply in OnWebJids triggers the
		// Blacklist request.
		getJidList(appInfo.getUsername(), "GetFromList");
		// Built last; onResume, onPause and msghandler use this static instance.
		mToastUtil = CustomToastUtil.buildInstance(this);
	}

	private void initViews() {
		rl_anim = (RelativeLayout) findViewById(R.id.circle);
		rl_video = (RelativeLayout) findViewById(R.id.index_video);
		rl_sensor = (RelativeLayout) findViewById(R.id.index_sensor);
		rl_voice = (RelativeLayout) findViewById(R.id.index_voice);
		rl_playback = (RelativeLayout) findViewById(R.id.index_playback);
		rl_top = (RelativeLayout) findViewById(R.id.top_rl);
		security = (TextView) findViewById(R.id.security);
		setting = (TextView) findViewById(R.id.setting);
		img_state = (ImageView) findViewById(R.id.img_state);
		img_round = (ImageView) findViewById(R.id.animate_round);
		txt_state = (TextView) findViewById(R.id.txt_state);
		menu = (LinearLayout) findViewById(R.id.menu);
		activeview = (TextView) findViewById(R.id.menu_active);
		mobileview = (TextView) findViewById(R.id.menu_mobile);
		eventsview = (TextView) findViewById(R.id.menu_security);
		ll_active = (LinearLayout) findViewById(R.id.ll_active);
		ll_mobile = (LinearLayout) findViewById(R.id.ll_mobile);
		ll_security = (LinearLayout) findViewById(R.id.ll_security);
		imgactive = (ImageView) findViewById(R.id.img_active);
		imgmobile = (ImageView) findViewById(R.id.img_mobile);
		imgsecurity = (ImageView) findViewById(R.id.img_security);
		ll_center = (LinearLayout) findViewById(R.id.center);
		rl_video.setOnClickListener(this);
		rl_sensor.setOnClickListener(this);
		rl_voice.setOnClickListener(this);
		rl_playback.setOnClickListener(this);
		security.setOnClickListener(this);
		setting.setOnClickListener(this);
		img_state.setOnClickListener(this);
		ll_center.setOnClickListener(this);
		ll_active.setOnClickListener(Clistener);
		ll_mobile.setOnClickListener(Clistener);
		ll_security.setOnClickListener(Clistener);
	}

	private void initSlidingMenu(Bundle savedInstanceState) {
		sm = getSlidingMenu();
		// LEFT_RIGHT gives a left menu holding LeftMenuActivity and a right secondary menu holding
		// RightMenuActivity; the security and setting buttons open them.
		sm.setMode(SlidingMenu.LEFT_RIGHT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setAboveOffsetRes(R.dimen.slidingmenu_offset);
		sm.setBehindScrollScale(0.2f);
		sm.setBackgroundResource(R.drawable.trigger_switch_topimg_bg);
		sm.setFadeEnabled(true);
		sm.setFadeDegree(0.4f);
		// Menu width is the screen width divided by 1.35; for example, 1080 px gives 800.
		sm.setBehindWidth((int) (getWindowManager().getDefaultDisplay()
				.getWidth() / 1.35));
		setBehindContentView(R.layout.left_menu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftMenuActivity()).commit();
		sm.setSecondaryMenu(R.layout.right_menu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame2, new RightMenuActivity()).commit();
		sm.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the menu from 0.8 when closed to 1.0 when open, around its left edge at
				// mid-height; at half open the scale is 0.9.
				float scale = (float) (percentOpen * 0.2 + 0.8);
				canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
			}
		});
		sm.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Width is kept at 1 while height shrinks from 1 to 0.8 as the menu opens, around
				// the canvas centre.
				float scale_x = 1 - 0 * percentOpen;
				float scale_y = (float) (1 - percentOpen * 0.2);
				canvas.scale(scale_x, scale_y, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});
		// Toggles the menu once as the screen opens.
		sm.toggle();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// OK button of the CustomDialog shown for the sso broadcast; this activity is passed to
		// that dialog as its listener.
		case R.id.btn_ok:
			// Marks the exit as intended before returning to the login screen.
			gsSetting.edit().putBoolean("safetoexit", true).commit();
			// Login info is moved only when the dialog carries the signed-in-elsewhere message.
			if(customdialog.getMessage() == R.string.loggedinother){
				GSUtil.moveLoginInfo(appInfo.getUsername());
			}
			intent = new Intent();
			intent.setClass(this,LoginActivity.class);
			startActivity(intent);
			customdialog.dismiss();
			finish();
			break;
		case R.id.setting:
			sm.showSecondaryMenu();
			break;
		case R.id.security:
			toggle();
			break;
		case R.id.img_state:
		case R.id.center:
			// Both triggers stay disabled until a state broadcast, or a -5 failure result for the
			// same request, re-enables them one second later.
			img_state.setEnabled(false);
			ll_center.setEnabled(false);
			// Speeds the ring up from 9 to 27 degrees per segment; chazhi -18 offsets the larger
			// step added at the end of the running segment, so a segment from 81 to 90 ends with
			// degress 81+27=108, corrected to 90, and the next segment runs from 90 to 117 without
			// a jump.
			chazhi = -18;
			to = 27;
			img_round.setVisibility(View.VISIBLE);
			Intent intent1 = new Intent(SecurityActivity.this, IotService.class);
			intent1.setAction("cn.fennenia.iot.state");
			intent1.putExtra("type", type);
			intent1.putExtra("ordername", "security_getstate");
			// Requests both the current state and an equipment-change check.
			startService(intent1);
			Intent intent3 = new Intent(this, IotService.class);
			intent3.setAction("cn.fennenia.iot.change");
			intent3.putExtra("ordername", "security_equipmentChange");
			startService(intent3);
			break;
		case R.id.index_video:
			intent = new Intent(this, VideosActivity.class);
			startActivity(intent);
			break;
		case R.id.index_sensor:
			intent = new Intent(this, SensorsActivity.class);
			startActivity(intent);
			break;
		case R.id.index_voice:
			intent = new Intent(this, NewVoiceCommandActivity.class);
			startActivity(intent);
			break;
		case R.id.index_playback:
			intent = new Intent(this, VideoPlayBackActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if(action != null){
			if(action.equals("cn.fennenia.iot.state")){
				// Kept in State so the flip cards can show it later.
				State = (IotState) intent.getParcelableExtra("state");
				loadcontent(State);
				// state
                new Handler().postDelayed(new Runnable(){
                    public void run() {
            			img_state.setEnabled(true);
            			ll_center.setEnabled(true);
            			// Slows the ring back down; chazhi +18 offsets the smaller step, so a
            			// segment from 81 to 108 ends with degress 81+9=90, corrected to 108, and
            			// the next segment runs from 108 to 117.
            			chazhi = +18;
            			to = 9;
            			img_round.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
			}else if(action.equals("cn.fennenia.iot.result")){
				IotResult message = (IotResult) intent.getParcelableExtra("result");
				if(message.message().equals("succeed")){
					
				}else if(message.message().equals("fail")){
					String msgid = intent.getStringExtra("msgid");
					// Only failures of requests whose id starts with security are handled; a
					// failed state request shows no_permission on all three cards, and only code
					// -5 re-enables the buttons and slows the ring.
					if(msgid!=null&&msgid.startsWith("security")){
						if(msgid.equals("security_getstate")){		
							if(message.code() == -5){
								new Handler().postDelayed(new Runnable(){
				                    public void run() {
				            			img_state.setEnabled(true);
				            			ll_center.setEnabled(true);
				            			chazhi = +18;
				            			to = 9;
				            			img_round.setVisibility(View.INVISIBLE);
				                    }
				                }, 1000);
							}
							nopmscontent();
						}
					}
				}
			}else if(action.equals("cn.fennenia.iot.error")){
				int code = intent.getIntExtra("code", 0);
			}else if(action.equals("cn.fennenia.iot.change")){
				String msgid = intent.getStringExtra("msgid");
				// msgid is dereferenced directly, so change broadcasts must carry it.
				if(msgid.equals("security_equipmentChange")){
					IotChange change = (IotChange) intent.getParcelableExtra("change");
					String cfg = gsSetting.getString("cfg", "");
					// An unchanged cfg string means the device list needs no refresh, so nothing
					// is requested.
					if(cfg.equals(change.getCfg())){
						return;
					}else{
						Intent intent2 = new Intent(SecurityActivity.this, IotService.class);
						intent2.setAction("cn.fennenia.iot.getdevices");
						intent2.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
						// The reply comes back as a getdevices broadcast, matched below by the
						// getiotlist_security prefix of its msgid.
						intent2.putExtra("commandid", "getiotlist_security-7-8-10-12");
						startService(intent2);
					}
				}
			}else if(action.equals("cn.fennenia.iot.getdevices")){
				String msgid = intent.getStringExtra("msgid");
				if(msgid.startsWith("getiotlist_security")){
					ArrayList<IotDevice> devices = intent.getParcelableArrayListExtra("devicelist");
					List<Integer> types = new ArrayList<Integer>();
					types.add(7);
					types.add(12);
					types.add(8);
					types.add(10);
					// Passes the device list with types 7, 12, 8 and 10 for SqlManager to store.
					SqlManager.updateDevices(devices, types, SqlManager.getcontroller());
				}
			}else if(action.equals("cn.fennenia.iot.sso")){
				int title_resid = intent.getIntExtra("dialog_title", 0);
				// A missing or zero extra falls back to the hints title and the
				// signed-in-elsewhere message.
				if(title_resid == 0){
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if(msg_resid == 0){
					msg_resid = R.string.loggedinother;
				}
				// The dialog is built once and reused, so later broadcasts show the title and
				// message from the first one.
				if(customdialog == null){
					customdialog = new CustomDialog(this, title_resid, msg_resid,this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
	}
	
	/**
	 * Used when the state request fails; it replaces the text on all three cards.
	 */
	private void nopmscontent() {
		activeview.setText(R.string.no_permission);
		mobileview.setText(R.string.no_permission);
		eventsview.setText(R.string.no_permission);
	}

	/**
	 * Shows a non-cancelable device-offline alert; confirming sends a logout to IotService,
	 * finishes this screen and opens the login screen.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.device_offline);
		builder.setTitle(R.string.dialog_title);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent iotservice = new Intent(SecurityActivity.this,IotService.class);
				iotservice.setAction("cn.fennenia.iot.logout");
				startService(iotservice);
				finish();
				Intent loginIntent = new Intent();
				loginIntent.setClass(SecurityActivity.this, LoginActivity.class);
				startActivity(loginIntent);
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * 加载状态
	 */
	private void loadcontent(IotState state) {
		// Values 1 and -1 count as acceptable for board and mobile, while events must be 1 for
		// green.
		int mobile=state.mobile();
		int events=state.events();
		int board=state.board();
		// A board value of 0 gives red; every other combination that is not green gives yellow,
		// for example board 1, mobile 0, events 1.
		if((board == 1 || board == -1) && (mobile == 1 || mobile == -1) 
				&& events == 1){
			// state_tag is read by setflipbg when a card next shows its label.
			state_tag = "green";
			img_state.setImageResource(R.drawable.index_device_state_safety);
			rl_top.setBackgroundResource(R.drawable.securitygreen1);
			menu.setBackgroundResource(R.color.menu_green);
			txt_state.setText(R.string.safety);
		}else if(board == 0){
			state_tag = "red";
			img_state.setImageResource(R.drawable.index_device_state_abnormal);
			rl_top.setBackgroundResource(R.drawable.securityred1);
			menu.setBackgroundResource(R.color.menu_red);
			txt_state.setText(R.string.abnormal1);
		}else{
			state_tag = "yellow";
			img_state.setImageResource(R.drawable.index_device_state_warning);
			rl_top.setBackgroundResource(R.drawable.securityyellow1);
			menu.setBackgroundResource(R.color.menu_yellow);
			txt_state.setText(R.string.warning);
		}
		if(board==1){
			activeview.setText(R.string.normal);
		}else if(board == -1){
			activeview.setText(R.string.not_install);
		}else{
			activeview.setText(R.string.abnormal);
		}
		if(mobile==1){
			mobileview.setText(R.string.normal);
		}else if(mobile == -1){
			mobileview.setText(R.string.not_install);
		}else{
			mobileview.setText(R.string.abnormal);
		}
		if(events==1){
			eventsview.setText(R.string.enable);
		}else{
			eventsview.setText(R.string.disable);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences set by onCreate and msghandler decide whether the message poll runs and
		// whether the toast appears below.
		toCheckMessage = gsSetting.getBoolean("checkMessageInRange", true);
		hasReadMsg = gsSetting.getBoolean("hasRead", false);
		appInfo = DataSupport.findFirst(AppInfo.class);
		username = appInfo.getUsername();
		jid = appInfo.getJid();
		// Without the device manager the screen hands off to LaunchActivity and finishes.
		if(iot !=null){
			Intent intent = new Intent(this, IotService.class);
			intent.setAction("cn.fennenia.iot.state");
			intent.putExtra("type", type);
			intent.putExtra("ordername", "security_getstate");
			startService(intent);
			// Disabled until the state reply arrives; the ring keeps its slower step because
			// chazhi and to are not changed here.
			img_state.setEnabled(false);//按钮不可点击
			ll_center.setEnabled(false);
				long unixtime = 0;
				long verifytime = 0;
				String gpwd = "";
				try {
					unixtime = GSUtil.NowUnixTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				List<User> muser = DataSupport.where("username=?", username).find(User.class);
				if(muser.size()>0)
				{
					// verifytime is stored as a string and parsed as an int; with no user row it
					// stays 0 and the gesture check is skipped.
					verifytime = Integer.parseInt(muser.get(0).getVerifytime());
					gpwd = muser.get(0).getGesturepwd();
				}
				if(verifytime != 0){
					// At 60 or more units of GSUtil.NowUnixTime since verification, a user with a
					// gesture password is sent to the unlock screen with timeout set, and the rest
					// of onResume is skipped, including the message poll and the toast.
					if(unixtime - verifytime >= 60){
						if(gpwd != null && !gpwd.equals("")){
							Intent gestureIntent = new Intent(this,UnlockGesturePasswordActivity.class);
							gestureIntent.putExtra("timeout", true);
							startActivity(gestureIntent);
							return;
						}
					}else if(unixtime - verifytime <60){
						
					}
					// At 300 or more units, verifynum is reset to 5 for this user.
					if(unixtime - verifytime >= 300){
						ContentValues values = new ContentValues();
						values.put("verifynum", 5);
						DataSupport.updateAll(User.class, values, "username=?", username);
					}
				}
			// Runs only while checkMessageInRange is true; msghandler clears it once a new message
			// is found.
			if(toCheckMessage){
				new getMessageThread().start();
			}
			if(!hasReadMsg){
				// Shown on every resume while hasRead is false.
				mToastUtil.popToast("");
			}
		}else{
		     Intent intent = new Intent(this, LaunchActivity.class);
		     startActivity(intent);
		     finish();
		}
	}
	
	/**
	 * A static thread, so it reads the static jid and username and reports through the static
	 * msghandler rather than holding the activity.
	 */
	private static class getMessageThread extends Thread{
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream inStream = null;
			try {
				// The query is built from the static jid and username as they are when the thread
				// runs.
				URL url = new URL("http://api.iot.example/message.ashx?jid="+jid+"&count=1&flag=2&startid=\"\"&order=1&tojid="+username+"@iot.example");
				conn = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 6000 ms; a timeout ends in the catch below
				// with nothing posted.
				conn.setConnectTimeout(6000);//设置超时间为6秒
				conn.setReadTimeout(6000);
				inStream = conn.getInputStream();
				//得到XML解析结果
				List<HashMap<String, String>> HashMaps = MessageParser.parseXml(inStream);
				// The id comes from the fourth parsed entry, so fewer than four entries means no
				// check; a non-numeric id throws and is caught below.
				if(HashMaps != null && HashMaps.size()>3){
					int msgid = Integer.parseInt(HashMaps.get(3).get("id"));
					List<MsgMark> msgMarks = DataSupport.where("username=? and mjid=?", username+"@iot.example",jid).find(MsgMark.class);
					// No stored MsgMark for this user and jid, or an id above the stored startid,
					// counts as a new message; with startid 40, id 41 posts and id 40 does not.
					if(msgMarks.size() == 0){
						msghandler.sendEmptyMessage(1);
					}else{
						if(msgid > msgMarks.get(0).getStartid()){
							msghandler.sendEmptyMessage(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream and connection are released whatever happened above.
				if(inStream != null){
					try {
						inStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(conn != null){
					conn.disconnect();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(receiver != null){
			// Unregistered through the same LocalBroadcastManager used in onCreate.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		if(customdialog != null && customdialog.isShowing()){
			customdialog.dismiss();
		}
		Intent intent = new Intent(SecurityActivity.this, IotService.class);
		intent.setAction("clear");
		startService(intent);
		// Stores the current time as verifytime, so a resume within 60 units of this skips the
		// gesture prompt.
		updateVT(username);
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void rotate() {
		// Applies the one-shot correction once and clears it, so later segments use the plain
		// step.
		if (chazhi != 0) {
			degress += chazhi;
			chazhi = 0;
		}
		// Each segment turns the ring by to degrees about its centre in 250 ms at constant speed;
		// setFillAfter keeps the end angle so the next segment starts from it.
		animation = new RotateAnimation(degress, degress + to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setInterpolator(lir);
		// The listener chains the next segment when this one ends.
		animation.setAnimationListener(upganlistener);
		rl_anim.startAnimation(animation);
	}
	
	private void setflipbg(View view) {
		// Only the three tags set by loadcontent have a background; any other value leaves the
		// view unchanged.
		if(state_tag.equals("green")){
			view.setBackgroundResource(R.drawable.shape_index_menu_bg_green);
		}else if(state_tag.equals("red")){
			view.setBackgroundResource(R.drawable.shape_index_menu_bg_red);
		}else if(state_tag.equals("yellow")){
			view.setBackgroundResource(R.drawable.shape_index_menu_bg_yellow);
		}
	}
	
	/**
	 * Falls back to 0 if the time cannot be read, and updates every User row with this username.
	 */
	private void updateVT(String username){
		long unixtime = 0;
		try {
			unixtime = GSUtil.NowUnixTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("verifytime", unixtime);
		DataSupport.updateAll(User.class, values, "username=?", username);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is handled by exit() and super.onKeyDown is not called for it; other keys get the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
			flag = false;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void exit() {
		// A first press shows the hint and records the time, and a second press within 1000 ms
		// finishes; presses at 5000 and 5800 ms exit, while presses at 5000 and 6200 ms only show
		// the hint again.
		if((System.currentTimeMillis() - exitTime) > 1000){
			GSUtil.showToast(this,null, R.string.clickagaintoexit, 2, 0);
			exitTime = System.currentTimeMillis();
		}else{
			finish();
		}
	}

	@Override
	public void OnResult(String method, int code) {
		
	}

	@Override
	public void OnWebUserState(int mod) {
		
	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
		// Ignored when no user matches the stored username.
		User user = GSUtil.getUser(appInfo.getUsername());
		if(user != null)
		{
			if(method.equals("Blacklist")){
				GSUtil.updateBlacklist(jids,user);
			}else if(method.equals("GetFromList")){
				getJidList(appInfo.getUsername(), "Blacklist");
				GSUtil.updateFromlist(jids,user);
			}
		}
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
		
	}
	
	private void getJidList(String userName, String method) {
		// Needs at least one User row for this name, since the first row is taken without a size
		// check.
		List<User> users = DataSupport.where("username=?", userName).find(User.class);
		User user = users.get(0);
		String password = user.getPassword();
		// The stored password is decrypted and sent with the request.
		password = GSEncryptionAndDecryption.decryptionPassword(password);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", userName);
		paramMap.put("password", password);
		// Only the Blacklist call adds opt=get.
		if(method.equals("Blacklist"))
		{
			paramMap.put("opt", "get");
		}
		paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));
		wservice.setMethod(method);
		wservice.request(paramMap);
	}

	@Override
	protected void onPause() {
		// Hides the toast that onResume or msghandler may have shown.
		if(mToastUtil != null){
			mToastUtil.hideToast();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Moves the task to the background before the default back handling.
		moveTaskToBack(false);
		super.onBackPressed();
	}
}
