/*
 * A started service that puts itself in the foreground under a shared notification id and then
 * stops at once; it offers no binding.
 */
package cn.fennenia.iot.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保活：IotService用startForeground(service)以前台服务运行，再启动本服务。本服务用同一个通知id
 * 进入前台后立即结束，通知随之去掉，IotService仍是前台服务。
 */
public class BootstrapService extends Service {

	private static final int NOTIFICATION_ID = 1001;

	public static void startForeground(Service service) {
		service.startForeground(NOTIFICATION_ID, new Notification());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		stopSelf();
		// With START_NOT_STICKY, the system does not recreate this service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// true removes the notification posted under the shared id when this service ends.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
