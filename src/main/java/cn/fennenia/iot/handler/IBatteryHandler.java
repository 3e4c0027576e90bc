package cn.fennenia.iot.handler;

/**
 * Gets the battery level and its scale; percent is level*100/scale, e.g. 45 of 50 is 90.
 */
public interface IBatteryHandler {

    /**
     * on battery change
     * @param level
     * @param scale
     */
    void onBattery(int level, int scale);
}
