/*
 * Keeps the current session's user name, password and controller JID in one process-wide instance,
 * and can turn that user's stored controller into a flat list of IotDevice objects. getInstance
 * creates the instance lazily; the setters must run before GetDevices, which looks up rows by
 * username and jid through LitePal.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.xmpp.IotDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.litepal.crud.DataSupport;

public class GSManager {
    private String jid;
    private String username;
    private String password;
    private List<IotDevice> mDevices = null;
    private Controller controller;

    /**
     * volatile so that a thread seeing a non-null reference in the unlocked check also sees a
     * fully built object.
     */
    private static volatile GSManager instance;
    private static IotDeviceManager _instance = null;
    private static Lock lock = new ReentrantLock();

    private GSManager() {
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check, made under
     * the lock, stops two threads that both saw null from creating two instances.
     */
    public static GSManager getInstance() {
            if (instance == null) {
                lock.lock();
                if (instance == null) {
                    instance = new GSManager();
                }
                lock.unlock();
            }

        return instance;

    }

    public String getIotJid() {
        return jid;
    }

    public void setIotJid(String jid) {
        this.jid = jid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Takes the first User row whose username matches, then the first of its controllers whose JID
     * equals jid, and fills a new list with that controller's devices followed by its scenes;
     * scenes get no read type. If no user or controller matches, the list from an earlier call is
     * returned unchanged, or null if there was none.
     */
    private List<IotDevice> GetDevices() {
        List<User> userlist = DataSupport.where("username=?", username).find(User.class);
        if (userlist.size() > 0) {
            List<Controller> ctlers = userlist.get(0).getControllers();
            for (int i = 0; i < ctlers.size(); i++) {
                if (ctlers.get(i).getJid().equals(jid)) {
                    List<Device> devicelist = ctlers.get(i).getDevices();
                    List<Scene> scenelist = ctlers.get(i).getScenes();
                    mDevices = new ArrayList<IotDevice>();
                    for (int j = 0; j < devicelist.size(); j++) {
                        IotDevice device = new IotDevice();
                        device.setId(devicelist.get(j).getDevid());
                        device.setName(devicelist.get(j).getName());
                        device.setType(devicelist.get(j).getType());
                        device.setReadType(devicelist.get(j).getReadtype());
                        device.setUseAble(devicelist.get(j).getEnable());
                        mDevices.add(device);
                    }
                    for (int j = 0; j < scenelist.size(); j++) {
                        IotDevice device = new IotDevice();
                        device.setId(scenelist.get(j).getMid());
                        device.setName(scenelist.get(j).getName());
                        device.setType(scenelist.get(j).getType());
                        device.setUseAble(scenelist.get(j).getEnable());
                        mDevices.add(device);
                    }
                    break;
                }
            }
        }
        return mDevices;
    }
}
