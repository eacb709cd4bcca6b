/*
 * Sends one outbound message as a Runnable task: subclasses supply the device lookup by port and
 * the modem call, and run ties them together. After sending, it frees the modem and lets each
 * outbound interface record the message.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.otherModem.bean.ModemBean;

public abstract class ServiceThread implements Runnable {
    /**
     * 短信发送内容
     */
    private OutboundMessage msg;

    /**
     * 线程名称
     */
    private String threadName;

    public ServiceThread(OutboundMessage msg) {
        this.msg = msg;
    }

    /**
     * 根据端口号获取设备信息
     *
     * @param portID
     * @return
     */

    public abstract ModemBean findDeviceByPortID(String portID);

    /**
     * 调用modem接口发送消息
     *
     * @param msg
     */
    public abstract void sendMessage(OutboundMessage msg);

    @Override
    public void run() {
        // A message without an assigned port is dropped silently: no send, no idle reset and no
        // marking.
        if (msg.getUsingPortID() == null || msg.getUsingPortID().equals("")) {
            return;
        }

        ModemBean modem = this.findDeviceByPortID(msg.getUsingPortID());
        // An unknown port also ends the task before anything is sent.
        if (modem == null) return;

        this.sendMessage(msg);

        //将modem状态设置为空闲
        modem.setSendIdle(true);

        //成功发送标记
        try {
            // Marking runs after every send attempt, since sendMessage reports no result; an
            // exception from any interface is logged and stops marking for the interfaces after
            // it.
            for (int j = 0; j < JDSMSServer.getInstance().getInfList().size(); j++) {
                Interface inf_tmp = (Interface) JDSMSServer.getInstance().getInfList().get(j);
                if (inf_tmp.isOutbound()) {
                    inf_tmp.markMessage(msg);
                }
            }
        } catch (Exception ex) {
            Logger.getInstance().logError("JDSMSServer: sending messages exception!", ex, null);
        }
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public OutboundMessage getMsg() {
        return msg;
    }

    public void setMsg(OutboundMessage msg) {
        this.msg = msg;
    }
}
