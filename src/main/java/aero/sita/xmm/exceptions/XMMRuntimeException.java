package aero.sita.xmm.exceptions;

/**
 * Base class for XMM runtime exceptions
 * 
 */
public class XMMRuntimeException extends RuntimeException {
	/**
	 * This is public, unlike the private serialVersionUID of the checked exceptions. Changing the
	 * value stops instances serialized earlier from being read back.
	 */
	public static final long serialVersionUID = 491823908123712L;

	/**
	 * Creates a new instance of XMMRuntimeException with the specified detail
	 * message.
	 * @param message The error message
	 */
	public XMMRuntimeException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance of {@code XMMRuntimeException} using the specified detail
	 * message and cause.
	 * @param message The error message
	 * @param cause The cause
	 */
	public XMMRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
