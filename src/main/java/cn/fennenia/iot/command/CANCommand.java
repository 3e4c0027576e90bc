/*
 * Integer message codes for CAN info, heartbeat and address exchanges, where each response code is
 * its request code plus one, for example info request 0x0020 and response 0x0021.
 */
package cn.fennenia.iot.command;

public class CANCommand {

    public static final int CAN_Info_Request = 0x0020;
    public static final int CAN_Info_Response = 0x0021;
    public static final int CAN_Heartbeat_Request = 0x0010;
    public static final int CAN_Heartbeat_Response = 0x0011;
    public static final int CAN_Address_Request = 0x0030;
    public static final int CAN_Address_Response = 0x0031;
    public static final int CAN_Address_Write_Request =  0x0050;
    public static final int CAN_Address_Write_Response = 0x0051;
    public static final int CAN_Address_Read_Request = 0x0040;
    public static final int CAN_Address_Read_Response = 0x0041;



}
