package aero.sita.xmm.exceptions;

/**
 * 
 * An exception to indicate that the transaction construction is not valid
 *
 */
public class InvalidXMMTransactionException extends XMMException {

	private static final long serialVersionUID = -6752074230933235258L;

	/**
	 * Message-only form that leaves the cause unset, so a cause can still be attached once later
	 * with initCause.
	 */
	public InvalidXMMTransactionException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance of {@code InvalidXMMTransactionException} using the specified detail
	 * message and cause.
	 * 
	 * @param message
	 *            The error message
	 * @param cause
	 *            The cause
	 */
	public InvalidXMMTransactionException(String message, Throwable cause) {
		super(message, cause);
	}

}
