/*
 * Compiles two classes carrying @Transaction through Handlers.compile, one in a package and one in
 * the unnamed package, and checks that a .manifest file is written next to each class. Each
 * manifest is read back with java.util.jar.Manifest, and its per-class section must hold the
 * annotation's name and version.
 */
package aero.sita.xmm.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aero.sita.xmm.Handlers;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registered processor, found by javac on the class path.
 */
public class TransactionAnnotationProcessorTest {

	@Test
	void compilingAnnotatedClassesWritesTheirManifests(@TempDir Path out) throws Exception {
		Handlers.compile(out, null, List.of(),
				"package shop.orders; @aero.sita.xmm.annotations.Transaction(name = \"Order\", version = \"1.2.3\") public class Orders {}",
				"@aero.sita.xmm.annotations.Transaction(name = \"Echo\", version = \"1.0.0\") public class Echo {}");

		// The section is keyed by the class file's path within the output tree, the same path that
		// sits beside the manifest.
		Attributes entry = entry(out.resolve("shop/orders/Orders.manifest"), "shop/orders/Orders.class");
		assertEquals("Order", entry.getValue("Sip-Transaction"));
		assertEquals("1.2.3", entry.getValue("Sip-Transaction-Version"));
		// a loose handler is a class of the unnamed package
		entry = entry(out.resolve("Echo.manifest"), "Echo.class");
		assertEquals("Echo", entry.getValue("Sip-Transaction"));
		assertEquals("1.0.0", entry.getValue("Sip-Transaction-Version"));
	}

	/**
	 * Manifest.getAttributes returns null when no section has that name, so a missing section
	 * fails the assertions that follow.
	 */
	private static Attributes entry(Path manifest, String name) throws Exception {
		try (InputStream in = Files.newInputStream(manifest)) {
			return new Manifest(in).getAttributes(name);
		}
	}
}
