package cn.fennenia.iot.handler;

import cn.fennenia.iot.util.RecogResult;

/**
 * 识别回调事件接口类
 */
public interface IRecogListener {
    /**
     * 识别开始事件
     */
    void onAsrBegin();

    /**
     * 临时识别结果
     *
     * @param results  可能的识别结果，第一个概率最高
     * @param recogResult 识别结果中的其它信息
     */
    void onAsrPartialResult(String[] results, RecogResult recogResult);

    /**
     * 音频数据回调
     *
     * @param data  二进制音频信号
     * @param offset 音频数据偏移量
     * @param length 数据长度
     */
    void onAsrAudio(byte[] data, int offset, int length);

    /**
     * 长语音识别结束
     */
    void onAsrLongFinish();

    /**
     * 识别结束事件
     */
    void onAsrEnd();

    /**
     * 识别结束后详细回调，包括错误码和错误描述
     *
     * @param error  错误码
     * @param subErr 子错误码
     * @param desc   错误描述
     * @param mlp    特定错误码
     * @param descriptor 详细的异常信息
     */
    void onAsrFinishError(int error, int subErr, String desc, String mlp, RecogResult descriptor);

    /**
     * 识别完成后的响应，包括结果和其它回调数据的信息
     *
     * @param recogResult 包括识别的结果和其它信息
     */
    void onAsrFinish(RecogResult recogResult);

    /**
     * 最终识别结果事件
     *  @param results 识别结果，第一个结果的概率最高
     * @param recogResult 包括的结果和其它信息
     */
    void onAsrFinalResult(String[] results, RecogResult recogResult);

    /**
     * 在线NLU结果回调
     *
     * @param nluResult NLU result string in JSON format
     */
    void onAsrOnlineNluResult(String nluResult);

    /**
     * 识别时的录音音量事件回调
     *
     * @param volume 录音音量
     * @param volumePercent 音量百分比
     */
    void onAsrVolume(int volume, int volumePercent);

    /**
     * 引擎准备完毕，可以说话
     */
    void onAsrReady();
    /**
     * 从Asr组件中退出时的回调事件
     */
    void onAsrExit();

    /**
     * 离线加载成功
     *
     */
    void onOfflineLoaded();

    /**
     * 离线卸载成功
     */
    void onOfflineUnLoaded();

}
