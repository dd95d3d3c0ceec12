package aero.sita.xmm;

import aero.sita.xmm.annotations.DependentTransactions;
import aero.sita.xmm.annotations.Transaction;
import aero.sita.xmm.exceptions.XMMRuntimeException;
import aero.sita.xmm.util.Utilities;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * XMM transaction base class. <br>
 *
 */
public abstract class BaseXMMTransaction {
	protected XMMLogger logger;

	/**
	 * 10 * 60 * 1000 = 600000 ms, that is ten minutes.
	 */
	public static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

	protected int timeout = DEFAULT_TIMEOUT;

	protected Calendar transactionTimeout;

	/**
	 * Read once when the class loads; true only if the system property throwOnNoDependencies is
	 * "true", ignoring case.
	 */
	protected static final boolean THROW_EXCEPTION_ON_NO_DEPENDENCIES = Boolean.getBoolean("throwOnNoDependencies");

	/**
	 * Stays null until the first checkTransaction call fills it through setAnnotations.
	 */
	protected Set<String> annotations;

	protected boolean hasDependantTransactions = false;

	protected boolean isAnnotationPresent = false;

	private File originalFile;

	/**
	 * Construct a transaction
	 */
	protected BaseXMMTransaction() {
		logger = XMMLogger.getLogger(getClass());
	}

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
	public native int Execute(String session, String transactionID, String requestData, Object replyData,
			String parametersIn, Object parametersOut);

	/**
	 * Send the request portion of a Request/Reply transaction
	 *
	 * @param session       The unique session identifier, in hexadecimal. Contexts
	 *                      are shared for all calls related to a given session
	 *                      identifier. This parameter should be an empty string if
	 *                      you are not using sessions in your application.
	 * @param transactionID The transaction name or identifier, used to inform the
	 *                      Remote Data Dictionary which transaction to use.
	 * @param requestData   Request message data to be parsed
	 * @param parametersIn  Input parameters, in the form of NAME=VALUE;NAME=VALUE;...
	 * @param parametersOut This contains the correlation ID to be used to retrieve
	 *                      the reply
	 * @return 0 in case of success; otherwise, an error code as defined in the
	 *         basic API
	 */
	public native int Send(String session, String transactionID, String requestData, String parametersIn,
			Object parametersOut);

	/**
	 * Receive the reply portion of a Request/Reply transaction
	 *
	 * @param session       The unique session identifier, in hexadecimal. Contexts
	 *                      are shared for all calls related to a given session
	 *                      identifier. This parameter should be an empty string if
	 *                      you are not using sessions in your application.
	 * @param transactionID The transaction name or identifier, used to inform the
	 *                      Remote Data Dictionary which transaction to use.
	 * @param requestData   The correlation identifier returned by the Send
	 *                      function
	 * @param waitTime      The time to wait on the reply
	 * @param replyData     Reply buffer
	 * @param parametersIn  Input parameters, in the form of NAME=VALUE;NAME=VALUE;...
	 * @param parametersOut Output parameters
	 * @return 0 in case of success; otherwise, an error code as defined in the
	 *         basic API
	 */
	public native int Receive(String session, String transactionID, String requestData, int waitTime, Object replyData,
			String parametersIn, Object parametersOut);

	/**
	 * Build a serialized buffer or array of buffers from an input object
	 *
	 * @param session       Session ID
	 * @param transactionId Transaction ID
	 * @param requestWorkarea Input structure to be serialized
	 * @param serializedMessage        Output serialized buffer or array of buffers
	 * @param parametersIn  Input parameters
	 * @param parametersOut Output parameters
	 * @return 0 in case of success; otherwise, an error code as defined in the
	 *         basic API
	 */
	public static native int Build(String session, String transactionId, String requestWorkarea, Object serializedMessage,
			String parametersIn, Object parametersOut);

	/**
	 * Parse a serialized buffer or array of buffers into an output object
	 *
	 * @param session       Session ID
	 * @param transactionId Transaction ID
	 * @param serializedMessage        Input serialized buffer
	 * @param requestWorkarea Output structure containing the parsed fields
	 * @param parametersIn  Input parameters
	 * @param parametersOut Output parameters
	 * @return 0 in case of success; otherwise, an error code as defined in the
	 *         basic API
	 */
	public static native int Parse(String session, String transactionId, String serializedMessage,
			Object requestWorkarea, String parametersIn, Object parametersOut);

	/**
	 * Send an entry to the XMM logging facility with the designed category
	 *
	 * @param category Log category
	 * @param message  Message to be stored in the log files
	 */
	public static native void SIPLog(String category, String message);

	/**
	 * Get configuration data from the native side
	 *
	 * @param parameters string=value;string=value...
	 * @return Description of requested fields
	 */
	public static native String SIPGetConfig(String parameters);

	/**
	 * Get interface definition of this transaction.
	 *
	 * @return interfaceDefinitionName
	 */

	public abstract String getInterfaceDefinition();

	/**
	 * Set timeout for transaction processing.
	 *
	 * @param timeoutMs timeout value in ms
	 */
	public void setTransactionTimeout(int timeoutMs) {
		logger.getCoreLogger().traceEntry("timeout: {}", timeoutMs);
		// Only affects the next startTransaction; a deadline already computed is not moved.
		this.timeout = timeoutMs;
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Method shall be called when transaction starts processing; the timeout is
	 * counted from this moment.
	 */
	public void startTransaction() {
		logger.getCoreLogger().traceEntry();
		// The deadline is now plus timeout, so the default gives now plus ten minutes. Calling
		// this again restarts the clock.
		transactionTimeout = Calendar.getInstance();
		transactionTimeout.add(Calendar.MILLISECOND, timeout);
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Method shall be called when transaction ends processing.
	 */
	public void endTransaction() {
		logger.getCoreLogger().traceEntry();
		// With the deadline cleared, hasTransactionExpired reports false until the next
		// startTransaction.
		transactionTimeout = null;
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Checks if transaction has expired
	 *
	 * @return {@code true} if transaction has expired, {@code false} otherwise
	 * 					or if transaction has not started
	 */
	public boolean hasTransactionExpired() {
		logger.getCoreLogger().traceEntry();
		// A transaction that was never started, or has ended, never counts as expired.
		if (transactionTimeout == null) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		// Expired only strictly after the deadline; at the exact deadline instant this is still
		// false.
		return logger.getCoreLogger().traceExit(transactionTimeout.before(now));
	}

	/**
	 * Collects the names listed in DependentTransactions on the runtime class.
	 * hasDependantTransactions becomes true only if that list has at least one entry.
	 */
	protected void setAnnotations() {
		logger.getCoreLogger().traceEntry();
		annotations = new HashSet<String>();
		Class<?> c = getClass();

		DependentTransactions dt = c.getAnnotation(DependentTransactions.class);
		// A Transaction annotation on the class makes unlisted names an error even when no
		// dependencies are declared.
		isAnnotationPresent = c.isAnnotationPresent(Transaction.class);

		if (dt != null && dt.value() != null) {
			for (Transaction t : dt.value()) {
				annotations.add(t.name());
				hasDependantTransactions = true;
			}
		}
		logger.getCoreLogger().traceExit();
	}

	public void checkTransaction(String transactionName) {
		logger.getCoreLogger().traceEntry("transactionName: {}", transactionName);
		// A null name and "_EXCEPTION" in any letter case always pass, without consulting the
		// annotations.
		if (transactionName == null || "_EXCEPTION".equalsIgnoreCase(transactionName)) {
			logger.getCoreLogger().traceExit();
			return;
		}
		// The annotation scan runs once, on the first check that reaches this point.
		if (annotations == null) {
			setAnnotations();
		}
		if (!annotations.contains(transactionName)) {
			String msg = "'" + transactionName + "' is not in the DependentTransaction annotation";
			// An unlisted name throws if the class declares dependencies, carries Transaction, or
			// the system property is set. A class with none of these only gets a warning.
			if (hasDependantTransactions || THROW_EXCEPTION_ON_NO_DEPENDENCIES || isAnnotationPresent) {
				throw new XMMRuntimeException(msg);
			} else {
				logger.warn(msg);
			}
		}
		logger.getCoreLogger().traceExit();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BaseXMMTransaction)) {
			return false;
		}
		BaseXMMTransaction o = (BaseXMMTransaction) obj;
		// Equality depends only on the interface definition, which must not be null on either
		// side. hashCode and toString use the same value, so it must stay stable while the object
		// is in a hash set or map.
		return o.getInterfaceDefinition().equals(getInterfaceDefinition());
	}

	/**
	 * Stores the original file containing the interface definition.
	 * 
	 * @param originalFile file containing the interface definition
	 */
	public void setOriginalFile(File originalFile) {
		logger.getCoreLogger().traceEntry("originalFile: {}", Utilities.getName(originalFile));
		this.originalFile = originalFile;
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Getter for original {@code File} containing the interface definition
	 * 
	 * @return {@code File} containing the interface definition
	 */
	public File getOriginalFile() {
		logger.getCoreLogger().traceEntry();
		return logger.getCoreLogger().traceExit(originalFile);
	}

	@Override
	public int hashCode() {
		return getInterfaceDefinition().hashCode();
	}

	@Override
	public String toString() {
		return getInterfaceDefinition();
	}

}
