// Stand-in for the native host program: it embeds the JVM's side of what the host does, reads
// requests from standard input and answers the natives of BaseXMMTransaction through host.c.
// Its resource is a loopback that replies with the message it was sent.

import aero.sita.xmm.SIP_XMM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host DIR/ RESOURCE: lists DIR, then answers one request a line, fields split by tabs:
 * build TRANSACTION SESSION XML PARAMETERSIN, parse TRANSACTION SESSION XML TEXT PARAMETERSIN,
 * combined TRANSACTION SESSION XML PARAMETERSIN, end SESSION, reload.
 */
public class Host {

	private static SIP_XMM xmm;
	private static String resource;
	/** Messages handed to the resource by Send, by correlation id, until Receive takes them. */
	private static final Map<String, String> sent = new ConcurrentHashMap<>();
	private static final AtomicInteger correlationIds = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		System.loadLibrary("xmmhost");
		PrintStream replies = System.out;
		OutputRedirect.start();
		String dir = args[0];
		resource = args[1];
		xmm = new SIP_XMM();
		replies.println(xmm.enumerate(dir));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			replies.println(answer(dir, line.split("\t", -1)));
		}
	}

	private static String answer(String dir, String[] f) {
		try {
			switch (f[0]) {
			case "build":
				return text(xmm.build(f[1], resource, f[2], bytes(f[3]), bytes(f[4]), 0));
			case "parse":
				return text(xmm.parse(f[1], resource, f[2], bytes(f[3]), bytes(f[4]), bytes(f[5]), new StringBuffer(), 0));
			case "combined":
				return text(xmm.combined(f[1], resource, f[2], bytes(f[3]), bytes(f[4]), 0));
			case "end":
				return "session " + f[1] + (xmm.removeTransactionObject(f[1]) ? " ended" : " held nothing");
			case "reload":
				return xmm.reloadNeeded(dir) ? xmm.enumerate(dir) : "nothing changed";
			default:
				return "ERROR unknown request: " + f[0];
			}
		} catch (Exception e) {
			return "ERROR " + e.getClass().getName() + ": " + e.getMessage();
		}
	}

	private static byte[] bytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	// The natives of BaseXMMTransaction land here, on the session of the call in progress.

	static void log(String category, String message) {
		System.err.println(category + ": " + message);
	}

	static String config(String parameters) {
		StringJoiner values = new StringJoiner(";");
		for (String name : parameters.split(";")) {
			if (!name.isEmpty()) {
				String value = System.getenv(name);
				values.add(name + "=" + (value == null ? "" : value));
			}
		}
		return values.toString();
	}

	static int build(String session, String transaction, String request, Object message, String parametersIn, Object parametersOut) {
		try {
			((StringBuffer) message).append(text(xmm.build(transaction, resource, session, bytes(request), bytes(parametersIn), 0)));
			return 0;
		} catch (Exception e) {
			log("Build", transaction + " failed: " + e);
			return 1;
		}
	}

	static int parse(String session, String transaction, String message, Object workarea, String parametersIn, Object parametersOut) {
		try {
			((StringBuffer) workarea).append(text(xmm.parse(transaction, resource, session, null, bytes(message), bytes(parametersIn),
					(StringBuffer) parametersOut, 0)));
			return 0;
		} catch (Exception e) {
			log("Parse", transaction + " failed: " + e);
			return 2;
		}
	}

	static int execute(String session, String transaction, String request, Object reply, String parametersIn, Object parametersOut) {
		StringBuffer message = new StringBuffer();
		int rc = build(session, transaction, request, message, parametersIn, parametersOut);
		// the loopback resource replies with the message it was sent
		return rc != 0 ? rc : parse(session, transaction, message.toString(), reply, parametersIn, parametersOut);
	}

	static int send(String session, String transaction, String request, String parametersIn, Object parametersOut) {
		StringBuffer message = new StringBuffer();
		int rc = build(session, transaction, request, message, parametersIn, parametersOut);
		if (rc == 0) {
			String correlationId = String.valueOf(correlationIds.incrementAndGet());
			sent.put(correlationId, message.toString());
			((StringBuffer) parametersOut).append(correlationId);
		}
		return rc;
	}

	static int receive(String session, String transaction, String correlationId, int waitTime, Object reply, String parametersIn,
			Object parametersOut) {
		String message = sent.remove(correlationId);
		if (message == null) {
			log("Receive", "no reply for correlation id " + correlationId);
			return 3;
		}
		return parse(session, transaction, message, reply, parametersIn, parametersOut);
	}
}
