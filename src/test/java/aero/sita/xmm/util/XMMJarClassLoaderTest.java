/*
 * Builds a jar with one compiled class, sets the loadAllClasses system property to false and
 * checks that the XMMJarClassLoader lists the jar's entries and defines the class itself. The
 * property is cleared afterward so other tests see the default.
 */
package aero.sita.xmm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aero.sita.xmm.Handlers;

import java.nio.file.Path;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A handler jar's loader with loadAllClasses=false, which reads the jar on demand.
 */
public class XMMJarClassLoaderTest {

	@Test
	void anOnDemandLoaderListsAndLoadsTheJarClasses(@TempDir Path dir) throws Exception {
		Path classes = dir.resolve("classes");
		Handlers.compile(classes, null, "package p; public class A { }");
		Path jar = Handlers.jar(dir.resolve("a.jar"), classes, null);
		// Set before the loader is built, since the loader is constructed inside the try block
		// that follows.
		System.setProperty("loadAllClasses", "false");
		try (JarFile jarFile = new JarFile(jar.toFile())) {
			XMMJarClassLoader loader = new XMMJarClassLoader(jarFile);
			// The listing holds every jar entry, the manifest included, not only classes.
			assertEquals(Set.of("META-INF/MANIFEST.MF", "p/A.class"), loader.listAllClasses());
			assertEquals(loader, loader.loadClass("p.A").getClassLoader());
		} finally {
			System.clearProperty("loadAllClasses");
		}
	}
}
