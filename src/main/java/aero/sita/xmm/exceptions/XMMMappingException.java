package aero.sita.xmm.exceptions;

/**
 * The exception object that is thrown if an error occurs during mapping.
 * 
 */
public class XMMMappingException extends XMMException {

    private static final long serialVersionUID = 6641676404385200424L;

    /**
     * <p/>
     *  Defines the type of exception. 
     */
    public enum ExceptionTypes {

        /**
         * <p/>
         * This exception is attributable to the nature of the (incoming) the
         * message to map. This would be classifed as client exception. For
         * instance invalid data is typed into a screen.
         */
        CLIENT_EXCEPTION,
        
        /**
         * <p/>
         * This refers to an exception has been thrown for some other reason
         * like (internal) server errors.
         */
        INTERNAL_EXCEPTION
    };
    /**
     * getRemainingText returns messageToMap. The shorter constructors fill absent values with the
     * empty string rather than null.
     */
    private final String messageToMap;
    private final String errorCode;
    private final ExceptionTypes type;

    /**
     * Constructor with a simple message describing this exception.
     *
     * @param message The error message
     */
    public XMMMappingException(String message) {
        // Defaults to INTERNAL_EXCEPTION with an empty remaining text and an empty error code.
        this(message, "");
    }

    /**
     * Constructor with a simple message describing this exception and the
     * message being mapped.
     *
     * @param message The error message
     * @param remainingText The remaining text
     */
    public XMMMappingException(String message, String remainingText) {
        // Defaults to INTERNAL_EXCEPTION, whereas the (String, Throwable) constructor defaults to
        // CLIENT_EXCEPTION.
        this(ExceptionTypes.INTERNAL_EXCEPTION, message, remainingText, "");
    }

    /**
     * Constructor with a simple message describing this exception and the
     * error code.
     *
     * @param type The type of exception
     * @param message The error message to use
     * @param errorCode The error code associated with this exception
     */
    public XMMMappingException(ExceptionTypes type, String message, String errorCode) {
        // In the four-argument constructor the remaining text comes before errorCode, so take care
        // with the argument order.
        this(type, message, "", errorCode);
    }

    /**
     * Constructor with a simple message describing this exception. A more
     * complex form of the exception, which used in case of the failed mapping
     * of the message.
     *
     * @param type The type of exception
     * @param message The error message
     * @param messageToMap The message being mapped
     * @param errorCode The error code associated with this exception
     */
    public XMMMappingException(ExceptionTypes type, String message, String messageToMap, String errorCode) {
        super(message);
        this.messageToMap = messageToMap;
        this.type = type;
        this.errorCode = errorCode;
    }

    /**
     * Constructor with a simple message describing this exception and the
     * error code.
     *
     * @param type The type of exception
     * @param message The error message to use
     * @param errorCode The error code associated with this exception
     * @param cause The cause of this exception
     * @param remainingText The text that was to being processed
     */
	public XMMMappingException(ExceptionTypes type, String message, String remainingText, String errorCode, Throwable cause) {
		// This repeats the field assignments instead of chaining, because the cause has to go to
		// super and final fields can only be set once.
		super(message, cause);
		messageToMap = remainingText;
        this.type = type;
        this.errorCode = errorCode;
	}

	/**
	 * 
	 * @param message The error message
	 * @param cause The cause of this exception
	 */
	public XMMMappingException(String message, Throwable cause) {
		// Defaults to CLIENT_EXCEPTION, unlike the message-only constructors, which default to
		// INTERNAL_EXCEPTION.
		this(ExceptionTypes.CLIENT_EXCEPTION, message, "", "", cause);
	}

    /**
     * Retrieve the remaining text from the xmm exception.
     * 
     * @return  The remaining text that has not been process, which caused 
     * the exception
     */
    public String getRemainingText() {
        return messageToMap;
    }

    /**
     * Retrieve the error code.
     * @return The error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Retrieve the exception type
     * @return the type of this exception.
     */
    public ExceptionTypes getExceptionType(){
        return type;
    }

}
