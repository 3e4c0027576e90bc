package cn.fennenia.iot.handler;

import cn.fennenia.iot.util.WakeUpResult;

/**
 * Wakeup callbacks. In onASrAudio only data from offset for length bytes is valid, not the whole
 * array.
 */
public interface IWakeupListener {
    /**
     * 唤醒成功
     *
     * @param word  唤醒词
     * @param result  唤醒结果
     *
     */
    void onSuccess(String word, WakeUpResult result);

    /**
     * 唤醒出错
     *
     * @param errorCode  错误码
     * @param errorMessge  错误消息
     * @param result
     */
    void onError(int errorCode, String errorMessge, WakeUpResult result);

    /**
     * 关闭唤醒，唤醒词功能结束
     */
    void onStop();

    /**
     * 录音数据回调
     *
     * @param data  录音数据
     * @param offset 数据偏移量
     * @param length 数据长度
     */
    void onASrAudio(byte[] data, int offset, int length);
}
