package aero.sita.xmm.util;

import aero.sita.xmm.XMMLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

/**
 * A base class loader used for loading classes stored in the jar file that is
 * passed into the constructor.
 * 
 * <p>
 * 
 * By default all entries contained inside the jar are loaded into memory.
 * 
 */
public abstract class BaseJarClassLoader extends ClassLoader {

	protected final XMMLogger logger;
	protected JarFile jarFile;
	protected String jarFileName;
	protected List<LibraryJarClassLoader> libraryJarClassLoaders;
	/**
	 * Assigned only by loadAllClasses. While preloading is off it stays null.
	 */
	protected Map<String, ByteBuffer> classData; 
	protected boolean preloadAllClasses;

	/**
	 * Creates a new class loader for the specified jar file.
	 * 
	 * @param jarFile The Jar File
	 */
	public BaseJarClassLoader(JarFile jarFile) {
		this(jarFile, null);
	}

	/**
	 * Creates a new class loader for the specified jar file.
	 * 
	 * @param jarFile The Jar File
	 * @param libraryJars A List of libraries used by this Jar file
	 */
	public BaseJarClassLoader(JarFile jarFile, List<LibraryJarClassLoader> libraryJars) {
	    // Defensive copy: later changes to the caller's list do not reach this loader, and clear()
	    // never empties the caller's list.
	    this.libraryJarClassLoaders = (libraryJars == null) ? new ArrayList<>() : new ArrayList<>(libraryJars);
		// The logger is keyed by the concrete subclass, not by this base class.
		this.logger = XMMLogger.getLogger(this.getClass());
	    // This runs inside the constructor, so when a subclass overrides loadAllClasses, that
	    // subclass's own fields are not yet initialised while the jar is read.
	    finishConstruction(jarFile);
	}

	/**
	 * Creates a new class loader for the specified jar file and using the
	 * given parentClassLoader as the parent.
	 * 
	 * @param parentClassLoader The parent classloader for this
	 *            classloader to use
	 * @param jarFile The Jar File
	 */
	public BaseJarClassLoader(ClassLoader parentClassLoader, JarFile jarFile) {
		this(parentClassLoader, jarFile, null);
	}

	/**
	 * Creates a new class loader for the specified jar file and using the
	 * given parentClassLoader as the parent.
	 * 
	 * @param parentClassLoader The parent classloader for this
	 *            classloader to use
	 * @param jarFile The Jar File
	 * @param libraryJars A List of libraries used by this Jar file
	 */
	public BaseJarClassLoader(ClassLoader parentClassLoader, JarFile jarFile, List<LibraryJarClassLoader> libraryJars) {
		super(parentClassLoader);
	    this.libraryJarClassLoaders = (libraryJars == null) ? new ArrayList<>() : new ArrayList<>(libraryJars);
		this.logger = XMMLogger.getLogger(this.getClass());
	    finishConstruction(jarFile);
	}

	/**
	 * Common construction code
	 * 
	 * @param jarFile
	 */
	private void finishConstruction(JarFile jarFile) {
	    // jarFileName is kept so the on-demand paths can reopen the jar by name instead of sharing
	    // jarFile.
	    this.jarFile = jarFile;
	    this.jarFileName = jarFile.getName();
	    // Preloading stays on unless the loadAllClasses system property is set to anything other
	    // than "true" (case-insensitive). The property is read once per loader.
	    this.preloadAllClasses =  Boolean.parseBoolean(System.getProperty("loadAllClasses", "true"));
	    if (preloadAllClasses) {
	    	// Reads every entry, not only classes, so memory use grows with the whole jar.
	    	loadAllClasses();
	    }

	}
	
	/**
	 * Finds the named class; the lookup is provided by subclasses.
	 * 
	 * @param name {@inheritDoc}
	 * @return {@inheritDoc}
	 * @throws ClassNotFoundException {@inheritDoc}
	 */
	@Override
    protected abstract Class<?> findClass(final String name) throws ClassNotFoundException;

	/**
	 * Retrieves the class data for the file passed in. The class data is
	 * either retrieved from the preloaded class data Map, or loaded straight
	 * from the jar file.
	 * 
	 * @param file The file to load
	 * @return The data for the file passed in
	 */
	protected byte[] loadClassData(String file) {
		this.logger.getCoreLogger().traceEntry("loadClassData: file: {}", file);
		// In both modes a missing entry gives an empty array, not null or an exception, so callers
		// must treat length 0 as not found.
		if (this.preloadAllClasses) {
			ByteBuffer byteBuffer = this.classData.get(file);
			if (byteBuffer != null) {
				// Returns the cached backing array itself, not a copy, so writing into it changes
				// the stored bytes.
				return byteBuffer.array();
			} else {
				return Utilities.EMPTY_BYTE_ARRAY;
			}
		} else {
			return this.logger.getCoreLogger().traceExit(loadClassDataFromJarFile(file));
		}
	}

	/**
	 * Gets the file data from the jarFileName (not this.jarFile), using a
	 * freshly opened jar file.
	 * 
	 * @param file The file to load
	 * @return The data for the file
	 */
	protected byte[] loadClassDataFromJarFile(String file) {
		this.logger.getCoreLogger().traceEntry("loadClassDataFromJarFile: file: {}", file);
		// Opens a separate JarFile on each call and closes it again, which keeps this path
		// independent of jarFile.
		try (JarFile jarFileInstance = new JarFile(this.jarFileName);) {
			return this.logger.getCoreLogger().traceExit(loadClassDataFromJarFile(jarFileInstance, file));
		} catch (IOException exception) {
			// A failure to open the jar is logged and turned into an empty array.
			this.logger.error("Error opening jar file " + this.jarFileName, exception);
		}
		return this.logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
	}


	/**
	 * Reads one entry from an already open jar and leaves that jar open. A null jar, a missing
	 * entry or a read error all yield an empty array.
	 */
	protected byte[] loadClassDataFromJarFile(JarFile jarFileInstance, String file) {
		this.logger.getCoreLogger().traceEntry("loadClassDataFromJarFile: jarFileInstance: {}, file: {}", Utilities.getName(jarFileInstance), file);
		if (jarFileInstance == null) {
			this.logger.warn("jarFileInstance is null");
			return this.logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
		}
		JarEntry jarEntry = jarFileInstance.getJarEntry(file);
		if (jarEntry == null) {
			return this.logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
		}

		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(jarFileInstance.getInputStream(jarEntry))) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int sizeRead;
			// read never returns 0 for a 4096-byte buffer, so the loop ends only at end of stream
			// (-1).
			while ((sizeRead = bufferedInputStream.read(buffer)) > 0) {
				byteArrayOutputStream.write(buffer, 0, sizeRead);
			}
			return this.logger.getCoreLogger().traceExit(byteArrayOutputStream.toByteArray());
		} catch (IOException exception) {
			this.logger.error("Error reading file: " + exception.getMessage(), exception);
		}
		return this.logger.getCoreLogger().traceExit(Utilities.EMPTY_BYTE_ARRAY);
	}

	/**
	 * Loads all entry data of the jar file into the in-memory Map.
	 */
	protected void loadAllClasses() {
		this.logger.getCoreLogger().traceEntry("loadAllClasses");
		Enumeration<JarEntry> jarFileEntries = this.jarFile.entries();

		// Each get and put is synchronized on the map. The entry count is used as the initial
		// capacity; e.g. 100 entries gives capacity 128 with a threshold of 96, so the map still
		// resizes once.
		this.classData = Collections.synchronizedMap(new HashMap<>(this.jarFile.size()));

		// One stream is reused for every entry: reset clears the previous entry's bytes, and
		// toByteArray copies, so the stored arrays are never shared.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while (jarFileEntries.hasMoreElements()) {
			ZipEntry zipEntry = jarFileEntries.nextElement();
			byteArrayOutputStream.reset();
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(this.jarFile.getInputStream(zipEntry))) {
				byte[] buffer = new byte[4096];
				int sizeRead;
				while ((sizeRead = bufferedInputStream.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, sizeRead);
				}
				// Keyed by the full entry path, e.g. a/b/C.class, which is the same form
				// loadClassData and getResourceAsStream look up.
				this.classData.put(zipEntry.getName(), ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));
			} catch (IOException exception) {
				// An unreadable entry is left out of the map and the loop carries on, so that
				// entry is later served as an empty array.
				this.logger.error("Error reading file: " + exception.getMessage(), exception);
			}
			
		}
		this.logger.getCoreLogger().traceExit();
	}
	
	
	@Override
	public InputStream getResourceAsStream(String name) {
		this.logger.getCoreLogger().traceEntry("getResourceAsStream: name: {}", name);
		if (this.preloadAllClasses) {
			// This jar is searched before the parent, the reverse of the usual parent-first order.
			if (this.classData.containsKey(name)) {
				return this.logger.getCoreLogger().traceExit(new ByteArrayInputStream(this.classData.get(name).array()));
			}
		} else {
			// In on-demand mode the jar is opened twice: once to test for the entry and once to
			// read it.
			if (jarFileContainsEntry(name)) {
				return this.logger.getCoreLogger().traceExit(new ByteArrayInputStream(loadClassDataFromJarFile(name)));
			}
		}
		// Falls back only to the parent; the library class loaders are not consulted here.
		return this.logger.getCoreLogger().traceExit(getParent().getResourceAsStream(name));
	}
	
	/**
	 * 
	 * @param name Entry in the jarFile
	 * @return true when file exist in jar, else false
	 */
	protected boolean jarFileContainsEntry(String name) {
		this.logger.getCoreLogger().traceEntry("jarFileContainsEntry: name: {}", name);
		try (JarFile jarFileInstance = new JarFile(this.jarFileName);) {
			return this.logger.getCoreLogger().traceExit(jarFileInstance.getJarEntry(name) != null);
		} catch (IOException exception) {
			this.logger.error("Error opening jar file " + this.jarFileName, exception);
		}
		return this.logger.getCoreLogger().traceExit(false);		
	}

	/**
	 * Lists all the class names available within the {@code ClassLoader}.
	 * 
	 * @return The name of all the classes in the zip file
	 */
	public Set<String> listAllClasses() {
		// A read-only view of the live key set, not a snapshot. It holds every entry name, not
		// only classes. In on-demand mode there is no key set, so the entry names are read from a
		// freshly opened jar, as the other on-demand paths do.
		if (!this.preloadAllClasses) {
			try (JarFile jarFileInstance = new JarFile(this.jarFileName);) {
				return jarFileInstance.stream().map(JarEntry::getName).collect(Collectors.toUnmodifiableSet());
			} catch (IOException exception) {
				this.logger.error("Error opening jar file " + this.jarFileName, exception);
				return Collections.emptySet();
			}
		}
		return Collections.unmodifiableSet(this.classData.keySet());
	}

	/**
	 * Clears the list of library class loaders.
	 */
	public void clear() {
		// Empties only this loader's own copy of the list.
		this.libraryJarClassLoaders.clear();
	}

	public List<LibraryJarClassLoader> getLibraryJarClassLoaders() {
		return Collections.unmodifiableList(this.libraryJarClassLoaders);
	}

	public String getName() {
		return this.jarFileName;
	}
	
	public File getFile() {
		return new File(this.jarFileName);
	}

	@Override
	public String toString() {
		return "BaseJarClassLoader: " + this.jarFileName;
	}
}
