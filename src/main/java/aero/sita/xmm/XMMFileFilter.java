package aero.sita.xmm;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches transaction handler files, loose classes and jars, by suffix only, case-sensitively;
 * the directory argument is ignored.
 */
public class XMMFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name){
		// "Foo.class" and "lib.jar" match; "Foo.CLASS" and "Foo.java" do not.
		return name.endsWith(".class") || name.endsWith(".jar");
	}
}
