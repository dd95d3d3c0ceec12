/*
 * Acts as the entry point for mapping transactions identified by name, host and session, and hands
 * request bytes to handlers that the loader resolves. Each of build, parse and combined runs the
 * same steps: check the arguments, wait out any reload, count itself as active, decode the bytes
 * as UTF-8, parse the request XML, pick a version, take a semaphore permit when one is configured,
 * then run a cached or newly resolved handler between its start and end calls. enumerate raises a
 * reloading flag and polls until the active count drops to zero before the loader rescans a
 * directory. Session variables and per-session semaphore counts are static, while the handler
 * cache is per instance and keyed by session and then transaction name. removeTransactionObject
 * clears all three for one session.
 */
package aero.sita.xmm;

import aero.sita.xmm.exceptions.InvalidXMMHostException;
import aero.sita.xmm.exceptions.InvalidXMMTransactionException;
import aero.sita.xmm.exceptions.XMMException;
import aero.sita.xmm.exceptions.XMMMappingException;
import aero.sita.xmm.util.SIPMap;
import aero.sita.xmm.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class SIP_XMM
{

	/**
	 * Reads its settings from system properties, and any value that is not an integer falls back
	 * to a default; for example -DdebugCheckAfter=abc gives 0, which turns off the periodic debug
	 * dump in startTransaction.
	 */
	public SIP_XMM()
	{
		logger.debug( "Creating SIP_XMM class");
		reloading = new AtomicBoolean( false);
		activeTransactions = new AtomicInteger( 0);
		transactionObjects = new SIPMap<>( new ConcurrentHashMap<>());
		// Creates a semaphore only when concurrentThreads is positive, and every semaphore step in
		// the entry points checks it for null.
		setSemaphore();
		String checkAfterStr = System.getProperty( "debugCheckAfter", "0");
		try
		{
			checkAfter = Integer.parseInt( checkAfterStr);
		}
		catch ( NumberFormatException e)
		{
			checkAfter = 0;
		}
		// The default is the handlers' own DEFAULT_TIMEOUT, and it also applies when the property
		// is not an integer. This value is set on every handler before it starts.
		final String timeoutString = System.getProperty( "transactionTimeout", String.valueOf( BaseXMMTransaction.DEFAULT_TIMEOUT));
		try
		{
			timeout = Integer.parseInt( timeoutString);
		}
		catch( NumberFormatException e)
		{
			timeout = BaseXMMTransaction.DEFAULT_TIMEOUT;
		}
		// Each incoming byte array is decoded with this charset and each returned string is
		// encoded with it.
		sipCharset = StandardCharsets.UTF_8;
		// When true, getVersionFromInput can return null instead of DEFAULT_VERSION, and that null
		// is passed on to the loader and logged as "latest".
		this.defaultLatest = Boolean.parseBoolean( System.getProperty( "defaultLatest", "false"));
	}
	
	/**
	 * A fair semaphore hands permits to waiting threads in arrival order. A zero, negative or
	 * unparsable count leaves the field null, which turns off all semaphore bookkeeping.
	 */
	private void setSemaphore()
	{
		logger.getCoreLogger().traceEntry( "setSemaphore");
		final String concurrentThreadsString = System.getProperty( "concurrentThreads", "0");
		int concurrentThreads;
		try
		{
			concurrentThreads = Integer.parseInt( concurrentThreadsString);
		}
		catch( NumberFormatException e)
		{
			concurrentThreads = 0;
		}
		if( concurrentThreads > 0)
		{
			semaphore = new Semaphore( concurrentThreads, true);
		}
		logger.getCoreLogger().traceExit();
	}
		
	public String enumerate( final String xmmDir)
	{
		logger.getCoreLogger().traceEntry( "enumerate: xmmDir: {}", xmmDir);
		try
		{
			// The flag is set before polling so that new sessionful, non-reentrant calls stop in
			// waitUntilReloadIsCompleted while the count drains.
			reloading.set( true);
			// Polls every 100 ms. Calls with an empty session and reentrant calls are not held
			// back by the flag, so they can keep the count above zero and lengthen this wait.
			while( activeTransactions.get() != 0)
			{
				Utilities.sleep( 100);
			}
			return logger.getCoreLogger().traceExit( xmmLoader.enumerate( xmmDir));
		}
		finally
		{
			// Cleared in finally so a loader failure does not leave every later sessionful call
			// spinning.
			reloading.set( false);
		}
	}

	public boolean reloadNeeded( final String xmmDirectory)
	{
		logger.getCoreLogger().traceEntry( "reloadNeeded: xmmDirectory: {}", xmmDirectory);
 		return logger.getCoreLogger().traceExit( xmmLoader.reloadNeeded( xmmDirectory));
	}

	/**
	 * Returns the handler's output as UTF-8 bytes, or null when the handler returns null. When the
	 * loader reports more than one transaction for this host and name, the handler's interface
	 * definition is prepended to the output. Client mapping errors are rethrown with an XML body
	 * in place of their message.
	 */
	public byte[] build( final String transactionName, final String host, final String session, final byte[] xmlRequestArray, final byte[] parametersInArray, final long debug) throws InvalidXMMHostException, InvalidXMMTransactionException, XMMMappingException
	{
		logger.getCoreLogger().traceEntry( "build: transactionName: {}, host: {}, session: {}, xmlRequestArray: {}, parametersInArray: {}, debug: {}",
										   transactionName, host, session, Utilities.getString( xmlRequestArray), Utilities.getString( parametersInArray),  debug);
		/* Check parameters */
		verifyParameters( transactionName, host, session);
		
		// Stays null when no semaphore bookkeeping took place, and releaseSemaphore then skips the
		// count and the permit.
		Boolean holdingSemaphore = null;
		// Computed before the reload wait, so a session that already has a call in progress is not
		// stopped by the reloading flag.
		final boolean isReentry = sessionIsReentry( session);
		waitUntilReloadIsCompleted( session,  isReentry);

		try
		{
			// Runs inside the try so the outer finally's endTransaction balances the increment
			// that enumerate waits on.
			startTransaction();
			
			final String xmlRequest = getStringFromArray( xmlRequestArray);
			final String parametersIn = getStringFromArray( parametersInArray);
			
			final Document xmlDocument = getDocument( xmlRequest);			
			final XMMVersion version = getVersionFromInput( xmlDocument, parametersIn);
			
			if( debug != 0L)
			{
				printTransactionDetails( session, host, transactionName, "build", version);
			}
			
			// The permit is taken only after parsing and version lookup, so malformed input fails
			// without queuing for a permit.
			if( semaphore != null)
			{
				holdingSemaphore = getSemaphore( session, transactionName, isReentry);
			}
			
			final XMMTransaction handler = findHandler( session, host, transactionName, version);
			// Set on each call because a handler taken from the session cache is reused across
			// calls.
			handler.setTransactionTimeout( timeout);
			handler.startTransaction();
			
			try
			{
				String res = handler.build( session, xmlDocument, xmlRequest, parametersIn, debug);
				// Example: when the loader reports a count of 2 for this host and name, the output
				// becomes the interface definition followed by the handler's result.
				if( res != null && xmmLoader.getTransactionCount( host, transactionName) > 1)
				{
					res = handler.getInterfaceDefinition() + res;
				}
				return logger.getCoreLogger().traceExit( res != null ? res.getBytes( sipCharset) : null);
			}
			catch ( XMMMappingException e)
			{
				// A client exception is replaced by one whose message is the XML from
				// getReturnXMLString, with the error code kept. Other exception types propagate
				// unchanged.
				if ( e.getExceptionType() == XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION)
				{
					throw new XMMMappingException( XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, 
												   getReturnXMLString( e), e.getErrorCode());
				}
				throw e;
			}
			finally
			{
				// Runs before the outer finally, so the handler is closed before the active count
				// drops and the permit is returned.
				handler.endTransaction();
			}
		}
		finally
		{
			endTransaction();
			releaseSemaphore( session, transactionName, semaphore, holdingSemaphore);
		}
	}
	
	/**
	 * Follows the same steps as build and also passes parametersOut to the handler. It does not
	 * prepend an interface definition. A client mapping error is returned as XML bytes rather than
	 * thrown.
	 */
	public byte[] parse( final String transactionName, final String host, final String session, final byte[] xmlRequestArray, final byte[] textToParseArray, final byte[] parametersInArray, final StringBuffer parametersOut, final long debug) throws InvalidXMMHostException, InvalidXMMTransactionException, XMMMappingException
	{
		logger.getCoreLogger().traceEntry( "parse: transactionName: {}, host: {}, session: {}, xmlRequestArray: {}, textToParseArray: {}, parametersInArray: {}, parametersOut: {}, debug: {}",
										   transactionName, host, session, Utilities.getString( xmlRequestArray), Utilities.getString( textToParseArray), Utilities.getString( parametersInArray),
										   parametersOut, debug);
		/* Check parameters */
		verifyParameters( transactionName, host, session);
		
		Boolean holdingSemaphore = null;
		final boolean isReentry = sessionIsReentry( session);
		waitUntilReloadIsCompleted( session,  isReentry);

		try
		{
			startTransaction();
			
			final String xmlRequest = getStringFromArray( xmlRequestArray);
			final String textToParse = getStringFromArray( textToParseArray);
			final String parametersIn = getStringFromArray( parametersInArray);
			
			final Document xmlDocument = getDocument( xmlRequest);			
			final XMMVersion version = getVersionFromInput( xmlDocument, parametersIn);
			
			if( debug != 0L)
			{
				printTransactionDetails( session, host, transactionName, "parse", version);
			}
			
			if( semaphore != null)
			{
				holdingSemaphore = getSemaphore( session, transactionName, isReentry);
			}
			
			final XMMTransaction handler = findHandler( session, host, transactionName, version);
			handler.setTransactionTimeout( timeout);
			handler.startTransaction();
			
			try
			{
				final String res =  handler.parse( session, xmlDocument, xmlRequest, textToParse, parametersIn, parametersOut, debug);
				
				return logger.getCoreLogger().traceExit( res != null ? res.getBytes( sipCharset) : null);
			}
			catch ( XMMMappingException e)
			{
				if ( e.getExceptionType() == XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION)
				{
					// The caller gets the error XML as an ordinary result and cannot tell it from
					// a parse result by the return type.
					return getReturnXMLString( e).getBytes( sipCharset);
				}
				throw e;
			}
			finally
			{
				handler.endTransaction();
			}
		}
		finally
		{
			endTransaction();
			releaseSemaphore( session, transactionName, semaphore, holdingSemaphore);
		}
	}
	
	/**
	 * Follows the same steps as build but needs an XMMCombinedTransaction handler. A client
	 * mapping error is returned as XML bytes built in the same shape as getReturnXMLString.
	 */
	public byte[] combined( final String transactionName, final String host, final String session, final byte[] xmlRequestArray, final byte[] parametersInArray, final long debug) throws InvalidXMMHostException, InvalidXMMTransactionException, XMMMappingException
	{
		logger.getCoreLogger().traceEntry( "combined: transactionName: {}, host: {}, session: {}, xmlRequestArray: {}, parametersInArray: {}, debug: {}",
										   transactionName, host, session, Utilities.getString( xmlRequestArray),
										   Utilities.getString( parametersInArray), debug);
		/* Check parameters */
		verifyParameters( transactionName, host, session);
		
		Boolean holdingSemaphore = null;
		final boolean isReentry = sessionIsReentry( session);
		waitUntilReloadIsCompleted( session,  isReentry);

		try
		{
			startTransaction();
			
			final String xmlRequest = getStringFromArray( xmlRequestArray);
			final String parametersIn = getStringFromArray( parametersInArray);
			
			final Document xmlDocument = getDocument( xmlRequest);			
			final XMMVersion version = getVersionFromInput( xmlDocument, parametersIn);
			
			if( debug != 0L)
			{
				printTransactionDetails( session, host, transactionName, "combined", version);
			}
			
			if( semaphore != null)
			{
				holdingSemaphore = getSemaphore( session, transactionName, isReentry);
			}
			
			// The generic result of findHandler is cast to the combined handler type at this
			// assignment.
			final XMMCombinedTransaction handler = findHandler( session, host, transactionName, version);
			handler.setTransactionTimeout( timeout);
			handler.startTransaction();			
		
			try
			{
				final String res =  handler.combined( session, xmlDocument, xmlRequest, parametersIn, debug);
				if( res != null)
				{
					return logger.getCoreLogger().traceExit( res.getBytes( sipCharset));
				}
				return logger.getCoreLogger().traceExit( (byte[]) null);
			}
			catch ( XMMMappingException e)
			{
				if ( e.getExceptionType() == XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION)
				{
	 				StringBuilder returnXML = new StringBuilder();
					returnXML.append( "<XMM_MappingException><Error Code=\"").append( e.getErrorCode()).append( "\">");
					returnXML.append( e.getMessage()).append( "</Error></XMM_MappingException>");
					return returnXML.toString().getBytes( sipCharset);
				}
				throw e;
			}
			finally
			{
				handler.endTransaction();
			}
		}
		finally
		{
			endTransaction();
			releaseSemaphore( session, transactionName, semaphore, holdingSemaphore);
		}
	}
	
	/**
	 * Raises the active count that enumerate polls. With checkAfter above zero, every
	 * checkAfter-th call dumps debug details; for example, with checkAfter 3 the third call finds
	 * 3 % 3 == 0, dumps, and resets the counter to 0.
	 */
	private void startTransaction()
	{
		activeTransactions.getAndIncrement();
		if( checkAfter > 0)
		{
			processingCount += 1;
			if( processingCount % checkAfter == 0)
			{
				printDebugDetails();
				processingCount %= checkAfter;
			}
		}
	}
	
	private void endTransaction()
	{
		activeTransactions.getAndDecrement();
	}
	
	/**
	 * Handlers are cached only for non-empty sessions. The cache key holds the session and the
	 * transaction name but not the version, so a later call on the same session reuses the first
	 * handler whatever version it asks for. On a miss, getHandler resolves the handler and stores
	 * it.
	 */
	private <T extends BaseXMMTransaction> T findHandler( final String session, final String host, final String transactionName, final XMMVersion version) throws InvalidXMMTransactionException, InvalidXMMHostException
	{
		if( session.length() > 0)
		{
			if( transactionObjects.containsKey( session))
			{
				@SuppressWarnings( "unchecked")
				T handler = (T) transactionObjects.get( session).get( transactionName);
				if( handler != null)
				{
					return handler;
				}
			}
		}
		
		return getHandler( session, host, transactionName, version);
	}
	
	/**
	 * Checks the transaction name, then the host, then the session, and throws on the first null;
	 * empty strings pass.
	 */
	private void verifyParameters( final String transactionName, final String host, final String session) throws XMMMappingException
	{
		if( transactionName == null)
		{
			logger.error( NULL_TRANSACTION_ERROR);
			throw new XMMMappingException( NULL_TRANSACTION_ERROR);
		}
		if( host == null)
		{
			logger.error( NULL_HOST_ERROR);
			throw new XMMMappingException( NULL_HOST_ERROR);
		}
		if( session == null)
		{
			logger.error( NULL_SESSION_ERROR);
			throw new XMMMappingException( NULL_SESSION_ERROR);
		}
	}
	
	/**
	 * While a semaphore exists, the session count is lowered for every call that raised it; a call
	 * that failed before getSemaphore still has a null holdingSemaphore. The permit is handed back
	 * only by the call that acquired it, which holdingSemaphore records.
	 */
	private void releaseSemaphore( final String session, final String transaction, final Semaphore semaphore, final Boolean holdingSemaphore)
	{
		if( semaphore != null  &&  holdingSemaphore != null)
		{
			// The empty session's count is changed under semaphoreLock, as in the matching branch
			// of getSemaphore.
			if( session.length() == 0)
			{
				synchronized( semaphoreLock)
				{
					semaphoreStatus.merge( session, -1, Integer::sum);
				}
			}
			else
			{
				semaphoreStatus.merge( session, -1, Integer::sum);
			}
			
			// True only when getSemaphore actually acquired a permit; reentrant calls raised only
			// the count.
			if( holdingSemaphore)
			{
				logger.debug( "Finally(): Releasing semaphore on {}", transaction);
				semaphore.release();
			}
		}
	}
	
	/**
	 * With a semaphore, a call is reentrant while its session's count is above zero, meaning
	 * another call on that session is in progress. Without a semaphore, any session that already
	 * has a cached handler map counts as reentrant, even if its earlier calls have finished.
	 */
	private boolean sessionIsReentry( final String session)
	{
		logger.getCoreLogger().traceEntry( "sessionIsReentry: session: {}", session);
		if( semaphore != null)
		{
			return logger.getCoreLogger().traceExit( semaphoreStatus.containsKey( session) && semaphoreStatus.get( session) > 0);
		}
		return logger.getCoreLogger().traceExit( transactionObjects.containsKey( session));
	}

	private void waitUntilReloadIsCompleted( final String session, final boolean isReentry)
	{
		logger.getCoreLogger().traceEntry( "waitUntilReloadIsCompleted: session: {}, isReentry: {}",  session,  isReentry);
		// Only non-reentrant calls with a non-empty session wait, polling every 100 ms.
		while( reloading.get() && !isReentry && session.length() != 0)
		{
			Utilities.sleep( 100);
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Static, so variables are shared by all instances of this class and keyed by session. A null
	 * session is ignored, and the session's map is created the first time it is needed.
	 */
	public static void setSessionVariable( final String session, final String key, final String value)
	{
		logger.getCoreLogger().traceEntry( "setSessionVariable: session: {}, key: {}, value: {}", session, key, value);
		if( session == null)
		{
			logger.getCoreLogger().traceExit();
			return;
		}
		Map<String, String> variables = sessionVariables.computeIfAbsent( session, s -> new HashMap<String, String>());
		variables.put( key, value);
		logger.getCoreLogger().traceExit();
	}
	
	/**
	 * Returns null for a null session, an unknown session or an absent key.
	 */
	public static String getSessionVariable( final String session, final String key)
	{
		logger.getCoreLogger().traceEntry( "getSessionVariable: session: {}, key: {}", session, key);
		if( session == null)
		{
			return logger.getCoreLogger().traceExit( (String) null);
		}
		Map<String, String> variables = sessionVariables.get( session);
		if( variables == null)
		{
			return logger.getCoreLogger().traceExit( (String) null);
		}
		return logger.getCoreLogger().traceExit( variables.get( key));
	}
	
	/**
	 * Drops the session's variables, semaphore count and cached handlers. It returns true only
	 * when a handler map was removed, so a session with variables but no handlers yields false.
	 */
	public boolean removeTransactionObject( final String session)
	{
		logger.getCoreLogger().traceEntry( "removeTransactionObject: session: {}", session);
		if( session == null)
		{
			logger.error( NULL_SESSION_ERROR);
			return logger.getCoreLogger().traceExit( false);
		}

		if( sessionVariables.containsKey( session))
		{
			sessionVariables.remove( session);
		}
		if( semaphoreStatus.containsKey( session))
		{
			semaphoreStatus.remove( session);
		}
		if( transactionObjects.containsKey( session))
		{
			Map<String, ? extends BaseXMMTransaction> transMap = transactionObjects.remove( session);
			if( transMap != null)
			{
				logger.debug( "Removed transaction map for session {}",  session);
				return logger.getCoreLogger().traceExit( true);
			}
		}
		logger.debug( "Could not remove map for session {}",  session);
		return logger.getCoreLogger().traceExit( false);
	}
	
	private Document getDocument( final String xmlRequest) throws XMMMappingException
	{
		logger.getCoreLogger().traceEntry( "getDocument: xmlRequest: {}", xmlRequest);
		// Callers pass getStringFromArray output, so a null array arrives here as "" and yields a
		// null document. The version then comes only from parametersIn or the default.
		if( xmlRequest.isEmpty())
		{
			return null;
		}
		// The builder is created lazily on the first non-empty request.
		if( builder == null)
		{
			try
			{
				builder = Utilities.getDocumentBuilder( true);
			}
			catch( ParserConfigurationException e)
			{
				throw new XMMMappingException( "Error building DocumentBuilder", e);
			}
		}
		try
		{
			// DocumentBuilder is not guaranteed to be thread-safe, so parses on the shared
			// instance are serialised. The field is read once, so the parse runs on the instance
			// whose lock is held even when concurrent first calls each created one.
			final DocumentBuilder parser = builder;
			synchronized( parser)
			{
				final Document doc = parser.parse( new InputSource( new StringReader( xmlRequest)));
				return logger.getCoreLogger().traceExit( doc);
			}
		}
		catch( SAXException | IOException e)
		{
			logger.warn( "Error parsing xmlRequest: " + e.getMessage(), e);
			throw new XMMMappingException( "Error parsing xmlRequest", e);
		}
	}
	
	/**
	 * Splits on dots and parses each part, so "2.1.3" becomes [2, 1, 3]. Any non-numeric part, as
	 * in "2.x", gives null, because NumberFormatException is an IllegalArgumentException.
	 */
	private XMMVersion getVersionFromString( final String versionString)
	{
		logger.getCoreLogger().traceEntry( "getVersionFromString: versionString: {}", versionString);
		final String versionArray[] = versionString.split( "\\.");
		int intArray[] = new int[ versionArray.length];
		try
		{
			for( int i = 0; i < versionArray.length; i++)
			{
				intArray[ i] = Integer.parseInt( versionArray[ i]);
			}
			return logger.getCoreLogger().traceExit( new XMMVersion( intArray));
		}
		catch( IllegalArgumentException e)
		{
			return logger.getCoreLogger().traceExit( (XMMVersion) null); 
		}
	}
	
	/**
	 * Looks first for Version elements and keeps the first one that parses, then falls back to
	 * separate Major, Minor and Hotfix elements. For example,
	 * "<Version>x</Version><Version>2.0</Version>" skips the first and returns 2.0.
	 */
	private XMMVersion getVersionFromParametersIn( final String parametersIn)
	{
		logger.getCoreLogger().traceEntry( "getVersionFromParametersIn: parametersIn: {}", parametersIn);
		XMMVersion version = null;
		if( parametersIn == null)
		{
			return logger.getCoreLogger().traceExit( version);
		}
		int index = parametersIn.indexOf( "<Version>");
		while( version == null && index != -1)
		{
			final int end = parametersIn.indexOf( "</Version>", index);
			logger.trace( "Version string: " + index + " to " + end);
			// Nine is the length of "<Version>". An end at or before the content start means the
			// closing tag is missing (-1) or the content is empty, and scanning stops.
			if( end <= index + 9)
			{
				logger.trace( "Breaking out of getVersionFromString loop...");
				break;
			}
			final String versionString = parametersIn.substring( index + 9, end);
			version = getVersionFromString( versionString);
			logger.trace( "Version is " + version);
			// The next search starts at the closing tag, so each Version element is tried once.
			index = parametersIn.indexOf( "<Version>", end);
		}
		if( version == null)
		{
			int major = 0;
			int minor = -1;
			int hotfix = -1;
			// The first missing or non-integer element ends the block and keeps the values read so
			// far. For example, "<Major>3</Major>" alone gives major 3, minor -1 and hotfix -1.
			try
			{
				major = getIntFromString( parametersIn, "Major");
				minor = getIntFromString( parametersIn, "Minor");
				hotfix = getIntFromString( parametersIn, "Hotfix");
			}
			catch ( XMMException e)
			{
				//do nothing
			}
			// A missing or zero major number leaves the version null.
			if( major != 0)
			{
				version = new XMMVersion( major, minor, hotfix);
			}
		}
		return logger.getCoreLogger().traceExit( version);
	}
	
	/**
	 * Uses the first opening tag and the first closing tag found anywhere in the string, and
	 * parses the text between them. Surrounding whitespace makes the parse fail. A missing tag or
	 * a non-integer value throws XMMException.
	 */
	private int getIntFromString( final String xmlString, final String elementName) throws XMMException
	{
		logger.getCoreLogger().traceEntry( "getIntFromString: xmlString: {}, elementName: {}", xmlString, elementName);
		String openingTag = "<" + elementName + ">";
		int index = xmlString.indexOf( openingTag);
		if( index == -1)
		{
				throw new XMMException( "Could not find opening " + elementName + " tag in " + xmlString);
		}
		int end = xmlString.indexOf( "</" + elementName + ">");
		if( end == -1)
		{
			throw new XMMException( "Could not find closing " + elementName + " tag in " + xmlString);
		}
		int startingPoint = index + openingTag.length();
		try
		{
			return logger.getCoreLogger().traceExit( Integer.parseInt( xmlString.substring( startingPoint, end)));
		}
		catch( NumberFormatException e)
		{
			throw new XMMException( "Could not parse integer in " + xmlString.substring( startingPoint, end), e);
		}
	}
	
	/**
	 * Takes the version from parametersIn first, then from the root element's Version attribute,
	 * then falls back to DEFAULT_VERSION, which is 1.0.0, unless defaultLatest is set, in which
	 * case it returns null.
	 */
	private XMMVersion getVersionFromInput( final Document doc, final String parametersIn)
	{
		logger.getCoreLogger().traceEntry( "getVersionFromInput: {}, {}", doc, parametersIn);
		XMMVersion version = getVersionFromParametersIn( parametersIn);
		if( version == null && doc != null)
		{
			/* Check for a Version attribute on the root element */
			final Element documentElement = doc.getDocumentElement();
			// DOM returns an empty string for an absent attribute, which the following check
			// skips.
			final String versionString = documentElement.getAttribute( "Version");
			if( !versionString.isEmpty())
			{
				version = getVersionFromString( versionString);
			}
		}
		if( !defaultLatest && version == null)
		{
			return logger.getCoreLogger().traceExit( DEFAULT_VERSION);
		}
		return logger.getCoreLogger().traceExit( version);
	}
	
	/**
	 * Finds the first path segment that is an integer and parses it and every segment after it, so
	 * "a/b/2/1" gives [2, 1]. A later non-numeric segment makes Integer.parseInt throw. When no
	 * segment is numeric, DEFAULT_VERSION is returned.
	 */
	private XMMVersion getVersionFromNamespace( final String namespace)
	{
		logger.getCoreLogger().traceEntry( "getVersionFromNamespace: namespace: {}", namespace);
		final String strings[] = namespace.split( "/");
		int i;
		for( i = 0; i < strings.length; i++)
		{
			try
			{
				Integer.parseInt( strings[ i]);
				break;
			}
			catch( NumberFormatException e)
			{
				//not a number, keep looking
			}
		}
		if( i >= strings.length)
		{
			return logger.getCoreLogger().traceExit( DEFAULT_VERSION); /* No major version found */
		}
		int[] intArray = new int[ strings.length - i];
		for( int j = 0; i < strings.length; i++, j++)
		{
			intArray[ j] = Integer.parseInt( strings[ i]);
		}
		return logger.getCoreLogger().traceExit( new XMMVersion( intArray));
	}
	
	/**
	 * Returns true only when this call acquired a permit. Reentrant calls, and empty-session calls
	 * while the empty session has an entry, only raise the session's count and share the permit
	 * already taken.
	 */
	private boolean getSemaphore( final String session, final String transactionName, final boolean isReentry)
	{
		logger.getCoreLogger().traceEntry( "getSemaphore: session: {}, transactionName: {}, isReentry: {}", session, transactionName, isReentry);
		boolean holdingSemaphore = false;
		if( isReentry)
		{
			semaphoreStatus.merge( session, 1, Integer::sum);
		}
		else if( session.length() == 0  &&  semaphoreStatus.containsKey( ""))
		{
			synchronized( semaphoreLock)
			{
				semaphoreStatus.merge( session, 1, Integer::sum);
			}
		}
		else
		{
			long before = System.currentTimeMillis();
			// Blocks until a permit is free and ignores interrupts; the log records how long it
			// waited.
			semaphore.acquireUninterruptibly();
			long after = System.currentTimeMillis();
			logger.debug( "Semaphore wait took {} ms on {}", after - before, transactionName);
			
			// Set to 1 rather than incremented, because this call opens the session's hold on the
			// new permit.
			semaphoreStatus.put( session, 1);
			holdingSemaphore = true;
		}
		return logger.getCoreLogger().traceExit( holdingSemaphore);
	}
	
	/**
	 * The loader resolves the handler by host, name and version and throws for an unknown host or
	 * transaction. For a non-empty session, the handler is stored under its transaction name and
	 * replaces any earlier one.
	 */
	private <T extends BaseXMMTransaction> T getHandler( final String session, final String host, final String transactionName, final XMMVersion version) throws InvalidXMMHostException, InvalidXMMTransactionException
	{
		logger.getCoreLogger().traceEntry( "getHandler: session: {}, host: {}, transactionName: {}, version: {}", session, host, transactionName, version);
		T handler = xmmLoader.getHandler( host, transactionName, version);
		if( session.length() > 0)
		{
			//We have a session so can save the instances
			
			@SuppressWarnings( "unchecked")
			Map<String, T> transMap = (Map<String, T>) transactionObjects.computeIfAbsent( session, s -> new ConcurrentHashMap<String, T>());
			transMap.put( transactionName, handler);
		}
		return logger.getCoreLogger().traceExit( handler);
	}
	
	private String getStringFromArray( final byte[] array)
	{
		// Turns a null array into an empty string, which getDocument treats as no request.
		if( array == null)
		{
			return "";
		}
		return new String( array, sipCharset);
	}
	
	/**
	 * Produces <XMM_MappingException><Error Code="code">message</Error></XMM_MappingException>,
	 * with the exception's message inserted as it is.
	 */
	private String getReturnXMLString( final XMMMappingException e)
	{
		logger.getCoreLogger().traceEntry( "getReturnXMLString: exception: {}", e);
		StringBuilder returnXML = new StringBuilder();
		returnXML.append( "<XMM_MappingException><Error Code=\"").append( e.getErrorCode()).append( "\">");
		returnXML.append( e.getMessage()).append( "</Error></XMM_MappingException>");
		return logger.getCoreLogger().traceExit( returnXML.toString());
	}

	private void printTransactionDetails( final String session, final String host, final String transactionName, final String transactionType, final XMMVersion version)
	{
		logger.getCoreLogger().traceEntry( "printTransactionDetails: session: {}, host: {}, transactionName: {}, transactionType: {}, version: {}",
										    session, host, transactionName, transactionType, version);
		StringBuilder sb = new StringBuilder();
		sb.append( "Processing ").append( transactionType).append( " transaction ").append( transactionName);
		sb.append( ", version ");
		// A null version reaches here only when defaultLatest is set.
		if( version == null)
		{
			sb.append( "latest");
		}
		else
		{
			sb.append( version);
		}
		sb.append( " on host ");
		sb.append( host).append( ". Running on session ").append( session);
		sb.append( ".");
		logger.debug( sb.toString());
		logger.getCoreLogger().traceExit();
	}
	
	/**
	 * Holds debuggingLock so concurrent dumps do not interleave their lines. It logs handler-map
	 * sizes, the active count and session-variable totals, then asks the loader for its own dump.
	 */
	private void printDebugDetails()
	{
		logger.getCoreLogger().traceEntry( "printDebugDetails");
		try
		{
			debuggingLock.lock();
			logger.fatal( "There are {} sessions in the HostTransaction Object map", transactionObjects.size());
			int numberOfTransactions = 0;
			for( Map<String, ? extends BaseXMMTransaction> m: transactionObjects.values())
			{
				numberOfTransactions += m.size();
				logger.fatal( "Session has {} objects", m.size());
			}
			logger.fatal( "There are {} objects in the HostTransaction Object map", numberOfTransactions);
			logger.fatal( "There are {} objects in the CombinedTransaction Object map", numberOfTransactions);
			logger.fatal( "There are {} active transcations", activeTransactions.get());
			logger.fatal( "There are {} sessions in the SessionVariables map", sessionVariables.size());
			int totalSessionValues = 0;
			for( Map<String, String> m: sessionVariables.values())
			{
				totalSessionValues += m.size();
			}
			logger.fatal( "There are {} values in the SessionVariables map", totalSessionValues);
			xmmLoader.printDebugDetails();
		}
		finally
		{
			debuggingLock.unlock();
		}
		logger.getCoreLogger().traceExit();
	}
	
	/**
	 * Returns the same loader that this instance uses to resolve handlers and to enumerate
	 * directories.
	 */
	public XMMLoader getXMMLoader()
	{
		logger.getCoreLogger().traceEntry( "getXMMLoader");
		return logger.getCoreLogger().traceExit( xmmLoader);
	}
	
	/**
	 * Enumerates the directory named by the first argument, or else the current working directory,
	 * and prints the loader's listing.
	 */
	public static void main(String[] args)
	{
		String xmmPath = "";
		if( args.length > 0)
		{
			xmmPath = args[ 0];
		} 
		else
		{
			final File dir = new File( ".");
			xmmPath = dir.getAbsolutePath();			
		}
		final SIP_XMM xmm = new SIP_XMM();
		String list = xmm.enumerate( xmmPath);
		System.out.println( list);
	}

	public static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	public static final String SCHEMA_URL = "http://www.sita.aero/runway/2.4/xmm/interfaceDefinition";

	public static final String SCHEMA_NAME = "InterfaceDefinition.xsd";

	/**
	 * Standard JAXP property names for choosing a parser's schema language and schema source.
	 */
	public static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	public static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	
	/**
	 * Each message is both logged and used as the exception text in verifyParameters.
	 */
	private static final String NULL_SESSION_ERROR = "Session is null";
	private static final String NULL_HOST_ERROR = "Host is null";
	private static final String NULL_TRANSACTION_ERROR = "Transaction name is null";

	/**
	 * Static, so variables outlive any single instance until removeTransactionObject drops the
	 * session.
	 */
	private static final Map<String, Map<String, String>> sessionVariables = new SIPMap<>( new ConcurrentHashMap<>());
	/**
	 * Per-session count of calls in progress under the semaphore. getSemaphore raises it and
	 * releaseSemaphore lowers it. It is static, while the semaphore itself belongs to an instance.
	 */
	private static final Map<String, Integer> semaphoreStatus = new SIPMap<>( new ConcurrentHashMap<>());
	/**
	 * Guards count changes for the empty session in getSemaphore and releaseSemaphore.
	 */
	private final Object semaphoreLock = new Object();
	
	/**
	 * Counts calls since the last debug dump; it is used only when checkAfter is positive.
	 */
	private long processingCount = 0;
	
	public static final XMMVersion DEFAULT_VERSION = new XMMVersion( 1, 0, 0);
	
	private static final XMMLogger logger = XMMLogger.getLogger( SIP_XMM.class);
	/**
	 * Maps a session to a map of transaction name to handler, filled by getHandler and read by
	 * findHandler.
	 */
	private final Map<String, Map<String, ? extends BaseXMMTransaction>> transactionObjects;
	private DocumentBuilder builder;
	private Charset sipCharset;
	/**
	 * True while enumerate is waiting or rescanning.
	 */
	private AtomicBoolean reloading;
	/**
	 * Counts calls between startTransaction and endTransaction; enumerate waits for it to reach
	 * zero.
	 */
	private AtomicInteger activeTransactions;
	private Semaphore semaphore = null;
	private Lock debuggingLock = new ReentrantLock();
	/**
	 * A value of zero or less turns off the periodic dump.
	 */
	private int checkAfter;
	private boolean defaultLatest = false;
	/**
	 * Passed to each handler through setTransactionTimeout before the handler starts.
	 */
	private int timeout;
	
	/**
	 * Each instance has its own loader, which supplies handlers, transaction counts and reload
	 * checks.
	 */
	private XMMLoader xmmLoader = new XMMLoader();
}
