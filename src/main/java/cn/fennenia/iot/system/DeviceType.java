package cn.fennenia.iot.system;

/**
 * 设备类型表
 */
public class DeviceType {
    // 基础类型（GS tag 适配）
    public static final int GS_Unkown = 0x00;// 未知类型
    public static final int GS_Video = 0x01;
    public static final int GS_Audio = 0x02;
    public static final int GS_Switch = 0x03;
    public static final int GS_Temperature = 0x04;// 温度传感器
    public static final int GS_Humidity = 0x05;// 湿度传感器
    public static final int GS_Trigger = 0x06;// 门磁
    public static final int GS_Camera = 0x07;// 摄像头
    public static final int GS_Remote = 0x08;// 操作器
    public static final int GS_RFDevice = 0x09;// 射频设备
    public static final int GS_CANDevice = 0x0A;// CAN 设备
    public static final int GS_Event = 0x0B;// 事件
    public static final int GS_RS485 = 0x0C;
    public static final int GS_CH2O = 0x13;// 甲醛
    public static final int GS_WIND = 0x0D;// 风速
    public static final int GS_CO2 = 0x0F;// 二氧化碳
    public static final int GS_PM25 = 0x10;// PM2.5
    public static final int GS_Custom = 0x0E;// 自定义开关
    public static final int Gs_KEY = 0x01FA;// 自定义开关FX
    public static final int Gs_BUTTON = 0x01F8;// 自定义开关灯

    // 虚拟对象(Virtual Object)
    public static final int Gs_VOBJ = 0x1f41;
    // 规则
    public static final int Gs_RULE = 0x1F43;

}
