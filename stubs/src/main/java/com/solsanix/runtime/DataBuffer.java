/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.runtime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * An element's data as a node reads it. An element bundle (a jar holding
 * SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST, "platform=entry" lines) gives the entry for the node's
 * platform, the lower-cased os.name.
 */
public class DataBuffer {
    private final URI element;

    public DataBuffer(URI element) {
        this.element = element;
    }

    public InputStream getInputStream() throws IOException {
        File file = new File(element);
        try (JarFile jar = new JarFile(file)) {
            ZipEntry manifest = jar.getEntry("SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST");
            if (manifest != null) {
                Properties entries = new Properties();
                entries.load(jar.getInputStream(manifest));
                String platform = System.getProperty("os.name").toLowerCase();
                String entry = entries.getProperty(platform);
                if (entry == null) {
                    throw new IOException("Element " + element + " has no entry for platform " + platform);
                }
                return new ByteArrayInputStream(jar.getInputStream(jar.getEntry(entry)).readAllBytes());
            }
        } catch (ZipException notAJar) {
            // a plain file
        }
        return new FileInputStream(file);
    }
}
