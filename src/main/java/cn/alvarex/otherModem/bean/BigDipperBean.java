/*
 * Serial modem bean for a 115200-baud device that also keeps a card number, a signal string and
 * the time of its last send. From that time it computes how many seconds remain before the send
 * interval ends.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.Date;

public class BigDipperBean extends ModemBean
{
    private String cardNumber;
    private String signal;
    /**
     * Shared between threads: the field is volatile and is also read and written under the bean's
     * lock, the same lock getDiffTime uses.
     */
    private volatile Date lastSendTiming;

    public String getCardNumber()
    {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public BigDipperBean()
    {
        this.setBaudrate(115200);
        this.setDeviceType("FB3154S");
    }

    public String getSignal()
    {
        return signal;
    }

    public void setSignal(String signal)
    {
        this.signal = signal;
    }

    public synchronized Date getLastSendTiming()
    {
        return lastSendTiming;
    }

    public synchronized void setLastSendTiming(Date lastSendTiming)
    {
        this.lastSendTiming = lastSendTiming;
    }

    /**
     * 获取距离发送间隔结束还剩余的秒数
     */
    public synchronized long getDiffTime()
    {
        // The interval in seconds is read from settings on every call, defaulting to 65, so a
        // changed setting applies to the next call.
        int idx = JDSMSServer.getInstance().getProperties().getInt("settings.bd_outbound_slip_interval", 65);
        // With no recorded send there is nothing to wait for.
        if(lastSendTiming == null){ return 0;}
        // Elapsed whole seconds, truncated. For example, 20.9 s elapsed with a 65 s interval gives
        // 20, and the method returns 45; 65 s or more returns 0.
        long secend = (new Date().getTime()-lastSendTiming.getTime())/1000;
        if(secend > idx){
            return 0;
        }
        return idx - secend;
    }
}
