/*
 * Downloads a file described by an UpdateInfo to external storage, shows its progress in an
 * ongoing notification and a broadcast, and then opens the package installer on it. onStartCommand
 * starts a worker thread for the update action or flags cancellation for the cancel action. The
 * worker posts what-codes to a main-thread Handler. The fields info, savepath, cancelled and
 * lastRate are shared between the worker and the main thread.
 */
package cn.fennenia.iot.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.fennenia.iot.R;
import cn.fennenia.iot.ui.FileMgrActivity;
import cn.fennenia.iot.util.GSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
    private String savepath;
    private Context mContext = this;// 声明全局的上下文参数
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Read by the worker after each chunk is written; set by the cancel command, which ends the
     * download loop.
     */
    private boolean cancelled;
    private int progress;
    private static final int NOTIFY_ID = 0;
    /**
     * These are the what-codes the handler acts on; the literal 0 case covers both a user cancel
     * and a failed download.
     */
    private static final int DOWNLOADING = 1;
    private static final int INSTALL = 2;
    private static final int TIP = 3;
    /**
     * Created with the no-argument constructor while the service is being constructed, so it binds
     * to the main thread's looper and all notification updates run there even though the worker
     * sends the messages.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // Resets the progress mark, removes the notification and broadcasts the cancel
                    // action with info so listeners can react.
                    lastRate = 0;
                    mNotificationManager.cancel(NOTIFY_ID);
                    Intent cancelintent = new Intent();
                    cancelintent.setAction("cn.fennenia.iot.softwarecancel");
                    cancelintent.putExtra("info", info);
                    sendBroadcast(cancelintent);
                    break;
                case DOWNLOADING:
                    int rate = msg.arg1;
                    // Reuses the custom layout built in onStartCommand; the progress bar max is
                    // 100, so rate is a percentage.
                    RemoteViews contentView = mNotification.contentView;
                    contentView.setTextViewText(R.id.rate, rate + "%");
                    contentView.setProgressBar(R.id.progress, 100, rate, false);
                    mNotificationManager.notify(NOTIFY_ID, mNotification);
                    break;
                case INSTALL:
                    // Replaces the progress layout with a standard auto-cancelling notification
                    // that opens FileMgrActivity with completed=yes and the info.
                    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    mNotification.contentView = null;
                    Intent intent = new Intent(mContext, FileMgrActivity.class);
                    intent.putExtra("completed", "yes");
                    intent.putExtra("info", info);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent =
                            PendingIntent.getActivity(mContext, 0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    mNotification.setLatestEventInfo(mContext,
                            getText(R.string.download_finiish),
                            getText(R.string.filedownloadok), contentIntent);
                    mNotificationManager.notify(NOTIFY_ID, mNotification);
                    // installApk still runs afterwards in this same call, since stopSelf only
                    // requests the stop.
                    stopSelf();// 停掉服务自身
                    installApk();// 下载完成之后自动安装
                    break;
                case TIP:
                    GSUtil.showToast(mContext, null,
                            R.string.noSDcard, 2, 0);
                    mNotificationManager.cancel(NOTIFY_ID);
                    break;
                default:
            }

        };
    };

    public void onCreate() {
        super.onCreate();
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Set by the update command and read by the worker, the handler and installApk.
     */
    UpdateInfo info;
    /**
     * Highest percentage already reported, so each whole percent is posted and broadcast only
     * once.
     */
    int lastRate=0;
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY asks the system not to recreate the
        // service for it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();

        if (action.equals("cn.fennenia.iot.softwareupdate")) {
            info = intent.getParcelableExtra("info");
            int icon = R.drawable.ic_launcher;// 通知图标
            CharSequence tickerText = getText(R.string.startdownload);// 状态栏显示的通知文本提示
            long when = System.currentTimeMillis();// 通知产生的时间，会在通知信息里显示
            mNotification = new Notification();
            mNotification.icon = icon;
            mNotification.tickerText = tickerText;
            mNotification.when = when;
            mNotification.flags = Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
            RemoteViews contentView =
                    new RemoteViews(mContext.getPackageName(),
                            R.layout.download_notification_layout);
            contentView.setTextViewText(R.id.fileName, info.getName());
            mNotification.contentView = contentView;
            Intent  intnt = new Intent(this,FileMgrActivity.class);

            // Tapping the progress notification opens FileMgrActivity without extras.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intnt, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotification.contentIntent = contentIntent;
            // 把状态条通知加进来,参数：1.唯一的通知标识；2.通知消息
            mNotificationManager.notify(NOTIFY_ID, mNotification);

            new downloadthread().start();// 开始下载
        } else if (action.equals("cn.fennenia.iot.softwarecancel")) {
            // The cancel flag defaults to true when the intent carries no cancel extra.
            cancelled = intent.getBooleanExtra("cancel", true);
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // 安装下载后的apk文件
    private void installApk() {
        // Removes the notification just posted, then launches the installer only if the file
        // exists under savepath, which the worker set before sending INSTALL.
        mNotificationManager.cancel(NOTIFY_ID);
        File apkfile = new File(savepath, info.getName());
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);

    }

    private class downloadthread extends Thread {
        @Override
        public void run() {
            // Each run clears the cancel flag and the progress mark left by a previous download.
            cancelled = false;
            lastRate = 0;
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory()
                            + "/";
                    savepath = sdpath + "gsss/download";
                    URL url = new URL(info.getDownloadurl());
                    // 创建连接
                    HttpURLConnection conn =
                            (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    int filelength = conn.getContentLength();// 获取文件大小
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = null;
                    try {
                    File file = new File(savepath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File apkFile = new File(savepath, info.getName());
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    do {
                        // At end of stream, read returns -1 and the numread check below then sends
                        // INSTALL. The percent is count over content length, so 512000 of 1024000
                        // bytes gives 50.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / filelength) * 100);
                        // Posting only when the percent rises limits updates to about one per
                        // percent, instead of one per 1024-byte chunk.
                        if (progress > lastRate) {
                            lastRate = progress;
                            Message msg = handler.obtainMessage();
                            msg.what = DOWNLOADING;
                            msg.arg1 = progress;                            
                            handler.sendMessage(msg); // 更新状态栏的进度条
                            
                            // The same progress and info are broadcast with the update action for
                            // listeners elsewhere in the app.
                            Intent intent = new Intent();
                            intent.setAction("cn.fennenia.iot.softwareupdate");
                            intent.putExtra("progress", progress);
                            intent.putExtra("info", info);
                            sendBroadcast(intent);
                        }
                        if (numread <= 0) {
                            // 下载完成
                            handler.sendEmptyMessage(INSTALL);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelled);// 点击取消停止下载
                    } finally {
                        // Nested finally blocks close the input stream and disconnect even if
                        // closing the file throws.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } finally {
                            is.close();
                            conn.disconnect();
                        }
                    }
                } else {
                    // With no mounted external storage, shows a toast and removes the
                    // notification, without a cancel broadcast.
                    handler.sendEmptyMessage(TIP);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, such as a connect timeout after 5000 ms or a write error, is
                // reported the same way as a cancel.
                handler.sendEmptyMessage(0);
            }

        }
    }
}
