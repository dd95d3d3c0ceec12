package aero.sita.xmm.xslt;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches stylesheets by suffix only, case-sensitively; the directory argument is ignored.
 */
public class XSLTFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name){
		// "a.xsl" and "a.xslt" match; "a.XSL" and "a.xml" do not.
		return name.endsWith(".xsl") || name.endsWith(".xslt");
	}
}
