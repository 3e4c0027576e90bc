/*
 * Shows and controls a guardian's home screen for one controller: a live camera view, a portrait
 * grid menu over six child pages, and a landscape overlay with four control pages. Pressing play
 * sends a startCamera request to IotService. Replies come back as local broadcasts through
 * MessageReceiver into onMessage, which opens the MediaPlayer stream and keeps a 20 s heartbeat
 * running until stopVideo. Hold-to-talk asks the controller for a voice session; once it is
 * accepted, VoiceSendThread reads the microphone and pushes the audio over RTMP through
 * RtmpPublish. Touches, gestures and arrow buttons become pan, zoom and point commands sent to
 * IotService, and camera snapshots are cached as Base64 in an XML file on external storage. Shared
 * fields such as scene, controller, released, talking and orientation tie these paths together,
 * and many actions are forwarded as numbered messages to the handler installed through setHandler.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.GSIOTLoader;
import cn.fennenia.iot.MediaPlayer;
import cn.fennenia.iot.R;
import cn.fennenia.iot.RtmpPublish;
import cn.fennenia.iot.adapter.FragAdapter;
import cn.fennenia.iot.adapter.WatchmenFragmentChildAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.WakeupManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomViewPager;
import cn.fennenia.iot.widgets.LazyViewPager;
import cn.fennenia.iot.widgets.MyViewPager;
import cn.fennenia.iot.xmpp.IIotDeviceControl;
import cn.fennenia.iot.xmpp.IotCameraControl;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTalk;
import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.IotUser;
import cn.fennenia.iot.xmpp.IotUserAuthority;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance is the listener for its own views, the player's audio callbacks, the RTMP
 * publisher, the broadcast receiver, both pagers, the child fragments' callbacks, animations and
 * both gesture detectors. Most entry points are therefore methods on this class rather than
 * separate objects, and they coordinate only through the fields below.
 */
public class WatchmenGuardFragment extends Fragment implements View.OnClickListener, MediaPlayer.IAudioHandler,
        RtmpPublish.IRtmpPublishHandler, IBroadcastHandler, LazyViewPager.OnPageChangeListener,
        VoiceFragment.wmOperationListener, WatchmenPresetFragment.wmPresetListener,
        WatchmenVideoControlFragment.wmTalkListener, View.OnTouchListener,
        WatchmenLandPresetFragment.presetOperationListener, Animation.AnimationListener,
        WatchmenLandVideoVoiceFragment.VideoVoiceListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
        VoiceFragment.RecognizerAutoStop {

    private static final String TAG = "watchmen";
    private SurfaceView surfaceview;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mPlayer;
    private AudioTrack mAudioTrack;
    /**
     * Timer that carries the camera heartbeat. It is null while no heartbeat is scheduled, is
     * created lazily by startDeviceHeartbeat, and is cancelled and nulled by stopVideo and by the
     * failure branches in play.
     */
    private Timer rtmpStreamTimer;
    /**
     * True while no stream is playing. It starts true, is cleared by play() just before the stream
     * opens, and is set again by release(). resetOr, onScroll, onDoubleTap, onScale and
     * onSingleTapConfirmed all branch on it, so gestures only send camera commands while it is
     * false.
     */
    private boolean released = true;

    private RtmpPublish mPublish;
    /**
     * Microphone recorder for one talk session. It is created when an accept reply arrives, and
     * VoiceSendThread stops, releases and nulls it when its loop ends. It is volatile because that
     * thread and the main thread both touch it.
     */
    private volatile AudioRecord audioCap;
    /**
     * Loop flag for VoiceSendThread. stopTalk, the quit reply, the 15 s session timeout in run and
     * onPublishStop all clear it, and clearing it makes the send loop exit and clean up.
     */
    private volatile boolean talking = false;
    private VoiceSendThread sendThread;
    /**
     * RTMP address this device publishes talk audio to. It is rebuilt on every accept reply,
     * announced in onPublishStart, and sent again in the quit request from quitTalk.
     */
    private String url = "";
    /**
     * Both server hosts are copied from AppInfo in onCreateView. video_server forms the live URL
     * sent with startCamera, and talk_server forms the publish URL for voice talk.
     */
    private String video_server;
    private String talk_server;
    private GSIOTLoader gsiotloader;

    private TextView video_name, noVideo;
    private ProgressBar video_loding;
    private RelativeLayout rl_title, rl_sf_parent;

    // 方向按钮
    private ImageView img_up, img_down, img_left, img_right, img_set, img_anim, img_alpha;
    private ImageView img_amplify, img_shrink; // 变焦按钮
    private WatchmenIndexActivity mActivity;
    /**
     * Talk request state. It is 0 while a request waits for its session reply. It is -1 initially
     * and after a session reply, -2 after the 15 s timeout has fired, and -3 after the user
     * releases the talk button. run only acts while it is 0 or higher.
     */
    private int session_times = -1;
    private MessageReceiver receiver;

    private Button speak_btn, rename_sure, add_sure, add_back, add_next, reset, goto_preset;
    private TextView p_gesture_tip;
    private TextView gesture_tip;
    private TextView speak_txt, parkaction, fix, track, sound, record;
    private ImageView tip_img_mode, img_video_fullscreen, img_video_pause, preset_exit;
    private ImageView img_load_f, img_load_s, img_load_t, voice_identify;
    private TextView control, video_sensor, video_preset, video_control, video_voice, count_page, add_preset,
            vp_title_back, vp_title;
    private LinearLayout ll_rename, ll_reset, table_menu, ll_mode, ll_play;
    private LinearLayout ll_title, left_menu;
    private EditText edt_rename_name, edt_add_name; // 横屏的预置位操作
    private RelativeLayout rl_menu, vp_top, rl_anim, rl_land, portrait_toolbar;
    private LinearLayout landscape_bottom_toolbar;
    private RelativeLayout landscape_top_toolbar;

    /**
     * Private preferences "watchmen_config". onCreateView reads "unsupport_preset" from it, and
     * the authority reply writes the "users" list into it.
     */
    private SharedPreferences sp_watchmen;

    private LinearLayout ll_addpreset;
    private ProgressBar pro_left, pro_right;
    private RotateAnimation load_animation, contrary_animation, shot_an;

    private AudioManager audiomanage;
    private MyViewPager viewPager;
    private LinearLayout ll_number;
    private CustomViewPager vp;

    /**
     * Page lists for the landscape pager (four pages) and the portrait pager (six pages). Only one
     * of them is filled at a time: onConfigurationChanged empties the one for the orientation
     * being left and rebuilds the other.
     */
    private List<Fragment> landFragments;
    private List<Fragment> fragments;
    FragAdapter land_adapter;
    WatchmenFragmentChildAdapter Padapter;

    /**
     * The host activity, cast in onAttach. It shows or hides the bottom tab bar when the grid menu
     * and the pager swap places.
     */
    private bottomMenuListener myListener; // 隐藏最下栏监听
    private ScaleAnimation animation; // 放大缩小动画
    private LinearLayout ll_vp_menu;

    private TextView txt_wakeup, txt_controller;

    private Handler voiceHandler;

    /**
     * Size of img_anim, measured each time the screen turns landscape. The point-animation
     * placement in onDoubleTap and in the surface press branch uses it to pull the marker back
     * from the right and bottom edges.
     */
    private int location_img_h, location_img_w;
    private AlphaAnimation alphaAnimation;
    boolean shake = false;
    /**
     * Horizontal padding of the talk button in pixels, taken from 15 dp. It is reapplied with one
     * fifth of it as vertical padding whenever the button background changes.
     */
    private int btnpadding = 0;
    private Controller controller;

    /**
     * Jid of the controller seen on the last onResume. Starting as an empty string forces the
     * first resume to pick a scene and refresh the landscape page arguments.
     */
    private String lastJid = "";
    private AppInfo appInfo;
    /**
     * Working copy of the snapshot cache. It is only non-null while a trans reply is being merged
     * and written, and is dropped again right after the file is saved.
     */
    private List<BitmapBase64> bitmaps = null;

    private GestureDetector detector;
    private ScaleGestureDetector mScaleGestureDetector;
    private int sf_h;
    private int sf_w;
    /**
     * Set by onScale and cleared by onDown, so a single tap that ends a pinch does not also toggle
     * the toolbar.
     */
    private boolean isonScale = false;
    /**
     * Set by onScroll while a pan is running. The surface touch listener clears it on finger lift
     * after sending the stop command 0.
     */
    private boolean isScroll = false;
    /**
     * True while the six-entry grid menu is showing instead of the portrait pager.
     * onConfigurationChanged uses it to decide between restoring the tab bar and restoring the
     * pager title bar.
     */
    private boolean isMenuPage = true;

    /**
     * Builds the view under the touch theme, loads the controller and app settings from the local
     * database, sizes the video area, picks the camera scene, registers MessageReceiver and builds
     * both pagers. The receiver registered here stays active until onDestroy unregisters it. The
     * fragment's arguments must hold a Boolean "shake"; a missing value fails the unboxing, and
     * true opens page 5 straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedinstancestate) {
        Context contextTheme = new ContextThemeWrapper(getActivity(),
                R.style.GSIOTTouchTheme);
        inflater = inflater.cloneInContext(contextTheme);
        View view = inflater.inflate(R.layout.fragment_guard, container, false);
        detector = new GestureDetector(getActivity(),
                this);
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), this);
        sp_watchmen = getActivity().getSharedPreferences("watchmen_config",
                Context.MODE_PRIVATE);
        // Read before initViews so that onPageSelected already knows whether to offer the
        // add-preset button on landscape page 1.
        nosup_preset = sp_watchmen.getBoolean("unsupport_preset", false);
        audiomanage = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        initViews(view);
        btnpadding = GSUtil.dip2px(getActivity(), 15); // 获取上下padding参数
        controller = SqlManager.getcontroller();
        // Takes the first AppInfo row. It must exist, because its phone width and server fields
        // are used immediately below.
        appInfo = DataSupport.findFirst(AppInfo.class);
        RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) rl_sf_parent.getLayoutParams();
        // Gives the video area a 16:9 height from the stored phone width with integer division.
        // For example, a width of 1080 gives 1080 × 9 / 16 = 607.
        Params.height = (appInfo.getPhonew() * 9) / 16;
        surfaceview.setLayoutParams(Params);
        video_server = appInfo.getServer();
        talk_server = appInfo.getTalkserver();
        // Picks the first scene of type "7" for this controller. When there are none, scene keeps
        // its current value, which is null on first creation, and the no-video text is shown
        // instead of the surface.
        List<Scene> scenes = DataSupport.where(
                "controller_id=? and type = ?",
                controller.getId() + "", "7").find(
                Scene.class);
        for (int i = 0; i < scenes.size(); i++) {
            scene = scenes.get(0);
        }
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        gsiotloader = new GSIOTLoader();
        mPublish = new RtmpPublish();
        mPublish.setHandler(this);

        // Must run after controller and scene are assigned, because it copies both into the
        // landscape pages' arguments.
        initLandViewPager();
        // Shrink-to-centre animation (500 ms) for the point marker. When it ends, onAnimationEnd
        // chains the 300 ms alpha fade, and it tells the two animations apart only by those
        // durations.
        animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);// 设置动画持续时间
        animation.setFillAfter(true);
        alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);// 设置持续时间
        filter.addAction("cn.fennenia.iot.getdeviceinfo");
        filter.addAction("cn.fennenia.iot.controlinfo");
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.trans");
        filter.addAction("cn.fennenia.iot.error");

        if (scene != null) {
            video_name.setText(scene.getName());
            rl_sf_parent.setVisibility(View.VISIBLE);
            noVideo.setVisibility(View.GONE);
        } else {
            rl_sf_parent.setVisibility(View.GONE);
            noVideo.setVisibility(View.VISIBLE);
        }
        LinearInterpolator lin = new LinearInterpolator();
        // Both listening spinners turn endlessly with a linear interpolator, one clockwise and one
        // counter-clockwise over 2 s. The shot_an animation below runs at twice that speed. They
        // run until onResetView, onStopListener, onAutoStop or the img_load_t click cancels them.
        load_animation = new RotateAnimation(0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        load_animation.setDuration(2000); // 设置动画持续时间
        load_animation.setRepeatCount(Animation.INFINITE);
        load_animation.setRepeatMode(Animation.RESTART);
        load_animation.setInterpolator(lin);

        contrary_animation = new RotateAnimation(0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        contrary_animation.setDuration(2000); // 设置动画持续时间
        contrary_animation.setRepeatCount(Animation.INFINITE);
        contrary_animation.setRepeatMode(Animation.RESTART);
        contrary_animation.setInterpolator(lin);

        shot_an = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shot_an.setDuration(1000); // 设置动画持续时间
        shot_an.setRepeatCount(Animation.INFINITE);
        shot_an.setRepeatMode(Animation.RESTART);
        shot_an.setInterpolator(lin);

        // The full filter holds eight actions: getdeviceinfo, controlinfo, result, trans, error,
        // talk, authority and sso. onMessage has branches for all of these except sso.
        filter.addAction("cn.fennenia.iot.talk");
        filter.addAction("cn.fennenia.iot.authority");
        filter.addAction("cn.fennenia.iot.sso");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, filter);

        initViewPager();
        boolean shake = (Boolean) getArguments().get("shake");
        if (shake) {
            MenuClick(5);
        }
        return view;
    }

    /**
     * Binds every view and wires the listeners. The six grid entries carry their pager index as a
     * tag (voice 0, video 1, device 2, environmental 3, watch 4, SOS 5), matching the order in
     * which initViewPager adds fragments, so onClick opens a page with MenuClick on that tag.
     * Arrow, zoom and talk buttons use onTouch so that both press and release are seen, while the
     * video surface uses suftouch.
     */
    private void initViews(View view) {
        viewPager = (MyViewPager) view.findViewById(R.id.child_vp);
        ll_number = (LinearLayout) view.findViewById(R.id.ll);
        vp_action = (ImageView) view.findViewById(R.id.img_guard_function);
        ll_vp_menu = (LinearLayout) view.findViewById(R.id.ll_vp_menu);
        surfaceview = (SurfaceView) view.findViewById(R.id.sf_view);
        video_name = (TextView) view.findViewById(R.id.video_name);
        vp_title_back = (TextView) view.findViewById(R.id.vp_menu_back);
        ll_play = (LinearLayout) view.findViewById(R.id.ll_play);
        surfaceview.getHolder().addCallback(callback);
        video_loding = (ProgressBar) view.findViewById(R.id.pro_video_loading);
        rl_menu = (RelativeLayout) view.findViewById(R.id.rl_menu);
        rl_sf_parent = (RelativeLayout) view.findViewById(R.id.rl_sf);
        rl_land = (RelativeLayout) view.findViewById(R.id.land_menu);
        portrait_toolbar = (RelativeLayout) view.findViewById(R.id.video_portrait_toolbar);
        landscape_bottom_toolbar = (LinearLayout) view.findViewById(R.id.v_bottom);
        landscape_top_toolbar = (RelativeLayout) view.findViewById(R.id.v_top);
        img_left = (ImageView) view.findViewById(R.id.img_left);
        img_down = (ImageView) view.findViewById(R.id.img_down);
        img_right = (ImageView) view.findViewById(R.id.img_right);
        img_up = (ImageView) view.findViewById(R.id.img_up);
        img_amplify = (ImageView) view.findViewById(R.id.img_bigger);
        img_shrink = (ImageView) view.findViewById(R.id.img_smaller);
        img_set = (ImageView) view.findViewById(R.id.img_set);
        left_menu = (LinearLayout) view.findViewById(R.id.left_menu);
        right_menu = (RelativeLayout) view.findViewById(R.id.right_menu);
        control = (TextView) view.findViewById(R.id.control);
        ll_title = (LinearLayout) view.findViewById(R.id.ll_title);
        vp = (CustomViewPager) view.findViewById(R.id.menu_pager);
        video_sensor = (TextView) view.findViewById(R.id.video_sensor);
        video_preset = (TextView) view.findViewById(R.id.video_preset);
        video_control = (TextView) view.findViewById(R.id.video_control);
        video_voice = (TextView) view.findViewById(R.id.video_voice);
        vp_title = (TextView) view.findViewById(R.id.vp_title);
        vp_top = (RelativeLayout) view.findViewById(R.id.vp_top);
        table_menu = (LinearLayout) view.findViewById(R.id.video_menu);
        edt_rename_name = (EditText) view.findViewById(R.id.rename_name);
        edt_add_name = (EditText) view.findViewById(R.id.add_name);
        preset_exit = (ImageView) view.findViewById(R.id.preset_close);
        ll_rename = (LinearLayout) view.findViewById(R.id.preset_rename);
        ll_reset = (LinearLayout) view.findViewById(R.id.ll_reset);
        rl_anim = (RelativeLayout) view.findViewById(R.id.rl_animation);
        img_anim = (ImageView) view.findViewById(R.id.scaleimg); // 背景动画
        img_alpha = (ImageView) view.findViewById(R.id.alphaimg);
        add_next = (Button) view.findViewById(R.id.preset_next);
        ll_addpreset = (LinearLayout) view.findViewById(R.id.preset_add);
        goto_preset = (Button) view.findViewById(R.id.goto_preset);
        reset = (Button) view.findViewById(R.id.reset_preset);
        add_back = (Button) view.findViewById(R.id.add_back);
        add_sure = (Button) view.findViewById(R.id.add_sure);
        rename_sure = (Button) view.findViewById(R.id.rename_sure);
        add_preset = (TextView) view.findViewById(R.id.add);
        tip_img_mode = (ImageView) view.findViewById(R.id.tip_img_mode);
        speak_txt = (TextView) view.findViewById(R.id.speak_txt);
        parkaction = (TextView) view.findViewById(R.id.parkaction);
        fix = (TextView) view.findViewById(R.id.fix);
        track = (TextView) view.findViewById(R.id.track);
        ll_mode = (LinearLayout) view.findViewById(R.id.mode);
        sound = (TextView) view.findViewById(R.id.sound);
        record = (TextView) view.findViewById(R.id.record);
        img_video_fullscreen = (ImageView) view.findViewById(R.id.img_video_fs);
        img_video_pause = (ImageView) view.findViewById(R.id.img_video_pause);
        count_page = (TextView) view.findViewById(R.id.txt_page_count);
        pro_left = (ProgressBar) view.findViewById(R.id.pro_left);
        pro_right = (ProgressBar) view.findViewById(R.id.pro_right);
        img_load_f = (ImageView) view.findViewById(R.id.img_load_f);
        img_load_s = (ImageView) view.findViewById(R.id.img_load_s);
        img_load_t = (ImageView) view.findViewById(R.id.img_load_t);
        voice_identify = (ImageView) view.findViewById(R.id.img_voice_identify);
        noVideo = (TextView) view.findViewById(R.id.wm_noVideo);
        speak_btn = (Button) view.findViewById(R.id.speak_btn);
        p_gesture_tip = (TextView) view.findViewById(R.id.p_gesture_tip);
        gesture_tip = (TextView) view.findViewById(R.id.gesture_tip);
        txt_wakeup = (TextView) view.findViewById(R.id.GS_wakeup);
        txt_controller = (TextView) view.findViewById(R.id.GS_controls);
        rl_title = (RelativeLayout) view.findViewById(R.id.title);
        ll_vp_menu_video = (LinearLayout) view.findViewById(R.id.ll_vp_video);
        ll_vp_menu_video.setTag(1);
        ll_vp_menu_sos = (LinearLayout) view.findViewById(R.id.ll_vp_SOS);
        ll_vp_menu_sos.setTag(5);
        ll_vp_menu_voice = (LinearLayout) view.findViewById(R.id.ll_vp_voice);
        ll_vp_menu_voice.setTag(0);
        ll_vp_menu_environmental = (LinearLayout) view.findViewById(R.id.ll_vp_environmental);
        ll_vp_menu_environmental.setTag(3);
        ll_vp_menu_watch = (LinearLayout) view.findViewById(R.id.ll_vp_watch);
        ll_vp_menu_watch.setTag(4);
        ll_vp_menu_device = (LinearLayout) view.findViewById(R.id.ll_vp_device);
        ll_vp_menu_device.setTag(2);
        viewPager.setOnPageChangeListener(this);
        ll_number.setOnClickListener(this);
        ll_vp_menu_video.setOnClickListener(this);
        ll_vp_menu_sos.setOnClickListener(this);
        ll_vp_menu_voice.setOnClickListener(this);
        ll_vp_menu_environmental.setOnClickListener(this);
        ll_vp_menu_watch.setOnClickListener(this);
        ll_vp_menu_device.setOnClickListener(this);
        ll_play.setOnClickListener(this);
        vp_title_back.setOnClickListener(this);
        vp_action.setOnClickListener(this);
        surfaceview.setOnTouchListener(suftouch);
        img_left.setOnTouchListener(this);
        img_down.setOnTouchListener(this);
        img_right.setOnTouchListener(this);
        img_up.setOnTouchListener(this);
        img_amplify.setOnTouchListener(this);
        img_shrink.setOnTouchListener(this);
        img_set.setOnClickListener(this);
        control.setOnClickListener(this);
        ll_title.setOnClickListener(this);
        video_sensor.setOnClickListener(this);
        video_preset.setOnClickListener(this);
        video_control.setOnClickListener(this);
        video_voice.setOnClickListener(this);
        img_video_pause.setOnClickListener(this);
        img_video_fullscreen.setOnClickListener(this);
        speak_btn.setOnTouchListener(this);
        rename_sure.setOnClickListener(this);
        preset_exit.setOnClickListener(this);
        goto_preset.setOnClickListener(this);
        add_next.setOnClickListener(this);
        add_back.setOnClickListener(this);
        add_sure.setOnClickListener(this);
        reset.setOnClickListener(this);
        add_preset.setOnClickListener(this);
        img_load_t.setOnClickListener(this);
        txt_wakeup.setOnClickListener(this);
        txt_controller.setOnClickListener(this);
        // Starts with the tag of page 0, so the title action works before the first onPageSelected
        // call.
        vp_action.setTag("voice");
    }

    /**
     * Title action button. Its tag, set per page in onPageSelected, decides what the
     * img_guard_function branch of onClick does.
     */
    private ImageView vp_action;
    private LinearLayout ll_vp_menu_video; // 视频
    private LinearLayout ll_vp_menu_sos; // 报警
    private LinearLayout ll_vp_menu_voice; // 对讲
    private LinearLayout ll_vp_menu_environmental; // 环境侦测
    private LinearLayout ll_vp_menu_watch; // 守护人设置
    private LinearLayout ll_vp_menu_device; // 我的设备

    /**
     * Refills fragments with six new child fragments in pager order and installs a new adapter. It
     * runs at creation, when turning back to portrait (leaving landscape emptied the list), and
     * from handler case 1 when the list is empty. The order must stay in step with the grid tags,
     * the index checks in onPageSelected and the page-5 jumps.
     */
    private void initViewPager() {
        if (fragments != null) {
            fragments.clear();
        } else {
            fragments = new ArrayList<Fragment>();
        }
        Fragment envdetectionfragment = new WatchmenENVDetectionFragment();
        Fragment presetfragment = new WatchmenPresetFragment();
        Fragment videocontrolfragment = new WatchmenVideoControlFragment();
        Fragment sosfragment = new WatchmenSOSFragment();
        Fragment voicefragment = new VoiceFragment();
        Fragment devicecontrolfragment = new WatchmenDeviceControlFragment();
        fragments.add(voicefragment);
        fragments.add(videocontrolfragment);
        fragments.add(devicecontrolfragment);
        fragments.add(envdetectionfragment);
        fragments.add(presetfragment);
        fragments.add(sosfragment);
        Padapter = new WatchmenFragmentChildAdapter(this, fragments);
        viewPager.setAdapter(Padapter);
    }

    /**
     * Index of the landscape dot shown as current. It is kept in step with the landscape pager by
     * setLandCurDot.
     */
    private int currentpos;
    private ImageView[] landscape_dots;

    /**
     * Builds four landscape pages and gives all of them the same Bundle, holding the scene,
     * username, controller jid and id, and usertype "watchmen". onResume later writes updated
     * values into each page's arguments when the controller changes. Page order is video-voice 0,
     * preset 1, induce 2, control 3, which onPageSelected's landscape titles and the video_* click
     * cases rely on.
     */
    private void initLandViewPager() {
        if (landFragments == null) {
            landFragments = new ArrayList<Fragment>();
        } else {
            landFragments.clear();
        }
        Fragment presetft = new WatchmenLandPresetFragment();
        Fragment SeeControlt = new SeeControlFragment();
        Fragment SeeInduceft = new SeeInduceFragment();
        Fragment videovoice = new WatchmenLandVideoVoiceFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("iotdevice", scene);
        bundle.putString("username", controller.getUser().getUsername());
        bundle.putString("jid", controller.getJid());
        bundle.putInt("controller_id", controller.getId());
        bundle.putString("usertype", "watchmen");
        presetft.setArguments(bundle);
        SeeControlt.setArguments(bundle);
        SeeInduceft.setArguments(bundle);
        videovoice.setArguments(bundle);

        landFragments.add(videovoice);
        landFragments.add(presetft);
        landFragments.add(SeeInduceft);
        landFragments.add(SeeControlt);

        land_adapter = new FragAdapter(getActivity()
                .getSupportFragmentManager(), landFragments);
        vp.setOffscreenPageLimit(0);
        vp.setOnPageChangeListener(this);
        vp.setAdapter(land_adapter);
        initLandscapeDots();
    }

    /**
     * Expects the first four children of ll_number to be ImageViews and tags each with its index.
     * A disabled dot marks the current page, and the current page starts at 0.
     */
    private void initLandscapeDots() {
        landscape_dots = new ImageView[4];
        ll_number.setOnClickListener(this);
        for (int i = 0; i < 4; i++) {
            landscape_dots[i] = (ImageView) ll_number.getChildAt(i);
            landscape_dots[i].setEnabled(true);
            landscape_dots[i].setTag(i);
        }

        currentpos = 0;
        landscape_dots[currentpos].setEnabled(false);
    }

    /**
     * Ignores positions outside 0..3 and repeats of the current one. Example: moving from 0 to 2
     * disables dot 2, re-enables dot 0 and stores 2.
     */
    private void setLandCurDot(int positon) {
        if (positon < 0 || positon > 3 || currentpos == positon) {
            return;
        }
        landscape_dots[positon].setEnabled(false);
        landscape_dots[currentpos].setEnabled(true);
        currentpos = positon;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Both pagers report here, so the display rotation decides which one the index belongs to:
     * rotation 0 means the six-page portrait pager, and rotation 1 or 3 means the four-page
     * landscape pager. In portrait, each page sets the counter and the action button's image and
     * tag. For example, page 4 shows "5/6" and the tag AddPreset.
     */
    @Override
    public void onPageSelected(int i) {
        if (orientation == 0) {
            // The title bar may have been hidden by hideTitle or by the AddPreset action. A page
            // change brings it back, unless the grid menu is what is showing.
            if (rl_menu.getVisibility() == View.GONE && !isMenuPage) {
                rl_menu.setVisibility(View.VISIBLE);
            }

            count_page.setText((i + 1) + "/6");

            if (i == 0) {
                vp_action.setImageResource(R.drawable.wm_vp_title_micr_hover);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("voice");

            } else if (i == 1) {
                vp_action.setImageResource(R.drawable.wm_refresh_trans);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("refresh_trans");
            } else if (i == 2) {
                vp_action.setImageResource(R.drawable.wm_vp_title_refresh);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("Refresh_dev");
            } else if (i == 3) {
                vp_action.setImageResource(R.drawable.wm_vp_title_refresh);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("Refresh");
            } else if (i == 4) {
                vp_action.setImageResource(R.drawable.wm_preset_add);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("AddPreset");
            } else if (i == 5) {
                vp_action.setImageResource(R.drawable.wm_sos_address_edit);
                vp_action.setVisibility(View.VISIBLE);
                vp_action.setTag("management_address");
            }
        } else if (orientation == 1 || orientation == 3) {
            setLandCurDot(i);
            if (i == 0) {
                add_preset.setVisibility(View.GONE);
                vp_title.setText(R.string.menu8);
            } else if (i == 1) {
                // The add button only appears on the preset page, and only while the camera has
                // not reported that presets are unsupported.
                if (!nosup_preset)
                    add_preset.setVisibility(View.VISIBLE);
                vp_title.setText(R.string.preset);
            } else if (i == 2) {
                add_preset.setVisibility(View.GONE);
                vp_title.setText(R.string.video_sense);
            } else if (i == 3) {

                add_preset.setVisibility(View.GONE);
                vp_title.setText(R.string.video_control);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private int color_blue, color_white;

    /**
     * The host must be a WatchmenIndexActivity that also implements bottomMenuListener, or these
     * casts throw. Registering handler here lets the activity post messages 1 to 3 to this
     * fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (WatchmenIndexActivity) activity;
        mActivity.setHandler(handler);
        myListener = (bottomMenuListener) activity;
    }

    private Scene scene;

    /**
     * Asks the service for a fresh camera snapshot; does nothing when the controller has no
     * scenes. scene must be non-null here, and both callers check it. The order name carries the
     * scene's id and type, e.g. "getrealpic_12_7"; the reply is handled in the cn.fennenia.iot.trans
     * branch of onMessage.
     */
    private void getTrans() {
        List<Scene> scenes = DataSupport.where("controller_id=?",
                controller.getId() + "").find(Scene.class);
        if (scenes.size() > 0) {
            Intent intent = new Intent(getActivity(), IotService.class);
            intent.setAction("cn.fennenia.iot.trans");
            intent.putExtra("scene", scene);
            intent.putExtra("size", "nm");
            intent.putExtra("ordername", "getrealpic" + "_" + scene.getId() + "_" + scene.getType());
            getActivity().startService(intent);
        }
    }

    /**
     * Either "add_preset" or "reset_preset". When the left menu is dismissed during an edit, it
     * decides which editing panel comes back.
     */
    String preset_action;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Play swaps the play button for the loading spinner and asks the controller to push
            // to a new live URL under this device's GUID. Playback starts in play() once the
            // cn.fennenia.iot.controlinfo reply arrives. The mLock set here is what stopVideo and the
            // error branches check later.
            case R.id.ll_play:
                ll_play.setVisibility(View.GONE);
                video_loding.setVisibility(View.VISIBLE);
                mLock = new WakeupManager(getActivity());
                mLock.startUI();
                Intent ioService = new Intent(getActivity(), IotService.class);
                ioService.setAction("cn.fennenia.iot.controlinfo");
                ioService.putExtra(
                        "jid",
                        IotDeviceManager.getInstance()
                                .getIotJid());
                ioService.putExtra("scene", scene);
                ioService.putExtra("url", "rtmp://" + video_server + "/gslive/"
                        + SystemManager.GUID());
                ioService.putExtra("state", "play");
                ioService.putExtra("ordername", "startCamera");
                getActivity().startService(ioService);
                getCameraInfo();
                break;
            // Stops the stream and the heartbeat through stopVideo and hides the portrait toolbar
            // that held the pause button.
            case R.id.img_video_pause:
                stopVideo();
                portrait_toolbar.setVisibility(View.GONE);
                break;
            // Forces landscape. After 1.5 s, resetOr switches to sensor rotation if a stream is
            // still playing, so the user can turn back, or to portrait if not.
            case R.id.img_video_fs:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                handler.postDelayed(resetOr, 1500);
                break;
            // Cancels listening from the spinner. If the spin animations are still running, they
            // are stopped and the action button returns. The title counter and back button are
            // restored, and message 2 goes to voiceHandler.
            case R.id.img_load_t:
                if (!(load_animation.hasEnded())) {
                    load_animation.cancel();
                    contrary_animation.cancel();
                    img_load_f.clearAnimation();
                    img_load_s.clearAnimation();
                    img_load_t.clearAnimation();
                    img_load_f.setVisibility(View.INVISIBLE);
                    img_load_s.setVisibility(View.GONE);
                    img_load_t.setVisibility(View.GONE);
                    pro_left.setVisibility(View.GONE);
                    pro_right.setVisibility(View.GONE);
                    vp_action.setVisibility(View.VISIBLE);
                }
                shot_an.cancel();
                voice_identify.clearAnimation();
                voice_identify.setVisibility(View.GONE);
                vp_action.setBackgroundResource(R.drawable.selector_wm_function);
                if (count_page.getVisibility() == View.GONE) {
                    count_page.setVisibility(View.VISIBLE);
                    vp_title_back.setVisibility(View.VISIBLE);
                }
                Message hand = new Message();
                hand.what = 2;
                voiceHandler.sendMessage(hand);
                break;
            // The action button's meaning follows the tag of the current portrait page. Each
            // branch either posts a numbered message to voiceHandler or starts an activity or
            // request.
            case R.id.img_guard_function:
                if ("voice".equals(vp_action.getTag())) {
                    // A second press while the recognition icon is showing only posts message 2 to
                    // this fragment's own handler, which shows a toast, and does not start
                    // listening again.
                    if (voice_identify.getVisibility() == View.VISIBLE) {
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    // Shows both spinners and level bars, hides the action button, title counter
                    // and back button, and sends message 1 to voiceHandler.
                    img_load_f.setVisibility(View.VISIBLE);
                    img_load_s.setVisibility(View.VISIBLE);
                    img_load_t.setVisibility(View.VISIBLE);
                    pro_left.setVisibility(View.VISIBLE);
                    pro_right.setVisibility(View.VISIBLE);
                    vp_action.setVisibility(View.GONE);
                    voice_identify.setVisibility(View.GONE);
                    img_load_f.setAnimation(load_animation);
                    img_load_s.setAnimation(load_animation);
                    img_load_t.setAnimation(contrary_animation);
                    load_animation.start();
                    contrary_animation.start();
                    Message m = new Message();
                    m.what = 1;
                    voiceHandler.sendMessage(m);
                    count_page.setVisibility(View.GONE);
                    vp_title_back.setVisibility(View.GONE);
                } else if ("AddPreset".equals(vp_action.getTag())) {
                    // Adding a preset needs a camera scene. The title bar is hidden until
                    // presetend shows it again.
                    if (scene == null) {
                        GSUtil.showToast(getActivity(), "无可用视频设备", 0, 1, 0);
                        break;
                    }
                    Message m = new Message();
                    m.what = 3;
                    voiceHandler.sendMessage(m);
                    rl_menu.setVisibility(View.GONE);
                } else if ("Refresh".equals(vp_action.getTag())) {
                    Message be = new Message();
                    be.what = 4;
                    voiceHandler.sendMessage(be);
                    GSUtil.showToast(getActivity(), "正在刷新", 0, 1, 0);
                } else if ("Refresh_dev".equals(vp_action.getTag())) {
                    Message be = new Message();
                    be.what = 18;
                    voiceHandler.sendMessage(be);
                    GSUtil.showToast(getActivity(), "正在刷新", 0, 1, 0);
                } else if ("management_address".equals(vp_action.getTag())) {
                    Intent intent = new Intent(getActivity(), WatchmenAddressMGTActivity.class);
                    // Request code 4 is answered in onActivityResult, where result 44 forwards
                    // message 17.
                    startActivityForResult(intent, 4);
                } else if ("refresh_trans".equals(vp_action.getTag())) {
                    if (scene == null) {
                        GSUtil.showToast(getActivity(), "无可用视频设备", 0, 1, 0);
                        break;
                    }
                    GSUtil.showToast(getActivity(), "正在刷新截图", 0, 1, 0);
                    getTrans();
                }
                break;
            // Returns from the portrait pager to the grid menu and restores the tab bar.
            // isMenuPage records that the grid is showing.
            case R.id.vp_menu_back:
                myListener.showTabMenu();
                ll_vp_menu.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                rl_menu.setVisibility(View.GONE);
                isMenuPage = true;
                break;
            case R.id.ll_vp_voice:
                MenuClick((Integer) ll_vp_menu_voice.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_vp_video:
                MenuClick((Integer) ll_vp_menu_video.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_vp_device:
                MenuClick((Integer) ll_vp_menu_device.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_vp_environmental:
                MenuClick((Integer) ll_vp_menu_environmental.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_vp_watch:
                MenuClick((Integer) ll_vp_menu_watch.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_vp_SOS:
                MenuClick((Integer) ll_vp_menu_sos.getTag());
                isMenuPage = false;
                break;
            case R.id.ll_title:
                // resetOr decides again after 1.5 s.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                handler.postDelayed(resetOr, 1500);
                break;
            // Slides in the right control menu and hides both landscape toolbars. menulistener
            // hides the menu again when its exit animation ends.
            case R.id.control:
                Animation ranimation = AnimationUtils.loadAnimation(this
                        .getActivity(), R.anim.infromright);
                right_menu.setVisibility(View.VISIBLE);
                right_menu.setAnimation(ranimation);
                landscape_top_toolbar.setVisibility(View.GONE);
                landscape_bottom_toolbar.setVisibility(View.GONE);
                break;
            // Slides in the left menu. During a preset edit it also hides every editing panel, and
            // the surface press branch restores the right one from preset_action when the menu is
            // dismissed.
            case R.id.img_set:
                Animation animation = AnimationUtils.loadAnimation(this
                        .getActivity(), R.anim.infromleft);
                left_menu.setVisibility(View.VISIBLE);
                left_menu.setAnimation(animation);
                landscape_bottom_toolbar.setVisibility(View.GONE);
                landscape_top_toolbar.setVisibility(View.GONE);
                if (!preset_edit) {
                    landscape_top_toolbar.setVisibility(View.GONE);
                } else {
                    ll_reset.setVisibility(View.GONE);
                    preset_exit.setVisibility(View.GONE);
                    add_preset.setVisibility(View.GONE);
                    add_next.setVisibility(View.GONE);
                    ll_addpreset.setVisibility(View.GONE);
                }
                break;// 隐藏左边预置位
            // Goto and reset are forwarded as messages 14 and 15. Reset also leaves edit mode.
            case R.id.goto_preset:
                Message msg_goto = new Message();
                msg_goto.what = 14;
                voiceHandler.sendMessage(msg_goto);
                break;
            case R.id.reset_preset:
                Message msg_reset = new Message();
                msg_reset.what = 15;
                voiceHandler.sendMessage(msg_reset);
                preset_edit = false;
                break;
            // Swaps the next button and bottom toolbar for the name entry panel. add_back reverses
            // this.
            case R.id.preset_next: // 隐藏工具
                add_next.setVisibility(View.GONE);
                landscape_bottom_toolbar.setVisibility(View.GONE);
                ll_addpreset.setVisibility(View.VISIBLE);
                break;// 添加预置位
            // Empty names are refused with a toast. Otherwise the name goes out as message 13, and
            // the rename panel gives way to the right menu.
            case R.id.rename_sure:
                String str_rename = edt_rename_name.getText().toString();
                if (!(str_rename == null || str_rename.equals(""))) {
                    Message msg_rename = new Message();
                    msg_rename.obj = str_rename;
                    msg_rename.what = 13;
                    voiceHandler.sendMessage(msg_rename);
                    preset_edit = false;
                    preset_exit.setVisibility(View.GONE);
                    ll_rename.setVisibility(View.GONE);
                    right_menu.setVisibility(View.VISIBLE);

                } else {
                    GSUtil.showToast(getActivity(), null, R.string.name_notnull, 2, 0);
                }
                break;// 重命名预置位
            case R.id.add_back:
                add_next.setVisibility(View.VISIBLE);
                ll_addpreset.setVisibility(View.GONE);
                landscape_bottom_toolbar.setVisibility(View.VISIBLE);
                break;// 返回
            // Like rename: a non-empty name is sent as message 16, the entry field is cleared and
            // edit mode ends.
            case R.id.add_sure:
                String addname = edt_add_name.getText().toString();
                if (!(addname == null || addname.equals(""))) {
                    Message msg_add = new Message();
                    msg_add.what = 16;
                    msg_add.obj = addname;
                    voiceHandler.sendMessage(msg_add);
                    preset_edit = false;
                    ll_addpreset.setVisibility(View.GONE);
                    right_menu.setVisibility(View.VISIBLE);
                    preset_exit.setVisibility(View.GONE);
                    edt_add_name.setText("");
                } else {
                    GSUtil.showToast(getActivity(), null, R.string.name_notnull, 2, 0);
                }
                break;

            // Closes the landscape pager and returns to its table menu.
            case R.id.ll:
                vp.setVisibility(View.GONE);
                vp_top.setVisibility(View.GONE);
                table_menu.setVisibility(View.VISIBLE);
                break;
            // Each table entry opens a fixed landscape page: voice 0, preset 1, sensor 2, control
            // 3. The add button is only shown for the preset page.
            case R.id.video_voice:
                vp.setCurrentItem(0);
                vp.setVisibility(View.VISIBLE);
                vp_top.setVisibility(View.VISIBLE);
                add_preset.setVisibility(View.GONE);
                table_menu.setVisibility(View.GONE);
                vp_title.setText(R.string.menu8);
                break;
            case R.id.video_sensor:
                vp.setCurrentItem(2);
                vp.setVisibility(View.VISIBLE);
                vp_top.setVisibility(View.VISIBLE);
                add_preset.setVisibility(View.GONE);
                table_menu.setVisibility(View.GONE);
                vp_title.setText(R.string.video_sense);
                break;
            case R.id.video_preset:
                vp.setCurrentItem(1);
                vp.setVisibility(View.VISIBLE);
                vp_top.setVisibility(View.VISIBLE);
                add_preset.setVisibility(View.VISIBLE);
                table_menu.setVisibility(View.GONE);
                vp_title.setText(R.string.preset);
                break;
            case R.id.video_control:
                vp.setCurrentItem(3);
                vp.setVisibility(View.VISIBLE);
                vp_top.setVisibility(View.VISIBLE);
                add_preset.setVisibility(View.GONE);
                table_menu.setVisibility(View.GONE);
                vp_title.setText(R.string.video_control);
                break;
            // Enters add mode: the right menu is hidden, and the camera toolbar, exit button and
            // next button are shown, so the camera can be aimed before the preset is named.
            case R.id.add:
                preset_edit = true;
                preset_action = "add_preset";
                right_menu.setVisibility(View.GONE);
                landscape_bottom_toolbar.setVisibility(View.VISIBLE);
                preset_exit.setVisibility(View.VISIBLE);
                add_next.setVisibility(View.VISIBLE);
                break;
            // Leaves any preset edit and hides every editing panel, returning to the right menu.
            case R.id.preset_close:
                preset_edit = false;
                preset_exit.setVisibility(View.GONE);
                ll_rename.setVisibility(View.GONE);
                right_menu.setVisibility(View.VISIBLE);
                landscape_bottom_toolbar.setVisibility(View.GONE);
                ll_reset.setVisibility(View.GONE);
                add_next.setVisibility(View.GONE);
                ll_addpreset.setVisibility(View.GONE);
                break;
            case R.id.GS_controls:
                Intent intent = new Intent(getActivity(), ChangeControlActivity.class);
                startActivity(intent);
                break;
            // The wake-up screen receives the current controller and scene, which may be null when
            // the controller has no camera.
            case R.id.GS_wakeup:
                Intent wakeup = new Intent(getActivity(), WakeUpActivity.class);
                wakeup.putExtra("controller", controller);
                wakeup.putExtra("scene", scene);
                startActivity(wakeup);
                break;
            default:
                break;
        }
    }

    /**
     * voiceHandler must be set before any path that sends to it. onClick, StartToTalk,
     * onActivityResult, onAutoStop and the talk replies call sendMessage without checking it; only
     * the busy dialog checks for null.
     */
    public void setHandler(Handler emotionalHandler) {
        this.voiceHandler = emotionalHandler;
    }

    /**
     * Hides the tab bar and the grid, and jumps the portrait pager to the given index without
     * animation, so opening a page from the grid does not scroll through the others.
     */
    private void MenuClick(int location) {
        myListener.hideTabMenu();
        viewPager.setVisibility(View.VISIBLE);
        rl_menu.setVisibility(View.VISIBLE);
        viewPager.setCurrentItem(location, false);
        ll_vp_menu.setVisibility(View.GONE);
    }

    /**
     * Runs on the cn.fennenia.iot.controlinfo reply to startCamera. Picks the controller's first
     * type "7" scene, starts the heartbeat, sets up the controls from the scene's camera flags and
     * opens the stream. Does nothing when the controller has no such scenes.
     */
    private void play() {
        List<Scene> scenes = DataSupport.where("controller_id=? and type = ?",
                controller.getId() + "", "7").find(Scene.class);
        if (scenes.size() > 0) {
            scene = scenes.get(0);
            // Clears the snapshot background set by the trans reply or onResume, so the video
            // frames are visible.
            surfaceview.setBackgroundColor(getResources().getColor(R.color.transparent));
            // Type 1 schedules the keep-alive; the first send happens immediately.
            startDeviceHeartbeat(1);
            mPlayer = GSIOTLoader.getPlayerInstance();
            mPlayer.setAudioHandler(this);
            // The same sound, talk-label and track/parkaction checks appear twice in this method;
            // the later assignments set the same texts again.
            if (scene.getCamera_sound() == 1 || scene.getCamera_sound() == 2) {
                sound.setText(R.string.environment_sound);
            } else if (scene.getCamera_sound() == 3) {
                sound.setText(R.string.tapes);
            } else {
                sound.setText(R.string.nosupport);
            }
            // A camera without PTZ loses its four arrow buttons, and one without focal control
            // loses the zoom buttons. The enabled-state calls only matter when the flag is 1.
            if (scene.getCamera_ptz() == 1) {
                img_up.setEnabled(true);
                img_down.setEnabled(true);
                img_left.setEnabled(true);
                img_right.setEnabled(true);
            } else {
                img_up.setVisibility(View.GONE);
                img_down.setVisibility(View.GONE);
                img_left.setVisibility(View.GONE);
                img_right.setVisibility(View.GONE);
            }
            if (scene.getCamera_focal() == 1) {
                img_shrink.setEnabled(true);
                img_amplify.setEnabled(true);
            } else {
                img_shrink.setVisibility(View.GONE);
                img_amplify.setVisibility(View.GONE);
            }

            if (scene.getCamera_record() == 1) {
                record.setText(R.string.hasenable);
            } else {
                record.setText(R.string.unable);
            }
            if (scene.getCamera_sound() == 1 || scene.getCamera_sound() == 2) {
                sound.setText(R.string.environment_sound);
            } else if (scene.getCamera_sound() == 3) {
                sound.setText(R.string.tapes);
            } else {
                sound.setText(R.string.nosupport);
            }

            if (scene.getCamera_talk() == 1) {
                speak_txt.setText(R.string.camera_talk);
            } else {
                speak_txt.setText(R.string.speak_device);
            }
            // Highlights the fixed mode when neither track nor parkaction is on, for each pairing
            // of 0 with 0 or -1. The two checks that follow override this when either flag is 1.
            // Example: track 1 with parkaction 0 skips this block, and the track block turns track
            // blue and shows the mode tip.
            if ((scene.getCamera_track() == -1 && scene.getCamera_parkaction() == 0) || (scene.getCamera_parkaction() == -1 && scene.getCamera_track() == 0) || (scene.getCamera_parkaction() == 0 && scene.getCamera_track() == 0)) {
                track.setTextColor(color_white);
                parkaction.setTextColor(color_white);
                fix.setTextColor(color_blue);
            }
            if (scene.getCamera_parkaction() == 1) {
                track.setTextColor(color_white);
                parkaction.setTextColor(color_blue);
                fix.setTextColor(color_white);
                tip_img_mode.setVisibility(View.VISIBLE);
            } else if (scene.getCamera_parkaction() == -1) {
                parkaction.setVisibility(View.GONE);
            }
            if (scene.getCamera_track() == 1) {
                track.setTextColor(color_blue);
                parkaction.setTextColor(color_white);
                fix.setTextColor(color_white);
                tip_img_mode.setVisibility(View.VISIBLE);
            } else if (scene.getCamera_track() == -1) {
                track.setVisibility(View.GONE);
            }

            if (scene.getCamera_talk() == 1) {
                speak_txt.setText(R.string.camera_talk);
            } else {
                speak_txt.setText(R.string.speak_device);
            }
            // With both modes at -1, the whole mode row is hidden rather than only the two
            // entries.
            if (scene.getCamera_parkaction() == -1 && scene.getCamera_track() == -1) {
                ll_mode.setVisibility(View.GONE);
            }
            try {
                // An illegal argument returns straight away. The other two failures also cancel
                // the heartbeat, show a playback-failed toast and bring back the play button.
                mPlayer.setDataSource(scene.getCamera_url());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            } catch (IllegalStateException e) {
                if (rtmpStreamTimer != null) {
                    rtmpStreamTimer.cancel();
                    rtmpStreamTimer = null;
                }

                GSUtil.showToast(getActivity(), "视频播放失败", 0, 1, 0);
                if (ll_play.getVisibility() == View.GONE) {
                    ll_play.setVisibility(View.VISIBLE);
                    video_loding.setVisibility(View.GONE);
                }
                e.printStackTrace();
                return;
            } catch (IOException e) {
                if (rtmpStreamTimer != null) {
                    rtmpStreamTimer.cancel();
                    rtmpStreamTimer = null;
                }

                GSUtil.showToast(getActivity(), "视频播放失败", 0, 1, 0);
                if (ll_play.getVisibility() == View.GONE) {
                    ll_play.setVisibility(View.VISIBLE);
                    video_loding.setVisibility(View.GONE);
                }
                e.printStackTrace();
                return;
            }
            // Cleared before resetOr runs 500 ms later, so resetOr allows sensor rotation while
            // the stream plays.
            released = false;
            handler.postDelayed(resetOr, 500);
            // openVideo only logs its errors, so startVideo always follows and hides the loading
            // spinner.
            openVideo();
            startVideo();
        }
    }

    /**
     * Only type 1 schedules a task. It sends the scene's mid, type and camera URL at once and then
     * every 20000 ms; over one minute that is four sends, at 0, 20, 40 and 60 s. Type 2, used by
     * the session reply, only creates the timer if none exists. Every type 1 call adds another
     * task to the same timer until stopVideo cancels it.
     */
    private void startDeviceHeartbeat(int type) {
        if (rtmpStreamTimer == null) {
            rtmpStreamTimer = new Timer();
        }

        switch (type) {
            case 1:
                rtmpStreamTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent iotService = new Intent(getActivity(),
                                IotService.class);
                        iotService.setAction("cn.fennenia.iot.heartbeat");
                        iotService.putExtra("id", scene.getMid());
                        iotService.putExtra("type", scene.getType());
                        iotService.putExtra("var", scene.getCamera_url());
                        getActivity().startService(iotService);
                    }
                }, 0, 20000);
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the surface stored by the SurfaceHolder callback and prepares the player. Both
     * failures are only logged.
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
        video_loding.setVisibility(View.GONE);
        mPlayer.start();
    }

    /**
     * Called by the player when it needs an audio output. It maps the stereo and 16-bit flags to
     * AudioFormat constants and sizes the buffer at four times the platform minimum. The track is
     * created only once; later calls reuse the existing one with its original settings. The method
     * returns 0 on success or reuse, and -1 (with the track left null) when the track fails to
     * initialise.
     */
    @Override
    public int onAudioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

        if (mAudioTrack == null) {
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, audioFormat, minBufferSize,
                    AudioTrack.MODE_STREAM);
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e("watchmen", "Failed during initialization of Audio Track");
                mAudioTrack = null;
                return -1;
            }
        }
        return 0;
    }

    @Override
    public void onAudioWriteShortBuffer(short[] buf) {

    }

    /**
     * Writes the whole buffer even when AudioTrack accepts only part of it. A positive result
     * advances the offset, zero waits 1 ms and retries, and a negative result logs and drops the
     * rest. Example: a 4096-byte buffer written as 2048 and then 2048 ends after two writes.
     */
    @Override
    public void onAudioWriteByteBuffer(byte[] buf) {
        for (int i = 0; i < buf.length; ) {
            int result = mAudioTrack.write(buf, i, buf.length - i);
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
        if (mAudioTrack != null)
            mAudioTrack.play();
    }

    @Override

    public void onAudioStop() {
        onAudioQuit();
    }

    /**
     * Stops and releases the track and clears the field, so the next onAudioInit creates a new
     * one. onAudioStop takes the same path.
     */
    @Override
    public void onAudioQuit() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Runs once RtmpPublish has connected, and acts only when an accept reply created audioCap. It
     * tells the controller where the voice stream is published. The camera's mid and type are
     * named as the target when the camera supports talk; otherwise id 0 and type 0 are sent.
     * Recording starts before the send thread so its first read has data.
     */
    @Override
    public void onPublishStart() {
        if (audioCap != null) {
            IotTalk session = new IotTalk();
            session.setType("voice");
            session.setCommand("session");
            session.setProtocol("rtmp");
            session.setUrl(url);
            IotDevice dev = new IotDevice();

            if (scene.getCamera_talk() == 1) {
                dev.setId(scene.getMid());
                dev.setType(scene.getType());
            } else {
                dev.setId(0);
                dev.setType(0);
            }
            session.AddDevice(dev);

            Intent iotservice = new Intent(getActivity(), IotService.class);
            iotservice.setAction("cn.fennenia.iot.talk");
            iotservice.putExtra("jid", controller.getJid());
            iotservice.putExtra("talk", session);
            iotservice.putExtra("commandid", "talk_session");
            getActivity().startService(iotservice);

            sendThread = new VoiceSendThread();
            audioCap.startRecording();
            sendThread.start();
        }
    }

    /**
     * Clears talking and waits for the send thread to finish. That thread's own cleanup stops and
     * releases the recorder and stops the publisher.
     */
    @Override
    public void onPublishStop(int code) {
        Log.e(TAG, "code:" + code);
        if (audioCap != null) {
            talking = false;
            if (sendThread != null && sendThread.isAlive()) {
                try {
                    sendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        sendThread = null;
    }

    /**
     * Created anew on every play press. stopVideo, onDestroy and the result and 503 error branches
     * call stopUI on it.
     */
    private WakeupManager mLock;

    /**
     * Replies whose msgid is set but is not one this screen asked for are ignored. For example,
     * "getrealpic_12_7" passes because it contains "pic", and "talk_request" passes because it
     * starts with "talk"; replies with no msgid always pass. The rest is dispatched by broadcast
     * action.
     */
    @Override
    public void onMessage(Intent intent) {
        String action = intent.getAction();

        String msgid = intent.getStringExtra("msgid");
        if (msgid != null && !("startCamera".equals(msgid) || msgid.startsWith("talk")
                || "getcamerainfo".equals(msgid) || msgid.contains("pic")
                || "guard_users".equals(msgid))) {
            return;
        }
        if ("cn.fennenia.iot.controlinfo".equals(action)) {
            play();
        } else if ("cn.fennenia.iot.talk".equals(action)) {
            IotTalk talk = intent.getParcelableExtra("talk");
            String command = talk.command();
            // Builds the publish URL from the talk server and this device's GUID, then sets up an
            // 8000 Hz mono 16-bit recorder at the platform minimum buffer size. talking is set
            // before mPublish.start, so the send loop started from onPublishStart runs. If the
            // platform rejects the format, nothing is started.
            if (command.equals("accept")) {
                url = "rtmp://" + talk_server + "/gslivechat/"
                        + SystemManager.GUID();
                int minbuffer = AudioRecord.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minbuffer != AudioRecord.ERROR_BAD_VALUE) {
                    mPublish.initAudio(1, 8000, 32000);
                    audioCap = new AudioRecord(
                            MediaRecorder.AudioSource.MIC, 8000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minbuffer);
                    talking = true;
                    mPublish.start(url);
                }

            } else if (command.equals("session")) {
                session_times = -1;
                if (orientation == 1 || orientation == 3) {
                    changtxthandler.sendEmptyMessage(2);
                } else {
                    Message be = new Message();
                    be.what = 9;
                    voiceHandler.sendMessage(be);
                }
                startDeviceHeartbeat(2);
                handler.removeCallbacks(run);
            } else if (command.equals("reject")) {
                handler.removeCallbacks(run);
                busydialog();
            } else if (command.equals("quit")) {
                talking = false;
                if (orientation == 1 || orientation == 3) {
                    changtxthandler.sendEmptyMessage(3);
                } else {
                    handler.removeCallbacks(run);
                    Message be = new Message();
                    be.what = 11;
                    voiceHandler.sendMessage(be);
                }

            }
        } else if ("cn.fennenia.iot.result".equals(action)) {
            // A result code of -1 means the start request failed, so the play button comes back.
            // This branch expects a play press to have created mLock.
            IotResult result = intent.getParcelableExtra("result");
            if (result.code() == -1) {
                ll_play.setVisibility(View.VISIBLE);
                video_loding.setVisibility(View.GONE);
                mLock.stopUI();
                GSUtil.showToast(getActivity(), "视频播放失败", 0, 2, 1);
            }
        } else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
            // Passes the device description to IotDeviceManager first, then updates the mode row
            // from the camera control. An absent track or parkaction element hides its entry, an
            // enabled one is highlighted, and fixed is highlighted when every element present is
            // off. When both elements are absent, the whole row is hidden.
            IotDeviceManager iot = IotDeviceManager.getInstance();
            if (iot != null) {
                IotDevice device = intent.getParcelableExtra("device");
                String xpath = intent.getStringExtra("control");
                iot.OnDeviceInfo(device, xpath);
                if (device != null) {
                    IIotDeviceControl devicecontrol = device
                            .getDeviceControl();
                    if (devicecontrol != null
                            && devicecontrol.getElementName()
                            .equals("camera")) {
                        IotCameraControl camera = (IotCameraControl) device
                                .getDeviceControl();
                        if (camera.getTrack() != null) {
                            if (camera.getTrack().getEnable()) {
                                track.setTextColor(color_blue);
                                parkaction.setTextColor(color_white);
                                fix.setTextColor(color_white);
                                tip_img_mode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            track.setVisibility(View.GONE);
                        }
                        if (camera.getParkaction() != null) {
                            if (camera.getParkaction().getEnable() == 1) {
                                track.setTextColor(color_white);
                                parkaction.setTextColor(color_blue);
                                fix.setTextColor(color_white);
                                tip_img_mode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            parkaction.setVisibility(View.GONE);
                        }
                        if (camera.getTrack() == null
                                && camera.getParkaction() != null
                                && camera.getParkaction().getEnable() == 0
                                || camera.getParkaction() == null
                                && camera.getTrack() != null
                                && !camera.getTrack().getEnable()
                                || camera.getParkaction() != null
                                && camera.getParkaction().getEnable() == 0
                                && camera.getTrack() != null
                                && !camera.getTrack().getEnable()) {
                            track.setTextColor(color_white);
                            parkaction.setTextColor(color_white);
                            fix.setTextColor(color_blue);
                        }
                        if (camera.getParkaction() == null
                                && camera.getTrack() == null) {
                            ll_mode.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if ("cn.fennenia.iot.error".equals(action)) {
            // Error 503 is shown as the controller being offline. The play button is restored only
            // when a play press created mLock.
            int code = intent.getIntExtra("code", 0);
            if (code == 503) {
                if (mLock != null) {
                    ll_play.setVisibility(View.VISIBLE);
                    video_loding.setVisibility(View.GONE);
                    mLock.stopUI();
                }
                GSUtil.showToast(getActivity(), "控制器不在线", 0, 2, 1);
            }
        } else if ("cn.fennenia.iot.trans".equals(action)) {
            // Merges the new snapshot into the XML cache. The entry matching this controller's
            // jid, the app user and the scene's mid is overwritten, or a new entry is appended.
            // The file is then rewritten, and the image becomes the surface background.
            IotTrans trans = intent.getParcelableExtra("trans");
            String base64 = trans.getBase64();
            try {
                bitmaps = parser(Environment.getExternalStorageDirectory() + "/gsiot/gs_bitmaps.xml");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            boolean hasExist = false;
            if (bitmaps != null) {
                for (int i = 0; i < bitmaps.size(); i++) {
                    // Requires scene to be non-null, as getTrans already ensured when it sent the
                    // request.
                    if (bitmaps.get(i).getController().equals(controller.getJid()) && bitmaps.get(i).getUsername().equals(appInfo.getUsername()) && bitmaps.get(i).getSceneID().equals(scene.getMid() + "")) {
                        bitmaps.get(i).setBase64(base64);
                        hasExist = true;
                        break;
                    }
                }
            } else {
                bitmaps = new ArrayList<>();
            }
            if (!hasExist) {
                BitmapBase64 bitmapBase64 = new BitmapBase64();
                bitmapBase64.setBase64(base64);
                bitmapBase64.setController(controller.getJid());
                bitmapBase64.setUsername(appInfo.getUsername());
                bitmapBase64.setSceneID(scene.getMid() + "");
                bitmaps.add(bitmapBase64);
            }
            XmlFileCreator(bitmaps);
            bitmaps = null;
            Bitmap bitmap = GSUtil.base64ToBitmap(base64);
            Drawable drawable = new BitmapDrawable(
                    getActivity().getResources(), bitmap);
            surfaceview.setBackground(drawable);
        } else if ("cn.fennenia.iot.authority".equals(action)) {
            // Stores the controller jid followed by every enabled user's jid, joined by "<=>".
            // Example: controller a@x with enabled users b@x and c@x gives "a@x<=>b@x<=>c@x".
            String usersrt = controller.getJid();
            List<IotUser> users = ((IotUserAuthority) intent
                    .getParcelableExtra("authority")).users();
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).enable() == 1) {
                    usersrt += "<=>" + users.get(i).jid();
                }
            }
            sp_watchmen.edit().putString("users", usersrt).commit();
            return;
        }
    }

    /**
     * Unregisters the broadcast receiver added in onCreateView and releases mLock so nothing
     * reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (gsiotloader != null) {
            gsiotloader = null;
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(receiver);
            receiver = null;
        }
        if (mLock != null) {
            mLock.stopUI();
            mLock = null;
        }
        super.onDestroy();
    }

    /**
     * Child callback that opens the preset page, index 4 in the portrait pager.
     */
    @Override
    public void jumpToPreset() {
        viewPager.setCurrentItem(4);
    }

    @Override
    public void presetend() {
        rl_menu.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideTitle() {
        rl_menu.setVisibility(View.GONE);
    }

    /**
     * Busy-line dialog. OK forces the running session to quit, restores the idle talk button and
     * sends message 12 if voiceHandler is set. Cancel only closes the dialog.
     */
    protected void busydialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title)
                .setMessage(getString(R.string.speak_linebusy))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (voiceHandler != null) {
                            voiceHandler.sendEmptyMessage(12);
                        }
                        speak_btn.setBackgroundResource(R.drawable.shape_spedk_btn_blue);
                        speak_btn.setPadding(btnpadding, btnpadding / 5, btnpadding, btnpadding / 5);
                        IotTalk iottalk = new IotTalk();
                        iottalk.setType("voice");
                        iottalk.setCommand("forcequit");
                        Intent iotservice = new Intent(getActivity(),
                                IotService.class);
                        iotservice.setAction("cn.fennenia.iot.talk");
                        iotservice.putExtra("jid",
                                IotDeviceManager.getInstance().getIotJid());
                        iotservice.putExtra("talk", iottalk);
                        iotservice.putExtra("commandid", "talk_quit");
                        getActivity().startService(iotservice);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Child callback: the talk request starts after 1200 ms, and message 8 is sent now. A stopTalk
     * before then removes the delayed start.
     */
    @Override
    public void StartToTalk() {
        handler.postDelayed(runnable, 1200);
        Message m = new Message();
        m.what = 8;
        voiceHandler.sendMessage(m);
    }

    /**
     * Sends the request and arms the 15 s timeout in run. session_times 0 marks the wait, so the
     * session reply or stopTalk can disarm it.
     */
    private void startTalk() {
        requestTalk();
        session_times = 0;
        handler.postDelayed(run, 15000);
    }

    /**
     * Removes both the pending delayed start and the timeout, ends the send loop, marks the state
     * -3 and tells the controller to quit. quitTalk also unmutes the music stream.
     */
    private void stopTalk() {
        handler.removeCallbacks(run);
        handler.removeCallbacks(runnable);
        talking = false;
        session_times = -3;
        quitTalk();
    }

    @Override
    public void StopToTalk() {
        stopTalk();
        voiceHandler.sendEmptyMessage(12);
    }

    /**
     * Suspends the player once per playback. The released flag keeps a second call from suspending
     * again.
     */
    private void release() {
        if (!released && mPlayer != null) {
            mPlayer.suspend();
        }
        released = true;
    }

    /**
     * The holder stored on creation is what openVideo attaches the player to, so play must run
     * after the surface exists. Destroying the surface suspends playback.
     */
    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            release();
        }
    };

    /**
     * Display rotation from getRotation, updated in onConfigurationChanged: 0 is the natural
     * portrait position, and 1 and 3 are the two landscape rotations. Other values match neither
     * the portrait nor the landscape branches.
     */
    private int orientation = 0;
    /**
     * Locks portrait when nothing is playing. While a stream plays, it hands rotation to the
     * sensor so the video can go fullscreen by turning the phone.
     */
    Runnable resetOr = new Runnable() {

        @Override
        public void run() {
            if (released) {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    };

    /**
     * Rebuilds the pager for the new orientation and empties the other one, so only one set of
     * child fragments exists at a time. It also resizes the video area: 16:9 of the phone width in
     * portrait, and the full screen in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (rl_title.getVisibility() == View.GONE) {
                rl_title.setVisibility(View.VISIBLE);
            }
            if (isMenuPage) {
                myListener.showTabMenu();
            } else {
                rl_menu.setVisibility(View.VISIBLE);
            }
            // The portrait page index is saved before initViewPager replaces the adapter, and
            // restored without animation afterwards.
            int pos = viewPager.getCurrentItem();
            initViewPager();
            vp.setVisibility(View.GONE);
            vp_top.setVisibility(View.GONE);
            table_menu.setVisibility(View.VISIBLE);
            rl_land.setVisibility(View.GONE);
            right_menu.setVisibility(View.GONE);
            landFragments.clear();
            land_adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(pos, false);
            RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) rl_sf_parent.getLayoutParams();
            Params.height = (appInfo.getPhonew() * 9) / 16;
            Params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl_sf_parent.setLayoutParams(Params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rl_title.getVisibility() == View.VISIBLE) {
                rl_title.setVisibility(View.GONE);
            }
            initLandViewPager();
            fragments.clear();
            Padapter.notifyDataSetChanged();

            // Measured here because the marker's size is needed in landscape coordinates by the
            // double-tap placement.
            location_img_h = img_anim.getHeight();
            location_img_w = img_anim.getWidth();
            if (portrait_toolbar.getVisibility() == View.VISIBLE) {
                portrait_toolbar.setVisibility(View.GONE);
            }
            rl_land.setVisibility(View.VISIBLE);
            myListener.hideTabMenu();
            rl_menu.setVisibility(View.GONE);
            RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) rl_sf_parent.getLayoutParams();
            Params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            Params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            rl_sf_parent.setLayoutParams(Params);
        }
    }

    private long lastClick = 0;
    private long nowClick = 0;

    /**
     * Press and release handling for the arrow, zoom and talk buttons. A press highlights the
     * button and sends its command, and the release clears the highlight and sends 0 to stop.
     * Arrows send 1 up, 2 down, 6 left and 3 right; zoom sends 11 in and 12 out. Returning true
     * keeps the release event coming to this view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.sf_view:
                    if (orientation == 0) {
                        if (portrait_toolbar.getVisibility() == View.VISIBLE) {
                            portrait_toolbar.setVisibility(View.GONE);
                        } else if (portrait_toolbar.getVisibility() == View.GONE) {
                            portrait_toolbar.setVisibility(View.VISIBLE);
                        }
                    } else if (orientation == 1 || orientation == 3) {
                        // Outside preset editing, two presses less than 300 ms apart count as a
                        // double tap that points the camera. A slower press records its time and
                        // schedules the toolbar toggle 500 ms later. lastClick only moves on
                        // slower presses.
                        if (!preset_edit) {
                            nowClick = System.currentTimeMillis();
                            if (nowClick - lastClick < 300) {
                                float X = event.getX();
                                float Y = event.getY();
                                Scene mscene = DataSupport.find(Scene.class, scene.getId());
                                String method = null;
                                String mode = null;
                                handler.removeCallbacks(toolbarrunnable);
                                sf_w = surfaceview.getWidth();
                                sf_h = surfaceview.getHeight();
                                // Tap coordinates are scaled to 0..10000 of the surface size.
                                // Example: X 540 on a 1080-wide surface gives 5000.
                                int fx = (int) (10000.0F * X / sf_w);
                                int fy = (int) (10000.0F * Y / sf_h);
                                if (mscene.getCamera_track() == 1) {
                                    method = "manual";
                                    mode = "track";
                                } else if (mscene.getCamera_ptzsel() == 1) {
                                    mode = "ptzsel";
                                } else {
                                    break;
                                }
                                if (mscene.getCamera_ptzsel() == 1
                                        || mscene.getCamera_track() == 1) {
                                    int h = rl_anim.getHeight();
                                    int w = rl_anim.getWidth();
                                    RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) rl_anim
                                            .getLayoutParams();
                                    if (appInfo.getLan_phoneh() - Y < location_img_h
                                            && appInfo.getLan_phonew() - X >= location_img_w) {
                                        Params.setMargins((int) X - (w / 2), (int) Y - (h / 2),
                                                0,
                                                appInfo.getLan_phoneh() - (int) Y
                                                        - location_img_h);
                                    } else if (appInfo.getLan_phonew() - X < location_img_w
                                            && appInfo.getLan_phoneh() - Y >= location_img_h) {
                                        Params.setMargins((int) X - (w / 2), (int) Y - (h / 2),
                                                appInfo.getLan_phonew() - (int) X
                                                        - location_img_w, 0);
                                    } else if (appInfo.getLan_phoneh() - Y < location_img_h
                                            && appInfo.getLan_phonew() - X < location_img_w) {
                                        Params.setMargins(
                                                (int) X - (w / 2),
                                                (int) Y - (h / 2),
                                                appInfo.getLan_phonew() - (int) X
                                                        - location_img_w, appInfo.getLan_phoneh()
                                                        - (int) Y - location_img_h
                                        );
                                    } else {
                                        Params.setMargins((int) X - (w / 2), (int) Y - (h / 2), 0,
                                                0);
                                    }

                                    rl_anim.setLayoutParams(Params);
                                    rl_anim.setVisibility(View.VISIBLE);
                                    img_anim.setAnimation(animation);
                                    animation.setAnimationListener(this);
                                    animation.startNow();
                                    sendControlCommand(mode, method, "",
                                            fx + "", fy + "");
                                }
                            } else {
                                lastClick = nowClick;
                                stopListen();
                                handler.postDelayed(toolbarrunnable, 500);
                            }
                        } else {
                            if (left_menu.getVisibility() == View.VISIBLE) {
                                Animation animation = AnimationUtils.loadAnimation(
                                        this.getActivity(),
                                        R.anim.outfromright);
                                left_menu.setAnimation(animation);
                                animation.setAnimationListener(menulistener);

                                preset_exit.setVisibility(View.VISIBLE);
                                landscape_bottom_toolbar
                                        .setVisibility(View.VISIBLE);

                                if (preset_action.equals("add_preset")) {
                                    add_next.setVisibility(View.VISIBLE);
                                } else if (preset_action.equals("reset_preset")) {
                                    ll_reset.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    break;
                case R.id.img_left:
                    img_left.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendCommand(6);
                    break;
                case R.id.img_up:
                    img_up.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendCommand(1);
                    break;
                case R.id.img_down:
                    img_down.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendCommand(2);
                    break;
                case R.id.img_right:
                    img_right.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendCommand(3);
                    break;
                case R.id.img_bigger:
                    img_amplify.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendZoom(11);
                    break;
                case R.id.img_smaller:
                    img_shrink.setBackgroundColor(getResources().getColor(R.color.video_btn_hover));
                    sendZoom(12);
                    break;
                // Pressing the talk button starts a request at once; releasing it ends the talk.
                // In landscape, changtxthandler steps the label through connecting, speaking and
                // back to idle.
                case R.id.speak_btn:
                    speak_btn.setBackgroundResource(R.drawable.shape_speak_btn);
                    speak_btn.setPadding(btnpadding, btnpadding / 5, btnpadding, btnpadding / 5);
                    startTalk();
                    changtxthandler.sendEmptyMessage(1);
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.img_left:
                    img_left.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendCommand(0);
                    break;
                case R.id.img_up:
                    img_up.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendCommand(0);
                    break;
                case R.id.img_down:
                    img_down.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendCommand(0);
                    break;
                case R.id.img_right:
                    img_right.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendCommand(0);
                    break;
                case R.id.img_bigger:
                    img_amplify.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendZoom(0);
                    break;
                case R.id.img_smaller:
                    img_shrink.setBackgroundColor(getResources().getColor(R.color.transparent));
                    sendZoom(0);
                    break;
                case R.id.speak_btn:
                    speak_btn.setBackgroundResource(R.drawable.shape_spedk_btn_blue);
                    speak_btn.setPadding(btnpadding, btnpadding / 5, btnpadding, btnpadding / 5);
                    stopTalk();
                    if (orientation == 1 || orientation == 3) {
                        changtxthandler.sendEmptyMessage(4);
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Asks for the camera's description. The reply arrives with msgid "getcamerainfo" and is
     * handled in the getdeviceinfo branch of onMessage, which updates the mode row.
     */
    private void getCameraInfo() {
        Intent ioService = new Intent(getActivity(), IotService.class);
        ioService.setAction("cn.fennenia.iot.getdeviceinfo");
        ioService.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
        ioService.putExtra("type", scene.getType());
        ioService.putExtra("id", scene.getMid());
        ioService.putExtra("commandid", "getcamerainfo");
        getActivity().startService(ioService);
    }

    /**
     * PTZ command for the current scene, sent as a controlinfo intent with ordername
     * cameraControl. 0 stops movement, and the other codes are the directions that onTouch and
     * onScroll pass.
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
     * Same request as sendCommand but of type focal: 11 zooms in, 12 zooms out and 0 stops.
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

    /**
     * True while a landscape preset add, rename or reset panel is open. Surface presses then
     * manage the menus instead of pointing the camera.
     */
    private boolean preset_edit = false;

    /**
     * Asks the camera to act on a point, with x and y as strings on the 0..10000 scale. The
     * double-tap paths pass mode "track" with method "manual", or mode "ptzsel" with no method,
     * and always an empty enable.
     */
    private void sendControlCommand(String mode, String method, String Enable,
                                    String x_value, String y_value) {
        Intent ioService = new Intent(getActivity(), IotService.class);
        ioService.setAction("cn.fennenia.iot.controlinfo");
        ioService.putExtra("jid", controller.getJid());
        ioService.putExtra("scene", scene);
        ioService.putExtra("method", method);
        ioService.putExtra("mode", mode);
        ioService.putExtra("enable", Enable);
        ioService.putExtra("y_value", y_value);
        ioService.putExtra("x_value", x_value);
        ioService.putExtra("ordername", "playvideoInteligent");
        getActivity().startService(ioService);
    }

    /**
     * Shared end handler for the menu exit animations. It hides the left menu if it is showing,
     * otherwise the right one, so a menu only disappears after sliding out.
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
            if (left_menu.getVisibility() == View.VISIBLE) {
                left_menu.setVisibility(View.GONE);
            } else if (right_menu.getVisibility() == View.VISIBLE) {
                right_menu.setVisibility(View.GONE);
            }
        }
    };
    private RelativeLayout right_menu;

    /**
     * Child callback that opens the rename panel pre-filled with the preset's current name.
     * rename_sure or preset_close ends it.
     */
    @Override
    public void rename(String name) {
        preset_edit = true;
        edt_rename_name.setText(name);
        preset_exit.setVisibility(View.VISIBLE);
        ll_rename.setVisibility(View.VISIBLE);
        right_menu.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        preset_action = "reset_preset";
        preset_edit = true;
        landscape_bottom_toolbar.setVisibility(View.VISIBLE);
        preset_exit.setVisibility(View.VISIBLE);
        ll_reset.setVisibility(View.VISIBLE);
        right_menu.setVisibility(View.GONE);
    }

    /**
     * Child callback that hides the add button for the rest of this instance's life. The flag is
     * not written back to preferences here.
     */
    @Override
    public void nosup() {
        add_preset.setVisibility(View.GONE);
        nosup_preset = true;
    }

    private boolean nosup_preset = false;

    /**
     * Child callback after a reset finishes: it closes the reset panel and shows the right menu
     * again.
     */
    @Override
    public void resetresult() {
        landscape_bottom_toolbar.setVisibility(View.GONE);
        preset_exit.setVisibility(View.GONE);
        ll_reset.setVisibility(View.GONE);
        right_menu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The marker animation chain: when the 500 ms shrink ends, the 300 ms fade starts with this
     * same listener. When the fade ends, its 300 ms duration is recognised and the marker is
     * hidden.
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

    private void stopListen() {

    }

    @Override
    public void onListen(boolean listen) {

    }

    @Override
    public void onUpdated(boolean update) {

    }

    /**
     * Mutes STREAM_MUSIC, which onAudioInit plays the camera audio on, until quitTalk unmutes it.
     * It then sends the voice request that the accept, reject or session replies answer.
     */
    private void requestTalk() {
        audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);
        IotTalk talk = new IotTalk();
        talk.setType("voice");
        talk.setCommand("request");
        Intent iotservice = new Intent(getActivity(), IotService.class);
        iotservice.setAction("cn.fennenia.iot.talk");
        iotservice.putExtra("jid", controller.getJid());
        iotservice.putExtra("talk", talk);
        iotservice.putExtra("commandid", "talk_request");
        getActivity().startService(iotservice);
    }

    /**
     * Unmutes the music stream and sends quit with the publish URL used for this session.
     */
    private void quitTalk() {
        audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
        IotTalk talk = new IotTalk();
        talk.setType("voice");
        talk.setCommand("quit");
        talk.setUrl(url);
        talk.setProtocol("rtmp");
        Intent iotservice = new Intent(getActivity(), IotService.class);
        iotservice.setAction("cn.fennenia.iot.talk");
        iotservice.putExtra("jid", controller.getJid());
        iotservice.putExtra("talk", talk);
        iotservice.putExtra("commandid", "talk_quit");
        getActivity().startService(iotservice);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == 44) {
            Message m = new Message();
            m.what = 17;
            voiceHandler.sendMessage(m);
        }
    }

    @Override
    public void voicelevel(int pro) {

        pro_left.setProgress(pro);
        pro_right.setProgress(pro);
    }

    /**
     * When shown again, "shake" is reread from the arguments and page 5 opens if it is set. When
     * hidden, the stream is stopped as in onPause.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            shake = (Boolean) getArguments().get("shake");
            if (shake) {
                MenuClick(5);
            }
        } else {
            stopVideo();
            if (portrait_toolbar.getVisibility() == View.VISIBLE) {
                portrait_toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests the controller's user list. The reply, tagged "guard_users", is stored as the
     * "users" preference by onMessage.
     */
    private void getUserList() {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.authority");
        iotService.putExtra("type", "get");
        iotService.putExtra("jid", controller.getJid());
        iotService.putExtra("commandid", "guard_users");
        getActivity().startService(iotService);
    }

    /**
     * Reloads the controller and shows its display name, or its jid when the name is empty. From
     * here on the controller must be non-null. When the controller differs from the last resume,
     * the scene is picked again and the landscape pages get the new values. The cached snapshot is
     * shown as the surface background, or a fresh one is requested when none is cached.
     */
    @Override
    public void onResume() {
        controller = SqlManager.getcontroller();
        if (controller != null) {
            if (controller.getDisplayname() != null && !controller.getDisplayname().equals("")) {
                txt_controller.setText(controller.getDisplayname());
            } else {
                txt_controller.setText(controller.getJid());
            }
        }
        isScroll = false;
        getUserList();
        if (!lastJid.equals(controller.getJid())) {
            List<Scene> scenes = DataSupport.where(
                    "controller_id=? and type = ?",
                    controller.getId() + "", "7").find(
                    Scene.class);
            // Cleared first so that a controller without type "7" scenes shows the no-video text
            // instead of the previous controller's camera.
            scene = null;
            for (int i = 0; i < scenes.size(); i++) {
                scene = scenes.get(0);
            }
            if (scene == null) {
                rl_sf_parent.setVisibility(View.GONE);
                noVideo.setVisibility(View.VISIBLE);
            } else {
                rl_sf_parent.setVisibility(View.VISIBLE);
                video_name.setText(scene.getName());
                noVideo.setVisibility(View.GONE);
            }
            if (landFragments != null) {
                for (int i = 0; i < landFragments.size(); i++) {
                    landFragments.get(i).getArguments().putParcelable("iotdevice", scene);
                    landFragments.get(i).getArguments().putString("username", controller.getUser().getUsername());
                    landFragments.get(i).getArguments().putString("jid", controller.getJid());
                    landFragments.get(i).getArguments().putInt("controller_id", controller.getId());
                }
            }
        }

        if (scene != null) {
            List<BitmapBase64> locallist = null;
            try {
                locallist = parser(Environment.getExternalStorageDirectory() + "/gsiot/gs_bitmaps.xml");
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            String base64 = null;
            if (locallist != null && locallist.size() != 0) {
                for (int i = 0; i < locallist.size(); i++) {
                    // Same key as the trans reply uses: controller jid, app username and scene
                    // mid.
                    if (locallist.get(i).getController().equals(controller.getJid()) && locallist.get(i).getUsername().equals(appInfo.getUsername()) && locallist.get(i).getSceneID().equals(scene.getMid() + "")) {
                        base64 = locallist.get(i).getBase64();
                        break;
                    }
                }
            }
            if (base64 != null && !base64.equals("")) {
                Bitmap bitmap = GSUtil.base64ToBitmap(base64);
                Drawable drawable = new BitmapDrawable(
                        getActivity().getResources(), bitmap);
                surfaceview.setBackground(drawable);
            } else {
                getTrans();
            }
        }
        // Recorded last so that the next resume only repeats the scene lookup when the controller
        // has changed.
        lastJid = controller.getJid();
        super.onResume();
    }

    /**
     * Child callback that resets the listening UI. It cancels the spinners if they still run,
     * clears the recognition icon, and restores the action button, counter and back button.
     */
    @Override
    public void onResetView() {
        if (!(load_animation.hasEnded())) {
            load_animation.cancel();
            contrary_animation.cancel();
            img_load_f.clearAnimation();
            img_load_s.clearAnimation();
            img_load_t.clearAnimation();
            img_load_f.setVisibility(View.INVISIBLE);
            img_load_s.setVisibility(View.GONE);
            img_load_t.setVisibility(View.GONE);
            pro_left.setVisibility(View.GONE);
            pro_right.setVisibility(View.GONE);
            vp_action.setVisibility(View.VISIBLE);
        }
        shot_an.cancel();
        voice_identify.clearAnimation();
        voice_identify.setVisibility(View.GONE);
        vp_action.setBackgroundResource(R.drawable.selector_wm_function);
        if (count_page.getVisibility() == View.GONE) {
            count_page.setVisibility(View.VISIBLE);
            vp_title_back.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Like onResetView, but it also zeroes both level bars and cancels the spinners
     * unconditionally. The counter and back button are restored only when the action button was
     * hidden.
     */
    @Override
    public void onStopListener() {
        pro_right.setProgress(0);
        pro_left.setProgress(0);
        load_animation.cancel();
        contrary_animation.cancel();
        img_load_f.clearAnimation();
        img_load_s.clearAnimation();
        img_load_t.clearAnimation();
        img_load_f.setVisibility(View.INVISIBLE);
        img_load_s.setVisibility(View.GONE);
        img_load_t.setVisibility(View.GONE);
        pro_left.setVisibility(View.GONE);
        pro_right.setVisibility(View.GONE);
        if (vp_action.getVisibility() == View.GONE) {
            vp_action.setVisibility(View.VISIBLE);
            count_page.setVisibility(View.VISIBLE);
            vp_title_back.setVisibility(View.VISIBLE);
        }
        vp_action.setBackgroundResource(R.drawable.selector_wm_function);
    }

    /**
     * Does nothing without a scene. The play button being hidden means a start was requested, so
     * only then are stopCamera and the heartbeat cancel needed. The player is released only after
     * a play press has created mLock. resetOr then runs after 500 ms and, with released now true,
     * locks portrait.
     */
    private void stopVideo() {
        if (scene != null) {
            if (ll_play.getVisibility() == View.GONE) {
                Intent iotService = new Intent(getActivity(), IotService.class);
                iotService.setAction("cn.fennenia.iot.controlinfo");
                iotService.putExtra(
                        "jid",
                        IotDeviceManager.getInstance()
                                .getIotJid());
                iotService.putExtra("scene", scene);
                iotService.putExtra("state", "stop");
                iotService.putExtra("url", scene.getCamera_url());
                iotService.putExtra("ordername", "stopCamera");
                getActivity().startService(iotService);

                if (rtmpStreamTimer != null) {
                    rtmpStreamTimer.cancel();
                    rtmpStreamTimer = null;
                }
            }
            ll_play.setVisibility(View.VISIBLE);
            if (video_loding.getVisibility() == View.VISIBLE)
                video_loding.setVisibility(View.GONE);
            if (mLock != null) {
                release();
                mLock.stopUI();
            }
            handler.postDelayed(resetOr, 500);
        }
    }

    /**
     * Leaving the screen always stops playback, so the controller is not left streaming.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopVideo();
        if (portrait_toolbar.getVisibility() == View.VISIBLE) {
            portrait_toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the whole cache file from the list. The root is Bitmaps, and each bitmap element
     * has an optional len attribute and username, controller, sceneid, base64 and tempbase64
     * children. A null tempBase64 is written as empty text. Any serialisation error is logged and
     * the stream is closed in finally.
     */
    private static void XmlFileCreator(List<BitmapBase64> data) {
        // 我们创建一个文件
        File directory = new File(Environment.getExternalStorageDirectory() + "/gsiot/");
        if (!directory.exists()) {
            directory.mkdir();
        }
        File Xmlnewfile = new File(Environment.getExternalStorageDirectory() + "/gsiot/gs_bitmaps.xml");
        try {
            if (!Xmlnewfile.exists()) {
                Xmlnewfile.createNewFile();
            }
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");
        }
        // 我们创建一个文件输出流
        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(Xmlnewfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        // 我们新建了一个XML的序列化器
        XmlSerializer serializer = Xml.newSerializer();
        try {
            // setOutput就是设置fileos为序列化的输出，参数"UTF-8"是设置这次序列化的编码
            serializer.setOutput(fileos, "UTF-8");
            // 写一些准备信息
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);
            // 下面是写了一名叫做Bitmaps的开始标签
            serializer.startTag(null, "Bitmaps");
            for (BitmapBase64 bitmap : data) {
                serializer.startTag(null, "bitmap");
                if (bitmap.getLen() != null && !bitmap.getLen().equals("")) {
                    serializer.attribute("", "len", bitmap.getLen());
                }
                serializer.startTag(null, "username");
                serializer.text(bitmap.getUsername());
                serializer.endTag(null, "username");
                serializer.startTag(null, "controller");
                serializer.text(bitmap.getController());
                serializer.endTag(null, "controller");
                serializer.startTag(null, "sceneid");
                serializer.text(bitmap.getSceneID());
                serializer.endTag(null, "sceneid");
                serializer.startTag(null, "base64");
                bitmap.getBase64();
                serializer.text(bitmap.getBase64());
                serializer.endTag(null, "base64");
                serializer.startTag(null, "tempbase64");
                String tempBase64 = bitmap.getTempBase64();
                if (tempBase64 == null) {
                    tempBase64 = "";
                }
                serializer.text(tempBase64);
                serializer.endTag(null, "tempbase64");
                serializer.endTag(null, "bitmap");
            }
            serializer.endTag(null, "Bitmaps");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file");
        } finally {
            if (fileos != null) {
                try {
                    fileos.close();
                } catch (IOException e) {
                    Log.e("IOException", "can't close FileOutputStream");
                }
            }
        }
    }

    /**
     * Reads the file written by XmlFileCreator. It returns null when the file does not exist and a
     * list, possibly empty, when it does. Each bitmap start tag begins a new entry, reading its
     * len attribute. The username, sceneid, controller and base64 children fill it, and the bitmap
     * end tag adds it to the list; tempbase64 is not read. Parse errors propagate to the caller
     * after the stream is closed.
     */
    private List<BitmapBase64> parser(String filepath) throws XmlPullParserException, IOException {
        InputStream stream = null;
        List<BitmapBase64> bitmapBase64s = null;
        File filexml = new File(filepath);
        if (filexml.exists()) {
            stream = new FileInputStream(filepath);
            try {
            // 取得XmlPullParserFactory实例
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // 新建XmlPullParser类用来解析XML文件
            factory.setNamespaceAware(true);
            XmlPullParser pullparser = factory.newPullParser();
            // 设置输入流
            pullparser.setInput(stream, "UTF-8");

            BitmapBase64 bitmapBase64 = null;
            bitmapBase64s = new ArrayList<BitmapBase64>();
            // The event type is checked before next() advances, so the loop stops on the
            // END_DOCUMENT event reached by the last next().
            while (pullparser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // 取得事件的类型
                int eventtype = pullparser.next();
                // 取得标签的名字
                String tagname = pullparser.getName();
                switch (eventtype) {
                    case XmlPullParser.START_TAG:
                        if (tagname.equals("bitmap")) {
                            bitmapBase64 = new BitmapBase64();
                            bitmapBase64.setLen(pullparser.getAttributeValue("", "len"));
                        }
                        if (tagname.equals("username")) {
                            bitmapBase64.setUsername(pullparser.nextText());
                        } else if (tagname.equals("sceneid")) {
                            bitmapBase64.setSceneID(pullparser.nextText());
                        } else if (tagname.equals("controller")) {
                            bitmapBase64.setController(pullparser.nextText());
                        } else if (tagname.equalsIgnoreCase("base64")) {
                            bitmapBase64.setBase64(pullparser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equals("bitmap")) {
                            bitmapBase64s.add(bitmapBase64);
                            bitmapBase64 = null;
                        }
                        break;
                }
            }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        return bitmapBase64s;
    }

    /**
     * Every gesture begins here, so the pinch flag is cleared before a new tap or scroll is
     * judged.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        isonScale = false;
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
     * Turns a drag on a playing video into a PTZ direction. GestureDetector reports distance as
     * previous minus current position, so a positive distanceX is a drag to the left (command 6)
     * and a positive distanceY is a drag upward (command 1). Steps of 3 px or less are ignored;
     * for example, dx 2 and dy 2 give 2.83 and send nothing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!released) {
            isScroll = true;
            if (orientation == 0) {
                p_gesture_tip.setVisibility(View.VISIBLE);
            } else {
                gesture_tip.setVisibility(View.VISIBLE);
            }
            if (Math.sqrt(distanceX * distanceX + distanceY * distanceY) <= 3) {
                return false;
            }
            float a;
            if (scene.getPtz_ang() == 1) {
                // Since √(6 − 4√2) equals 2 − √2, a works out to √2 − 1 ≈ 0.414, the tangent of
                // 22.5°. This splits the drag directions into eight 45° sectors. With a = 1 the
                // first two tests cover every case, so only four directions are sent.
                a = (float) (1 - Math.sqrt(6 - 4 * Math.sqrt(2)));
            } else {
                a = 1;
            }
            int command = 0;

            // With a ≈ 0.414: dx 10, dy 3 gives 10 ≥ 3 / 0.414 ≈ 7.2, so the drag is horizontal.
            // For dx 10, dy 8 neither axis test holds, and both being positive sends 7, up-left.
            if (Math.abs(distanceX) <= (Math.abs(distanceY) * a)) {
                if (distanceY > 0) {
                    if (command != 1) {
                        command = 1;
                        sendCommand(command);
                        gesture_tip.setText("正在往上");
                        p_gesture_tip.setText("正在往上");
                    }
                } else {
                    if (command != 2) {
                        command = 2;
                        sendCommand(command);
                        gesture_tip.setText("正在往下");
                        p_gesture_tip.setText("正在往下");
                    }
                }
            } else if (Math.abs(distanceX) >= (Math.abs(distanceY) / a)) {
                if (distanceX > 0) {
                    if (command != 6) {
                        command = 6;
                        sendCommand(command);
                        gesture_tip.setText("正在往左");
                        p_gesture_tip.setText("正在往左");
                    }
                } else {
                    if (command != 3) {
                        command = 3;
                        sendCommand(command);
                        gesture_tip.setText("正在往右");
                        p_gesture_tip.setText("正在往右");
                    }
                }
            } else if (distanceX > 0 && distanceY > 0) {
                if (command != 7) {
                    command = 7;
                    sendCommand(command);
                    gesture_tip.setText("正在往左上");
                    p_gesture_tip.setText("正在往左上");
                }
            } else if (distanceX > 0 && distanceY < 0) {
                if (command != 8) {
                    command = 8;
                    sendCommand(command);
                    gesture_tip.setText("正在往左下");
                    p_gesture_tip.setText("正在往左下");
                }
            } else if (distanceX < 0 && distanceY > 0) {
                if (command != 4) {
                    command = 4;
                    sendCommand(command);
                    gesture_tip.setText("正在往右上");
                    p_gesture_tip.setText("正在往右上");
                }
            } else if (distanceX < 0 && distanceY < 0) {
                if (command != 5) {
                    command = 5;
                    sendCommand(command);
                    gesture_tip.setText("正在往右下");
                    p_gesture_tip.setText("正在往右下");
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * In portrait, a confirmed single tap toggles the toolbar while the video plays, or while it
     * is still loading. In landscape, the toolbar toggle runs after 500 ms. A tap that ends a
     * pinch is ignored.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (isonScale) {
            return false;
        }
        if (orientation == 0) {
            if (!released) {
                if (portrait_toolbar.getVisibility() == View.VISIBLE) {
                    portrait_toolbar.setVisibility(View.GONE);
                } else if (portrait_toolbar.getVisibility() == View.GONE) {
                    portrait_toolbar.setVisibility(View.VISIBLE);
                }
            } else if (video_loding.getVisibility() == View.VISIBLE && released) {
                if (portrait_toolbar.getVisibility() == View.VISIBLE) {
                    portrait_toolbar.setVisibility(View.GONE);
                } else if (portrait_toolbar.getVisibility() == View.GONE) {
                    portrait_toolbar.setVisibility(View.VISIBLE);
                }
            }
        } else if (orientation == 1 || orientation == 3) {
            handler.postDelayed(toolbarrunnable, 500);
        }
        return false;
    }

    /**
     * Points the camera at the tapped spot on a playing video. The scene row is read again from
     * the database so the latest track and ptzsel flags decide the mode. When neither flag is 1,
     * nothing is sent. The pending toolbar toggle is removed so the double tap does not also show
     * or hide the toolbars.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!released) {
            float X = e.getX();
            float Y = e.getY();

            Scene mscene = DataSupport.find(Scene.class, scene.getId());
            String method = null;
            String mode = null;

            handler.removeCallbacks(toolbarrunnable);

            sf_w = surfaceview.getWidth();
            sf_h = surfaceview.getHeight();
            int fx = (int) (10000.0F * X / sf_w);
            int fy = (int) (10000.0F * Y / sf_h);
            if (mscene.getCamera_track() == 1) {
                method = "manual";
                mode = "track";
            } else if (mscene.getCamera_ptzsel() == 1) {
                mode = "ptzsel";
            } else {
                return false;
            }

            if (mscene.getCamera_ptzsel() == 1 || mscene.getCamera_track() == 1) {
                int h = rl_anim.getHeight();
                int w = rl_anim.getWidth();

                RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams) rl_anim
                        .getLayoutParams();

                // Centres the marker on the tap. When the tap is closer to the right or bottom
                // edge than the marker's size, a right or bottom margin is also set. Example:
                // landscape width 1920, marker width 200 and X 1800 give 120 < 200, so the right
                // margin is 1920 − 1800 − 200 = −80.
                if (appInfo.getLan_phoneh() - Y < location_img_h
                        && appInfo.getLan_phonew() - X >= location_img_w) {
                    Params.setMargins((int) X - (w / 2), (int) Y - (h / 2),
                            0,
                            appInfo.getLan_phoneh() - (int) Y
                                    - location_img_h);
                } else if (appInfo.getLan_phonew() - X < location_img_w
                        && appInfo.getLan_phoneh() - Y >= location_img_h) {
                    Params.setMargins((int) X - (w / 2), (int) Y - (h / 2),
                            appInfo.getLan_phonew() - (int) X
                                    - location_img_w, 0);
                } else if (appInfo.getLan_phoneh() - Y < location_img_h
                        && appInfo.getLan_phonew() - X < location_img_w) {
                    Params.setMargins(
                            (int) X - (w / 2),
                            (int) Y - (h / 2),
                            appInfo.getLan_phonew() - (int) X
                                    - location_img_w, appInfo.getLan_phoneh()
                                    - (int) Y - location_img_h
                    );
                } else {
                    Params.setMargins((int) X - (w / 2), (int) Y - (h / 2), 0,
                            0);
                }

                rl_anim.setLayoutParams(Params);
                rl_anim.setVisibility(View.VISIBLE);
                img_anim.setAnimation(animation);
                animation.setAnimationListener(this);
                animation.startNow();
                sendControlCommand(mode, method, "",
                        fx + "", fy + "");
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Each scale callback with a factor below 1 sends zoom-out 12, and above 1 sends zoom-in 11; a
     * factor of exactly 1 sends nothing. isonScale keeps the tap that ends the pinch from toggling
     * the toolbar.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!released) {
            if (orientation == 0) {
                p_gesture_tip.setVisibility(View.VISIBLE);
            } else {
                gesture_tip.setVisibility(View.VISIBLE);
            }
            isonScale = true;

            float f = detector.getScaleFactor();
            int command = 0;
            if (f < 1) {
                if (command != 12) {
                    command = 12;
                    sendZoom(command);
                    gesture_tip.setText("正在缩小");
                    p_gesture_tip.setText("正在缩小");
                }
            } else if (f > 1) {
                if (command != 11) {
                    command = 11;
                    sendZoom(command);
                    gesture_tip.setText("正在放大");
                    p_gesture_tip.setText("正在放大");
                }
            }

        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    /**
     * A finished pinch always sends the zoom stop 0 and hides both gesture tips.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        sendZoom(0);
        gesture_tip.setVisibility(View.GONE);
        p_gesture_tip.setVisibility(View.GONE);
    }

    /**
     * Routes two-finger events to the scale detector and one-finger events to the gesture
     * detector. On finger lift after a scroll, the detector's callbacks here return false, so the
     * stop command 0 is sent and the tips are hidden. Events with three or more pointers are
     * consumed without any action.
     */
    private View.OnTouchListener suftouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFinishedEvent = false;
            boolean consumeEvent = true;
            if (event.getPointerCount() == 2) {
                consumeEvent = mScaleGestureDetector.onTouchEvent(event);
            } else if (event.getPointerCount() == 1) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isFinishedEvent = true;
                } else {
                    isFinishedEvent = false;
                }
                if (!detector.onTouchEvent(event)) {
                    if (isFinishedEvent && isScroll) {
                        sendCommand(0);
                        gesture_tip.setVisibility(View.GONE);
                        p_gesture_tip.setVisibility(View.GONE);
                        isScroll = false;
                    }
                }
            }
            return consumeEvent;
        }
    };


    /**
     * Landscape toolbar toggle. If the toolbars show, they are hidden. If a side menu is open, it
     * slides out through menulistener and the toolbars return. Otherwise the toolbars are shown.
     */
    Runnable toolbarrunnable = new Runnable() {
        @Override
        public void run() {
            if (landscape_top_toolbar.getVisibility() == View.VISIBLE) {
                landscape_top_toolbar.setVisibility(View.GONE);
                landscape_bottom_toolbar.setVisibility(View.GONE);
            } else if (left_menu.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.outfromright);
                left_menu.setAnimation(animation);
                animation.setAnimationListener(menulistener);
                landscape_top_toolbar.setVisibility(View.VISIBLE);
                landscape_bottom_toolbar.setVisibility(View.VISIBLE);
            } else if (right_menu.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(
                        getActivity(),
                        R.anim.outfromleft);
                right_menu.setAnimation(animation);
                animation.setAnimationListener(menulistener);
                landscape_top_toolbar.setVisibility(View.VISIBLE);
                landscape_bottom_toolbar.setVisibility(View.VISIBLE);
            } else {
                landscape_top_toolbar.setVisibility(View.VISIBLE);
                landscape_bottom_toolbar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Talk button label in landscape. Message 1 shows connecting after a press, 2 shows speaking
     * after the session reply, 3 shows disconnected after a quit, and 4 restores the idle label on
     * release.
     */
    Handler changtxthandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    speak_txt.setText(R.string.speak_connection);
                    break;
                case 2:
                    speak_txt.setText(R.string.speaking);
                    break;
                case 3:
                    speak_txt.setText(R.string.connection_break);
                    break;
                case 4:
                    speak_txt.setText("按住讲话");
                    break;
            }
        }
    };
    /**
     * Delayed start posted by StartToTalk. stopTalk removes it if the talk ends first.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startTalk();
        }
    };
    /**
     * Talk timeout posted by startTalk for 15 s. If no session reply has reset session_times to -1
     * by then, it marks the request -2, ends the send loop and sends message 10.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            if (session_times >= 0) {
                session_times = -2;
                talking = false;
                Message be = new Message();
                be.what = 10;
                voiceHandler.sendMessage(be);
            }
        }
    };

    /**
     * Child callback when recognition stops by itself. It resets the listening UI as the
     * img_load_t click does, including message 2 to voiceHandler.
     */
    @Override
    public void onAutoStop() {
        if (!(load_animation.hasEnded())) {
            load_animation.cancel();
            contrary_animation.cancel();
            img_load_f.clearAnimation();
            img_load_s.clearAnimation();
            img_load_t.clearAnimation();
            img_load_f.setVisibility(View.INVISIBLE);
            img_load_s.setVisibility(View.GONE);
            img_load_t.setVisibility(View.GONE);
            pro_left.setVisibility(View.GONE);
            pro_right.setVisibility(View.GONE);
            vp_action.setVisibility(View.VISIBLE);
        }
        shot_an.cancel();
        voice_identify.clearAnimation();
        voice_identify.setVisibility(View.GONE);
        vp_action.setBackgroundResource(R.drawable.selector_wm_function);
        if (count_page.getVisibility() == View.GONE) {
            count_page.setVisibility(View.VISIBLE);
            vp_title_back.setVisibility(View.VISIBLE);
        }
        Message hand = new Message();
        hand.what = 2;
        voiceHandler.sendMessage(hand);
    }

    /**
     * Messages from the host activity. Message 1 opens the SOS page, index 5, forcing portrait
     * first and rebuilding the pager if landscape emptied it. Message 2 shows the recognising
     * toast. Message 3 jumps to the page whose Integer index is in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (orientation == 0) {
                        if (viewPager.getCurrentItem() != 5) {
                            MenuClick(5);// 激活报警页面
                        } else {
                            if (ll_vp_menu.getVisibility() == View.VISIBLE) {
                                myListener.hideTabMenu();
                                viewPager.setVisibility(View.VISIBLE);
                                rl_menu.setVisibility(View.VISIBLE);
                                ll_vp_menu.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        handler.postDelayed(resetOr, 1500);
                        if (fragments.size() == 0) {
                            initViewPager();
                        }
                        if (viewPager.getVisibility() == View.GONE) {
                            viewPager.setVisibility(View.VISIBLE);
                        }
                        if (ll_vp_menu.getVisibility() == View.VISIBLE) {
                            ll_vp_menu.setVisibility(View.GONE);
                        }
                        viewPager.setCurrentItem(5, false);
                    }
                    break;
                case 2:
                    GSUtil.showToast(getActivity(), "识别中", 0, 1, 0);
                    break;
                case 3:
                    int pos = (Integer) msg.obj;
                    viewPager.setCurrentItem(pos, false);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Implemented by the host activity to show or hide its bottom tab bar as the grid menu and the
     * pager swap places.
     */
    public interface bottomMenuListener {
        public void showTabMenu();

        public void hideTabMenu();
    }

    /* 对讲语音发送线程 */
    class VoiceSendThread extends Thread {
        /**
         * Reads up to 1024 bytes per pass, which is 512 samples, or 64 ms at 8000 Hz mono 16-bit,
         * and pushes each successful read to the publisher. Reads that return nothing are skipped.
         * The loop runs until talking is cleared.
         */
        @Override
        public void run() {
            byte[] audiodata = new byte[1024];
            while (talking) {
                if (audioCap.read(audiodata, 0, 1024) > 0) {
                    mPublish.pushData(0, audiodata);
                }
            }

            // Cleanup happens on this thread after the loop ends, so the recorder is never
            // released while a read is in progress. Nulling audioCap also makes a later
            // onPublishStart skip the session announcement.
            audioCap.stop();
            audioCap.release();
            mPublish.stop();
            audioCap = null;

        }
    }
}
