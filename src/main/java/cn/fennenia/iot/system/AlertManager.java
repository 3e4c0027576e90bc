/*
 * Plays an incoming alert as a looping default ringtone, a repeating vibration, or both, and stops
 * them on demand. Whether ring and vibration are used comes from default shared preferences read
 * once in the constructor. A playing flag keeps playRing and stop paired, so repeated playRing
 * calls do nothing until stop has run.
 */
package cn.fennenia.iot.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class AlertManager {
    public static final int MESSAGE_INCOMEING_ID = 1;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    /**
     * True from the first playRing until stop, and set even when neither ring nor vibration is
     * enabled.
     */
    private boolean playing;
    private boolean useVibrator;
    private boolean useRing;
    private Context context;

    public AlertManager(Context context) {
        super();
        this.context = context;
        this.playing = false;
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences default to true when unset; changes made later take effect only in a
        // new instance.
        useRing = pref.getBoolean("alert_ring", true);
        useVibrator = pref.getBoolean("alert_vibrator", true);
    }

    public void playRing() {
        if (!playing) {
            playing = true;
            if (useRing) {
                Uri ring =
                        RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(context, ring);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releasing and nulling the player here makes both the volume check below and
                    // stop skip it.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // Sound starts only when the ring stream volume is nonzero, so a silenced phone
                // gets vibration alone.
                if (null != mMediaPlayer && audioManager
                        .getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.setLooping(true);
                    try {
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            }
            if (useVibrator) {
                if (null == mVibrator) {
                    mVibrator = (Vibrator) context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                }
                // Waits 1000 ms, then vibrates 1000 ms, and repeat index 0 loops the whole pattern
                // until stop calls cancel.
                long[] pattern = {1000, 1000, 1000, 1000};
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    public void stop() {
        if (playing) {
            if (null != mVibrator)
                mVibrator.cancel();
            if (null != mMediaPlayer) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            playing = false;
        }
    }
}
