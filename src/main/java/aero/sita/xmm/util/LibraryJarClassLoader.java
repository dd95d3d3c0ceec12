/*
 * Jar-backed loader that serves as a library for other jar loaders. It defines a class from its
 * own jar when the inherited loadClassData returns bytes. Otherwise it asks each loader in the
 * inherited libraryJarClassLoaders list in turn and returns the first class found.
 */
package aero.sita.xmm.util;

import java.util.List;
import java.util.jar.JarFile;

public class LibraryJarClassLoader extends BaseJarClassLoader
{
    public LibraryJarClassLoader(JarFile jar) {
        super(jar);
    }

    public LibraryJarClassLoader(JarFile jar, List<LibraryJarClassLoader> classLoaders) {
        super(jar, classLoaders);
    }

    public LibraryJarClassLoader(ClassLoader parent, JarFile jar) {
        super(parent, jar);
    }

    public LibraryJarClassLoader(ClassLoader parent, JarFile jar, List<LibraryJarClassLoader> classLoaders) {
        super(parent, jar, classLoaders);
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        logger.getCoreLogger().traceEntry("findClass: name: {}", name);

        // see if this class is already defined for this class loader
        Class<?> loadedClass = findLoadedClass(name);
        // This check is needed because other loaders call this method directly, bypassing the
        // cache check in loadClass. Defining the same name twice in one loader would throw
        // LinkageError.
        if (loadedClass != null) return loadedClass;

        String filename = name.replace('.', '/') + ".class";
        byte[] data = loadClassData(filename);
        // An empty array is treated as the class being absent from this jar.
        if (data.length != 0)
            return logger.getCoreLogger().traceExit(defineClass(name, data, 0, data.length));

        if (!libraryJarClassLoaders.isEmpty()) {
            Class<?> clazz = null;
            // Each library loader searches its own jar and then its own library list through this
            // same method, so lookups nest through the lists.
            for (LibraryJarClassLoader cl : libraryJarClassLoaders) {
                clazz = cl.findClass(name);
                if (clazz != null) {
                    logger.debug("Found class in {}", cl.getName());
                    return logger.getCoreLogger().traceExit(clazz);
                }
            }
        }

        // not found here or in any library jar; callers expect null rather than an exception
        return logger.getCoreLogger().traceExit((Class<?>) null);
    }

    @Override
    public String toString() {
        return "XMMJarClassLoader: " + jarFileName;
    }
}
