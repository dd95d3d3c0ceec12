/*
 * Holds a version of up to three numeric parts and formats it once as a dotted string. Equality,
 * hashing and ordering all compare the three numbers, not the string.
 */
package aero.sita.xmm;

/**
 * Version number made of major, minor and hotfix parts; missing parts are -1.
 */
public class XMMVersion implements Comparable<XMMVersion> {
	
	private int major;
	
	private int minor;

	private int hotfix;
	
	private String versionString;
	
	public XMMVersion(int major, int minor, int hotfix) {
		this.major = major;
		this.minor = minor;
		this.hotfix = hotfix;
		this.versionString = new StringBuilder(16)
			.append(this.major)
			.append(".")
			.append(this.minor)
			.append(".")
			.append(this.hotfix)
			.toString();
	}
	
	/**
	 * Reads up to three entries and ignores any beyond that. A missing minor or hotfix stays -1,
	 * and a missing or zero major throws, so an empty array is rejected. For example, {4} gives
	 * 4.-1.-1.
	 */
	public XMMVersion(int[] version) {
		int majorVer = 0;
		int minorVer = -1;
		int hotfixVer = -1;
		if (version.length >= 1) {
			majorVer = version[0];
		}
		if (version.length >= 2) {
			minorVer = version[1];
		}
		if (version.length >= 3) {
			hotfixVer = version[2];
		}
		if (majorVer == 0) {
			throw new IllegalArgumentException("Major version cannot be 0");
		}
		this.major = majorVer;
		this.minor = minorVer;
		this.hotfix = hotfixVer;
		this.versionString = new StringBuilder(16)
				.append(this.major)
				.append(".")
				.append(this.minor)
				.append(".")
				.append(this.hotfix)
				.toString();
	}
	
	public XMMVersion(int major, int minor) {
		this(major, minor, -1);
	}
	
	public XMMVersion(int major) {
		this(major, -1, -1);
	}
	
	public int getMajorNumber() {
		return this.major;
	}
	
	public int getMinorNumber() {
		return this.minor;
	}
	
	public int getHotfixNumber() {
		return this.hotfix;
	}
	
	@Override
	public String toString() {
		return this.versionString;
	}
	
	@Override
	public int hashCode() {
		// Equal versions always get equal codes, but distinct ones can share one: 1.0.10 and 1.1.0
		// both give 110.
		return this.major * 100 + this.minor * 10 + this.hotfix;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof XMMVersion)) {
			return false;
		}
		XMMVersion o = (XMMVersion)obj;
		if (this.major == o.major && this.minor == o.minor && this.hotfix == o.hotfix) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(XMMVersion o) {
		// A missing part (-1) sorts before 0, so 2.-1 orders before 2.0.
		if (this.major != o.major) {
			return this.major - o.major;
		}
		if (this.minor != o.minor) {
			return this.minor - o.minor;
		}
		return this.hotfix - o.hotfix;
	}

}
