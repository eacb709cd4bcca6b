/*
 * Binds ServiceThread's send flow to BD devices: the port lookup goes to the shared
 * BDDeviceInfoGetter and the send goes to the BDModem singleton.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.modem.BDModem;

/**
 * 北斗消息发送线程
 */
public class BDServiceThread extends ServiceThread {
    /**
     * Static, so every BD send task shares one getter.
     */
    public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();

    public BDServiceThread(OutboundMessage msg) {
        super(msg);
    }

    @Override
    public ModemBean findDeviceByPortID(String portID) {
        return bdDeviceInfoGetter.findDeviceByPortID(portID);
    }

    @Override
    public void sendMessage(OutboundMessage msg) {
        BDModem.getInstance().sendMessage(msg);
    }
}
