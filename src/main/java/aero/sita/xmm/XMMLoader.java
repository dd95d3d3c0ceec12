/*
 * Discovers transaction handler classes in a directory, either loose class files or jars, and
 * files them in a table keyed by host, then transaction name, then version. enumerate drives the
 * work: it drops loaders for jars or library jars that changed, loads classes through per-jar
 * loaders chained to loaders for the jars named in each manifest Class-Path, and instantiates
 * every BaseXMMTransaction subclass it finds. It then parses each handler's interface definition
 * to read its Resource, Name and Version, and returns all the definitions wrapped in one
 * InterfaceDefinitionList string. reloadNeeded compares recorded file timestamps with the disk so
 * a caller can decide when to run enumerate again. getHandler answers lookups against the table
 * and only finds handlers after enumerate has filled it.
 */
package aero.sita.xmm;

import aero.sita.xmm.decode.XMM_Decode;
import aero.sita.xmm.exceptions.InvalidXMMHostException;
import aero.sita.xmm.exceptions.InvalidXMMTransactionException;
import aero.sita.xmm.exceptions.XMMException;
import aero.sita.xmm.util.LibraryClassLoader;
import aero.sita.xmm.util.LibraryJarClassLoader;
import aero.sita.xmm.util.SIPMap;
import aero.sita.xmm.util.Utilities;
import aero.sita.xmm.util.VersionsMap;
import aero.sita.xmm.util.XMMClassLoader;
import aero.sita.xmm.util.XMMJarClassLoader;
import aero.sita.xmm.xslt.XMM_XSLT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;

import org.apache.logging.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMMLoader {
    public static final String SCHEMA_URL = "http://www.sita.aero/runway/2.4/xmm/interfaceDefinition";
    private static final String EMPTY_INTERFACE_DEFINITION = "<InterfaceDefinitionList>\n</InterfaceDefinitionList>";
    private static final String THERE_ARE = "There are ";
    public static final XMMVersion DEFAULT_VERSION = new XMMVersion(1, 0, 0);
    private final XMMLogger logger = XMMLogger.getLogger(XMMLoader.class);
    /**
     * Host, then transaction name, then version, mapped to one handler instance. getHandler uses
     * the stored instance only for its class and creates a new instance on each call.
     * getInterfaceDefinition output is rebuilt from these stored instances.
     */
    private final Map<String, Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>>> transactionTable;
    /**
     * File to the lastModified time recorded when the file was loaded. Class files are stamped on
     * every load, but jars are stamped only when first seen (putIfAbsent), so a later edit to a
     * jar shows up as a newer time in checkXMMFiles.
     */
    private final Map<File, Long> viewedFiles;
    /**
     * Library files from the xmm.class.path or library-path property, each with the modification
     * time it had when setupClasspath read it.
     */
    private final Map<File, Long> libraryPath;
    private LibraryClassLoader libraryClassLoader;
    private XMMClassLoader fileLoader;
    /**
     * One loader per loaded XMM jar. A jar that has an entry here counts as already loaded, and
     * enumerate does not read it again until eviction removes the entry.
     */
    private final Map<File, XMMJarClassLoader> jarLoaders;
    /**
     * Loaders for jars named in manifest Class-Path entries, shared by every XMM jar that names
     * the same file. libraryJarFiles holds the time each one was loaded, and eviction compares
     * against it.
     */
    private final Map<File, LibraryJarClassLoader> libraryJarClassLoaders;
    private final Map<File, Long> libraryJarFiles;
    /**
     * Class-Path entries that did not exist when a jar was loaded. checkMissingDependencies makes
     * reloadNeeded return true once any of them appears on disk.
     */
    private final Set<File> missingDependencies = new HashSet<>();
    /**
     * enumerate creates both builders again on every run. parseInterfaceDefinition depends on
     * them, so it can only run after enumerate has set them.
     */
    private DocumentBuilder builder = null;
    private DocumentBuilder validatingBuilder = null;
    private Validator errorHandler = null;
    /**
     * Set by checkMapForReload whenever a tracked file is removed or modified. It is consumed at
     * the start of the next enumerate, which rebuilds the library class loader. The field is
     * volatile, so a flag set by a reloadNeeded call on one thread is seen by enumerate on
     * another.
     */
    private volatile boolean reloadLibrary = false;

    public XMMLoader() {

        logger.debug("Creating XMMLoader class");

        this.jarLoaders = new HashMap<>();
        this.libraryJarClassLoaders = new HashMap<>();
        this.libraryJarFiles = new HashMap<>();
        this.transactionTable = new SIPMap<>();
        this.viewedFiles = new HashMap<>();
        this.libraryPath = new HashMap<>();

        // Builds the library loader at once, because every file and jar loader created later takes
        // it as its parent.
        setupClasspath();
    }

    /**
     * Setup the library class path from the xmm.class.path or library-path system property.
     */
    private void setupClasspath() {
        logger.getCoreLogger().traceEntry("setupClasspath");
        libraryPath.clear();

        // xmm.class.path wins when both properties are set. If neither is set, libraryPath stays
        // empty and the loader is built over an empty set.
        String cp = (System.getProperty("xmm.class.path") != null) ? System.getProperty("xmm.class.path") : System.getProperty("library-path");

        if (cp != null) {
            // The string is split on the platform path separator. An entry that does not exist, or
            // that is a directory, is dropped without a message above debug level.
            String[] cpFiles = cp.split(File.pathSeparator);

            logger.debug("Classpath: {}", cp);
            for (String s : cpFiles) {
                File f = new File(s);
                if (f.exists() && f.isFile()) {
                    logger.debug("Loaded file {} from library path", f.getName());
                    libraryPath.put(f, f.lastModified());
                }

            }
        }

        // A new loader is created on each call. Loaders built earlier keep the parent they were
        // given when they were created.
        libraryClassLoader = new LibraryClassLoader(libraryPath.keySet());
        logger.getCoreLogger().traceExit();
    }

    /**
     * Gets the interface definition and attempts to parse it. If validation is required then it will parse the Interface
     * Definition in XSD from the stored internal XSD. If the Interface Definition file needs to be stored the string
     * will be stored in the StringBuilder
     * 
     * @return the Element of the interface definition that will be loaded
     */
    private Element parseInterfaceDefinition(BaseXMMTransaction handler, boolean validate, File file, StringBuilder interfaceBuilder)
            throws SAXException, IOException {
        logger.getCoreLogger().traceEntry("parseInterfaceDefinition: handler: {}, validate: {}, file: {}, interfaceBuilder: {}", handler, validate, Utilities.getName(file), interfaceBuilder);

        String interfaceDefinition = handler.getInterfaceDefinition();
        // The first parse does not validate and only reveals whether the root element already
        // declares a namespace.
        Document doc = builder.parse(new InputSource(new StringReader(interfaceDefinition)));
        Element docRoot = doc.getDocumentElement();

        boolean namespaceIncluded = docRoot.getNamespaceURI() != null;
        // A definition whose root is already namespaced is always validated, even when validate is
        // false. An un-namespaced definition with validate false is passed through as raw text,
        // without a FileName attribute.
        if (namespaceIncluded || validate) {

            if (!namespaceIncluded) {
                // Adds the default namespace so that the schema-bound validating builder applies
                // to an otherwise un-namespaced definition.
                interfaceDefinition = addSchema(interfaceDefinition);
            }

            // Each parse gets its own Validator, so one invalid definition does not fail the
            // definitions parsed after it.
            errorHandler = new Validator();
            validatingBuilder.setErrorHandler(errorHandler);
            doc = validatingBuilder.parse(new InputSource(new StringReader(interfaceDefinition)));
            docRoot = doc.getDocumentElement();

            // On a schema error the method returns null and leaves interfaceBuilder untouched. A
            // caller that reads the builder therefore gets an empty string.
            if (!errorHandler.isValid()) {
                logger.debug("An error was found parsing the interface definition");
                return logger.getCoreLogger().traceExit((Element) null);
            }

            // FileName is inserted after validation, so the schema never checks it. The returned
            // docRoot comes from the text as it was before FileName was added, while
            // interfaceBuilder receives the text that includes it.
            interfaceDefinition = addFilename(interfaceDefinition, file);
        }

        if (interfaceBuilder != null) {
            interfaceBuilder.append(interfaceDefinition);
        }
        return logger.getCoreLogger().traceExit(docRoot);
    }

    /**
     * Enumerate the XMM files and classes in the given directory, load their transaction handlers and reload the
     * XMM_XSLT and XMM_Decode files of that directory.
     * 
     * @return the interface definition list of all loaded transactions, or an empty list on error
     */
    public String enumerate(String xmmDir) {
        logger.getCoreLogger().traceEntry("enumerate: xmmDir: {}", xmmDir);

        try {
            // Rebuilds the library loader only after reloadNeeded has flagged a change to a
            // tracked file.
            if (reloadLibrary) {
                setupClasspath();
                reloadLibrary = false;
            }

            // The class-file loader is dropped on every run, and loadTransactions creates a new
            // one lazily. Loose class files are never in jarLoaders, so they are reloaded on every
            // enumerate.
            fileLoader = null;

            File xmmDirectory = new File(xmmDir);

            // only evict library jars if things were updated/deleted but not newly added
            Set<File> modifiedXMMFiles = checkXMMFiles();
            // Evicts the changed jars from jarLoaders and viewedFiles, so they fall into
            // toLoadXMMFiles below and load again through new loaders.
            evictModifiedLibraryFiles(modifiedXMMFiles);

            // get a list of all the XMM/class files
            Set<File> allXMMFiles = new HashSet<>();

            // listFiles returns null when the path is not a readable directory; in that case no
            // files are loaded.
            File[] allXMMFilesArray = xmmDirectory.listFiles(new XMMFileFilter());

            if (allXMMFilesArray != null) {
                allXMMFiles.addAll(Arrays.asList(allXMMFilesArray));
            }
            // Files gone from the directory are forgotten, so reloadNeeded does not report them
            // as removed again after this run.
            viewedFiles.keySet().retainAll(allXMMFiles);

            Set<File> toLoadXMMFiles = new HashSet<>();
            toLoadXMMFiles.addAll(allXMMFiles);
            // Jars that still have a loader are skipped. Their handlers stay in transactionTable
            // from the earlier run.
            toLoadXMMFiles.removeAll(jarLoaders.keySet()); // remove the files for jars already loaded

            File[] files = toLoadXMMFiles.toArray(new File[toLoadXMMFiles.size()]);
            List<LoadedTransaction> transactionObjectsToLoad = loadFiles(files, xmmDir);

            XMM_XSLT.reload(xmmDir);
            XMM_Decode.addDecodeFiles(xmmDir);

            // Validation is on by default. Any property value other than "true" (case ignored)
            // turns it off.
            boolean validate = Boolean.parseBoolean(System.getProperty("validate", "true"));

            // The builders are set after the classes are loaded but before any interface
            // definition is parsed, which is the order parseInterfaceDefinition requires.
            builder = Utilities.getDocumentBuilder(true);

            InputStream schemaStream = XMMLoader.class.getResourceAsStream("/xsd/InterfaceDefinition.xsd");
            validatingBuilder = Utilities.getDocumentBuilder(true, true, schemaStream);

            for (LoadedTransaction entry : transactionObjectsToLoad) {
                loadTransactionObject(validate, entry);
            }

            // These are the loaders that are current after this run. getUniqueVersions drops table
            // entries whose class came from an XMM loader outside this set, such as an evicted
            // jar's loader or the previous run's fileLoader.
            Set<ClassLoader> xmmLoaders = new HashSet<>(jarLoaders.values());
            if (fileLoader != null) {
                xmmLoaders.add(fileLoader);
            }

            // Builds the returned text from the whole table, not only from this run's new
            // handlers, so jars loaded in earlier runs are still included.
            Map<String, String> uniqueTransactions = getUniqueTransactions(validate, xmmLoaders);

            logger.trace("TransactionTable: {}", transactionTable);
            // Used only for debug output that lists every host, transaction and version now
            // registered.
            for (Map.Entry<String, Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>>> pair : transactionTable.entrySet()) {
                String hostKey = pair.getKey();
                Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> map = pair.getValue();
                for (Map.Entry<String, Map<XMMVersion, ? extends BaseXMMTransaction>> transPair : map.entrySet()) {
                    String transKey = transPair.getKey();
                    Map<XMMVersion, ? extends BaseXMMTransaction> versionMap = transPair.getValue();
                    for (XMMVersion versionKey : versionMap.keySet()) {
                        logger.debug("Host: {}\tTransaction: {}\tVersion: {}", hostKey, transKey, versionKey);
                    }
                }
            }
            return logger.getCoreLogger().traceExit(getInterfaceDefinition(uniqueTransactions));

        } catch (Exception e) {
            logger.withThrowable(e).log("Error generating InterfaceDefinition");
        } catch (OutOfMemoryError e) {
            logger.withThrowable(Level.FATAL, e).log("Memory exhausted. Could not generate Interface Definition");
        }
        return logger.getCoreLogger().traceExit(EMPTY_INTERFACE_DEFINITION);
    }

    /**
     * Load the transaction handlers / generate the interface definition
     */
    private void loadTransactionObject(boolean validate, LoadedTransaction entry) {
        logger.getCoreLogger().traceEntry("loadTransactionObject: validate: {}, entry: {}", validate, entry);

        File file = entry.getFile();
        BaseXMMTransaction handler = entry.getTransaction();

        String interfaceDefinition = null;
        try {
            StringBuilder interfaceBuilder = new StringBuilder();

            // interfaceBuilder is filled only when parsing and validation succeed.
            Element docRoot = parseInterfaceDefinition(handler, validate, file, interfaceBuilder);
            interfaceDefinition = interfaceBuilder.toString();

            // A definition that fails validation leaves the handler unregistered.
            if (docRoot == null) {
                logger.getCoreLogger().traceExit();
                return;
            }

            String host = docRoot.getAttribute("Resource");

            String trans = "";
            String versionString = "";

            // The wildcard namespace matches Transaction elements with or without the schema
            // namespace. If there are several, only the last one's Name and Version are kept. If
            // there are none, trans stays empty and the check below rejects the definition.
            final NodeList nodeList = docRoot.getElementsByTagNameNS("*", "Transaction");
            for (int transactionIndex = 0; transactionIndex < nodeList.getLength(); transactionIndex++) {
                final Element transactionElement = (Element) nodeList.item(transactionIndex);
                trans = transactionElement.getAttribute("Name");
                versionString = transactionElement.getAttribute("Version");
            }

            // DOM getAttribute returns an empty string for an absent attribute, so a missing
            // Resource or Name attribute ends up here. Whitespace-only values are rejected too.
            if (host.trim().isEmpty() || trans.trim().isEmpty()) {
                logInterfaceDefinitionError(interfaceDefinition, host, trans);
                logger.getCoreLogger().traceExit();
                return;
            }

            Map<XMMVersion, BaseXMMTransaction> versionMap;

            // For example, "2.1" becomes version 2.1. An empty or non-numeric string becomes
            // DEFAULT_VERSION, 1.0.0.
            XMMVersion version = getVersion(versionString);

            // The host and transaction levels are created lazily. Every version map is created as
            // a VersionsMap, which is what getHandler casts to.
            if (transactionTable.containsKey(host)) {
                Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> transactionMap = transactionTable.get(host);
                if (transactionMap.containsKey(trans)) {
                    versionMap = (Map<XMMVersion, BaseXMMTransaction>) transactionMap.get(trans);
                } else {
                    logger.trace("Creating new VersionsMap for {}", trans);
                    versionMap = new VersionsMap<>();
                    transactionMap.put(trans, versionMap);
                }
            } else {
                logger.trace("Creating new TransactionMap for {}", host);
                Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> transactionMap = new HashMap<>();
                transactionTable.put(host, transactionMap);
                logger.trace("Creating new VersionsMap for {} in new TransactionMap", trans);
                versionMap = new VersionsMap<>();
                transactionMap.put(trans, versionMap);
            }
            // a handler already loaded for the same version is replaced; two identical versions of the same
            // transaction are not wanted
            versionMap.put(version, handler);
            logger.trace("loadTransactionObject: transactionsTable: {}", transactionTable);
        } catch (SAXException e) {
            logger.error(e.getMessage());
            logger.error("Cannot read interfaceDefinition: " + interfaceDefinition, e);
        } catch (IOException e) {
            logger.error("Error reading interfaceDefinition: " + interfaceDefinition, e);
        }
        logger.getCoreLogger().traceExit();
    }

    /**
     * Writes an error if something goes wrong during loadTransactionObject. This indicates that the content of the
     * InterfaceDefinition was empty or was not valid
     */
    private void logInterfaceDefinitionError(String interfaceDefinition, String host, String transaction) {
        logger.getCoreLogger().traceEntry("logInterfaceDefinitionError: interfaceDefinition: {}, host: {}, transaction: {}", interfaceDefinition, host, transaction);

        logger.error("Invalid InterfaceDefinition: " + interfaceDefinition);
        // Tests for exactly empty, while the caller tests trimmed values. A whitespace-only host
        // or name therefore logs only the invalid-definition line.
        if (host.equals("")) {
            logger.error("No host");
        }
        if (transaction.equals("")) {
            logger.error("No Transaction");
        }
        logger.getCoreLogger().traceExit();
    }

    /**
     * Get the unique transactions from all the {@link XMMVersion} objects for each transaction
     */
    private Map<String, String> getUniqueTransactions(boolean validate, Set<ClassLoader> xmmLoaders) {
        logger.getCoreLogger().traceEntry("getUniqueTransactions: validate: {}, xmmLoaders: {}", validate, xmmLoaders);

        Map<String, String> uniqueTransactions = new HashMap<>();
        // Iterates over every host and transaction in the table, not only those loaded in this
        // run.
        for (Map.Entry<String, Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>>> entry : transactionTable.entrySet()) {
            String hostKey = entry.getKey();
            Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> map = entry.getValue();
            for (Map.Entry<String, Map<XMMVersion, ? extends BaseXMMTransaction>> transactionEntry : map.entrySet()) {
                getUniqueVersions(validate, xmmLoaders, uniqueTransactions, hostKey, transactionEntry);
            }
        }

        return logger.getCoreLogger().traceExit(uniqueTransactions);
    }

    /**
     * Add all the unique versions to a map
     */
    private void getUniqueVersions(boolean validate, Set<ClassLoader> xmmLoaders, Map<String, String> uniqueTransactions, String hostKey, Map.Entry<String, Map<XMMVersion, ? extends BaseXMMTransaction>> entry) {
        logger.getCoreLogger().traceEntry("getUniqueVersions: validate: {}, xmmLoaders: {}, uniqueTransactions: {}, hostKey: {}, entry: {}", validate, xmmLoaders, uniqueTransactions, hostKey, entry);

        String transKey = entry.getKey();
        Map<XMMVersion, ? extends BaseXMMTransaction> versionMap = entry.getValue();
        for (Map.Entry<XMMVersion, ? extends BaseXMMTransaction> versionsEntry : versionMap.entrySet()) {
            XMMVersion versionKey = versionsEntry.getKey();
            BaseXMMTransaction handler = versionsEntry.getValue();

            // Only handlers from XMM class or jar loaders are checked against the current loaders.
            // Handlers loaded by any other loader are always kept.
            ClassLoader cl = handler.getClass().getClassLoader();
            if (cl instanceof XMMClassLoader || cl instanceof XMMJarClassLoader) {
                if (!xmmLoaders.contains(cl)) {
                    logger.debug("Removing transaction Host: {}\tTransaction: {}\tVersion: {}", hostKey, transKey, versionKey);
                    versionMap.remove(versionKey);
                    continue;
                }
            }

            StringBuilder interfaceBuilder = new StringBuilder();
            File f = handler.getOriginalFile();
            try {
                // Parses again to regenerate the text with FileName taken from getOriginalFile,
                // which LoadedTransaction set. If validation fails, the empty builder is still
                // stored under this key.
                parseInterfaceDefinition(handler, validate, f, interfaceBuilder);
                // The key is host and transaction name joined together. When a transaction has
                // several versions, the version iterated last overwrites the others, so one
                // definition per transaction is returned.
                uniqueTransactions.put(hostKey + transKey, interfaceBuilder.toString());
            } catch (IOException | SAXException ex) {
                logger.warn("Could not parse interface definition", ex);
            }
        }
        logger.getCoreLogger().traceExit();
    }

    /**
     * Check to see if there are any changes in the directory compared to what was seen before.
     */
    public boolean reloadNeeded(String xmmDirectory) {
        logger.getCoreLogger().traceEntry("reloadNeeded: xmmDirectory: {}", xmmDirectory);

        // local copy so that the map is not modified while it is iterated over
        Set<File> previouslyViewed = new HashSet<>(viewedFiles.keySet());

        // only files modified more than 5 minutes ago trigger a reload, so files still being written are skipped
        Calendar currentTime = Calendar.getInstance();
        // Sets the threshold five minutes before now. For example, at 12:10 the threshold is
        // 12:05, so a file modified at 12:07 triggers a reload only once a check runs after 12:12.
        currentTime.add(Calendar.MINUTE, -5);

        // a missing dependency of a jar may exist now
        if (checkMissingDependencies()) {
            return logger.getCoreLogger().traceExit(true);
        }

        // Check our file library's for any potential changes
        if (checkMapForReload(currentTime, libraryPath, "library")) {
            return logger.getCoreLogger().traceExit(true);
        }
        if (checkMapForReload(currentTime, libraryJarFiles, "library jar")) {
            return logger.getCoreLogger().traceExit(true);
        }
        if (checkMapForReload(currentTime, viewedFiles, "XMM")) {
            return logger.getCoreLogger().traceExit(true);
        }

        // Unpackaged XMM files
        File directory = new File(xmmDirectory);
        if (directory.isDirectory()) {
            // A XMM Class or jar was added or deleted
            File[] fileList = directory.listFiles(new XMMFileFilter());
            // True when the listing holds a file not seen before, or when the listing is empty
            // while files had been seen before. For example, seen {a.jar} and now {a.jar, b.jar}
            // gives true; seen {a.jar} and now {} gives true; seen {} and now {} gives false. A
            // removed file is caught earlier, when checkMapForReload finds it missing.
            if ((!previouslyViewed.containsAll(Arrays.asList(fileList)) || fileList.length == 0)
                    && (!previouslyViewed.isEmpty() || fileList.length != 0)) {
                logger.info("Files changed since last load. Reloading XMM Files");

                // some diagnostics
                Set<File> diff = new HashSet<>(Arrays.asList(fileList));
                diff.removeAll(previouslyViewed);
                for (File f : diff) {
                    logger.debug("File {} found but not loaded", f.getName());
                }
                return logger.getCoreLogger().traceExit(true);
            }
        }
        // With no loader-level change, the result depends on whether the XSLT or decode files in
        // the directory need reloading.
        return logger.getCoreLogger().traceExit(XMM_XSLT.reloadNeeded(xmmDirectory) || XMM_Decode.reloadNeeded(xmmDirectory));
    }

    /**
     * Check to see if the any files that were not found are now found
     */
    private boolean checkMissingDependencies() {
        logger.getCoreLogger().traceEntry("checkMissingDependencies");
        boolean triggerReload = false;
        Iterator<File> it = missingDependencies.iterator();
        while (it.hasNext()) {
            File f = it.next();
            // Removing the file as soon as it exists makes each appearance trigger only one
            // reload. If the jar still fails on that reload, getLibraryJarFileList adds the
            // missing file back.
            if (f.exists()) {
                it.remove();
                triggerReload = true;
            }
        }
        return logger.getCoreLogger().traceExit(triggerReload);
    }

    /**
     * Check for any removed or modified files in the provided map
     */
    private boolean checkMapForReload(Calendar currentTime, Map<File, Long> map, String type) {
        logger.getCoreLogger().traceEntry("checkMapForReload: currentTime: {}, map: {}, type: {}", currentTime, map, type);
        // The two Calendar objects are reused for every entry, and only their time is reset.
        Calendar modifiedTime = Calendar.getInstance();
        Calendar lastLoadTime = Calendar.getInstance();
        for (Map.Entry<File, Long> entry : map.entrySet()) {
            File f = entry.getKey();
            // A removed file triggers a reload at once, whatever the time threshold.
            if (!f.exists()) {
                logger.info(f.getName() + " removed. Reloading " + type + " files");
                reloadLibrary = true;
                return logger.getCoreLogger().traceExit(true);
            }
            modifiedTime.setTimeInMillis(f.lastModified());
            lastLoadTime.setTimeInMillis(entry.getValue());
            // Any difference between the recorded and current time counts, including an older
            // time. For example, a file restored from a backup counts as a change.
            if (lastLoadTime.compareTo(modifiedTime) != 0) {
                // Checks that the modification happened before the five-minute threshold, so a
                // file still being written does not trigger a reload.
                if (modifiedTime.compareTo(currentTime) < 0) {
                    logger.info(f.getName() + " modified. Reloading " + type + " files");
                    reloadLibrary = true;
                    return logger.getCoreLogger().traceExit(true);
                }
            }
        }
        return logger.getCoreLogger().traceExit(false);
    }

    /**
     * Loads the transactions from the list of XMM files and records the files in the viewedFiles map.
     */
    private List<LoadedTransaction> loadFiles(File[] files, String xmmDir) {
        logger.getCoreLogger().traceEntry("loadFiles: files: {}, xmmDir: {}", files, xmmDir);

        List<LoadedTransaction> mappingObjects = new ArrayList<>();

        for (File f : files) {
            List<LoadedTransaction> xmms = loadTransactions(f, xmmDir);
            // A class file that is not a transaction, or a jar with none, only produces a warning.
            if (!xmms.isEmpty()) {
                mappingObjects.addAll(xmms);
            } else {
                logger.warn("Could not add transactions for " + f);
            }
        }
        return logger.getCoreLogger().traceExit(mappingObjects);
    }

    /**
     * Interrogate the classes in a file or a jar
     */
    private List<LoadedTransaction> loadTransactions(File fileToLoad, String xmmDir) {
        logger.getCoreLogger().traceEntry("loadTransactions: fileToLoad: {}, xmmDir: {}", Utilities.getName(fileToLoad), xmmDir);

        if (fileToLoad == null) {
            logger.warn("fileToLoad is null");
            return logger.getCoreLogger().traceExit(new ArrayList<>());
        }
        // For a loose class file only the file name, such as Foo.class, is passed on. The class is
        // therefore looked up by simple name, with no package.
        if (fileToLoad.toString().endsWith(".class")) {
            // All class files in one enumerate run share the same file loader.
            if (fileLoader == null) {
                fileLoader = new XMMClassLoader(libraryClassLoader, xmmDir);
            }
            logger.debug("Reading the class {} from file", fileToLoad.toString());

            viewedFiles.put(fileToLoad, fileToLoad.lastModified());
            String className = fileToLoad.getName();

            BaseXMMTransaction xmm = addTransaction(fileLoader, className);
            if (xmm == null) {
                return logger.getCoreLogger().traceExit(new ArrayList<>());
            }
            return logger.getCoreLogger().traceExit(Arrays.asList(new LoadedTransaction(fileToLoad, xmm)));
        } else {
            // putIfAbsent keeps the time the jar was first seen, so a later edit stays visible to
            // checkXMMFiles.
            putIfAbsent(viewedFiles, fileToLoad);
            try (JarFile jarFile = new JarFile(fileToLoad.getCanonicalPath())) {
                Enumeration<JarEntry> entries = jarFile.entries();

                // Manifest dependencies are resolved before the jar loader is made. A missing
                // dependency throws XMMException, caught below. In that case the jar has a
                // viewedFiles entry but no jarLoaders entry, so the next enumerate tries it again.
                List<LibraryJarClassLoader> classLoaders = getLibraryJarFileList(jarFile);

                // get the jar loader. If the file has been touched create a new ClassLoader for this jar. Renaming the
                // file will create a new loader and load the contents of the file again.
                XMMJarClassLoader loader = getJarLoader(fileToLoad, jarFile, classLoaders);

                List<LoadedTransaction> transactions = new ArrayList<>();

                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    String className = jarEntry.toString();

                    if (className.endsWith(".class")) {
                        // turn the entry path into a class name, e.g. com/my/Class.class becomes com.my.Class.class
                        className = className.replace('/', '.');

                        logger.debug("Loading class {} from Jar {}", className, fileToLoad.toString());

                        // Every class entry is loaded, including nested classes. Classes that are
                        // not BaseXMMTransaction subclasses return null and are skipped.
                        BaseXMMTransaction xmm = addTransaction(loader, className);
                        if (xmm != null) {
                            transactions.add(new LoadedTransaction(fileToLoad, xmm));
                        }
                    }
                }

                return logger.getCoreLogger().traceExit(transactions);
            } catch (FileNotFoundException e) {
                logger.withThrowable(e).log("Can not find file '{}'", fileToLoad.getName());
            } catch (IOException e) {
                logger.withThrowable(e).log("IOException reading file {}", fileToLoad.getName());
            } catch (XMMException e) {
                logger.withThrowable(e).log("Error loading file " + fileToLoad.getName());
            }
        }

        return logger.getCoreLogger().traceExit(new ArrayList<>());
    }

    /**
     * Add the files that have not been loaded yet
     */
    private void putIfAbsent(Map<File, Long> map, File file) {
        logger.getCoreLogger().traceEntry("putIfAbsent: map: {}, file: {}", map, Utilities.getName(file));
        map.putIfAbsent(file, file.lastModified());
        logger.getCoreLogger().traceExit();
    }

    /**
     * Get the ClassLoaders for a Jar file if not already loaded. This preserves and uses the same context if already
     * loaded and touched. This is done to re-saved jar files do not access old code
     */
    private XMMJarClassLoader getJarLoader(File file, JarFile jarFile, List<LibraryJarClassLoader> classLoaders) {
        logger.getCoreLogger().traceEntry("getJarLoader: file: {}, jarFile: {}, classLoaders: {}", Utilities.getName(file), Utilities.getName(jarFile),
                classLoaders);

        // A jar that already has a loader keeps it, so its classes are not defined a second time.
        if (jarLoaders.containsKey(file)) {
            return logger.getCoreLogger().traceExit(jarLoaders.get(file));
        }

        if (logger.isDebugEnabled()) {
            StringBuilder cls = new StringBuilder();
            for (LibraryJarClassLoader cl : classLoaders) {
                cls.append(cl.getName()).append(" ");
            }

            logger.debug("Creating classloader with library: {}", cls.toString());
        }

        // The jar loader gets the library path loader as parent, plus the loaders of the jars its
        // manifest names.
        XMMJarClassLoader loader = new XMMJarClassLoader(libraryClassLoader, jarFile, classLoaders);
        jarLoaders.put(file, loader);
        return logger.getCoreLogger().traceExit(loader);
    }

    /**
     * Get a list of classloaders from the relevant library files
     */
    private List<LibraryJarClassLoader> getLibraryJarFileList(JarFile jarFile) throws IOException, XMMException {
        logger.getCoreLogger().traceEntry("getLibraryJarFileList: jarFile: {}", Utilities.getName(jarFile));

        if (jarFile == null) {
            logger.warn("jarFile is null");
            return logger.getCoreLogger().traceExit(new ArrayList<>());
        }

        List<LibraryJarClassLoader> classLoaders = new ArrayList<>();

        // A jar without a manifest has no library dependencies.
        Manifest mani = jarFile.getManifest();
        if (mani == null) {
            return logger.getCoreLogger().traceExit(classLoaders);
        }

        String path = mani.getMainAttributes().getValue("Class-Path");

        if (path != null && !path.trim().isEmpty()) {
            // Entries are split on single spaces. Each one is turned into a File, so a relative
            // entry is resolved against the process working directory, not the jar's folder.
            final String[] dependencies = path.split(" ");

            for (String s : dependencies) {
                File libFile = new File(s);
                // The first missing entry aborts the whole jar. It is recorded so that
                // reloadNeeded can notice when the file appears.
                if (!libFile.exists()) {
                    logger.error("The file {} does not exist", libFile);
                    missingDependencies.add(libFile);
                    throw new XMMException("Missing dependency " + libFile + " for " + jarFile.getName());
                } else if (libFile.isFile()) {
                    // A library jar already loaded is shared, not loaded again.
                    if (libraryJarClassLoaders.containsKey(libFile)) {
                        classLoaders.add(libraryJarClassLoaders.get(libFile));
                    } else {
                        logger.debug("Loading library jar file {}", libFile);
                        JarFile libraryJarFile = new JarFile(libFile);

                        List<LibraryJarClassLoader> libClassLoaders = null;
                        try {
                            // A library jar's own Class-Path is resolved first, so the library
                            // loaders form a dependency tree. A failure anywhere below aborts this
                            // jar too, after the open JarFile is closed.
                            libClassLoaders = getLibraryJarFileList(libraryJarFile);
                        } catch (XMMException e) {
                            libraryJarFile.close();
                            throw new XMMException("Missing dependency " + libFile + " for " + jarFile.getName(), e);
                        } catch (IOException e) {
                            libraryJarFile.close();
                            throw e;
                        }

                        LibraryJarClassLoader cl = new LibraryJarClassLoader(libraryClassLoader, libraryJarFile, libClassLoaders);
                        libraryJarClassLoaders.put(libFile, cl);
                        // The load time is recorded so that reloadNeeded and
                        // evictModifiedLibraryFiles can detect later edits.
                        libraryJarFiles.put(libFile, libFile.lastModified());

                        classLoaders.add(cl);

                        // The JarFile is closed once the loader has been built from it.
                        libraryJarFile.close();
                    }
                } else {
                    logger.warn("Skipping '" + libFile + "', it is not a file");
                }
            }
        } else {
            logger.warn("The Class-Path is empty");
        }
        return logger.getCoreLogger().traceExit(classLoaders);
    }

    /**
     * Get a class by name and instantate if possible. This will use the ClassLoader to load the class
     * 
     * @return An instance of the Class {@link BaseXMMTransaction} loaded into memory from the transaction handler file
     */
    private BaseXMMTransaction addTransaction(ClassLoader loader, String className) {
        logger.getCoreLogger().traceEntry("addTransaction: loader: {}, className: {}", loader, className);

        if (loader == null) {
            return logger.getCoreLogger().traceExit((BaseXMMTransaction) null);
        }

        // Remove the .class extension
        className = className.substring(0, className.length() - 6);

        Class<?> c;
        try {
            // ClassNotFoundException, NoClassDefFoundError and any Exception are logged and turned
            // into null. Other linkage errors are not caught here.
            c = loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            logger.error("Class " + className + " not found", e);
            return logger.getCoreLogger().traceExit((BaseXMMTransaction) null);
        } catch (NoClassDefFoundError e) {
            logger.error("Class definition not found: " + e.getMessage(), e);
            return logger.getCoreLogger().traceExit((BaseXMMTransaction) null);
        } catch (Exception e) {
            logger.error("General Exception - Class " + className + " not found", e);
            return logger.getCoreLogger().traceExit((BaseXMMTransaction) null);
        }

        // Only BaseXMMTransaction subclasses are instantiated, and they need a usable no-argument
        // constructor. An abstract class or a failing constructor gives null after logging.
        if (BaseXMMTransaction.class.isAssignableFrom(c)) {
            try {
                return logger.getCoreLogger().traceExit((BaseXMMTransaction) c.getDeclaredConstructor().newInstance());
            } catch (InstantiationException e) {
                logger.error("Could not instantiate " + className, e);
            } catch (IllegalAccessException e) {
                logger.error("Illegal Access exception " + className, e);
            } catch (Exception e) {
                logger.error("Error creating the class " + className, e);
            } catch (NoClassDefFoundError e) {
                logger.error("Dependent class definition not found: " + e.getMessage(), e);
            }
        }
        return logger.getCoreLogger().traceExit((BaseXMMTransaction) null);
    }

    /**
     * Add in the Schema
     */
    private String addSchema(String interfaceDefinition) {
        logger.getCoreLogger().traceEntry("addSchema: interfaceDefinition: {}", interfaceDefinition);

        // Inserts the namespace just before the first "Resource=" found anywhere in the text. For
        // example, <InterfaceDefinition Resource="H"> becomes <InterfaceDefinition xmlns="..."
        // Resource="H">. Text that starts with "Resource=", or does not contain it, is returned
        // unchanged.
        int position = interfaceDefinition.indexOf("Resource=");
        if (position > 0) {
            StringBuilder schemaDefinition = new StringBuilder();
            schemaDefinition.append(interfaceDefinition.substring(0, position));
            schemaDefinition.append("xmlns=\"").append(SCHEMA_URL).append("\" ");
            schemaDefinition.append(interfaceDefinition.substring(position));

            interfaceDefinition = schemaDefinition.toString();
        } else {
            logger.error("Unable to add schema to interface definition: " + interfaceDefinition);
        }

        return logger.getCoreLogger().traceExit(interfaceDefinition);
    }

    /**
     * Add in the file path. This allows the loader to find out the orginal file location if a jar file has changed
     */
    private String addFilename(String interfaceDefinition, File file) {
        logger.getCoreLogger().traceEntry("addFilename: interfaceDefinition: {}, file: {}", interfaceDefinition, Utilities.getName(file));

        if (file == null) {
            logger.warn("file was null");
            return logger.getCoreLogger().traceExit(interfaceDefinition);
        }

        // Same insertion point as addSchema. For example, <InterfaceDefinition Resource="H">
        // becomes <InterfaceDefinition FileName="/dir/a.jar" Resource="H">.
        int position = interfaceDefinition.indexOf("Resource=");
        if (position > 0) {
            StringBuilder fileNameDefinition = new StringBuilder();
            fileNameDefinition.append(interfaceDefinition.substring(0, position));
            fileNameDefinition.append("FileName=\"").append(file.toString()).append("\" ");
            fileNameDefinition.append(interfaceDefinition.substring(position));

            interfaceDefinition = fileNameDefinition.toString();
        } else {
            logger.error("Unable to add file name to interface definition: " + interfaceDefinition);
        }
        return logger.getCoreLogger().traceExit(interfaceDefinition);
    }

    /**
     * Concatenates the definitions in HashMap order, with no separator between them. An empty map
     * gives the same text as EMPTY_INTERFACE_DEFINITION.
     */
    private String getInterfaceDefinition(Map<String, String> transactions) {
        logger.getCoreLogger().traceEntry("getInterfaceDefinition: transactions: {}", transactions);

        StringBuilder interfaceDefinitionList = new StringBuilder("<InterfaceDefinitionList>\n");
        for (String interfaceDefinition : transactions.values()) {
            interfaceDefinitionList.append(interfaceDefinition);
        }
        interfaceDefinitionList.append("</InterfaceDefinitionList>");
        return logger.getCoreLogger().traceExit(interfaceDefinitionList.toString());
    }

    private XMMVersion getVersion(String versionString) {
        logger.getCoreLogger().traceEntry("getVersion: versionString: {}", versionString);

        if (!versionString.trim().isEmpty()) {
            // Splits on a literal dot. For example, "2.0.1" gives {2, 0, 1}.
            String[] versionArray = versionString.split("\\.");
            int[] intArray = new int[versionArray.length];
            try {
                for (int i = 0; i < versionArray.length; i++) {
                    intArray[i] = Integer.parseInt(versionArray[i]);
                }
                return logger.getCoreLogger().traceExit(new XMMVersion(intArray));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid version string: '" + versionString + "'. Using default version.");
            }
        }
        return logger.getCoreLogger().traceExit(DEFAULT_VERSION);
    }

    /**
     * Get a handler from the transaction table
     * 
     * @param host the host attribute
     * @param transactionName the transaction tag
     * @param version the version
     * @return a new instance of the transaction handler
     * @throws InvalidXMMHostException something is wrong with the host
     * @throws InvalidXMMTransactionException something is wrong with the transaction
     */
    public <T extends BaseXMMTransaction> T getHandler(String host, String transactionName, XMMVersion version)
            throws InvalidXMMHostException, InvalidXMMTransactionException {
        logger.getCoreLogger().traceEntry("getHandler(): host: {}, transactionName: {}, version: {}", host, transactionName, version);

        if (transactionTable.containsKey(host)) {
            Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> transactions = transactionTable.get(host);
            if (transactions.containsKey(transactionName)) {
                // The cast holds because loadTransactionObject creates every version map as a
                // VersionsMap. Which stored version is chosen for the requested one is decided by
                // getTransaction.
                VersionsMap<XMMVersion, BaseXMMTransaction> versions = (VersionsMap<XMMVersion, BaseXMMTransaction>) transactions.get(transactionName);
                try {
                    Class<? extends BaseXMMTransaction> handlerClass = versions.getTransaction(version).getClass();
                    // A fresh instance is created from the stored handler's class, so each caller
                    // gets its own object.
                    return logger.getCoreLogger().traceExit((T) createNewHandler(handlerClass));
                } catch (XMMException e) {
                    StringBuilder errorMsg = new StringBuilder();
                    errorMsg.append("Transaction '").append(transactionName).append("' Version ").append(version)
                            .append(" not available on host '").append(host).append("'");

                    logger.withThrowable(e).log(errorMsg.toString());
                    logger.error(e.getMessage());

                    // Failures from getTransaction and from createNewHandler both reach callers as
                    // InvalidXMMTransactionException.
                    throw new InvalidXMMTransactionException(errorMsg.toString(), e);
                }
            } else {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("Transaction '").append(transactionName).append("' not available on host '").append(host)
                        .append("'");
                logger.error(errorMsg.toString());
                throw new InvalidXMMTransactionException(errorMsg.toString());
            }
        } else {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("Host '").append(host).append("' not present");
            logger.error(errorMsg.toString());
            throw new InvalidXMMHostException(errorMsg.toString());
        }
    }

    /**
     * Create a new instance of the handler
     * 
     * @param handlerClass the class used to create an instance of the Transaction
     * @return an instance of the transaction handler
     */
    private Object createNewHandler(Class<? extends BaseXMMTransaction> handlerClass) throws XMMException {
        logger.getCoreLogger().traceEntry("createNewHandler: handlerClass: {}", handlerClass);

        try {
            // Requires a no-argument constructor. Reflection failures, or an exception thrown by
            // the constructor, are wrapped in XMMException.
            return logger.getCoreLogger().traceExit(handlerClass.getDeclaredConstructor().newInstance());
        } catch (IllegalAccessException | InstantiationException e) {
            throw new XMMException("Could not instantiate new class: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Exception instantiating the new class");
            throw new XMMException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Purge missing and modified files from our map
     * 
     * @param touchedXMMFiles a set containing the transaction handlers that have been modified since last loaded
     */
    private void evictModifiedLibraryFiles(Set<File> touchedXMMFiles) {
        logger.getCoreLogger().traceEntry("evictModifiedLibraryFiles: touchedXMMFiles: {}", touchedXMMFiles);

        Set<LibraryJarClassLoader> removedLoaders = new HashSet<>();
        Set<File> toBeRemoved = new HashSet<>();

        for (Map.Entry<File, LibraryJarClassLoader> pair : libraryJarClassLoaders.entrySet()) {
            File f = pair.getKey();
            // A library jar is kept only if it still exists and is not newer than its recorded
            // time. For example, recorded 1000 and now 2000 means it is evicted.
            if (f.exists() && f.lastModified() <= libraryJarFiles.get(f)) {
                continue;
            }

            logger.debug("removing library class loader for {}", f);

            removedLoaders.add(pair.getValue());
            toBeRemoved.add(f);
        }

        for (File f : toBeRemoved) {
            libraryJarClassLoaders.remove(f);
            libraryJarFiles.remove(f);
        }

        // Adds to removedLoaders every library loader that depends, directly or through others, on
        // an evicted one.
        evictRemovedLibraryDependencies(removedLoaders);

        toBeRemoved.clear();
        Iterator<Map.Entry<File, XMMJarClassLoader>> it = jarLoaders.entrySet().iterator();
        Set<LibraryJarClassLoader> usedLoaders = new HashSet<>();
        while (it.hasNext()) {
            Map.Entry<File, XMMJarClassLoader> e = it.next();
            File f = e.getKey();
            XMMJarClassLoader cl = e.getValue();
            usedLoaders.clear();
            // An XMM jar loader is evicted if it uses any removed library loader, or if its own
            // jar changed.
            usedLoaders.addAll(cl.getLibraryJarClassLoaders());
            usedLoaders.retainAll(removedLoaders);
            if (!usedLoaders.isEmpty() || touchedXMMFiles.contains(f)) {
                logger.debug("removing XMM class loader for {}", f);
                toBeRemoved.add(f);
            }
        }

        for (File f : toBeRemoved) {
            // Dropping the viewedFiles entry lets loadTransactions record the new time when the
            // jar is loaded again.
            jarLoaders.remove(f);
            viewedFiles.remove(f);
        }
        logger.getCoreLogger().traceExit();
    }

    /**
     * Purge the missing and modified library files from the map
     * 
     * @param removedLoaders the set of jar / class files that have been removed or modified
     */
    private void evictRemovedLibraryDependencies(Set<LibraryJarClassLoader> removedLoaders) {
        logger.getCoreLogger().traceEntry("evictRemovedLibraryDependencies: removedLoaders: {}", removedLoaders);
        Set<LibraryJarClassLoader> usedLoaders = new HashSet<>();
        Set<File> toBeRemoved = new HashSet<>();

        // Repeats until a pass removes nothing. For example, if A depends on B and B depends on C,
        // and C was removed, B and then A are removed in at most two passes. removedLoaders is the
        // caller's set and grows in place, so the caller then sees every removed loader.
        do {
            toBeRemoved.clear();
            Iterator<Map.Entry<File, LibraryJarClassLoader>> it = libraryJarClassLoaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<File, LibraryJarClassLoader> e = it.next();
                LibraryJarClassLoader cl = e.getValue();
                usedLoaders.clear();
                usedLoaders.addAll(cl.getLibraryJarClassLoaders());
                usedLoaders.retainAll(removedLoaders);

                if (!usedLoaders.isEmpty()) {
                    logger.debug("removing library class loader for {}", e.getKey());
                    removedLoaders.add(cl);
                    toBeRemoved.add(e.getKey());
                }
            }
            for (File f : toBeRemoved) {
                libraryJarClassLoaders.remove(f);
                libraryJarFiles.remove(f);
            }
        } while (!toBeRemoved.isEmpty());
        logger.getCoreLogger().traceExit();
    }

    private Set<File> checkXMMFiles() {
        logger.getCoreLogger().traceEntry("checkXMMFiles");

        Set<File> files = new HashSet<>();

        for (File f : jarLoaders.keySet()) {
            // Relies on each loaded jar having a stamp in viewedFiles, which loadTransactions
            // records before creating the jar's loader. A deleted jar, or one newer than its
            // stamp, is reported.
            if (!f.exists() || f.lastModified() > viewedFiles.get(f)) {
                files.add(f);
            }
        }
        return logger.getCoreLogger().traceExit(files);
    }

    public int getTransactionCount(String host, String transactionName) {
        logger.getCoreLogger().traceEntry("getTransactionCount: host: {}, transactionName: {}", host, transactionName);
        // Counts the versions registered for one transaction. The results of the nested lookups
        // are used without checks, so the host and transaction must already be registered.
        return logger.getCoreLogger().traceExit(transactionTable.get(host).get(transactionName).size());
    }

    protected void printDebugDetails() {
        logger.getCoreLogger().traceEntry("printDebugDetails");

        int numberOfTransactions = 0;

        for (Map<String, Map<XMMVersion, ? extends BaseXMMTransaction>> m : transactionTable.values()) {
            for (Map<XMMVersion, ? extends BaseXMMTransaction> sm : m.values()) {
                numberOfTransactions = numberOfTransactions + sm.size();
            }
        }
        // Logged at fatal level so the counts appear under any log level except off. The two
        // "loadedFiles" lines report viewedFiles and then libraryPath.
        logger.fatal(THERE_ARE + numberOfTransactions + " objects in the HostTransaction table");
        logger.fatal(THERE_ARE + viewedFiles.keySet().size() + " loadedFiles");
        logger.fatal(THERE_ARE + libraryPath.keySet().size() + " loadedFiles");
        logger.fatal(THERE_ARE + jarLoaders.size() + " JarClassLoaders");
        logger.fatal(THERE_ARE + libraryJarClassLoaders.size() + " LibraryJarClassLoaders");
        logger.getCoreLogger().traceExit();
    }

    /**
     * Pairs a handler with the file it came from, either a .class file or a jar. The constructor
     * stamps that file on the handler, and getUniqueVersions later reads it back to regenerate the
     * FileName attribute.
     */
    public static class LoadedTransaction {
        private final File file;
        private final BaseXMMTransaction transaction;

        public LoadedTransaction(File file, BaseXMMTransaction transaction) {
            this.file = file;
            this.transaction = transaction;
            if (transaction != null) {
                transaction.setOriginalFile(file);
            }
        }

        public File getFile() {
            return file;
        }

        public BaseXMMTransaction getTransaction() {
            return transaction;
        }

    }

    /**
     * Collects parse errors instead of throwing them. Errors and fatal errors mark the definition
     * invalid, while warnings are only logged. It is an inner class so it can use the loader's
     * logger.
     */
    private class Validator extends DefaultHandler {
        private boolean valid = true;
        private SAXParseException parseException;

        @Override
        public void error(SAXParseException e) throws SAXException {
            valid = false;
            this.parseException = e;
            logger.error("Parsing::error: " + parseException.getMessage());
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            valid = false;
            this.parseException = e;
            logger.fatal("Parsing::fatal: " + parseException.getMessage());
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
            this.parseException = e;
            logger.warn("Parsing::warning: " + parseException.getMessage());
        }

        public boolean isValid() {
            return valid;
        }
    }
}
