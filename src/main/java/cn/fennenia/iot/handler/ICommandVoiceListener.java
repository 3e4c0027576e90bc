/*
 * Callbacks for item clicks, switching on or off, and remote clicks on a Device and Unit; the
 * switch callbacks also pass a type, and item clicks pass a Scene, an index and a status.
 */
package cn.fennenia.iot.handler;

import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;

public interface ICommandVoiceListener {
    void OnItemClick(Scene scene, Device device, Unit unit, int selectedDevice, int detailstatus);
    void OnSwitchOn(Device device,  Unit unit , int mType);
    void OnSwitchOff(Device device,  Unit unit ,  int mType);
    void OnRemoteClick(Device device,  Unit unit);
}
