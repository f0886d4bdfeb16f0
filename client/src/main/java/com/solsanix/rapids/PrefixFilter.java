/*
 * Accepts a file only when its bare name, not its path, starts with the prefix given at
 * construction.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileFilter;

public class PrefixFilter implements FileFilter {
    private String prefix;
    
    public PrefixFilter(String _prefix) {
        prefix = _prefix;
    }
    
    public boolean accept(File f) {
        return f.getName().startsWith(prefix);
    }
}
