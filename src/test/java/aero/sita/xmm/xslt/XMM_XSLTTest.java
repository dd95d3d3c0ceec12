/*
 * Checks the stylesheets that SIP_XMM.enumerate compiles from a handler directory and XMM_XSLT
 * serves by base name. A stylesheet's include of a sibling file is resolved, files that are not
 * stylesheets are skipped, and reloadNeeded reports a file that was changed, put back with an
 * older time or deleted until the next enumerate picks it up.
 */
package aero.sita.xmm.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aero.sita.xmm.SIP_XMM;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stylesheets of the handler directory, served after enumerate.
 */
public class XMM_XSLTTest {

	/**
	 * The include is resolved against the directory, so common.xsl must sit beside main.xslt.
	 */
	private static final String MAIN = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:include href=\"common.xsl\"/><xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/\"><xsl:call-template name=\"greet\"/><xsl:value-of select=\".\"/></xsl:template></xsl:stylesheet>";

	private static String transform(String name, String xml) throws Exception {
		StringWriter out = new StringWriter();
		XMM_XSLT.getTransformer(name).transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		return out.toString();
	}

	@Test
	void enumerateServesTheDirectoryStylesheets(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("common.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template name=\"greet\">Hello </xsl:template></xsl:stylesheet>");
		Files.writeString(dir.resolve("main.xslt"), MAIN);
		Files.writeString(dir.resolve("notes.txt"), "not a stylesheet");
		SIP_XMM xmm = new SIP_XMM();
		xmm.enumerate(dir + "/");

		// The .xsl and .xslt extensions are both accepted and dropped from the name; notes.txt is
		// ignored.
		assertEquals(Set.of("common", "main"), XMM_XSLT.getAvailableXSLTs());
		assertEquals("Hello World", transform("main", "<a>World</a>"));
		assertNull(XMM_XSLT.getTransformer("notes"));
		assertFalse(xmm.reloadNeeded(dir + "/"));

		Path main = dir.resolve("main.xslt");
		Files.writeString(main, MAIN.replace("<xsl:call-template name=\"greet\"/>", "Bye "));
		// Moving the time ten seconds ahead makes the change visible even on file systems with
		// coarse timestamps.
		main.toFile().setLastModified(main.toFile().lastModified() + 10000);
		assertTrue(xmm.reloadNeeded(dir + "/"));
		xmm.enumerate(dir + "/");
		assertEquals("Bye World", transform("main", "<a>World</a>"));
		assertFalse(xmm.reloadNeeded(dir + "/"));

		// a stylesheet put back with an older time is compiled again too
		Files.writeString(main, MAIN.replace("<xsl:call-template name=\"greet\"/>", "Back "));
		// Any change of modification time triggers a reload, including an older one.
		main.toFile().setLastModified(main.toFile().lastModified() - 20000);
		assertTrue(xmm.reloadNeeded(dir + "/"));
		xmm.enumerate(dir + "/");
		assertEquals("Back World", transform("main", "<a>World</a>"));
		assertFalse(xmm.reloadNeeded(dir + "/"));

		// A deleted stylesheet also counts as a change, and after enumerate it is no longer
		// served.
		Files.delete(dir.resolve("common.xsl"));
		assertTrue(xmm.reloadNeeded(dir + "/"));
		xmm.enumerate(dir + "/");
		assertEquals(Set.of("main"), XMM_XSLT.getAvailableXSLTs());
		assertNull(XMM_XSLT.getTransformer("common"));
	}
}
