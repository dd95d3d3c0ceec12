/*
 * Static registry of decode maps read from a directory. addDecodeFiles lists the .dec and
 * .properties files, parses each into a name and a key-to-value map, builds a fresh cache keyed by
 * decode name and records each file's modification time. reloadNeeded compares those recorded
 * times and the current listing to tell the caller whether to call addDecodeFiles again.
 * getDecodeMap serves lookups, and XMMDecode.load(String) wraps its result. The separator comes
 * from the decode-separator system property, default "=", and changeSeparator reloads the last
 * directory; addDecodeFiles and changeSeparator are synchronized, the other methods are not.
 */
package aero.sita.xmm.decode;

import aero.sita.xmm.XMMLogger;
import aero.sita.xmm.util.Pair;
import aero.sita.xmm.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

public class XMM_Decode {

	private static final XMMLogger logger = XMMLogger.getLogger(XMM_Decode.class);

	/**
	 * Read once when the class loads; changeSeparator replaces it and re-parses the last
	 * directory.
	 */
	private static String separator = System.getProperty("decode-separator", "=");

	/**
	 * Maps decode name to an unmodifiable key-to-value map and is replaced as a whole by
	 * addDecodeFiles.
	 */
	private static Map<String, Map<String, String>> cache = new HashMap<String, Map<String,String>>();

	/**
	 * Modification time of each file at the last load, compared by reloadNeeded.
	 */
	private static Map<File, Long> loadedFiles = new HashMap<File, Long>();

	private static String xmmDirectoryName;

	private XMM_Decode(){
	}

	public static synchronized void addDecodeFiles(String xmmDir){
		logger.getCoreLogger().traceEntry("addDecodeFiles: xmmDir: {}", xmmDir);
		xmmDirectoryName = xmmDir;
		File xmmDirectory = new File(xmmDir);
		// If the path is not a directory, only the remembered directory name changes; the cache
		// and recorded times stay as they were.
		if(xmmDirectory.isDirectory()){
			File[] files = xmmDirectory.listFiles(new DecodeFileFilter());
			loadedFiles.clear();

			Map<String, Map<String, String>> newCache = new HashMap<String, Map<String,String>>();

			for(File f : files){
				logger.debug("Loading file "+f.getName());
				// The time is recorded even when parsing fails, so reloadNeeded does not flag the
				// file as new.
				loadedFiles.put(f, f.lastModified());

				boolean loaded = loadFile(newCache, f);
				if(loaded){
					logger.debug("Loaded file "+f.getName());
				}
			}

			// Replacing the cache drops names whose files have gone; two files with the same
			// decode name leave whichever was listed last.
			cache = newCache;
		}
		logger.getCoreLogger().traceExit();
	}

	protected static boolean loadFile(Map<String,Map<String,String>> cache, File file){
		logger.getCoreLogger().traceEntry("loadFile: cache: {}, file: {}", cache, Utilities.getName(file));
		String filename = file.getName();
		// The filter guarantees a dot, so cities.dec gives the fallback name cities.
		String name = filename.substring(0, filename.lastIndexOf('.'));

		try(BufferedReader reader = new BufferedReader(new FileReader(file))){
			Pair<String, Map<String, String>> parsedFile = loadFile(reader, name);
			if(parsedFile != null){
				// Keyed by the parsed decode name, not the file name.
				cache.put(parsedFile.getFirst(), Collections.unmodifiableMap(parsedFile.getSecond()));
				return logger.getCoreLogger().traceExit(true);
			}
			return logger.getCoreLogger().traceExit(false);
		}catch(IOException e){
			logger.error("Error reading file "+name+": "+e.getMessage(), e);
			return logger.getCoreLogger().traceExit(false);
		}
	}

	/**
	 * Parses lines into a map under a name; empty input gives a null name and an empty map, and
	 * only a read error returns null.
	 */
	protected static Pair<String, Map<String, String>> loadFile(BufferedReader reader, String name){
		logger.getCoreLogger().traceEntry("loadFile: reader: {}, name: {}", reader, name);
		String decName = null;
		Map<String, String> decoder = new HashMap<String, String>();
		try{
			boolean isFirstLine = true;
			String line;
			while((line = reader.readLine()) != null){
				if(isFirstLine){
					isFirstLine = false;
					// a first line ending in ';' gives the decode name, otherwise the file name is used
					if(line.endsWith(";")){
						decName = line.substring(0, line.length()-1);
						continue;
					}
					decName = name;
				}
				// Every line after a name line, and the first line when it is not a name, is
				// treated as a key/value entry.
				addEntry(decoder, line);
			}
			logger.trace("Loaded map: "+decoder);
			return logger.getCoreLogger().traceExit(new Pair<String, Map<String, String>>(decName, decoder));
		}catch(IOException e){
			logger.error("Error reading file "+name+": "+e.getMessage(), e);
			return logger.getCoreLogger().traceExit((Pair<String, Map<String, String>>)null);
		}

	}

	private static void addEntry(Map<String, String> map, String line){
		logger.getCoreLogger().traceEntry("addEntry: map has {} entries, line: {}", map.size(), line);
		if(line.trim().isEmpty()){
			logger.getCoreLogger().traceExit();
			return;
		}
		int separatorIndex = line.indexOf(separator);
		// Index -1 means no separator and 0 means an empty key; both lines are logged and skipped.
		if(separatorIndex < 1){
			logger.error("Invalid line: "+line);
			logger.getCoreLogger().traceExit();
			return;
		}

		String source = line.substring(0, separatorIndex);
		// Splits at the first separator only, so with "=" the line a=b=c maps a to b=c.
		String target = line.substring(separatorIndex+separator.length());
		map.put(source, target);
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Returns true when a loaded file has gone, when a loaded file's timestamp differs, or when
	 * the listing holds files not loaded before.
	 */
	public static boolean reloadNeeded(String xmmDir){
		logger.getCoreLogger().traceEntry("reloadNeeded: xmmDir: {}", xmmDir);
		List<File> loadedList = new LinkedList<>(loadedFiles.keySet());
		Calendar lastLoadTime = Calendar.getInstance();
		Calendar modifiedTime = Calendar.getInstance();
		for(File f : loadedList){
			if(!f.exists()){
				logger.info(f.getName() + " removed. Reloading XMM files");
				return logger.getCoreLogger().traceExit(true);
			}
			modifiedTime.setTimeInMillis(f.lastModified());
			lastLoadTime.setTimeInMillis(loadedFiles.get(f));
			// Any difference counts, so a file set back to an older time also triggers a reload.
			if(!lastLoadTime.equals(modifiedTime)){
				logger.info(f.getName()+" modified. Reloading XMM files");
				return logger.getCoreLogger().traceExit(true);
			}
		}

		File directory = new File(xmmDir);
		if(directory.isDirectory()){
			List<File> fileList = Arrays.asList(directory.listFiles(new DecodeFileFilter()));
			// diff holds the files present now but never loaded, which are logged at debug level.
			if((fileList.isEmpty() && !loadedList.isEmpty()) || !loadedList.containsAll(fileList)){
				logger.info("Decode files changed since last load. Reloading XMM Files");
				Set<File> diff = new HashSet<>(fileList);
				diff.removeAll(loadedList);
				logNotLoadedFiles(diff);
				return logger.getCoreLogger().traceExit(true);
			}
		}
		return logger.getCoreLogger().traceExit(false);
	}

	private static void logNotLoadedFiles(Set<File> files) {
		logger.getCoreLogger().traceEntry("logNotLoadedFiles: files: {}", files);
		for(File file : files){
			logger.debug("File {} found but not loaded", file.getName());
		}
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Empties the current cache in place and forgets the recorded times, after which any listed
	 * file makes reloadNeeded return true.
	 */
	public static void clear(){
		logger.getCoreLogger().traceEntry("clear");
		cache.clear();
		loadedFiles.clear();
		logger.getCoreLogger().traceExit();
	}

	/**
	 * Returns null for a name that has not been loaded; a map it returns is unmodifiable.
	 */
	public static Map<String, String> getDecodeMap(String name){
		logger.getCoreLogger().traceEntry("getDecodeMap: name: {}", name);
		return logger.getCoreLogger().traceExit(cache.get(name));
	}

	/**
	 * Re-parses so the existing maps use the new separator; before any directory has been set,
	 * only the value changes.
	 */
	public static synchronized void changeSeparator(String newSeparator){
		logger.getCoreLogger().traceEntry("changeSeparator: newSeparator: {}", newSeparator);
		separator = newSeparator;
		if(xmmDirectoryName != null){
			addDecodeFiles(xmmDirectoryName);
		}
		logger.getCoreLogger().traceExit();
	}
}
