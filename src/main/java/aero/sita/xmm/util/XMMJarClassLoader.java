/*
 * Top-level jar loader. It looks for a class's bytes in its own jar through the inherited
 * loadClassData, then falls back to each LibraryJarClassLoader in the inherited list. It throws
 * ClassNotFoundException when none of them has the class.
 */
package aero.sita.xmm.util;

import java.util.List;
import java.util.jar.JarFile;

public class XMMJarClassLoader extends BaseJarClassLoader
{
    public XMMJarClassLoader(JarFile jar) {
        super(jar);
    }

    public XMMJarClassLoader(JarFile jar, List<LibraryJarClassLoader> classLoaders) {
        super(jar, classLoaders);
    }

    public XMMJarClassLoader(ClassLoader parent, JarFile jar) {
        super(parent, jar);
    }

    public XMMJarClassLoader(ClassLoader parent, JarFile jar, List<LibraryJarClassLoader> classLoaders) {
        super(parent, jar, classLoaders);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        logger.getCoreLogger().traceEntry("findClass: name: {}", name);
        String filename = name.replace('.', '/') + ".class";

        byte[] data = loadClassData(filename);
        // There is no findLoadedClass check here; repeat lookups go through loadClass, which
        // consults the cache before calling findClass.
        if (data.length != 0)
            return defineClass(name, data, 0, data.length);

        if (!libraryJarClassLoaders.isEmpty()) {
            Class<?> clazz = null;
            for (LibraryJarClassLoader cl : libraryJarClassLoaders) {
                // Called directly, so each library loader defines the class in itself and returns
                // null on a miss instead of throwing.
                clazz = cl.findClass(name);
                if (clazz != null) {
                    logger.debug("Found class in {}", cl.getName());
                    return logger.getCoreLogger().traceExit(clazz);
                }
            }
            logger.debug("Could not find {} in library jar files", name);
        }

        throw new ClassNotFoundException(name + " not found");
    }

    @Override
    public String toString() {
        return "XMMJarClassLoader: " + jarFileName;
    }
}
