/*
 * Checks a remote XML descriptor for a newer app version and offers an update dialog. checkupdate
 * runs at most one check per calendar day, while clickcheckupdate checks on demand. Both run
 * isupdate on a new background thread and post the result to mHandler, which shows the dialog or a
 * toast on the thread that created this object. isupdate stores the parsed descriptor in info,
 * which showdialog later reads for the description and passes to DownloadService when the user
 * accepts.
 */
package cn.fennenia.iot.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import cn.fennenia.iot.R;
import cn.fennenia.iot.util.GSUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateManager {

    private Context context;
    private UpdateInfo info;
    /**
     * Day-level key for the once-per-day check; two calls on the same calendar day produce the
     * same string.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final static int UPDATE = 3;
    private final static int TIPNEWEST = 4;
    /**
     * Written by isupdate on a worker thread; volatile so the latest value is visible to whichever
     * thread reads it next.
     */
    private volatile boolean checkfailed;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Built with the no-arg Handler constructor, so it binds to the Looper of the thread that
     * creates this object; dialogs and toasts then run there, which needs a Looper thread such as
     * the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    showdialog();
                    break;
                case TIPNEWEST:
                    GSUtil.showToast(context, null, R.string.newest, ToastLocation.TOAST_BOTTOM, 0);
                    break;

                default:
                    break;
            }
        }
    };

    public void checkupdate() {
        SharedPreferences sharedPreference = this.context
                .getSharedPreferences("updateinfo", Context.MODE_PRIVATE);
        String checkdate = sharedPreference.getString("checkdate", "");
        String nowdate = sdf.format(new Date());

        if (!checkdate.equals(nowdate)) {
            // The date is saved before the network call, so a failed check still counts as today's
            // single attempt.
            sharedPreference.edit().putString("checkdate", nowdate).commit();

            new Thread() {
                public void run() {
                    // Automatic checks stay silent when no update exists or the check fails.
                    if (UpdateManager.this.isupdate()) {
                        mHandler.sendEmptyMessage(UPDATE);
                    }
                }
            }.start();
        }
    }

    public void clickcheckupdate() {
        new Thread() {
            public void run() {
                if (UpdateManager.this.isupdate()) {
                    mHandler.sendEmptyMessage(UPDATE);
                } else if (!checkfailed) {
                    mHandler.sendEmptyMessage(TIPNEWEST);
                }
            }
        }.start();
    }


    public boolean isupdate() {

        int versioncode = getversioninfo(this.context).versionCode;

        URL url;
        HttpURLConnection conn = null;
        // Reset on each call so a failure from an earlier check does not carry over.
        checkfailed = false;
        try {
            url = new URL("https://dl.updates.example/android_update.xml");
            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout in milliseconds.
            conn.setConnectTimeout(3000);

            InputStream inStream = conn.getInputStream();
            // The finally block closes the stream even when parsing throws.
            try {
                info = UpdateInfoParser.getUpdataInfo(inStream);
            } finally {
                inStream.close();
            }
            // A null parser result counts as a failure just like an exception.
            checkfailed = (info == null);

        } catch (Exception e) {
            checkfailed = true;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        int serviceCode = -1;

        if (info != null){
            serviceCode = info.getVersioncode();
            // An update is reported only when the server versioncode is strictly greater:
            // installed 11 and server 12 gives true, while 12 and 12 gives false.
            if (serviceCode > versioncode) {
                return true;
            } else {
                return false;
            }
        }
        else
            return false;
    }

    /*
     * 获取当前版本信息
     */
    private PackageInfo getversioninfo(Context context) {
        // Returns null when the package lookup throws.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    private void showdialog() {
        AlertDialog.Builder builer = new AlertDialog.Builder(context);
        builer.setTitle(R.string.softwareupdate);
        // Relies on info set by the isupdate call that posted UPDATE; that message is sent only
        // after info was non-null and newer.
        builer.setMessage(info.getDescription());

        builer.setPositiveButton(R.string.updatenow, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(context, DownloadService.class);
                // The whole descriptor goes to DownloadService as the "info" extra, under the
                // softwareupdate action.
                intent.putExtra("info", info);
                intent.setAction("cn.fennenia.iot.softwareupdate");
                context.startService(intent);
            }
        });

        builer.setNegativeButton(R.string.temporarilyupdate, new DialogInterface.OnClickListener() {

            // Left empty: the dialog closes on its own when a button is pressed, and nothing else
            // happens.
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }

}
