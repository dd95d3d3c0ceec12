package aero.sita.xmm.util;

import aero.sita.xmm.exceptions.InvalidInterfaceDefinitionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilities for creating interface definitions as Strings.
 * 
 */
public class InterfaceDefinition {

	/**
	 * Element and attribute names written into the generated document, matching the interface
	 * definition file format.
	 */
	private final static String ID_INTERFACE_DEFINITION = "InterfaceDefinition";
	private final static String ID_RESOURCE = "Resource";
	private final static String ID_TRANSACTION_LIST = "TransactionList";
	private final static String ID_TRANSACTION = "Transaction";
	private final static String ID_NAME = "Name";
	private final static String ID_BUILD_SCHEMA = "BuildSchema";
	private final static String ID_IS_TRANSACTION = "IsTransaction";
	private final static String ID_MAX_PAGES = "MaxPages";
	private final static String ID_MOVE_DOWN = "MoveDown";
	private final static String ID_MOVE_DOWN_INDICATOR = "MoveDownIndicator";
	private final static String ID_MOVE_DOWN_INPUT = "MoveDownInput";
	private final static String ID_MOVE_DOWN_SKIP = "MoveDownSkip";
	private final static String ID_PARSE_SCHEMA = "ParseSchema";
	private final static String ID_RESPONSE_REPLACE = "ResponseReplace";
	private final static String ID_TYPE = "Type";
	private final static String ID_VERSION = "Version";
	private final static String ID_DEPENDENCIES = "Dependencies";
	private final static String ID_DESCRIPTION = "Description";
	
	/**
	 * These texts become the messages of the exceptions thrown by create.
	 */
	public final static String ERROR_NEW_DOC_BUILDER = "Unable to create new document builder";
	public final static String ERROR_INVALID_NAME = "Transaction name can't be empty or null";
	public final static String ERROR_INVALID_RESOURCE = "Resource name can't be empty or null";
	public final static String ERROR_CONVERTING_DOC = "Error converting Document to String";
	public final static String ERROR_INVALID_MD = "MoveDown value must be true, false, Compatible or Sabre";
	public final static String ERROR_INVALID_MD_IND = "MoveDownIndicator can't be empty or null";
	public final static String ERROR_INVALID_MD_INPUT = "MoveDownInput can't be empty or null";
	public final static String ERROR_INVALID_MD_MAX_PAGES = "MaxPages can't be empty or null";
	
	/**
	 * MoveDown values are compared case-sensitively, so "True" or "compatible" are rejected.
	 */
	public final static String MOVE_DOWN_TRUE = "true";
	public final static String MOVE_DOWN_FALSE = "false";
	public final static String MOVE_DOWN_COMPATIBLE = "Compatible";
	public final static String MOVE_DOWN_SABRE = "Sabre";

	private InterfaceDefinition() {
	}

	/**
	 * Creates a basic interface definition as a String.  All the optional 
	 * attributes and elements will not be included.
	 * 
	 * @param resource The name of the resource, e.g. SABRELITE7
	 * @param transactionName The name of the transaction, e.g. Noop
	 * @return The interface definition in the same format as an interface 
	 * definition file
	 * @throws InvalidInterfaceDefinitionException  When a value does not 
	 * have enough info or is invalid.
	 */
	public static String create(String resource, String transactionName) throws InvalidInterfaceDefinitionException {
		// Every optional value is null, so MoveDown validation is skipped and only Resource and
		// Name are written.
		return create(resource, transactionName, null, null, null, null, 
				null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Creates an essential interface definition as a String, including the
	 * move down values. The optional elements will not be included.
	 * 
	 * @param resource The name of the resource, e.g. SABRELITE7
	 * @param transactionName   The name of the transaction, e.g. Noop
	 * @param moveDown The MoveDown attribute of the transaction
	 * @param moveDownInd The MoveDownIndicator attribute of the transaction
	 * @param moveDownInput The MoveDownInput attribute of the transaction
	 * @param maxPages The MaxPages attribute of the transaction
	 * @param skipXSLT The MoveDownSkip attribute of the transaction
	 * @return The interface definition in the same format as an interface 
	 * definition file
	 * @throws InvalidInterfaceDefinitionException  When a value does not 
	 * have enough info or is invalid.
	 */
	public static String create(String resource, String transactionName, 
			String moveDown, String moveDownInd, String moveDownInput, 
			String maxPages, String skipXSLT) throws InvalidInterfaceDefinitionException {
		// Validation still applies: a MoveDown other than "false" requires moveDownInd,
		// moveDownInput and maxPages.
		return create(resource, transactionName, moveDown, moveDownInd, moveDownInput, 
				maxPages, skipXSLT, 
				null, null, null, null, null, null, null, null);
	}

	/**
	 * Creates an interface definition as a String using all the arguments passed
	 * into this method to set the attributes and elements of the transaction.  
	 * <p>
	 * Using null for any value will exclude that attribute or element.  However, 
	 * when MoveDown is set and not false, the MoveDownIndicator, MoveDownInput
	 * and MaxPages values must be included and can't be passed as null.
	 * 
	 * @param resource The name of the resource, e.g. SABRELITE7
	 * @param transactionName   The name of the transaction, e.g. Noop
	 * @param moveDown The MoveDown attribute of the transaction
	 * @param moveDownInd The MoveDownIndicator attribute of the transaction
	 * @param moveDownInput The MoveDownInput attribute of the transaction
	 * @param maxPages The MaxPages attribute of the transaction
	 * @param skipXSLT The MoveDownSkip attribute of the transaction
	 * @param buildSchema The BuildSchema attribute of the transaction
	 * @param parseSchema The ParseSchema attribute of the transaction
	 * @param isTransaction The IsTransaction attribute of the transaction
	 * @param responseReplace The ResponseReplace attribute of the transaction
	 * @param version The Version attribute of the transaction
	 * @param type The Type attribute of the transaction
	 * @param description The Description element of the transaction
	 * @param dependencies The Dependencies element of the transaction
	 * @return The interface definition in the same format as an interface 
	 * definition file
	 * @throws InvalidInterfaceDefinitionException When a value does not 
	 * have enough info or is invalid.
	 */
	public static String create(String resource, String transactionName, 
			String moveDown, String moveDownInd, String moveDownInput, 
			String maxPages, String skipXSLT, 
			String buildSchema, String parseSchema, String isTransaction, 
			String responseReplace, String version, String type, 
			String description, String dependencies) throws InvalidInterfaceDefinitionException {
		// Validation comes before any DOM work, and in this order, so the first invalid argument
		// is the one reported, without a document builder ever being created.
		validateResource(resource);
		validateTransactionName(transactionName);
		validateMoveDown(moveDown, moveDownInd, moveDownInput, maxPages);
		
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = Utilities.getDocumentBuilder(false);
		} catch (ParserConfigurationException parserConfigurationException) {
			throw new InvalidInterfaceDefinitionException(
					ERROR_NEW_DOC_BUILDER, parserConfigurationException);
		}
		
		Document interfaceDefinitionDoc =
				documentBuilder.newDocument();
		
		// Result for ("SABRELITE7", "Noop"): an InterfaceDefinition element with
		// Resource="SABRELITE7", holding a TransactionList that holds exactly one Transaction with
		// Name="Noop".
		Element rootElement = 
				interfaceDefinitionDoc.createElement(ID_INTERFACE_DEFINITION);
		rootElement.setAttribute(ID_RESOURCE, resource);
		
		Element transactionListElement = 
				interfaceDefinitionDoc.createElement(ID_TRANSACTION_LIST);
		
		Element transactionElement = 
				interfaceDefinitionDoc.createElement(ID_TRANSACTION);

		setTransactionElement(
				interfaceDefinitionDoc, transactionElement, transactionName, 
				moveDown, moveDownInd, moveDownInput, maxPages, skipXSLT, 
				buildSchema, parseSchema, isTransaction, responseReplace, 
				version, type, description, dependencies);

		transactionListElement.appendChild(transactionElement);
		rootElement.appendChild(transactionListElement);				
		interfaceDefinitionDoc.appendChild(rootElement);

		try {
			// Any failure here, checked or unchecked, is wrapped as
			// InvalidInterfaceDefinitionException.
			return XMLUtils.serialize(interfaceDefinitionDoc, true);
		} catch (Exception transformerException) {
			throw new InvalidInterfaceDefinitionException(ERROR_CONVERTING_DOC, 
					transformerException);
		}
	}

	private static void setTransactionElement(
			Document interfaceDefinitionDoc, Element transactionElement, 
			String name, String moveDown, String moveDownInd, String moveDownInput, 
			String maxPages, String skipXSLT, String buildSchema, 
			String parseSchema, String isTransaction, String responseReplace, 
			String version, String type, String description, String dependencies) {

		transactionElement.setAttribute(ID_NAME, name);		

		// MoveDown and its companion attributes are written only when MoveDown is present. When it
		// is "false", the indicator, input, max pages and skip values are dropped even if
		// supplied.
		if (XMLUtils.notNullOrEmpty(moveDown)) {
			transactionElement.setAttribute(ID_MOVE_DOWN, moveDown);
			
			if (!moveDown.equals(InterfaceDefinition.MOVE_DOWN_FALSE)) {
				// No presence check is made here: validateMoveDown has already required these
				// three values whenever MoveDown is not "false".
				transactionElement.setAttribute(ID_MOVE_DOWN_INDICATOR, moveDownInd);
				transactionElement.setAttribute(ID_MOVE_DOWN_INPUT, moveDownInput);
				transactionElement.setAttribute(ID_MAX_PAGES, maxPages);
				
				// MoveDownSkip stays optional even when move down is active.
				if (XMLUtils.notNullOrEmpty(skipXSLT)) {
					transactionElement.setAttribute(ID_MOVE_DOWN_SKIP, skipXSLT);
				}
			}
		}
		
		// Each remaining attribute is independent and is written only when XMLUtils.notNullOrEmpty
		// accepts its value.
		if (XMLUtils.notNullOrEmpty(buildSchema)) {
			transactionElement.setAttribute(ID_BUILD_SCHEMA, buildSchema);
		}
		
		if (XMLUtils.notNullOrEmpty(parseSchema)) {
			transactionElement.setAttribute(ID_PARSE_SCHEMA, parseSchema);
		}

		if (XMLUtils.notNullOrEmpty(isTransaction)) {
			transactionElement.setAttribute(ID_IS_TRANSACTION, isTransaction);
		}

		if (XMLUtils.notNullOrEmpty(responseReplace)) {
			transactionElement.setAttribute(ID_RESPONSE_REPLACE, responseReplace);
		}

		if (XMLUtils.notNullOrEmpty(version)) {
			transactionElement.setAttribute(ID_VERSION, version);
		}

		if (XMLUtils.notNullOrEmpty(type)) {
			transactionElement.setAttribute(ID_TYPE, type);
		}

		// Description and Dependencies become child elements rather than attributes.
		// setTextContent stores plain text, so any markup in them is escaped on output instead of
		// being parsed.
		if (XMLUtils.notNullOrEmpty(description)) {
			Element descriptionElement = interfaceDefinitionDoc.createElement(ID_DESCRIPTION);
			descriptionElement.setTextContent(description);
			transactionElement.appendChild(descriptionElement);
		}

		if (XMLUtils.notNullOrEmpty(dependencies)) {
			Element dependenciesElement = interfaceDefinitionDoc.createElement(ID_DEPENDENCIES);
			dependenciesElement.setTextContent(dependencies);
			transactionElement.appendChild(dependenciesElement);
		}
	}
	
	/**
	 * Only null and the exact empty string are rejected, so a whitespace-only resource passes.
	 */
	private static void validateResource(String resource) throws InvalidInterfaceDefinitionException {
		if ((resource == null) || (resource.equals(""))) {
			throw new InvalidInterfaceDefinitionException(ERROR_INVALID_RESOURCE);
		}
	}
	
	/**
	 * Same rule as the resource check: a whitespace-only name passes.
	 */
	private static void validateTransactionName(String transactionName) throws InvalidInterfaceDefinitionException {
		if ((transactionName == null) || (transactionName.equals(""))) {
			throw new InvalidInterfaceDefinitionException(ERROR_INVALID_NAME);
		}
	}
	
	private static void validateMoveDown(
			String moveDown, String moveDownInd, String moveDownInput, 
			String maxPages) throws InvalidInterfaceDefinitionException {
		
		if (XMLUtils.notNullOrEmpty(moveDown)) {
			// The value is checked before its companions, so an unknown MoveDown is reported even
			// when the companions are also missing.
			if (!moveDown.equals(MOVE_DOWN_TRUE) 
					&& !moveDown.equals(MOVE_DOWN_FALSE)
					&& !moveDown.equals(MOVE_DOWN_COMPATIBLE) 
					&& !moveDown.equals(MOVE_DOWN_SABRE)) {
				throw new InvalidInterfaceDefinitionException(ERROR_INVALID_MD);
			}
			
			// "true", "Compatible" and "Sabre" all require the indicator, input and max pages.
			// They are checked in that order, and only the first one missing is reported.
			if (!moveDown.equals(MOVE_DOWN_FALSE)) {
				if (!XMLUtils.notNullOrEmpty(moveDownInd)) {
					throw new InvalidInterfaceDefinitionException(ERROR_INVALID_MD_IND);
				}
				
				if (!XMLUtils.notNullOrEmpty(moveDownInput)) {
					throw new InvalidInterfaceDefinitionException(ERROR_INVALID_MD_INPUT);
				}
				
				// Only presence is checked; MaxPages is not required to be numeric.
				if (!XMLUtils.notNullOrEmpty(maxPages)) {
					throw new InvalidInterfaceDefinitionException(ERROR_INVALID_MD_MAX_PAGES);
				}
			}
		}		
	}
}
