package de.bellero.adept2.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a given suffix, e.g. ".xml".
 */
public class FileSuffixFilter implements FilenameFilter {

	private final String suffix;

	/**
	 * @param suffix the suffix of accepted file names
	 */
	public FileSuffixFilter(String suffix) {
		this.suffix = ArgChecks.notNull(suffix, "suffix");
	}

	@Override
	public boolean accept(File dir, String name) {
		// The directory is ignored. The match is case-sensitive, so "A.XML" is not accepted for
		// ".xml".
		return name.endsWith(suffix);
	}
}
