/*
 * Four no-argument callbacks: scenes, preset, manage and custom.
 */
package cn.fennenia.iot.handler;

public interface OnVoiceCommandmenuListioner {
    void onScenes();
    void onPreset();
    void onManage();
    void onCustom();
}
