/*
 * Plays back a recorded time range of a scene over RTMP. onCreate turns the date and the start and
 * end times into epoch seconds and registers for local broadcasts. sendplayback then asks
 * IotService to start a playback to a newly generated rtmp URL on the configured server. When a
 * playback broadcast answers, onMessage stores its key and play() opens that stream on the
 * surface, then starts a 10-second heartbeat that resends the playback to the service. A "fail"
 * result shows a tip and cancels the heartbeat, and the player's decoded audio reaches an
 * AudioTrack through the IAudioHandler callbacks.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.GSIOTLoader;
import cn.fennenia.iot.MediaPlayer;
import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.Playback;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.WakeupManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotPlayBack;
import cn.fennenia.iot.xmpp.IotResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;

/**
 * Touches toggle the menus, clicks cover back, replay and the dialog's OK button, broadcasts
 * arrive in onMessage, and the player calls the audio methods below.
 */
public class PlayBackActivity extends Activity implements View.OnTouchListener,MediaPlayer.IAudioHandler,
View.OnClickListener,IBroadcastHandler,CustomDialog.LeaveDialogListener{
	
	private LinearLayout back;
	private TextView time,data,title,tip,txt_time;
	private String StartTime,EndTime,Data;
	private MediaPlayer mPlayer;
	private RelativeLayout top_menu;
	private LinearLayout bottom_menu;
	private SurfaceView sfView;
	private IotDeviceManager iot;
	private Scene scene;
	private WakeupManager mLock;
	/**
	 * Epoch seconds of Data+StartTime and Data+EndTime; they keep their earlier values, 0 on a new
	 * instance, if parsing fails.
	 */
	private long sTimestamp;
	private long eTimestamp;
	/**
	 * Rebuilt on every sendplayback with a fresh GUID path, so each request names its own stream
	 * URL.
	 */
	private String playurl;
	private String server;
	/**
	 * Drives the heartbeat; stop() cancels it on onStop and on a failed result.
	 */
	private Timer rtmpStreamTimer;	
	private CustomProgressDialog progress;
	// rtmp播放
	private boolean	released = false;
	/**
	 * Set only when mPlayer.prepare() returns normally; play() starts video and heartbeat only
	 * while it is true.
	 */
	private boolean prepared = false;
	private SurfaceHolder mSurfaceHolder;
	private GSIOTLoader gsiotLoader;
	private String key;
    /**
     * Built in play() from the scene and the key the service returned; the heartbeat sends this
     * object.
     */
    private Playback mPlayBack = null;
	private Timer timer;
	private AppInfo appInfo;
	private CustomDialog customdialog;
	protected MessageReceiver receiver;
	private SharedPreferences gssetting;
	private Button replay;
	private static final String TAG = "PlaybackActivity";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playbackvideo);
		gssetting = getSharedPreferences(
				"gsiot_setting", 0);
		iot = IotDeviceManager.getInstance();
		initViews();
	    appInfo = DataSupport.findFirst(AppInfo.class);
	    Intent intent = getIntent();
	    scene = intent.getParcelableExtra("scene");
	    StartTime = intent.getStringExtra("Stime");
	    EndTime = intent.getStringExtra("Etime");
	    Data = intent.getStringExtra("Data");
        data.setText(Data.replace('-', '/'));
	    time.setText(StartTime);
	    title.setText(scene.getName());
	    // Date and time are joined with no separator, so Data must end in yyyy-MM-dd and the times
	    // must be exactly HH:mm:ss.
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss",Locale.getDefault());
		try {
			// Dividing by 1000 turns milliseconds into seconds and drops the remainder, e.g.
			// 1,500,999 ms gives 1500.
			sTimestamp = format.parse(Data+StartTime).getTime()/1000;
			eTimestamp = format.parse(Data+EndTime).getTime()/1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
        server = appInfo.getServer();
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.playback");
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.sso");
        // Registered only with the local broadcast manager for the three actions handled in
        // onMessage, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        gsiotLoader = new GSIOTLoader();
        sendplayback();		
        mLock = new WakeupManager(this);
        mLock.startUI();	
	}
    
    /**
     * 向服务器请求回放地址
     */
	private void sendplayback() {
		// The dialog stays up until play() or a result broadcast dismisses it, or the user cancels
		// it.
		progress = CustomProgressDialog.createDialog(PlayBackActivity.this);
		progress.setMessage(R.string.load_info);
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(true);
		progress.show();		
		playurl = "rtmp://" + server + "/gslive/"
				+ SystemManager.GUID();
		Playback playback = new Playback();	
		playback.setScene(scene);
		playback.setstartdate(sTimestamp+"");
		playback.setenddate(eTimestamp+"");
		playback.seturl(playurl);
		playback.setprotocol("rtmp");
		// Timestamps go as decimal strings of seconds with state "start"; the heartbeat later
		// sends mPlayBack, which carries the key instead.
		playback.setstate("start");
		Intent iotService = new Intent(PlayBackActivity.this, IotService.class);
		iotService.setAction("cn.fennenia.iot.playback");
		iotService.putExtra("jid", iot.getIotJid());
		iotService.putExtra("playback", playback);
		// The first request uses commandid "playback", while heartbeat requests send an empty
		// commandid.
		iotService.putExtra("commandid", "playback");
		startService(iotService);
	}

	private void initViews() {
		data = (TextView) findViewById(R.id.playback_date);
		time = (TextView) findViewById(R.id.playback_time);
		title = (TextView) findViewById(R.id.title);
		tip = (TextView) findViewById(R.id.tip);
		replay = (Button) findViewById(R.id.replay);
		replay.setOnClickListener(this);
		sfView = (SurfaceView) findViewById(R.id.video_sf);
		sfView.getHolder().addCallback(mSHCallback);
		top_menu = (RelativeLayout) findViewById(R.id.v_top);
		bottom_menu = (LinearLayout) findViewById(R.id.v_bottom);
		sfView.setOnTouchListener(this);
		top_menu.setOnTouchListener(this);
		bottom_menu.setOnTouchListener(this);
		back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	/**
	 * Message 1 hides both menus if they are visible; message 2 writes the current HH:mm time into
	 * txt_time.
	 */
	Handler hidehandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (top_menu.getVisibility() == View.VISIBLE) {
					top_menu.setVisibility(View.GONE);
					bottom_menu.setVisibility(View.GONE);
				}
				break;
			case 2:
				SimpleDateFormat timesdf = new SimpleDateFormat("HH:mm",Locale.getDefault());
				Calendar cal = Calendar.getInstance();
				String time = timesdf.format(cal.getTime());
				txt_time.setText(time);
				break;
			}
		}

	};
    
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		/**
		 * 在surface的大小发生改变时激发
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}
		/**
		 * 在surface创建时激发
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			// Kept for openVideo, which attaches the player's display to this holder.
			mSurfaceHolder = holder;
		}
		/**
		 * 在surface销毁时激发
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Losing the surface suspends the player and shows the replay button, so the user can
			// ask for a new stream.
			release();
			replay.setVisibility(View.VISIBLE);
			mSurfaceHolder = null;
		}
	};
	@Override
	protected void onDestroy() {
		// Only the timer field is cancelled here; the heartbeat timer is cancelled in onStop
		// through stop().
		if(gsiotLoader != null)gsiotLoader = null;
		mLock.stopUI();
		mLock = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Each return below skips openVideo or start: a setDataSource exception ends play() with
	 * nothing opened, and a failed prepare leaves prepared false so neither video nor heartbeat
	 * starts.
	 */
	private void play(IotDevice device, String url, int bufferTime) {
		mPlayBack = new Playback();
		mPlayBack.setScene(scene);
		mPlayBack.setkey(key);
		sfView.setBackgroundResource(R.color.transparent);
		if(progress != null){
			progress.cancel();
			progress.dismiss();
			progress = null;
		}
		//开始播放
		mPlayer = GSIOTLoader.getPlayerInstance();
		mPlayer.setAudioHandler(this);
		try {
			mPlayer.setDataSource(url);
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
		openVideo();
		if (!prepared) {
			return;
		}
		startVideo();
		startDeviceHeartbeat();
	}
	private void stop() {
		if(rtmpStreamTimer != null){
			rtmpStreamTimer.cancel();
			rtmpStreamTimer = null;
		}
	}
	/**
	 * The timer is created only if absent; the first send is immediate and then every 10000 ms, so
	 * sends happen at 0, 10 and 20 seconds.
	 */
	private void startDeviceHeartbeat() {
		if (rtmpStreamTimer == null) {
			rtmpStreamTimer = new Timer();
		}
		rtmpStreamTimer.schedule(new TimerTask() {

			public void run() {
				Intent iotService = new Intent(PlayBackActivity.this, IotService.class);
				iotService.setAction("cn.fennenia.iot.playback");
				iotService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
				iotService.putExtra("playback", mPlayBack);
				iotService.putExtra("commandid", "");
				startService(iotService);
			}
		}, 0, 10000);
	}
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		// A playback broadcast supplies the key, device and stream URL; the key must be stored
		// before play() copies it into mPlayBack.
		if(action.equals("cn.fennenia.iot.playback")){
			IotPlayBack playback = intent.getParcelableExtra("playback");
			key = playback.key();
			play(playback.device(), playback.url(), 0);
			}else if(action.equals("cn.fennenia.iot.result")){
				IotResult result = intent.getParcelableExtra("result");
				if(progress != null){
					progress.cancel();
					progress.dismiss();
					progress = null;
				}	
				// Only a "fail" message is handled: each known code selects its own tip, any other
				// code shows the generic failure text, and then the heartbeat is cancelled.
				if (result.message().equals("fail")) {
					if (result.code()== -1) {
						tip.setText(R.string.tip_playfaild);
					} else if (result.code()== -5) {
						tip.setText(R.string.tip_nopermission);
					}else if (result.code()== -14) {
						tip.setText(R.string.timenoplayback);
					}else if (result.code()== -7) {
						tip.setText(R.string.noenableplayback);
					}else if (result.code()== -6) {
						tip.setText(R.string.resourceusage);
					}else if (result.code()== -11) {
						tip.setText("连接服务器失败");
					}else if (result.code()== -10) {
						tip.setText("连接摄像头失败");
					}else {
						tip.setText("录像播放失败");
					}	
					tip.setVisibility(View.VISIBLE);
					stop();
				} 
				}else if(action.equals("cn.fennenia.iot.sso")){
					// Missing extras arrive as 0 and fall back to the default hint title and
					// logged-in-elsewhere message.
					int resid = intent.getIntExtra("dialog_title", 0);
					if(resid == 0)resid = R.string.hints;
					int msgid = intent.getIntExtra("dialog_msg", 0);
					if(msgid == 0)msgid = R.string.loggedinother;
			        // The dialog is created once and reused; it cannot be cancelled, and with this
			        // activity as its listener its OK button reaches onClick.
			        if(customdialog==null){
			        	customdialog = new CustomDialog(this,resid,msgid,this);
			        	customdialog.setCancelable(false);
			        }	
			        customdialog.show();
				}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN on the surface toggles both menus together; returning false leaves the
		// event to other handlers.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.video_sf:

				if (top_menu.getVisibility() == View.GONE) {
					top_menu.setVisibility(View.VISIBLE);
					bottom_menu.setVisibility(View.VISIBLE);
					
					break;
				} else {
					top_menu.setVisibility(View.GONE);
					bottom_menu.setVisibility(View.GONE);			
				}
				break;
			default:
				break;
		}
		}
		return false;
	}
	public void onStop() {
		super.onStop();
		stop();
	}

	private void openVideo() {
		try {
		    // Failures here are only logged; a failed prepare() leaves prepared false so play() stops.
		    mPlayer.setDisplay(mSurfaceHolder);
		} catch (IllegalStateException ex) {
			Log.e(TAG, "mPlayer.setDisplay IllegalStateException " + "Couldn't prepare player: " + ex.getMessage());
		}catch (IOException ex) {
			Log.e(TAG, "mPlayer.setDisplay IOException " + "Couldn't prepare player: " + ex.getMessage());
		}

		// Reset before every prepare so a failure from an earlier attempt cannot leave a stale
		// true.
		prepared = false;
		try {
		    mPlayer.prepare();
		    prepared = true;
		} catch (IllegalStateException ex) {
			Log.e(TAG, "mPlayer.prepare() IllegalStateException " + "Couldn't prepare player: " + ex.getMessage());
		}catch (IOException ex) {
			Log.e(TAG, "mPlayer.prepare() IOException " + "Couldn't prepare player: " + ex.getMessage());
		}
		}
	private void startVideo() {
		mPlayer.start();
	}	
	private void release() {
		Log.d(TAG, "releasing player");
		// The flag keeps suspend from running again until replay clears it.
		if (!released) {
			if (mPlayer != null) {
				mPlayer.suspend();
			}
		}
		Log.d(TAG, "released");
		released = true;
	}
	private AudioTrack mAudioTrack;
	@Override
	public int onAudioInit(int sampleRateInHz, boolean is16Bit, boolean isStereo, int desiredFrames) {
		int channelConfig = (isStereo ? AudioFormat.CHANNEL_OUT_STEREO: AudioFormat.CHANNEL_OUT_MONO);
		int audioFormat = (is16Bit ? AudioFormat.ENCODING_PCM_16BIT: AudioFormat.ENCODING_PCM_8BIT);
		// With a track already present, init returns 0 without checking the new rate or format.
		if (mAudioTrack == null) {
			// four times the minimum buffer size
			int miniBuffer = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 4;

			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRateInHz, channelConfig, audioFormat, miniBuffer,
					AudioTrack.MODE_STREAM);

			// A track that failed to initialize is released and -1 is returned to the player.
			if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.e(TAG, "Failed during initialization of Audio Track");
				mAudioTrack.release();
				mAudioTrack = null;
				return -1;
			}
		}
		return 0;
	}

	@Override
	public void onAudioWriteShortBuffer(short[] buffer) {
	}

	@Override
	public void onAudioWriteByteBuffer(byte[] buffer) {
		// Loops until the whole buffer is written: a partial write advances i, a zero result
		// sleeps 1 ms and retries, and a negative error code drops the rest of the buffer.
		for (int i = 0; i < buffer.length;) {
			int result = mAudioTrack.write(buffer, i, buffer.length - i); // Write complete the buffer with sound
			if (result > 0) {
				i += result;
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

	@Override
	public void onAudioStart() {
		if (mAudioTrack != null) {
			mAudioTrack.play();
		}
	}

	@Override
	public void onAudioStop() {
		// Stop and quit both stop and release the track, so the next onAudioInit builds a new one.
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
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.replay:
			// Clearing released lets release() suspend the player again after a new stream starts;
			// sendplayback requests a new URL.
			released = false;
			sendplayback();
			replay.setVisibility(View.GONE);
			break;
		case R.id.btn_ok:
	    	// The login info is removed only for the logged-in-elsewhere message; the login screen
	    	// starts before all activities are removed.
	    	gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(appInfo.getUsername());
			};
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);	
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;

		default:
			break;
		}
	}
}
