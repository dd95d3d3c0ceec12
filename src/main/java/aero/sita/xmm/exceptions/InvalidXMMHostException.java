package aero.sita.xmm.exceptions;

/**
 * An exception thrown when validating the XMM host name failed
 *
 */
public class InvalidXMMHostException extends XMMException {

	private static final long serialVersionUID = -7721440724582038512L;

	public InvalidXMMHostException(String message) {
		super(message);
	}

	/**
	 * The cause is narrowed to Exception, so an Error cannot be wrapped through this constructor.
	 */
	public InvalidXMMHostException(String message, Exception exception) {
		super(message, exception);
	}	
	

}
