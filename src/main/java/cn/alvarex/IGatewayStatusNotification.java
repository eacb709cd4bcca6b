/*
 * Callback interface through which a gateway reports a change in connection status, passing the
 * gateway and its old and new status.
 */
package cn.alvarex;

import cn.alvarex.helper.AGatewayHelper;

public interface IGatewayStatusNotification {

	/**
	 * This method passes on notifications on the connectivity status of this
	 * gateway.
	 * 
	 * @param gateway
	 *            gateway object
	 * @param oldStatus
	 *            – old status of the gateway
	 * @param newStatus
	 *            – new status of the gateway
	 * 
	 */
	public void process(AGateway gateway, AGatewayHelper.GatewayStatuses oldStatus, AGatewayHelper.GatewayStatuses newStatus);

}
