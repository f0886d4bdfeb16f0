package com.solsanix.rapids;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Cross-process mutex built on an OS file lock held through a RandomAccessFile channel.
 */
class JobLock {
	private FileLock lock = null;
	private FileChannel lockFileChannel = null;
	private String lockFile = null;
	
	/**
	 * Creates a new lock file
	 * @param _lockFile
	 */
	public JobLock(String _lockFile) {
		lockFile = _lockFile;
	}
	/**
	 * Locks the lock file. Does not return until a lock has been acquired.
	 * @return true if a lock has been acquired.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean lock() throws FileNotFoundException, IOException {
		
		// Calling lock again while holding the lock returns true without acquiring it a second
		// time.
		if (lock != null) {
			return true;
		}
		File file = new File(lockFile);
	    lockFileChannel = new RandomAccessFile(file, "rw").getChannel();
	    // Blocks until the lock is acquired; if another thread of this same JVM holds it,
	    // FileChannel throws instead, and the channel is closed.
	    try {
	        lock = lockFileChannel.lock();
	    } finally {
	        if (lock == null) {
	            unlock();
	        }
	    }
	    return (lock != null);
	}
	/**
	 * Tries to lock the lock file. Returns whether the lock was successful or not.
	 * @return true if a lock has been acquired.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean tryLock() throws FileNotFoundException, IOException {
		
		if (lock != null) {
			return true;
		}
		File file = new File(lockFile);
	    lockFileChannel = new RandomAccessFile(file, "rw").getChannel();
	    // tryLock returns null when another process holds the lock, which is reported here as
	    // false; the channel is then closed, so a retry opens no second one.
	    try {
	        lock = lockFileChannel.tryLock();
	    } finally {
	        if (lock == null) {
	            unlock();
	        }
	    }
	    return (lock != null);
	}
	
	/**
	 * Releases the lock file.
	 * @throws IOException
	 */
	public void unlock() throws IOException {
		if (lock != null) {
			lock.release();
			lock = null;
		}
		// Closes the channel unconditionally, so calling this without a held lock throws a
		// NullPointerException.
		lockFileChannel.close();
		lockFileChannel = null;
	}
	
	/**
	 * Checks whether this lock file is currently locked or not.
	 * @return true if this file is currently locked, otherwise false (file could
	 * not be locked).
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean isLocked() throws FileNotFoundException, IOException {
	    // A lock this instance holds is kept. Otherwise a probe: a successful tryLock is released at
	    // once, and the result is inverted so true means someone else holds the lock.
	    if (lock != null) {
	        return true;
	    }
	    boolean res = tryLock();
	    if (res) {
	        unlock();
	    }
	    return !res;
	}
	
	/**
	 * Checks if the file with the given name is locked or not 
	 * @param fileName Name of the file to check.
	 * @return true if this file is locked, otherwise false. 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean isFileLocked(String fileName) throws FileNotFoundException, IOException {
		JobLock jobLock = new JobLock(fileName);
		return jobLock.isLocked();	    
	}
}
