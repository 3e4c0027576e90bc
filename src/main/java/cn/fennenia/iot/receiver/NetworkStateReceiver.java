/*
 * Turns a connectivity-change broadcast into a numeric network code and passes it to IotService as
 * a started-service command with action cn.fennenia.iot.networkchange and an int extra named code.
 * Broadcasts with any other action are ignored.
 */
package cn.fennenia.iot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.fennenia.iot.service.IotService;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetwork = connectivityManager.getActiveNetworkInfo();
            // Codes: 0 for no active network or an unlisted type, 1 for Wi-Fi, 2 for mobile on any
            // subtype but GPRS, 3 for mobile on GPRS; for example a mobile link reporting
            // NETWORK_TYPE_GPRS yields 3.
            int code = 0;
            if (mNetwork != null) {
                switch (mNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        code = 1;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        switch (mNetwork.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                code = 3;
                                break;
                            default:
                                code = 2;
                                break;
                        }
                        break;
                    default:
                        code = 0;
                }
            }
            // The service is started even when code is 0, so IotService also learns when the
            // connection is lost.
            Intent service = new Intent(context, IotService.class);
            service.setAction("cn.fennenia.iot.networkchange");
            service.putExtra("code", code);
            context.startService(service);

        }
    }
}
