/*
 * Holds two enums: the gateway lifecycle states and the PDU or text SMS modes.
 */
package cn.alvarex.helper;

/**
 * States and protocols of a gateway.
 */
public class AGatewayHelper {

	public enum GatewayStatuses {
		STOPPED, STARTING, STARTED, STOPPING, RESTART, FAILURE, NOPORT, OCCUPY
	}

	public enum Protocols {
		PDU, TEXT
	}
}
