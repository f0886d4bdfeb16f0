/*
 * File filter that rejects any file whose bare name is in a list, given directly or read through
 * FileUtil.loadStrings.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

public class ExcludeFilter implements FileFilter {
	private List<String> names;
	
	public ExcludeFilter(List<String> _names) {
		names = _names;
	}

	public ExcludeFilter(String[] _names) {
		names = Arrays.asList(_names);
	}

	public ExcludeFilter(String path) {
		names = Arrays.asList(FileUtil.loadStrings(path));
	}
	
	public ExcludeFilter(File f) {
		names = Arrays.asList(FileUtil.loadStrings(f));
	}
	
	public boolean accept(File f) {
		// Only the name is compared, exactly and case-sensitively, so "a.txt" excludes a file of
		// that name in any directory.
		return (names.contains(f.getName()) == false);
	}
}
