/*
 * Maps between a flight status request in XML and a fixed-layout host line. build reads the
 * Airline, Flight and Date elements, pads the flight number with leading zeros to four characters
 * and converts the date from the year-month-day form to the day-month form before joining the
 * parts. parse walks the host line field by field with XMMMessage. It then looks the two-letter
 * airline code up in the AIRLINES decode map, keeping the code itself when there is no map or no
 * entry.
 */
package example;

import aero.sita.xmm.XMMMessage;
import aero.sita.xmm.XMMTransaction;
import aero.sita.xmm.annotations.Transaction;
import aero.sita.xmm.decode.XMM_Decode;
import aero.sita.xmm.exceptions.InvalidInterfaceDefinitionException;
import aero.sita.xmm.exceptions.XMMMappingException;
import aero.sita.xmm.exceptions.XMMRuntimeException;
import aero.sita.xmm.util.InterfaceDefinition;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Builds a flight status request line, "FS BA0123/24DEC", from
 * {@code <FlightStatus><Airline>BA</Airline><Flight>123</Flight><Date>2026-12-24</Date></FlightStatus>}
 * and parses such a line back into XML, naming the airline from the AIRLINES decode file.
 */
@Transaction(name = "FlightStatus", version = "1.0.0")
public class FlightStatus extends XMMTransaction {

	@Override
	public String getInterfaceDefinition() {
		try {
			return InterfaceDefinition.create("AIRLINE", "FlightStatus");
		} catch (InvalidInterfaceDefinitionException e) {
			throw new XMMRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Takes the first element with that tag anywhere in the document, so the element must exist;
	 * item(0) is null otherwise.
	 */
	private static String text(Document doc, String element) {
		return doc.getElementsByTagName(element).item(0).getTextContent();
	}

	@Override
	public String build(String session, Document xmlDocument, String xmlRequest, String parametersIn, long debug)
			throws XMMMappingException {
		// Using the class comment's example, "123" is padded to "0123", so the flight part of the
		// line is always four characters wide for inputs of up to four digits.
		String flight = XMMMessage.padBeginningOfString(text(xmlDocument, "Flight"), '0', 4);
		String date = XMMMessage.changeDateFormat(text(xmlDocument, "Date"), XMMMessage.DATE_FORMAT_YYYY_MM_DD, XMMMessage.DATE_FORMAT_DDMMM);
		return "FS " + text(xmlDocument, "Airline") + flight + "/" + date;
	}

	@Override
	public String parse(String session, Document xmlDocument, String xmlRequest, String serializedMessage, String parametersIn,
			String parametersOut, long debug) throws XMMMappingException {
		// The message is read in order, and each parse or skip call moves past what it consumed,
		// so these steps must keep this order.
		XMMMessage message = new XMMMessage(serializedMessage, this);
		message.skipCharacters("FS ");
		// The fixed widths mirror build: two letters of airline, four digits of flight, then five
		// characters of date after the slash.
		String airline = message.parseAlphaCharacters(2);
		String flight = message.parseNumericCharacters(4);
		message.skipCharacters("/");
		// The date is returned in the host's five-character form and is not converted back.
		String date = message.parseAlphaNumericCharacters(5);
		Map<String, String> airlines = XMM_Decode.getDecodeMap("AIRLINES");
		// A missing decode map and a missing code both leave name null, so the element text falls
		// back to the code.
		String name = airlines == null ? null : airlines.get(airline);
		return "<FlightStatusReply><Airline Code=\"" + airline + "\">" + (name == null ? airline : name) + "</Airline><Flight>" + flight
				+ "</Flight><Date>" + date + "</Date></FlightStatusReply>";
	}
}
