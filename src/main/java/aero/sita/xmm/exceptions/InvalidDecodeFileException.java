package aero.sita.xmm.exceptions;

/**
 * When a decode file was not able to be parsed correctly.
 *
 */
public class InvalidDecodeFileException extends XMMException {

    private static final long serialVersionUID = 188488281881882L;

    public InvalidDecodeFileException(String message) {
        super(message);
    }

    /**
     * Accepts any Throwable as the cause, where InvalidInterfaceDefinitionException only accepts
     * an Exception.
     */
    public InvalidDecodeFileException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
