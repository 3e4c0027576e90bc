/*
 * Integer codes for address writes and reads, in plain, RS485 and CAN variants, each write code
 * differing from its read code.
 */
package cn.fennenia.iot.command;

public class AddressCommand {

    public static final int WRITE = 0x02;
    public static final int READ = 0x01;
    public static final int RS485_WRITE = 0x06;
    public static final int RS485_READ = 0x03;
    public static final int CAN_WRITE = 0x20;
    public static final int CAN_READ = 0x10;



}
