/*
 * Compiles a set of handlers into a temporary directory, as loose classes and jars, and enumerates
 * them once into a shared SIP_XMM. The tests then drive build, parse and combined on it through
 * helpers that convert between strings and UTF-8 bytes. Tests that need different settings create
 * their own SIP_XMM with system properties set only while the constructor runs. Session S1 can be
 * left with a handler by one test, so it is removed after all tests.
 */
package aero.sita.xmm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aero.sita.xmm.exceptions.InvalidXMMHostException;
import aero.sita.xmm.exceptions.InvalidXMMTransactionException;
import aero.sita.xmm.exceptions.XMMMappingException;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's jobs through SIP_XMM: enumerate, build, parse, combined, reload and sessions.
 */
public class SIP_XMMTest {

	/**
	 * build counts calls per handler instance, so the number shows whether a session reused its
	 * handler, and it appends the inherited timeout so the configured value shows. Input "bad"
	 * fails with E1 and text starting "ERR" fails parse with E2.
	 */
	private static final String ECHO = "import aero.sita.xmm.*;\nimport aero.sita.xmm.exceptions.*;\nimport org.w3c.dom.Document;\n"
			+ "public class Echo extends XMMTransaction {\n"
			+ " private int calls;\n"
			+ " public String getInterfaceDefinition() { " + Handlers.definition("Echo", null) + " }\n"
			+ " public String build(String session, Document doc, String request, String parametersIn, long debug) throws XMMMappingException {\n"
			+ "  String text = doc.getDocumentElement().getTextContent();\n"
			+ "  if (text.equals(\"bad\")) throw new XMMMappingException(XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, \"bad input\", \"E1\");\n"
			+ "  return \"ECHO \" + text + \" \" + (++calls) + \" \" + timeout;\n"
			+ " }\n"
			+ " public String parse(String session, Document doc, String request, String text, String parametersIn, String parametersOut, long debug) throws XMMMappingException {\n"
			+ "  if (text.startsWith(\"ERR\")) throw new XMMMappingException(XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, \"cannot parse\", \"E2\");\n"
			+ "  return \"<Echo>\" + text + \"</Echo>\";\n"
			+ " }\n"
			+ "}\n";

	private static final String COMBO = "import aero.sita.xmm.*;\nimport aero.sita.xmm.exceptions.*;\nimport org.w3c.dom.Document;\n"
			+ "public class Combo extends XMMCombinedTransaction {\n"
			+ " public String getInterfaceDefinition() { " + Handlers.definition("Combo", null) + " }\n"
			+ " public String combined(String session, Document doc, String request, String parametersIn, long debug) throws XMMMappingException {\n"
			+ "  String text = doc.getDocumentElement().getTextContent();\n"
			+ "  if (text.equals(\"bad\")) throw new XMMMappingException(XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, \"no combo\", \"E3\");\n"
			+ "  return \"<Combined>\" + text + \"</Combined>\";\n"
			+ " }\n"
			+ "}\n";

	/**
	 * HOLDING opens once the Hold handler is inside build; RELEASE lets that build return.
	 */
	static final CountDownLatch HOLDING = new CountDownLatch(1);
	static final CountDownLatch RELEASE = new CountDownLatch(1);

	/**
	 * Called by the Hold handler's build: tells the test that it runs, then waits to be released.
	 */
	public static void hold() throws InterruptedException {
		HOLDING.countDown();
		// The 60-second limit keeps a failed test from hanging; the await result is not checked.
		RELEASE.await(60, TimeUnit.SECONDS);
	}

	@TempDir
	static Path root;
	static Path xmmDir;
	static SIP_XMM xmm;

	@BeforeAll
	static void createHandlers() throws Exception {
		xmmDir = Files.createDirectories(root.resolve("xmm"));
		Path libClasses = root.resolve("libc");
		Path cpClasses = root.resolve("cpc");
		// lib is later reached only through jarred.jar's manifest Class-Path, and cp only through
		// the xmm.class.path jar.
		Handlers.compile(libClasses, null, "package lib; public class Greeting { public static String text() { return \"hello from lib\"; } }");
		Handlers.compile(cpClasses, null, "package cp; public class Shout { public static String loud(String s) { return s.toUpperCase(); } }");
		Path libJar = Handlers.jar(Files.createDirectories(root.resolve("lib")).resolve("lib.jar"), libClasses, null);
		Path cpJar = Handlers.jar(Files.createDirectories(root.resolve("cp")).resolve("cp.jar"), cpClasses, null);

		// javac sees the class directories directly, but at run time these handlers find lib and
		// cp only through the jars. Ver100, Ver200 and Ver210 give one transaction name three
		// versions, and Bad puts Transaction outside a TransactionList.
		Handlers.compile(xmmDir, libClasses + ":" + cpClasses, ECHO, COMBO,
				Handlers.handler("Ver100", Handlers.definition("Ver", "1.0.0"), "return \"v1.0.0\";", "return null;"),
				Handlers.handler("Ver200", Handlers.definition("Ver", "2.0.0"), "return \"v2.0.0\";", "return null;"),
				Handlers.handler("Ver210", Handlers.definition("Ver", "2.1.0"), "return \"v2.1.0\";", "return null;"),
				Handlers.handler("CpHandler", Handlers.definition("Cp", null), "return cp.Shout.loud(doc.getDocumentElement().getTextContent());", "return null;"),
				Handlers.handler("Bad", "return \"<InterfaceDefinition Resource=\\\"RES\\\"><Transaction Name=\\\"Bad\\\"/></InterfaceDefinition>\";",
						"return \"bad\";", "return null;"));

		Path jarClasses = root.resolve("jarc");
		// The package line is placed before the handler source, so the class compiles as
		// jarred.JarHandler.
		Handlers.compile(jarClasses, libClasses.toString(), "package jarred;\n" + Handlers.handler("JarHandler", Handlers.definition("Jarred", null),
				"return lib.Greeting.text();", "return null;"));
		Handlers.jar(xmmDir.resolve("jarred.jar"), jarClasses, libJar.toString());
		Path goneClasses = root.resolve("gonec");
		Handlers.compile(goneClasses, null, "package gone;\n" + Handlers.handler("GoneHandler", Handlers.definition("Gone", null),
				"return \"gone\";", "return null;"));
		// The manifest Class-Path points at a jar that is never created.
		Handlers.jar(xmmDir.resolve("gone.jar"), goneClasses, root.resolve("missing/dep.jar").toString());

		// The property is cleared right after construction so that SIP_XMM instances built by
		// other tests do not pick it up.
		System.setProperty("xmm.class.path", cpJar.toString());
		try {
			xmm = new SIP_XMM();
		} finally {
			System.clearProperty("xmm.class.path");
		}
		xmm.enumerate(xmmDir + "/");
	}

	@AfterAll
	static void endSessions() {
		// S1 still holds the handler that was loaded by the last build in
		// aSessionKeepsItsHandlerUntilItIsRemoved.
		xmm.removeTransactionObject("S1");
	}

	static byte[] bytes(String s) {
		// null stays null, so a null parametersIn reaches SIP_XMM unchanged.
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}

	static String build(SIP_XMM sipXmm, String transaction, String session, String xml, String parametersIn) throws Exception {
		return new String(sipXmm.build(transaction, "RES", session, bytes(xml), bytes(parametersIn), 0), StandardCharsets.UTF_8);
	}

	static String build(String transaction, String xml, String parametersIn) throws Exception {
		return build(xmm, transaction, "", xml, parametersIn);
	}

	@Test
	void enumerateListsEveryValidHandlerWithItsFile() throws Exception {
		String listing = xmm.enumerate(xmmDir + "/");

		assertTrue(listing.startsWith("<InterfaceDefinitionList>") && listing.endsWith("</InterfaceDefinitionList>"), listing);
		assertTrue(listing.contains("FileName=\"" + xmmDir.resolve("Echo.class") + "\" Resource=\"RES\"><TransactionList><Transaction Name=\"Echo\"/>"), listing);
		assertTrue(listing.contains("FileName=\"" + xmmDir.resolve("jarred.jar") + "\""), listing);
		assertTrue(listing.contains("FileName=\"" + xmmDir.resolve("CpHandler.class") + "\""), listing);
		// Echo, Ver (once for its three versions), Combo, Cp and Jarred; Bad fails the schema
		// and Gone's Class-Path jar is missing
		assertEquals(5, listing.split("<InterfaceDefinition ", -1).length - 1, listing);
		assertFalse(listing.contains("\"Bad\"") || listing.contains("\"Gone\""), listing);
		assertThrows(InvalidXMMTransactionException.class, () -> build("Bad", "<R/>", null));
		assertThrows(InvalidXMMTransactionException.class, () -> build("Gone", "<R/>", null));

		// the manifest Class-Path library and the xmm.class.path jar serve the handlers' classes
		assertEquals("hello from lib", build("Jarred", "<R/>", null));
		assertEquals("QUIET", build("Cp", "<R>quiet</R>", null));
	}

	@Test
	void buildReturnsTheHandlerText() throws Exception {
		// An empty session gets a fresh handler, so the count is 1; 600000 is the timeout when no
		// property is set.
		assertEquals("ECHO hi 1 600000", build("Echo", "<R>hi</R>", null));
	}

	@Test
	void buildPicksTheRequestedVersion() throws Exception {
		// two or more versions on the host: the definition goes in front of the result
		String defaulted = build("Ver", "<R/>", null);
		// With no version requested, 1.0.0 is chosen here.
		assertTrue(defaulted.startsWith("<InterfaceDefinition Resource=\"RES\"><TransactionList><Transaction Name=\"Ver\" Version=\"1.0.0\"/>"), defaulted);
		assertTrue(defaulted.endsWith("</InterfaceDefinition>v1.0.0"), defaulted);

		// A bare major version picks the highest minor under it, 2.1.0.
		assertTrue(build("Ver", "<R/>", "<Version>2</Version>").endsWith("v2.1.0"));
		// An unusable "x" is passed over and the next Version is used.
		assertTrue(build("Ver", "<R/>", "<Version>x</Version><Version>2.0.0</Version>").endsWith("v2.0.0"));
		assertTrue(build("Ver", "<R/>", "<Major>2</Major><Minor>0</Minor>").endsWith("v2.0.0"));
		assertTrue(build("Ver", "<R/>", "<Major>2</Major>").endsWith("v2.1.0"));
		assertTrue(build("Ver", "<R Version=\"2.0.0\"/>", null).endsWith("v2.0.0"));
		// A version in parametersIn wins over the request's Version attribute.
		assertTrue(build("Ver", "<R Version=\"2.0.0\"/>", "<Version>2.1.0</Version>").endsWith("v2.1.0"));
		assertThrows(InvalidXMMTransactionException.class, () -> build("Ver", "<R/>", "<Version>2.0.1</Version>"));
		// A major version with no match fails just as an exact version that is missing does.
		assertThrows(InvalidXMMTransactionException.class, () -> build("Ver", "<R/>", "<Version>3</Version>"));
	}

	@Test
	void buildRefusesBadCalls() throws Exception {
		XMMMappingException client = assertThrows(XMMMappingException.class, () -> build("Echo", "<R>bad</R>", null));
		// build throws this exception, while parse and combined return the same XML as their
		// result.
		assertEquals("<XMM_MappingException><Error Code=\"E1\">bad input</Error></XMM_MappingException>", client.getMessage());
		assertEquals(XMMMappingException.ExceptionTypes.CLIENT_EXCEPTION, client.getExceptionType());

		// The name, host and session checks come before the request is parsed, so null request
		// bytes never reach the parser here.
		assertEquals("Transaction name is null", assertThrows(XMMMappingException.class, () -> xmm.build(null, "RES", "", null, null, 0)).getMessage());
		assertEquals("Host is null", assertThrows(XMMMappingException.class, () -> xmm.build("Echo", null, "", null, null, 0)).getMessage());
		assertEquals("Session is null", assertThrows(XMMMappingException.class, () -> xmm.build("Echo", "RES", null, null, null, 0)).getMessage());
		assertEquals("Error parsing xmlRequest", assertThrows(XMMMappingException.class, () -> build("Echo", "<R>", null)).getMessage());
		assertEquals("Host 'NOHOST' not present",
				assertThrows(InvalidXMMHostException.class, () -> xmm.build("Echo", "NOHOST", "", bytes("<R/>"), null, 0)).getMessage());
		assertEquals("Transaction 'Nothing' not available on host 'RES'",
				assertThrows(InvalidXMMTransactionException.class, () -> build("Nothing", "<R/>", null)).getMessage());
	}

	@Test
	void parseReturnsTheHandlerXml() throws Exception {
		StringBuffer parametersOut = new StringBuffer();
		assertEquals("<Echo>ECHO hi</Echo>", new String(xmm.parse("Echo", "RES", "", null, bytes("ECHO hi"), null, parametersOut, 0), StandardCharsets.UTF_8));
		assertEquals("<XMM_MappingException><Error Code=\"E2\">cannot parse</Error></XMM_MappingException>",
				new String(xmm.parse("Echo", "RES", "", null, bytes("ERR"), null, parametersOut, 0), StandardCharsets.UTF_8));
	}

	@Test
	void combinedReturnsTheHandlerResult() throws Exception {
		assertEquals("<Combined>x</Combined>", new String(xmm.combined("Combo", "RES", "", bytes("<R>x</R>"), null, 0), StandardCharsets.UTF_8));
		assertEquals("<XMM_MappingException><Error Code=\"E3\">no combo</Error></XMM_MappingException>",
				new String(xmm.combined("Combo", "RES", "", bytes("<R>bad</R>"), null, 0), StandardCharsets.UTF_8));
	}

	@Test
	void aSessionKeepsItsHandlerUntilItIsRemoved() throws Exception {
		assertEquals("ECHO a 1 600000", build(xmm, "Echo", "S1", "<R>a</R>", null));
		// S1 kept its handler, so the count rises to 2, while S2 starts with its own handler at 1.
		assertEquals("ECHO a 2 600000", build(xmm, "Echo", "S1", "<R>a</R>", null));
		assertEquals("ECHO a 1 600000", build(xmm, "Echo", "S2", "<R>a</R>", null));
		// an empty session loads a new handler on every call
		assertEquals("ECHO a 1 600000", build(xmm, "Echo", "", "<R>a</R>", null));
		assertEquals("ECHO a 1 600000", build(xmm, "Echo", "", "<R>a</R>", null));

		// Session variables are static and keyed by session, and removeTransactionObject clears
		// them with the handler.
		SIP_XMM.setSessionVariable("S1", "key", "value");
		assertEquals("value", SIP_XMM.getSessionVariable("S1", "key"));
		assertNull(SIP_XMM.getSessionVariable("S2", "key"));

		assertTrue(xmm.removeTransactionObject("S1"));
		assertNull(SIP_XMM.getSessionVariable("S1", "key"));
		assertEquals("ECHO a 1 600000", build(xmm, "Echo", "S1", "<R>a</R>", null));
		assertTrue(xmm.removeTransactionObject("S2"));
		// The second removal finds nothing left for S2.
		assertFalse(xmm.removeTransactionObject("S2"));
	}

	@Test
	void reloadIsNeededOnceAHandlerFileIsAddedOrRemoved(@TempDir Path dir) throws Exception {
		// This test uses its own directory and instance so that the shared xmm listing stays
		// unchanged.
		Files.copy(xmmDir.resolve("Echo.class"), dir.resolve("Echo.class"));
		SIP_XMM sipXmm = new SIP_XMM();
		assertTrue(sipXmm.enumerate(dir + "/").contains("\"Echo\""));
		assertFalse(sipXmm.reloadNeeded(dir + "/"));

		Files.copy(xmmDir.resolve("Ver100.class"), dir.resolve("Ver100.class"));
		assertTrue(sipXmm.reloadNeeded(dir + "/"));
		String listing = sipXmm.enumerate(dir + "/");
		assertTrue(listing.contains("\"Echo\"") && listing.contains("\"Ver\""), listing);
		assertFalse(sipXmm.reloadNeeded(dir + "/"));

		Files.delete(dir.resolve("Echo.class"));
		assertTrue(sipXmm.reloadNeeded(dir + "/"));
		listing = sipXmm.enumerate(dir + "/");
		assertTrue(!listing.contains("\"Echo\"") && listing.contains("\"Ver\""), listing);
		assertFalse(sipXmm.reloadNeeded(dir + "/"));
		assertThrows(InvalidXMMTransactionException.class, () -> build(sipXmm, "Echo", "", "<R/>", null));
	}

	@Test
	void handlersSeeTheTimeoutAndCallsCompleteWithOneThreadAfterABadRequest() throws Exception {
		// The timeout must reach the handler's timeout field, and a single permit means every call
		// must give it back.
		System.setProperty("transactionTimeout", "1234");
		System.setProperty("concurrentThreads", "1");
		SIP_XMM limited;
		try {
			limited = new SIP_XMM();
		} finally {
			System.clearProperty("transactionTimeout");
			System.clearProperty("concurrentThreads");
		}
		limited.enumerate(xmmDir + "/");
		// a request that fails before the limit is taken, on the empty session the first time and
		// on a new session, gives the same error as without the limit, and both sessions run below
		for (String session : List.of("", "T1")) {
			assertEquals("Error parsing xmlRequest",
					assertThrows(XMMMappingException.class, () -> build(limited, "Echo", session, "<R>", null)).getMessage());
		}
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> results = new ArrayList<>();
			for (int i = 0; i < 12; i++) {
				// i % 3 spreads the twelve calls over "", T1 and T2; for example, i = 4 gives
				// "T1".
				String session = i % 3 == 0 ? "" : "T" + (i % 3);
				results.add(pool.submit(() -> build(limited, "Echo", session, "<R>t</R>", null)));
			}
			for (Future<String> result : results) {
				// Only the timeout suffix is checked, because the per-session call counts depend
				// on the order in which the calls run.
				assertTrue(result.get(30, TimeUnit.SECONDS).endsWith(" 1234"));
			}
		} finally {
			pool.shutdownNow();
			limited.removeTransactionObject("T1");
			limited.removeTransactionObject("T2");
		}
	}

	@Test
	void overlappingCallsOnOneSessionLeaveItsCountAtZero(@TempDir Path dir) throws Exception {
		Handlers.compile(dir, null, Handlers.handler("Hold", Handlers.definition("Hold", null),
				"if (parametersIn.equals(\"hold\")) { try { aero.sita.xmm.SIP_XMMTest.hold(); } catch (InterruptedException e) { } } return \"ok\";",
				"return null;"));
		System.setProperty("concurrentThreads", "1");
		SIP_XMM limited;
		try {
			limited = new SIP_XMM();
		} finally {
			System.clearProperty("concurrentThreads");
		}
		limited.enumerate(dir + "/");
		ExecutorService pool = Executors.newFixedThreadPool(5);
		try {
			// the first call holds the only permit, so the calls below all re-enter session C at once
			Future<String> holder = pool.submit(() -> build(limited, "Hold", "C", "", "hold"));
			// The other calls start only once the holder is inside build and holds the permit.
			assertTrue(HOLDING.await(30, TimeUnit.SECONDS));
			List<Future<?>> calls = new ArrayList<>();
			for (int t = 0; t < 4; t++) {
				calls.add(pool.submit(() -> {
					for (int i = 0; i < 2000; i++) {
						assertEquals("ok", build(limited, "Hold", "C", "", ""));
					}
					return null;
				}));
			}
			for (Future<?> call : calls) {
				call.get(30, TimeUnit.SECONDS);
			}
			RELEASE.countDown();
			assertEquals("ok", holder.get(30, TimeUnit.SECONDS));
			// every call lowered the session's count by what it raised it
			Field status = SIP_XMM.class.getDeclaredField("semaphoreStatus");
			status.setAccessible(true);
			assertEquals(0, ((Map<?, ?>) status.get(null)).get("C"));
		} finally {
			// This runs again so the holder is released even if an assertion failed; counting down
			// an open latch has no effect.
			RELEASE.countDown();
			pool.shutdownNow();
			limited.removeTransactionObject("C");
		}
	}
}
