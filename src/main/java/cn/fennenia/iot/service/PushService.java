/*
 * A bare service with no code beyond onBind, which returns null, so no client can bind to it.
 */
package cn.fennenia.iot.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 个推推送用的服务（PushManager.initialize传入），推送SDK在这个进程里运行。应用不通过推送接收数据。
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
