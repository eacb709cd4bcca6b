/*
 * Wraps a received InboundMessage and its MessageTypes value together with the gateway it came
 * from. The gateway goes to the Notification base first, then the type and the message are stored
 * through their setters.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message.MessageTypes;

public class InboundMessageNotification extends Notification
{

    public InboundMessageNotification(AGateway gateway, MessageTypes msgType, InboundMessage msg)
    {
        super(gateway);
        setMsgType(msgType);
        setMsg(msg);
    }

    public MessageTypes getMsgType()
    {
        return msgType;
    }

    public void setMsgType(MessageTypes msgType)
    {
        this.msgType = msgType;
    }

    public InboundMessage getMsg()
    {
        return msg;
    }

    public void setMsg(InboundMessage msg)
    {
        this.msg = msg;
    }

    /**
     * msgType is set on its own and is never derived from msg, so the two can disagree if a caller
     * changes only one.
     */
    private MessageTypes msgType;
    private InboundMessage msg;
}
