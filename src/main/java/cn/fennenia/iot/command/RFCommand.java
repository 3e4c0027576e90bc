/*
 * Integer codes for RF error, heartbeat, info, broadcast, write and address messages. Write and
 * address codes share the values 0x0401 and 0x0402, so a received value alone cannot tell them
 * apart.
 */
package cn.fennenia.iot.command;

public class RFCommand {
    public static final int Device_Error = 0x0103;
    public static final int Heartbeat_Response = 0x0102;
    public static final int Heartbeat_Request = 0x0101;
    public static final int Device_Info_Response = 0x0302;
    public static final int Device_Info_Request = 0x0301;
    public static final int Device_Broadcast = 0x0202;
    public static final int Device_Write_Request = 0x0401;
    public static final int Device_Write_Response = 0x0402;
    public static final int Device_Address_Request = 0x0401;
    public static final int Device_Address_Response = 0x0402;


}
