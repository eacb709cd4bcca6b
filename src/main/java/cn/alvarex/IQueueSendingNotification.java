/*
 * Called synchronously by Service.sendQueuedMessage after a gateway is chosen; its exceptions are
 * logged and ignored.
 */
package cn.alvarex;

/**
 * 队列中的短信即将发送前调用。
 */
public interface IQueueSendingNotification {

	public void process(AGateway gateway, OutboundMessage msg);

}
