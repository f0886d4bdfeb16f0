package com.solsanix.rapids;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The PropertyFile class is intended to help simplify accessing files of the type that are used by
 * java.util.Properties.  The only difference is that PropertyFiles can have locks applied to them
 * which allows for properties to be seen as a global association that is not immediately visible
 * unless a method to put the changes into effect is explicitly called.
 */

public class PropertyFile extends Properties {
	private static final long serialVersionUID = 1L;

	private String fileName;
	
	/**
	 * The sibling ".lock" file carries an OS-level file lock held only while loading or
	 * committing. It is never deleted.
	 */
	private String lockFileName;
	
	private boolean loaded = false;
	
	private boolean lock = true;
	
	/**
	 * Constructs a new PropertyFile object.  The actual creation of the file is
	 * deferred until the properties are actually changed.
	 * 
	 * @param fileName - The
	 *            name of the properties file.
	 */
	public PropertyFile(String fileName) {
		this.fileName = fileName;
		this.lockFileName = fileName + ".lock";
	}
	
	/**
	 * Constructs a new PropertyFile object.  The actual creation of the file is
	 * deferred until the properties are actually changed.
	 * 
	 * @param fileName - The
	 *            name of the properties file.
	 * @param lock Whether or not to globall lock the properties file when reading
	 * properties.  This is to prevent trying to look up values while another process is writing
	 * new ones.
	 */
	public PropertyFile(String fileName, boolean lock) {
		this.fileName = fileName;
		this.lockFileName = fileName + ".lock";
		this.lock = lock;
	
	}

	/**
	 * Compares this object to another using the comparison inherited from Properties.
	 * 
	 * @param o The objects this object will be compared to
	 * @return <code>true</code> if this object is equal to the o argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		return super.equals(o);
	}

	/**
	 * Returns a hashcode for this PropertyFile object, as computed by Properties.
	 * 
	 * @return  a hash code value for this object.
	 */
	public int hashCode() { 
		return super.hashCode(); 
	} 

	
	/**
	 * Returns the filename of the property file
	 */
	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * Returns the String value for the specified key.
	 * 
	 * @param propertyName
	 * @return The property value. 
	 * @throws IOException
	 */
	public String getStringProperty(String propertyName) throws IOException {
		this.load();
		return getProperty(propertyName);
	}

	/**
	 * Set the String value for the specified key.
	 * 
	 * @param propertyName
	 * @param value
	 * @throws IOException
	 */
	public void setStringProperty(String propertyName, String value) throws IOException {
		// A null value is ignored and nothing is written. Removing a key is not possible through
		// these setters.
		if(value == null) return;
		
		this.load();
		setProperty(propertyName, value);
		this.commit();
	}

	/**
	 * Returns the Boolean value for the specified key, or false if it is missing or empty.
	 *
	 * @param property
	 * @return The property value.
	 * @throws IOException
	 */
	public Boolean getBooleanProperty(String property) throws IOException {
		Boolean truth = false;
		String value = this.getStringProperty(property);
		if (value == null) {
			return false;
		}
		value = value.trim();

		// Blank or whitespace-only values read as false. Any text other than "true" (ignoring
		// case) is false too.
		if(value.length() > 0) {
			truth = Boolean.valueOf(value);
		}
		
		return truth;
	}
	
	public void setBooleanProperty(String propertyName, Boolean value) throws IOException {
		if(value == null) return;
		
		this.setStringProperty(propertyName, value.toString());
	}
	
	/**
	 * Returns null when the key is missing or blank. Non-numeric text throws
	 * NumberFormatException.
	 */
	public Integer getIntegerProperty(String property) throws IOException, NumberFormatException {
		Integer result = null;
		String value = this.getStringProperty(property);
		if (value == null ) {
			return null; 
		}
		value = value.trim();
		
		if(value.length() > 0) {
			result = Integer.parseInt(value);
		}

		return result;
	}
	
	public void setIntegerProperty(String propertyName, Integer value) throws IOException {
		if(value == null) return;
		
		this.setStringProperty(propertyName, value.toString());
	}
	
	public String[] getStringListProperty(String propertyName) throws IOException {
		String line = this.getStringProperty(propertyName);
		if (line == null) {
			return null; 
		}
		List<String> propList = new ArrayList<String>();
		if (line != null) {
			// Entries are split on ';' and each is trimmed, and empty entries are dropped.
			// Example: "a; ;b;" gives [a, b]. A value that holds ';' cannot be stored as one
			// entry.
			String[] props	= line.split(";");
			for (String prop : props) {
				if (prop.trim().length() > 0) {
					propList.add(prop.trim());
				}
			}
		}
		return (propList.toArray(new String[propList.size()]));
	}
	
	public void setStringListProperty(String propertyName, List<String> value) throws IOException {
		// An empty list is not written, so it cannot replace an existing value.
		if(value == null || value.isEmpty()) return;
		
		StringBuffer result = new StringBuffer();
		Iterator<String> iterator = value.iterator();
		while(iterator.hasNext()) {
			result.append(iterator.next());
			if(iterator.hasNext()) {
				result.append(';');
			}
		}
		
		this.setStringProperty(propertyName, result.toString());
	}

	/**
	 * Loads the properties from the disk.  This will happen automatically if the properties have not
	 * yet been loaded on first access.
	 * 
	 * @throws IOException
	 */
	public void load() throws IOException {
		File file = new File(this.lockFileName);
		FileChannel lockFileChannel = null;
		if (this.lock) {
			lockFileChannel = new RandomAccessFile(file,"rw").getChannel();
		}
		try {
			// Taken inside the try, so the channel is closed even when locking fails.
			if (this.lock) {
				lockFileChannel.lock();
			}
			File propertyFile = new File(this.fileName);
			// Loading happens once. Later changes to the file by other processes are not seen by
			// this object. A missing file leaves the map empty and allows another try on the next
			// call.
			if ((!this.loaded) && propertyFile.isFile()) {
				try (FileInputStream in = new FileInputStream(propertyFile)) {
					load(in);
				}
				this.loaded = true;
			}
		} finally {
			if (this.lock) {
				// Closing the channel releases the lock.
				lockFileChannel.close();
			}
		}

	}
	
	/**
	 * Writes all properties to the disk.  This must be called to make property changes
	 * visible to adjustable tasks.
	 */
	public void commit() throws IOException {
		File file = new File(this.lockFileName);
		FileChannel lockFileChannel = null;
		if (this.lock) {
			lockFileChannel = new RandomAccessFile(file,"rw").getChannel();
		}
		try {
			// Taken inside the try, so the channel is closed even when locking fails.
			if (this.lock) {
				lockFileChannel.lock();
			}
			// store rewrites the whole file from the in-memory map, so keys written by others
			// since this object loaded are lost.
			try (FileOutputStream out = new FileOutputStream(this.fileName)) {
				this.store(out, null);
			}
		} finally {
			if (this.lock) {
				lockFileChannel.close();
			}
		}
	}
}
