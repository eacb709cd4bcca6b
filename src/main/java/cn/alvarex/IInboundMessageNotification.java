/*
 * Callback receiving the gateway, message type and message for each inbound item.
 */
package cn.alvarex;

/**
 * 收到短信或状态报告时调用。
 */
public interface IInboundMessageNotification {

	public void process(AGateway gateway, Message.MessageTypes msgType, InboundMessage msg);

}
