/*
 * Accepts names ending in .dec or .properties, case-sensitively, when listing decode directories.
 */
package aero.sita.xmm.decode;

import java.io.File;
import java.io.FilenameFilter;

public class DecodeFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name){
		return name.endsWith(".dec") || name.endsWith(".properties");
	}
}
