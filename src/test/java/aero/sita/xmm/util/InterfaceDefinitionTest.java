/*
 * Checks the XML that InterfaceDefinition.create builds for a handler's transactions, both as
 * plain strings and as SIP_XMM.enumerate lists it after compiling handlers that return it. The
 * cases cover the short forms that write only a resource and a name, the MoveDown values that pull
 * in their companion attributes, the escaping of text, and the error message for each missing or
 * invalid argument.
 */
package aero.sita.xmm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aero.sita.xmm.Handlers;
import aero.sita.xmm.SIP_XMM;
import aero.sita.xmm.exceptions.InvalidInterfaceDefinitionException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interface definitions written by InterfaceDefinition.create.
 */
public class InterfaceDefinitionTest {

	@Test
	void createdDefinitionsPassTheSchemaCheckOfEnumerate(@TempDir Path dir) throws Exception {
		// The fifteen-argument form, with a description that needs escaping and a dependency on
		// the Plain transaction.
		String full = "return aero.sita.xmm.util.InterfaceDefinition.create(\"RES\", \"Full\", \"Compatible\", \"IND\", \"INPUT\", \"5\", \"skip\","
				+ " \"b.xsd\", \"p.xsd\", \"true\", \"false\", \"2.0.0\", \"Type1\", \"A <description>\", \"Plain\");";
		// Each handler's first method returns the definition; the other two return empty strings.
		Handlers.compile(dir, null,
				Handlers.handler("PlainHandler", "return aero.sita.xmm.util.InterfaceDefinition.create(\"RES\", \"Plain\");", "return \"\";", "return \"\";"),
				Handlers.handler("MoveDownHandler", "return aero.sita.xmm.util.InterfaceDefinition.create(\"RES\", \"MoveDown\", \"true\", \"I\", \"N\", \"3\", null);",
						"return \"\";", "return \"\";"),
				Handlers.handler("FullHandler", full, "return \"\";", "return \"\";"));
		// enumerate returns a listing that includes each compiled handler's definition.
		String listing = new SIP_XMM().enumerate(dir + "/");

		assertTrue(listing.contains("Resource=\"RES\"><TransactionList><Transaction Name=\"Plain\"/></TransactionList></InterfaceDefinition>"), listing);
		// Attributes come out in alphabetical order, not in argument order.
		assertTrue(listing.contains("<Transaction MaxPages=\"3\" MoveDown=\"true\" MoveDownIndicator=\"I\" MoveDownInput=\"N\" Name=\"MoveDown\"/>"), listing);
		assertTrue(listing.contains("Name=\"Full\""), listing);
		// The '<' and '>' in the description are escaped, and Dependencies follows Description.
		assertTrue(listing.contains("<Description>A &lt;description&gt;</Description><Dependencies>Plain</Dependencies>"), listing);
	}

	@Test
	void createWritesOnlyTheValuesItIsGiven() throws Exception {
		// With only a resource and a name, the Transaction element carries just Name.
		assertEquals("<InterfaceDefinition Resource=\"R\"><TransactionList><Transaction Name=\"T\"/></TransactionList></InterfaceDefinition>",
				InterfaceDefinition.create("R", "T"));
		// with MoveDown false its companions are left out
		assertEquals("<InterfaceDefinition Resource=\"R\"><TransactionList><Transaction MoveDown=\"false\" Name=\"T\"/></TransactionList></InterfaceDefinition>",
				InterfaceDefinition.create("R", "T", "false", "I", null, null, "skip"));
	}

	@Test
	void createRefusesMissingOrInvalidValues() {
		// An empty resource is refused.
		assertEquals(InterfaceDefinition.ERROR_INVALID_RESOURCE,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("", "T")).getMessage());
		// A null name is refused.
		assertEquals(InterfaceDefinition.ERROR_INVALID_NAME,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("R", null)).getMessage());
		// "True" is refused, so the MoveDown value is case sensitive; "Sabre" and "Compatible"
		// pass that check.
		assertEquals(InterfaceDefinition.ERROR_INVALID_MD,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("R", "T", "True", null, null, null, null)).getMessage());
		// Once MoveDown is set, an empty indicator, a null input and, for Compatible, a null page
		// count are each reported with their own message.
		assertEquals(InterfaceDefinition.ERROR_INVALID_MD_IND,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("R", "T", "Sabre", "", "N", "1", null)).getMessage());
		assertEquals(InterfaceDefinition.ERROR_INVALID_MD_INPUT,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("R", "T", "Sabre", "I", null, "1", null)).getMessage());
		assertEquals(InterfaceDefinition.ERROR_INVALID_MD_MAX_PAGES,
				assertThrows(InvalidInterfaceDefinitionException.class, () -> InterfaceDefinition.create("R", "T", "Compatible", "I", "N", null, null)).getMessage());
	}
}
