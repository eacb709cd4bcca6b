/*
 * Pairs an OutboundMessage with its gateway. The Notification base stores the gateway, and the
 * message is kept in a mutable field.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

public class OutboundMessageNotification extends Notification
{

    public OutboundMessageNotification(AGateway gateway, OutboundMessage msg)
    {
        super(gateway);
        setMsg(msg);
    }

    public OutboundMessage getMsg()
    {
        return msg;
    }

    public void setMsg(OutboundMessage msg)
    {
        this.msg = msg;
    }

    private OutboundMessage msg;
}
