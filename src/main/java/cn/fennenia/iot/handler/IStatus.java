/*
 * Int codes for speech engine states, wakeup events and a message type. The values are not
 * contiguous: 2 to 6, then 10, 999, 7001, 7003, 8001 and 9001. Compare against the names rather
 * than testing ranges.
 */
package cn.fennenia.iot.handler;

public interface IStatus {

    /**
     *准备完毕，可以开始说话
     */
    int STATUS_READY = 3;
    /**
     *开始录音
     */
    int STATUS_SPEAKING = 4;
    /**
     * 有临时结果
     */
    int STATUS_RECOGNITION = 5;
    /**
     * 没有任何点击
     */
    int STATUS_NONE = 2;
    /**
     *识别结束
     */
    int STATUS_FINISHED = 6;
    /**
     * 唤醒已经开始，等待引擎加载
     */
    int STATUS_WAITING_READY = 8001;
    /**
     * 识别引擎结束，并空闲中
     */
    int STATUS_STOPPED = 10;
    /**
     * 唤醒成功
     */
    int STATUS_WAKEUP_SUCCESS = 7001;
    /**
     * 唤醒结束
     */
    int STATUS_WAKEUP_EXIT = 7003;
    /**
     * 语音引擎内部错误
     */
    int STATUS_ERROR = 999;

    /**
     * Message Status
     */
    int WHAT_MESSAGE_STATUS = 9001;
}
