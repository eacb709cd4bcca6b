/*
 * Unchecked exception that signals a gateway problem. All four constructors simply pass the
 * message and/or cause on to RuntimeException.
 */
package cn.alvarex;

/**
 * Unchecked exception used by the library to indicate a gateway problem,
 * such as a disabled gateway.
 */
public class GatewayDisableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GatewayDisableException(String message) {
		super(message);
	}

	public GatewayDisableException() {
		super();
	}

	public GatewayDisableException(Throwable cause) {
		super(cause);
	}

	public GatewayDisableException(String message, Throwable cause) {
		super(message, cause);
	}
}
