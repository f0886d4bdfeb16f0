package com.solsanix.rapids;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Static file helpers shared by the repositories, the bundler and the listener.
 */
public class FileUtil {
    /**
     * Used by addFileIndex to rejoin the parent and the new name with the platform separator.
     */
    private static final String FS = File.separator;

    /**
     * Returns the lines of a file; a missing or unreadable file gives an empty array.
     */
    public static String[] loadStrings(String path) {
        return loadStrings(new File(path));
    }

    public static String[] loadStrings(File f) {
        try {
            // readAllLines decodes as UTF-8, and a malformed file throws an IOException, so it
            // also gives an empty array.
            List<String> lines = Files.readAllLines(f.toPath());
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Returns the first line of a file, or null if the file is empty.
     */
    public static String readSingleLine(File f) throws IOException {
        // FileReader decodes with the platform default charset, unlike loadStrings.
        BufferedReader in = new BufferedReader(new FileReader(f));
        try {
            return in.readLine();
        } finally {
            in.close();
        }
    }

    public static byte[] readBytesFromFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Writes the string as the whole file, creating missing parent directories, so a signal can
     * be sent before the listener has made its directories.
     */
    public static void writeStringToFile(String s, String path) throws IOException {
        File f = new File(path);
        JobRepository.createDirectory(f.getAbsoluteFile().getParentFile());
        // getBytes uses the platform default charset, and an existing file is truncated before
        // writing.
        Files.write(f.toPath(), s.getBytes());
    }

    /**
     * Writes one line per string, in list order.
     */
    public static void writeToFile(List<String> lines, File f) throws IOException {
        // Files.write encodes as UTF-8 and ends every line, including the last, with the line
        // separator.
        Files.write(f.toPath(), lines);
    }

    public static void writeBytesToFile(byte[] data, String path) throws IOException {
        Files.write(new File(path).toPath(), data);
    }

    /**
     * Copies the stream to the file and closes the stream.
     */
    public static void writeStreamToFile(InputStream in, String path) throws IOException {
        try {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(File src, File dest) throws IOException {
        copyDirectory(src, dest, null);
    }

    /**
     * Copies a directory tree; the filter, if any, is applied at every level.
     */
    public static void copyDirectory(File src, File dest, FileFilter filter) throws IOException {
        JobRepository.createDirectory(dest);
        // listFiles returns null when src is not a readable directory; dest is still created, but
        // nothing is copied into it.
        File[] files = src.listFiles(filter);
        for (int i = 0; files != null && i < files.length; i++) {
            // The filter also sees directories, so a filter that rejects a directory skips its
            // whole subtree.
            File target = new File(dest, files[i].getName());
            if (files[i].isDirectory()) {
                copyDirectory(files[i], target, filter);
            } else {
                copyFile(files[i], target);
            }
        }
    }

    /**
     * Deletes a file or a directory tree; returns false if anything is left.
     */
    public static boolean deleteDir(File dir) {
        // A plain file lists as null, so only the delete below runs for it.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteDir(files[i]);
        }
        // The children's results are ignored; a child left behind keeps the directory non-empty,
        // so this delete returns false.
        return dir.delete();
    }

    /**
     * The name up to its last dot: "in.txt" gives "in", "in" stays "in".
     */
    public static String getFileBaseName(String name) {
        // For ".cfg" the last dot is at index 0, so the base name is "" and getFileExt gives
        // "cfg".
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? name : name.substring(0, dot);
    }

    /**
     * The name after its last dot, or "" when it has none.
     */
    public static String getFileExt(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    /**
     * Puts the index between a file's base name and its extension: ("rs/out.txt", "3") gives
     * "rs/out3.txt", as TemplateRepository.getTaskInputFile names task inputs.
     */
    public static String addFileIndex(String path, String index) {
        File f = new File(path);
        String name = getFileBaseName(f.getName()) + index;
        String ext = getFileExt(f.getName());
        if (ext.length() > 0) {
            name = name + "." + ext;
        }
        // With no parent, ("out.txt", "3") gives "out3.txt", and ("out", "3") gives "out3".
        return (f.getParent() == null) ? name : f.getParent() + FS + name;
    }
}
