/*
 * Holds app-wide constants for media format codes, video and audio capture settings and the app
 * tag, plus helpers for the device API level and a random identifier.
 */
package cn.fennenia.iot.system;

import android.os.Build;

import java.util.UUID;

public class SystemManager {

    /**
     * Format codes are plain ints; WAV through FLV use 0 to 4 with no gaps.
     */
    public static final int F4A = 2;
    public static final int FLV = 4;
    public static final int MP4 = 3;
    public static final int WAV = 0;
    public static final int MP3 = 1;

    public static final int videoWidth = 320;
    public static final int videoHeigth = 240;
    public static final int videoFramerate = 10;
    public static final int videobitrate = 200000;

    public static final int samplerate = 44100;
    public static final int channel = 1;
    public static final int bitrate = 32000;

    public static final String AppTag = "cn.fennenia.iot";

    public static int getSDKVERTION() {
        return Build.VERSION.SDK_INT;
    }

    public static String GUID() {
        // A random UUID string is 36 characters with four hyphens; removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

}
