/*
 * Wraps one decode map for key lookups. load(String) takes the map from XMM_Decode's directory
 * cache and memoizes the wrapper by name, so XMM_Decode.addDecodeFiles must have run for it to
 * find anything. The JAR, class loader and JAR-path overloads parse a .dec resource directly and
 * return a fresh decoder that is not memoized. Those overloads report failures as XMMException.
 */
package aero.sita.xmm.decode;

import aero.sita.xmm.XMMLogger;
import aero.sita.xmm.exceptions.XMMException;
import aero.sita.xmm.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

@Deprecated
public class XMMDecode {

	private static XMMLogger logger = XMMLogger.getLogger(XMMDecode.class);

	/**
	 * Memo of directory-based decoders by requested name; each entry keeps the map it was built
	 * with, so later XMM_Decode reloads do not reach it.
	 */
	private static Map<String, XMMDecode> decoders = new ConcurrentHashMap<String, XMMDecode>();

	private final Map<String, String> decodeMap;
	
	private String name;

	public static XMMDecode load(String name){
		if(decoders.containsKey(name)){
			return decoders.get(name);
		}

		// The lookup is by decode name, which is the first-line name when a file has one, not
		// necessarily the file name.
		Map<String, String> decodeMap = XMM_Decode.getDecodeMap(name);
		// A missing map is logged and gives an uncached decoder that decodes nothing, so a later
		// load finds the file once it has been read.
		if(decodeMap == null){
			logger.warn("Cannot find decode file "+name);
			return new XMMDecode(name, Collections.<String, String>emptyMap());
		}
		XMMDecode dec = new XMMDecode(name, decodeMap);
		decoders.put(name, dec);
		return dec;
	}
	
	/**
	 * Reads the name.dec entry, so cities gives cities.dec; the decoder takes the name parsed from
	 * the file, which may differ from the one asked for.
	 */
	public static XMMDecode load(String name, JarFile jar) throws XMMException{
		ZipEntry entry = jar.getEntry(name+".dec");
		if(entry == null){
			String warning = name+".dec is not in the jar";
			logger.warn(warning);
			throw new XMMException(warning);
		}
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry)))){
			Pair<String, Map<String, String>> loadedFile = XMM_Decode.loadFile(reader, name);
			if(loadedFile == null){
				throw new XMMException("Cannot read "+name+".dec");
			}
			return new XMMDecode(loadedFile.getFirst(), loadedFile.getSecond());
		}catch(IOException e){
			throw new XMMException("Cannot create XMMDecode for "+name, e);
		}
	}
	
	/**
	 * Same parse as the JAR overload, but through the class loader's resource lookup;
	 * try-with-resources closes the stream.
	 */
	public static XMMDecode load(String name, ClassLoader classLoader) throws XMMException {
		InputStream is = classLoader.getResourceAsStream(name+".dec");
		if(is == null){
			String warning = name+".dec is not in the classloader"; 
			logger.warn(warning);
			throw new XMMException(warning);
		}
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(is))){
			Pair<String, Map<String, String>> loadedFile = XMM_Decode.loadFile(reader, name);
			if(loadedFile == null){
				throw new XMMException("Cannot read "+name+".dec");
			}
			return new XMMDecode(loadedFile.getFirst(), loadedFile.getSecond());
		}catch(IOException e){
			throw new XMMException("Cannot create XMMDecode for "+name, e);
		}
	}

	/**
	 * Opens the JAR only for this read; try-with-resources closes it after the entry is parsed,
	 * and open failures become XMMException.
	 */
	public static XMMDecode load(String name, String jarFile) throws XMMException {
		try(JarFile jar = new JarFile(jarFile)){
			return load(name, jar);
		}catch(IOException e){
			throw new XMMException("Cannot open JAR file "+name, e);
		}
	}

	private XMMDecode(String name, Map<String, String> decodeMap){
		this.name = name;
		this.decodeMap = decodeMap;
	}

	/**
	 * Returns null for a key with no entry, which is every key of the empty fallback decoder.
	 */
	public String decode(String name){
		return decodeMap.get(name);
	}
	
	public String getName(){
		return name;
	}
}
