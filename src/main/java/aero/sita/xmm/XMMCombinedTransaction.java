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
	 * Run the combined transaction for the XML request.
	 *
	 * @param session The unique session identifier, or an empty string when sessions are not used.
	 * @param xmlDocument The XML document in case the XMM user wants to use DOM Document
	 *                    passed by reference.
	 * @param xmlRequest The XML request as text
	 * @param sipInputParameters Input data passed as semicolon separated list of
	 * 					name-value parameter pairs.
	 * @param debug The debug value of the call, non-zero when the host asks for debug output
	 *
	 * @return the result of the combined transaction
	 */
	public abstract String combined(String session, Document xmlDocument, String xmlRequest, String sipInputParameters, long debug) throws XMMMappingException;
}
