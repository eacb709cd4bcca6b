/*
 * Gateway failure type derived from SendSMSException, so handlers for SendSMSException also
 * receive it. The constructors only forward the message and cause.
 */
package cn.alvarex;

/**
 * Used by the library to indicate a gateway exception. This may be related to
 * sending a message or the gateway itself.
 */
public class GatewayException extends SendSMSException {

	private static final long serialVersionUID = 2L;

	public GatewayException(String message) {
		super(message);
	}

	public GatewayException() {
		super();
	}

	public GatewayException(Throwable cause) {
		super(cause);
	}

	public GatewayException(String message, Throwable cause) {
		super(message, cause);
	}
}
