package aero.sita.xmm.util;

import aero.sita.xmm.XMMLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A class loader to load individual classes from a given directory.  This does not handle the loading of libraries (.so or .dll) files.
 */
public class XMMClassLoader extends ClassLoader {
    private static final XMMLogger logger = XMMLogger.getLogger(XMMClassLoader.class);

    private String xmmDir;

    /**
     * With no parent given, the system class loader is the parent. loadClass asks it first, so
     * findClass runs only for classes the parent cannot find.
     */
    public XMMClassLoader(String xmmDir) {
        this.xmmDir = xmmDir;
    }

    public XMMClassLoader(ClassLoader parent, String xmmDir) {
        super(parent);
        this.xmmDir = xmmDir;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        logger.getCoreLogger().traceEntry("findClass: name: {}", name);
        // Uses the platform separator because the path is resolved on the file system under
        // xmmDir.
        String filename = name.replace('.', File.separatorChar) + ".class";

        try {
            byte[] data = loadClassData(filename);
            return logger.getCoreLogger().traceExit(defineClass(name, data, 0, data.length));
        } catch (IOException ex) {
            // A missing or unreadable file becomes ClassNotFoundException. Bytes that are not a
            // valid class surface from defineClass as ClassFormatError.
            throw new ClassNotFoundException(name + " not found");
        }
    }

    /**
     * Load the data associated with the named XMM class.
     *
     * @param filename
     *            the name of the file to load
     * @return an array of bytes containing the data from the specified class
     *         file
     * @throws FileNotFoundException
     *             if the file doesn't exist in <var>xmmDir</var>
     * @throws IOException
     *             if the file cannot be read whole
     */
    private byte[] loadClassData(String filename) throws IOException {
        logger.getCoreLogger().traceEntry("loadClassData: filename: {}", filename);

        File f = new File(xmmDir, filename);
        if (!f.exists()) {
            throw new FileNotFoundException(f.getAbsolutePath());
        }

        // The buffer is sized to the file length so that readFully fills it in one call.
        int size = (int) f.length();
        byte[] buff = new byte[size];

        try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
            dis.readFully(buff);
        } catch (IOException e) {
            logger.withThrowable(e).log("Exception thrown loading class data");
            throw e;
        }

        return logger.getCoreLogger().traceExit(buff);
    }

    @Override
    public String toString() {
        return "XMMClassLoader: " + xmmDir;
    }
}
