/*
 * Binds ServiceThread's send flow to NB-IoT devices: the port lookup uses the shared
 * NbIoTDeviceInfoGetter and the actual send goes to the NbIoTModem singleton.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.modem.NbIoTModem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

/**
 * nbiot modem 消息发送接口
 */
public class NbIoTServiceThread extends ServiceThread {
    /**
     * Static, so every NB-IoT send task shares one getter instance.
     */
    public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();

    public NbIoTServiceThread(OutboundMessage msg) {
        super(msg);
    }

    @Override
    public ModemBean findDeviceByPortID(String portID) {
        return nbiotDeviceInfoGetter.findDeviceByPortID(portID);
    }

    @Override
    public void sendMessage(OutboundMessage msg) {
        NbIoTModem.getInstance().sendMessage(msg);
    }
}
