/*
 * Shows a single reusable overlay view as a floating window through WindowManager, centred and
 * raised 150 dp above the screen centre, and reacts to taps on it. One shared instance is built
 * lazily, and its constructor prepares the layout params, the inflated view and the preferences
 * before any popToast call. A single tap schedules hiding the overlay and opening LogsActivity
 * after 500 ms; a second tap within 300 ms cancels that, only removes the overlay and marks it
 * read in preferences.
 */
package cn.fennenia.iot.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.ui.LogsActivity;

public class CustomToastUtil {
    /**
     * Set by the first buildInstance call; later calls return this same instance and ignore their
     * Context.
     */
    private static CustomToastUtil _instance = null;
    private Context mContext;
    private WindowManager mWm;
    private WindowManager.LayoutParams mParams;
    private View mView;
    private long nowClick = 0;
    private long lastClick = 0;
    private static SharedPreferences gsSetting;
    /**
     * Bound to the looper of the thread that builds the instance, so startActivityRun runs on that
     * thread.
     */
    Handler handler = new Handler();
    Runnable startActivityRun = new Runnable() {
        @Override
        public void run() {
            hideToast();
            Intent intent = new Intent(mContext, LogsActivity.class);
            mContext.startActivity(intent);
        }
    };

    public static CustomToastUtil buildInstance(Context c) {
        if (_instance == null) {
            _instance = new CustomToastUtil(c);
        }
        return _instance;
    }

    public CustomToastUtil(Context c) {
        mContext = c;
        initParams();
    }


    private void initParams() {
        gsSetting = mContext.getSharedPreferences("gsiot_setting",
                Context.MODE_PRIVATE);
        mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.gravity = Gravity.CENTER;
        // With CENTER gravity, a negative y moves the window up from the centre by that many
        // pixels.
        mParams.y = -GSUtil.dip2px(mContext,150);
        mView = View.inflate(mContext, R.layout.view_toast, null);
    }

    public void popToast(String content) {
        TextView tvName = (TextView) mView.findViewById(R.id.tv_toast_name);
        // An empty string keeps the previous toast's text; content must not be null.
        if (!content.equals("")) {
            tvName.setText(content);
        }

        // A double click closes the toast, a single click opens the logs
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowClick = System.currentTimeMillis();
                // Example: taps at t=1000 and t=1200 give 200 < 300, so the pending open is
                // cancelled and the overlay closes; a lone tap at t=1000 lets the open run at
                // t=1500.
                if (nowClick - lastClick < 300) {
                    handler.removeCallbacks(startActivityRun);
                    if (mView != null && mView.getParent() != null) {
                        mWm.removeView(mView);
                        gsSetting.edit().putBoolean("hasRead", true).commit();
                    }
                } else {
                    lastClick = nowClick;
                    handler.removeCallbacks(startActivityRun);
                    handler.postDelayed(startActivityRun, 500);
                }
            }
        });

        // The same view is reused for every toast, so it is detached first, because adding a view
        // that is already attached to the window manager fails.
        if (mView != null && mView.getParent() != null) {
            mWm.removeView(mView);
        }
        mWm.addView(mView, mParams);
    }

    public void hideToast() {
        if (mView != null && mView.getParent() != null) {
            mWm.removeView(mView);
        }
    }

}
