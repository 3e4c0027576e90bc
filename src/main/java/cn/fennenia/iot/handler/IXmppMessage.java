/*
 * Callback contract for incoming XMPP traffic. Most methods receive three things: the sender, the
 * raw message text, and the same message already parsed into its matching Iot type, so an
 * implementer can use either form. A few callbacks differ. Connection results and SSO results
 * arrive as bare int codes. Errors carry a type, both endpoints and text. Device readiness arrives
 * as a list. Plain device messages come with a receipt string instead of a parsed object.
 */
package cn.fennenia.iot.handler;

import cn.fennenia.iot.xmpp.IotActBind;
import cn.fennenia.iot.xmpp.IotApplyOwner;
import cn.fennenia.iot.xmpp.IotChange;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceManager;
import cn.fennenia.iot.xmpp.IotEvent;
import cn.fennenia.iot.xmpp.IotLinkage;
import cn.fennenia.iot.xmpp.IotPlayBack;
import cn.fennenia.iot.xmpp.IotPreCfg;
import cn.fennenia.iot.xmpp.IotPresetMain;
import cn.fennenia.iot.xmpp.IotRelation;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotReport;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotShowHide;
import cn.fennenia.iot.xmpp.IotState;
import cn.fennenia.iot.xmpp.IotSystemSetting;
import cn.fennenia.iot.xmpp.IotTalk;
import cn.fennenia.iot.xmpp.IotTrans;
import cn.fennenia.iot.xmpp.IotUpdate;
import cn.fennenia.iot.xmpp.IotUserAuthority;
import cn.fennenia.iot.xmpp.IotVobjmgr;

import java.util.ArrayList;

/**
 * Asks tools to suppress every warning kind across this whole interface.
 */
@SuppressWarnings("ALL")
public interface IXmppMessage {
    /**
     * Reports a connection outcome as a bare int code. It is one of only two callbacks here with
     * no sender; onSSO is the other.
     */
    void OnConnectResult(int code);

    /**
     * Carries the sender, the raw text and a receipt string rather than a parsed object.
     */
    void OnDeviceMessage(String from, String message, String receipt);

    void OnDeviceEvent(String from, String message, IotEvent device);

    void OnDeviceControl(String from, String message, IotDevice device);

    void OnDeviceInfo(String from, String message, IotDevice device);

    /**
     * Passes a boolean flag in place of a parsed payload.
     */
    void OnUserSupportIOT(String from, String message ,boolean isiot);

    /**
     * Delivers the devices as an ArrayList of IotDevice rather than a single object.
     */
    void OnDeviceReady(String from, String message , ArrayList<IotDevice> devicelist);

    void onLinkage(String from, String message, IotLinkage linkage);

    void onPlayback(String from, String message, IotPlayBack playBack);

    void onSystemSetting(String from, String message, IotSystemSetting setting);

    void onTrans(String from, String message, IotTrans trans);

    void onTalk(String from, String message, IotTalk talk);

    void onDeviceState(String from, String message, IotState state);

    void onReport(String from, String message, IotReport report);

    void onResult(String from, String message, IotResult result);

    void onApplyowner(String from,String message,IotApplyOwner applyOwner);

    void onActbind(String from,String message,IotActBind iotActBind);

    void onUserAuthority(String from, String message, IotUserAuthority iotUserAuthority);

    void onDeviceManager(String from, String message, IotDeviceManager iotDeviceManager);

    void onUpdate(String from, String message, IotUpdate iotUpdate);

    /**
     * Unlike the other callbacks, this one carries both the sender and the recipient, along with
     * an error type and message text.
     */
    void onXmppError(int errortype,String from,String to,String msg);

    void onShowHide(String from, String message, IotShowHide iotShowHide);

    void onChange(String from,String message,IotChange iotChange);

    void onVobj(String from,String message,IotVobjmgr iotVobjmgr);

    void onPreset(String from, String message, IotPresetMain iotPresetMain);

    void onRemoteStudy(String from, String message, IotRemoteStudy iotRemoteStudy);

    void onPreCfg(String from, String message, IotPreCfg iotPreCfg);

    void onRelation(String from, String message, IotRelation iotRelation);

    /**
     * Takes only two ints, with no sender or raw message.
     */
    void onSSO(int Service_search, int search_code);

    /**
     * Has the same parameter list as onUserAuthority; both receive an IotUserAuthority.
     */
    void onAuthority(String from, String message, IotUserAuthority iotUserAuthority);
}
