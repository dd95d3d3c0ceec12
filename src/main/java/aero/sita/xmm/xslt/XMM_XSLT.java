package aero.sita.xmm.xslt;

import aero.sita.xmm.XMMLogger;
import aero.sita.xmm.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.Level;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads and stores the XSLT files found in the XMM directory
 */
public class XMM_XSLT {

	private static final String SAXON_PREFIX = "saxon";
	private static final XMMLogger logger = XMMLogger.getLogger(XMM_XSLT.class);
	private static final Map<String, Templates> cache = new HashMap<String, Templates>();
	private static final Map<File, Long> loadedFiles = new HashMap<File, Long>();
	private static DocumentBuilder docBuilder;
	
	private static XMMURIResolver resolver = null;

	/* Initialise the DOM parser */
	static {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(true);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.withThrowable(e).log("Cannot create DocumentBuilder");
			docBuilder = null;
		}
	}

	private XMM_XSLT() {

	}

	/**
	 * Load XSLT files from supplied directory. Only files accepted by
	 * {@link XSLTFileFilter} are loaded.
	 * @param xmmDir Directory to load XSLT files from. Must be existing directory
	 */
	public static synchronized void addXSLTFiles(String xmmDir) {
		logger.getCoreLogger().traceEntry("addXSLTFiles: xmmDir: {}", xmmDir);
		File xmmDirectory = new File(xmmDir);
		if (xmmDirectory.exists() && xmmDirectory.isDirectory()) {
			File files[] = xmmDirectory.listFiles(new XSLTFileFilter());
			TransformerFactory factory = createTransformerFactory(xmmDir);
			for (File f : files) {
				addFile(f, factory);
			}
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Create a standard TransformerFactory and add a URI Resolver.
	 * The URI Resolver is based on the XMM Dir and is used to resolve references
	 * to included files in XSLT.
	 * @param xmmDir Directory used for the URI Resolver when it is first created
	 * @return TransformerFactory
	 */
	private static TransformerFactory createTransformerFactory(String xmmDir) {
		logger.getCoreLogger().traceEntry("createTransformerFactory: xmmDir: {}", xmmDir);
		// The resolver is built only once; xmmDir values passed on later calls do not change where
		// includes resolve.
		if (resolver == null) {
			resolver = new XMMURIResolver(xmmDir);
		}
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			// An empty value permits no external protocol for DTDs or stylesheets.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		} catch (IllegalArgumentException e) {
			logger.warn("Could not disable XEE for TransformerFactory", e);
		}
		factory.setURIResolver(resolver);
		return logger.getCoreLogger().traceExit(factory);
	}

	/**
	 * Load a single file
	 * @param f File to load
	 * @param factory TransformerFactory to load / compile the file.
	 */
	protected static void addFile(File f, TransformerFactory factory) {
		logger.getCoreLogger().traceEntry("addFile: file: {}, factory, {}",f.getName(),factory);
		synchronized (loadedFiles) {
			// The timestamp is recorded before compiling, so a file that fails to compile still
			// counts as loaded and is not retried until its modification time changes.
			loadedFiles.put(f, f.lastModified());
		}
		try {
			Templates templates = factory.newTemplates(fileToSource(f));
			String xsltName = getXSLTName(f);
			synchronized (cache) {
				cache.put(xsltName, templates);
			}
			logger.debug("Adding XSLT file: {}", xsltName);
		} catch (TransformerConfigurationException e) {
			logger.withThrowable(e).log("Cannot load file {}", f.getName());
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Remove the entry in the cache map for the file
	 * @param f Remove mapping for file
	 */
	private static void removeFile(File f) {
		logger.getCoreLogger().traceEntry("removeFile: file: {}",f.getName());
		synchronized (loadedFiles) {
			loadedFiles.remove(f);
		}
		synchronized (cache) {
			cache.remove(getXSLTName(f));
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Generate a transformer for the XSLT specified by 'name'. The name
	 * is generated dynamically from the filename. E.g. a file named
	 * ATC-UNTAB-ParseMessageText.xsl will be named ATC-UNTAB-ParseMessageText
	 * To find all available XSLTs, use {@link #getAvailableXSLTs()} method.
	 * @param name Name to use for the transformer
	 * @return Transformer specified by 'name', or null if none is available
	 */
	public static Transformer getTransformer(String name) {
		logger.getCoreLogger().traceEntry("getTransformer: name: {}",name);
		Templates templates;
		synchronized (cache) {
			templates = cache.get(name);
		}
		if (templates != null) {
			try {
				return logger.getCoreLogger().traceExit(templates.newTransformer());
			} catch (TransformerConfigurationException e) {
				logger.withThrowable(Level.WARN, e).log("Error generating transformer");
			}
		}
		return logger.getCoreLogger().traceExit((Transformer) null);
	}

	/**
	 * Get the names of the XSLTs available at the moment
	 * @return Set of XSLT names
	 */
	public static Set<String> getAvailableXSLTs() {
		// The view is backed by the cache, so later loads and removals show through it.
		return Collections.unmodifiableSet(cache.keySet());
	}

	/**
	 * Convert a {@link File} to a {@link Source}.
	 * 
	 * This helper method loads a file into an XML DOM before finally returning a
	 * DOMSource object.
	 * 
	 * @param file The file to convert
	 * @return A DOMSource representation of the file, a StreamSource if the file
	 *         could not be parsed, or null if the file is null
	 */
	public static Source fileToSource(File file) {
		logger.getCoreLogger().traceEntry("fileToSource: file: {}",Utilities.getName(file));
		if (file == null) {
			logger.warn("fileToSource: File is null");
			return logger.getCoreLogger().traceExit((Source) null);
		}
		try {
			// Parsing with the shared DocumentBuilder sets XInclude and namespace awareness, which
			// the Saxon fixup relies on for prefixed attributes.
			Document doc = docBuilder.parse(file);
			// add the Saxon namespace attributes to the markup
			fixupDocumentForSaxon(doc);

			return logger.getCoreLogger().traceExit(new DOMSource(doc));
		} catch (SAXException e) {
			logger.withThrowable(e).log("Cannot parse file {}", file.getName());
		} catch (IOException e) {
			logger.warn("Error reading file", e);
		}

		// Fall back to streaming the file directly
		return logger.getCoreLogger().traceExit(new StreamSource(file));
	}

	/**
	 * Check if a reload of files is required. Determines this by comparing the
	 * attributes of the files in the xmmDir with those already loaded.
	 * 
	 * @param xmmDir The directory whose XSLT files are of interest
	 * @return True if files need to be reloaded
	 */
	public static boolean reloadNeeded(String xmmDir) {
		logger.getCoreLogger().traceEntry("reloadNeeded: xmmDir: {}",xmmDir);
		List<File> loadedList = new LinkedList<File>(loadedFiles.keySet());
		Calendar lastLoadTime = Calendar.getInstance();
		Calendar modifiedTime = Calendar.getInstance();
		for (File f : loadedList) {
			if (!f.exists()) {
				logger.info("{} removed. Reloading XMM files", f.getName());
				return logger.getCoreLogger().traceExit(true);
			}
			modifiedTime.setTimeInMillis(f.lastModified());
			lastLoadTime.setTimeInMillis(loadedFiles.get(f));
			// Any difference, older or newer, triggers a reload, and reload() recompiles on the
			// same rule.
			if (!lastLoadTime.equals(modifiedTime)) {
				logger.info("{} modified. Reloading XMM files", f.getName());
				return logger.getCoreLogger().traceExit(true);
			}
		}
		File directory = new File(xmmDir);
		if (directory.isDirectory()) {
			List<File> fileList = Arrays.asList(directory.listFiles(new XSLTFileFilter()));
			// containsAll detects files added to the directory. Deleted files are caught by the
			// exists() check above.
			if ((fileList.isEmpty() && !loadedList.isEmpty()) || !loadedList.containsAll(fileList)) {
				logger.info("Files changed since last load. Reloading XMM Files");
				return logger.getCoreLogger().traceExit(true);
			}
		}
		return logger.getCoreLogger().traceExit(false);
	}

	/**
	 * Reload the files in the given xmmDir
	 * 
	 * @param xmmDir Directory to reload XSLT files from
	 */
	public static void reload(String xmmDir) {
		logger.getCoreLogger().traceEntry("reload: xmmDir: {}", xmmDir);
		Set<File> allFiles = new HashSet<File>();
		Set<File> loadedFileSet = new HashSet<File>();
		File xmmDirectory = new File(xmmDir);
		if (xmmDirectory.isDirectory()) {
			File[] files = xmmDirectory.listFiles(new XSLTFileFilter());
			allFiles.addAll(Arrays.asList(files));
		}
		loadedFileSet.addAll(loadedFiles.keySet());
		// Add any new files
		Set<File> newFiles = new HashSet<File>(allFiles);
		newFiles.removeAll(loadedFileSet);
		// One factory, with the shared resolver, compiles every file in this pass.
		TransformerFactory tf = createTransformerFactory(xmmDir);
		for (File f : newFiles) {
			logger.trace("Adding file {}", f.getName());
			addFile(f, tf);
		}
		// remove any files no longer present
		Set<File> removedFiles = new HashSet<File>(loadedFileSet);
		removedFiles.removeAll(allFiles);
		for (File f : removedFiles) {
			logger.trace("Removing file {}", f.getName());
			removeFile(f);
		}
		// check if any existing files need reloading
		Set<File> existingFiles = new HashSet<File>(allFiles);
		existingFiles.retainAll(loadedFileSet);
		for (File f : existingFiles) {
			// The key is always present because existingFiles is a subset of loadedFileSet and
			// entries were only removed for files outside allFiles.
			long lastKnownTime = loadedFiles.get(f);
			if (f.lastModified() != lastKnownTime) {
				// Recompiling overwrites both the cache entry and the stored timestamp for the
				// same key.
				addFile(f, tf);
			}
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Clear the cache and remove any loaded files
	 */
	public static void clear() {
		// The resolver is kept, so later loads still resolve includes against the first xmmDir.
		cache.clear();
		loadedFiles.clear();
	}

	/**
	 * Build up the name of the XSLT file to use as the cache key. This removes
	 * the extension: all characters from the final dot onwards are stripped out
	 * 
	 * @param file The file to use to generate the cache key
	 * @return The cache key used to reference the XSLT
	 */
	private static String getXSLTName(File file) {
		logger.debug("Get XSLT name from file {}", file.getName());
		// The file name must contain a dot. For example, ATC-UNTAB-ParseMessageText.xsl gives
		// ATC-UNTAB-ParseMessageText, and a.b.xsl gives a.b.
		String fileName = file.getName();
		int extensionPoint = fileName.lastIndexOf('.');
		return fileName.substring(0, extensionPoint);
	}

	/**
	 * Adds the saxon:allow-all-built-in-types attribute to the root element and
	 * adds the saxon prefix to exclude-result-prefixes if it is not already there
	 * 
	 * @param doc Document to modify
	 */
	protected static void fixupDocumentForSaxon(Document doc) {
		logger.debug("Updating document for Saxon");
		Element root = doc.getDocumentElement();
		// This attribute lives in the Saxon namespace, bound to the saxon prefix declared by
		// setPrefix.
		Attr saxonAttr = doc.createAttributeNS("http://saxon.sf.net/", "allow-all-built-in-types");
		saxonAttr.setPrefix(SAXON_PREFIX);
		saxonAttr.setValue("yes");
		root.setAttributeNode(saxonAttr);

		String excludedPrefixes = root.getAttribute("exclude-result-prefixes");
		// A missing attribute reads as an empty string, so saxon becomes the only excluded prefix.
		if (excludedPrefixes.isEmpty()) {
			excludedPrefixes = SAXON_PREFIX;
		} else if (!excludedPrefixes.contains(SAXON_PREFIX)) {
			// The existing list is space separated, so "xs fn" becomes "xs fn saxon". The test is
			// a substring match.
			excludedPrefixes += " " + SAXON_PREFIX;
		}
		root.setAttribute("exclude-result-prefixes", excludedPrefixes);
	}
}
