/*
 * Integer codes naming the up, down, right and left directions for a device.
 */
package cn.fennenia.iot.command;

public class PTZCommand {

    public static final int DEVICE_UP = 0x0001;
    public static final int DEVICE_DOWN = 0x0002;
    public static final int DEVICE_RIGHT = 0x0003;
    public static final int DEVICE_LEFT = 0x0006;



}
