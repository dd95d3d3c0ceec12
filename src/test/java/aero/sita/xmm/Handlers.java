package aero.sita.xmm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles handler sources at run time and packs them into jars, so that XMMLoader's own class
 * loaders load them rather than the test class path.
 */
public final class Handlers {

	/**
	 * javac needs each source in its package directory and in a file named after its public type.
	 * These patterns recover both from the source text.
	 */
	private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+);");
	/**
	 * Takes the first "class" or "interface" word, so that must be the top-level type: a comment
	 * containing "class" before it would name the file wrongly.
	 */
	private static final Pattern CLASS = Pattern.compile("(?:class|interface)\\s+(\\w+)");

	private Handlers() {
	}

	/**
	 * Compiles the sources into out, against the test class path and classPath (may be null),
	 * without annotation processing.
	 */
	public static void compile(Path out, String classPath, String... sources) throws IOException {
		// No annotation processor on the test class path runs while handlers compile.
		compile(out, classPath, List.of("-proc:none"), sources);
	}

	/**
	 * Compiles the sources into out with the given extra javac options.
	 */
	public static void compile(Path out, String classPath, List<String> options, String... sources) throws IOException {
		Path src = Files.createTempDirectory("xmm-src");
		List<String> args = new ArrayList<>(options);
		// The test class path comes first, so handlers compile against the XMM classes. Extra
		// entries use the platform path separator.
		String cp = System.getProperty("java.class.path") + (classPath == null ? "" : File.pathSeparator + classPath);
		args.addAll(List.of("-cp", cp, "-d", out.toString()));
		for (String source : sources) {
			Matcher pkg = PACKAGE.matcher(source);
			Matcher cls = CLASS.matcher(source);
			// Each source must declare a class or interface, or group() below throws
			// IllegalStateException.
			cls.find();
			// A source without a package statement goes at the source root, which is the default
			// package.
			Path dir = pkg.find() ? src.resolve(pkg.group(1).replace('.', '/')) : src;
			Files.createDirectories(dir);
			Path file = dir.resolve(cls.group(1) + ".java");
			Files.writeString(file, source);
			args.add(file.toString());
		}
		// A null stream sends javac diagnostics to the standard streams. A return of 0 means
		// success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])), "javac failed");
	}

	/**
	 * Packs every file under classes into jarFile, with the given manifest Class-Path (may be
	 * null).
	 */
	public static Path jar(Path jarFile, Path classes, String classPath) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (classPath != null) {
			// Class-Path entries are resolved by the loader when the jar is opened; a null
			// classPath leaves the attribute out.
			manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		}
		try (OutputStream os = Files.newOutputStream(jarFile); JarOutputStream jar = new JarOutputStream(os, manifest);
				Stream<Path> files = Files.walk(classes)) {
			// Files.walk also yields directories. Only regular files become entries, so the jar
			// has no directory entries.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names always use '/', so on Windows "lib\Greeting.class" becomes
				// "lib/Greeting.class".
				jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				jar.write(Files.readAllBytes(f));
				jar.closeEntry();
			}
		}
		return jarFile;
	}

	/**
	 * A loose handler in the default package whose build, parse and definition are given as
	 * method bodies.
	 */
	public static String handler(String className, String definition, String build, String parse) {
		// The definition body is wrapped in try/catch so it may call methods that throw checked
		// exceptions. The generated class has no package.
		return "import aero.sita.xmm.*;\nimport aero.sita.xmm.exceptions.*;\nimport org.w3c.dom.Document;\n"
				+ "public class " + className + " extends XMMTransaction {\n"
				+ " public String getInterfaceDefinition() { try { " + definition + " } catch (Exception e) { throw new RuntimeException(e); } }\n"
				+ " public String build(String session, Document doc, String request, String parametersIn, long debug) throws XMMMappingException { " + build + " }\n"
				+ " public String parse(String session, Document doc, String request, String text, String parametersIn, String parametersOut, long debug) throws XMMMappingException { " + parse + " }\n"
				+ "}\n";
	}

	/**
	 * The source of an interface definition for the RES host, as a Java string literal.
	 */
	public static String definition(String transaction, String version) {
		// Returns a Java return statement, not XML; the escaped quotes are for the generated
		// source. A null version leaves the Version attribute out, e.g. <Transaction
		// Name="Echo"/>.
		return "return \"<InterfaceDefinition Resource=\\\"RES\\\"><TransactionList><Transaction Name=\\\"" + transaction + "\\\""
				+ (version == null ? "" : " Version=\\\"" + version + "\\\"") + "/></TransactionList></InterfaceDefinition>\";";
	}
}
