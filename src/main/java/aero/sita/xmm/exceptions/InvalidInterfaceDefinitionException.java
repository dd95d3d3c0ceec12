/*
 * Checked exception thrown by InterfaceDefinition.create when validation fails or the XML cannot
 * be built or serialized.
 */
package aero.sita.xmm.exceptions;

public class InvalidInterfaceDefinitionException extends XMMException {

    private static final long serialVersionUID = -4344337211810887906L;

    public InvalidInterfaceDefinitionException(String message) {
        super(message);
    }

    /**
     * Keeps the parser or serializer failure as the cause.
     */
    public InvalidInterfaceDefinitionException(String message, Exception exception) {
        super(message, exception);
    }

}
