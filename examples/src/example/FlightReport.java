/*
 * Sends the incoming request on to one host transaction and turns that transaction's reply into
 * the result text. The transaction is FlightStatus unless the request's root element carries a
 * non-empty Source attribute, in which case that name is used. A non-zero return code from Execute
 * becomes a client mapping exception and the stylesheet is never reached. On success the reply is
 * logged and then run through the stylesheet registered as "report".
 */
package example;

import aero.sita.xmm.XMMCombinedTransaction;
import aero.sita.xmm.annotations.DependentTransactions;
import aero.sita.xmm.annotations.Transaction;
import aero.sita.xmm.exceptions.InvalidInterfaceDefinitionException;
import aero.sita.xmm.exceptions.XMMMappingException;
import aero.sita.xmm.exceptions.XMMRuntimeException;
import aero.sita.xmm.util.InterfaceDefinition;
import aero.sita.xmm.xslt.XMM_XSLT;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Runs FlightStatus on the host (or the transaction named in the request's Source attribute) and
 * turns its reply into a line of text with the report stylesheet.
 */
@Transaction(name = "FlightReport", version = "1.0.0")
@DependentTransactions({ @Transaction(name = "FlightStatus", version = "1.0.0") })
public class FlightReport extends XMMCombinedTransaction {

	@Override
	public String getInterfaceDefinition() {
		try {
			return InterfaceDefinition.create("AIRLINE", "FlightReport");
		} catch (InvalidInterfaceDefinitionException e) {
			throw new XMMRuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String combined(String session, Document xmlDocument, String xmlRequest, String parametersIn, long debug)
			throws XMMMappingException {
		String source = xmlDocument.getDocumentElement().getAttribute("Source");
		// DOM getAttribute gives an empty string, not null, when the attribute is absent, so an
		// absent and an empty Source both fall back to FlightStatus.
		String transaction = source.isEmpty() ? "FlightStatus" : source;
		StringBuffer reply = new StringBuffer();
		// The request is passed on unchanged, and reply is read afterwards as the transaction's
		// answer; the name goes through the dependency check on the declared dependent
		// transactions before the host is called.
		int rc = Execute(session, transaction, xmlRequest, reply, parametersIn, new StringBuffer());
		if (rc != 0) {
			// The return code becomes the error code, so rc 3 gives code "3" with the text
			// "FlightStatus failed on the host".
			throw new XMMMappingException(XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, transaction + " failed on the host", String.valueOf(rc));
		}
		SIPLog("FlightReport", transaction + " replied " + reply);
		try {
			StringWriter report = new StringWriter();
			// The reply must be well-formed XML for the stylesheet; a transform failure comes back
			// as a mapping exception with the cause kept.
			XMM_XSLT.getTransformer("report").transform(new StreamSource(new StringReader(reply.toString())), new StreamResult(report));
			return report.toString();
		} catch (TransformerException e) {
			throw new XMMMappingException("Cannot write the report", e);
		}
	}
}
