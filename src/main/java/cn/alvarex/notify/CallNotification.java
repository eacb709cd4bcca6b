/*
 * Event object carrying the caller ID of an incoming call, with the reporting gateway passed to
 * Notification before the ID is stored.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;

public class CallNotification extends Notification
{

    public CallNotification(AGateway gateway, String callerId)
    {
        super(gateway);
        setCallerId(callerId);
    }

    public String getCallerId()
    {
        return callerId;
    }

    public void setCallerId(String callerId)
    {
        this.callerId = callerId;
    }

    private String callerId;
}
