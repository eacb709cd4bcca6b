/*
 * Checked SendSMSException subtype with only a message constructor, declared by the gateway and
 * Service I/O methods.
 */
package cn.alvarex;

/**
 * Thrown when a device gives no (complete) answer in time.
 */
public class TimeoutException extends SendSMSException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
