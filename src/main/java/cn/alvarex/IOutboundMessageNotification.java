/*
 * Runs on Service's notification thread after each queued send; the gateway is null when no route
 * was found.
 */
package cn.alvarex;

/**
 * 队列中的短信发送完成（成功或失败）后调用。
 */
public interface IOutboundMessageNotification {

	public void process(AGateway gateway, OutboundMessage msg);

}
