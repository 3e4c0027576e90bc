/*
 * Read and write access to an integer timer interval, plus a name.
 */
package cn.fennenia.iot.handler;

public interface IDeviceTimerListener {
    void setTimerInterval(int interval);
    int getTimerInterval();
    String getName();
}
