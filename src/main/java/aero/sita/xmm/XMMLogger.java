package aero.sita.xmm;

import aero.sita.xmm.exceptions.XMMMappingException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

/**
 * Wrapper for {@code org.apache.logging.log4j.Logger} interface.
 */
public class XMMLogger {

	/**
	 * Shared logger named after the package, created on the first getLogger() call.
	 */
	private static XMMLogger xmmLogger;

	private static final String XMM_LOGGER_INSTANCE = "aero.sita.xmm";

	private static final String TRACE_FILE_PATH = "log4j/log4j2.trace.xml";
	private static final String DEBUG_FILE_PATH = "log4j/log4j2.debug.xml";
	private static final String PROD_FILE_PATH = "log4j/log4j2.prod.xml";

	/**
	 * Frame 0 is setMethodEntryExitText and frame 1 is logMethodEntryMessage or
	 * logMethodExitMessage, so frame 2 is their caller. Adding a wrapper layer would shift this
	 * index.
	 */
	private static final int CALLING_METHOD_INDEX = 2;

	// Text for Entering and Exiting Methods
	private static final String METHOD_ENTRY_TEXT = "Entering Method ";
	private static final String METHOD_EXIT_TEXT = "Exiting Method ";

	private static final String LINE_NUMBER_TEXT = " - Line number ";

	/**
	 * Keyed by Class.toString(), for example "class a.b.C", so each class gets one wrapper that is
	 * reused on later calls.
	 */
	private static final Map<String, XMMLogger> loggers = new ConcurrentHashMap<String, XMMLogger>();

	private final Logger logger;

	static {
		/*
		 * Checks whether a configuration file property is set or a configuration file
		 * was loaded from the classpath. If not, xmm predefined log4j2 configuration
		 * files are loaded.
		 */
		LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
		// Runs once, when this class is first loaded. It may reconfigure the shared context before
		// any wrapper logger is created.
		Configuration currentConfiguration = loggerContext.getConfiguration();

		// Logged at the always level so the active configuration name appears whatever level is
		// configured.
		LogManager.getLogger().always().log("CurrentConfiguration is {}", currentConfiguration.getName());
		/*
		 * A DefaultConfiguration means no configuration file was found, so xmm
		 * predefined log4j2 files are loaded.
		 */
		if (currentConfiguration instanceof DefaultConfiguration) {
			// Trace takes precedence over debug. Any property value other than "true", ignoring
			// case, counts as false.
			boolean trace = Boolean.parseBoolean(System.getProperty("trace", "false"));
			boolean debug = Boolean.parseBoolean(System.getProperty("debug", "false"));
			URI uri = null;
			// An explicit log4j.properties system property overrides both the trace and the debug
			// flags.
			String configFile = System.getProperty("log4j.properties");
			LogManager.getLogger().debug("log4j.properties is set to {}",configFile);
			/*
			 * If a log4j configuration file is set it is taken into account, if not,
			 * predefined log4j2 files from XMM are loaded.
			 */
			if (configFile == null) {
				String log4jConfigFile;
				if (trace) {
					log4jConfigFile = TRACE_FILE_PATH;
				} else if (debug) {
					log4jConfigFile = DEBUG_FILE_PATH;
				} else {
					log4jConfigFile = PROD_FILE_PATH;
				}
				try {
					LogManager.getLogger().debug("Getting the system resource");
					// Looked up through the system class loader. If the file is not found, uri
					// stays null and the default configuration is kept.
					URL url = ClassLoader.getSystemResource(log4jConfigFile);
					LogManager.getLogger().debug("System resource: {}", url);
					if (url != null) {
						uri = url.toURI();
						LogManager.getLogger().debug("URI: {}",uri.toASCIIString());
					}
				}
				catch(URISyntaxException e) {
					LogManager.getLogger().atError().withThrowable(e).log("Could not load log4j2 configuration from XMM jar file");
				}
				catch(Exception e) {
					LogManager.getLogger().atError().withThrowable(e).log("Error loading Logger");
				}
			} else {
				try {
					// A value with illegal URI syntax, such as a path containing spaces, makes
					// URI.create throw. The value is then treated as a plain file path.
					uri = URI.create(configFile);
				} catch (IllegalArgumentException e) {
					File file = new File(configFile);
					uri = file.toURI();
				}
			}
			if (uri != null) {
				// Setting the location makes log4j2 reload its configuration from that URI.
				loggerContext.setConfigLocation(uri);
			}
		}
		else {
			// A configuration file was already found, so it is left untouched.
			LogManager.getLogger().always().log("Using classpath configuration file {} from {}", currentConfiguration.getName(),
					currentConfiguration.getConfigurationSource().getLocation());
		}
	}

	private XMMLogger(Class<?> className) {
		logger = LogManager.getLogger(className);
	}

	private XMMLogger(String className) {
		logger = LogManager.getLogger(className);
	}

	/**
	 * Returns the cached logger for the given class, creating it if needed.
	 *
	 * @param className parameter to be used for subclassing. Can be null.
	 */
	public static XMMLogger getLogger(final Class<?> className) {
		if (className == null) {
			// A null class falls back to the shared package-named logger.
			return getLogger();
		}
		if (loggers.containsKey(className.toString())) {
			return loggers.get(className.toString());
		} else {
			XMMLogger logger = new XMMLogger(className);
			loggers.put(className.toString(), logger);
			return logger;
		}
	}

	public static XMMLogger getLogger() {
		if (xmmLogger == null) {
			xmmLogger = new XMMLogger(XMM_LOGGER_INSTANCE);
		}
		return xmmLogger;
	}

	public final Logger getCoreLogger() {
		return logger;
	}

	/**
	 * Logs error message with {@code FATAL} level.
	 *
	 * @param fatalMessage {@code FATAL} String to be logged
	 */
	public final void fatal(String fatalMessage, Object... args) {
		logger.fatal(fatalMessage, args);
	}

	/**
	 * Logs error message on {@code FATAL} level from a {@code Throwable} object
	 *
	 * @param fatalMessage {@code FATAL} String to be logged
	 * @param exception    {@code Throwable} object to be logged along with line
	 *                     number
	 */
	final public void fatal(String fatalMessage, Throwable exception) {
		// Java picks this overload over the varargs one whenever the second argument's static type
		// is Throwable. The stack trace is then attached, not used as a format argument.
		logger.atFatal().withThrowable(exception).log(fatalMessage);
	}

	/**
	 * Logs error message on {@code FATAL} level
	 *
	 * @param fatalMessage {@code FATAL} String to be logged
	 */
	final public void fatal(String fatalMessage) {
		logger.fatal(fatalMessage);
	}

	/**
	 * Logs a {@code Throwable} object to a log file on {@code ERROR} level
	 *
	 * @param errorMessage {@code ERROR} String to be logged
	 * @param exception    {@code Throwable} object to be logged along with line
	 *                     number
	 */
	public final void error(String errorMessage, Throwable exception) {
		logger.atError().withThrowable(exception).log(errorMessage);
	}

	/**
	 * Logs error message on {@code ERROR} level
	 *
	 * @param errorMessage {@code ERROR} String to be logged
	 */
	public final void error(String errorMessage) {
		logger.error(errorMessage);
	}

	/**
	 * Logs error message on {@code ERROR} level
	 *
	 * @param errorMessage {@code ERROR} String to be logged
	 */
	public final void error(String errorMessage, Object... args) {
		logger.error(errorMessage, args);
	}

	/**
	 * Logs a {@code Throwable} object to a log file on {@code WARN} level
	 *
	 * @param warningMessage {@code WARN} String to be logged
	 * @param exception      {@code Throwable} object to be logged along with line
	 *                       number
	 */
	final public void warn(String warningMessage, Throwable exception) {
		logger.atWarn().withThrowable(exception).log(warningMessage);
	}

	/**
	 * Logs warning message on {@code WARN} level
	 *
	 * @param warningMessage {@code WARN} String to be logged
	 */
	final public void warn(String warningMessage) {
		logger.warn(warningMessage);
	}

	/**
	 * Logs warning message on {@code WARN} level
	 *
	 * @param warnMessage {@code WARN} String to be logged
	 */
	final public void warn(String warnMessage, Object... args) {
		logger.warn(warnMessage, args);
	}

	/**
	 * Logs a {@code Throwable} object to a log file on {@code DEBUG} level
	 *
	 * @param debugMessage {@code DEBUG} String to be logged
	 * @param exception    {@code Throwable} object to be logged along with line
	 *                     number
	 */
	public final void debug(String debugMessage, Throwable exception) {
		logger.atDebug().withThrowable(exception).log(debugMessage);
	}

	/**
	 * Logs debug message on {@code DEBUG} level
	 *
	 * @param debugMessage {@code DEBUG} String to be logged
	 */
	public final void debug(String debugMessage) {
		logger.debug(debugMessage);
	}

	/**
	 * Logs debug message on {@code DEBUG} level
	 *
	 * @param debugMessage {@code DEBUG} String to be logged
	 */
	public final void debug(String debugMessage, Object... args) {
		logger.debug(debugMessage, args);
	}

	/**
	 * Logs a message regardless of the configured log level
	 *
	 * @param forceMessage String to be logged
	 */
	public final void force(String forceMessage) {
		logger.always().log(forceMessage);
	}

	/**
	 * Logs info message on {@code INFO} level
	 *
	 * @param infoMessage {@code INFO} String to be logged
	 */
	public final void info(String infoMessage) {
		logger.info(infoMessage);
	}

	/**
	 * Logs info message on {@code INFO} level
	 *
	 * @param infoMessage {@code INFO} String to be logged
	 */
	public final void info(String infoMessage, Object... args) {
		logger.info(infoMessage, args);
	}

	/**
	 * Logs trace message on {@code TRACE} level
	 *
	 * @param traceMessage {@code TRACE} String to be logged
	 */
	public final void trace(String traceMessage) {
		logger.trace(traceMessage);
	}

	/**
	 * Logs trace message with arguments on {@code TRACE} level
	 *
	 * @param traceMessage {@code TRACE} String to be logged
	 */
	public final void trace(String traceMessage, Object... args) {
		logger.trace(traceMessage, args);
	}

	/**
	 * Logs a {@code Throwable} object to a log file on {@code ERROR} level
	 *
	 * @param throwable {@code Throwable} object to be logged along with line number
	 * @return {@code LogBuilder} the log builder to add message to
	 */
	public final LogBuilder withThrowable(Throwable throwable) {
		// Nothing is logged until the caller calls log() on the returned builder.
		return logger.atError().withThrowable(throwable);
	}

	/**
	 * Logs a {@code Throwable} object on the given level
	 *
	 * @param logLevel level to log on
	 * @param throwable {@code Throwable} object to be logged
	 * @return {@code LogBuilder} the log builder to add message to
	 */
	public final LogBuilder withThrowable(Level logLevel, Throwable throwable) {
		// Nothing is logged until the caller calls log() on the returned builder.
		return logger.atLevel(logLevel).withThrowable(throwable);
	}

	/**
	 * Logs method name and line number from {@code DEBUG} entry method to log
	 * file on {@code Debug} level
	 *
	 * @deprecated use one of the trace methods
	 */
	@Deprecated
	public void logMethodEntryMessage() {
		if (logger.isDebugEnabled()) {
			logger.debug(setMethodEntryExitText(METHOD_ENTRY_TEXT, LINE_NUMBER_TEXT));
		}
	}

	/**
	 * Logs method name and line number from {@code DEBUG} exit method to log
	 * file on {@code DEBUG} level
	 *
	 * @deprecated use one of the trace methods
	 */
	@Deprecated
	public void logMethodExitMessage() {
		if (logger.isDebugEnabled()) {
			logger.debug("{}\r", setMethodEntryExitText(METHOD_EXIT_TEXT, LINE_NUMBER_TEXT));
		}
	}

	/**
	 * Logs list of parameters on {@code DEBUG} level in log file
	 *
	 * @param parameters {@code DEBUG} String to be logged
	 * @deprecated use one of the trace methods
	 */
	@Deprecated
	public void logMethodParameters(Object... parameters) {
		if (logger.isDebugEnabled()) {
			logger.debug("Value of parameters:");
			int i = 0;
			// Parameters are numbered from 1 in the output.
			for (Object p : parameters) {
				i++;
				logger.debug("\tParameter {}: {}", i, p);
			}
		}
	}

	/**
	 * Method is logging a stack trace of an exception caused during parsing a
	 * message. Only the top six lines of the stack trace are displayed.
	 * Method logs text in the beginning and end to mark the stack trace lines.
	 *
	 * @param exception - {@code XMMMappingException} to be logged
	 */
	public final void logParseFailureStackTrace(XMMMappingException exception) {
		error(exception.getMessage());

		StackTraceElement[] stackArray = exception.getStackTrace();
		error("Stack Trace for parse failure - start");

		for (int i = 0; i < stackArray.length; i++) {

			error(stackArray[i].toString());
			/*
			 * Only the top of the stack is logged to keep the output short.
			 */
			if (i == 5) {
				break;
			}
		}
		error("Stack Trace for parse failure - end");
	}

	/**
	 * Sets the text for the Debug entry/exit methods messages
	 *
	 * @return values
	 * @deprecated use one of the trace methods
	 */
	@Deprecated
	private String setMethodEntryExitText(String entryExitText, String lineNumberText) {
		StackTraceElement[] stackArray = new Throwable().getStackTrace();
		// Throws ArrayIndexOutOfBoundsException if the stack has fewer than three frames.
		StackTraceElement callingMethod = stackArray[CALLING_METHOD_INDEX];
		StringBuilder text = new StringBuilder();
		text.append(entryExitText);
		text.append(callingMethod.getMethodName());
		text.append(lineNumberText);
		text.append(callingMethod.getLineNumber());
		return text.toString();
	}

	public final boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public final boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public final boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}
}
