package aero.sita.xmm;

import aero.sita.xmm.exceptions.XMMMappingException;

import org.w3c.dom.Document;

/**
 * XMM Transaction.
 */
public abstract class XMMTransaction extends BaseXMMTransaction {

	/**
	 * Execute a complete Request/Reply transaction
	 *
	 * @param session       The unique session identifier, in hexadecimal. Contexts
	 *                      are shared for all calls related to a given session
	 *                      identifier. This parameter should be an empty string if
	 *                      you are not using sessions in your application.
	 * @param transactionID The transaction name or identifier, used to inform the
	 *                      Remote Data Dictionary which transaction to use.
	 * @param requestData   Request message data to be parsed
	 * @param replyData     Reply buffer
	 * @param parametersIn  Input parameters, in the form of NAME=VALUE;NAME=VALUE;...
	 * @param parametersOut Output parameters
	 * @return 0 in case of success; otherwise, an error code as defined in the
	 *         basic API
	 */
	@Override
	public int Execute(String session, String transactionID, String requestData, Object replyData, String parametersIn,
			Object parametersOut) {
		// The ID is checked against DependentTransactions first. If the check throws
		// XMMRuntimeException, the native Execute is never reached.
		checkTransaction(transactionID);
		return super.Execute(session, transactionID, requestData, replyData, parametersIn, parametersOut);
	}

	/**
	 * Build a serialized buffer from an input object
	 *
	 * @param session Session ID
	 * @param xmlDocument The XML document in case the XMM user wants to use DOM Document
	 * 						passed by reference.
	 * @param xmlRequest The XML request as text
	 * @param sipInputParameters Input parameters
	 * @param debug The debug value of the call, non-zero when the host asks for debug output
	 * @return Serialized message
	 */
	public abstract String build(String session, Document xmlDocument, String xmlRequest, String sipInputParameters, long debug)
			throws XMMMappingException;

	/**
	 * General parse method with XML document passed for convenience.
	 *
	 * @param session Session ID
	 * @param xmlDocument The XML document passed by reference
	 * @param xmlRequest The XML request as text
	 * @param serializedMessage Serialized input message to be parsed
	 * @param sipInputParameters
	 * 			Input parameters
	 * @param sipOutputParameters
	 * 			Output parameters
	 * @param debug The debug value of the call, non-zero when the host asks for debug output
	 * @return XML String with the parsed fields
	 */
	public abstract String parse(String session, Document xmlDocument, String xmlRequest, String serializedMessage,
			String sipInputParameters, String sipOutputParameters, long debug) throws XMMMappingException;

	/**
	 * Shortcut to use the general parse method with the output parameters passed as a {@code StringBuffer}.
	 *
	 * @param session Session ID
	 * @param xmlDocument The XML document passed by reference
	 * @param xmlRequest The XML request as text
	 * @param serializedMessage Serialized input message to be parsed
	 * @param sipInputParameters
	 * 			Input parameters
	 * @param sipOutputParameters
	 * 			Output parameters
	 * @param debug The debug value of the call, non-zero when the host asks for debug output
	 * @return XML String with the parsed fields
	 */
	public String parse(String session, Document xmlDocument, String xmlRequest, String serializedMessage,
			String sipInputParameters, StringBuffer sipOutputParameters, long debug) throws XMMMappingException {
		// The buffer's current contents are passed as a String, so the implementation cannot write
		// back into the caller's buffer. A null buffer throws NullPointerException.
		return parse(session, xmlDocument, xmlRequest, serializedMessage, sipInputParameters, sipOutputParameters.toString(), debug);
	}
}
