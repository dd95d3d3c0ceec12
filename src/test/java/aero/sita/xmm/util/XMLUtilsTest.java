/*
 * Tests the XMLUtils helpers on DOM documents parsed from strings: serializing with and without
 * the XML declaration, removing text nodes that sit beside elements, and reading attribute and
 * element text. The lookups return null for a missing element, a missing attribute or a null node.
 */
package aero.sita.xmm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.transform.dom.DOMResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * XMLUtils on the documents that handlers build and read.
 */
public class XMLUtilsTest {

	private static Document parse(String xml) throws Exception {
		return Utilities.getDocumentBuilder(false).parse(new InputSource(new StringReader(xml)));
	}

	@Test
	void serializeWritesTheDocumentWithOrWithoutTheDeclaration() throws Exception {
		Document doc = parse("<a><b x=\"1\">t</b></a>");
		// With true, the output has no XML declaration; the one-argument form adds it in front of
		// the same markup.
		assertEquals("<a><b x=\"1\">t</b></a>", XMLUtils.serialize(doc, true));
		String declared = XMLUtils.serialize(doc);
		assertTrue(declared.startsWith("<?xml") && declared.endsWith("<a><b x=\"1\">t</b></a>"), declared);
		// A DOMResult wrapping the document serializes the same as the document itself.
		assertEquals("<a><b x=\"1\">t</b></a>", XMLUtils.serialize(new DOMResult(doc), true));
	}

	@Test
	void removeWhitespaceNodesDropsTextBesideElements() throws Exception {
		Document doc = parse("<a>\n  <b> x </b>\n  <c>y<d/></c>\n</a>");
		XMLUtils.removeWhitespaceNodes(doc);
		// Text that shares a parent with elements is removed even when it is not whitespace, so
		// "y" beside <d/> goes; the padded text of <b>, its only child, stays.
		assertEquals("<a><b> x </b><c><d/></c></a>", XMLUtils.serialize(doc, true));
	}

	@Test
	void attributeAndElementTextHelpers() throws Exception {
		Element root = parse("<a><p><REQSEGPREF CLS=\"B\" E=\"\"/></p>x</a>").getDocumentElement();
		// The attribute is read from a descendant found by tag name, here nested inside <p>.
		assertEquals("B", XMLUtils.getAttributeTextFromElement(root, "REQSEGPREF", "CLS"));
		assertNull(XMLUtils.getAttributeTextFromElement(root, "REQSEGPREF", "NONE"));
		assertNull(XMLUtils.getAttributeTextFromElement(root, "MISSING", "CLS"));
		assertNull(XMLUtils.getAttributeTextFromElement(null, "REQSEGPREF", "CLS"));

		Element pref = (Element) root.getElementsByTagName("REQSEGPREF").item(0);
		// An empty attribute gives "", which is distinct from the null given for one that is
		// absent.
		assertEquals("", XMLUtils.getAttributeTextFromAttribute(pref, "E"));
		assertNull(XMLUtils.getAttributeTextFromAttribute(pref, "NONE"));
		assertEquals("x", XMLUtils.getElementText(root));
		assertNull(XMLUtils.getElementText(null));
		// A single space counts as content.
		assertTrue(XMLUtils.notNullOrEmpty(" "));
		assertFalse(XMLUtils.notNullOrEmpty("") || XMLUtils.notNullOrEmpty(null));
	}
}
