package aero.sita.xmm.exceptions;

/**
 * Base exception for static methods within the XMM Library.
 * Mainly focused around loading of the Interface Definitions.
 * 
 */
public class XMMException extends Exception {

    /**
     * Checked exception, so subclasses must be declared or caught. XMMRuntimeException is a
     * separate unchecked base and does not extend this class.
     */
    private static final long serialVersionUID = -2686180254482414507L;

    /**
     * Creates a new instance of XMMException with the specified detail
     * message.
     * @param message The error message
     */
    public XMMException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@code XMMException} using the specified detail
     * message and cause.
     * @param message The error message
     * @param cause The cause
     */
    public XMMException(String message, Throwable cause) {
        super(message, cause);
    }

}
