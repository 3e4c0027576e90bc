package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ResultListAdapter;
import cn.fennenia.iot.adapter.VideoVoiceCommandAdapter;
import cn.fennenia.iot.adapter.VideoVoiceCommandDeviceAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.CameraCommand;
import cn.fennenia.iot.model.Command;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.PresetPoint;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ChineseLetter;
import cn.fennenia.iot.system.GSVoiceRecgnizer;
import cn.fennenia.iot.system.GSVoiceRecgnizer.VoiceCommand;
import cn.fennenia.iot.system.GSVoiceRecgnizer.VoicePinyinMatchingResult;
import cn.fennenia.iot.util.GSBitmapUtils;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.MessageStatusRecogListener;
import cn.fennenia.iot.util.MyRecognizer;
import cn.fennenia.iot.util.Speek;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.util.StatusRecogListener;
import cn.fennenia.iot.widgets.DialogforFragment;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.IotType;
import cn.fennenia.iot.xmpp.IotTypelist;
import cn.fennenia.iot.xmpp.IotVobjmgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

public class VideoVoiceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ICommandVoiceListener, IBroadcastHandler {

    /**
     * Stage tag for device info: it is the last field of the getdeviceinfo order names sent for
     * updatadevice, and onMessage compares msgids[2] with it to know which list the location
     * indexes. LoadData also stores it as the type of device candidates, the value itemClick tests
     * for.
     */
    private static final String DEVICE_STRING = "device";
    /**
     * Stage tag for type-7 scenes, used the same two ways: as the last order-name field of scene
     * sensor-info and scene relation requests, and as the candidate type for scenes in the
     * selection dialog. Relation replies test it with startsWith rather than equals.
     */
    private static final String SCENE_STRING = "scene";
    /**
     * Stage tag for relation requests sent for updataVobj entries, the scenes of type 8001; a
     * relation reply carrying it indexes updataVobj instead of updataScene.
     */
    private static final String VOBJ_STRING = "vobj";
    /**
     * Created in onCreateView with a MessageStatusRecogListener that reports to recognizerHandler;
     * started on the mic tap, stopped by autostop and by back message 8, and released in
     * onDestroy.
     */
    protected MyRecognizer myRecognizer;
    /**
     * Used only to mute the music stream when listening starts and to unmute it when the stop icon
     * is tapped.
     */
    AudioManager audiomanage;

    private PlayVideoActivity mActivity;
    /**
     * The host activity, cast in onAttach; it is told onListen(true) when a mic tap starts
     * listening and onUpdated(true) when the update progress reaches 100.
     */
    private VideoVoiceListener myListener;
    private View layoutview;
    private LinearLayout ll_progress, ll_topmenu, ll_listparent;
    private ImageView img_load_f, img_load_s, img_load_t, img_spk_ic, img_spk_bg,
            img_spk_load_bg;
    private RelativeLayout rl_bottom;
    private ProgressBar progressbar, pro_left, pro_right;
    private TextView txt_topmenu_scene, txt_topmenu_device, txtprogress, txt_nocontent;
    private ListView list_cmdlist, list_devicelist;
    /**
     * scene is the scene handed in through the arguments; mscene is the current selection, null
     * meaning all scenes. mscene and mdevice go to the parser with every utterance and decide the
     * top-menu texts and colors.
     */
    private Scene scene, mscene = null;
    /**
     * Selected device, null for none. SelectScene clears it when the newly selected scene has no
     * relation to it.
     */
    private Device mdevice = null;
    /**
     * List last loaded by getScenes for the scene picker; onItemClick indexes this same list by
     * position, so it must be the one handed to the picker's adapter.
     */
    private List<Scene> scenes;
    private Controller controller;
    /**
     * Single-thread pool: matched results from one utterance run one after another off the main
     * thread, and the realtime-speak replies queue behind them. onCreateView replaces it and
     * onDestroy stops it with shutdownNow.
     */
    private ExecutorService fixedThreadPool;
    private Speek speek;
    /**
     * One group per recognized utterance, its index being the location written into order names.
     * Entry 0 is the group's header map from commandmaps; following rows carry a type: 1 title, 2
     * result or help, 3 no-match menu, 5 system-command row that later gets a bitmap. Rows with a
     * match keep the result object under the key VoicePinyinMatchingResult.
     */
    private List<List<HashMap<String, Object>>> contents = new ArrayList<List<HashMap<String, Object>>>();
    /**
     * Header maps, one per group; each is the same object as entry 0 of its group in contents, so
     * after each add commandmaps.size() - 1 is the newest group's index.
     */
    private List<HashMap<String, Object>> commandmaps = new ArrayList<HashMap<String, Object>>();
    private VideoVoiceCommandAdapter adapter;
    private VideoVoiceCommandDeviceAdapter deviceadapter;
    // 语音选择
    private ResultListAdapter resultlistadapter;
    /**
     * Candidates for the selection dialog, built by LoadData. Each entry has a type plus the
     * object under the key of the same name, and itemClick reads the entry at the dialog position.
     * The list is cleared and reused between dialogs.
     */
    private List<HashMap<String, Object>> resultmaps;

    /**
     * Forwards the local broadcasts registered in onCreateView to onMessage; unregistered before
     * re-registering and in onDestroy.
     */
    private MessageReceiver receiver;
    /**
     * Listening spinner turning clockwise, one turn per two seconds, repeated until cancelled.
     */
    private RotateAnimation animation;
    /**
     * Same spinner turning the other way, set on the stop icon.
     */
    private RotateAnimation contrary_animation;
    /**
     * Settings file gsiot_setting; holds videovoice_updated, which lets later openings skip the
     * update panel.
     */
    private SharedPreferences gssetting;
    /**
     * Device list of the update chain, loaded when the vobj reply arrives; the location field of a
     * device-stage reply indexes it.
     */
    private List<Device> updatadevice;
    /**
     * Type-7 scenes and type-8001 scenes for the update chain, loaded together with updatadevice;
     * scene and vobj replies index these by their location field.
     */
    private List<Scene> updataScene, updataVobj;
    private List<Device> devices;
    /**
     * total_count is fixed once per vobj reply as the number of steps the chain expects;
     * request_count grows by one for every reply and for every item skipped because it already has
     * its info. Message 1 turns their ratio into the percent shown.
     */
    private int total_count = 0, request_count = 0;
    boolean hasupdateinfo = false;
    /**
     * Handler for the view work that code on the pool thread needs: 1 progress, 2 list refresh, 3
     * show mscene, 4 show mdevice.
     */
    private VideoVoiceHandler handler = new VideoVoiceHandler();
    /**
     * Once true, device-info, relation and preset replies neither count nor send the next request,
     * which ends the update chain. Set by back messages and in onDestroy.
     */
    private boolean back = false;
    /**
     * autostop runs its listening reset only while this is false.
     */
    private boolean clicktostop = false;
    /**
     * Dialog listing the candidates of a multi-match row; itemClick dismisses it after the choice
     * is applied.
     */
    private DialogforFragment selectDialog;
    /**
     * Row index, inside group dialog_loc, of the multi-match row being resolved; set to position +
     * 1 by OnItemClick and read by itemClick. -1 before any dialog.
     */
    private int singleitemfalse = -1;
    /**
     * Group index of the open selection dialog, -1 when none; itemClick resets it after applying
     * the choice.
     */
    private int dialog_loc = -1;
    /**
     * True once the update chain has finished on this device; read from settings, and while it is
     * false a back message 8 also sets back.
     */
    private boolean updated = false;
    /**
     * Shared holder for outgoing handler messages. A fresh Message is made before each send,
     * because a sent Message belongs to the queue until it is handled.
     */
    private Message message = null;
    /**
     * One-second spinner that autostop puts on the loading background.
     */
    private RotateAnimation shot_an;
    /**
     * Working copy of the image store read from and written to gsVoiceBitmapsTemp; set to null
     * after each write so the next reply reads the file again.
     */
    private List<BitmapBase64> bitmaps = null;
    /**
     * Speak entries for units whose refreshed value is still awaited. Filled on the pool thread
     * from checkUnitToSpeak, valued by voicecommandspeak replies, and cleared at each mic tap.
     */
    private List<HashMap<String, String>> upcomingSpeak = new ArrayList<HashMap<String, String>>();
    /**
     * Entries with a value, waiting to be spoken; entry 0 is the one being spoken or the next. It
     * is removed only when speech ends (message 1111).
     */
    private List<HashMap<String, String>> finishSpeak = new ArrayList<HashMap<String, String>>();
    /**
     * False while an entry is being spoken, so speakResult starts no second speech; message 1111
     * sets it back.
     */
    private boolean speakEnd = true;

    /**
     * Receives both the recognizer listener's messages and Speek's end-of-speech message; all the
     * work is done in handleMsg.
     */
    Handler recognizerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleMsg(msg);
        }
    };

    /**
     * Three message codes are handled: 6 with recognized text in obj, which builds a new group and
     * runs its matches; 1001 with a volume level in arg1; and 1111 when spoken output ends. Other
     * codes are ignored.
     */
    protected void handleMsg(Message msg) {
        if (msg.what == 6) {

            // The text is matched against the current scene and device selection; both may be
            // null.
            VoiceCommand vCommand = GSVoiceRecgnizer.parsingTheVoiceString(msg.obj.toString(), mscene,
                    mdevice);
            // Resets the listening views before the result rows are added.
            autostop();

            // Header of the new group: shown, with the speak icon and the text the parser heard;
            // its type is set below as 2 for matches or 3 for none.
            HashMap<String, Object> tipmap = new HashMap<String, Object>();
            tipmap.put("show", "true");
            tipmap.put("icontype", "speak");
            tipmap.put("command", vCommand.getCommandString());
            commandmaps.add(tipmap);
            // The new group starts with the same header map, keeping contents in step with
            // commandmaps.
            List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
            templist.add(commandmaps.get(commandmaps.size()-1));
            contents.add(templist);
            if (vCommand != null && vCommand.getMarr_items().size() > 0) {
                // Items are queued for execution only after the rows are built. A group with
                // results gets a title row, then one row per item. Items with a system command
                // that are not ignored become type 5.
                tipmap.put("type", 2);

                HashMap<String, Object> titlemap = new HashMap<String, Object>();
                titlemap.put("type", 1);
                titlemap.put("title", getText(R.string.recognition_result));
                contents.get(contents.size()-1).add(titlemap);

                for (int i = 0; i < vCommand.getMarr_items().size(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    if (vCommand.getMarr_items().get(i).getmSystemCommand() != null
                            && !vCommand.getMarr_items().get(i).isIgnored()) {
                        map.put("type", 5);
                    } else {
                        map.put("type", 2);
                    }
                    // The row holds the result object itself, so later changes to it (ignored,
                    // operation, refreshed unit) appear in this row on the next refresh.
                    map.put("VoicePinyinMatchingResult", vCommand.getMarr_items().get(i));
                    contents.get(contents.size()-1).add(map);
                }
            } else {
                // No match: header type 3, a hidden title with the no-match text and a menu row of
                // type 3.
                tipmap.put("type", 3);
                HashMap<String, Object> titlemap = new HashMap<String, Object>();
                titlemap.put("type", 1);
                titlemap.put("show", "false");
                titlemap.put("title", getString(R.string.nomatchingitems));
                contents.get(contents.size()-1).add(titlemap);

                HashMap<String, Object> menumap = new HashMap<String, Object>();
                menumap.put("type", 3);
                contents.get(contents.size()-1).add(menumap);
            }
            // location is the new group's index. Example: after initdata there is one group, so
            // the first utterance gets group 1. Execution is queued on the pool and may still be
            // running when the adapter is refreshed below.
            executeVoiceCommand(vCommand, commandmaps.size() - 1);
            adapter.setchilddata(contents);
            adapter.notifyDataSetChanged();
            // Selecting the row count scrolls to the last row, so the new group is in view.
            list_cmdlist.setSelection(list_cmdlist.getCount());

        } else if (msg.what == 1001) {
            // The volume level from the recognizer drives both side bars equally.
            int progress = msg.arg1;
            pro_right.setProgress(progress);
            pro_left.setProgress(progress);
        } else if (msg.what == 1111) {
            // Speech ended: the finished entry is dropped from the head and the next one, if any,
            // is spoken. The size check keeps an end message with nothing queued from failing.
            speakEnd = true;
            if (finishSpeak.size() > 0) {
                finishSpeak.remove(0);
                speakResult();
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach casts it.
     */
    public interface VideoVoiceListener {
        public void onUpdated(boolean updated);

        public void onListen(boolean listening);
    }

    public VideoVoiceFragment() {
    }

    /**
     * The host must be a PlayVideoActivity that also implements VideoVoiceListener, or the casts
     * throw ClassCastException. mHandler is given to it so back events reach this fragment as
     * messages 7 and 8.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (PlayVideoActivity) activity;
        mActivity.setBackHandler(mHandler);
        myListener = (VideoVoiceListener) activity;
    }

    /**
     * Order matters here: views are bound before SelectScene and initdata touch them, and the
     * controller is loaded before the receiver is registered, since replies query by controller
     * id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_videovoice, container, false);
        layoutview = view;
        // The scene passed in under iotdevice becomes the initial selection.
        scene = getArguments().getParcelable("iotdevice");
        mscene = scene;
        String usertype = getArguments().getString("usertype");

        gssetting = getActivity().getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
        // Whether the update chain already ran once; false shows the progress panel instead of the
        // controls.
        updated = gssetting.getBoolean("videovoice_updated", false);

        // Recognizer events and Speek's end message both go to recognizerHandler, so handleMsg
        // sees them on one thread.
        StatusRecogListener listener = new MessageStatusRecogListener(recognizerHandler);
        myRecognizer = new MyRecognizer(getActivity(), listener);

        speek = new Speek(getActivity(), recognizerHandler);
        audiomanage = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        initviews(view);

        // Shows the initial scene in the top menu; with no device selected yet, the device button
        // shows the all-related-devices text, dimmed.
        SelectScene(scene);

        // Until the update chain completes, only the progress panel is visible; VideoVoiceHandler
        // swaps this at 100 percent.
        if (!updated) {
            ll_progress.setVisibility(View.VISIBLE);
            rl_bottom.setVisibility(View.GONE);
            ll_topmenu.setVisibility(View.GONE);
            list_cmdlist.setVisibility(View.GONE);
        } else {
            ll_progress.setVisibility(View.GONE);
            rl_bottom.setVisibility(View.VISIBLE);
            ll_topmenu.setVisibility(View.VISIBLE);
            list_cmdlist.setVisibility(View.VISIBLE);
        }

        // 加载动画效果
        LinearInterpolator lin = new LinearInterpolator();
        // RotateAnimation from 0 to 359 degrees around the view centre; a repeat count of -1 is
        // Animation.INFINITE, so it runs until cancelled in autostop.
        animation = new RotateAnimation(0, 359,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(RotateAnimation.RESTART);
        animation.setInterpolator(lin);

        // Counter-rotation, 0 to -360 degrees, for the inner stop icon.
        contrary_animation = new RotateAnimation(0, -360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        contrary_animation.setDuration(2000);
        contrary_animation.setRepeatCount(-1);
        contrary_animation.setRepeatMode(RotateAnimation.RESTART);
        contrary_animation.setInterpolator(lin);

        // Faster one-second turn for the loading background.
        shot_an = new RotateAnimation(0, 359,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        shot_an.setDuration(1000);
        shot_an.setRepeatCount(-1);
        shot_an.setRepeatMode(RotateAnimation.RESTART);
        shot_an.setInterpolator(lin);

        // 线程池
        if (fixedThreadPool != null) {
            // A pool left from an earlier view is shut down before a new one is made; shutdown
            // still lets its queued tasks finish.
            fixedThreadPool.shutdown();
        }
        // One thread, so queued matched results run strictly in submission order.
        fixedThreadPool = Executors.newFixedThreadPool(1);

        // Resets both lists to the single welcome group and installs the list adapter.
        initdata();

        // Every database query below filters on this controller's id.
        controller = SqlManager.getcontroller();

        // 接收广播
        if (receiver != null) {
            // An earlier receiver is unregistered first, so a re-created view does not leave two
            // receivers calling onMessage.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.controlinfo");
        filter.addAction("cn.fennenia.iot.getdeviceinfo");
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.relation");
        filter.addAction("cn.fennenia.iot.preset");
        filter.addAction("cn.fennenia.iot.trans");
        filter.addAction("cn.fennenia.iot.vobj");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        // For usertype watchmen no vobj request is sent, so the update chain in onMessage is not
        // started from here.
        if (!"watchmen".equals(usertype)) {
            getvobj();
        }

        return view;
    }

    /**
     * Binds the views, hooks click listeners, and puts the mic area into its idle state, where
     * only the mic icon and its background show.
     */
    private void initviews(View view) {
        img_load_f = (ImageView) view.findViewById(R.id.img_load_f);
        img_load_s = (ImageView) view.findViewById(R.id.img_load_s);
        img_load_t = (ImageView) view.findViewById(R.id.img_load_t);
        img_spk_bg = (ImageView) view.findViewById(R.id.img_spk_bg);
        img_spk_load_bg = (ImageView) view.findViewById(R.id.img_spk_load_bg);
        img_spk_ic = (ImageView) view.findViewById(R.id.img_spk_ic);
        txt_topmenu_scene = (TextView) view.findViewById(R.id.txt_topmenu_scene);
        txt_topmenu_device = (TextView) view.findViewById(R.id.txt_topmenu_device);
        ll_listparent = (LinearLayout) view.findViewById(R.id.ll_listparent);
        list_cmdlist = (ListView) view.findViewById(R.id.list_cmdlist);
        list_devicelist = (ListView) view.findViewById(R.id.devicelist);
        rl_bottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
        ll_topmenu = (LinearLayout) view.findViewById(R.id.ll_top_menu);
        ll_progress = (LinearLayout) view.findViewById(R.id.ll_progress);
        progressbar = (ProgressBar) view.findViewById(R.id.progress);
        txtprogress = (TextView) view.findViewById(R.id.txt_progresstxt);
        pro_left = (ProgressBar) view.findViewById(R.id.pro_left);
        pro_right = (ProgressBar) view.findViewById(R.id.pro_right);
        txt_nocontent = (TextView) view.findViewById(R.id.nocontent);

        img_load_t.setOnClickListener(this);
        img_spk_bg.setOnClickListener(this);
        img_spk_ic.setOnClickListener(this);
        txt_topmenu_scene.setOnClickListener(this);
        txt_topmenu_device.setOnClickListener(this);
        ll_listparent.setOnClickListener(this);
        list_devicelist.setOnItemClickListener(this);
        // Tag none makes onItemClick ignore taps until the picker has been filled with scenes or
        // devices.
        list_devicelist.setTag("none");
        
        img_load_f.setVisibility(View.INVISIBLE);
        img_load_s.setVisibility(View.GONE);
        img_load_t.setVisibility(View.GONE);
        img_spk_load_bg.setVisibility(View.GONE);
        pro_left.setVisibility(View.GONE);
        pro_right.setVisibility(View.GONE);

    }

    /**
     * Asks IotService for the vobj list with method get. onMessage handles the reply whose msgid,
     * after the vv_ prefix, is voicevobj-8001, and that reply starts the update chain.
     */
    private void getvobj() {
        IotVobjmgr vobjmgr = new IotVobjmgr();

        IotType vobjtype = new IotType();
        vobjtype.setType(8001);
        IotTypelist deviceTypelist = new IotTypelist();
        deviceTypelist.addType(vobjtype);

        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.vobj");
        iotService.putExtra("ordername", "vv_voicevobj-8001");
        iotService.putExtra("vobj", vobjmgr);
        iotService.putExtra("method", "get");
        getActivity().startService(iotService);
    }

    /**
     * Resets the list to one welcome group: a hidden header, a title with the clicktocontrol text
     * and a help row. The adapter is recreated over the same commandmaps and contents lists, so
     * later adds need only setchilddata and a refresh.
     */
    private void initdata() {
        if (commandmaps.size() != 0) {
            commandmaps.clear();
        }

        if (contents.size() != 0) {
            contents.clear();
        }

        // 初始化一条命令
        HashMap<String, Object> initmap = new HashMap<String, Object>();
        initmap.put("command", "初始化");
        initmap.put("show", "false");
        initmap.put("type", 1);
        initmap.put("icontype", "speak");
        commandmaps.add(initmap);
        
        // Builds one group per header; with only the welcome header this runs once, giving group
        // 0.
        for(int i=0;i<commandmaps.size();i++)
        {
        	List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
        	templist.add(commandmaps.get(i));
        	contents.add(templist);
        }
        // 加一个提示点击进入
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", 1);
        map.put("title", getString(R.string.clicktocontrol));
        contents.get(0).add(map);

        // 加一个语音的提示
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("type", 2);
        // The help row has no result object, so tapping it reaches the help branch at the end of
        // OnItemClick.
        map2.put("help", "true");
        contents.get(0).add(map2);

        // this is passed as the ICommandVoiceListener, so row taps and switch toggles come back to
        // OnItemClick, OnSwitchOn and OnSwitchOff.
        adapter = new VideoVoiceCommandAdapter(getActivity(), commandmaps, this);
        adapter.setchilddata(contents);
        list_cmdlist.setAdapter(adapter);
    }

    /**
     * Handles the stop icon, the mic icon, the two top-menu buttons and taps on the picker's
     * background.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stop tap: music is unmuted again before the listening views are reset.
            case R.id.img_load_t:
                audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, false);
                autostop();
                break;
            // Mic tap: shows the spinners and volume bars, hides the mic, starts a new listening
            // session and mutes the music stream.
            case R.id.img_spk_ic:
                myListener.onListen(true);

                img_load_f.setVisibility(View.VISIBLE);
                img_load_s.setVisibility(View.VISIBLE);
                img_load_t.setVisibility(View.VISIBLE);
                pro_left.setVisibility(View.VISIBLE);
                pro_right.setVisibility(View.VISIBLE);
                img_spk_ic.setVisibility(View.GONE);
                img_spk_bg.setVisibility(View.GONE);
                
                img_load_f.setAnimation(animation);
                img_load_s.setAnimation(animation);
                img_load_t.setAnimation(contrary_animation);
                
                animation.start();
                contrary_animation.start();

                // Session stamp: it is appended to every realtime-refresh order name, and a reply
                // is spoken only if its last field equals the current stamp, so replies from an
                // earlier tap stay silent.
                UTCTime = String.valueOf(System.currentTimeMillis());

                // Both speak queues start empty for the new session.
                if (upcomingSpeak != null) {
                    upcomingSpeak.clear();
                }
                if (finishSpeak != null) {
                    finishSpeak.clear();
                }

                // 识别参数
                myRecognizer.cancel();
                // Any recognition still running was cancelled just above. These values go
                // unchanged to MyRecognizer.start; LinkedHashMap keeps them in the order put, and
                // the three sound entries are raw resource ids.
                Map<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("pid", 1536);
                params.put("decoder", 0);
                params.put("vad", "touch");
                params.put("vad.endpoint-timeout", 0); // 长语音

                params.put("accept-audio-data", false);
                params.put("accept-audio-volume", true);
                params.put("sound_start", R.raw.bdspeech_recognition_start);
                params.put("sound_end", R.raw.bdspeech_speech_end);
                params.put("sound_error", R.raw.bdspeech_recognition_error);
                myRecognizer.start(params);

                // The music stream stays muted until the stop icon is tapped.
                audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);
                break;

            // Scene button: closes an open picker, else leaves the selected scene, else opens the
            // scene picker.
            case R.id.txt_topmenu_scene:
                // Picker open: close it and restore both buttons, bright for a made selection and
                // dim for none.
                if (ll_listparent.getVisibility() == View.VISIBLE) {
                    ll_listparent.setVisibility(View.GONE);
                    txt_nocontent.setVisibility(View.GONE);

                    txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    if (mdevice == null) {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    } else {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    }

                    txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    if (mscene != null) {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    } else {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    }

                } else {
                    // A scene is selected: tapping leaves it. The device selection is kept; the
                    // device button text changes only when no device is selected.
                    if (mscene != null) {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                        txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                        txt_topmenu_scene.setText(R.string.all_scene);
                        GSUtil.showToast(getActivity(), null, R.string.exit_scene, 1, 0);
                        mscene = null;
                        if (mdevice == null) {
                            txt_topmenu_device.setText(R.string.all_device);
                            txt_topmenu_device.setTextColor(getResources().getColor(
                                    R.color.per_thirty_white));
                        }
                    } else {
                        // No scene selected: open the picker with getScenes, show the empty text
                        // if there are none, and dim the device button while the picker is open.
                        ll_listparent.setVisibility(View.VISIBLE);
                        scenes = getScenes();
                        if (scenes.size() <= 0) {
                            txt_nocontent.setVisibility(View.VISIBLE);
                        }
                        deviceadapter = new VideoVoiceCommandDeviceAdapter(getActivity(), scenes,
                                null);
                        list_devicelist.setTag("scene");
                        list_devicelist.setAdapter(deviceadapter);

                        txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
                        txt_topmenu_device
                                .setTextColor(getResources().getColor(R.color.COLOR_10FFFFFF));
                    }
                }
                break;
            // Device button: closes an open picker, else leaves the selected device, else opens
            // the device picker, limited to the scene's related devices while a scene is selected.
            case R.id.txt_topmenu_device:
                if (ll_listparent.getVisibility() == View.VISIBLE) {
                    ll_listparent.setVisibility(View.GONE);
                    txt_nocontent.setVisibility(View.GONE);

                    txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    if (mdevice == null) {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    } else {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    }

                    txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    if (mscene == null) {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    } else {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    }
                } else {
                    // Leaving a device: the button falls back to all related devices inside a
                    // scene, otherwise to all devices.
                    if (mdevice != null) {
                        if (mscene != null) {
                            txt_topmenu_device.setText(R.string.all_relation_device);
                        } else {
                            txt_topmenu_device.setText(R.string.all_device);
                        }
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                        GSUtil.showToast(getActivity(), null, R.string.exit_device, 1, 0);
                        mdevice = null;
                    } else {
                        // Within a scene only devices whose id is among the scene's relation ids
                        // are listed.
                        if (mscene != null) {
                            devices = DataSupport
                                    .where("controller_id=?", String.valueOf(controller.getId()))
                                    .find(Device.class);
                            List<Integer> deviceids = SqlManager.getRelationDeviceIDs(mscene);
                            List<Device> redevices = new ArrayList<Device>();
                            // Walks the stored devices from the end, so the picker lists them in
                            // reverse stored order. Example: stored ids 1, 2, 3 with relation ids
                            // 3 and 1 give the list 3, 1. A relation id repeated in deviceids
                            // would add its device twice.
                            for (int i = devices.size() - 1; i >= 0; i--) {
                                for (int j = 0; j < deviceids.size(); j++) {
                                    if (devices.get(i).getId() == deviceids.get(j).intValue()) {
                                        redevices.add(devices.get(i));
                                    }
                                }
                            }
                            // removeAll with the list itself empties it; refilling the same list
                            // keeps devices and the new adapter on one object.
                            devices.removeAll(devices);
                            devices.addAll(redevices);
                            if (devices.size() <= 0) {
                                txt_nocontent.setVisibility(View.VISIBLE);
                            }
                            deviceadapter = new VideoVoiceCommandDeviceAdapter(getActivity(), null,
                                    devices);

                            list_devicelist.setTag("device");
                            ll_listparent.setVisibility(View.VISIBLE);
                            list_devicelist.setAdapter(deviceadapter);

                            txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
                            txt_topmenu_scene.setTextColor(getResources().getColor(
                                    R.color.COLOR_10FFFFFF));
                        } else {
                            // No scene: every device of the controller is listed.
                            ll_listparent.setVisibility(View.VISIBLE);
                            devices = DataSupport.where("controller_id=?",
                                    String.valueOf(controller.getId())).find(Device.class);
                            if (devices.size() <= 0) {
                                txt_nocontent.setVisibility(View.VISIBLE);
                            }
                            deviceadapter = new VideoVoiceCommandDeviceAdapter(getActivity(), null,
                                    devices);
                            list_devicelist.setTag("device");
                            list_devicelist.setAdapter(deviceadapter);
                            txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu_hover);
                            txt_topmenu_scene
                                    .setTextColor(getResources().getColor(R.color.COLOR_10FFFFFF));
                        }
                    }
                }
                break;
            // A tap on the picker's background closes it and restores both buttons.
            case R.id.ll_listparent:
                if (ll_listparent.getVisibility() == View.VISIBLE) {
                    ll_listparent.setVisibility(View.GONE);
                    txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
                    if (mscene == null) {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    } else {
                        txt_topmenu_scene.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    }
                    if (mdevice == null) {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.per_thirty_white));
                    } else {
                        txt_topmenu_device.setTextColor(getResources().getColor(
                                R.color.COLOR_CCFFFFFF));
                    }
                }
                break;
        }
    }

    /**
     * Picker tap: the list tag says whether position indexes scenes or devices; tag none, set in
     * initviews, does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (list_devicelist.getTag().equals("scene")) {
            mscene = scenes.get(position);
            SelectScene(mscene);
            GSUtil.showToast(getActivity(), null, R.string.join_scene, 1, 0);
        } else if (list_devicelist.getTag().equals("device")) {
            mdevice = devices.get(position);
            SelectDevice(mdevice);
            GSUtil.showToast(getActivity(), null, R.string.join_device, 1, 0);
        }
    }

    /**
     * Tap on a result row of group location. Ignored results do nothing; multi-match rows open the
     * selection dialog; a single match acts on the first non-null of scene, device, unit, command,
     * camera command, preset point and system command; a row with no result opens help.
     */
    @Override
    public void OnItemClick(Scene scene, Device device, Unit unit, int postion, int location) {

        List<HashMap<String, Object>> list = contents.get(location);
        // The row is read at postion + 1 because entry 0 of every group is its header map.
        VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) list.get(postion + 1).get(
                "VoicePinyinMatchingResult");
        if (result != null) {
            if (result.isIgnored() == false) {
                // Remembers which row and group the dialog resolves, fills resultmaps, and shows
                // the dialog at the bottom right of the layout.
                if (result.isSingleItem() == false) {
                    // 多项
                    singleitemfalse = postion + 1;
                    dialog_loc = location;
                    LoadData(result);
                    selectDialog = new DialogforFragment(this, itemClick, resultlistadapter,
                            getString(R.string.select_device));
                    selectDialog.showAtLocation(layoutview, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
                } else {
                    // A scene match acts as a toggle: with no scene selected it enters the matched
                    // scene if getScenes still holds its id; with any scene selected it leaves the
                    // selection, whichever scene was tapped.
                    if (result.getmScene() != null) {
                        // 场景
                        if (mscene == null) {
                            scenes = getScenes();
                            for (int i = 0; i < scenes.size(); i++) {
                                if (result.getmScene().getId() == scenes.get(i).getId()) {
                                    mscene = result.getmScene();
                                    SelectScene(mscene);
                                    break;
                                }
                            }
                        } else {

                            txt_topmenu_scene
                                    .setTextColor(getResources().getColor(R.color.per_thirty_white));
                            txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_cvtopmenu);
                            txt_topmenu_scene.setText(R.string.all_scene);
                            GSUtil.showToast(getActivity(), null, R.string.exit_scene, 1, 0);
                            mscene = null;
                            if (mdevice == null) {
                                txt_topmenu_device.setText(R.string.all_device);
                                txt_topmenu_device.setTextColor(getResources().getColor(
                                        R.color.per_thirty_white));
                            }
                        }
                    } else if (result.getmDevice() != null) {
                        // 设备
                        if (mdevice == null) {
                            // A device match toggles the same way, entering only a device that is
                            // still stored for the controller.
                            devices = DataSupport
                                    .where("controller_id=?", String.valueOf(controller.getId()))
                                    .find(Device.class);
                            for (int i = 0; i < devices.size(); i++) {
                                if (result.getmDevice().getId() == devices.get(i).getId()) {
                                    mdevice = result.getmDevice();
                                    SelectDevice(mdevice);
                                    break;
                                }
                            }
                        } else {
                            if (mscene != null) {
                                txt_topmenu_device.setText(R.string.all_relation_device);
                            } else {
                                txt_topmenu_device.setText(R.string.all_device);
                            }
                            txt_topmenu_device.setTextColor(getResources().getColor(
                                    R.color.per_thirty_white));
                            GSUtil.showToast(getActivity(), null, R.string.exit_device, 1, 0);
                            mdevice = null;
                        }
                    } else if (result.getmUnit() != null) {
                        // 单位
                        if (result.getmUnit().getType() == 8 || result.getmUnit().getType() == 504) {
                            // Unit types 8 and 504 are sent as a remote button with an empty
                            // value; the reply comes back under the result action with a
                            // voiceremote msgid, where only a failure code is checked.
                            sendControlUnit(result.getmUnit(), "", "voiceremoteControl_"
                                    + result.getmUnit().getMid() + "_" + result.getmUnit().getType());
                        } else {
                            // Other units are refreshed. Order-name fields after vv_:
                            // voicecommand, location, postion, mid, type, device id, single; the
                            // controlinfo reply reads mid, type and device id from fields 3, 4 and
                            // 5 and the row from field 2 plus one.
                            refresh(result.getmUnit(), "voicecommand_" + location + "_" + postion
                                    + "_" + result.getmUnit().getMid() + "_"
                                    + result.getmUnit().getType() + "_" + result.getmUnit().getDevice().getId()
                                    + "_" + "single");

                        }
                    } else if (result.getmCommand() != null) {
                        // 命令
                        Intent intent = new Intent(getActivity(), VoiceCommandControlsActivity.class);
                        // A stored command opens its control screen by order name instead of
                        // running here.
                        intent.putExtra("order", result.getmCommand().getOrdername());
                        startActivity(intent);
                    } else if (result.getmCameraCommand() != null) {
                        // 相机命令
                        if (result.getmCameraCommand().getType() == 1) {
                            // Camera command type 1 sends a PTZ move, type 2 a zoom, both with the
                            // command's operation; other types do nothing.
                            sendCommand(result.getmCameraCommand().getScene(), result
                                    .getmCameraCommand().getOperation());
                        } else if (result.getmCameraCommand().getType() == 2) {
                            sendZoom(result.getmCameraCommand().getScene(), result
                                    .getmCameraCommand().getOperation());
                        }
                    } else if (result.getmPresetPoint() != null) {
                        // 预置点
                        IotPreset preset = new IotPreset();
                        // The preset is sent by its mid and name to the point's scene.
                        preset.setId(result.getmPresetPoint().getMid());
                        preset.setName(result.getmPresetPoint().getName());
                        GotoPreset(result.getmPresetPoint().getScene(), preset);
                    }else if(result.getmSystemCommand()!=null)
                    {
                    	//系统命令
                    	
                    	Intent intent = new Intent(getActivity(),ImagePagerActivity.class);
                    	// The image viewer gets the group index and the image store file; trans
                    	// replies saved each capture there with this same index as its scene id.
                    	intent.putExtra("location", location);
                    	intent.putExtra("filename", "gsVoiceBitmapsTemp.xml");
                    	getActivity().startActivity(intent);
                    	getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                    	
                    	
                    }
                }
            }
        } else {
            // Opens the help page for the voice feature.
            Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
            intent.putExtra("question_id", 7);
            startActivity(intent);
        }
    }

    /**
     * Switch on. Order-name fields after vv_: voicers485Control, switch, mid, type, unit id, value
     * 1, device id, location; the result reply reads fields 2, 3, 6 and 7 to find the unit and its
     * group.
     */
    @Override
    public void OnSwitchOn(Device device, Unit unit, int location) {
        sendControlUnit(unit, "1", "voicers485Control_switch_" + unit.getMid() + "_"
                + unit.getType() + "_" + unit.getId() + "_1_"
                + unit.getDevice().getId() + "_" + location);
    }

    /**
     * Same layout as OnSwitchOn, with value 0.
     */
    @Override
    public void OnSwitchOff(Device device, Unit unit, int location) {
        sendControlUnit(unit, "0", "voicers485Control_switch_" + unit.getMid() + "_"
                + unit.getType() + "_" + unit.getId() + "_0_"
                + unit.getDevice().getId() + "_" + location);
    }

    /**
     * Remote taps are not handled here.
     */
    @Override
    public void OnRemoteClick(Device device, Unit unit) {

    }

    /**
     * Applies the candidate chosen in the selection dialog to row singleitemfalse of group
     * dialog_loc, marks duplicates in the group as ignored, then runs every non-ignored result of
     * the group again on the main thread before refreshing and closing the dialog.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            List<HashMap<String, Object>> maplist = contents.get(dialog_loc);
            VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maplist.get(
                    singleitemfalse).get("VoicePinyinMatchingResult");
            // The candidate's type tag, set by LoadData, says which key holds the chosen object.
            String type = (String) resultmaps.get(position).get("type");
            // Device choice: the device is shown as selected and the result is replaced by the one
            // GSVoiceRecgnizer returns for that device; the returned object is written back into
            // the row further below.
            if (type.equals("device")) {
                result.setmDevice((Device) resultmaps.get(position).get("device"));
                SelectDevice(result.getmDevice());

                result = GSVoiceRecgnizer.getOperationUnitInDeviceWithResult(result);
                mdevice = result.getmDevice();

                Checkduplicate(maplist, "device");

            } else if (type.equals("scene")) {
                // A scene choice becomes the selected scene; other rows for the same scene type
                // and mid are marked ignored.
                result.setmScene((Scene) resultmaps.get(position).get("scene"));
                SelectScene(result.getmScene());
                mscene = result.getmScene();

                Checkduplicate(maplist, "scene");

            } else if (type.equals("unit")) {
                result.setmUnit((Unit) resultmaps.get(position).get("unit"));
                // as GSVoiceRecgnizer does for a single match: a switch with no operation is switched on
                if (result.getmUnit().getType() == 3 && result.getOperation() == -1) {
                    result.setOperation(1);
                }

                Checkduplicate(maplist, "unit");

            } else if (type.equals("presetpoint")) {
                // Preset points and camera commands are set without a duplicate check.
                result.setmPresetPoint((PresetPoint) resultmaps.get(position).get("presetpoint"));
            } else if (type.equals("cameracommand")) {
                result.setmCameraCommand((CameraCommand) resultmaps.get(position).get(
                        "cameracommand"));
            } else if (type.equals("command")) {
                // Command choice: with a non-empty arrdev the command is expanded into one row per
                // entry, as executeMatchingResult does; otherwise the row becomes a single command
                // result.
                Command command = (Command) resultmaps.get(position).get("command");

                if (command.getArrdev() != null && !command.getArrdev().equals("")
                        && !command.getArrdev().equals("[]")) {
                    List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                    // Each entry of arrdev becomes a map of string fields; the numeric fields are
                    // parsed below, and a non-numeric value throws NumberFormatException.
                    List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command
                            .getArrdev());

                    devices = DataSupport.where("controller_id=?",
                            String.valueOf(controller.getId())).find(Device.class);

                    for (int i = 0; i < listmap.size(); i++) {
                        VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();

                        int unittype = Integer.valueOf(listmap.get(i).get("type"));
                        Device device = null;
                        // An entry is tied to the first stored device whose devid equals dev_id
                        // and whose type equals dev_type.
                        for (int j = 0; j < devices.size(); j++) {
                            if (devices.get(j).getDevid() == Integer.parseInt(listmap.get(i).get(
                                    "dev_id"))
                                    && devices.get(j).getType() == Integer.parseInt(listmap.get(i)
                                            .get("dev_type"))) {
                                device = devices.get(j);
                                break;
                            }
                        }
                        // Entries without a matching device are dropped unless their type is -2.
                        if (device == null && unittype != -2)
                            continue;

                        // Types 8 and 504 are remote buttons, identified by button_code and
                        // button_name.
                        if (unittype == 8 || unittype == 504) {
                            Unit cmdunit = new Unit();
                            cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
                            cmdunit.setName(listmap.get(i).get("button_name"));
                            cmdunit.setType(unittype);
                            cmdunit.setDevice(device);

                            cmdresult.setIgnored(false);
                            cmdresult.setSingleItem(true);
                            cmdresult.setmUnit(cmdunit);

                            HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                            cmdmap.put("type", 2);
                            cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                            cmdresults.add(cmdmap);
                        } else {
                            // Other entries are addressed units, with address_data as mid and
                            // address_CV as the value to apply.
                            Unit cmdunit = new Unit();
                            cmdunit.setMid(Integer.valueOf(listmap.get(i).get("address_data")));
                            cmdunit.setName(listmap.get(i).get("address_name"));
                            cmdunit.setType(unittype);
                            cmdunit.setCur_value(listmap.get(i).get("address_CV"));
                            // a switch is sent with the result's operation: the bound on (1) / off (0)
                            if (unittype == 3) {
                                cmdresult.setOperation(Integer.parseInt(listmap.get(i).get("address_CV")));
                            }
                            cmdunit.setDevice(device);

                            cmdresult.setIgnored(false);
                            cmdresult.setSingleItem(true);
                            cmdresult.setmUnit(cmdunit);

                            HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                            cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                            cmdmap.put("type", 2);
                            cmdresults.add(cmdmap);
                        }
                    }
                    // The multi-match row is replaced in place by the expanded rows, so they keep
                    // arrdev order at its position.
                    maplist.remove(singleitemfalse);
                    maplist.addAll(singleitemfalse, cmdresults);
                    adapter.setchilddata(contents);

                    // Expanded rows repeating the same unit on the same device are marked ignored,
                    // except the last.
                    Checkduplicate(maplist, "unit");
                } else {
                    // No device list: a single result row carrying the command.
                    List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                    VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
                    cmdresult.setIgnored(false);
                    cmdresult.setSingleItem(true);
                    cmdresult.setmCommand(command);

                    HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                    cmdmap.put("type", 2);
                    cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                    cmdresults.add(cmdmap);

                    maplist.remove(singleitemfalse);
                    maplist.addAll(singleitemfalse, cmdresults);
                    adapter.setchilddata(contents);

                    Checkduplicate(maplist, "command");
                }
            }

            // Marks the chosen result as a single item, so executeMatchingResult acts on it
            // instead of treating it as multi-match.
            if (singleitemfalse != -1) {
                result.setSingleItem(true);
            }

            // Only a device choice can leave the row with a different result object, so only then
            // is it written back.
            if (type.endsWith("device")) {
                maplist.get(singleitemfalse).put("VoicePinyinMatchingResult", result);
            }

            // Every non-ignored result of the group runs, including rows that already ran when the
            // utterance was recognized.
            for (int i = 0; i < maplist.size(); i++) {
                VoicePinyinMatchingResult matchingResult = (VoicePinyinMatchingResult) maplist.get(
                        i).get("VoicePinyinMatchingResult");
                if (matchingResult != null) {
                    if (!matchingResult.isIgnored()) {
                        executeMatchingResult(matchingResult, dialog_loc);
                    }
                }
            }

            adapter.notifyDataSetChanged();

            if (dialog_loc != -1) {
                dialog_loc = -1;
            }
            selectDialog.dismiss();
        }
    };

    /**
     * Returns the mic area to idle: with clicktostop false it clears the volume bars, stops both
     * spinners, stops the recognizer and shows the mic icon, and starts the loading spinner on the
     * background. The closing steps run in every case and cancel that spinner again, showing the
     * mic background.
     */
    private void autostop() {
        if (!clicktostop) {
            pro_right.setProgress(0);
            pro_left.setProgress(0);

            animation.cancel();
            contrary_animation.cancel();

            img_load_f.clearAnimation();
            img_load_s.clearAnimation();
            img_load_t.clearAnimation();

            myRecognizer.stop();
            img_spk_load_bg.setVisibility(View.VISIBLE);
            img_spk_bg.setVisibility(View.GONE);

            img_spk_load_bg.setAnimation(shot_an);
            shot_an.start();

            img_load_f.setVisibility(View.INVISIBLE);
            img_load_s.setVisibility(View.GONE);
            img_load_t.setVisibility(View.GONE);
            pro_left.setVisibility(View.GONE);
            pro_right.setVisibility(View.GONE);
            img_spk_ic.setVisibility(View.VISIBLE);
        }
        shot_an.cancel();
        img_spk_load_bg.clearAnimation();
        img_spk_load_bg.setVisibility(View.GONE);
        img_spk_bg.setVisibility(View.VISIBLE);
    }

    /**
     * Back handler given to the host activity. Message 7 ends the update chain; message 8 ends it
     * only while the first update is unfinished, and also stops any listening.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    back = true;
                    break;
                case 8:
                    if (!updated) {
                        back = true;
                    }
                    myRecognizer.stop();
                    autostop();
                    break;
            }
        }
    };
    /**
     * Stamp of the current listening session in milliseconds, set on each mic tap; null until the
     * first tap.
     */
    private String UTCTime;

    /**
     * Scenes offered in the picker and used to check voice scene matches: the controller's type-7
     * scenes followed by its enabled type-8001 scenes.
     */
    private List<Scene> getScenes() {
        List<Scene> sceneList = DataSupport.where("controller_id=? and type=?",
                String.valueOf(controller.getId()), "7").find(Scene.class);

        List<Scene> vobjlist = DataSupport.where("controller_id=? and type=? and enable=?",
                String.valueOf(controller.getId()), "8001", "1").find(Scene.class);

        sceneList.addAll(vobjlist);
        return sceneList;
    }

    /**
     * Shows scene in the top menu and closes the picker. A selected device is kept only if the
     * scene's relation ids include its id; otherwise it is cleared and the device button dims to
     * all related devices.
     */
    private void SelectScene(Scene scene) {
        txt_topmenu_scene.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
        txt_topmenu_device.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
        txt_topmenu_scene.setText(scene.getName());

        ll_listparent.setVisibility(View.GONE);

        if (mdevice != null) {
            boolean isRelation = false;
            List<Integer> deviceids = SqlManager.getRelationDeviceIDs(scene);
            for (int i = 0; i < deviceids.size(); i++) {
                if (deviceids.get(i).intValue() == mdevice.getId()) {
                    isRelation = true;
                    break;
                }
            }

            if (!isRelation) {
                mdevice = null;
                txt_topmenu_device.setText(R.string.all_relation_device);
                txt_topmenu_device
                        .setTextColor(getResources().getColor(R.color.per_thirty_white));
            } else {
                txt_topmenu_device.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
            }
        } else {
            txt_topmenu_device.setText(R.string.all_relation_device);
            txt_topmenu_device.setTextColor(getResources().getColor(R.color.per_thirty_white));
        }
    }

    /**
     * Shows device in the top menu and closes the picker; the scene button stays bright only while
     * a scene is selected.
     */
    private void SelectDevice(Device device) {
        txt_topmenu_device.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
        txt_topmenu_device.setText(device.getName());

        ll_listparent.setVisibility(View.GONE);

        txt_topmenu_scene.setBackgroundResource(R.drawable.shape_btn_vcvtopmenu);
        if (mscene == null) {
            txt_topmenu_scene.setTextColor(getResources().getColor(R.color.per_thirty_white));
        } else {
            txt_topmenu_scene.setTextColor(getResources().getColor(R.color.COLOR_CCFFFFFF));
        }
    }

    /**
     * Speaks a short reply for the utterance and queues each matched item on the pool. location is
     * the group in contents that the items' rows belong to.
     */
    private void executeVoiceCommand(final VoiceCommand vCommand, final int location) {
        // 单项:都执行，多项:菜单选择

        boolean singleAll = true;
        // singleAll stays true only when no item is a single match. Any single item gives the
        // spoken OK phrase, all multi-match items give the please-choose phrase, and no items give
        // the no-match phrase.
        for (int i = 0; i < vCommand.getMarr_items().size(); i++) {
            if (vCommand.getMarr_items().get(i).isSingleItem()) {
                singleAll = false;
            }
        }

        if (vCommand.getMarr_items().size() > 0) {
            if (!singleAll) {
                speek.Speeking("好的");
            } else {
                speek.Speeking("请选择");
            }
        } else {
            speek.Speeking("无匹配内容");

        }
        // Each item becomes one pool task; with one thread they run in order, after any task
        // already queued.
        for (int i = 0; i < vCommand.getMarr_items().size(); i++) {
            final int index = i;

            final VoiceCommand temp = vCommand;
            fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    VoicePinyinMatchingResult mMatchingResult = null;
                    mMatchingResult = temp.getMarr_items().get(index);

                    // Non-ignored items whose unit checkUnitToSpeak accepts get a speak entry, to
                    // be valued and spoken when the refresh reply arrives.
                    if (!mMatchingResult.isIgnored()) {
                        HashMap<String, String> speakMap = GSUtil.checkUnitToSpeak(mMatchingResult
                                .getmUnit());
                        if (speakMap != null) {
                            upcomingSpeak.add(speakMap);
                        }
                    }
                    executeMatchingResult(mMatchingResult, location);
                }
            });
        }

    }

    /**
     * Carries out one result. Called on the pool thread from executeVoiceCommand and on the main
     * thread from itemClick, so view changes go to handler as messages. Ignored results do nothing
     * and multi-match results only log, waiting for the dialog. A single result acts on every
     * non-null part in turn: scene, device, unit, camera command, command, preset point and system
     * command.
     */
    private void executeMatchingResult(VoicePinyinMatchingResult mMatchingResult, int location) {

        if (!mMatchingResult.isIgnored()) {
            if (mMatchingResult.isSingleItem()) {
                // 单项

                if (mMatchingResult.getmScene() != null) {
                    // A matched scene is selected only if getScenes still lists its id; message 3
                    // shows it.
                    List<Scene> scenes = getScenes();
                    for (int j = 0; j < scenes.size(); j++) {
                        if (mMatchingResult.getmScene().getId() == scenes.get(j).getId()) {
                            mscene = mMatchingResult.getmScene();
                            Message msg = new Message();
                            msg.what = 3;
                            handler.sendMessage(msg);
                            break;
                        }
                    }
                }
                // A matched device is selected only if it is still stored for the controller;
                // message 4 shows it.
                if (mMatchingResult.getmDevice() != null) {
                    // 设备

                    List<Device> devices = DataSupport.where("controller_id=?",
                            String.valueOf(controller.getId())).find(Device.class);
                    for (int j = 0; j < devices.size(); j++) {
                        if (mMatchingResult.getmDevice().getId() == devices.get(j).getId()) {
                            mdevice = mMatchingResult.getmDevice();
                            Message msg = new Message();
                            msg.what = 4;
                            handler.sendMessage(msg);
                            break;
                        }

                    }
                }
                // Unit types 8 and 504 go out as remote buttons, type 3 switches get the result's
                // operation as their value, and other units are refreshed so their value can be
                // spoken.
                if (mMatchingResult.getmUnit() != null) {
                    // 单位

                    Unit mUnit = mMatchingResult.getmUnit();

                    if (mUnit.getType() == 8 || mUnit.getType() == 504) {
                        sendControlUnit(mMatchingResult.getmUnit(), "", "voiceremoteControl_"
                                + mMatchingResult.getmUnit().getMid() + "_"
                                + mMatchingResult.getmUnit().getType());
                    } else {
                        if (mUnit.getType() == 3) {
                            // Switch order name laid out as in OnSwitchOn, with the operation in
                            // the value field; the result reply resets operations to -1 in the
                            // group up to the matched row.
                            sendControlUnit(
                                    mUnit,
                                    String.valueOf(mMatchingResult.getOperation()),
                                    "voicers485Control_switch_" + mUnit.getMid() + "_"
                                            + mUnit.getType() + "_" + mUnit.getId() + "_"
                                            + mMatchingResult.getOperation() + "_"
                                            + mUnit.getDevice().getId() + "_" + location);
                        } else {
                            // Fields after vv_: voicecommandspeak, location, mid, type, device id,
                            // single, session stamp. The reply matches this unit against
                            // upcomingSpeak and speaks it only while the stamp is still current.
                            refresh(mUnit, "voicecommandspeak_" + location + "_" + mUnit.getMid()
                                    + "_" + mUnit.getType() + "_" + mUnit.getDevice().getId()
                                    + "_single" + "_" + UTCTime);
                        }
                    }
                }
                if (mMatchingResult.getmCameraCommand() != null) {
                    // 相机

                    if (mMatchingResult.getmCameraCommand().getType() == 1) {
                        sendCommand(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult
                                .getmCameraCommand().getOperation());
                    } else if (mMatchingResult.getmCameraCommand().getType() == 2) {
                        sendZoom(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult
                                .getmCameraCommand().getOperation());
                    }
                }

                // A command with a non-empty arrdev is expanded into its stored actions; one with
                // an empty or [] arrdev does nothing here.
                if (mMatchingResult.getmCommand() != null) {
                    // 命令
                    Command command = mMatchingResult.getmCommand();

                    if (command.getArrdev() != null && !command.getArrdev().equals("")
                            && !command.getArrdev().equals("[]")) {
                        List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                        List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command
                                .getArrdev());

                        List<Device> devices = DataSupport.where("controller_id=?",
                                String.valueOf(controller.getId())).find(Device.class);

                        // Entry types: 8 and 504 are remote buttons, -2 is a preset point of a
                        // scene, anything else an addressed unit.
                        for (int i = 0; i < listmap.size(); i++) {
                            VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();

                            int unittype = Integer.valueOf(listmap.get(i).get("type"));
                            Device device = null;
                            // Entries are tied to a stored device by dev_id against devid and
                            // dev_type against type. If none matches, the entry is left
                            // out.
                            for (int j = 0; j < devices.size(); j++) {
                                if (devices.get(j).getDevid() == Integer.parseInt(listmap.get(i)
                                        .get("dev_id"))
                                        && devices.get(j).getType() == Integer.parseInt(listmap
                                                .get(i).get("dev_type"))) {
                                    device = devices.get(j);
                                    break;
                                }
                            }
                            // Dropped when no device matches, except for -2 entries, which are
                            // tied to a scene instead.
                            if (device == null && unittype != -2)
                                continue;

                            if (unittype == 8 || unittype == 504) {
                                Unit cmdunit = new Unit();
                                cmdunit.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
                                cmdunit.setName(listmap.get(i).get("button_name"));
                                cmdunit.setType(unittype);
                                cmdunit.setDevice(device);

                                cmdresult.setIgnored(false);
                                cmdresult.setSingleItem(true);
                                cmdresult.setmUnit(cmdunit);

                                HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                                cmdmap.put("type", 2);
                                cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                                cmdresults.add(cmdmap);
                            } else if (unittype == -2) {
                                // 场景预置点
                                List<Scene> scenes = DataSupport.where("controller_id=?",
                                        String.valueOf(controller.getId())).find(Scene.class);
                                Scene scene = null;
                                // The scene is found by mid equal to dev_id and type equal to
                                // dev_type; if none matches, the preset keeps a null scene.
                                for (int j = 0; j < scenes.size(); j++) {
                                    if (scenes.get(j).getMid() == Integer.parseInt(listmap.get(i)
                                            .get("dev_id"))
                                            && scenes.get(j).getType() == Integer.parseInt(listmap
                                                    .get(i).get("dev_type"))) {
                                        scene = scenes.get(j);
                                        break;
                                    }
                                }

                                PresetPoint cmdpreset = new PresetPoint();
                                cmdpreset.setMid(Integer.valueOf(listmap.get(i).get("button_code")));
                                cmdpreset.setName(listmap.get(i).get("button_name"));
                                cmdpreset.setScene(scene);

                                cmdresult.setIgnored(false);
                                cmdresult.setSingleItem(true);
                                cmdresult.setmPresetPoint(cmdpreset);

                                HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                                cmdmap.put("type", 2);
                                cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                                cmdresults.add(cmdmap);
                            } else {
                                Unit cmdunit = new Unit();
                                cmdunit.setMid(Integer.valueOf(listmap.get(i).get("address_data")));
                                cmdunit.setName(listmap.get(i).get("address_name"));
                                cmdunit.setType(unittype);
                                cmdunit.setCur_value(listmap.get(i).get("address_CV"));
                                // a switch is sent with the result's operation: the bound on (1) / off (0)
                                if (unittype == 3) {
                                    cmdresult.setOperation(Integer.parseInt(listmap.get(i).get("address_CV")));
                                }
                                cmdunit.setDevice(device);

                                cmdresult.setIgnored(false);
                                cmdresult.setSingleItem(true);
                                cmdresult.setmUnit(cmdunit);

                                HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                                cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                                cmdmap.put("type", 2);
                                cmdresults.add(cmdmap);

                                // Expanded units get speak entries here, since these rows never
                                // passed through executeVoiceCommand.
                                HashMap<String, String> speakMap = GSUtil.checkUnitToSpeak(cmdunit);
                                if (speakMap != null) {
                                    upcomingSpeak.add(speakMap);
                                }
                            }
                        }

                        // pos is the row in the group that holds this command's result. That row
                        // is replaced in place by the expanded rows, so their order follows arrdev.
                        List<HashMap<String, Object>> temp = contents.get(location);
                        int pos = -1;
                        for (int i = 0; i < temp.size(); i++) {
                            if (temp.get(i).get("VoicePinyinMatchingResult") == mMatchingResult) {
                                pos = i;
                            }
                        }
                        // If the row is no longer in the group, the expansion still runs below but
                        // is not shown.
                        if (pos != -1) {
                            temp.remove(pos);
                            temp.addAll(pos, cmdresults);
                        }

                        // The rows changed on this thread; message 2 refreshes the adapter on the
                        // handler's thread.
                        message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);

                        // Runs only the expanded results; the others in the group have run already.
                        for (int i = 0; i < cmdresults.size(); i++) {
                            VoicePinyinMatchingResult matchingResult = (VoicePinyinMatchingResult) cmdresults
                                    .get(i).get("VoicePinyinMatchingResult");

                            if (matchingResult != null) {
                                if (!matchingResult.isIgnored()) {
                                    executeMatchingResult(matchingResult, location);
                                }
                            }
                        }
                    }
                }
                // Preset point: sent as a goto to the point's scene.
                if (mMatchingResult.getmPresetPoint() != null) {
                    // 场景预置点
                    IotPreset preset = new IotPreset();
                    preset.setId(mMatchingResult.getmPresetPoint().getMid());
                    preset.setName(mMatchingResult.getmPresetPoint().getName());
                    GotoPreset(mMatchingResult.getmPresetPoint().getScene(), preset);
                }
                // The trans request asks for a real image of the current scene; the order-name
                // fields after vv_ are voicegetrealimg, scene id, scene type and location, and the
                // reply puts the image on the group's type-5 rows.
                if(mMatchingResult.getmSystemCommand()!=null)
                {
                	//截图
                	Scene currentScene = mMatchingResult.getcurrentScene();
                	Intent iotService = new Intent(getActivity(), IotService.class);
                	iotService.setAction("cn.fennenia.iot.trans");
                	iotService.putExtra("size", "nm");
                	iotService.putExtra("scene", currentScene);
                	iotService.putExtra("ordername", "vv_voicegetrealimg_"+currentScene.getId()+"_"+currentScene.getType()+"_"+location);
                	getActivity().startService(iotService);
                }
            } else {
                // 多项
                System.out.println("有多项选择");
            }
        }
    }

    /**
     * PTZ move for a scene's camera; command is the camera command's operation value.
     */
    private void sendCommand(Scene scene, int command) {
        String type = "ptz";

        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("scene", scene);
        iotService.putExtra("type", type);
        iotService.putExtra("auto", true);
        iotService.putExtra("command", command);
        iotService.putExtra("ordername", "vv_cameraControl");
        getActivity().startService(iotService);
    }

    /**
     * Zoom for a scene's camera, sent like sendCommand but with type focal.
     */
    private void sendZoom(Scene scene, int zoom) {
        String type = "focal";

        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("scene", scene);
        iotService.putExtra("type", type);
        iotService.putExtra("auto", true);
        iotService.putExtra("command", zoom);
        iotService.putExtra("ordername", "vv_cameraControl");
        getActivity().startService(iotService);
    }

    /**
     * Sends a goto for one preset to the scene. The reply comes under the preset action with msgid
     * voicegoto_preset, where retcode -2 shows the unable-preset toast.
     */
    private void GotoPreset(Scene scene, IotPreset preset) {
        IotPresetMain gotopreset = new IotPresetMain();
        gotopreset.setMethod("goto");
        IotPresetlist presetlist = new IotPresetlist();
        presetlist.addPreset(preset);
        gotopreset.setPresetlist(presetlist);

        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.preset");
        iotService.putExtra("type", "set");
        iotService.putExtra("iotpreset", gotopreset);
        iotService.putExtra("commandid", "vv_voicegoto_preset");
        iotService.putExtra("scene", scene);

        getActivity().startService(iotService);
    }

    /**
     * Bound to the looper of the thread that built the fragment; pool tasks send it messages so
     * their view changes happen there.
     */
    class VideoVoiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Percent as a truncated int. Example: 7 of 10 steps gives 70; 3 of 8 gives 37.5,
                // shown as 37.
                int progress = (int) ((float) request_count / total_count * 100);
                progressbar.setProgress(progress);
                txtprogress.setText(String.valueOf(progress) + "%");
                // At exactly 100 the host is told, the controls replace the panel and
                // videovoice_updated is saved, so later openings skip the panel.
                if (progress == 100) {
                    myListener.onUpdated(true);
                    ll_progress.setVisibility(View.GONE);
                    rl_bottom.setVisibility(View.VISIBLE);
                    ll_topmenu.setVisibility(View.VISIBLE);
                    list_cmdlist.setVisibility(View.VISIBLE);
                    gssetting.edit().putBoolean("videovoice_updated", true).commit();
                }
            } else if (msg.what == 2) {
                adapter.setchilddata(contents);
                adapter.notifyDataSetChanged();
            } else if (msg.what == 3) // 进入场景
            {
                SelectScene(mscene);
            } else if (msg.what == 4) // 进入设备
            {
                SelectDevice(mdevice);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Sends a control for unit with value cur_value; the vv_ prefix marks the reply as this
     * fragment's, since onMessage drops msgids without it.
     */
    private void sendControlUnit(Unit unit, String value, String Ordername) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("unit", unit);
        iotService.putExtra("cur_value", value);
        iotService.putExtra("ordername", "vv_" + Ordername);

        getActivity().startService(iotService);
    }

    // 刷新单位
    private void refresh(Unit unit, String ordername) {
        // Same action as sendControlUnit but without a value, used to read a unit's current state.
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("unit", unit);
        iotService.putExtra("ordername", "vv_" + ordername);
        getActivity().startService(iotService);
    }

    /**
     * Requests info for one device or scene in the update chain. The commandid after vv_ is
     * voicesensorInfo, location, stype; the reply's fields 1 and 2 say which list and index to
     * continue from.
     */
    private void getdeviceinfo(int id, int type, int location, String stype) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.getdeviceinfo");
        iotService.putExtra("id", id);
        iotService.putExtra("type", type);
        iotService.putExtra("commandid", "vv_voicesensorInfo_" + location + "_" + stype);
        getActivity().startService(iotService);
    }

    /**
     * Requests the relation list of a scene or vobj in the update chain; the order-name layout
     * matches getdeviceinfo, with voicerelationlist first.
     */
    private void relation(Scene scene, int location, String stype) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.relation");
        iotService.putExtra("scene", scene);
        iotService.putParcelableArrayListExtra("re_devices", null);
        iotService.putExtra("ordername", "vv_voicerelationlist_" + location + "_" + stype);

        getActivity().startService(iotService);
    }

    /**
     * Requests the preset points of a type-7 scene; the reply's third field holds the location and
     * the points are stored by SqlManager.UpdatePresetPoint.
     */
    private void preset(Scene scene, int location) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.preset");
        iotService.putExtra("type", "get");
        iotService.putExtra("scene", scene);
        iotService.putExtra("commandid", "vv_voiceget_preset_" + location);
        getActivity().startService(iotService);
    }

    // Starts the stage after the devices: scene sensor info, or the 8001 relations when there are
    // no type-7 scenes.
    private void startSceneStage() {
        if (updataScene.size() > 0) {
            getdeviceinfo(updataScene.get(0).getMid(), updataScene.get(0).getType(), 0,
                    SCENE_STRING);
        } else if (updataVobj.size() > 0) {
            relation(updataVobj.get(0), 0, VOBJ_STRING);
        }
    }

    /**
     * Flattens the result's candidate lists into resultmaps in a fixed order, devices, scenes,
     * units, preset points, camera commands, commands, skipping null lists, and wraps them in a
     * new ResultListAdapter for the dialog, so a dialog position maps straight to a resultmaps
     * entry.
     */
    private void LoadData(VoicePinyinMatchingResult result) {
        if (resultmaps != null) {
            resultmaps.clear();
        } else {
            resultmaps = new ArrayList<HashMap<String, Object>>();
        }

        List<Device> result_devices = result.getMarr_devices();
        List<Scene> result_scenes = result.getMarr_scenes();
        List<Unit> result_units = result.getMarr_units();
        List<PresetPoint> result_presetpoints = result.getMarr_presetPoints();
        List<CameraCommand> result_cameracommands = result.getMarr_cameraCommands();
        List<Command> result_commands = result.getMarr_commands();

        if (result_devices != null) {
            for (int i = 0; i < result_devices.size(); i++) {
                HashMap<String, Object> device_map = new HashMap<String, Object>();
                device_map.put("device", result_devices.get(i));
                device_map.put("type", DEVICE_STRING);
                resultmaps.add(device_map);
            }
        }

        if (result_scenes != null) {
            for (int i = 0; i < result_scenes.size(); i++) {
                HashMap<String, Object> scene_map = new HashMap<String, Object>();
                scene_map.put("scene", result_scenes.get(i));
                scene_map.put("type", SCENE_STRING);
                resultmaps.add(scene_map);
            }
        }

        if (result_units != null) {
            for (int i = 0; i < result_units.size(); i++) {
                HashMap<String, Object> unit_map = new HashMap<String, Object>();
                unit_map.put("unit", result_units.get(i));
                unit_map.put("type", "unit");
                resultmaps.add(unit_map);
            }
        }

        if (result_presetpoints != null) {
            for (int i = 0; i < result_presetpoints.size(); i++) {
                HashMap<String, Object> preset_map = new HashMap<String, Object>();
                preset_map.put("presetpoint", result_presetpoints.get(i));
                preset_map.put("type", "presetpoint");
                resultmaps.add(preset_map);
            }
        }

        if (result_cameracommands != null) {
            for (int i = 0; i < result_cameracommands.size(); i++) {
                HashMap<String, Object> cameracommand_map = new HashMap<String, Object>();
                cameracommand_map.put("cameracommand", result_cameracommands.get(i));
                cameracommand_map.put("type", "cameracommand");
                resultmaps.add(cameracommand_map);
            }
        }

        if (result_commands != null) {
            for (int i = 0; i < result_commands.size(); i++) {
                HashMap<String, Object> command_map = new HashMap<String, Object>();
                command_map.put("command", result_commands.get(i));
                command_map.put("type", "command");
                resultmaps.add(command_map);
            }
        }

        resultlistadapter = new ResultListAdapter(getActivity(), resultmaps, "videovoice");

    }

    /**
     * Marks as ignored every row whose result equals a later row's result of the given kind, so of
     * each set of equal rows only the last one stays active. Example: rows A, B, A' where A and A'
     * are the same unit: A is ignored, B and A' run. Rows without a result are skipped, and
     * nothing is un-ignored.
     */
    private void Checkduplicate(List<HashMap<String, Object>> maplist, String type) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // list starts as a copy of maplist; removing its head at each step leaves exactly the rows
        // after row i.
        list.addAll(maplist);

        if (type.equals("unit")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i)
                        .get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
                                    .get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmUnit() != null && nextresult.getmUnit() != null) {
                                // Units are equal when unit type, unit mid, device type and device
                                // devid all match.
                                if (comp_result.getmUnit().getType() == nextresult.getmUnit()
                                        .getType()
                                        && comp_result.getmUnit().getMid() == nextresult.getmUnit()
                                                .getMid()
                                        && comp_result.getmUnit().getDevice().getType() == nextresult
                                                .getmUnit().getDevice().getType()
                                        && comp_result.getmUnit().getDevice().getDevid() == nextresult
                                                .getmUnit().getDevice().getDevid()) {

                                    comp_result.setIgnored(true);
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("scene")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i)
                        .get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
                                    .get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmScene() != null && nextresult.getmScene() != null) {
                                // Scenes are equal by type and mid.
                                if (comp_result.getmScene().getType() == nextresult.getmScene()
                                        .getType()
                                        && comp_result.getmScene().getMid() == nextresult
                                                .getmScene().getMid()) {
                                    comp_result.setIgnored(true);
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("device")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i)
                        .get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
                                    .get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmDevice() != null && nextresult.getmDevice() != null) {
                                // Devices are equal by type and devid.
                                if (comp_result.getmDevice().getType() == nextresult.getmDevice()
                                        .getType()
                                        && comp_result.getmDevice().getDevid() == nextresult
                                                .getmDevice().getDevid()) {
                                    comp_result.setIgnored(true);
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("command")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i)
                        .get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list
                                    .get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmCommand() != null && nextresult.getmCommand() != null) {
                                // Commands are equal by order name.
                                if (comp_result.getmCommand().getOrdername()
                                        .equals(nextresult.getmCommand().getOrdername())) {
                                    comp_result.setIgnored(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles service replies meant for this fragment, those whose msgid starts with vv_. After
     * the prefix the msgid is split on underscores, and the fields, laid out by the request
     * methods, pick the group, row or update-chain position.
     */
    @Override
    public void onMessage(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            String msgid = intent.getStringExtra("msgid");
            if (msgid.startsWith("vv_")) {
                msgid = msgid.substring(3);
                final String[] msgids = msgid.split("_");
                // Unit refresh replies: voicecommandspeak ones are spoken, voicecommand ones
                // refresh one tapped row.
                if (action.equals("cn.fennenia.iot.controlinfo")) {
                    // 刷新单个单位
                    final int location = Integer.parseInt(msgids[1]);
                    // Handled on the pool thread, after any matched results still queued. The
                    // stored unit replaces the matching unit in the group, the pending speak entry
                    // for it is valued and handed to the main thread, and the list is refreshed.
                    if (msgid.startsWith("voicecommandspeak_")) {
                        // 语音操作有实时播报
                        fixedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                // 更新单个单位的结果
                                List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?",
                                                msgids[4],msgids[2],msgids[3]).find(Unit.class);
                                // Only the first stored unit for device id, mid and type is used;
                                // with none, the reply is dropped.
                                Unit unit_fromsql = null;
                                if (unitlist.size() > 0) {
                                    unit_fromsql = unitlist.get(0);
                                }

                                if (unit_fromsql != null) {
                                    // The first row whose unit has the same mid, type, device
                                    // devid and device type takes the stored unit.
                                    List<HashMap<String, Object>> locationmaps = contents
                                            .get(location);
                                    for (int i = 0; i < locationmaps.size(); i++) {
                                        VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) locationmaps
                                                .get(i).get("VoicePinyinMatchingResult");
                                        if (result != null) {
                                            if (result.getmUnit() != null) {
                                                if (unit_fromsql.getMid() == result.getmUnit()
                                                        .getMid()
                                                        && unit_fromsql.getType() == result
                                                                .getmUnit().getType()
                                                        && unit_fromsql.getDevice().getDevid() == result
                                                                .getmUnit().getDevice().getDevid()
                                                        && unit_fromsql.getDevice().getType() == result
                                                                .getmUnit().getDevice().getType()) {
                                                    result.setmUnit(unit_fromsql);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Speak entries are matched by device id, device type, unit id
                                    // and type, and only for replies stamped with the current
                                    // session.
                                    for (int i = 0; i < upcomingSpeak.size(); i++) {
                                        HashMap<String, String> speakMap = upcomingSpeak.get(i);
                                        if (Integer.valueOf(speakMap.get("device_id")).intValue() == unit_fromsql
                                                .getDevice().getDevid()
                                                && Integer.valueOf(speakMap.get("device_type"))
                                                        .intValue() == unit_fromsql.getDevice()
                                                        .getType()
                                                && Integer.valueOf(speakMap.get("id")).intValue() == unit_fromsql
                                                        .getMid()
                                                && Integer.valueOf(speakMap.get("type")).intValue() == unit_fromsql
                                                        .getType() && UTCTime.equals(msgids[msgids.length-1])) {
                                            upcomingSpeak.get(i).put("value",
                                                    unit_fromsql.getCur_value());
                                            final HashMap<String, String> speakItem = upcomingSpeak.get(i);
                                            // addSpeak touches the speak queue and starts speech,
                                            // so it runs on the handler's thread.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addSpeak(speakItem);
                                                }
                                            });
                                        }
                                    }

                                    message = new Message();
                                    message.what = 2;
                                    handler.sendMessage(message);
                                    // Holds the pool thread for 800 ms after each realtime reply,
                                    // so the next queued task starts no sooner.
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
                    } else if (msgid.startsWith("voicecommand_")) {
                        // Tapped-row refresh: the row is group location at postion + 1, the same
                        // offset OnItemClick used, and its unit is swapped for the stored one if
                        // they match.
                        int postion = Integer.parseInt(msgids[2]);
                        // 更新单个单位的结果
                        List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?",
                                        msgids[5],msgids[3],msgids[4]).find(Unit.class);
                        Unit unit_fromsql = null;
                        if (unitlist.size() > 0) {
                            unit_fromsql = unitlist.get(0);
                        }

                        if (unit_fromsql != null) {
                            VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) contents
                                    .get(location).get(postion + 1)
                                    .get("VoicePinyinMatchingResult");
                            if (unit_fromsql.getMid() == result.getmUnit().getMid()
                                    && unit_fromsql.getType() == result.getmUnit().getType()
                                    && unit_fromsql.getDevice().getDevid() == result.getmUnit()
                                            .getDevice().getDevid()
                                    && unit_fromsql.getDevice().getType() == result.getmUnit()
                                            .getDevice().getType()) {
                                result.setmUnit(unit_fromsql);
                            }

                            adapter.setchilddata(contents);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.result")) {
                    // Control results for remote buttons, switches and the vobj request.
                    if (msgid.startsWith("voiceremote") || msgid.startsWith("voicers485")
                            || msgid.equals("voicevobj-8001")) {
                        IotResult message = intent.getParcelableExtra("result");
                        // Switch results: the stored unit for device id, type and mid refreshes
                        // the value and name of the first matching unit in the group given by
                        // field 7.
                        if (!msgid.startsWith("voiceremote") && !msgid.equals("voicevobj-8001")) {
                            // 操作单位
                            List<Unit> op_units = DataSupport.where(
                                    "device_id=? and type=? and mid=?", msgids[6], msgids[3],
                                    msgids[2]).find(Unit.class);
                            Unit acquire_unit = null;
                            if (op_units.size() > 0) {
                                acquire_unit = op_units.get(0);
                            }
                            List<HashMap<String, Object>> maps = contents.get(Integer
                                    .parseInt(msgids[7]));
                            for (int i = 0; i < maps.size(); i++) {
                                if (maps.get(i).get("VoicePinyinMatchingResult") != null) {
                                    VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maps
                                            .get(i).get("VoicePinyinMatchingResult");
                                    // Each result checked, up to and including the matching one,
                                    // has its operation reset to -1.
                                    result.setOperation(-1);
                                    if (result.getmUnit() != null && acquire_unit != null) {
                                        if (result.getmUnit().getType() == acquire_unit.getType()
                                                && result.getmUnit().getMid() == acquire_unit
                                                        .getMid()) {
                                            result.getmUnit().setCur_value(
                                                    acquire_unit.getCur_value());
                                            result.getmUnit().setName(acquire_unit.getName());
                                            break;
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }

                        // Failure code -5 shows the no-permission toast; for the vobj request it
                        // also shows the controls in place of the progress panel.
                        if (message.message().equals("fail")) {
                            if (message.code() == -5) {
                                GSUtil.showToast(getActivity(), null, R.string.tip_nopermission, 2,
                                        0);

                                if (msgid.equals("voicevobj-8001")) {
                                    ll_progress.setVisibility(View.GONE);
                                    rl_bottom.setVisibility(View.VISIBLE);
                                    ll_topmenu.setVisibility(View.VISIBLE);
                                    list_cmdlist.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if (!msgid.equals("voicevobj-8001")) {
                            adapter.setchilddata(contents);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.vobj")) {
                    // The vobj reply stores the vobjs and starts the update chain.
                    if (msgid.equals("voicevobj-8001")) {
                        IotVobjmgr vobjmgr = intent.getParcelableExtra("vobj");
                        SqlManager.updateVobjs(vobjmgr, controller);

                        updataScene = DataSupport.where("controller_id=? and type =? ",
                                String.valueOf(controller.getId()), "7").find(Scene.class);
                        updatadevice = DataSupport.where("controller_id=?",
                                String.valueOf(controller.getId())).find(Device.class);
                        updataVobj = DataSupport.where("controller_id=? and type =? ",
                                String.valueOf(controller.getId()), "8001").find(Scene.class);

                        // Each type-7 scene needs three steps (sensor info, relation, presets),
                        // each device one and each vobj one. Example: 2 scenes, 3 devices and 1
                        // vobj give 2 + 3 + 2 + 1 + 2 = 10.
                        total_count = updataScene.size() + updatadevice.size()
                                + updataScene.size() + updataVobj.size() + updataScene.size();
                        // Nothing to update: the controls are shown at once; videovoice_updated
                        // stays unsaved because no message 1 is sent.
                        if (total_count == 0) {
                            ll_progress.setVisibility(View.GONE);
                            rl_bottom.setVisibility(View.VISIBLE);
                            ll_topmenu.setVisibility(View.VISIBLE);
                            list_cmdlist.setVisibility(View.VISIBLE);
                        } else {
                            // Devices first: those already holding unit info (getunitinfo
                            // non-zero) are counted as done, and the first one without it is
                            // requested with its index as location.
                            if (updatadevice.size() > 0) {
                                for (int i = 0; i < updatadevice.size(); i++) {
                                    Device device = updatadevice.get(i);
                                    if (device.getGetunitinfo() == 0) {
                                        getdeviceinfo(device.getDevid(), device.getType(), i,
                                                DEVICE_STRING);
                                        break;
                                    } else {
                                        request_count++;
                                        message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    }
                                }

                                // All devices were already done, so the chain goes straight to the
                                // scene stage.
                                if (request_count == updatadevice.size()) {
                                    startSceneStage();
                                }
                            } else if (updataScene.size() > 0) {
                                getdeviceinfo(updataScene.get(0).getMid(), updataScene.get(0)
                                        .getType(), 0, SCENE_STRING);
                            } else if (updataVobj.size() > 0) {
                                relation(updataVobj.get(0), 0, VOBJ_STRING);
                            }
                        }

                    }
                } else if (action.equals("cn.fennenia.iot.getdeviceinfo")) {
                    // Unless back is set, a sensor-info reply counts one step and sends the next
                    // request.
                    if (!back) {
                        request_count++;
                        message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        // Device stage: continue after location, counting done devices; if the
                        // rest are all done, location is moved to the last index so the scene
                        // stage starts below.
                        if (msgids[2].equals(DEVICE_STRING)) {
                            int location = Integer.valueOf(msgids[1]);
                            if (location < updatadevice.size() - 1) {
                                for (int i = location + 1; i < updatadevice.size(); i++) {
                                    Device device = updatadevice.get(i);
                                    if (device.getGetunitinfo() == 0) {
                                        getdeviceinfo(device.getDevid(), device.getType(), i,
                                                DEVICE_STRING);
                                        break;
                                    } else {
                                        request_count++;
                                        message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                        if (i == updatadevice.size() - 1) {
                                            location = i;
                                        }
                                    }
                                }

                            }
                            // Past the last device the scene stage starts.
                            if (location == updatadevice.size() - 1) {
                                startSceneStage();
                            }
                        } else if (msgids[2].equals(SCENE_STRING)) {
                            // Scene stage: sensor info is asked of every type-7 scene in turn,
                            // without a done check.
                            int location = Integer.valueOf(msgids[1]);
                            if (location < updataScene.size() - 1) {
                                getdeviceinfo(updataScene.get(location + 1).getMid(), updataScene
                                        .get(location + 1).getType(), location + 1, SCENE_STRING);
                            }
                            // After the last scene the relation stage starts with the first scene
                            // lacking unit info; done scenes are counted.
                            if (location == updataScene.size() - 1) {
                                for (int i = 0; i < updataScene.size(); i++) {

                                    Scene scene = updataScene.get(i);
                                    if (scene.getGetunitinfo() == 0) {
                                        relation(scene, i, SCENE_STRING);
                                        break;
                                    } else {
                                        request_count++;
                                        message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);

                                        // All scenes were done: vobj relations follow the same
                                        // way, and when those are all done too, the preset stage.
                                        if (i == updataScene.size() - 1) {
                                            if (updataVobj.size() > 0) {
                                                for (int j = 0; j < updataVobj.size(); j++) {
                                                    Scene vobjrelation = updataVobj.get(j);
                                                    if (vobjrelation.getGetunitinfo() == 0) {
                                                        relation(vobjrelation, j, VOBJ_STRING);
                                                        break;
                                                    } else {
                                                        request_count++;
                                                        message = new Message();
                                                        message.what = 1;
                                                        handler.sendMessage(message);

                                                        if (j == updataVobj.size() - 1) {
                                                            for (int k = 0; k < updataScene.size(); k++) {
                                                                Scene scenepreset = updataScene
                                                                        .get(k);
                                                                if (scenepreset
                                                                        .getGetpresetpointinfo() == 0) {
                                                                    preset(scenepreset, k);
                                                                    break;
                                                                } else {
                                                                    request_count++;
                                                                    message = new Message();
                                                                    message.what = 1;
                                                                    handler.sendMessage(message);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // With no vobjs, presets are requested starting with
                                                // the first scene, without a done check.
                                                preset(updataScene.get(0), 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.relation")) {
                    // Relation replies other than relationacy ones advance the chain, unless back
                    // is set.
                    if (!msgid.startsWith("relationacy")) {
                        if (!back) {
                            request_count++;
                            message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            // Scene relations: continue after location, counting done scenes;
                            // after the last, go on to vobj relations.
                            if (msgids[2].startsWith(SCENE_STRING)) {
                                int location = Integer.valueOf(msgids[1]);
                                if (location < updataScene.size() - 1) {
                                    for (int i = location + 1; i < updataScene.size(); i++) {
                                        Scene scene = updataScene.get(i);
                                        if (scene.getGetunitinfo() == 0) {
                                            relation(scene, i, SCENE_STRING);
                                            break;
                                        } else {
                                            request_count++;
                                            message = new Message();
                                            message.what = 1;
                                            handler.sendMessage(message);
                                            if (i == updataScene.size() - 1) {
                                                location = i;
                                            }
                                        }
                                    }
                                }
                                // Vobj relations start with the first vobj lacking unit info; if
                                // all are done, the preset stage starts.
                                if (location == updataScene.size() - 1) {
                                    for (int i = 0; i < updataVobj.size(); i++) {
                                        Scene vobjrelation = updataVobj.get(i);
                                        if (vobjrelation.getGetunitinfo() == 0) {
                                            relation(vobjrelation, i, VOBJ_STRING);
                                            break;
                                        } else {
                                            request_count++;
                                            message = new Message();
                                            message.what = 1;
                                            handler.sendMessage(message);

                                            if (i == updataVobj.size() - 1) {
                                                for (int j = 0; j < updataScene.size(); j++) {
                                                    Scene scenepreset = updataScene.get(j);
                                                    if (scenepreset.getGetpresetpointinfo() == 0) {
                                                        preset(scenepreset, j);
                                                        break;
                                                    } else {
                                                        request_count++;
                                                        message = new Message();
                                                        message.what = 1;
                                                        handler.sendMessage(message);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                    // No vobjs: the preset stage starts directly, skipping and
                                    // counting scenes that already have preset info.
                                    if (updataVobj.size() == 0) {
                                        for (int j = 0; j < updataScene.size(); j++) {
                                            Scene scenepreset = updataScene.get(j);
                                            if (scenepreset.getGetpresetpointinfo() == 0) {
                                                preset(scenepreset, j);
                                                break;
                                            } else {
                                                request_count++;
                                                message = new Message();
                                                message.what = 1;
                                                handler.sendMessage(message);
                                            }
                                        }
                                    }
                                }
                            } else if (msgids[2].startsWith(VOBJ_STRING)) {
                                // Vobj relations: continue after location; after the last vobj,
                                // the preset stage starts.
                                int location = Integer.valueOf(msgids[1]);
                                if (location < updataVobj.size() - 1) {
                                    for (int i = location + 1; i < updataVobj.size(); i++) {
                                        Scene vobjrelation = updataVobj.get(i);
                                        if (vobjrelation.getGetunitinfo() == 0) {
                                            relation(vobjrelation, i, VOBJ_STRING);
                                            break;
                                        } else {
                                            request_count++;
                                            message = new Message();
                                            message.what = 1;
                                            handler.sendMessage(message);
                                            if (i == updataVobj.size() - 1) {
                                                location = i;
                                            }
                                        }
                                    }
                                }
                                if (location == updataVobj.size() - 1) {
                                    for (int j = 0; j < updataScene.size(); j++) {
                                        Scene scenepreset = updataScene.get(j);
                                        if (scenepreset.getGetpresetpointinfo() == 0) {
                                            preset(scenepreset, j);
                                            break;
                                        } else {
                                            request_count++;
                                            message = new Message();
                                            message.what = 1;
                                            handler.sendMessage(message);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.preset")) {
                    // Goto replies only report failure; other preset replies belong to the update
                    // chain.
                    if (msgid.startsWith("voicegoto")) {
                        IotPresetMain preset = intent.getParcelableExtra("preset");
                        if (preset.getRetcode() == -2) {
                            GSUtil.showToast(getActivity(), null, R.string.unable_preset, 1, 0);
                        }
                    } else {
                        // A fetched preset list is stored before the chain moves on.
                        if (msgid.startsWith("voiceget_preset")) {
                            IotPresetMain preset = intent.getParcelableExtra("preset");
                            SqlManager.UpdatePresetPoint(msgid, preset);
                        }
                        if (!back) {
                            request_count++;
                            message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);

                            // The location is the part of the third field before any '-'; the next
                            // scene without preset info is requested and done scenes are counted.
                            // After the last scene nothing more is sent.
                            int location = Integer.valueOf(msgids[2].split("-")[0]);
                            if (location < updataScene.size() - 1) {
                                for (int i = location + 1; i < updataScene.size(); i++) {
                                    Scene scene = updataScene.get(i);
                                    if (scene.getGetpresetpointinfo() == 0) {
                                        preset(scene, i);
                                        break;
                                    } else {
                                        request_count++;
                                        message = new Message();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    }
                                }
                            }
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.change")) {
                    IotChange change = intent.getParcelableExtra("change");
                    gssetting.edit().putString("change_cfg", change.getCfg());
                }else if(action.equals("cn.fennenia.iot.trans"))
                {
					// Image reply: field 3 is the group location set in the system-command
					// request. The image is appended to the store file and put on the group's
					// type-5 rows.
					int location = Integer.parseInt(msgids[3]);
					String base64Str = ((IotTrans)intent.getParcelableExtra("trans")).getBase64();

					try {
						// If parsing fails, bitmaps stays null, so the file is rewritten holding
						// only the new capture.
						bitmaps = GSBitmapUtils.parser(Environment.getExternalStorageDirectory()+"/gsiot/gsVoiceBitmapsTemp.xml");
					} catch (XmlPullParserException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					if(bitmaps==null)
					{
						bitmaps = new ArrayList<BitmapBase64>();
					}
					
                    // The capture is keyed by controller jid and by group location, stored as its
                    // scene id, which is also what the image viewer is given.
                    BitmapBase64 base64 = new BitmapBase64();
                    base64.setBase64(base64Str);
                    base64.setController(controller.getJid());
                    base64.setUsername("");
                    base64.setSceneID(String.valueOf(location));
                    bitmaps.add(base64);

                    GSBitmapUtils.XmlFileCreator(bitmaps,"gsVoiceBitmapsTemp");
                    bitmaps = null;

					// Every type-5 row of the group gets the decoded image; the stored type is an
					// Integer, so equals(5) matches it.
					Bitmap bmp = GSUtil.base64ToBitmap(base64Str);
					for(int i=0;i<contents.get(location).size();i++)
					{
						if(contents.get(location).get(i).get("type").equals(5))
						{
							contents.get(location).get(i).put("bitmap", bmp);
						}
					}
					adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tears down in order: stop the update chain, stop speech, stop replies, drop queued
     * recognizer messages, stop the pool, release the recognizer, and rewrite the image store as
     * an empty list.
     */
    @Override
    public void onDestroy() {
        // Stops the update chain, as message 7 does, so a reply still queued sends nothing.
        back = true;
        if (speek != null) {
            speek.Destory();
            speek = null;
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        // A recognizer result still queued would run on the stopped pool.
        recognizerHandler.removeCallbacksAndMessages(null);
        if (fixedThreadPool != null) {
            // shutdownNow interrupts a running task; a realtime reply sleeping at that point ends
            // its sleep early.
            fixedThreadPool.shutdownNow();
        }
        if (myRecognizer != null) {
            myRecognizer.release();
        }

        // The store file is overwritten with an empty list, so captures do not carry into the next
        // session.
        if (bitmaps != null) {
            bitmaps.clear();
        } else {
            bitmaps = new ArrayList<BitmapBase64>();
        }

        GSBitmapUtils.XmlFileCreator(bitmaps,"gsVoiceBitmapsTemp");
        bitmaps = null;
        
        super.onDestroy();
    }

    /**
     * Queues an entry that has its value and speaks it now if nothing else is being spoken.
     */
    private void addSpeak(HashMap<String, String> speak) {
        finishSpeak.add(speak);
        speakResult();
    }

    /**
     * Speaks the head of finishSpeak when speakEnd allows; the entry stays queued until message
     * 1111 removes it. The text is the realtime word, the name, then value and unit joined.
     * Example: name Temp, value 26, unit C gives 实时,Temp,26C.
     */
    private void speakResult() {
        if (finishSpeak.size() > 0 && speakEnd == true) {
            speakEnd = false;
            HashMap<String, String> infoHashMap = finishSpeak.get(0);
            String speakString = "实时," + infoHashMap.get("name") + "," + infoHashMap.get("value")
                    + infoHashMap.get("unit");

            // For robot controllers the environment level is added: getEnvironmentLevel returns an
            // underscore-joined string and its second field is spoken, so value must parse as a
            // float.
            if (GSUtil.isRobotJid(controller.getJid())) {
                String temp = GSUtil.getEnvironmentLevel(Integer.valueOf(infoHashMap.get("type")),
                        Float.valueOf(infoHashMap.get("value")), getActivity());
                String[] results = temp.split("_");
                speakString += "," + results[1];
            }

            speek.Speeking(speakString);
        }
    }

}
