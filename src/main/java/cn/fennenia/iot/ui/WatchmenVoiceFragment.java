/*
 * Shows recognised voice matches as rows of children, and turns a tapped or picked match into
 * control requests by starting IotService with intents. Each row in contents starts with the row's
 * command map, followed by child maps. The VoicePinyinMatchingResult on a child decides what is
 * sent: a unit, a Command, a camera move or zoom, or a preset. An ambiguous match is settled
 * through SelectDeviceDialog: OnItemClick stores the row and child index, and itemClick reads them
 * when the user picks. Replies arrive as local broadcasts in onMessage, which splits the
 * underscore-separated msgid with the same field layout as the ordernames built here and refreshes
 * the matching child from the LitePal database.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ResultListAdapter;
import cn.fennenia.iot.adapter.WatchmenVoiceCommandAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ICommandVoiceListener;
import cn.fennenia.iot.handler.OnVoiceCommandmenuListioner;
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
import cn.fennenia.iot.system.GSVoiceRecgnizer.VoicePinyinMatchingResult;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.SelectDeviceDialog;
import cn.fennenia.iot.xmpp.IotPreset;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotPresetlist;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;

/**
 * Receives adapter item and switch callbacks, adapter menu callbacks, and broadcast replies
 * through onMessage. It must be attached to a WatchmenIndexActivity whose fragment manager already
 * holds a fragment tagged "guardfrag".
 */
public class WatchmenVoiceFragment extends Fragment implements
        ICommandVoiceListener, OnVoiceCommandmenuListioner, IBroadcastHandler {
    /**
     * Host activity, cast in onAttach; attaching to any other activity type throws
     * ClassCastException.
     */
    private WatchmenIndexActivity mActivity;
    private List<HashMap<String, Object>> commandmaps = new ArrayList<HashMap<String, Object>>();//家居中控制命令列表显示
    /**
     * Child lists per row, index-aligned with commandmaps: contents.get(n) starts with
     * commandmaps.get(n), followed by title, help or result maps. Lookups by an adapter child
     * position therefore add one to skip that first entry.
     */
    private List<List<HashMap<String, Object>>> contents = new ArrayList<List<HashMap<String, Object>>>();
    private ListView list_cmdlist;
    private WatchmenVoiceCommandAdapter adapter;
    private MessageReceiver receiver;
    private View layoutview;
    /**
     * Candidates shown in the select dialog, refilled by LoadData. Each map keeps its kind under
     * "type" and the object under a key of that same name, and a dialog position indexes straight
     * into this list.
     */
    private List<HashMap<String, Object>> resultmaps;
    private ResultListAdapter resultlistadapter;
    private SelectDeviceDialog selectDialog;
    private Scene scene;
    private List<Device> devices;
    /**
     * Single worker thread, so tasks queued from executeVoiceCommand and onMessage run one at a
     * time in submission order.
     */
    private ExecutorService fixedThreadPool;
    /**
     * The guard fragment, which must implement wmOperationListener; only jumpToPreset is called on
     * it here.
     */
    private wmOperationListener wmVoiceListener;
    private AudioManager audiomanage;
    int ret = 0;
    private String lastcommand = "";
    /**
     * Child index, already shifted by one, of the multi-item result awaiting a pick in the dialog;
     * set in OnItemClick before the dialog opens.
     */
    private int multiterm_pos = -1;
    /**
     * Row of that pending result, or -1; itemClick reads it and then resets it to -1 after
     * executing the row.
     */
    private int dialog_loc = -1;
    /**
     * Redraws the list when sent what == 2. Background tasks post to it, so the adapter is updated
     * on the handler's thread rather than on the worker thread.
     */
    private MyHandler handler = new MyHandler();
    /**
     * Shared by every sender of what == 2; a fresh Message is assigned before each send.
     */
    private Message message = null;
    /**
     * True from onPause until the next onResume.
     */
    private boolean isPause = false;
    /**
     * Read from SqlManager on each resume. Its id limits the device lookup when a Command is
     * expanded into units, so that expansion needs onResume to have run first.
     */
    private Controller controller;

    @Override
    public void onAttach(Activity activity) {
        mActivity = (WatchmenIndexActivity) activity;
        // The guard fragment must already be in the fragment manager, or setHandler is called on
        // null. It receives wmHandler so it can send messages 6 and 7 here, and it is cast to
        // wmOperationListener for onPreset.
        WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("guardfrag");
        guardFragment.setHandler(wmHandler);
        wmVoiceListener = (wmOperationListener) guardFragment;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutview = inflater.inflate(R.layout.fragment_voice, container, false);
        // A new one-thread pool is made each time the view is created; reply handling and
        // spoken-command items are queued on it.
        fixedThreadPool = Executors.newFixedThreadPool(1);
        audiomanage = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        initViews(layoutview);

        // Seven actions are registered with the local broadcast manager. onMessage acts only on
        // controlinfo and result replies whose msgid starts with "voice". The receiver stays
        // registered until onDestroy.
        receiver = new MessageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.fennenia.iot.controlinfo");// 控制信息
        filter.addAction("cn.fennenia.iot.getdeviceinfo");// 控制器信息
        filter.addAction("cn.fennenia.iot.result");
        filter.addAction("cn.fennenia.iot.relation");// 关系变化
        filter.addAction("cn.fennenia.iot.preset");
        filter.addAction("cn.fennenia.iot.vobj");
        filter.addAction("cn.fennenia.iot.sso");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, filter);
        return layoutview;
    }

    private void initViews(View view) {
        list_cmdlist = (ListView) view.findViewById(R.id.list_cmdlist);

    }

    /**
     * Rebuilds the list from scratch on every resume, so results shown before a pause are dropped
     * and a new adapter is set. Afterwards there is one row: contents.get(0) holds the "初始化"
     * command map, a type 1 title map and a type 2 help map. None of them carries a
     * VoicePinyinMatchingResult.
     */
    private void initdata() {
        if (commandmaps.size() != 0) {
            commandmaps.clear();
        }
        if (contents.size() != 0) {
            contents.clear();
        }
        HashMap<String, Object> initmap = new HashMap<String, Object>();
        initmap.put("command", "初始化");
        initmap.put("show", "false");
        initmap.put("type", 1);
        initmap.put("icontype", "speak");
        commandmaps.add(initmap);
        // Each command map becomes the first element of its own child list, keeping contents
        // index-aligned with commandmaps; with the single entry above, this makes one row.
        for (int i = 0; i < commandmaps.size(); i++) {
            List<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
            templist.add(commandmaps.get(i));
            contents.add(templist);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("type", 1);
        map.put("title", getString(R.string.clicktocontrol));
        contents.get(0).add(map);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("type", 2);
        map2.put("help", "true");
        contents.get(0).add(map2);
        // The adapter gets this fragment as both item and menu listener, so its callbacks land in
        // OnItemClick, OnSwitchOn, OnSwitchOff and onManage through onPreset.
        adapter = new WatchmenVoiceCommandAdapter(getActivity(), commandmaps,
                this, this, scene);
        adapter.setchilddata(contents);
        list_cmdlist.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        isPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        isPause = false;
        controller = SqlManager.getcontroller();
        initdata();
        super.onResume();
    }

    /**
     * Acts on a tapped child, reading child postion + 1 because postion skips the row's command
     * map. A child without a VoicePinyinMatchingResult, such as the title or help map from
     * initdata, opens help question 7. Ignored results do nothing, and a multi-item result opens
     * the picker. A single result is sent by the first of unit, Command, camera command or preset
     * point that is set, so a result holding several acts only on the first.
     */
    @Override
    public void OnItemClick(Scene scene, Device device, Unit unit, int postion, int location) {
        List<HashMap<String, Object>> list = contents.get(location);
        GSVoiceRecgnizer.VoicePinyinMatchingResult result = (GSVoiceRecgnizer.VoicePinyinMatchingResult) list
                .get(postion + 1).get("VoicePinyinMatchingResult");
        if (result != null) {

            if (!result.isIgnored()) {
                if (!result.isSingleItem()) {
                    // Both indexes are saved for itemClick, which runs later when the user picks
                    // from the dialog.
                    multiterm_pos = postion + 1;
                    dialog_loc = location;
                    //多个匹配项
                    LoadData(result);
                    // The dialog is built with the resultlistadapter that LoadData has just
                    // created, so LoadData must run first.
                    selectDialog = new SelectDeviceDialog(getActivity(),
                            itemClick, resultlistadapter,
                            getString(R.string.select_device));
                    selectDialog.showAtLocation(
                            layoutview.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                            0, 0);
                } else {
                    if (result.getmUnit() != null) {
                        // Unit types 8 and 504 go out through sendControlUnit with a
                        // remote-control ordername and an empty value. All other units go through
                        // refresh with a voicecommand_ ordername.
                        if(result.getmUnit().getType()==8||result.getmUnit().getType()==504){
                            sendControlUnit(result.getmUnit(), "","voiceremoteControl_"+result.getmUnit().getMid()+"_"+result.getmUnit().getType());
                        }else {
                            // The ordername packs the row and child position so onMessage can find
                            // this child again. Location 0, postion 1, mid 12, type 5 and device
                            // id 3 give "voicecommand_0_1_12_5_3_single", whose split fields 1 to
                            // 5 are read back there.
                            refresh(result.getmUnit(),"voicecommand_"
                                    + location + "_" + postion + "_" + result.getmUnit().getMid() + "_"
                                    + result.getmUnit().getType() + "_" + result.getmUnit().getDevice().getId() + "_" + "single");
                        }
                    } else if (result.getmCommand() != null) {
                        // A Command is not expanded here; its ordername is handed to
                        // VoiceCommandControlsActivity.
                        Intent intent = new Intent(getActivity(),
                                VoiceCommandControlsActivity.class);
                        intent.putExtra("order", result.getmCommand().getOrdername());
                        startActivity(intent);
                    } else if (result.getmCameraCommand() != null) {
                        // Camera command type 1 is sent as a ptz move and type 2 as a focal zoom;
                        // any other type sends nothing.
                        if (result.getmCameraCommand().getType() == 1) {
                            sendCommand(result.getmCameraCommand().getScene(), result.getmCameraCommand()
                                    .getOperation());//摄像头命令
                        } else if (result.getmCameraCommand().getType() == 2) {
                            sendZoom(result.getmCameraCommand().getScene(), result.getmCameraCommand()
                                    .getOperation());
                        }
                    } else if (result.getmPresetPoint() != null) {
                        // Only the preset point's mid and name are copied into the IotPreset that
                        // GotoPreset sends.
                        IotPreset preset = new IotPreset();
                        preset.setId(result.getmPresetPoint().getMid());
                        preset.setName(result.getmPresetPoint().getName());
                        GotoPreset(result.getmPresetPoint().getScene(), preset);
                    }
                }
            }
        } else {
            //帮助命令item
            Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
            intent.putExtra("question_id", 7);
            startActivity(intent);
        }

    }

    /**
     * Handles the pick from the select dialog opened by OnItemClick, relying on the dialog_loc and
     * multiterm_pos set there. The chosen candidate is stored on the pending result and duplicates
     * in the row are marked ignored. Then every non-ignored child of the row is executed,
     * including children executed before.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<HashMap<String, Object>> maplist = contents.get(dialog_loc);
            GSVoiceRecgnizer.VoicePinyinMatchingResult result = (GSVoiceRecgnizer.VoicePinyinMatchingResult) maplist.get(multiterm_pos).get("VoicePinyinMatchingResult");
            String type = (String) resultmaps.get(position).get("type");
            // Device, scene and unit picks are followed by a duplicate pass of the same kind;
            // preset and camera picks are not checked.
            if (type.equals("device")) {
                result.setmDevice((Device) resultmaps.get(position).get("device"));
               Checkduplicate(maplist, "device");
            } else if (type.equals("scene")) {
                result.setmScene((Scene) resultmaps.get(position).get("scene"));
                Checkduplicate(maplist, "scene");
            } else if (type.equals("unit")) {
                result.setmUnit((Unit) resultmaps.get(position).get("unit"));
                // as GSVoiceRecgnizer does for a single match: a switch with no operation is switched on
                if (result.getmUnit().getType() == 3 && result.getOperation() == -1) {
                    result.setOperation(1);
                }
                Checkduplicate(maplist, "unit");
            } else if (type.equals("presetpoint")) {
                result.setmPresetPoint((PresetPoint) resultmaps.get(position).get("presetpoint"));
            } else if (type.equals("cameracommand")) {
                result.setmCameraCommand((CameraCommand) resultmaps.get(position).get("cameracommand"));
            } else if (type.equals("command")) {//控制意境，这里需要特殊处理
                // A picked Command is not stored on the pending result. The pending child is
                // instead replaced in the row, either by one command result or by the units listed
                // in its arrdev.
                Command command = (Command) resultmaps.get(position).get("command");
                // A null, empty or "[]" arrdev means there is no device list. The child then
                // becomes one single-item result holding the whole Command, checked for duplicates
                // by ordername.
                if (command.getArrdev() == null || command.getArrdev().equals("") || command.getArrdev().equals("[]")) {
                    List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                    VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
                    cmdresult.setIgnored(false);
                    cmdresult.setSingleItem(true);
                    cmdresult.setmCommand(command);
                    HashMap<String, Object> cmdmap = new HashMap<String, Object>();
                    cmdmap.put("type", 2);
                    cmdmap.put("VoicePinyinMatchingResult", cmdresult);
                    cmdresults.add(cmdmap);
                    // The pending child is removed and the replacement is inserted at the same
                    // index, so later positions in the row move along by the number of results
                    // added minus one.
                    maplist.remove(multiterm_pos);
                    maplist.addAll(multiterm_pos, cmdresults);
                    adapter.setchilddata(contents);
                    Checkduplicate(maplist, "command");
                }else {
                    List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                    // Each parsed entry is a map of strings. type, dev_id and dev_type must be
                    // numeric, or Integer parsing throws NumberFormatException.
                    List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command.getArrdev());
                    // Devices are queried again on each pick for the current controller. A listed
                    // unit whose dev_id and dev_type match none of them is left out.
                    devices = DataSupport.where("controller_id=?", controller.getId() + "").find(Device.class);
                    for (int i = 0; i < listmap.size(); i++) {
                        VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
                        int unittype = Integer.valueOf(listmap.get(i).get("type"));
                        Device device=null;
                        for (int j = 0; j < devices.size(); j++) {
                            if(devices.get(j).getDevid()==Integer.parseInt(listmap.get(i).get("dev_id")) && devices.get(j).getType() == Integer.parseInt(listmap.get(i).get("dev_type"))){
                                device=devices.get(j);
                                break;
                            }
                        }
                        // Type -2 entries are kept even without a matching device, which leaves
                        // the unit's device null.
                        if (device == null && unittype != -2)
                            continue;
                        // Remote units (8, 504) take their mid and name from button_code and
                        // button_name. All others take them from address_data and address_name,
                        // with address_CV as the current value.
                        if (unittype== 8||unittype== 504) {
                            Unit cmdunit=new Unit();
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
                        }else {
                            Unit cmdunit=new Unit();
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
                    // Example: a row of four children with the pending one at index 2 becomes five
                    // children when two units are built, with the units at indexes 2 and 3.
                    maplist.remove(multiterm_pos);
                    maplist.addAll(multiterm_pos, cmdresults);
                    adapter.setchilddata(contents);
                    Checkduplicate(maplist, "unit");
                }

            }

            // Marks the picked result single so that executeMatchingResult, which skips multi-item
            // results, acts on it.
            if (multiterm_pos != -1)
                result.setSingleItem(true);//多条匹配位为true
            // Runs on the UI thread in row order; executeMatchingResult may itself expand a
            // Command and go over the row again.
            for (int i = 0; i < maplist.size(); i++) {
                VoicePinyinMatchingResult result_temp = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
                if (result_temp != null) {
                    if(!result_temp.isIgnored()){
                        executeMatchingResult(result_temp, dialog_loc);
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
     * Asks IotService, through the controlinfo action, to act on a unit. Unlike sendControlUnit,
     * no cur_value extra is added. The ordername is the tag whose underscore fields onMessage
     * splits.
     */
    private void refresh(Unit unit, String ordername) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("unit",unit);
        iotService.putExtra("ordername", ordername);
        getActivity().startService(iotService);
    }

    /**
     * Same controlinfo request as refresh, plus a cur_value extra. The value is "1" or "0" for
     * list switches, the result's operation for matched switches, and empty for remote units.
     */
    private void sendControlUnit(Unit unit, String value,String Ordername) {
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("unit", unit);
        iotService.putExtra("cur_value", value);
        iotService.putExtra("ordername",Ordername);
        getActivity().startService(iotService);
    }

    /**
     * Sends a ptz request for the scene's camera with the operation as the command. The ordername
     * "cameraControl" lacks the voice prefix, so onMessage ignores a reply whose msgid is this
     * name.
     */
    private void sendCommand(Scene scene, int command) {
        String type = "ptz";
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("scene", scene);
        iotService.putExtra("type", type); //type取值为ptz或者focal
        iotService.putExtra("auto", true);
        iotService.putExtra("command", command);
        iotService.putExtra("ordername", "cameraControl");

        getActivity().startService(iotService);
    }

    /**
     * Same request as sendCommand, but with type "focal" and the zoom operation passed as the
     * command.
     */
    private void sendZoom(Scene scene, int zoom) {
        String type = "focal";
        Intent iotService = new Intent(getActivity(), IotService.class);
        iotService.setAction("cn.fennenia.iot.controlinfo");
        iotService.putExtra("scene", scene);
        iotService.putExtra("type", type); //type取值为ptz或者focal
        iotService.putExtra("auto", true);
        iotService.putExtra("command", zoom);
        iotService.putExtra("ordername", "cameraControl");
        getActivity().startService(iotService);
    }

    /**
     * Wraps one preset in a "goto" preset list and sends it with the preset action and command id
     * "voicegoto_preset". onMessage has no branch for the preset action, so replies change nothing
     * here.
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
        iotService.putExtra("commandid", "voicegoto_preset");
        iotService.putExtra("scene", scene);
        getActivity().startService(iotService);
    }

    /**
     * Implemented by the guard fragment found in onAttach; this fragment calls only jumpToPreset,
     * from onPreset.
     */
    public interface wmOperationListener {
        void voicelevel(int level);

        void onStopListener();

        void onResetView();

        void jumpToPreset();

    }

    /**
     * Flattens the result's candidate lists into resultmaps in a fixed order: devices, scenes,
     * units, preset points, camera commands, then Commands; null lists are skipped. With two
     * devices and one unit, dialog positions 0 and 1 are devices and 2 is the unit. A new
     * ResultListAdapter in "voice" mode is built over the list.
     */
    private void LoadData(GSVoiceRecgnizer.VoicePinyinMatchingResult result) {
        // The list is reused after the first call and emptied, so candidates from an earlier pick
        // never carry over.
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
                device_map.put("type", "device");
                resultmaps.add(device_map);
            }
        }
        if (result_scenes != null) {
            for (int i = 0; i < result_scenes.size(); i++) {
                HashMap<String, Object> scene_map = new HashMap<String, Object>();
                scene_map.put("scene", result_scenes.get(i));
                scene_map.put("type", "scene");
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
        resultlistadapter = new ResultListAdapter(getActivity(), resultmaps, "voice");
    }

    /**
     * Queues each item of a spoken command as its own task on the one-thread pool, so the items
     * execute one after another in list order. The index is captured for each iteration, and the
     * item is read inside the task.
     */
    private void executeVoiceCommand(final GSVoiceRecgnizer.VoiceCommand mVoiceCommand, final int location) {
        for (int i = 0; i < mVoiceCommand.getMarr_items().size(); i++) {
            final int index = i;
            fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    VoicePinyinMatchingResult mMatchingResult = mVoiceCommand.getMarr_items().get(index);
                    executeMatchingResult(mMatchingResult, location);
                }
            });
        }
    }

    /**
     * Sends one non-ignored, single-item result. Unlike OnItemClick, the unit, camera, Command and
     * preset checks are independent, so a result holding several of them sends each. It is called
     * from itemClick on the UI thread, from pool tasks, and recursively after a Command is
     * expanded.
     */
    private void executeMatchingResult(GSVoiceRecgnizer.VoicePinyinMatchingResult mMatchingResult, int location) {

        if (!mMatchingResult.isIgnored() && mMatchingResult.isSingleItem()) {
            if (mMatchingResult.getmUnit() != null) {
                Unit mUnit = mMatchingResult.getmUnit();

                // Remote units reuse the ordername shape from OnItemClick.
                if(mUnit.getType()==8||mUnit.getType()==504){
                    sendControlUnit(mUnit, "", "voiceremoteControl_" + mMatchingResult.getmUnit().getMid() + "_" + mMatchingResult.getmUnit().getType());
                }
                else{
                    if (mUnit.getType() == 3) {
                        // Switches send the operation as the value. Mid 4, type 3, unit id 9,
                        // operation 1, device id 2 and row 0 give
                        // "voicers485Control_switch_4_3_9_1_2_0". Split on underscores, onMessage
                        // reads the mid at index 2, the type at 3, the device id at 6 and the row
                        // at 7.
                        sendControlUnit(mUnit, mMatchingResult.getOperation() + "", "voicers485Control_switch_" + mUnit.getMid() + "_" + mUnit.getType() + "_" + mUnit.getId() + "_" + mMatchingResult.getOperation() + "_" + mUnit.getDevice().getId() + "_" + location);
                    } else {

                        // Example: row 0, mid 12, type 5 and device id 3 give
                        // "voicecommandspeak_0_12_5_3_single". onMessage reads these back as row
                        // at index 1, mid at 2, type at 3 and device id at 4.
                        refresh(mUnit,"voicecommandspeak_" + location + "_" + mUnit.getMid() + "_" + mUnit.getType() + "_" + mUnit.getDevice().getId() + "_" + "single");
                    }
                }
            }
            if (mMatchingResult.getmCameraCommand() != null) {
                if (mMatchingResult.getmCameraCommand().getType() == 1) {
                    sendCommand(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand()
                            .getOperation());
                } else if (mMatchingResult.getmCameraCommand().getType() == 2) {
                    sendZoom(mMatchingResult.getmCameraCommand().getScene(), mMatchingResult.getmCameraCommand()
                            .getOperation());
                }
            }

            // A Command with a device list is expanded into unit results the same way as in
            // itemClick; a Command without a list sends nothing here.
            if (mMatchingResult.getmCommand() != null) {//一次性匹配控制意境的多个项目
                Command command = mMatchingResult.getmCommand();
                if (command.getArrdev() != null && !command.getArrdev().equals("") && !command.getArrdev().equals("[]")) {
                    List<HashMap<String, Object>> cmdresults = new ArrayList<HashMap<String, Object>>();
                    List<HashMap<String, String>> listmap = ChineseLetter.toHashMap(command.getArrdev());
                    devices = DataSupport.where("controller_id=?", controller.getId() + "").find(Device.class);
                    for (int i = 0; i < listmap.size(); i++) {
                        VoicePinyinMatchingResult cmdresult = new VoicePinyinMatchingResult();
                        int unittype = Integer.valueOf(listmap.get(i).get("type"));
                        Device device=null;
                        for (int j = 0; j < devices.size(); j++) {
                            if(devices.get(j).getDevid()==Integer.parseInt(listmap.get(i).get("dev_id")) && devices.get(j).getType() == Integer.parseInt(listmap.get(i).get("dev_type"))){
                                device=devices.get(j);
                                break;
                            }
                        }
                        if (device == null && unittype != -2)
                            continue;
                        if (unittype== 8||unittype== 504) {
                            Unit cmdunit=new Unit();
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
                        }else {
                            Unit cmdunit=new Unit();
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

                    // The child holding this command is replaced by the expanded units. If no
                    // child holds it, the row is left unchanged.
                    List<HashMap<String, Object>> temp = contents.get(location);

                    // The child is found by identity, not by value; the loop does not break, so
                    // the last matching reference wins.
                    int pos = -1;
                    for (int i = 0; i < temp.size(); i++) {
                        if (temp.get(i).get("VoicePinyinMatchingResult") == mMatchingResult)
                            pos = i;
                    }

                    if (pos != -1) {
                        temp.remove(pos);
                        temp.addAll(pos, cmdresults);
                    }
                    // The list is redrawn through handler because this code can run on the pool
                    // thread.
                    message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);

                    // Every non-ignored child of the row is sent, including the new units and
                    // children already sent before. When the command child was found and replaced,
                    // it is no longer in the row and is not expanded again.
                    for (int i = 0; i < temp.size(); i++) {
                        VoicePinyinMatchingResult pinyinMatchingResult = (VoicePinyinMatchingResult) temp.get(i).get("VoicePinyinMatchingResult");
                        if (pinyinMatchingResult != null && !pinyinMatchingResult.isIgnored()) {
                            executeMatchingResult(pinyinMatchingResult, location);
                        }
                    }
                }
            }
            if (mMatchingResult.getmPresetPoint() != null) {
                IotPreset preset = new IotPreset();
                preset.setId(mMatchingResult.getmPresetPoint().getMid());
                preset.setName(mMatchingResult.getmPresetPoint().getName());
                GotoPreset(mMatchingResult.getmPresetPoint().getScene(), preset);
            }

        }
    }

    /**
     * Marks a result ignored when a later child in the same row refers to the same target, so of
     * equal children only the last stays active. The copy drops its head on each outer step,
     * leaving only the children after index i. Example: children [A, B] with the same unit (type
     * 3, mid 5, device type 7, devid 2) end with A ignored and B kept.
     */
    private void Checkduplicate(List<HashMap<String, Object>> maplist, String type) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        list.addAll(maplist);
        if (type.equals("unit")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
                            // Units match on unit type and mid plus their device's type and devid,
                            // so both units need a device.
                            if (comp_result.getmUnit() != null && nextresult.getmUnit() != null) {
                                if (comp_result.getmUnit().getType() == nextresult.getmUnit().getType()) {
                                    if (comp_result.getmUnit().getMid() == nextresult.getmUnit().getMid()) {
                                        if (comp_result.getmUnit().getDevice().getType() == nextresult.getmUnit().getDevice().getType()) {
                                            if (comp_result.getmUnit().getDevice().getDevid() == nextresult.getmUnit().getDevice().getDevid()) {
                                                comp_result.setIgnored(true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("scene")) {
            for (int i = 0; i < maplist.size(); i++) {
                    list.remove(0);
                    VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmScene() != null && nextresult.getmScene() != null) {
                                // Scenes match on type and mid.
                                if (comp_result.getmScene().getType() == nextresult.getmScene().getType()) {
                                    if (comp_result.getmScene().getMid() == nextresult.getmScene().getMid()) {
                                        comp_result.setIgnored(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("device")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmDevice() != null && nextresult.getmDevice() != null) {
                                // Devices match on type and devid.
                                if (comp_result.getmDevice().getType() == nextresult.getmDevice().getType()) {
                                    if (comp_result.getmDevice().getDevid() == nextresult.getmDevice().getDevid()) {
                                        comp_result.setIgnored(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("command")) {
            for (int i = 0; i < maplist.size(); i++) {
                list.remove(0);
                VoicePinyinMatchingResult comp_result = (VoicePinyinMatchingResult) maplist.get(i).get("VoicePinyinMatchingResult");
                if (comp_result != null) {
                    for (int j = 0; j < list.size(); j++) {
                        if (list.get(j).get("VoicePinyinMatchingResult") != null) {
                            VoicePinyinMatchingResult nextresult = (VoicePinyinMatchingResult) list.get(j).get("VoicePinyinMatchingResult");
                            if (comp_result.getmCommand() != null && nextresult.getmCommand() != null) {
                                // Commands match on ordername alone.
                                if (comp_result.getmCommand().getOrdername().equals(nextresult.getmCommand().getOrdername())) {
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
     * Switches a unit on from the list with the value "1". The ordername has the same shape as
     * executeMatchingResult's switch tag with the operation fixed at 1, so a reply can point
     * onMessage back to the row given by location.
     */
    @Override
    public void OnSwitchOn(Device device, Unit unit, int location) {
        sendControlUnit(unit, "1", "voicers485Control_switch"
                + "_" + unit.getMid() + "_" + unit.getType()
                + "_" + unit.getId() + "_1_" + unit.getDevice().getId() + "_" + location);
    }

    /**
     * Off counterpart: the value is "0" and the tag carries operation 0.
     */
    @Override
    public void OnSwitchOff(Device device, Unit unit, int location) {
        sendControlUnit(unit, "0", "voicers485Control_switch"
                + "_" + unit.getMid() + "_" + unit.getType()
                + "_" + unit.getId() + "_0_" + unit.getDevice().getId() + "_" + location);
    }

    @Override
    public void OnRemoteClick(Device device, Unit unit) {

    }


    /**
     * Handed to the guard fragment in onAttach. Message 7 mutes the music stream through
     * AudioManager, message 6 clears lastcommand, and other codes are ignored.
     */
    public Handler wmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7://停止语音播报
                    audiomanage.setStreamMute(AudioManager.STREAM_MUSIC, true);//停止播放音乐
                    break;
                case 6:
                    lastcommand = "";
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Sets the child data on the adapter again before notifying, because rows may have been
     * replaced by expansions since the adapter last got them.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                adapter.setchilddata(contents);
                adapter.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Menu callbacks from the adapter open the management, command-list and vobj screens; onPreset
     * hands over to the guard fragment.
     */
    @Override
    public void onManage() {
        Intent intent = new Intent(getActivity(), ManagementActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCustom() {
        Intent intent = new Intent(getActivity(), CommandListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onScenes() {
        Intent intent = new Intent(getActivity(), VobjsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPreset() {
        wmVoiceListener.jumpToPreset();
    }

    /**
     * Handles local broadcasts passed on by MessageReceiver. It uses only messages whose msgid
     * starts with "voice", split on underscores into the fields packed by the ordernames above.
     */
    @Override
    public void onMessage(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            final String msgid = intent.getStringExtra("msgid");
            if (msgid != null && msgid.startsWith("voice")) {
                final String[] msgids = msgid.split("_");
                if (action.equals("cn.fennenia.iot.controlinfo")) {
                    // Field 1 is read as the row for every voice msgid on this action.
                    final int location = Integer.parseInt(msgids[1]);
                    if (msgid.startsWith("voicecommandspeak_")) {
                        // Runs on the pool thread. The unit is reloaded by device_id, mid and
                        // type. The first child of the row with the same mid, type, device devid
                        // and device type gets the stored copy, and a redraw is posted.
                        fixedThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Example: "voicecommandspeak_0_12_5_3_single" queries device_id
                                // 3, mid 12 and type 5, and updates row 0.
                                List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?", msgids[4], msgids[2], msgids[3]).find(Unit.class);
                                Unit unit_fromsql = null;
                                if (unitlist.size() > 0) {
                                    unit_fromsql = unitlist.get(0);
                                }
                                if (unit_fromsql != null) {
                                    List<HashMap<String, Object>> locationmaps = contents.get(location);
                                    for (int i = 0; i < locationmaps.size(); i++) {
                                        VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) locationmaps.get(i).get("VoicePinyinMatchingResult");
                                        if (result != null) {
                                            if (result.getmUnit() != null) {
                                                if (unit_fromsql.getMid() == result.getmUnit().getMid()
                                                        && unit_fromsql.getType() == result.getmUnit().getType()
                                                        && unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid()
                                                        && unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType()) {
                                                    result.setmUnit(unit_fromsql);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    message = new Message();
                                    message.what = 2;
                                    handler.sendMessage(message);
                                    // The 800 ms pause holds the single pool thread, so the next
                                    // queued task starts at least that long after this redraw is
                                    // posted.
                                    try {
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else if (msgid.startsWith("voicecommand_")) {
                        // This branch runs on the calling thread and, like OnItemClick, adds one
                        // to the child position. Example: "voicecommand_0_1_12_5_3_single" queries
                        // device_id 3, mid 12 and type 5, and reads child 2 of row 0.
                        int postion = Integer.parseInt(msgids[2]);
                        List<Unit> unitlist = DataSupport.where("device_id=? and mid=? and type=?", msgids[5], msgids[3], msgids[4]).find(Unit.class);
                        Unit unit_fromsql = null;
                        if (unitlist.size() > 0) {
                            unit_fromsql = unitlist.get(0);
                        }
                        if (unit_fromsql != null) {
                            VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) contents
                                    .get(location).get(postion + 1).get("VoicePinyinMatchingResult");
                            // The stored unit replaces the child's unit only if mid, type, device
                            // devid and device type all agree; the list is redrawn either way.
                            if (unit_fromsql.getMid() == result.getmUnit().getMid()
                                    && unit_fromsql.getType() == result.getmUnit().getType()
                                    && unit_fromsql.getDevice().getDevid() == result.getmUnit().getDevice().getDevid()
                                    && unit_fromsql.getDevice().getType() == result.getmUnit().getDevice().getType()) {
                                result.setmUnit(unit_fromsql);
                            }
                            adapter.setchilddata(contents);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals("cn.fennenia.iot.result")) {
                    IotResult message = intent.getParcelableExtra("result");
                    // A "fail" reply with code -5 shows the no-permission toast, and processing
                    // then continues.
                    if (message.message().equals("fail") && message.code() == -5)
                        GSUtil.showToast(getActivity(), null, R.string.tip_nopermission, 2, 0);
                    if (msgid.startsWith("voiceremote") || msgid.startsWith("voicers485") || msgid.equals("voicevobj-8001")) {
                        Unit acquire_unit=null;
                        // Remote and vobj replies look nothing up; for remote ones only the redraw
                        // below applies.
                        if (msgid.startsWith("voiceremote") || msgid.equals("voicevobj-8001")) {

                        }else {
                            // For switch replies, "voicers485Control_switch_4_3_9_1_2_0" queries
                            // device_id 2, type 3 and mid 4, and scans row 0.
                            List<Unit> op_units = DataSupport.where("device_id=? and type=? and mid=?", msgids[6], msgids[3], msgids[2]).find(Unit.class);
                            if (op_units.size() > 0) {
                                acquire_unit = op_units.get(0);
                            }
                            List<HashMap<String, Object>> maps = contents.get(Integer.parseInt(msgids[7]));
                            for (int i = 0; i < maps.size(); i++) {
                                if (maps.get(i).get("VoicePinyinMatchingResult") != null) {
                                    VoicePinyinMatchingResult result = (VoicePinyinMatchingResult) maps.get(i).get("VoicePinyinMatchingResult");
                                    // Each child visited, up to and including the match, has its
                                    // operation reset to -1; children after the match keep theirs.
                                    result.setOperation(-1);
                                    if (result.getmUnit() != null && acquire_unit != null) {
                                        if (result.getmUnit().getType() == acquire_unit.getType()
                                                && result.getmUnit().getMid() == acquire_unit.getMid()) {
                                            // Only cur_value and name are copied onto the child's
                                            // unit, which is matched by type and mid.
                                            result.getmUnit().setCur_value(acquire_unit.getCur_value());
                                            result.getmUnit().setName(acquire_unit.getName());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // The vobj reply is the one case that does not redraw.
                        if(!msgid.equals("voicevobj-8001")) {
                            adapter.setchilddata(contents);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // The null check and reset make sure the receiver is unregistered only once, even if this
        // runs again.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
