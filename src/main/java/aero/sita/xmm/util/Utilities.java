package aero.sita.xmm.util;

import aero.sita.xmm.SIP_XMM;
import aero.sita.xmm.XMMLogger;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Small helpers shared by the XMM classes.
 */
public final class Utilities {

	private static final XMMLogger logger = XMMLogger.getLogger(Utilities.class);

	/**
	 * Returned wherever no data was found, so callers test the length instead of null.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Static helpers only; never instantiated.
	 */
	private Utilities() {
	}

	/**
	 * Sleeps for the given time. An interrupt ends the sleep early and is kept on the thread.
	 *
	 * @param millis time to sleep in ms
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so code further up still sees
			// the interrupt and can stop.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The bytes as UTF-8 text, for log lines.
	 *
	 * @param bytes the bytes, may be null
	 * @return the text, or null for null
	 */
	public static String getString(byte[] bytes) {
		// Uses UTF-8 explicitly so log text does not depend on the platform charset.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * @param file the file, may be null
	 * @return the file's path for log lines, or null for null
	 */
	public static String getName(File file) {
		return file == null ? null : file.getPath();
	}

	/**
	 * @param jarFile the jar, may be null
	 * @return the jar's path for log lines, or null for null
	 */
	public static String getName(JarFile jarFile) {
		return jarFile == null ? null : jarFile.getName();
	}

	/**
	 * Creates a non-validating document builder.
	 *
	 * @param namespaceAware whether the builder is namespace aware
	 * @return a new document builder
	 * @throws ParserConfigurationException if no builder can be created
	 */
	public static DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
		// Non-validating, so no schema is needed.
		return getDocumentBuilder(namespaceAware, false, null);
	}

	/**
	 * Creates a document builder. A validating builder checks each document against the given
	 * XML Schema; the caller sets an error handler to hear of the errors.
	 *
	 * @param namespaceAware whether the builder is namespace aware
	 * @param validating whether the builder validates
	 * @param schema the XML Schema to validate against, used only when validating
	 * @return a new document builder
	 * @throws ParserConfigurationException if no builder can be created
	 */
	public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, InputStream schema)
			throws ParserConfigurationException {
		logger.getCoreLogger().traceEntry("getDocumentBuilder: namespaceAware: {}, validating: {}", namespaceAware, validating);
		// A new factory and builder on every call. DocumentBuilder is not thread-safe, so each
		// caller gets its own.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// setValidating alone would check against a DTD. The schema language attribute below
		// switches checking to XML Schema.
		factory.setValidating(validating);
		if (validating) {
			// These attributes are set only when validating. The schema stream is ignored
			// otherwise and may be null.
			factory.setAttribute(SIP_XMM.SCHEMA_LANGUAGE, SIP_XMM.XML_SCHEMA);
			factory.setAttribute(SIP_XMM.SCHEMA_SOURCE, schema);
		}
		return logger.getCoreLogger().traceExit(factory.newDocumentBuilder());
	}
}
