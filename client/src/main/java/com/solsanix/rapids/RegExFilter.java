package com.solsanix.rapids;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * A name is rejected if it fully matches any pattern; matches requires the whole name, not a
 * substring.
 */
public class RegExFilter implements FileFilter {
    /**
     * Matches path names to a list of regular expressions
     * 
     * Any name that matches any of the regular expressions is rejected
     * 
     * 
     */
    
    
		private List<String> regExNames;
     
	
	
	public RegExFilter (List<String> _regExNames) {
        regExNames = _regExNames;
    }
    public RegExFilter (String [] _regExNames) {
        regExNames = Arrays.asList(_regExNames);
    }
   
    /**
     * Each line of the file is one pattern.
     */
    public RegExFilter (String path) {
        regExNames = Arrays.asList(FileUtil.loadStrings(path));

    }
    public RegExFilter (File f) {
        regExNames = Arrays.asList(FileUtil.loadStrings(f));
    }
    

    public boolean accept(File f) {
        for ( String ex : regExNames){
            // Every call recompiles each pattern, so cost grows with the pattern count times the
            // number of files checked.
            if (f.getName().matches(ex)){
           	 return false;
            }
        }
        return true;
    }
}
