/*
 * Checks the decode tables that SIP_XMM.enumerate loads from a handler directory, from both .dec
 * and .properties files, and serves by name through XMM_Decode and XMMDecode. It covers how lines
 * are split, a separator swapped at run time, reloading after a new file appears, and loading
 * decoders from a jar or a class loader.
 */
package aero.sita.xmm.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aero.sita.xmm.Handlers;
import aero.sita.xmm.SIP_XMM;
import aero.sita.xmm.exceptions.XMMException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The decode files of the handler directory, served after enumerate.
 */
@SuppressWarnings("deprecation")
public class XMM_DecodeTest {

	@Test
	void enumerateLoadsTheDecodeFiles(@TempDir Path dir) throws Exception {
		// Blank lines, lines with no separator and lines with an empty key are skipped; "A=b=c"
		// splits at the first separator, so its value is "b=c".
		Files.writeString(dir.resolve("codes.dec"), "CITY;\nLON=London\nPAR=Paris\n\nno separator\n=x\nA=b=c\n");
		Files.writeString(dir.resolve("plain.properties"), "X=1\nY:2\n");
		SIP_XMM xmm = new SIP_XMM();
		xmm.enumerate(dir + "/");

		// the name comes from a first line ending in ';', else from the file name
		assertEquals(Map.of("LON", "London", "PAR", "Paris", "A", "b=c"), XMM_Decode.getDecodeMap("CITY"));
		// The table is named CITY by its header line, so the file name "codes" finds nothing.
		assertNull(XMM_Decode.getDecodeMap("codes"));
		assertEquals(Map.of("X", "1"), XMM_Decode.getDecodeMap("plain"));
		assertEquals("Paris", XMMDecode.load("CITY").decode("PAR"));
		// Right after enumerate nothing has changed on disk.
		assertFalse(xmm.reloadNeeded(dir + "/"));

		try {
			// The separator is static and shared, so it is put back in the finally block;
			// otherwise later lookups and tests would read ':'.
			XMM_Decode.changeSeparator(":");
			// With ':' as separator only the second line of the file splits.
			assertEquals(Map.of("Y", "2"), XMM_Decode.getDecodeMap("plain"));
		} finally {
			XMM_Decode.changeSeparator("=");
		}
		assertEquals(Map.of("X", "1"), XMM_Decode.getDecodeMap("plain"));

		// a decoder asked for before its file is read decodes nothing, and a later one finds the file
		assertNull(XMMDecode.load("more").decode("M"));
		Files.writeString(dir.resolve("more.dec"), "M=1\n");
		assertTrue(xmm.reloadNeeded(dir + "/"));
		xmm.enumerate(dir + "/");
		assertEquals(Map.of("M", "1"), XMM_Decode.getDecodeMap("more"));
		assertEquals("1", XMMDecode.load("more").decode("M"));
	}

	@Test
	void decodersLoadFromAJarOrAClassLoader(@TempDir Path dir) throws Exception {
		Path files = Files.createDirectories(dir.resolve("files"));
		Files.writeString(files.resolve("codes.dec"), "CITY;\nLON=London\n");
		// The jar holds codes.dec at its top level.
		Path jar = Handlers.jar(dir.resolve("codes.jar"), files, null);

		try (JarFile jarFile = new JarFile(jar.toFile())) {
			XMMDecode fromJar = XMMDecode.load("codes", jarFile);
			// The name comes from the file's header, not from the "codes" used to find it.
			assertEquals("CITY", fromJar.getName());
			assertEquals("London", fromJar.decode("LON"));
			assertEquals("nothing.dec is not in the jar",
					assertThrows(XMMException.class, () -> XMMDecode.load("nothing", jarFile)).getMessage());
		}
		// the jar opened by path is closed again
		int openFiles = new File("/proc/self/fd").list().length;
		assertEquals("London", XMMDecode.load("codes", jar.toString()).decode("LON"));
		assertEquals(openFiles, new File("/proc/self/fd").list().length);

		// With a null parent, the loader only searches the files directory.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { files.toUri().toURL() }, null)) {
			assertEquals("London", XMMDecode.load("codes", loader).decode("LON"));
			assertEquals("nothing.dec is not in the classloader",
					assertThrows(XMMException.class, () -> XMMDecode.load("nothing", loader)).getMessage());
		}
	}
}
