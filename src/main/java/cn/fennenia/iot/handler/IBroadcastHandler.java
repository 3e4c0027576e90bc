/*
 * Callback handed an Android Intent through its single onMessage method.
 */
package cn.fennenia.iot.handler;

import android.content.Intent;

public interface IBroadcastHandler {

    void onMessage(Intent data);
}
