/*
 * Callbacks for switching, remote clicks, sensor item clicks and sensor timers. Devices arrive
 * either as Device and Unit models or as the xmpp-layer IotDev, IotDevice and IotDeviceAddress
 * objects.
 */
package cn.fennenia.iot.handler;

import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.xmpp.IotDev;
import cn.fennenia.iot.xmpp.IotDevice;
import cn.fennenia.iot.xmpp.IotDeviceAddress;

public interface IDeviceEventListener {
    void OnSwitchOn(Device device,  Unit unit );
    void OnSwitchOff(Device device,  Unit unit );
    void OnRemoteClick(Device device,  Unit unit);


    /**
     * Overloads of the switch callbacks above that identify a device by IotDev plus seat id and
     * channel, instead of by Device and Unit.
     */
    void OnSwitchOn(IotDev dev,int seatid,int channel);
    void OnSwitchOff(IotDev dev,int seatid,int channel);
    void OnSensorTimeSetClick(IDeviceTimerListener listener);

    void OnSensorItemClick(Device device, Unit unit);
    void OnSensorTimer(IotDevice iotdevice, IotDeviceAddress deviceAddress);
}
