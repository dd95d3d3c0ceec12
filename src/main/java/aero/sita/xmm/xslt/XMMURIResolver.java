/*
 * Resolves stylesheet include and import references by prefixing the base with the configured
 * directory, resolving the href against it, making the result relative to the working directory,
 * and loading it via XMM_XSLT.fileToSource.
 */
package aero.sita.xmm.xslt;

import aero.sita.xmm.XMMLogger;

import java.io.File;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class XMMURIResolver implements URIResolver {

	private String xmmDir;
	private XMMLogger logger;

	public XMMURIResolver(String xmmDir) {
		this.xmmDir = xmmDir;
		logger = XMMLogger.getLogger();
	}

	private String resolveUri(String requested, String base) {
		URI uri = URI.create(base).resolve(requested);
		URI baseDirectory = new File(".").toURI().normalize();
		// Relativize returns the URI unchanged when it does not lie under the working directory.
		return baseDirectory.relativize(uri).toString();
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		String newBase = xmmDir + base;
		// URI.create rejects backslashes, so Windows-style separators must become slashes first.
		newBase = newBase.replace('\\', '/');
		if (href == null) {
			// A null href would make URI.resolve throw.
			href="";
		}
		String fileName = resolveUri(href, newBase);
		logger.debug("Including file: "+fileName);
		return XMM_XSLT.fileToSource(new File(fileName));
	}
}
