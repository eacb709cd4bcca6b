/*
 * NbIoTBean variant that adds a TCP connect ID and a message ID, both seeded for each instance
 * after the parent constructor has set the NB-IoT defaults.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.otherModem.common.Utils;

public class BC26NbIoTBean extends NbIoTBean
{

    private int tcpConnectID;
    private int messageID;

    public BC26NbIoTBean()
    {
        // Each bean draws its own values from Utils.getRandom, with bounds 0 and 5 here and 1 and
        // 65535 below; the setters can replace them.
        tcpConnectID = Utils.getRandom(0, 5);
        messageID = Utils.getRandom(1, 65535);
    }

    public int getTcpConnectID()
    {
        return tcpConnectID;
    }

    public void setTcpConnectID(int tcpConnectID)
    {
        this.tcpConnectID = tcpConnectID;
    }

    public int getMessageID()
    {
        return messageID;
    }

    public void setMessageID(int messageID)
    {
        this.messageID = messageID;
    }
}
