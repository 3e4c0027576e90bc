/*
 * Turns the screen on and lifts the keyguard, then undoes both. startUI acquires a full wake lock
 * and disables the keyguard if it is showing, recording that in isScreenLock. stopUI re-enables
 * the keyguard only in that case and releases the wake lock if still held, so it must follow
 * startUI.
 */
package cn.fennenia.iot.system;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class WakeupManager {

    private Context context;
    private PowerManager.WakeLock mWakelock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private boolean isScreenLock;

    public WakeupManager(Context context) {
        this.context = context;
    }

    /*
     * 点亮屏幕并解除锁屏
     */
    public void startUI() {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it on briefly after release.
        mWakelock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, SystemManager.AppTag);
        mWakelock.acquire();

        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock =  km.newKeyguardLock(SystemManager.AppTag);

        // Disabling only when the keyguard is active means stopUI will not bring back a lock
        // screen that was not showing.
        if (km.inKeyguardRestrictedInputMode()) {
            mKeyguardLock.disableKeyguard();
            isScreenLock = true;
        }
        else {
            isScreenLock = false;
        }
    }

    public void stopUI() {
        if (isScreenLock) {
            mKeyguardLock.reenableKeyguard();
            isScreenLock = false;
        }
        // Checking isHeld avoids calling release on a lock that is not held, which throws.
        if (mWakelock.isHeld()) {
            mWakelock.release();
        }
    }
}
