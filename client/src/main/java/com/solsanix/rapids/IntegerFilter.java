/*
 * Accepts only files whose whole name parses as an int, such as "12" or "-3", but not "12.txt".
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileFilter;

public class IntegerFilter implements FileFilter {
	public boolean accept(File f) {
		boolean isInt = true;
		
		try {
			// Names outside the int range, such as "3000000000", also throw here and are rejected.
			Integer.parseInt(f.getName());
		} catch (NumberFormatException nfe) {
			isInt = false;
		}
		return isInt;
	}
}
