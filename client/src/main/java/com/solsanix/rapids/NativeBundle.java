/*
 * Packs per-platform native files into jar bundles, one jar per native element directory.
 * generateNativeElementBundles hands each child of an input directory to
 * generateNativeElementBundle. That method maps each platform subdirectory to the single file
 * inside it. createBundle then writes those files, plus a generated element manifest, into
 * outDir/<element>.jar. Directory listings pass through an exclude filter built from a file in the
 * settings directory.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

public class NativeBundle {
    private static final String FS = File.separator;
    /**
     * Read once when the class loads, from the settingsDir system property, defaulting to the
     * working directory; later changes to the property are not seen.
     */
    private static final String SETTINGS_DIR = System.getProperty("settingsDir", ".");
    private static final String EXCLUDE_FILE = SETTINGS_DIR + FS + ".rapids.exclude"; 
    
    /**
     * Keys are platform names and values are paths of the files to store, and each file is read
     * whole into memory. Entry order follows the map's iteration order, which a HashMap does not
     * fix.
     */
    public static void createBundle(String bundlePath, Map<String, String> entries) throws IOException {
        Manifest manifest = new Manifest();
        NativeElementManifest nativeManifest = new NativeElementManifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        String javaVersion = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");
        manifest.getMainAttributes().putValue("Created-By", javaVersion + " (" + javaVendor + ")");
        
        JarOutputStream jarout = new JarOutputStream(new FileOutputStream(bundlePath), manifest);

        Iterator<Map.Entry<String, String>> iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            File f = new File(entry.getValue());
            // The platform name is appended to the file name, so libx.so under platform linux is
            // stored as libx.so.linux and same-named files for different platforms can share one
            // jar.
            String qName = f.getName() + "." + entry.getKey();
            nativeManifest.addEntry(entry.getKey(), qName);

            // compute entry crc32
            CRC32 crc32 = new CRC32();
            byte[] data = FileUtil.readBytesFromFile(f);
            crc32.update(data, 0, data.length);

            JarEntry jarEntry = new JarEntry(qName);
            jarEntry.setSize(data.length);
            jarEntry.setTime(f.lastModified());
            jarEntry.setCrc(crc32.getValue());

            jarout.putNextEntry(jarEntry);
            jarout.write(data, 0, data.length);
            jarout.closeEntry();
        }
        
        // Add the element bundle manifest under a SOLSANIX-META prefix
        CRC32 crc32 = new CRC32();
        // Written after all file entries under a fixed path, using the platform default charset;
        // unlike the file entries it carries no modification time.
        byte[] data = nativeManifest.toString().getBytes();
        crc32.update(data, 0, data.length);
        JarEntry jarEntry = new JarEntry("SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST");
        jarEntry.setSize(data.length);
        jarEntry.setCrc(crc32.getValue());
        
        jarout.putNextEntry(jarEntry);
        jarout.write(data, 0, data.length);
        jarout.closeEntry();

        jarout.close();
    }
    
    public static void generateNativeElementBundles(File inDir, File outDir) throws IOException {
        // Check to make sure the input directory is valid
        if (!inDir.isDirectory()) { return; }
        
        // Check to make sure the output directory is valid (create it if necessary)
        if (outDir.exists()) {
            // An existing path that is not a directory is rejected, while a missing one is created
            // together with its parents.
            if (!outDir.isDirectory()) {
                throw new IOException("bad bundle directory: " + outDir.getPath());
            }
        }
        else {
            boolean success = outDir.mkdirs();
            if (!success) {
                throw new IOException("couldn't create bundle directory: " + outDir.getPath());
            }
        }
        
        // Every child is handed on, so a plain file inside inDir makes generateNativeElementBundle
        // throw and stops the bundles after it.
        File[] files = inDir.listFiles();
        
        for (int i=0; i<files.length; i++) {
            generateNativeElementBundle(files[i].getPath(), outDir.getPath());
        }
    }
    
    public static void generateNativeElementBundle(String inDir, final String outDir) throws IOException {
        Map<String, String> entries = new HashMap<String, String>();
        
        File neDir = new File(inDir);
        if (!neDir.isDirectory()) {
            throw new IOException("bad native element directory: " + neDir.getPath());
        }
        
        // A new filter is built for each element and applied both to the platform listing and to
        // each platform's contents.
        ExcludeFilter filter = new ExcludeFilter(EXCLUDE_FILE);
        
        File[] platforms = neDir.listFiles(filter);
        for (int j=0; j<platforms.length; j++) {
            File platform = platforms[j];
            if (!platform.isDirectory()) {
                throw new IOException("bad platform directory: " + platform.getPath());
            }
            File[] elements = platform.listFiles(filter);
            // Each platform needs exactly one entry that survives the filter, so an empty or
            // crowded platform directory fails the whole element before any jar is opened.
            if (elements.length != 1) {
                throw new IOException("platform directory doesn't contain a single element: " + platform.getPath());
            }
            
            if (!elements[0].isFile()) {
                throw new IOException("bad native element file: " + elements[0].getPath());
            }
            
            entries.put(platform.getName(), elements[0].getPath());
        }
        
        createBundle(outDir + File.separator + neDir.getName() + ".jar", entries);
    }
}
