/*
 * Checked exception root: TimeoutException extends it, and its four constructors pass the message
 * and cause straight to Exception.
 */
package cn.alvarex;

/**
 * Base class of the library's own exceptions.
 */
public class SendSMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendSMSException() {
		super();
	}

	public SendSMSException(String message) {
		super(message);
	}

	public SendSMSException(Throwable cause) {
		super(cause);
	}

	public SendSMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
