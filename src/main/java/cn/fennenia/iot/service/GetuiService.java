/*
 * Receives callbacks from the push SDK's intent service. Only the client-id callback acts, logging
 * the id at error level. The notification, payload, command-result, online-state and process-id
 * callbacks are left empty, so those events are ignored.
 */
package cn.fennenia.iot.service;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiService extends GTIntentService {

    @Override
    public void onNotificationMessageArrived(Context arg0, GTNotificationMessage arg1) {
    }

    @Override
    public void onNotificationMessageClicked(Context arg0, GTNotificationMessage arg1) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        // The client id is only logged here; this class does not store it or pass it on.
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid);
    }

    @Override
    public void onReceiveCommandResult(Context arg0, GTCmdMessage arg1) {
    }

    @Override
    public void onReceiveMessageData(Context arg0, GTTransmitMessage arg1) {
    }

    @Override
    public void onReceiveOnlineState(Context arg0, boolean arg1) {
    }

    @Override
    public void onReceiveServicePid(Context arg0, int arg1) {
    }

}
