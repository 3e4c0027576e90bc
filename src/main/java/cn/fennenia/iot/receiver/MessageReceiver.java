/*
 * Forwards every broadcast it receives, unchanged, to the IBroadcastHandler given at construction;
 * the Context is not used, and the handler must be non-null before the first broadcast arrives.
 */
package cn.fennenia.iot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.fennenia.iot.handler.IBroadcastHandler;

/**
 * @ClassName: MessageReceiver
 * @Description: 将收到的广播转交给 IBroadcastHandler 处理
 * 
 */
public class MessageReceiver extends BroadcastReceiver {
    private IBroadcastHandler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.onMessage(intent);
    }

    public MessageReceiver(IBroadcastHandler handler) {
        this.handler = handler;
    }
}
