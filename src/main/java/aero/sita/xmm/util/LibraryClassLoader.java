/*
 * Defines classes by searching an ordered collection of directories and jar files for a class's
 * bytes. findClass walks the collection and asks loadClassData about each entry, which hands off
 * to a directory or jar reader; both pass a stream to loadFromInputStream. The readers return an
 * empty array instead of throwing, so emptiness is the only not-found signal, and the first entry
 * that yields bytes wins.
 */
package aero.sita.xmm.util;

import aero.sita.xmm.XMMLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A class loader to load individual classes from a collection of "library" /dir structures or Jar files.  This does not
 * handle the loading of libraries (.so or .dll) files.
 */
public class LibraryClassLoader extends ClassLoader
{
    private static final XMMLogger logger = XMMLogger.getLogger(LibraryClassLoader.class);

    /**
     * The collection is kept by reference, not copied, and iterated in order on each lookup.
     * Earlier entries shadow later ones, and changes made to the collection after construction
     * affect later lookups.
     */
    private Collection<File> classpath;

    /**
     * The no-argument super constructor makes the system class loader the parent, so loadClass
     * asks it before falling back to findClass here.
     */
    public LibraryClassLoader(Collection<File> classpath) {
        this.classpath = classpath;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        logger.getCoreLogger().traceEntry("findClass: name: {}", name);
        // Because data starts empty, an empty classpath skips the loop and goes straight to the
        // ClassNotFoundException below.
        byte[] data = Utilities.EMPTY_BYTE_ARRAY;

        for (File f : classpath) {
            data = loadClassData(name, f);
            if (data.length != 0)
                break;
        }

        if (data.length == 0) {
            throw new ClassNotFoundException(name + " not found");
        }

        return logger.getCoreLogger().traceExit(defineClass(name, data, 0, data.length));
    }

    private byte[] loadClassData(String name, File file) {
        logger.getCoreLogger().traceEntry("loadClassData: name: {}, file: {}", name, Utilities.getName(file));

        // Anything that is not a directory, including a path that does not exist, is opened as a
        // jar. A failure there is logged and yields empty bytes, so the search moves on to the
        // next entry.
        if (file.isDirectory()) {
            return logger.getCoreLogger().traceExit(loadFromDirectory(name, file));
        } else {
            return logger.getCoreLogger().traceExit(loadFromJarFile(name, file));
        }
    }

    private byte[] loadFromDirectory(String name, File file) {
        logger.getCoreLogger().traceEntry("loadFromDirectory: name: {}, file: {}", name, Utilities.getName(file));

        String filename = name.replace('.', File.separatorChar) + ".class";
        File classFile = new File(file, filename);
        if (!classFile.exists()) return logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);

        try(InputStream in = new BufferedInputStream(new FileInputStream(classFile))) {
            return logger.getCoreLogger().traceExit(loadFromInputStream(in));
        } catch(IOException e) {
            logger.withThrowable(e).log("Error reading file '{}'", file.getName());
        }

        return logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
    }

    private byte[] loadFromJarFile(String name, File file) {
        logger.getCoreLogger().traceEntry("loadFromJarFile: name: {}, file: {}", name, Utilities.getName(file));

        // Jar entry names always use '/', unlike the platform separator used for directories; for
        // example a.b.C looks up a/b/C.class.
        String filename = name.replace('.', '/') + ".class";
        try(JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(filename);
            if (entry == null) return logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);

            try(InputStream in = new BufferedInputStream(jar.getInputStream(entry))) {
                return logger.getCoreLogger().traceExit(loadFromInputStream(in));
            }
        } catch(IOException e) {
            logger.withThrowable(e).log("Error reading file '{}'", file.getName());
        }

        return logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
    }

    private byte[] loadFromInputStream(InputStream in) throws IOException {
        // Reads in 4096-byte chunks until read returns -1. A zero-byte class file therefore also
        // counts as not found.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;

        while((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        return logger.getCoreLogger().traceExit(out.toByteArray());
    }

    @Override
    public String toString() {
        List<String> fileNames = new ArrayList<>();
        for (File file : classpath) fileNames.add(file.getName());
        return "LibraryClassLoader: " + String.join(", ", fileNames);
    }
}
