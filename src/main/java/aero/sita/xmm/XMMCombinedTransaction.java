package aero.sita.xmm;

import aero.sita.xmm.exceptions.XMMMappingException;

import org.w3c.dom.Document;

/**
 * XMM Combined Transaction.
 */
public abstract class XMMCombinedTransaction extends BaseXMMTransaction {

	@Override
	public int Execute(String session, String transactionID, String requestData, Object replyData, String parametersIn,
			Object parametersOut) {
		// The ID is checked against DependentTransactions first. If the check throws
		// XMMRuntimeException, the native Execute is never reached.
		checkTransaction(transactionID);
		return super.Execute(session, transactionID, requestData, replyData, parametersIn, parametersOut);
	}

	/**
	 * Transform the XML message using the context identifier.
	 *
	 * @param xmlMessage The input XML message.
	 * @param xmlDocument The XML document in case the XMM user wants to use DOM Document
	 *                    passed by reference.
	 * @param requestId Request ID of the message being processed
	 * @param sipInputParameters Input data passed as semicolon separated list of
	 * 					name-value parameter pairs.
	 * @param hashCode numeric value passed through to the implementation
	 *
	 * @return message ID
	 */
	public abstract String combined(String xmlMessage, Document xmlDocument, String requestId, String sipInputParameters, long hashCode) throws XMMMappingException;
}
