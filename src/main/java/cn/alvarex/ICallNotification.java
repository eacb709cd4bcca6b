/*
 * Handler that Service's notification thread calls with the gateway and caller ID.
 */
package cn.alvarex;

/**
 * 来电通知：网关收到来电时调用。
 */
public interface ICallNotification {

	public void process(AGateway gateway, String callerId);

}
